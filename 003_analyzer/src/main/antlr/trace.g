header {
package com.galdafen.trace.analyzer;
}

/**
 * Grammar of the messages of one trace thread. TraceAnalyzer splits a trace into one token stream
 * per thread id and TraceBuilder, which extends this parser, builds the trace structure in the
 * hooks the actions call.
 *
 * A message is a token whose type comes from its element name: the literals of the tokens section
 * below are the element names (TraceMessage).
 *
 * Every rule with the default error handler saves the builder's depth with start() and drops it
 * with commit(). On a syntax error that handler calls reportError and recover, which rolls back to
 * the saved depth, closing what the rule opened; the enclosing rule goes on with the same message.
 * A message that fits nowhere in a scenario or in the thread is reported and skipped, and
 * everything open inside the scenario is closed. An unexpected end of file aborts parsing
 * (TraceBuilder.reportError).
 *
 * End messages the builder can do without are optional: the next state or the scenario end ends a
 * transition or jump, the oracle end or a nested oracle ends a precondition.
 */
class TraceParser extends Parser;

options {
    k = 1;
    classHeaderPrefix = "public abstract";
}

tokens {
    // the next six are hidden by TraceBuilder.create and handled with the next message in
    // TraceBuilder.addHiddenTokens, so they never reach the rules
    SYSTEM_INFO_MESSAGE = "system_info";
    USER_INFO_MESSAGE = "user_info_map";
    EXCEPTION_MESSAGE = "exception";
    COVERED_MARK_MESSAGE = "covered_mark";
    UNEXPECTED_XML_EVENT;
    UNRECOGNIZED_MESSAGE;
    TRACE_MODE = "trace_mode";
    ENVIRONMENT_PROPERTY = "property";
    SCENARIO_START_MESSAGE = "scenario_start";
    SCENARIO_END_MESSAGE = "scenario_end";
    STATE_IDENTIFIER_MESSAGE = "state_identifier";
    SCENARIO_VALUE_MESSAGE = "scenario_value";
    COVERAGE_ELEMENT_MESSAGE = "coverage_element";
    TRANSITION_START_MESSAGE = "transition_start";
    TRANSITION_END_MESSAGE = "transition_end";
    JUMP_START_MESSAGE = "jump_start";
    JUMP_END_MESSAGE = "jump_end";
    MODEL_OBJECT_MESSAGE = "model_object";
    MODEL_CLASS_MESSAGE = "model_class";
    MODEL_OPERATION_START_MESSAGE = "model_operation_start";
    MODEL_VALUE_MESSAGE = "model_value";
    MODEL_OPERATION_END_MESSAGE = "model_operation_end";
    ORACLE_START_MESSAGE = "oracle_start";
    PRECONDITION_END_MESSAGE = "precondition_end";
    ORACLE_END_MESSAGE = "oracle_end";
    BRANCH_MESSAGE = "branch";
    COVERAGE_STRUCTURE_MESSAGE = "coverage_structure";
    PRIME_FORMULA_MESSAGE = "prime_formula";
    INVARIANT_START_MESSAGE = "invariant_start";
    INVARIANT_END_MESSAGE = "invariant_end";
    SERIALIZATION_START_MESSAGE = "serialization_start";
    SERIALIZATION_END_MESSAGE = "serialization_end";
    IMPLEMENTATION_OBJECT_MESSAGE = "implementation_object";
    IMPLEMENTATION_CLASS_MESSAGE = "implementation_class";
    IMPLEMENTATION_OPERATION_START_MESSAGE = "implementation_operation_start";
    IMPLEMENTATION_VALUE_MESSAGE = "implementation_value";
    IMPLEMENTATION_WORKING_TIME_MESSAGE = "implementation_working_time";
    IMPLEMENTATION_OPERATION_END_MESSAGE = "implementation_operation_end";
    // the root element; TraceAnalyzer starts an instance on it and never passes it on
    BEGIN_OF_TRACE = "trace";
}

{
    protected abstract void start();

    protected abstract void commit();

    protected abstract void popToScenario();

    protected abstract void addHiddenTokens(Token token);

    protected abstract void process_TRACE_MODE(Token token);

    protected abstract void process_ENVIRONMENT_PROPERTY(Token token);

    protected abstract void process_SCENARIO_START_MESSAGE(Token token);

    protected abstract void process_SCENARIO_END_MESSAGE(Token token);

    protected abstract void process_STATE_IDENTIFIER_MESSAGE(Token token);

    protected abstract void process_SCENARIO_VALUE_MESSAGE(Token token);

    protected abstract void process_TRANSITION_START_MESSAGE(Token token);

    protected abstract void process_TRANSITION_END_MESSAGE(Token token);

    protected abstract void process_JUMP_START_MESSAGE(Token token);

    protected abstract void process_JUMP_END_MESSAGE(Token token);

    protected abstract void process_MODEL_OBJECT_MESSAGE(Token token);

    protected abstract void process_MODEL_CLASS_MESSAGE(Token token);

    protected abstract void process_MODEL_OPERATION_START_MESSAGE(Token token);

    protected abstract void process_MODEL_VALUE_MESSAGE(Token token);

    protected abstract void process_MODEL_OPERATION_END_MESSAGE(Token token);

    protected abstract void process_ORACLE_START_MESSAGE(Token token);

    protected abstract void process_PRECONDITION_END_MESSAGE(Token token);

    protected abstract void process_ORACLE_END_MESSAGE(Token token);

    protected abstract void process_COVERAGE_STRUCTURE_MESSAGE(Token token);

    protected abstract void process_BRANCH_MESSAGE(Token token);

    protected abstract void process_PRIME_FORMULA_MESSAGE(Token token);

    protected abstract void process_COVERAGE_ELEMENT_MESSAGE(Token token);

    protected abstract void process_INVARIANT_START_MESSAGE(Token token);

    protected abstract void process_INVARIANT_END_MESSAGE(Token token);

    protected abstract void process_SERIALIZATION_START_MESSAGE(Token token);

    protected abstract void process_SERIALIZATION_END_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_OBJECT_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_CLASS_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_OPERATION_START_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_VALUE_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_WORKING_TIME_MESSAGE(Token token);

    protected abstract void process_IMPLEMENTATION_OPERATION_END_MESSAGE(Token token);

    /**
     * Reports a message that fits nowhere where it stands; the caller has consumed it. The hidden
     * messages before it still go to the open element, then everything open inside the scenario
     * is closed.
     */
    private void unexpected(Token token) {
        reportError(new NoViableAltException(token, getFilename()));
        popToScenario();
    }
}

/**
 * Start rule: the trace mode, if any, comes first; without it mode 0 is set. Calls and oracles
 * belong in scenarios, where the builder finds the transition that maps model call ids.
 */
thread
    :   { start(); }
        ( options { greedy = true; } : mode:TRACE_MODE )?
        { process_TRACE_MODE(mode); }
        (   options { generateAmbigWarnings = false; }
        :   property:ENVIRONMENT_PROPERTY { process_ENVIRONMENT_PROPERTY(property); }
        |   scenario
        |   coverage
        |   other:. { unexpected(other); }
        )*
        end:EOF
        // the messages after the last one, e.g. a final exception, go to the thread
        { addHiddenTokens(end); }
        { commit(); }
    ;

/**
 * Elements before the first state get an implicit start state and initialize transition, after
 * a state without transition an implicit finalize transition (AddChildVisitor). A state that is
 * still open without transition is closed before the next state, which would go inside it.
 */
scenario
    { boolean open = false; }
    :   { start(); }
        start:SCENARIO_START_MESSAGE { process_SCENARIO_START_MESSAGE(start); }
        (   options { generateAmbigWarnings = false; }
        :   { if (open) popToScenario(); } open=state
        |   value:SCENARIO_VALUE_MESSAGE { process_SCENARIO_VALUE_MESSAGE(value); }
        |   action
        |   other:~( SCENARIO_START_MESSAGE | SCENARIO_END_MESSAGE ) { unexpected(other); }
        )*
        end:SCENARIO_END_MESSAGE { process_SCENARIO_END_MESSAGE(end); }
        { commit(); }
    ;

/** Returns whether the state stays open without transition. */
state returns [boolean open = true]
    :   { start(); }
        id:STATE_IDENTIFIER_MESSAGE { process_STATE_IDENTIFIER_MESSAGE(id); }
        (   options { greedy = true; }
        :   value:SCENARIO_VALUE_MESSAGE { process_SCENARIO_VALUE_MESSAGE(value); }
        )*
        ( options { greedy = true; } : transition { open = false; } | jump { open = false; } )?
        { commit(); }
    ;

/** Without an end message the next state or the scenario end ends the transition. */
transition
    :   { start(); }
        start:TRANSITION_START_MESSAGE { process_TRANSITION_START_MESSAGE(start); }
        (   options { greedy = true; }
        :   value:SCENARIO_VALUE_MESSAGE { process_SCENARIO_VALUE_MESSAGE(value); }
        |   action
        )*
        (   options { greedy = true; }
        :   end:TRANSITION_END_MESSAGE { process_TRANSITION_END_MESSAGE(end); }
        )?
        { commit(); }
    ;

jump
    :   { start(); }
        start:JUMP_START_MESSAGE { process_JUMP_START_MESSAGE(start); }
        (   options { greedy = true; }
        :   value:SCENARIO_VALUE_MESSAGE { process_SCENARIO_VALUE_MESSAGE(value); }
        |   action
        )*
        (   options { greedy = true; }
        :   end:JUMP_END_MESSAGE { process_JUMP_END_MESSAGE(end); }
        )?
        { commit(); }
    ;

/** Opens nothing itself, so an error is left to the enclosing rule. */
action
    options { defaultErrorHandler = false; }
    :   modelCall
    |   implementationCall
    |   invariant
    |   serialization
    |   coverage
    ;

coverage
    options { defaultErrorHandler = false; }
    :   formula:PRIME_FORMULA_MESSAGE { process_PRIME_FORMULA_MESSAGE(formula); }
    |   branch:BRANCH_MESSAGE { process_BRANCH_MESSAGE(branch); }
    |   element:COVERAGE_ELEMENT_MESSAGE { process_COVERAGE_ELEMENT_MESSAGE(element); }
    |   structure:COVERAGE_STRUCTURE_MESSAGE { process_COVERAGE_STRUCTURE_MESSAGE(structure); }
    ;

/**
 * The builder opens the call on the object or class message, or else on the operation start.
 * A call does not hold another call of its own kind directly. Oracles are in model calls, whose
 * call info takes the values an oracle reports.
 */
modelCall
    :   { start(); }
        (   object:MODEL_OBJECT_MESSAGE { process_MODEL_OBJECT_MESSAGE(object); }
        |   clazz:MODEL_CLASS_MESSAGE { process_MODEL_CLASS_MESSAGE(clazz); }
        )?
        start:MODEL_OPERATION_START_MESSAGE { process_MODEL_OPERATION_START_MESSAGE(start); }
        (   value:MODEL_VALUE_MESSAGE { process_MODEL_VALUE_MESSAGE(value); }
        |   implementationCall
        |   oracle
        |   invariant
        |   serialization
        |   coverage
        )*
        end:MODEL_OPERATION_END_MESSAGE { process_MODEL_OPERATION_END_MESSAGE(end); }
        { commit(); }
    ;

implementationCall
    :   { start(); }
        (   object:IMPLEMENTATION_OBJECT_MESSAGE { process_IMPLEMENTATION_OBJECT_MESSAGE(object); }
        |   clazz:IMPLEMENTATION_CLASS_MESSAGE { process_IMPLEMENTATION_CLASS_MESSAGE(clazz); }
        )?
        start:IMPLEMENTATION_OPERATION_START_MESSAGE
        { process_IMPLEMENTATION_OPERATION_START_MESSAGE(start); }
        (   value:IMPLEMENTATION_VALUE_MESSAGE { process_IMPLEMENTATION_VALUE_MESSAGE(value); }
        |   time:IMPLEMENTATION_WORKING_TIME_MESSAGE
            { process_IMPLEMENTATION_WORKING_TIME_MESSAGE(time); }
        |   modelCall
        |   invariant
        |   serialization
        |   coverage
        )*
        end:IMPLEMENTATION_OPERATION_END_MESSAGE
        { process_IMPLEMENTATION_OPERATION_END_MESSAGE(end); }
        { commit(); }
    ;

oracle
    :   { start(); }
        oracleBody
        { commit(); }
    ;

/**
 * The oracle start also opens the precondition, which holds only coverage. It ends with its end
 * message, with a nested oracle or with the oracle end. A nested oracle closes the precondition
 * of the enclosing one, below the depth a rule of its own would save, so its errors are left to
 * the outermost oracle rule.
 */
oracleBody
    options { defaultErrorHandler = false; }
    :   start:ORACLE_START_MESSAGE { process_ORACLE_START_MESSAGE(start); }
        (   formula:PRIME_FORMULA_MESSAGE { process_PRIME_FORMULA_MESSAGE(formula); }
        |   element:COVERAGE_ELEMENT_MESSAGE { process_COVERAGE_ELEMENT_MESSAGE(element); }
        |   structure:COVERAGE_STRUCTURE_MESSAGE { process_COVERAGE_STRUCTURE_MESSAGE(structure); }
        )*
        (   precondition:PRECONDITION_END_MESSAGE { process_PRECONDITION_END_MESSAGE(precondition); }
            ( oracleItem )*
        |   oracleBody ( oracleItem )*
        )?
        end:ORACLE_END_MESSAGE { process_ORACLE_END_MESSAGE(end); }
    ;

oracleItem
    options { defaultErrorHandler = false; }
    :   value:MODEL_VALUE_MESSAGE { process_MODEL_VALUE_MESSAGE(value); }
    |   implementationCall
    |   oracle
    |   invariant
    |   coverage
    ;

invariant
    :   { start(); }
        start:INVARIANT_START_MESSAGE { process_INVARIANT_START_MESSAGE(start); }
        ( action )*
        end:INVARIANT_END_MESSAGE { process_INVARIANT_END_MESSAGE(end); }
        { commit(); }
    ;

serialization
    :   { start(); }
        start:SERIALIZATION_START_MESSAGE { process_SERIALIZATION_START_MESSAGE(start); }
        ( action )*
        end:SERIALIZATION_END_MESSAGE { process_SERIALIZATION_END_MESSAGE(end); }
        { commit(); }
    ;
