package com.galdafen.ettp.editors.utt.fsm;

import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * FSM page of the trace editor: a GEF viewer showing the state graph of one scenario, the one of
 * the player's current line. The played state or transition is highlighted, and the player steps
 * from one state or transition to the next while this page is shown.
 * <p>
 * Edit parts are made anew for each scenario shown. The bounds of the states and the bendpoint
 * lists of the transitions are kept per scenario graph, so that states moved and bendpoints
 * changed by the user (through the edit parts' policies, on the edit domain's command stack) are
 * found again when the scenario comes back. A graph shown for the first time is placed by
 * SimpleGraphLayout.
 */
public class FSMViewer extends EditorPart {
	private final FSMTraceRepresentation traceRepresentation;

	private GraphicalViewer graphicalViewer = null;

	/**
	 * Graph on show, null until refresh picks one or while the trace has no scenario graph.
	 */
	private Graph shownScenarioFSM = null;

	/**
	 * For each graph already shown: state descriptor to bounds (Rectangle) and transition
	 * descriptor to bendpoints (List of Bendpoint).
	 */
	private Map scenarioFSMToLayout = new HashMap();

	/**
	 * StateEditPart or TransitionEditPart set played, or null.
	 */
	private EditPart playedEditPart = null;

	public FSMViewer(FSMTraceRepresentation traceRepresentation, TracePlayer tracePlayer) {
		this.traceRepresentation = traceRepresentation;
		tracePlayer.addTracePlayerListener(new TracePlayerListener() {
			// While the page is hidden, line changes are ignored (GaldafenTraceViewer.pageChange
			// brings it up to date) and the navigation queries answer -1.
			public void lineChanged(TracePlayer player, int previousLine, int currentLine) {
				if (isShowing()) {
					selectLine(currentLine);
				}
			}

			public int getNextElementLine(TracePlayer player, int line) {
				if (!isShowing()) {
					return -1;
				}
				return FSMViewer.this.traceRepresentation.getNextElementLine(line);
			}

			public int getPreviousElementLine(TracePlayer player, int line) {
				if (!isShowing()) {
					return -1;
				}
				return FSMViewer.this.traceRepresentation.getPreviousElementLine(line);
			}
		});
	}

	private boolean isShowing() {
		if (graphicalViewer == null) {
			return false;
		}
		Control control = graphicalViewer.getControl();
		return !control.isDisposed() && control.isVisible();
	}

	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
	}

	/**
	 * The graph is shown only by refresh, once the trace is loaded: the representation is filled
	 * by the loading thread until then.
	 */
	public void createPartControl(Composite parent) {
		graphicalViewer = new ScrollingGraphicalViewer();
		graphicalViewer.createControl(parent);
		graphicalViewer.getControl().setBackground(ColorConstants.white);
		graphicalViewer.setRootEditPart(new ScalableFreeformRootEditPart());
		new DefaultEditDomain(this).addViewer(graphicalViewer);
	}

	/**
	 * Shows the graph the representation names current (by default the first scenario's).
	 */
	public void refresh() {
		showScenarioFSM(traceRepresentation.getCurrentScenarioFSM());
	}

	/**
	 * Shows the scenario graph of the line (that of the last state, transition or scenario started
	 * at or before it) and highlights the state or transition the line is in, coloured by its
	 * verdict there. A line with no graph leaves the graph on show.
	 */
	public void selectLine(int line) {
		Graph scenarioFSM = traceRepresentation.getScenarioFSM(line);
		if (scenarioFSM != null && scenarioFSM != shownScenarioFSM) {
			showScenarioFSM(scenarioFSM);
		}

		// The descriptor must be the very one of the graph on show: an equal one (same state
		// identifiers) may come from another scenario.
		FSMTraceRepresentation.ElementDescriptor descriptor = traceRepresentation.getElementDescriptor(line);
		EditPart editPart = null;
		if (descriptor != null) {
			editPart = (EditPart) graphicalViewer.getEditPartRegistry().get(descriptor);
			if (editPart != null && editPart.getModel() != descriptor) {
				editPart = null;
			}
		}

		if (playedEditPart != null && playedEditPart != editPart) {
			setPlayed(playedEditPart, StateEditPart.PLAYED_NONE, null);
		}
		playedEditPart = editPart;
		if (editPart != null) {
			int played = descriptor.getVerdict(line) ? StateEditPart.PLAYED_VERDICT_TRUE
					: StateEditPart.PLAYED_VERDICT_FALSE;
			String name = null;
			if (descriptor instanceof FSMTraceRepresentation.TransitionDescriptor) {
				name = ((FSMTraceRepresentation.TransitionDescriptor) descriptor).getTransitionName(line);
			}
			setPlayed(editPart, played, name);
			// Laid out first, so that the transition's name label is revealed as well.
			graphicalViewer.flush();
			graphicalViewer.reveal(editPart);
		}
	}

	/**
	 * StateEditPart and TransitionEditPart number their PLAYED_ values alike.
	 */
	private static void setPlayed(EditPart editPart, int played, String name) {
		if (editPart instanceof StateEditPart) {
			((StateEditPart) editPart).setPlayed(played);
		} else {
			((TransitionEditPart) editPart).setPlayed(played, name);
		}
	}

	/**
	 * Makes the graph current in the representation and builds its edit parts through a new
	 * factory, which SimpleGraphLayout then uses to measure the states, already labelled.
	 */
	private void showScenarioFSM(Graph scenarioFSM) {
		saveLayout();

		traceRepresentation.setCurrentScenarioFSM(scenarioFSM);
		FSMEditPartFactory factory = new FSMEditPartFactory();
		graphicalViewer.setEditPartFactory(factory);
		graphicalViewer.setContents(traceRepresentation);
		shownScenarioFSM = scenarioFSM;
		playedEditPart = null;
		if (scenarioFSM == null) {
			return;
		}

		Map layout = (Map) scenarioFSMToLayout.get(scenarioFSM);
		if (layout == null) {
			SimpleGraphLayout graphLayout = new SimpleGraphLayout(scenarioFSM, factory);
			graphLayout.layout();
			layout = new HashMap();
			for (Enumeration e = scenarioFSM.nodes(); e.hasMoreElements();) {
				Object node = e.nextElement();
				layout.put(node, graphLayout.getNodeBounds(node));
			}
			for (Enumeration e = scenarioFSM.edges(); e.hasMoreElements();) {
				Object edge = e.nextElement();
				Point[] points = graphLayout.getEdgeBendpoints(edge);
				List bendpoints = new ArrayList();
				for (int i = 0; i < points.length; i++) {
					bendpoints.add(new AbsoluteBendpoint(points[i]));
				}
				layout.put(edge, bendpoints);
			}
			scenarioFSMToLayout.put(scenarioFSM, layout);
		}

		GraphicalEditPart contents = (GraphicalEditPart) graphicalViewer.getContents();
		for (Iterator i = contents.getChildren().iterator(); i.hasNext();) {
			GraphicalEditPart state = (GraphicalEditPart) i.next();
			contents.getFigure().setConstraint(state.getFigure(), layout.get(state.getModel()));
			for (Iterator j = state.getSourceConnections().iterator(); j.hasNext();) {
				GraphicalEditPart transition = (GraphicalEditPart) j.next();
				((Connection) transition.getFigure()).setRoutingConstraint(layout.get(transition.getModel()));
			}
		}
	}

	/**
	 * Reads back into the shown graph's layout what the user may have changed: a moved state has a
	 * new constraint, and a transition's bendpoint list may have been replaced.
	 */
	private void saveLayout() {
		if (shownScenarioFSM == null) {
			return;
		}
		Map layout = (Map) scenarioFSMToLayout.get(shownScenarioFSM);
		GraphicalEditPart contents = (GraphicalEditPart) graphicalViewer.getContents();
		IFigure contentsFigure = contents.getFigure();
		for (Iterator i = contents.getChildren().iterator(); i.hasNext();) {
			GraphicalEditPart state = (GraphicalEditPart) i.next();
			layout.put(state.getModel(), contentsFigure.getLayoutManager().getConstraint(state.getFigure()));
			for (Iterator j = state.getSourceConnections().iterator(); j.hasNext();) {
				GraphicalEditPart transition = (GraphicalEditPart) j.next();
				layout.put(transition.getModel(), ((Connection) transition.getFigure()).getRoutingConstraint());
			}
		}
	}

	/**
	 * The zoom actions zoom the graph through its ZoomManager.
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == ZoomManager.class) {
			return ((ScalableFreeformRootEditPart) graphicalViewer.getRootEditPart()).getZoomManager();
		}
		return super.getAdapter(adapter);
	}

	public void setFocus() {
		graphicalViewer.getControl().setFocus();
	}

	/**
	 * The graph is a view of the trace: nothing to save.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}
}
