/*
 * Callback that reports whether resort files loaded, with the resort tree or an error message.
 */
package milator.storage;

import milator.util.Tree;

/**
 * Receives the resort tree that ResortFilesLoadWorker read.
 */
public interface ResortFilesLoadListener {
	public void resortFileLoaded(boolean succ, Tree resortTree, String errorMesg);
}
