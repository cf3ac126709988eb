/*
 * Static bridge between native code and Java video player objects. MakePlayer picks a free random
 * id in 1..65534, builds a Player_MediaPlayer or Player_ExoPlayer and stores it in s_Players. Most
 * Player_* and _Get* methods then look that id up and forward the call, returning zero, null,
 * false, -1 or a shared default array when the id is unknown. DestroyPlayer deinitialises the
 * object, removes it from the map and then frees the native state for that id. The class also
 * requests audio focus once, pauses and later resumes the players that were playing, schedules
 * per-player updates on the UI thread, and offers SHA-256, PBKDF2 and AES-CBC decryption helpers
 * that work on byte buffers.
 */
package com.zalsatec.AVPro.Video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.Surface;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member except the constructor and SetPlayerSurface is static, so all callers share one
 * registry of players. Loading the class runs the static block further down, which loads the
 * native library before any method can be called.
 */
public class Manager
{
	// types of java player backends available
	public static final int MEDIAPLAYER						= 0x01;
	/**
	 * These are the playerType values MakePlayer accepts. Any other value still returns an index,
	 * but no player is created for it.
	 */
	public static final int EXOPLAYER 						= 0x02;

	// Player instances
	private static Map<Integer, Player_Base> s_Players = new HashMap<Integer, Player_Base>();
	/**
	 * Declared as Random but backed by SecureRandom. MakePlayer locks on this object while it
	 * draws candidate ids.
	 */
	private static Random s_PlayerIndexRandom = new SecureRandom();
	/**
	 * Holds the id of each player that PauseAllPlayers actually paused, so PlayAllPlayers resumes
	 * only those. The Boolean value is never read; only the presence of the key matters.
	 */
	private static Map<Integer, Boolean> s_mapPlayerWasPaused = new HashMap<Integer, Boolean>();

	/**
	 * Set by SetContext and used for the audio service lookup and the UI-thread scheduling in
	 * Player_Update, so it must be set before MakePlayer or Player_Update is called.
	 */
	private static Context s_Context = null;

	/**
	 * Built at most once, the first time CreateAudioRequestFocus succeeds in building it. While it
	 * stays null, each MakePlayer call tries again.
	 */
	private static AudioFocusRequest s_AudioRequestFocus = null;
	/**
	 * RenderPlayer does nothing while this is null, which is the case before any Manager is
	 * constructed and after Deinitialise.
	 */
	static private Manager s_Interface = null;

	/**
	 * Bit reported by Player_GetSupportedFeatures when the player supports media caching.
	 */
	private static int AVPPlayerFeatureFlags_Caching = 0x1;

	/**
	 * These zero-filled arrays are returned by the state, asset-info and cache-status getters when
	 * the id is unknown. The same array instance goes to every such caller.
	 */
	private static double[] m_aDefaultStateValues = new double[9];
	private static double[] m_aDefaultAssetInfo = new double[9];
	private static double[] m_aDefaultCachedMediaStatusValues = new double[2];

	/**
	 * Only the first instance becomes s_Interface. Later instances leave it unchanged until
	 * Deinitialise clears it, after which the next constructed instance takes its place.
	 */
	public Manager()
	{
		if ( null == s_Interface ) {
			s_Interface = this;
		}
	}

	/**
	 * Clears only the RenderPlayer gate. Registered players stay in s_Players and remain reachable
	 * through every other method.
	 */
	public static void Deinitialise()
	{
		s_Interface = null;
	}

	public static void SetContext(Context context)
	{
		s_Context = context;
	}

	/**
	 * Returns the new player's id, or 0 if no free id was found. An id is only usable if
	 * playerType matched a known backend. The double arguments are narrowed to float before
	 * Initialise.
	 */
	public static int MakePlayer( int playerType, boolean useHardwareDecoding, int gl_version, int maxExoPreFrames, int maxExoLoadingFrames, int maxExoTotalFrames,
								  boolean use24BitPixels, int audioBufferCapacity, int wwwUserAgentType, int maxVideoWidth, int maxVideoHeight, int videoFps, double preferredVideoBitrate, double hlsLowBufferDurationMS, boolean videoFrameRateDetection, boolean disableVideoDelay )
	{
		// Audio focus is requested before the first player exists. If the context is not yet set,
		// the request is retried on the next call.
		CreateAudioRequestFocus();

		// find an available player index and then create a player instance
		int playerIndex = 0;
		// The loop runs until a draw misses the map or 10000 draws have been made. playerIndex
		// stays 0 unless some draw found a free id.
		boolean playerIndexNotAvailable = true;
		// The whole pick-create-insert sequence runs under this lock, so two threads cannot claim
		// the same id between the containsKey check and the put.
		synchronized( s_Players )
		{
			synchronized( s_PlayerIndexRandom )
			{
				int currentAttempt = 0;
				int attemptsMax = 10000;
				while( playerIndexNotAvailable && (currentAttempt < attemptsMax) )
				{
					// nextInt(0xfffe) yields 0..65533, and adding 1 gives 1..65534. This keeps 0
					// out of the range, so 0 can serve as the failure value tested below.
					int candidateIndex = s_PlayerIndexRandom.nextInt( 0xfffe ) + 1;
					playerIndexNotAvailable = s_Players.containsKey( candidateIndex );
					if( !playerIndexNotAvailable )
					{
						playerIndex = candidateIndex;
					}
					currentAttempt++;
				}
			}

			AVPLog.Debug("[AVProVideo] : MakePlayer: index is " + playerIndex);
			// A value of 0 here means all 10000 draws hit ids that were already taken.
			if( playerIndex >= 0x01 )
			{
				Player_Base Player = null;

				switch( playerType )
				{
					case MEDIAPLAYER:
						// Each backend is constructed, initialised with the same settings, and
						// only then put into the map, so lookups never see a half-initialised
						// player.
						Player = new Player_MediaPlayer( playerIndex, true );
						Player.Initialise( s_Context, useHardwareDecoding, gl_version, maxExoPreFrames, maxExoLoadingFrames, maxExoTotalFrames, use24BitPixels, audioBufferCapacity, wwwUserAgentType, maxVideoWidth, maxVideoHeight, videoFps, (float)preferredVideoBitrate, (float)hlsLowBufferDurationMS, disableVideoDelay );
						s_Players.put( new Integer( playerIndex ), Player );
						break;
					case EXOPLAYER:
						Player = new Player_ExoPlayer( playerIndex, true );
						// set show poster frame before initialising
						Player.SetShowPosterFrame( false );
						// initialise ExoPlayer
						Player.Initialise( s_Context, useHardwareDecoding, gl_version, maxExoPreFrames, maxExoLoadingFrames, maxExoTotalFrames, use24BitPixels, audioBufferCapacity, wwwUserAgentType, maxVideoWidth, maxVideoHeight, videoFps, (float)preferredVideoBitrate, (float)hlsLowBufferDurationMS, disableVideoDelay );
						// add instance to global map
						s_Players.put(new Integer(playerIndex), Player);
						break;
					default:
						break;
				}
			}
			else
			{
				AVPLog.Error("[AVProVideo] : MakePlayer: FAILED to find available player index");
			}
			// For an unknown playerType the id is still returned, but nothing was stored under it.
			// Later lookups for that id return null, and the wrappers do nothing.
			return(playerIndex);
		}
	}

	/**
	 * Runs only while s_AudioRequestFocus is null. The request uses media usage and movie content
	 * type, asks for full AUDIOFOCUS_GAIN, and accepts delayed gain, which the builder only allows
	 * because a change listener is set as well.
	 */
	private static void CreateAudioRequestFocus()
	{
		if( s_AudioRequestFocus == null )
		{
			AudioManager audioManager = null;
			// Request audio focus
			if( s_Context != null )
			{
				// If SetContext has not been called, no audio manager is found, nothing is
				// requested, and the field stays null for a later retry.
				audioManager = (AudioManager)s_Context.getSystemService( Context.AUDIO_SERVICE );
			}

			if( audioManager != null )
			{
				final AudioManager audioManagerFinal = audioManager;
				AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder()
						.setUsage( AudioAttributes.USAGE_MEDIA )
						.setContentType( AudioAttributes.CONTENT_TYPE_MOVIE );
				AudioAttributes audioAttributes = audioAttributesBuilder.build();
				AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioFocusChangeListener();

				try
				{
					AudioFocusRequest.Builder audioFocusRequestBuilder = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN )
							.setAudioAttributes( audioAttributes )
							.setOnAudioFocusChangeListener( audioFocusChangeListener )
							.setAcceptsDelayedFocusGain( true );
					s_AudioRequestFocus = audioFocusRequestBuilder.build();
					// The field is assigned before requestAudioFocus runs. If requestAudioFocus
					// throws, the request is still kept and will not be built again.
					audioManagerFinal.requestAudioFocus( s_AudioRequestFocus );
				}
				catch( Exception e )
				{
					// Any exception from building or requesting is only logged. MakePlayer goes on
					// to create the player without audio focus.
					AVPLog.Error( "CreateAudioRequestFocus: audio focus not requested: {0}", e.toString() );
				}
			}
		}
	}

	/**
	 * Does nothing for an unknown id, so destroying the same id twice is harmless. The order
	 * matters: the Java player is deinitialised first, then removed so lookups stop finding it,
	 * and only then is the native state for the id freed.
	 */
	public static void DestroyPlayer( int playerIndex )
	{
		Player_Base AVProClass = GetAVProClassForPlayerIndex( playerIndex );

		if( AVProClass != null )
		{
			AVProClass.Deinitialise();
			RemovePlayer( playerIndex );
			nativeDestroy(playerIndex);
		}
	}

	/**
	 * The containsKey check makes removing an absent id a silent no-op. The lock matches the one
	 * MakePlayer holds while inserting.
	 */
	private static void RemovePlayer( int playerIndex )
	{
		AVPLog.Debug("[AVProVideo] : RemovePlayer : playerIndex = " + playerIndex);
		synchronized( s_Players )
		{
			if( s_Players.containsKey( playerIndex ) )
			{
				s_Players.remove( playerIndex );
			}
		}
	}

	/**
	 * Resumes only the players recorded by the last PauseAllPlayers, then forgets the record, so a
	 * second call does nothing. Players created after the pause are not in the record and are left
	 * alone.
	 */
	public static void PlayAllPlayers()
	{
		synchronized( s_Players )
		{
			// Both this method and PauseAllPlayers take s_Players first and then
			// s_mapPlayerWasPaused. Because the order is the same, the two methods cannot deadlock
			// against each other.
			synchronized( s_mapPlayerWasPaused )
			{
				for( Map.Entry<Integer, Player_Base> entry : s_Players.entrySet() )
				{
					if( s_mapPlayerWasPaused.containsKey( entry.getKey() ) )
					{
						entry.getValue().Play();
					}
				}
				s_mapPlayerWasPaused.clear();
			}
		}
	}

	/**
	 * The record is cleared first, so it reflects only the current call. Players that were already
	 * paused or stopped are not added, and PlayAllPlayers will not start them.
	 */
	public static void PauseAllPlayers()
	{
		synchronized( s_Players )
		{
			synchronized( s_mapPlayerWasPaused )
			{
				s_mapPlayerWasPaused.clear();
				for( Map.Entry<Integer, Player_Base> entry : s_Players.entrySet() )
				{
					Player_Base Player = entry.getValue();
					if( Player.IsPlaying() )
					{
						s_mapPlayerWasPaused.put( entry.getKey(), Boolean.TRUE );
						Player.Pause();
					}
				}
			}
		}
	}

	/**
	 * Every per-player entry point resolves its id through this lookup. It returns null for 0, for
	 * unknown ids and for destroyed ids, which is why each caller checks for null before
	 * forwarding.
	 */
	static Player_Base GetAVProClassForPlayerIndex( int playerIndex )
	{
		synchronized( s_Players )
		{
			Player_Base Player = null;
			if( null != s_Players )
			{
				if( s_Players.containsKey( playerIndex ) )
				{
					Player = s_Players.get( playerIndex );
				}
			}
			return( Player );
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================


	public static int Player_GetVideoDimensions( int playerIndex )
	{
		// Returns 0 when the id is unknown. Otherwise the value comes straight from the player's
		// GetVideoDimensions.
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return( Player.GetVideoDimensions() );
		}

		return 0;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================


	public static void Player_Update(final int playerIndex)
	{
		// Two kinds of work happen per call. Update is posted to the UI thread, while UpdateStatus
		// runs right away on the calling thread.
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			// schedule a "Update" call on the UI thread
			// (if one is already scheduled then don't do anything)
			if( !Player.GetAndSetUpdateScheduled() ) {
				// The cast requires SetContext to have been given an Activity. Any other Context
				// type fails here with a ClassCastException.
				Activity activity = (Activity) s_Context;
				activity.runOnUiThread(new Runnable() {
					@Override public final void run()
					{
						// The id is looked up again inside the runnable because the player may be
						// destroyed before the UI thread runs it. In that case the runnable does
						// nothing.
						Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);
						if (Player != null )
						{
							Player.Update();
							// Clearing the flag after Update lets the next Player_Update post a
							// new runnable. Calls made while one is still pending post nothing
							// extra.
							Player.SetUpdateScheduled( false );
						}
					}
				});
			}

			// just getting the current status of the player (in the native thread)
			Player.UpdateStatus(); // keep this on native thread
		}
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================


	public static double[] Player_GetState( int playerIndex )
	{
		// Returns the player's own state array, or the shared 9-element zero array when the id is
		// unknown.
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return(Player.GetCurrentStateValues());
		}
		return m_aDefaultStateValues;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_CloseVideo( int playerIndex )
	{
		AVPLog.Debug("[AVProVideo] : Player_CloseVideo");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.CloseVideo();
		}
	}

	/**
	 * The seek time is passed through unchanged. Only the two tolerances are converted from
	 * seconds to microseconds.
	 */
	public static void Player_Seek( int playerIndex, double time, double fromToleranceS, double toToleranceS )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			// tolerances are converted from seconds to microseconds, negative means unlimited
			long fromTolleranceUS = (long) (fromToleranceS * 1000000);
			// Any negative result becomes Long.MAX_VALUE. For example, -1.0 s gives -1000000 µs
			// and is replaced. A value between -1 µs and 0 truncates to 0, so it means zero
			// tolerance rather than unlimited. As an example, 0.25 s becomes 250000 µs.
			if( fromTolleranceUS < 0 )
			{
				fromTolleranceUS = Long.MAX_VALUE;
			}
			long toTolleranceUS = (long) (toToleranceS * 1000000);
			if( toTolleranceUS < 0 )
			{
				toTolleranceUS = Long.MAX_VALUE;
			}
			Player.SeekWithTolerances( time, fromTolleranceUS, toTolleranceUS );
		}
	}

	/**
	 * The quaternion components arrive as doubles and are narrowed to float for the player.
	 */
	public static void Player_SetHeadRotation( int playerIndex, double x, double y, double z, double w )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetHeadRotation( (float) x, (float) y, (float) z, (float) w );
		}
	}

	public static void Player_SetPositionTrackingEnabled( int playerIndex, boolean value )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetPositionTrackingEnabled( value );
		}
	}

	/**
	 * Setting the enabled flag does not change the focus offset, radius or rotation set by the
	 * next two methods.
	 */
	public static void Player_SetAudioFocusEnabled( int playerIndex, boolean enable )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetFocusEnabled( enable );
		}
	}

	public static void Player_SetAudioFocusProperties( int playerIndex, double offsetFromCenter, double radius )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetFocusProps( (float) offsetFromCenter, (float) radius );
		}
	}

	public static void Player_SetAudioFocusRotation( int playerIndex, double x, double y, double z, double w )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetFocusRotation( (float) x, (float) y, (float) z, (float) w );
		}
	}

	/**
	 * Restores the three focus settings: offset 0 with radius 90, focus disabled, and the identity
	 * quaternion (0, 0, 0, 1) as rotation.
	 */
	public static void Player_ResetAudioFocus( int playerIndex )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetFocusProps( 0.0f, 90.0f );
			Player.SetFocusEnabled( false );
			Player.SetFocusRotation( 0.0f, 0.0f, 0.0f, 1.0f );
		}
	}

	/**
	 * The log call prints only the id, not the token. The token is handed to the player as it is.
	 */
	public static void Player_SetKeyServerAuthToken(int playerIndex, String token)
	{
		Object[] p = new Object[1];
		p[0] = playerIndex;
		AVPLog.Debug("[AVProVideo] : Player_SetKeyServerAuthToken : playerIndex = {0}", p);
		Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);
		if (Player != null)
		{
			Player.SetKeyServerAuthToken(token);
		}
	}

	/**
	 * length_bytes appears only in the log. The whole key array is passed to the player regardless
	 * of that value.
	 */
	public static void Player_SetDecryptionKey(int playerIndex, byte[] key, int length_bytes) {
		Object[] p = new Object[2];
		p[0] = playerIndex;
		p[1] = length_bytes;
		AVPLog.Debug("[AVProVideo] : Player_SetDecryptionKey : playerIndex = {0} : length = {1}", p);
		Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);
		if(Player != null)
		{
			Player.SetOverrideDecryptionKey(key);
		}
	}

	/**
	 * Returns false when the id is unknown. Otherwise it returns whatever OpenVideoFromFile
	 * reports.
	 */
	public static boolean Player_OpenURL( int playerIndex, String sUrl, String sHttpHeaderJSON, int fileOffset, int formatHint )
	{
		Object[] p = new Object[3];
		p[0] = playerIndex;
		p[1] = sUrl;
		p[2] = sHttpHeaderJSON;
		AVPLog.Debug("[AVProVideo] : Player_OpenURL : playerIndex = {0} : url = {1} : header = {2}", p);
		boolean success = false;
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			// The file offset and forced format are stored on the player before the open call so
			// that the open can use them.
			Player.SetSetting_FileOffset(fileOffset);
			Player.SetSetting_ForcedFileFormat(formatHint);
			success = Player.OpenVideoFromFile( sUrl, sHttpHeaderJSON );
		}
		return( success );
	}

	/**
	 * Returns null when the id is unknown or the encoding fails. Otherwise the cue text is
	 * returned as UTF-16LE with two bytes per char, so "Hi" becomes 4 bytes.
	 */
	public static byte[] Player_GetCurrentTextCueAsByteArray( int playerIndex )
	{
		byte[] pText = null;
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			String text = Player.GetCurrentTextCue();
			try {
				pText = text.getBytes( "UTF-16LE" );
			}
			catch( UnsupportedEncodingException e )
			{
				Object[] p = new Object[1];
				p[0] = e.toString();
				AVPLog.Debug("[AVProVideo] : GetCurrentTextCueAsByteArray : getBytes has thrown an exception : {0}", p );
			}
		}

		return( pText );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_SetRate( int playerIndex, float rate )
	{
		// The id and rate are boxed into an array only for the log's placeholders {0} and {1}.
		Object[] p = new Object[2];
		p[0] = playerIndex;
		p[1] = rate;
		AVPLog.Debug("[AVProVideo] : Player_SetRate : playerIndex = {0} : rate = {1}", p );
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetPlaybackRate( rate );
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_SetVolume( int playerIndex, float volume )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetVolume(volume);
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static boolean Player_SetTrack(int playerIndex, int type, int index)
	{
		// Track type 0 selects video, 1 selects audio and 2 selects text. The method returns true
		// whenever a known type was forwarded to an existing player, whatever the player did with
		// the index, and false otherwise.
		Object[] p = new Object[3];
		p[0] = playerIndex;
		p[1] = type;
		p[2] = index;
		AVPLog.Debug("[AVProVideo] : Player_SetTrack : playerIndex = {0} : type = {1} : index = {2}", p);
        boolean success = false;
		Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);
		if(Player != null)
        {
        	switch(type)
			{
				case 0:
					Player.SetVideoTrack(index);
					success = true;
					break;
				case 1:
					Player.SetAudioTrack(index);
					success = true;
					break;
				case 2:
					Player.SetTextTrack(index);
					success = true;
					break;
				default:
					break;
			}
        }
        return success;
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static double[] Player_GetAssetInfo( int playerIndex )
	{
		// Returns the player's asset-info array, or the shared 9-element zero array when the id is
		// unknown.
		AVPLog.Debug("[AVProVideo] : Player_GetAssetInfo");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return( Player.GetAssetInfo() );
		}

		return(m_aDefaultAssetInfo);
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static Object[] Player_GetVideoTrackInfo( int playerIndex, int index )
	{
		// This and the other track-info getters return null when the id is unknown. Callers must
		// therefore handle null as well as whatever the player returns.
		AVPLog.Verbose("[AVProVideo] : Player_GetVideoTrackInfo");
		Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);
		if (Player != null)
		{
			return( Player.GetVideoTrackInfoNew(index) );
        }

		return null;
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static Object[] Player_GetAudioTrackInfo( int playerIndex, int index )
	{
		AVPLog.Debug("[AVProVideo] : Player_GetAudioTrackInfo");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return( Player.GetAudioTrackInfoNew(index) );
		}

		return null;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static Object[] Player_GetCurrentVideoTrackSingleVariantInfo( int playerIndex, int index )
	{
		// Forwards the variant index to the player without checking it and returns null for an
		// unknown id.
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return (Player.GetCurrentVideoTrackVariantInfo(index));
		}
		return null;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static Object[] Player_GetTextTrackInfo( int playerIndex, int index )
	{
		AVPLog.Debug("[AVProVideo] : Player_GetTextTrackInfo");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return( Player.GetTextTrackInfoNew(index) );
		}

		return null;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static Object[] Player_GetVideoTrackVariantsInfo( int playerIndex, int index )
	{
		AVPLog.Debug("[AVProVideo] : Player_GetVideoTrackVariantsInfo");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return( Player.GetVideoTrackVariantsInfo(index) );
		}

		return null;
	}

	/**
	 * The variant index is passed on unchecked. Range handling, if any, is left to the player.
	 */
	public static void Player_SetVideoVariant( int playerIndex, int variantIndex )
	{
		AVPLog.Debug("[AVProVideo] : Player_SetVideoVariant | variantIndex = " + variantIndex );
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetVideoVariant(variantIndex);
		}
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	/**
	 * Return the current variant index, or -1 if the player isn't found
	 */
	public static int Player_GetVideoVariant( int playerIndex )
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return Player.GetCurrentVideoTrackVariantIndex();
		}
		return -1;
	}


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_SetFlags( int playerIndex, int flags )
	{
		// Bit 0 of flags sets looping and bit 1 sets mute, and all higher bits are ignored. For
		// example, flags = 3 turns both on, and flags = 2 mutes without looping.
		AVPLog.Debug("Player_SetFlags - playerIndex: {0}, flags: {1}" );
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetLooping( (flags & 1) != 0 );
			boolean muted = (flags & 2) != 0;
			Player.MuteAudio( muted );
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_SetPlayerSettings( int playerIndex, boolean looping, int audioSystem, int audio360ContentChannelIndex, int audio360ChannelLatencyOffsetMS,
                                                 double bitrate, double width, double height, boolean forceRtpTCP, boolean forceMediaCodecAsyncQueueing )
	{
		// The looping argument is not used here; looping is set through Player_SetFlags.
		AVPLog.Debug("[AVProVideo] : Player_SetPlayerSettings");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.SetSetting_AudioSubsystem( audioSystem );
			Player.SetSetting_Audio360ChannelIndex( audio360ContentChannelIndex );
			Player.SetSetting_Audio360LatencyMS( audio360ChannelLatencyOffsetMS );
			// width, height and bitrate arrive as doubles and are truncated toward zero. For
			// example, 1920.9 becomes 1920.
			Player.SetPreferredVideoResolutionAndBitrate( (int)width, (int)height, (int)bitrate );

			Player.SetSetting_ForceRtpTCP(forceRtpTCP);

			Player.SetSetting_ForceEnableMediaCodecAsynchronousQueueing(forceMediaCodecAsyncQueueing);
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static int Player_GetSupportedFeatures( int playerIndex )
	{
		// Starts from 0, so an unknown id reports no features. Only the caching bit is ever added.
		int returnFlags = 0;
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			if (Player.IsMediaCachingSupported())
			{
				returnFlags |= AVPPlayerFeatureFlags_Caching;
			}
		}
		return returnFlags;
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void Player_AddMediaToCache(int playerIndex, String url, String header, double preferredMinimumDuration, int maxBoundaryOffsetSeconds, int maxTimeSegments)
	{
		// This method and the four cache methods below do nothing for an unknown id. Each one
		// passes the URL straight to the player.
		AVPLog.Debug("[AVProVideo] : Player_AddMediaToCache");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.AddMediaToCache(url, header, preferredMinimumDuration, maxBoundaryOffsetSeconds, maxTimeSegments);
		}
	}

	public static void Player_CancelDownloadOfMediaToCache(int playerIndex, String url)
	{
		AVPLog.Debug("[AVProVideo] : Player_CancelDownloadOfMediaToCache");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.CancelDownloadOfMediaToCache( url );
		}
	}

	public static void Player_PauseDownloadOfMediaToCache(int playerIndex, String url)
	{
		AVPLog.Debug("[AVProVideo] : Player_PauseDownloadOfMediaToCache");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.PauseDownloadOfMediaToCache( url );
		}
	}

	public static void Player_ResumeDownloadOfMediaToCache(int playerIndex, String url)
	{
		AVPLog.Debug("[AVProVideo] : Player_ResumeDownloadOfMediaToCache");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.ResumeDownloadOfMediaToCache( url );
		}
	}

	public static void Player_RemoveMediaFromCache(int playerIndex, String url)
	{
		AVPLog.Debug("[AVProVideo] : Player_RemoveMediaFromCache");
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			Player.RemoveMediaFromCache( url );
		}
	}

	/**
	 * Returns the player's status array, or the shared 2-element zero array when the id is
	 * unknown.
	 */
	public static double[] Player_GetCachedMediaStatus(int playerIndex, String url)
	{
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			return Player.GetCachedMediaStatus(url);
		}
		return m_aDefaultCachedMediaStatusValues;
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static void RenderPlayer( int playerIndex )
	{
		// Rendering is skipped while no Manager instance is registered, even if the player exists.
		if( null == s_Interface )
		{
			return;
		}
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( null != Player )
		{
			Player.Render();
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	/**
	 * Waits for the player's next frame
	 *
	 * @param playerIndex must be > 0
	 */
	public static void WaitForNewFramePlayer( int playerIndex )
	{
		// Returns at once for an unknown id. Any waiting happens inside the player's
		// WaitForNewFrame on the calling thread.
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( null != Player )
		{
			Player.WaitForNewFrame();
		}
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    /**
     * @param playerIndex must be > 0
     * @return number of channels, or 0 if unavailable.
     */
    public static int _GetCurrentAudioTrackNumChannels(int playerIndex)
    {
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		return( Player.GetCurrentAudioTrackNumChannels() );
		}

		return( 0 );
    }

    /**
     *
     * @param playerIndex must be > 0
     * @param sampleFrames
     * @param channelCount must be > 0
     * @return the grabbed audio samples, or null if the player isn't found
     */
    public static float[] _GrabAudio(int playerIndex, int sampleFrames, int channelCount)
    {
    	// The parameters are forwarded unchanged, so the preconditions in the doc comment are
    	// enforced, if at all, by the player.
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
    	{
			return( Player.GrabAudio( sampleFrames, channelCount ) );
		}

		return( null );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static int _GetWidth(int playerIndex)
    {
    	// This getter and the others below start from a zero or false value and overwrite it only
    	// when the id resolves. An unknown id therefore reads as 0 for size, duration, error,
    	// frame count, rate and bitrate, and as false for the flags.
    	int width = 0;

    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		width = Player.GetWidth();
    	}

		return width;
	}

    public static int _GetHeight(int playerIndex)
    {
    	int height = 0;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		height = Player.GetHeight();
    	}
		return height;
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static double _GetDuration(int playerIndex)
	{
		double dur = 0.0;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		dur = Player.GetDurationS();
    	}
		return( dur );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static int _GetLastErrorCode(int playerIndex)
    {
    	int errCode = 0;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		errCode = Player.GetLastErrorCode();
    	}
		return( errCode );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static int _GetFrameCount(int playerIndex)
    {
    	int frameCount = 0;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		frameCount = Player.GetFrameCount();
    	}
		return( frameCount );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static float _GetVideoDisplayRate(int playerIndex)
    {
    	float rate = 0.0f;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		rate = Player.GetDisplayRate();
    	}
    	return rate;
    }

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static boolean _CanPlay(int playerIndex)
    {
    	boolean canPlay = false;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		canPlay = Player.CanPlay();
    	}
		return( canPlay );
    }

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static boolean _IsPlaying(int playerIndex)
    {
    	boolean isPlaying = false;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		isPlaying = Player.IsPlaying();
    	}
		return( isPlaying );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

    public static boolean _IsPaused(int playerIndex)
    {
    	boolean isPaused = false;
    	Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
    	if( Player != null )
    	{
    		isPaused = Player.IsPaused();
    	}
		return( isPaused );
	}

	/**
	 * Unlike the state and asset getters, the two time-range getters return null rather than a
	 * default array for an unknown id.
	 */
	public static double[] Player_GetSeekableTimeRanges(int playerIndex)
	{
		double[] ranges = null;
		Player_Base Player = GetAVProClassForPlayerIndex(playerIndex);

		if(Player != null)
		{
			ranges = Player.GetSeekableTimeRanges();
		}
		return( ranges );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static double[] Player_GetBufferedTimeRanges(int playerIndex)
	{
		double[] ranges = null;
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if(Player != null)
		{
			ranges = Player.GetBufferedTimeRanges();
		}
		return( ranges );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	public static int _GetCurrentVideoTrackBitrate(int playerIndex)
	{
		int bitrate = 0;
		Player_Base Player = GetAVProClassForPlayerIndex( playerIndex );
		if( Player != null )
		{
			bitrate = Player.GetCurrentVideoTrackBitrate();
		}
		return( bitrate );
	}

	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	// Native functions
	private static native void nativeInit();
	/**
	 * Called by DestroyPlayer only after the Java player has been removed from the map.
	 */
	private static native void nativeDestroy( int playerIndex );

	static {
		// Runs once, when the class is loaded. The native library must load and nativeInit must
		// run before any native method here is called, and a failed load makes the class unusable.
		System.loadLibrary("AVProVideo2Native");
		nativeInit();
	}

	/**
	 * These native functions take the player id directly and do not go through s_Players.
	 */
	public static native void AudioCaptureBuffer_Initialise( int playerIndex, int channelCount );
	public static native void AudioCaptureBuffer_Destroy( int playerIndex );

	/**
	 * Offers float PCM data to the native buffer
	 * @param data interleaved stream of floats
	 * @param channelCount must be > 0
	 */
	public static native boolean AudioCaptureBuffer_OfferBytes( int playerIndex, float data[], int channelCount );

	public static native int AudioCaptureBuffer_GetSpaceUsed( int playerIndex );

	/**
	 *
	 * @param output array that will hold the fetched float PCM data
	 * @param channelCount must be > 0
	 */
	public static native int AudioCaptureBuffer_Poll( float output[], int channelCount );

	public static native void AudioCaptureBuffer_Reset( int playerIndex );

	/**
	 * Returns a Surface built by native code. DestroySurface and GetTextureFrameCount take an int
	 * cookie rather than a player id.
	 */
	public static native Surface CreateSurface(int width, int height, int textureWidth, int textureHeight);
	public static native void    DestroySurface(int cookie);
	public static native int     GetTextureFrameCount(int cookie);




	//================================================================================================================
	//================================================================================================================
	//================================================================================================================

	private static int getGlVersionFromDeviceConfig( Context applicationContext )
	{
		// Maps the device's reqGlEsVersion to a major version of 1, 2 or 3. For example,
		// 0x00030001 yields 3, 0x00020000 yields 2, and anything lower, or a missing context or
		// configuration, yields 1.
		int glESVersion;

		ActivityManager activityManager;
		if( applicationContext != null && ( activityManager = (ActivityManager) applicationContext.getSystemService( Context.ACTIVITY_SERVICE ) ) != null )
		{
			ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			if( configurationInfo != null )
			{
				int deviceGlVersion = configurationInfo.reqGlEsVersion;
				// reqGlEsVersion stores the major version in the upper 16 bits, so comparing
				// against 0x00030000 and 0x00020000 tests the major version directly.
				if( deviceGlVersion >= 0x00030000 )
				{
					glESVersion = 3;
				}
				else if( deviceGlVersion >= 0x00020000 )
				{
					glESVersion = 2;
				}
				else {
					glESVersion = 1;
				}

				return glESVersion;
			}
		}
		glESVersion = 1;

		return glESVersion;
	}

	/**
	 * Scans the system feature list for the entry with a null name, which describes OpenGL ES. It
	 * returns that entry's major version, or 1 if the field is 0, the entry is absent, or the
	 * context is null.
	 */
	private static int getVersionFromPackageManager(Context applicationContext) {
		FeatureInfo[] featureInfos;
		if (applicationContext != null
				&& (featureInfos = applicationContext.getPackageManager()
					.getSystemAvailableFeatures()) != null) {
			for (FeatureInfo featureInfo : featureInfos) {
			   //  Null feature name means this feature is the open
			   //  GL es version feature.

				if (featureInfo.name == null) {

					if (featureInfo.reqGlEsVersion != 0)
					{
						return getMajorVersion(featureInfo.reqGlEsVersion);
					}
	
					else 
					{
						return 1; //  Lack of property means OpenGL ES
                           //  version 1
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Keeps the upper 16 bits and shifts them down. For example, 0x00030002 becomes 3 and
	 * 0x00020000 becomes 2.
	 */
	private static int getMajorVersion(int glESVersion) {
		return ((glESVersion & 0xffff0000) >> 16);
	}

	/**
	 * Unlike the other entry points, this one is an instance method, and it logs an error rather
	 * than returning silently when the id is unknown.
	 */
	public void SetPlayerSurface(int playerIndex, Surface surface)
    {
        Player_Base p = GetAVProClassForPlayerIndex( playerIndex );

        if( p == null )
        {
            Object[] a = new Object[1];
            a[0] = playerIndex;
            AVPLog.Error( "Failed to get player with id: {0}", a );
            return;
        }

        p.SetSurface(surface);
    }


    //================================================================================================================
    //================================================================================================================
    //================================================================================================================


    public static byte[] SHA256( byte[] data )
    {
		// Returns the 32-byte SHA-256 digest of the whole array, or null if the algorithm is
		// unavailable.
		byte[] hash;

    	MessageDigest digest = null;
    	try {
			digest = MessageDigest.getInstance( "SHA-256" );
		}
    	catch( NoSuchAlgorithmException e )
		{
			Object[] r = new Object[1];
			r[0] = e.getLocalizedMessage();
			AVPLog.Error( "SHA256: no such algorithm, exception: {0}", r );
			return( null );
		}

    	// update and digest together hash the full array and reset the digest. Each call also gets
    	// its own instance from getInstance, so no state carries over between calls.
    	digest.update( data );
    	hash = digest.digest();

		return hash;
    }


	//================================================================================================================
	//================================================================================================================
	//================================================================================================================


    public static int KeyDerivationPBKDF( ByteBuffer inputPassword, ByteBuffer inputSalt, int iterations, ByteBuffer outputMasterKey )
    {
		// Derives a key with PBKDF2-HMAC-SHA256 and writes it into outputMasterKey at its current
		// position. Returns the number of bytes written, or -1 if the algorithm or key spec is
		// rejected.
		SecretKeyFactory skf;

    	// PBKDF2WithHmacSHA256 key derivation
    	try
    	{
			// If the provider does not have this algorithm, the method returns -1 before touching
			// any of the buffers.
			skf = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" );
    	}
    	catch( NoSuchAlgorithmException e )
    	{
			Object[] r = new Object[2];
			r[0] = "PBKDF2WithHmacSHA256";
			r[1] = e.getLocalizedMessage();
			AVPLog.Error( "No such algorithm {0}, error: {1}", r );
			return( -1 );
    	}

    	// Turn the input password ByteBuffer into a char[]
    	CharBuffer inPassBuff = StandardCharsets.UTF_8.decode( inputPassword );
		// Decoding consumes the password buffer from its position to its limit. The resulting
		// chars are copied out so PBEKeySpec can take a char[].
		char[] inPass = new char[inPassBuff.remaining()];
		inPassBuff.get( inPass );

		// Turn the input salt ByteBuffer into a byte[]
		byte[] salt = new byte[inputSalt.capacity()];
		// The salt array is sized by the buffer's capacity and filled from the current position.
		// This requires the salt buffer to be positioned at 0 with capacity bytes remaining, or
		// get throws BufferUnderflowException.
		inputSalt.get( salt );

		// Compute the number of bits required to create outputMasterKey.capacity() bytes.
    	int keyLength_bits = outputMasterKey.capacity() << 3;

    	// Construct KeySpec and get SecretKey
    	Key key;
    	// The requested key length is the output capacity times 8. For example, a 32-byte output
    	// buffer asks for 256 bits, and the encoded key is then 32 bytes long.
    	PBEKeySpec keySpec = new PBEKeySpec( inPass, salt, iterations, keyLength_bits );
		try
		{
			key = skf.generateSecret( keySpec );
		}
		catch( InvalidKeySpecException e )
		{
			Object[] r = new Object[1];
			r[0] = e.getLocalizedMessage();
			AVPLog.Error( "KeyDerivationPBKDF: invalid key spec, error: {0}", r );
			return( -1 );
		}

		// Encode key and store in output byte array
		byte key_bytes[] = key.getEncoded();
		// put advances outputMasterKey's position by the key length. The buffer needs that much
		// room remaining from its position, or put throws BufferOverflowException.
		outputMasterKey.put( key_bytes );

		return( key_bytes.length );
    }

    /**
     * Returns a cipher set up for AES in CBC mode without padding, or null if the mode is not
     * DECRYPT_MODE or setup fails. Because there is no padding, the total input must be a multiple
     * of the 16-byte block size.
     */
    public static Cipher CreateCryptor( int mode, byte[] key, byte[] initVec )
    {
		Cipher cryptor;

    	// Only DECRYPT_MODE gets past this check. Every other mode is logged and returns null
    	// before any cipher is created.
    	if( mode != Cipher.DECRYPT_MODE )
    	{
			AVPLog.Debug("Only decrypt mode is supported currently");
			return( null );
    	}

    	// Create a cryptor instance
    	try
    	{
			// getInstance can throw when the transformation is unavailable. Any exception here is
			// logged and turned into a null return.
			cryptor = Cipher.getInstance( "AES/CBC/NoPadding" );
    	}
    	catch( Exception e )
    	{
			Object[] r = new Object[1];
			r[0] = e.getLocalizedMessage();
			AVPLog.Error("Failed to create cipher, exception: {0}", r);
			return( null );
    	}

    	// Construct key object
		SecretKeySpec aesKey = new SecretKeySpec( key, "AES" );

		// Construct the IV and initialise the cryptor
    	try
    	{
			// init rejects a key whose length is not a valid AES size (16, 24 or 32 bytes) and an
			// IV that is not 16 bytes long. Both failures are caught below and return null.
			IvParameterSpec aesIV = new IvParameterSpec( initVec );
			cryptor.init( mode, aesKey, aesIV );
		}
		catch( Exception e )
		{
			Object[] r = new Object[1];
			r[0] = e.getLocalizedMessage();
			AVPLog.Error("Failed to initialise cipher, exception: {0}", r );
			return( null );
		}

    	return( cryptor );
    }

    /**
     * Decrypts the bytes remaining in inBuf into outBuf and returns how many bytes were stored, or
     * -1 on any exception. Both buffers' positions advance by the amounts consumed and produced.
     */
    public static int UpdateCryptor( Cipher cryptor, ByteBuffer inBuf, ByteBuffer outBuf )
    {
    	int r;

    	try {
			// With CBC and no padding, update emits only whole 16-byte blocks. Any trailing
			// partial block stays buffered inside the cipher until later input or FinaliseCryptor.
			r = cryptor.update( inBuf, outBuf );
    	}
    	catch( ProviderException e )
    	{
			Object[] p = new Object[1];
			p[0] = e.getLocalizedMessage();
			AVPLog.Error( "error: {0}", p );

			p[0] = e.getCause();
			AVPLog.Error( "cause: {0}", p );

			// Each failure path sets -1, so callers cannot tell a provider error, a too-small
			// outBuf or any other exception apart by the return value.
			r = -1;
		}
    	catch( ShortBufferException e )
    	{
			// This is thrown when outBuf has fewer bytes remaining than update needs to produce.
			// On this path the method returns -1.
			Object[] p = new Object[1];
			p[0] = e;
			AVPLog.Error( "outBuf is not large enough, error: {0}", p );

			r = -1;
		}
    	catch( Exception e )
    	{
			Object[] p = new Object[1];
			p[0] = e;
			AVPLog.Error( "An unknown exception occurred, error: {0}", p );

			r = -1;
		}

    	return( r );
    }

    /**
     * Flushes what the cipher still holds into outBuf and returns its length, or -1 on failure.
     * doFinal also resets the cipher, so it can be reused with the same key and IV.
     */
    public static int FinaliseCryptor( Cipher cryptor, ByteBuffer outBuf )
    {
    	int numBytes;

    	try {
			// With no padding, doFinal throws if the total input was not a multiple of 16 bytes.
			// That case, like any other exception, yields -1.
			byte[] b = cryptor.doFinal();

			// put needs at least b.length bytes remaining in outBuf. If there is less room, it
			// throws and the method returns -1.
			outBuf.put( b );
			numBytes = b.length;
    	}
    	catch( Exception e )
    	{
			Object[] r = new Object[1];
			r[0] = e.getLocalizedMessage();
			AVPLog.Error( "Failed to finalise, error: {0}", r );

			numBytes = -1;
		}

    	return( numBytes );
    }
}
