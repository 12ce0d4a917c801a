/*
 * Holds the axes and rows of a chart. addRow feeds every axis through Axis.extend, so each axis
 * records one point per row. layout grows axes to fit their events, places axes left to right in
 * the order they were added, and stacks rows top to bottom. paint draws the current-row highlight,
 * then the axes, then the visible rows, at a given scale. Axes must be added before rows that
 * refer to them, and layout must run before paint or getHeight.
 */
package com.galdafen.ettp.editors.utt.msc;

import com.galdafen.ettp.editors.utt.MultiVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

public final class Chart
{
	private List axises = new ArrayList ();
	private List rows = new MultiVector ();
	private int currentRow = 0;
	public    Chart ()
	{
	}
	public void addAxis (Axis axis)
	{
		axises.add (axis);
	}
	public Axis[] getAxises ()
	{
		return (Axis[]) axises.toArray (new Axis [axises.size ()]);
	}
	/**
	 * A row must have at least one event, because events[0] is read. Axes with an AxisEvent in
	 * this row are extended with that event; every other axis is extended with the row's first
	 * event, so idle axes still advance.
	 */
	public void addRow (Row row)
	{
		rows.add (row);

		Event [] events = row.getEvents ();

		Event firstEvent = events [0];
		
		ArrayList notExtAxises = new ArrayList ();
		for (Iterator i = axises.iterator (); i.hasNext ();)
			notExtAxises.add (i.next ());
		for (int j = 0; j < events.length; j ++)
		{
			if (events [j] instanceof AxisEvent)
			{
				AxisEvent event = (AxisEvent) events [j];
				Axis axis = event.getAxis ();
				axis.extend (event);
				notExtAxises.remove (axis);
			}
		}
		for (Iterator i = notExtAxises.iterator (); i.hasNext ();)
		{
			Axis axis = (Axis) i.next ();
			axis.extend (firstEvent);
		}
	}
	public Row [] getRows ()
	{
		return (Row[])rows.toArray (new Row [rows.size ()]);
	}
	public int getRowCount ()
	{
		return rows.size ();
	}
	/**
	 * Returns null when the index is out of range instead of throwing.
	 */
	public Row getRow (int index)
	{
		if (index < 0 || index >= rows.size ())
			return null;
		return (Row) rows.get (index);
	}
	/**
	 * The larger of the rightmost axis edge and the widest row.
	 */
	public int getWidth (GC gc)
	{
		int width = 0;
		
		Axis [] axes = getAxises ();
		
		for (int i = 0; i < axes.length; i ++)
			width = Math.max (width, axes [i].getX () + axes [i].getWidth ());

		for (Iterator i = rows.iterator (); i.hasNext ();)
		{
			Row row = (Row) i.next ();

			width = Math.max (width, row.getWidth (gc));
		}
		
		return width;
	}
	/**
	 * Uses the y set by layout, so this returns 0 or stale values until layout has run.
	 */
	public int getHeight (GC gc)
	{
		if (getRowCount () == 0)
			return 0;
		
		Row lastRow = getRow (getRowCount () - 1);

		return lastRow.getY () + lastRow.getHeight (gc);
	}
	/**
	 * The view is translated by minus the bounds origin and then scaled. The caller's Rectangle is
	 * changed in place into chart coordinates; for example, at scale 2, bounds.x 200 becomes 100.
	 */
	public void paint (GC gc, Rectangle bounds, float scale)
	{
		Transform transform = new Transform (Display.getCurrent (), 1.0f, 0.0f, 0.0f, 1.0f, 
			-bounds.x, -bounds.y);
		transform.scale (scale, scale);
		
		bounds.x = (int) (bounds.x / scale);
		bounds.y = (int) (bounds.y / scale);
		bounds.width = (int) (bounds.width / scale);
		bounds.height = (int) (bounds.height / scale);

		gc.setTransform (transform);
		
		int i;			
		for (i = 0; i < getRowCount (); i ++)
		{
			Row row = getRow (i);
			if (row.getY () + row.getHeight (gc) < bounds.y)
				continue;
			if (row.getY () > bounds.y + bounds.height)
				break;
			// Only the current row, and only if it is visible, gets a cyan background; the loop
			// ends once it is painted.
			if (currentRow == i)
			{
				gc.setBackground (Display.getCurrent ().getSystemColor (SWT.COLOR_CYAN));
				gc.fillRectangle (bounds.x, row.getY () + 1, 
					bounds.width, row.getHeight (gc));
				break;
			}
		}
			
		Axis [] axes = getAxises ();

		for (int j = 0; j < axes.length; j ++)
		{
			axes [j].paint (gc, bounds);
		}
		
		// Samples every 1000th row until one starts below bounds.y, then backs off 1000. Example:
		// if the view starts in row 2500, the search stops at 3000 and the scan restarts at 2000.
		for (i = 0; i < getRowCount () && getRow (i).getY () <= bounds.y; i += 1000)
			;
		i -= 1000;
		if (i < 0) i = 0;
		for (; i < getRowCount (); i ++)
		{
			Row row = getRow (i);
			if (row.getY () + row.getHeight (gc) < bounds.y)
				continue;
			if (row.getY () > bounds.y + bounds.height)
				break;
			row.paint (gc);
		}
		transform.dispose ();
	}
	/**
	 * checkSize runs on every event first so axis widths are final before x positions are
	 * assigned.
	 */
	public void layout (GC gc)
	{
		int x = 0;

		Axis [] axes = getAxises ();
	
		for (int i = 0; i < getRowCount (); i ++)
		{
			Event [] events = getRow (i).getEvents ();

			for (int j = 0; j < events.length; j ++)
				events [j].checkSize (gc);
		}	
		for (int i = 0; i < axes.length; i ++)
		{
			axes [i].setX (x);
			// Example: widths 100 and 140 give x values 0 and 100 and centres at 50 and 170.
			axes [i].setCenterX (x + axes [i].getWidth () / 2);
			x += axes [i].getWidth ();
		}
		
		int y = 0;

		for (int i = 0; i < getRowCount (); i ++)
		{
			getRow (i).setY (y);
			y += getRow (i).getHeight (gc);
		}
	}
	public int getCurrentRow ()
	{
		return currentRow;
	}
	/**
	 * Not range-checked; an index with no visible row simply highlights nothing.
	 */
	public void setCurrentRow (int currentRow)
	{
		this.currentRow = currentRow;
	}
}
