/*
 * Stand-in for the maker's report generator, which no registry serves: only the members the
 * plug-in calls.
 */
package com.galdafen.stargen.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Every context of a report.
 */
public class SummaryContext {
	/** Context elements; the last one is the current context. */
	final List contexts = new ArrayList();

	public Context[] getContexts() {
		return (Context[]) contexts.toArray(new Context[contexts.size()]);
	}

	/**
	 * The test contexts of all contexts, context by context.
	 */
	public TestContext[] getTestContexts() {
		List all = new ArrayList();
		for (int i = 0; i < contexts.size(); i++) {
			all.addAll(((Context) contexts.get(i)).testContexts);
		}
		return (TestContext[]) all.toArray(new TestContext[all.size()]);
	}
}
