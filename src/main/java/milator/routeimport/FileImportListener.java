package milator.routeimport;

import java.util.ArrayList;

/*
 * This is the interface through which the file import operations
 * interact with the file import listener
 */
public interface FileImportListener
{
	/**
	 * Receives the import outcome: err flags failure, errStr explains it, objects holds the
	 * results.
	 */
	public void fileImported(boolean err, String errStr, ArrayList<Object> objects);
}
