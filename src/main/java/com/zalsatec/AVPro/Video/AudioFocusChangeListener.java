/*
 * Listens for Android audio focus changes and passes them on to Manager. A permanent or transient
 * loss calls Manager.PauseAllPlayers, and a full or transient gain calls Manager.PlayAllPlayers. A
 * loss that allows ducking is only logged.
 */
package com.zalsatec.AVPro.Video;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

public class AudioFocusChangeListener implements OnAudioFocusChangeListener
{

    public void onAudioFocusChange( int focusChange )
    {
        // Focus codes that match no case leave the switch with no effect.
        switch ( focusChange ){

            case AudioManager.AUDIOFOCUS_LOSS:

                AVPLog.Debug( "AudioFocusChangeListener: AUDIOFOCUS_LOSS" );
                Manager.PauseAllPlayers();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:

                AVPLog.Debug( "AudioFocusChangeListener: AUDIOFOCUS_GAIN" );
                Manager.PlayAllPlayers();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                AVPLog.Debug( "AudioFocusChangeListener: AUDIOFOCUS_LOSS_TRANSIENT" );
                Manager.PauseAllPlayers();
                break;

            // Only logged: no Manager call is made, so playback is left as it is.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                AVPLog.Debug( "AudioFocusChangeListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK" );
                break;

            // A transient gain resumes players in the same way as a full gain.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:

                AVPLog.Debug( "AudioFocusChangeListener: AUDIOFOCUS_GAIN_TRANSIENT" );
                Manager.PlayAllPlayers();
                break;
        }
    }
}
