package com.galdafen.ettp.editors.utt.msc;

import java.util.EventObject;

/**
 * Describes a range of items. firstItem and itemCount are never negative; a count of zero is
 * allowed.
 */
public class GraphicalListModelEvent extends EventObject {

	/** Serial version */
	private static final long serialVersionUID = 4142639035119416231L;

	/** First item */
	private int firstItem;

	/** Item count */
	private int itemCount;

	/**
	 * Creates new event for single item.
	 * 
	 * @param source
	 *            the source
	 * @param item
	 *            item index
	 */
	public GraphicalListModelEvent(Object source, int item) {
		// A single-item event always has a count of 1.
		this(source, item, 1);
	}

	/**
	 * Creates new graphical list model event.
	 * 
	 * @param source
	 *            the source
	 * @param firstItem
	 *            first item index
	 * @param itemCount
	 *            item count
	 */
	public GraphicalListModelEvent(Object source, int firstItem, int itemCount) {
		super(source);
		if (firstItem < 0) {
			throw new IllegalArgumentException("First item < 0");
		}
		if (itemCount < 0) {
			throw new IllegalArgumentException("Item count < 0");
		}
		this.firstItem = firstItem;
		this.itemCount = itemCount;
	}

	/**
	 * Returns index of first item affected by change.
	 * 
	 * @return int index of first item affected by change
	 */
	public int getFirstItem() {
		return firstItem;
	}

	/**
	 * Returns count of items affected by change.
	 * 
	 * @return int count of items affected by change
	 */
	public int getItemCount() {
		return itemCount;
	}
}
