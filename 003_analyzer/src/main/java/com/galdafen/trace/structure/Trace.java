package com.galdafen.trace.structure;

import com.galdafen.atp.tree.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.Cache;

/**
 * An analyzed trace: one Instance per trace document (per begin of trace), each holding one
 * Thread per thread id, each holding the scenarios with their states, transitions, calls,
 * oracles, coverage and messages. The nested classes are the elements of that tree.
 */
public class Trace {

	private File file;
	private String description;
	private Cache cache;
	private int maxStrucuturalFailuresCount;
	private List instances = new ArrayList();

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** @return the name of what is analyzed now: the file path, a zip entry name or "-" */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return the cache created for this trace, removed again by TraceManager.releaseTrace */
	public Cache getCache() {
		return cache;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public int getMaxStrucuturalFailuresCount() {
		return maxStrucuturalFailuresCount;
	}

	public void setMaxStrucuturalFailuresCount(int maxStrucuturalFailuresCount) {
		this.maxStrucuturalFailuresCount = maxStrucuturalFailuresCount;
	}

	/**
	 * Adds an instance; it is named after the current description, so the instances of a zip
	 * carry the names of their entries.
	 */
	public void addInstance(Instance instance) {
		instance.name = description;
		instances.add(instance);
	}

	public List getInstances() {
		return instances;
	}

	public Instance getInstances(int index) {
		return (Instance)instances.get(index);
	}

	public int sizeInstances() {
		return instances.size();
	}

	/** @return the top level of the tree: the instances */
	public List getChildren() {
		return instances;
	}

	/** Next unique id; elements are created by several builder threads. */
	private static long lastUniqId = 0;

	private static synchronized long nextUniqId() {
		return ++lastUniqId;
	}

	/**
	 * Turns a text into one trimmed line, e.g. " a\n  b " gives "a b"; null gives "".
	 */
	static String pure(String text) {
		return text == null ? "" : text.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Visitor over the element kinds; StructuralElement.accept calls the method of the element's
	 * kind.
	 */
	public interface Trace_Visitor {
		void visitInstance(Instance node);
		void visitThread(Thread node);
		void visitScenario(Scenario node);
		void visitState(State node);
		void visitTransition(Transition node);
		void visitModelCall(ModelCall node);
		void visitOracleCall(OracleCall node);
		void visitPrecondition(Precondition node);
		void visitImplementationCall(ImplementationCall node);
		void visitSerializationBlock(SerializationBlock node);
		void visitInvariant(Invariant node);
		void visitCallInfo(CallInfo node);
		void visitExceptionMessage(ExceptionMessage node);
		void visitValue(Value node);
		void visitInfoMessage(InfoMessage node);
		void visitCoveredBranch(CoveredBranch node);
		void visitCoveredElement(CoveredElement node);
		void visitCoveredFormula(CoveredFormula node);
		void visitCoveredMark(CoveredMark node);
		void visitAbstractFailure(AbstractFailure node);
		void visitFailure(Failure node);
		void visitStructuralFailure(StructuralFailure node);
		void visitCoverageStructure(CoverageStructure node);
	}

	/** Base of the constants below, each known by its name. */
	private abstract static class NamedConstant {
		private final String name;

		NamedConstant(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}

	/** Kinds of values, compared with ==. */
	public static final class ValueKind extends NamedConstant {
		public static final ValueKind GENSTATE = new ValueKind("state");
		public static final ValueKind SCENARIO_METHOD = new ValueKind("scenario method");
		public static final ValueKind ITERATION_VARIABLE = new ValueKind("iteration variable");
		public static final ValueKind ARGUMENT = new ValueKind("argument");
		public static final ValueKind ARGUMENT_OUT = new ValueKind("argument out");
		public static final ValueKind RESULT = new ValueKind("result");
		public static final ValueKind EXCEPTION = new ValueKind("exception");
		public static final ValueKind PRE_VALUE = new ValueKind("pre-value");
		public static final ValueKind POST_VALUE = new ValueKind("post-value");
		public static final ValueKind PARAMETER = new ValueKind("parameter");
		public static final ValueKind TEST_ENGINE_PROPERTY = new ValueKind("test engine property");
		public static final ValueKind CHANNEL = new ValueKind("channel");
		public static final ValueKind TIMESTAMP = new ValueKind("timestamp");
		public static final ValueKind UNKNOWN = new ValueKind("unknown");


		private ValueKind(String name) {
			super(name);
		}
	}

	/** Where a value was traced: scenario, model or implementation. */
	public static final class ValueScope extends NamedConstant {
		public static final ValueScope SCENARIO = new ValueScope("scenario");
		public static final ValueScope MODEL = new ValueScope("model");
		public static final ValueScope IMPL = new ValueScope("implementation");


		private ValueScope(String name) {
			super(name);
		}
	}

	/** Origin of an info message. */
	public static final class InfoMessageKind extends NamedConstant {
		public static final InfoMessageKind SYSTEM = new InfoMessageKind("system");
		public static final InfoMessageKind USER = new InfoMessageKind("user");


		private InfoMessageKind(String name) {
			super(name);
		}
	}

	/**
	 * What a thread traces, as bits: scenario 1, model 2, implementation 4. get(5) is the mode
	 * "scenario+implementation"; get(0) is "none".
	 */
	public static final class TraceMode extends NamedConstant {
		private static final TraceMode[] MODES = new TraceMode[8];

		static {
			String[] parts = { "scenario", "model", "implementation" };
			for (int mode = 0; mode < MODES.length; mode++) {
				StringBuffer name = new StringBuffer();
				for (int bit = 0; bit < parts.length; bit++) {
					if ((mode & (1 << bit)) != 0) {
						name.append(name.length() > 0 ? "+" : "").append(parts[bit]);
					}
				}
				MODES[mode] = new TraceMode(mode, name.length() > 0 ? name.toString() : "none");
			}
		}

		private final int value;

		private TraceMode(int value, String name) {
			super(name);
			this.value = value;
		}

		/** @param mode 0 to 7 */
		public static TraceMode get(int mode) {
			return MODES[mode];
		}

		public int getValue() {
			return value;
		}
	}

	/** Any element of the tree. */
	public abstract static class StructuralElement extends Node {
		private final long uniqId = nextUniqId();
		private CompoundStructuralElement parent;

		/** @return an id no other element of this run has */
		public long getUniqId() {
			return uniqId;
		}

		public CompoundStructuralElement getParent() {
			return parent;
		}

		public void setParent(CompoundStructuralElement parent) {
			this.parent = parent;
		}

		/** @return the nearest Thread from this element up, or null above the threads */
		public Thread getTraceThread() {
			for (Node node = this; node != null; node = node.getParent()) {
				if (node instanceof Thread) {
					return (Thread)node;
				}
			}
			return null;
		}
	}

	/**
	 * An element with children and a line span. Its verdict starts true; a false verdict also
	 * makes every enclosing element's verdict false.
	 */
	public abstract static class CompoundStructuralElement extends StructuralElement {
		private List children = new ArrayList();
		private int startLine;
		private int endLine;
		private boolean verdict = true;

		public List getChildren() {
			return children;
		}

		public StructuralElement getChildren(int index) {
			return (StructuralElement)children.get(index);
		}

		public int getStartLine() {
			return startLine;
		}

		public void setStartLine(int startLine) {
			this.startLine = startLine;
		}

		public int getEndLine() {
			return endLine;
		}

		public void setEndLine(int endLine) {
			this.endLine = endLine;
		}

		public boolean getVerdict() {
			return verdict;
		}

		public void setVerdict(boolean verdict) {
			this.verdict = verdict;
			if (!verdict && getParent() != null) {
				getParent().setVerdict(false);
			}
		}
	}

	/** One trace document; its children are its threads. */
	public static class Instance extends CompoundStructuralElement {
		private String name;

		/** @return the description of the trace when the instance was added to it */
		public String getElementName() {
			return name;
		}

		public List getThreadList() {
			return getChildren();
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitInstance(this);
		}
	}

	/** The messages of one thread id: scenarios and the messages between them. */
	public static class Thread extends CompoundStructuralElement {
		private String id;
		private List failureList = new ArrayList();
		private List structuralFailureList = new ArrayList();
		private Properties environmentProperties = new Properties();
		private Map coverageStructureMap = new HashMap();
		private TraceMode traceMode;

		public Thread(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/** @return the scenarios among the children, in trace order */
		public List getScenarioList() {
			List scenarios = new ArrayList();
			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				if (child instanceof Scenario) {
					scenarios.add(child);
				}
			}
			return scenarios;
		}

		public Scenario getScenarioList(int index) {
			return (Scenario)getScenarioList().get(index);
		}

		public int sizeScenarioList() {
			return getScenarioList().size();
		}

		/** @return the failures of exception messages (Failure) */
		public List getFailureList() {
			return failureList;
		}

		/** @return the failures found in the trace's structure (StructuralFailure) */
		public List getStructuralFailureList() {
			return structuralFailureList;
		}

		public Properties getEnvironmentProperties() {
			return environmentProperties;
		}

		/** @return named coverage structures (Coverage.CoverageStructure) by name */
		public Map getCoverageStructureMap() {
			return coverageStructureMap;
		}

		public TraceMode getTraceMode() {
			return traceMode;
		}

		public void setTraceMode(TraceMode traceMode) {
			this.traceMode = traceMode;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitThread(this);
		}
	}

	/** A scenario run; its children are its states (and messages). */
	public static class Scenario extends CompoundStructuralElement {
		private String packageName;
		private String name;
		private String id;
		private Date startTime;
		private Date endTime;
		private Map coveredElements = new HashMap();

		public Scenario(String packageName, String name, String id) {
			this.packageName = packageName;
			this.name = name;
			this.id = id;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getName() {
			return name;
		}

		public String getId() {
			return id;
		}

		public Date getStartTime() {
			return startTime;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		/** @return the Set of covered element ids for each coverage id */
		public Map getCoveredElements() {
			return coveredElements;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitScenario(this);
		}
	}

	/** A state of a scenario; its children are the transitions leaving it. */
	public static class State extends CompoundStructuralElement {
		private String identifier;
		private String value;
		private String type;

		public State(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/** @return the value as one trimmed line, "" for none */
		public String getPureValue() {
			return pure(value);
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitState(this);
		}
	}

	/**
	 * A transition or a jump from its parent state. Its end state is the state that follows the
	 * parent state in the scenario, so it is null until that state exists.
	 */
	public static class Transition extends CompoundStructuralElement {
		private String identifier;
		private boolean isJump;
		private String name;
		private boolean certain;
		private boolean dummy;
		private Map modelCallMap = new HashMap();

		public Transition(String identifier, boolean isJump) {
			this.identifier = identifier;
			this.isJump = isJump;
			this.name = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		public boolean isJump() {
			return isJump;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isCertain() {
			return certain;
		}

		public void setCertain(boolean certain) {
			this.certain = certain;
		}

		/** @return true for a transition the analyzer made up (initialize, finalize) */
		public boolean isDummy() {
			return dummy;
		}

		public void setDummy(boolean dummy) {
			this.dummy = dummy;
		}

		/** @return model calls (ModelCall) by their refid */
		public Map getModelCallMap() {
			return modelCallMap;
		}

		/** @return the number of model calls made, also inside serialization blocks */
		public int sizeModelCallList() {
			return countModelCalls(this);
		}

		private static int countModelCalls(CompoundStructuralElement element) {
			int count = 0;
			for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				if (child instanceof ModelCall) {
					count++;
				} else if (child instanceof SerializationBlock) {
					count += countModelCalls((SerializationBlock)child);
				}
			}
			return count;
		}

		/** @return the ITERATION_VARIABLE values among the children */
		public List getIterationVariableList() {
			List variables = new ArrayList();
			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				if (child instanceof Value && ((Value)child).getKind() == ValueKind.ITERATION_VARIABLE) {
					variables.add(child);
				}
			}
			return variables;
		}

		public State getStartState() {
			return getParent() instanceof State ? (State)getParent() : null;
		}

		public State getEndState() {
			State start = getStartState();
			if (start == null || start.getParent() == null) {
				return null;
			}
			List siblings = start.getParent().getChildren();
			for (int i = siblings.indexOf(start) + 1; i < siblings.size(); i++) {
				if (siblings.get(i) instanceof State) {
					return (State)siblings.get(i);
				}
			}
			return null;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitTransition(this);
		}
	}

	/** What was called: target, signature, parameters, result, exception. */
	public static class CallInfo extends StructuralElement {
		private String targetKind;
		private String target;
		private String packageName;
		private String signature;
		private List parameterList = new ArrayList();
		private Value returnValue;
		private Value exception;

		/** @return "object", "class" or "function" */
		public String getTargetKind() {
			return targetKind;
		}

		public void setTargetKind(String targetKind) {
			this.targetKind = targetKind;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getSignature() {
			return signature;
		}

		public void setSignature(String signature) {
			this.signature = signature;
		}

		/** @return the ARGUMENT values */
		public List getParameterList() {
			return parameterList;
		}

		public Value getParameterList(int index) {
			return (Value)parameterList.get(index);
		}

		public int sizeParameterList() {
			return parameterList.size();
		}

		public Value getReturnValue() {
			return returnValue;
		}

		public void setReturnValue(Value returnValue) {
			this.returnValue = returnValue;
		}

		public Value getException() {
			return exception;
		}

		public void setException(Value exception) {
			this.exception = exception;
		}

		/**
		 * @return the method name with the argument values, e.g. "int a.B.foo(int x)" called with
		 * 5 gives "foo(5)"
		 */
		public String getShortCall() {
			String method = signature == null ? "" : signature;
			if (method.indexOf('(') != -1) {
				method = method.substring(0, method.indexOf('('));
			}
			method = method.substring(Math.max(method.lastIndexOf('.'), method.lastIndexOf(' ')) + 1);
			StringBuffer call = new StringBuffer(method).append('(');
			for (Iterator i = parameterList.iterator(); i.hasNext();) {
				call.append(((Value)i.next()).getPureValue());
				if (i.hasNext()) {
					call.append(", ");
				}
			}
			return call.append(')').toString();
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCallInfo(this);
		}
	}

	/** A call of the model; its call info has the parent set to the call. */
	public static class ModelCall extends CompoundStructuralElement {
		private CallInfo callInfo = new CallInfo();
		private String refid;
		private String kind;
		private String testAgentId;
		private String testAgentEventId;
		private Value channelValue;
		private Value timestampValue;

		public ModelCall(String target) {
			callInfo.setTarget(target);
			callInfo.setParent(this);
		}

		public CallInfo getCallInfo() {
			return callInfo;
		}

		public String getRefid() {
			return refid;
		}

		public void setRefid(String refid) {
			this.refid = refid;
		}

		/** @return the kind attribute, e.g. "reaction" */
		public String getKind() {
			return kind;
		}

		public void setKind(String kind) {
			this.kind = kind;
		}

		public String getTestAgentId() {
			return testAgentId;
		}

		public void setTestAgentId(String testAgentId) {
			this.testAgentId = testAgentId;
		}

		public String getTestAgentEventId() {
			return testAgentEventId;
		}

		public void setTestAgentEventId(String testAgentEventId) {
			this.testAgentEventId = testAgentEventId;
		}

		public Value getChannelValue() {
			return channelValue;
		}

		public void setChannelValue(Value channelValue) {
			this.channelValue = channelValue;
		}

		/** @return the value of the CHANNEL value, or null without one */
		public String getChannelId() {
			return channelValue == null ? null : channelValue.getValue();
		}

		public Value getTimestampValue() {
			return timestampValue;
		}

		public void setTimestampValue(Value timestampValue) {
			this.timestampValue = timestampValue;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitModelCall(this);
		}
	}

	/** A call of the implementation under test. */
	public static class ImplementationCall extends CompoundStructuralElement {
		private CallInfo callInfo = new CallInfo();
		private Date startTime;
		private Date endTime;

		public ImplementationCall() {
			callInfo.setParent(this);
		}

		public CallInfo getCallInfo() {
			return callInfo;
		}

		public Date getStartTime() {
			return startTime;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitImplementationCall(this);
		}
	}

	/**
	 * A check of a model call's result. With a coverage structure it records the formula
	 * values (before and after a branch or nested oracle), the covered branch and marks, and the
	 * covered elements of its local coverages.
	 */
	public static class OracleCall extends CompoundStructuralElement {
		private String refid;
		private String packageName;
		private String signature;
		private ModelCall modelCall;
		private Coverage.CoverageStructure coverageStructure;
		private boolean[] formulaValues = new boolean[0];
		private boolean[] formulaAfterValues = new boolean[0];
		private String coveredBranch;
		private List coveredMarks = new ArrayList();
		private String coveredMarkedPath;
		private Map coveredElements = new HashMap();

		public OracleCall(String refid, String packageName, String signature) {
			this.refid = refid;
			this.packageName = packageName;
			this.signature = signature;
		}

		public String getRefid() {
			return refid;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getSignature() {
			return signature;
		}

		/** @return "package.signature", or the signature alone without a package */
		public String getQualifiedSignature() {
			return packageName == null || "".equals(packageName) ? signature : packageName + "." + signature;
		}

		public ModelCall getModelCall() {
			return modelCall;
		}

		public void setModelCall(ModelCall modelCall) {
			this.modelCall = modelCall;
		}

		public Coverage.CoverageStructure getCoverageStructure() {
			return coverageStructure;
		}

		/** Also sizes the formula value arrays to the structure's formulae, all false. */
		public void setCoverageStructure(Coverage.CoverageStructure coverageStructure) {
			this.coverageStructure = coverageStructure;
			formulaValues = new boolean[coverageStructure.sizeFormulaList()];
			formulaAfterValues = new boolean[coverageStructure.sizeFormulaList()];
		}

		/** @return formula values reported before the branch, indexed by formula id */
		public boolean[] getFormulaValues() {
			return formulaValues;
		}

		/** @return formula values reported after the branch or a nested oracle */
		public boolean[] getFormulaAfterValues() {
			return formulaAfterValues;
		}

		public String getCoveredBranch() {
			return coveredBranch;
		}

		public void setCoveredBranch(String coveredBranch) {
			this.coveredBranch = coveredBranch;
		}

		/** Records one more mark passed, in trace order. */
		public void setCoveredMark(String mark) {
			coveredMarks.add(mark);
		}

		public List getCoveredMarks() {
			return coveredMarks;
		}

		/**
		 * Builds the marked path covered by the time the oracle ends: its marks in order, then
		 * its branch, joined by "; ", e.g. marks "a", "b" and branch "ok" give "a; b; ok".
		 */
		public void buildCoveredPostMarkedPath() {
			StringBuffer path = new StringBuffer();
			for (Iterator i = coveredMarks.iterator(); i.hasNext();) {
				path.append(i.next()).append("; ");
			}
			if (coveredBranch != null) {
				path.append(coveredBranch);
			} else if (path.length() > 0) {
				path.setLength(path.length() - 2);
			}
			coveredMarkedPath = path.toString();
		}

		/** @return the path built by buildCoveredPostMarkedPath, null before */
		public String getCoveredMarkedPath() {
			return coveredMarkedPath;
		}

		/** @return the covered element id (String) for each local coverage id */
		public Map getCoveredElements() {
			return coveredElements;
		}

		/** @return the first oracle among the children, or null */
		public OracleCall getNestedOracle() {
			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				if (child instanceof OracleCall) {
					return (OracleCall)child;
				}
			}
			return null;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitOracleCall(this);
		}
	}

	/** The precondition part of an oracle. */
	public static class Precondition extends CompoundStructuralElement {
		public void accept(Trace_Visitor visitor) {
			visitor.visitPrecondition(this);
		}
	}

	/** A check of an invariant. */
	public static class Invariant extends CompoundStructuralElement {
		private String signature;

		public Invariant(String signature) {
			this.signature = signature;
		}

		public String getSignature() {
			return signature;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitInvariant(this);
		}
	}

	/** A series of calls serialized together. */
	public static class SerializationBlock extends CompoundStructuralElement {
		public void accept(Trace_Visitor visitor) {
			visitor.visitSerializationBlock(this);
		}
	}

	/** An element that is one trace message, on one line. */
	public abstract static class Message extends StructuralElement {
		private int line;

		public int getLine() {
			return line;
		}

		public void setLine(int line) {
			this.line = line;
		}
	}

	/** A traced value: kind, scope, type, name and value. */
	public static class Value extends Message {
		private ValueKind kind;
		private ValueScope scope;
		private String type;
		private String name;
		private String value;

		public Value(ValueKind kind, String type, String name, String value) {
			this.kind = kind;
			this.type = type;
			this.name = name;
			this.value = value;
		}

		public ValueKind getKind() {
			return kind;
		}

		public ValueScope getScope() {
			return scope;
		}

		public void setScope(ValueScope scope) {
			this.scope = scope;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		/** @return the name as one trimmed line, "" for none */
		public String getPureName() {
			return pure(name);
		}

		public String getValue() {
			return value;
		}

		/** @return the value as one trimmed line, "" for none */
		public String getPureValue() {
			return pure(value);
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitValue(this);
		}
	}

	/** An exception reported by the test system; unless interim it makes a Failure. */
	public static class ExceptionMessage extends Message {
		private String kind;
		private String failureKind;
		private String info;
		private String where;
		private String backtrace;
		private boolean internal;
		private boolean interim;
		private Map properties;

		/**
		 * @param kind the kind attribute as traced, possibly null
		 * @param failureKind the resolved kind, e.g. "Postcondition Failed"
		 */
		public ExceptionMessage(String kind, String failureKind, String info, String where,
				String backtrace, boolean internal, boolean interim) {
			this.kind = kind;
			this.failureKind = failureKind;
			this.info = info;
			this.where = where;
			this.backtrace = backtrace;
			this.internal = internal;
			this.interim = interim;
		}

		public String getKind() {
			return kind;
		}

		public String getFailureKind() {
			return failureKind;
		}

		public String getInfo() {
			return info;
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public String getWhere() {
			return where;
		}

		public String getBacktrace() {
			return backtrace;
		}

		public boolean getInternal() {
			return internal;
		}

		public boolean getInterim() {
			return interim;
		}

		/** @return every property of the message, as traced */
		public Map getProperties() {
			return properties;
		}

		public void setProperties(Map properties) {
			this.properties = properties;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitExceptionMessage(this);
		}
	}

	/** A system or user info message. */
	public static class InfoMessage extends Message {
		private InfoMessageKind kind;
		private String content;
		private Map properties;

		public InfoMessage(InfoMessageKind kind, String content) {
			this.kind = kind;
			this.content = content;
		}

		public InfoMessageKind getKind() {
			return kind;
		}

		public String getContent() {
			return content;
		}

		public Map getProperties() {
			return properties;
		}

		public void setProperties(Map properties) {
			this.properties = properties;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitInfoMessage(this);
		}
	}

	/** A mark passed in an oracle. */
	public static class CoveredMark extends Message {
		private String name;

		public CoveredMark(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCoveredMark(this);
		}
	}

	/** The branch an oracle took. */
	public static class CoveredBranch extends Message {
		private String name;

		public CoveredBranch(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCoveredBranch(this);
		}
	}

	/** The value of a prime formula of the enclosing oracle's coverage structure. */
	public static class CoveredFormula extends Message {
		private int id;
		private boolean value;

		public CoveredFormula(int id, boolean value) {
			this.id = id;
			this.value = value;
		}

		public int getId() {
			return id;
		}

		public boolean getValue() {
			return value;
		}

		/**
		 * @return the formula's text from the enclosing oracle's coverage structure, or
		 * "formula ID" when it is not declared there
		 */
		public String getText() {
			for (Node node = getParent(); node != null; node = node.getParent()) {
				if (node instanceof OracleCall) {
					Coverage.CoverageStructure structure = ((OracleCall)node).getCoverageStructure();
					if (structure != null && 0 <= id && id < structure.sizeFormulaList()) {
						return structure.getFormulaList(id).getText();
					}
					break;
				}
			}
			return "formula " + id;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCoveredFormula(this);
		}
	}

	/**
	 * An element of a coverage that was covered: of a named (global) structure when the
	 * structure id is set, else of the enclosing oracle's local coverage.
	 */
	public static class CoveredElement extends Message {
		private String structureId;
		private String coverageId;
		private String elementId;

		public CoveredElement(String structureId, String coverageId, String elementId) {
			this.structureId = structureId;
			this.coverageId = coverageId;
			this.elementId = elementId;
		}

		public String getStructureId() {
			return structureId;
		}

		public String getCoverageId() {
			return coverageId;
		}

		public String getElementId() {
			return elementId;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCoveredElement(this);
		}
	}

	/** The place in the tree where a coverage structure was declared. */
	public static class CoverageStructure extends Message {
		private Coverage.CoverageStructure coverageStructure;

		public CoverageStructure(Coverage.CoverageStructure coverageStructure) {
			this.coverageStructure = coverageStructure;
		}

		public Coverage.CoverageStructure getCoverageStructure() {
			return coverageStructure;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitCoverageStructure(this);
		}
	}

	/**
	 * A failure at a line. It is kept in its thread's lists, not among the children; its parent
	 * is the element it happened in.
	 */
	public abstract static class AbstractFailure extends StructuralElement {
		private int line;

		protected AbstractFailure(int line) {
			this.line = line;
		}

		public int getLine() {
			return line;
		}

		public CompoundStructuralElement getElement() {
			return getParent();
		}

		public void setElement(CompoundStructuralElement element) {
			setParent(element);
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitAbstractFailure(this);
		}
	}

	/** A failure reported by the test system through an exception message. */
	public static class Failure extends AbstractFailure {
		private ExceptionMessage exception;

		public Failure(int line, ExceptionMessage exception) {
			super(line);
			this.exception = exception;
		}

		public ExceptionMessage getException() {
			return exception;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitFailure(this);
		}
	}

	/** A fault in the trace itself: malformed, missing or unexpected input. */
	public static class StructuralFailure extends AbstractFailure {
		private String message;
		private Throwable exception;

		public StructuralFailure(int line, String message) {
			super(line);
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		/** @return the cause, or null */
		public Throwable getException() {
			return exception;
		}

		public void setException(Throwable exception) {
			this.exception = exception;
		}

		public void accept(Trace_Visitor visitor) {
			visitor.visitStructuralFailure(this);
		}
	}
}
