/*
 * Draws a rounded, named box spanning several axes. It reaches from the leftmost to the rightmost
 * axis centre, widened if needed to fit the name, plus 20 px. The name is centred in the box and
 * switches to red when the verdict is false.
 */
package com.galdafen.ettp.editors.utt.msc;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public final class CompoundEvent extends Event
{
	private static final int OFFSET = 10;
	private static final int ROUNDNESS = 10;
	/**
	 * Must be non-empty, because getBounds reads axises[0].
	 */
	private Axis [] axises;
	private boolean verdict = true;
	private String name;
	public    CompoundEvent (Axis [] axises, String name, boolean verdict)
	{
		this.axises = axises;
		this.name = name;
		this.verdict = verdict;
	}
	public int getHeight (GC gc)
	{
		return 35;
	}
	public void paint (GC gc)
	{
		org.eclipse.draw2d.geometry.Rectangle r = getBounds (gc);
		int h = getHeight (gc) - 10;
		int dh = getRow ().getHeight (gc) - h;
		int dy = dh / 2;
		FontMetrics fm = gc.getFontMetrics ();

		int width = textExtent (gc, name).x;

		int ascent = fm.getAscent ();
		int descent = fm.getDescent ();
		
		gc.setBackground (Display.getCurrent ().getSystemColor (SWT.COLOR_WHITE));
		gc.fillRoundRectangle (r.x, getRow ().getY () + dy, r.width, h - 1, 
			ROUNDNESS, ROUNDNESS);
		
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.drawRoundRectangle (r.x, getRow ().getY () + dy, r.width, h - 1, 
			ROUNDNESS, ROUNDNESS);
	
		// The colour changes only after the outline is drawn, so the outline stays black.
		if (! verdict)
		{
			gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_RED));
		}

		drawText (gc, name,
			r.x + (r.width - width) / 2, 
			getRow ().getY () + (h - ascent - descent) / 2 + dy);
	}
	/**
	 * Uses draw2d's Rectangle rather than SWT's. Width is max(span, text width) + 20, centred on
	 * the span. Example: centres 50 and 250 with text 80 give width 220 and x = (300 - 220) / 2 =
	 * 40.
	 */
	public org.eclipse.draw2d.geometry.Rectangle getBounds (GC gc)
	{
		Point point = textExtent (gc, name);

		int left = axises [0].getCenterX ();
		int right = left;
	
		for (int i = 1; i < axises.length; i ++)
		{
			if (axises [i].getCenterX () < left)
				left = axises [i].getCenterX ();
			if (axises [i].getCenterX () > right)
				right = axises [i].getCenterX ();
		}
	
		int width = Math.max (right - left, point.x) + 20;
	
		return new org.eclipse.draw2d.geometry.Rectangle ((left + right - width) / 2, getRow ().getY (), width, 
			getRow ().getHeight (gc));
	}
}
