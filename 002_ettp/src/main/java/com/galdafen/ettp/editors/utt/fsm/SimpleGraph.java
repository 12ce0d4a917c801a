/*
 * Stores a directed graph in two hash maps. Each node maps to the sets of its inbound and outgoing
 * edges, and each edge maps to its source and target. Nodes and edges are any objects compared by
 * equals and hashCode, so two equal descriptors count as one element. Nodes must exist before an
 * edge uses them, and removing a node first removes all its edges. getNode and getEdge return the
 * stored instance equal to a key.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleGraph implements Graph {
	
	/**
	 * Node to NodeInfo. Values are never null, so a null get means the node is absent.
	 */
	private Map nodes = new HashMap();
	/**
	 * Edge to EdgeInfo holding its endpoints.
	 */
	private Map edges = new HashMap();
	
	public synchronized void addNode(Object node) {
		if (nodes.get(node) != null) {
			throw new IllegalArgumentException("Node already in graph");
		}
		
		nodes.put(node, new NodeInfo());
	}
	
	/**
	 * The outgoing copy is taken after inbound removal, so a self-loop already removed is not
	 * removed twice.
	 */
	public synchronized void removeNode(Object node) {
		// iterate over copies, since removeEdge modifies the node's edge sets
		Enumeration e = Collections.enumeration(Collections.list(inboundEdges(node)));
		while (e.hasMoreElements()) {
			removeEdge(e.nextElement());
		}
		e = Collections.enumeration(Collections.list(outgoingEdges(node)));
		while (e.hasMoreElements()) {
			removeEdge(e.nextElement());
		}
		
		nodes.remove(node);
	}
	
	public boolean containsNode(Object node) {
		return nodes.containsKey(node);
	}
	
	/**
	 * Linear scan that returns the stored object rather than the argument. Callers use it to reach
	 * state carried by the canonical instance.
	 */
	public Object getNode(Object node) {
		Iterator iter = nodes.keySet().iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object.equals(node)) {
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Fails on a duplicate edge or an unknown endpoint, before any set is changed.
	 */
	public synchronized void addEdge(Object edge, Object source, Object target) {
		if (edges.get(edge) != null) {
			throw new IllegalArgumentException("Edge already in graph");
		}
		
		NodeInfo sourceInfo = (NodeInfo) nodes.get(source);
		if (sourceInfo == null) {
			throw new IllegalArgumentException("Unknown source node");
		}

		NodeInfo targetInfo = (NodeInfo) nodes.get(target);
		if (targetInfo == null) {
			throw new IllegalArgumentException("Unknown target node");
		}

		sourceInfo.outgoingEdges.add(edge);
		targetInfo.inboundEdges.add(edge);
		
		edges.put(edge, new EdgeInfo(source, target));
	}
	
	/**
	 * Like getNode, a linear scan returning the stored equal edge.
	 */
	public Object getEdge(Object edge) {
		Iterator iter = edges.keySet().iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object.equals(edge)) {
				return object;
			}
		}
		return null;
	}
	
	public synchronized void removeEdge(Object edge) {
		EdgeInfo info = (EdgeInfo) edges.get(edge);
		if (info == null) {
			throw new IllegalArgumentException("Unknown edge");
		}
		
		NodeInfo sourceInfo = (NodeInfo) nodes.get(info.source);
		sourceInfo.outgoingEdges.remove(edge);
		NodeInfo targetInfo = (NodeInfo) nodes.get(info.target);
		targetInfo.inboundEdges.remove(edge);
		
		edges.remove(edge);
	}
	
	public boolean containsEdge(Object edge) {
		return edges.containsKey(edge);
	}
	
	/**
	 * These enumerations walk the live key sets, so the graph must not change while they are in
	 * use.
	 */
	public Enumeration nodes() {
		return Collections.enumeration(nodes.keySet());
	}
	
	public Enumeration edges() {
		return Collections.enumeration(edges.keySet());
	}

	public Enumeration edges(Object sourceNode, Object targetNode) {
		NodeInfo sourceInfo = (NodeInfo) nodes.get(sourceNode);
		NodeInfo targetInfo = (NodeInfo) nodes.get(targetNode);
		
		Set outgoingEdges = sourceInfo.outgoingEdges;
		Set inboundEdges = targetInfo.inboundEdges;
		// Scans the smaller edge set. For example, with 2 outgoing edges at the source and 10
		// inbound at the target, only the 2 are checked.
		if (outgoingEdges.size() < inboundEdges.size()) {
			List result = new LinkedList();
			Iterator i = outgoingEdges.iterator();
			while (i.hasNext()) {
				Object edge = i.next();				
				if (target(edge).equals(targetNode)) {
					result.add(edge);
				}
			}
			
			return Collections.enumeration(result);
		}
		else {
			List result = new LinkedList();
			Iterator i = inboundEdges.iterator();
			while (i.hasNext()) {
				Object edge = i.next();				
				if (source(edge).equals(sourceNode)) {
					result.add(edge);
				}
			}
			
			return Collections.enumeration(result);
			
		}
	}
	
	/**
	 * Throws for an unknown node, and returns a view over the live set rather than a copy.
	 */
	public Enumeration inboundEdges(Object node) {
		NodeInfo info = (NodeInfo) nodes.get(node);
		if (info == null) {
			throw new IllegalArgumentException("Unknown node");
		}
		return Collections.enumeration(info.inboundEdges);
	}
	
	public Enumeration outgoingEdges(Object node) {
		NodeInfo info = (NodeInfo) nodes.get(node);
		if (info == null) {
			throw new IllegalArgumentException("Unknown node");
		}
		return Collections.enumeration(info.outgoingEdges);
	}
	
	/**
	 * Throws for an edge that is not in the graph.
	 */
	public Object source(Object edge) {
		EdgeInfo info = (EdgeInfo) edges.get(edge);
		if (info == null) {
			throw new IllegalArgumentException("Unknown edge");
		}
		return info.source;
	}
	
	public Object target(Object edge) {
		EdgeInfo info = (EdgeInfo) edges.get(edge);
		if (info == null) {
			throw new IllegalArgumentException("Unknown edge");
		}
		return info.target;
	}
	
	private static class NodeInfo {
		public final Set inboundEdges = new HashSet();
		public final Set outgoingEdges = new HashSet();
	}
	
	private static class EdgeInfo {
		public final Object source;
		public final Object target;
		
		public EdgeInfo(Object source, Object target) {
			this.source = source;
			this.target = target;
		}
	}
}
