package com.galdafen.ettp.actions;

import com.galdafen.ettp.editors.utt.GaldafenTraceContributor;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.editors.utt.fsm.FSMViewer;
import com.galdafen.ettp.editors.utt.msc.MSCViewer;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.InternalImages;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action zooming in the page shown in the trace editor: the FSM graph through its GEF
 * ZoomManager, the MSC chart through its scale. It is disabled on the other pages and at the
 * largest zoom.
 */
public class ZoomInAction extends Action {

	/**
	 * Scales the MSC chart steps through, the default zoom levels of a GEF ZoomManager.
	 */
	static final float[] MSC_SCALES = {.5f, .75f, 1f, 1.5f, 2f, 2.5f, 3f, 4f};

	private GaldafenTraceViewer traceViewer = null;

	public ZoomInAction() {
		super("Zoom In", InternalImages.DESC_ZOOM_IN);
		setToolTipText("Zoom In");
		setEnabled(false);
	}

	public void setTraceViewer(GaldafenTraceViewer traceViewer) {
		this.traceViewer = traceViewer;
		contextChanged();
	}

	/**
	 * Updates the enablement from the editor's page.
	 */
	public void contextChanged() {
		Object viewer = traceViewer == null ? null : traceViewer.getCurrentViewer();
		if (viewer instanceof FSMViewer) {
			setEnabled(((ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class)).canZoomIn());
		} else if (viewer instanceof MSCViewer) {
			setEnabled(getNextScale(((MSCViewer) viewer).getScale()) != -1);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Returns the smallest MSC scale above the given one, or -1.
	 */
	private static float getNextScale(float scale) {
		for (int i = 0; i < MSC_SCALES.length; i++) {
			if (MSC_SCALES[i] > scale) {
				return MSC_SCALES[i];
			}
		}
		return -1;
	}

	public void run() {
		Object viewer = traceViewer.getCurrentViewer();
		if (viewer instanceof FSMViewer) {
			((ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class)).zoomIn();
		} else if (viewer instanceof MSCViewer) {
			MSCViewer mscViewer = (MSCViewer) viewer;
			mscViewer.setScale(getNextScale(mscViewer.getScale()));
		}
		GaldafenTraceContributor.zoomInAction.contextChanged();
		GaldafenTraceContributor.zoomOutAction.contextChanged();
	}
}
