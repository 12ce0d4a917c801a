/*
 * Keeps a tree of a trace's structural elements in step with a trace player, in both directions.
 * While the trace loads, elementCreated records each compound element by its start line and each
 * message by its line in a position map. When loading finishes, the tree gets its content provider
 * and input on the UI thread. Moving the player selects the element for the new line, and
 * selecting an element moves the player to that element's line; the same map answers the player's
 * next- and previous-element queries. getTree must run before the player or the loader calls in,
 * since these callbacks use tree and treeViewer.
 */
package com.galdafen.ettp.editors.utt.structure;

import com.galdafen.ettp.editors.utt.TraceLabelProvider;
import com.galdafen.ettp.editors.utt.TraceLoaderEvent;
import com.galdafen.ettp.editors.utt.TraceLoaderListener;
import com.galdafen.ettp.editors.utt.GaldafenTraceViewer;
import com.galdafen.ettp.player.PositionMap;
import com.galdafen.ettp.player.TracePlayer;
import com.galdafen.ettp.player.TracePlayerListener;
import com.galdafen.trace.structure.Trace;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;

public class StructureViewer implements TraceLoaderListener
{
    private Tree tree;
    private TreeViewer treeViewer;

    /**
     * Maps each trace line to the structural element that begins there. elementCreated fills it,
     * and selection and stepping read it.
     */
    private PositionMap lineToStructuralElement = new PositionMap();

    private final TracePlayer tracePlayer;
    private final TraceLabelProvider traceLabelProvider;

    public StructureViewer( GaldafenTraceViewer viewer )
    {
        this.traceLabelProvider = viewer.getTraceLabelProvider();
        this.tracePlayer = viewer.getTracePlayer();
        // Registered at construction. Each callback does nothing, or returns -1, while the tree is
        // disposed or hidden, so a hidden structure view neither follows the player nor feeds it
        // element lines.
        tracePlayer.addTracePlayerListener( new TracePlayerListener()
        {
            public void lineChanged( TracePlayer player, int previousLine, int currentLine )
            {
                if( tree.isDisposed() || !tree.isVisible() )
                {
                    return;
                }
                selectLine( currentLine );
            }

            public int getNextElementLine( TracePlayer player, int currentLine )
            {
                if( tree.isDisposed() || !tree.isVisible() )
                {
                    return -1;
                }
                return lineToStructuralElement.getNextElementLine( currentLine );
            }

            public int getPreviousElementLine( TracePlayer player, int currentLine )
            {
                if( tree.isDisposed() || !tree.isVisible() )
                {
                    return -1;
                }
                return lineToStructuralElement.getPreviousElementLine( currentLine );
            }
        } );

    }

    /**
     * The selection changes only when the current selection is empty or a structural element, and
     * the element mapped to line has a different uniqId. setSelection fires the selection
     * listener, which then finds the played element equal to the selected one and leaves the
     * player alone, so the two directions do not loop. A line with no mapped element keeps the old
     * selection.
     */
    public void selectLine( int line )
    {
        final Object object = ( ( IStructuredSelection )treeViewer.getSelection() ).getFirstElement();
        if( object instanceof Trace.StructuralElement || object == null )
        {
            Trace.StructuralElement currentStructuralElement = ( Trace.StructuralElement )object;
            Trace.StructuralElement newStructuralElement = getStructuralElement( line );
            if( newStructuralElement != null )
            {
                if( currentStructuralElement == null || currentStructuralElement.getUniqId() != newStructuralElement.getUniqId() )
                {
                    treeViewer.setSelection( new StructuredSelection( newStructuralElement ) );
                }
            }
        }
    }

    /**
     * Reads the map entry for the line and casts it, because the map holds only compound elements
     * and messages.
     */
    private Trace.StructuralElement getStructuralElement( int currentLine )
    {
        return (Trace.StructuralElement) lineToStructuralElement.getElement( currentLine );
    }

    /**
     * The first instance's threads are the roots, and below them each compound element's own child
     * list is shown directly.
     */
    private class ContentProvider implements ITreeContentProvider
    {
        public Object[] getChildren( Object parentElement )
        {
            if( parentElement instanceof Trace )
            {
                final Trace trace = ( Trace )parentElement;
                final List instances = trace.getInstances();
                if( instances.size() > 0 )
                {
                    final Trace.Instance instance = ( Trace.Instance )instances.get( 0 );
                    return instance.getThreadList().toArray();
                }
            }
            else if( parentElement instanceof Trace.CompoundStructuralElement )
            {
                final Trace.CompoundStructuralElement element = ( Trace.CompoundStructuralElement )parentElement;
                return element.getChildren().toArray();
            }
            return new Object[ 0 ];
        }

        /**
         * The cast is not checked, so every element in the tree must be a structural element.
         */
        public Object getParent( Object element )
        {
            final Trace.StructuralElement structuralElement = ( Trace.StructuralElement )element;
            return structuralElement.getParent();
        }

        /**
         * This checks the real child count, so an empty compound element, or one whose child list
         * is null, shows no expand arrow.
         */
        public boolean hasChildren( Object element )
        {
            if( element instanceof Trace.CompoundStructuralElement )
            {
                final Trace.CompoundStructuralElement compoundStructuralElement = ( Trace.CompoundStructuralElement )element;
                if( compoundStructuralElement.getChildren() != null && compoundStructuralElement.getChildren().size() > 0 )
                {
                    return true;
                }
            }
            return false;
        }

        public Object[] getElements( Object inputElement )
        {
            if( inputElement != null )
            {
                return getChildren( inputElement );
            }
            return null;
        }

        public void dispose()
        {
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
        }
    }

    /**
     * The tree is created only on the first call; later calls return the same tree and ignore
     * parent.
     */
    public Tree getTree( Composite parent )
    {
        if( tree == null )
        {
            tree = new Tree( parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED );
            treeViewer = new TreeViewer( tree );
            treeViewer.setLabelProvider( traceLabelProvider );

            treeViewer.addSelectionChangedListener( new ISelectionChangedListener()
            {
                public void selectionChanged( SelectionChangedEvent event )
                {
                    final IStructuredSelection selection = ( IStructuredSelection )event.getSelection();
                    final Object element = selection.getFirstElement();
                    if( element instanceof Trace.StructuralElement)
                    {
                        final Trace.StructuralElement selectedStructuralElement = ( Trace.StructuralElement )element;
                        final Trace.StructuralElement playedStructuralElement = getStructuralElement( tracePlayer.getCurrentLine() );
                        // The player moves only when the user picks an element other than the one
                        // at its current line. A compound element moves the player to its start
                        // line and a message to its own line; any other selected type is ignored.
                        if( playedStructuralElement == null || playedStructuralElement.getUniqId() != selectedStructuralElement.getUniqId() )
                        {
                            if( selectedStructuralElement instanceof Trace.CompoundStructuralElement )
                            {
                                final Trace.CompoundStructuralElement cse =
                                    ( Trace.CompoundStructuralElement )selectedStructuralElement;
                                tracePlayer.setCurrentLine( cse.getStartLine() );
                            }
                            else if( selectedStructuralElement instanceof Trace.Message )
                            {
                                final Trace.Message message = ( Trace.Message )selectedStructuralElement;
                                tracePlayer.setCurrentLine( message.getLine() );
                            }
                        }
                    }
                }
            } );
        }
        return tree;
    }

    public void loadingStarted( TraceLoaderEvent event )
    {
    }

    /**
     * Only the position map is touched here, not the tree. Instances are skipped because they have
     * no trace line of their own.
     */
    public void elementCreated( TraceLoaderEvent event )
    {
        final Trace.StructuralElement element = event.getElement();
        if( element instanceof Trace.Instance )
        {
            // instances are not mapped to trace lines
        }
        else if( element instanceof Trace.CompoundStructuralElement )
        {
            final Trace.CompoundStructuralElement cse = ( Trace.CompoundStructuralElement )element;
            lineToStructuralElement.putElement( cse.getStartLine(), cse );
        }
        else if( element instanceof Trace.Message )
        {
            final Trace.Message m = ( Trace.Message )element;
            lineToStructuralElement.putElement( m.getLine(), m );
        }
    }

    public void sourceDataRead( TraceLoaderEvent event )
    {
    }

    /**
     * syncExec runs the update on the UI thread and blocks the caller until it is done. If the
     * tree was disposed meanwhile, nothing is set. The content provider is installed only here, so
     * the tree stays empty while loading.
     */
    public void loadingFinished( final TraceLoaderEvent event )
    {
        Display.getDefault().syncExec( new Runnable()
        {
            public void run()
            {
                if( treeViewer.getControl().isDisposed() )
                {
                    return;
                }
                treeViewer.setContentProvider( new ContentProvider() );
                treeViewer.setInput( event.getTrace() );
                treeViewer.refresh();
            }
        } );
    }

    /**
     * Returns the live map held by this viewer, so changes made through it affect selection and
     * stepping.
     */
    public PositionMap getModel()
    {
        return lineToStructuralElement;
    }
}
