/*
 * Static helpers that add coverage parts to their containers and set the back-reference for
 * elements and coverages. Formulas get no back-reference but must arrive in id order starting at
 * 0; a formula out of order is still appended before the check throws.
 */
package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Coverage;

public abstract class CoverageBuilder {
  public static void addFormula(Coverage.CoverageStructure structure, Coverage.Formula formula) {
    structure.getFormulaList().add(formula);
    // Example: the third formula added must have id 2, since the list then has 3 entries.
    if(formula.getId() + 1 != structure.sizeFormulaList()) {
      throw new IllegalArgumentException("Illegal formula identifier " + formula.getId() +
          "(expected " + structure.sizeFormulaList() + ")");
    }
  }

  public static void addElement(Coverage.CoverageDeclaration coverage, Coverage.CoverageElement element) {
    coverage.getElementList().add(element);
    element.setCoverage(coverage);
  }

  public static void addCoverage(Coverage.CoverageStructure structure, Coverage.CoverageDeclaration coverage) {
    structure.getCoverageList().add(coverage);
    coverage.setParent(structure);
  }

}
