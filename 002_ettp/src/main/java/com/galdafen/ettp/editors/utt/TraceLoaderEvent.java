/*
 * An event that always carries a non-null trace, plus either a structural element or a copy of a
 * non-empty byte array, depending on the constructor.
 */
package com.galdafen.ettp.editors.utt;

import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Trace.StructuralElement;

import java.util.EventObject;

public class TraceLoaderEvent
    extends EventObject
{

	private static final long serialVersionUID = -8352913952506067439L;
	private Trace trace;
	private StructuralElement element = null;
	private byte[] data = null;

	public TraceLoaderEvent( Object source, Trace _trace )
	{
		super( source );
		
		if (_trace == null)
			throw new IllegalArgumentException("Trace is null");
		
		this.trace = _trace;
	}

	public TraceLoaderEvent( Object source, Trace _trace, StructuralElement _element )
	{
		super( source );
		
		if (_trace == null)
			throw new IllegalArgumentException("Trace is null");
		if (_element == null)
			throw new IllegalArgumentException("Element is null");
		
		this.trace = _trace;
		this.element = _element;
	}
	
	/**
	 * The data is copied on the way in, and getData copies it again on the way out. So neither the
	 * sender reusing its array nor one listener changing its copy affects what the other listeners
	 * see.
	 */
	public TraceLoaderEvent( Object source, Trace _trace, byte[] _data )
	{
		super( source );
		
		if (_trace == null)
			throw new IllegalArgumentException("Trace is null");
		if (_data == null)
			throw new IllegalArgumentException("Data is null");
		if (_data.length== 0)
			throw new IllegalArgumentException("Data is empty");
		
		this.trace = _trace;
		int length = _data.length;
		this.data  = new byte[length];
		System.arraycopy(_data, 0, this.data, 0, length);
	}
	
	public Trace getTrace()
	{
		return trace;
	}

	/**
	 * null for events built without an element, that is, start, finish and data events.
	 */
	public StructuralElement getElement()
	{
		return element;
	}

	public byte[] getData()
	{
		if (data == null)
			return null;
		
		int length = data.length;
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, 0, length);
		
		return result;
	}
}
