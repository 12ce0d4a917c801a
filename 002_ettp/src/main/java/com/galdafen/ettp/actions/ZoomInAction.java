package com.galdafen.ettp.actions;

import com.galdafen.ettp.editors.utt.GaldafenTraceContributor;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.editors.utt.fsm.FSMViewer;
import com.galdafen.ettp.editors.utt.msc.MSCViewer;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.InternalImages;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Toolbar action zooming in the page shown in the trace editor: the FSM graph through its GEF
 * ZoomManager, the MSC chart through its scale. It is disabled on the other pages and at the
 * largest zoom. ZoomOutAction is the same action in the other direction.
 */
public class ZoomInAction extends Action {

	/**
	 * Scales the MSC chart steps through, the default zoom levels of a GEF ZoomManager.
	 */
	static final float[] MSC_SCALES = {.5f, .75f, 1f, 1.5f, 2f, 2.5f, 3f, 4f};

	private GaldafenTraceViewer traceViewer = null;

	private final boolean zoomIn;

	public ZoomInAction() {
		this("Zoom In", InternalImages.DESC_ZOOM_IN, true);
	}

	ZoomInAction(String text, ImageDescriptor image, boolean zoomIn) {
		super(text, image);
		this.zoomIn = zoomIn;
		setToolTipText(text);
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
			ZoomManager zoomManager = (ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class);
			setEnabled(zoomIn ? zoomManager.canZoomIn() : zoomManager.canZoomOut());
		} else if (viewer instanceof MSCViewer) {
			setEnabled(getNextScale(((MSCViewer) viewer).getScale()) != -1);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Returns the MSC scale next to the given one in this action's direction, or -1.
	 */
	private float getNextScale(float scale) {
		float next = -1;
		for (int i = 0; i < MSC_SCALES.length; i++) {
			if (zoomIn ? MSC_SCALES[i] > scale && next == -1 : MSC_SCALES[i] < scale) {
				next = MSC_SCALES[i];
			}
		}
		return next;
	}

	public void run() {
		Object viewer = traceViewer.getCurrentViewer();
		if (viewer instanceof FSMViewer) {
			ZoomManager zoomManager = (ZoomManager) ((FSMViewer) viewer).getAdapter(ZoomManager.class);
			if (zoomIn) {
				zoomManager.zoomIn();
			} else {
				zoomManager.zoomOut();
			}
		} else if (viewer instanceof MSCViewer) {
			MSCViewer mscViewer = (MSCViewer) viewer;
			mscViewer.setScale(getNextScale(mscViewer.getScale()));
		}
		GaldafenTraceContributor.zoomInAction.contextChanged();
		GaldafenTraceContributor.zoomOutAction.contextChanged();
	}
}
