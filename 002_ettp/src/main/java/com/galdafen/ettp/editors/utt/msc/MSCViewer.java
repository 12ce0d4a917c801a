package com.galdafen.ettp.editors.utt.msc;

import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Canvas for an MSC chart. Layout, scroll setup, click hit-testing and centering are deferred to
 * paint through flags, because they need a GC.
 */
public class MSCViewer extends Canvas {

	// Data
	/** Trace representation */
	private MSCTraceRepresentation traceRepresentation;

	// State
	/**
	 * Whether layout is needed.
	 * Layout is needed after setting trace. After layout updates internal structures and scrollers.
	 */
	private boolean needLayout = true;

	/** Current horizontal scroll position */
	private int x = 0;

	/** Current veritical scroll position */
	private int y = 0;

	/** Whether row has to be selected */
	private boolean needSelectRow = false;

	/**
	 * Current y coordinate of mouse click, 
	 * used to find out which row has to be selected
	 */
	private int selectedY = 0;

	/** Whether scroll has to be repositioned so that to center selected row */
	private boolean needCenterY = false;

	/** Whether scroll has to be reconfigured */
	private boolean needConfigureScroll = false;

	/** Curent zoom scale factor. */
	private float scale = 1.0f;

	/**
	 * Creates new MSC viewer.
	 * 
	 * @param traceRepresentation
	 *            trace representation
	 * @param parent
	 *            parent composite
	 * @param style
	 *            style
	 */
	public MSCViewer(MSCTraceRepresentation traceRepresentation, Composite parent, int style) {
		super(parent, style);
		this.traceRepresentation = traceRepresentation;

		addPaintListener(new PaintListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
			 */
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
		addMouseListener(new MouseListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
			 */
			public void mouseDoubleClick(MouseEvent e) {
				// EMPTY
			}

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
			 */
			public void mouseDown(MouseEvent e) {
				needSelectRow = true;
				// The click position is stored unscaled and rounded; for example, e.y 150 at scale
				// 2 gives 75. The row is picked during the next paint.
				selectedY = (int) (e.y / scale + 0.5);
				redraw();
			}

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
			 */
			public void mouseUp(MouseEvent e) {
				//EMPTY
			}
		});
		addFocusListener(new FocusAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
			 */
			public void focusGained(FocusEvent e) {
				// needCenterY is read only when a layout runs inside paint.
				needCenterY = true;
			}
		});
		addKeyListener(new KeyListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_UP) {
					up();
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					down();
				}
			}

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
			 */
			public void keyReleased(KeyEvent e) {
				// EMPTY			
			}
		});
		// Both bars are dereferenced without a null check, so the style must include SWT.H_SCROLL
		// and SWT.V_SCROLL.
		getHorizontalBar().addSelectionListener(new SelectionAdapter() {

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				updatePosition();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePosition();
			}
		});
		getVerticalBar().addSelectionListener(new SelectionAdapter() {

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				updatePosition();
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePosition();
			}
		});
		final TracePlayerListener playerListener = new TracePlayerListener() {

			/*
			 * (non-Javadoc)
			 * @see com.galdafen.ettp.player.TracePlayerListener#lineChanged(com.galdafen.ettp.player.TracePlayer, int, int)
			 */
			public void lineChanged(TracePlayer player, int previousLine, int currentLine) {
				// Player callbacks are ignored while the viewer is disposed or hidden. The line
				// queries then return -1.
				if (!MSCViewer.this.isDisposed() && MSCViewer.this.isVisible()) {
					selectLine(currentLine);
				}
			}

			/*
			 * (non-Javadoc)
			 * @see com.galdafen.ettp.player.TracePlayerListener#getNextElementLine(com.galdafen.ettp.player.TracePlayer, int)
			 */
			public int getNextElementLine(TracePlayer player, int currentLine) {
				if (!MSCViewer.this.isDisposed() && MSCViewer.this.isVisible()) {
					return MSCViewer.this.traceRepresentation.getNextRowLine(currentLine);
				} else {
					return -1;
				}
			}

			/*
			 * (non-Javadoc)
			 * @see com.galdafen.ettp.player.TracePlayerListener#getPreviousElementLine(com.galdafen.ettp.player.TracePlayer, int)
			 */
			public int getPreviousElementLine(TracePlayer player, int currentLine) {
				if (!MSCViewer.this.isDisposed() && MSCViewer.this.isVisible()) {
					return MSCViewer.this.traceRepresentation.getPreviousRowLine(currentLine);
				} else {
					return -1;
				}
			}
		};
		this.traceRepresentation.getTracePlayer().addTracePlayerListener(playerListener);
		// A player that outlives this viewer no longer calls it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				MSCViewer.this.traceRepresentation.getTracePlayer().removeTracePlayerListener(playerListener);
			}
		});
	}

	/**
	 * Updates scrolling position.
	 */
	private void updatePosition() {
		// paint reads x and y, so the bar selections must be copied here before the next repaint.
		setRedraw(false);
		x = getHorizontalBar().getSelection();
		y = getVerticalBar().getSelection();
		setRedraw(true);
	}

	/**
	 * Configures scroll bars.
	 * 
	 * @param gc
	 *            a gc
	 */
	private void configureScrollBars(GC gc) {
		Rectangle clientArea = getClientArea();

		ScrollBar hb = getHorizontalBar();
		if (hb != null) {
			int w = traceRepresentation.getChart().getWidth(gc);
			hb.setMinimum(0);
			hb.setMaximum(w);
			// Visible extents are divided by scale so that they share units with the chart size. A
			// client width of 800 at scale 2 gives a thumb of 400 and a page of 200.
			hb.setThumb((int) (clientArea.width / scale + 0.5));
			hb.setIncrement(50);
			hb.setPageIncrement((int) (clientArea.width / (2 * scale) + 0.5));
			hb.setEnabled(w > (int) (clientArea.width / scale + 0.5));
		}

		ScrollBar vb = getVerticalBar();
		if (vb != null) {
			int h = traceRepresentation.getChart().getHeight(gc);
			vb.setMinimum(0);
			vb.setMaximum(h);
			vb.setThumb((int) (clientArea.height / scale + 0.5));
			vb.setIncrement(50);
			vb.setPageIncrement((int) (clientArea.height / (2 * scale) + 0.5));
			vb.setEnabled(h > (int) (clientArea.height / scale + 0.5));
		}
	}

	/**
	 * Paints itself.
	 * 
	 * @param gc
	 *            graphcal context where to paint
	 */
	private void paint(GC gc) {
		// Nothing, not even the background, is drawn until the representation is completed.
		if (traceRepresentation.isCompleted()){
			if (needLayout) {
				// Layout runs before the bars are configured because the chart size comes from the
				// layout. Centering comes after, once the bar range is set.
				traceRepresentation.getChart().layout(gc);
				configureScrollBars(gc);
				needLayout = false;
				if (needCenterY) {
					centerY();
				}
			}
			if (needConfigureScroll) {
				configureScrollBars(gc);
				needConfigureScroll = false;
				// A smaller range may have moved the bars back, e.g. to 0 when zooming out leaves
				// no horizontal scrolling.
				x = getHorizontalBar().getSelection();
				y = getVerticalBar().getSelection();
			}
			Rectangle rectangle = gc.getClipping();
			gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(rectangle);
			// The chart paints the whole client area, from the scroll position (in chart units,
			// scaled here to pixels); the GC clip keeps a partial repaint to its own strip.
			rectangle = getClientArea();
			rectangle.x = (int) (x * scale + 0.5);
			rectangle.y = (int) (y * scale + 0.5);
			if (needSelectRow) {
				setRedraw(false);
				// Each field is divided by scale and rounded; for example, a height of 600 at
				// scale 2 gives 300.
				Rectangle chartArea = new Rectangle((int) (rectangle.x / scale + 0.5),
						(int) (rectangle.y / scale + 0.5), (int) (rectangle.width / scale + 0.5),
						(int) (rectangle.height / scale + 0.5));
				selectRow(selectedY, gc, chartArea);
				setRedraw(true);
				needSelectRow = false;
			}
			traceRepresentation.getChart().paint(gc, rectangle, scale);
		}
	}

	/**
	 * Returns current row.
	 * 
	 * @return current row
	 */
	private Row getCurrentRow() {
		Chart chart = traceRepresentation.getChart();
		return chart.getRow(chart.getCurrentRow());
	}

	/**
	 * Selects row corresponding to line in trace.
	 * 
	 * @param line
	 *            a line number to select
	 */
	public void selectLine(int line) {
		if (!traceRepresentation.isCompleted()){
			return;
		}
		Row currentRow = getCurrentRow();
		Row newRow = traceRepresentation.getRowAtLine(line);
		if (newRow == null || (currentRow != null && currentRow.equals(newRow))) {
			return;
		}
		selectRow(newRow);
	}

	/**
	 * Centers chart vertically so that currently selected row is in the middle.
	 */
	public void centerY() {
		Row currentRow = getCurrentRow();
		if (currentRow == null) {
			return;
		}
		// Puts the top of the row at half the control height, in chart units as the bars count. A
		// row y of 500 at scale 2 with a height of 400 gives 500 - 100 = 400.
		getVerticalBar().setSelection((int) (currentRow.getY() - getBounds().height / (2 * scale) + 0.5));
		updatePosition();
	}

	/**
	 * Selects a row row and updates current cursor line in tracePlayer.
	 * 
	 * @param row
	 *            a row to be selected
	 */
	private void selectRow(Row row) {
		if (!traceRepresentation.isCompleted()){
			return;
		}
		// Rows are compared by identity.
		if (traceRepresentation.getChart().getRow(traceRepresentation.getChart().getCurrentRow()) == row) {
			return;
		}
		for (int i = 0; i < traceRepresentation.getChart().getRowCount(); i++) {
			Row r = traceRepresentation.getChart().getRow(i);
			if (r == row) {
				selectRow(i);
				return;
			}
		}
	}

	/**
	 * Selects a row with given index and updates current cursor line in tracePlayer.
	 * 
	 * @param index
	 *            the index of a row to be selected
	 */
	private void selectRow(int index) {
		if (!traceRepresentation.isCompleted()){
			return;
		}
		// A repeated index returns before the bounds check. Any other out-of-range index throws.
		if (traceRepresentation.getChart().getCurrentRow() == index) {
			return;
		}
		if (index < 0 || index >= traceRepresentation.getChart().getRowCount()) {
			throw new IndexOutOfBoundsException();
		}
		// The chart row is set before the player line, so getCurrentRow already returns the new
		// row.
		traceRepresentation.getChart().setCurrentRow(index);
		traceRepresentation.getTracePlayer().setCurrentLine(getCurrentRow().getTraceLine());
		centerY();
	}

	/**
	 * Selects the row that contains the point where the user clicked.
	 * 
	 * @param selectedY
	 *            y coordinate of current mouse click
	 * @param gc
	 *            a GC
	 * @param rectangle
	 *            zoomed clipping region to look for selected row in
	 */
	private void selectRow(int selectedY, GC gc, Rectangle rectangle) {
		// Rows ending above the region are skipped, and the scan stops at the first row starting
		// below it. selectedY is relative to the region top. A hit needs top <= target < bottom.
		for (int i = 0; i < traceRepresentation.getChart().getRowCount(); i++) {
			Row row = traceRepresentation.getChart().getRow(i);
			if (row.getY() + row.getHeight(gc) >= rectangle.y) {
				if (row.getY() > rectangle.y + rectangle.height) {
					return;
				}
				if (row.getY() <= selectedY + rectangle.y && row.getY() + row.getHeight(gc) > selectedY + rectangle.y) {
					selectRow(i);
					return;
				}
			}
		}
	}

	/**
	 * Selects previous row.
	 */
	private void up() {
		// Has no effect on the first row; down() likewise has no effect on the last.
		if (traceRepresentation.getChart().getCurrentRow() > 0) {
			selectRow(traceRepresentation.getChart().getCurrentRow() - 1);
		}
	}

	/**
	 * Selects next row.
	 */
	private void down() {
		if (traceRepresentation.getChart().getCurrentRow() < traceRepresentation.getChart().getRowCount() - 1) {
			selectRow(traceRepresentation.getChart().getCurrentRow() + 1);
		}
	}

	/**
	 * Returns current zoom scale factor.
	 * 
	 * @return current zoom scale factor
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Sets a new zoom scale factor.
	 * 
	 * @param scale
	 *            a new zoom scale factor
	 */
	public void setScale(float scale) {
		this.scale = scale;
		// The bars are reconfigured at the next paint, which has a GC.
		needConfigureScroll = true;
		redraw();
	}
}
