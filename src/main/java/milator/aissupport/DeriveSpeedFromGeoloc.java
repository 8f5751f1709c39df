package milator.aissupport;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.util.MathUtil;

/**
 * Utility Class to compute speed from a series of incoming geolocations. 
 * addGeolocation(..) must be called whenever a new geolocation is obtained 
 * (without any filtering for GPS errors).
 */

public class DeriveSpeedFromGeoloc
{
	private static final long TIME_DELTA_FOR_SPEED_COMPUTE = 3*1000;
	private static final long TIME_DELTA_FOR_STOP = 3*1000;
	
	private GeolocSample _prevSample;
	private GeolocSample _currSample;
	private double _speed;
	
	public DeriveSpeedFromGeoloc()
	{
		_prevSample = null;
		_currSample = null;
		_speed = 0.0;
	}
	
	class GeolocSample
	{
		double longitude;
		double latitude;
		long sampleTimeInMillisTicks;
		
		GeolocSample(double longitude, double latitude)
		{
			updateSample(longitude, latitude);
		}
		
		void updateSample(double longitude, double latitude)
		{
			this.longitude = longitude;
			this.latitude = latitude;
			sampleTimeInMillisTicks = System.currentTimeMillis();
		}

		public GeolocSample clone()
		{
			GeolocSample cloned = new GeolocSample(this.longitude, this.latitude);
			cloned.sampleTimeInMillisTicks = this.sampleTimeInMillisTicks;
			return cloned;
		}
	}
	
	/**
	 * Called to account for a new sample. If the sample is through, an update is made to the speed derived
	 * from a new sample. If the last sample was too long ago, a stopped condition is assumed and speed is reset.
	 * @param longitude
	 * @param latitude
	 */
	public void addGeolocation(double longitude, double latitude)
	{
		// The first two calls only seed the samples. Speed is first derived on the third call.
		if (_prevSample == null)
		{
			_prevSample = new GeolocSample(longitude, latitude);
		}
		else if (_currSample == null)
		{
			_currSample = new GeolocSample(longitude, latitude);
		}
		else
		{
			// A fix too close to the last one does not update _currSample, so its timestamp stays
			// at the last real movement or the last detected stop.
			boolean tooCloseToLastPoint = TrackAnalyzerBasic.getTooCloseToLastPoint(_currSample.latitude, _currSample.longitude, latitude, longitude);
			if (tooCloseToLastPoint)
			{
				long millisecondsSinceLastSampleReceived = System.currentTimeMillis() -  _currSample.sampleTimeInMillisTicks;
				// No movement for at least 3 s is treated as stopped.
				if (millisecondsSinceLastSampleReceived >= TIME_DELTA_FOR_STOP)
				{
					_speed = 0;
					_currSample.sampleTimeInMillisTicks = System.currentTimeMillis();
					copyCurrSampleToPrev();
				}
			}
			else
			{
				// Updated in place, so prev and curr must be separate objects;
				// copyCurrSampleToPrev clones for this reason.
				_currSample.updateSample(longitude, latitude);
				long deltaTime = _currSample.sampleTimeInMillisTicks - _prevSample.sampleTimeInMillisTicks;
				// Below 3 s the previous speed is kept and prev stays put, so the distance keeps
				// growing until the gap is long enough.
				if (deltaTime >= TIME_DELTA_FOR_SPEED_COMPUTE)
				{
					double distanceMeters = MathUtil.distanceLatLongAccurate(_prevSample.latitude, _prevSample.longitude, _currSample.latitude, _currSample.longitude);
					double deltaSeconds = (double) deltaTime;
					deltaSeconds = deltaSeconds/1000.0;
					// Speed is in metres per second. Example: 20 m over 4000 ms gives 4.0 s and
					// 5.0 m/s.
					_speed = distanceMeters/deltaSeconds;
					copyCurrSampleToPrev();
				}
			}
		}
	}
	
	private void copyCurrSampleToPrev()
	{
		_prevSample = _currSample;
		_currSample = _currSample.clone();
	}
	
	/**
	 * Returns the speed. If no samples have been added, or no valid speed can be derived, then 0 is returned.
	 * @return the derived speed
	 */
	public double getSpeed()
	{
		return _speed;
	}
}
