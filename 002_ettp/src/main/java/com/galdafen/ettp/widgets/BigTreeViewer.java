package com.galdafen.ettp.widgets;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class implements an alternative to the SWT Tree class. It is 
 * optimized to display trees without limitation of their size.
 */
public class BigTreeViewer extends Canvas {
    private ILabelProvider labelProvider;

    /**
     * The default model starts with no expanded paths, so a new model shows only the root line
     * until it is expanded.
     */
    TreeStateModel stateModel = new DefaultTreeStateModel ();
    
    private TreeModel model;

    private Tree tree;

    /**
     * -1 marks the count as stale; getLineCount recomputes it on the next call.
     */
    private int lineCount = 0;

    public BigTreeViewer (Composite parent, int style) {
        super (parent, style);
        // The Tree is a child of this canvas, and populateTree moves it to negative offsets, so
        // the canvas's own scroll bars decide which part shows.
        tree = new Tree (this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
        tree.addSelectionListener (new SelectionAdapter () {
            public void widgetSelected (SelectionEvent e) {
                super.widgetSelected (e);
            }

            // Rebuilds the visible window from the current scroll positions.
            public void widgetDefaultSelected (SelectionEvent e) {
                updatePosition ();
            }
        });
        // A resize changes the client height, which sets the thumb and page size of the vertical
        // bar.
        addControlListener (new ControlAdapter () {
            public void controlResized (ControlEvent e) {
                updateVScroll ();
            }
        });
        getHorizontalBar ().addSelectionListener (new SelectionAdapter () {
            public void widgetDefaultSelected (SelectionEvent e) {
                updatePosition ();
            }

            public void widgetSelected (SelectionEvent e) {
                updatePosition ();
            }
        });
        getVerticalBar ().addSelectionListener (new SelectionAdapter () {
            public void widgetDefaultSelected (SelectionEvent e) {
                updatePosition ();
            }

            public void widgetSelected (SelectionEvent e) {
                updatePosition ();
            }
        });
        tree.addTreeListener (new TreeAdapter () {
            public void treeCollapsed (TreeEvent e) {
                // The item's data is the TreePath stored by ItemFactory, so the event maps
                // straight to a model position.
                TreePath path = (TreePath) ((TreeItem) e.item).getData ();
                stateModel.collapse (path);
                removeLinesInside (path);
                // This runs while lineCount still holds the old count, so the full old range is
                // scanned; after a collapse, a recomputed count would be smaller and would leave
                // entries past it.
                removeCachedLines (path);
                lineCount = -1;
                updateVScroll ();
            }
            
            public void treeExpanded (TreeEvent e) {
                TreePath path = (TreePath) ((TreeItem) e.item).getData ();
                stateModel.expand (path);
                removeLinesInside (path);
                removeCachedLines (path);
                lineCount = -1;
                updateVScroll ();
            }
        });
        updateVScroll ();
    }

    /**
     * Sets that label provider used by the tree structure.
     */
    public void setLabelProvider (ILabelProvider provider) {
        this.labelProvider = provider;
    }

    /**
     * Sets that tree model.
     */
    public void setModel (TreeModel model) {
        // Reassigning the same model does nothing; a new model discards both caches, since they
        // hold counts and paths of the old tree.
        if (this.model != model) {
            this.model = model;
            lineCount = -1;
            linesInside.clear ();
            cachedLines.clear ();
            updateVScroll ();
        }
    }
    
    public Object getNode (TreePath path) {
        if (path == null) {
            throw new IllegalArgumentException ("path is null");
        }
        // Resolves a path by walking from the root, one recursion per level. For path 2.5 it
        // returns child 5 of child 2 of the root. Without a model it returns null.
        TreeModel model = getModel ();
        if (model != null) {
            if (path.isRoot ()) {
                return model.getRoot ();
            } else {
                int d = path.getDepth () - 1; 
                Object parent = getNode (path.getParentPath (d));
                return model.getChildAt (parent, path.getPositionAtLevel (d));
            }
        } else {
            return null;
        }
    }

    public int getChildrenCount (TreePath path) {
        TreeModel model = getModel ();
        if (model == null) {
            return 0;
        } else {
            return model.getChildrenCount (getNode (path));
        }
    }
    
    public boolean isExpanded (TreePath path) {
        return stateModel.isExpanded (path);
    }
    
    public int getLineCount () {
        // The count is the root's line plus the visible lines below it, reused until an expansion
        // change or a new model resets it to -1.
        if (lineCount < 0) {
            TreeModel model = getModel ();
            if (model == null) {
                lineCount = 0;
            } else {
                lineCount = countLines (TreePath.ROOT);
            }
        }
        return lineCount;
    }
    
    // paths found at every 256th line, keyed by line number
    private Map cachedLines = new HashMap ();
    
    public TreePath getPathByLine (int line) {
        if (line < 0) {
            return null;
        } else {
            try {
                TreePath p = null;
                int l;
                for (l = line / 256 * 256; l > 0; l -= 256) {
                    p = (TreePath) cachedLines.get (new Integer (l));
                    if (p != null) {
                        break;
                    }
                }
                if (p == null) {
                    p = TreePath.ROOT;
                }
                TreeWalker w = new TreeWalker (p);
                // Each pass advances one line, or skips a whole subtree when its cached count c is
                // less than the remaining distance, so all c lines lie before the target. Example:
                // at l = 300, heading for 900, a 400-line subtree here moves l to 700 in one jump.
                while (l < line) {
                    Integer c = (Integer) linesInside.get (w.getPath ());
                    if (c != null && c.intValue () < line - l) {
                        w.jumpForward ();
                        l += c.intValue ();
                    } else {
                        w.stepForward ();
                        l++;
                    }
                    // Any multiple of 256 that l lands on exactly is recorded for later lookups; a
                    // jump can pass over one without recording it.
                    if (l % 256 == 0) {
                        cachedLines.put (new Integer (l), w.getPath ());
                    }
                }
                return w.getPath ();
            } catch (IllegalStateException ex) {
                return null;
            }
        }
    }
    
    
    /**
     * Drops cached line positions that a change at path could shift, scanning down from the
     * highest multiple of 256 in the current count. Lines move only after the changed node, so the
     * scan stops at the first entry that lies before it in pre-order. An entry equal to path is
     * removed too.
     */
    private void removeCachedLines (TreePath path) {
        for (int l = getLineCount () / 256 * 256; l > 0; l -= 256) {
            Integer il = new Integer (l);
            TreePath p = (TreePath) cachedLines.get (il);
            if (p != null) {
                if (isBefore (p, path)) {
                    return;
                } else {
                    cachedLines.remove (il);
                }
            }
        }
    }
    
    /**
     * Compares paths in pre-order: the first differing position decides, and when one path is a
     * prefix of the other the shorter one comes first. So 1.2 is before 1.3, 1 is before 1.0, 1.5
     * is before 2, and equal paths give false.
     */
    private boolean isBefore (TreePath a, TreePath b) {
        int ad = a.getDepth ();
        int bd = b.getDepth ();
        int ml = Math.min (ad, bd);
        for (int i = 0; i < ml; i++) {
            int al = a.getPositionAtLevel (i);
            int bl = b.getPositionAtLevel (i);
            if (al < bl) {
                return true;
            } else if (al > bl) {
                return false;
            }
        }
        return ad < bd;
    }
    
    /**
     * A change at path alters the line count of the path itself and of every ancestor, so each of
     * those cached counts is dropped; the loop stops at the root, which is removed separately.
     */
    private void removeLinesInside (TreePath path) {
        while (!path.isRoot ()) {
            linesInside.remove (path);
            path = path.getParentPath (path.getDepth () - 1);
        }
        linesInside.remove (TreePath.ROOT);
    }
    
    // line counts of subtrees having at least 256 lines, keyed by path
    private Map linesInside = new HashMap ();
    
    private int countLines (TreePath path) {
        Integer c = (Integer) linesInside.get (path);
        if (c != null) {
            return c.intValue ();
        } else {
            return doCountLines (path, getNode (path));
        }
    }
    
    /**
     * Counts the node's own line. When the node is expanded, it also adds one line per collapsed
     * child and the full count of each expanded child, taken from the cache or by recursion.
     * Collapsed subtrees are never descended. Example: an expanded node with ten children, one of
     * them expanded with ten collapsed children, counts 1 + 9 + 11 = 21.
     */
    private int doCountLines (TreePath path, Object node) {
        TreeModel model = getModel ();
        if (model == null) {
            return 0;
        } else {
            int n = 1;
            if (isExpanded (path)) {
                int cc = model.getChildrenCount (node);
                for (int i = 0; i < cc; i++) {
                    TreePath tp = new TreePath (path, i);
                    if (isExpanded (tp)) {
                        Integer c = (Integer) linesInside.get (tp);
                        if (c != null) {
                            n = n + c.intValue ();
                        } else {
                            n = n + doCountLines (tp, model.getChildAt (node, i));
                        }
                    } else {
                        n++;
                    }
                }
            }
            // Only counts of 256 or more are cached, so smaller subtrees are recounted inside each
            // uncached parent count.
            if (n >= 256) {
                linesInside.put (path, new Integer (n));
            }
            return n;
        }
    }

    /**
     * The vertical bar works in pixels: 1000 lines at 20 pixels per item give a maximum of 20000.
     * The thumb and the page equal the client height, and one arrow step is one item.
     */
    private void updateVScroll () {
        ScrollBar sb = getVerticalBar ();
        sb.setMinimum (0);
        sb.setMaximum (getLineCount () * tree.getItemHeight ());
        sb.setThumb (getClientArea ().height) ;
        sb.setIncrement (tree.getItemHeight ());
        sb.setPageIncrement (getClientArea ().height);
        updatePosition ();
    }
    
    /**
     * Converts the bar position to lines. With selection 45, item height 20 and client height 100,
     * startLine is 2 and endLine rounds the bottom edge up to (45 + 100 + 19) / 20 = 8. That
     * builds seven lines, and the 5 leftover pixels become the vertical offset. Painting is
     * suspended while the items are replaced.
     */
    private void updatePosition () {
        setRedraw (false);
        int itemHeight = tree.getItemHeight ();
        ScrollBar sb = getVerticalBar ();
        int startLine = sb.getSelection () / itemHeight;
        int endLine = (sb.getSelection () + getClientArea ().height + itemHeight - 1) / itemHeight;
        populateTree (startLine, endLine + 1 - startLine, sb.getSelection () % itemHeight);
        // Measured after populateTree, because calculateWidth reads the Tree's new location to
        // tell which items are on screen.
        int width = calculateWidth (tree.getItems ());
        ScrollBar hs = getHorizontalBar ();
        hs.setMinimum (0);
        hs.setMaximum (width);
        hs.setThumb (getClientArea ().width);
        hs.setIncrement (16);
        hs.setPageIncrement (getClientArea ().width / 2);
        setRedraw (true);
        update ();
    }

    /**
     * Rebuilds the Tree from scratch for count lines starting at startLine. ItemFactory also
     * creates each ancestor of those lines, so the items nest under their real parents even when
     * those parents lie above the window.
     */
    private void populateTree (int startLine, int count, int delta) {
        tree.removeAll ();
        ItemFactory f = new ItemFactory ();
        TreeItem firstItem = null;
        if (getModel () != null) {
            TreePath path = getPathByLine (startLine);
            if (path != null) {
                TreeWalker w = new TreeWalker (path);
                int i = 0;
                while (i < count) {
                    TreeItem item = f.createItem (w.getPath ());
                    if (firstItem == null) {
                        firstItem = item;
                    }
                    // The item for the current path is made before stepping, so reaching the end
                    // of the tree still keeps the last line and ends the loop with fewer than
                    // count items.
                    try {
                        w.stepForward ();
                        i++;
                    } catch (IllegalStateException ex) {
                        break;
                    }
                }
            }
        }
        updateState (tree.getItems ());
        if (firstItem != null) {
            // Ancestor rows above the first wanted line push it down inside the Tree. The Tree is
            // therefore moved up by that row's y plus the partial-row delta, and left by the
            // horizontal scroll position, putting the line at the top of the client area.
            int y = firstItem.getBounds ().y + delta; 
            tree.setBounds (
                getClientArea ().x - getHorizontalBar ().getSelection (), 
                getClientArea ().y - y, 
                65536, 
                65536
            );
        }
    }
    
    public TreeModel getModel() {
        return model;
    }
    
    /**
     * Returns the largest right edge among items whose rows overlap the client area once the
     * Tree's vertical offset is added, descending only into expanded paths. With top -40 and
     * height 100, a row at y 30 of height 20 spans 10 to 30 on screen and counts.
     */
    private int calculateWidth (TreeItem [] items) {
        int top = tree.getLocation ().y;
        int height = getClientArea ().height;
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            TreeItem item = items [i];
            TreePath path = (TreePath) item.getData ();
            Rectangle bounds = item.getBounds ();
            if (
                bounds.y + bounds.height + top > 0
                && bounds.y + top < height
            ) {
                width = Math.max (width, bounds.x + bounds.width);
            }
            if (path != null && isExpanded (path)) {
                width = Math.max (width, calculateWidth (item.getItems ()));
            }
        }
        return width;
    }
    
    /**
     * Handles children first. For each item with a path, it compares the model's child count with
     * the items built under it. If children are missing and the last built child is not the
     * model's last child, it adds an empty placeholder so the item can still expand; a node with
     * ten children of which only 0 to 3 were built gets one. Placeholders have no data and are
     * skipped. Finally, the item's expansion follows the state model.
     */
    private void updateState (TreeItem [] items) {
        for (int i = 0; i < items.length; i++) {
            TreeItem item = items [i];
            updateState (item.getItems ());
            TreePath path = (TreePath) item.getData ();
            if (path != null) {
                int childCount = getChildrenCount (path);
                int itemCount = item.getItemCount ();
                if (childCount > itemCount) {
                    TreePath lastPath = new TreePath (path, childCount - 1);
                    TreeItem lastItem = null;
                    if (itemCount > 0) {
                        lastItem = item.getItem (itemCount - 1);
                    }
                    if (lastItem == null || !lastPath.equals (lastItem.getData ())) {
                        new TreeItem (item, SWT.NONE);
                    }
                }
                items [i].setExpanded (isExpanded (path));
            }
        }
    }
    
    /**
     * Lives for one populateTree call and maps each path to the one item built for it, so shared
     * ancestors are built once. A non-root item goes under its parent's item, which recursion
     * builds first. The label comes from the label provider or the node's toString, and the path
     * is stored as item data.
     */
    private class ItemFactory {
        private Map createdItems = new HashMap ();
        
        public TreeItem createItem (TreePath path) {
            TreeItem item = (TreeItem) createdItems.get (path);
            if (item == null) {
                if (path.isRoot ()) {
                    item = new TreeItem (tree, SWT.NONE);
                } else {
                    int d = path.getDepth ();
                    TreePath parent = path.getParentPath (d - 1);
                    item = new TreeItem (createItem (parent), SWT.NONE);
                }
                Object node = getNode (path);
                if (labelProvider != null) {
                    item.setText (labelProvider.getText (node));
                } else {
                    item.setText (node.toString ());
                }
                item.setData (path);
                createdItems.put (path, item);
            }
            return item;
        }
    }
    
    /**
     * Moves a path through the visible lines in pre-order, asking the viewer for expansion and
     * child counts at each move; the step methods follow expanded children, while the jump methods
     * skip them.
     */
    private class TreeWalker {
        private TreePath path;
        
        public TreeWalker () {
            this (TreePath.ROOT);
        }
        
        public TreeWalker (TreePath path) {
            if (path == null) {
                throw new IllegalArgumentException ("path is null");
            }
            this.path = path;
        }

        public TreePath getPath () {
            return path;
        }
        
        /**
         * Moves to the previous line: the last visible descendant of the previous sibling, reached
         * by taking the last child while nodes are expanded, or the parent when this is a first
         * child.
         */
        public void stepBack () {
            if (path.isRoot ()) {
                throw new IllegalStateException ("Already at root");
            } else {
                int d = path.getDepth ();
                int l = path.getPositionAtLevel (d - 1);
                TreePath p = path.getParentPath (d - 1);
                if (l != 0) {
                    path = new TreePath (p, l - 1);
                    while (isExpanded (path)) {
                        int c = getChildrenCount (path);
                        if (c > 0) {
                            path = new TreePath (path, c - 1);
                        } else {
                            return;
                        }
                    }
                } else {
                    path = p;
                }
            }
        }

        /**
         * Moves to the previous sibling, or to the parent for a first child, without entering any
         * subtree.
         */
        public void jumpBack () {
            if (path.isRoot ()) {
                throw new IllegalStateException ("Already at root");
            } else {
                int d = path.getDepth ();
                int l = path.getPositionAtLevel (d - 1);
                TreePath p = path.getParentPath (d - 1);
                if (l == 0) {
                    path = p;
                } else {
                    path = new TreePath (p, l - 1);
                }
            }
        }
        
        /**
         * Moves to the first child when expanded with children, otherwise to the next sibling of
         * this node or of its nearest ancestor that has one. From 1.9, where node 1 has ten
         * children, it moves to 2 if the root has a third child. With no such sibling it throws,
         * so a collapsed root has no following line.
         */
        public void stepForward () {
            if (isExpanded (path)) {
                int c = getChildrenCount (path);
                if (c > 0) {
                    path = new TreePath (path, 0);
                    return;
                }
            }
            TreePath p = path;
            while (!p.isRoot ()) {
                int d = p.getDepth ();
                int l = p.getPositionAtLevel (d - 1);
                p = p.getParentPath (d - 1);
                int c = getChildrenCount (p);
                if (l < c - 1) {
                    path = new TreePath (p, l + 1);
                    return;
                }
            }
            throw new IllegalStateException ("Already at end");
        }
        
        /**
         * Never enters this node's children, so the whole subtree is skipped; getPathByLine pairs
         * this with cached subtree counts.
         */
        public void jumpForward () {
            TreePath p = path;
            while (!p.isRoot ()) {
                int d = p.getDepth ();
                int l = p.getPositionAtLevel (d - 1);
                p = p.getParentPath (d - 1);
                int c = getChildrenCount (p);
                if (l < c - 1) {
                    path = new TreePath (p, l + 1);
                    return;
                }
            }
            throw new IllegalStateException ("Already at end");
        }
    }
}
