/*
 * Anchors a connection on the owner's box so it runs straight where it can: a reference within the
 * box's horizontal span lands on the top or bottom edge right above or below it, one within the
 * vertical span on the left or right edge, and any other on the corner facing the reference.
 */
package com.galdafen.ettp.editors.utt.fsm;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class CoolChopboxAnchor extends ChopboxAnchor {
	public CoolChopboxAnchor() {
		
	}
	
	public CoolChopboxAnchor(IFigure figure) {
		super(figure);
	}
	
	public Point getLocation(Point reference) {
		Rectangle r = Rectangle.SINGLETON;
		r.setBounds(getBox());

		getOwner().translateToAbsolute(r);

		float centerX = r.x + .5f * r.width;
		float centerY = r.y + .5f * r.height;

		// Example, box (0,0,100,50): reference (50,200) gives (50,50), (300,20) gives (100,20),
		// (300,200) gives (100,50).
		int rx = reference.x < centerX ? r.x : r.x + r.width;
		int ry = reference.y < centerY ? r.y : r.y + r.height;

		if (reference.x >= r.x && reference.x < r.x + r.width) {
			return new Point(reference.x, ry);
		} else if (reference.y >= r.y && reference.y < r.y + r.height) {
			return new Point(rx, reference.y);
		} else {
			return new Point(rx, ry);
		}
	}
}
