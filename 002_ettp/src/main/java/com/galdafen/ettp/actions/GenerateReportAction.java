/*
 * Action that holds the trace files of the current selection and, when run, passes their
 * file-system paths as the current context of a new ReportGeneratorOptions to GenerateReportJob.
 */
package com.galdafen.ettp.actions;

import com.galdafen.ettp.utils.Utilities;
import com.galdafen.stargen.model.ReportGeneratorOptions;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Handles Generate Report command invoked from the Navigator-like view
 */
public class GenerateReportAction implements IObjectActionDelegate {

	/**
	 * Raw list of IFile entries, replaced wholesale on every selection change.
	 */
	private LinkedList traceFiles = new LinkedList();

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		File[] traces = new File[traceFiles.size()];
		for (int i = 0; i < traceFiles.size(); i++) {
			// Each workspace file is turned into a plain File through its absolute local location.
			traces[i] = new File(((IFile) traceFiles.get(i)).getLocation().toOSString());
		}

		ReportGeneratorOptions reportOptions = new ReportGeneratorOptions();
		reportOptions.addTracesToCurrentContext(traces);

		GenerateReportJob.generateReport(reportOptions);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Clearing first means a selection with no trace files leaves the list empty, so a run
		// passes zero traces.
		traceFiles.clear();
		traceFiles.addAll(Arrays.asList(Utilities.convertTraceContainerSelectionToIFileSelection(selection).toArray()));
	}

}
