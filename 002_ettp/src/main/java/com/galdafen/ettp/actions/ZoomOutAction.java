package com.galdafen.ettp.actions;

import org.eclipse.gef.internal.InternalImages;

/**
 * Toolbar action zooming out the page shown in the trace editor, the counterpart of ZoomInAction.
 * It is disabled on the pages that do not zoom and at the smallest zoom.
 */
public class ZoomOutAction extends ZoomInAction {

	public ZoomOutAction() {
		super("Zoom Out", InternalImages.DESC_ZOOM_OUT, false);
	}
}
