/*
 * Plugin activator that, while active, tracks whether Shift is held when a menu item is chosen and
 * passes that state to GenerateReportJob. start registers the plugin with Utilities and installs a
 * display-wide Arm filter. stop undoes this, disposes the sets model, cancels and waits for report
 * and cache jobs, then shuts down the trace manager.
 */
package com.galdafen.ettp;

import com.galdafen.ettp.actions.ClearCacheJob;
import com.galdafen.ettp.actions.GenerateReportJob;
import com.galdafen.ettp.models.tests.TestResultSetsModel;
import com.galdafen.ettp.utils.Utilities;
import com.galdafen.trace.analyzer.TraceManager;

import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plug-in class to be used in the desktop.
 */
public class TraceToolsPlugin extends AbstractUIPlugin implements IStartup {

	private Listener armListener;

	private void initializeShiftListener() {
		armListener = new Listener() {
			MenuItem armedItem;

			// Arm on a menu item clears the flag and moves a one-shot Selection listener to that
			// item. On Selection the flag records the Shift state and the listener detaches
			// itself, so only the item armed last reports.
			public void handleEvent(Event event) {
				if (event.type == SWT.Selection) {
					GenerateReportJob
							.setShiftKeyIsDown((event.stateMask & SWT.SHIFT) != 0 ? Boolean.TRUE : Boolean.FALSE);
					if (!armedItem.isDisposed()) {
						armedItem.removeListener(SWT.Selection,this);
					}
				} else if (event.type == SWT.Arm && event.widget instanceof MenuItem) {
					GenerateReportJob.setShiftKeyIsDown(null);
					if (armedItem != null && !armedItem.isDisposed()) {
						armedItem.removeListener(SWT.Selection,this);
					}
					armedItem = (MenuItem) event.widget;
					armedItem.addListener(SWT.Selection, this);
				}
			}
		};

		// need to make sure this is done on the UI thread...
		getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				getWorkbench().getDisplay().addFilter(SWT.Arm, armListener);
			}
		});
	}

	public TraceToolsPlugin() {
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		Utilities.setPlugin(this);
		initializeShiftListener();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);

		TestResultSetsModel.dispose();

		final Display display = getWorkbench().getDisplay();

		if (!display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					// Removal is queued on the UI thread the same way the filter was added.
					display.removeFilter(SWT.Arm, armListener);
				}
			});
		}
		// Cancelling both families before joining lets waiting jobs be dropped, so the joins block
		// only until running jobs return.
		IJobManager jobMan = Job.getJobManager();
		jobMan.cancel(GenerateReportJob.class);
		jobMan.cancel(ClearCacheJob.class);
		jobMan.join(GenerateReportJob.class, null);
		jobMan.join(ClearCacheJob.class, null);

		TraceManager.shutdown();
		Utilities.setPlugin(null);
	}

	public void earlyStartup() {
		// startup of the plug-in itself is enough
	}
}
