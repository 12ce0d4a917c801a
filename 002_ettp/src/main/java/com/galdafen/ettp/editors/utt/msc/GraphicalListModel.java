package com.galdafen.ettp.editors.utt.msc;

/**
 * GraphicalList reads indices 0 to getItemCount() - 1 and recomputes its size only when a listener
 * is notified.
 */
public interface GraphicalListModel {

	/**
	 * Adds listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addGraphicalListModelListener(GraphicalListModelListener listener);

	/**
	 * Removes listener.
	 * 
	 * @param listener
	 *            listener
	 */
	public void removeGraphicalListModelListener(GraphicalListModelListener listener);

	/**
	 * Returns count of items.
	 * 
	 * @return int count of items
	 */
	public int getItemCount();

	/**
	 * Return item with specified index.
	 * 
	 * @param index
	 *            item index
	 * @return item
	 */
	public Object getItemAt(int index);
}
