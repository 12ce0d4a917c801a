/*
 * A horizontal row of a chart that owns its events in insertion order. Adding an event also points
 * the event back at this row, and the row's height and width are the largest of its events'
 * heights and right edges, measured with the caller's GC. The row's y is set from outside, and
 * painting passes on to each event.
 */
package com.galdafen.ettp.editors.utt.msc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.GC;

public final class Row {
	private int traceLine;
	private List events = new ArrayList();
	private int y = 0;

	public void addEvent(Event event) {
		event.setRow(this);
		events.add(event);
	}

	public Event[] getEvents() {
		return (Event[]) events.toArray(new Event[events.size()]);
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getY() {
		return y;
	}

	public int getHeight(GC gc) {
		int height = 0;
		Event[] e = getEvents();
		for (int i = 0; i < e.length; ++i) {
			height = Math.max(height, e[i].getHeight(gc));
		}
		return height;
	}

	public void paint(GC gc) {
		Event[] e = getEvents();
		for (int i = 0; i < e.length; ++i)
			e[i].paint(gc);
	}

	public int getWidth(GC gc) {
		int width = 0;
		for (Iterator i = events.iterator(); i.hasNext();) {
			Event event = (Event) i.next();
			// The +1 turns the right edge's x coordinate into a width: a right edge at x=99 gives
			// 100. A row with no events has width 0, and its height is also 0.
			width = Math.max(width, event.getBounds(gc).getRight().x + 1);
		}
		return width;
	}

	public int getTraceLine() {
		return traceLine;
	}

	public void setTraceLine(int traceLine) {
		this.traceLine = traceLine;
	}

}
