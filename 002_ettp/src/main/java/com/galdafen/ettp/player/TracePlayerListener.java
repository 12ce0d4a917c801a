/*
 * Callback a TracePlayer uses to report line moves and to ask for neighbouring element lines,
 * where -1 means none.
 */
package com.galdafen.ettp.player;

public interface TracePlayerListener
{
    void lineChanged(TracePlayer tracePlayer, int previousLine,
            int currentLine);
    int getNextElementLine(TracePlayer tracePlayer, int line);
    int getPreviousElementLine(TracePlayer tracePlayer, int line);
}
