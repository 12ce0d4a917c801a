/*
 * Looks up localized strings and image descriptors for the plugin held by Utilities. A string key
 * gets a leading percent sign so that Platform resolves it from the bundle's resources.
 */
package com.galdafen.ettp.utils;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ResourceManager {

	public static String getResourceString(String resource) {
		return Platform.getResourceString(Utilities.getPlugin().getBundle(),
				"%" + resource);
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(Utilities.PLUGIN_ID,
				path);
	}

}
