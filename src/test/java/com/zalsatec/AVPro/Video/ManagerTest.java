/*
 * Exercises Manager's static entry points directly, with players made and destroyed through
 * Harness and the Players rule. One test checks that player indexes are unique and that a
 * destroyed index falls back to defaults. Another drives audio focus through Robolectric's
 * AudioManager shadow. Two run the hashing, key-derivation and AES helpers on known vectors and on
 * bad input, and the last checks AVPLog's filtering through ShadowLog. Hex and Bytes convert
 * between byte arrays and lowercase hex for the vectors.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Player lifecycle, audio focus, the decryption helpers and the log levels.
 */
@RunWith( RobolectricTestRunner.class )
public class ManagerTest
{
	@Rule
	public final Players m_Players = new Players();

	@Test
	public void MakesAndDestroysPlayers()
	{
		Set< Integer > indexes = new HashSet<>();
		for ( int i = 0; i < 20; ++i )
		{
			// Types alternate between 1 and 2. Twenty distinct indexes within 1..65534 show that
			// no index is reused while its player is live.
			int index = Make( 1 + i % 2, true );
			assertTrue( index >= 1 && index <= 65534 );
			indexes.add( index );
		}
		assertEquals( 20, indexes.size() );

		int index = indexes.iterator().next();
		// Capture is set up and given two floats, so the destroy must also drop the capture
		// buffer; space used reads 0 afterwards.
		Manager.AudioCaptureBuffer_Initialise( index, 2 );
		Manager.AudioCaptureBuffer_OfferBytes( index, new float[] { 1, 2 }, 2 );
		Manager.DestroyPlayer( index );
		// Ticking a destroyed index must be harmless, and it also runs whatever the destroy left
		// on the looper.
		Tick( index );
		assertNull( Manager.GetAVProClassForPlayerIndex( index ) );
		assertEquals( 0, Manager.AudioCaptureBuffer_GetSpaceUsed( index ) );

		// An unknown index gives the defaults
		assertArrayEquals( new double[9], Manager.Player_GetState( index ), 0 );
		assertEquals( -1, Manager.Player_GetVideoVariant( index ) );
		assertNull( Manager.Player_GetCurrentTextCueAsByteArray( index ) );
		assertEquals( 0, Manager.Player_GetSupportedFeatures( index ) );
		// Opening on a freed index returns false instead of making a player.
		assertEquals( false, Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 ) );
	}

	@Test
	public void AudioFocusLossPausesPlayingPlayersAndGainResumesThem() throws Exception
	{
		// As in a new process: no focus request made yet
		Field request = Manager.class.getDeclaredField( "s_AudioRequestFocus" );
		request.setAccessible( true );
		// The field is static, so set(null, ...) clears it for the class. Without this, a request
		// left by an earlier test could satisfy the check below.
		request.set( null, null );
		int playing = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		int paused = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		AudioManager audioManager = s_Activity.getSystemService( AudioManager.class );
		// Because the field was cleared, this request must have been made by opening the players.
		assertTrue( shadowOf( audioManager ).getLastAudioFocusRequest() != null );

		Player( playing ).Play();
		RunUntil( playing, () -> Manager._IsPlaying( playing ), 20000 );
		// The listener of the last request is the one Manager registered; calling it directly
		// stands in for the system.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf( audioManager ).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS );
		RunUntil( playing, () -> Manager._IsPaused( playing ), 20000 );
		listener.onAudioFocusChange( AudioManager.AUDIOFOCUS_GAIN );
		RunUntil( playing, () -> Manager._IsPlaying( playing ), 20000 );
		// The second player was never played, so regaining focus must not start it; only players
		// paused by the loss resume.
		Tick( paused );
		assertTrue( !Manager._IsPlaying( paused ) );
	}

	@Test
	public void DecryptionHelpersOnKnownVectors()
	{
		assertEquals( "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex( Manager.SHA256( "abc".getBytes( StandardCharsets.UTF_8 ) ) ) );

		ByteBuffer key = ByteBuffer.allocate( 32 );
		// One iteration turns "password" and "salt" into a 32-byte key, and the return value is
		// the number of key bytes written.
		assertEquals( 32, Manager.KeyDerivationPBKDF( ByteBuffer.wrap( "password".getBytes() ), ByteBuffer.wrap( "salt".getBytes() ), 1, key ) );
		assertEquals( "120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b", Hex( key.array() ) );

		// NIST SP 800-38A, CBC-AES128, first block, fed in two pieces
		byte[] aesKey = Bytes( "2b3f4c92420bce57e3989dce43c2c7c5" );
		byte[] iv = Bytes( "000102030405060708090a0b0c0d0e0f" );
		Cipher cryptor = Manager.CreateCryptor( Cipher.DECRYPT_MODE, aesKey, iv );
		ByteBuffer out = ByteBuffer.allocate( 32 );
		byte[] cipherText = Bytes( "7649abac8119b246cee98e9b12e9197d" );
		// Ten bytes are less than one 16-byte block, so nothing is written. The next six complete
		// the block and all 16 bytes come out at once. The final call adds none, which shows the
		// cryptor holds back no block for padding.
		assertEquals( 0, Manager.UpdateCryptor( cryptor, ByteBuffer.wrap( cipherText, 0, 10 ), out ) );
		assertEquals( 16, Manager.UpdateCryptor( cryptor, ByteBuffer.wrap( cipherText, 10, 6 ), out ) );
		assertEquals( 0, Manager.FinaliseCryptor( cryptor, out ) );
		assertEquals( "6bc1bee22e409f96e93d7e117393172a", Hex( java.util.Arrays.copyOf( out.array(), 16 ) ) );
	}

	@Test
	public void DecryptionHelpersReportErrors()
	{
		byte[] aesKey = new byte[16];
		// CreateCryptor gives null both for encrypt mode and for an 8-byte IV, which is shorter
		// than the AES block.
		assertNull( Manager.CreateCryptor( Cipher.ENCRYPT_MODE, aesKey, new byte[16] ) );
		assertNull( Manager.CreateCryptor( Cipher.DECRYPT_MODE, aesKey, new byte[8] ) );
		Cipher cryptor = Manager.CreateCryptor( Cipher.DECRYPT_MODE, aesKey, new byte[16] );
		// 32 input bytes need 32 output bytes, so an 8-byte output buffer gives -1 rather than an
		// exception.
		assertEquals( -1, Manager.UpdateCryptor( cryptor, ByteBuffer.wrap( new byte[32] ), ByteBuffer.allocate( 8 ) ) );
		// Four bytes stay buffered and 0 are written. The final call then gives -1, because 4
		// bytes are not a whole block.
		assertEquals( 0, Manager.UpdateCryptor( cryptor, ByteBuffer.wrap( new byte[4] ), ByteBuffer.allocate( 16 ) ) );
		assertEquals( -1, Manager.FinaliseCryptor( cryptor, ByteBuffer.allocate( 16 ) ) );
	}

	@Test
	public void LogsAtOrBelowTheCurrentLevel()
	{
		ShadowLog.clear();
		// Info and Error pass while Debug and Verbose are filtered out, so the current level lies
		// between them. The doubled quote in the Error pattern comes out as a single apostrophe.
		AVPLog.Info( "shown {0}", 1 );
		AVPLog.Debug( "hidden" );
		AVPLog.Error( "it''s {0}", "bad" );
		AVPLog.Verbose( "hidden {0}", 2 );
		assertEquals( 2, ShadowLog.getLogsForTag( "AVProVideo" ).size() );
		assertEquals( Log.INFO, ShadowLog.getLogsForTag( "AVProVideo" ).get( 0 ).type );
		// Error messages carry an "[Error] " prefix ahead of the formatted text.
		assertEquals( "[Error] it's bad", ShadowLog.getLogsForTag( "AVProVideo" ).get( 1 ).msg );
		assertTrue( AVPLog.CompareLogLevels( AVPLog.LogLevel_Info, AVPLog.LogLevel_Warning ) > 0 );
	}

	static String Hex( byte[] data )
	{
		StringBuilder text = new StringBuilder();
		for ( byte b : data )
		{
			// %02x on a byte prints it unsigned as two lowercase digits, so (byte) -70 prints
			// "ba".
			text.append( String.format( "%02x", b ) );
		}
		return text.toString();
	}

	static byte[] Bytes( String hex )
	{
		byte[] data = new byte[hex.length() / 2];
		for ( int i = 0; i < data.length; ++i )
		{
			// Each pair of digits becomes one byte, and values over 127 wrap on the cast, e.g.
			// "ba" gives 186 and then -70. An odd final digit is dropped, because the length is
			// halved.
			data[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return data;
	}
}
