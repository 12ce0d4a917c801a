/*
 * Draws a gray-filled terminator box 60 px wide and a fixed 20 px tall, centred on its axis. Axis
 * ends the lifeline halfway down this row and ignores later events on the axis.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class EndEvent extends AxisEvent
{
	public    EndEvent (Axis axis)
	{
		super (axis);
	}
	public int getHeight (GC gc)
	{
		return 20;
	}
	public void paint (GC gc)
	{
		// A 10 px box centred in the row. The fill is inset 1 px and painted after the outline, so
		// the outline's inner edge is covered.
		int h = getHeight (gc) - 10;
		int dh = getRow ().getHeight (gc) - h;
		int dy = dh / 2;

		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.drawRectangle (getAxis ().getCenterX () - 30, getRow ().getY () + dy, 59, h - 1);
		gc.setBackground (Display.getCurrent ().getSystemColor (SWT.COLOR_GRAY));
		gc.fillRectangle (getAxis ().getCenterX () - 29, getRow ().getY () + dy + 1, 58, h - 2);
	}
}
