/*
 * Drives one media player from a host engine through two command queues and a per-frame update.
 * Open and close requests go into a list guarded by its own monitor, and
 * UpdateOpenCloseCommandQueue runs them one at a time. Playback requests such as play, seek,
 * volume, track and variant go into a queue guarded by _mutex, which UpdateCommandQueue drains
 * only after the opened source has reported its size through SignalResolutionChange. Update
 * refreshes track info, applies due resolution changes, runs the open/close queue, snapshots time,
 * ranges and text cue, then drains the playback queue. UpdateStatus turns those snapshots into a
 * status bit set and a state array, while subclasses supply decoding, seeking and track switching
 * through the abstract methods.
 */
package com.zalsatec.AVPro.Video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Player_Base implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * UpdateStatus ORs these bits into one int. Values 1 to 512 describe playback state, 0x10000
     * to 0x100000 mark one-shot change events, and 0x1000000 to 0x10000000 say what the source
     * contains. Status_Failed is the sign bit, so the int, and the double it is stored as, is
     * negative whenever an error is pending.
     */
    protected static final int Status_Unknown = 0;
    protected static final int Status_ReadyToPlay = 1;
    protected static final int Status_Playing = 2;
    protected static final int Status_Paused = 4;
    protected static final int Status_Finished = 8;
    protected static final int Status_Seeking = 16;
    protected static final int Status_Buffering = 32;
    protected static final int Status_Stalled = 64;
    protected static final int Status_ExternalPlaybackActive = 128;
    protected static final int Status_Cached = 256;
    protected static final int Status_FinishedSeeking = 512;
    protected static final int Status_UpdatedAssetInfo = 0x10000;
    protected static final int Status_UpdatedTexture = 0x20000;
    protected static final int Status_UpdatedBufferedTimeRanges = 0x40000;
    protected static final int Status_UpdatedSeekableTimeRanges = 0x80000;
    protected static final int Status_UpdatedText = 0x100000;
    protected static final int Status_HasVideo = 0x1000000;
    protected static final int Status_HasAudio = 0x2000000;
    protected static final int Status_HasText = 0x4000000;
    protected static final int Status_HasMetadata = 0x8000000;
    protected static final int Status_HasVariants = 0x10000000;
    protected static final int Status_Failed = 0x80000000;
        
    /**
     * The open/close codes are the values m_iCurrentOpenCloseCommand holds while a command runs,
     * with -1 meaning none. The playback codes are matched one by one in UpdateCommandQueue
     * against VideoCommand._command.
     */
    protected static int Command_Open = 0;
    protected static int Command_Close = 1;    
    protected static int VideoCommand_Play = 0;
    protected static int VideoCommand_Pause = 1;
    protected static int VideoCommand_Stop = 2;
    protected static int VideoCommand_Seek = 3;
    protected static int VideoCommand_AudioVolumes = 4;
    protected static int VideoCommand_SetLooping = 5;
    protected static int VideoCommand_SeekFast = 6;
    protected static int VideoCommand_PlaybackRate = 7;
    protected static int VideoCommand_SeekWithTolerances = 8;
    protected static int VideoCommand_SetVideoTrack = 9;
    protected static int VideoCommand_SetAudioTrack = 10;
    protected static int VideoCommand_SetTextTrack = 11;
    protected static int VideoCommand_SetVideoVariant = 12;
    
    /**
     * Within this class m_VideoState is only ever set to Unknown or Opening. _CloseVideo skips all
     * its work while the state is Unknown.
     */
    protected static final int VideoState_Unknown = -1;
    protected static final int VideoState_Idle = 0;
    protected static final int VideoState_Opening = 1;
    protected static final int VideoState_Preparing = 2;
	protected static final int VideoState_Prepared = 3;
    protected static final int VideoState_Buffering = 4;
    protected static final int VideoState_Playing = 5;
    protected static final int VideoState_Stopped = 6;
    protected static final int VideoState_Paused = 7;
    protected static final int VideoState_Finished = 8;

	protected static final int Format_Unknown = 0;
	protected static final int Format_HLS = 1;
	protected static final int Format_Dash = 2;
	protected static final int Format_SS = 3;

    /**
     * Any value other than ErrorCode_None in m_iLastError makes UpdateStatus set Status_Failed.
     * _CloseVideo also resets it to None.
     */
    protected static final int ErrorCode_None = 0;
    protected static final int ErrorCode_LoadFailed = 100;
    protected static final int ErrorCode_DecodeFailed = 200;

    // Internal 
	protected boolean m_bUltraBuild;
    protected Context m_Context;
    protected int m_iPlayerIndex;
    /**
     * GetAndSetUpdateScheduled sets this flag and SetUpdateScheduled writes it directly.
     * _CloseVideo and _OpenVideoFromFile both reset it to false.
     */
    private AtomicBoolean m_bUpdateScheduled = new AtomicBoolean(false);
	protected boolean m_bShowPosterFrame;
    /**
     * Ten-slot array rewritten by UpdateStatus and returned by reference from
     * GetCurrentStateValues. Its slots are: status bits, current time, rebased absolute timestamp,
     * current video, audio and text track indexes, two slots always set to 2, buffered audio
     * sample count, and current variant index.
     */
    protected double[] m_aCurrentStateValues = new double[10];

    protected final int Audio_System = 0;
    protected final int Audio_Unity = 1;
    protected final int Audio_SystemWithCapture = 2;
    protected final int Audio_FacebookAudio360 = 3;
    protected int m_iAudioSubsystem = Audio_System;

    // Override variables from Unity
    protected int m_iSetting_AudioSubsystem = Audio_System;
    /**
     * Together with m_iSetting_AudioSubsystem above and m_iFileOffset below, these settings are
     * copied into each open command when OpenVideoFromFile queues it. Changing them after queuing
     * does not affect that open.
     */
    protected int m_iSetting_Audio360ChannelIndex = 0;
    protected int m_iSetting_Audio360LatencyMS = 0;
    protected int m_iSetting_ForcedFileFormat = Format_Unknown;
    protected boolean m_bSetting_PreferSoftwareDecoder = false;
    protected boolean m_bSetting_ForceRtpTCP = false;
    protected boolean m_bSetting_ForceEnableMediaCodecAsynchronousQueueing = false;
    protected int m_iFileOffset = 0;

    /**
     * State for UpdateAndGetIsStalled_Simple. m_bIsStalled is the latched stall, and
     * m_bWasBuffering_Stalled is the buffering value seen on the previous call, used to spot the
     * call on which buffering starts.
     */
    private boolean m_bIsStalled = false;
    private boolean m_bWasBuffering_Stalled = false;
    
    /**
     * Pending open/close requests, always accessed while synchronized on the list itself. A new
     * item is only taken while m_iCurrentOpenCloseCommand is negative; the marker then holds the
     * running command's code until it is reset to -1.
     */
    protected LinkedList< OpenCloseCommand > m_OpenCloseCommandQueue = new LinkedList< OpenCloseCommand >();
    protected AtomicInteger m_iCurrentOpenCloseCommand = new AtomicInteger(-1);

    // Video Width and Height
    // When the resolution is changing, we keep the old width/height values
    // until the new resolution is fully prepared and will signal this to Unity
    protected int m_Width;
    protected int m_Height;
    protected int m_Rotation;
    protected String m_CodecString = "";
    /**
     * A change staged by SignalResolutionChange waits in these m_iNew* fields and
     * m_NewCodecString. UpdateForResolutionChange copies them into the current fields once its
     * frame countdown runs out.
     */
    private boolean m_bWantResolutionChange = false;
    private int m_iWantResolutionChangeInFrames = 0;
    private int m_iNewWidth;
    private int m_iNewHeight;   
    private int m_iNewRotation;
    private String m_NewCodecString = "";
    /**
     * m_newResolution holds the last applied size packed as width | height << 16 and is not
     * cleared on close. m_resolutionChanged is raised when a change is applied and consumed by
     * ResolutionHasChanged.
     */
    private AtomicBoolean m_resolutionChanged = new AtomicBoolean(false);
    private AtomicInteger m_newResolution = new AtomicInteger(0);
    /**
     * Kept in milliseconds. GetDurationS converts it to seconds and reports positive infinity
     * instead when m_bIsLive is set.
     */
    protected long m_DurationMs; /*!< Duration of the video */
    protected boolean m_bLooping;
    protected float m_fPlaybackRate;
    protected boolean m_bPlaybackRateSetPaused;

	protected int m_FrameCount;
    protected boolean m_bIsStream;
    protected boolean m_bIsLive;
    protected boolean m_bIsBuffering;
    protected boolean m_bIsSeeking;
    protected boolean m_bFinishedSeeking;

    protected float m_AudioVolume;
    protected float m_AudioPan;
    protected boolean m_AudioMuted;

    protected float m_fBufferingProgressPercent;

    /**
     * Counts frames signalled by onFrameAvailable that Render has not yet taken; Render swaps it
     * back to zero. Render also refreshes m_TextureTimeStamp, but only on calls that took at least
     * one frame.
     */
    protected AtomicInteger		m_iNumberFramesAvailable;
    protected long				m_TextureTimeStamp;
    
    
    // Commands
    protected Queue< VideoCommand > m_CommandQueue;
    protected int m_VideoState;
    protected AtomicBoolean m_bVideo_RenderSurfaceCreated;
    /**
     * Gates UpdateCommandQueue. It is false from construction and after _CloseVideo, and becomes
     * true when SignalResolutionChange sees no change or UpdateForResolutionChange applies one.
     */
    protected AtomicBoolean m_bVideo_AcceptCommands;
    protected AtomicBoolean m_bVideo_FormatSet;
    protected AtomicBoolean m_bVideo_ReadyStateSet;

    // Track indexes
    /*! Current chosen video/audio/text track by user */
    protected int m_iCurrentAudioTrackIndex;
    protected int m_iCurrentVideoTrackIndex;
    protected int m_iCurrentTextTrackIndex;
    /**
     * -1 means no variant is selected. UpdateStatus reports the value in state slot 9.
     */
    protected int m_iCurrentVideoVariantIndex;
    /*! Number of audio channels reported for current audio track */
    protected int m_iCurrentAudioTrack_NumChannels;

    /*! Default audio/video/text tracks */
    protected int m_iDefaultAudioTrackIndex;
    protected int m_iDefaultVideoTrackIndex;
    protected int m_iDefaultTextTrackIndex;

    /*! Source has video */
    protected boolean m_bSourceHasVideo;
    /*! Number of video tracks available */
    protected int m_iNumberVideoTracks;
    /*! Frame rate reported for current video track */
    protected float m_fSourceVideoFrameRate;    
    protected int m_iSourceVideoBitrate;
    protected int m_iSourceVideoStereoMode;
    protected String m_SourceVideoId = "";
    /**
     * Each track kind has two dirty flags. Update consumes the atomic _Internal flag with
     * getAndSet to refresh the per-track info arrays, then raises the plain flag. UpdateStatus
     * clears the plain flags when it reports Status_UpdatedAssetInfo.
     */
    protected boolean m_bVideoTracksDirty;
    protected AtomicBoolean m_bVideoTracksDirty_Internal = new AtomicBoolean(false);
	protected boolean m_bSourceHasAudio;
	/*! Number of audio tracks available */
	protected int m_iNumberAudioTracks;
    protected int m_iSourceAudioBitrate;
    protected String m_SourceAudioId = "";
    protected boolean m_bAudioTracksDirty;
    protected AtomicBoolean m_bAudioTracksDirty_Internal = new AtomicBoolean(false);
	/*! Number of text tracks available */
	protected int m_iNumberTextTracks;
    protected boolean m_bTextTracksDirty;
    protected AtomicBoolean m_bTextTracksDirty_Internal = new AtomicBoolean(false);
	/*! Source has text */
	protected boolean m_bSourceHasTimedText;
    protected boolean m_bSourceHasSubtitles;

    /**
     * Only stored here. The override key is held as Base64 text built by SetOverrideDecryptionKey,
     * and null means none.
     */
    protected String m_KeyServerAuthToken = null;
    protected String m_OverrideDecryptionKey = null;

    /*! The time of the last display rate update */
    protected long m_DisplayRate_LastSystemTimeMS;
    protected long m_DisplayRate_NumberFrames;
    protected float m_DisplayRate_FrameRate;


    // The last error code is kept until it is read by GetLastErrorCode
    protected int m_iLastError;

    /**
     * m_Extracting is raised by StartExtractFrame and cleared by WaitForExtract or
     * WaitForNewFrame. m_ExtractWaitTimeout counts 10 ms polls. m_FrameArrivalThreadID is the
     * thread that last ran onFrameAvailable, or -1 until then.
     */
    protected AtomicBoolean m_Extracting;
    protected int           m_ExtractWaitTimeout;
    protected long          m_FrameArrivalThreadID;

    /**
     * Guards m_CommandQueue in every Add method, in RemoveDuplicateCommand, in UpdateCommandQueue
     * and in _Deinitialise. Because it is reentrant, a handler run by UpdateCommandQueue can queue
     * a command on the same thread, and the still-running drain loop will pick it up.
     */
    protected final ReentrantLock _mutex = new ReentrantLock();

    /**
     * Range results come in pairs. UpdateStatus compares each Get array with its Cached array,
     * raises a change bit on any difference, and copies Get into Cached. The Cached arrays are
     * what GetSeekableTimeRanges and GetBufferedTimeRanges return.
     */
    protected double[] m_aCachedStatusReturn = new double[2];
    protected double[] m_aCachedSeekableTimeRangesResult = new double[2];
    protected double[] m_aGetSeekableTimeRangesResult = new double[2];
    protected double[] m_aCachedBufferedTimeRangesResult = new double[2];
    protected double[] m_aGetBufferedTimeRangesResult = new double[2];
    /**
     * Snapshots written by PlayerRenderUpdate on each update. UpdateStatus and GetCurrentTextCue
     * read these instead of querying the player.
     */
    private double m_dCurrentAbsoluteTimestamp = 0.0;
    private double m_dGetCurrentTimeS = 0.0;
    private int m_iGetAudioBufferedSampleCount = 0;
    private String m_currentTextCue = "";
    private String m_CachedTextCue = "";

	/**
	 * Per-track info, indexed by track number and empty rather than null at start. Update
	 * refreshes every entry through the InternalUpdate*TrackInfoNew methods when that kind's
	 * internal dirty flag was raised.
	 */
	protected Player_Base$TrackInfoForReturn[] m_aVideoTrackInfo = new Player_Base$TrackInfoForReturn[0];
	protected Player_Base$TrackInfoForReturn[] m_aAudioTrackInfo = new Player_Base$TrackInfoForReturn[0];
	protected Player_Base$TrackInfoForReturn[] m_aTextTrackInfo = new Player_Base$TrackInfoForReturn[0];

	/**
	 * One queued open or close. An open carries the path, header and every setting as they were
	 * when OpenVideoFromFile ran; a close uses only _command.
	 */
	private final class OpenCloseCommand
	{
		public OpenCloseCommand(int command)
		{
			_command = command;
		}

		public int _command;

		public String _FilePath;
        public long _FileOffset;
		public String _Header;
        public int    _ForcedFileFormat;
        public int    _AudioSubsystem;
		public int    _Audio360Channels;
        public int    _Audio360LatencyMS;
        public boolean _PreferSoftwareDecoder;
        public boolean _ForceRtpTCP;
        public boolean _ForceEnableMediaCodecAsynchronousQueueing;
	};

    /**
     * One queued playback request, where _command decides which payload field is read. Track and
     * variant indexes use _intValue, plain seeks use _longValue1 in milliseconds, tolerance seeks
     * use all three longs, and the playback rate uses _floatValue.
     */
    private final class VideoCommand
	{
        public int      _command;
		public float    _floatValue;
		public int      _intValue;
		public long     _longValue1;
        public long     _longValue2;
        public long     _longValue3;
    };

	/**
	 * Variant lists indexed by video track number. The current video track index picks the entry
	 * used by the variant getters and by GetAssetInfo.
	 */
	protected List< Player_Base$VideoTrackVariants > m_lVideoTrackVariantsInfo = new ArrayList<>();

    /**
     * Reused by every GetAssetInfo call, so an array a caller holds is overwritten by the next
     * call.
     */
    private double[] m_aAssetInfo = new double[9];

    /**
     * Runs once per host update. It refreshes track info for each kind whose internal flag was
     * raised, then calls PlayerRenderUpdate, then drains the playback queue. Because the drain
     * comes last, a resolution change applied in this same update already lets queued commands
     * through.
     */
    public void Update()
    {
		// getAndSet runs first, so the internal flag is consumed even when there are no video
		// tracks. In that case m_bVideoTracksDirty is not raised, unlike audio and text below,
		// which raise their public flag even with no tracks.
		if (m_bVideoTracksDirty_Internal.getAndSet(false) && m_aVideoTrackInfo != null && m_aVideoTrackInfo.length > 0)
		{
			for ( int index = 0; index < m_aVideoTrackInfo.length; ++index )
			{
				InternalUpdateVideoTrackInfoNew( index );
			}
			m_bVideoTracksDirty = true;
		}

		if ( m_bAudioTracksDirty_Internal.getAndSet( false ) )
		{
			if ( m_aAudioTrackInfo != null && m_aAudioTrackInfo.length > 0 )
			{
				for ( int index = 0; index < m_aAudioTrackInfo.length; ++index )
				{
					InternalUpdateAudioTrackInfoNew( index );
				}
			}
			m_bAudioTracksDirty = true;
		}

		if ( m_bTextTracksDirty_Internal.getAndSet( false ) )
		{
			if ( m_aTextTrackInfo != null && m_aTextTrackInfo.length > 0 )
			{
				for ( int index = 0; index < m_aTextTrackInfo.length; ++index )
				{
					InternalUpdateTextTrackInfoNew( index );
				}
			}
			m_bTextTracksDirty = true;
		}

        // Must come before UpdateCommandQueue, since it may apply the resolution change that sets
        // m_bVideo_AcceptCommands.
        PlayerRenderUpdate();

		// Update the command queue
        UpdateCommandQueue();
    }

    /**
     * Puts every field into the closed state: no track or variant selected (-1), zero size and
     * counts, rate 1, full volume, centred pan, and commands not accepted. The playback queue
     * created here lives until _Deinitialise sets it to null.
     */
    public Player_Base(int playerIndex, boolean ultraBuild)
    {
		m_bUltraBuild        = ultraBuild;
        m_iPlayerIndex       = playerIndex;
		m_bShowPosterFrame   = false;
        m_iAudioSubsystem    = Audio_System;
        m_Width              = 0;
        m_Height             = 0;
		m_CodecString        = "";
        m_bWantResolutionChange      = false;
        m_iWantResolutionChangeInFrames  = 0;       
        m_iNewWidth          = 0;
        m_iNewHeight         = 0;
		m_NewCodecString     = "";
        m_DurationMs         = 0;
        m_bLooping           = false;
        m_fPlaybackRate      = 1.0f;
		m_FrameCount         = 0;
        m_bIsStream          = false;
        m_bIsLive            = false;
        m_bIsBuffering       = false;
        m_bIsSeeking         = false;
        m_bFinishedSeeking   = false;
        m_AudioVolume        = 1.0f;
        m_AudioPan           = 0.0f;
        m_AudioMuted         = false;
        m_fBufferingProgressPercent = 0.0f;
        m_iNumberFramesAvailable = new AtomicInteger();
        m_iNumberFramesAvailable.set(0);
        m_TextureTimeStamp = 0;

        m_CommandQueue       = new LinkedList< VideoCommand >();
        // Starting in Unknown means a close before any open only releases a pending Close marker
        // and returns.
        m_VideoState         = VideoState_Unknown;
		AVPLog.Debug("Player_Base : m_VideoState = VideoState_Unknown");
        m_bVideo_RenderSurfaceCreated = new AtomicBoolean();
        m_bVideo_RenderSurfaceCreated.set(false);
        m_bVideo_AcceptCommands = new AtomicBoolean();
        m_bVideo_AcceptCommands.set(false);
        m_bVideo_FormatSet = new AtomicBoolean();
        m_bVideo_FormatSet.set(false);
        m_bVideo_ReadyStateSet = new AtomicBoolean();
        m_bVideo_ReadyStateSet.set(false);

        m_iCurrentAudioTrackIndex    = -1;
        m_iCurrentVideoTrackIndex    = -1;
        m_iCurrentTextTrackIndex     = -1;
        m_iCurrentVideoVariantIndex  = -1;
		AVPLog.Debug("Player_Base : m_iCurrentVideoVariantIndex = " + m_iCurrentVideoVariantIndex);
		m_iCurrentAudioTrack_NumChannels = 0;
        m_iDefaultAudioTrackIndex    = -1;
        m_iDefaultVideoTrackIndex    = -1;
        m_iDefaultTextTrackIndex     = -1;
		m_bSourceHasVideo            = false;
        m_iNumberVideoTracks         = 0;
        m_fSourceVideoFrameRate      = 0.0f;        
        m_iSourceVideoBitrate        = 0;
		m_iSourceVideoStereoMode     = -1;
        m_SourceVideoId              = "";
        m_bVideoTracksDirty          = false;
        m_bVideoTracksDirty_Internal.set( false );
		m_bSourceHasAudio            = false;
        m_iNumberAudioTracks         = 0;        
        m_iSourceAudioBitrate        = 0;
        m_SourceAudioId = "";
        m_bAudioTracksDirty          = false;
        m_bAudioTracksDirty_Internal.set( false );
        m_iNumberTextTracks          = 0;
        m_bTextTracksDirty			 = false;
        m_bTextTracksDirty_Internal.set( false );
		m_bSourceHasTimedText        = false;
        m_bSourceHasSubtitles        = false;
        m_DisplayRate_FrameRate      = 0.0f;
        m_DisplayRate_NumberFrames   = 0;
        // Starts the first display-rate window at construction time.
        m_DisplayRate_LastSystemTimeMS = System.nanoTime();        
        m_aCachedSeekableTimeRangesResult = new double[2];
        m_aGetSeekableTimeRangesResult = new double[2];
        m_aCachedBufferedTimeRangesResult = new double[2];
        m_aGetBufferedTimeRangesResult = new double[2];
        m_dCurrentAbsoluteTimestamp = 0.0;
        m_dGetCurrentTimeS = 0.0;
        m_iGetAudioBufferedSampleCount = 0;
        m_currentTextCue = "";
        m_bIsStalled = false;
        m_bWasBuffering_Stalled = false;
        m_iLastError = ErrorCode_None;
        m_Extracting = new AtomicBoolean( false );
        // 50 polls of 10 ms each, about half a second, for both WaitForExtract and
        // WaitForNewFrame.
        m_ExtractWaitTimeout = 50;

        m_FrameArrivalThreadID = -1;
    }

    /**
     * Closes the source, drops the playback queue under _mutex and sets it to null, then tears
     * down the subclass player. Once the queue is null, every Add method, RemoveDuplicateCommand
     * and UpdateCommandQueue do nothing. Deinitialise runs this on the UI thread.
     */
    final void _Deinitialise()
    {
		AVPLog.Debug("_Deinitialise() CALLED");

        _CloseVideo();
        
        _mutex.lock();

		if (m_CommandQueue != null)
		{
			m_CommandQueue.clear();
			m_CommandQueue = null;
		}

        _mutex.unlock();

        DeinitializeVideoPlayer();

		AVPLog.Debug("_Deinitialise() END");
    }

    /**
     * Starts at most one queued open or close per call, and only when no command is marked as
     * running. The marker is set before the command runs, so _CloseVideo can see it is serving a
     * queued Close and reset the marker when done. The whole run holds the list's monitor, so
     * CloseVideo, OpenVideoFromFile and UpdateStatus wait until it returns.
     */
    private void UpdateOpenCloseCommandQueue()
    {
        if (m_iCurrentOpenCloseCommand.get() < 0)
        {
            synchronized (m_OpenCloseCommandQueue)
            {
                OpenCloseCommand command = m_OpenCloseCommandQueue.pollFirst();
                if (command != null)
                {
                    m_iCurrentOpenCloseCommand.set(command._command);

                    int cmd = command._command;
                    if (cmd == Command_Close)
                    {                        
						AVPLog.Debug("OPEN CLOSE COMMAND: _CloseVideo");

                        _CloseVideo();
                    }
                    else if (cmd == Command_Open)
                    {
                        String output_string = "OPEN CLOSE COMMAND: _OpenVideoFromFile";
						AVPLog.Debug(output_string);

                        // A successful open leaves the marker at Command_Open. Later queued
                        // commands then wait until the marker is set back to a negative value.
                        boolean ret = _OpenVideoFromFile(
                            command._FilePath,
                            command._FileOffset,
                            command._Header,
                            command._ForcedFileFormat,
                            command._AudioSubsystem,
                            command._Audio360Channels,
                            command._Audio360LatencyMS,
                            command._PreferSoftwareDecoder,
                            command._ForceRtpTCP,
                            command._ForceEnableMediaCodecAsynchronousQueueing);

                        String final_output_string = "OPEN CLOSE COMMAND: _OpenVideoFromFile returned " + ret;
						AVPLog.Debug(final_output_string);

                        if (!ret)
                        {
                            // A failed open is dropped and marked idle, so whatever was queued
                            // after it runs on the next update.
                            m_iCurrentOpenCloseCommand.set(-1);
                        }
                    }
                }
            }
        }
    }

    // Returns whether an update was already scheduled, and schedules one if not
    public boolean GetAndSetUpdateScheduled()
    {
        if (!m_bUpdateScheduled.get())
        {
            m_bUpdateScheduled.set(true);
            return false;
        }
        return true;
    }

    public void SetUpdateScheduled(boolean scheduled)
    {
        m_bUpdateScheduled.set(scheduled);
    }

    // Packed as width in the low 16 bits and height in the high 16 bits
    public int GetVideoDimensions()
    {
        // For 1920 x 1080 this reads 1920 | 1080 << 16 = 70,780,800. It stays 0 until a resolution
        // change has been applied.
        return m_newResolution.get();
    }

	/**
	 * Called once by Initialise after the context is stored and the poster-frame option applied.
	 * Initialise returns its result unchanged.
	 */
	public abstract boolean InitialisePlayer( boolean useHardwareDecoding,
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
											  boolean disableVideoDelay );

    public abstract void CloseVideoOnPlayer();
	public abstract void DeinitializeVideoPlayer();

    /**
     * Returns the live array, which only changes when UpdateStatus runs.
     */
    public double[] GetCurrentStateValues()
    {
        return m_aCurrentStateValues;
    }

    public abstract boolean IsPlaying();
    public abstract boolean IsPaused();
    public abstract boolean IsSeeking();
    public abstract boolean IsFinished();

	public abstract boolean CanPlay();

    public abstract boolean OpenVideoFromFileInternal( String filePath,
                                                       long fileOffset,
													   String httpHeader,
                                                       int    ForcedFileFormat,
                                                       int    AudioSystem,
                                                       int    AudioChannels,
                                                       int    AudioLatencyMS,
                                                       boolean preferredSoftwareDecoder,
                                                       boolean forceRTPTCP,
                                                       boolean forceEnableMediaCodecAsynchronousQueueing );
    
	public abstract void SetLooping( boolean looping );

    public abstract double GetCurrentTimeS();

	public abstract boolean _SetVideoTrack( int index );

	public abstract boolean _SetAudioTrack( int index );

	public abstract boolean _SetTextTrack( int index );

    public abstract String _GetCurrentTextCue();

	/**
	 * Returns the cue cached by UpdateStatus, not the one PlayerRenderUpdate last fetched, so it
	 * changes only after UpdateStatus has run.
	 */
	public String GetCurrentTextCue()
	{
		return m_CachedTextCue;
	}

	/**
	 * Returns the track's shared Object pair by reference, or null when index is outside
	 * 0..length-1. With three tracks, for example, both 3 and -1 give null. The audio and text
	 * versions below follow the same rule.
	 */
	public Object[] GetVideoTrackInfoNew( final int index )
	{
		if ( index > -1 && index < m_aVideoTrackInfo.length )
		{
			return m_aVideoTrackInfo[index].m_aObjects;
		}
		return null;
	}

	public Object[] GetAudioTrackInfoNew( final int index )
	{
		if ( index > -1 && index < m_aAudioTrackInfo.length )
		{
			return m_aAudioTrackInfo[index].m_aObjects;
		}
		return null;
	}

	public Object[] GetTextTrackInfoNew( final int index )
	{
		if ( index > -1 && index < m_aTextTrackInfo.length )
		{
			return m_aTextTrackInfo[index].m_aObjects;
		}
		return null;
	}

	/**
	 * Update calls each of these for every index of the matching array when that kind's internal
	 * dirty flag has been consumed.
	 */
	public abstract void InternalUpdateVideoTrackInfoNew( final int index );

	public abstract void InternalUpdateTextTrackInfoNew( final int index );

	public abstract void InternalUpdateAudioTrackInfoNew( final int index );

	/**
	 * Finds the variant list of the current video track, then returns the Object pair of variant
	 * index. It returns null when no track is current (-1 after an open or close), the track has
	 * no list entry, or index is out of range.
	 */
	public Object[] GetCurrentVideoTrackVariantInfo( final int index )
	{
		if ( m_lVideoTrackVariantsInfo == null )
		{
			return null;
		}

		Player_Base$VideoTrackVariants ctvv = ( m_iCurrentVideoTrackIndex > -1 && m_iCurrentVideoTrackIndex < m_lVideoTrackVariantsInfo.size() )
			? m_lVideoTrackVariantsInfo.get( m_iCurrentVideoTrackIndex )
			: null;
		
		if ( ctvv != null )
		{
			final int numVariants = ctvv.GetNumVariants();
			if ( index > -1 && index < numVariants )
			{
				Player_Base$Variant cvi = ctvv.m_lVariantsForReturn.get( index );
				return cvi.m_Variant.m_aObjects;
			}
		}
		return null;
	}

	/**
	 * Builds a new m_aVariants array on the track's entry each call and returns it. Each element
	 * is one variant's own Object pair, not a copy.
	 */
	public Object[] GetCurrentVideoTrackVariantsInfo()
	{
		if ( m_lVideoTrackVariantsInfo == null )
		{
			return null;
		}

		Player_Base$VideoTrackVariants ctvv = ( m_iCurrentVideoTrackIndex > -1 && m_iCurrentVideoTrackIndex < m_lVideoTrackVariantsInfo.size() )
			? m_lVideoTrackVariantsInfo.get( m_iCurrentVideoTrackIndex )
			: null;
		
		if ( ctvv != null )
		{
			final int numVariants = ctvv.GetNumVariants();
			ctvv.m_aVariants = new Object[numVariants];
			for ( int index = 0; index < numVariants; ++index )
			{
				Player_Base$Variant cvi = ctvv.m_lVariantsForReturn.get( index );
				ctvv.m_aVariants[index] = cvi.m_Variant.m_aObjects;
			}

			return ctvv.m_aVariants;
		}
		return null;
	}

	/**
	 * Same as above, but for the given video track rather than the current one. Both methods
	 * overwrite the same m_aVariants field of the chosen entry.
	 */
	public Object[] GetVideoTrackVariantsInfo( final int videoTrackIndex )
	{
		if ( m_lVideoTrackVariantsInfo == null )
		{
			return null;
		}

		Player_Base$VideoTrackVariants ctvv = ( videoTrackIndex > -1 && videoTrackIndex < m_lVideoTrackVariantsInfo.size() )
			? m_lVideoTrackVariantsInfo.get( videoTrackIndex )
			: null;
		
		if ( ctvv != null )
		{
			final int numVariants = ctvv.GetNumVariants();
			ctvv.m_aVariants = new Object[numVariants];
			for ( int index = 0; index < numVariants; ++index )
			{
				Player_Base$Variant cvi = ctvv.m_lVariantsForReturn.get( index );
				ctvv.m_aVariants[index] = cvi.m_Variant.m_aObjects;
			}

			return ctvv.m_aVariants;
		}
		return null;
	}
    public abstract void _SetVideoVariant( final int index );

    /**
     * Fills the reused array with duration in seconds (infinity for live), applied width and
     * height, source frame rate, and the video, audio and text track counts. Slot 8 holds the
     * current video track's variant count in the ultra build and 0 otherwise.
     */
    public double[] GetAssetInfo()
    {
        m_aAssetInfo[0] = 1.0;
        m_aAssetInfo[1] = GetDurationS();
        m_aAssetInfo[2] = GetWidth();
        m_aAssetInfo[3] = GetHeight();
        m_aAssetInfo[4] = GetSourceVideoFrameRate();
		m_aAssetInfo[5] = GetNumberVideoTracks();
		m_aAssetInfo[6] = GetNumberAudioTracks();
		m_aAssetInfo[7] = GetNumberTextTracks();
		m_aAssetInfo[8] = 0;

		if ( m_bUltraBuild )
		{
			Player_Base$VideoTrackVariants ctvv = ( m_lVideoTrackVariantsInfo != null && m_iCurrentVideoTrackIndex > -1 && m_iCurrentVideoTrackIndex < m_lVideoTrackVariantsInfo.size() )
				? m_lVideoTrackVariantsInfo.get( m_iCurrentVideoTrackIndex )
				: null;

			m_aAssetInfo[8] = ( ctvv != null && ctvv.GetNumVariants() != 0 )
				? ctvv.GetNumVariants()
				: 0;
		}


        AVPLog.Debug("GetAssetInfo: duration = " + m_aAssetInfo[1] +
                                   " | width = " + m_aAssetInfo[2] +
                                   " | height = " + m_aAssetInfo[3] +
                                   " | frameRate = " + m_aAssetInfo[4] +
								   " | videoTrackCount = " + m_aAssetInfo[5] +
								   " | audioTrackCount = " + m_aAssetInfo[6] +
								   " | textTrackCount = " + m_aAssetInfo[7] +
								   " | varaintCount = " + m_aAssetInfo[8] );

        return m_aAssetInfo;
    }

    public abstract void SetHeadRotation(float x, float y, float z, float w);

    public abstract void SetFocusRotation(float x, float y, float z, float w);
    public abstract void SetFocusProps(float size, float falloff);

    public abstract void SetPositionTrackingEnabled(boolean value);
    public abstract void SetFocusEnabled(boolean value);

    public abstract void _play();
    public abstract void _pause();
    public abstract void _stop();
    public abstract void _seekWithTolerances(long CurrentTime_Millisec, long BeforeTolerance_Millisec, long AfterTolerance_Millisec);
    public abstract void _seek(long CurrentTime_Millisec);
    public abstract void _seekFast(long CurrentTime_Millisec);
    public abstract void _setPlaybackRate(float rate);
    public abstract void UpdateAudioVolumes();
    public abstract void UpdateLooping();

    public abstract void SetPlayerSurface(Surface surface);
    public abstract void UpdateVideoMetadata();

    public abstract float GetBufferingProgressPercent();
    public abstract double GetCurrentAbsoluteTimestamp();
    public abstract long UpdateAPITextureTimestampNS();

    /**
     * Returns the Cached array. _CloseVideo and _OpenVideoFromFile replace it with a new
     * two-element array, so a reference held across a reopen no longer updates.
     */
    public double[] GetSeekableTimeRanges()
    {
        return m_aCachedSeekableTimeRangesResult;           
    }

    /**
     * PlayerRenderUpdate calls this every update and discards the return value. UpdateStatus reads
     * m_aGetSeekableTimeRangesResult instead; the buffered pair below works the same way.
     */
    public abstract double[] _GetSeekableTimeRanges();

    public double[] GetBufferedTimeRanges()
    {
        return m_aCachedBufferedTimeRangesResult;
    }

    public abstract double[] _GetBufferedTimeRanges();

    public long GetEstimatedBandwidthUsed()
    {
        return 0;
    }

	public abstract boolean SetPreferredVideoResolutionAndBitrate( int width,
		                                                           int height,
		                                                           int bitrate );

	public abstract float[] GrabAudio( int frameCount, int channelCount );

	public abstract int GetAudioBufferedSampleCount();

	public abstract boolean IsMediaCachingSupported();

	public abstract void AddMediaToCache(String mediaIdentifier, String mediaURL, double startTimeSeconds, int videoTrackIndex, int audioTrackIndex);

	public abstract void AddMediaToCache(String mediaIdentifier, String mediaURL, double startTimeSeconds, int videoTrackIndex, int audioTrackIndex, double bitRateSelection, int bytesPerSecond, int numberOfSecondsMinimumBuffer);

	public abstract void RemoveMediaFromCache(String mediaIdentifier);

	public abstract void CancelDownloadOfMediaToCache(String mediaIdentifier);

	public abstract void PauseDownloadOfMediaToCache(String mediaIdentifier);

	public abstract void ResumeDownloadOfMediaToCache(String mediaIdentifier);

	public abstract double[] GetCachedMediaStatus(String mediaIdentifier);

    // Public functions
    public boolean Initialise(Context context, boolean useHardwareDecoding,
        int glVersion,
        int maxExoPreFrames,
        int maxExoLoadingFrames,
        int maxExoTotalFrames,
        boolean use24BitPixels,
        int audioBufferCapacity,
        int wwwUserAgentType,
        int maxVideoWidth,
        int maxVideoHeight,
        double videoFps,
        float preferredVideoBitrate,
        float hlsLowBufferDurationMS,
        boolean disableVideoDelay)
    {
        AVPLog.Debug("audioBufferCapacity = " + audioBufferCapacity +
                " | wwwUserAgentType = " + wwwUserAgentType +
                " | maxVideoWidth = " + maxVideoWidth +
                " | maxVideoHeight = " + maxVideoHeight);

        // Deinitialise later casts this context to Activity, which throws ClassCastException for
        // any other Context. The stall check also uses it to query connectivity.
        m_Context = context;
        // Re-applies the flag already held, so a SetShowPosterFrame call made before Initialise is
        // kept.
        SetPlayerOptions(m_bShowPosterFrame);

        boolean result = InitialisePlayer(useHardwareDecoding,
            glVersion,
            maxExoPreFrames,
            maxExoLoadingFrames,
            maxExoTotalFrames,
            use24BitPixels,
            audioBufferCapacity,
            wwwUserAgentType,
            maxVideoWidth,
            maxVideoHeight,
            videoFps,
            preferredVideoBitrate,
            hlsLowBufferDurationMS,
            disableVideoDelay);

        return result;
    }
    

    public void SetSurface(Surface surface)
    {
        SetPlayerSurface(surface);
    }
    
    public Context GetContext()
    {
        return m_Context;
    }
	
    /**
     * Returns false without touching the flag when called on the thread that last ran
     * onFrameAvailable. Otherwise it raises m_Extracting, even if it is already raised, and
     * returns true. The caller then waits with WaitForExtract or WaitForNewFrame, both of which
     * clear the flag.
     */
    public boolean StartExtractFrame()
	{
		if ( m_FrameArrivalThreadID == Thread.currentThread().getId() )
        {
			return false;
		}
				
		if ( m_Extracting.get() )
		{
			return true;
		}

		m_Extracting.set( true );

		return true;
	}

	/**
	 * Polls every 10 ms, at most m_ExtractWaitTimeout times, for m_Extracting to drop, and stops
	 * at once on interrupt. The flag is cleared at the end in every case, so a timed-out
	 * extraction does not leave it raised.
	 */
	public void WaitForExtract()
	{
		int waits = 0;
		while ( waits++ < m_ExtractWaitTimeout )
		{
			if ( !m_Extracting.get() )
			{
				break;
			}

			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException ex )
			{
				break;
			}
		}

		m_Extracting.set( false );
	}

	/**
	 * Snapshots the rendered frame count and the frames pending at entry. It then keeps calling
	 * Manager.RenderPlayer for this player and sleeping 10 ms until m_FrameCount exceeds their
	 * sum, meaning Render has taken at least one frame beyond those already pending. For example,
	 * a count of 100 with 2 pending waits until the count reaches 103. It gives up after
	 * m_ExtractWaitTimeout passes or on interrupt, and always clears m_Extracting.
	 */
	public void WaitForNewFrame()
	{
		final int frameCount     = m_FrameCount;
		int       waits          = 0;
		int       numFrames = m_iNumberFramesAvailable.get();
		while ( ( frameCount + numFrames ) >= m_FrameCount )
		{
			if ( waits++ >= m_ExtractWaitTimeout )
			{
				break;
			}

			Manager.RenderPlayer( m_iPlayerIndex );

			try
			{
				Thread.sleep( 10 );
			}
			catch ( InterruptedException ex )
			{
				break;
			}
		}

		m_Extracting.set( false );
	}

    /**
     * Queues a close, trimming the queue where a close makes queued work pointless. Cases are
     * checked in order: last item already Close, do nothing; a close is running and the head is
     * Open, empty the queue; head is Close followed by Open, keep a single Close; otherwise append
     * Close. For example, nothing running with queue [Open] becomes [Open, Close].
     */
    public void CloseVideo()
    {
		AVPLog.Debug( "CloseVideo CALLED" );

        synchronized (m_OpenCloseCommandQueue)
        {
            for (int i = 0; i < m_OpenCloseCommandQueue.size(); ++i)
            {
                OpenCloseCommand c = m_OpenCloseCommandQueue.get(i);
				AVPLog.Debug("CloseVideo: command (" + i + ") : command = " + c._command);
            }

            // Early out
            if (m_OpenCloseCommandQueue.size() > 0)
            {
                // If the last command is a Close, just return because we don't need to queue another close
                OpenCloseCommand lastCommand = m_OpenCloseCommandQueue.getLast();
                if (lastCommand._command == Command_Close)
                {
					AVPLog.Debug("CloseVideo: Early out : Last command is already a close");

                    return;
                }

                // If we're currently in the process of closing AND the next command is an Open, just stop the Open from happening
                if (m_iCurrentOpenCloseCommand.get() == Command_Close)
                {
                    OpenCloseCommand firstCommand = m_OpenCloseCommandQueue.getFirst();
                    if (firstCommand._command == Command_Open)
                    {
						AVPLog.Debug("CloseVideo: Early out : Currently closing and the next is an open, just remove the open");

                        m_OpenCloseCommandQueue.clear();
                        return;
                    }
                }
            }

            // Remove ALL future commands (except close) to stop the open command causing problems
            if (m_OpenCloseCommandQueue.size() > 1)
            {
                OpenCloseCommand firstCommand = m_OpenCloseCommandQueue.getFirst();
                if (firstCommand._command == Command_Close)
                {
                    OpenCloseCommand nextCommand = m_OpenCloseCommandQueue.get(1);
                    if (nextCommand._command == Command_Open)
                    {
						AVPLog.Debug("CloseVideo: Early out : Currently closing and the next is an open, just remove everything except the close");

                        m_OpenCloseCommandQueue.clear();
                        m_OpenCloseCommandQueue.add(new OpenCloseCommand(Command_Close));
                        return;
                    }
                }
            }

			AVPLog.Debug( "CloseVideo: Something already being processed currently, add the close to the list | m_iCurrentOpenCloseCommand.get() = " + m_iCurrentOpenCloseCommand.get() + " | m_OpenCloseCommandQueue.size() = " + m_OpenCloseCommandQueue.size() );

            m_OpenCloseCommandQueue.add(new OpenCloseCommand(Command_Close));
        }       
    }

    /**
     * Resets the player to the closed state and calls CloseVideoOnPlayer. When the state is
     * already Unknown it only releases a pending Close marker, so two closes in a row call
     * CloseVideoOnPlayer once. Replacing m_CommandQueue drops all pending playback commands, and
     * clearing m_bVideo_AcceptCommands holds new ones until the next source reports its size.
     * m_newResolution and m_Rotation are not reset.
     */
    private void _CloseVideo()
    {
        String output_string = "CloseVideo: Closing video in state = " + m_VideoState;
		AVPLog.Debug(output_string);

        if (m_VideoState == VideoState_Unknown)
        {
            if (m_iCurrentOpenCloseCommand.get() == Command_Close)
                m_iCurrentOpenCloseCommand.set(-1);
            return;
        }
        
        m_CommandQueue = new LinkedList< VideoCommand >();

        m_bVideo_AcceptCommands.set(false);

		SetUpdateScheduled(false);	

	    m_Width = 0;
	    m_Height = 0;
		m_CodecString = "";
	    m_bWantResolutionChange = false;
		m_iWantResolutionChangeInFrames = 0;
	    m_iNewWidth = 0;
	    m_iNewHeight = 0;
		m_NewCodecString = "";
	    m_DurationMs = 0;
	    m_fPlaybackRate = 1;

	    m_iCurrentAudioTrackIndex = -1;
	    m_iCurrentVideoTrackIndex = -1;
		m_iCurrentTextTrackIndex = -1;
		m_iCurrentVideoVariantIndex = -1;
		output_string = "_CloseVideo : m_iCurrentVideoVariantIndex = " + m_iCurrentVideoVariantIndex;
		AVPLog.Debug( output_string );
		m_iCurrentAudioTrack_NumChannels = 0;
	    m_iDefaultAudioTrackIndex = -1;
	    m_iDefaultVideoTrackIndex = -1;
	    m_iDefaultTextTrackIndex  = -1;
	    m_bSourceHasVideo = false;
	    m_iNumberVideoTracks = 0;
	    m_fSourceVideoFrameRate = 0.0f;
		m_iSourceVideoBitrate = 0;
		m_iSourceVideoStereoMode = -1;
		m_SourceVideoId = "";
	    m_bVideoTracksDirty = false;
		m_bVideoTracksDirty_Internal.set( false );
	    m_bSourceHasAudio = false;
	    m_iNumberAudioTracks = 0;
		m_iSourceAudioBitrate = 0;
		m_SourceAudioId = "";
	    m_bAudioTracksDirty = false;
		m_bAudioTracksDirty_Internal.set( false );
	    m_iNumberTextTracks = 0;
	    m_bTextTracksDirty = false;
		m_bTextTracksDirty_Internal.set( false );
	    m_bSourceHasTimedText = false;
	    m_bSourceHasSubtitles = false;
		m_aCachedSeekableTimeRangesResult = new double[2];
		m_aGetSeekableTimeRangesResult = new double[2];
		m_aCachedBufferedTimeRangesResult = new double[2];
		m_aGetBufferedTimeRangesResult = new double[2];
		m_dCurrentAbsoluteTimestamp = 0.0;
		m_dGetCurrentTimeS = 0.0;
		m_iGetAudioBufferedSampleCount = 0;
		m_currentTextCue = "";
		m_TextureTimeStamp = 0;
	    m_FrameCount = 0;
	    m_fBufferingProgressPercent = 0.0f;
        m_bVideo_FormatSet.set(false);
        m_bVideo_ReadyStateSet.set(false);
        m_bIsStalled = false;
        m_bWasBuffering_Stalled = false;
		m_iLastError = ErrorCode_None;
		
		CloseVideoOnPlayer();
	    
        // The state becomes Unknown only after CloseVideoOnPlayer has returned.
        m_VideoState = VideoState_Unknown;
		AVPLog.Debug("_CloseVideo : m_VideoState = VideoState_Unknown");

        // Releases the marker only for a queued Close. When called from _OpenVideoFromFile the
        // marker holds Command_Open and is left as it is.
        if (m_iCurrentOpenCloseCommand.get() == Command_Close)
            m_iCurrentOpenCloseCommand.set(-1);
    }

    /**
     * Empties the open/close queue and resets the marker at once under the list's monitor. The
     * real teardown is posted to the UI thread through the context, so it runs after this method
     * returns.
     */
    public void Deinitialise()
	{
        synchronized (m_OpenCloseCommandQueue)
        {
            m_OpenCloseCommandQueue.clear();
            m_iCurrentOpenCloseCommand.set(-1);
        }
        
        ( (Activity)m_Context ).runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
				_Deinitialise();
            }
        } );
    }

    public void SetShowPosterFrame( final boolean state )
    {
		m_bShowPosterFrame = state;
    }

    public void SetSetting_AudioSubsystem(int value)
    {
        m_iSetting_AudioSubsystem = value;
    }

    public void SetSetting_Audio360ChannelIndex( final int value )
    {
        m_iSetting_Audio360ChannelIndex = value;
    }

	public void SetSetting_Audio360LatencyMS( final int value )
	{
		m_iSetting_Audio360LatencyMS = value;
	}

    public void SetSetting_ForcedFileFormat( final int value )
    {
        m_iSetting_ForcedFileFormat = value;
    }

    public void SetSetting_PreferSoftwareDecoder( final boolean value )
    {
        m_bSetting_PreferSoftwareDecoder = value;
    }

    public void SetSetting_ForceRtpTCP( final boolean value )
    {
        m_bSetting_ForceRtpTCP = value;
    }

    public void SetSetting_ForceEnableMediaCodecAsynchronousQueueing( final boolean value )
    {
        m_bSetting_ForceEnableMediaCodecAsynchronousQueueing = value;
    }

    public void SetSetting_FileOffset( final int value )
    {
        m_iFileOffset = value;
    }

    public void PlayerRendererSetup()
    {
    }

    /**
     * Applies a due resolution change before starting queued opens or closes. It then snapshots
     * seekable and buffered ranges, absolute timestamp, current time, buffered audio sample count
     * and text cue for UpdateStatus to read.
     */
    public void PlayerRenderUpdate()
    {
        UpdateForResolutionChange();
        UpdateOpenCloseCommandQueue();

        _GetSeekableTimeRanges();
        _GetBufferedTimeRanges();
        m_dCurrentAbsoluteTimestamp = GetCurrentAbsoluteTimestamp();
        m_dGetCurrentTimeS = GetCurrentTimeS();
        m_iGetAudioBufferedSampleCount = GetAudioBufferedSampleCount();
        m_currentTextCue = _GetCurrentTextCue();
    }

    /**
     * Builds the status bit set and fills m_aCurrentStateValues from the snapshots taken in
     * PlayerRenderUpdate. A queued Close hides ReadyToPlay, Playing, UpdatedAssetInfo and
     * HasMetadata. One-shot items (finished seeking, asset info, range and text changes) are
     * cleared or cached once reported, so each appears in only one call.
     */
    public void UpdateStatus()
    {
		int   iStatusFlags      = 0;
		// Called once per UpdateStatus, so the previous buffering value it keeps is from the
		// previous status call.
		final boolean bIsStalled      = UpdateAndGetIsStalled_Simple();
		boolean bHasOpenCloseCommands = false;

		synchronized ( m_OpenCloseCommandQueue )
		{
			// Only a queued Close sets the flag; queued Opens do not.
			for ( int i = 0; i < m_OpenCloseCommandQueue.size(); i++ )
			{
				OpenCloseCommand cmd = m_OpenCloseCommandQueue.get( i );
				if ( cmd._command == Command_Close )
				{
					bHasOpenCloseCommands = true;
					break;
				}
			}
		}

        if (!bHasOpenCloseCommands && CanPlay())
        {
            iStatusFlags |= Status_ReadyToPlay;
        }
        
        if (!bHasOpenCloseCommands && IsPlaying())
        {
            iStatusFlags |= Status_Playing;
        }

        if (IsPaused())
        {
            iStatusFlags |= Status_Paused;
        }
        
        if (IsFinished())
        {
            iStatusFlags |= Status_Finished;
        }
        
        if (IsSeeking())
        {
            iStatusFlags |= Status_Seeking;
        }
        
        if (IsBuffering())
        {
            iStatusFlags |= Status_Buffering;
        }

        if (bIsStalled)
        {
            iStatusFlags |= Status_Stalled;
        }
        
        if (m_bFinishedSeeking)
        {
            iStatusFlags |= Status_FinishedSeeking;
            m_bFinishedSeeking = false;
        }
        
        if (m_iLastError != ErrorCode_None)
        {
            iStatusFlags |= Status_Failed;
        }

        // The dirty flags are cleared only when reported. With a Close queued they stay set and
        // are reported on the first call after the Close has left the queue.
        if (!bHasOpenCloseCommands && (GetVideoTracksDirty() || GetAudioTracksDirty() || GetTextTracksDirty()))
        {
            iStatusFlags |= Status_UpdatedAssetInfo;

            AVPLog.Debug("Status_UpdatedAssetInfo BEING SET TRUE");

            m_bVideoTracksDirty = false;
            m_bAudioTracksDirty = false;
            m_bTextTracksDirty  = false;
        }

		// Seekable and buffered event triggers
		{
			boolean bSeekableChanged = false;
			// Compares element by element over the Get array's length, copies every element into
			// the Cached array, and raises the change bit if any element differed. The buffered
			// pair below is handled the same way.
			for ( int index = 0; index < m_aGetSeekableTimeRangesResult.length; ++index )
			{
				if ( m_aGetSeekableTimeRangesResult[index] != m_aCachedSeekableTimeRangesResult[index] )
				{
					bSeekableChanged = true;
				}
				m_aCachedSeekableTimeRangesResult[index] = m_aGetSeekableTimeRangesResult[index];
			}
			if ( bSeekableChanged )
			{
				iStatusFlags |= Status_UpdatedSeekableTimeRanges;
			}

			boolean bBufferedChanged = false;
			for ( int index = 0; index < m_aGetBufferedTimeRangesResult.length; ++index )
			{
				if ( m_aGetBufferedTimeRangesResult[index] != m_aCachedBufferedTimeRangesResult[index] )
				{
					bBufferedChanged = true;
				}
				m_aCachedBufferedTimeRangesResult[index] = m_aGetBufferedTimeRangesResult[index];
			}
			if ( bBufferedChanged )
			{
				iStatusFlags |= Status_UpdatedBufferedTimeRanges;
			}
		}

		// Compared by content. The bit fires once for each new cue, including a change back to an
		// empty string.
		if ( m_currentTextCue.compareTo(m_CachedTextCue) != 0 )
		{
			m_CachedTextCue = m_currentTextCue;
			iStatusFlags |= Status_UpdatedText;
		}

		if ( HasVideo() )
		{
			iStatusFlags |= Status_HasVideo;
		}
		if ( HasAudio() )
		{
			iStatusFlags |= Status_HasAudio;
		}
		if ( HasTimedText() )
		{
			iStatusFlags |= Status_HasText;
		}
		if ( !bHasOpenCloseCommands && HasMetaData() )
		{
			iStatusFlags |= Status_HasMetadata;
		}
		// Depends only on the per-track variant list being non-empty, not on the current track
		// having variants.
		if ( m_bUltraBuild && m_lVideoTrackVariantsInfo != null && !m_lVideoTrackVariantsInfo.isEmpty() )
		{
			iStatusFlags |= Status_HasVariants;
		}

		double dAbsoluteTimestamp = m_dCurrentAbsoluteTimestamp;
		// Zero is kept as zero. Any other value has the reference instant's Unix epoch time in
		// seconds subtracted, so it becomes seconds counted from that instant.
		if ( dAbsoluteTimestamp != 0.0 )
		{
			dAbsoluteTimestamp -= Instant.parse( "2001-01-01T00:00:00Z" ).toEpochMilli() * 0.001;
		}

		m_aCurrentStateValues[0] = iStatusFlags;
		m_aCurrentStateValues[1] = m_dGetCurrentTimeS;
		m_aCurrentStateValues[2] = dAbsoluteTimestamp;
		m_aCurrentStateValues[3] = m_iCurrentVideoTrackIndex;
		m_aCurrentStateValues[4] = m_iCurrentAudioTrackIndex;
		m_aCurrentStateValues[5] = m_iCurrentTextTrackIndex;
		m_aCurrentStateValues[6] = 2;
		m_aCurrentStateValues[7] = 2;
		m_aCurrentStateValues[8] = m_iGetAudioBufferedSampleCount;
		m_aCurrentStateValues[9] = m_iCurrentVideoVariantIndex;
    }

    /**
     * Counts down a staged change once per update and applies it when the counter reaches zero or
     * below. Applying it means giving the player a new surface from Manager.CreateSurface at the
     * new size, publishing the packed size, making the new values current, and opening the
     * playback queue. A first signal (packed size 0) sets the counter to 2, so the change lands
     * two updates later; later signals set 0, which the pre-decrement takes to -1, so they land on
     * the next update.
     */
    private void UpdateForResolutionChange()
    {
        // && short-circuits, so the counter only moves while a change is staged.
        if (m_bWantResolutionChange && --m_iWantResolutionChangeInFrames <= 0)
        {
            m_bWantResolutionChange = false;
            m_iWantResolutionChangeInFrames = 0;
            
			AVPLog.Debug("Resolution has changed to: [{0}, {1}]", Integer.toString(m_iNewWidth), Integer.toString(m_iNewHeight));

            SetPlayerSurface(Manager.CreateSurface(m_iPlayerIndex, m_iNewWidth, m_iNewHeight, m_iNewRotation));

            // Store the new resolution packed as width | (height << 16)
            int newResolution = 0;
            // Each dimension keeps only its low 16 bits, so a width of 65,537 would pack as 1.
            newResolution |= (m_iNewWidth & 0xFFFF);
            newResolution |= (m_iNewHeight & 0xFFFF) << 16;

            m_newResolution.set(newResolution);
            m_resolutionChanged.set(true);

            // Update the new resolution and commit the queue
            m_Width =  m_iNewWidth;
            m_Height =  m_iNewHeight;
			m_Rotation =  m_iNewRotation;
			m_CodecString = m_NewCodecString;

            // Allow commands through
			m_bVideo_AcceptCommands.set( true );
			AVPLog.Info("UpdateForResolutionChange : m_bVideo_AcceptCommands.set( true )");
        }
    }

    /**
     * Reports each applied change at most once, because compareAndSet clears the flag while
     * reading it. out_resolution is written only when this returns true and needs at least two
     * elements. Unpacking 70,780,800 gives width 1920 and height 1080, and >>> keeps the height
     * non-negative.
     */
    public boolean ResolutionHasChanged( final int [] out_resolution )
    {
        int new_resolution = m_newResolution.get();

        boolean change = m_resolutionChanged.compareAndSet(true, false);
        if (change)
        {
            out_resolution[0] = new_resolution & 0xFFFF;
            out_resolution[1] = new_resolution >>> 16;
        }

        return change;
    }

    /**
     * Called with the source's reported size and codec. If neither differs from the current
     * values, commands are let through at once; otherwise the values are staged for
     * UpdateForResolutionChange, which lets commands through when it applies them. Returns true
     * only for a size difference, so a codec-only change is staged but reported as false. Rotation
     * is staged but never compared.
     */
    public boolean SignalResolutionChange( final int   width,
                                           final int   height, 
                                           final int   rotation,
                                           final String codecString )
    {		
		boolean bResolutionChanged = false;
		int currentResolution = 0;
		{
			{
				// Sizes are compared in packed form, so only the low 16 bits of each dimension
				// count.
				currentResolution |= (m_Width  & 0xFFFF);
				currentResolution |= (m_Height & 0xFFFF) << 16;

				int newResolution = 0;
				newResolution |= (width  & 0xFFFF);
				newResolution |= (height & 0xFFFF) << 16;

				AVPLog.Debug("SignalResolutionChange : NEW = width: {0}, height: {1}, codecs: {2} | OLD = width: {3}, height: {4}, codecs: {5}",
							 Integer.toString(width),
							 Integer.toString(height),
							 codecString,
							 Integer.toString(m_Width),
							 Integer.toString(m_Height),
							 m_CodecString);

				bResolutionChanged = (currentResolution != newResolution);
			}

			boolean bCodecStringChanged = false;
			// A null codec string on either side counts as no codec change, and the comparison
			// ignores case.
			if ( codecString != null &&	m_CodecString != null )
			{
				if( !m_CodecString.equalsIgnoreCase( codecString ) )
				{
					bCodecStringChanged = true;
				}
			}

			if ( !bResolutionChanged && !bCodecStringChanged )
			{
				m_bVideo_AcceptCommands.set( true );

				AVPLog.Debug( "SignalResolutionChange : m_bVideo_AcceptCommands.set( true ) because resolution/codec is not going to be changed" );
			}
			else
			{
				m_bWantResolutionChange        = true;
				// A current packed size of 0 (closed, or nothing applied yet) waits two updates;
				// any other size applies on the next update.
				m_iWantResolutionChangeInFrames = (currentResolution == 0) ?  2 : 0;

				// We will tell Unity the new resolution after this many frames after
				// The change is signaled
				m_iNewWidth          = width;
				m_iNewHeight         = height;
				m_iNewRotation       = rotation;
				m_NewCodecString     = codecString;
			}
		}
		
		return bResolutionChanged;
    }

    public int GetPlayerIndex()
    {
        return m_iPlayerIndex;
    }

    // Returns the last error and then clears it
    public int GetLastErrorCode()
    {
        int lastError = m_iLastError;
        m_iLastError = ErrorCode_None;
        return lastError;
    }

    public void SetPlayerOptions(boolean showPosterFrame)
    {
        m_bShowPosterFrame = showPosterFrame;   
    }

    /**
     * Only queues the open and returns true. The open itself runs in Update, and a failure is
     * not retried there. The settings and file offset are taken now.
     */
    public boolean OpenVideoFromFile( String filePath,
									  String httpHeaderJson )
    {
        synchronized (m_OpenCloseCommandQueue)
        {            
            String output_string = "OpenVideoFromFile: filePath = " + filePath + " | forcedFileFormat = " + m_iSetting_ForcedFileFormat + " | audioSubsystem = " + m_iSetting_AudioSubsystem + " | audio360Channels = " + m_iSetting_Audio360ChannelIndex + " | audio360LatencyMS = " + m_iSetting_Audio360LatencyMS + " | preferSoftwareDecoder = " + m_bSetting_PreferSoftwareDecoder + " | forceRtpTCP = " + m_bSetting_ForceRtpTCP + " | forceEnableMediaCodecAsynchronousQueueing = " + m_bSetting_ForceEnableMediaCodecAsynchronousQueueing;
			AVPLog.Debug(output_string);
            
            OpenCloseCommand command = new OpenCloseCommand(Command_Open);            
            command._FilePath = filePath;
			command._FileOffset = m_iFileOffset;
			command._Header = httpHeaderJson;
            command._ForcedFileFormat = m_iSetting_ForcedFileFormat;
            command._AudioSubsystem = m_iSetting_AudioSubsystem;
            command._Audio360Channels = m_iSetting_Audio360ChannelIndex;
            command._Audio360LatencyMS = m_iSetting_Audio360LatencyMS;
            command._PreferSoftwareDecoder = m_bSetting_PreferSoftwareDecoder;
            command._ForceRtpTCP = m_bSetting_ForceRtpTCP;
            command._ForceEnableMediaCodecAsynchronousQueueing = m_bSetting_ForceEnableMediaCodecAsynchronousQueueing;
            
            // Appended without trimming, so an earlier queued Close still runs before this open.
            m_OpenCloseCommandQueue.add(command);
        }

        return true;
    }

    /**
     * Runs a queued open. It first closes any current source (which does nothing if the state is
     * already Unknown), marks the state Opening, clears the per-source fields, and calls
     * OpenVideoFromFileInternal. On failure the state returns to Unknown. Nothing here lets
     * playback commands through; that waits for SignalResolutionChange.
     */
    public boolean _OpenVideoFromFile( String filePath,
                                       long fileOffset,
                                       String httpHeaderJson,
                                       int     forcedFileFormat,
                                       int     audioSubsystem,
                                       int     audio360Channels,
                                       int     audio360LatencyMS,
                                       boolean preferSoftwareDecoder,
                                       boolean forceRTPTCP,
                                       boolean forceEnableMediaCodecAsynchronousQueueing)
    {
		AVPLog.Debug("_OpenVideoFromFile: " + filePath );

		// Pre-cautionary deinit
		_CloseVideo();

		SetUpdateScheduled(false);
        
		String output_string;
		
		m_VideoState = VideoState_Opening;
		AVPLog.Debug("_OpenVideoFromFile : m_VideoState = VideoState_Opening");
		
        m_iCurrentVideoTrackIndex = -1;
        m_iCurrentAudioTrackIndex = -1;
        m_iCurrentTextTrackIndex = -1;
        m_iCurrentAudioTrack_NumChannels = 0;
        m_iDefaultAudioTrackIndex = -1;
        m_iDefaultVideoTrackIndex = -1;
        m_iDefaultTextTrackIndex = -1;
        m_bSourceHasVideo = false;
        m_bSourceHasAudio = false;
        m_iNumberAudioTracks = 0;
        m_iNumberVideoTracks = 0;
        m_bVideoTracksDirty = false;
		m_bVideoTracksDirty_Internal.set( false );        
        m_bAudioTracksDirty = false;
		m_bAudioTracksDirty_Internal.set( false );
        m_iNumberTextTracks = 0;
        m_bTextTracksDirty = false;
		m_bTextTracksDirty_Internal.set( false );
        m_bSourceHasTimedText = false;
        m_bSourceHasSubtitles = false;
        m_fSourceVideoFrameRate = 0.0f;
        m_bWantResolutionChange = false;
        m_iWantResolutionChangeInFrames = 0;
        m_iNewWidth = m_Width;
        m_iNewHeight = m_Height;
		m_NewCodecString = "";
        m_DurationMs = 0;
        m_FrameCount = 0;
        m_bIsStream = false;
        m_bIsLive = false;
        m_bIsBuffering = false;
        m_bIsSeeking = false;
        m_bFinishedSeeking = false;
        m_fBufferingProgressPercent = 0.0f;
        m_aCachedSeekableTimeRangesResult = new double[2];
		m_aGetSeekableTimeRangesResult = new double[2];
		m_aCachedBufferedTimeRangesResult = new double[2];
		m_aGetBufferedTimeRangesResult = new double[2];
		m_dCurrentAbsoluteTimestamp = 0.0;
		m_dGetCurrentTimeS = 0.0;
		m_iGetAudioBufferedSampleCount = 0;
		m_currentTextCue = "";
        m_bIsStalled = false;
        m_bWasBuffering_Stalled = false;
        
        boolean opened = OpenVideoFromFileInternal(filePath, fileOffset, httpHeaderJson, forcedFileFormat, audioSubsystem, audio360Channels, audio360LatencyMS, preferSoftwareDecoder, forceRTPTCP, forceEnableMediaCodecAsynchronousQueueing);
        if (!opened)
		{
			m_VideoState = VideoState_Unknown;
			AVPLog.Debug("_OpenVideoFromFile : m_VideoState = VideoState_Unknown");
		}

		output_string = "_OpenVideoFromFile : OpenVideoFromFileInternal returned " + opened;
		AVPLog.Debug( output_string );

        return opened;
    }

    public void SetKeyServerAuthToken( String token )
    {
        m_KeyServerAuthToken = token;
    }

    /**
     * Stores the bytes as Base64 text using the DEFAULT flag, which wraps long output and ends it
     * with a newline. Passing null clears the key.
     */
    public void SetOverrideDecryptionKey( final byte[] data )
    {
		String encodedKey = ( data != null ) ? Base64.encodeToString( data, Base64.DEFAULT ) : null;
		m_OverrideDecryptionKey = encodedKey;
    }

    public boolean IsLooping()
    {
        return m_bLooping;
    }	

	public int GetFrameCount()
	{
		return m_FrameCount;
	}

	/**
	 * Live sources report positive infinity. Otherwise milliseconds are multiplied by 0.001, so
	 * 90,500 ms gives 90.5 s.
	 */
	public double GetDurationS()
	{
		double returnValue = (m_bIsLive) ? Double.POSITIVE_INFINITY : (double)m_DurationMs * 0.001;
        return returnValue;
	}

	public int GetWidth()
	{
		return m_Width;
	}

	public int GetHeight()
	{
		return m_Height;
	}

	public float GetPlaybackRate()
	{
		return m_fPlaybackRate;
	}

    public boolean HasVideo()
	{
		return m_bSourceHasVideo;
	}

	/**
	 * True once duration is positive and there is either audio or video with a non-zero applied
	 * size. Live sources pass the duration test through infinity. Video-only sources qualify only
	 * after UpdateForResolutionChange has set width and height.
	 */
	public boolean HasMetaData()
	{			
		return GetDurationS() > 0.0 && ((m_bSourceHasVideo && GetWidth() > 0 && GetHeight() > 0) || m_bSourceHasAudio);
	}
	
	public boolean HasAudio()
	{
		return m_bSourceHasAudio;
	}
	
	public boolean HasTimedText()
	{
		return m_bSourceHasTimedText;
	}

    public boolean HasSubtitles()
    {
        return m_bSourceHasSubtitles;
    }

	public boolean IsMuted()
	{
		return m_AudioMuted;
	}

	public float GetVolume()
	{
		return m_AudioVolume;
	}

	public float GetAudioPan()
	{
		return m_AudioPan;
	}

	public float GetDisplayRate()
	{
		return m_DisplayRate_FrameRate;
	}
	
	public int GetCurrentVideoTrackStereoMode()
	{
		return m_iSourceVideoStereoMode;
	}

	public int GetCurrentVideoTrackBitrate()
	{
		return m_iSourceVideoBitrate;
	}

	public String GetCurrentVideoTrackId()
	{
		return m_SourceVideoId;
	}

	public int GetCurrentAudioTrackBitrate()
	{
		return m_iSourceAudioBitrate;
	}

	public String GetCurrentAudioTrackId()
	{
		return m_SourceAudioId;
	}

	public boolean GetTextTracksDirty()
	{
		return m_bTextTracksDirty;
	}

	public boolean GetVideoTracksDirty()
	{
		return m_bVideoTracksDirty;
	}

	public boolean GetAudioTracksDirty()
	{
		return m_bAudioTracksDirty;
	}

    /**
     * In the ultra build, splits the header on runs of CR and LF and each line at its first colon;
     * values keep any leading space and are not trimmed. A line without a colon maps to "", and a
     * later duplicate key replaces an earlier one. A non-empty auth replaces any Authorization
     * header line. For example, "Accept: x\r\nFoo" gives Accept -> " x" and Foo -> "". Returns
     * null outside the ultra build, or when both inputs are null or empty.
     */
    public Map<String, String> GetStringAsMap( final String header, final String auth )
    {
		AVPLog.Debug( "GetStringAsMap CALLED" );

		HashMap< String, String > pairsMap = null;

		if ( m_bUltraBuild )
		{
			// pairsMap - Header
			if ( header != null && !header.isEmpty() )
			{
				pairsMap = new HashMap<String, String>();
				String[] pairs = header.split( "[\\r\\n]+" );
				for ( String pair : pairs )
				{
					String keyValue[] = pair.split( ":", 2 );
					pairsMap.put( keyValue[0], ( keyValue.length == 1 ) ? "" : keyValue[1] );
				}
			}

			// pairsMap - Authorization
			if ( auth != null && !auth.isEmpty() )
			{
				if ( pairsMap == null )
					pairsMap = new HashMap<String, String>();
				pairsMap.put( "Authorization", auth );
			}

			// Debug - Output (header names only, values may hold credentials)
			if ( pairsMap != null )
			{
				String output_string = "GetStringAsMap : pairsMap keys = " + pairsMap.keySet().toString();
				AVPLog.Debug( output_string );
			}
		}

        return pairsMap;
    }

	/**
	 * Removes any queued Play, Pause or Stop before adding, so only the latest of the three stays
	 * queued. Pause and Stop below follow the same rule, so Play then Pause before an update
	 * leaves just the Pause.
	 */
	public void Play()
	{
        RemoveDuplicateCommand(VideoCommand_Stop);
        RemoveDuplicateCommand(VideoCommand_Play);
		RemoveDuplicateCommand(VideoCommand_Pause);  
        AddVideoCommandInt(VideoCommand_Play, 0);
		AVPLog.Debug("Adding VideoCommand_Play to the command queue");
	}

	public void Pause()
	{
        RemoveDuplicateCommand(VideoCommand_Stop);
        RemoveDuplicateCommand(VideoCommand_Play);
		RemoveDuplicateCommand(VideoCommand_Pause);	        
		AddVideoCommandInt(VideoCommand_Pause, 0);
		AVPLog.Debug("Adding VideoCommand_Pause to the command queue");
	}

	public void Stop()
	{
        RemoveDuplicateCommand(VideoCommand_Stop);
        RemoveDuplicateCommand(VideoCommand_Play);
		RemoveDuplicateCommand(VideoCommand_Pause);	        
		AddVideoCommandInt(VideoCommand_Stop, 0);  
        AVPLog.Debug("Adding VideoCommand_Stop to the command queue");
	}

	/**
	 * Replaces any queued seek of all three kinds. Seconds become whole milliseconds rounded down,
	 * so 12.3456 s becomes 12,345 ms and -0.0005 s becomes -1 ms. SeekFast below converts the same
	 * way.
	 */
	public void Seek( final double timeSeconds )
	{        
        RemoveDuplicateCommand(VideoCommand_Seek);
        RemoveDuplicateCommand(VideoCommand_SeekFast);
        RemoveDuplicateCommand(VideoCommand_SeekWithTolerances);
		AddVideoCommandLong(VideoCommand_Seek, (long)Math.floor(timeSeconds * 1000.0f));
		AVPLog.Debug("Adding VideoCommand_Seek to the command queue : timeSeconds = " + timeSeconds);
	}

	public void SeekFast( final double timeSeconds )
	{
        RemoveDuplicateCommand(VideoCommand_Seek);
        RemoveDuplicateCommand(VideoCommand_SeekFast);
        RemoveDuplicateCommand(VideoCommand_SeekWithTolerances);
		AddVideoCommandLong(VideoCommand_SeekFast, (long)Math.floor(timeSeconds * 1000.0f));
		AVPLog.Debug("Adding VideoCommand_SeekFast to the command queue : timeSeconds = " + timeSeconds);
	}

    /**
     * The time is converted like Seek. The two tolerances are passed through unchanged in
     * milliseconds.
     */
    public void SeekWithTolerances(final double timeSeconds, long BeforeTolerance_Millisec, long AfterTolerance_Millisec)
    {
        RemoveDuplicateCommand(VideoCommand_Seek);
        RemoveDuplicateCommand(VideoCommand_SeekFast);
        RemoveDuplicateCommand(VideoCommand_SeekWithTolerances);
        AddVideoCommandLongLongLong(VideoCommand_SeekWithTolerances, (long)Math.floor(timeSeconds * 1000.0f), BeforeTolerance_Millisec, AfterTolerance_Millisec);
        AVPLog.Debug("Adding VideoCommand_SeekWithTolerances to the command queue : timeSeconds + " + timeSeconds);
    }

    /**
     * Only the latest rate stays queued, and the value is not range-checked here.
     */
    public void SetPlaybackRate( final float rate )
	{
		RemoveDuplicateCommand(VideoCommand_PlaybackRate);
		AddVideoCommandFloat(VideoCommand_PlaybackRate, rate);
		AVPLog.Debug("Adding VideoCommand_PlaybackRate to the command queue : rate = " + rate);
	}

	/**
	 * One queued request per track kind; a later call replaces an earlier one. The index is not
	 * checked here and is passed to _SetVideoTrack as given, as are the audio, text and variant
	 * versions below.
	 */
	public void SetVideoTrack( final int index )
	{
        RemoveDuplicateCommand(VideoCommand_SetVideoTrack);
		AddVideoCommandInt( VideoCommand_SetVideoTrack, index);
		AVPLog.Debug("Adding VideoCommand_SetVideoTrack to the command queue : trackIndex = " + index);
	}

	public void SetAudioTrack(final int index)
	{
        RemoveDuplicateCommand(VideoCommand_SetAudioTrack);
		AddVideoCommandInt(VideoCommand_SetAudioTrack, index);
		AVPLog.Debug("Adding VideoCommand_SetAudioTrack to the command queue : trackIndex = " + index);
	}

	public void SetTextTrack(final int index)
	{
        RemoveDuplicateCommand(VideoCommand_SetTextTrack);
		AddVideoCommandInt(VideoCommand_SetTextTrack, index);
		AVPLog.Debug("Adding VideoCommand_SetTextTrack to the command queue : trackIndex = " + index);
	}

	public void SetVideoVariant( final int index )
	{
		RemoveDuplicateCommand(VideoCommand_SetVideoVariant);
		AddVideoCommandInt(VideoCommand_SetVideoVariant, index);
		AVPLog.Debug("Adding VideoCommand_SetVideoVariant to the command queue : variantIndex = " + index);
	}

	public int GetCurrentVideoTrackVariantIndex()
	{
		return m_iCurrentVideoVariantIndex;
	}

	public int GetCurrentAudioTrackIndex()
	{
		return m_iCurrentAudioTrackIndex;
	}

	public int GetNumberAudioTracks()
	{
		return m_iNumberAudioTracks;
	}

	public int GetCurrentAudioTrackNumChannels()
	{
		return m_iCurrentAudioTrack_NumChannels;
	}

	public int GetCurrentVideoTrackIndex()
	{
		return m_iCurrentVideoTrackIndex;
	}

	public int GetNumberVideoTracks()
	{
		return m_iNumberVideoTracks;
	}

	public int GetCurrentTextTrackIndex()
	{
		return m_iCurrentTextTrackIndex;
	}

	public int GetNumberTextTracks()
	{
		return m_iNumberTextTracks;
	}

	public boolean IsBuffering()
	{
		return m_bIsBuffering;
	}

	/**
	 * Only while playing, not paused or finished, with video and a non-zero rate, the estimate is
	 * floor(frame rate x duration). The result is then true unless a texture frame already exists
	 * and the estimate is exactly 1. For example, 30 fps over 10 s estimates 300 and returns true.
	 * A 1 fps source lasting 1.5 s estimates 1 and returns false once a texture frame exists. A
	 * live infinite duration saturates the int cast, so it returns true.
	 */
	public boolean IsExpectingNewVideoFrame()
	{
		boolean result = false;

		if( HasVideo() && !IsFinished() && !IsPaused() && IsPlaying() && GetPlaybackRate() != 0.0f ) 
		{
			int estimatedTotalFrameCount = 0;
			float sourceRate = GetSourceVideoFrameRate();
			if (sourceRate > 0.0f)
			{
				double duration = GetDurationS();
				duration = Math.max(0.0, duration);
				estimatedTotalFrameCount = (int)Math.floor(Math.max(0.0f, sourceRate) * duration);
			}

			int textureCount = Manager.GetTextureFrameCount( m_iPlayerIndex );
			result = textureCount <= 0 || estimatedTotalFrameCount != 1;
		}
		return result;
	}

	public float GetSourceVideoFrameRate()
	{
		return m_fSourceVideoFrameRate;
	}

	/**
	 * Integer division by 100, so 1,234,567 becomes 12,345.
	 */
	public long GetTextureTimeStamp()
	{
		return ( m_TextureTimeStamp / 100 );
	}

	/**
	 * The field is set at once. The queued AudioVolumes command carries no value;
	 * UpdateAudioVolumes reads the current fields when it runs, so several changes before an
	 * update become one call. SetVolume and SetAudioPan below work the same way.
	 */
	public void MuteAudio(boolean state)
	{
		m_AudioMuted = state;
        RemoveDuplicateCommand(VideoCommand_AudioVolumes);
        AddVideoCommandInt(VideoCommand_AudioVolumes, 0);
	}

	public void SetVolume(float volume)
	{
		// Clamped to 0..1, so 1.5 stores 1.0 and -0.2 stores 0.0. Pan below is clamped to -1..1
		// instead.
		m_AudioVolume = Math.max(Math.min(volume, 1.0f), 0.0f);			
        RemoveDuplicateCommand(VideoCommand_AudioVolumes);
        AddVideoCommandInt(VideoCommand_AudioVolumes, 0);
	}

	public void SetAudioPan(final float pan)
	{
		m_AudioPan = Math.max(Math.min(pan, 1.0f), -1.0f);
        RemoveDuplicateCommand(VideoCommand_AudioVolumes);
        AddVideoCommandInt(VideoCommand_AudioVolumes, 0);
	}
    
    // Commands

    public void AddVideoCommandInt(final int command, final int value)
    {        
        // Each Add method appends under _mutex and drops the command without notice once
        // _Deinitialise has set the queue to null.
        _mutex.lock();
        
        if (m_CommandQueue != null)
        {                  
            VideoCommand cmd = new VideoCommand();
            cmd._command = command;
            cmd._intValue = value;
            m_CommandQueue.add(cmd);
        }
        
        _mutex.unlock();
    }

    public void AddVideoCommandLong(final int command, final long value)
    {
        _mutex.lock();

        if (m_CommandQueue != null)
        {
            VideoCommand cmd = new VideoCommand();
            cmd._command = command;
            cmd._longValue1 = value;
            m_CommandQueue.add(cmd);
        }

        _mutex.unlock();
    }

    public void AddVideoCommandLongLongLong(final int command, final long value1, final long value2, final long value3)
    {
        _mutex.lock();

        if (m_CommandQueue != null)
        {
            VideoCommand cmd = new VideoCommand();
            cmd._command = command;
            cmd._longValue1 = value1;
            cmd._longValue2 = value2;
            cmd._longValue3 = value3;            
            m_CommandQueue.add(cmd);
        }

        _mutex.unlock();
    }

    public void AddVideoCommandFloat(final int command, final float value)
    {
        _mutex.lock();

        if (m_CommandQueue != null)
        {
            VideoCommand cmd = new VideoCommand();
            cmd._command = command;
            cmd._floatValue = value;
            m_CommandQueue.add(cmd);
        }

        _mutex.unlock();
    }

    public void RemoveDuplicateCommand(final int command)
    {        
        _mutex.lock();
        
        if (m_CommandQueue != null)
		{
            // Removes every queued command of this type, not just the first.
            m_CommandQueue.removeIf( t -> t._command == command);
		}
        
        _mutex.unlock();
    }

    /**
     * Does nothing until m_bVideo_AcceptCommands is set, so commands queued while opening wait for
     * the source's size. It then runs every queued command in order while holding _mutex, so Add
     * and Remove calls from other threads block until the drain ends. Commands of an unrecognised
     * type are removed without effect.
     */
    private void UpdateCommandQueue()
    {
        if (m_bVideo_AcceptCommands.get())
        {
            _mutex.lock();

            if (m_CommandQueue != null)
            {
                while (!m_CommandQueue.isEmpty()) 
                {
                    VideoCommand cmd = m_CommandQueue.poll();
                    
                    int commandType = cmd._command;
                    if (commandType == VideoCommand_Play)
                    {
                        _play();
                    }
                    else if (commandType == VideoCommand_Pause)
                    {
                        _pause();
                    }
                    else if (commandType == VideoCommand_Stop)
                    {
                        _stop();
                    }
                    else if (commandType == VideoCommand_Seek)
                    {
                        _seek(cmd._longValue1);
                    }
                    else if (commandType == VideoCommand_SeekFast)
                    {
                        _seekFast(cmd._longValue1);
                    }
                    else if (commandType == VideoCommand_SeekWithTolerances)
                    {
                        _seekWithTolerances(cmd._longValue1, cmd._longValue2, cmd._longValue3);
                    }
                    else if (commandType == VideoCommand_AudioVolumes)
                    {
                        UpdateAudioVolumes();
                    }
                    else if (commandType == VideoCommand_SetLooping)
                    {
                        UpdateLooping();
                    }
                    else if (commandType == VideoCommand_PlaybackRate)
                    {
                        _setPlaybackRate(cmd._floatValue);
                    }  
                    else if (commandType == VideoCommand_SetVideoTrack)
                    {
                        _SetVideoTrack(cmd._intValue);
                    }
                    else if (commandType == VideoCommand_SetAudioTrack)
                    {
                        _SetAudioTrack(cmd._intValue);
                    }
                    else if (commandType == VideoCommand_SetTextTrack)
                    {
                        _SetTextTrack(cmd._intValue);
                    }   
                    else if ( commandType == VideoCommand_SetVideoVariant )
                    {
                        _SetVideoVariant( cmd._intValue );
                    }                    
                }
            }

            _mutex.unlock();
        }
    }

    private void UpdateTextureTransform()
    {
    }

    /**
     * Runs for each new frame of the SurfaceTexture. It records the calling thread for
     * StartExtractFrame and counts the frame for Render.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        synchronized(this)
		{
			m_FrameArrivalThreadID = Thread.currentThread().getId();

			m_iNumberFramesAvailable.incrementAndGet();
        }
    }

    /**
     * Adds frames to the current window and, once at least 500 ms have passed, sets the rate to
     * frames divided by elapsed seconds and starts a new window. For example, 30 frames over 600
     * ms gives 50 fps. Shorter spans only accumulate frames.
     */
    private void UpdateDisplayFrameRate( int numberFramesToAdd )
    {
      	long currentNanoSeconds    = System.nanoTime();
      	long deltaTimeMS           = ( currentNanoSeconds - m_DisplayRate_LastSystemTimeMS ) / 1000000;
		m_DisplayRate_NumberFrames = m_DisplayRate_NumberFrames + numberFramesToAdd;

		if ( deltaTimeMS >= 500 )
		{
			m_DisplayRate_FrameRate        = m_DisplayRate_NumberFrames / (deltaTimeMS * 0.001f);
			m_DisplayRate_NumberFrames     = 0;
			m_DisplayRate_LastSystemTimeMS = currentNanoSeconds;
		}
    }

    /**
     * True if any network whose type name is WIFI or MOBILE (in any case) is both available and
     * connected. Other network types do not count, and a null context gives false.
     */
    private boolean GetHaveNetworkConnection()
    {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        if (m_Context != null)
        {
            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

			for ( Network network : cm.getAllNetworks() )
			{
				NetworkInfo networkInfo = cm.getNetworkInfo( network );

				if ( networkInfo != null )
				{
					if ( networkInfo.getTypeName().equalsIgnoreCase( "WIFI" ) )
					{
						if ( networkInfo.isAvailable() && networkInfo.isConnected() )
							haveConnectedWifi = true;
					}
					if ( networkInfo.getTypeName().equalsIgnoreCase( "MOBILE" ) )
					{
						if ( networkInfo.isAvailable() && networkInfo.isConnected() )
							haveConnectedMobile = true;
					}
				}
			}
        }
        
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Latches a stall only on the call where buffering switches on, for a stream that is playing,
     * when no Wi-Fi or mobile network is connected. The latch clears on the first call that sees
     * buffering off. For example, a playing stream whose buffering goes from false to true with no
     * network is stalled from that call until buffering turns false.
     */
    private boolean UpdateAndGetIsStalled_Simple()
    {
        boolean bIsPlaying = IsPlaying();
        boolean bIsBuffering = IsBuffering();

        // Update stalled status
        if (m_bIsStalled)
        {
            // If buffering is finished, we're not buffering
            if (!bIsBuffering)
            {
                m_bIsStalled = false;
				Log.i( "AVProVideo", "UpdateAndGetIsStalled_Simple : m_bIsStalled = FALSE | bIsPlaying = " + bIsPlaying + " | bIsBuffering = " + bIsBuffering );
            }
        }
        else
        {
            // If nothing but buffering has changed compared to last frame
            if (m_bIsStream && bIsPlaying && !m_bWasBuffering_Stalled && bIsBuffering)
            {
                // If there's no network connection
                if (!GetHaveNetworkConnection())
                {
                    m_bIsStalled = true;
					Log.i( "AVProVideo", "UpdateAndGetIsStalled_Simple : m_bIsStalled = TRUE | bIsPlaying = " + bIsPlaying + " | m_bWasBuffering_Stalled = " + m_bWasBuffering_Stalled + " | bIsBuffering = " + bIsBuffering );
                }
            }
        }

        m_bWasBuffering_Stalled = bIsBuffering;
        return m_bIsStalled;
    }

    private boolean UpdateAndGetIsStalled()
    {
		return false;
    }

	/**
	 * Adds the taken frames to m_FrameCount, which WaitForNewFrame watches, and feeds them to the
	 * display-rate measure. The texture timestamp is refreshed only when at least one frame
	 * arrived, and the method always returns true.
	 */
	public boolean Render()
	{
		// Takes the frames that onFrameAvailable counted since the last render
		int numFrames = m_iNumberFramesAvailable.getAndSet( 0 );
		m_FrameCount += numFrames;
		UpdateDisplayFrameRate( numFrames );
		if ( numFrames > 0 )
		{
			m_TextureTimeStamp = UpdateAPITextureTimestampNS();
		}
		return true;
    }
}
