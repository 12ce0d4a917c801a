package com.galdafen.ettp.editors.utt.msc;

import java.util.EventObject;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Canvas that stacks model items vertically, each with its own renderer height. The cached total
 * width and height use -1 to mean stale, and every model or renderer change resets them to -1.
 */
public class GraphicalList extends Canvas {

	/** Graphical list model */
	private GraphicalListModel model;

	/** Graphical list item renderer */
	private GraphicalListItemRenderer renderer;

	/** Graphical list model listener */
	private GraphicalListModelListener modelListener;

	/**
	 * Creates new graphical list.
	 * 
	 * @param parent
	 *            parent
	 * @param style
	 *            style
	 */
	public GraphicalList(Composite parent, int style) {
		super(parent, style);

		addPaintListener(new PaintListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
			 */
			public void paintControl(PaintEvent e) {
				performPaint(e.gc, e.x, e.y, e.width, e.height);
			}
		});
		addControlListener(new ControlAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
			 */
			public void controlResized(ControlEvent e) {
				configureScrollBars();
			}
		});

		// Both bars share this listener. Scrolling only triggers a repaint, because performPaint
		// reads the offsets from the bars each time.
		SelectionListener scrollListener = new SelectionAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetDefaultSelected(SelectionEvent e) {
				updateScrollPosition();
			}

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				updateScrollPosition();
			}
		};
		ScrollBar sb = getHorizontalBar();
		if (sb != null) {
			sb.addSelectionListener(scrollListener);
		}
		sb = getVerticalBar();
		if (sb != null) {
			sb.addSelectionListener(scrollListener);
		}

		modelListener = new GraphicalListModelListener() {
			public void itemsAdded(GraphicalListModelEvent event) {
				handleItemsAdded(event.getFirstItem(), event.getItemCount());
			}

			public void itemsChanged(GraphicalListModelEvent event) {
				handleItemsChanged(event.getFirstItem(), event.getItemCount());
			}

			public void itemsRemoved(GraphicalListModelEvent event) {
				handleItemsRemoved(event.getFirstItem(), event.getItemCount());
			}

			public void listChanged(EventObject event) {
				handleListChanged();
			}
		};
		// The defaults mean model and renderer are never null. The setters keep this by rejecting
		// null.
		model = new DefaultGraphicalListModel();
		renderer = new DefaultRenderer();
		model.addGraphicalListModelListener(modelListener);
		// A model that outlives this list no longer reaches it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				model.removeGraphicalListModelListener(modelListener);
			}
		});
		configureScrollBars();
	}

	/**
	 * Sets model.
	 * 
	 * @param model
	 *            model
	 */
	public void setModel(GraphicalListModel model) {
		if (model == null) {
			throw new IllegalArgumentException("Model is null");
		}

		if (this.model != model) {
			// The listener moves to the new model so that events from the old model no longer
			// reach this list.
			this.model.removeGraphicalListModelListener(modelListener);
			model.addGraphicalListModelListener(modelListener);
			this.model = model;

			// Invalidating the cache here makes configureScrollBars recompute the extents from the
			// new model.
			width = -1;
			height = -1;
			configureScrollBars();
		}
	}

	/**
	 * Returns model.
	 * 
	 * @return model
	 */
	public GraphicalListModel getModel() {
		return model;
	}

	/**
	 * Sets renderer.
	 * 
	 * @param renderer
	 *            renderer
	 */
	public void setRenderer(GraphicalListItemRenderer renderer) {
		if (renderer == null) {
			throw new IllegalArgumentException("Renderer is null");
		}

		if (this.renderer != renderer) {
			this.renderer = renderer;

			width = -1;
			height = -1;
			configureScrollBars();
		}
	}

	/**
	 * Returns renderer.
	 * 
	 * @return renderer
	 */
	public GraphicalListItemRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Paints list.
	 * 
	 * @param gc
	 *            graphical context
	 * @param x
	 *            x-coordinate of area to paint
	 * @param y
	 *            y-coordinate of area to paint
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	private void performPaint(GC gc, int x, int y, int width, int height) {
		int hOffset = 0;
		ScrollBar hBar = getHorizontalBar();
		if (hBar != null) {
			hOffset = hBar.getSelection();
		}

		int vOffset = 0;
		ScrollBar vBar = getVerticalBar();
		if (vBar != null) {
			vOffset = vBar.getSelection();
		}

		GraphicalListModel model = getModel();
		GraphicalListItemRenderer renderer = getRenderer();
		int count = model.getItemCount();
		Object item;
		int itemY;
		// Returns -1 when the area's top is above zero or below the last item, and then nothing is
		// painted.
		int index = getItemIndexAtY(y + vOffset);
		if (index < 0) {
			return;
		}
		itemY = getItemY(index) - vOffset;
		// Drawing stops at the first item whose top reaches the bottom of the dirty area. Items
		// are drawn at -hOffset, so horizontal scrolling shifts the content left.
		while (index < count && itemY < y + height) {
			item = model.getItemAt(index);
			renderer.paintItem(gc, item, -hOffset, itemY);
			itemY += renderer.getItemHeight(item);
			index++;
		}
	}

	/**
	 * Returns index of item at y-coordinate.
	 * 
	 * @param y
	 *            y-coordinate
	 * @return the item index or <code>-1</code> if no item is there yet
	 */
	private int getItemIndexAtY(int y) {
		// Linear scan on every paint. The chosen item is the first whose bottom edge exceeds y.
		// With heights 10 and 20 and y = 15, the result is index 1. Zero-height items never match.
		if (y < 0) {
			return -1;
		}

		GraphicalListModel model = getModel();
		GraphicalListItemRenderer renderer = getRenderer();
		int count = model.getItemCount();
		Object item;
		int itemY = 0;
		for (int index = 0; index < count; index++) {
			item = model.getItemAt(index);
			itemY += renderer.getItemHeight(item);
			if (itemY > y) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns y-coordinate of item with specified index.
	 * 
	 * @param index
	 *            item index
	 * @return y-coordinate
	 */
	private int getItemY(int index) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index < 0");
		}

		GraphicalListModel model = getModel();
		if (index >= model.getItemCount()) {
			throw new IndexOutOfBoundsException("Index >= getModel ().getItemCount ()");
		}

		GraphicalListItemRenderer renderer = getRenderer();
		// Sum of the heights of the preceding items. With heights 10, 20 and 5, index 2 gives 30.
		int result = 0;
		for (int i = 0; i < index; i++) {
			result += renderer.getItemHeight(model.getItemAt(i));
		}
		return result;
	}

	/**
	 * Configures scroll bars.
	 */
	private void configureScrollBars() {
		// The maximum is the content size and the thumb is the visible size, so the selection runs
		// from 0 to the content size minus the visible size. A bar is disabled when the content
		// fits.
		Rectangle clientArea = getClientArea();

		ScrollBar hb = getHorizontalBar();
		if (hb != null) {
			int w = getTotalWidth();
			hb.setMinimum(0);
			hb.setMaximum(w);
			hb.setThumb(clientArea.width);
			hb.setIncrement(16);
			hb.setPageIncrement(clientArea.width / 2);
			hb.setEnabled(w > clientArea.width);
		}

		ScrollBar vb = getVerticalBar();
		if (vb != null) {
			int h = getTotalHeight();
			vb.setMinimum(0);
			vb.setMaximum(h);
			vb.setThumb(clientArea.height);
			vb.setIncrement(16);
			vb.setPageIncrement(clientArea.height / 2);
			vb.setEnabled(h > clientArea.height);
		}
	}

	/*
	 * @see Composite#computeSize(int, int, boolean)
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The hints are ignored. The preferred size is always the full content extent.
		return new Point(getTotalWidth(), getTotalHeight());
	}

	/** Stored total width */
	private int width = -1;

	/** Returns total width */
	private int getTotalWidth() {
		// Recomputed lazily on first use after an invalidation.
		if (width < 0) {
			updateSize();
		}
		return width;
	}

	/** Stored total height */
	private int height = -1;

	/** Returns total height */
	private int getTotalHeight() {
		if (height < 0) {
			updateSize();
		}
		return height;
	}

	/** Updates size  */
	private void updateSize() {
		// The width is the widest item and the height is the sum of all item heights.
		int w, h;

		GraphicalListModel model = getModel();
		GraphicalListItemRenderer renderer = getRenderer();
		int count = model.getItemCount();

		w = 0;
		h = 0;
		Object item;
		for (int i = 0; i < count; i++) {
			item = model.getItemAt(i);
			w = Math.max(w, renderer.getItemWidth(item));
			h += renderer.getItemHeight(item);
		}

		width = w;
		height = h;
	}

	/**
	 * Updates scroll box as a reaction on scrollbar events.
	 */
	private void updateScrollPosition() {
		redraw();
	}

	/**
	 * Handles items added event.
	 * 
	 * @param firstItem
	 *            index of added first item
	 * @param itemCount
	 *            number of added items
	 */
	private void handleItemsAdded(int firstItem, int itemCount) {
		// The event range is ignored. Like the other handlers, this one discards the whole cache.
		width = -1;
		height = -1;
		configureScrollBars();
		redraw();
	}

	/**
	 * Handles items changed event.
	 * 
	 * @param firstItem
	 *            index of first changed item
	 * @param itemCount
	 *            number of changed items
	 */
	private void handleItemsChanged(int firstItem, int itemCount) {
		width = -1;
		height = -1;
		configureScrollBars();
		redraw();
	}

	/**
	 * Handles items removed event.
	 * 
	 * @param firstItem
	 *            index of first removed item
	 * @param itemCount
	 *            number of removed items
	 */
	private void handleItemsRemoved(int firstItem, int itemCount) {
		width = -1;
		height = -1;
		configureScrollBars();
		redraw();
	}

	/**
	 * Handles list changed event.
	 */
	private void handleListChanged() {
		width = -1;
		height = -1;
		configureScrollBars();
		redraw();
	}

	/** Default renderer */
	private static class DefaultRenderer implements GraphicalListItemRenderer {

		/**
		 * Creates default renderer.
		 */
		public DefaultRenderer() {
			super();
		}

		/**
		 * Every item reports zero size, so getItemIndexAtY finds nothing and nothing paints until
		 * a real renderer is set.
		 */
		public int getItemWidth(Object item) {
			return 0;
		}

		public int getItemHeight(Object item) {
			return 0;
		}

		public void paintItem(GC gc, Object item, int x, int y) {
			// EMPTY
		}
	}
}
