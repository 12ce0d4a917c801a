/*
 * Holds the matches of one GaldafenSearchQuery together with the trace viewer that query searches.
 * The query sets the viewer in its constructor and reads it back in run. No image, editor adapter
 * or file adapter is given, so matches are not linked to files or editors.
 */
package com.galdafen.ettp.search;

import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

public class GaldafenSearchResult extends AbstractTextSearchResult {

	  // Criterion value that matches every instance of an element kind.
	  public static final Object ALL_INSTANCES = new Object();
	  
	  private GaldafenSearchQuery query;

	  private GaldafenTraceViewer viewer;

	  public GaldafenSearchResult(GaldafenSearchQuery query) {
	    this.query = query;
	  }

	  public IEditorMatchAdapter getEditorMatchAdapter() {
	    return null;
	  }

	  public IFileMatchAdapter getFileMatchAdapter() {
	    return null;
	  }

	  /**
	   * For example, three matches give the label 3 matches, which the tooltip repeats.
	   */
	  public String getLabel() {
	    return getMatchCount() + " matches";
	  }

	  public String getTooltip() {
	    return getLabel();
	  }

	  public ImageDescriptor getImageDescriptor() {
	    return null;
	  }

	  public ISearchQuery getQuery() {
	    return query;
	  }

	  public GaldafenTraceViewer getViewer() {
	    return viewer;
	  }
	  
	  public void setViewer(GaldafenTraceViewer viewer) {
		this.viewer = viewer;
	  }

	}
