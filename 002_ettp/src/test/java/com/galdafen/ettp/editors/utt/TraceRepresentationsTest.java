/*
 * Loads TRACE once in load and then checks the models that the five registered listeners built
 * from it. The analyzer runs on its own thread, forwarding each event to the loader's fire
 * methods, while this thread pumps the display until that thread ends. Any throwable from the
 * analyzer thread is rethrown here so the whole class fails. The tests share this static state and
 * only read it. Line numbers passed to the FSM, MSC and structure models count TRACE's lines from
 * 1, while the XML page's getLine takes the index into TRACE.split("\n").
 */
package com.galdafen.ettp.editors.utt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdafen.ettp.editors.utt.fsm.FSMEditPartFactory;
import com.galdafen.ettp.editors.utt.fsm.FSMTraceRepresentation;
import com.galdafen.ettp.editors.utt.fsm.Graph;
import com.galdafen.ettp.editors.utt.fsm.SimpleGraphLayout;
import com.galdafen.ettp.editors.utt.msc.Axis;
import com.galdafen.ettp.editors.utt.msc.MSCTraceRepresentation;
import com.galdafen.ettp.editors.utt.msc.MessageEvent;
import com.galdafen.ettp.editors.utt.outline.TraceOutline;
import com.galdafen.ettp.editors.utt.structure.StructureViewer;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceAnalyzerEventListener;
import com.galdafen.trace.structure.Trace;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages' models as TraceLoader's listeners build them from a trace the analyzer reads. The
 * load job needs the workbench (content types, jobs), so its wiring is repeated here: the
 * analyzer's events go out through TraceLoader's fire methods on a background thread, the trace's
 * bytes as one sourceDataRead (a zipped trace's way, into a temporary file), while this thread
 * runs the display as the workbench does.
 */
public class TraceRepresentationsTest {

	/**
	 * One trace line a line: "Queue" fails in its second transition; "Load" has no times and calls
	 * the implementation with no model call.
	 */
	private static final String TRACE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><trace version=\"2.3\">\n"
			+ "<scenario_start trace=\"main\" package=\"p\" name=\"Queue\" id=\"1\" time=\"1700000000000\"/>\n"
			+ "<state_identifier trace=\"main\" id=\"0\"/>\n"
			+ "<scenario_value trace=\"main\" kind=\"state\" type=\"int\" name=\"size\">0</scenario_value>\n"
			+ "<transition_start trace=\"main\" id=\"1\"/>\n"
			+ "<scenario_value trace=\"main\" kind=\"scenario method\" name=\"method\">push</scenario_value>\n"
			+ "<model_operation_start trace=\"main\" package=\"p\" signature=\"push(int)\" refid=\"c1\"/>\n"
			+ "<model_value trace=\"main\" kind=\"argument\" type=\"int\" name=\"item\">5</model_value>\n"
			+ "<oracle_start trace=\"main\" ref=\"c1\" package=\"p\" signature=\"push(int)\"/>\n"
			+ "<precondition_end trace=\"main\"/>\n"
			+ "<oracle_end trace=\"main\"/>\n"
			+ "<model_operation_end trace=\"main\"/>\n"
			+ "<transition_end trace=\"main\"/>\n"
			+ "<state_identifier trace=\"main\" id=\"1\"/>\n"
			+ "<scenario_value trace=\"main\" kind=\"state\" type=\"int\" name=\"size\">1</scenario_value>\n"
			+ "<transition_start trace=\"main\" id=\"2\"/>\n"
			+ "<scenario_value trace=\"main\" kind=\"scenario method\" name=\"method\">pop</scenario_value>\n"
			+ "<model_operation_start trace=\"main\" package=\"p\" signature=\"pop()\" refid=\"c2\"/>\n"
			+ "<oracle_start trace=\"main\" ref=\"c2\" package=\"p\" signature=\"pop()\"/>\n"
			+ "<precondition_end trace=\"main\"/>\n"
			+ "<exception trace=\"main\" kind=\"POSTCONDITION_FAILED\" info=\"pop failed\"/>\n"
			+ "<oracle_end trace=\"main\"/>\n"
			+ "<model_operation_end trace=\"main\"/>\n"
			+ "<transition_end trace=\"main\"/>\n"
			+ "<state_identifier trace=\"main\" id=\"0\"/>\n"
			+ "<scenario_end trace=\"main\" time=\"1700000000400\"/>\n"
			+ "<scenario_start trace=\"worker\" name=\"Load\" id=\"2\"/>\n"
			+ "<state_identifier trace=\"worker\" id=\"idle\"/>\n"
			+ "<transition_start trace=\"worker\" id=\"1\"/>\n"
			+ "<implementation_operation_start trace=\"worker\" package=\"p\" signature=\"load()\"/>\n"
			+ "<implementation_operation_end trace=\"worker\"/>\n"
			+ "<transition_end trace=\"worker\"/>\n"
			+ "<scenario_end trace=\"worker\"/>\n"
			+ "</trace>";

	/**
	 * The static fields hold what load builds and every test reads.
	 */
	private static Display display;
	private static Shell shell;
	private static GaldafenTraceViewer viewer;
	private static Trace trace;
	/**
	 * fsm, xml and searchIndex are made at class initialisation, while msc and structure need the
	 * viewer created in load.
	 */
	private static FSMTraceRepresentation fsm = new FSMTraceRepresentation();
	private static XMLTraceRepresentation xml = new XMLTraceRepresentation();
	private static MSCTraceRepresentation msc;
	private static StructureViewer structure;
	private static SearchIndex searchIndex = new SearchIndex();

	@BeforeClass
	public static void load() throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		viewer = new GaldafenTraceViewer();
		msc = new MSCTraceRepresentation(viewer);
		structure = new StructureViewer(viewer);
		// The structure tree widget is created on the shell before any loader event fires.
		structure.getTree(shell);
		xml.init(null);

		// Listeners are added before the analyzer thread starts, so each one receives every event
		// from loading start to finish.
		final TraceLoader loader = new TraceLoader(new NamedInput(), "inline", viewer);
		loader.addTraceLoaderListener(fsm);
		loader.addTraceLoaderListener(xml);
		loader.addTraceLoaderListener(msc);
		loader.addTraceLoaderListener(structure);
		loader.addTraceLoaderListener(searchIndex);

		// The failure is passed through a one-element array because the anonymous thread can only
		// capture final locals.
		final Throwable[] failure = new Throwable[1];
		java.lang.Thread job = new java.lang.Thread() {
			public void run() {
				try {
					TraceAnalyzer analyzer = new TraceAnalyzer();
					analyzer.addEventListener(new TraceAnalyzerEventListener() {
						public void traceAnalysisStarted(Trace trace) {
							loader.fireLoadingStarted(trace);
							// The whole trace is sent as one byte array right after loading
							// starts, before any element is created.
							loader.fireSourceDataRead(trace, TRACE.getBytes());
						}

						public void elementCreated(Trace.StructuralElement el) {
							// The loader's own trace is passed instead of anything taken from the
							// event.
							loader.fireElementCreated(loader.getTrace(), el);
						}

						public void traceAnalysisFinished(Trace trace) {
							loader.fireLoadingFinished(trace);
						}
					});
					analyzer.analyze(new ByteArrayInputStream(TRACE.getBytes()), "inline");
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		job.start();
		// The display is pumped while the analyzer thread is alive, with a 2 ms sleep when no
		// event is waiting, so work posted to the display runs on this thread without a busy spin.
		while (job.isAlive()) {
			if (!display.readAndDispatch()) {
				java.lang.Thread.sleep(2);
			}
		}
		// A failure on the analyzer thread is raised here as an AssertionError, failing the class
		// setup.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		trace = loader.getTrace();
	}

	@AfterClass
	public static void close() {
		// The XML page is finished and the shell is disposed once, after all tests have run.
		xml.finish();
		shell.dispose();
	}

	private static Trace.Thread thread(int index) {
		// The threads of the trace's first instance in list order; index 0 is main and index 1 is
		// worker.
		return (Trace.Thread) trace.getInstances(0).getThreadList().get(index);
	}

	@Test
	public void fsmHasOneGraphPerScenarioWithItsStatesAndTransitions() {
		Graph queue = fsm.getScenarioFSM(2);
		assertEquals(2, fsm.getStates(queue).length);
		FSMTraceRepresentation.StateDescriptor zero = (FSMTraceRepresentation.StateDescriptor) fsm.getElementDescriptor(3);
		assertSame(zero, fsm.getElementDescriptor(25));
		FSMTraceRepresentation.TransitionDescriptor push =
				(FSMTraceRepresentation.TransitionDescriptor) fsm.getOutgoingTransitions(queue, zero)[0];
		assertEquals("1", push.getTargetStateDescriptor().getId());
		assertTrue(push.getVerdict(5));
		assertFalse(((FSMTraceRepresentation.ElementDescriptor) fsm.getElementDescriptor(16)).getVerdict(16));

		assertEquals(1, fsm.getStates(fsm.getScenarioFSM(27)).length);
	}

	@Test
	public void layoutPlacesStatesDiagonallyWithOneBendpointATransition() {
		Graph queue = fsm.getScenarioFSM(2);
		SimpleGraphLayout layout = new SimpleGraphLayout(queue, new FSMEditPartFactory());
		// Before layout() runs, the bounds are an empty rectangle.
		assertEquals(new Rectangle(), layout.getBounds());
		layout.layout();

		Object[] states = fsm.getStates(queue);
		// The two states are ordered left to right, so states[0] is the upper-left one whatever
		// order getStates returns.
		if (layout.getNodeBounds(states[0]).x > layout.getNodeBounds(states[1]).x) {
			Collections.reverse(Arrays.asList(states));
		}
		Rectangle upper = layout.getNodeBounds(states[0]);
		Rectangle lower = layout.getNodeBounds(states[1]);
		// A diagonal placement: the lower state starts at or beyond the upper one's right edge and
		// bottom edge.
		assertTrue(lower.x >= upper.right() && lower.y >= upper.bottom());
		// Down: out of the upper state's bottom, into the lower one's left; back up: out of the
		// lower state's top, into the upper one's right.
		Object down = fsm.getOutgoingTransitions(queue, states[0])[0];
		Object up = fsm.getOutgoingTransitions(queue, states[1])[0];
		// Each transition has exactly one bendpoint, 5 pixels inside a corner. The downward one
		// sits at (upper.right() - 5, lower.y + 5) and the upward one at (lower.x + 5,
		// upper.bottom() - 5).
		assertEquals(Arrays.asList(new Point(upper.right() - 5, lower.y + 5)),
				Arrays.asList(layout.getEdgeBendpoints(down)));
		assertEquals(Arrays.asList(new Point(lower.x + 5, upper.bottom() - 5)),
				Arrays.asList(layout.getEdgeBendpoints(up)));
	}

	@Test
	public void mscChartHasAxesAndCallMessages() {
		assertTrue(msc.isCompleted());
		Axis[] axes = msc.getChart().getAxises();
		// Three axes; both the push call and the load call run from axis 1 to axis 2.
		assertEquals(3, axes.length);
		MessageEvent push = (MessageEvent) msc.getRowAtLine(7).getEvents()[0];
		assertSame(axes[1], push.getFrom());
		assertSame(axes[2], push.getTo());
		assertEquals(7, msc.getNextRowLine(6));
		MessageEvent load = (MessageEvent) msc.getRowAtLine(30).getEvents()[0];
		assertSame(axes[1], load.getFrom());
		assertSame(axes[2], load.getTo());
	}

	@Test
	public void chartRowListRemovesEveryMatchingRow() {
		MultiVector rows = new MultiVector();
		rows.addAll(Arrays.asList(new String[] { "a", "b", "b", "c" }));
		// Both "b" entries go, not just the first, leaving a and c in order.
		rows.removeAll(Collections.singleton("b"));
		assertEquals(Arrays.asList(new String[] { "a", "c" }), rows);
	}

	@Test
	public void structureTreeShowsThreadsAndMapsLinesToElements() {
		Tree tree = structure.getTree(shell);
		// Two top-level items, one per thread, with main first.
		assertEquals(2, tree.getItemCount());
		assertEquals("Thread: main", tree.getItem(0).getText());
		assertTrue(structure.getModel().getElement(15) instanceof Trace.State);
	}

	@Test
	public void searchIndexCollectsNamesAndSignatures() {
		assertTrue(searchIndex.isInitialized());
		assertEquals(new TreeSet(Arrays.asList("main", "worker")), searchIndex.getThreads());
		assertEquals(new TreeSet(Arrays.asList("push(int)", "pop()")), searchIndex.getModels());
		// One entry per scenario, Queue and Load.
		assertEquals(2, searchIndex.getScenario().size());
	}

	@Test
	public void xmlContentIsTheTraceTextWithItsLineDelimiters() {
		String[] lines = TRACE.split("\n");
		// The XML page keeps one line per newline-separated piece of TRACE, so index 2 is the
		// first state_identifier line.
		assertEquals(lines.length, xml.getLineCount());
		assertEquals(lines[2], xml.getLine(2));
		int start = TRACE.indexOf("<state_identifier");
		// Text ranges are character offsets into TRACE; 60 characters from the first
		// state_identifier match the source exactly.
		assertEquals(TRACE.substring(start, start + 60), xml.getTextRange(start, 60));
	}

	@Test
	public void outlineListsThreadsWithTheirScenariosAndFailures() {
		TraceOutline outline = new TraceOutline(new TracePlayer());
		outline.createControl(shell);
		outline.setTrace(trace);
		assertSame(trace, outline.getTrace());
		// Under the main thread, the first child group holds the Queue scenario and the second
		// holds the "pop failed" failure.
		TreeItem main = ((Tree) ((Composite) outline.getControl()).getChildren()[0]).getItem(0);
		assertEquals("Thread: main", main.getText());
		assertEquals("Queue", main.getItem(0).getItem(0).getText());
		assertEquals("pop failed", main.getItem(1).getItem(0).getText());

		// Opened once the trace is known: the tree is shown, not the "not loaded" label.
		TraceOutline late = new TraceOutline(new TracePlayer());
		late.setTrace(trace);
		late.createControl(shell);
		Composite group = (Composite) late.getControl();
		// When setTrace comes before createControl, the stack layout shows the tree, which is the
		// group's first child.
		assertSame(group.getChildren()[0], ((StackLayout) group.getLayout()).topControl);
	}

	@Test
	public void structuralFailureIsLabelledWithItsMessage() {
		// The worker thread's first structural failure; its label is the message behind a fixed
		// prefix.
		Trace.StructuralFailure failure = (Trace.StructuralFailure) thread(1).getStructuralFailureList().get(0);
		assertNotNull(failure.getMessage());
		assertEquals("Structural failure: " + failure.getMessage(), viewer.getTraceLabelProvider().getText(failure));
	}

	@Test
	public void modelCallCutOffBeforeItsOperationHasAShortLabelToo() {
		TraceLabelProvider labels = new TraceLabelProvider();
		labels.setShortSignatures(true);
		// A model call built from a name alone, with no operation set, is shortened to "Model:
		// null".
		assertEquals("Model: null", labels.getText(new Trace.ModelCall("queue")));
	}

	/** TraceLoader only checks that it has an input. */
	private static class NamedInput implements IEditorInput {
		/**
		 * Nothing in the tests reads these answers except the name; exists is false and no adapter
		 * is offered.
		 */
		public boolean exists() {
			return false;
		}

		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		public String getName() {
			return "inline";
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		public String getToolTipText() {
			return "inline";
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
