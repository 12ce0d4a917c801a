/*
 * Keeps a list of listeners and notifies them when items are added, removed or changed, or when
 * the whole list changes. Subclasses change their own storage first and then call the protected
 * fire methods with the range that changed. Listeners are called in the order they were
 * registered.
 */
package com.galdafen.ettp.editors.utt.msc;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractGraphicalListModel implements GraphicalListModel
{
	/**
	 * List add does no duplicate check, so a listener registered twice is notified twice; remove
	 * drops only its first occurrence.
	 */
	private List graphicalListModelListeners = new LinkedList();
	public    AbstractGraphicalListModel ()
	{
	}
	public void addGraphicalListModelListener (GraphicalListModelListener listener)
	{
		if (listener == null)
			throw new IllegalArgumentException ("Lisneter is null");
		graphicalListModelListeners.add (listener);
	}
	public void removeGraphicalListModelListener (GraphicalListModelListener listener)
	{
		if (listener == null)
			throw new IllegalArgumentException ("Lisneter is null");
		graphicalListModelListeners.remove (listener);
	}
	/**
	 * Returns a new array each call, so changing the array does not change which listeners are
	 * registered.
	 */
	public GraphicalListModelListener[] getGraphicalListModelListeners ()
	{
		return (GraphicalListModelListener[]) graphicalListModelListeners.toArray (
			new GraphicalListModelListener [graphicalListModelListeners.size ()]);
	}
	/**
	 * Every listener gets the same event object, on the caller's thread, after the model has
	 * already changed. Each fire walks a copy, so a listener may add or remove listeners.
	 */
	protected void fireItemsAdded (int firstItem, int itemCount)
	{
		GraphicalListModelEvent event = new GraphicalListModelEvent (this, firstItem, itemCount);

		for (Iterator i = new LinkedList (graphicalListModelListeners).iterator (); i.hasNext ();)
		{
			GraphicalListModelListener listener = (GraphicalListModelListener) i.next ();
			
			listener.itemsAdded (event);
		}
	}
	/**
	 * By the time this runs the items are already gone, so firstItem and itemCount describe
	 * positions the removed items used to occupy.
	 */
	protected void fireItemsRemoved (int firstItem, int itemCount)
	{
		GraphicalListModelEvent event = new GraphicalListModelEvent (this, firstItem, itemCount);

		for (Iterator i = new LinkedList (graphicalListModelListeners).iterator (); i.hasNext ();)
		{
			GraphicalListModelListener listener = (GraphicalListModelListener) i.next ();
			
			listener.itemsRemoved (event);
		}
	}
	protected void fireItemsChanged (int firstItem, int itemCount)
	{
		GraphicalListModelEvent event = new GraphicalListModelEvent (this, firstItem, itemCount);

		for (Iterator i = new LinkedList (graphicalListModelListeners).iterator (); i.hasNext ();)
		{
			GraphicalListModelListener listener = (GraphicalListModelListener) i.next ();
			
			listener.itemsChanged (event);
		}
	}
	/**
	 * Carries a plain EventObject with no index range; DefaultGraphicalListModel.clear uses it
	 * instead of reporting a removed range.
	 */
	protected void fireListChanged ()
	{
		EventObject event = new EventObject (this);

		for (Iterator i = new LinkedList (graphicalListModelListeners).iterator (); i.hasNext ();)
		{
			GraphicalListModelListener listener = (GraphicalListModelListener) i.next ();
			
			listener.listChanged (event);
		}
	}
}
