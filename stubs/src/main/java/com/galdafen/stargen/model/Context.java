/*
 * Stand-in for the maker's report generator, which no registry serves: only the members the
 * plug-in calls.
 */
package com.galdafen.stargen.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of traces reported together; one context gives a summary report, several a compare
 * report.
 */
public class Context {
	/** TestContext elements, in the order added. */
	final List testContexts = new ArrayList();
}
