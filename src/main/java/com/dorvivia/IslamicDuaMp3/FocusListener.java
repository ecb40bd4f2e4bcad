package com.dorvivia.IslamicDuaMp3;

/**
 * Receives the audio focus changes that AudioFocusHelper passes on.
 */
public interface FocusListener {

    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
