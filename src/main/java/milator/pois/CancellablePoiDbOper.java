/*
 * Runs one point-of-interest database job and reports the outcome once to a listener. The job is
 * chosen by an operation code at construction, and it runs on whatever thread calls run or
 * execute. The caller sets inputs through the setters before starting. execute dispatches through
 * executeBody to a private worker, which reads those fields and writes the resulting collection,
 * error flag and message back into them. Workers catch their own exceptions and record them. The
 * add and export jobs first reuse the load step and go on only if it set no error.
 */
package milator.pois;

import java.util.Enumeration;

import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.view.MapViewParams;

public class CancellablePoiDbOper implements Cancellable, Runnable {

	/**
	 * Operation codes compared by executeBody; a value matching none of them runs no work, but
	 * execute still reports to the listener.
	 */
	public static final int LOAD = 0;
	public static final int SAVE = 1;
	public static final int ADD_POI_AND_SAVE = 2;
	public static final int LOAD_POIS_FOR_MAP = 3;
	public static final int EDIT_POI_NAME = 4;
	public static final int DELETE_POI_AND_SAVE = 5;
	public static final int EXPORT_WAY_POINTS_SDCARD = 6;
	public static final int UPDATE_POI_ICON = 7;
	
	private int _operator;
	/**
	 * Set by cancel and polled by the workers at their checkpoints; once true, execute calls no
	 * listener.
	 */
	private boolean _cancelled;
	private boolean _err;
	/**
	 * Several workers append to this text instead of replacing it, so one message can hold more
	 * than one exception.
	 */
	private String _errMsg;
	private CancellablePoiDbOperListener _listener;
	private PoiCollection _poiCollection;
	/**
	 * A null URL selects the default POI store for saving, and for loading as well.
	 */
	private String _poiFileUrl;
	/**
	 * Latitude and longitude serve two jobs: the position of a new POI for ADD_POI_AND_SAVE, and
	 * the point used to find a map for LOAD_POIS_FOR_MAP.
	 */
	private double _latitude;
	private double _longitude;
	private float _altitude;
	private int _poiType;
	private String _poiName;
	private String _iconname;
	private String _mapKey;
	private int _zoomForPoi;
	private int _poiIndexToEdit;

	
	public CancellablePoiDbOper(CancellablePoiDbOperListener l, int oper)
	{
		_listener = l;
		_operator = oper;
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_poiCollection = null;
		_poiFileUrl = null;
		_latitude = -1;
		_longitude = -1;
		_altitude = Float.NaN;
		_poiType  = -1;
		_poiName = "";
		_iconname = "";
		_mapKey = "";
		// Zoom handed to PoiDb.preProcessPoisForView for every loaded collection unless
		// setZoomForPoi changes it.
		_zoomForPoi = 13;
		// -1 means no index; the rename and icon workers then return without saving, while delete
		// skips the removal but still saves.
		_poiIndexToEdit = -1;
	}
	
	public void cancel() {
		_cancelled = true;
	}
	
	public void setPoiFileUrl(String fileUrl)
	{
		_poiFileUrl = fileUrl;
	}
	
	public void setPoiCollection(PoiCollection pc)
	{
		_poiCollection = pc;
	}
	
	public void setPoiToAdd(double lat, double lon, float alt, int poiType, String name, String iconname)
	{
		_latitude = lat;
		_longitude = lon;
		_altitude = alt;
		_poiType = poiType;
		_poiName = name;
		_iconname = iconname;
	}
	
	/**
	 * The float coordinates are widened into the same double fields that setPoiToAdd fills.
	 */
	public void setLoadMapPoisParams(String mapKey, float latitude, float longitude)
	{
		_mapKey = mapKey;
		_latitude = latitude;
		_longitude = longitude;
	}
	
	public void setZoomForPoi(int z)
	{
		_zoomForPoi = z;
	}
	
	/**
	 * The index addresses the collection given through setPoiCollection, which must be set before
	 * the job runs; the name shares its field with setPoiToAdd.
	 */
	public void setPoiEditInfo(int indexToEdit, String newName)
	{
		_poiIndexToEdit = indexToEdit;
		_poiName = newName;
	}
	
	public void setPoiUpdateIcon(int index, String iconName)
	{
		_poiIndexToEdit = index;
		_iconname = iconName;
	}
	
	public boolean getCancelled()
	{
		return _cancelled;
	}
	
	private void preprocessLoadedPois(PoiCollection pc)
	{
		PoiDb.preProcessPoisForView(pc, _zoomForPoi);
	}
	
	/**
	 * Loads from the default store when no URL is set or the URL equals the default one, and
	 * otherwise from the named file. A non-null result is prepared for view and keyed by the URL.
	 * On an exception the error flag is set and the message is replaced.
	 */
	private void loadOperator()
	{
		PoiDb db = null;			
		try {
			db = PoiDb.getInstance();
	        String defaultPoiDb = db.getDefaultPoiFileUrl();
			if (_poiFileUrl == null || _poiFileUrl.equals(defaultPoiDb))
			{
				_poiCollection = db.loadDefaultPois();
			}
			else
			{
				_poiCollection = db.loadPoisFromFile(_poiFileUrl, false);
			}
			if (_poiCollection != null)
			{
				preprocessLoadedPois(_poiCollection);
				_poiCollection.setKey(_poiFileUrl);
			}
		} 
		catch (Exception e)
		{
			_err = true;
			_errMsg = e.toString();
		}

	}

	/**
	 * Writes back to the default store only when the URL is null; a URL equal to the default path
	 * still goes through savePoisToFile.
	 */
	public void saveOperator()
	{
		PoiDb db = null;			
		try {
			db = PoiDb.getInstance();
			if (_poiFileUrl == null)
			{
				db.saveDefaultPois(_poiCollection);
			}
			else
			{
				db.savePoisToFile(_poiCollection, _poiFileUrl);
			}
		} 
		catch (Exception e)
		{
			_err = true;
			_errMsg = e.toString();
		}
	}
	
	/**
	 * Reloads from storage before appending, so any collection set through setPoiCollection is
	 * replaced. The new POI gets category -1 and float coordinates. If the load yields null
	 * without an error, the makePoi call throws and the catch records it.
	 */
	private void addPoiAndSave()
	{
		try
		{
			loadOperator();
			if (getCancelled())
			{
				return;
			}
			if (!_err)
			{
				if (getCancelled())
				{
					return;
				}
				Poi newPoi = _poiCollection.makePoi((float)_latitude, (float)_longitude, _altitude, _poiType, -1);
				newPoi.setName(_poiName);
				
				if (_iconname != null && !_iconname.equals(""))
				{
					newPoi.setIconName(_iconname);
				}

				_poiCollection.addPoi(newPoi);
				saveOperator();
			}
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = _errMsg + e.toString();
		}
	}
	
	/**
	 * Returns imagePath when the point lies inside that map's extent. Otherwise it returns the
	 * first other MapDb key, in enumeration order, whose extent contains the point, or null if no
	 * map matches or the job is cancelled.
	 */
	private String findMap(String imagePath, double latitude, double longitude)
	{
		String foundMap = null;
		MapDb mapDb = MapDb.getInstance();
		MapViewParams currentMap = mapDb.getMapViewParams(imagePath);
		if (currentMap.insideMapExtent(latitude, longitude))
		{
			foundMap = imagePath;
		}
		else
		{
			Enumeration e = mapDb.keys();
			while (e.hasMoreElements())
			{
				if (getCancelled())
				{
					return null;
				}
				String path = (String) e.nextElement();
				if (imagePath != null && path.equals(imagePath))
				{
					continue;
				}
				MapViewParams vp = mapDb.getMapViewParams(path);
				if (vp.insideMapExtent(latitude, longitude))
				{
					foundMap = path;
					break;
				}
			}
		}
		return foundMap;
	}
	
	/**
	 * The search may move to another map, so the returned key, not _mapKey, names the quad that is
	 * loaded and becomes the collection's key.
	 */
	private void loadPoisForAMap()
	{
		try
		{
			String mapKey = findMap(_mapKey, _latitude, _longitude);
			if (getCancelled())
			{
				return;
			}
			if (mapKey == null)
			{
				_err = true;
				_errMsg = "Please scroll to an area for which you have a map";
				return;
			}
			
			_poiCollection = PoiDb.getInstance().loadPoisForQuad(mapKey);
			if (_poiCollection != null)
			{
				preprocessLoadedPois(_poiCollection);
				_poiCollection.setKey(mapKey);
				_poiCollection.sort();
			}
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = e.toString();
		}
	}
	
	/**
	 * Renames in place within the caller's collection. For example, with 3 POIs an index of 3
	 * fails the bound check, and the method returns without saving.
	 */
	private void editPoiNameAndSave()
	{
		Poi poiToEdit = null;
		try
		{
			if (_poiIndexToEdit >=0 && _poiIndexToEdit < _poiCollection.getSize())
			{
				poiToEdit = _poiCollection.elementAt(_poiIndexToEdit);
			}
			if (poiToEdit == null)
			{
				return;
			}
			poiToEdit.setName(_poiName);
			if (getCancelled())
			{
				return;
			}
			saveOperator();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = _errMsg + e.toString();
		}
	}
	
	/**
	 * Uses the same bound check as renaming; a null or empty icon name leaves the icon unchanged,
	 * but the collection is still saved.
	 */
	private void updatePoiIconAndSave()
	{
		Poi poiToEdit = null;
		try
		{
			if (_poiIndexToEdit >=0 && _poiIndexToEdit < _poiCollection.getSize())
			{
				poiToEdit = _poiCollection.elementAt(_poiIndexToEdit);
			}
			if (poiToEdit == null)
			{
				return;
			}
			if (_iconname != null && !_iconname.equals(""))
			{
				poiToEdit.setIconName(_iconname);
			}
			if (getCancelled())
			{
				return;
			}
			saveOperator();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = _errMsg + e.toString();
		}
	}
	
	private void deletePoiAndSave()
	{
		try
		{
			if (_poiIndexToEdit >= 0 && _poiIndexToEdit < _poiCollection.getSize())
			{
				_poiCollection.removeElementAt(_poiIndexToEdit);
			}			
			if (getCancelled())
			{
				return;
			}
			saveOperator();
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = _errMsg + e.toString();
		}
	}
	
	/**
	 * Loads as LOAD does, replacing any collection set earlier, and then writes the result through
	 * PoiDb.saveAsWayPointGpx.
	 */
	private void exportWayPointtoSdCard()
	{
		try
		{
			loadOperator();
			if (getCancelled())
			{
				return;
			}
			if (!_err)
			{
				if (getCancelled())
				{
					return;
				}
				
				PoiDb db = PoiDb.getInstance();
				db.saveAsWayPointGpx(_poiCollection);
			}
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg = _errMsg + e.toString();
		}
	}
	
	public void executeBody()
	{
		if (_operator == LOAD)
		{
			loadOperator();
		}
		else if (_operator == SAVE)
		{
			saveOperator();
		}
		else if (_operator == ADD_POI_AND_SAVE)
		{
			addPoiAndSave();
		}
		else if (_operator == LOAD_POIS_FOR_MAP)
		{
			loadPoisForAMap();
		}
		else if (_operator == EDIT_POI_NAME)
		{
			editPoiNameAndSave();
		}
		else if (_operator == CancellablePoiDbOper.UPDATE_POI_ICON)
		{
			updatePoiIconAndSave();
		}
		else if (_operator == CancellablePoiDbOper.DELETE_POI_AND_SAVE)
		{
			deletePoiAndSave();
		}
		else if (_operator == CancellablePoiDbOper.EXPORT_WAY_POINTS_SDCARD)
		{
			exportWayPointtoSdCard();
		}
	}
	
	/**
	 * Unless cancelled, the listener receives the collection, error state and edit index as the
	 * worker left them. If dispatch or that call throws, the catch appends the exception text and
	 * calls the listener again.
	 */
	public void execute() {
		try
		{
			executeBody();
			if (!getCancelled())
			{
				_listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg, _poiIndexToEdit);
			}
		}
		catch (Exception e)
		{
			if (!getCancelled())
			{
				_err = true;
				_errMsg = _errMsg + e.toString();
				_listener.poiDbOperResult(_operator, _poiFileUrl, _poiCollection, _err, _errMsg, _poiIndexToEdit);
			}
		}
	}

	public void run() {
		execute();
	}

}
