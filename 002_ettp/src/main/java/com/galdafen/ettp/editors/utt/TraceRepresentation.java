/*
 * Abstract listener base that keeps the trace passed to traceAnalysisStarted. Its three methods
 * take analyzer-style arguments and overload rather than implement the loader callbacks, so
 * subclasses must still implement all four TraceLoaderListener methods.
 */
package com.galdafen.ettp.editors.utt;

import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Trace.StructuralElement;

public abstract class TraceRepresentation
    implements TraceLoaderListener
{

	// Трасса
	private Trace trace = null;

	public TraceRepresentation()
	{
		super();
	}

	public Trace getTrace()
	{
		return trace;
	}

	public void traceAnalysisStarted( Trace trace )
	{
		if ( trace == null )
			throw new java.lang.IllegalArgumentException( "Trace is null" );

		this.trace = trace;
	}

	public void elementCreated( StructuralElement element )
	{
	}

	public void traceAnalysisFinished( Trace trace )
	{
	}

}
