package com.galdafen.ettp.editors.utt;

import com.galdafen.trace.structure.Trace;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class represents an index for searching things from trace
 */
public class SearchIndex implements Trace.Trace_Visitor, TraceLoaderListener {

    /** Is an index initialized */
    private boolean initialized = false;
    /** Threads in model */
    private Set threads = new TreeSet();
    /** Scenarios in model */
    private Set scenario = new TreeSet();
    /** States in model */
    private Set states = new TreeSet();
    /** Transitions in model */
    private Set transitions = new TreeSet();
    /** Models in record */
    private Set models = new TreeSet();
    /** Implementations in record */
    private Set implementations = new TreeSet();

    /**
     * Replaces the model signatures with their short forms
     */
    public void shortSignatures() {
        // The iterator walks the old set while a new one replaces it. Signatures that share a
        // short form collapse into one entry.
        Iterator i = models.iterator();
        models = new TreeSet();
        while (i.hasNext()) {
            models.add(TraceLabelProvider.shortSignature((String) i.next()));
        }
    }

    /**
     * Returns the list of all implementations
     *
     * @return Set of implementations
     */
    public Set getImplementations() {
        // Returns the live set, not a copy; later loading or shortSignatures changes what callers
        // see.
        return implementations;
    }

    /**
     * Returns the list of all models
     *
     * @return Set of models on a trace
     */
    public Set getModels() {
        return models;
    }

    /**
     * Returns the list of all scenarios
     *
     * @return List of all scenarios
     */
    public Set getScenario() {
        return scenario;
    }

    /**
     * Returns the list of all states
     *
     * @return Set of states
     */
    public Set getStates() {
        return states;
    }

    /**
     * Returns the list of all threads
     *
     * @return Set of all threads
     */
    public Set getThreads() {
        return threads;
    }

    /**
     * Returns the list of all transitions
     *
     * @return Collestion of all transitions
     */
    public Set getTransitions() {
        return transitions;
    }

    /**
     * Visit methods with empty bodies add nothing; only threads, scenarios, states, transitions,
     * models and implementations are indexed.
     */
    public void visitInstance(Trace.Instance node) {}

    public void visitThread(Trace.Thread node) {
        // Null ids are skipped because a TreeSet with natural ordering rejects null.
        if (node.getId() != null) threads.add(node.getId());
    }

    public void visitScenario(Trace.Scenario node) {
        if (node.getName() != null) scenario.add(node.getName());
    }

    public void visitState(Trace.State node) {
        if (node.getValue() != null) states.add(node.getValue());
    }

    public void visitTransition(Trace.Transition node) {
        if (node.getName() != null) transitions.add(node.getName());
    }

    public void visitModelCall(Trace.ModelCall node) {
        // Both the call info and its signature may be null; either one skips the entry.
        if (node.getCallInfo() != null && node.getCallInfo().getSignature() != null) {
            models.add(node.getCallInfo().getSignature());
        }
    }

    public void visitOracleCall(Trace.OracleCall node) {}

    public void visitPrecondition(Trace.Precondition node) {}

    public void visitImplementationCall(Trace.ImplementationCall node) {
        if (node.getCallInfo() != null && node.getCallInfo().getSignature() != null) {
            implementations.add(node.getCallInfo().getSignature());
        }
    }

    public void visitSerializationBlock(Trace.SerializationBlock node) {}

    public void visitInvariant(Trace.Invariant node) {}

    public void visitCallInfo(Trace.CallInfo node) {}

    public void visitExceptionMessage(Trace.ExceptionMessage node) {}

    public void visitValue(Trace.Value node) {}

    public void visitInfoMessage(Trace.InfoMessage node) {}

    public void visitCoveredBranch(Trace.CoveredBranch node) {}

    public void visitCoveredElement(Trace.CoveredElement node) {}

    public void visitCoveredFormula(Trace.CoveredFormula node) {}

    public void visitCoveredMark(Trace.CoveredMark node) {}

    public void visitAbstractFailure(Trace.AbstractFailure node) {}

    public void visitFailure(Trace.Failure node) {}

    public void visitStructuralFailure(Trace.StructuralFailure node) {}

    public void loadingStarted(TraceLoaderEvent event) {}

    public void elementCreated(TraceLoaderEvent event) {
        // Each element created while loading is dispatched to the matching visit method above.
        event.getElement().accept(this);
    }

    public void sourceDataRead(TraceLoaderEvent event) {}

    public void loadingFinished(TraceLoaderEvent event) {
        // Set under the same lock that isInitialized uses, so a reader on another thread sees the
        // update.
        synchronized (this) {
            initialized = true;
        }
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Visits the coverage structure
     *
     * @param node (coverage structure root)
     */
    public void visitCoverageStructure(Trace.CoverageStructure node) {

    }
}
