/*
 * Plays media through android.media.MediaPlayer behind the Player_Base interface: an open builds a
 * fresh player, points it at a file descriptor or a URI and prepares it asynchronously, after
 * which the listener callbacks fill the shared fields for state, position, buffering, seeking, cue
 * text and tracks. Commands such as play, seek, rate and track selection act on the player
 * directly and update the same fields, while the getters only read those fields. Tracks are read
 * once in onPrepared into per-type index lists, and the per-track info arrays are then filled on
 * demand by position through those lists. Every path that ends the player goes through
 * ReleasePlayer, which also empties the track lists.
 */
package com.zalsatec.AVPro.Video;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Player_Base back end on android.media.MediaPlayer. The player is touched only from the main
 * thread (Update and its callbacks); the getters that UpdateStatus calls read the fields kept
 * here. The ExoPlayer-only settings (audio systems 1 to 3, forced RTP over TCP, asynchronous codec
 * queueing, software decoders, the format hint) are accepted and do nothing.
 */
public class Player_MediaPlayer extends Player_Base implements MediaPlayer.OnPreparedListener,
																  MediaPlayer.OnCompletionListener,
																  MediaPlayer.OnErrorListener,
																  MediaPlayer.OnInfoListener,
																  MediaPlayer.OnBufferingUpdateListener,
																  MediaPlayer.OnSeekCompleteListener,
																  MediaPlayer.OnVideoSizeChangedListener,
																  MediaPlayer.OnTimedTextListener
{
	/**
	 * Created per open and released by ReleasePlayer; null means no media is open, and the control
	 * methods check for that.
	 */
	MediaPlayer m_MediaPlayer = null;
	/**
	 * Bound to the main looper so a surface handed over from another thread is applied on the
	 * thread that drives the player.
	 */
	private final Handler m_Handler = new Handler( Looper.getMainLooper() );
	/**
	 * Kept so that an open made after the surface arrives can attach it too.
	 */
	private Surface m_Surface = null;
	private boolean m_bPrepared = false;
	private boolean m_bStarted = false;
	/**
	 * Last position polled in PlayerRenderUpdate; volatile because the getters may read it on a
	 * thread other than the one that writes it.
	 */
	private volatile int m_iPositionMs = 0;
	/**
	 * An empty string means no cue; it is set by onTimedText and cleared on open, on close and
	 * when text is turned off.
	 */
	private volatile String m_CurrentCueText = "";

	// For each track type, the indexes into getTrackInfo of its tracks
	private final List< Integer > m_lVideoTracks = new ArrayList<>();
	private final List< Integer > m_lAudioTracks = new ArrayList<>();
	private final List< Integer > m_lTextTracks = new ArrayList<>();
	/**
	 * Copy of getTrackInfo taken in UpdateVideoMetadata; the index lists above point into it, so
	 * both are replaced or cleared together.
	 */
	private MediaPlayer.TrackInfo[] m_aTrackInfo = new MediaPlayer.TrackInfo[0];

	public Player_MediaPlayer( int playerIndex, boolean ultraBuild )
	{
		super( playerIndex, ultraBuild );
	}

	@Override
	public boolean InitialisePlayer( boolean useHardwareDecoding,
									 int     glVersion,
									 int     maxExoPreFrames,
									 int     maxExoLoadingFrames,
									 int     maxExoTotalFrames,
									 boolean use24BitPixels,
									 int     audioBufferCapacity,
									 int     wwwUserAgentType,
									 int     maxVideoWidth,
									 int     maxVideoHeight,
									 double  videoFps,
									 float   preferredVideoBitrate,
									 float   hlsLowBufferDurationMS,
									 boolean disableVideoDelay )
	{
		// No player is made here; the MediaPlayer is built per open, and these settings are not
		// used.
		return true;
	}

	@Override
	public boolean OpenVideoFromFileInternal( String filePath,
											  long fileOffset,
											  String httpHeader,
											  int    forcedFileFormat,
											  int    audioSystem,
											  int    audioChannels,
											  int    audioLatencyMS,
											  boolean preferredSoftwareDecoder,
											  boolean forceRTPTCP,
											  boolean forceEnableMediaCodecAsynchronousQueueing )
	{
		// Drops any player and track lists left by an earlier open before the flags are reset.
		ReleasePlayer();
		m_bPrepared = false;
		m_bStarted = false;
		m_iPositionMs = 0;
		m_CurrentCueText = "";

		m_MediaPlayer = new MediaPlayer();
		m_MediaPlayer.setOnPreparedListener( this );
		m_MediaPlayer.setOnCompletionListener( this );
		m_MediaPlayer.setOnErrorListener( this );
		m_MediaPlayer.setOnInfoListener( this );
		m_MediaPlayer.setOnBufferingUpdateListener( this );
		m_MediaPlayer.setOnSeekCompleteListener( this );
		m_MediaPlayer.setOnVideoSizeChangedListener( this );
		m_MediaPlayer.setOnTimedTextListener( this );
		try
		{
			// A path starting with "/" becomes a file URI so it takes the descriptor branch;
			// anything else is parsed as given, and a missing scheme counts as "".
			Uri uri = filePath.startsWith( "/" ) ? Uri.fromFile( new File( filePath ) ) : Uri.parse( filePath );
			String scheme = ( uri.getScheme() != null ) ? uri.getScheme().toLowerCase() : "";
			if ( scheme.equals( "file" ) )
			{
				// Local files go through a descriptor, from the file offset on
				File file = new File( uri.getPath() );
				try ( FileInputStream stream = new FileInputStream( file ) )
				{
					// Plays from fileOffset to the end: for a 10,000-byte file and an offset of
					// 1,000 the length is 9,000. The stream is closed when the block is left,
					// after setDataSource returns.
					m_MediaPlayer.setDataSource( stream.getFD(), fileOffset, file.length() - fileOffset );
				}
			}
			else
			{
				// Other schemes go by URI, with the header string and the key-server token turned
				// into request headers by GetStringAsMap.
				m_MediaPlayer.setDataSource( m_Context, uri, GetStringAsMap( httpHeader, m_KeyServerAuthToken ) );
			}
			// Only network schemes count as streams; content or other URIs do not.
			m_bIsStream = scheme.equals( "http" ) || scheme.equals( "https" ) || scheme.equals( "rtsp" );
			// A surface set before this open is attached now; one set later arrives through
			// SetPlayerSurface.
			if ( m_Surface != null )
			{
				m_MediaPlayer.setSurface( m_Surface );
			}
			m_MediaPlayer.setLooping( m_bLooping );
			UpdateAudioVolumes();
			// Returns at once; onPrepared or onError ends the open, and until then the state stays
			// Preparing.
			m_MediaPlayer.prepareAsync();
			m_VideoState = VideoState_Preparing;
		}
		catch ( IOException | RuntimeException e )
		{
			AVPLog.Error( "OpenVideoFromFileInternal: cannot open {0}: {1}", filePath, e.toString() );
			m_iLastError = ErrorCode_LoadFailed;
			// Frees the open/close slot here, since no callback follows a setup that failed.
			m_iCurrentOpenCloseCommand.set( -1 );
		}
		// The open is not retried: a failure shows as the error
		return true;
	}

	@Override
	public void CloseVideoOnPlayer()
	{
		// Releases the player; the position and the started flag are reset by the next open.
		ReleasePlayer();
		m_bPrepared = false;
		m_CurrentCueText = "";
	}

	@Override
	public void DeinitializeVideoPlayer()
	{
		ReleasePlayer();
	}

	private void ReleasePlayer()
	{
		if ( m_MediaPlayer != null )
		{
			// release frees the native player; the field is then nulled so later calls see no
			// player.
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		m_aTrackInfo = new MediaPlayer.TrackInfo[0];
		m_lVideoTracks.clear();
		m_lAudioTracks.clear();
		m_lTextTracks.clear();
	}

	//================================================================================================================
	// Player events (main thread)
	//================================================================================================================

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		m_bPrepared = true;
		m_VideoState = VideoState_Prepared;
		// The open has ended: the next open or close may start
		m_iCurrentOpenCloseCommand.set( -1 );
		// getDuration gives a negative value when no duration is known; it is clamped to 0, so the
		// seekable and buffered ranges become 0 to 0.
		m_DurationMs = Math.max( 0, mp.getDuration() );
		// Tracks are read only here, once the player is prepared and can list them.
		UpdateVideoMetadata();
		SignalResolutionChange( mp.getVideoWidth(), mp.getVideoHeight(), 0, null );
	}

	@Override
	public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
	{
		// The first size is sent by onPrepared; a size of 0 is skipped.
		if ( m_bPrepared && width > 0 && height > 0 )
		{
			SignalResolutionChange( width, height, 0, null );
		}
	}

	@Override
	public void onCompletion( MediaPlayer mp )
	{
		// A looping player restarts by itself, so the state stays Playing.
		if ( !m_bLooping )
		{
			m_VideoState = VideoState_Finished;
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		AVPLog.Error( "MediaPlayer error {0} ({1})", what, extra );
		// An error after the first start counts as a decode failure, before it as a load failure.
		m_iLastError = m_bStarted ? ErrorCode_DecodeFailed : ErrorCode_LoadFailed;
		m_iCurrentOpenCloseCommand.set( -1 );
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo( MediaPlayer mp, int what, int extra )
	{
		// Only the buffering pair is used; other info is left unhandled by returning false.
		if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END )
		{
			m_bIsBuffering = ( what == MediaPlayer.MEDIA_INFO_BUFFERING_START );
		}
		return false;
	}

	@Override
	public void onBufferingUpdate( MediaPlayer mp, int percent )
	{
		// Percent of the content loaded, 0 to 100, used by _GetBufferedTimeRanges.
		m_fBufferingProgressPercent = percent;
	}

	@Override
	public void onSeekComplete( MediaPlayer mp )
	{
		// m_bIsSeeking is set by SeekTo and cleared only here.
		m_bIsSeeking = false;
		m_bFinishedSeeking = true;
	}

	@Override
	public void onTimedText( MediaPlayer mp, TimedText text )
	{
		// A null sample or null text clears the cue.
		m_CurrentCueText = ( text != null && text.getText() != null ) ? text.getText() : "";
	}

	@Override
	public void PlayerRenderUpdate()
	{
		if ( m_MediaPlayer != null && m_bPrepared )
		{
			// The position is polled once per update, before the base update, so the getters read
			// a fresh value.
			m_iPositionMs = m_MediaPlayer.getCurrentPosition();
		}
		super.PlayerRenderUpdate();
	}

	/**
	 * The tracks from getTrackInfo, and the selected ones. A platform that cannot list them gives
	 * none.
	 */
	@Override
	public void UpdateVideoMetadata()
	{
		m_lVideoTracks.clear();
		m_lAudioTracks.clear();
		m_lTextTracks.clear();
		try
		{
			MediaPlayer.TrackInfo[] trackInfo = m_MediaPlayer.getTrackInfo();
			m_aTrackInfo = ( trackInfo != null ) ? trackInfo : new MediaPlayer.TrackInfo[0];
		}
		catch ( RuntimeException e )
		{
			AVPLog.Error( "getTrackInfo: {0}", e.toString() );
			m_aTrackInfo = new MediaPlayer.TrackInfo[0];
		}
		// Sorts each getTrackInfo index into its type list; tracks of other types are not counted.
		for ( int i = 0; i < m_aTrackInfo.length; ++i )
		{
			int type = m_aTrackInfo[i].getTrackType();
			if ( type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO ) m_lVideoTracks.add( i );
			else if ( type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ) m_lAudioTracks.add( i );
			else if ( type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ) m_lTextTracks.add( i );
		}
		m_iNumberVideoTracks = m_lVideoTracks.size();
		m_iNumberAudioTracks = m_lAudioTracks.size();
		m_iNumberTextTracks = m_lTextTracks.size();
		m_bSourceHasVideo = m_iNumberVideoTracks > 0;
		m_bSourceHasAudio = m_iNumberAudioTracks > 0;
		m_bSourceHasTimedText = m_iNumberTextTracks > 0;
		// The arrays are sized here but left empty; the InternalUpdate...TrackInfoNew methods fill
		// each slot by position.
		m_aVideoTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberVideoTracks];
		m_aAudioTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberAudioTracks];
		m_aTextTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberTextTracks];
		// Only one video track is offered, so the first is current.
		m_iCurrentVideoTrackIndex = m_bSourceHasVideo ? 0 : -1;
		m_iCurrentAudioTrackIndex = SelectedIndex( m_lAudioTracks, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO );
		m_iCurrentTextTrackIndex = SelectedIndex( m_lTextTracks, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT );
		// Channel count of the selected audio track, 0 when none is selected or its format gives
		// none.
		m_iCurrentAudioTrack_NumChannels = ( m_iCurrentAudioTrackIndex > -1 ) ? (int) FormatValue( m_lAudioTracks.get( m_iCurrentAudioTrackIndex ), MediaFormat.KEY_CHANNEL_COUNT ) : 0;
		// Marks all three track sets as changed so that the new arrays are picked up.
		m_bVideoTracksDirty_Internal.set( true );
		m_bAudioTracksDirty_Internal.set( true );
		m_bTextTracksDirty_Internal.set( true );
	}

	private int SelectedIndex( List< Integer > tracks, int trackType )
	{
		try
		{
			// Maps a getTrackInfo index to a position in the type list: with tracks [video, audio,
			// audio, text] the audio list is [1, 2], and a selected track 2 gives 1. No selection
			// (-1) is not in the list, so it also gives -1.
			return tracks.indexOf( m_MediaPlayer.getSelectedTrack( trackType ) );
		}
		catch ( RuntimeException e )
		{
			// Where the query throws, the first track of that type is taken as selected.
			return tracks.isEmpty() ? -1 : 0;
		}
	}

	//================================================================================================================
	// State getters: fields only
	//================================================================================================================

	@Override public boolean IsPlaying() { return m_VideoState == VideoState_Playing; }
	@Override public boolean IsPaused() { return m_VideoState == VideoState_Paused; }
	@Override public boolean IsSeeking() { return m_bIsSeeking; }
	@Override public boolean IsFinished() { return m_VideoState == VideoState_Finished; }
	/**
	 * True for Prepared and every state numbered above it, so this relies on the order of the
	 * VideoState constants.
	 */
	@Override public boolean CanPlay() { return m_VideoState >= VideoState_Prepared; }
	/**
	 * 1,500 ms gives 1.5 s.
	 */
	@Override public double GetCurrentTimeS() { return m_iPositionMs * 0.001; }
	@Override public float GetBufferingProgressPercent() { return m_fBufferingProgressPercent; }
	@Override public double GetCurrentAbsoluteTimestamp() { return 0.0; }
	/**
	 * The long literal makes the product long: 1,500 ms gives 1,500,000,000 ns, where int
	 * arithmetic would overflow beyond about 2,147 ms.
	 */
	@Override public long UpdateAPITextureTimestampNS() { return m_iPositionMs * 1000000L; }
	@Override public String _GetCurrentTextCue() { return m_CurrentCueText; }

	@Override
	public double[] _GetSeekableTimeRanges()
	{
		// The whole duration counts as seekable; the same array is filled and returned on each
		// call.
		m_aGetSeekableTimeRangesResult[0] = 0.0;
		m_aGetSeekableTimeRangesResult[1] = m_DurationMs * 0.001;
		return m_aGetSeekableTimeRangesResult;
	}

	@Override
	public double[] _GetBufferedTimeRanges()
	{
		m_aGetBufferedTimeRangesResult[0] = 0.0;
		// The range is taken from the start: 50% of a 120,000 ms clip gives 0 to 60 s.
		m_aGetBufferedTimeRangesResult[1] = m_fBufferingProgressPercent * 0.01 * m_DurationMs * 0.001;
		return m_aGetBufferedTimeRangesResult;
	}

	//================================================================================================================
	// Playback control (run from the command queue on the main thread)
	//================================================================================================================

	@Override
	public void _play()
	{
		if ( m_MediaPlayer != null )
		{
			// m_bStarted stays set until the next open, so later errors count as decode failures.
			m_MediaPlayer.start();
			m_bStarted = true;
			m_VideoState = VideoState_Playing;
		}
	}

	@Override
	public void _pause()
	{
		if ( m_MediaPlayer != null )
		{
			m_MediaPlayer.pause();
			m_VideoState = VideoState_Paused;
		}
	}

	@Override
	public void _stop()
	{
		if ( m_MediaPlayer != null )
		{
			// Pauses instead of calling MediaPlayer.stop, which would need a new prepare before
			// the player could play again.
			m_MediaPlayer.pause();
			m_VideoState = VideoState_Stopped;
		}
	}

	@Override
	public void _seek( long CurrentTime_Millisec )
	{
		// Goes to the exact frame; _seekFast goes to the key frame at or before the time.
		SeekTo( CurrentTime_Millisec, MediaPlayer.SEEK_CLOSEST );
	}

	@Override
	public void _seekFast( long CurrentTime_Millisec )
	{
		SeekTo( CurrentTime_Millisec, MediaPlayer.SEEK_PREVIOUS_SYNC );
	}

	// Exact when both tolerances are 0, else to the previous key frame
	@Override
	public void _seekWithTolerances( long CurrentTime_Millisec, long BeforeTolerance_Microsec, long AfterTolerance_Microsec )
	{
		SeekTo( CurrentTime_Millisec, ( BeforeTolerance_Microsec == 0 && AfterTolerance_Microsec == 0 ) ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC );
	}

	private void SeekTo( long timeMs, int mode )
	{
		if ( m_MediaPlayer != null )
		{
			// Cleared in onSeekComplete.
			m_bIsSeeking = true;
			m_MediaPlayer.seekTo( timeMs, mode );
			if ( m_VideoState == VideoState_Finished )
			{
				// Seeking after the end leaves the finished state, so playback can resume from the
				// new time.
				m_VideoState = VideoState_Paused;
			}
		}
	}

	@Override
	public void _setPlaybackRate( float rate )
	{
		if ( m_MediaPlayer == null )
		{
			return;
		}
		if ( rate == 0.0f )
		{
			// A rate of 0 pauses; the next non-zero rate resumes
			if ( IsPlaying() )
			{
				_pause();
				// Remembers that this pause came from the rate, so only it is undone by a later
				// non-zero rate; a pause made by the user is left alone.
				m_bPlaybackRateSetPaused = true;
			}
			return;
		}
		m_MediaPlayer.setPlaybackParams( new PlaybackParams().setSpeed( rate ) );
		m_fPlaybackRate = rate;
		if ( m_bPlaybackRateSetPaused )
		{
			m_bPlaybackRateSetPaused = false;
			// Resumes only after the new speed has been set.
			_play();
		}
	}

	@Override
	public void SetLooping( boolean looping )
	{
		m_bLooping = looping;
		// Only one pending looping command is kept; it carries 0 because the flag holds the value.
		RemoveDuplicateCommand( VideoCommand_SetLooping );
		AddVideoCommandInt( VideoCommand_SetLooping, 0 );
	}

	@Override
	public void UpdateLooping()
	{
		if ( m_MediaPlayer != null )
		{
			// Applies the latest flag; with no player, the next open applies it instead.
			m_MediaPlayer.setLooping( m_bLooping );
		}
	}

	// Volume, pan and mute as left and right volumes
	@Override
	public void UpdateAudioVolumes()
	{
		if ( m_MediaPlayer != null )
		{
			float volume = m_AudioMuted ? 0.0f : m_AudioVolume;
			// Pan splits across the channels: at pan 0.5 and volume 0.8, left is 0.8 × 0.5 = 0.4
			// and right is 0.8 × min(1, 1.5) = 0.8; at pan 0 both get the full volume.
			m_MediaPlayer.setVolume( volume * Math.min( 1.0f, 1.0f - m_AudioPan ), volume * Math.min( 1.0f, 1.0f + m_AudioPan ) );
		}
	}

	@Override
	public void SetPlayerSurface( Surface surface )
	{
		// May come from the engine's thread: the player takes it on the main thread
		m_Surface = surface;
		m_Handler.post( () ->
		{
			if ( m_MediaPlayer != null )
			{
				// Reads the field when it runs, so of several surfaces posted, the last one set
				// wins.
				m_MediaPlayer.setSurface( m_Surface );
			}
		} );
	}

	//================================================================================================================
	// Tracks: the same layout as the ExoPlayer back end
	//================================================================================================================

	private double FormatValue( int trackInfoIndex, String key )
	{
		MediaFormat format = m_aTrackInfo[trackInfoIndex].getFormat();
		if ( format == null || !format.containsKey( key ) )
		{
			return 0;
		}
		// Frame rate may be stored as a float or an integer, so it is read as a Number; the other
		// keys are read as integers. A missing format or key gives 0.
		return key.equals( MediaFormat.KEY_FRAME_RATE ) ? format.getNumber( key ).doubleValue() : format.getInteger( key );
	}

	private Player_Base$TrackInfoForReturn TrackInfo( int trackInfoIndex, String... keys )
	{
		// Two byte arrays, and one double per key.
		Player_Base$TrackInfoForReturn info = new Player_Base$TrackInfoForReturn( 2, keys.length );
		String language = m_aTrackInfo[trackInfoIndex].getLanguage();
		info.m_aPart1[0] = new byte[0];
		// Slot 0 is left empty; slot 1 holds the language in UTF-16LE, so "en" gives 4 bytes and a
		// null language gives none.
		info.m_aPart1[1] = ( ( language != null ) ? language : "" ).getBytes( StandardCharsets.UTF_16LE );
		for ( int i = 0; i < keys.length; ++i )
		{
			// Values follow the order of the keys.
			info.m_aPart2[i] = FormatValue( trackInfoIndex, keys[i] );
		}
		return info;
	}

	@Override
	public void InternalUpdateVideoTrackInfoNew( final int index )
	{
		// index is a position in the video list, turned into a getTrackInfo index; the values are
		// bitrate, width, height and frame rate.
		m_aVideoTrackInfo[index] = TrackInfo( m_lVideoTracks.get( index ), MediaFormat.KEY_BIT_RATE, MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT, MediaFormat.KEY_FRAME_RATE );
	}

	@Override
	public void InternalUpdateAudioTrackInfoNew( final int index )
	{
		// The values are bitrate, channel count and sample rate.
		m_aAudioTrackInfo[index] = TrackInfo( m_lAudioTracks.get( index ), MediaFormat.KEY_BIT_RATE, MediaFormat.KEY_CHANNEL_COUNT, MediaFormat.KEY_SAMPLE_RATE );
	}

	@Override
	public void InternalUpdateTextTrackInfoNew( final int index )
	{
		// No keys are read, only the language.
		m_aTextTrackInfo[index] = TrackInfo( m_lTextTracks.get( index ) );
	}

	// Only the one video track
	@Override
	public boolean _SetVideoTrack( int index )
	{
		// Nothing is switched; the call succeeds only for index 0 when a video track exists.
		return index == 0 && m_iNumberVideoTracks > 0;
	}

	@Override
	public boolean _SetAudioTrack( int index )
	{
		if ( m_MediaPlayer == null || index < 0 || index >= m_lAudioTracks.size() )
		{
			return false;
		}
		// selectTrack takes the getTrackInfo index, not the list position.
		m_MediaPlayer.selectTrack( m_lAudioTracks.get( index ) );
		m_iCurrentAudioTrackIndex = index;
		m_iCurrentAudioTrack_NumChannels = (int) FormatValue( m_lAudioTracks.get( index ), MediaFormat.KEY_CHANNEL_COUNT );
		return true;
	}

	// -1 turns text off
	@Override
	public boolean _SetTextTrack( int index )
	{
		// The valid range is -1 to the last text track.
		if ( m_MediaPlayer == null || index < -1 || index >= m_lTextTracks.size() )
		{
			return false;
		}
		if ( index == -1 )
		{
			if ( m_iCurrentTextTrackIndex > -1 )
			{
				// Deselects only when a track is selected.
				m_MediaPlayer.deselectTrack( m_lTextTracks.get( m_iCurrentTextTrackIndex ) );
			}
			m_CurrentCueText = "";
		}
		else
		{
			m_MediaPlayer.selectTrack( m_lTextTracks.get( index ) );
		}
		m_iCurrentTextTrackIndex = index;
		return true;
	}

	// MediaPlayer has no variants
	@Override
	public void _SetVideoVariant( int index )
	{
	}

	@Override
	public boolean SetPreferredVideoResolutionAndBitrate( int width, int height, int bitrate )
	{
		// Not supported; false reports that.
		return false;
	}

	//================================================================================================================
	// What MediaPlayer cannot do
	//================================================================================================================

	@Override public float[] GrabAudio( int frameCount, int channelCount ) { return null; }
	@Override public int GetAudioBufferedSampleCount() { return 0; }
	@Override public void SetHeadRotation( float x, float y, float z, float w ) { }
	@Override public void SetFocusRotation( float x, float y, float z, float w ) { }
	@Override public void SetFocusProps( float offFocusLevel, float focusWidth ) { }
	@Override public void SetPositionTrackingEnabled( boolean value ) { }
	@Override public void SetFocusEnabled( boolean value ) { }
	@Override public boolean IsMediaCachingSupported() { return false; }
	@Override public void AddMediaToCache( String url, String header, double preferredMinimumDuration, int maxBoundaryOffsetSeconds, int maxTimeSegments ) { }
	@Override public void AddMediaToCache( String url, String header, double preferredMinimumDuration, int maxBoundaryOffsetSeconds, int maxTimeSegments, double bitRateSelection, int bytesPerSecond, int numberOfSecondsMinimumBuffer ) { }
	@Override public void RemoveMediaFromCache( String url ) { }
	@Override public void CancelDownloadOfMediaToCache( String url ) { }
	@Override public void PauseDownloadOfMediaToCache( String url ) { }
	@Override public void ResumeDownloadOfMediaToCache( String url ) { }

	@Override
	public double[] GetCachedMediaStatus( String url )
	{
		// Reports nothing cached, reusing the same array.
		m_aCachedStatusReturn[0] = 0;
		m_aCachedStatusReturn[1] = 0;
		return m_aCachedStatusReturn;
	}
}
