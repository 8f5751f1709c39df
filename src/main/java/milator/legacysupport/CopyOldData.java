/*
 * Moves user data from legacy storage locations into current ones, once per install: the track
 * directory, imported route data and the default waypoint file. A marker file written in the map
 * base directory records that the migration ran, and its presence makes later runs return early.
 * The work is meant for a background thread through run(). Each copy step is tried on its own, so
 * a failure is added to the shared error flag and message and the later steps still run. A step is
 * skipped with a debug line when its destination already holds data. The listener gets one call at
 * the end unless cancelled.
 */
package milator.legacysupport;

import java.io.File;
import java.io.IOException;

import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.storage.MapDb;
import milator.util.Dbg;
import milator.util.FileUtil;

public class CopyOldData implements Runnable
{
	/**
	 * Only the existence of this file in the MapDb base directory is checked, never its contents.
	 */
	private static String DATA_COPIED_FILENAME = "datamig.txt";
	public static interface CopyOldDataListener
	{
		public abstract void copyOldDataFinished(boolean err, String errMsg);
	};
	
	private CopyOldDataListener _listener;
	
	private boolean _cancelled;
	
	private boolean _err;
	private String _errMsg;
	
	/**
	 * Copies the whole legacy track tree only when the new track directory has zero entries, so
	 * existing tracks are never overwritten; a missing legacy directory means there is nothing to
	 * migrate.
	 */
	private static void copyTrackData() throws IOException
	{
		MapDb mapDb = MapDb.getInstance();
		String legacyTopTrackDir = mapDb.getLegacyTopTrackDirectory();
		
		if (!FileUtil.exists(legacyTopTrackDir))
		{
			return;
		}
		String topTrackDir = mapDb.getTrackDirectory("", "", true);
		File topTrackDirFile = new File(topTrackDir);
		int numFilesInNewTrackDir = topTrackDirFile.list().length;
		if (numFilesInNewTrackDir == 0)
		{
			File fromFile = new File(legacyTopTrackDir);
			FileUtil.CopyFolder(fromFile, topTrackDirFile);
		}
		else
		{
			Dbg.println("Skipped copyTrackData: Avoid data overwrite");
		}
	}
	/**
	 * RouteDb decides whether copying would lose data; after a copy, its indices are reread so
	 * they reflect the copied files.
	 */
	private static void copyRouteData() throws IOException
	{
		RouteDb routeDb = RouteDb.getInstance();
		String legacyPlacesDirUrl = routeDb.getLegacyTopImportDirUrl();
		if (!FileUtil.exists(legacyPlacesDirUrl))
		{
			return;
		}
	
		boolean importFromLegacyWithoutDataLoss = routeDb.canImportFromLegacyWithoutDataLoss();
		if (importFromLegacyWithoutDataLoss)
		{
			String topImportDirUrl = routeDb.getTopImportDirUrl();
			File fromFile = new File(legacyPlacesDirUrl);
			File toFile = new File(topImportDirUrl);
			FileUtil.CopyFolder(fromFile, toFile);
			routeDb.rereadIndices();
		}
		else
		{
			Dbg.println("Skipped copyRouteData: Avoid data overwrite");
		}
	}

	/**
	 * Copies the single legacy waypoint file only when no file exists at the new location.
	 */
	private static void copyDefaultWayPoints() throws IOException
	{
		PoiDb poiDb = PoiDb.getInstance();
		String legacyDefaultWayPointsDataUrl = poiDb.getLegacyDefaultPoiFileUrl();
		if (!FileUtil.exists(legacyDefaultWayPointsDataUrl))
		{
			return;
		}
		String newDefaultWayPointsDataUrl = poiDb.getDefaultPoiFileUrl();
		if (!FileUtil.exists(newDefaultWayPointsDataUrl))
		{
			File fileSrc = new File(legacyDefaultWayPointsDataUrl);
			File fileDst = new File(newDefaultWayPointsDataUrl);
			FileUtil.CopyFile(fileSrc,fileDst);
		}
		else
		{
			Dbg.println("Skipped copyDefaultWayPoints: Avoid data overwrite");
		}
	}

	/**
	 * Adds a separator only when it is missing, e.g. base "/a/b" and "/a/b/" both give
	 * "/a/b/datamig.txt".
	 */
	private static String getDataCopiedFileUrl()
	{
		MapDb mapDb = MapDb.getInstance();
		String baseDirUrl = mapDb.getBaseDirUrl();
		if (!baseDirUrl.endsWith("/"))
		{
			baseDirUrl = baseDirUrl + "/";
		}
		return baseDirUrl + DATA_COPIED_FILENAME;
	}
	private void createDoneFile() throws IOException
	{
		String url = getDataCopiedFileUrl();
		FileUtil.writeStringToFile(url, "DONE");
	}
	public static boolean getOldDataAlreadyCopied()
	{
		return FileUtil.exists(getDataCopiedFileUrl());
	}
	public CopyOldData(CopyOldDataListener listener)
	{
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errMsg = "";
	}
	
	/**
	 * The marker file is written even when an earlier step failed, so a failed migration is not
	 * retried on a later run. Each failure puts its step name before the message so far, e.g. a
	 * track failure e1 then a route failure e2 gives "copyRouteDatacopyTrackData" + e1 + e2.
	 */
	private void executeBody() 
	{
		if (getOldDataAlreadyCopied())
		{
			return;
		}
		try
		{
			copyTrackData();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = "copyTrackData" + _errMsg + e.toString();
		}

		try
		{
			copyRouteData();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = "copyRouteData" +  _errMsg + e.toString();
		}

		try
		{
			copyDefaultWayPoints();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = "copyDefaultWayPoints" +  _errMsg + e.toString();
		}

		try
		{
			createDoneFile();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = "createDoneFile" +  _errMsg + e.toString();
		}
	}
	private boolean getCancelled()
	{
		return _cancelled;
	}
	/**
	 * Runs on the caller's thread, which is the worker thread when started through run(); no call
	 * is made when cancelled or when there is no listener.
	 */
	private void issueCallBack()
	{
		if (!getCancelled())
		{
			if (_listener != null)
			{
				_listener.copyOldDataFinished(_err, _errMsg);
			}
		}	
	}
	
	/**
	 * The outer catch handles exceptions escaping executeBody or thrown by the listener; in the
	 * latter case the listener is called again, with the error set.
	 */
	public void execute()
	{
		try
		{
			executeBody();
			issueCallBack();
		}
		catch (Exception e)
		{
			if (!getCancelled())
			{
				_err = true;
				_errMsg += e.toString();
				issueCallBack();
			}
		}
	}
	
	/**
	 * Lets the task be passed straight to a Thread.
	 */
	public void run()
	{
		execute();
	}
}
