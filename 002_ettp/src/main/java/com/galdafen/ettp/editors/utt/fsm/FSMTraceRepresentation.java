/*
 * Builds one state-machine graph per scenario while a trace loads. Each state becomes a node keyed
 * by its identifier, each transition becomes an edge keyed by its source and target nodes, and
 * every trace line where they occur is recorded on that node or edge. Loader events reach
 * elementCreated, which dispatches each element to an inner visitor. The visitor handles only
 * states, transitions and threads. Transitions whose start or end state is still unset wait in a
 * delayed list and are retried after each added state. Two position maps then answer viewer
 * queries: which graph and which descriptor belong to a line, and which element lines lie before
 * or after a line.
 */
package com.galdafen.ettp.editors.utt.fsm;

import com.galdafen.atp.tree.Node;
import com.galdafen.ettp.editors.utt.TraceLoaderEvent;
import com.galdafen.ettp.editors.utt.TraceRepresentation;
import com.galdafen.ettp.player.PositionMap;
import com.galdafen.trace.structure.Trace;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Trace representation that builds a state machine graph for each scenario of the trace.
 */
public class FSMTraceRepresentation extends TraceRepresentation {

    /**
     * Graphs keyed by scenario uniqId. Whichever of createStateDescriptor or addCompleteTransition
     * sees a scenario first creates its graph, so states and transitions of one scenario share a
     * single graph.
     */
    private Map<Long, SimpleGraph> idToScenarioFSM = new HashMap<>();
    /**
     * Holds the scenario start lines written by visitThread, plus every state and transition line,
     * each mapped to a graph; getCurrentScenarioFSM also falls back to its elements.
     */
    private PositionMap lineToScenarioFSM = new PositionMap();
    /**
     * One descriptor can sit under many lines, because repeated states and repeated source/target
     * pairs merge into one descriptor.
     */
    private PositionMap lineToElement = new PositionMap();
    private FSMTraceVisitor visitor = new FSMTraceVisitor();
    /**
     * Transitions whose start or end state was still null when visited; addState drains them once
     * they become complete.
     */
    private List<Trace.Transition> delayedTransitions = new LinkedList<>(); 
    /**
     * Graph selected by the viewer; stays null until setCurrentScenarioFSM or the first call of
     * getCurrentScenarioFSM that finds a graph.
     */
    private Graph currentScenarioFSM = null;

    public void elementCreated(TraceLoaderEvent event) {
    	try {
        	// A RuntimeException from one element, such as the IllegalArgumentException thrown for
        	// a misplaced state, is printed and loading goes on with the next element.
        	event.getElement().accept(visitor);
    	}
    	catch (RuntimeException ex) {
	    	ex.printStackTrace();
    	}
    }

    /**
     * Returns all states in the FSM
     * 
     * @param fsm
     * @return the states of the FSM
     */
    public Object[] getStates(Graph fsm) {
    	// Copies the enumeration into an array, so the caller gets a snapshot rather than a live
    	// view of the graph.
    	List states = new LinkedList();
    	Enumeration e = fsm.nodes();
    	while (e.hasMoreElements()) {
    		states.add(e.nextElement());
    	}
    	
    	return states.toArray(new Object[states.size()]);
    }
    
    /**
     * Returns inbound transitions for the state
     * @param fsm
     * @param state
     * @return the transitions ending in the state
     */
    public Object[] getInboundTransitions(Graph fsm, Object state) {
    	List transitions = new LinkedList();
    	// With SimpleGraph this throws IllegalArgumentException for a state that is not a node of
    	// fsm.
    	Enumeration e = fsm.inboundEdges(state);
    	while (e.hasMoreElements()) {
    		transitions.add(e.nextElement());
    	}

    	return transitions.toArray(new Object[transitions.size()]);    	
    }

    /**
     * Same as getInboundTransitions, but collects the edges whose source is the state.
     */
    public Object[] getOutgoingTransitions(Graph fsm, Object state) {
    	List transitions = new LinkedList();
    	Enumeration e = fsm.outgoingEdges(state);
    	while (e.hasMoreElements()) {
    		transitions.add(e.nextElement());
    	}

    	return transitions.toArray(new Object[transitions.size()]);    	
    }
  
    /**
     * Returns the single stored descriptor for the state's identifier, creating the scenario graph
     * and the node on first sight. The state's parent must be a Scenario.
     */
    private StateDescriptor createStateDescriptor(Trace.State state) {
    	Node parent = state.getParent();
    	if (!(parent instanceof Trace.Scenario)) {
    		throw new IllegalArgumentException("State must be inside scenario");
    	}
    	Trace.Scenario scenario = (Trace.Scenario) parent;
    	Long scenarioUniqId = new Long(scenario.getUniqId());
    	SimpleGraph fsm = idToScenarioFSM.get(scenarioUniqId);
    	if (fsm == null) {
    		fsm = new SimpleGraph();
    		idToScenarioFSM.put(scenarioUniqId, fsm);
    	}
    	
    	// The new descriptor serves at first only as a lookup key, since equality rests on the
    	// identifier alone.
    	StateDescriptor descriptor = new StateDescriptor(state);
    	if (!fsm.containsNode(descriptor)) {
        	fsm.addNode(descriptor);
    	}
    	else {
    		// The stored instance has to be returned because positions accumulate on it; returning
    		// the fresh key would lose every earlier line.
    		descriptor = (StateDescriptor) fsm.getNode(descriptor);
    	}
    	
    	return descriptor;
    }
    
    private void addState(Trace.State state) {
    	StateDescriptor descriptor = createStateDescriptor(state);
    	int line = state.getStartLine();
    	// Each occurrence adds its own line and verdict, so a state visited three times ends with
    	// three positions.
    	descriptor.addPosition(line, state.getVerdict());
    	lineToElement.putElement(line, descriptor);
    	// The scenario started last before a line may be another thread's, so each state and
    	// transition line also maps to its own scenario graph.
    	lineToScenarioFSM.putElement(line, idToScenarioFSM.get(new Long(((Trace.Scenario) state.getParent()).getUniqId())));

        Iterator<Trace.Transition> i = delayedTransitions.iterator();
        while (i.hasNext()) {
        	Trace.Transition t = i.next();
        	// A state just added may be the missing end of a waiting transition.
        	if (isTransitionComplete(t)) {
        		addCompleteTransition(t);
        		// Removing through the iterator keeps the loop valid while the list shrinks.
        		i.remove();
        	}
        }
    }
    
    //a transition can be added to the graph only when both its start and end states are known;
    //until then it is kept in the delayed list
    private boolean isTransitionComplete(Trace.Transition transition) {
    	return transition.getStartState() != null && transition.getEndState() != null;    	
    }
    
    private void addTransition(Trace.Transition transition) {
        if (isTransitionComplete(transition)) {
    	    addCompleteTransition(transition);
        }
        else {
        	delayedTransitions.add(transition);
        }
    }
    
    /**
     * Expects the chain transition, then state, then scenario, and uses the enclosing scenario's
     * graph. An edge can only be added once both endpoint nodes exist.
     */
    private void addCompleteTransition(Trace.Transition transition) {
    	Node parent = transition.getParent();
    	if (!(parent instanceof Trace.State)) {
    		throw new IllegalArgumentException("Transition must be inside state");
    	}
    	parent = parent.getParent();
    	if (!(parent instanceof Trace.Scenario)) {
    		throw new IllegalArgumentException("State must be inside scenario");
    	}
    	Trace.Scenario scenario = (Trace.Scenario) parent;
    	Long scenarioUniqId = new Long(scenario.getUniqId());
    	SimpleGraph fsm = idToScenarioFSM.get(scenarioUniqId);
    	if (fsm == null) {
    		fsm = new SimpleGraph();
    		idToScenarioFSM.put(scenarioUniqId, fsm);
    	}
    	
    	// The constructor looks up or creates the nodes for both end states, so addEdge below
    	// finds its source and target.
    	TransitionDescriptor descriptor = new TransitionDescriptor(transition);
    	// Edges compare by endpoints only, so a second transition between the same pair reuses the
    	// stored edge and only adds a position.
    	if (!fsm.containsEdge(descriptor)) {
    		fsm.addEdge(descriptor, descriptor.getSourceStateDescriptor(), descriptor.getTargetStateDescriptor());
    	}
    	else {
    		descriptor = (TransitionDescriptor) fsm.getEdge(descriptor);
    	}

    	int line = transition.getStartLine();
    	StringBuffer buf = new StringBuffer();
    	// Builds the label for this line. For example, name push with one iteration variable of
    	// type int, name n and value 2 gives push(int n=2).
    	for (Iterator i = transition.getIterationVariableList().iterator(); i.hasNext();) {
    		Trace.Value itvar = (Trace.Value) i.next();
            buf.append(itvar.getType() + " " + itvar.getPureName() + "=" + itvar.getPureValue());
            if (i.hasNext()) {
                buf.append(", ");
            }
    	}
    	descriptor.addPosition(line, transition.getVerdict(), transition.getName() + "(" + buf.toString() + ")");
    	lineToElement.putElement(line, descriptor);
    	// The transition's line also points to its scenario's graph, for getScenarioFSM.
    	lineToScenarioFSM.putElement(line, fsm);
    }
   
    /**
     * Routes loaded elements to the methods above; every element kind except thread, state and
     * transition is ignored.
     */
    private class FSMTraceVisitor implements Trace.Trace_Visitor {

		public void visitInstance(Trace.Instance instance) {
		}		

		public void visitThread(Trace.Thread thread) {
			// Maps each scenario's start line to the graph currently stored under its uniqId.
			for (int i = 0; i < thread.sizeScenarioList(); i++) {
				Trace.Scenario scenario = thread.getScenarioList(i);
		    	SimpleGraph scenarioFSM = idToScenarioFSM.get(new Long(scenario.getUniqId()));
		    	lineToScenarioFSM.putElement(scenario.getStartLine(), scenarioFSM);
			}
		}

		public void visitScenario(Trace.Scenario scenario) {
			
		}

		public void visitState(Trace.State state) {
			addState(state);
		}

		public void visitTransition(Trace.Transition transition) {
			addTransition(transition);
		}

		public void visitModelCall(Trace.ModelCall call) {
		}

		public void visitOracleCall(Trace.OracleCall call) {
		}

		public void visitPrecondition(Trace.Precondition precondition) {
		}

		public void visitImplementationCall(Trace.ImplementationCall call) {
		}

		public void visitSerializationBlock(Trace.SerializationBlock block) {
		}

		public void visitInvariant(Trace.Invariant invariant) {
		}

		public void visitCallInfo(Trace.CallInfo info) {
		}

		public void visitExceptionMessage(Trace.ExceptionMessage message) {
		}

		public void visitValue(Trace.Value value) {
		}

		public void visitInfoMessage(Trace.InfoMessage message) {
		}

		public void visitCoveredBranch(Trace.CoveredBranch branch) {
		}

		public void visitCoveredElement(Trace.CoveredElement element) {
		}

		public void visitCoveredFormula(Trace.CoveredFormula formula) {
		}

		public void visitCoveredMark(Trace.CoveredMark mark) {
		}

		public void visitAbstractFailure(Trace.AbstractFailure failure) {
		}

		public void visitFailure(Trace.Failure failure) {
		}

		public void visitStructuralFailure(Trace.StructuralFailure failure) {
		}

		public void visitCoverageStructure(Trace.CoverageStructure node) {
		}
    }
    
    /**
     * Per-line verdicts of one node or edge. Subclasses add identity rules so that repeated
     * occurrences share one descriptor.
     */
    public abstract class ElementDescriptor {
    	
    	private PositionMap positionToVerdict = new PositionMap();
    	
    	public void addPosition(int line, boolean verdict) {
    		positionToVerdict.putElement(line, new Boolean(verdict));
    	}

    	public int[] getPositions() {
    		return positionToVerdict.getPositions();
    	}

    	/**
    	 * Throws for a line that was never added through addPosition.
    	 */
    	public boolean getVerdict(int position) {
    		Boolean v = (Boolean) positionToVerdict.getElement(position);
    		if (v == null) {
    			throw new IllegalArgumentException("No verdict for position");
    		}
    		return v.booleanValue();
    	}
    	
    };
    
    /**
     * Graph node for a state. Equality and hash use only the identifier, so states with the same
     * identifier collapse into one node; the display name is the state's pure value.
     */
    public class StateDescriptor extends ElementDescriptor {

    	private String id;
    	private String stateName;
    	
    	public StateDescriptor(Trace.State state) {
    		if (state == null) {
    			throw new IllegalArgumentException("State is null");
    		}
    		
    		id = state.getIdentifier();
    		stateName = state.getPureValue();
    	}
    	
    	public String getStateName() {
    		return stateName;
    	}
    	
    	public String getId() {
    		return id;
    	}

    	public boolean equals(Object object) {
    		if (object instanceof StateDescriptor) {
    			StateDescriptor sd = ((StateDescriptor) object);
    			return id.equals(sd.id);
    		}
    		else {
    			return false;
    		}
    	}
    	
    	public int hashCode() {
    		return id.hashCode();
    	}

    	public String toString() {
    		return stateName;
    	}
    };
 
    public class TransitionDescriptor extends ElementDescriptor {

    	private PositionMap positionToName = new PositionMap();
    	
    	private StateDescriptor sourceStateDescriptor;
    	private StateDescriptor targetStateDescriptor;
    	
    	/**
    	 * Has a side effect: calls createStateDescriptor for both end states, which may add nodes
    	 * and even graphs to idToScenarioFSM.
    	 */
    	public TransitionDescriptor(Trace.Transition transition) {
    		if (transition == null) {
    			throw new IllegalArgumentException("Transition is null");    			
    		}
    		
    		sourceStateDescriptor = createStateDescriptor(transition.getStartState());
    		targetStateDescriptor = createStateDescriptor(transition.getEndState());
    	}
    	
    	/**
    	 * Records the verdict and the display label for the same line, so both lookups agree on
    	 * positions.
    	 */
    	public void addPosition(int line, boolean verdict, String transitionName) {
    		addPosition(line, verdict);
    		positionToName.putElement(line, transitionName);
    	}

    	/**
    	 * Throws for a line that has no recorded name.
    	 */
    	public String getTransitionName(int position) {
    		String name = (String) positionToName.getElement(position);
    		if (name == null) {
    			throw new IllegalArgumentException("No name for position");
    		}
    		return name;
    	}

    	public StateDescriptor getSourceStateDescriptor() {
    		return sourceStateDescriptor;
    	}

    	public StateDescriptor getTargetStateDescriptor() {
    		return targetStateDescriptor;
    	}

    	/**
    	 * All transitions from one state to another share a single edge, whatever their names.
    	 */
    	public boolean equals(Object object) {
    		if (object instanceof TransitionDescriptor) {
    			TransitionDescriptor td = ((TransitionDescriptor) object);
    			return getSourceStateDescriptor().equals(td.getSourceStateDescriptor()) &&
    			       getTargetStateDescriptor().equals(td.getTargetStateDescriptor());  
    		}
    		else {
    			return false;
    		}
    	}
    	
    	public int hashCode() {
    		// XOR of the endpoint hashes: A to B and B to A get the same hash and are told apart
    		// by equals, and a self-loop always hashes to 0.
    		return getSourceStateDescriptor().hashCode() ^ getTargetStateDescriptor().hashCode();    		
    	}

    	public String toString() {
    		StringBuffer sb = new StringBuffer();
    		sb.append("transition (");
    		sb.append(getSourceStateDescriptor());
    		sb.append(" -> ");
    		sb.append(getTargetStateDescriptor());
    		sb.append(")");
    		
    		return sb.toString();
    	}
    };
   
    /**
     * Graph recorded for exactly this line, via getElement on lineToScenarioFSM.
     */
    public Graph getScenarioFSM(int line) {
    	return (Graph) lineToScenarioFSM.getElement(line);
    }
    
    public Graph getCurrentScenarioFSM() {
    	if (currentScenarioFSM == null) {
        	// Falls back to the first element lineToScenarioFSM returns and caches it. The result
        	// stays null while no line has been mapped.
        	Object[] scenarios = lineToScenarioFSM.getElements();
        	if (scenarios.length != 0) {
        		currentScenarioFSM = (Graph) scenarios[0];
        	}
    	}
        	
    	return currentScenarioFSM;
    }
    
    public void setCurrentScenarioFSM(Graph scenarioFSM) {
    	currentScenarioFSM = scenarioFSM;
    }
    	
    /**
     * Descriptor recorded for exactly this line.
     */
    public ElementDescriptor getElementDescriptor(int line) {
	    return (ElementDescriptor) lineToElement.getElement(line);
    }

	/**
	 * Navigation goes only over state and transition lines, which lets the viewer step from
	 * element to element.
	 */
	public int getPreviousElementLine(int line) {
		return lineToElement.getPreviousElementLine(line);
	}

	public int getNextElementLine(int line) {
		return lineToElement.getNextElementLine(line);
	}

	/**
	 * The loading lifecycle callbacks need no work here, because the graphs are built element by
	 * element in elementCreated.
	 */
	public void loadingStarted(TraceLoaderEvent event) {
	}

	public void sourceDataRead(TraceLoaderEvent event) {
	}
	
	public void loadingFinished(TraceLoaderEvent event) {
	}
}
