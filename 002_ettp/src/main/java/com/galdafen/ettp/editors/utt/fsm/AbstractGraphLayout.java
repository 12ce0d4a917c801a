/*
 * Stores the result of a graph layout: a rectangle per node and a bendpoint array per edge, keyed
 * by the graph's objects. Subclasses compute positions in layout() and record them through the
 * final setters, while the getters return copies of the stored rectangles and arrays. getBounds
 * caches the union of everything stored, and each setter clears that cache.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class AbstractGraphLayout implements GraphLayout {
	private Graph graph;
	private Map<Object, Rectangle> nodeBounds = new HashMap<Object, Rectangle>();
	private Map<Object, Point[]> edgeBendpoints = new HashMap<Object, Point[]>();
	private Rectangle bounds = null;

	public AbstractGraphLayout(Graph graph) {
		if (graph == null)
			throw new IllegalArgumentException("Graph is null");

		this.graph = graph;
	}

	public abstract void layout();

	public final Graph getGraph() {
		return graph;
	}

	public final void setNodeBounds(Object node, Rectangle bounds) {
		if (bounds == null)
			throw new IllegalArgumentException("Bounds is null");

		// The copy keeps later changes to the caller's rectangle from moving the node.
		nodeBounds.put(node, new Rectangle(bounds));
		this.bounds = null;
	}

	public final void setEdgeBendpoints(Object edge, Point[] bendpoints) {
		if (bendpoints == null)
			throw new IllegalArgumentException("Bendpoints is null");

		int count = bendpoints.length;
		// Null points are rejected up front so calculateBounds can use every stored point.
		for (int i = 0; i < count; i++) {
			if (bendpoints[i] == null)
				throw new IllegalArgumentException("Bendpoint " + i
						+ " is null");
		}

		// Only the array is copied; the Point objects are shared with the caller.
		Point[] copy = new Point[count];
		System.arraycopy(bendpoints, 0, copy, 0, count);

		edgeBendpoints.put(edge, copy);
		this.bounds = null;
	}

	public final Rectangle getNodeBounds(Object node) {
		return new Rectangle(nodeBounds.get(node));
	}

	/**
	 * Expects bendpoints to have been set for this edge.
	 */
	public final Point[] getEdgeBendpoints(Object edge) {
		Point[] points = edgeBendpoints.get(edge);

		int count = points.length;
		Point[] result = new Point[count];
		System.arraycopy(points, 0, result, 0, count);
		
		return result;
	}
	
	/**
	 * Returns a copy of the cached union of all node bounds and bendpoints, empty without any.
	 */
	public Rectangle getBounds() {
		if (bounds == null) {
			bounds = calculateBounds();
		}
		
		return new Rectangle(bounds);
	}
	
	private Rectangle calculateBounds() {
		Rectangle result = null;
		
		for (Rectangle bounds : nodeBounds.values()) {
			if (result == null)
				result = new Rectangle(bounds);
			else
				result.union(bounds);
		}
		
		for (Point[] points : edgeBendpoints.values()) {
			int count = points.length;
			for (int j = 0; j < count; j++) {
				// Each bendpoint counts as a 1x1 rectangle; e.g. node (0,0,10,10) and bendpoint
				// (20,5) give bounds (0,0,21,10).
				Rectangle bendpointBounds = new Rectangle(points[j],
						new Dimension(1, 1));
				
				if (result == null)
					result = bendpointBounds;
				else
					result.union(bendpointBounds);
			}
		}
		
		// With no nodes or bendpoints an empty rectangle is returned and cached.
		return result != null ? result : new Rectangle();
	}
}
