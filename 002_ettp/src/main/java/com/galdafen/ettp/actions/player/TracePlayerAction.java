package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.player.TracePlayer;

import org.eclipse.jface.action.Action;

/**
 * This is an abstract base class for a player actions
 */
public abstract class TracePlayerAction extends Action {
    /** This is the current trace player */
    private TracePlayer player;

    /**
     * Returns the current trace player
     *
     * @return Current trace player
     */
    public TracePlayer getTracePlayer() {
        // Returns null until setTracePlayer is called; subclasses call methods on the result with
        // no null check.
        return player;
    }

    /**
     * Updates the current trace player
     *
     * @param player Current trace player
     */
    public void setTracePlayer(TracePlayer player) {
        this.player = player;
    }
}
