package com.galdafen.trace.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.trace.structure.Trace;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Building rules and error paths, each on a small trace whose messages form one thread
 * (no trace attribute), one message a line.
 */
public class TraceBuilderTest {

    /**
     * Traces built by the current test, held as raw Trace objects for releaseTraces.
     */
    private final List traces = new ArrayList();

    @After
    public void releaseTraces() throws Exception {
        // Releases each collected trace through TraceManager so its cache does not outlive the
        // test.
        for (Iterator i = traces.iterator(); i.hasNext();) {
            TraceManager.releaseTrace((Trace)i.next());
        }
    }

    private Trace.Thread analyze(TraceAnalyzer analyzer, String document) throws Exception {
        // The trace is recorded in finally so it is released even when analyze throws; getTrace
        // may then be null, hence the check.
        try {
            analyzer.analyze(new ByteArrayInputStream(document.getBytes("UTF-8")), "test");
        } finally {
            if (analyzer.getTrace() != null) {
                traces.add(analyzer.getTrace());
            }
        }
        // Messages without a trace attribute all land in the first thread of instance 0.
        return (Trace.Thread)analyzer.getTrace().getInstances(0).getThreadList().get(0);
    }

    private Trace.Thread analyze(String[] messages) throws Exception {
        StringBuffer document = new StringBuffer("<trace version=\"2.3\">");
        for (int i = 0; i < messages.length; ++i) {
            document.append('\n').append(messages[i]);
        }
        return analyze(new TraceAnalyzer(), document.append("\n</trace>").toString());
    }

    /** The tree below element, e.g. "State s0(Transition push(ModelCall))". */
    private static String shape(Trace.CompoundStructuralElement element) {
        // Walks the children depth first, writing each as its simple class name, plus the
        // identifier for a state or the name for a transition.
        StringBuffer shape = new StringBuffer();
        for (Iterator i = element.getChildren().iterator(); i.hasNext();) {
            Object child = i.next();
            // Keeps the text after the last '$' of the binary name, so a nested class such as
            // Trace$State prints as State.
            shape.append(child.getClass().getName().replaceAll(".*\\$", ""));
            if (child instanceof Trace.State) {
                shape.append(' ').append(((Trace.State)child).getIdentifier());
            } else if (child instanceof Trace.Transition) {
                shape.append(' ').append(((Trace.Transition)child).getName());
            }
            // Parentheses appear only around a compound element that has children, so an empty
            // Scenario prints bare.
            if (child instanceof Trace.CompoundStructuralElement
                    && !((Trace.CompoundStructuralElement)child).getChildren().isEmpty()) {
                shape.append('(').append(shape((Trace.CompoundStructuralElement)child)).append(')');
            }
            // A space separates siblings, and none follows the last.
            shape.append(i.hasNext() ? " " : "");
        }
        return shape.toString();
    }

    /** The thread's structural failures as "line message" lines. */
    private static String structuralFailures(Trace.Thread thread) {
        StringBuffer failures = new StringBuffer();
        // One "line message" line per failure, each ending in a newline, in list order.
        for (Iterator i = thread.getStructuralFailureList().iterator(); i.hasNext();) {
            Trace.StructuralFailure failure = (Trace.StructuralFailure)i.next();
            failures.append(failure.getLine()).append(' ').append(failure.getMessage()).append('\n');
        }
        return failures.toString();
    }

    @Test
    public void buildsStatesTransitionsAndJumpsWithImplicitOnes() throws Exception {
        // Messages before the first state_identifier go into an implicit start state with an
        // initialize transition, and those after the last state into a finalize transition and an
        // implicit end state. A transition takes its name from the scenario method value, and a
        // jump from its kind. A state followed at once by another state stays bare.
        Trace.Thread thread = analyze(new String[] {
            "<trace_mode scenario='true' implementation='true'/>",
            "<property name='os' value='linux'/>",
            "<scenario_start name='a.b.S' time='0'/>",
            "<model_operation_start signature='init()'/>",
            "<model_operation_end/>",
            "<state_identifier id='s0'/>",
            "<scenario_value kind='state' type='int' name='size'>0</scenario_value>",
            "<transition_start id='t1'/>",
            "<scenario_value kind='scenario method' name='m'>push</scenario_value>",
            "<transition_end/>",
            "<state_identifier id='s1'/>",
            "<jump_start kind='reset'/>",
            "<jump_end/>",
            "<state_identifier id='bare'/>",
            "<state_identifier id='s2'/>",
            "<transition_start id='t2'/>",
            "<state_identifier id='s3'/>",
            "<model_operation_start signature='done()'/>",
            "<model_operation_end/>",
            "<scenario_end time='0'/>",
        });
        assertEquals("", structuralFailures(thread));
        assertEquals("Scenario(State start(Transition initialize(ModelCall)) State s0(Transition push)"
            + " State s1(Transition <reset>) State bare State s2(Transition t2)"
            + " State s3(Transition finalize(ModelCall)) State end)", shape(thread));
        assertSame(Trace.TraceMode.get(5), thread.getTraceMode());
        assertEquals("linux", thread.getEnvironmentProperties().getProperty("os"));
        Trace.Scenario scenario = thread.getScenarioList(0);
        // The scenario name a.b.S is split at its last dot into package a.b and name S.
        assertEquals("a.b", scenario.getPackageName());
        assertEquals("S", scenario.getName());
        Trace.State s0 = (Trace.State)scenario.getChildren(1);
        // Type and value come from the scenario_value of kind 'state' that follows s0.
        assertEquals("int", s0.getType());
        assertEquals("0", s0.getValue());
        assertEquals(9, ((Trace.Transition)s0.getChildren(0)).getStartLine());
        assertEquals(11, ((Trace.Transition)s0.getChildren(0)).getEndLine());
        // an open transition ends on the line before the state that ends it
        Trace.State s2 = (Trace.State)scenario.getChildren(4);
        assertEquals(16, s2.getStartLine());
        assertEquals(17, ((Trace.Transition)s2.getChildren(0)).getEndLine());
    }

    @Test
    public void buildsCallsOraclesCoverageAndFailures() throws Exception {
        // model_class sets the call's target kind, and refid with ref ties the oracle to its call.
        // precondition_end closes the precondition holding the coverage structure and the prime
        // formula. The second oracle never gets a precondition_end, so its exception stays inside
        // the precondition.
        Trace.Thread thread = analyze(new String[] {
            "<scenario_start name='S' time='0'/>",
            "<state_identifier id='s0'/>",
            "<transition_start id='t'/>",
            "<model_class name='Queue'/>",
            "<model_operation_start signature='push(int)' refid='c1'/>",
            "<model_value kind='argument' type='int' name='x'>5</model_value>",
            "<oracle_start ref='c1' signature='push(int)'/>",
            "<coverage_structure><formulae><formula id='0'>x &gt; 0</formula></formulae>"
                + "<branches><branch id='0'>b</branch></branches></coverage_structure>",
            "<prime_formula id='0' value='true'/>",
            "<precondition_end/>",
            "<invariant_start signature='inv()'/>",
            "<invariant_end/>",
            "<implementation_operation_start signature='push(int)'/>",
            "<implementation_value kind='result' type='int' name='r'>1</implementation_value>",
            "<implementation_working_time start='1' end='2'/>",
            "<implementation_operation_end/>",
            "<branch name='b'/>",
            "<model_value kind='result' type='int' name='r'>1</model_value>",
            "<exception info='Postcondition failed'/>",
            "<system_info>details</system_info>",
            "<oracle_end/>",
            "<model_operation_end/>",
            "<serialization_start/>",
            "<model_operation_start signature='pop()'/>",
            "<oracle_start signature='pop()'/>",
            "<exception kind='PRECONDITION_FAILED' info='empty'/>",
            "<oracle_end/>",
            "<model_operation_end/>",
            "<serialization_end/>",
            "<transition_end/>",
            "<user_info_map><property name='k' value='v'/></user_info_map>",
            "<scenario_end time='0'/>",
        });
        assertEquals("", structuralFailures(thread));
        // The result model_value, though written inside the oracle, becomes a child of the call
        // after the OracleCall; the user_info_map becomes an InfoMessage beside the state in the
        // scenario.
        assertEquals("Scenario(State s0(Transition t(ModelCall(Value OracleCall(Precondition("
            + "CoverageStructure CoveredFormula) Invariant ImplementationCall CoveredBranch"
            + " ExceptionMessage) Value) SerializationBlock(ModelCall(OracleCall(Precondition("
            + "ExceptionMessage)))))) InfoMessage)", shape(thread));
        Trace.Transition transition =
            (Trace.Transition)((Trace.State)thread.getScenarioList(0).getChildren(0)).getChildren(0);
        assertTrue(transition.isCertain());
        Trace.ModelCall call = (Trace.ModelCall)transition.getChildren(0);
        assertEquals("class", call.getCallInfo().getTargetKind());
        // The argument 5 is parameter 0 of the call info, and the result 1 its return value; the
        // implementation call keeps a return value of its own.
        assertEquals("5", call.getCallInfo().getParameterList(0).getValue());
        assertEquals("1", call.getCallInfo().getReturnValue().getValue());
        Trace.OracleCall oracle = (Trace.OracleCall)call.getChildren(1);
        assertSame(call, oracle.getModelCall());
        // prime_formula id 0 with value true sets slot 0 of the formula values.
        assertTrue(oracle.getFormulaValues()[0]);
        assertEquals("b", oracle.getCoveredBranch());
        Trace.ImplementationCall implementation = (Trace.ImplementationCall)oracle.getChildren(2);
        // The end time is the end attribute of implementation_working_time.
        assertEquals(2, implementation.getEndTime().getTime());
        assertEquals("1", implementation.getCallInfo().getReturnValue().getValue());
        // the info message after the exception is folded into it
        assertEquals(2, thread.getFailureList().size());
        Trace.Failure failure = (Trace.Failure)thread.getFailureList().get(0);
        assertSame(oracle, failure.getElement());
        // The first exception has no kind attribute, yet its kind matches its info text; the
        // second gets its kind from PRECONDITION_FAILED.
        assertEquals("Postcondition Failed", failure.getException().getFailureKind());
        assertEquals("Postcondition failed" + System.getProperty("line.separator") + "details",
            failure.getException().getInfo());
        assertEquals("Precondition Failed",
            ((Trace.Failure)thread.getFailureList().get(1)).getException().getFailureKind());
        // The failure inside the call's oracle leaves the call with a false verdict.
        assertFalse(call.getVerdict());
    }

    @Test
    public void keepsFailuresBetweenAnImplementationTargetAndItsOperation() throws Exception {
        // The exception comes after implementation_object but before
        // implementation_operation_start, and is still kept inside that implementation call and
        // counted once.
        Trace.Thread thread = analyze(new String[] {
            "<scenario_start name='S' time='0'/>",
            "<state_identifier id='s0'/>",
            "<transition_start id='t'/>",
            "<implementation_object id='q'/>",
            "<exception info='Precondition failed'/>",
            "<implementation_operation_start signature='push(int)'/>",
            "<implementation_operation_end/>",
            "<transition_end/>",
            "<scenario_end time='0'/>",
        });
        assertEquals("Scenario(State s0(Transition t(ImplementationCall(ExceptionMessage))))",
            shape(thread));
        assertEquals(1, thread.getFailureList().size());
    }

    @Test
    public void reportsBadAttributesAndBuildsOn() throws Exception {
        Trace.Thread thread = analyze(new String[] {
            "<scenario_start name='S' time='0'/>",
            "<state_identifier/>",
            "<transition_start id='t'/>",
            "<model_operation_start signature='f()' refid='c'/>",
            "<model_value kind='strange' name='x'>1</model_value>",
            "<model_operation_end/>",
            "<model_operation_start signature='g()' refid='c'/>",
            "<exception kind='STRANGE' info='Mediator failed'/>",
            "<model_operation_end/>",
            "<transition_end/>",
            "<scenario_end time='0'/>",
        });
        assertEquals("3 Missing attribute: id\n6 Bad value kind\n8 Model call with id 'c' already defined\n"
            + "9 Unexpected kind attribute value:STRANGE\n", structuralFailures(thread));
        // The state without an id prints with an empty identifier, and both the value of bad kind
        // and the duplicate call are still built.
        assertEquals("Scenario(State (Transition t(ModelCall(Value) ModelCall(ExceptionMessage))))",
            shape(thread));
        // The unknown kind still yields a failure whose kind matches the info text.
        assertEquals("Mediator Failed",
            ((Trace.Failure)thread.getFailureList().get(0)).getException().getFailureKind());
    }

    @Test
    public void skipsUnexpectedMessagesAndClosesUnfinishedElements() throws Exception {
        Trace.Thread thread = analyze(new String[] {
            "<scenario_start name='S' time='0'/>",
            "<state_identifier id='s0'/>",
            "<transition_start id='t'/>",
            "<model_operation_start signature='f()'/>",
            "<state_identifier id='s1'/>",
            "<transition_start id='u'/>",
            "<oracle_end/>",
            "<model_operation_start signature='g()'/>",
            "<model_operation_end/>",
            "<unknown/>",
            "<scenario_end time='0'/>",
            "<scenario_start name='S2' time='0'/>",
            "<scenario_end time='0'/>",
        });
        assertEquals("6 syntax error\n8 syntax error\n11 Unrecognized trace message type: unknown\n",
            structuralFailures(thread));
        // a missing end closes the call at the last line seen; after an unexpected message the
        // scenario goes on with nothing open
        assertEquals("Scenario(State s0(Transition t(ModelCall)) State s1(Transition u)"
            + " State start(Transition initialize(ModelCall)) State end) Scenario", shape(thread));
        Trace.ModelCall call = (Trace.ModelCall)((Trace.CompoundStructuralElement)((Trace.State)
            thread.getScenarioList(0).getChildren(0)).getChildren(0)).getChildren(0);
        assertEquals(5, call.getEndLine());
    }

    @Test
    public void stopsAtTheStructuralFailureLimit() throws Exception {
        TraceAnalyzer analyzer = new TraceAnalyzer();
        analyzer.setMaxStructuralFailuresCount(2);
        StringBuffer document = new StringBuffer("<trace version='2.3'><scenario_start name='S' time='0'/>");
        for (int i = 0; i < 10; ++i) {
            document.append("\n<state_identifier/>");
        }
        Trace.Thread thread = analyze(analyzer, document.append("</trace>").toString());
        assertEquals("2 Missing attribute: id\n3 Missing attribute: id\n"
            + "0 maximum number of structural failures exceeded\n", structuralFailures(thread));
    }

    @Test
    public void endsTruncatedOrMalformedTracesWithStructuralFailures() throws Exception {
        Trace.Thread truncated = analyze(new TraceAnalyzer(),
            "<trace version='2.3'>\n<scenario_start name='S' time='0'/>\n<state_identifier id='s0'/>\n<transi");
        assertEquals("4 Unexpected end of file\n3 Exception occured: \n", structuralFailures(truncated));
        assertEquals("Scenario(State s0)", shape(truncated));

        Trace.Thread malformed = analyze(new TraceAnalyzer(),
            "<trace version='2.3'>\n<scenario_start name='S' time='0'/>\n<state_identifier id='s0'></wrong>");
        assertTrue(structuralFailures(malformed).startsWith("3 "));
        assertTrue(structuralFailures(malformed).indexOf("wrong") > 0);

        // Text that is not XML at all fails the whole analysis with TraceAnalyzerException instead
        // of adding a structural failure.
        try {
            analyze(new TraceAnalyzer(), "no trace");
            fail();
        } catch (TraceAnalyzerException expected) {
        }
    }
}
