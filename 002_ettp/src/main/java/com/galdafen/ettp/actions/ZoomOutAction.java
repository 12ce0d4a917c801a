package com.galdafen.ettp.actions;

import com.galdafen.ettp.editors.utt.GaldafenTraceContributor;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.editors.utt.fsm.FSMViewer;
import com.galdafen.ettp.editors.utt.msc.MSCViewer;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.InternalImages;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action zooming out the page shown in the trace editor, the counterpart of ZoomInAction.
 * It is disabled on the pages that do not zoom and at the smallest zoom.
 */
public class ZoomOutAction extends Action {

	private GaldafenTraceViewer traceViewer = null;

	public ZoomOutAction() {
		super("Zoom Out", InternalImages.DESC_ZOOM_OUT);
		setToolTipText("Zoom Out");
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
			setEnabled(((ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class)).canZoomOut());
		} else if (viewer instanceof MSCViewer) {
			setEnabled(getPreviousScale(((MSCViewer) viewer).getScale()) != -1);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Returns the largest MSC scale below the given one, or -1.
	 */
	private static float getPreviousScale(float scale) {
		for (int i = ZoomInAction.MSC_SCALES.length - 1; i >= 0; i--) {
			if (ZoomInAction.MSC_SCALES[i] < scale) {
				return ZoomInAction.MSC_SCALES[i];
			}
		}
		return -1;
	}

	public void run() {
		Object viewer = traceViewer.getCurrentViewer();
		if (viewer instanceof FSMViewer) {
			((ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class)).zoomOut();
		} else if (viewer instanceof MSCViewer) {
			MSCViewer mscViewer = (MSCViewer) viewer;
			mscViewer.setScale(getPreviousScale(mscViewer.getScale()));
		}
		GaldafenTraceContributor.zoomInAction.contextChanged();
		GaldafenTraceContributor.zoomOutAction.contextChanged();
	}
}
