/*
 * Notified after a TracePlayer changes its line or stops its timer.
 */
package com.galdafen.ettp.player;

public interface TracePlayerStateListener
{
    void stateChanged(TracePlayer tracePlayer);
}
