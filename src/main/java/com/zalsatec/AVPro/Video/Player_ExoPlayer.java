/*
 * Plays media for one engine player index through media3's ExoPlayer and caches streams for
 * offline use. Each open rebuilds the player from the stored settings with a custom renderer
 * factory, load control and track selector, picks a media source by scheme and format, and
 * prepares it. Listener callbacks on the main looper then move m_VideoState and fill the track,
 * size and timing fields that the getters return. Play, pause, seek and track changes run on the
 * main thread, while surface and preferred-resolution changes post there. Caching uses one
 * process-wide SimpleCache and DownloadManager fed by Player_ExoPlayer$AddMediaToCacheCallback,
 * and HTTP playback reads through that same cache.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import com.twobigears.audio360.AudioEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Player_Base back end on media3's ExoPlayer. The player is built on the main looper at each open
 * (its renderers depend on that open's settings) and touched only from that thread; the getters
 * that UpdateStatus calls read the fields that the listener callbacks and PlayerRenderUpdate keep.
 */
public class Player_ExoPlayer extends Player_Base implements Player.Listener
{
	// One download manager and cache for the process, created with the first context that needs it
	static DownloadManager s_DownloadManager = null;
	/**
	 * Stored under the app's files directory; GetCache is its only creator.
	 */
	static SimpleCache s_Cache = null;
	private static StandaloneDatabaseProvider s_DatabaseProvider = null;
	/**
	 * Shared by every download. Each AddMediaToCache call that brings headers sets them here, and
	 * a call without headers leaves the earlier ones in place.
	 */
	private static DefaultHttpDataSource.Factory s_DownloadHttpFactory = null;
	// Download ids whose media could not be prepared, so no download was queued for them
	private static final Set< String > s_FailedPreparations = ConcurrentHashMap.newKeySet();

	// Status codes filled into slot 0 of GetCachedMediaStatus
	static final int CachedMediaStatus_NotCached = 0;
	static final int CachedMediaStatus_Caching = 1;
	static final int CachedMediaStatus_Cached = 2;
	static final int CachedMediaStatus_Paused = 3;
	static final int CachedMediaStatus_Failed = 4;

	ExoPlayer m_ExoPlayer = null;
	/**
	 * Posts work to the main looper, the thread the player is built on.
	 */
	private final Handler m_Handler = new Handler( Looper.getMainLooper() );
	/**
	 * Built in InitialisePlayer and narrowed by SetPreferredVideoResolutionAndBitrate. Each open
	 * builds its track selector from it, and AddMediaToCache prepares downloads with it.
	 */
	private DefaultTrackSelector.Parameters m_TrackSelectorParameters = null;
	/**
	 * Kept across opens, so a newly built player gets the last surface set.
	 */
	private Surface m_Surface = null;

	// MakePlayer's values, in MakePlayer's order
	private int m_iGlVersion;
	private int m_iMaxExoPreFrames;
	private int m_iMaxExoLoadingFrames;
	private int m_iMaxExoTotalFrames;
	private boolean m_bUse24BitPixels;
	private int m_iAudioBufferCapacity;
	private int m_iWwwUserAgentType;
	/**
	 * The raw preferred values, where 0 means no limit; AddMediaToCache hands them to the cache
	 * callback as maximum bounds.
	 */
	private int m_iPreferredVideoWidth = 0;
	private int m_iPreferredVideoHeight = 0;
	private int m_iPreferredVideoBitrate = 0;
	private int m_iHlsLowBufferDurationMS;
	private boolean m_bDisableVideoDelay;

	// Kept from the player's events and refreshed in PlayerRenderUpdate, on the main thread
	private boolean m_bPrepared = false;
	/**
	 * Volatile so that a getter called on another thread sees the latest value written on the main
	 * thread.
	 */
	private volatile long m_lPositionMs = 0;
	private volatile long m_lBufferedPositionMs = 0;
	/**
	 * Stays C.TIME_UNSET until a timeline gives a window start time; GetCurrentAbsoluteTimestamp
	 * returns 0 until then.
	 */
	private volatile long m_lWindowStartTimeMs = C.TIME_UNSET;
	/**
	 * Presentation time of the latest video frame, in microseconds, written by the frame metadata
	 * listener.
	 */
	private volatile long m_lLastFrameTimeUs = 0;
	private volatile String m_CurrentCueText = "";
	/**
	 * Groups of each type in the order ExoPlayer reported them; the track indexes the engine uses
	 * are positions in these lists.
	 */
	private List< Tracks.Group > m_lVideoGroups = new ArrayList<>();
	private List< Tracks.Group > m_lAudioGroups = new ArrayList<>();
	private List< Tracks.Group > m_lTextGroups = new ArrayList<>();

	/**
	 * One processor for the player's whole life. It is reconfigured at each open and put into
	 * every audio sink that RenderersFactory_Custom builds.
	 */
	private final AudioCapture m_AudioCapture = new AudioCapture();
	/**
	 * Created only for the spatial audio system and deleted in ReleasePlayer.
	 * RenderersFactory_Custom reads it when building the sink, so it must exist before the player
	 * is built.
	 */
	AudioEngine m_Audio360Engine = null;

	public Player_ExoPlayer( int playerIndex, boolean ultraBuild )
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
		// Stored for the base class; the decoder used for an open is chosen by that open's
		// preferredSoftwareDecoder argument.
		m_bSetting_PreferSoftwareDecoder = !useHardwareDecoding;
		m_iGlVersion = glVersion;
		m_iMaxExoPreFrames = maxExoPreFrames;
		m_iMaxExoLoadingFrames = maxExoLoadingFrames;
		m_iMaxExoTotalFrames = maxExoTotalFrames;
		m_bUse24BitPixels = use24BitPixels;
		m_iAudioBufferCapacity = audioBufferCapacity;
		m_iWwwUserAgentType = wwwUserAgentType;
		// Fractional milliseconds are truncated. A value of 0 or less keeps the default buffer
		// durations at open.
		m_iHlsLowBufferDurationMS = (int) hlsLowBufferDurationMS;
		m_bDisableVideoDelay = disableVideoDelay;

		// Each limit of 0 or less becomes Integer.MAX_VALUE. For example, maxVideoWidth 0 with
		// maxVideoHeight 1080 limits only the height.
		m_TrackSelectorParameters = new DefaultTrackSelector.Parameters.Builder( m_Context )
			.setMaxVideoSize( Limit( maxVideoWidth ), Limit( maxVideoHeight ) )
			.setMaxVideoFrameRate( Limit( (int) videoFps ) )
			.setMaxVideoBitrate( Limit( (int) preferredVideoBitrate ) )
			.build();
		return true;
	}

	// A limit of 0 or less is no limit
	private static int Limit( int value )
	{
		return ( value > 0 ) ? value : Integer.MAX_VALUE;
	}

	//================================================================================================================
	// Open and close
	//================================================================================================================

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
		// Releases any previous player and spatial engine before the per-media state below is
		// reset, so the getters report nothing from the previous media.
		ReleasePlayer();
		m_bPrepared = false;
		m_lPositionMs = 0;
		m_lBufferedPositionMs = 0;
		m_lWindowStartTimeMs = C.TIME_UNSET;
		m_lLastFrameTimeUs = 0;
		m_CurrentCueText = "";
		m_iAudioSubsystem = audioSystem;

		// A path starting with "/" becomes a file: URI; anything else, a URL included, is parsed
		// as given.
		Uri uri = filePath.startsWith( "/" ) ? Uri.fromFile( new File( filePath ) ) : Uri.parse( filePath );
		// A URI without a scheme gives an empty scheme, which is neither HTTP nor RTSP.
		String scheme = ( uri.getScheme() != null ) ? uri.getScheme().toLowerCase() : "";
		boolean isHttp = scheme.equals( "http" ) || scheme.equals( "https" );

		// The renderers: decoder choice, the audio tap and, for audio system 3, the spatial engine
		m_AudioCapture.Configure( m_iPlayerIndex, audioSystem == Audio_Unity || audioSystem == Audio_SystemWithCapture, audioSystem == Audio_Unity );
		if ( audioSystem == Audio_FacebookAudio360 )
		{
			// Must be built before the renderer factory, whose buildAudioSink wraps the sink with
			// this engine.
			m_Audio360Engine = new AudioEngine( m_Context );
		}
		RenderersFactory_Custom renderersFactory = new RenderersFactory_Custom( m_Context, this, audioChannels, audioLatencyMS );
		if ( preferredSoftwareDecoder )
		{
			renderersFactory.setMediaCodecSelector( new MediaCodecSelector_Custom( true ) );
		}
		if ( forceEnableMediaCodecAsynchronousQueueing )
		{
			renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
		}

		DefaultLoadControl.Builder loadControl = new DefaultLoadControl.Builder();
		// A positive value sets both the start threshold and the rebuffer threshold, and raises
		// the min and max buffers to at least that value. For example, 500 ms gives a min of
		// max(default min, 500) and starts playback once 500 ms are buffered.
		if ( m_iHlsLowBufferDurationMS > 0 )
		{
			loadControl.setBufferDurationsMs( Math.max( DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, m_iHlsLowBufferDurationMS ),
											  Math.max( DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, m_iHlsLowBufferDurationMS ),
											  m_iHlsLowBufferDurationMS,
											  m_iHlsLowBufferDurationMS );
		}

		DefaultTrackSelector trackSelector = new DefaultTrackSelector( m_Context, m_TrackSelectorParameters );
		// Built on the main looper, so every listener callback and player call happens on that
		// thread.
		m_ExoPlayer = new ExoPlayer.Builder( m_Context, renderersFactory )
			.setTrackSelector( trackSelector )
			.setLoadControl( loadControl.build() )
			.setLooper( Looper.getMainLooper() )
			.build();
		m_ExoPlayer.addListener( this );
		// Called on the playback thread for each frame about to be shown; the volatile field
		// carries the time to UpdateAPITextureTimestampNS.
		m_ExoPlayer.setVideoFrameMetadataListener( ( presentationTimeUs, releaseTimeNs, format, mediaFormat ) -> m_lLastFrameTimeUs = presentationTimeUs );
		// A surface set before this open is attached at once; later surfaces arrive through
		// SetPlayerSurface.
		if ( m_Surface != null )
		{
			m_ExoPlayer.setVideoSurface( m_Surface );
		}
		// Applies the looping, volume and pan stored before the player existed.
		UpdateLooping();
		UpdateAudioVolumes();

		try
		{
			MediaItem mediaItem = MediaItem.fromUri( uri );
			// The request headers come from the header text and the key server token, through
			// GetStringAsMap.
			DataSource.Factory dataSourceFactory = BuildDataSourceFactory( isHttp, fileOffset, GetStringAsMap( httpHeader, m_KeyServerAuthToken ) );
			// A forced format wins; otherwise the URI decides, and anything not recognised plays
			// as progressive media.
			int format = ( forcedFileFormat != Format_Unknown ) ? forcedFileFormat : InferFormat( uri );
			MediaSource mediaSource;
			// RTSP is checked before the format and uses its own transport, so the data source
			// factory and the headers do not reach it.
			if ( scheme.equals( "rtsp" ) )
			{
				mediaSource = new RtspMediaSource.Factory().setForceUseRtpTcp( forceRTPTCP ).createMediaSource( mediaItem );
			}
			else if ( format == Format_HLS )
			{
				HlsMediaSource.Factory factory = new HlsMediaSource.Factory( dataSourceFactory );
				if ( m_OverrideDecryptionKey != null )
				{
					// Only HLS takes the key override; the DASH and SS sources are built without
					// it.
					factory.setPlaylistParserFactory( new PlaylistParserFactory_KeyOverride( m_OverrideDecryptionKey ) );
				}
				mediaSource = factory.createMediaSource( mediaItem );
			}
			else if ( format == Format_Dash )
			{
				mediaSource = new DashMediaSource.Factory( dataSourceFactory ).createMediaSource( mediaItem );
			}
			else if ( format == Format_SS )
			{
				mediaSource = new SsMediaSource.Factory( dataSourceFactory ).createMediaSource( mediaItem );
			}
			else
			{
				mediaSource = new ProgressiveMediaSource.Factory( dataSourceFactory ).createMediaSource( mediaItem );
			}
			// Any HTTP or RTSP source, and any recognised adaptive format, counts as a stream; a
			// local progressive file does not.
			m_bIsStream = isHttp || scheme.equals( "rtsp" ) || format != Format_Unknown;

			m_ExoPlayer.setMediaSource( mediaSource );
			m_ExoPlayer.prepare();
			// Stays Preparing until onPlaybackStateChanged reports the first READY.
			m_VideoState = VideoState_Preparing;
		}
		catch ( RuntimeException e )
		{
			AVPLog.Error( "OpenVideoFromFileInternal: cannot open {0}: {1}", filePath, e.toString() );
			// The open command is cleared here too, because no READY event will come to clear it.
			m_iLastError = ErrorCode_LoadFailed;
			m_iCurrentOpenCloseCommand.set( -1 );
		}
		// The open is not retried: a failure shows as the error
		return true;
	}

	private static int InferFormat( Uri uri )
	{
		// Util.inferContentType judges by the URI's path. For example, a path ending in .mpd gives
		// Format_Dash, and one ending in .mp4 gives Format_Unknown.
		switch ( Util.inferContentType( uri ) )
		{
			case C.CONTENT_TYPE_HLS: return Format_HLS;
			case C.CONTENT_TYPE_DASH: return Format_Dash;
			case C.CONTENT_TYPE_SS: return Format_SS;
			default: return Format_Unknown;
		}
	}

	private DataSource.Factory BuildDataSourceFactory( boolean isHttp, long fileOffset, Map< String, String > headers )
	{
		// A local file with an offset reads through OffsetDataSource without headers or the cache.
		// For example, with offset 1024 a read at position 0 starts at byte 1024 of the file.
		if ( !isHttp && fileOffset > 0 )
		{
			return () -> new OffsetDataSource( new FileDataSource(), fileOffset );
		}
		// Cross-protocol redirects let an HTTP request follow a redirect to HTTPS, and the
		// reverse.
		DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects( true );
		if ( headers != null )
		{
			httpFactory.setDefaultRequestProperties( headers );
		}
		// DefaultDataSource chooses by scheme: file, asset and content URIs are read locally, and
		// other URIs go to httpFactory.
		DataSource.Factory factory = new DefaultDataSource.Factory( m_Context, httpFactory );
		if ( isHttp )
		{
			// Streams read through the media cache (read only), so cached media plays offline
			factory = new CacheDataSource.Factory()
				.setCache( GetCache( m_Context ) )
				.setUpstreamDataSourceFactory( factory )
				.setCacheWriteDataSinkFactory( null );
		}
		return factory;
	}

	@Override
	public void CloseVideoOnPlayer()
	{
		if ( m_ExoPlayer != null )
		{
			// Stop and clearMediaItems leave the player built; it is released at the next open or
			// in DeinitializeVideoPlayer.
			m_ExoPlayer.stop();
			m_ExoPlayer.clearMediaItems();
		}
		m_bPrepared = false;
		m_CurrentCueText = "";
		// Drops the captured audio of the closed media so it is not handed out after the close.
		Manager.AudioCaptureBuffer_Reset( m_iPlayerIndex );
	}

	@Override
	public void DeinitializeVideoPlayer()
	{
		ReleasePlayer();
		Manager.AudioCaptureBuffer_Destroy( m_iPlayerIndex );
	}

	private void ReleasePlayer()
	{
		if ( m_ExoPlayer != null )
		{
			// The reference is cleared so that every null check elsewhere skips a released player.
			m_ExoPlayer.release();
			m_ExoPlayer = null;
		}
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.delete();
			m_Audio360Engine = null;
		}
	}

	//================================================================================================================
	// Player events (main thread)
	//================================================================================================================

	@Override
	public void onPlaybackStateChanged( int playbackState )
	{
		// Buffering comes from the state alone, so any other state clears it.
		m_bIsBuffering = ( playbackState == Player.STATE_BUFFERING );
		// A seek ends at READY, or at ENDED when it lands at the end. m_bFinishedSeeking is left
		// set for the base class to read.
		if ( ( playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED ) && m_bIsSeeking )
		{
			m_bIsSeeking = false;
			m_bFinishedSeeking = true;
		}
		// Only the first READY after an open counts. READY after a seek or a rebuffer finds
		// m_bPrepared set and skips this block.
		if ( playbackState == Player.STATE_READY && !m_bPrepared )
		{
			m_bPrepared = true;
			m_VideoState = VideoState_Prepared;
			// The open has ended: the next open or close may start
			m_iCurrentOpenCloseCommand.set( -1 );
			// getDuration gives C.TIME_UNSET, a negative value, when the duration is unknown;
			// taking the max with 0 turns that into 0.
			m_DurationMs = Math.max( 0, m_ExoPlayer.getDuration() );
			// The first size goes to the engine; 0x0 for audio-only media
			Format videoFormat = m_ExoPlayer.getVideoFormat();
			if ( videoFormat != null )
			{
				// An unset, negative rotation becomes 0.
				SignalResolutionChange( videoFormat.width, videoFormat.height, Math.max( 0, videoFormat.rotationDegrees ), videoFormat.codecs );
			}
			else
			{
				SignalResolutionChange( 0, 0, 0, null );
			}
		}
		if ( playbackState == Player.STATE_ENDED )
		{
			m_VideoState = VideoState_Finished;
		}
	}

	@Override
	public void onIsPlayingChanged( boolean isPlaying )
	{
		// Only the start of playback sets a state here. The state after playback stops is left to
		// what caused the stop, such as _pause or STATE_ENDED.
		if ( isPlaying )
		{
			m_VideoState = VideoState_Playing;
		}
	}

	@Override
	public void onPlayerError( PlaybackException error )
	{
		AVPLog.Error( "ExoPlayer error {0}: {1}", error.getErrorCodeName(), String.valueOf( error.getMessage() ) );
		// Codes from ERROR_CODE_DECODER_INIT_FAILED up to, but not including,
		// ERROR_CODE_AUDIO_TRACK_INIT_FAILED are reported as decode failures; every other code,
		// network and parsing included, is reported as a load failure.
		boolean decoderError = error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && error.errorCode < PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED;
		m_iLastError = decoderError ? ErrorCode_DecodeFailed : ErrorCode_LoadFailed;
		// Ends any open in progress so the engine is not left waiting for READY.
		m_iCurrentOpenCloseCommand.set( -1 );
	}

	@Override
	public void onVideoSizeChanged( VideoSize videoSize )
	{
		// Sizes that arrive before the first READY are skipped, since that READY signals the first
		// size. Zero sizes are skipped as well.
		if ( m_bPrepared && videoSize.width > 0 && videoSize.height > 0 )
		{
			Format videoFormat = m_ExoPlayer.getVideoFormat();
			// The rotation stays at the value already held in m_Rotation.
			SignalResolutionChange( videoSize.width, videoSize.height, m_Rotation, ( videoFormat != null ) ? videoFormat.codecs : null );
		}
	}

	@Override
	public void onTimelineChanged( Timeline timeline, int reason )
	{
		if ( !timeline.isEmpty() )
		{
			// The current item's window gives the live flag and, when the stream has a wall-clock
			// start, the start time that GetCurrentAbsoluteTimestamp adds to the position.
			Timeline.Window window = timeline.getWindow( m_ExoPlayer.getCurrentMediaItemIndex(), new Timeline.Window() );
			m_bIsLive = window.isLive();
			m_lWindowStartTimeMs = window.windowStartTimeMs;
			// An unknown window duration keeps the value set at the first READY.
			if ( window.durationUs != C.TIME_UNSET )
			{
				m_DurationMs = window.getDurationMs();
			}
		}
	}

	@Override
	public void onTracksChanged( Tracks tracks )
	{
		List< Tracks.Group > videoGroups = new ArrayList<>();
		List< Tracks.Group > audioGroups = new ArrayList<>();
		List< Tracks.Group > textGroups = new ArrayList<>();
		// Groups of other types are not kept.
		for ( Tracks.Group group : tracks.getGroups() )
		{
			if ( group.getType() == C.TRACK_TYPE_VIDEO ) videoGroups.add( group );
			else if ( group.getType() == C.TRACK_TYPE_AUDIO ) audioGroups.add( group );
			else if ( group.getType() == C.TRACK_TYPE_TEXT ) textGroups.add( group );
		}

		// A video track is one video track group; its formats are that track's variants
		List< Player_Base$VideoTrackVariants > variants = new ArrayList<>();
		for ( Tracks.Group group : videoGroups )
		{
			Player_Base$VideoTrackVariants trackVariants = new Player_Base$VideoTrackVariants( this );
			for ( int i = 0; i < group.length; ++i )
			{
				Format format = group.getTrackFormat( i );
				trackVariants.AddVariant( format.width, format.height, format.bitrate, format.stereoMode, format.frameRate, format.codecs );
			}
			variants.add( trackVariants );
		}

		// The lists are replaced, not changed in place, so code still holding an old list keeps a
		// consistent one.
		m_lVideoGroups = videoGroups;
		m_lAudioGroups = audioGroups;
		m_lTextGroups = textGroups;
		m_lVideoTrackVariantsInfo = variants;
		m_iNumberVideoTracks = videoGroups.size();
		m_iNumberAudioTracks = audioGroups.size();
		m_iNumberTextTracks = textGroups.size();
		m_bSourceHasVideo = m_iNumberVideoTracks > 0;
		m_bSourceHasAudio = m_iNumberAudioTracks > 0;
		m_bSourceHasTimedText = m_iNumberTextTracks > 0;
		// The info arrays start with empty slots, which the InternalUpdate*TrackInfoNew methods
		// fill one index at a time.
		m_aVideoTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberVideoTracks];
		m_aAudioTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberAudioTracks];
		m_aTextTrackInfo = new Player_Base$TrackInfoForReturn[m_iNumberTextTracks];
		// The first selected group of each type is the current track, or -1 when no group is
		// selected.
		m_iCurrentVideoTrackIndex = SelectedGroupIndex( videoGroups );
		m_iCurrentAudioTrackIndex = SelectedGroupIndex( audioGroups );
		m_iCurrentTextTrackIndex = SelectedGroupIndex( textGroups );
		m_bVideoTracksDirty_Internal.set( true );
		m_bAudioTracksDirty_Internal.set( true );
		m_bTextTracksDirty_Internal.set( true );
	}

	private static int SelectedGroupIndex( List< Tracks.Group > groups )
	{
		for ( int i = 0; i < groups.size(); ++i )
		{
			if ( groups.get( i ).isSelected() )
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onCues( CueGroup cueGroup )
	{
		StringBuilder text = new StringBuilder();
		for ( Cue cue : cueGroup.cues )
		{
			if ( cue.text != null )
			{
				// Text from several cues is joined with newlines, and cues without text, such as
				// bitmap cues, are skipped. For example, "Hi" and "there" give "Hi\nthere".
				text.append( ( text.length() > 0 ) ? "\n" : "" ).append( cue.text );
			}
		}
		// An empty group gives an empty string, which clears the current cue text.
		m_CurrentCueText = text.toString();
	}

	/**
	 * Refreshes the fields that the getters read from the player, then runs the base update.
	 */
	@Override
	public void PlayerRenderUpdate()
	{
		if ( m_ExoPlayer != null )
		{
			// Read here on the main thread, so the getters only read fields and never call the
			// player.
			m_lPositionMs = m_ExoPlayer.getCurrentPosition();
			m_lBufferedPositionMs = m_ExoPlayer.getBufferedPosition();
			m_fBufferingProgressPercent = m_ExoPlayer.getBufferedPercentage();
			UpdateVideoMetadata();
		}
		super.PlayerRenderUpdate();
	}

	/**
	 * The playing formats: bitrate, frame rate and variant of the video, channels and bitrate of the
	 * audio.
	 */
	@Override
	public void UpdateVideoMetadata()
	{
		Format videoFormat = m_ExoPlayer.getVideoFormat();
		if ( videoFormat != null )
		{
			m_iSourceVideoBitrate = videoFormat.bitrate;
			m_fSourceVideoFrameRate = Math.max( 0.0f, videoFormat.frameRate );
			m_iSourceVideoStereoMode = videoFormat.stereoMode;
			m_SourceVideoId = ( videoFormat.id != null ) ? videoFormat.id : "";
			// Stays -1 when the playing format matches no variant of the current group, for
			// example right after the groups change.
			m_iCurrentVideoVariantIndex = -1;
			if ( m_iCurrentVideoTrackIndex > -1 && m_iCurrentVideoTrackIndex < m_lVideoGroups.size() )
			{
				Tracks.Group group = m_lVideoGroups.get( m_iCurrentVideoTrackIndex );
				for ( int i = 0; i < group.length; ++i )
				{
					Format variant = group.getTrackFormat( i );
					// A variant matches by id, or by whole-format equality. If several variants
					// match, the last one wins.
					if ( ( variant.id != null && variant.id.equals( videoFormat.id ) ) || variant.equals( videoFormat ) )
					{
						m_iCurrentVideoVariantIndex = i;
					}
				}
			}
		}
		Format audioFormat = m_ExoPlayer.getAudioFormat();
		if ( audioFormat != null )
		{
			// An unset channel count becomes 0.
			m_iCurrentAudioTrack_NumChannels = Math.max( 0, audioFormat.channelCount );
			m_iSourceAudioBitrate = audioFormat.bitrate;
			m_SourceAudioId = ( audioFormat.id != null ) ? audioFormat.id : "";
		}
	}

	//================================================================================================================
	// State getters: fields only
	//================================================================================================================

	@Override public boolean IsPlaying() { return m_VideoState == VideoState_Playing; }
	@Override public boolean IsPaused() { return m_VideoState == VideoState_Paused; }
	@Override public boolean IsSeeking() { return m_bIsSeeking; }
	@Override public boolean IsFinished() { return m_VideoState == VideoState_Finished; }

	@Override
	public boolean CanPlay()
	{
		// Depends on the numeric order of the VideoState_* constants: every state numbered at or
		// above Prepared can play.
		return m_VideoState >= VideoState_Prepared;
	}

	/**
	 * Milliseconds to seconds, so 1500 ms gives 1.5.
	 */
	@Override public double GetCurrentTimeS() { return m_lPositionMs * 0.001; }
	@Override public float GetBufferingProgressPercent() { return m_fBufferingProgressPercent; }

	@Override
	public double GetCurrentAbsoluteTimestamp()
	{
		// For example, a window starting at 1,000,000 ms with a position of 2,500 ms gives 1002.5
		// s. Without a start time the result is 0.
		return ( m_lWindowStartTimeMs != C.TIME_UNSET ) ? ( m_lWindowStartTimeMs + m_lPositionMs ) * 0.001 : 0.0;
	}

	@Override
	public long UpdateAPITextureTimestampNS()
	{
		// Microseconds to nanoseconds, so 40,000 µs gives 40,000,000 ns.
		return m_lLastFrameTimeUs * 1000;
	}

	@Override
	public double[] _GetSeekableTimeRanges()
	{
		// The range is always 0 to the duration. The array is reused on every call, so a caller
		// must copy it before calling again.
		m_aGetSeekableTimeRangesResult[0] = 0.0;
		m_aGetSeekableTimeRangesResult[1] = m_DurationMs * 0.001;
		return m_aGetSeekableTimeRangesResult;
	}

	@Override
	public double[] _GetBufferedTimeRanges()
	{
		m_aGetBufferedTimeRangesResult[0] = 0.0;
		// Only the buffered end is reported, as one range from 0.
		m_aGetBufferedTimeRangesResult[1] = m_lBufferedPositionMs * 0.001;
		return m_aGetBufferedTimeRangesResult;
	}

	@Override
	public String _GetCurrentTextCue()
	{
		return m_CurrentCueText;
	}

	//================================================================================================================
	// Playback control (run from the command queue on the main thread)
	//================================================================================================================

	@Override
	public void _play()
	{
		if ( m_ExoPlayer == null )
		{
			return;
		}
		// An idle player, after _stop or an error, must be prepared again before play has any
		// effect.
		if ( m_ExoPlayer.getPlaybackState() == Player.STATE_IDLE )
		{
			m_ExoPlayer.prepare();
		}
		else if ( m_ExoPlayer.getPlaybackState() == Player.STATE_ENDED )
		{
			// At the end, play starts again from position 0.
			m_ExoPlayer.seekTo( 0 );
		}
		m_ExoPlayer.play();
		// Set at once rather than waiting for onIsPlayingChanged, so IsPlaying is true even while
		// buffering.
		m_VideoState = VideoState_Playing;
	}

	@Override
	public void _pause()
	{
		if ( m_ExoPlayer != null )
		{
			m_ExoPlayer.pause();
			m_VideoState = VideoState_Paused;
		}
	}

	@Override
	public void _stop()
	{
		if ( m_ExoPlayer != null )
		{
			// Stop leaves the player idle but keeps the media, so the next _play prepares it
			// again.
			m_ExoPlayer.pause();
			m_ExoPlayer.stop();
			m_VideoState = VideoState_Stopped;
		}
	}

	@Override
	public void _seek( long CurrentTime_Millisec )
	{
		SeekTo( CurrentTime_Millisec, SeekParameters.EXACT );
	}

	@Override
	public void _seekFast( long CurrentTime_Millisec )
	{
		// CLOSEST_SYNC lands on the nearest sync frame, which is faster but may not hit the exact
		// time.
		SeekTo( CurrentTime_Millisec, SeekParameters.CLOSEST_SYNC );
	}

	// The tolerances are in microseconds; Long.MAX_VALUE is unlimited
	@Override
	public void _seekWithTolerances( long CurrentTime_Millisec, long BeforeTolerance_Microsec, long AfterTolerance_Microsec )
	{
		// The seek may land anywhere from target minus the before tolerance to target plus the
		// after tolerance. For example, 500000 and 0 let it land up to 0.5 s early.
		SeekTo( CurrentTime_Millisec, new SeekParameters( BeforeTolerance_Microsec, AfterTolerance_Microsec ) );
	}

	private void SeekTo( long timeMs, SeekParameters seekParameters )
	{
		if ( m_ExoPlayer == null )
		{
			return;
		}
		// The parameters stay set on the player until the next SeekTo changes them.
		m_ExoPlayer.setSeekParameters( seekParameters );
		// Cleared again by onPlaybackStateChanged at READY or ENDED.
		m_bIsSeeking = true;
		m_ExoPlayer.seekTo( timeMs );
		// Reported at once, so GetCurrentTimeS shows the target before PlayerRenderUpdate next
		// reads the player.
		m_lPositionMs = timeMs;
		if ( m_VideoState == VideoState_Finished )
		{
			// After a seek back from the end, the state follows the play flag, since a paused
			// player gets no onIsPlayingChanged to correct it.
			m_VideoState = m_ExoPlayer.getPlayWhenReady() ? VideoState_Playing : VideoState_Paused;
		}
	}

	@Override
	public void _setPlaybackRate( float rate )
	{
		if ( m_ExoPlayer == null )
		{
			return;
		}
		if ( rate == 0.0f )
		{
			// A rate of 0 pauses; the next non-zero rate resumes
			if ( IsPlaying() )
			{
				_pause();
				// Records that this pause came from the rate, so only a later non-zero rate
				// resumes playback; a rate of 0 while already paused changes nothing.
				m_bPlaybackRateSetPaused = true;
			}
			return;
		}
		m_ExoPlayer.setPlaybackSpeed( rate );
		m_fPlaybackRate = rate;
		if ( m_bPlaybackRateSetPaused )
		{
			m_bPlaybackRateSetPaused = false;
			_play();
		}
	}

	@Override
	public void SetLooping( boolean looping )
	{
		m_bLooping = looping;
		// Only the latest looping command is kept in the queue; the player takes m_bLooping when
		// that command is handled.
		RemoveDuplicateCommand( VideoCommand_SetLooping );
		AddVideoCommandInt( VideoCommand_SetLooping, 0 );
	}

	@Override
	public void UpdateLooping()
	{
		if ( m_ExoPlayer != null )
		{
			// REPEAT_MODE_ONE repeats the current item, and with one item per open that is the
			// whole media.
			m_ExoPlayer.setRepeatMode( m_bLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF );
		}
	}

	@Override
	public void UpdateAudioVolumes()
	{
		// The pan is stored even without a player, so AudioCapture uses it once audio flows.
		m_AudioCapture.SetPan( m_AudioPan );
		if ( m_ExoPlayer != null )
		{
			// Mute sets the player volume to 0 but keeps m_AudioVolume for when mute is turned
			// off.
			m_ExoPlayer.setVolume( m_AudioMuted ? 0.0f : m_AudioVolume );
		}
	}

	@Override
	public void SetPlayerSurface( Surface surface )
	{
		// May come from the engine's thread: the player takes it on the main thread
		m_Surface = surface;
		// The posted code reads m_Surface when it runs, so after several quick calls the last
		// surface is the one applied.
		m_Handler.post( () ->
		{
			if ( m_ExoPlayer != null )
			{
				m_ExoPlayer.setVideoSurface( m_Surface );
			}
		} );
	}

	//================================================================================================================
	// Tracks and variants
	//================================================================================================================

	@Override
	public void InternalUpdateVideoTrackInfoNew( final int index )
	{
		// Only the group's first format describes the track, so for a group of several variants
		// the first variant's bitrate and size are reported.
		Format format = m_lVideoGroups.get( index ).getTrackFormat( 0 );
		m_aVideoTrackInfo[index] = TrackInfo( format, format.bitrate, format.width, format.height, format.frameRate );
	}

	@Override
	public void InternalUpdateAudioTrackInfoNew( final int index )
	{
		Format format = m_lAudioGroups.get( index ).getTrackFormat( 0 );
		m_aAudioTrackInfo[index] = TrackInfo( format, format.bitrate, format.channelCount, format.sampleRate );
	}

	@Override
	public void InternalUpdateTextTrackInfoNew( final int index )
	{
		m_aTextTrackInfo[index] = TrackInfo( m_lTextGroups.get( index ).getTrackFormat( 0 ) );
	}

	// Part 1: name and language as UTF-16LE; part 2: the numbers given
	private static Player_Base$TrackInfoForReturn TrackInfo( Format format, double... numbers )
	{
		// Two byte arrays in part 1, and one slot in part 2 for each number passed.
		Player_Base$TrackInfoForReturn info = new Player_Base$TrackInfoForReturn( 2, numbers.length );
		// A missing label or language becomes an empty byte array.
		info.m_aPart1[0] = ( ( format.label != null ) ? format.label : "" ).getBytes( StandardCharsets.UTF_16LE );
		info.m_aPart1[1] = ( ( format.language != null ) ? format.language : "" ).getBytes( StandardCharsets.UTF_16LE );
		System.arraycopy( numbers, 0, info.m_aPart2, 0, numbers.length );
		return info;
	}

	@Override
	public boolean _SetVideoTrack( int index )
	{
		return SelectTrack( m_lVideoGroups, C.TRACK_TYPE_VIDEO, index, null );
	}

	@Override
	public boolean _SetAudioTrack( int index )
	{
		return SelectTrack( m_lAudioGroups, C.TRACK_TYPE_AUDIO, index, null );
	}

	// -1 turns text off
	@Override
	public boolean _SetTextTrack( int index )
	{
		// Turning text off disables the whole type. Selecting a text track later enables it again
		// through SelectTrack.
		return ( index == -1 && m_ExoPlayer != null ) ? ApplyTrackParameters( m_ExoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled( C.TRACK_TYPE_TEXT, true ) )
													  : SelectTrack( m_lTextGroups, C.TRACK_TYPE_TEXT, index, null );
	}

	// -1 returns the current video track to adaptive playback
	@Override
	public void _SetVideoVariant( int index )
	{
		// With no current track (-1), the first video group is used.
		int track = Math.max( 0, m_iCurrentVideoTrackIndex );
		// For example, index 2 selects only variant 2 of the current group and so fixes its
		// quality; -1 selects all of its tracks, letting adaptive switching resume.
		SelectTrack( m_lVideoGroups, C.TRACK_TYPE_VIDEO, track, ( index == -1 ) ? null : index );
	}

	/**
	 * Selects the group at that index: the one given track of it, or all of its tracks. An index out
	 * of range returns false and changes nothing.
	 */
	private boolean SelectTrack( List< Tracks.Group > groups, int trackType, int index, Integer trackIndex )
	{
		if ( m_ExoPlayer == null || index < 0 || index >= groups.size() )
		{
			return false;
		}
		Tracks.Group group = groups.get( index );
		List< Integer > trackIndices = new ArrayList<>();
		for ( int i = 0; i < group.length; ++i )
		{
			// The comparison unboxes trackIndex, so only the matching index is kept; an index
			// outside the group leaves the list empty.
			if ( trackIndex == null || trackIndex == i )
			{
				trackIndices.add( i );
			}
		}
		if ( trackIndices.isEmpty() )
		{
			return false;
		}
		// The override replaces any earlier override for this type, and the type is enabled again
		// in case it was disabled.
		return ApplyTrackParameters( m_ExoPlayer.getTrackSelectionParameters().buildUpon()
			.setTrackTypeDisabled( trackType, false )
			.setOverrideForType( new TrackSelectionOverride( group.getMediaTrackGroup(), trackIndices ) ) );
	}

	private boolean ApplyTrackParameters( TrackSelectionParameters.Builder builder )
	{
		// Takes effect at once; the onTracksChanged that follows updates the current track
		// indexes.
		m_ExoPlayer.setTrackSelectionParameters( builder.build() );
		return true;
	}

	@Override
	public boolean SetPreferredVideoResolutionAndBitrate( int width, int height, int bitrate )
	{
		m_iPreferredVideoWidth = width;
		m_iPreferredVideoHeight = height;
		m_iPreferredVideoBitrate = bitrate;
		// Kept for the next open and for later cache downloads.
		m_TrackSelectorParameters = m_TrackSelectorParameters.buildUpon()
			.setMaxVideoSize( Limit( width ), Limit( height ) )
			.setMaxVideoBitrate( Limit( bitrate ) )
			.build();
		// Called from the engine's thread: a playing player takes the limits on the main thread
		m_Handler.post( () ->
		{
			if ( m_ExoPlayer != null )
			{
				// Changes only the size and bitrate limits of the running player, so overrides set
				// by SelectTrack stay in place.
				ApplyTrackParameters( m_ExoPlayer.getTrackSelectionParameters().buildUpon()
					.setMaxVideoSize( Limit( width ), Limit( height ) )
					.setMaxVideoBitrate( Limit( bitrate ) ) );
			}
		} );
		return true;
	}

	//================================================================================================================
	// Audio: capture and spatial audio
	//================================================================================================================

	@Override
	public float[] GrabAudio( int frameCount, int channelCount )
	{
		// Room for frameCount frames of channelCount samples each.
		float[] samples = new float[frameCount * channelCount];
		int polled = Manager.AudioCaptureBuffer_Poll( samples, channelCount );
		// A short poll gives a shorter array. For example, 1024 frames of 2 channels asks for 2048
		// floats, and a poll of 1500 returns 1500 of them; a negative poll result returns an empty
		// array.
		return ( polled < samples.length ) ? Arrays.copyOf( samples, Math.max( 0, polled ) ) : samples;
	}

	@Override
	public int GetAudioBufferedSampleCount()
	{
		// Returns 0 when capture is off, since no buffer is fed then.
		return m_AudioCapture.m_bCapture ? Manager.AudioCaptureBuffer_GetSpaceUsed( m_iPlayerIndex ) : 0;
	}

	@Override
	public void SetHeadRotation( float x, float y, float z, float w )
	{
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.setListenerRotation( x, y, z, w );
		}
	}

	@Override
	public void SetFocusRotation( float x, float y, float z, float w )
	{
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.setFocusOrientation( x, y, z, w );
		}
	}

	@Override
	public void SetFocusProps( float offFocusLevel, float focusWidth )
	{
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.setFocusProperties( offFocusLevel, focusWidth );
		}
	}

	@Override
	public void SetPositionTrackingEnabled( boolean value )
	{
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.enablePositionalTracking( value );
		}
	}

	@Override
	public void SetFocusEnabled( boolean value )
	{
		if ( m_Audio360Engine != null )
		{
			m_Audio360Engine.enableFocus( value );
		}
	}

	/**
	 * The renderers that the open's settings ask for. The audio goes through the capture tap, and for
	 * audio system 3 through the spatial engine too.
	 */
	private static final class RenderersFactory_Custom extends DefaultRenderersFactory
	{
		private final Player_ExoPlayer m_Player;
		private final int m_iAudio360ChannelIndex;
		private final int m_iAudio360LatencyMS;

		RenderersFactory_Custom( Context context, Player_ExoPlayer player, int audio360ChannelIndex, int audio360LatencyMS )
		{
			super( context );
			m_Player = player;
			m_iAudio360ChannelIndex = audio360ChannelIndex;
			m_iAudio360LatencyMS = audio360LatencyMS;
		}

		@Override
		protected AudioSink buildAudioSink( Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams )
		{
			// The capture tap runs before the sink, so panning and capture both see the decoded
			// PCM.
			AudioSink sink = new DefaultAudioSink.Builder( context )
				.setAudioProcessors( new AudioProcessor[] { m_Player.m_AudioCapture } )
				.setEnableFloatOutput( enableFloatOutput )
				.setEnableAudioTrackPlaybackParams( enableAudioTrackPlaybackParams )
				.build();
			AudioEngine engine = m_Player.m_Audio360Engine;
			// The default sink is wrapped only when the spatial engine exists. The channel index
			// and latency come from the open's audio channel and latency arguments.
			return ( engine != null ) ? engine.createAudioSink( sink, m_iAudio360ChannelIndex, m_iAudio360LatencyMS ) : sink;
		}
	}

	/**
	 * Applies the pan to 16-bit PCM and, for audio systems 1 and 2, offers the decoded PCM as
	 * interleaved floats to the capture buffer; with audio system 1 the output is silent.
	 */
	private static final class AudioCapture extends BaseAudioProcessor
	{
		/**
		 * Volatile because Configure and SetPan run on the main thread while audio processing
		 * reads these fields on the playback thread.
		 */
		private volatile int m_iPlayerIndex;
		private volatile boolean m_bCapture;
		private volatile boolean m_bSilent;
		private volatile float m_fPan;

		void Configure( int playerIndex, boolean capture, boolean silent )
		{
			m_iPlayerIndex = playerIndex;
			m_bCapture = capture;
			m_bSilent = silent;
		}

		void SetPan( float pan )
		{
			m_fPan = pan;
		}

		@Override
		protected AudioFormat onConfigure( AudioFormat inputAudioFormat ) throws UnhandledAudioFormatException
		{
			// Only 16-bit PCM is handled. NOT_SET makes the processor inactive, so any other
			// encoding passes through untouched, neither panned nor captured.
			if ( inputAudioFormat.encoding != C.ENCODING_PCM_16BIT )
			{
				return AudioFormat.NOT_SET;
			}
			if ( m_bCapture )
			{
				// Sizes the capture buffer for this channel count each time a format is
				// configured.
				Manager.AudioCaptureBuffer_Initialise( m_iPlayerIndex, inputAudioFormat.channelCount );
			}
			return inputAudioFormat;
		}

		@Override
		public void queueInput( ByteBuffer inputBuffer )
		{
			int channels = inputAudioFormat.channelCount;
			// Two bytes per sample. sampleCount counts samples over all channels, so stereo has
			// two samples per frame.
			int sampleCount = inputBuffer.remaining() / 2;
			ByteBuffer output = replaceOutputBuffer( sampleCount * 2 );
			float[] samples = new float[sampleCount];
			float pan = m_fPan;
			for ( int i = 0; i < sampleCount; ++i )
			{
				// Reads little-endian samples from the buffer's position and advances it, so the
				// input ends fully consumed.
				short sample = inputBuffer.order( ByteOrder.LITTLE_ENDIAN ).getShort();
				// Scales to the range -1 up to just below 1: -32768 gives -1.0, and 16384 gives
				// 0.5.
				samples[i] = sample / 32768.0f;
				// Pan to the right lowers the left channel, pan to the left the right one
				float gain = ( channels != 2 ) ? 1.0f : ( i % 2 == 0 ) ? Math.min( 1.0f, 1.0f - pan ) : Math.min( 1.0f, 1.0f + pan );
				// In interleaved stereo, even indexes are left samples. Pan 0.5 leaves the right
				// channel as it is and halves the left, so a left sample of 1000 becomes 500; the
				// captured floats are not panned.
				output.putShort( m_bSilent ? 0 : (short) ( sample * gain ) );
			}
			// Flips the buffer so the written samples are ready to be read.
			output.flip();
			if ( m_bCapture && sampleCount > 0 )
			{
				// Captured only when the buffer held samples; the floats keep the input's channel
				// interleaving.
				Manager.AudioCaptureBuffer_OfferBytes( m_iPlayerIndex, samples, channels );
			}
		}
	}

	/**
	 * Reads a local file from the given byte on, so that the media starts there.
	 */
	private static final class OffsetDataSource implements DataSource
	{
		private final DataSource m_Source;
		private final long m_lOffset;

		OffsetDataSource( DataSource source, long offset )
		{
			m_Source = source;
			m_lOffset = offset;
		}

		@Override public void addTransferListener( TransferListener transferListener ) { m_Source.addTransferListener( transferListener ); }
		/**
		 * Shifts every open by the offset, so position 0 of the media is byte m_lOffset of the
		 * file; the requested length is passed through unchanged.
		 */
		@Override public long open( DataSpec dataSpec ) throws IOException { return m_Source.open( dataSpec.buildUpon().setPosition( dataSpec.position + m_lOffset ).build() ); }
		@Override public int read( byte[] buffer, int offset, int length ) throws IOException { return m_Source.read( buffer, offset, length ); }
		@Override public Uri getUri() { return m_Source.getUri(); }
		@Override public void close() throws IOException { m_Source.close(); }
	}

	/**
	 * With a decryption key from the engine, every EXT-X-KEY URI of the playlists is replaced by a
	 * data: URI that carries the key, so the key server is never asked.
	 */
	private static final class PlaylistParserFactory_KeyOverride implements HlsPlaylistParserFactory
	{
		private final DefaultHlsPlaylistParserFactory m_Default = new DefaultHlsPlaylistParserFactory();
		private final String m_KeyUri;

		PlaylistParserFactory_KeyOverride( String base64Key )
		{
			// Whitespace is removed so that a key given with line breaks still forms one data:
			// URI.
			m_KeyUri = "data:application/octet-stream;base64," + base64Key.replaceAll( "\\s", "" );
		}

		@Override
		public ParsingLoadable.Parser< HlsPlaylist > createPlaylistParser()
		{
			return WithKey( m_Default.createPlaylistParser() );
		}

		@Override
		public ParsingLoadable.Parser< HlsPlaylist > createPlaylistParser( HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousMediaPlaylist )
		{
			return WithKey( m_Default.createPlaylistParser( multivariantPlaylist, previousMediaPlaylist ) );
		}

		private ParsingLoadable.Parser< HlsPlaylist > WithKey( ParsingLoadable.Parser< HlsPlaylist > parser )
		{
			return ( uri, inputStream ) ->
			{
				// The whole playlist is read into memory as UTF-8 before it is changed.
				String playlist = new String( Util.toByteArray( inputStream ), StandardCharsets.UTF_8 );
				// On every EXT-X-KEY line, group 1 keeps the text up to the opening quote and the
				// old URI value is replaced, while the closing quote stays where it was.
				playlist = playlist.replaceAll( "(#EXT-X-KEY:.*URI=\")[^\"]*", "$1" + m_KeyUri );
				// The default parser then sees an ordinary playlist whose key URIs are data: URIs.
				return parser.parse( uri, new ByteArrayInputStream( playlist.getBytes( StandardCharsets.UTF_8 ) ) );
			};
		}
	}

	//================================================================================================================
	// Media cache
	//================================================================================================================

	@Override
	public boolean IsMediaCachingSupported()
	{
		return true;
	}

	private static synchronized SimpleCache GetCache( Context context )
	{
		// Synchronized, so concurrent first calls build only one cache; the database provider is
		// made here and also used by the download manager.
		if ( s_Cache == null )
		{
			s_DatabaseProvider = new StandaloneDatabaseProvider( context );
			// NoOpCacheEvictor never evicts, so cached media stays until its download is removed.
			s_Cache = new SimpleCache( new File( context.getFilesDir(), "AVProVideoCache" ), new NoOpCacheEvictor(), s_DatabaseProvider );
		}
		return s_Cache;
	}

	private static synchronized void CreateDownloadManager( Context context )
	{
		if ( s_DownloadManager == null )
		{
			SimpleCache cache = GetCache( context );
			s_DownloadHttpFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects( true );
			// Two threads run the downloads, and their HTTP requests use the shared factory whose
			// headers AddMediaToCache sets.
			s_DownloadManager = new DownloadManager( context, s_DatabaseProvider, cache, new DefaultDataSource.Factory( context, s_DownloadHttpFactory ), Executors.newFixedThreadPool( 2 ) );
			// A new manager starts paused
			s_DownloadManager.resumeDownloads();
		}
	}

	/**
	 * Called by Manager with the URL, the header text, the preferred minimum duration and the two
	 * segment bounds.
	 */
	@Override
	public void AddMediaToCache( String url, String header, double preferredMinimumDuration, int maxBoundaryOffsetSeconds, int maxTimeSegments )
	{
		// Created on the first call, so until then GetCachedMediaStatus finds no manager and the
		// pause and resume calls do nothing.
		CreateDownloadManager( m_Context );
		Map< String, String > headers = GetStringAsMap( header, m_KeyServerAuthToken );
		if ( headers != null )
		{
			s_DownloadHttpFactory.setDefaultRequestProperties( headers );
		}
		Uri uri = Uri.parse( url );
		// Clears an earlier failure so the new attempt reports its own result.
		s_FailedPreparations.remove( uri.getPath() );
		// The download id is the URL's path, so URLs that differ only in host or query share one
		// download.
		DownloadHelper helper = DownloadHelper.forMediaItem( MediaItem.fromUri( uri ), m_TrackSelectorParameters, new DefaultRenderersFactory( m_Context ), new DefaultDataSource.Factory( m_Context, s_DownloadHttpFactory ) );
		// The minimums are 0 and the maximums are the preferred values, where a preferred value of
		// 0 turns that limit off. CachePreparation wraps the callback so a failed preparation is
		// recorded under the id.
		helper.prepare( new CachePreparation( new Player_ExoPlayer$AddMediaToCacheCallback( this, uri, 0.0, 0, 0, m_iPreferredVideoBitrate, m_iPreferredVideoWidth, m_iPreferredVideoHeight, m_TrackSelectorParameters ), uri.getPath() ) );
	}

	@Override
	public void AddMediaToCache( String url, String header, double preferredMinimumDuration, int maxBoundaryOffsetSeconds, int maxTimeSegments, double bitRateSelection, int bytesPerSecond, int numberOfSecondsMinimumBuffer )
	{
		AddMediaToCache( url, header, preferredMinimumDuration, maxBoundaryOffsetSeconds, maxTimeSegments );
	}

	void LogDownloadHelper( DownloadHelper helper, String id )
	{
		AVPLog.Debug( "DownloadHelper for {0}: {1} period(s)", id, helper.getPeriodCount() );
		try
		{
			// getTracks throws IllegalStateException when the helper has no track info, which ends
			// the logging for progressive media.
			for ( int periodIndex = 0; periodIndex < helper.getPeriodCount(); ++periodIndex )
			{
				for ( Tracks.Group group : helper.getTracks( periodIndex ).getGroups() )
				{
					for ( int i = 0; i < group.length; ++i )
					{
						AVPLog.Debug( "period {0} type {1} track {2}: {3}", periodIndex, group.getType(), i, Format.toLogString( group.getTrackFormat( i ) ) );
					}
				}
			}
		}
		catch ( IllegalStateException e )
		{
			AVPLog.Debug( "DownloadHelper for {0}: no track info (progressive media)", id );
		}
	}

	/**
	 * Hands the helper's results on to Player_ExoPlayer$AddMediaToCacheCallback, and keeps the id
	 * when the media could not be prepared.
	 */
	private static final class CachePreparation implements DownloadHelper.Callback
	{
		private final DownloadHelper.Callback m_Callback;
		private final String m_Id;

		CachePreparation( DownloadHelper.Callback callback, String id )
		{
			m_Callback = callback;
			m_Id = id;
		}

		@Override
		public void onPrepared( DownloadHelper helper, boolean tracksInfoAvailable )
		{
			m_Callback.onPrepared( helper, tracksInfoAvailable );
		}

		@Override
		public void onPrepareError( DownloadHelper helper, IOException e )
		{
			// Recorded before the inner callback runs, so GetCachedMediaStatus reports the failure
			// even though no download record exists.
			s_FailedPreparations.add( m_Id );
			m_Callback.onPrepareError( helper, e );
		}
	}

	private static String DownloadId( String url )
	{
		// Only the path is kept: a URL whose path is /v/a.m3u8 gives "/v/a.m3u8" whatever its host
		// or query.
		return Uri.parse( url ).getPath();
	}

	@Override
	public void RemoveMediaFromCache( String url )
	{
		s_FailedPreparations.remove( DownloadId( url ) );
		if ( s_DownloadManager != null )
		{
			// Removing the download also removes its data from the cache.
			s_DownloadManager.removeDownload( DownloadId( url ) );
		}
	}

	@Override
	public void CancelDownloadOfMediaToCache( String url )
	{
		RemoveMediaFromCache( url );
	}

	@Override
	public void PauseDownloadOfMediaToCache( String url )
	{
		if ( s_DownloadManager != null )
		{
			// Any reason other than STOP_REASON_NONE stops the download and leaves it in
			// STATE_STOPPED, which GetCachedMediaStatus reports as CachedMediaStatus_Paused.
			s_DownloadManager.setStopReason( DownloadId( url ), 1 );
		}
	}

	@Override
	public void ResumeDownloadOfMediaToCache( String url )
	{
		if ( s_DownloadManager != null )
		{
			// Clearing the reason lets the manager continue the download.
			s_DownloadManager.setStopReason( DownloadId( url ), Download.STOP_REASON_NONE );
		}
	}

	/**
	 * Slot 0 is the status (CachedMediaStatus_*), slot 1 the fraction downloaded, 0 to 1.
	 */
	@Override
	public double[] GetCachedMediaStatus( String url )
	{
		Download download = null;
		try
		{
			// Reading the download index can throw; the error is logged and treated as if no
			// download existed.
			download = ( s_DownloadManager != null ) ? s_DownloadManager.getDownloadIndex().getDownload( DownloadId( url ) ) : null;
		}
		catch ( IOException e )
		{
			AVPLog.Error( "GetCachedMediaStatus: {0}", e.toString() );
		}
		// Without a download record, the status is NotCached, or Failed when preparation failed
		// for this id.
		int status = s_FailedPreparations.contains( DownloadId( url ) ) ? CachedMediaStatus_Failed : CachedMediaStatus_NotCached;
		double fraction = 0.0;
		if ( download != null )
		{
			switch ( download.state )
			{
				case Download.STATE_QUEUED:
				case Download.STATE_DOWNLOADING:
				case Download.STATE_RESTARTING: status = CachedMediaStatus_Caching; break;
				case Download.STATE_COMPLETED: status = CachedMediaStatus_Cached; break;
				case Download.STATE_STOPPED: status = CachedMediaStatus_Paused; break;
				case Download.STATE_FAILED: status = CachedMediaStatus_Failed; break;
				default: break;
			}
			// The percentage is negative (unset) when the total size is unknown, and taking the
			// max with 0 makes it 0. For example, 42.5 percent gives 0.425.
			fraction = ( download.state == Download.STATE_COMPLETED ) ? 1.0 : Math.max( 0.0f, download.getPercentDownloaded() ) * 0.01;
		}
		m_aCachedStatusReturn[0] = status;
		m_aCachedStatusReturn[1] = fraction;
		// The same array is returned on every call, so a caller must read it before calling again.
		return m_aCachedStatusReturn;
	}
}
