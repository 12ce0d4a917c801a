package com.galdafen.ettp.editors.utt.fsm;

import java.util.List;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Routes a transition through the bendpoints in its routing constraint (a list of Bendpoint),
 * one point per bendpoint between the two ends, as BendpointEditPolicy expects. With bendpoints
 * each end is aimed at the nearest bendpoint. Without them the source end is aimed at the target
 * state and the target end at that source end point, so with CoolChopboxAnchor two states that
 * share a column or a row are joined by a straight vertical or horizontal line.
 */
public class CoolBendpointConnectionRouter extends BendpointConnectionRouter {
	public void route(Connection connection) {
		List bendpoints = (List) getConstraint(connection);
		if (bendpoints != null && !bendpoints.isEmpty()) {
			super.route(connection);
			return;
		}

		// Anchors answer in absolute coordinates; the points are kept relative to the connection.
		Point start = connection.getSourceAnchor().getLocation(
				connection.getTargetAnchor().getReferencePoint());
		Point end = connection.getTargetAnchor().getLocation(start);
		start = start.getCopy();
		connection.translateToRelative(start);
		end = end.getCopy();
		connection.translateToRelative(end);

		PointList points = connection.getPoints();
		points.removeAllPoints();
		points.addPoint(start);
		points.addPoint(end);
		connection.setPoints(points);
	}
}
