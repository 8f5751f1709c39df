package milator.map;

import milator.pois.PoiCollection;

/**
 * Logically there are the following categories of POIs
 *
 *               1. Way points in the current route
 *               2. POIs from sources other than user selectable
 *                  a) POIs along the route(but not in the route)
 *                  b) POIs from maps' POI data
 *               3. Search results
 *
 * At any given time, only one of the above is the current list mode.
 */
public class PoiDrawInfo
{
    public final static short WAY_POINT_MODE = 0;
    public final static short MAP_POIS_MODE = 1;
    public final static short SEARCH_POIS_MODE = 2;
    public final static short ROUTE_ASSIST_POIS_MODE = 3;
    public final static short ALONG_ROUTE_POIS_MODE = 4;
    public final static short UNIQUE_TRACK_POIS = 5; /** POIs from mapdata of a recorded track */

    public final static short NUM_MODES = 6;
    public final static short UNKNOWN_MODE = -1;
    private PoiDrawInfo.PoiIterator routeAssistPoisIterator = null;

    public short getListMode() {
		return _listMode;
	}

	private void setListMode(short mode) {
		_listMode = mode;
	}

	/**
	 * Sets the list mode first, whatever the mode, but stores a collection only for way point,
	 * map, search and route assist modes. Other modes store nothing, so getPoisForMode later
	 * returns null for them. Every branch also replaces the current bubble.
	 */
	public void init(PoiCollection incomingList, int bubbleToSet, short mode)
    {
        setListMode(mode);
        
        if (mode == PoiDrawInfo.WAY_POINT_MODE) {
           setPoiCollection(incomingList);
           setIndexToBubble(bubbleToSet);
        }
        else if (mode == PoiDrawInfo.MAP_POIS_MODE){
            setMapPois(incomingList);
            setMapIndexToBubble(bubbleToSet);
            // Only map mode resets the view extent, and it covers the whole collection.
            // incomingList must be non-null here because getSize is called on it. An empty
            // collection gives the extent 0..-1, which the iterators treat as nothing to visit.
            _startIndex = 0;
            _endIndex = incomingList.getSize()-1;
        }
        else if (mode == PoiDrawInfo.SEARCH_POIS_MODE) {
           setSearchResults(incomingList);
           setSearchResultToBubble(bubbleToSet);
        }
        else if (mode == PoiDrawInfo.ROUTE_ASSIST_POIS_MODE) {
        	setRouteAssistPoints(incomingList);
        	// The route assist bubble is recorded under ROUTE_ASSIST_POIS_MODE as its bubble type,
        	// the same way the other setters use their own mode constants.
        	setRouteAssistPointToBubble(PoiDrawInfo.ROUTE_ASSIST_POIS_MODE,bubbleToSet);
        }
    }

    /** 
     *  Interface for iterating through POIs
     */
    public interface PoiIterator {
        int getPreviousPoi();
        int getNextPoi();
        boolean hasPreviousPoi();
        boolean hasNextPoi();
        int getCurrentPoi();
        void reset(int initialPos);
        
        /** returns the underlying collection for this iterator for the duration of iteration */
        PoiCollection getUnderlyingCollection();
        
        /** sets the bubble index of the underlying collection of this iterator for the duration of the iteration */
        void setUnderlyingBubbleIndex(int n);
    }
    public PoiCollection getMapPois()
    {
       return mapPois;
    }
    /**
     * User searched results
     */
    public PoiCollection searchResults = null;
    /**
     * POIs fetched around the route
     */
    public PoiCollection routeAssistPoints = null;

    /** POIs from maps' POI data.
     */
    public PoiCollection mapPois = null;
    private short _listMode = UNKNOWN_MODE; // unknown mode
    
    /** Start and end index of the map POIs in view; used when iterating over the map POIs.
     */
    int _startIndex = -1, _endIndex = -1;

    /**
     * Way points collection
     */
    public PoiCollection poiCollection = null;

    public boolean _currLocationBubble = false;
    
    public void setRouteAssistPoints(PoiCollection routeAssistPoints) {
		this.routeAssistPoints = routeAssistPoints;
	}
    
    public void setRouteAssistPointToBubble(int listMode, int index) {
    	setIndexToBubbleForMode(listMode, index);
    }

    public PoiCollection getRouteAssistPoints() {
		return routeAssistPoints;
	}

	public void setMapPois(PoiCollection poiCollection)
    {
        mapPois = poiCollection;
    }
    public void setMapIndexToBubble(int ptIndex){
    	setIndexToBubbleForMode(PoiDrawInfo.MAP_POIS_MODE, ptIndex);
    }
    public PoiCollection getPoiCollection()
    {
        return poiCollection;
    }

    public void setPoiCollection(PoiCollection poiCollection)
    {
        this.poiCollection = poiCollection;
    }
    public void setIndexToBubble(int ptIndex){
    	setIndexToBubbleForMode(PoiDrawInfo.WAY_POINT_MODE, ptIndex);
    }

    public void setSearchResults(PoiCollection searchResults)
    {
        this.searchResults = searchResults;
    }

    // If there are search results, remove them
    public void clearSearchResults() {
    	// removeAll empties the collection object itself before this reference is dropped, not
    	// just this field.
    	if (searchResults != null) {
    		searchResults.removeAll();
    		searchResults = null;    		
    	}
    	// Search mode is left only if it was current. With UNKNOWN_MODE, the current-mode iterator
    	// gets a null collection and reports nothing.
    	if(PoiDrawInfo.SEARCH_POIS_MODE == getListMode()) {
    		setListMode(PoiDrawInfo.UNKNOWN_MODE);
    	}
    }

    /**
     * Unlike clearSearchResults, this leaves the list mode and any bubble unchanged. In route
     * assist mode the iterators then see a null collection.
     */
    public void clearAssistPoints() {
    	routeAssistPoints = null;
    }

    public void setSearchResultToBubble(int ptIndex){
    	setIndexToBubbleForMode(PoiDrawInfo.SEARCH_POIS_MODE, ptIndex);
    }
    /** Returns the POI collection for the particular mode */
    public PoiCollection getPoisForMode(int listMode) {
        PoiCollection pois = null;
        switch (listMode) {
        case PoiDrawInfo.MAP_POIS_MODE: // MAP_POIS_MODE
            pois = mapPois;
            break;
        case PoiDrawInfo.WAY_POINT_MODE: // WAY_POINT_MODE
            pois = poiCollection;
            break;
        case PoiDrawInfo.SEARCH_POIS_MODE: // SEARCH_POIS_MODE
            pois = searchResults;
            break;
        case PoiDrawInfo.ROUTE_ASSIST_POIS_MODE: // ROUTE_ASSIST_POIS_MODE
        	pois = routeAssistPoints;
        	break;
        default:
            break;
        }
        return pois;
    }
    public int getStartIndex(){
        return _startIndex;
    }
    public int getEndIndex(){
        return _endIndex;
    }
    /** Set the start and end index of the MapPois view.
     */
    public void setMapPoisViewExtent(int startIndex, int endIndex) {
        _startIndex = startIndex;
        _endIndex = endIndex;
    }

    /**
     * Any POI bubble is cleared first, so the current location and a POI are never bubbled
     * together through this call. Setting a POI bubble later does not reset _currLocationBubble.
     */
    public void setBubbleCurrLocation(boolean bubbleMyLocation) {
        setNothingToBubble();
        _currLocationBubble = bubbleMyLocation;
    }
    
    public void setUniqueTrackIndexToBubble(int index) {
    	setIndexToBubbleForMode(UNIQUE_TRACK_POIS, index);
    }


    /** Iterators can be used in two different ways.
     *  (a) to iterate through the current collection to which the DrawInfo is currently pointing:
     *      PoiIteratorCurrentMode()
     *  (b) to iterate through a specific collection:
     *      PoiIteratorSpecificMode(mode)
     */

    /**
     * Common iteration logic. All different types of iterators
     * should extend the abstract class.
     */

    public abstract class PoiIteratorCommon {
        /**
         * Starts at 0. For map POIs with a view start above 0, position 0 is outside the extent
         * and yields nothing until reset moves it inside.
         */
        int _currPos=0;

        public PoiIteratorCommon() {
            reset(0);
        }

        public void reset(int initPos)
        {
            _currPos = initPos;
        }
        
        public int getNextPoi() {
        	PoiCollection poiToIterateOver = getUnderlyingCollection();
        	boolean mapListToIterate = false;
        	
        	// The map collection is recognised by reference equality with mapPois. It is bounded
        	// by _startIndex.._endIndex, while every other collection is bounded by 0..size-1.
        	if (poiToIterateOver == mapPois) {
        		mapListToIterate = true;
        	}
        	if (!mapListToIterate) {
        		if (poiToIterateOver == null || (_currPos+1) >= poiToIterateOver.getSize())
        			return -1;                  // sorry we've nothing to return
        		// Returns -1 without moving at the end. For example, with size 3 and position 2 it
        		// returns -1 and stays at 2.
        		return ++_currPos;
        	}
    		else if (poiToIterateOver != null && (_currPos +1) <= _endIndex && _currPos >= _startIndex) {
    			return ++_currPos;
    		}
    		return -1;
        }

        public int getPreviousPoi() {
        	PoiCollection poiToIterateOver = getUnderlyingCollection();
        	boolean mapListToIterate = false;
        	
        	if (poiToIterateOver == mapPois) {
        		mapListToIterate = true;
        	}
        	
        	if (!mapListToIterate) {
        		// A position at or beyond the size also counts as having no previous POI, so a
        		// position left over from a larger collection cannot step back.
        		if (poiToIterateOver == null || _currPos <= 0 || _currPos >= poiToIterateOver.getSize())
        			return -1;
        		return --_currPos;
        	} else if (poiToIterateOver != null && _currPos > _startIndex && _currPos <= _endIndex) {
        		return --_currPos;
        	} else {
        		return -1;
        	}
        }

        public boolean hasNextPoi() {
        	PoiCollection poiToIterateOver = getUnderlyingCollection();
        	boolean mapListToIterate = false;
        	
        	if(poiToIterateOver == mapPois) {
        		mapListToIterate = true;
        	}
        	
        	if (!mapListToIterate) {
        		if (poiToIterateOver == null || (_currPos+1) >= poiToIterateOver.getSize()){
        			return false;
        		}
        		return true;
        	}
    		else if ((poiToIterateOver != null) && ((_currPos +1) <= _endIndex) && (_currPos >= _startIndex)) {
    			return true;
    		}
    		return false;
        }

        public boolean hasPreviousPoi() {
        	PoiCollection poiToIterateOver = getUnderlyingCollection();
        	boolean mapListToIterate = false;
        	
        	if (poiToIterateOver == mapPois) {
        		mapListToIterate = true;
        	}
        	
        	if (!mapListToIterate) {
        		if (poiToIterateOver == null || _currPos <= 0 || _currPos >= poiToIterateOver.getSize()) {
        			return false;
        		}
        		return true;
        	} else if (poiToIterateOver != null && _currPos > _startIndex && _currPos <= _endIndex) {
        		return true;
        	}
        	return false;
        }
        public int getCurrentPoi() {
        	return _currPos;
        }
        abstract public PoiCollection getUnderlyingCollection();
    }

    /**
     * The mode is re-read on every call. Changing the list mode mid-iteration switches the
     * collection but keeps the current position.
     */
    public class PoiIteratorCurrentMode extends PoiDrawInfo.PoiIteratorCommon implements PoiDrawInfo.PoiIterator 
    {
    	PoiIteratorCurrentMode() {
    		super();
    	}

    	/** returns whichever collection that the drawinfo is currently pointing to */
    	public PoiCollection getUnderlyingCollection() {
    		short mode = getListMode();
    		return getPoisForMode(mode);
    	}

    	public void setUnderlyingBubbleIndex(int i) {
    		short mode = getListMode();
    		setIndexToBubbleForMode(mode, i);
    	}
    }


    public class PoiIteratorSpecificMode extends PoiDrawInfo.PoiIteratorCommon implements PoiDrawInfo.PoiIterator 
    {
    	int _mode;
    	PoiIteratorSpecificMode(int mode) {
    	    super();
    		_mode = mode;
    	}
    	
    	/** returns the collection for this iterator's mode */
    	public PoiCollection getUnderlyingCollection() {
    		return getPoisForMode(_mode);
    	}

    	/** sets the bubble index to the specific mode for the duration of this iteration */
    	public void setUnderlyingBubbleIndex(int i) {
    		setIndexToBubbleForMode(_mode, i);
    	}
    }
    
    /**
     * Only route assist mode gets its own iterator. Any other mode argument returns the shared
     * current-mode iterator. Both are cached, so callers share a position and should reset before
     * iterating.
     */
    public PoiDrawInfo.PoiIterator getPoiIterator(int mode) {
        if(mode == PoiDrawInfo.ROUTE_ASSIST_POIS_MODE) {
        	if(null == routeAssistPoisIterator) {
        		routeAssistPoisIterator = new PoiIteratorSpecificMode(PoiDrawInfo.ROUTE_ASSIST_POIS_MODE);
        	}
        	return routeAssistPoisIterator;
        } else {
        	return getPoiIterator();
        }
    }
    
    PoiDrawInfo.PoiIterator poiIterator = null;
    
    public PoiIterator getPoiIterator() {
    	if(poiIterator == null) {
    		poiIterator = new PoiIteratorCurrentMode();
    	}
    	return poiIterator;
    }

    // Interface for identifying if any POI is to be bubbled (i.e. info icon displayed for a POI or a track point)
    // and determination of which POI (track) is to be bubbled by looking into the appropriate list (track pts or pois)
    private int m_bubbleType = -1, m_bubbleIndex = -1;
    
    /**
     * A bubble is a (type, index) pair. -1 in either field means nothing is bubbled.
     */
    private void setIndexToBubbleForMode(int bubbleType, int bubbleIndex) {
    	m_bubbleType = bubbleType;
    	m_bubbleIndex = bubbleIndex;
    }

    public boolean hasSomethingToBubble() {
    	return !(m_bubbleType == -1 || m_bubbleIndex == -1);
    }
    public void setNothingToBubble() {
    	m_bubbleType = m_bubbleIndex = -1;
    }
    public int getBubbleLayerType() {
    	return m_bubbleType;
    }
    public int getBubbleIndex() {
    	return m_bubbleIndex;
    }
}
