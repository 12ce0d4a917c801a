/*
 * Receives each change event a TreeNode fires or passes up.
 */
package com.galdafen.ettp.models.tree;

public interface ITreeListener {

    void treeChanged(TreeChangeEvent e);

}
