package com.galdafen.ettp.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes the exceptions the plug-in catches (CoreException, IOException, ClassNotFoundException)
 * into the plug-in's log as errors; a CoreException's own status is shown nested in the entry.
 */
public class Logger {

	public static void log(Exception e) {
		Utilities.getPlugin().getLog().log(new Status(IStatus.ERROR, Utilities.PLUGIN_ID, 0,
				ResourceManager.getResourceString("Logger.InternalError.msg"), e));
	}
}
