/*
 * Supplies drawing geometry for a graph: node boxes, edge bend points and overall bounds.
 */
package com.galdafen.ettp.editors.utt.fsm;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public interface GraphLayout {
	Rectangle getNodeBounds(Object node);
	Point[] getEdgeBendpoints(Object edge);
	Rectangle getBounds();
}
