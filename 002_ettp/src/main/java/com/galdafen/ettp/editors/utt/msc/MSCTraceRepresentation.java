/*
 * Builds a message-sequence chart from a loaded test trace and serves its rows to the trace
 * viewer. When loading finishes, the trace tree is walked depth-first, and two visitors are called
 * on each element: a start visitor before its children and an end visitor after them. The visitors
 * add rows of begin, end, message, state, action and compound events on fixed thread and scenario
 * axes, plus pooled model and implementation axes. Detail lines such as values, coverage items and
 * invariants are collected in a pending box and written as one action row when a later element
 * flushes it. Each row is also stored under its trace line, so the viewer can move between source
 * lines and rows.
 */
package com.galdafen.ettp.editors.utt.msc;

import com.galdafen.ettp.editors.utt.TraceLabelProvider;
import com.galdafen.ettp.editors.utt.TraceLoaderEvent;
import com.galdafen.ettp.editors.utt.TraceRepresentation;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.player.PositionMap;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Trace.AbstractFailure;
import com.galdafen.trace.structure.Trace.CallInfo;
import com.galdafen.trace.structure.Trace.CompoundStructuralElement;
import com.galdafen.trace.structure.Trace.CoverageStructure;
import com.galdafen.trace.structure.Trace.CoveredBranch;
import com.galdafen.trace.structure.Trace.CoveredElement;
import com.galdafen.trace.structure.Trace.CoveredFormula;
import com.galdafen.trace.structure.Trace.CoveredMark;
import com.galdafen.trace.structure.Trace.ExceptionMessage;
import com.galdafen.trace.structure.Trace.Failure;
import com.galdafen.trace.structure.Trace.ImplementationCall;
import com.galdafen.trace.structure.Trace.InfoMessage;
import com.galdafen.trace.structure.Trace.Instance;
import com.galdafen.trace.structure.Trace.Invariant;
import com.galdafen.trace.structure.Trace.ModelCall;
import com.galdafen.trace.structure.Trace.Precondition;
import com.galdafen.trace.structure.Trace.Scenario;
import com.galdafen.trace.structure.Trace.SerializationBlock;
import com.galdafen.trace.structure.Trace.State;
import com.galdafen.trace.structure.Trace.StructuralElement;
import com.galdafen.trace.structure.Trace.StructuralFailure;
import com.galdafen.trace.structure.Trace.Thread;
import com.galdafen.trace.structure.Trace.Trace_Visitor;
import com.galdafen.trace.structure.Trace.Transition;
import com.galdafen.trace.structure.Trace.Value;
import com.galdafen.trace.structure.Trace.ValueKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

public final class MSCTraceRepresentation extends TraceRepresentation {

  /**
   * Set only after the chart is fully generated; until then getSize reports 0 and getElementAt
   * returns null.
   */
  private boolean complete = false;
  private Chart chart;
  /**
   * Held only while the chart is being generated; generateChart clears it afterwards.
   */
  private com.galdafen.trace.structure.Trace trace;
  /**
   * Maps trace line numbers to chart rows; filled by addRow and queried by the row-navigation
   * methods.
   */
  private PositionMap lineToRow = new PositionMap();
  private final TracePlayer tracePlayer;
  private final TraceLabelProvider traceLabelProvider;
  /**
   * Non-null while a serialization block is open; most start and end handlers return early while
   * it is set, so details inside a series are left out of the chart.
   */
  private SerializationBlock currSerialization;
  private Trace_Visitor startVisitor = new ElementStartProcessor();
  private Trace_Visitor endVisitor = new ElementEndProcessor();
  /**
   * The thread and scenario axes exist for the whole chart; the model and implementation axes are
   * taken from the pool and are null when no lifeline is open.
   */
  private Axis threadAxis,scenarioAxis,modelObjectAxis,implementationObjectAxis;

  public Trace_Visitor getEndVisitor() {
	return endVisitor;
  }
  
  public Trace_Visitor getStartVisitor() {
	return startVisitor;
  }

  /**
   * Creates the chart representation for the given trace viewer.
   */
  public MSCTraceRepresentation(GaldafenTraceViewer viewer) {
    super ();
    this.traceLabelProvider = viewer.getTraceLabelProvider();
    this.tracePlayer = viewer.getTracePlayer();
    // The chart and its two fixed axes are created here, so they are the first axes added, before
    // any pooled axis.
    initChart();
  }

  private void initChart() {
	  chart = new Chart();
      threadAxis = new Axis();
      chart.addAxis(threadAxis);
      scenarioAxis = new Axis();
      chart.addAxis(scenarioAxis);	  
  }
  
  /**
   * Walks the trace tree without recursion. Sibling iterators are kept on one stack and open
   * compound elements on another. Reaching a compound element saves the current iterator and
   * descends into its children. When the children run out, the innermost open element gets its end
   * visit and the parent's iterator resumes. For a thread holding one scenario with a transition,
   * the start visits run thread, scenario, transition; the end visits then run transition,
   * scenario, thread. The trace root itself is never visited.
   */
  private void generateChart() {
	  Stack<Iterator<StructuralElement>> stack = new Stack<Iterator<StructuralElement>>();
	  Stack<StructuralElement> elementStack = new Stack<StructuralElement>();
	  Iterator<StructuralElement> currentIterator = null;

	  stack.push(trace.getChildren().iterator());
	  while (stack.size() > 0) {
		currentIterator = stack.pop();
		while (currentIterator.hasNext()) {
			StructuralElement structuralElement = currentIterator
					.next();
			structuralElement.accept(startVisitor);
			if (structuralElement instanceof CompoundStructuralElement) {
				stack.push(currentIterator);
				elementStack.push(structuralElement);
				currentIterator = ((CompoundStructuralElement) structuralElement)
						.getChildren().iterator();
			}
		}

		// The root iterator has no matching compound element, so this stack is empty when the
		// top-level iterator runs out.
		if (elementStack.size() > 0) {
			StructuralElement savedStructuralElement = elementStack
					.pop();
			savedStructuralElement.accept(endVisitor);
		}
	  }
	  // Releases the trace once every row has been built.
	  trace = null;
  }
  
  
  /**
   * This callback and the next two do nothing; the chart is built only once loading finishes.
   */
  public void loadingStarted(TraceLoaderEvent event) {
	  
  }

  public void elementCreated(TraceLoaderEvent event) {
	  
  }

  public void sourceDataRead(TraceLoaderEvent event) {
	  
  }

  public void loadingFinished(TraceLoaderEvent event) {
    // The chart is built in a single pass here, and complete is set only afterwards, so row
    // queries see no rows until the chart is finished.
    trace = event.getTrace();
    generateChart();
    complete = true;
  }

  /**
   * @return trace flow chart
   */
  public Chart getChart() {
    return chart;
  }

  public int getSize() {
    // An incomplete chart reports no rows, so list consumers see nothing during loading.
    return isCompleted() ? chart.getRowCount() : 0;
  }
  
  public Object getElementAt(int index) {
    return isCompleted() ? chart.getRow(index) : null;
  }

  /**
   * @see com.galdafen.ettp.editors.utt.TraceRepresentation#isCompleted()
   */
  public boolean isCompleted() {
    return complete;
  }

  /**
   * Parallel lists form a pool of reusable axes: the slot at index i of objects holds the owner of
   * the axis at index i of axises, or null when that axis is free.
   */
  private List<Axis> axises = new ArrayList<Axis>();
  private List<Object> objects = new ArrayList<Object>();
  /**
   * Set from a trace value whose name reads "Deferred Reactions Enabled", and reset at the start
   * of each thread; while true, model calls switch the scenario and model axes to coregion mode.
   */
  private boolean deferredReactionEnabled = false;

  /**
   * Looks the owner up with equals, so any equal string key finds the same axis.
   */
  private Axis getAxisForObject(Object object) {
	  int ind = objects.indexOf(object);
	  return ind>=0? axises.get(ind) : null;
  }
  
  /**
   * Reuses the first free axis before creating a new one, which keeps the chart from growing a
   * column per scenario. For example, if Model took slot 0 and Implementation took slot 1, and
   * both were freed at a scenario's end, the next model call gets the slot 0 axis back.
   */
  private Axis allocateAxis(Object object) {
	  for(int i=0;i<objects.size();i++) {
		  if (objects.get(i) == null) {
			  objects.set(i,object);
			  return axises.get(i);
		  }
	  }
      Axis axis = new Axis();
      axises.add(axis);
      objects.add(object);
      chart.addAxis(axis);
      return axis;
  }
  
  /**
   * Only clears the owner; the axis stays in the chart and in the pool for reuse.
   */
  private void deallocateAxis(Axis axis) {
	  int ind = axises.indexOf(axis);
	  if (ind >= 0) objects.set(ind,null);
  }

  /**
   * Each row records its own trace line and is also registered in the line map, so the viewer can
   * go from a row to its line and back.
   */
  private void addRow(Row row,int traceLine) {
	  chart.addRow(row);
	  row.setTraceLine(traceLine);
	  lineToRow.putElement(traceLine,row);
  }
  
  /**
   * A value of -1 means the box is empty; otherwise it holds the trace line of the first line
   * added, which the flushed row is mapped to.
   */
  private int boxStartLine = -1;
  private List<String> box = new ArrayList<String>();
  
  private void addToBox(String s,int traceLine) {
	  if (boxStartLine == -1) boxStartLine = traceLine;
	  box.add(s);
  }

  /**
   * Writes all pending lines as one multi-line action row on the given axis, then resets the box.
   * When nothing is pending, it does nothing.
   */
  private void dumpBox(Axis axis) {
	  if (box.size() > 0) {
		  Row row = new Row();
          row.addEvent(new ActionEvent(axis, box.toArray(new String[box.size()])));
	      addRow(row,boxStartLine);
	      boxStartLine = -1;
		  box.clear();
	  }
  }
  
  

  
  /**
   * Handles each element before its children; it opens lifelines, draws outgoing messages and
   * fills the pending box.
   */
  private class ElementStartProcessor implements Trace_Visitor {
	    /**
	     * @see Trace_Visitor#visitThread(Thread)
	     */
	    public void visitThread(Thread testThread) {
	      Row row = new Row();
	      // Two rows share the thread's start line: the lifeline header, then an action listing
	      // each environment property as key: value.
	      row.addEvent(new BeginEvent(threadAxis, testThread.getId() + " : Thread"));
	      addRow(row,testThread.getStartLine());
	      List<String> actions = new LinkedList<String>();
	      Properties properties = testThread.getEnvironmentProperties();
	      for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
	        String key = (String) iter.next();
	        actions.add(key + ": " + properties.getProperty(key));
	      }
	      row = new Row();
	      row.addEvent(new ActionEvent(threadAxis, actions.toArray(new String[properties.size()])));
	      addRow(row,testThread.getStartLine());
	      // The deferred-reaction flag is reset for each thread, so a setting made in an earlier
	      // thread does not carry over.
	      deferredReactionEnabled = false;
	    }

	    /**
	     * @see Trace_Visitor#visitScenario(Scenario)
	     */
	    public void visitScenario(Scenario scenario) {
	      String fullScenarioName = scenario.getName();
	      int dot = fullScenarioName.lastIndexOf('.');
	      // Keeps only the text after the last dot, so "a.b.Login" becomes "Login"; a name without
	      // a dot is kept whole, since lastIndexOf gives -1.
	      String shortScenarioName = fullScenarioName.substring(dot + 1);
	      Row row = new Row();
	      row.addEvent(new BeginEvent(scenarioAxis, shortScenarioName + " : Scenario"));
	      addRow(row,scenario.getStartLine());
	      Collection<String> properties = new LinkedList<String>();
	      properties.add("Start Time: " + scenario.getStartTime());
	      row = new Row();
	      row.addEvent(new ActionEvent(scenarioAxis, properties.toArray(new String[properties.size()])));
	      addRow(row,scenario.getStartLine());
	    }

	    /**
	     * @see Trace_Visitor#visitState(State)
	     */
	    public void visitState(State state) {
	      // Flushes pending details onto the scenario axis first, so they appear above the state
	      // they belong to.
	      dumpBox(scenarioAxis);
	      Row row = new Row();
	      row.addEvent(new StateEvent(scenarioAxis, state.getPureValue()));
	      addRow(row,state.getStartLine());
	    }

	    /**
	     * @see Trace_Visitor#visitTransition(Transition)
	     */
	    public void visitTransition(Transition transition) {
	      Row row = new Row();
	      StringBuffer buf = new StringBuffer();
	      // Iteration variables become the call arguments, for example "step(int i=2, int j=0)".
	      // This is also why visitValue skips iteration variables.
	      Iterator i = transition.getIterationVariableList().iterator();
	      while( i.hasNext() ){
	      Value itvar = (Value)i.next();
	      buf.append(itvar.getType()+" "+itvar.getPureName()+"="+itvar.getPureValue());
	      if(i.hasNext()) buf.append(", ");
	      }
	      row.addEvent(new MessageEvent(threadAxis, scenarioAxis, transition.getName()+"("+buf.toString()+")"));
	      addRow(row,transition.getStartLine());
	    }

	    /**
	     * @see Trace_Visitor#visitSerializationBlock(SerializationBlock)
	     */
	    public void visitSerializationBlock(SerializationBlock serializationBlock) {
	      // Cleared by the end visitor of the same block.
	      currSerialization = serializationBlock;
	    }

	    /**
	     * @see Trace_Visitor#visitModelCall(ModelCall)
	     */
	    public void visitModelCall(ModelCall modelCall) {
	    	// Flushes details gathered before the call, so the box appears above the call arrow.
	    	dumpBox(scenarioAxis);
	    	// The model lifeline opens lazily on the first model call in a scenario and is closed
	    	// and freed at the scenario's end.
	    	if (modelObjectAxis == null) {
	    		modelObjectAxis = allocateAxis("Model");
		        Row row = new Row();
		        row.addEvent(new BeginEvent(modelObjectAxis, "Model"));
			    addRow(row,modelCall.getStartLine());
	    	}
	    	if (deferredReactionEnabled) {
	    		scenarioAxis.setMode(Axis.MODE_COREGION);
	    		modelObjectAxis.setMode(Axis.MODE_COREGION);
	    	}

	    	Row row = new Row();
	        String message = getModelCallLabel(modelCall);
	        // A reaction is drawn from the model to the scenario, with its return value appended;
	        // the end visitor then draws no return arrow for it. Any other kind is drawn from the
	        // scenario to the model.
	        if (modelCall.getKind() != null && modelCall.getKind().equals("reaction")) {
	        	Value result = modelCall.getCallInfo().getReturnValue();
	        	if (result != null) {
	        		message += " = " + result.getPureValue();
	        	}
		        row.addEvent(new MessageEvent(modelObjectAxis, scenarioAxis, message));
	        }
	        else {
		        row.addEvent(new MessageEvent(scenarioAxis, modelObjectAxis, message));
	        }
		    addRow(row,modelCall.getStartLine());
	    	// Sets the immediate-return bit while the call is open; the end visitor clears only
	    	// this bit and leaves any other mode bits unchanged.
	    	modelObjectAxis.setMode(modelObjectAxis.getMode() | Axis.MODE_IMMEDIATE_RET);
	    }

	    /**
	     * @see Trace_Visitor#visitOracleCall(Trace.OracleCall)
	     */
	    public void visitOracleCall(Trace.OracleCall oracleCall){
	    }

	    /**
	     * @see Trace_Visitor#visitPrecondition(Precondition)
	     */
	    public void visitPrecondition(Precondition precondition) {
	      if (currSerialization != null) return;
	      // A precondition is shown only when it has children; its box is flushed onto the model
	      // axis by the end visitor.
	      if (precondition.getChildren().size() > 0) {
	        addToBox("Precondition",precondition.getStartLine());
	      }
	    }

	    /**
	     * @see Trace_Visitor#visitInvariant(Invariant)
	     */
	    public void visitInvariant(Invariant invariant) {
	      if (currSerialization != null) return;
	      addToBox("Invariant: " + invariant.getSignature(),invariant.getStartLine());
	    }

	    /**
	     * @see Trace_Visitor#visitImplementationCall(ImplementationCall)
	     */
	    public void visitImplementationCall(ImplementationCall implCall) {
	    	if (implementationObjectAxis == null) {
	    		implementationObjectAxis = allocateAxis("Implementation");
		        Row row = new Row();
		        row.addEvent(new BeginEvent(implementationObjectAxis, "Implementation"));
			    addRow(row,implCall.getStartLine());
	    	} else {
	    		// Looks the axis up again through the pool by its "Implementation" key.
	    		implementationObjectAxis = getAxisForObject("Implementation");
	    	}
	        StringBuffer message = new StringBuffer(implCall.getCallInfo().getSignature());
	        // Deletes everything up to the last dot, so "pkg.Cls.run" becomes "run". A signature
	        // without a dot stays whole, because dot+1 is 0.
	        int dot = message.lastIndexOf(".");
	        message.delete(0, dot+1);
	        message.append(" {");
	        boolean first = true;
	        // Null parameters are skipped, and the comma goes only between the parameters that are
	        // shown, giving labels like "run {int x = 5, String s = a}".
	        for(Iterator iter = implCall.getCallInfo().getParameterList().iterator();iter.hasNext();) {
	        	Value value = (Value)iter.next();
	        	if (value != null) {
	        		if (!first) message.append(", ");
	        		else first = false;
	        		message.append(value.getType() + " " + value.getPureName() + " = " + value.getPureValue());
	        	}
	        }
        	message.append("}");
	        Row row = new Row();
	        // Without a model call (a thread tracing no model) the scenario calls the implementation.
	        row.addEvent(new MessageEvent(modelObjectAxis == null ? scenarioAxis : modelObjectAxis, implementationObjectAxis, message.toString()));
	        addRow(row,implCall.getStartLine());
	    }

	    /**
	     * @see Trace_Visitor#visitInstance(Instance)
	     */
	    public void visitInstance(Instance instance) {
	      return;
	    }

	    /**
	     * @see Trace_Visitor#visitCallInfo(CallInfo)
	     */
	    public void visitCallInfo(CallInfo callInfo) {
	    }

	    /**
	     * @see Trace_Visitor#visitValue(Value)
	     */
	    public void visitValue(Value value) {
	      if (currSerialization != null) return;
	      // Iteration variables already appear in the transition label, and model call values in
	      // the model call label, so neither is boxed again.
	      if (value.getKind() == ValueKind.ITERATION_VARIABLE) return;
	      if (value.getParent() instanceof ModelCall) return;
	          // Maps the value kind to a readable prefix; a kind outside these cases keeps the
	          // empty prefix, giving a line such as " : x = 1".
	          String kind = "";
	          if(value.getKind() == ValueKind.ARGUMENT) kind = "argument";
	          else if(value.getKind() == ValueKind.ARGUMENT_OUT) kind = "argument out";
	          else if(value.getKind() == ValueKind.CHANNEL) kind = "channel";
	          else if(value.getKind() == ValueKind.EXCEPTION) kind = "exception";
	          else if(value.getKind() == ValueKind.GENSTATE) kind = "genstate";
	          else if(value.getKind() == ValueKind.ITERATION_VARIABLE) kind = "iteration variable";
	          else if(value.getKind() == ValueKind.PARAMETER) kind = "parameter";
	          else if(value.getKind() == ValueKind.POST_VALUE) kind = "post value";
	          else if(value.getKind() == ValueKind.PRE_VALUE) kind = "pre value";
	          else if(value.getKind() == ValueKind.RESULT) kind = "result";
	          else if(value.getKind() == ValueKind.SCENARIO_METHOD) kind = "scenario method";
	          else if(value.getKind() == ValueKind.TEST_ENGINE_PROPERTY) kind = "test engine property";
	          else if(value.getKind() == ValueKind.UNKNOWN) kind = "unknown";
	      addToBox(kind + " : " + value.getPureName() + " = " + value.getPureValue(),value.getLine());
	      // Either of the two spellings of the setting's name is accepted; the flag turns on only
	      // when the raw value equals "true" exactly.
	      if (value.getName() != null && (value.getName().equals("Deferred Reactions Enabled") || value.getName().equals("Deffered Reactions Enabled"))) {
	    	  deferredReactionEnabled = value.getValue().equals("true");
	      }
	    }

	    /**
	     * @see Trace_Visitor#visitFailure(Failure)
	     */
	    public void visitFailure(Failure failure) {
	    
	    }

	    /**
	     * @see Trace_Visitor#visitStructuralFailure(StructuralFailure)
	     */
	    public void visitStructuralFailure(StructuralFailure structuralFailure) {
	    }

	    /**
	     * @see Trace_Visitor#visitAbstractFailure(AbstractFailure)
	     */
	    public void visitAbstractFailure(AbstractFailure abstractFailure) {
	    }

		public void visitCoverageStructure(CoverageStructure node) {
		}

	    /**
	     * @see Trace_Visitor#visitCoveredBranch(CoveredBranch)
	     */
	    public void visitCoveredBranch(CoveredBranch coveredBranch) {
	      if (currSerialization != null) return;
	      addToBox("branch : " + coveredBranch.getName(),coveredBranch.getLine());
	      // A branch ends its box: the branch line is added last and everything pending is flushed
	      // onto the model axis.
	      dumpBox(modelObjectAxis);
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredMark(CoveredMark)
	     */
	    public void visitCoveredMark(CoveredMark coveredMark) {
	      if (currSerialization != null) return;
	      addToBox("mark : " + coveredMark.getName(),coveredMark.getLine());
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredFormula(CoveredFormula)
	     */
	    public void visitCoveredFormula(CoveredFormula formula) {
	      if (currSerialization != null) return;
	      // Boolean.valueOf treats only "true", in any case, as true; any other value shows the
	      // formula negated, such as "!( x > 0)".
	      boolean verdict = Boolean.valueOf(formula.getValue());
	      addToBox(verdict ? formula.getText() : "!( " + formula.getText() + ")",formula.getLine());
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredElement(CoveredElement)
	     */
	    public void visitCoveredElement(CoveredElement coveredElement) {
	      if (currSerialization != null) return;
	      addToBox(coveredElement.getElementId() + " of " + coveredElement.getCoverageId(),coveredElement.getLine());
	    }

	    public void visitInfoMessage(InfoMessage infoMessage) {
	      if (currSerialization != null) return;
	      // Messages go on the model axis while a model lifeline is open, and on the scenario axis
	      // otherwise.
	      Axis currentAxis = modelObjectAxis; 
	      if (currentAxis == null) currentAxis = scenarioAxis;
	      // Flushing before and after gives the info message a box of its own instead of merging
	      // it with details collected earlier.
	      dumpBox(currentAxis);
	      addToBox("info : " + infoMessage.getContent(),infoMessage.getLine());
	      dumpBox(currentAxis);
	    }

	    public void visitExceptionMessage(ExceptionMessage exceptionMessage){
	      if (currSerialization != null) return;
	      Axis currentAxis = modelObjectAxis; 
	      if (currentAxis == null) currentAxis = scenarioAxis;
	      // The same flush, add, flush order as for info messages keeps each exception in its own
	      // box.
	      dumpBox(currentAxis);
	      addToBox("exception : " + exceptionMessage.getInfo(),exceptionMessage.getLine());
	      dumpBox(currentAxis);
	    }
	    
	}
  
  /**
   * Handles each element after its children; it draws return arrows, closes lifelines and flushes
   * boxes opened by the start visitor.
   */
  private class ElementEndProcessor implements Trace_Visitor {
	    /**
	     * @see Trace_Visitor#visitThread(Thread)
	     */
	    public void visitThread(Thread testThread) {
	      Row row = new Row();
	      row.addEvent(new EndEvent(threadAxis));
	      addRow(row,testThread.getEndLine());
	    }

	    /**
	     * @see Trace_Visitor#visitScenario(Scenario)
	     */
	    public void visitScenario(Scenario scenario) {
	    	// The model and implementation lifelines are closed only if the model axis is still
	    	// owned in the pool. Both axes are freed, so the next scenario can reuse them.
	    	int ind = axises.indexOf(modelObjectAxis);
	    	if (ind >= 0 && objects.get(ind) != null) {
	 		      Row row = new Row();
	 		      row.addEvent(new EndEvent(modelObjectAxis));
	 		      addRow(row,scenario.getEndLine());
	 		      deallocateAxis(modelObjectAxis);
	 		      modelObjectAxis = null;
	 		     if (implementationObjectAxis != null) {
		 		      row = new Row();
		 		      row.addEvent(new EndEvent(implementationObjectAxis));
		 		      addRow(row,scenario.getEndLine());
		 		      deallocateAxis(implementationObjectAxis);
		 		      implementationObjectAxis = null;
		 		      
	 		     }
	    	}
	      Row row = new Row();
	      try{ 
	        // If building the end-time event throws, the trace is printed and an empty row is
	        // still added at the scenario's end line.
	        row.addEvent(new ActionEvent(scenarioAxis, "End Time: "+scenario.getEndTime()));
	      }catch(Exception e){e.printStackTrace();}
	      addRow(row,scenario.getEndLine());
	      row = new Row();
	      row.addEvent(new EndEvent(scenarioAxis));
	      addRow(row,scenario.getEndLine());
	    }

	    /**
	     * Counts serialization blocks within the current transition; it is reset when each
	     * transition ends, so the series are numbered "Series 1", "Series 2" and so on, per
	     * transition.
	     */
	    int seriesCount = 0;

	    /**
	     * @see Trace_Visitor#visitTransition(Transition)
	     */
	    public void visitTransition(Transition transition) {
	      Row row = new Row();
	      // The empty-labelled return arrow to the thread carries the transition's verdict.
	      row.addEvent(new MessageEvent(scenarioAxis, threadAxis, "" , transition.getVerdict()));
	      addRow(row,transition.getEndLine());
	      seriesCount = 0;
	    }

	    /**
	     * @see Trace_Visitor#visitSerializationBlock(SerializationBlock)
	     */
	    public void visitSerializationBlock(SerializationBlock serializationBlock) {
	      // Undoes any coregion mode set during deferred reactions, so later calls are drawn
	      // normally.
	      if (scenarioAxis.getMode() != Axis.MODE_NORMAL) {
	    	  scenarioAxis.setMode(Axis.MODE_NORMAL);
	    	  modelObjectAxis.setMode(Axis.MODE_NORMAL);
	      }
	      seriesCount++;
	      Row row = new Row();
	      // One compound event spans the scenario and model axes and stands for the whole series
	      // together with its verdict.
	      row.addEvent(new CompoundEvent(
	        new Axis[]{scenarioAxis,modelObjectAxis},
	        "Series "+seriesCount,
	        serializationBlock.getVerdict()
	      ));
	      addRow(row,serializationBlock.getEndLine());
	      // Clearing the block lets the handlers that were skipped inside the series draw again.
	      currSerialization = null;
	    }

	    /**
	     * @see Trace_Visitor#visitModelCall(ModelCall)
	     */
	    public void visitModelCall(ModelCall modelCall) {
	    	// An exception return is drawn in place of a value return. A reaction without an
	    	// exception gets no return arrow, since its result was shown on the outgoing arrow.
	    	if (modelCall.getCallInfo().getException()!=null){
	        Row row = new Row();
	        row.addEvent(new MessageEvent(modelObjectAxis, scenarioAxis, "Exception : "+modelCall.getCallInfo().getException().getName()));
	        addRow(row,modelCall.getEndLine());
	    	}else if (modelCall.getKind() == null || !modelCall.getKind().equals("reaction")) {
	    		String val = "";
	        	Value value = modelCall.getCallInfo().getReturnValue();
	        	if (value != null) {
	        		val += value.getPureValue();
	        	}
		        Row row = new Row();
		        row.addEvent(new MessageEvent(modelObjectAxis, scenarioAxis, val, modelCall.getVerdict()));
		        addRow(row,modelCall.getEndLine());
	    	}
	    	// Clears only the immediate-return bit set by the start visitor.
	    	modelObjectAxis.setMode(modelObjectAxis.getMode() & ~Axis.MODE_IMMEDIATE_RET);
	    }

	    /**
	     * @see Trace_Visitor#visitOracleCall(Trace.OracleCall)
	     */
	    public void visitOracleCall(Trace.OracleCall oracleCall){
	      if (currSerialization != null) return;
	      // Details collected during an oracle call, precondition or invariant are flushed onto
	      // the model axis when that element ends.
	      dumpBox(modelObjectAxis);
	    }
	    
	    /**
	     * @see Trace_Visitor#visitPrecondition(Precondition)
	     */
	    public void visitPrecondition(Precondition precondition) {
	      if (currSerialization != null) return;
	      dumpBox(modelObjectAxis);
	    }

	    /**
	     * @see Trace_Visitor#visitInvariant(Invariant)
	     */
	    public void visitInvariant(Invariant invariant) {
	      if (currSerialization != null) return;
	      dumpBox(modelObjectAxis);
	    }

	    /**
	     * @see Trace_Visitor#visitImplementationCall(ImplementationCall)
	     */
	    public void visitImplementationCall(ImplementationCall implCall) {
	    	if (implCall.getCallInfo().getException()!=null){
		        Row row = new Row();
		        // Without a model lifeline, the return goes to the scenario axis, matching the
		        // sender chosen by the start visitor.
		        row.addEvent(new MessageEvent(implementationObjectAxis, modelObjectAxis == null ? scenarioAxis : modelObjectAxis, "Exception : "+implCall.getCallInfo().getException().getName()));
		        addRow(row,implCall.getEndLine());
		    	} else {
		    		String val = "";
		        	Value value = implCall.getCallInfo().getReturnValue();
		        	if (value != null) {
		        		val = value.getPureValue();
		        	}
			        Row row = new Row();
			        row.addEvent(new MessageEvent(implementationObjectAxis, modelObjectAxis == null ? scenarioAxis : modelObjectAxis, val));
			        addRow(row,implCall.getEndLine());
		    	}
	    }

	    /**
	     * @see Trace_Visitor#visitInstance(Instance)
	     */
	    public void visitInstance(Instance instance) {
	    }


	    /**
	     * @see Trace_Visitor#visitState(State)
	     */
	    public void visitState(State state) {
	    }

	    /**
	     * @see Trace_Visitor#visitCallInfo(CallInfo)
	     */
	    public void visitCallInfo(CallInfo callInfo) {
	    }

	    /**
	     * @see Trace_Visitor#visitValue(Value)
	     */
	    public void visitValue(Value value) {
	    }

	    /**
	     * @see Trace_Visitor#visitFailure(Failure)
	     */
	    public void visitFailure(Failure failure) {
	    }

	    /**
	     * @see Trace_Visitor#visitStructuralFailure(StructuralFailure)
	     */
	    public void visitStructuralFailure(StructuralFailure structuralFailure) {
	    }

	    /**
	     * @see Trace_Visitor#visitAbstractFailure(AbstractFailure)
	     */
	    public void visitAbstractFailure(AbstractFailure abstractFailure) {
	    }

		public void visitCoverageStructure(CoverageStructure node) {
		}

	    /**
	     * @see Trace_Visitor#visitCoveredBranch(CoveredBranch)
	     */
	    public void visitCoveredBranch(CoveredBranch coveredBranch) {
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredMark(CoveredMark)
	     */
	    public void visitCoveredMark(CoveredMark coveredMark) {
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredFormula(CoveredFormula)
	     */
	    public void visitCoveredFormula(CoveredFormula coveredFormula) {
	    }

	    /**
	     * @see Trace_Visitor#visitCoveredElement(CoveredElement)
	     */
	    public void visitCoveredElement(CoveredElement coveredElement) {
	    }

	    /**
	     * @see Trace_Visitor#visitInfoMessage(InfoMessage)
	     */
	    public void visitInfoMessage(InfoMessage infoMessage) {
	    }

	    /**
	     * @see Trace_Visitor#visitExceptionMessage(ExceptionMessage)
	     */
	    public void visitExceptionMessage(ExceptionMessage exceptionMessage) {
	    }
	}

  /**
   * @see com.galdafen.ettp.editors.utt.TraceRepresentation#getTracePlayer()
   */
  public TracePlayer getTracePlayer() {
    return tracePlayer;
  }

  /**
   * @see com.galdafen.ettp.editors.utt.TraceRepresentation#getRowAtLine(int)
   */
  public Row getRowAtLine(int line) {
    // Returns the row stored for this trace line in the line map; rows are registered only by
    // addRow.
    return (Row) lineToRow.getElement(line);
  }

  /**
   * @see com.galdafen.ettp.editors.utt.TraceRepresentation#getNextRowLine(int)
   */
  public int getNextRowLine(int line) {
    // Finds the nearest trace line after the given one that has a row, through the line map.
    return lineToRow.getNextElementLine(line);
  }

  /**
   * @see com.galdafen.ettp.editors.utt.TraceRepresentation#getPreviousRowLine(int)
   */
  public int getPreviousRowLine(int line) {
    return lineToRow.getPreviousElementLine(line);
  }
  
  /**
   * Puts each non-null parameter on its own line, indented as "  argument: type name = value",
   * with a comma ending each argument line after the first. A channel line is added only for a
   * non-empty channel id. For signature "m" and one parameter int a = 1, the label is "m {", a
   * newline, "  argument: int a = 1", a newline, then "}".
   */
  private String getModelCallLabel(ModelCall modelCall){
	  CallInfo callInfo = modelCall.getCallInfo();
      String label = callInfo.getSignature();
      label += " {";
      String separator = "";
      for(int i=0; i<callInfo.sizeParameterList();i++){
    	  Value value = callInfo.getParameterList(i);
          if(value != null){
              label += separator;
              separator = ", ";

              // Uses the platform line separator, so the label's line breaks follow the platform
              // the viewer runs on.
              label = label +
                System.getProperty("line.separator")+"  argument: "+ value.getType() + " " +
                value.getPureName() + " = " +
                value.getPureValue();
            }
      }
      String channelId = modelCall.getChannelId();
      if(channelId!= null && !"".equals(channelId)){
  	    label = label +System.getProperty("line.separator")+"  channel: "+channelId;
      }
      label = label + System.getProperty("line.separator");    
      label += "}";
      return label;
    }
	  
}
