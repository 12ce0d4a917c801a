package com.galdafen.ettp.actions;

import com.galdafen.ettp.prefs.PreferenceConstants;
import com.galdafen.ettp.utils.Logger;
import com.galdafen.ettp.utils.ResourceManager;
import com.galdafen.ettp.utils.Utilities;
import com.galdafen.stargen.ReportGenerator;
import com.galdafen.stargen.model.ReportGeneratorOptions;
import com.galdafen.stargen.model.TestContext;
import com.galdafen.trace.analyzer.TraceAnalyzerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import net.sf.ehcache.CacheException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Generates the report of the traces chosen for "Generate report" and opens it in a browser.
 */
public class GenerateReportJob extends Job {
	/**
	 * Maps the traces and options of each report in the temporary folder to its index page, so an
	 * unchanged report is opened again instead of being generated.
	 */
	public static final File REPORTS_INDEX = new File(System.getProperty("java.io.tmpdir"), //$NON-NLS-1$
			"stargen.index"); //$NON-NLS-1$

	/**
	 * Created while a job works in the temporary report folders or REPORTS_INDEX; whoever cannot
	 * create it fails instead of waiting (ClearCacheJob does the same).
	 */
	public static final File REPORTS_INDEX_LOCK = new File(System.getProperty("java.io.tmpdir"), //$NON-NLS-1$
			"stargen.index.lock"); //$NON-NLS-1$

	/**
	 * Whether Shift was held when the menu item was chosen; null when the plug-in did not see the
	 * choice.
	 */
	private static Boolean shiftKeyIsDown = null;

	private final ReportGeneratorOptions options;

	/** null for a temporary folder */
	private final File customFolder;

	private final boolean useCachedReport;

	private final boolean openInBrowser;

	private final boolean useExternalBrowser;

	private GenerateReportJob(ReportGeneratorOptions options, File customFolder,
			boolean useCachedReport, boolean openInBrowser, boolean useExternalBrowser) {
		super(ResourceManager.getResourceString("GenerateReportJob.name"));
		this.options = options;
		this.customFolder = customFolder;
		this.useCachedReport = useCachedReport;
		this.openInBrowser = openInBrowser;
		this.useExternalBrowser = useExternalBrowser;
	}

	public static void setShiftKeyIsDown(Boolean shiftKeyIsDown) {
		GenerateReportJob.shiftKeyIsDown = shiftKeyIsDown;
	}

	/**
	 * Runs on the UI thread. The menu item's Selection listener that records Shift runs after the
	 * action's, so the rest waits until the selection event is over.
	 */
	public static void generateReport(final ReportGeneratorOptions options) {
		Utilities.getPlugin().getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				start(options);
			}
		});
	}

	/**
	 * The options dialog shows every time, or only with Shift held when the preference says so; it
	 * writes the preferences, and they are copied into the options here.
	 */
	private static void start(ReportGeneratorOptions options) {
		IPreferenceStore prefs = Utilities.getPlugin().getPreferenceStore();
		if (!prefs.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_SHOW_DIALOG_WITH_SHIFT)
				|| Boolean.TRUE.equals(shiftKeyIsDown)) {
			GenerateReportDialog dialog = new GenerateReportDialog(Utilities.getPlugin().getWorkbench()
					.getActiveWorkbenchWindow().getShell(), options);
			if (!dialog.open()) {
				return;
			}
		}

		options.setJavateskMenuMaximalFailuresNumber(prefs.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_F_OPTION));
		options.setJavateskReportShortenPackages(prefs.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AH_OPTION));
		options.setJavateskMenuShortenPackages(prefs.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_AR_OPTION));
		options.setMaximalStructuralFailuresCount(prefs.getInt(PreferenceConstants.GALDAFEN_GENERATE_REPORT_MSFC_OPTION));

		File customFolder = null;
		if (prefs.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_TO_CUSTOM_DIRECTORY)) {
			customFolder = new File(prefs.getString(PreferenceConstants.GALDAFEN_GENERATE_REPORT_CURRENT_CUSTOM_DIRECTORY));
		}
		new GenerateReportJob(options, customFolder,
				prefs.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_CACHED_REPORT),
				prefs.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_OPEN_IN_BROWSER),
				prefs.getBoolean(PreferenceConstants.GALDAFEN_GENERATE_REPORT_USE_EXTERNAL_BROWSER)).schedule();
	}

	/**
	 * The family is the job class itself, which is how the plug-in cancels and joins these jobs on
	 * stop.
	 */
	public boolean belongsTo(Object family) {
		return this.getClass().equals(family);
	}

	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		try {
			final File page = writeReport(options, customFolder, useCachedReport);
			if (page == null) {
				return new Status(IStatus.ERROR, Utilities.PLUGIN_ID, 0,
						ResourceManager.getResourceString("GenerateReportJob.lockExists.message") + ' '
								+ REPORTS_INDEX_LOCK, null);
			}
			// A report in the temporary folder is always opened; one in a custom folder as the
			// preference says. Once cancelled (the plug-in stops), nothing more goes to the display.
			if ((customFolder == null || openInBrowser) && !monitor.isCanceled()) {
				final URL url = page.toURI().toURL();
				Utilities.getPlugin().getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchBrowserSupport support = Utilities.getPlugin().getWorkbench().getBrowserSupport();
						try {
							if (useExternalBrowser) {
								support.getExternalBrowser().openURL(url);
							} else {
								support.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR
										| IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
										Utilities.PLUGIN_ID + ".report", null, null).openURL(url); //$NON-NLS-1$
							}
						} catch (PartInitException e) {
							Logger.log(e);
						}
					}
				});
			}
			return Status.OK_STATUS;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Utilities.PLUGIN_ID, 0,
					ResourceManager.getResourceString("GenerateReportJob.unexpectedException.message"), e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Writes the report of the options into customFolder, or, when it is null, into a new
	 * temporary stargen.report* folder recorded in REPORTS_INDEX. With useCachedReport, the page
	 * recorded for the same traces (path, size, date) and options is returned as long as it exists.
	 * 
	 * @return the report's index page, or null when REPORTS_INDEX_LOCK is held by another job
	 */
	static File writeReport(ReportGeneratorOptions options, File customFolder, boolean useCachedReport)
			throws IOException, TraceAnalyzerException, CacheException {
		if (customFolder != null) {
			return new ReportGenerator().generate(options, customFolder);
		}
		if (!REPORTS_INDEX_LOCK.createNewFile()) {
			return null;
		}
		try {
			Properties index = new Properties();
			if (REPORTS_INDEX.exists()) {
				InputStream in = new FileInputStream(REPORTS_INDEX);
				try {
					index.load(in);
				} finally {
					in.close();
				}
			}
			StringBuffer key = new StringBuffer();
			key.append(options.getJavateskMenuMaximalFailuresNumber()).append(' ')
					.append(options.getJavateskReportShortenPackages()).append(' ')
					.append(options.getJavateskMenuShortenPackages()).append(' ')
					.append(options.getMaximalStructuralFailuresCount());
			TestContext[] tests = options.getSummaryContext().getTestContexts();
			for (int i = 0; i < tests.length; i++) {
				File trace = tests[i].getTrace();
				key.append(File.pathSeparatorChar).append(trace.getAbsolutePath()).append(' ')
						.append(trace.length()).append(' ').append(trace.lastModified());
			}

			String cached = index.getProperty(key.toString());
			if (useCachedReport && cached != null && new File(cached).isFile()) {
				return new File(cached);
			}
			File page = new ReportGenerator().generate(options, Files.createTempDirectory(
					REPORTS_INDEX.getParentFile().toPath(), "stargen.report").toFile()); //$NON-NLS-1$
			index.setProperty(key.toString(), page.getPath());
			OutputStream out = new FileOutputStream(REPORTS_INDEX);
			try {
				index.store(out, null);
			} finally {
				out.close();
			}
			return page;
		} finally {
			REPORTS_INDEX_LOCK.delete();
		}
	}
}
