/*
 * Draws the titled head box that starts an axis lifeline. It has a fixed 35 px height, and its
 * title is centred both horizontally and vertically. Axis treats this event as the start of its
 * point list.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class BeginEvent extends AxisEvent
{
	private String title;
	public    BeginEvent (Axis axis, String title)
	{
		super (axis);
		this.title = title;
	}
	public int getHeight (GC gc)
	{
		return 35;
	}
	public void paint (GC gc)
	{
		// The box is 25 px tall and centred in the row; in a 35 px row, dy = 5. The text top is
		// placed so that its ascent plus descent sits in the middle of the box.
		int h = getHeight (gc) - 10;
		int dh = getRow ().getHeight (gc) - h;
		int dy = dh / 2;
		FontMetrics fontMetrics = gc.getFontMetrics ();
		
		int width = textExtent (gc, title).x;
		int ascent = fontMetrics.getAscent ();
		int descent = fontMetrics.getDescent ();

		gc.setBackground (Display.getCurrent ().getSystemColor (SWT.COLOR_WHITE));
		gc.fillRectangle (getAxis ().getCenterX () - width / 2 - 10, getRow ().getY () + dy,
			width + 19, h - 1);
		
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.drawRectangle (getAxis ().getCenterX () - width / 2 - 10, getRow ().getY () + dy,
			width + 19, h - 1);
		
		drawText (gc, title,
			getAxis ().getCenterX () - width / 2, 
			getRow ().getY () + dy + (h - ascent - descent) / 2);
	}
	/**
	 * Title width plus 20 matches the 10 px padding on each side of the title box.
	 */
	public void checkSize (GC gc)
	{
		int width = textExtent (gc, title).x;

		if (getAxis ().getWidth () < (width + 20))
			getAxis ().setWidth (width + 20);
	}
}
