/*
 * Plays one bundled clip from a SoundPool on the music stream, scaled by that stream's current
 * volume; ting and alarm requests both play it once, and shutdown releases the pool.
 */
package milator.tracker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import milator.view.R;

public class SoundManagerImpl extends SoundManager 
{
	public  SoundManagerImpl(Context context) 
	{
		_context = context;
		_loaded = true;
		_soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		_soundId = _soundPool.load(_context, R.raw.tingsound, 1);
	}

	private void playTingSound(int repeats) {

		AudioManager mgr = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// This is the fraction of the music stream's range, e.g. 7 of 15 gives about 0.47, used
		// for both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;

		if (_loaded) {
			try {
				// A loop count of 0 plays the clip once; any exception here, including one after
				// shutdown has nulled the pool, is ignored.
				_soundPool.play(_soundId, volume, volume, 1, repeats, 1f);
			}
			catch(Exception e) {
			}
		}
	}

	public void playTingSound() {
		playTingSound(0);
	}
	
	public void playAlarmSound()
	{
		playTingSound(0);
	}

	public void shutdown()
	{
		try {
			if (_soundPool != null) {
				_soundPool.release();
				_soundPool = null;
			}
		}
		catch (Exception e) {
		}
	}
	private Context _context;
	private boolean _loaded;
	private SoundPool _soundPool;
	private int _soundId;
}
