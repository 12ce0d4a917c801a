/*
 * Root edit part of the state-machine diagram: its figure is a white, scalable freeform pane with
 * a FreeformLayout, and its children are the states of the model's current scenario FSM. The only
 * edit its layout policy allows is moving or resizing a child, done by setting the child's
 * constraint directly; add, create and delete requests throw.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

public class FSMEditPart extends AbstractGraphicalEditPart {
	private ScalableFreeformLayeredPane scalableFreeformLayeredPane = null;
	
	protected IFigure createFigure() {
		scalableFreeformLayeredPane = new ScalableFreeformLayeredPane();
		scalableFreeformLayeredPane.setLayoutManager(new FreeformLayout());
		scalableFreeformLayeredPane.setBackgroundColor(ColorConstants.white);

		return scalableFreeformLayeredPane;
	}

	protected void createEditPolicies() {
		// Moving a child only rewrites its figure's constraint; the model stays unchanged and the
		// command cannot be undone.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
			@Override
			protected Command createAddCommand(EditPart child, Object constraint) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected Command createChangeConstraintCommand(EditPart child,
					Object constraint) {
				
				class ChangeConstraintCommand extends Command {
					private GraphicalEditPart editPart;
					private Object constraint;
					
					public ChangeConstraintCommand(GraphicalEditPart editPart, Object constraint) {
						if (editPart == null)
							throw new IllegalArgumentException("EditPart is null");
						
						this.editPart = editPart;
						this.constraint = constraint;
					}
					
					public void execute() {
						// The constraint belongs to the parent figure's layout manager, so it is
						// set there and the child revalidated to be laid out again.
						GraphicalEditPart parent = (GraphicalEditPart)editPart.getParent();
						parent.getFigure().getLayoutManager().setConstraint(editPart.getFigure(), constraint);
						editPart.getFigure().revalidate();
					}

					public boolean canUndo() {
						return false;
					}
				}
				
				return new ChangeConstraintCommand(
						(GraphicalEditPart) child, constraint);
			}

			@Override
			protected Command getCreateCommand(CreateRequest request) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected Command getDeleteDependantCommand(Request request) {
				throw new UnsupportedOperationException();
			}
		});
	}

	/**
	 * The model must be an FSMTraceRepresentation; with no current scenario FSM the diagram has no
	 * children.
	 */
	protected List getModelChildren() {
		FSMTraceRepresentation model = (FSMTraceRepresentation)getModel();
		
		if (model.getCurrentScenarioFSM() != null) {
			// Each element of the states array becomes a child model, in array order.
			return Arrays.asList(model.getStates(model.getCurrentScenarioFSM()));
		} else {
			return new LinkedList();
		}
	}
}
