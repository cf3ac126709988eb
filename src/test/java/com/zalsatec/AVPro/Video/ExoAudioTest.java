/*
 * Checks the ExoPlayer back end's audio paths by playing a generated 440 Hz WAV to its end under
 * different audio systems, then reading the captured samples, the spatial engine's state or the
 * absence of capture. Encrypted HLS and the authorization token are checked against a local HTTP
 * server whose request log shows what the player asked for. PlayToEnd is shared: it opens, waits
 * for can-play or failure, plays, and waits for finished or failed without asserting anything, so
 * each caller checks the outcome itself.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.twobigears.audio360.AudioEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Spatial audio, audio capture and protected streams with the ExoPlayer back end.
 */
@RunWith( RobolectricTestRunner.class )
public class ExoAudioTest
{
	/**
	 * Half a second at the 8 kHz rate WriteTone uses, and the number of samples the capture count
	 * must reach after play-through.
	 */
	static final int SAMPLES = 4000;

	@Rule
	public final Players m_Players = new Players();

	static short Sample( int i )
	{
		// Amplitude 12000 keeps the tone inside 16 bits; sample 0 is 0, and since the capture test
		// divides by 32768, a peak of 12000 reads back as about 0.366.
		return (short) ( 12000 * Math.sin( 2 * Math.PI * 440 * i / 8000.0 ) );
	}

	// Half a second of a 440 Hz tone, 16-bit mono at 8 kHz
	static String WriteTone() throws Exception
	{
		ByteBuffer wav = ByteBuffer.allocate( 44 + SAMPLES * 2 ).order( ByteOrder.LITTLE_ENDIAN );
		// A 44-byte WAV header: RIFF size 36 plus the data bytes (8036), a 16-byte fmt chunk with
		// PCM format 1, one channel, 8000 Hz, byte rate 16000 and block align 2 for 16-bit mono,
		// then a data chunk of 8000 bytes.
		wav.put( "RIFF".getBytes() ).putInt( 36 + SAMPLES * 2 ).put( "WAVEfmt ".getBytes() ).putInt( 16 ).putShort( (short) 1 ).putShort( (short) 1 )
		   .putInt( 8000 ).putInt( 16000 ).putShort( (short) 2 ).putShort( (short) 16 ).put( "data".getBytes() ).putInt( SAMPLES * 2 );
		for ( int i = 0; i < SAMPLES; ++i )
		{
			wav.putShort( Sample( i ) );
		}
		return Write( "tone.wav", wav.array() ).getPath();
	}

	static int PlayToEnd( int audioSystem, String url )
	{
		int index = Make( Manager.EXOPLAYER, true );
		// The third argument is the audio system (the tests use 0, 2 and 3); 4 and 30 reappear as
		// the spatial engine's channelIndex and latencyMs.
		Manager.Player_SetPlayerSettings( index, false, audioSystem, 4, 30, 0, 0, 0, false, false );
		Manager.Player_OpenURL( index, url, "", 0, 0 );
		RunUntil( index, () -> Manager._CanPlay( index ) || ( Status( index ) & Status_Failed ) != 0, 30000 );
		Player( index ).Play();
		RunUntil( index, () -> ( Status( index ) & ( Status_Finished | Status_Failed ) ) != 0, 30000 );
		return index;
	}

	@Test
	public void CapturesTheDecodedSamplesInOrder() throws Exception
	{
		int index = PlayToEnd( 2, WriteTone() );
		assertEquals( 1, Manager._GetCurrentAudioTrackNumChannels( index ) );
		// State element 8 counts captured samples waiting to be grabbed, all 4000 after
		// play-through.
		assertEquals( SAMPLES, Manager.Player_GetState( index )[8], 0 );
		float[] grabbed = Manager._GrabAudio( index, 1000, 1 );
		float[] expected = new float[1000];
		for ( int i = 0; i < 1000; ++i )
		{
			expected[i] = Sample( i ) / 32768.0f;
		}
		// Zero tolerance: the captured floats are exactly the WAV's 16-bit samples divided by
		// 32768, first sample first.
		assertArrayEquals( expected, grabbed, 0 );
		Tick( index );
		// After a tick the 1000 grabbed samples are gone from the count, and asking for 8000
		// returns only the 3000 left.
		assertEquals( SAMPLES - 1000, Manager.Player_GetState( index )[8], 0 );
		assertEquals( SAMPLES - 1000, Manager._GrabAudio( index, 8000, 1 ).length );
	}

	@Test
	public void CapturesNothingWithTheSystemAudio() throws Exception
	{
		int index = PlayToEnd( 0, WriteTone() );
		// With audio system 0 nothing is captured, so both the count and the grab are empty.
		assertEquals( 0, Manager.Player_GetState( index )[8], 0 );
		assertEquals( 0, Manager._GrabAudio( index, 1000, 1 ).length );
	}

	@Test
	public void SpatialAudioReachesTheEngine() throws Exception
	{
		int index = PlayToEnd( 3, WriteTone() );
		assertEquals( 0, Status( index ) & Status_Failed );
		AudioEngine engine = ( (Player_ExoPlayer) Player( index ) ).m_Audio360Engine;
		assertEquals( 4, engine.channelIndex );
		assertEquals( 30, engine.latencyMs );
		Manager.Player_SetHeadRotation( index, 0.1, 0.2, 0.3, 0.9 );
		Manager.Player_SetPositionTrackingEnabled( index, true );
		Manager.Player_SetAudioFocusEnabled( index, true );
		Manager.Player_SetAudioFocusProperties( index, 0.5, 45 );
		Manager.Player_SetAudioFocusRotation( index, 0, 1, 0, 0 );
		assertArrayEquals( new float[] { 0.1f, 0.2f, 0.3f, 0.9f }, engine.listenerRotation, 0 );
		assertArrayEquals( new float[] { 0, 1, 0, 0 }, engine.focusOrientation, 0 );
		assertEquals( 45, engine.focusWidth, 0 );
		assertTrue( engine.positionalTracking && engine.focusEnabled );
		Manager.Player_ResetAudioFocus( index );
		// Reset returns focus to the identity orientation and width 90 and turns focus off.
		assertArrayEquals( new float[] { 0, 0, 0, 1 }, engine.focusOrientation, 0 );
		assertEquals( 90, engine.focusWidth, 0 );
		assertTrue( !engine.focusEnabled );
	}

	// An HLS stream whose segment is encrypted with AES-128 and whose key URI points at nothing
	static String WriteEncryptedHls( byte[] key, String keyUri ) throws Exception
	{
		Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		// The all-zero IV matches the IV attribute written into the playlist, so the player
		// decrypts with the same IV.
		cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( new byte[16] ) );
		Write( "secret.ts", cipher.doFinal( Files.readAllBytes( new File( Media( "segment.ts" ) ).toPath() ) ) );
		return Write( "secret.m3u8", ( "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + keyUri
			+ "\",IV=0x00000000000000000000000000000000\n#EXTINF:2.0,\nsecret.ts\n#EXT-X-ENDLIST\n" ).getBytes() ).getPath();
	}

	@Test
	public void EncryptedHlsPlaysWithTheGivenKeyOnly() throws Exception
	{
		HttpServer server = Serve( s_Activity.getCacheDir() );
		try
		{
			byte[] key = "0123456789abcdef".getBytes();
			String playlist = WriteEncryptedHls( key, Url( server, "nokey" ) );
			int index = Make( Manager.EXOPLAYER, true );
			// The key given here is used instead of fetching the key URI; the request log then
			// shows /nokey was never requested.
			Manager.Player_SetDecryptionKey( index, key, 16 );
			Manager.Player_OpenURL( index, playlist, "", 0, 0 );
			RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
			Player( index ).Play();
			RunUntil( index, () -> ( Status( index ) & Status_Finished ) != 0, 30000 );
			assertEquals( 0, Status( index ) & Status_Failed );
			assertTrue( s_RequestHeaders.stream().noneMatch( r -> r.startsWith( "/nokey" ) ) );

			// The same playlist opened on a new player without a key fails with error code 100.
			assertEquals( 100, Manager._GetLastErrorCode( PlayToEnd( 0, playlist ) ) );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void TokenGoesOutAsAuthorization() throws Exception
	{
		HttpServer server = Serve( new File( Media( "" ) ) );
		try
		{
			int index = Make( Manager.EXOPLAYER, true );
			Manager.Player_SetKeyServerAuthToken( index, "Bearer token123" );
			Manager.Player_OpenURL( index, Url( server, "clip.mp4" ), "X-Engine: test", 0, 0 );
			RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
			// The server logs each request as its path followed by the token it carried, so this
			// entry shows the token went out with the media request.
			assertTrue( s_RequestHeaders.contains( "/clip.mp4 Bearer token123" ) );
		}
		finally
		{
			server.stop( 0 );
		}
	}
}
