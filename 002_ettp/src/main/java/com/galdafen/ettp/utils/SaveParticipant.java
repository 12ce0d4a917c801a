package com.galdafen.ettp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Keeps one Serializable object across workspace sessions, stored in the plugin state area in a
 * file named by the id followed by the save number.
 */
public class SaveParticipant implements ISaveParticipant {
	private Serializable serializable;
	private String fileNameBase = "";

	protected SaveParticipant() {
	}

	/**
	 * Registers with the workspace and, if a previous session mapped this id to a file, loads the
	 * object from it. A registration failure is only logged, and the object stays null.
	 */
	public static SaveParticipant create(String id) {
		SaveParticipant saveParticipant = new SaveParticipant();
		saveParticipant.fileNameBase = id;
		ISavedState lastState = null;
		try {
			lastState = ResourcesPlugin.getWorkspace().addSaveParticipant(
					Utilities.getPlugin(), saveParticipant);
		} catch (CoreException e) {
			Logger.log(e);
		}
		if (lastState != null) {
			// we have a saved state from a previous session,
			// so try to read our last saved control info
			IPath location = lastState.lookup(new Path(id));
			// Null when the last saved state recorded nothing under this id.
			if (location != null) {
				File f = Utilities.getPlugin().getStateLocation()
						.append(location).toFile();
				saveParticipant.restoreFromFile(f);
			}
		}
		return saveParticipant;
	}

	public void setObject(Serializable serializable) {
		this.serializable = serializable;
	}

	public Serializable getObject() {
		return serializable;
	}

	@Override
	public void doneSaving(ISaveContext context) {
		// delete the old saved state since it is not necessary anymore
		Plugin myPluginInstance = Utilities.getPlugin();
		int previousSaveNumber = context.getPreviousSaveNumber();
		// For example, id "x" with previous save number 3 names the file "x3" in the state
		// location.
		String oldFileName = fileNameBase + Integer.toString(previousSaveNumber);
		File f = myPluginInstance.getStateLocation().append(oldFileName).toFile();
		f.delete();
	}

	@Override
	public void prepareToSave(ISaveContext context) throws CoreException {
	}

	@Override
	public void rollback(ISaveContext context) {
		// delete the saved state since it is not reliable
		Plugin myPluginInstance = Utilities.getPlugin();
		int saveNumber = context.getSaveNumber();
		String saveFileName = fileNameBase + Integer.toString(saveNumber);
		File f = myPluginInstance.getStateLocation().append(saveFileName)
				.toFile();
		f.delete();
	}

	@Override
	public void saving(ISaveContext context) throws CoreException {
		switch (context.getKind()) {

		// Only full saves write state; snapshots and project saves do nothing here.
		case ISaveContext.FULL_SAVE:
			// get the file name for plugin's location within the state area
			Plugin myPluginInstance = Utilities.getPlugin();
			int saveNumber = context.getSaveNumber();
			String saveFileName = fileNameBase + Integer.toString(saveNumber);
			File f = myPluginInstance.getStateLocation().append(saveFileName)
					.toFile();

			// store important information to file
			try {
				saveToFile(f);
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, Utilities.PLUGIN_ID, 0,
						ResourceManager.getResourceString("Logger.InternalError.msg"), e));
			}

			// Mapping the id to this save's file lets the next session's lookup find it.
			// needSaveNumber makes the workspace remember the number, so doneSaving can later
			// delete the previous file.
			context.map(new Path(fileNameBase), new Path(saveFileName));
			context.needSaveNumber();
			break;

		default:
			break;
		}
	}

	/** Write the important information to disk */
	private void saveToFile(File file) throws IOException {
		// With no object set, no file is created, but saving still maps the id to its name. The
		// next restore then only logs the read error and leaves the object null.
		if (serializable == null)
			return;
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(serializable);
		} finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	/** Restore important information from previously saved state. */
	private void restoreFromFile(File file) {
		// Read and cast failures are only logged, and the object keeps its previous value. The
		// file is closed whether or not reading succeeded, also when no stream header is read.
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis = new FileInputStream(file));
			serializable = (Serializable) ois.readObject();
		} catch (IOException e) {
			Logger.log(e);
		} catch (ClassNotFoundException e) {
			Logger.log(e);
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Logger.log(e);
			}
		}

	}
}
