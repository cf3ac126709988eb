/*
 * Drives the player code under Robolectric the way the engine would. Setup registers the stub
 * decoders, makes an activity and hands it to Manager, and TearDown destroys every player made
 * through Make, so no player outlives its test. Open and RunUntil poll through Tick, which
 * advances the main looper by 10 ms of fake time, sleeps 10 ms of real time, then calls
 * Player_Update and reads the status word. Serve runs a local HTTP server whose requests are
 * recorded in s_RequestHeaders and can be slowed by s_iServeDelayMs; both are static and shared by
 * every test in the run.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the engine's part for the tests: an activity as context, players made through Manager, and
 * ticks of Player_Update with the main looper idled in small real-time steps.
 */
final class Harness
{
	/**
	 * Bit masks for the status word in element 0 of Player_GetState; tests OR these bits over
	 * ticks and test single flags with &.
	 */
	static final int Status_ReadyToPlay = 1, Status_Playing = 2, Status_Paused = 4, Status_Finished = 8, Status_Buffering = 32, Status_Stalled = 64, Status_FinishedSeeking = 512;
	static final int Status_UpdatedAssetInfo = 0x10000, Status_UpdatedBufferedTimeRanges = 0x40000, Status_UpdatedSeekableTimeRanges = 0x80000, Status_UpdatedText = 0x100000;
	/**
	 * 0x80000000 is the int sign bit, so a status with Status_Failed set is negative; test it with
	 * a mask, never with a comparison.
	 */
	static final int Status_HasVideo = 0x1000000, Status_HasAudio = 0x2000000, Status_HasText = 0x4000000, Status_HasMetadata = 0x8000000, Status_HasVariants = 0x10000000, Status_Failed = 0x80000000;

	static Activity s_Activity;
	static final List< String > s_RequestHeaders = new ArrayList<>();
	static int s_iServeDelayMs = 0;
	/**
	 * Indexes returned by Make, which TearDown destroys and then clears.
	 */
	static final List< Integer > s_Made = new ArrayList<>();

	// Set up before each test; the test's players go before it ends, as Manager's map outlives a test,
	// and Robolectric empties each looper's queue between tests, which can leave a player's threads
	// waiting on each other
	static final class Players extends ExternalResource
	{
		@Override
		protected void before()
		{
			Setup();
		}

		@Override
		protected void after()
		{
			TearDown();
		}
	}

	static void TearDown()
	{
		for ( int index : s_Made )
		{
			Manager.DestroyPlayer( index );
		}
		s_Made.clear();
		// Runs whatever is still queued on the main looper while the test owns it, before
		// Robolectric empties the queue.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	static void Setup()
	{
		// The decoders are registered before media3's decoder cache is cleared, so its next lookup
		// lists the stubs rather than a list cached by an earlier test.
		StubDecoders.Register( StubDecoders.HARDWARE_AVC );
		MediaCodecUtil.clearDecoderInfoCache();
		s_Activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// Robolectric's networks have no type name, which a device's always have
		ConnectivityManager connectivity = s_Activity.getSystemService( ConnectivityManager.class );
		for ( Network network : connectivity.getAllNetworks() )
		{
			NetworkInfo info = connectivity.getNetworkInfo( network );
			ReflectionHelpers.setField( info, "mTypeName", ( info.getType() == ConnectivityManager.TYPE_WIFI ) ? "WIFI" : "MOBILE" );
		}
		new Manager();
		Manager.SetContext( s_Activity );
	}

	static int Make( int type, boolean useHardwareDecoding )
	{
		// Only the type and the hardware-decoding choice vary; every other MakePlayer argument is
		// the same for all tests.
		int index = Manager.MakePlayer( type, useHardwareDecoding, 2, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0, false, false );
		s_Made.add( index );
		return index;
	}

	// Makes a player and opens the media on it, waiting until it can play
	static int Open( int type, String url )
	{
		int index = Make( type, true );
		Manager.Player_OpenURL( index, url, "", 0, 0 );
		// Fails the test if the player cannot play within 30 s.
		RunUntil( index, () -> Manager._CanPlay( index ), 30000 );
		return index;
	}

	static Player_Base Player( int index )
	{
		return Manager.GetAVProClassForPlayerIndex( index );
	}

	static int Status( int index )
	{
		return (int) Manager.Player_GetState( index )[0];
	}

	// Status bits seen over the ticks until the condition holds; fails on a timeout
	static int RunUntil( int index, BooleanSupplier condition, long timeoutMs )
	{
		int seen = 0;
		// The timeout is checked before each tick, so at least one tick runs even when the
		// condition already holds. Every tick's bits are ORed in, so a tick with ReadyToPlay (1)
		// and a later one with Playing (2) return 3.
		long end = System.currentTimeMillis() + timeoutMs;
		do
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			seen |= Tick( index );
		}
		while ( !condition.getAsBoolean() );
		return seen;
	}

	static int Tick( int index )
	{
		// Fake time releases callbacks and timers posted to the looper, and the real sleep gives
		// the player's own threads wall-clock time to progress.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
		try
		{
			Thread.sleep( 10 );
		}
		catch ( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
		// The update runs after both steps, so the status read back reflects this tick's looper
		// work and thread progress.
		Manager.Player_Update( index );
		return Status( index );
	}

	static String Media( String name )
	{
		// The path is relative to the working directory, so tests must run from the module root,
		// where Maven's target folder lies.
		return new File( "target/test-classes/media/" + name ).getAbsolutePath();
	}

	static File Write( String name, byte[] data ) throws IOException
	{
		File file = new File( s_Activity.getCacheDir(), name );
		Files.write( file.toPath(), data );
		return file;
	}

	// Serves the files of a folder on 127.0.0.1; the Authorization header of each request is kept
	static HttpServer Serve( File folder ) throws IOException
	{
		// Port 0 lets the system pick a free port, which Url reads back.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange ->
		{
			// Each entry is the path, a space and the header, for example "/a.m3u8 null" when no
			// Authorization was sent. It is recorded before the delay, so a slowed request is
			// already logged.
			s_RequestHeaders.add( exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst( "Authorization" ) );
			try
			{
				Thread.sleep( s_iServeDelayMs );
			}
			catch ( InterruptedException e )
			{
				return;
			}
			File file = new File( folder, exchange.getRequestURI().getPath() );
			byte[] data = file.isFile() ? Files.readAllBytes( file.toPath() ) : null;
			// A missing file gives 404 with length -1, meaning no body; a found file gives 200
			// with its exact length.
			exchange.sendResponseHeaders( ( data != null ) ? 200 : 404, ( data != null ) ? data.length : -1 );
			if ( data != null )
			{
				exchange.getResponseBody().write( data );
			}
			exchange.close();
		} );
		server.start();
		return server;
	}

	static String Url( HttpServer server, String path )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}
}
