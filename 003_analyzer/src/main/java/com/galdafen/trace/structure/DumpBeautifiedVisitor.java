/*
 * visit(Trace) writes the XML declaration, opens the trace element and walks the tree through
 * accept, so each node's visit method emits its own element and recurses into its children. Every
 * visit method follows the same order: begin, then attributes, then child elements, then end or
 * endWithText. The tags stack and the startTagOpen flag are shared by all writers. They let
 * attributes be added after begin and decide whether an element closes as "/>" or with an indented
 * end tag. Write errors are not thrown while writing; they are collected by the PrintWriter and
 * reported once, at the end of visit(Trace).
 */
package com.galdafen.trace.structure;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes a whole trace tree as indented XML: one element per tree element, with its fields as
 * attributes, its texts as text, then its children. Thread failures follow the thread's
 * children. The stream is flushed, not closed.
 */
public class DumpBeautifiedVisitor implements Trace.Trace_Visitor {

	/**
	 * Printed once per open element, so nesting depth sets the indentation.
	 */
	private static final String INDENT = "  ";
	/** Message properties written as fields already; "trace" is the thread id. */
	private static final String[] MESSAGE_FIELDS = { "trace" };
	/**
	 * Exception properties under these names are skipped in the property list, because the
	 * exception element already shows them as attributes or child texts.
	 */
	private static final String[] EXCEPTION_FIELDS = {
			"trace", "kind", "info", "where", "backtrace", "internal", "interim" };

	/**
	 * PrintWriter never throws IOException itself, so failures are only seen through checkError in
	 * visit(Trace).
	 */
	private final PrintWriter out;
	/**
	 * Only named in the XML declaration; it is the same charset the writer encodes with, so the
	 * declaration matches the bytes.
	 */
	private final String encoding;
	/** Names of the elements open, innermost last. */
	private final Stack tags = new Stack();
	/** True while the start tag of the innermost element still lacks its '>'. */
	private boolean startTagOpen = false;

	/**
	 * An unknown charset name fails here, before anything is written; the caller keeps ownership
	 * of stream.
	 */
	public DumpBeautifiedVisitor(OutputStream stream, String encoding) throws UnsupportedEncodingException {
		this.out = new PrintWriter(new OutputStreamWriter(stream, encoding));
		this.encoding = encoding;
	}

	/**
	 * Writes the trace and flushes.
	 * @throws IOException if the stream failed
	 */
	public void visit(Trace trace) throws IOException {
		// Written while tags is empty, so the declaration and the trace element start at column
		// zero.
		out.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		begin("trace");
		attribute("file", trace.getFile());
		attribute("description", trace.getDescription());
		attribute("max_structural_failures", String.valueOf(trace.getMaxStrucuturalFailuresCount()));
		visitAll(trace.getChildren());
		end();
		out.flush();
		// Catches any failure from the whole walk, because every write before this point goes
		// through the same PrintWriter.
		if (out.checkError()) {
			throw new IOException("Could not write the trace dump");
		}
	}

	public void visitInstance(Trace.Instance node) {
		begin("instance");
		attribute("name", node.getElementName());
		attribute("verdict", String.valueOf(node.getVerdict()));
		visitAll(node.getChildren());
		end();
	}

	/**
	 * The thread's own children come first, then its failure lists, each wrapped only when
	 * non-empty, so no empty failures element is written.
	 */
	public void visitThread(Trace.Thread node) {
		begin("thread");
		attribute("id", node.getId());
		attribute("trace_mode", node.getTraceMode());
		compoundAttributes(node);
		if (!node.getEnvironmentProperties().isEmpty()) {
			begin("environment");
			// An empty shown array means every environment property is written, sorted by name.
			properties(node.getEnvironmentProperties(), new String[0]);
			end();
		}
		visitAll(node.getChildren());
		if (!node.getFailureList().isEmpty()) {
			begin("failures");
			// Failures are dispatched through accept, so each list entry reaches visitFailure,
			// visitStructuralFailure or visitAbstractFailure by its real kind.
			visitAll(node.getFailureList());
			end();
		}
		if (!node.getStructuralFailureList().isEmpty()) {
			begin("structural_failures");
			visitAll(node.getStructuralFailureList());
			end();
		}
		end();
	}

	public void visitScenario(Trace.Scenario node) {
		begin("scenario");
		attribute("package", node.getPackageName());
		attribute("name", node.getName());
		attribute("id", node.getId());
		// A null time leaves the attribute out; otherwise the numeric getTime() value is written.
		attribute("start_time", node.getStartTime() == null ? null : String.valueOf(node.getStartTime().getTime()));
		attribute("end_time", node.getEndTime() == null ? null : String.valueOf(node.getEndTime().getTime()));
		compoundAttributes(node);
		// Scenario coverage values are Sets joined into a sorted id list, unlike the oracle's
		// covered elements below, which are written with String.valueOf.
		coveredElements(node.getCoveredElements());
		visitAll(node.getChildren());
		end();
	}

	public void visitState(Trace.State node) {
		begin("state");
		attribute("identifier", node.getIdentifier());
		attribute("type", node.getType());
		attribute("value", node.getValue());
		compoundAttributes(node);
		visitAll(node.getChildren());
		end();
	}

	public void visitTransition(Trace.Transition node) {
		begin("transition");
		attribute("identifier", node.getIdentifier());
		attribute("name", node.getName());
		attribute("jump", String.valueOf(node.isJump()));
		attribute("certain", String.valueOf(node.isCertain()));
		attribute("dummy", String.valueOf(node.isDummy()));
		compoundAttributes(node);
		visitAll(node.getChildren());
		end();
	}

	public void visitModelCall(Trace.ModelCall node) {
		begin("model_call");
		attribute("refid", node.getRefid());
		attribute("kind", node.getKind());
		attribute("test_agent_id", node.getTestAgentId());
		attribute("test_agent_event_id", node.getTestAgentEventId());
		attribute("channel", node.getChannelId());
		compoundAttributes(node);
		// The call info is dereferenced without a check, so it must not be null; it becomes the
		// first child, ahead of the tree children.
		node.getCallInfo().accept(this);
		visitAll(node.getChildren());
		end();
	}

	public void visitOracleCall(Trace.OracleCall node) {
		begin("oracle");
		attribute("refid", node.getRefid());
		attribute("package", node.getPackageName());
		attribute("signature", node.getSignature());
		// The model call is referenced by its refid only, since the call itself is written where
		// it sits in the tree.
		attribute("model_call", node.getModelCall() == null ? null : node.getModelCall().getRefid());
		// The structure name and both formula patterns are written only when a coverage structure
		// is attached.
		if (node.getCoverageStructure() != null) {
			attribute("coverage_structure", node.getCoverageStructure().getName());
			attribute("formula_values", formulaValues(node.getFormulaValues()));
			attribute("formula_after_values", formulaValues(node.getFormulaAfterValues()));
		}
		attribute("covered_branch", node.getCoveredBranch());
		attribute("covered_marked_path", node.getCoveredMarkedPath());
		compoundAttributes(node);
		if (!node.getCoveredElements().isEmpty()) {
			begin("covered_elements");
			// Copying into a TreeMap sorts the entries by coverage id, so the keys must be
			// mutually comparable.
			for (Iterator i = new TreeMap(node.getCoveredElements()).entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				begin("coverage");
				attribute("id", entry.getKey());
				attribute("elements", entry.getValue());
				end();
			}
			end();
		}
		visitAll(node.getChildren());
		end();
	}

	public void visitPrecondition(Trace.Precondition node) {
		begin("precondition");
		compoundAttributes(node);
		visitAll(node.getChildren());
		end();
	}

	public void visitImplementationCall(Trace.ImplementationCall node) {
		begin("implementation_call");
		attribute("start_time", node.getStartTime() == null ? null : String.valueOf(node.getStartTime().getTime()));
		attribute("end_time", node.getEndTime() == null ? null : String.valueOf(node.getEndTime().getTime()));
		compoundAttributes(node);
		node.getCallInfo().accept(this);
		visitAll(node.getChildren());
		end();
	}

	public void visitSerializationBlock(Trace.SerializationBlock node) {
		begin("serialization");
		compoundAttributes(node);
		visitAll(node.getChildren());
		end();
	}

	public void visitInvariant(Trace.Invariant node) {
		begin("invariant");
		attribute("signature", node.getSignature());
		compoundAttributes(node);
		visitAll(node.getChildren());
		end();
	}

	/**
	 * Values already in the tree (those with a parent) are not repeated here; the others, such
	 * as the values of implementation calls, are written inside the call info.
	 */
	public void visitCallInfo(Trace.CallInfo node) {
		// Parameters, return value and exception are written only when they exist and have no
		// parent; see detachedValue.
		begin("call_info");
		attribute("target_kind", node.getTargetKind());
		attribute("target", node.getTarget());
		attribute("package", node.getPackageName());
		attribute("signature", node.getSignature());
		for (Iterator i = node.getParameterList().iterator(); i.hasNext();) {
			detachedValue((Trace.Value)i.next());
		}
		detachedValue(node.getReturnValue());
		detachedValue(node.getException());
		end();
	}

	/**
	 * Info and backtrace become child text elements, skipped when empty; the remaining properties
	 * follow, minus those in EXCEPTION_FIELDS.
	 */
	public void visitExceptionMessage(Trace.ExceptionMessage node) {
		begin("exception");
		attribute("kind", node.getKind());
		attribute("failure_kind", node.getFailureKind());
		attribute("where", node.getWhere());
		attribute("internal", String.valueOf(node.getInternal()));
		attribute("interim", String.valueOf(node.getInterim()));
		attribute("line", String.valueOf(node.getLine()));
		text("info", node.getInfo());
		text("backtrace", node.getBacktrace());
		if (node.getProperties() != null) {
			properties(node.getProperties(), EXCEPTION_FIELDS);
		}
		end();
	}

	/**
	 * The value's text becomes the element content on the start tag's line; a null or empty value
	 * yields a self-closing element.
	 */
	public void visitValue(Trace.Value node) {
		begin("value");
		attribute("kind", node.getKind());
		attribute("scope", node.getScope());
		attribute("type", node.getType());
		attribute("name", node.getName());
		attribute("line", String.valueOf(node.getLine()));
		endWithText(node.getValue());
	}

	public void visitInfoMessage(Trace.InfoMessage node) {
		begin("info");
		attribute("kind", node.getKind());
		attribute("line", String.valueOf(node.getLine()));
		text("content", node.getContent());
		if (node.getProperties() != null) {
			properties(node.getProperties(), MESSAGE_FIELDS);
		}
		end();
	}

	public void visitCoveredBranch(Trace.CoveredBranch node) {
		begin("covered_branch");
		attribute("name", node.getName());
		attribute("line", String.valueOf(node.getLine()));
		end();
	}

	public void visitCoveredElement(Trace.CoveredElement node) {
		begin("covered_element");
		attribute("structure", node.getStructureId());
		attribute("coverage", node.getCoverageId());
		attribute("element", node.getElementId());
		attribute("line", String.valueOf(node.getLine()));
		end();
	}

	public void visitCoveredFormula(Trace.CoveredFormula node) {
		begin("covered_formula");
		attribute("id", String.valueOf(node.getId()));
		attribute("value", String.valueOf(node.getValue()));
		attribute("line", String.valueOf(node.getLine()));
		endWithText(node.getText());
	}

	public void visitCoveredMark(Trace.CoveredMark node) {
		begin("covered_mark");
		attribute("name", node.getName());
		attribute("line", String.valueOf(node.getLine()));
		end();
	}

	public void visitAbstractFailure(Trace.AbstractFailure node) {
		begin("abstract_failure");
		failureAttributes(node);
		end();
	}

	/**
	 * The failure's exception is dereferenced here, so a Failure must carry one; its info becomes
	 * the element text.
	 */
	public void visitFailure(Trace.Failure node) {
		begin("failure");
		failureAttributes(node);
		attribute("kind", node.getException().getFailureKind());
		endWithText(node.getException().getInfo());
	}

	public void visitStructuralFailure(Trace.StructuralFailure node) {
		begin("structural_failure");
		failureAttributes(node);
		attribute("exception", node.getException());
		endWithText(node.getMessage());
	}

	/**
	 * Formulae come first, then every coverage in list order, the four standard ones included even
	 * when they have no elements, which gives e.g. <coverage id="branches"/>.
	 */
	public void visitCoverageStructure(Trace.CoverageStructure node) {
		Coverage.CoverageStructure structure = node.getCoverageStructure();
		begin("coverage_structure");
		attribute("name", structure.getName());
		attribute("global", String.valueOf(structure.isGlobal()));
		attribute("no_disjuncts", String.valueOf(structure.isNoDisjuncts()));
		attribute("line", String.valueOf(node.getLine()));
		for (Iterator i = structure.getFormulaList().iterator(); i.hasNext();) {
			Coverage.Formula formula = (Coverage.Formula)i.next();
			begin("formula");
			attribute("id", String.valueOf(formula.getId()));
			endWithText(formula.getText());
		}
		for (Iterator i = structure.getCoverageList().iterator(); i.hasNext();) {
			Coverage.CoverageDeclaration coverage = (Coverage.CoverageDeclaration)i.next();
			begin("coverage");
			attribute("id", coverage.getName());
			for (Iterator j = coverage.getElementList().iterator(); j.hasNext();) {
				Coverage.CoverageElement element = (Coverage.CoverageElement)j.next();
				begin("element");
				attribute("id", String.valueOf(element.getId()));
				// Only disjuncts carry references, written as the ids of their branch, marked path
				// and predicate rather than the elements themselves.
				if (element instanceof Coverage.DisjunctElement) {
					Coverage.DisjunctElement disjunct = (Coverage.DisjunctElement)element;
					attribute("branch", String.valueOf(disjunct.getBranchId()));
					attribute("marked_path", String.valueOf(disjunct.getMarkedPathId()));
					attribute("predicate", String.valueOf(disjunct.getPredicateId()));
				}
				// The element name is its text; for a disjunct this is its formula pattern such as
				// "+-+".
				endWithText(element.getName());
			}
			end();
		}
		end();
	}

	/**
	 * Each entry is cast to StructuralElement, so the list may hold only tree elements.
	 */
	private void visitAll(List elements) {
		for (Iterator i = elements.iterator(); i.hasNext();) {
			((Trace.StructuralElement)i.next()).accept(this);
		}
	}

	private void compoundAttributes(Trace.CompoundStructuralElement node) {
		attribute("start_line", String.valueOf(node.getStartLine()));
		attribute("end_line", String.valueOf(node.getEndLine()));
		attribute("verdict", String.valueOf(node.getVerdict()));
	}

	/** The line, and the kind and start line of the element the failure happened in. */
	private void failureAttributes(Trace.AbstractFailure node) {
		attribute("line", String.valueOf(node.getLine()));
		if (node.getElement() != null) {
			// The simple kind is the text after the last '$': a nested class named Trace$Failure
			// gives "Failure". With no '$', lastIndexOf returns -1 and the full class name is
			// kept.
			String kind = node.getElement().getClass().getName();
			attribute("element", kind.substring(kind.lastIndexOf('$') + 1));
			attribute("element_line", String.valueOf(node.getElement().getStartLine()));
		}
	}

	private void detachedValue(Trace.Value value) {
		// A value with a parent has already been written under that parent during the tree walk,
		// so writing it again here would duplicate it.
		if (value != null && value.getParent() == null) {
			value.accept(this);
		}
	}

	/**
	 * Writes the properties sorted by name as property elements, except those named in shown,
	 * which the element already has as fields.
	 */
	private void properties(Map properties, String[] shown) {
		// Sorting by name makes the output independent of the map's iteration order; names listed
		// in shown are skipped.
		for (Iterator i = new TreeMap(properties).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			if (Arrays.asList(shown).contains(entry.getKey())) {
				continue;
			}
			begin("property");
			attribute("name", entry.getKey());
			attribute("value", entry.getValue());
			end();
		}
	}

	/** Writes the Set of element ids of each coverage id, sorted. */
	private void coveredElements(Map coveredElements) {
		// An empty map writes nothing, so no empty wrapper element appears.
		if (coveredElements.isEmpty()) {
			return;
		}
		begin("covered_elements");
		for (Iterator i = new TreeMap(coveredElements).entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			begin("coverage");
			attribute("id", entry.getKey());
			StringBuffer ids = new StringBuffer();
			// The TreeSet sorts the ids and a space goes only between them: {3, 1, 2} gives "1 2
			// 3".
			for (Iterator j = new TreeSet((Set)entry.getValue()).iterator(); j.hasNext();) {
				ids.append(j.next()).append(j.hasNext() ? " " : "");
			}
			attribute("elements", ids.toString());
			end();
		}
		end();
	}

	/** "+" for a true formula, "-" for a false one, in id order, e.g. "+-+". */
	private static String formulaValues(boolean[] values) {
		// An array {true, false, true} gives "+-+"; an empty array gives "", which is still
		// written as an empty attribute.
		StringBuffer pattern = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			pattern.append(values[i] ? '+' : '-');
		}
		return pattern.toString();
	}

	/**
	 * The parent's start tag is closed first so the child lands in its content. Indentation uses
	 * the depth before the push, so a direct child of trace gets one INDENT.
	 */
	private void begin(String tag) {
		closeStartTag();
		indent();
		out.print("<" + tag);
		tags.push(tag);
		startTagOpen = true;
	}

	/** Adds an attribute to the open start tag; a null value writes nothing. */
	private void attribute(String name, Object value) {
		// Only valid right after begin and before any child begins, while the start tag is still
		// open; otherwise the text would land in the element content.
		if (value != null) {
			out.print(" " + name + "=\"" + escape(String.valueOf(value), true) + "\"");
		}
	}

	/** Writes a child element holding only text; a null or empty text writes nothing. */
	private void text(String tag, String text) {
		if (text != null && text.length() > 0) {
			begin(tag);
			endWithText(text);
		}
	}

	/** Ends the innermost element, giving it text content when text is not empty. */
	private void endWithText(String text) {
		// When children have already closed the start tag, the text is not written and the element
		// ends with its own indented end tag.
		if (text == null || text.length() == 0 || !startTagOpen) {
			end();
			return;
		}
		// The text follows the start tag on the same line, e.g. <value kind="k">42</value>, with
		// no indentation inside.
		String tag = (String)tags.pop();
		out.println(">" + escape(text, false) + "</" + tag + ">");
		startTagOpen = false;
	}

	/**
	 * The tag is popped before indenting, so the end tag uses the same depth its start tag was
	 * indented with.
	 */
	private void end() {
		String tag = (String)tags.pop();
		// No child was written, so the element closes as "/>" on its start tag's line.
		if (startTagOpen) {
			out.println("/>");
			startTagOpen = false;
		} else {
			indent();
			out.println("</" + tag + ">");
		}
	}

	private void closeStartTag() {
		if (startTagOpen) {
			out.println(">");
			startTagOpen = false;
		}
	}

	private void indent() {
		for (int i = 0; i < tags.size(); i++) {
			out.print(INDENT);
		}
	}

	/** Escapes markup; in attributes also quotes and line breaks, which would be normalized. */
	private static String escape(String text, boolean inAttribute) {
		// Each character is replaced on its own, so an '&' already produced by a replacement is
		// never escaped a second time.
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				// In attributes, quotes would end the value, and line breaks and tabs would be
				// normalized to spaces by an XML parser. Outside attributes they are kept as they
				// are: a"b becomes a&quot;b only inside an attribute.
				case '"':
					escaped.append(inAttribute ? "&quot;" : "\"");
					break;
				case '\n':
					escaped.append(inAttribute ? "&#10;" : "\n");
					break;
				case '\r':
					escaped.append(inAttribute ? "&#13;" : "\r");
					break;
				case '\t':
					escaped.append(inAttribute ? "&#9;" : "\t");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
