/*
 * Plays one clip through Manager the way the engine drives a player, printing each change of state
 * until the clip fails, finishes or two minutes pass. System properties choose the clip, the back
 * end and, for Robolectric's MediaPlayer, the duration it reports, and a stub hardware AVC decoder
 * is registered so ExoPlayer finds one. Each pass updates the player and reads its state, starts
 * playback once it can play, then advances the main looper by 10 ms of simulated time while
 * sleeping 10 ms of real time for the player's own threads.
 */
package com.zalsatec.AVPro.Video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Does what the game engine does with one clip, and no more:
 *   mvn -B test -Dtest=Example -Dmedia=/path/clip.mp4 -Dplayer=2
 * player 1 is MediaPlayer, 2 ExoPlayer; media is a local path or a file://, http:// or https:// URL.
 * Robolectric's MediaPlayer never reads the file, so for player 1 -Dduration (seconds, default 2)
 * tells it the clip's duration.
 */
@RunWith( RobolectricTestRunner.class )
public class Example
{
	@Test
	public void Run() throws InterruptedException
	{
		String media = System.getProperty( "media", "" );
		int playerType = Integer.parseInt( System.getProperty( "player", "2" ) );
		// Seconds become whole milliseconds, so -Dduration=2.5 gives 2500 and the default 2 gives
		// 2000.
		int durationMs = (int) ( Double.parseDouble( System.getProperty( "duration", "2" ) ) * 1000 );
		StubDecoders.Register( StubDecoders.HARDWARE_AVC );
		ShadowMediaPlayer.setMediaInfoProvider( dataSource -> new ShadowMediaPlayer.MediaInfo( durationMs, 0 ) );

		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		new Manager();
		Manager.SetContext( activity );
		int index = Manager.MakePlayer( playerType, true, 2, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0, false, false );
		Manager.Player_OpenURL( index, media, "", 0, 0 );
		System.out.println( "Opening " + media + " with player " + playerType + " (index " + index + ")" );

		String last = "";
		boolean played = false;
		long end = System.currentTimeMillis() + 120000;
		while ( System.currentTimeMillis() < end )
		{
			Manager.Player_Update( index );
			double[] state = Manager.Player_GetState( index );
			int status = (int) state[0];
			// Play is called only on the first pass where the player can play; the played flag
			// stops any later call.
			if ( !played && Manager._CanPlay( index ) )
			{
				Manager.GetAVProClassForPlayerIndex( index ).Play();
				played = true;
			}
			String line = String.format( "status 0x%08x | time %.1f s | duration %.2f s | size %dx%d | tracks video %d audio %d text %d",
										 status, state[1], Manager._GetDuration( index ), Manager._GetWidth( index ), Manager._GetHeight( index ),
										 (int) Manager.Player_GetAssetInfo( index )[5], (int) Manager.Player_GetAssetInfo( index )[6], (int) Manager.Player_GetAssetInfo( index )[7] );
			// Only a line that differs from the last one is printed, so a steady state prints once
			// rather than every 10 ms.
			if ( !line.equals( last ) )
			{
				System.out.println( line );
				last = line;
			}
			if ( ( status & Player_Base.Status_Failed ) != 0 )
			{
				System.out.println( "Failed: error code " + Manager._GetLastErrorCode( index ) );
				break;
			}
			if ( ( status & Player_Base.Status_Finished ) != 0 )
			{
				System.out.println( "Finished" );
				break;
			}
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
			Thread.sleep( 10 );
		}
		Manager.DestroyPlayer( index );
		// Idling after destroying runs any tasks still queued on the main looper before the test
		// ends.
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
