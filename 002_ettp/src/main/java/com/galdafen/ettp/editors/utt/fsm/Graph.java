/*
 * Read-only directed graph whose nodes and edges are plain objects, queried through enumerations.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.Enumeration;

public interface Graph {
	Enumeration nodes();
	boolean containsNode(Object node);
	boolean containsEdge(Object edge);
	Enumeration edges();
	Enumeration edges(Object sourceNode, Object targetNode);
	Enumeration inboundEdges(Object node);
	Enumeration outgoingEdges(Object node);
	Object source(Object edge);
	Object target(Object edge);
}
