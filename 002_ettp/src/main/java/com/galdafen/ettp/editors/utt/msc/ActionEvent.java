/*
 * Draws one or more action strings as a single boxed block of text centred on an axis, one action
 * per line. checkSize widens the axis when the text would not fit inside it.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class ActionEvent extends AxisEvent
{
	private String text;
	public    ActionEvent (Axis axis, String action)
	{
		this (axis, new String [] {action});
	}
	public    ActionEvent (Axis axis, String[] actions)
	{
		super (axis);
		text = ActionEvent.getText (actions);
	}
	/**
	 * Joins the actions with newlines, for example {"a", "b"} gives "a\nb"; an empty array gives
	 * an empty string.
	 */
	private static String getText (String[] actions)
	{
		StringBuffer stringBuffer = new StringBuffer ();
		
		for (int i = 0; i < actions.length; i ++)
		{
			if (i != 0)
				stringBuffer.append ('\n');
			stringBuffer.append (actions [i]);
		}
		return stringBuffer.toString ();
	}
	/**
	 * Text height plus 20 px of padding, so each extra action line makes the row taller.
	 */
	public int getHeight (GC gc)
	{
		return textExtent (gc, text).y + 20;
	}
	public void paint (GC gc)
	{
		// The box is 10 px shorter than this event's own height and centred vertically in the row.
		// Example: text height 15 gives getHeight 35 and h = 25; in a 45 px row, dy = (45 - 25) /
		// 2 = 10.
		int h = getHeight (gc) - 10;
		int dh = getRow ().getHeight (gc) - h;
		int dy = dh / 2;
		int width = textExtent (gc, text).x;

		gc.setBackground (Display.getCurrent ().getSystemColor (SWT.COLOR_WHITE));
		gc.fillRectangle (getAxis ().getCenterX () - width / 2 - 5, getRow ().getY () + dy,
			width + 9, h - 1);
		
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.drawRectangle (getAxis ().getCenterX () - width / 2 - 5, getRow ().getY () + dy,
			width + 9, h - 1);
			
		drawText (gc, text, 
			getAxis ().getCenterX () - width / 2,
			getRow ().getY () + dy + 5);
	}
	/**
	 * Only ever grows the axis, so the widest event on an axis sets its width.
	 */
	public void checkSize (GC gc)
	{
		int width = textExtent (gc, text).x;

		if (getAxis ().getWidth () < (width + 10))
			getAxis ().setWidth (width + 10);
	}
}
