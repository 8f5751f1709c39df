/*
 * Draws a chart underlay by wrapping BaseMap's tile provider in a MercatorMapProvider, registers
 * the host view as the tile listener, and hands drawMap calls to that provider.
 */
package milator.view;

import milator.map.MapDrawContext;
import milator.map.MapProvider;
import milator.map.MercatorMapProvider;
import milator.map.TileProvider;
import milator.storage.BaseMap;

//! Chart Underlay layer
class ChartUnderlayLayer
{
	MapProvider _mapProvider;
	
	ChartUnderlayLayer( MyMapView mapHost)
	{
    	TileProvider tileProvider = BaseMap.getTileProvider( 0, 0, mapHost.getContext());
    	_mapProvider = new MercatorMapProvider( tileProvider);
    	tileProvider.setTileProviderListener( mapHost);
	}
	
	void drawMap( MapDrawContext dc) 
	{ 
		if(_mapProvider != null)
			_mapProvider.drawMap( dc); 
	}
}
