/*
 * Base for events tied to a single axis, fixed at construction; Axis compares this axis to
 * recognise its own begin and end events.
 */
package com.galdafen.ettp.editors.utt.msc;

public abstract class AxisEvent extends Event
{
	private Axis axis;
	public    AxisEvent (Axis axis)
	{
		this.axis = axis;
	}
	public Axis getAxis ()
	{
		return axis;
	}
}
