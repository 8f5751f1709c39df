package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.io.FileSystemPageStore;

import java.io.File;
import java.io.IOException;

/**
 * R-Tree Spatial Index Suitable for Use in programs which need to store / recall spatial information.
 *
 * This index divides the world map into rectangles (rTree uses rectangular regions).
 * For each rectangular region it stores which items / records are present within that rectangle.
 *
 * When the user passes in a criteria, It returns all items in the matching rectangle.
 *
 * @see IndexEntry
 * @see ShapeList
 */
public class RTreeSpatialIndex implements SpatialIndex {
	/**
	 * Half-height, in degrees of latitude, of the search box built by getApproxRect.
	 */
	public static final float LAT_DELTA = 0.00023f;
	public static final String PROPERTY_VALUE = "RTREE";
	/**
	 * A negative value means not yet computed. The first computed value is cached.
	 */
	private float long_delta = -1.0f;
	public RTree tree;
	
	/**
	 * If the tree cannot be created, the TreeException is logged and tree stays null. delete,
	 * insert(ShapeList), close and isEmpty then return early.
	 */
	public RTreeSpatialIndex(File file) {
		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("RTreeSpatialIndex() Opening R-Tree Spatial Index. " + file.getName() , this);
		
		try {
			FileSystemPageStore fsps = new FileSystemPageStore(file);
			tree = new RTree(fsps);
			
			System.out.println("hbist: remove this");
			tree.recurseall();
		} catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not create R-Tree Spatial Index. " + e.getMessage(), this);
		}
	}

	/**
	 * Returns all records whose bounds intersect the given area.
	 *
	 * @param area
	 * @throws IOException 
	 * @return the matching records, or an empty list on error
	 */
	public ShapeList search(Rectangle area) throws IOException {
		if (tree == null)
			return new ShapeList(0);

		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("R-Tree search algorithm running. [" + tree.store.toString() + "]", this);

		try {
			return tree.search(area);
		} catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Error searching index. " + e.getMessage(), this);
		} catch (LockTimeoutException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Error searching index. " + e.getMessage(), this);
		}

		return new ShapeList(0);
	}

	public void delete(Rectangle mbr) throws IOException {
		if (tree == null)
			return;
			
		try {
			tree.delete(mbr);
		}
		catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not delete index region. " + e.getMessage(), this);
		} catch (LockTimeoutException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not delete index region. " + e.getMessage(), this);
		}
	}

	public void delete(IndexEntry entry) throws IOException {
		MobileGIS.log.error("Not Implemented. Can't delete individual entries frm R-Tree.", this);
	}

	public void insert(ShapeList list) throws IOException {
		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("RTreeSpatialIndex.insert() Adding " + list.count + " records.", this);
		
		if (tree == null)
			return;
		
		// Only the first list.count slots of data are read.
		for (int i = 0; i < list.count; i++) {
			insert(list.data[i].index);
		}
	}

	/**
	 * Tree errors are logged and not rethrown.
	 */
	public void insert(IndexEntry entry) throws IOException {
		try {
			tree.insert(entry);
		}
		catch (TreeException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not insert index entry. " + e.getMessage(), this);
		}
		catch (LockTimeoutException e) {
			MobileGIS.log.error("RTreeSpatialIndex() Could not insert index entry. " + e.getMessage(), this);
		}
	}

	public void close() {
		if (tree == null)
			return;
		
		try {
			tree.close();
		}
		catch (TreeException e) {
		}
	}

	public boolean isEmpty() {
		if (tree == null)
			return true;
		
		return (tree.store.getRoot().getEntriesCount() == 0);
	}

	public void finalize() {
		close();
	}


	/*************************************************************
	 * Implementation of the IOAccounting interface.
	 */
	public int getBytesWritten() {
		return tree.getBytesWritten();
	}

	/*************************************************************
	 * Implementation of the IOAccounting interface.
	 */
	public int getBytesRead() {
		return tree.getBytesRead();
	}


	private static class RTreeSpatialIndexBuilder {
	}

	
	public float find_long_delta(Point userposition) {
		// The cached value is reused for any later position until find_long_delta(p, true) is
		// called. Higher absolute latitude gives a wider band: for example, -45 becomes 45 and
		// falls in the 0.00035 band.
		if( long_delta < 0) {
			float number = userposition.getLatitude();
	
			if(number < 0) {
					number = -number;
			}
		
			if( number <= 30) 
					long_delta = 0.00025f;
			else if( number < 40) 
					long_delta = 0.00030f;
			else if( number < 50) 
					long_delta = 0.00035f;
			else if( number < 60) 
					long_delta = 0.00050f;
			else if( number < 60) 
					long_delta = 0.00075f;
			else
					long_delta = 0.00080f;
		}
	
	return long_delta;
	}		

	public float find_long_delta(Point userposition, boolean recompute) {
		if(recompute) {
			// Clearing the cache forces the bands to be evaluated again for this position.
			long_delta = -1;
		}

		return find_long_delta(userposition);
	}
	
    public Rectangle getApproxRect(Point userlocation){
		float minlat = userlocation.lat - LAT_DELTA;
		float maxlat = userlocation.lat + LAT_DELTA;
		float minlon = userlocation.lon - find_long_delta(userlocation);
		float maxlon = userlocation.lon + find_long_delta(userlocation);
		// Corners are given as lat,lon pairs in the order (minlat,minlon), (maxlat,minlon),
		// (maxlat,maxlon), (minlat,maxlon). Example: lat 10 spans 9.99977 to 10.00023.
		float[] approx_rect = {minlat, minlon, maxlat, minlon, maxlat, maxlon, minlat, maxlon};
		return new Rectangle(approx_rect);
    }
	
	static final double myepsilon = 0.000005;
	/**
	 * Treats (minLat,minLon) to (maxLat,maxLon) as a segment and measures from the GPS point to
	 * its closest point, working in degree space. Example: start (0,0), end (0,2), point (1,1): u
	 * = (1*0 + 1*2) / 4 = 0.5, so the foot is (0,1).
	 */
	public static double findNearestDistance(float minLat, float minLon, float maxLat, float maxLon, float gps_latitude, float gps_longitude) {
		double dx = maxLat - minLat;
		double dy = maxLon - minLon;
		// minlat = xA
		// minlon = yA 

		if((dx == 0) && (dy == 0))
		{
		    // It's an M-POINT and not a M-LINE
	
	   	     return Point.distanceLatLong(minLat, minLon, gps_latitude, gps_longitude);
		}
		// gps_latitude, gps_longitude = xP, yP
		double u = ((gps_latitude - minLat) * dx + (gps_longitude - minLon) * dy) / (dx * dx + dy * dy);
		
		// Projections within myepsilon of either end snap to that endpoint.
		if (u <= myepsilon)
		{
		    // Point projects before the start of the segment
		    return Point.distanceLatLong(minLat, minLon, gps_latitude, gps_longitude);
		}
	
	
		if (u >= 1.0 - myepsilon)
		{
		    // Point projects beyond the end of the segment
		    return Point.distanceLatLong(maxLat, maxLon, gps_latitude, gps_longitude);
		}
		
		
		return Point.distanceLatLong((float) (minLat + dx * u), (float) (minLon + u * dy), gps_latitude, gps_longitude);
	}
	
	
	/**
	 *  Returns the k closest trajectory entries nearby, sorted by distance.
	 *  The entries are searched within an approximate rectangle around the
	 *  user location and sort-inserted into the given arrays.
	 *
	 * @return the number of entries filled in
	 * @throws IOException 
	 * **/
	public int searchNearby(Point userLocation, IndexEntry[] indexEntrys, double[] distances) throws IOException {
		// Perform Spatial Search
	    ShapeList list = search(getApproxRect(userLocation));
		
		// distances must be at least as long as indexEntrys. Unused slots end as null and
		// Double.MAX_VALUE.
		for( int i = 0; i < indexEntrys.length; i++)
		{
				indexEntrys[i] = null;
				distances[i] = Double.MAX_VALUE;
		}

		if(list.count == 1){
			indexEntrys[0] = list.data[0].index;
			IndexEntry indexEntry = list.data[0].index;

			distances[0] = findNearestDistance( 
			  indexEntry.getStartLat(), indexEntry.getStartLon(),
			  indexEntry.getEndLat(), indexEntry.getEndLon(), userLocation.getLatitude(), userLocation.getLongitude());
			return 1;
		}

		// sort insert all elements in this list
		int k = indexEntrys.length;
		int count = 0;

		for( int i = 0; i < list.count; i++) {
			IndexEntry indexEntry = list.data[i].index;
			
			double tempDist = findNearestDistance( 
					indexEntry.getStartLat(), indexEntry.getStartLon(),
					indexEntry.getEndLat(), indexEntry.getEndLon(),
					userLocation.getLatitude(), userLocation.getLongitude());
			
			// Find the first position holding a larger distance
			for( int j = 0; j < k; j++){
				if(tempDist < distances[j]){
					count++; // new element being inserted here. therefore count++;

					if(indexEntrys[j] != null) {
					// There is an element here. shift the rest back by one; the last one is dropped
						for(int m = k-2; m >= j; m--)
						{
							indexEntrys[m+1] = indexEntrys[m];
							distances[m+1] = 	distances[m];
						}
					}
					distances[j] = tempDist;
					indexEntrys[j] = list.data[i].index;
					break;
				}
			}

		  }
		
		// count grows with every insertion, including ones that displaced others, so it is capped
		// at k. Example: k = 3 with 5 insertions returns 3.
		if(count > k)
			count = k;
		
		return count; //returns the number of elements returned from the search
	}
	
	
	/*******
	 * code to traceroute the potential map-matching alternative trajectories
	 *
	 *
	 ******/
	private static String currentGisDir;
	private static String currentRtreeRelativePath;
	private static RTreeSpatialIndex currentRtree;
	
	/**
	 * Keeps a single opened index in static fields. A different gisdir or relative path closes the cached one
	 * before opening the next.
	 */
	public static RTreeSpatialIndex getRtreeforResortPath(String gisdir, String rtreeRelativePath)
	{
		/**
		 *  Cached the last opened result, return that
		 *
		 */
		if((currentGisDir != null)&&(currentRtreeRelativePath != null) &&
				(currentRtree != null) && currentGisDir.equals(gisdir) &&
				currentRtreeRelativePath.equals(rtreeRelativePath)){
			System.out.println("Hbist returning cached Rtree" );
			return currentRtree;
		}

		if(currentRtree != null) {
			// you need to close this and open the next rtree!
			System.out.println("Hbist closing previously cached Rtree "+currentRtreeRelativePath );
			currentRtree.close();
			currentGisDir = null;
			currentRtreeRelativePath = null;
			currentRtree = null;
		}
		
		if(!gisdir.endsWith("/"))
			gisdir += "/";
		
		// This must run before the index is constructed, because RTree reads its node capacities
		// from these global properties. The change affects every other reader of them.
		MobileGIS.resetProperties(gisdir + "gis.properties");
		MobileGIS.getProperties().setProperty("gis.source.multiscale", "false");
		MobileGIS.getProperties().setProperty("gis.source.index", PROPERTY_VALUE);
		MobileGIS.DEBUG = false;
		try {
			File file = new File(gisdir + rtreeRelativePath);
			currentRtree = new RTreeSpatialIndex(file);
			
			currentGisDir = gisdir;
			currentRtreeRelativePath = rtreeRelativePath;
			
			System.out.println("Create new rtree");
		
		} catch (Exception e){
			e.printStackTrace();
			// Returns null only if construction throws. A TreeException inside the constructor is
			// already caught there and leaves a non-null index whose tree is null.
			return null;
		}
		
		
		return currentRtree;
		
	}
	
	/**
	 * Same projection as findNearestDistance. It also fills intersectingArray[0..2] with the
	 * distance, latitude and longitude of the closest point, so the array needs at least 3 slots.
	 */
	public static float findNearestDistanceAndIntersectingPoint(float minLat, float minLon,
			float maxLat, float maxLon, float gps_latitude, float gps_longitude,
			float[] intersectingArray) {
		double dx = maxLat - minLat;
		double dy = maxLon - minLon;
		// minlat = xA
		// minlon = yA 

		if((dx == 0) && (dy == 0))
		{
		    // It's an M-POINT and not a M-LINE
	
			double dist = Point.distanceLatLong(minLat,  minLon, gps_latitude, gps_longitude);
			intersectingArray[0] = (float)dist;
			intersectingArray[1] = minLat;
			intersectingArray[2] = minLon;
	   	     return (float)dist;
		}
		// gps_latitude, gps_longitude = xP, yP
		double u = ((gps_latitude - minLat) * dx + (gps_longitude - minLon) * dy) / (dx * dx + dy * dy);
		
		if (u <= myepsilon)
		{
		    // Point projects before the start of the segment
		    double dist = Point.distanceLatLong(minLat, minLon, gps_latitude, gps_longitude);
		    intersectingArray[0] = (float)dist;
			intersectingArray[1] = minLat;
			intersectingArray[2] = minLon;
			return (float)dist;
		}
	
	
		if (u >= 1.0 - myepsilon)
		{
		    // Point projects beyond the end of the segment
		    double dist = Point.distanceLatLong(maxLat, maxLon, gps_latitude, gps_longitude);
		    intersectingArray[0] = (float)dist;
			intersectingArray[1] = maxLat;
			intersectingArray[2] = maxLon;
			return (float)dist;
		}
		
		float tmpLat = (float) (minLat + dx * u);
		float tmpLon = (float) (minLon + u * dy);
		double dist = Point.distanceLatLong(tmpLat, tmpLon, gps_latitude, gps_longitude); 
		intersectingArray[0] = (float)dist;
		intersectingArray[1] = tmpLat;
		intersectingArray[2] = tmpLon;
		
		return (float)dist;
	}


	public String getName() {
		return "R-Tree Spatial Index";
	}
	
	public String getDescription() {
		return this.getName();
	}
}
