/*
 * Callbacks for nodes or edges being added or removed, and for general graph changes.
 */
package com.galdafen.ettp.editors.utt.fsm;

public interface GraphListener {
	void nodeAdded(GraphEvent event);
	void nodeRemoved(GraphEvent event);
	void edgeAdded(GraphEvent event);
	void edgeRemoved(GraphEvent event);
	void graphChanged(GraphEvent event);
}
