/*
 * Lays out the perspective with an outline folder right of the editor and a results folder below
 * it holding two test result views and the problems view.
 */
package com.galdafen.ettp;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class TraceToolsPerspective implements IPerspectiveFactory {

	/**
	 * Main initialization here!
	 */

	public void createInitialLayout(IPageLayout layout) {
		IFolderLayout outlineFolder = layout.createFolder("topRight", IPageLayout.RIGHT, 0.8f, layout.getEditorArea());
		outlineFolder.addView(IPageLayout.ID_OUTLINE);
		// This split happens after the right folder, so it divides only the editor's remaining 80%
		// column, and the editor keeps the top 75% of it.
		IFolderLayout resultsFolder = layout.createFolder("topBottom", IPageLayout.BOTTOM, 0.75f, layout.getEditorArea());
		resultsFolder.addView("com.galdafen.ettp.view.Galdafen.TestResults");
		resultsFolder.addView("com.galdafen.ettp.view.Galdafen.TestResultSets");
		resultsFolder.addView(IPageLayout.ID_PROBLEM_VIEW);
	}
}
