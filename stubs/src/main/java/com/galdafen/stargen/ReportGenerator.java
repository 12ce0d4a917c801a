/*
 * Stand-in for the maker's report generator, which no registry serves: it writes a plain HTML
 * report computed from the traces with the analyzer.
 */
package com.galdafen.stargen;

import com.galdafen.stargen.model.ReportGeneratorOptions;
import com.galdafen.stargen.model.TestContext;
import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceAnalyzerException;
import com.galdafen.trace.analyzer.TraceManager;
import com.galdafen.trace.structure.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheException;

/**
 * Writes index.html: a table of the traces, then per trace its scenarios with their verdicts, its
 * failures (at most F of them) and its structural failures (the analyzer stops a trace after MSFC
 * of them).
 */
public class ReportGenerator {

	/**
	 * Analyzes every trace of the options and writes the report into outputDir, which is created
	 * if missing.
	 * 
	 * @return the report's index.html
	 */
	public File generate(ReportGeneratorOptions options, File outputDir)
			throws IOException, TraceAnalyzerException, CacheException {
		TestContext[] tests = options.getSummaryContext().getTestContexts();
		StringBuffer summary = new StringBuffer();
		StringBuffer sections = new StringBuffer();
		for (int i = 0; i < tests.length; i++) {
			appendTrace(summary, sections, tests[i].getTrace(), options);
		}

		outputDir.mkdirs();
		File index = new File(outputDir, "index.html");
		Writer out = new OutputStreamWriter(new FileOutputStream(index), "UTF-8");
		try {
			out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n"
					+ "<title>Trace report</title>\n</head>\n<body>\n<h1>Trace report</h1>\n"
					+ "<table border=\"1\">\n<tr><th>Trace</th><th>Scenarios</th><th>Passed</th>"
					+ "<th>Failed</th><th>Failures</th><th>Structural failures</th></tr>\n");
			out.write(summary.toString());
			out.write("</table>\n");
			out.write(sections.toString());
			out.write("</body>\n</html>\n");
		} finally {
			out.close();
		}
		return index;
	}

	private void appendTrace(StringBuffer summary, StringBuffer html, File file,
			ReportGeneratorOptions options) throws TraceAnalyzerException, CacheException {
		// A new analyzer per trace: an analyzer adds every file it reads to one trace.
		TraceAnalyzer analyzer = new TraceAnalyzer();
		analyzer.setMaxStructuralFailuresCount(options.getMaximalStructuralFailuresCount());
		analyzer.analyze(file);
		Trace trace = analyzer.getTrace();
		try {
			List failures = new ArrayList();
			List structuralFailures = new ArrayList();
			StringBuffer scenarios = new StringBuffer();
			int scenarioCount = 0;
			int passed = 0;
			List instances = trace.getInstances();
			for (int i = 0; i < instances.size(); i++) {
				List threads = ((Trace.Instance) instances.get(i)).getThreadList();
				for (int j = 0; j < threads.size(); j++) {
					Trace.Thread thread = (Trace.Thread) threads.get(j);
					List threadFailures = thread.getFailureList();
					List threadStructuralFailures = thread.getStructuralFailureList();
					for (int k = 0; k < threadFailures.size(); k++) {
						Trace.Failure failure = (Trace.Failure) threadFailures.get(k);
						failures.add(row(thread, failure.getLine(), failure.getException().getInfo()));
					}
					for (int k = 0; k < threadStructuralFailures.size(); k++) {
						Trace.StructuralFailure failure = (Trace.StructuralFailure) threadStructuralFailures.get(k);
						structuralFailures.add(row(thread, failure.getLine(), failure.getMessage()
								+ (failure.getException() != null ? ": " + failure.getException() : "")));
					}
					List scenarioList = thread.getScenarioList();
					for (int k = 0; k < scenarioList.size(); k++) {
						Trace.Scenario scenario = (Trace.Scenario) scenarioList.get(k);
						// A failure clears the verdict of its element and of the elements around it.
						boolean verdict = scenario.getVerdict();
						scenarioCount++;
						if (verdict) {
							passed++;
						}
						scenarios.append("<tr><td>").append(escape(thread.getId()))
								.append("</td><td>").append(escape(scenario.getName()))
								.append("</td><td>").append(verdict ? "passed" : "failed")
								.append("</td><td>").append(scenario.getStartLine()).append("</td></tr>\n");
					}
				}
			}

			String name = escape(file.getName());
			summary.append("<tr><td>").append(name).append("</td><td>").append(scenarioCount)
					.append("</td><td>").append(passed).append("</td><td>")
					.append(scenarioCount - passed).append("</td><td>").append(failures.size())
					.append("</td><td>").append(structuralFailures.size()).append("</td></tr>\n");

			html.append("<h2>").append(name).append("</h2>\n<p>")
					.append(escape(file.getAbsolutePath())).append("</p>\n");
			html.append("<h3>Scenarios</h3>\n<table border=\"1\">\n<tr><th>Thread</th>"
					+ "<th>Scenario</th><th>Verdict</th><th>Line</th></tr>\n");
			html.append(scenarios).append("</table>\n");
			appendFailures(html, "Failures", failures,
					options.getJavateskMenuMaximalFailuresNumber());
			appendFailures(html, "Structural failures", structuralFailures,
					structuralFailures.size());
		} finally {
			TraceManager.releaseTrace(trace);
		}
	}

	/**
	 * Lists at most max rows, then says how many were left out.
	 */
	private void appendFailures(StringBuffer html, String title, List rows, int max) {
		html.append("<h3>").append(title).append(" (").append(rows.size()).append(")</h3>\n");
		if (rows.isEmpty()) {
			return;
		}
		html.append("<ul>\n");
		for (int i = 0; i < rows.size() && i < max; i++) {
			html.append("<li>").append(rows.get(i)).append("</li>\n");
		}
		if (rows.size() > max) {
			html.append("<li>... ").append(rows.size() - max).append(" more</li>\n");
		}
		html.append("</ul>\n");
	}

	private String row(Trace.Thread thread, int line, Object text) {
		return "thread " + escape(thread.getId()) + ", line " + line + ": " + escape(String.valueOf(text));
	}

	private static String escape(String text) {
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				escaped.append("&lt;");
			} else if (c == '>') {
				escaped.append("&gt;");
			} else if (c == '&') {
				escaped.append("&amp;");
			} else if (c == '"') {
				escaped.append("&quot;");
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
