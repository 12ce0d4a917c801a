/*
 * Stores items in an ArrayList. Each mutator checks the index, changes the list and then fires the
 * matching event for a one-item range. Mutators are synchronized, so listeners run while the
 * model's lock is held.
 */
package com.galdafen.ettp.editors.utt.msc;

import java.util.ArrayList;
import java.util.List;

public class DefaultGraphicalListModel extends AbstractGraphicalListModel
{
	private List items = new ArrayList ();
	public    DefaultGraphicalListModel ()
	{
	}
	public int getItemCount ()
	{
		return items.size ();
	}
	public synchronized Object getItemAt (int index)
	{
		if (index < 0)
			throw new IndexOutOfBoundsException ("Index < 0");
		if (index >= getItemCount ())
			throw new IndexOutOfBoundsException ("Index >= getItemCount ()");
		return items.get (index);
	}
	/**
	 * The new index is the old count; for example, with 3 items the appended item is index 3.
	 */
	public synchronized void addItem (Object item)
	{
		int index = getItemCount ();
		items.add (item);
		fireItemsAdded (index, 1);
	}
	/**
	 * index may equal the count, which appends.
	 */
	public synchronized void insertItem (Object item, int index)
	{
		if (index < 0)
			throw new IndexOutOfBoundsException ("Index < 0");
		if (index > getItemCount ())
			throw new IndexOutOfBoundsException ("Index > getItemCount ()");
		items.add (index, item);
		fireItemsAdded (index, 1);
	}
	public synchronized void setItem (Object item, int index)
	{
		if (index < 0)
			throw new IndexOutOfBoundsException ("Index < 0");
		if (index >= getItemCount ())
			throw new IndexOutOfBoundsException ("Index >= getItemCount ()");
		items.set (index, item);
		fireItemsChanged (index, 1);
	}
	/**
	 * Fires a change without touching storage, for an item changed in place.
	 */
	public synchronized void updateItem (int index)
	{
		if (index < 0)
			throw new IndexOutOfBoundsException ("Index < 0");
		if (index >= getItemCount ())
			throw new IndexOutOfBoundsException ("Index >= getItemCount ()");
		fireItemsChanged (index, 1);
	}
	public synchronized void removeItem (int index)
	{
		if (index < 0)
			throw new IndexOutOfBoundsException ("Index < 0");
		if (index >= getItemCount ())
			throw new IndexOutOfBoundsException ("Index >= getItemCount ()");
		items.remove (index);
		fireItemsRemoved (index, 1);
	}
	/**
	 * An empty list fires nothing; otherwise one listChanged replaces a removed-range event.
	 */
	public synchronized void clear ()
	{
		if (getItemCount () > 0)
		{
			items.clear ();
			fireListChanged ();
		}
	}
}
