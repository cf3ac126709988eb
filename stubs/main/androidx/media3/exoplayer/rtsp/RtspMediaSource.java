package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * Stand-in for media3's RTSP module, which the registry does not serve: it keeps the members that
 * Player_ExoPlayer calls, and no RTSP source can be made, so an RTSP open fails.
 */
public final class RtspMediaSource
{
	public static final class Factory
	{
		private boolean m_bForceUseRtpTcp = false;

		public Factory setForceUseRtpTcp( boolean forceUseRtpTcp )
		{
			m_bForceUseRtpTcp = forceUseRtpTcp;
			return this;
		}

		/**
		 * Always throws here, where media3's factory returns an RTSP source for the item.
		 */
		public MediaSource createMediaSource( MediaItem mediaItem )
		{
			throw new IllegalStateException( "RTSP is not available in this build (forceUseRtpTcp = " + m_bForceUseRtpTcp + ")" );
		}
	}
}
