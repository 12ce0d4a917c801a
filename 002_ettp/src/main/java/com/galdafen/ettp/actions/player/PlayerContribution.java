package com.galdafen.ettp.actions.player;

import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerStateListener;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * This object represents a control contibution for use in the ActionBars of the
 * parent object of the player
 */
public class PlayerContribution extends ControlContribution {

    /** This is the current display control */
    private Composite composite = null;
    /** This control shows the current line */
    private Label currentLineLabel = null;
    /** This control shows the number of lines */
    private Label lineCountLabel = null;
    /** This control represents the speed by which records are played. */
    private Spinner spinner = null;

    /** This is the current trace player */
    private TracePlayer tracePlayer;

    /** This listener updates the display */
    private TracePlayerStateListener tracePlayerListener = new TracePlayerStateListener() {
        public void stateChanged(TracePlayer player) {
            updateComposite(); // Updates display
        }
    };

    /**
     * Creates the contribution
     */
    public PlayerContribution() {
        // The id passed here identifies this item in the contribution manager that holds it.
        super("playspeed");
    }

    /**
     * Creates the player control composite
     *
     * @param parent Object parent composite
     * @return Player control
     */
    protected synchronized Control createControl(Composite parent) {
        composite = new Composite(parent, SWT.NONE);
        // Starts disabled; updateComposite enables it only when an attached player reports it is
        // initialized.
        composite.setEnabled(false);

        // Creates the layout
        RowLayout layout = new RowLayout();
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.RIGHT);
        label.setText("  Speed:");
        // The spinner selection is the player delay, kept between 1 and 10 in steps of 1.
        spinner = new Spinner(composite, SWT.READ_ONLY);
        spinner.setIncrement(1);
        spinner.setMinimum(1);
        spinner.setMaximum(10);
        spinner.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The spinner can change before any player is attached; such changes are dropped,
                // not stored.
                if (tracePlayer != null) {
                    tracePlayer.setDelay(spinner.getSelection());
                }
            }
        });
        label = new Label(composite, SWT.RIGHT);
        label.setText("  Line:");
        // The text controls
        currentLineLabel = new Label(composite, SWT.RIGHT);
        Label label2 = new Label(composite, SWT.CENTER);
        label2.setText(" of ");
        lineCountLabel = new Label(composite, SWT.RIGHT);
        // Spacer
        label = new Label(composite, SWT.RIGHT);
        label.setText("                    ");

        // Fills the labels at once, so a player attached before the control was created is shown
        // straight away.
        updateComposite();

        return composite;
    }


    /**
     * Switches the player to another object (instance)
     *
     * @param player Object player
     */
    public void setTracePlayer(TracePlayer player) {
        // Detaches the listener from the previous player so its state changes stop updating this
        // control.
        if (tracePlayer != null) {
            tracePlayer.removeTracePlayerStateListener(tracePlayerListener);
        }
        tracePlayer = player;
        // The new player must not be null; it is dereferenced here.
        tracePlayer.addTracePlayerStateListener(tracePlayerListener);
        updateComposite(); // Updates display
    }

    /**
     * Updates the composite after state and trace changes
     */
    private synchronized void updateComposite() {
        // Both setTracePlayer and the listener can run before createControl or after disposal,
        // when there are no widgets to update. This method and createControl share the same lock,
        // so an update cannot run halfway through control creation.
        if (composite == null || composite.isDisposed()) {
            return; // Nothing to do
        }
        // With no player the control shows as disabled, line 0 of 0, delay 1 (the spinner
        // minimum).
        boolean enabled = false;
        int curLine = 0;
        int lineCount = 0;
        int delay = 1;

        if (tracePlayer != null) {
            enabled = tracePlayer.isInitialized();
            curLine = tracePlayer.getCurrentLine();
            lineCount = tracePlayer.getLineCount();
            delay = tracePlayer.getDelay();
        }

        // Updates the composite
        composite.setRedraw(false);
        composite.setEnabled(enabled);
        currentLineLabel.setText("" + curLine);
        lineCountLabel.setText("" + lineCount);
        spinner.setSelection(delay);

        // We have to tell all the elements about changes
        composite.changed(new Control[] {currentLineLabel, lineCountLabel, spinner});
        // And finally we have to tell the composite to update it's size and redraw
        composite.layout();
        // Pairs with setRedraw(false) above, so the composite repaints once after all widgets have
        // changed.
        composite.setRedraw(true);
    }
}
