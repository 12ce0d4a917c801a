/*
 * Stand-in for the maker's report generator, which no registry serves: only the members the
 * plug-in calls.
 */
package com.galdafen.stargen.model;

import java.io.File;

/**
 * One trace of a report.
 */
public class TestContext {
	private final File trace;

	public TestContext(File trace) {
		this.trace = trace;
	}

	public File getTrace() {
		return trace;
	}
}
