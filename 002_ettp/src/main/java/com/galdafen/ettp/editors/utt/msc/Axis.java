/*
 * Models one vertical lifeline. As rows are added it records an ordered list of points, each
 * pairing an event with the mode that was current at the time. paint then draws segments between
 * consecutive points inside the visible bounds: solid lines for normal segments, dashed lines for
 * coregions, and a dotted parallel line for immediate return. Chart.layout sets x, width and
 * centerX. setMode affects only points recorded after it is called.
 */
package com.galdafen.ettp.editors.utt.msc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public final class Axis
{
	private static final int WIDTH = 6;
	private int x = 0;
	private int width = 100;
	private int centerX = 0;
	private List points = new ArrayList ();
	/**
	 * The MODE_COREGION and MODE_IMMEDIATE_RET bits are tested with &, so both can be set at once
	 * (value 3).
	 */
	private int currMode;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_COREGION = 1;
	public static final int MODE_IMMEDIATE_RET = 2;
	private class Point
	{
		public Event event;
		public int mode;
		public Point (Event event, int mode)
		{
			this.event = event;
			this.mode = mode;
		}
	};
	public void setX (int x)
	{
		this.x = x;
	}
	public int getX ()
	{
		return x;
	}
	public void setWidth (int width)
	{
		this.width = width;
	}
	public int getWidth ()
	{
		return width;
	}
	public void setCenterX (int centerX)
	{
		this.centerX = centerX;
	}
	public int getCenterX ()
	{
		return centerX;
	}
	public void setMode (int mode)
	{
		currMode = mode;
	}
	public int getMode ()
	{
		return currMode;
	}
	/**
	 * Only a BeginEvent on this axis counts; a BeginEvent on another axis is treated as an
	 * ordinary event.
	 */
	private boolean isBeginEvent (Event event)
	{
		if (event != null && (event instanceof BeginEvent))
		{
			BeginEvent e = (BeginEvent) event;
			if (e.getAxis ().equals (this))
				return true;
		}
		return false;
	}
	private boolean isEndEvent (Event event)
	{
		if (event != null && (event instanceof EndEvent))
		{
			EndEvent e = (EndEvent) event;
			if (e.getAxis ().equals (this))
				return true;
		}
		return false;
	}
	/**
	 * A begin event on this axis is always appended. Events before any begin are ignored, and so
	 * are events after an end. The first event after a begin is appended. After that, if the mode
	 * is unchanged across the last two points, the last point is replaced, so a run of same-mode
	 * events becomes a single segment. Example: begin, e1 and e2, all in normal mode, leave
	 * [begin, e2]. A mode change appends a new point instead, so a boundary can be drawn there.
	 */
	public void extend (Event event)
	{
		if (isBeginEvent (event))
		{
			points.add (new Point (event, currMode));
			return;
		}
		if (points.size () == 0)
			return;
		Point last = (Point) points.get (points.size () - 1);
		if (isEndEvent (last.event))
			return;
		if (isBeginEvent (last.event))
		{
			points.add (new Point (event, currMode));
			return;
		}
		if (points.size () == 1)
			return;
		Point beforeLast = (Point) points.get (points.size () - 2);
		if (last.mode == currMode && beforeLast.mode == last.mode)
			points.set (points.size () - 1, new Point (event, currMode));
		else
			points.add (new Point (event, currMode));
	}
	/**
	 * Skips the whole axis when its centre lies more than 8 px outside the horizontal bounds.
	 */
	public void paint (GC gc, Rectangle bounds)
	{
		if (centerX < (bounds.x - 6 - 2) || centerX > (bounds.x + bounds.width + 6 + 2))
			return;
		int i;
		// Coarse search assuming points are sorted by row y: it samples every 1000th point and
		// stops at the first whose row starts below bounds.y.
		for (i = 0; i < points.size (); i += 1000)
		{
			Point p = (Point) points.get (i);
			if (p.event.getRow ().getY () > bounds.y)
				break;
		}
		// Backs off one full stride. Example: if the break happens at i = 3000, drawing starts at
		// 1999; a break at 0 is clamped to 0.
		i -= 1001;
		if (i < 0) i = 0;
		Point prev = null;
		for (; i < points.size (); i ++)
		{
			Point p = (Point) points.get (i);
			// A point that follows an end starts no segment; it only becomes the next segment's
			// start.
			if (prev == null || isEndEvent (prev.event))
			{
				prev = p;
				continue;
			}
			if (p.event.getRow ().getY () >= bounds.y)
			{
				int dy1 = 0;
				int dy2 = 0;
				// A segment starts halfway down a begin row, below the title box, and ends halfway
				// down an end row; otherwise it uses the row tops.
				if (isBeginEvent (prev.event))
					dy1 = prev.event.getRow ().getHeight (gc) / 2;
				if (isEndEvent (p.event))
					dy2 = p.event.getRow ().getHeight (gc) / 2;
	
				// Only the coregion bit is passed, so drawAxis draws solid or dashed here; the
				// immediate-return line is drawn separately below.
				drawAxis (gc, prev.mode & MODE_COREGION, prev.event.getRow ().getY () + dy1, p.event.getRow ().getY () + dy2);
				// A horizontal tick marks where the coregion bit changes between the two points.
				if ((p.mode & MODE_COREGION) != (prev.mode & MODE_COREGION))
					drawRegionBound (gc, p.event.getRow ().getY ());
				if ((prev.mode & MODE_COREGION) == MODE_COREGION)
				{
					// Immediate-return marks sit 7 px above the bottom of each row.
					int y1 = prev.event.getRow ().getY () + prev.event.getRow ().getHeight (gc) - 7;
					int y2 = p.event.getRow ().getY () + p.event.getRow ().getHeight (gc) - 7;
	
					// Entering immediate return draws the start tick, the dotted line, and a V
					// arrowhead at its midpoint whose apex points downward.
					if ((p.mode & MODE_IMMEDIATE_RET) == MODE_IMMEDIATE_RET &&
					    (prev.mode & MODE_IMMEDIATE_RET) != MODE_IMMEDIATE_RET)
					{
						drawImmediateRetBound (gc, prev.event.getRow ().getY () + prev.event.getRow ().getHeight (gc) - 7);
						drawImmediateRet (gc, y1, y2);						
						gc.drawLine (centerX + 6, (y2 + y1) / 2 + 3, centerX + 6 - 2, (y2 + y1) / 2 - 3);
						gc.drawLine (centerX + 6, (y2 + y1) / 2 + 3, centerX + 6 + 2, (y2 + y1) / 2 - 3);
					}
					if ((p.mode & MODE_IMMEDIATE_RET) == MODE_IMMEDIATE_RET &&
					    (prev.mode & MODE_IMMEDIATE_RET) == MODE_IMMEDIATE_RET)
					{
						drawImmediateRet (gc, y1, y2);
					}
					if ((p.mode & MODE_IMMEDIATE_RET) != MODE_IMMEDIATE_RET &&
					    (prev.mode & MODE_IMMEDIATE_RET) == MODE_IMMEDIATE_RET)
					{
						drawImmediateRetBound (gc, y1);
					}
				}
			}
			// Stops once the segment start lies below the visible area.
			if (prev.event.getRow ().getY () > bounds.y + bounds.height)
				break;
			prev = p;
		}
	}
	public void print ()
	{
		for (int i = 0; i < points.size (); i ++)
		{
			Point p = (Point) points.get (i);
			System.out.println (i + ". " + p.event);
		}
	}
	public void drawAxis (GC gc, int mode, int y1, int y2)
	{	
		drawAxis (gc, mode, centerX, y1, y2);
	}
	/**
	 * Normalises the order of y1 and y2, then draws in pieces of at most 100 px. Example: 0 to 250
	 * draws 0–99, 100–199, then 200–250.
	 */
	private static void drawLongVerticalLine (GC gc, int x, int y1, int y2)
	{
		if (y1 > y2)
		{
			int y = y2;
			y2 = y1;
			y1 = y;
		}
		int curY;
		for (curY = y1; (curY + 99) < y2; curY += 100)
		{
			gc.drawLine (x, curY, x, curY + 99);
		}
		gc.drawLine (x, curY, x, y2);
	}
	/**
	 * Mode 0 draws a solid line. Any other mode draws a dash pattern with an 8 px period: rows
	 * where (y & 6) != 0, that is y mod 8 from 2 to 7, are drawn, and y mod 8 of 0 or 1 is left as
	 * a gap. The dashed loop draws nothing when y1 > y2.
	 */
	public static void drawAxis (GC gc, int mode, int x, int y1, int y2)
	{
		if (mode == MODE_NORMAL)
		{
			gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
			drawLongVerticalLine (gc, x, y1, y2);
			return;
		}
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		boolean draw = false;
		int y = 0;
		for (int i = y1; i <= y2; i ++)
		{
			if ((i & 6) != 0)
			{
				if (! draw)
				{
					draw = true;
					y = i;
				}
			}
			else if (draw)
			{
				draw = false;
				drawLongVerticalLine (gc, x, y, i - 1);
			}
		}
		if (draw)
		{
			drawLongVerticalLine (gc, x, y, y2);
		}
		// With the immediate-return bit set, a second solid line is drawn 6 px to the right.
		if ((mode & MODE_IMMEDIATE_RET) == MODE_IMMEDIATE_RET)
			drawLongVerticalLine (gc, x + 6, y1, y2);
	}
	/**
	 * A 12 px horizontal tick centred on the axis.
	 */
	public void drawRegionBound (GC gc, int y)
	{
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.drawLine (centerX - 6,  y, centerX + 6, y);
	}
	/**
	 * Resets the line style to solid afterwards so later drawing is unaffected.
	 */
	public void drawImmediateRet (GC gc, int y1, int y2)
	{
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.setLineStyle (SWT.LINE_DOT);
		gc.drawLine (centerX + 6,  y1, centerX + 6, y2);
		gc.setLineStyle (SWT.LINE_SOLID);
	}
	public void drawImmediateRetBound (GC gc, int y)
	{
		gc.setForeground (Display.getCurrent ().getSystemColor (SWT.COLOR_BLACK));
		gc.setLineStyle (SWT.LINE_DOT);
		gc.drawLine (centerX + 1,  y, centerX + 6, y);
		gc.setLineStyle (SWT.LINE_SOLID);
	}
}
