/*
 * Background job that deletes report cache directories from the system temp folder and then the
 * reports index, guarded by a lock file shared with GenerateReportJob.
 */
package com.galdafen.ettp.actions;

import com.galdafen.ettp.utils.ResourceManager;
import com.galdafen.ettp.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Removes report cache files
 */
public class ClearCacheJob extends Job {
	public ClearCacheJob() {
		super(ResourceManager.getResourceString("ClearCacheJob.name"));
	}

	/**
	 * The family is the class itself, so cancel and join calls given ClearCacheJob.class reach
	 * every instance.
	 */
	public boolean belongsTo(Object family) {
		return this.getClass().equals(family);
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			// createNewFile is atomic, so a false result means the lock is already held, and the
			// job ends with an error naming the lock file.
			if (!GenerateReportJob.REPORTS_INDEX_LOCK.createNewFile()) {
				return new Status(IStatus.ERROR, "com.galdafen.ettp", 0,
						ResourceManager.getResourceString("ClearCacheJob.lockExists.message") + ' '
								+ GenerateReportJob.REPORTS_INDEX_LOCK, null);
			}
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.galdafen.ettp", 0,
					ResourceManager.getResourceString("ClearCacheJob.unexpectedException.message"), e);
		}
		try {
			File targetDir = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
			File dirsToDelete[] = targetDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith("stargen.report"); //$NON-NLS-1$
				}
			});
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// One unit per directory plus one for the index, so three directories give four units.
			monitor.beginTask(ResourceManager.getResourceString("ClearCacheJob.name"), dirsToDelete.length + 1);
			for (int i = 0; i < dirsToDelete.length; i++) {
				File dirToDelete = dirsToDelete[i];
				monitor.subTask(dirToDelete.getName());
				Utilities.deleteRecursively(dirToDelete);
				monitor.worked(1);
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
			}
			GenerateReportJob.REPORTS_INDEX.delete();
			monitor.worked(1);
			return Status.OK_STATUS;
		} finally {
			// The lock is released on success, cancellation or exception alike.
			GenerateReportJob.REPORTS_INDEX_LOCK.delete();
		}
	}
}
