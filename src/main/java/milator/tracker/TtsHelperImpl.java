package milator.tracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import milator.util.Dbg;

/**
 * Speech is dropped silently until onInit reports success and US English is usable.
 */
class TtsHelperImpl extends TtsHelper implements TextToSpeech.OnInitListener {
    
	private TextToSpeech mTts;
	private boolean _initDoneSucc;
	
	TtsHelperImpl(Context contxt) {
		_initDoneSucc = false;
		// The engine initializes asynchronously, and onInit can arrive after shutdown() has nulled
		// mTts, hence the null check there.
		mTts = new TextToSpeech(contxt, this);
	}
	
    // Implements TextToSpeech.OnInitListener.
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            // Set preferred language to US english.
            // Note that a language may not be available, and the result will indicate this.
        	
        	if (mTts == null) {
        		Dbg.println("TTS was shutdown before init completed.");
        		return;
        	}
        	
            int result = mTts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                result == TextToSpeech.LANG_NOT_SUPPORTED) {
               // Language data is missing or the language is not supported.
                Dbg.println("Language is not available.");
            } else {
            	// The TTS engine has been successfully initialized.
            	_initDoneSucc = true;
            }
        } else {
            // Initialization failed.
            Dbg.println("Could not initialize TextToSpeech.");
        }
    }
    
    public void sayText(String text) {
    	if (_initDoneSucc && mTts != null)
    		mTts.speak(text,
    				TextToSpeech.QUEUE_FLUSH,  // Drop all pending entries in the playback queue.
    				null);
    }
    
    /**
     * After this, sayText does nothing, and calling shutdown again is harmless.
     */
    public void shutdown() {
    	if (mTts != null) {
    		mTts.shutdown();
    		mTts = null;
    	}
    }
    
}
