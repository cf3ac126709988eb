/*
 * Runs a Player_MediaPlayer through Manager against Robolectric's ShadowMediaPlayer, which plays
 * registered media by duration alone. SetUp maps every file descriptor to "clip@offset", so the
 * offset passed to Player_OpenURL shows up as the source name, and registers a 2 s clip at offset
 * 0. Tests that open anything else register their own sources or failures first. Each test drives
 * the player with Harness ticks and reads results through Manager's status word, state array and
 * time ranges, or through the shadow that Shadow returns.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Opening, state, playback control, tracks, variants, text, time ranges and frames with the
 * MediaPlayer back end. Robolectric's MediaPlayer never reads the file: a local file's source is
 * named by its offset here, and each source is given its duration.
 */
@RunWith( RobolectricTestRunner.class )
public class MediaPlayerTest
{
	@Rule
	public final Players m_Players = new Players();

	@Before
	public void SetUp()
	{
		// An offset of 1000 gives "clip@1000", so the name of the source shows which offset
		// reached the player.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "clip@" + offset );
		// The clip lasts 2000 ms and prepares with no delay; _GetDuration later reports it as 2.0
		// s.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "clip@0" ), new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
	}

	static ShadowMediaPlayer Shadow( int index )
	{
		// The cast fails if the index holds a different back end.
		return shadowOf( ( (Player_MediaPlayer) Player( index ) ).m_MediaPlayer );
	}

	@Test
	public void OpensAndPlaysToTheEnd()
	{
		int index = Make( Manager.MEDIAPLAYER, true );
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 );
		// seen keeps every tick's bits, so ReadyToPlay counts even if a later tick cleared it.
		int seen = RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		assertEquals( 2.0, Manager._GetDuration( index ), 0 );
		assertTrue( ( seen & Status_ReadyToPlay ) != 0 );
		assertEquals( 0, Manager.Player_GetSupportedFeatures( index ) );
		Player( index ).Play();
		seen = RunUntil( index, () -> ( Status( index ) & Status_Finished ) != 0, 20000 );
		assertTrue( ( seen & Status_Playing ) != 0 );
		// Element 1 of the state is the position in seconds; at the end it must be within 50 ms of
		// the 2 s length.
		assertEquals( 2.0, Manager.Player_GetState( index )[1], 0.05 );
		assertEquals( 2.0, Manager.Player_GetSeekableTimeRanges( index )[1], 0 );
	}

	@Test
	public void PausesSeeksChangesRateVolumeAndLoops()
	{
		int index = Open( Manager.MEDIAPLAYER, Media( "clip.mp4" ) );
		Player_Base player = Player( index );
		player.Play();
		// Playing past 0.2 s makes the pause happen in mid-clip.
		RunUntil( index, () -> Manager.Player_GetState( index )[1] > 0.2, 20000 );
		player.Pause();
		RunUntil( index, () -> Manager._IsPaused( index ), 20000 );

		player.Seek( 1.0 );
		// FinishedSeeking must have been set on some tick before the position read exactly 1.0.
		assertTrue( ( RunUntil( index, () -> Manager.Player_GetState( index )[1] == 1.0, 20000 ) & Status_FinishedSeeking ) != 0 );
		player.SeekFast( 0.5 );
		RunUntil( index, () -> Manager.Player_GetState( index )[1] == 0.5, 20000 );
		Manager.Player_Seek( index, 1.5, 0, 0 );
		RunUntil( index, () -> Manager.Player_GetState( index )[1] == 1.5, 20000 );

		Manager.Player_SetVolume( index, 0.5f );
		player.SetAudioPan( 0.5f );
		// Volume 0.5 with pan 0.5 must end as left 0.25 and right 0.5, so this pan lowers the left
		// side only.
		RunUntil( index, () -> Shadow( index ).getLeftVolume() == 0.25f && Shadow( index ).getRightVolume() == 0.5f, 20000 );

		player.Play();
		// Rate 0 acts as a pause and a nonzero rate plays again; the rate of 2 then reads back
		// unchanged.
		Manager.Player_SetRate( index, 0 );
		RunUntil( index, () -> Manager._IsPaused( index ), 20000 );
		Manager.Player_SetRate( index, 2 );
		RunUntil( index, () -> Manager._IsPlaying( index ), 20000 );
		assertEquals( 2.0f, player.GetPlaybackRate(), 0 );

		// Looping and muted: it starts again instead of finishing
		Manager.Player_SetFlags( index, 3 );
		// Starting from 1.5 s, a position below 1 s can only mean the clip wrapped, and Finished
		// must not appear on any tick on the way.
		int seen = RunUntil( index, () -> Manager.Player_GetState( index )[1] < 1.0, 20000 );
		assertEquals( 0, seen & Status_Finished );
		// While muted, the two shadow volumes sum to 0.
		assertEquals( 0.0f, Shadow( index ).getLeftVolume() + Shadow( index ).getRightVolume(), 0 );
	}

	@Test
	public void ShowsTimedTextAsTheCurrentCue()
	{
		int index = Open( Manager.MEDIAPLAYER, Media( "clip.mp4" ) );
		Player_MediaPlayer player = (Player_MediaPlayer) Player( index );
		// The test calls the player's timed-text callback itself with a cue, and the next tick
		// must report UpdatedText.
		player.onTimedText( player.m_MediaPlayer, new TimedText( "Hello", null ) );
		assertTrue( ( Tick( index ) & Status_UpdatedText ) != 0 );
		// The cue comes back as UTF-16LE bytes.
		assertEquals( "Hello", new String( Manager.Player_GetCurrentTextCueAsByteArray( index ), StandardCharsets.UTF_16LE ) );
	}

	@Test
	public void RefusedSourceFailsAndOffsetReachesThePlayer()
	{
		// The source at offset 7 throws IOException, so this open must end in Status_Failed.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "clip@7" ), new IOException( "refused" ) );
		int index = Make( Manager.MEDIAPLAYER, true );
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 7, 0 );
		RunUntil( index, () -> ( Status( index ) & Status_Failed ) != 0, 20000 );
		// _GetLastErrorCode must read 100 after this failure.
		assertEquals( 100, Manager._GetLastErrorCode( index ) );

		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "clip@1000" ), new ShadowMediaPlayer.MediaInfo( 3000, 0 ) );
		// Closing first lets the same index open again after the failure.
		Manager.Player_CloseVideo( index );
		Manager.Player_OpenURL( index, "file://" + Media( "clip.mp4" ), "", 1000, 0 );
		RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		assertEquals( 3.0, Manager._GetDuration( index ), 0 );
		assertEquals( DataSource.toDataSource( "clip@1000" ), Shadow( index ).getDataSource() );
	}

	@Test
	public void StreamStallsWhenBufferingWithoutNetwork()
	{
		String url = "http://localhost/stream.mp4";
		// A URL source is keyed by the URL itself, not by "clip@" and an offset.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( url ), new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
		int index = Open( Manager.MEDIAPLAYER, url );
		Player( index ).Play();
		RunUntil( index, () -> Manager._IsPlaying( index ), 20000 );
		Shadow( index ).invokeInfoListener( MediaPlayer.MEDIA_INFO_BUFFERING_START, 0 );
		// While a network is up, buffering start sets Buffering but not Stalled.
		assertEquals( Status_Buffering, Tick( index ) & ( Status_Stalled | Status_Buffering ) );
		Shadow( index ).invokeInfoListener( MediaPlayer.MEDIA_INFO_BUFFERING_END, 0 );
		Tick( index );

		// With every network removed, the same event must also set Stalled.
		shadowOf( s_Activity.getSystemService( ConnectivityManager.class ) ).clearAllNetworks();
		Shadow( index ).invokeInfoListener( MediaPlayer.MEDIA_INFO_BUFFERING_START, 0 );
		assertEquals( Status_Stalled | Status_Buffering, Tick( index ) & ( Status_Stalled | Status_Buffering ) );
		Shadow( index ).invokeInfoListener( MediaPlayer.MEDIA_INFO_BUFFERING_END, 0 );
		// Buffering end clears both bits by the next tick.
		assertEquals( 0, Tick( index ) & ( Status_Stalled | Status_Buffering ) );
	}
}
