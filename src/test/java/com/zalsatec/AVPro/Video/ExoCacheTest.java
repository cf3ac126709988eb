/*
 * Exercises the ExoPlayer media cache against a local HTTP server: adding, pausing, resuming and
 * removing downloads, playing a cached clip with the server stopped, and a download that fails.
 * The first element of the cache status is a state these tests walk through as 0 uncached, 1
 * downloading, 2 complete, 3 paused and 4 failed; the second is progress, 1.0 when done. SetUp
 * gives Robolectric's active network a validated capability before each test, and TearDown clears
 * the shared serve delay and stops the server the test started.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

/**
 * The ExoPlayer media cache, with media served from 127.0.0.1.
 */
@RunWith( RobolectricTestRunner.class )
public class ExoCacheTest
{
	/**
	 * Each test must assign it, because TearDown stops it unconditionally.
	 */
	HttpServer m_Server;

	@Rule
	public final Players m_Players = new Players();

	@Before
	public void SetUp()
	{
		// A validated network, which the download manager's default requirement asks for
		ConnectivityManager connectivity = s_Activity.getSystemService( ConnectivityManager.class );
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf( capabilities ).addCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
		shadowOf( connectivity ).setNetworkCapabilities( connectivity.getActiveNetwork(), capabilities );
	}

	@After
	public void TearDown()
	{
		// The delay is static and shared by all tests, so it is cleared before the next one runs.
		s_iServeDelayMs = 0;
		m_Server.stop( 0 );
	}

	static double[] CacheStatus( int index, String url )
	{
		return Manager.Player_GetCachedMediaStatus( index, url );
	}

	@Test
	public void CachesServedClipAndPlaysItOffline() throws Exception
	{
		m_Server = Serve( new File( Media( "" ) ) );
		String url = Url( m_Server, "clip.mp4" );
		int index = Make( Manager.EXOPLAYER, true );
		// The back end reports feature bits of 1 before anything is cached.
		assertEquals( 1, Manager.Player_GetSupportedFeatures( index ) );
		Manager.Player_AddMediaToCache( index, url, "", 0, 0, 0 );
		RunUntil( index, () -> CacheStatus( index, url )[0] == 1, 20000 );
		// Waiting for state 1 first shows the download actually started before waiting for
		// completion.
		RunUntil( index, () -> CacheStatus( index, url )[0] == 2, 20000 );
		assertEquals( 1.0, CacheStatus( index, url )[1], 0 );

		// With the server stopped, playback can come only from the cache.
		m_Server.stop( 0 );
		Manager.Player_OpenURL( index, url, "", 0, 0 );
		RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		Player( index ).Play();
		RunUntil( index, () -> ( Status( index ) & ( Status_Finished | Status_Failed ) ) != 0, 30000 );
		assertEquals( Status_Finished, Status( index ) & ( Status_Finished | Status_Failed ) );

		Manager.Player_RemoveMediaFromCache( index, url );
		// Not cached as soon as the removal starts; the bytes go with it
		RunUntil( index, () -> CacheStatus( index, url )[0] == 0 && Player_ExoPlayer.s_Cache.getCachedBytes( url, 0, -1 ) == 0, 20000 );
	}

	@Test
	public void CachesHlsWithPauseAndResumeAndReportsFailure() throws Exception
	{
		String master = ExoTracksTest.WriteHls( "master.m3u8" );
		m_Server = Serve( new File( master ).getParentFile() );
		// A 200 ms delay per request slows the HLS download enough for the pause to land while it
		// is still running.
		s_iServeDelayMs = 200;
		String url = Url( m_Server, "master.m3u8" );
		String segment = Url( m_Server, "segment.ts" );
		int index = Make( Manager.EXOPLAYER, true );
		Manager.Player_AddMediaToCache( index, url, "", 0, 0, 0 );
		RunUntil( index, () -> CacheStatus( index, url )[0] == 1, 20000 );
		Manager.Player_PauseDownloadOfMediaToCache( index, url );
		RunUntil( index, () -> CacheStatus( index, url )[0] == 3, 20000 );
		Manager.Player_ResumeDownloadOfMediaToCache( index, url );
		RunUntil( index, () -> CacheStatus( index, url )[0] == 2, 20000 );
		assertEquals( 1.0, CacheStatus( index, url )[1], 0 );
		// HLS caching stores the segment under its own URL, so its bytes are checked there rather
		// than under the master playlist's.
		assertTrue( Player_ExoPlayer.s_Cache.getCachedBytes( segment, 0, -1 ) > 0 );
		Manager.Player_RemoveMediaFromCache( index, url );
		RunUntil( index, () -> CacheStatus( index, url )[0] == 0 && Player_ExoPlayer.s_Cache.getCachedBytes( segment, 0, -1 ) == 0, 20000 );

		s_iServeDelayMs = 0;
		String missing = Url( m_Server, "missing.mp4" );
		Manager.Player_AddMediaToCache( index, missing, "", 0, 0, 0 );
		// A URL the server cannot serve ends in state 4 instead of staying at downloading.
		RunUntil( index, () -> CacheStatus( index, missing )[0] == 4, 30000 );
	}
}
