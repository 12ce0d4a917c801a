/*
 * Builds one coverage structure from the nested messages of a coverage_structure trace message,
 * adding each part through CoverageBuilder. Each add method parses numeric ids from the message
 * properties. A bad id is recorded in the failure list and replaced by 0, so the element is still
 * added. addCoverage opens a user-defined coverage that later addCoverageElement calls fill.
 * addDisjunct also links each disjunct with the branch, marked path and predicate it refers to.
 */
package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class CoverageStructureMessage extends TraceMessage {
  private Coverage.CoverageStructure coverageStructure = new Coverage.CoverageStructure();
  /**
   * Coverage opened by the latest addCoverage; it is null until the first call, and
   * addCoverageElement adds to it.
   */
  private Coverage.CoverageDeclaration currentCoverage;
  /**
   * Structural failures found while parsing, returned by getFailures rather than thrown.
   */
  private List failures = new ArrayList();

  public CoverageStructureMessage() {
    super("coverage_structure");
  }

  public Coverage.CoverageStructure getCoverageStructure() {
    return coverageStructure;
  }

  public Collection getFailures() {
    return failures;
  }

  /**
   * An unparseable id records a failure and falls back to 0, and the formula is still added, so
   * the order check may add a second failure. Example: id "x" on the second formula gives both
   * "Illegal format" and "Unexpected formula identifier: 0".
   */
  public void addFormula(TraceMessage formulaMessage) {
    int formulaId = 0;
    String formulaIdStr = formulaMessage.getProperty("id");
    try {
      formulaId = Integer.parseInt(formulaIdStr);
    } catch (NumberFormatException e) {
      failures.add(new Trace.StructuralFailure(formulaMessage.getLine(), "Illegal format of formula identifier: " + formulaIdStr));
    }
    try {
      CoverageBuilder.addFormula(coverageStructure, new Coverage.Formula(formulaId, formulaMessage.getContents()));
    } catch (IllegalArgumentException e) {
      failures.add(new Trace.StructuralFailure(formulaMessage.getLine(), "Unexpected formula identifier: " + formulaId));
    }
  }

  public void addBranch(TraceMessage branchMessage) {
    int id = 0;
    try {
      id = Integer.parseInt(branchMessage.getProperty("id"));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(branchMessage.getLine(), "Bad branch identifier");
      failures.add(failure);
      failure.setException(e);
    }
    // Ids are not checked for order or duplicates here, unlike formula ids.
    CoverageBuilder.addElement(coverageStructure.getBranchCoverage(), new Coverage.BranchElement(id, branchMessage.getContents()));
  }

  public void addMarkedPath(TraceMessage markedPathMessage) {
    int id = 0;
    try {
      id = Integer.parseInt(markedPathMessage.getProperty("id"));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(markedPathMessage.getLine(), "Bad marked path identifier");
      failures.add(failure);
      failure.setException(e);
    }
    CoverageBuilder.addElement(coverageStructure.getMarkCoverage(), new Coverage.MarkedPathElement(id, markedPathMessage.getContents()));
  }

  public void addPredicate(TraceMessage predicateMessage) {
    int id = 0;
    try {
      id = Integer.parseInt(predicateMessage.getProperty("id"));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(predicateMessage.getLine(), "Bad predicate identifier");
      failures.add(failure);
      failure.setException(e);
    }
    CoverageBuilder.addElement(coverageStructure.getPredicateCoverage(), new Coverage.PredicateElement(id, predicateMessage.getContents()));
  }

  public void addDisjunct(TraceMessage disjunctMessage) {
    int id = 0;
    try {
      id = Integer.parseInt(disjunctMessage.getProperty("id"));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(disjunctMessage.getLine(), "Bad disjunct identifier");
      failures.add(failure);
      failure.setException(e);
    }
    int branchId = 0;
    try {
      // A missing property becomes the empty string, which Integer.parseInt rejects, so an absent
      // branch is reported as a bad identifier and becomes 0.
      branchId = Integer.parseInt(disjunctMessage.getProperty("branch", ""));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(disjunctMessage.getLine(), "Bad branch identifier");
      failures.add(failure);
      failure.setException(e);
    }
    int markedPathId = 0;
    try {
      markedPathId = Integer.parseInt(disjunctMessage.getProperty("marked_path", ""));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(disjunctMessage.getLine(), "Bad marked path identifier");
      failures.add(failure);
      failure.setException(e);
    }
    int predicateId = 0;
    try {
      predicateId= Integer.parseInt(disjunctMessage.getProperty("predicate", ""));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(disjunctMessage.getLine(), "Bad predicate identifier");
      failures.add(failure);
      failure.setException(e);
    }
    String formulae = disjunctMessage.getProperty("formulae", "");
    Coverage.DisjunctElement disjunctElement = new Coverage.DisjunctElement(id, formulae, branchId, markedPathId, predicateId);
    CoverageBuilder.addElement(coverageStructure.getDisjunctCoverage(), disjunctElement);
    // Formulae longer than one character that contain neither '+' nor '-' set the structure's
    // noDisjuncts flag. Example: "ab" sets it, while "a+b" and "a" do not.
    if(formulae.length() > 1 && formulae.indexOf('+') < 0 && formulae.indexOf('-') < 0) {
      coverageStructure.setNoDisjuncts(true);
    }
    // Any of the three may be null and is then skipped. The links run as a chain: the branch gains
    // the marked path, the marked path gains the predicate, and each gains the disjunct.
    Coverage.BranchElement branch = disjunctElement.getBranch();
    Coverage.MarkedPathElement markedPath = disjunctElement.getMarkedPath();
    Coverage.PredicateElement predicate = disjunctElement.getPredicate();
    if(branch != null) {
      if(markedPath != null) {
        branch.getMarkedPaths().add(markedPath);
      }
      branch.getDisjunctList().add(disjunctElement);
    }
    if(markedPath != null) {
      if(predicate != null) {
        markedPath.getPredicates().add(predicate);
      }
      markedPath.getDisjunctList().add(disjunctElement);
    }
    if(predicate != null) {
      predicate.getDisjunctList().add(disjunctElement);
    }
  }

  public void addCoverage(String name) {
    currentCoverage = new Coverage.CoverageDeclaration(name);
    CoverageBuilder.addCoverage(coverageStructure, currentCoverage);
  }

  public void addCoverageElement(TraceMessage elementMessage) {
    int id = 0;
    try {
      id = Integer.parseInt(elementMessage.getProperty("id"));
    } catch (NumberFormatException e) {
      Trace.StructuralFailure failure = new Trace.StructuralFailure(elementMessage.getLine(), "Bad coverage element identifier");
      failures.add(failure);
      failure.setException(e);
    }
    // The message text names the element; when it is empty, the name property is used, defaulting
    // to the empty string.
    Coverage.CoverageElement element = new Coverage.UserDefinedCoverageElement(id, elementMessage.getContents().length() > 0 ? elementMessage.getContents() : elementMessage.getProperty("name", ""));
    CoverageBuilder.addElement(currentCoverage, element);
  }
}
