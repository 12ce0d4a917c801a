/*
 * Draws a named state on its axis as a hexagon that is centered on the axis and vertically
 * centered in its row, with the name inside; a null name is shown as the text "null". checkSize
 * widens the axis when the text plus the pointed ends would not fit. paint needs the event to be
 * in a row already, since it reads that row's height and y.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class StateEvent extends AxisEvent {
	private String name;

	public StateEvent(Axis axis, String name) {
		super(axis);
		this.name = name;
		if (this.name == null) {
			this.name = "null";
		}
	}

	public int getHeight(GC gc) {
		return textExtent(gc, name).y + 20;
	}

	public void paint(GC gc) {
		// h is the shape's height, which is the text height plus 10, since getHeight adds 20. dh
		// centers the shape in a row that other events may make taller: with text height 12 and
		// row height 40, h is 22, dh is 18 and dy is 9.
		int h = getHeight(gc) - 10;
		int dh = getRow().getHeight(gc) - h;
		int dy = dh / 2;
		int width = textExtent(gc, name).x;
		// The points run left tip, top-left, top-right, right tip, bottom-right, bottom-left. Each
		// tip sticks out about h/2 beyond the text box, which is padded by 5 pixels on each side.
		int[] points = {
			getAxis().getCenterX() - (width + h) / 2 - 5,
			getRow().getY() + h / 2 + dy,
			getAxis().getCenterX() - width / 2 - 5,
			getRow().getY() + dy,
			getAxis().getCenterX() + width / 2 + 5,
			getRow().getY() + dy,
			getAxis().getCenterX() + (width + h) / 2 + 5,
			getRow().getY() + h / 2 + dy,
			getAxis().getCenterX() + width / 2 + 5,
			getRow().getY() + h - 1 + dy,
			getAxis().getCenterX() - width / 2 - 5,
			getRow().getY() + h - 1 + dy };
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		gc.fillPolygon(points);
		gc.setForeground(Display.getCurrent().getSystemColor(
			SWT.COLOR_BLACK));

		drawText(gc, name, getAxis().getCenterX() - width / 2,
			getRow().getY() + dy + 5);
		// The outline is drawn after the fill and the text, so it stays on top of both.
		gc.drawPolygon(points);
	}

	public void checkSize(GC gc) {
		int width = textExtent(gc, name).x + getHeight(gc);
		// The needed width is the text width plus the shape height, since the two tips together
		// add about h, plus 10 for the side padding.
		if (getAxis().getWidth() < width + 10) {
			getAxis().setWidth(width + 10);
		}
	}
}
