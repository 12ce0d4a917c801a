/*
 * Describes one message in a chart row as a labelled arrow between two axes, drawn black when the
 * verdict holds and red when not. Its height is the label's text extent plus 21 pixels, and the
 * arrow sits 7 pixels above the bottom of that height. When both ends are the same axis, the line
 * becomes a loop 60 pixels to the right. Every coordinate is offset from the owning row's y, so
 * setRow must be called before painting or measuring bounds.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public final class MessageEvent extends Event {
	private Axis from;
	private Axis to;
	private String message;
	private boolean verdict = true;

	public MessageEvent(Axis from, Axis to, String message) {
		this(from, to, message, true);
	}

	public MessageEvent(Axis from, Axis to, String message, boolean verdict) {
		this.from = from;
		this.to = to;
		this.message = message;
		// A null message becomes the text "null", so textExtent and drawText always receive a
		// string.
		if (this.message == null) {
			this.message = "null";
		}
		this.verdict = verdict;
	}

	public Axis getFrom() {
		return this.from;
	}

	public Axis getTo() {
		return this.to;
	}

	public int getHeight(GC gc) {
		Point point = textExtent(gc, this.message);
		// For a label 31 pixels high, the height is 52 and the arrow is drawn at 45 below the row
		// top.
		return point.y + 21;
	}

	public void paint(GC gc) {
		gc.setForeground(Display.getCurrent().getSystemColor(this.verdict ? SWT.COLOR_BLACK : SWT.COLOR_RED));
		int arrowOffset = this.getHeight(gc) - 7;
		// The axes are compared by reference, so only the very same axis draws the loop.
		if (this.from != this.to) {
			gc.drawLine(from.getCenterX(), getRow().getY() + arrowOffset, to.getCenterX(), getRow().getY() + arrowOffset);
		} else {
			int[] points = new int[] { from.getCenterX(), getRow().getY() + 30, from.getCenterX() + 60,
					getRow().getY() + 30, from.getCenterX() + 60, getRow().getY() + arrowOffset, from.getCenterX(),
					getRow().getY() + arrowOffset };
			gc.drawPolyline(points);
		}
		// The arrowhead polygon starts at the target center; the first and third points move 10
		// pixels back toward the sender, the fourth by dx / 3, which is 3 in integer division.
		int[] points = new int[] { to.getCenterX(), getRow().getY() + arrowOffset - 3, to.getCenterX(),
				getRow().getY() + arrowOffset, to.getCenterX(), getRow().getY() + arrowOffset + 3, to.getCenterX(),
				getRow().getY() + arrowOffset };
		int dx = 10;
		if (from.getCenterX() < to.getCenterX()) {
			dx = -dx;
		}
		points[0] += dx;
		points[4] += dx;
		points[6] += dx / 3;
		gc.drawPolygon(points);
		drawText(gc, message, Math.min(from.getCenterX(), to.getCenterX()) + 15, getRow().getY() + 7);
	}

	public Rectangle getBounds(GC gc) {
		Point point = textExtent(gc, this.message);
		// The width covers at least the label and its 15-pixel indent, and a loop its 60 pixels.
		// The height is the whole row plus 50.
		int width = Math.max(this.from == this.to ? 60 : Math.abs(this.from.getCenterX() - this.to.getCenterX()), point.x + 15);
		return new Rectangle(Math.min(this.from.getCenterX(), this.to.getCenterX()), getRow().getY(), width,
				getRow().getHeight(gc) + 50);
	}
}
