/*
 * Attaches a newly parsed trace element to a parent element by double dispatch: addChild stores
 * the child in a field and calls parent.accept, and the visit method for the parent's type decides
 * what happens. The child is linked into the tree, folded into the parent's data (call values,
 * coverage marks, formula values) or both. Problems in coverage data are reported to the
 * TraceBuilder as structural failures rather than thrown. An unexpected kind of child under an
 * oracle call or precondition throws IllegalArgumentException. Under a scenario or state, the
 * builder is first given implicit start or dummy transition elements, and the child is then handed
 * back to it.
 */
package com.galdafen.trace.analyzer;

import com.galdafen.atp.tree.Node;
import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.EmptyTraceVisitor;
import com.galdafen.trace.structure.Trace;

import java.util.HashSet;
import java.util.Set;

public class AddChildVisitor extends EmptyTraceVisitor {
  /**
   * Supplies the current scenario, the thread's coverage structure map and the current-element
   * stack, and receives structural failures.
   */
  protected TraceBuilder builder;
  /**
   * Element being attached by the current addChild call; it is set before dispatch and read by the
   * visit methods instead of being passed as an argument.
   */
  protected Trace.StructuralElement child;

  public AddChildVisitor(TraceBuilder builder) {
    this.builder = builder;
  }

  /**
   * The visit method chosen by parent.accept decides whether child is linked, merged into the
   * parent's data or reported as a failure.
   */
  public void addChild(Trace.CompoundStructuralElement parent, Trace.StructuralElement child) {
    this.child = child;
    parent.accept(this);
  }

  /**
   * Any dispatch that reaches the generic Node overload fails, so each parent kind has to be
   * handled by a typed visit method.
   */
  protected void visit(Node node) {
    throw new UnsupportedOperationException();
  }

  /**
   * Links both directions, appending to the parent's children and setting the child's parent
   * reference, which getModelCall and visitTransition later follow upward.
   */
  protected void addChildTo(Trace.CompoundStructuralElement parent) {
    parent.getChildren().add(child);
    child.setParent(parent);
  }

  public void visitThread(Trace.Thread node) {
    addChildTo(node);
  }

  /**
   * The child must be a CoveredElement. It is recorded in the scenario's set for its coverage id
   * only if it has a structure id that exists in the thread's coverage structure map; otherwise a
   * failure is reported. Example: coverage id "c" and element id "3" on a scenario with no entry
   * for "c" creates the set and adds "3", and a repeated "3" leaves the set unchanged.
   */
  void addGlobalCoveredElement(Trace.Scenario scenario) {
    Trace.CoveredElement coveredElement = (Trace.CoveredElement)child;
    int startLine = coveredElement.getLine();
    String structureId = coveredElement.getStructureId();
    if(structureId == null) {
      builder.addStructuralFailure(startLine, "local coverage element at scenario level", null);
      return;
    }
    Coverage.CoverageStructure structure = (Coverage.CoverageStructure)builder.getTraceThread().getCoverageStructureMap().get(structureId);
    if(structure == null) {
      builder.addStructuralFailure(startLine, "coverage structure not defined: " + structureId, null);
      return;
    }
    String coverageId =  coveredElement.getCoverageId();
    Set coveredElements = (Set)scenario.getCoveredElements().get(coverageId);
    // The first element seen for a coverage id creates its set.
    if(coveredElements == null) {
      coveredElements = new HashSet();
      scenario.getCoveredElements().put(coverageId, coveredElements);
    }
    coveredElements.add(coveredElement.getElementId());    
  }

  /**
   * States are attached directly, and a CoveredElement is recorded as global coverage and
   * attached. A CoveredMark or compound element instead gets an implicit start state and a dummy
   * initialize transition pushed on the builder, and is then handed back to the builder. Any other
   * child is attached directly.
   */
  public void visitScenario(Trace.Scenario scenario) {
    if(child instanceof Trace.State) {
      addChildTo(scenario);
    } else {
      int startLine;
      if(child instanceof Trace.CoveredMark) {
        startLine = ((Trace.CoveredMark)child).getLine();
      } else if(child instanceof Trace.CoveredElement) {
        addGlobalCoveredElement(scenario);
        addChildTo(scenario);
        return;
      } else if(child instanceof Trace.CompoundStructuralElement) {
        startLine = ((Trace.CompoundStructuralElement)child).getStartLine();
      } else {
        addChildTo(scenario);
        return;
      }
      // Kept in a local because builder.addChild below may change this.child; it is written back
      // at the end so the field holds the same element after the call.
      Trace.StructuralElement child = this.child;

      // Implicit start state and dummy initializing transition before the first element
      Trace.State state = new Trace.State("start");
      state.setValue("start");
      // Both implicit elements take the child's start line, so they point at the same place in the
      // source.
      state.setStartLine(startLine);
      builder.pushCurrentElement(state);

      Trace.Transition transition = new Trace.Transition("initialize", false);
      transition.setName("initialize");
      transition.setStartLine(startLine);
      transition.setDummy(true);
      builder.pushCurrentElement(transition);

      builder.addChild(child);
      this.child = child;
    }
  }

  /**
   * A GENSTATE value sets the state's type and value instead of being attached, with a null value
   * becoming "<singleton>". Values of other kinds are neither used nor attached. Transitions and
   * non-compound children attach directly. A compound child gets a dummy finalize transition
   * pushed first, with the child's start line, and is then re-added through the builder.
   */
  public void visitState(Trace.State state) {
    if(child instanceof Trace.Value) {
      Trace.Value value = (Trace.Value)child;
      if(value.getKind() == Trace.ValueKind.GENSTATE) {
        state.setType(value.getType());
        state.setValue(value.getValue() == null ? "<singleton>" : value.getValue());
      }
    } else if(child instanceof Trace.Transition) {
      addChildTo(state);
    } else {
      if(child instanceof Trace.CompoundStructuralElement) {
        Trace.CompoundStructuralElement child = (Trace.CompoundStructuralElement)this.child;
        Trace.Transition transition = new Trace.Transition("finalize", false);
        transition.setName("finalize");
        transition.setStartLine(child.getStartLine());
        transition.setDummy(true);
        builder.pushCurrentElement(transition);
        builder.addChild(child);
        this.child = child;
      } else {
        addChildTo(state);
      }
    }
  }

  /**
   * A SCENARIO_METHOD value renames the transition and is not attached; every other child is
   * attached, and a CoveredElement is additionally recorded as global coverage.
   */
  public void visitTransition(Trace.Transition transition) {
    if(child instanceof Trace.Value) {
      Trace.Value value = (Trace.Value)child;
      if(value.getKind() == Trace.ValueKind.SCENARIO_METHOD) {
        transition.setName(value.getValue());
        return;
      }
    } else if(child instanceof Trace.CoveredElement) {
      // The cast requires the transition's grandparent to be a Scenario, as in scenario, state,
      // transition.
      addGlobalCoveredElement((Trace.Scenario)transition.getParent().getParent());
    }
    addChildTo(transition);
  }

  /**
   * Argument, result, exception, channel and timestamp values fill the call info or the matching
   * slot, and every child, those values included, is also attached.
   */
  public void visitModelCall(Trace.ModelCall modelCall) {
    if(child instanceof Trace.Value) {
      Trace.Value value = (Trace.Value)child;
      if(value.getKind() == Trace.ValueKind.ARGUMENT) {
        modelCall.getCallInfo().getParameterList().add(value);
      } else if(value.getKind() == Trace.ValueKind.RESULT) {
        modelCall.getCallInfo().setReturnValue(value);
      } else if(value.getKind() == Trace.ValueKind.EXCEPTION) {
        modelCall.getCallInfo().setException(value);
      } else if(value.getKind() == Trace.ValueKind.CHANNEL) {
        modelCall.setChannelValue(value);
      } else if(value.getKind() == Trace.ValueKind.TIMESTAMP) {
        modelCall.setTimestampValue(value);
      }
    }
    addChildTo(modelCall);
  }

  /**
   * The oracle must have a ModelCall ancestor, because the loop stops only when it finds one.
   */
  protected static Trace.ModelCall getModelCall(Trace.OracleCall oracle) {
    Trace.StructuralElement ancestor = oracle.getParent();
    while(!(ancestor instanceof Trace.ModelCall)) {
      ancestor = ancestor.getParent();
    }
    return (Trace.ModelCall)ancestor;
  }

  /**
   * Values update the call info of the enclosing model call, not the oracle's own, and arguments
   * are not attached. Coverage children set formula values, the covered branch, the mark or local
   * element ids on the oracle. These report a failure when the oracle has no coverage structure
   * and are attached either way. The listed plain kinds attach unchanged, and any other kind
   * throws.
   */
  public void visitOracleCall(Trace.OracleCall oracle) {
    if(child instanceof Trace.Value) {
      Trace.Value value = (Trace.Value)child;
      Trace.CallInfo callInfo = getModelCall(oracle).getCallInfo();
      if(value.getKind() == Trace.ValueKind.ARGUMENT) {
        callInfo.getParameterList().add(value);
        return;
      } else if(value.getKind() == Trace.ValueKind.RESULT) {
        callInfo.setReturnValue(value);
        // Propagate the value to the enclosing call
        if(oracle.getParent() instanceof Trace.OracleCall || oracle.getParent() instanceof Trace.ModelCall) {
          // Re-dispatches the same value to the parent. A nested oracle repeats this upward, and
          // at the model call the value is set once more and attached there.
          oracle.getParent().accept(this);
        }
        return;
      } else if(value.getKind() == Trace.ValueKind.EXCEPTION) {
        callInfo.setException(value);
        // Propagate the value to the enclosing call
        if(oracle.getParent() instanceof Trace.OracleCall || oracle.getParent() instanceof Trace.ModelCall) {
          oracle.getParent().accept(this);
        }
        return;
      }
    } else if(child instanceof Trace.CoveredFormula) {
      Trace.CoveredFormula formula = (Trace.CoveredFormula)child;
      if(oracle.getCoverageStructure() != null) {
        // Formula values that arrive before a branch or nested oracle is recorded go to
        // formulaValues, and later ones to formulaAfterValues. The formula id indexes the array
        // directly.
        if(oracle.getCoveredBranch() == null && oracle.getNestedOracle() == null) {
          oracle.getFormulaValues()[formula.getId()] = formula.getValue();
        } else {
          oracle.getFormulaAfterValues()[formula.getId()] = formula.getValue();
        }
      } else {
        builder.addStructuralFailure(formula.getLine(), "coverage structure not defined", null);
      }
    } else if(child instanceof Trace.CoveredBranch) {
      Trace.CoveredBranch branch = (Trace.CoveredBranch)child;
      if(oracle.getCoverageStructure() != null) {
        oracle.setCoveredBranch(branch.getName());
      } else {
        builder.addStructuralFailure(branch.getLine(), "coverage structure not defined", null);
      }
    } else if(child instanceof Trace.CoveredMark) {
      Trace.CoveredMark mark = (Trace.CoveredMark)child;
      if(oracle.getCoverageStructure() != null) {
        oracle.setCoveredMark(mark.getName());
      } else {
        builder.addStructuralFailure(mark.getLine(), "coverage structure not defined", null);
      }
    } else if(child instanceof Trace.CoverageStructure) {
      // only added as a child
    } else if(child instanceof Trace.CoveredElement) {
      Trace.CoveredElement coveredElement = (Trace.CoveredElement)child;
      // A structure id marks global coverage, recorded on the builder's current scenario; only
      // local elements are checked against the oracle's own coverage structure.
      if(coveredElement.getStructureId() != null) {
        addGlobalCoveredElement(builder.getScenario());
      }  else if(coveredElement.getCoverageId() == null) {
      builder.addStructuralFailure(coveredElement.getLine(), "coverage id not defined", null);
    } else if(oracle.getCoverageStructure() == null) {
        builder.addStructuralFailure(coveredElement.getLine(), "coverage structure not defined", null);
    }  else if(oracle.getCoverageStructure().getCoverage(coveredElement.getCoverageId()) == null) {
        builder.addStructuralFailure(coveredElement.getLine(), "local coverage " + coveredElement.getCoverageId() + " is not defined", null);
    } else {
        try {
          // Element ids are decimal indices into the named coverage's element list. Example: a
          // coverage with 4 elements accepts 0 to 3, "4" or "-1" is reported as out of coverage,
          // and "x" as not a number.
          int elementId = Integer.parseInt(coveredElement.getElementId());
          if(oracle.getCoverageStructure().getCoverage(coveredElement.getCoverageId()).sizeElementList() <= elementId || elementId < 0) {
            builder.addStructuralFailure(coveredElement.getLine(), "element " + coveredElement.getElementId() + " is out of coverage " + coveredElement.getCoverageId(), null);
          } else {
            oracle.getCoveredElements().put(coveredElement.getCoverageId(), coveredElement.getElementId());
          }
        } catch (NumberFormatException e) {
          builder.addStructuralFailure(coveredElement.getLine(), "element id is not a number: " + coveredElement.getElementId(), null);
        }
    }
    } else if(child instanceof Trace.OracleCall || child instanceof Trace.ImplementationCall || child instanceof Trace.Precondition || child instanceof Trace.Invariant || child instanceof Trace.ExceptionMessage || child instanceof Trace.InfoMessage) {
      // allowed as plain children
    } else {
      throw new IllegalArgumentException();
    }
    // Reached by every branch that did not return early, so a child is still attached after a
    // failure has been reported for it.
    addChildTo(oracle);
  }

  /**
   * The precondition's parent must be an OracleCall, and coverage children update that oracle.
   * Formula values always go to formulaValues, and a missing coverage structure skips the update
   * without any failure. A local covered element is reported as not allowed.
   */
  public void visitPrecondition(Trace.Precondition precondition) {
    Trace.OracleCall oracle = (Trace.OracleCall)precondition.getParent();
    if(child instanceof Trace.CoveredFormula) {
      if(oracle.getCoverageStructure() != null) {
        Trace.CoveredFormula formula = (Trace.CoveredFormula)child;
        oracle.getFormulaValues()[formula.getId()] = formula.getValue();
      }
    } else if(child instanceof Trace.CoverageStructure) {
      // only added as a child
    } else if(child instanceof Trace.CoveredElement) {
      Trace.CoveredElement coveredElement = (Trace.CoveredElement)child;
      if(coveredElement.getStructureId() != null) {
        addGlobalCoveredElement(builder.getScenario());
      } else {
        builder.addStructuralFailure(coveredElement.getLine(), "local coverage element in precondition not allowed", null);
      }
    } else if(child instanceof Trace.CoveredMark) {
      Trace.CoveredMark mark = (Trace.CoveredMark)child;
      // Unlike visitOracleCall, the mark is set without checking for a coverage structure.
      oracle.setCoveredMark(mark.getName());
    } else if(child instanceof Trace.ExceptionMessage || child instanceof Trace.InfoMessage) {
      // allowed as plain children
    } else {
      throw new IllegalArgumentException();
    }
    addChildTo(precondition);
    // A start line of 0 means none has been set, so the first attached child supplies it. A
    // message gives its line, and any other child is cast to a compound element for its start
    // line.
    if(precondition.getStartLine() == 0) {
      if(child instanceof Trace.Message) {
        precondition.setStartLine(((Trace.Message)child).getLine());
      } else {
        precondition.setStartLine(((Trace.CompoundStructuralElement)child).getStartLine());
      }
    }
  }
  /**
   * Argument, result and exception values fill the call info and, unlike in visitModelCall, are
   * not attached; every other child is attached.
   */
  public void visitImplementationCall(Trace.ImplementationCall implementationCall) {
    if(child instanceof Trace.Value) {
      Trace.Value value = (Trace.Value)child;
      if(value.getKind() == Trace.ValueKind.ARGUMENT) {
        implementationCall.getCallInfo().getParameterList().add(value);
        return;
      } else if(value.getKind() == Trace.ValueKind.RESULT) {
        implementationCall.getCallInfo().setReturnValue(value);
        return;
      } else if(value.getKind() == Trace.ValueKind.EXCEPTION) {
        implementationCall.getCallInfo().setException(value);
        return;
      }
    }
    addChildTo(implementationCall);
  }

  public void visitSerializationBlock(Trace.SerializationBlock block) {
    addChildTo(block);
  }

  public void visitInvariant(Trace.Invariant invariant) {
    addChildTo(invariant);
  }
}
