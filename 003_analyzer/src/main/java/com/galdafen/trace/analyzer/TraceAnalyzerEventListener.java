package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Trace;

import java.util.EventListener;

/**
 * Notified by TraceAnalyzer as a trace is analyzed.
 */
public interface TraceAnalyzerEventListener extends EventListener {

    /** Before the messages of a trace document are read. */
    public void traceAnalysisStarted(Trace trace);

    /** An element was completed and attached to the tree. */
    public void elementCreated(Trace.StructuralElement el);

    /** After the trace document has been read, also when it failed. */
    public void traceAnalysisFinished(Trace trace);
}
