/*
 * Moves a current line through a trace of lineCount lines, asking each registered
 * TracePlayerListener for the next or previous element line and telling them of every move. State
 * listeners hear of moves and of stops. init must set a positive count before any line can be set.
 * play and back start a daemon Timer that steps once per period on the SWT UI thread and stops
 * when no further step exists.
 */
package com.galdafen.ettp.player;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;

public final class TracePlayer
{
    private List<TracePlayerListener> tracePlayerListeners = new LinkedList<>();
    private List<TracePlayerStateListener> tracePlayerStateListeners = new LinkedList<>();
    /**
     * Zero until the first line is set, which is what isInitialized tests.
     */
    private int currentLine = 0;
    private int lineCount = 0;
    /**
     * Non-null only while playing, which is what canStop reports.
     */
    private Timer timer = null;
    /**
     * Remembers the direction so setDelay can restart the timer the same way.
     */
    private boolean forward = true;
    /**
     * Milliseconds between timer ticks, derived from the delay as 1000 / delay.
     */
    private int period = 1000;

    public void addTracePlayerListener(TracePlayerListener listener)
    {
        tracePlayerListeners.add(listener);
    }

    public void removeTracePlayerListener(TracePlayerListener listener)
    {
        tracePlayerListeners.remove(listener);
    }

    public void addTracePlayerStateListener(TracePlayerStateListener listener)
    {
        tracePlayerStateListeners.add(listener);
    }

    public void removeTracePlayerStateListener(
    TracePlayerStateListener listener)
    {
        tracePlayerStateListeners.remove(listener);
    }

    public synchronized void init(int lineCount)
    {
        synchronized (this)
        {
            this.lineCount = lineCount;
        }
        // With zero lines currentLine is left as it was; if it is already 1, setCurrentLine
        // returns without notifying anyone.
        if (getLineCount() > 0)
        {
            setCurrentLine(1);
        }
    }

    public synchronized int getLineCount()
    {
        synchronized (this)
        {
            return lineCount;
        }
    }

    public synchronized int getCurrentLine()
    {
        return currentLine;
    }

    public synchronized void setCurrentLine(int line)
    {
        // Before init gives a positive count, every line is rejected here.
        if ((line < 1) || (line > lineCount))
        {
            throw new IllegalArgumentException("line = " + line +
                    " not in [1; " + lineCount + "]");
        }
        if (line == currentLine)
        {
            return;
        }
        int previousLine = currentLine;
        currentLine = line;
        // Position listeners are notified before state listeners; the first move after
        // construction reports 0 as the previous line.
        firePositionChanged(previousLine, currentLine);
        fireStateChanged();
    }

    /**
     * Listeners answering -1 are ignored; the smallest other line wins, otherwise -1. The XML page
     * always answers the line before, so the visible page's element line, farther back, wins.
     */
    private int getPreviousElementLine()
    {
        int result = -1;
        Iterator<TracePlayerListener> i = tracePlayerListeners.iterator();
        while (i.hasNext())
        {
            TracePlayerListener l = i.next();
            // Every listener is asked about the same current line, read afresh on each pass.
            int line = l.getPreviousElementLine(this, getCurrentLine());
            if ((line != -1) && ((result == -1) || (line < result)))
            {
                result = line;
            }
        }
        return result;
    }

    /**
     * Listeners answering -1 are ignored; the largest other line wins, otherwise -1. The XML page
     * always answers the line after, so the visible page's element line, farther on, wins.
     */
    private int getNextElementLine()
    {
        int result = -1;
        for (TracePlayerListener l : tracePlayerListeners)
        {
            int line = l.getNextElementLine(this, getCurrentLine());
            if ((line != -1) && ((result == -1) || (line > result)))
            {
                result = line;
            }
        }
        return result;
    }

    public boolean canStepBack()
    {
        // Each call queries all listeners again, so the answer follows their current contents.
        return getPreviousElementLine() != -1 ;
    }

    public boolean canStepForward()
    {
        return getNextElementLine() != -1;
    }

    public void stepBack()
    {
        int line = getPreviousElementLine();
        if (line != -1)
        {
            setCurrentLine(line);
        }
    }

    public void stepForward()
    {
        int line = getNextElementLine();
        if (line != -1)
        {
            setCurrentLine(line);
        }
    }

    public void back()
    {
        // No state event is fired when playback starts; canStop simply turns true. The first tick
        // runs at once.
        forward = false;
        timer = new Timer(true);
        timer.schedule(new BackTask(), 0, period);
    }

    public void play()
    {
        forward = true;
        timer = new Timer(true);
        timer.schedule(new PlayTask(), 0, period);
    }

    public boolean canStop()
    {
        return timer != null;
    }

    private void firePositionChanged(int previousLine, int currentLine)
    {
        for (TracePlayerListener tpl : tracePlayerListeners)
        {
            tpl.lineChanged(this, previousLine, currentLine);            
        }
    }

    private void fireStateChanged()
    {
        for (TracePlayerStateListener tpsl : tracePlayerStateListeners)
        {
            tpsl.stateChanged(this);
        }
    }

    /**
     * Cancels and notifies only when a timer is running, so a second call does nothing.
     */
    public synchronized void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            fireStateChanged();
        }
    }

    private class BackTask
    extends TimerTask
    {
        public void run()
        {
            // The timer thread blocks until the step has run on the SWT UI thread, so listener
            // code that touches widgets runs there. Playback stops once no earlier element line
            // remains.
            Display.getDefault().syncExec(new Runnable() {
                public void run()
                {
                    stepBack();
                    if (!canStepBack())
                    {
                        stop();
                    }
                }
            });
        }
    }

    private class PlayTask
    extends TimerTask
    {
        public void run()
        {
            Display.getDefault().syncExec(new Runnable() {
                public void run()
                {
                    // After each forward step the timer stops as soon as listeners report no later
                    // element line.
                    stepForward();
                    if (!canStepForward())
                    {
                        stop();
                    }
                }
            });
        }
    }

    public int getDelay()
    {
        // The delay is ticks per second: delay 4 gives a period of 250 ms, and getDelay returns 4.
        // Integer division loses precision: delay 3 gives 333 ms, which reads back as 3.
        return 1000 / period;
    }

    public void setDelay(int delay)
    {
        // Delay 0 throws ArithmeticException. Delays of 300 and 301 both give a period of 3 ms, so
        // the second call changes nothing. Only a changed period restarts a running timer, in its
        // last direction.
        if (1000 / delay != this.period)
        {
            this.period = 1000 / delay;
            if (timer != null)
            {
                timer.cancel();
                if (forward)
                {
                    play();
                }
                else
                {
                    back();
                }                
            }
        }
    }

    public boolean isInitialized()
    {
        // currentLine is never reset to 0, so this stays true once any line has been set.
        return currentLine != 0;
    }
}
