package com.galdafen.ettp.search;

import static org.junit.Assert.assertEquals;

import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceAnalyzerEventListener;
import com.galdafen.trace.structure.Trace;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query's matching over the example trace. GaldafenSearchQuery's constructor reads
 * GaldafenTraceContributor, whose static toolbar actions need the running plug-in, and run()
 * walks an open editor's structure, so its criteria are applied here as run() applies them, to
 * every element the analyzer creates.
 */
public class GaldafenSearchQueryTest {

	private static final List elements = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void analyzeExample() throws Exception {
		TraceAnalyzer analyzer = new TraceAnalyzer();
		analyzer.addEventListener(new TraceAnalyzerEventListener() {
			public void traceAnalysisStarted(Trace trace) {
			}

			public void elementCreated(Trace.StructuralElement el) {
				elements.add(el);
			}

			public void traceAnalysisFinished(Trace trace) {
			}
		});
		analyzer.analyze(new FileInputStream("../examples/example-trace.xml"), "example");
	}

	/** Names of the matching transitions or signatures of the matching model calls. */
	private static List search(Map criteria) throws Exception {
		// A query allocated without its constructor, holding only the map its criteria read.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object query = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(GaldafenSearchQuery.class);
		Field map = GaldafenSearchQuery.class.getDeclaredField("searchCriterias");
		map.setAccessible(true);
		map.set(query, criteria);
		Constructor c = Class.forName(GaldafenSearchQuery.class.getName() + "$FindElementCriteria")
				.getDeclaredConstructor(GaldafenSearchQuery.class);
		c.setAccessible(true);
		SearchCriteria searchCriteria = (SearchCriteria) c.newInstance(query);
		List found = new ArrayList();
		for (Iterator i = elements.iterator(); i.hasNext();) {
			Trace.StructuralElement e = (Trace.StructuralElement) i.next();
			if (searchCriteria.apply(e)) {
				found.add(e instanceof Trace.Transition ? ((Trace.Transition) e).getName()
						: ((Trace.ModelCall) e).getCallInfo().getSignature());
			}
		}
		return found;
	}

	@Test
	public void rowsAreTheMostSpecificKindInsideMatchingAncestors() throws Exception {
		Map criteria = new HashMap();
		criteria.put("Scenario", "Load");
		criteria.put("Transition", GaldafenSearchResult.ALL_INSTANCES);
		// The worker's one transition; the main thread's transitions lie in QueueScenario.
		assertEquals(Arrays.asList(new String[] { "1" }), search(criteria));
	}

	@Test
	public void typedTextMatchesAsSubstring() throws Exception {
		Map criteria = new HashMap();
		criteria.put("Model call", "pop");
		assertEquals(Arrays.asList(new String[] { "pop()" }), search(criteria));
	}
}
