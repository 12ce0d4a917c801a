package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.swt.graphics.GC;

/**
 * GraphicalList queries the sizes of every item on each paint and size update. A size that changes
 * without a model event leaves its cached extents stale.
 */
public interface GraphicalListItemRenderer {

	/**
	 * Returns width of item rendering.
	 * 
	 * @param item
	 *            item
	 * @return int width
	 */
	public int getItemWidth(Object item);

	/**
	 * Returns height of item rendering.
	 * 
	 * @param item
	 *            item
	 * @return int height
	 */
	public int getItemHeight(Object item);

	/**
	 * Renders an item to graphical context.
	 * 
	 * @param gc
	 *            graphical context
	 * @param x
	 *            x-coordinate of left-top corner
	 * @param y
	 *            y-coordinate of left-top corner
	 * @param item
	 *            item
	 */
	public void paintItem(GC gc, Object item, int x, int y);
}
