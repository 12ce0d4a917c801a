/*
 * Passes on a viewer's selection to its own listeners, with each trace container replaced by its
 * trace through Utilities. The constructor registers on the viewer and dispose removes that
 * registration. The listener list is created on the first add and dropped again when it becomes
 * empty, so without listeners no conversion is done. getSelection converts the viewer's current
 * selection, while setSelection hands its argument to the viewer unchanged.
 */
package com.galdafen.ettp.views;

import com.galdafen.ettp.utils.Utilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;

public class TraceSelectionProvider implements ISelectionChangedListener, ISelectionProvider {

	private final Viewer viewer;
	/**
	 * Null while nobody listens; selectionChanged skips all work in that case.
	 */
	private Collection listeners; //<ISelectionChangedListener>

	public TraceSelectionProvider(Viewer v) {
		this.viewer = v;
		this.viewer.addSelectionChangedListener(this);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		if (listeners != null) {
			// The event names this provider, not the viewer, as its source, and every listener
			// receives the same converted event.
			SelectionChangedEvent evt = new SelectionChangedEvent(this,
					Utilities.convertTraceContainerSelectionToIFileSelection(event
							.getSelection()));
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				((ISelectionChangedListener) i.next()).selectionChanged(evt);
			}
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (listeners == null) {
			listeners = new LinkedList();
		}
		listeners.add(listener);
	}

	public ISelection getSelection() {
		return Utilities.convertTraceContainerSelectionToIFileSelection(viewer
				.getSelection());
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				listeners = null;
			}
		}
	}

	public void setSelection(ISelection selection) {
		// The selection is not converted back, so any trace containers must already be in it for
		// the viewer to select them.
		viewer.setSelection(selection);
	}

	public void dispose() {
		viewer.removeSelectionChangedListener(this);
	}
}
