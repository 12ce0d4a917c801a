package com.galdafen.ettp.editors.utt.msc;

import java.util.EventListener;
import java.util.EventObject;

/**
 * GraphicalList treats all four notifications alike. listChanged covers changes that no single
 * index range describes.
 */
public interface GraphicalListModelListener extends EventListener {

	/**
	 * Handles items added notification.
	 * 
	 * @param event
	 *            event object
	 */
	public void itemsAdded(GraphicalListModelEvent event);

	/**
	 * Handles items removed notification.
	 * 
	 * @param event
	 *            event object
	 */
	public void itemsRemoved(GraphicalListModelEvent event);

	/**
	 * Handles items changed notification.
	 * 
	 * @param event
	 *            event object
	 */
	public void itemsChanged(GraphicalListModelEvent event);

	/**
	 * Handles list changed notification.
	 * 
	 * @param event
	 *            event object
	 */
	public void listChanged(EventObject event);
}
