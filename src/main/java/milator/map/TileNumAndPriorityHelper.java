package milator.map;

import java.util.Arrays;
import java.util.Comparator;

import milator.storage.DeviceContext;
import milator.util.Dbg;

/** What gets computed here?
 *  1) The x-offset and y-offset from center tile
 *  2) The priority of offsets
 * 
 * Helps compute both rotated and unrotated tiles
 */
public class TileNumAndPriorityHelper {

	/**
	 * Runs once per table. Later calls with other bitmap sizes are ignored because the arrays are
	 * already set. The tile edge is 512 pixels scaled by the density factor.
	 */
	static public void setUpTileNum(int unrotatedBmpWidth, int unrotatedBmpHeight) {
		if(null == tilePriorities_unrotated) {
			int unrotatedTileSize = (int)(512 * DeviceContext.getDensityScaleFactor());
			// Compute the virtual width and height and assign the number of tiles
			int numTilesOnEachSide = Math.max(unrotatedBmpWidth, unrotatedBmpHeight)/unrotatedTileSize;
			// Two extra tiles per side cover partial tiles at both edges.
			numTilesOnEachSide += 2;
			numTilesUnrotated = numTilesOnEachSide * numTilesOnEachSide;
			PriorityAssigner p1 = new PriorityAssigner(numTilesOnEachSide, numTilesOnEachSide);
			p1.execute();
			// store the priorities array
			tilePriorities_unrotated = p1.getTilePrioritiesArray();
			tilePriorities_unrotated_xoffsets = p1.getXoffsetArray();
			tilePriorities_unrotated_yoffsets = p1.getYoffsetArray();
		}
		
		if(null == tilePriorities_rotated) {
			int rotatedTileSize = (int)(512 * DeviceContext.getDensityScaleFactor());
			// The rotated grid spans the diagonal so any rotation still covers the corners. For
			// example, 1080x1920 at density 2 uses 1024-pixel tiles. That gives 1920/1024+2 = 3
			// tiles per side (9) unrotated, and diagonal 2202/1024+2 = 4 tiles per side (16)
			// rotated.
			int maxDim = (int)Math.sqrt(unrotatedBmpWidth * unrotatedBmpWidth + unrotatedBmpHeight * unrotatedBmpHeight);
			int numTilesOnEachSide = maxDim/rotatedTileSize;
			numTilesOnEachSide += 2;
			numTilesRotated = numTilesOnEachSide * numTilesOnEachSide;
			PriorityAssigner p2 = new PriorityAssigner(numTilesOnEachSide, numTilesOnEachSide);
			p2.execute();
			// store the priorities array
			tilePriorities_rotated = p2.getTilePrioritiesArray();
			tilePriorities_rotated_xoffsets = p2.getXoffsetArray();
			tilePriorities_rotated_yoffsets = p2.getYoffsetArray();
		}		
	}
	
	/**
	 * These getters are valid only after setUpTileNum. Before that they return null, and
	 * getNumTiles fails.
	 */
	static public int[] getTilePriorities(boolean isRotated) {
		return !isRotated?tilePriorities_unrotated:tilePriorities_rotated;
	}
	
	static public int[] getTileXoffsets(boolean isRotated) {
		return !isRotated?tilePriorities_unrotated_xoffsets:tilePriorities_rotated_xoffsets;
	}
	static public int[] getTileYoffsets(boolean isRotated) {
		return !isRotated?tilePriorities_unrotated_yoffsets:tilePriorities_rotated_yoffsets;
	}
	
	static public int getNumTiles(boolean isRotated) {
		return !isRotated?tilePriorities_unrotated.length:tilePriorities_rotated.length;
	}

	// A convenience class to help in sorting the tiles according
	// to priorites
	static class TileInfoForPriorityComputation {
		float distance;
		int linearizedIndex; // just the linear index.. row(i)col(j) is
		//    mapped to (i*colsize + j)
		// Signed offsets from center
		short xdist;
		short ydist;
	}

	public static class PriorityAssigner {
		private int _numRows, _numCols;
		private TileInfoForPriorityComputation [] _tileDistances;
		// Tile numbers ordered by priority
		private int []_tilePriorities;

		// The x-offsets for every tile, indexed by tile numbers
		private int []_xoffs; 
		// The y-offsets for every tile, indexed by tile numbers
		private int []_yoffs; 

		public PriorityAssigner(int a, int b) {
			_numRows = a;
			_numCols = b;
			_tileDistances = new TileInfoForPriorityComputation[a*b];
			for(int i=0;i<_numRows*_numCols;i++) {
				_tileDistances[i] = new TileInfoForPriorityComputation();
			}
		}

		private void setTileDistanceFromCenter() {
			// First, set up the distance array with how far each tile is from the center
			int srow = _numRows/2, scol = _numCols/2;
			for(int i=0;i<_numRows;i++) {
				for(int j=0;j<_numCols;j++) {
					int linearIndex = i * _numCols + j;
					int dY = (i-srow);
					int dX = (j-scol);
					float distance = (float)Math.sqrt(dY * dY + dX * dX);
					_tileDistances[linearIndex].distance = distance;
					_tileDistances[linearIndex].linearizedIndex = linearIndex;
					_tileDistances[linearIndex].xdist = (short) dX;
					_tileDistances[linearIndex].ydist = (short) dY;
				}
			}
		}

		private void sortByDistance() {
			// Then, sort the distance array with the distances as the keys
			Arrays.sort(_tileDistances, _tileInfoComparator);
		}

		private void emitPriXoffYoffArrays() {
			int numElems = _numRows*_numCols;
			_tilePriorities = new int[numElems];
			_xoffs = new int[numElems];
			_yoffs = new  int[numElems];
			// _tilePriorities is indexed by rank and holds tile numbers. The offset arrays are
			// indexed by tile number, not by rank.
			for(int i=0;i<numElems;i++) {
				int tileNum = _tileDistances[i].linearizedIndex;
				_tilePriorities[i]= tileNum;
				_xoffs[tileNum] = _tileDistances[i].xdist;
				_yoffs[tileNum] = _tileDistances[i].ydist;
			}			
		}

		public void execute() {
			setTileDistanceFromCenter();
			sortByDistance();
			emitPriXoffYoffArrays();
		}

		/** returns the priorities and offsets arrays */
		public int[] getTilePrioritiesArray() {
			return _tilePriorities;
		}		
		public int[] getXoffsetArray() {
			return _xoffs;
		}
		public int[] getYoffsetArray() {
			return _yoffs;
		}
		public void print() {
			for(int i=0;i<_numRows*_numCols;i++) {
				int tileNum = _tilePriorities[i];
				int row = tileNum/_numCols;
				int col = tileNum - row * _numCols;
				String s = "tile=["+row+"]["+col+"], xoff="+_xoffs[tileNum]+"yoff="+_yoffs[tileNum];
				Dbg.println(s);
			}			
		}
	}

	/**  This anonymous class compares two items of TileInfoForPriorityComputation class type, by
	 *   their distance from the center.
	 */
	private static Comparator _tileInfoComparator = new java.util.Comparator() {
		// Distances come from integer squares, so they are never NaN and this ordering is total.
		public int compare(Object a, Object b) {
			TileInfoForPriorityComputation ai = (TileInfoForPriorityComputation)a;
			TileInfoForPriorityComputation bi = (TileInfoForPriorityComputation)b;
			if(ai.distance<bi.distance) {
				return -1;
			} else if(ai.distance>bi.distance) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	private static int[] tilePriorities_unrotated=null, tilePriorities_rotated=null;
	private static int[] tilePriorities_unrotated_xoffsets=null, tilePriorities_rotated_xoffsets=null;
	private static int[] tilePriorities_unrotated_yoffsets=null, tilePriorities_rotated_yoffsets=null;
	private static int numTilesUnrotated=-1, numTilesRotated=-1;


}
