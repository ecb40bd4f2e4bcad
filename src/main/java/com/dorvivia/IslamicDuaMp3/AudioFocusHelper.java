package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    
    AudioManager audioManager;
    FocusListener listener;
    
    public AudioFocusHelper(Context ctx, FocusListener focusListener) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        listener = focusListener;
    }
    
    /** Requests audio focus. Returns whether request was successful or not.
     * @param focusType FocusType
     * @return Whether request was successful or not
     */
    public boolean requestFocus(int focusType) {
        // Failure or any other result returns false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType));
    }
    
    /** Abandons audio focus. Returns whether request was successful or not.
     * @return Whether request was successful or not
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }
    
    public boolean requestFocusRequest(AudioFocusRequest request) {
        if (request != null) {
            int requestResult = audioManager.requestAudioFocus(request);
            // A delayed grant counts as success, so focus itself may arrive later through
            // onAudioFocusChange.
            return (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || requestResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        } else {
            return false;
        }
    }
    
    public boolean abandonFocusRequest(AudioFocusRequest request) {
        if (request != null) {
            // Only a granted result counts; a null request or failure returns false.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
        } else {
            return false;
        }
    }
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, every focus change is ignored.
        if (listener != null) {
            // Values not listed, such as transient gains, fall through without any callback.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    listener.onFocusGained();
                    break;
                }
                //We lost audio focus
                case AudioManager.AUDIOFOCUS_LOSS: {
                    listener.onFocusLost(false);
                    break;
                }
                //We lost focus temporarily
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    // Handled like a permanent loss; only the duck case passes true.
                    listener.onFocusLost(false);
                    break;
                }
                //We momentarily lost it and may keep playing at a lower volume
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    listener.onFocusLost(true);
                    break;
                }
            }
        }
    }
}
