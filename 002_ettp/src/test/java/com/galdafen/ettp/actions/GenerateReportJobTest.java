/*
 * Checks report generation and the report cache over two packaged traces, passed.xml and
 * failed.xml. setUp installs a bare plug-in and fresh options holding both traces, and clearCache
 * removes the lock file and empties the cache after each test, so no cached page or held lock
 * reaches the next test. The tests cover a page written into a chosen folder, reuse of a cached
 * page until ClearCacheJob runs, and a held lock that makes both generation and clearing give up.
 */
package com.galdafen.ettp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdafen.ettp.utils.Utilities;
import com.galdafen.stargen.model.ReportGeneratorOptions;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Report generation as the job does it once the options are set (the dialog, the preferences and
 * the browser need the workbench), and clearing the report cache. Works in java.io.tmpdir, as both
 * jobs do.
 */
public class GenerateReportJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ReportGeneratorOptions options;

	@Before
	public void setUp() throws Exception {
		// The job names are read through the plug-in; without a bundle they are the bare keys.
		Utilities.setPlugin(new AbstractUIPlugin() {
		});
		// The options are rebuilt for each test, so nothing set on them carries over between
		// tests.
		options = new ReportGeneratorOptions();
		options.addTracesToCurrentContext(new File[] { resource("passed.xml"), resource("failed.xml") });
	}

	@After
	public void clearCache() {
		// The lock has to go before clearing, since a held lock makes ClearCacheJob fail, as the
		// third test shows.
		GenerateReportJob.REPORTS_INDEX_LOCK.delete();
		new ClearCacheJob().run(new NullProgressMonitor());
	}

	private File resource(String name) throws Exception {
		return new File(getClass().getResource(name).toURI());
	}

	@Test
	public void customFolderReportNamesTracesScenariosAndFailures() throws Exception {
		// The folder name contains a space and sits under a subfolder p that does not exist yet;
		// the assertion below shows the page lands directly in it.
		File custom = new File(folder.getRoot(), "p/run GaldaFen Report");
		File page = GenerateReportJob.writeReport(options, custom, true);

		assertEquals(custom, page.getParentFile());
		String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
		assertTrue(html, html.contains("passed.xml"));
		assertTrue(html, html.contains("failed.xml"));
		// The scenario name and verdict must be adjacent table cells, not just appear somewhere in
		// the page.
		assertTrue(html, html.contains("<td>openAccount</td><td>passed</td>"));
		assertTrue(html, html.contains("<td>withdrawTooMuch</td><td>failed</td>"));
		assertTrue(html, html.contains("balance must not go below zero"));
	}

	@Test
	public void cachedReportIsReusedUntilCleared() throws Exception {
		File page = GenerateReportJob.writeReport(options, null, true);
		assertTrue(page.getParentFile().getName().startsWith("stargen.report"));
		// With the third argument true the same cached page comes back; with false a new page is
		// written.
		assertEquals(page, GenerateReportJob.writeReport(options, null, true));
		assertNotEquals(page, GenerateReportJob.writeReport(options, null, false));

		assertEquals(IStatus.OK, new ClearCacheJob().run(new NullProgressMonitor()).getSeverity());
		assertFalse(page.exists());
		assertFalse(GenerateReportJob.REPORTS_INDEX.exists());
		// Once the cache is cleared, even a cached request writes a new page.
		assertNotEquals(page, GenerateReportJob.writeReport(options, null, true));
	}

	@Test
	public void heldLockStopsGenerationAndClearing() throws Exception {
		File page = GenerateReportJob.writeReport(options, null, true);
		// createNewFile returns true only if no lock existed, which confirms the test starts from
		// a released lock.
		assertTrue(GenerateReportJob.REPORTS_INDEX_LOCK.createNewFile());

		// With the lock held, generation returns null instead of a page.
		assertNull(GenerateReportJob.writeReport(options, null, false));
		assertEquals(IStatus.ERROR, new ClearCacheJob().run(new NullProgressMonitor()).getSeverity());
		// The failed clear leaves both the page and the lock in place.
		assertTrue(page.exists());
		assertTrue(GenerateReportJob.REPORTS_INDEX_LOCK.exists());
	}
}
