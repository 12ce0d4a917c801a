/*
 * GEF connection edit part for one transition, drawn as a light grey polyline with a triangle
 * arrow at its target end and a name label near the target that stays hidden until setPlayed
 * supplies a name. setPlayed colours the line by verdict and selects the part. Users can add, move
 * and delete bendpoints; those commands only edit the figure's routing constraint list, and
 * refreshVisuals installs a CoolBendpointConnectionRouter on the figure.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.ArrowLocator;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public class TransitionEditPart extends AbstractConnectionEditPart {
    /**
     * Bold 9-point font for the name label, one instance shared by all transitions.
     */
    private static final Font NAME_FONT = new Font(null, "", 9, SWT.BOLD);

    protected IFigure createFigure() {
        // The superclass creates a PolylineConnection, which refreshVisuals later relies on when
        // it casts.
        Connection c = (Connection)super.createFigure();
        PolylineDecoration decoration = new PolylineDecoration();
        decoration.setTemplate(PolylineDecoration.TRIANGLE_TIP);
        c.add(decoration);
        // Placed at the target end, so the arrow points into the target state.
        c.setConstraint(decoration, new ArrowLocator(c, ArrowLocator.TARGET));
        c.setForegroundColor(ColorConstants.lightGray);
        
        // nameLabel exists only once the figure has been created; setPlayed reaches it after
        // calling getFigure(), which creates the figure when it is still missing.
        nameLabel = new Label();
        nameLabel.setOpaque(true);
        nameLabel.setFont(NAME_FONT);

        // true ties the label to the target end; the U and V distances offset it 5 pixels along
        // and beside the line.
        final ConnectionEndpointLocator nameLabelLocator = new ConnectionEndpointLocator(c, true);
        nameLabelLocator.setVDistance(5);
        nameLabelLocator.setUDistance(5);
        c.add(nameLabel, nameLabelLocator);
        nameLabel.setForegroundColor(ColorConstants.black);
        nameLabel.setVisible(false);
        
        return c;
    }

    protected void createEditPolicies() {
        // Bendpoint edits act on the figure alone: each command changes the routing constraint
        // list and revalidates, and the model is left as it is.
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new BendpointEditPolicy() {
            protected Command getCreateBendpointCommand(BendpointRequest request) {
                class CreateBendpointCommand extends Command {
                    private ConnectionEditPart editPart;

                    private Point location;

                    private int index;

                    public CreateBendpointCommand(ConnectionEditPart editPart, Point location, int index) {
                        this.editPart = editPart;
                        this.location = location;
                        this.index = index;
                    }

                    public void execute() {
                        Connection c = (Connection)editPart.getFigure();
                        List bendpoints = (List)c.getRoutingConstraint();
                        // A connection without bendpoints has no list yet, so the first insertion
                        // creates and installs one.
                        if (bendpoints == null) {
                            bendpoints = new ArrayList();
                            c.setRoutingConstraint(bendpoints);
                        }
                        // Converts the absolute request location into the connection's coordinates
                        // in place before it is stored.
                        c.translateToRelative(location);
                        // index is the position among the existing bendpoints; those after it
                        // shift up by one.
                        bendpoints.add(index, new AbsoluteBendpoint(location));
                        c.revalidate();
                    }
                }
                return new CreateBendpointCommand(request.getSource(), request.getLocation(), request
                        .getIndex());
            }

            protected Command getDeleteBendpointCommand(BendpointRequest request) {
                class DeleteBendpointCommand extends Command {
                    private ConnectionEditPart editPart;

                    private int index;

                    public DeleteBendpointCommand(ConnectionEditPart editPart, int index) {
                        this.editPart = editPart;
                        this.index = index;
                    }

                    public void execute() {
                        Connection c = (Connection)editPart.getFigure();
                        List bendpoints = (List)c.getRoutingConstraint();
                        // Requires an existing list with an entry at index.
                        bendpoints.remove(index);
                        c.revalidate();
                    }
                }
                return new DeleteBendpointCommand(request.getSource(), request.getIndex());
            }

            protected Command getMoveBendpointCommand(BendpointRequest request) {
                class MoveBendpointCommand extends Command {
                    private ConnectionEditPart editPart;

                    private Point location;

                    private int index;

                    public MoveBendpointCommand(ConnectionEditPart editPart, Point location, int index) {
                        this.editPart = editPart;
                        this.location = location;
                        this.index = index;
                    }

                    public void execute() {
                        Connection c = (Connection)editPart.getFigure();
                        List bendpoints = (List)c.getRoutingConstraint();
                        c.translateToRelative(location);
                        // Replaces the bendpoint at index instead of inserting, so the count stays
                        // the same.
                        bendpoints.set(index, new AbsoluteBendpoint(location));
                        c.revalidate();
                    }
                }
                return new MoveBendpointCommand(request.getSource(), request.getLocation(), request
                        .getIndex());
            }
        });
    }
    
    public static final int PLAYED_NONE = 0;
    public static final int PLAYED_VERDICT_TRUE = 1;
    public static final int PLAYED_VERDICT_FALSE = 2;

    private Label nameLabel = null;
    
    public void setPlayed(final int played, final String playedName) {
        // Same verdict encoding as StateEditPart, but the colour goes to the line instead of a
        // background; unknown values still select the part and fall back to light grey.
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
                color = ColorConstants.lightGray;
            }
        }
        getFigure().setForegroundColor(color);
        // A null name hides the label and clears its text; any other name, even an empty one,
        // makes it visible.
        if (playedName != null) {
            nameLabel.setText(playedName);
            nameLabel.setVisible(true);
        } else {
            nameLabel.setText("");
            nameLabel.setVisible(false);
        }
    }

    protected void refreshVisuals() {
        PolylineConnection figure = (PolylineConnection)getFigure();
        // A new router is installed on every refresh.
        figure.setConnectionRouter(new CoolBendpointConnectionRouter());
    }

    public IFigure getNameLabel() {
        return nameLabel;
    }

}
