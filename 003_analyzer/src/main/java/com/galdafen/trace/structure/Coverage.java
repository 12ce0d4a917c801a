package com.galdafen.trace.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Coverage structures declared in a trace (coverage_structure messages): the prime formulae of
 * an oracle, its four standard coverages (branches, marked paths, predicates, disjuncts) and the
 * user-defined coverages, each a list of numbered elements.
 */
public class Coverage {

	/**
	 * One coverage structure. The four standard coverages are created with it and are also in
	 * the coverage list, under the names of their sections in the trace, so getCoverage finds
	 * them as it finds user-defined ones.
	 */
	public static class CoverageStructure {
		private String name;
		private boolean isGlobal = false;
		private boolean noDisjuncts = false;
		private List formulaList = new ArrayList();
		private List coverageList = new ArrayList();
		private CoverageDeclaration branchCoverage = new CoverageDeclaration("branches");
		private CoverageDeclaration markCoverage = new CoverageDeclaration("marked_paths");
		private CoverageDeclaration predicateCoverage = new CoverageDeclaration("predicates");
		private CoverageDeclaration disjunctCoverage = new CoverageDeclaration("disjuncts");

		public CoverageStructure() {
			CoverageDeclaration[] standard = {
					branchCoverage, markCoverage, predicateCoverage, disjunctCoverage };
			for (int i = 0; i < standard.length; i++) {
				coverageList.add(standard[i]);
				standard[i].setParent(this);
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** @return true for a structure declared with a name, shared by the oracles of that name */
		public boolean isGlobal() {
			return isGlobal;
		}

		public void setIsGlobal(boolean isGlobal) {
			this.isGlobal = isGlobal;
		}

		public boolean isNoDisjuncts() {
			return noDisjuncts;
		}

		public void setNoDisjuncts(boolean noDisjuncts) {
			this.noDisjuncts = noDisjuncts;
		}

		/** @return the formulae, the one with id i at index i */
		public List getFormulaList() {
			return formulaList;
		}

		public Formula getFormulaList(int index) {
			return (Formula)formulaList.get(index);
		}

		public int sizeFormulaList() {
			return formulaList.size();
		}

		/** @return the coverage declarations, standard ones first */
		public List getCoverageList() {
			return coverageList;
		}

		public CoverageDeclaration getBranchCoverage() {
			return branchCoverage;
		}

		public CoverageDeclaration getMarkCoverage() {
			return markCoverage;
		}

		public CoverageDeclaration getPredicateCoverage() {
			return predicateCoverage;
		}

		public CoverageDeclaration getDisjunctCoverage() {
			return disjunctCoverage;
		}

		/**
		 * @return the coverage declared under name, or null if there is none
		 */
		public CoverageDeclaration getCoverage(String name) {
			for (Iterator i = coverageList.iterator(); i.hasNext();) {
				CoverageDeclaration coverage = (CoverageDeclaration)i.next();
				if (coverage.getName() != null && coverage.getName().equals(name)) {
					return coverage;
				}
			}
			return null;
		}
	}

	/** A coverage: a name and its elements. */
	public static class CoverageDeclaration {
		private String name;
		private CoverageStructure parent;
		private List elementList = new ArrayList();

		public CoverageDeclaration(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public CoverageStructure getParent() {
			return parent;
		}

		public void setParent(CoverageStructure parent) {
			this.parent = parent;
		}

		public List getElementList() {
			return elementList;
		}

		public int sizeElementList() {
			return elementList.size();
		}

		/**
		 * @return the element with the given id, or null if there is none
		 */
		public CoverageElement getElement(int id) {
			for (Iterator i = elementList.iterator(); i.hasNext();) {
				CoverageElement element = (CoverageElement)i.next();
				if (element.getId() == id) {
					return element;
				}
			}
			return null;
		}
	}

	/** A numbered, named element of a coverage. */
	public abstract static class CoverageElement {
		private int id;
		private String name;
		private CoverageDeclaration coverage;

		protected CoverageElement(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public CoverageDeclaration getCoverage() {
			return coverage;
		}

		public void setCoverage(CoverageDeclaration coverage) {
			this.coverage = coverage;
		}
	}

	/** A branch; it knows the marked paths leading to it and the disjuncts that name it. */
	public static class BranchElement extends CoverageElement {
		private List markedPaths = new ArrayList();
		private List disjunctList = new ArrayList();

		public BranchElement(int id, String name) {
			super(id, name);
		}

		public List getMarkedPaths() {
			return markedPaths;
		}

		public List getDisjunctList() {
			return disjunctList;
		}
	}

	/** A marked path; it knows its predicates and the disjuncts that name it. */
	public static class MarkedPathElement extends CoverageElement {
		private List predicates = new ArrayList();
		private List disjunctList = new ArrayList();

		public MarkedPathElement(int id, String name) {
			super(id, name);
		}

		public List getPredicates() {
			return predicates;
		}

		public List getDisjunctList() {
			return disjunctList;
		}
	}

	/** A predicate; it knows the disjuncts that name it. */
	public static class PredicateElement extends CoverageElement {
		private List disjunctList = new ArrayList();

		public PredicateElement(int id, String name) {
			super(id, name);
		}

		public List getDisjunctList() {
			return disjunctList;
		}
	}

	/**
	 * A disjunct: its name is its formula pattern (e.g. "+-+"), and it refers by id to a branch,
	 * a marked path and a predicate of the structure its coverage belongs to.
	 */
	public static class DisjunctElement extends CoverageElement {
		private int branchId;
		private int markedPathId;
		private int predicateId;

		public DisjunctElement(int id, String formulae, int branchId, int markedPathId, int predicateId) {
			super(id, formulae);
			this.branchId = branchId;
			this.markedPathId = markedPathId;
			this.predicateId = predicateId;
		}

		public int getBranchId() {
			return branchId;
		}

		public int getMarkedPathId() {
			return markedPathId;
		}

		public int getPredicateId() {
			return predicateId;
		}

		/** @return the referenced branch, or null if it is not declared (yet) */
		public BranchElement getBranch() {
			CoverageStructure structure = getStructure();
			return structure == null ? null : (BranchElement)structure.getBranchCoverage().getElement(branchId);
		}

		/** @return the referenced marked path, or null if it is not declared (yet) */
		public MarkedPathElement getMarkedPath() {
			CoverageStructure structure = getStructure();
			return structure == null ? null : (MarkedPathElement)structure.getMarkCoverage().getElement(markedPathId);
		}

		/** @return the referenced predicate, or null if it is not declared (yet) */
		public PredicateElement getPredicate() {
			CoverageStructure structure = getStructure();
			return structure == null ? null : (PredicateElement)structure.getPredicateCoverage().getElement(predicateId);
		}

		private CoverageStructure getStructure() {
			return getCoverage() == null ? null : getCoverage().getParent();
		}
	}

	/** An element of a user-defined coverage. */
	public static class UserDefinedCoverageElement extends CoverageElement {
		public UserDefinedCoverageElement(int id, String name) {
			super(id, name);
		}
	}

	/** A prime formula of an oracle: its id and its text. */
	public static class Formula {
		private int id;
		private String text;

		public Formula(int id, String text) {
			this.id = id;
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public String getText() {
			return text;
		}
	}
}
