package com.galdafen.ettp.models.tests;

import org.eclipse.core.resources.IFile;

/**
 * The <code>ITraceContainer</code> defines one abstract nessessary method
 * <code>public IFile getTrace()</code>.
 */
public interface ITraceContainer {

    /**
     * Returns the workspace file of the trace this object represents.
     */
    public IFile getTrace();

}
