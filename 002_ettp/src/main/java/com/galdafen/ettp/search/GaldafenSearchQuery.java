/*
 * Runs a GaldaFen search over the structure model of the trace viewer that was active when the
 * query was built, collecting matching elements into a GaldafenSearchResult. The criteria map
 * holds one key per checked element kind, valued with a text fragment or ALL_INSTANCES. run walks
 * every position of the model and asks the inner FindElementCriteria about each element: it must
 * be of the most specific checked kind, and it and each ancestor of a checked kind must pass that
 * kind's text test. Matches carry their position, and the result label and view are refreshed on
 * the UI thread.
 */
package com.galdafen.ettp.search;

import com.galdafen.atp.tree.Node;
import com.galdafen.ettp.editors.utt.GaldafenTraceContributor;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.player.PositionMap;
import com.galdafen.trace.structure.Trace;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.widgets.Display;

public class GaldafenSearchQuery implements ISearchQuery {

	  /**
	   * Read by FindElementCriteria for every element tested; a kind absent from the map counts as
	   * unchecked.
	   */
	  private Map searchCriterias = null;

	  private GaldafenSearchResult searchResult;

	  private String searchField = null;

	  public GaldafenSearchQuery(Map searchCriterias) {
	    this.searchCriterias = searchCriterias;
	    // The viewer is captured here, so run searches this viewer even if another becomes active
	    // before the job starts.
	    searchResult = new GaldafenSearchResult(this);
	    searchResult.setViewer(GaldafenTraceContributor.getGaldafenTraceViewer());
	    // searchField names the kind the rows have: the most specific checked kind, in the order
	    // applyable uses. It is "" when nothing is checked.
	    if (searchCriterias.containsKey("Implementation call")) {
	    	searchField = "Implementation call";
	    } else if (searchCriterias.containsKey("Model call")) {
	    	searchField = "Model call";
	    } else if (searchCriterias.containsKey("Transition")) {
	    	searchField = "Transition";
	    } else if (searchCriterias.containsKey("State")) {
	    	searchField = "State";
	    } else if (searchCriterias.containsKey("Scenario")) {
	    	searchField = "Scenario";
	    } else if (searchCriterias.containsKey("Thread")) {
	    	searchField = "Thread";
	    } else {
	    	searchField = "";
	    }
	  }

	  public IStatus run(IProgressMonitor monitor)
				throws OperationCanceledException {
		    GaldafenTraceViewer viewer = searchResult.getViewer();
		    // With no viewer or a player not yet initialized, the loop is skipped and the query
		    // still ends with OK status and no matches.
		    if ((viewer != null) && viewer.getTracePlayer().isInitialized()) {
		    	SearchCriteria criteria = new FindElementCriteria();
		    	PositionMap elements = viewer.getStructureViewer().getModel();
		    	int [] positions = elements.getPositions();
		    	// One unit of work per position, matched by the monitor.worked(1) at the end of
		    	// each iteration.
		    	monitor.beginTask("GaldaFen search", positions.length);
		    	for (int i = 0; i < positions.length; i++) {
		    		int position = positions[i];
		    		// Each element is cast to Trace.StructuralElement, the type that
		    		// SearchCriteria.apply takes.
		    		Trace.StructuralElement element = (Trace.StructuralElement)elements.getElement(position);
		    		        if (criteria.apply(element)) {
		                    // The match offset holds the element's position in the model, with
		                    // length 0.
		                    searchResult.addMatch(new Match(element, position, 0));
		                                    // run executes in a background job, so the label
		                                    // refresh is posted to the UI thread, once per match.
		                                    Display.getDefault().asyncExec(new Runnable() {
		                                            public void run() {
		                                                    NewSearchUI.getSearchResultView().updateLabel();
		                                            }
		                                    });
		                    }
		
		    		monitor.worked(1);
		    	}
		    }
		    monitor.done();
	        // Posted to the UI thread after monitor.done, so the result view is brought forward
	        // once the walk has finished.
	        Display.getDefault().asyncExec(new Runnable() {
	                public void run() {
	                	NewSearchUI.activateSearchResultView();
	                }
	        });
		    return Status.OK_STATUS;
		  }

	  public String getLabel() {
	    return "GaldaFen search query";
	  }

	  public boolean canRerun() {
	    return false;
	  }

	  public boolean canRunInBackground() {
	    return true;
	  }

	  /**
	   * Decides a match in two steps: applyable picks the single kind of element that may match,
	   * and doApply tests the element and its ancestors against their criteria.
	   */
	  private class FindElementCriteria implements SearchCriteria {

	    /**
	     * A kind counts as checked when the map holds a non-null value for it.
	     */
	    private boolean checked(String elementType) {
	      return searchCriterias.get(elementType) != null;
	    }

	    /**
	     * ALL_INSTANCES accepts every thread; otherwise the test is a case-sensitive substring
	     * search, e.g. worker matches the id worker-2 but not Worker-2, and a thread with no id
	     * never matches.
	     */
	    private boolean applyToThread(Trace.Thread ele) {
	      if (searchCriterias.get("Thread").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
	      if (ele.getId() != null) {
	    	  return ele.getId().indexOf(searchCriterias.get("Thread").toString()) >= 0;
	      } else {
	    	  return false;
	      }
	    }

	    /**
	     * Same rule as applyToThread, tested on the scenario name.
	     */
	    private boolean applyToScenario(Trace.Scenario ele) {
		  if (searchCriterias.get("Scenario").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if (ele.getName() != null) {
		    return ele.getName().indexOf(searchCriterias.get("Scenario").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Same rule, tested on the state value.
	     */
	    private boolean applyToState(Trace.State ele) {
		  if (searchCriterias.get("State").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if (ele.getValue() != null) {
		    return ele.getValue().indexOf(searchCriterias.get("State").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Same rule, tested on the transition name.
	     */
	    private boolean applyToTransition(Trace.Transition ele) {
		  if (searchCriterias.get("Transition").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if (ele.getName() != null) {
		    return ele.getName().indexOf(searchCriterias.get("Transition").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Tests the call signature; a missing call info or signature fails the match.
	     */
	    private boolean applyToModel(Trace.ModelCall ele) {
		  if (searchCriterias.get("Model call").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if ((ele.getCallInfo() != null) && (ele.getCallInfo().getSignature() != null)) {
		    return ele.getCallInfo().getSignature().indexOf(searchCriterias.get("Model call").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Same as applyToModel, for implementation calls.
	     */
	    private boolean applyToImplementation(Trace.ImplementationCall ele) {
		  if (searchCriterias.get("Implementation call").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if ((ele.getCallInfo() != null) && (ele.getCallInfo().getSignature() != null)) {
		    return ele.getCallInfo().getSignature().indexOf(searchCriterias.get("Implementation call").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Same substring rule, tested on the exception info.
	     */
	    private boolean applyToFailure(Trace.Failure ele) {
		  if (searchCriterias.get("Failure").equals(GaldafenSearchResult.ALL_INSTANCES)) return true;
		  if ((ele.getException() != null) && (ele.getException().getInfo() != null)) {
		    return ele.getException().getInfo().indexOf(searchCriterias.get("Failure").toString()) >= 0;
		  } else {
		    return false;
		  }
	    }

	    /**
	     * Only the first checked kind in this order may match: with Thread and State checked, only
	     * State elements pass here, and the Thread value then filters them through their thread
	     * ancestor in doApply. With nothing checked, no element passes.
	     */
	    public boolean applyable(Node ele) {
	      if (checked("Failure")) {
	        return (ele instanceof Trace.Failure);
	      } else if (checked("Implementation call")) {
	        return (ele instanceof Trace.ImplementationCall);
	      } else if (checked("Model call")) {
	        return (ele instanceof Trace.ModelCall);
	      } else if (checked("Transition")) {
	        return (ele instanceof Trace.Transition);
	      } else if (checked("State")) {
	        return (ele instanceof Trace.State);
	      } else if (checked("Scenario")) {
	        return (ele instanceof Trace.Scenario);
	      } else if (checked("Thread")) {
	        return (ele instanceof Trace.Thread);
	      } else  {
	        return false;
	      }
	    }

	    // The element and all of its ancestors must satisfy the checked criteria.
	    @SuppressWarnings("deprecation")
		private boolean doApply(Node ele) {
	   	  Node node = ele;
	      // Walks up through getParent until null; nodes of unchecked kinds or of none of these
	      // types pass untested, and the first failing node ends the walk with false.
	      while (node != null) {
		    if (node instanceof Trace.Failure) {
		      if (checked("Failure") && !applyToFailure((Trace.Failure)node)) return false;
		    } else if (node instanceof Trace.ImplementationCall) {
		      if (checked("Implementation call") && !applyToImplementation((Trace.ImplementationCall)node)) return false;
		    } else if (node instanceof Trace.ModelCall) {
		      if (checked("Model call") && !applyToModel((Trace.ModelCall)node)) return false;
		    } else if (node instanceof Trace.Transition) {
		      if (checked("Transition") && !applyToTransition((Trace.Transition)node)) return false;
		    } else if (node instanceof Trace.State) {
		      if (checked("State") && !applyToState((Trace.State)node)) return false;
		    } else if (node instanceof Trace.Scenario) {
		      if (checked("Scenario") && !applyToScenario((Trace.Scenario)node)) return false;
		    } else if (node instanceof Trace.Thread) {
		      if (checked("Thread") && !applyToThread((Trace.Thread)node)) return false;
		    }
		    node = node.getParent();
	      }
	      return true;
	    }

	    /**
	     * applyable runs first, so the ancestor walk happens only for elements of the chosen kind.
	     */
	    public boolean apply(Trace.StructuralElement ele) {
	      if (!applyable(ele)) return false;
	      return doApply(ele);
	    }

	  }

	  public ISearchResult getSearchResult() {
	    return searchResult;
	  }
	  
	  /**
	   * The kind chosen in the constructor; it is not changed afterwards.
	   */
	  public String getSearchField() {
		  return searchField;
	  }
	}
