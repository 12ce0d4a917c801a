package com.galdafen.atp.tree;

import com.galdafen.trace.structure.Trace;

/**
 * A node of the trace tree: it knows its parent and dispatches a visitor on its own kind, so
 * code walking up the tree (getParent().accept(visitor)) reaches the visit method of the
 * ancestor's real type.
 */
public abstract class Node {

	/**
	 * @return the enclosing node, or null for a root
	 */
	public abstract Node getParent();

	/**
	 * Calls the visit method of visitor that matches this node's kind.
	 */
	public abstract void accept(Trace.Trace_Visitor visitor);
}
