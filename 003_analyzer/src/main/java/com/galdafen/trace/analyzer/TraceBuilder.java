package com.galdafen.trace.analyzer;

import antlr.CommonHiddenStreamToken;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;
import antlr.collections.impl.BitSet;

import com.galdafen.atp.tree.Node;
import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.Trace;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Builds trace structure based on parser input.
 */
public class TraceBuilder extends TraceParser implements Runnable {
    
    /** The visitor which adds new children to some structural element. */
    private AddChildVisitor addChildVisitor = new AddChildVisitor(this);

    /** The stack which keeps elements. */
    private Stack currentElementStack = new Stack();

    /** The trace thread element being built. */
    private Trace.Thread traceThread;

    /** The working thread. */
    private Thread parserThread;

    /** @return The trace thread element being built. */
    protected Trace.Thread getTraceThread() {
        return traceThread;
    }
 
    /** @param parserThread The working thread. */
    protected void setParserThread(Thread parserThread) {
        this.parserThread = parserThread;
    }

    /** @return is parser working thread alive. */
    protected boolean isAlive() {
        return parserThread.isAlive();
    }

    /** Recovers from errors by rolling back to the saved state. */
    public void recover(RecognitionException ex, BitSet tokenSet) {
        // Called after reportError. Pops the state saved by the matching start() and closes every
        // element opened since, so it requires an earlier start() not yet committed.
        rollback();
    }

    /** Stack of parser states */
    private Stack stateStack = new Stack();

    /**
     * Saves the current stack depth; each start() must be balanced by exactly one commit() or
     * rollback().
     */
    protected void start() {
        stateStack.push(getState());
    }

    /**
     * Closes elements pushed since the matching start() through setState, so they get an end line
     * and are reported.
     */
    protected void rollback() {
        setState((State)stateStack.pop());
    }

    /**
     * Closes everything above depth 2, leaving the trace thread at index 0 and the scenario at
     * index 1.
     */
    protected void popToScenario() {
        setState(2);
    }

    /**
     * Index 1 holds the scenario because the constructor pushes the trace thread at index 0; a
     * shallower stack makes get throw.
     */
    Trace.Scenario getScenario() {
        return (Trace.Scenario)currentElementStack.get(1);
    }

    /**
     * Discards the saved depth without closing any element.
     */
    protected void commit() {
        stateStack.pop();
    }

    /** State of the parser holds the size of currentElementStack. */
    protected class BuilderState implements State {

        /** The size of currentElementStack at the moment. */
        private int stackSize;

        /** 
         * Constructs BuilderState with specified state.
         * @param stackSize The size of currentElementStack at the moment.
         */
        protected BuilderState(int stackSize) {
            this.stackSize = stackSize;
        }

        /** @return The size of currentElementStack at the moment. */
        protected int getStackSize() {
            return stackSize;
        }

    }

    /** Empty interface for saved state objects. */
    protected interface State { }

    /** @return the current state. */
    protected State getState() {
        // Only the stack size is captured, so a restore can close elements opened later but never
        // reopen ones popped in between.
        return new BuilderState(currentElementStack.size());
    }

    /** Restores state.
     * @param state The state to set.
     */
    protected void setState(State state) {
        setState(((BuilderState)state).getStackSize());
    }

    /** Restores state.
     * @param stackSize The size of currentElementStack to set.
     */
    protected void setState(int stackSize) {
        // Every element closed here ends at the last line seen. With stack [thread, scenario,
        // state, transition] and stackSize 2, the transition and then the state are popped, both
        // get getMaxLineNumber() as end line and are fired as created.
        int line = getMaxLineNumber();
        while (currentElementStack.size() > stackSize) {
            Trace.CompoundStructuralElement element = 
                    (Trace.CompoundStructuralElement)currentElementStack.pop();
            element.setEndLine(line);
            analyzer.fireElementCreated(element);
        }
    }

    /** 
     * Pushes element to be used as currentElement. 
     * @param currentElement The element to push.
     * @param token Current position.
     */
    protected void pushCurrentElement(Trace.CompoundStructuralElement currentElement, Token token) {
        // The first push is the root trace thread from the constructor, which has no parent; its
        // token is null and is never read because the stack is empty.
        if (!currentElementStack.isEmpty()) {
            // Hidden messages before the start token go to the enclosing element before the new
            // one is attached.
            addHiddenTokens(token);
            addChild(currentElement);
        }
        currentElementStack.push(currentElement);
    }

    /** 
     * Pushes element to be used as currentElement. 
     * @param currentElement The element to push.
     */
    protected void pushCurrentElement(Trace.CompoundStructuralElement currentElement) {
        if (!currentElementStack.isEmpty()) {
            addChild(currentElement);
        }
        currentElementStack.push(currentElement);
    }

    /** 
     * Returns current element.
     *  @return Current element
     */
    protected Trace.CompoundStructuralElement currentElement() {
        return (Trace.CompoundStructuralElement)currentElementStack.peek();
    }

    /** 
     * Pops current element.
     * @param token Current position
     */
    protected void popCurrentElement(Token token) {
        // Hidden messages before the closing token belong inside the element, so they are added
        // before it is popped. No end line is set here; callers set it through setLine first.
        addHiddenTokens(token);
        Trace.CompoundStructuralElement elem = 
                (Trace.CompoundStructuralElement)currentElementStack.pop();
        analyzer.fireElementCreated(elem);
    }

    /** 
     * Adds child to current structural element. 
     * @param elem The child element to add.
     */
    protected void addChild(Trace.StructuralElement elem) {
        // Simple elements are reported as soon as they are attached; compound ones are reported
        // when popped in popCurrentElement or setState.
        addChildVisitor.addChild(currentElement(), elem);
        if (!(elem instanceof Trace.CompoundStructuralElement) && elem.getParent() != null) {
            analyzer.fireElementCreated(elem);
        }
    }

    /** The last hidden token which has already been added. */
    CommonHiddenStreamToken lastAddedHiddenToken = null;
    
    /** Token stream which splits hidden tokens. */
    protected TokenStreamHiddenTokenFilter filter;
    
    /** The trace analyzer. */
    protected TraceAnalyzer analyzer;

    /** The maximal line number in trace. */
    private int maxLineNumber;

    /** The last consumed token. */
    private Token lastConsumedToken;

    /**
     * Attaches the hidden message tokens that precede t to the current element. Several handlers
     * receive the same token (a transition end pops twice with it), so lastAddedHiddenToken keeps
     * one run of hidden tokens from being added twice.
     */
    protected void addHiddenTokens(Token t) {
        // getHiddenBefore gives the hidden token nearest to t; the loop below walks back to the
        // first one and then forward, so children are added in trace order.
        CommonHiddenStreamToken token = ((CommonHiddenStreamToken)t).getHiddenBefore();
        if (token != null && token != lastAddedHiddenToken) {
            lastAddedHiddenToken = token;
            // Taken from the hidden token nearest to t, before walking back; elements closed by
            // setState use this as their end line.
            maxLineNumber = token.getLine();
            while (token.getHiddenBefore() != null) {
                token = token.getHiddenBefore();
            }
            // Set by an exception message and kept for the rest of this run, so every later info
            // message in the run is folded into it.
            Trace.ExceptionMessage exceptionMessage = null;
            while (token != null) {
                switch (token.getType()) {
                    // info messages
                    case SYSTEM_INFO_MESSAGE:
                    case USER_INFO_MESSAGE:
                        TraceMessage traceMessage = (TraceMessage)token;
                        // Only info messages after an exception message in the same run are
                        // merged, and no InfoMessage child is created for them; earlier ones
                        // become children.
                        if (exceptionMessage != null) {
                            // append the message text to the preceding exception message
                            exceptionMessage.setInfo(exceptionMessage.getInfo() +
                                System.getProperty("line.separator") + traceMessage.getContents());
                            break;
                        }
                        addChild(createInfoMessage(traceMessage));
                        break;
                    // exception message
                    case EXCEPTION_MESSAGE:
                        exceptionMessage = createExceptionMessage((TraceMessage)token);
                        addChild(exceptionMessage);
                        // Interim exception messages stay in the tree but add no failure and leave
                        // the verdict alone.
                        if (!exceptionMessage.getInterim()) {
                            addFailure(exceptionMessage);
                        }
                        break;
                    // covered mark
                    case COVERED_MARK_MESSAGE:
                        TraceMessage message = (TraceMessage)token;
                        Trace.Message coverageInfo = new Trace.CoveredMark(
                            getProperty(message, "name"));
                        setLine(coverageInfo, message);
                        addChild(coverageInfo);
                        break;
                    // Unexpected XML events and unrecognized messages add no child; they only
                    // become structural failures carrying the token text.
                    case UNEXPECTED_XML_EVENT:
                        addStructuralFailure(token.getLine(), 
                            "Unexpected event from XML parser: " + token.getText(), null);
                        break;
                    case UNRECOGNIZED_MESSAGE:
                        addStructuralFailure(token.getLine(), 
                            "Unrecognized trace message type: " + token.getText(), null);
                        break;
                }
                token = token.getHiddenAfter();
            }
        }
    }

    /** Reports errors. */
    public void reportError(RecognitionException ex) {
        // Hidden messages before the offending token are still added, so trace output preceding a
        // syntax error is kept.
        Token token = null;
        if (ex instanceof MismatchedTokenException) {
            token = ((MismatchedTokenException)ex).token;
        } else if (ex instanceof NoViableAltException) {
            token = ((NoViableAltException)ex).token;
        }
        if (token != null) {
            addHiddenTokens(token);
            if (((TraceMessage)token).is_EOF_TOKEN()) {
                addStructuralFailure(token.getLine(), "Unexpected end of file", null);
                // An unexpected end of file aborts parsing; run() catches this and only drains the
                // rest of the stream.
                throw new ParserEOFException();
            }
        }
        // Any other recognition error, including one with no token, is recorded at the exception's
        // line.
        addStructuralFailure(ex.getLine(), "syntax error", ex);
    }

    /**
     * Creates the trace builder and filter token stream.
     * @param analyzer The trace analyzer.
     * @param traceThread The trace thread element.
     * @return Created instance.
     */
    public static TraceBuilder create(
        TraceAnalyzer analyzer, Trace.Thread traceThread) {
        // Hiding and handling must stay in step: a type hidden here but missing from the switch in
        // addHiddenTokens is skipped without trace, and a handled type not hidden here reaches the
        // grammar instead.
        TokenStreamHiddenTokenFilter filter = new TokenStreamHiddenTokenFilter(analyzer);
        // message tokens handled in addHiddenTokens
        filter.hide(SYSTEM_INFO_MESSAGE);
        filter.hide(USER_INFO_MESSAGE);
        filter.hide(EXCEPTION_MESSAGE);
        filter.hide(COVERED_MARK_MESSAGE);
        filter.hide(UNEXPECTED_XML_EVENT);
        filter.hide(UNRECOGNIZED_MESSAGE);
        return new TraceBuilder(analyzer, filter, traceThread);
    }
    
    /**
     * Create new TraceBuilder.
     * @param analyzer The trace analyzer.
     * @param filter The hidden token filter.
     * @param traceThread The trace thread element.
     */
    protected TraceBuilder(
        TraceAnalyzer analyzer, TokenStreamHiddenTokenFilter filter, Trace.Thread traceThread) {
        super(filter);
        this.filter = filter;
        this.analyzer = analyzer;
        // The thread must be pushed first, at index 0, before any grammar rule runs; getScenario
        // and popToScenario rely on that.
        pushCurrentElement(traceThread, null);
        this.traceThread = traceThread;
    }

    /** @return The maximal line number in trace. */
    public int getMaxLineNumber() {
        return maxLineNumber;
    }

    /** Consume and store current token. */
    public void consume() throws TokenStreamException {
        // Kept so run() can report the line where an uncaught exception happened.
        lastConsumedToken = LT(1);
        super.consume();
    }


    /** Performs error-resistant parsing. */
    public void run() {
        // After the first exception the grammar is not re-entered; the rest of the stream is only
        // drained to EOF. Any Throwable, including ParserEOFException and runtime errors from
        // handlers, becomes a structural failure at the last consumed token's line, or 0 before
        // any token.
        boolean recovery = false;
        while (true) {
            try {
                if (!recovery) {
                    thread();
                }
                consumeUntil(Token.EOF_TYPE);
                return;
            } catch (Throwable e) {
                recovery = true;
                addStructuralFailure(
                    lastConsumedToken != null ? lastConsumedToken.getLine() : 0,
                    "Exception occured: ", e);
            }
        }
    }

    /** 
     * Sets line for structural element based on appropriate trace message 
     * @param element The element to proccess.
     * @param message The trace message.
     */
    public void setLine(Trace.StructuralElement element, TraceMessage message) {
        int line = message.getLine();
        // Messages have one line; compound elements take an end line from end messages and a start
        // line otherwise.
        if (element instanceof Trace.Message) {
            ((Trace.Message)element).setLine(line);
        } else if (message.isEndMessage()) {
            ((Trace.CompoundStructuralElement)element).setEndLine(line);
        } else {
            ((Trace.CompoundStructuralElement)element).setStartLine(line);
        }
        // Here maxLineNumber never decreases.
        maxLineNumber = Math.max(maxLineNumber, line);
    }

    /** Sets line for current element based on appropriate trace message*/
    public void setLine(TraceMessage message) {
        setLine(currentElement(), message);
    }

    /**
     * Adds failure from exceptionMessage.
     * @param exceptionMessage The source exception message.
     */
    public void addFailure(Trace.ExceptionMessage exceptionMessage) {
        // The failure is tied to the innermost open element, whose verdict turns false.
        Trace.Failure failure = new Trace.Failure(exceptionMessage.getLine(), exceptionMessage);
        failure.setElement(currentElement());
        traceThread.getFailureList().add(failure);
        currentElement().setVerdict(false);
    }

    /**
     * Adds specified structural failure.
     * Updates maximal errors count per trace if it is required.
     * @param failure The failure to add.
     */
    public void addStructuralFailure(Trace.StructuralFailure failure, boolean force) {
        // Once the analyzer's limit is reached, unforced failures are dropped; forced ones are
        // kept and still counted.
        if (force || !analyzer.reachedMaxStructuralFailuresCount()) {
            traceThread.getStructuralFailureList().add(failure);
            analyzer.incrementCurrentStructuralFailuresCount();
        }
    }

    /**
     * Adds structural failure depending on parameters specified.
     * @param line The line for the failure.
     * @param message The message for the failure.
     * @param exception The cause of the failure.
     */
    public void addStructuralFailure(int line, String message, Throwable exception) {
        Trace.StructuralFailure failure = new Trace.StructuralFailure(line, message);
        failure.setException(exception);
        failure.setElement(currentElement());
        // The verdict is cleared even when the limit drops the failure itself.
        currentElement().setVerdict(false);
        addStructuralFailure(failure, false);
    }

    /** Converts different kinds of parameters (from trace log) to Trace.ValueKind. */
    private static Map valueKindMap = new HashMap();

    /** Converts different kinds of parameters (from trace log) to Trace.ValueScope. */
    private static Map valueScopeMap = new HashMap();

    /**
     * These patterns are matched as substrings of the info text in getKind.
     */
    private static final String POSTCONDITION_FAILED_PATTERN = "Postcondition failed";
    private static final String SERIALIZATION_FAILED_PATTERN = "Serialization failed";
    private static final String SCENARIO_FUNCTION_FAILED_PATTERN = "Scenario function failed";
    private static final String MEDIATOR_FAILED_PATTERN = "Mediator failed";
    private static final String PRECONDITION_FAILED_PATTERN = "Precondition failed";
    private static final String INCORRECT_SET_OF_INTERACTIONS_PATTERN =
        "Incorrect set of interactions";
    private static final String UNCONNECTED_GRAPH_PATTERN1 = "No back arc";
    private static final String UNCONNECTED_GRAPH_PATTERN2 =
        "Deterministic path to the incompletely tested states not found";
    private static final String NONDETERMINISTIC_GRAPH_PATTERN = "Nondeterministic behavior";
    private static final String SCENARIO_INITIALIZATION_FAILED_PATTERN =
        "Scenario initialization failed";
    private static final String INVALID_SCENARIO_PATTERN1 = 
      "is_stationary field should be initialized if deferred reactions are enabled";
    private static final String INVALID_SCENARIO_PATTERN2 =
      "save_model_state field should be initialized if deferred reactions are enabled";
    private static final String INVALID_SCENARIO_PATTERN3 =
        "restore_model_state field should be initialized if deferred reactions are enabled";
    private static final String NONDETERMINISTIC_MODEL_PATTERN = "Non-deterministic serialization";
    private static final String NONSTATIONARY_STATE_PATTERN =
      "Series has been finished in a nonstationary state";

    static {
        valueKindMap.put("state", Trace.ValueKind.GENSTATE);
        valueKindMap.put("scenario method", Trace.ValueKind.SCENARIO_METHOD);
        valueKindMap.put("iteration variable", Trace.ValueKind.ITERATION_VARIABLE);
        valueKindMap.put("argument", Trace.ValueKind.ARGUMENT);
        valueKindMap.put("argument out", Trace.ValueKind.ARGUMENT_OUT);
        valueKindMap.put("result", Trace.ValueKind.RESULT);
        valueKindMap.put("exception", Trace.ValueKind.EXCEPTION);
        valueKindMap.put("pre-value", Trace.ValueKind.PRE_VALUE);
        valueKindMap.put("post-value", Trace.ValueKind.POST_VALUE);
        valueKindMap.put("parameter", Trace.ValueKind.PARAMETER);
        valueKindMap.put("test engine property", Trace.ValueKind.TEST_ENGINE_PROPERTY);
        valueKindMap.put("channel", Trace.ValueKind.CHANNEL);
        valueKindMap.put("timestamp", Trace.ValueKind.TIMESTAMP);

        valueScopeMap.put("scenario_value", Trace.ValueScope.SCENARIO);
        valueScopeMap.put("model_value", Trace.ValueScope.MODEL);
        valueScopeMap.put("implementation_value", Trace.ValueScope.IMPL);
    }

    /**
     * Gets value kind.
     * @param kindStr Source kind.
     * @return Trace.ValueKind.
     */
    protected static Trace.ValueKind getValueKind(String kindStr) {
        // Null for a kind not in the table; processValue turns that into UNKNOWN.
        return (Trace.ValueKind)valueKindMap.get(kindStr);
    }

    /**
     * Gets value scope.
     * @param scopeStr Source scope.
     * @return Trace.ValueScope.
     */
    protected static Trace.ValueScope getValueScope(String scopeStr) {
        // Keyed by the message name, not an attribute; unlisted names give a null scope.
        return (Trace.ValueScope)valueScopeMap.get(scopeStr);
    }

    /**
     * Constructs value.
     * @param token The token to process.
     */
    protected void processValue(Token token) {
        addHiddenTokens(token);
        TraceMessage message = (TraceMessage)token;
        Trace.ValueKind kind = getValueKind(message.getProperty("kind"));
        if (kind == null) {
            // The bad kind is recorded, but the value is still added with kind UNKNOWN.
            addStructuralFailure(message.getLine(), "Bad value kind", null);
            kind = Trace.ValueKind.UNKNOWN;
        }
        // Text content wins; the value attribute is used only when the content is empty, e.g. an
        // empty message with value attribute 3 yields "3", and with neither it yields "".
        Trace.Value value = new Trace.Value(kind, message.getProperty("type"), 
                                                message.getProperty("name"),
                                                message.getContents().length() > 0 ? message.getContents() : message.getProperty("value", ""));
        setLine(value, message);
        value.setScope(getValueScope(message.getName()));
        addChild(value);
    }

    /**
     * Create intermediate and regular transition.
     * @param token The token to process.
     * @param identifierPropertyName The name of the identifier property.
     * @param isJump The flag for transition or jump.
     */
    protected void createTransition(Token token, String identifierPropertyName, boolean isJump) {
        TraceMessage message = (TraceMessage)token;
        String identifier = getProperty(message, identifierPropertyName);
        Trace.Transition transition = new Trace.Transition(identifier, isJump);
        // Jumps are named from their kind in angle brackets, e.g. kind "reset" gives "<reset>".
        if (isJump) {
            transition.setName("<" + identifier + ">");
        }
        // Pushed before setLine, because setLine(message) acts on the current element, which must
        // be the new transition.
        pushCurrentElement(transition, token);
        setLine(message);
    }
    
    /**
     * Find parent Transition structure.
     */
    protected Trace.Transition getTransition() {
        // Searches from the top, so the innermost transition wins; null when none is open.
        for (int i = currentElementStack.size() - 1; i >= 0; i--) {
          Object elem = currentElementStack.get(i); 
          if (elem instanceof Trace.Transition) {
            return (Trace.Transition)elem;
          }
        }
        return null;
    }

    /**
     * Create ModelCall.
     * @param token The token to process.
     */
    protected void createModelCall(Token token, String targetPropertyName) {
        TraceMessage message = (TraceMessage)token;
        Trace.ModelCall modelCall = new Trace.ModelCall(
            getProperty(message, targetPropertyName));
        modelCall.setStartLine(message.getLine());
        pushCurrentElement(modelCall, token);
    }

    /**
     * Get required property from trace message, add structural failure if 
     * no such property exists and returns the empty string.
     * @param message the trace message
     * @param name the property name
     */
    protected String getProperty(TraceMessage message, String name) {
        String value = message.getProperty(name);
        if (value == null) {
            // The NullPointerException is never thrown, only recorded as the cause carrying the
            // attribute name. Returning "" lets the caller finish building the element.
            addStructuralFailure(message.getLine(), "Missing attribute: " + name,
                new NullPointerException(name));
            value = "";
        }
        return value;
    }

    /**
     * Add coverage info to the tree.
     * @param token the current token
     */
    protected void addCoverageInfo(Token token) {
        addHiddenTokens(token);
        TraceMessage message = (TraceMessage)token;
        Trace.Message coverageInfo = null;
        if (message.getType() == BRANCH_MESSAGE) {
            coverageInfo = new Trace.CoveredBranch(getProperty(message, "name"));
        } else if (message.getType() == PRIME_FORMULA_MESSAGE) {
            int formulaId = 0;
            try {
                // Integer.parseInt also throws NumberFormatException for a missing id, so both
                // cases leave the id at 0.
                formulaId = Integer.parseInt(message.getProperty("id"));
            } catch (NumberFormatException e) {
                addStructuralFailure(message.getLine(), 
                    "Bad formula id", e);
            }
            // Boolean.valueOf yields false for a missing value or anything other than "true" in
            // any case.
            boolean formulaValue = (Boolean.valueOf(
                message.getProperty("value"))).booleanValue();
            coverageInfo = new Trace.CoveredFormula(formulaId, formulaValue);
        } else if (message.getType() == COVERAGE_ELEMENT_MESSAGE) {
            String structureId = message.getProperty("structure");
            String coverageId = message.getProperty("coverage");
            if (coverageId == null) {
                // Without a coverage attribute the coverage id equals the structure id.
                coverageId = structureId;
            }
            coverageInfo = new Trace.CoveredElement(structureId, coverageId, 
                getProperty(message, "id"));
        } else {
            addStructuralFailure(message.getLine(), 
                "Unknown coverage info type: " + message.getType(), null);
        }
        setLine(coverageInfo, message);
        addChild(coverageInfo);
    }

    /**
     * Pushes ImplementationCall into stack.
     * @param token the XML token to be processed
     */
    protected void createImplementationCall(Token token, String targetPropertyName) {
        Trace.ImplementationCall implementationCall = new Trace.ImplementationCall();
        pushCurrentElement(implementationCall, token);
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        implementationCall.getCallInfo().setTarget(getProperty(message, targetPropertyName));
    }
    
    /**
     * Kind of info.
     * @param info The value of info tag.
     * @return Kind of info.
     */
    public static String getKind(String info) {
        if (info == null) {
            return "Unknown Kind";
        }
        // First match wins, so order matters: info containing both "Postcondition failed" and
        // "Precondition failed" maps to Postcondition Failed. "Invariant Failed" and "Internal
        // Error" never come from here, only from the kind attribute or the internal flag.
        if (info.indexOf(POSTCONDITION_FAILED_PATTERN) != -1) {
            return "Postcondition Failed";
        }
        if (info.indexOf(SERIALIZATION_FAILED_PATTERN) != -1) {
            return "Serialization Failed";
        }
        if (info.indexOf(SCENARIO_FUNCTION_FAILED_PATTERN) != -1) {
            return "Scenario Function Failed";
        }
        if (info.indexOf(MEDIATOR_FAILED_PATTERN) != -1) {
            return "Mediator Failed";
        }
        if (info.indexOf(PRECONDITION_FAILED_PATTERN) != -1) {
            return "Precondition Failed";
        }
        if (info.indexOf(INCORRECT_SET_OF_INTERACTIONS_PATTERN) != -1) {
            return "Incorrect Set Of Interactions";
        }
        if (info.indexOf(UNCONNECTED_GRAPH_PATTERN1) != -1) {
            return "Unconnected Graph";
        }
        if (info.indexOf(UNCONNECTED_GRAPH_PATTERN2) != -1) {
            return "Unconnected Graph";
        }
        if (info.indexOf(NONDETERMINISTIC_GRAPH_PATTERN) != -1) {
            return "Nondeterministic Graph";
        }
        if (info.indexOf(SCENARIO_INITIALIZATION_FAILED_PATTERN) != -1) {
            return "Scenario Initialization Failed";
        }
        if (info.indexOf(INVALID_SCENARIO_PATTERN1) != -1) {
            return "Invalid Scenario";
        }
        if (info.indexOf(INVALID_SCENARIO_PATTERN2) != -1) {
            return "Invalid Scenario";
        }
        if (info.indexOf(INVALID_SCENARIO_PATTERN3) != -1) {
            return "Invalid Scenario";
        }
        if (info.indexOf(NONDETERMINISTIC_MODEL_PATTERN) != -1) {
            return "Nondeterministic Model";
        }
        if (info.indexOf(NONSTATIONARY_STATE_PATTERN) != -1) {
            return "Nonstationary State";
        }
        return "Unknown Kind";
    }

    /**
     * Maps the kind attribute to display names; the values match those getKind returns.
     */
    static private Map failureKindMap = new HashMap();
    
    static {
        failureKindMap.put("POSTCONDITION_FAILED", "Postcondition Failed");
        failureKindMap.put("SERIALIZATION_FAILED", "Serialization Failed");
        failureKindMap.put("SCENARIO_FUNCTION_FAILED", "Scenario Function Failed");
        failureKindMap.put("MEDIATOR_FAILED", "Mediator Failed");
        failureKindMap.put("PRECONDITION_FAILED", "Precondition Failed");
        failureKindMap.put("INVARIANT_FAILED", "Invariant Failed");
        failureKindMap.put("INCORRECT_SET_OF_INTERACTIONS", "Incorrect Set Of Interactions");
        failureKindMap.put("UNCONNECTED_GRAPH", "Unconnected Graph");
        failureKindMap.put("NONDETERMINISTIC_GRAPH", "Nondeterministic Graph");
        failureKindMap.put("SCENARIO_INITIALIZATION_FAILED", "Scenario Initialization Failed");
        failureKindMap.put("INVALID_SCENARIO", "Invalid Scenario");
        failureKindMap.put("NONDETERMINISTIC_MODEL", "Nondeterministic Model");
        failureKindMap.put("NONSTATIONARY_STATE", "Nonstationary State");
        failureKindMap.put("INTERNAL_ERROR", "Internal Error");
    }
    
    
    /**
     * Creates ExceptionMessage.
     * @param message the trace message
     */
    protected Trace.ExceptionMessage createExceptionMessage(TraceMessage message) {
        String kind = message.getProperty("kind");
        String info = getProperty(message, "info");
        boolean isInternal = (Boolean.valueOf(
            message.getProperty("internal", "false"))).booleanValue();
        String failureKind = null;
        if (kind != null) {
            // An unknown kind is reported and then treated as missing.
            failureKind = (String)failureKindMap.get(kind);
            if (failureKind == null) {
                addStructuralFailure(message.getLine(), "Unexpected kind attribute value:" + kind, null);
            }
        }
        // The internal flag overrides any kind attribute.
        if (isInternal) {
            failureKind = "Internal Error";
        }
        // Kind attribute is missing or unknown, so we must determine the kind by info attribute
        if (failureKind == null) {
            failureKind = getKind(info);
        }
        // The raw kind attribute, possibly null, is stored next to the resolved kind.
        Trace.ExceptionMessage res = new Trace.ExceptionMessage(kind,
                failureKind, info,
                message.getProperty("where"),
                message.getProperty("backtrace"), isInternal,
                Boolean.valueOf(message.getProperty("interim", "false")).booleanValue());
        res.setLine(message.getLine());
        res.setProperties(message.getProperties());
        return res;
    }

    /**
     * Transforms trace message to info message.
     * @param token The source trace message.
     * @return Info message.
     */
    protected Trace.InfoMessage createInfoMessage(TraceMessage token) {
        Trace.InfoMessageKind type;
        // addHiddenTokens only passes system and user info messages here; anything else throws
        // InternalError.
        switch (token.getType()) {
            case SYSTEM_INFO_MESSAGE:
                type = Trace.InfoMessageKind.SYSTEM;
                break;
            case USER_INFO_MESSAGE:
                type = Trace.InfoMessageKind.USER;
                break;
            default:
                throw new InternalError("Unexpected info message type: " + token.getType());
        }
        Trace.InfoMessage res = new Trace.InfoMessage(type, token.getContents());
        res.setLine(token.getLine());
        res.setProperties(token.getProperties());
        return res;
    }

    /** 
     * Adds property to environment properties.
     * @param token The token to process.
     */
    protected void process_ENVIRONMENT_PROPERTY(Token token) {
        addHiddenTokens(token);
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        getTraceThread().getEnvironmentProperties().put(
            getProperty(message, "name"),
            getProperty(message, "value"));
    }

    /** Sets trace mode.
     * @param token The token to process.
     */
    protected void process_TRACE_MODE(Token token) {
        // Null means the trace has no mode message, and mode 0 is used.
        if (token == null) {
            getTraceThread().setTraceMode(Trace.TraceMode.get(0));
            return;
        }
        addHiddenTokens(token);
        // Bits: scenario 1, model 2, implementation 4; e.g. scenario and implementation true give
        // 5.
        int traceMode = 0;
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        String scenarioAttr = message.getProperty("scenario");
        if (scenarioAttr != null &&
            (Boolean.valueOf(scenarioAttr)).booleanValue()) {
            traceMode |= 1;
        }
        String modelAttr = message.getProperty("model");
        if (modelAttr != null &&
            (Boolean.valueOf(modelAttr)).booleanValue()) {
            traceMode |= 2;
        }
        String implAttr = message.getProperty("implementation");
        if (implAttr != null &&
            (Boolean.valueOf(implAttr)).booleanValue()) {
            traceMode |= 4;
        }
        getTraceThread().setTraceMode(Trace.TraceMode.get(traceMode));
    }

    /** 
     * Creates scenario.
     * @param token The token to process.
     */
    protected void process_SCENARIO_START_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        String packageName = message.getProperty("package");
        String name = message.getProperty("name", "");
        // A qualified name with no package attribute is split at its last dot, e.g. "a.b.C" gives
        // package "a.b" and name "C"; without a dot the name stays whole.
        if (packageName == null || "".equals(packageName)) {
            int dotpos = name.lastIndexOf('.');
            if (dotpos != -1) {
                packageName = name.substring(0, dotpos);
                name = name.substring(dotpos + 1);
            } else {
                packageName = "~default package~";
            }
        }
        Trace.Scenario scenario = new Trace.Scenario(packageName, name,
                                                            message.getProperty("id", ""));
        // Pushed before setLine so the line goes to the scenario.
        pushCurrentElement(scenario, token);
        setLine(message);
        try {
            // Long.parseLong throws NumberFormatException for a missing time too, so that is
            // reported as well and the start time is left unset.
            scenario.setStartTime(new Date(Long.parseLong(message.getProperty("time"))));
        } catch (NumberFormatException e) {
            addStructuralFailure(token.getLine(), "time", e);
        }
    }

    /** 
     * Closes scenario and transition (if it was not interrupted by scenario_end_message).
     * @param token The token to process.
     */
    protected void process_SCENARIO_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        // A transition still open here had no end message; it and its state are closed on the line
        // before, and an "end" state is added for this message.
        if (currentElement() instanceof Trace.Transition) {
            int endLine = token.getLine() - 1;
            currentElement().setEndLine(endLine);
            popCurrentElement(token);
            currentElement().setEndLine(endLine);
            popCurrentElement(token);
            Trace.State state = new Trace.State("end");
            state.setValue("end");
            pushCurrentElement(state, token);
            setLine(message);
            // Makes the synthetic state start and end on the same line.
            state.setStartLine(state.getEndLine());
        }
        if (currentElement() instanceof Trace.State) {
            popCurrentElement(token);
        }
        // After the optional closes the scenario must be on top; the cast fails otherwise.
        Trace.Scenario scenario = (Trace.Scenario)currentElement();
        try {
            scenario.setEndTime(new Date(Long.parseLong(message.getProperty("time"))));
        } catch (NumberFormatException e) {
            addStructuralFailure(token.getLine(), "time", e);
        }
        setLine(message);
        popCurrentElement(token);
    }

    /** 
     * Process new state or close previous transition and creates state.
     * @param token The token to process.
     */
    protected void process_STATE_IDENTIFIER_MESSAGE(Token token) {
        // A new state implicitly ends an open transition and its state one line before this
        // message.
        if (currentElement() instanceof Trace.Transition) {
            int endLine = token.getLine() - 1;
            currentElement().setEndLine(endLine);
            popCurrentElement(token);
            currentElement().setEndLine(endLine);
            popCurrentElement(token);
        }
        TraceMessage message = (TraceMessage)token;
        Trace.State state = new Trace.State(getProperty(message, "id"));
        pushCurrentElement(state, token);
        setLine(message);
        // A state opens and ends on the same line; its end line moves later when its transition
        // ends.
        state.setEndLine(state.getStartLine());
    }

    /** 
     * Adds value to state.
     * @param token The token to process.
     */
    protected void process_SCENARIO_VALUE_MESSAGE(Token token) {
        processValue(token);
    }

    /** 
     * Creates transition structure.
     * @param token The token to process.
     */
    protected void process_TRANSITION_START_MESSAGE(Token token) {
        createTransition(token, "id", false);
    }

    /**
     * Finalizes transition structure.
     * @param token The token to process.
     */
    protected void process_TRANSITION_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        Trace.Transition transition = (Trace.Transition)currentElement();
        String certainAttr = message.getProperty("certain");
        if (certainAttr != null) {
            // An explicit certain attribute wins; without it a transition is certain only if it
            // made at least one model call.
            transition.setCertain((Boolean.valueOf(certainAttr)).booleanValue());
        } else {
            transition.setCertain(transition.sizeModelCallList() > 0);
        }
        setLine(message);
        // The enclosing state ends with its transition, so both get this line and both are popped.
        setLine((Trace.State)transition.getParent(), message);
        popCurrentElement(token);
        popCurrentElement(token);
    }

    /**
     * Creates intermediate transition structure.
     * @param token The XML token to be processed.
     */
    protected void process_JUMP_START_MESSAGE(Token token) {
        createTransition(token, "kind", true);
    }

    /**
     * Finalizes intermediate transition structure.
     * @param token The token to process.
     */
    protected void process_JUMP_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        Trace.Transition transition = (Trace.Transition)currentElement();
        setLine(message);
        setLine((Trace.State)transition.getParent(), message);
        popCurrentElement(token);
        popCurrentElement(token);
    }

    /**
     * Creates model operation by object.
     * @param token The token to process.
     */
    protected void process_MODEL_OBJECT_MESSAGE(Token token) {
        createModelCall(token, "id");
        ((Trace.ModelCall)currentElement()).getCallInfo().setTargetKind("object");
    }

    /**
     * Creates model operation by class.
     * @param token The token to process.
     */
    protected void process_MODEL_CLASS_MESSAGE(Token token) {
        createModelCall(token, "name");
        ((Trace.ModelCall)currentElement()).getCallInfo().setTargetKind("class");
    }

    /**
     * Creates operation structure.
     * @param token The token to process.
     */
    protected void process_MODEL_OPERATION_START_MESSAGE(Token token) {
        // A preceding model object or class message has already opened the call; otherwise one is
        // opened here, targeting the signature as a function.
        if (!(currentElement() instanceof Trace.ModelCall)) {
            createModelCall(token, "signature");
            ((Trace.ModelCall)currentElement()).getCallInfo().setTargetKind("function");
        }
        addHiddenTokens(token);
        Trace.ModelCall modelCall = (Trace.ModelCall)currentElement();
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        String refid = message.getProperty("refid");
        modelCall.setRefid(refid);
        modelCall.setKind(message.getProperty("kind"));
        modelCall.getCallInfo().setPackageName(message.getProperty("package"));
        modelCall.getCallInfo().setSignature(getProperty(message, "signature"));
        modelCall.setTestAgentId(message.getProperty("test_agent_id"));
        modelCall.setTestAgentEventId(message.getProperty("test_agent_event_id"));
        // Refids are unique within the innermost transition. A duplicate is always recorded,
        // forced past the limit, and the first call stays mapped; without an enclosing transition
        // the refid is not registered.
        if (refid != null) {
            Trace.Transition transition = getTransition();
            if (transition != null) {
                Map modelCallMap = transition.getModelCallMap();
                if (modelCallMap.containsKey(refid)) {
                    addStructuralFailure(new Trace.StructuralFailure(message.getLine(), 
                            "Model call with id '" + refid + "' already defined"), 
                            true
                    );
                } else {
                    modelCallMap.put(refid, modelCall);
                }
            }
        }
    }
    
    /**
     * Adds value to operation.
     * @param token The token to process.
     */
    protected void process_MODEL_VALUE_MESSAGE(Token token) {
        processValue(token);
    }

    /**
     * Completes operation.
     * @param token The token to process.
     */
    protected void process_MODEL_OPERATION_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        popCurrentElement(token);
    }

    /**
     * Creates oracle structure.
     * @param token The token to process.
     */
    protected void process_ORACLE_START_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        // A precondition left open by a previous oracle is closed first.
        if (currentElement() instanceof Trace.Precondition) {
            popCurrentElement(token);
        }
        String refid = message.getProperty("ref");
        String signature = getProperty(message, "signature");
        Trace.OracleCall oracle = new Trace.OracleCall(refid, message.getProperty("package"), signature);
        pushCurrentElement(oracle, token);
        Map coverageStructureMap = traceThread.getCoverageStructureMap();
        // Named structures are registered by process_COVERAGE_STRUCTURE_MESSAGE under their name
        // and looked up here by the oracle's qualified signature.
        if (coverageStructureMap.containsKey(oracle.getQualifiedSignature())) {
            oracle.setCoverageStructure( 
                (Coverage.CoverageStructure)coverageStructureMap.get(oracle.getQualifiedSignature()));
        }
        setLine(message);
        Trace.Precondition precondition = new Trace.Precondition();
        // The precondition becomes the oracle's child and stays current until PRECONDITION_END or
        // ORACLE_END.
        pushCurrentElement(precondition, token);
        if (refid != null && getTransition() != null) {
            // Resolves against calls registered by refid in process_MODEL_OPERATION_START_MESSAGE,
            // which registers none outside a transition; an unknown refid is recorded with force.
            Trace.ModelCall modelCall = (Trace.ModelCall)getTransition().getModelCallMap().get(refid);
            if (modelCall != null) {
                oracle.setModelCall(modelCall);
            } else {
                addStructuralFailure(new Trace.StructuralFailure(message.getLine(), 
                        "No model call with id '" + refid + "'"), 
                        true
                );
            }
        }
    }

    /**
     * Completes precondition structure.
     * @param token The token to process.
     */
    protected void process_PRECONDITION_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        Trace.Precondition precondition = (Trace.Precondition)currentElement();
        // A start line of 0 means none was set; the precondition then takes its end line as start.
        if (precondition.getStartLine() == 0) {
            precondition.setStartLine(precondition.getEndLine());
        }
        popCurrentElement(token);
    }

    /**
     * Completes oracle structure.
     * @param token The token to process.
     */
    protected void process_ORACLE_END_MESSAGE(Token token) {
        // Closing the precondition first leaves the oracle on top for the cast below.
        if (currentElement() instanceof Trace.Precondition) {
            // precondition was ended implicitly
            process_PRECONDITION_END_MESSAGE(token); 
        }
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        ((Trace.OracleCall)currentElement()).buildCoveredPostMarkedPath();
        popCurrentElement(token);
    }

    /**
     * Adds coverage structure to tree.
     * @param token The token to process.
     */
    protected void process_COVERAGE_STRUCTURE_MESSAGE(Token token) {

        addHiddenTokens(token);
        CoverageStructureMessage coverageMessage = (CoverageStructureMessage)token;
        Coverage.CoverageStructure coverageStructure = coverageMessage.getCoverageStructure();
        // Named structures are stored in the thread map by name, where a later oracle start finds
        // them by qualified signature.
        if (coverageStructure.getName() != null) {
            // this is named coverage structure
            setLine(currentElement(), coverageMessage);
            Map coverageStructureMap = getTraceThread().getCoverageStructureMap();
            coverageStructureMap.put(coverageStructure.getName(), coverageStructure);
        } else {
            // this is an unnamed coverage structure of the enclosing oracle
            Node parent = currentElement().getParent();
            // An unnamed structure is accepted only when the current element's parent is an
            // oracle, as it is inside a precondition; otherwise nothing is added, not even the
            // tree node.
            if (!(parent instanceof Trace.OracleCall)) {
                addStructuralFailure(
                    new Trace.StructuralFailure(coverageMessage.getLine(),
                        "unnamed coverage structure outside oracle/precondition"), false);
                return;
            }
            Trace.OracleCall oracle = (Trace.OracleCall)parent;
            setLine(oracle, coverageMessage);
            // Named after the oracle's qualified signature, the same key an oracle start uses for
            // lookup.
            coverageStructure.setName(oracle.getQualifiedSignature());
            oracle.setCoverageStructure(coverageStructure);
            // Failures found while reading the structure are pinned to the oracle and clear its
            // verdict.
            for (Iterator it = coverageMessage.getFailures().iterator(); it.hasNext();) {
                Trace.StructuralFailure failure = (Trace.StructuralFailure)it.next();
                failure.setElement(oracle);
                oracle.setVerdict(false);
                addStructuralFailure(failure, false);
            }
        }
        // Accepted structures, named or not, also get a node under the current element.
        Trace.CoverageStructure structureElement = new Trace.CoverageStructure(coverageStructure);
        structureElement.setLine(coverageMessage.getLine());
        addChild(structureElement);
    }

    /**
     * Handles branch coverage message.
     * @param token The token to process.
     */
    protected void process_BRANCH_MESSAGE(Token token) {
        addCoverageInfo(token);
    }

    /**
     * Handles atomic coverage message.
     * @param token The token to process.
     */
    protected void process_PRIME_FORMULA_MESSAGE(Token token) {
        addCoverageInfo(token);    
    }

    /**
     * Handles universal coverage message.
     * @param token The token to process.
     */
    protected void process_COVERAGE_ELEMENT_MESSAGE(Token token) {
        addCoverageInfo(token);
    }

    
    /**
     * Starts invariant structure.
     * @param token The token to process.
     */
    protected void process_INVARIANT_START_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        pushCurrentElement(new Trace.Invariant(getProperty(message, "signature")), token);
        setLine(message);
    }

    /**
     * Completes invariant structure.
     * @param token The token to process.
     */
    protected void process_INVARIANT_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        popCurrentElement(token);
    }

    /**
     * Starts serialization structure.
     * @param token The token to process.
     */
    protected void process_SERIALIZATION_START_MESSAGE(Token token) {
        pushCurrentElement(new Trace.SerializationBlock(), token);
        TraceMessage message = (TraceMessage)token;
        setLine(message);
    }

    /**
     * Completes serialization structure.
     * @param token The token to process.
     */
    protected void process_SERIALIZATION_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        popCurrentElement(token);
    }

    /**
     * Pushes Implementation call to the stack.
     * @param token The token to process.
     */
    protected void process_IMPLEMENTATION_OBJECT_MESSAGE(Token token) {
        createImplementationCall(token, "id");
        ((Trace.ImplementationCall)currentElement()).getCallInfo().setTargetKind("object");
    }
    
    /**
     * Pushes Implementation call to the stack.
     * @param token The token to process.
     */
    protected void process_IMPLEMENTATION_CLASS_MESSAGE(Token token) {
        createImplementationCall(token, "name");
        ((Trace.ImplementationCall)currentElement()).getCallInfo().setTargetKind("class");
    }

    /**
     * Update Implementation call parameters.
     * @param token The token to process.
     */
    protected void process_IMPLEMENTATION_OPERATION_START_MESSAGE(Token token) {
        // A preceding implementation object or class message has already opened the call;
        // otherwise one is opened here, targeting the signature as a function.
        addHiddenTokens(token);
        if (!(currentElement() instanceof Trace.ImplementationCall)) {
            createImplementationCall(token, "signature");
            ((Trace.ImplementationCall)currentElement()).getCallInfo().setTargetKind("function");
        }
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        Trace.ImplementationCall implementationCall = (Trace.ImplementationCall)currentElement();
        implementationCall.getCallInfo().setPackageName(message.getProperty("package"));
        implementationCall.getCallInfo().setSignature(getProperty(message, "signature"));
    }
    
    /**
     * Adds value to Implementation call.
     * @param token The token to process.
     */
    protected void process_IMPLEMENTATION_VALUE_MESSAGE(Token token) {
        processValue(token);
    }

    /**
     * Handles IMPLEMENTATION_WORKING_TIME message.
     * @param token  the XML token to be processed
     */
    protected void process_IMPLEMENTATION_WORKING_TIME_MESSAGE(Token token) {
        addHiddenTokens(token);
        TraceMessage message = (TraceMessage)token;
        Trace.ImplementationCall implementationCall = (Trace.ImplementationCall)currentElement();
        // Start and end are parsed separately, so a bad start still lets the end time be set.
        try {
            implementationCall.setStartTime(new Date(Long.parseLong(message.getProperty("start"))));
        } catch (NumberFormatException e) {
            addStructuralFailure(token.getLine(), "start", e);
        }
        try {
            implementationCall.setEndTime(new Date(Long.parseLong(message.getProperty("end"))));
        } catch (NumberFormatException e) {
            addStructuralFailure(token.getLine(), "end", e);
        }
    }

    /**
     * Completes operation structure.
     * @param token The token to process.
     */
    protected void process_IMPLEMENTATION_OPERATION_END_MESSAGE(Token token) {
        TraceMessage message = (TraceMessage)token;
        setLine(message);
        popCurrentElement(token);
    }
}
