/*
 * Stand-in for the maker's report generator, which no registry serves: only the members the
 * plug-in calls, and the setters it copies its preferences in with.
 */
package com.galdafen.stargen.model;

import java.io.File;

/**
 * The traces of a report and the options it is generated with.
 */
public class ReportGeneratorOptions {
	private final SummaryContext summaryContext = new SummaryContext();

	/** F: at most this many failures are listed per trace. */
	private int javateskMenuMaximalFailuresNumber = 10;

	/** AH: carried for the plug-in; this stand-in does not shorten package names. */
	private int javateskReportShortenPackages = 0;

	/** AR: carried for the plug-in; this stand-in does not shorten package names. */
	private int javateskMenuShortenPackages = 0;

	/** MSFC: the analyzer stops a trace after this many structural failures; 0 is no limit. */
	private int maximalStructuralFailuresCount = 100;

	/**
	 * Adds one test context per trace to the current context, which is created by the first call.
	 */
	public void addTracesToCurrentContext(File[] traces) {
		if (summaryContext.contexts.isEmpty()) {
			summaryContext.contexts.add(new Context());
		}
		Context current = (Context) summaryContext.contexts.get(summaryContext.contexts.size() - 1);
		for (int i = 0; i < traces.length; i++) {
			current.testContexts.add(new TestContext(traces[i]));
		}
	}

	public SummaryContext getSummaryContext() {
		return summaryContext;
	}

	public int getJavateskMenuMaximalFailuresNumber() {
		return javateskMenuMaximalFailuresNumber;
	}

	public void setJavateskMenuMaximalFailuresNumber(int javateskMenuMaximalFailuresNumber) {
		this.javateskMenuMaximalFailuresNumber = javateskMenuMaximalFailuresNumber;
	}

	public int getJavateskReportShortenPackages() {
		return javateskReportShortenPackages;
	}

	public void setJavateskReportShortenPackages(int javateskReportShortenPackages) {
		this.javateskReportShortenPackages = javateskReportShortenPackages;
	}

	public int getJavateskMenuShortenPackages() {
		return javateskMenuShortenPackages;
	}

	public void setJavateskMenuShortenPackages(int javateskMenuShortenPackages) {
		this.javateskMenuShortenPackages = javateskMenuShortenPackages;
	}

	public int getMaximalStructuralFailuresCount() {
		return maximalStructuralFailuresCount;
	}

	public void setMaximalStructuralFailuresCount(int maximalStructuralFailuresCount) {
		this.maximalStructuralFailuresCount = maximalStructuralFailuresCount;
	}
}
