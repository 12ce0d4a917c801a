/*
 * Wraps a workspace file as an editor input that also carries one entry name, which is shown after
 * the file's name.
 */
package com.galdafen.ettp.editors.utt;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

public class ZipTraceEditorInput extends FileEditorInput
{
    private String entryName;

    public ZipTraceEditorInput(IFile file, String entryName)
    {
        super(file);
        this.entryName = entryName;
    }

    public String getEntryName()
    {
        return this.entryName;
    }

    @Override public String getFactoryId()
    {
        return super.getFactoryId();
    }

    @Override public String getName()
    {
        // For example, a file named t.zip with entry e gives "t.zip (e)".
        return super.getName() + " (" + entryName + ")";
    }
}
