/*
 * Tells whether one trace structural element counts as a search match.
 */
package com.galdafen.ettp.search;

import com.galdafen.trace.structure.Trace;

public interface SearchCriteria {  

  public boolean apply(Trace.StructuralElement ele);
  
}
