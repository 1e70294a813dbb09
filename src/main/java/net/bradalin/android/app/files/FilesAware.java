package net.bradalin.android.app.files;

import net.bradalin.android.app.model.FBundle;

/**
 * Receives the loaded files as one FBundle.
 */
public interface FilesAware {
	/**
	 * Called when files have been loaded.
	 * @param fbundle
	 */
	public void onFilesLoaded(FBundle fbundle);
}
