/*
 * Holds fixed planet geometries (pole latitudes, dateline, longitude range, radius) and serves
 * them through static getters that read one default model. Every getter first calls initModel,
 * which picks the default once, on first use, from the "gis.projection.model" property: TESTMODEL
 * when it equals "TESTMODEL", otherwise EARTH. The circumference is derived from the radius and
 * cached on the chosen model, and radiansToMeters and getDistanceToHorizon build on these values.
 */
package ie.quamevia.cs.dsg.hermes.gis.projection.model;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

public class WorldModel 
{
	private static WorldModel _default=null;
	public static WorldModel EARTH 		= new WorldModel( 90,-90,  180,360, 6378137, "EARTH");
	public static WorldModel MARS		= new WorldModel( 90,-90,  180,360, 6378137, "MARS");
	
	public static WorldModel TESTMODEL 	= new WorldModel( 1000,-1000,  180*100,360*100, 10, "TEST");
	
	private final float northPole,southPole;
	private final float dateline, lonRange;
	private final float planetRadius;
	
	/**
	 * Holds -1 until getPlanetEquatorialCircumference first computes it.
	 */
	private transient float planetCircumference;
	
	public final String key;
	
	private WorldModel( float north, float south, float dl,float lr,float r, String k)
	{
		this.northPole=north;
		this.southPole=south;
		this.dateline=dl;
		this.lonRange=lr;
		this.planetRadius=r;
		this.planetCircumference=-1;
		this.key = k;
	}
	private static void initModel()
	{
		// Once set, the default is never replaced, so later property changes have no effect.
		if (_default==null)
		{
			if (MobileGIS.getProperties().getProperty("gis.projection.model").equals("TESTMODEL"))
			{
				_default=TESTMODEL;
			}
			else
			{
				_default=EARTH;
			}
		}
	}
	
	public static float getNorthPole()
	{
		initModel();
		return _default.northPole;
	}
	
	public static float getSouthPole()
	{
		initModel();
		return _default.southPole;
	}
	
	public static float getDateline()
	{
		initModel();
		return _default.dateline;
	}
	
	public static float getLonRange()
	{
		initModel();
		return _default.lonRange;
	}
	
	public static final float getPlanetRadius()
	{
		initModel();
		return _default.planetRadius;
	}
	
	public static final double getDistanceToHorizon( int rimoffset )
	{
		// sqrt(h * (2R + h)) for a viewer at height h above the surface
		double h = rimoffset;
		// For EARTH and a height of 100, this is sqrt(100 * (12756274 + 100)), about 35716 metres.
		return Math.sqrt( h * ( 2.0*getPlanetRadius() + h ) );
	}
	
	public static final float getPlanetEquatorialCircumference()
	{
		initModel();
		if (_default.planetCircumference != -1f)
		{
			return _default.planetCircumference;
		}
		else
		{
			_default.planetCircumference=2*(float)Math.PI*_default.planetRadius;
			return _default.planetCircumference;
		}
	}
	
	public static final float radiansToMeters(float latitudeOrLongitude) 
	{
		// An angle's share of a full turn times the circumference; on EARTH, 0.01 radians gives
		// about 63781 metres.
		return getPlanetEquatorialCircumference() * (latitudeOrLongitude/((float)(2d*Math.PI)));
	}

}
