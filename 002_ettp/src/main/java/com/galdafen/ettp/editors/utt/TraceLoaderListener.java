/*
 * Callbacks TraceLoader fires: once at start, once per parsed element, once per batch of source
 * bytes, and once at the end.
 */
package com.galdafen.ettp.editors.utt;

import java.util.EventListener;

public interface TraceLoaderListener
    extends EventListener
{
	public void loadingStarted( TraceLoaderEvent event );

	public void elementCreated( TraceLoaderEvent event );

	public void sourceDataRead( TraceLoaderEvent event );

	public void loadingFinished( TraceLoaderEvent event );
}
