package com.zalsatec.AVPro.Video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's decoders, which Robolectric does not have: pass-through decoders
 * registered through Robolectric's public API. An H.264 decoder copies its input, and each frame
 * released for rendering reaches the codec's output surface; the AAC decoder writes 1024 frames of
 * silent 16-bit PCM per input frame. Nothing is decoded.
 */
public final class StubDecoders
{
	// A software-style and a hardware-style name, as MediaCodecSelector_Custom tells them apart
	public static final String SOFTWARE_AVC = "c2.android.avc.decoder";
	public static final String HARDWARE_AVC = "OMX.hardware.video.decoder.avc";
	public static final String SOFTWARE_AAC = "c2.android.aac.decoder";

	/**
	 * The AAC decoder and each H.264 decoder named.
	 */
	public static void Register( String... videoDecoderNames )
	{
		Add( SOFTWARE_AAC, MediaFormat.MIMETYPE_AUDIO_AAC, true, CodecProfileLevel.AACObjectLC, 0 );
		for ( String name : videoDecoderNames )
		{
			Add( name, MediaFormat.MIMETYPE_VIDEO_AVC, name.equals( SOFTWARE_AVC ), CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52 );
		}
	}

	private static void Add( String name, String mimeType, boolean software, int profile, int level )
	{
		MediaFormat format = new MediaFormat();
		format.setString( MediaFormat.KEY_MIME, mimeType );
		CodecProfileLevel profileLevel = new CodecProfileLevel();
		profileLevel.profile = profile;
		profileLevel.level = level;
		MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
			.setMediaFormat( format )
			.setProfileLevels( new CodecProfileLevel[] { profileLevel } );
		if ( !mimeType.startsWith( "audio" ) )
		{
			capabilities.setColorFormats( new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible } );
		}
		ShadowMediaCodecList.addCodec( MediaCodecInfoBuilder.newBuilder()
			.setName( name )
			.setIsSoftwareOnly( software )
			.setIsHardwareAccelerated( !software )
			.setCapabilities( capabilities.build() )
			.build() );
		ShadowMediaCodec.addDecoder( name, new ShadowMediaCodec.CodecConfig( 100000, 100000, new PassThrough( mimeType.startsWith( "audio" ) ) ) );
	}

	private static final class PassThrough implements ShadowMediaCodec.CodecConfig.Codec
	{
		private final boolean m_bAudio;
		private int m_iChannels = 2;

		PassThrough( boolean audio )
		{
			m_bAudio = audio;
		}

		@Override
		public void onConfigured( MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags )
		{
			if ( format.containsKey( MediaFormat.KEY_CHANNEL_COUNT ) )
			{
				m_iChannels = format.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
			}
		}

		@Override
		public void process( ByteBuffer in, ByteBuffer out )
		{
			if ( m_bAudio )
			{
				// The input is consumed unread, so the output is silence whatever the stream
				// holds, where a device's AAC decoder outputs the decoded samples.
				in.position( in.limit() );
				out.put( new byte[1024 * 2 * m_iChannels] );
				return;
			}
			// The output is the input bytes unchanged, where a device's H.264 decoder writes
			// decoded pictures.
			out.put( in );
		}
	}

	/**
	 * Robolectric's MediaCodec, which also hands each frame released for rendering to the output
	 * surface (the one configured, or the one set later), as a device's codec does.
	 */
	@Implements( MediaCodec.class )
	public static class RenderingMediaCodec extends ShadowMediaCodec
	{
		private Surface m_Surface = null;

		@Override
		@Implementation( minSdk = 27 )
		protected void native_configure( String[] keys, Object[] values, Surface surface, MediaCrypto crypto, @ClassName( "android.os.IHwBinder" ) Object hwBinder, int flags )
		{
			m_Surface = surface;
			super.native_configure( keys, values, surface, crypto, hwBinder, flags );
		}

		@Implementation
		protected void native_setSurface( Surface surface )
		{
			m_Surface = surface;
		}

		@Override
		@Implementation
		protected void releaseOutputBuffer( int index, boolean render )
		{
			super.releaseOutputBuffer( index, render );
			if ( render && m_Surface != null )
			{
				ShadowManagerNative.FrameRendered( m_Surface );
			}
		}

		@Override
		@Implementation
		protected void releaseOutputBuffer( int index, long renderTimestampNs )
		{
			releaseOutputBuffer( index, true );
		}
	}
}
