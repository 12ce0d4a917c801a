/*
 * Creates GEF edit parts for the three model kinds of the state-machine view and remembers each by
 * its model, so asking again for the same model returns the edit part made the first time.
 */
package com.galdafen.ettp.editors.utt.fsm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class FSMEditPartFactory implements EditPartFactory {
	private Map modelToEditPart = new HashMap();
	
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart editPart = (EditPart)modelToEditPart.get(model);
		
		if (editPart == null) {
			if (model instanceof FSMTraceRepresentation) {
				editPart = new FSMEditPart();
				editPart.setModel(model);
			} else if (model instanceof FSMTraceRepresentation.StateDescriptor) {
				editPart = new StateEditPart();
				editPart.setModel(model);
			} else if (model instanceof FSMTraceRepresentation.TransitionDescriptor) {
				editPart  = new TransitionEditPart();
				editPart.setModel(model);				
			}
		}
		
		// Models of any other type get null; lookups use the models' equals and hashCode.
		modelToEditPart.put(model, editPart);

		return editPart;
	}
}
