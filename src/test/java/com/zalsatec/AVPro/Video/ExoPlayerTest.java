/*
 * Drives the ExoPlayer back end through Manager's static calls, with Harness opening players and
 * ticking them until a condition holds. The tests cover what an opened clip reports, play-through
 * and time ranges, pause, seek, rate, loop and volume, failed opens followed by a good one on the
 * same index, reading from a byte offset, and frames reaching the texture and being rendered.
 * RunUntil's result is used as the status bits seen during the wait, so a test can check flags
 * that were raised and cleared again before the wait ended.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Opening, state, playback control, time ranges and frames with the ExoPlayer back end, through
 * Manager as the engine calls it.
 */
@RunWith( RobolectricTestRunner.class )
public class ExoPlayerTest
{
	@Rule
	public final Players m_Players = new Players();

	@Test
	public void OpensClipAndReportsIt()
	{
		int index = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		RunUntil( index, () -> Manager._GetWidth( index ) > 0, 20000 );
		assertEquals( 2.0, Manager._GetDuration( index ), 0.01 );
		// Width sits in the low 16 bits and height above them: 160 | (120 << 16) is 7864480.
		assertEquals( 160 | ( 120 << 16 ), Manager.Player_GetVideoDimensions( index ) );
		int expected = Status_ReadyToPlay | Status_HasVideo | Status_HasAudio | Status_HasMetadata;
		assertEquals( expected, Status( index ) & expected );
		// Element by element: 1, duration 2 s, 160 by 120, 15 frames per second, one video, one
		// audio and one text track (elements 5 to 7, as Example prints them), then 1.
		assertArrayEquals( new double[] { 1, 2, 160, 120, 15, 1, 1, 1, 1 }, Manager.Player_GetAssetInfo( index ), 0.01 );
	}

	@Test
	public void PlaysToTheEndAndReportsTimeRanges()
	{
		int index = Make( Manager.EXOPLAYER, true );
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 );
		int seen = RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		Player( index ).Play();
		seen |= RunUntil( index, () -> ( Status( index ) & Status_Finished ) != 0, 30000 );
		// Playing and both time-range updates must each have appeared somewhere across the two
		// waits, which is why seen is ORed.
		assertEquals( Status_Playing | Status_UpdatedSeekableTimeRanges | Status_UpdatedBufferedTimeRanges,
					  seen & ( Status_Playing | Status_UpdatedSeekableTimeRanges | Status_UpdatedBufferedTimeRanges ) );
		assertEquals( 2.0, Manager.Player_GetState( index )[1], 0.1 );
		// Once finished, the player is no longer playing and time rests at the 2 s duration.
		assertFalse( Manager._IsPlaying( index ) );
		assertArrayEquals( new double[] { 0, 2 }, Manager.Player_GetSeekableTimeRanges( index ), 0.01 );
		assertArrayEquals( new double[] { 0, 2 }, Manager.Player_GetBufferedTimeRanges( index ), 0.1 );
	}

	@Test
	public void PausesSeeksChangesRateLoopsAndMutes()
	{
		int index = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		Player_ExoPlayer player = (Player_ExoPlayer) Player( index );
		player.Play();
		RunUntil( index, () -> Manager.Player_GetState( index )[1] > 0.2, 20000 );
		player.Pause();
		RunUntil( index, () -> Manager._IsPaused( index ), 20000 );

		// The three seek forms: exact, to a key frame, and with tolerances
		player.Seek( 1.0 );
		// The status seen while seeking must include FinishedSeeking, and the exact seek lands on
		// 1.0.
		assertTrue( ( RunUntil( index, () -> !player.IsSeeking(), 20000 ) & Status_FinishedSeeking ) != 0 );
		assertEquals( 1.0, Manager.Player_GetState( index )[1], 0.01 );
		player.SeekFast( 0.5 );
		RunUntil( index, () -> !player.IsSeeking(), 20000 );
		// The fast seek to 0.5 lands on 0.0, the key frame before it in this clip.
		assertEquals( 0.0, Manager.Player_GetState( index )[1], 0.01 );
		Manager.Player_Seek( index, 1.4, 0, 0 );
		RunUntil( index, () -> !player.IsSeeking(), 20000 );
		// Zero tolerances before and after make this seek exact, so it reaches 1.4.
		assertEquals( 1.4, Manager.Player_GetState( index )[1], 0.01 );

		// Rate 0 pauses, rate 2 plays on at that speed
		player.Play();
		Manager.Player_SetRate( index, 0 );
		RunUntil( index, () -> Manager._IsPaused( index ), 20000 );
		Manager.Player_SetRate( index, 2 );
		RunUntil( index, () -> Manager._IsPlaying( index ), 20000 );
		assertEquals( 2.0f, player.m_ExoPlayer.getPlaybackParameters().speed, 0.0f );

		// Looping wraps round instead of finishing; mute silences the player
		Manager.Player_SetFlags( index, 3 );
		int seen = RunUntil( index, () -> Manager.Player_GetState( index )[1] < 1.0, 20000 );
		assertEquals( 0, seen & Status_Finished );
		assertEquals( 0.0f, player.m_ExoPlayer.getVolume(), 0.0f );
		// Clearing the flags unmutes, and the volume set afterwards reaches ExoPlayer.
		Manager.Player_SetFlags( index, 0 );
		Manager.Player_SetVolume( index, 0.5f );
		RunUntil( index, () -> player.m_ExoPlayer.getVolume() == 0.5f, 20000 );
	}

	@Test
	public void MissingAndCorruptFilesFailThenAnotherOpens() throws Exception
	{
		int index = Make( Manager.EXOPLAYER, true );
		Manager.Player_OpenURL( index, "/no/such/clip.mp4", "", 0, 0 );
		RunUntil( index, () -> ( Status( index ) & Status_Failed ) != 0, 20000 );
		// A missing file, a corrupt one and an unreachable RTSP stream all end with error code
		// 100.
		assertEquals( 100, Manager._GetLastErrorCode( index ) );

		File corrupt = Write( "corrupt.mp4", "not a video file ".repeat( 200 ).getBytes() );
		// Each failed open is closed before the next open reuses the same index.
		Manager.Player_CloseVideo( index );
		Manager.Player_OpenURL( index, corrupt.getPath(), "", 0, 0 );
		RunUntil( index, () -> ( Status( index ) & Status_Failed ) != 0, 20000 );
		assertEquals( 100, Manager._GetLastErrorCode( index ) );

		Manager.Player_CloseVideo( index );
		Manager.Player_OpenURL( index, "rtsp://127.0.0.1/stream", "", 0, 0 );
		RunUntil( index, () -> ( Status( index ) & Status_Failed ) != 0, 20000 );
		assertEquals( 100, Manager._GetLastErrorCode( index ) );

		Manager.Player_CloseVideo( index );
		Manager.Player_OpenURL( index, "file://" + Media( "clip.mp4" ), "", 0, 0 );
		RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		assertEquals( 0, Status( index ) & Status_Failed );
		assertEquals( 2.0, Manager._GetDuration( index ), 0.01 );
	}

	@Test
	public void ReadsLocalFileFromTheOffset() throws Exception
	{
		byte[] clip = Files.readAllBytes( new File( Media( "clip.mp4" ) ).toPath() );
		byte[] data = new byte[1000 + clip.length];
		System.arraycopy( clip, 0, data, 1000, clip.length );
		File file = Write( "offset.bin", data );
		int index = Make( Manager.EXOPLAYER, true );
		// The fourth argument skips the 1000 bytes of padding written before the clip, so the clip
		// is read intact and reports its 2 s duration.
		Manager.Player_OpenURL( index, file.getPath(), "", 1000, 0 );
		RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		assertEquals( 2.0, Manager._GetDuration( index ), 0.01 );
	}

	@Test
	public void FramesReachTheTextureAndAreRendered()
	{
		int index = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		Player( index ).Play();
		// Frames must first be counted on the texture side before RenderPlayer can raise the
		// rendered frame count.
		RunUntil( index, () -> Manager.GetTextureFrameCount( index ) > 3, 20000 );
		Manager.RenderPlayer( index );
		int frames = Manager._GetFrameCount( index );
		assertTrue( frames > 3 );
		assertTrue( Player( index ).GetTextureTimeStamp() > 0 );

		// Without a Manager instance nothing is rendered
		Manager.Deinitialise();
		RunUntil( index, () -> Player( index ).m_iNumberFramesAvailable.get() > 0, 20000 );
		Manager.RenderPlayer( index );
		// Frames became available after Deinitialise, yet the rendered count stays the same;
		// constructing a Manager afterwards restores rendering.
		assertEquals( frames, Manager._GetFrameCount( index ) );
		new Manager();

		// A surface that the engine hands over is used from then on
		Surface surface = Manager.CreateSurface( index, 160, 120, 0 );
		new Manager().SetPlayerSurface( index, surface );
		long end = System.currentTimeMillis() + 1000;
		while ( System.currentTimeMillis() < end )
		{
			Tick( index );
			Manager.RenderPlayer( index );
		}
		// A second of ticking and rendering through the handed-over surface must add frames and
		// give a nonzero display rate.
		assertTrue( Manager._GetFrameCount( index ) > frames );
		assertTrue( Manager._GetVideoDisplayRate( index ) > 0 );
	}
}
