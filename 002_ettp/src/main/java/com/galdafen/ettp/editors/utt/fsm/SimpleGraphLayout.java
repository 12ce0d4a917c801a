/*
 * Computes a diagonal layout for the states and transitions of a graph: nodes are placed one after
 * another from top left to bottom right, in the order the graph enumerates them, and every edge
 * gets bendpoints. layout() first builds a GraphInfo, which measures each node through an edit
 * part from the factory and tracks which edges sit on each of a node's eight side ports. It then
 * assigns ports to edges between distinct nodes, then to self-loops, places the nodes on a
 * 10-pixel grid sized by those port counts, and finally derives bendpoints from the node bounds
 * and each edge's slot in its port list. The passes must run in this order, since each reads the
 * port counts or bounds written by the one before.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Very simple implementation of graph layout which places nodes diagonally
 * from top left to bottom right.
 */
public class SimpleGraphLayout extends AbstractGraphLayout {
    /**
     * Used inside GraphInfo to create a temporary edit part per node, only so the node's figure
     * can report a preferred size.
     */
    private final FSMEditPartFactory factory;

    public SimpleGraphLayout(final Graph graph, final FSMEditPartFactory factory) {
        super(graph);
        this.factory = factory;
    }

    /**
     * @see AbstractGraphLayout#layout()
     */
    public void layout() {
        final Graph graph = getGraph();
        // A fresh GraphInfo per call, so port assignments from an earlier layout never carry over;
        // all later passes share its port lists.
        final GraphInfo info = new GraphInfo();
        final int count = info.getNodeCount();
        // The outer loop is the index distance between the two nodes, so neighbours are paired
        // first and their edges take the low slots in each port list, which the edge pass draws
        // closest to the node; with three nodes the pairs come as (0,1), (1,2), then (0,2). Each
        // unordered pair is visited exactly once.
        for (int i = 1; i < count; i++) {
            for (int j = 0; j < count - i; j++) {
                final Object first = info.getNodeAt(j);
                final Object second = info.getNodeAt(j + i);
                // Connect edges between nodes
                Enumeration edges = graph.edges(first, second);
                while (edges.hasMoreElements()) {
                    final Object edge = edges.nextElement();
                    // Forward edges, from the earlier to the later node: later nodes sit further
                    // down and right, so these leave the source's bottom side near its right end
                    // and enter the target's left side near its top.
                    info.connectEdgeSourcePort(edge, GraphInfo.BOTTOM_RIGHT);
                    info.connectEdgeTargetPort(edge, GraphInfo.LEFT_TOP);
                }
                edges = graph.edges(second, first);
                while (edges.hasMoreElements()) {
                    final Object edge = edges.nextElement();
                    // Backward edges mirror this, leaving the later node's top side near its left
                    // end and entering the earlier node's right side near its bottom.
                    info.connectEdgeSourcePort(edge, GraphInfo.TOP_LEFT);
                    info.connectEdgeTargetPort(edge, GraphInfo.RIGHT_BOTTOM);
                }
            }
        }
        // Connect self-loop edges
        for (int i = 0; i < count; i++) {
            final Object node = info.getNodeAt(i);
            // Side totals of ordinary edges from the pass above, so this pass must follow it; the
            // counters are then bumped locally as loops are placed, which keeps later loops on the
            // same node balanced.
            int top = info.getConnectionCount(node, GraphInfo.TOP_LEFT)
                    + info.getConnectionCount(node, GraphInfo.TOP_RIGHT);
            int bottom = info.getConnectionCount(node, GraphInfo.BOTTOM_LEFT)
                    + info.getConnectionCount(node, GraphInfo.BOTTOM_RIGHT);
            int left = info.getConnectionCount(node, GraphInfo.LEFT_TOP)
                    + info.getConnectionCount(node, GraphInfo.LEFT_BOTTOM);
            int right = info.getConnectionCount(node, GraphInfo.RIGHT_TOP)
                    + info.getConnectionCount(node, GraphInfo.RIGHT_BOTTOM);
            final Enumeration edges = graph.edges(node, node);
            while (edges.hasMoreElements()) {
                final Object edge = edges.nextElement();
                // Example: with top 0, right 0, left 2, bottom 1 the first loop goes top right (0
                // < 2), making top and right 1; the second also goes top right (1 < 2); the third
                // compares 2 with 2 and goes bottom left. Ties always fall to the bottom left.
                if (Math.max(top, right) < Math.max(left, bottom)) {
                    // Fewer edges on top and right, so loop via the top right corner
                    info.connectEdgeSourcePort(edge, GraphInfo.TOP_RIGHT);
                    info.connectEdgeTargetPort(edge, GraphInfo.RIGHT_TOP);
                    top++;
                    right++;
                } else {
                    // Otherwise loop via the bottom left corner
                    info.connectEdgeSourcePort(edge, GraphInfo.BOTTOM_LEFT);
                    info.connectEdgeTargetPort(edge, GraphInfo.LEFT_BOTTOM);
                    left++;
                    bottom++;
                }
            }
        }
        // Layout nodes
        int x = 0;
        // x and y count grid units of 10 pixels and are scaled only when the bounds are set.
        int y = 0;
        int prevTopSpan = 0;
        int prevLeftSpan = 0;
        for (int i = 0; i < count; i++) {
            final Object node = info.getNodeAt(i);
            // Each span is the number of loops on one corner plus one free grid unit: bottom-left
            // loops are counted on LEFT_BOTTOM and reach left and down, top-right loops on
            // TOP_RIGHT and reach up and right.
            final int leftSpan = info.getConnectionCount(node, GraphInfo.LEFT_BOTTOM) + 1;
            final int topSpan = info.getConnectionCount(node, GraphInfo.TOP_RIGHT) + 1;
            // The horizontal gap must hold both the previous node's top-right loops, which stick
            // out to its right, and this node's bottom-left loops, which stick out to its left;
            // the vertical gap likewise uses the previous node's bottom-left loops and this node's
            // top-right ones. Example: a first node with no loops gets x = y = 1, so its corner
            // lands at (10, 10).
            x += Math.max(prevTopSpan, leftSpan);
            y += Math.max(prevLeftSpan, topSpan);
            prevTopSpan = topSpan;
            prevLeftSpan = leftSpan;
            // At least 4 units, so even a tiny node is 40 pixels wide and high.
            final int width = Math.max(info.getNodeWidth(node), 4);
            final int height = Math.max(info.getNodeHeight(node), 4);
            setNodeBounds(node, new Rectangle(x * 10, y * 10, width * 10, height * 10));
            // Moving to the node's bottom-right corner makes the next node start diagonally below
            // and to the right without overlap. Example: a node at x 1 with width 8 leaves x at 9,
            // and a loopless next node starts at 10, which is 100 pixels.
            x += width;
            y += height;
        }
        // Layout edges
        final Enumeration edges = graph.edges();
        // Runs only after all nodes are placed, because every bendpoint is computed from the
        // bounds set above.
        while (edges.hasMoreElements()) {
            final Object edge = edges.nextElement();
            final Object source = graph.source(edge);
            final Object target = graph.target(edge);
            // Slot numbers of the edge in its source and target port lists; each slot shifts the
            // route by 10 pixels, so parallel edges on one port do not overlap.
            final int sourceIndex = info.getEdgeSourceIndex(edge);
            final int targetIndex = info.getEdgeTargetIndex(edge);
            if (source.equals(target)) {
                final Rectangle bounds = getNodeBounds(source);
                if (info.getEdgeSourcePort(edge) == GraphInfo.TOP_RIGHT) {
                    // Three points going up from the top side, right past the corner and down to
                    // the right side. Example: bounds (100, 100, 80, 40) with both slots 0 give
                    // (175, 85), (195, 85), (195, 105); a loop in slot 1 starts 10 pixels further
                    // along each side and swings 10 pixels wider.
                    final int startX = bounds.x + bounds.width - 5 - sourceIndex * 10;
                    final int startY = bounds.y + 5 + targetIndex * 10;
                    final int endX = bounds.x + bounds.width + 15 + sourceIndex * 10;
                    final int endY = bounds.y - 15 - sourceIndex * 10;
                    setEdgeBendpoints(edge, new Point[] {new Point(startX, endY),
                            new Point(endX, endY), new Point(endX, startY)});
                } else {
                    // Mirror image at the bottom-left corner: down from the bottom side, left past
                    // the corner and up to the left side, again 10 pixels wider per slot.
                    final int startX = bounds.x + 5 + sourceIndex * 10;
                    final int startY = bounds.y + bounds.height - 5 - targetIndex * 10;
                    final int endX = bounds.x - 15 - sourceIndex * 10;
                    final int endY = bounds.y + bounds.height + 15 + sourceIndex * 10;
                    setEdgeBendpoints(edge, new Point[] {new Point(startX, endY),
                            new Point(endX, endY), new Point(endX, startY)});
                }
            } else {
                // One bendpoint: for edges leaving the top port it lies in line with
                // the source's left part and the target's lower part, otherwise with
                // the source's right part and the target's upper part
                final Rectangle sourceBounds = getNodeBounds(source);
                final Rectangle targetBounds = getNodeBounds(target);
                // Only backward edges were given TOP_LEFT as their source port, so this tests
                // direction. Example: a source at x 200 in slot 0 and a target with bounds (10,
                // 10, 80, 40) in slot 0 put the bend at (205, 45).
                if (info.getEdgeSourcePort(edge) == GraphInfo.TOP_LEFT) {
                    setEdgeBendpoints(edge, new Point[] {new Point(sourceBounds.x + 5 + sourceIndex
                            * 10, targetBounds.y + targetBounds.height - 5 - targetIndex * 10)});
                } else {
                    // Each slot moves the bend 10 pixels further left from the source's right end
                    // and 10 pixels lower on the target, fanning out parallel forward edges.
                    setEdgeBendpoints(edge, new Point[] {new Point(sourceBounds.x + sourceBounds.width
                            - 5 - sourceIndex * 10, targetBounds.y + 5 + targetIndex * 10)});
                }
            }
        }
    }

    /**
     * Per-call bookkeeping for layout(): a fixed node order, each node's measured minimum size
     * and, per node, which edges occupy each of its eight ports. Port constants name the side
     * first and the end of that side second, so TOP_RIGHT is on the top side near the right corner
     * and RIGHT_TOP on the right side near the top; their values 0 to 7 index NodeInfo's port
     * lists.
     */
    private class GraphInfo {
        /**
         * Constant for top left port
         */
        public static final int TOP_LEFT = 0;

        /**
         * Constant for top right port
         */
        public static final int TOP_RIGHT = 1;

        /**
         * Constant for right top port
         */
        public static final int RIGHT_TOP = 2;
        
        /**
         * Constant for right bottom port
         */
        public static final int RIGHT_BOTTOM = 3;

        /**
         * Constant for bottom right port
         */
        public static final int BOTTOM_RIGHT = 4;
        
        /**
         * Constant for bottom left port
         */
        public static final int BOTTOM_LEFT = 5;

        /**
         * Constant for left bottom port
         */
        public static final int LEFT_BOTTOM = 6;
        
        /**
         * Constant for left top port
         */
        public static final int LEFT_TOP = 7;
        
        /**
         * Array of nodes
         */
        private Object[] nodes;

        /**
         * Cached node information
         */
        private Map nodeInfo = new HashMap();

        /**
         * Cached edge information
         */
        private Map edgeInfo = new HashMap();

        /**
         * Constructs graph information structure for graph
         */
        public GraphInfo() {
            final Graph graph = getGraph();
            // Collect nodes
            final List nodeList = new LinkedList();
            int index = 0;
            for (Enumeration nodeEnum = graph.nodes(); nodeEnum.hasMoreElements();) {
                // Every node must be a StateDescriptor, otherwise the cast throws
                // ClassCastException.
                final FSMTraceRepresentation.StateDescriptor node = (FSMTraceRepresentation.StateDescriptor)nodeEnum.nextElement();
                // The edit part is built with a null context only to obtain its figure's preferred
                // size; it is not kept.
                final AbstractGraphicalEditPart editPart =
                    (AbstractGraphicalEditPart)factory.createEditPart(null, node);
                final Dimension size = editPart.getFigure().getPreferredSize();
                // 20 pixels of padding; sizes stay in pixels here and are turned into grid units
                // by NodeInfo.
                final int minWidth = size.width + 20;
                final int minHeight = size.height + 20;
                // Indexes follow enumeration order, which also becomes the diagonal placement
                // order.
                nodeInfo.put(node, new NodeInfo(index++, minWidth, minHeight));
                nodeList.add(node);
            }
            nodes = nodeList.toArray();
            // Collect edges
            for (Enumeration edges = graph.edges(); edges.hasMoreElements();) {
                // Only edges enumerated here get an EdgeInfo; asking about any other edge throws
                // IllegalArgumentException.
                edgeInfo.put(edges.nextElement(), new EdgeInfo());
            }
        }

        /**
         * @return number of nodes
         */
        public int getNodeCount() {
            return nodes.length;
        }

        /**
         * @return i-th node
         */
        public Object getNodeAt(final int index) {
            return nodes[index];
        }

        /**
         * Returns the index of the given node
         */
        public int getNodeIndex(final Object node) {
            return getNodeInfo(node).getIndex();
        }

        /**
         * The slot index is the port's edge count before adding, so the first edge on a port gets
         * 0 and the second 1.
         */
        public void connectEdgeSourcePort(final Object edge, final int port) {
            final NodeInfo nodeInfo = getNodeInfo(getGraph().source(edge));
            // setSourcePort runs first, so connecting the same edge end twice throws before the
            // edge could be added to a port list a second time.
            getEdgeInfo(edge).setSourcePort(port, nodeInfo.getConnectionCount(port));
            nodeInfo.connectEdge(edge, port);
        }

        /**
         * Connects a target port of an edge to a port
         */
        public void connectEdgeTargetPort(final Object edge, final int port) {
            // Same as the source case but on the target node; for a self-loop both ends land on
            // the same NodeInfo.
            final NodeInfo nodeInfo = getNodeInfo(getGraph().target(edge));
            getEdgeInfo(edge).setTargetPort(port, nodeInfo.getConnectionCount(port));
            nodeInfo.connectEdge(edge, port);
        }

        public int getConnectionCount(final Object node, final int port) {
            return getNodeInfo(node).getConnectionCount(port);
        }

        public Object[] getConnectedEdges(final Object node, final int port) {
            return getNodeInfo(node).getConnectedEdges(port);
        }

        public int getEdgeSourcePort(final Object edge) {
            return getEdgeInfo(edge).getSourcePort();
        }

        public int getEdgeSourceIndex(final Object edge) {
            return getEdgeInfo(edge).getSourceIndex();
        }

        public int getEdgeTargetPort(final Object edge) {
            return getEdgeInfo(edge).getTargetPort();
        }

        public int getEdgeTargetIndex(final Object edge) {
            return getEdgeInfo(edge).getTargetIndex();
        }

        public int getNodeWidth(final Object node) {
            return getNodeInfo(node).getWidth();
        }

        public int getNodeHeight(final Object node) {
            return getNodeInfo(node).getHeight();
        }

        /**
         * Returns the node information object for the given node object
         */
        private NodeInfo getNodeInfo(final Object node) {
            final NodeInfo result = (NodeInfo)nodeInfo.get(node);
            if (result == null) {
                throw new IllegalArgumentException("No such node");
            }
            return result;
        }

        /**
         * Returns the edge information object for the given edge object
         */
        private EdgeInfo getEdgeInfo(final Object edge) {
            final EdgeInfo result = (EdgeInfo)edgeInfo.get(edge);
            if (result == null) {
                throw new IllegalArgumentException("No such edge");
            }
            return result;
        }

        /**
         * Instances of this class are used to store information about
         * node connections in specific graph.
         */
        private class NodeInfo {
            /**
             * Index of node in the list
             */
            private int index;

            /**
             * Edges connected to each port
             */
            private List[] ports;

            /**
             * Minimal width of the node
             */
            private final int minWidth;

            /**
             * Minimal height of the node object
             */
            private final int minHeight;

            /**
             * Constructs empty node information object
             */
            public NodeInfo(final int index, final int minWidth, final int minHeight) {
                this.index = index;
                this.minWidth = minWidth;
                this.minHeight = minHeight;
                // One edge list per port constant, 0 to 7.
                ports = new List[8];
                for (int i = 0; i < 8; i++) {
                    ports[i] = new LinkedList();
                }
            }

            public int getIndex() {
                return index;
            }

            /**
             * Adds edge to the list of connected edges
             */
            public void connectEdge(final Object edge, final int port) {
                // No range check here; the connect methods first pass the port through EdgeInfo,
                // which rejects values outside 0 to 7.
                ports[port].add(edge);
            }

            /**
             * Returns the number of edges connected to the given port
             */
            public int getConnectionCount(final int port) {
                return ports[port].size();
            }

            /**
             * Returns the list of edges connected to the given port
             */
            public Object[] getConnectedEdges(final int port) {
                return ports[port].toArray();
            }

            public int getWidth() {
                // Width in grid units: the larger of the measured width (integer-divided, so 85
                // pixels gives 8) and the edge count on the busier of the top and bottom sides,
                // one unit per edge. Example: minWidth 60 with 7 edges on the bottom gives 7.
                final int width = Math.max(getConnectionCount(TOP_LEFT) + getConnectionCount(TOP_RIGHT),
                        getConnectionCount(BOTTOM_LEFT) + getConnectionCount(BOTTOM_RIGHT));
                return Math.max(minWidth / 10, width);
            }

            public int getHeight() {
                // Same rule vertically, counting the left and right sides against the measured
                // height.
                final int height = Math.max(getConnectionCount(LEFT_TOP) + getConnectionCount(LEFT_BOTTOM),
                        getConnectionCount(RIGHT_TOP) + getConnectionCount(RIGHT_BOTTOM));
                return Math.max(minHeight / 10, height);
            }
        }

        /**
         * This object stores information about layout on one edge
         */
        private class EdgeInfo {
            /**
             * Source port of an edge
             */
            private int sourcePort = -1;

            /**
             * Index in the list of edges connected to the source port
             */
            private int sourceIndex = -1;

            /**
             * Target port of an edge
             */
            private int targetPort = -1;

            /**
             * Index in the list of edges connected to the target port
             */
            private int targetIndex = -1;

            /**
             * Constructs new edge info object
             */
            public EdgeInfo() {
            }

            /**
             * Each end can be connected once; -1 means unset, and the stored index is the slot
             * handed in by GraphInfo.
             */
            public void setSourcePort(final int port, final int index) {
                if (sourcePort != -1) {
                    throw new IllegalStateException("Source port already connected");
                }
                if ((port < 0) || (port >= 8)) {
                    throw new IllegalArgumentException("Illegal port");
                }
                sourcePort = port;
                sourceIndex = index;
            }

            public int getSourcePort() {
                return sourcePort;
            }

            public int getSourceIndex() {
                return sourceIndex;
            }

            /**
             * Same one-time rule and port range for the target end.
             */
            public void setTargetPort(final int port, final int index) {
                if (targetPort != -1) {
                    throw new IllegalStateException("Target port already connected");
                }
                if ((port < 0) || (port >= 8)) {
                    throw new IllegalArgumentException("Illegal port");
                }
                targetPort = port;
                targetIndex = index;
            }

            public int getTargetPort() {
                return targetPort;
            }

            public int getTargetIndex() {
                return targetIndex;
            }
        }
    }
}
