/*
 * GEF edit part for one state of the trace FSM, drawn as an opaque bordered label showing the
 * model's toString(). Its incoming and outgoing transitions come from the parent's
 * FSMTraceRepresentation for the current scenario FSM, and each anchor it hands out is a new
 * CoolChopboxAnchor on its figure. setPlayed marks the state through selection, background colour
 * and a bold font.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class StateEditPart extends AbstractGraphicalEditPart implements NodeEditPart {
    /**
     * Shared by every state edit part, and also the plain background that setPlayed restores.
     */
    private static final Color BACKGROUND_COLOR = new Color(null, 255, 255, 225);
    private static final Font USUAL_FONT = new Font(null, "Arial", 9, SWT.NORMAL);
    private static final Font PLAYED_FONT = new Font(null, "Arial", 9, SWT.BOLD);

    protected List getModelSourceConnections() {
        // Requires the parent's model to be an FSMTraceRepresentation; the returned array is
        // wrapped as a fixed-size list view rather than copied.
        FSMTraceRepresentation traceRepresentation = (FSMTraceRepresentation) getParent().getModel();
        return Arrays.asList(traceRepresentation.getOutgoingTransitions(traceRepresentation.getCurrentScenarioFSM(), getModel()));
    }

    protected List getModelTargetConnections() {
        FSMTraceRepresentation traceRepresentation = (FSMTraceRepresentation) getParent().getModel();
        return Arrays.asList(traceRepresentation.getInboundTransitions(traceRepresentation.getCurrentScenarioFSM(), getModel()));
    }

    protected IFigure createFigure() {
        Label label = new Label();
        label.setBorder(new LineBorder());
        label.setBackgroundColor(BACKGROUND_COLOR);
        label.setOpaque(true);
        label.setFont(USUAL_FONT);
        return label;
    }

    protected void createEditPolicies() {
    }

    protected void refreshVisuals() {
        Label label = (Label) getFigure();
        label.setText(getModel().toString());
    }

    public static final int PLAYED_NONE = 0;
    public static final int PLAYED_VERDICT_TRUE = 1;
    public static final int PLAYED_VERDICT_FALSE = 2;

    public void setPlayed(final int played) {
        // Any value other than PLAYED_NONE selects the part and switches to the bold font, so an
        // unknown value gets bold text on the plain background.
        setSelected(played == PLAYED_NONE ? EditPart.SELECTED_NONE : EditPart.SELECTED);
        Color color = null;
        switch (played) {
            case PLAYED_VERDICT_TRUE: {
                color = ColorConstants.cyan;
                break;
            }
            case PLAYED_VERDICT_FALSE: {
                color = ColorConstants.red;
                break;
            }
            default: {
                color = BACKGROUND_COLOR;
            }
        }
        IFigure figure = getFigure();
        figure.setBackgroundColor(color);
        if (played == PLAYED_NONE) {
            figure.setFont(USUAL_FONT);
        } else {
            figure.setFont(PLAYED_FONT);
        }
    }

    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        return new CoolChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new CoolChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return new CoolChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return new CoolChopboxAnchor(getFigure());
    }
}
