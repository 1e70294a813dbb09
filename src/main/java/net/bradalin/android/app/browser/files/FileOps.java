/*
 * Operations for the file browser (copy, move, delete, rename, bookmark, trash recovery, new
 * folder), tied to the FileBrowserFragment it was built with. Every operation in this base class
 * throws IllegalArgumentException, so a call only does work when a subclass overrides it. app()
 * and tasks() hand out the fragment's app and task manager for such overrides.
 */
package net.bradalin.android.app.browser.files;

import java.util.Set;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.DeletedFilesProvider;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.TaskManager;

public class FileOps {
	private static final String TAG = FileOps.class.getName();

	/**
	 * Set once by the constructor; both accessors read through it, so it must not be null.
	 */
	protected FileBrowserFragment frag;

	public BradalinApp app() {
		return frag.app();
	}
	public TaskManager tasks() { return frag.tasks(); }

	public FileOps(FileBrowserFragment fileBrowserFragment) {
		this.frag = fileBrowserFragment;
	}

	public void markOffline(Set<FilesProvider.FFile> selection) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void copy(Set<FilesProvider.FFile> files,
			FilesProvider.FFile destination, String name) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void move(Set<FilesProvider.FFile> files,
			FilesProvider.FFile destination, String name) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	/**
	 * The set overload; a single-file delete overload follows further down.
	 */
	public void delete(Set<FilesProvider.FFile> files) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void rename(FilesProvider.FFile file, String newName) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void toggleBookmark() {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void recoverLastVersion(FilesProvider.FFile file) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	/**
	 * The single-item form; the set overload below covers multi-selection.
	 */
	public void recoverTrash(DeletedFilesProvider.FFileDeleted selection) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void recoverTrash(Set<DeletedFilesProvider.FFileDeleted> selection) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void delete(FilesProvider.FFile file) {
		throw new IllegalArgumentException("Operation not supported.");
	}

	public void createFolder(FilesProvider.FFile file, String name) {
		throw new IllegalArgumentException("Operation not supported.");
	}
}
