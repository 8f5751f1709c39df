/*
 * Abstract sound playback, whose factory returns a SoundManagerImpl, or null if constructing it
 * throws.
 */
package milator.tracker;

import android.content.Context;

public abstract class SoundManager {
	
	public static SoundManager newInstance(Context context) {
		try {
			return new SoundManagerImpl(context);
		} catch (Exception e) {
			return null;
		}		
	}
	
	public abstract void playAlarmSound();
	
	public abstract void playTingSound();
	
	public abstract void shutdown();
}
