package com.zalsatec.AVPro.Video;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native library AVProVideo2Native, which renders the frames into the engine's
 * texture and holds the audio capture buffers; it cannot be had here. A Robolectric shadow of
 * Manager's native methods: a Surface over a SurfaceTexture per player whose frames reach that
 * player's onFrameAvailable and are counted, and a float ring buffer per player for audio capture.
 * It renders nothing.
 */
@Implements( value = Manager.class, isInAndroidSdk = false )
public class ShadowManagerNative
{
	private static final Map< Integer, SurfaceTexture > s_Textures = new HashMap<>();
	private static final Map< Surface, Runnable > s_FrameSinks = new HashMap<>();
	private static final Map< Integer, Integer > s_FrameCounts = new HashMap<>();
	private static final Map< Integer, RingBuffer > s_AudioBuffers = new HashMap<>();
	private static int s_iLastOffered = 0;

	@Implementation
	protected static void nativeInit()
	{
	}

	@Implementation
	protected static synchronized void nativeDestroy( int playerIndex )
	{
		DestroySurface( playerIndex );
		s_FrameCounts.remove( playerIndex );
		s_AudioBuffers.remove( playerIndex );
	}

	// Called as Player_Base.UpdateForResolutionChange calls it: player index, width, height, rotation
	@Implementation
	protected static synchronized Surface CreateSurface( int playerIndex, int width, int height, int rotation )
	{
		DestroySurface( playerIndex );
		final Player_Base player = Manager.GetAVProClassForPlayerIndex( playerIndex );
		final SurfaceTexture texture = new SurfaceTexture( 0 );
		texture.setDefaultBufferSize( width, height );
		texture.setOnFrameAvailableListener( player );
		Surface surface = new Surface( texture );
		s_Textures.put( playerIndex, texture );
		s_FrameSinks.put( surface, () ->
		{
			synchronized ( ShadowManagerNative.class )
			{
				s_FrameCounts.merge( playerIndex, 1, Integer::sum );
			}
			if ( player != null )
			{
				player.onFrameAvailable( texture );
			}
		} );
		return surface;
	}

	/**
	 * What the device's BufferQueue does when a decoder renders a frame into a surface from
	 * CreateSurface: the texture's frame listener hears of it.
	 */
	public static void FrameRendered( Surface surface )
	{
		Runnable sink;
		synchronized ( ShadowManagerNative.class )
		{
			sink = s_FrameSinks.get( surface );
		}
		if ( sink != null )
		{
			sink.run();
		}
	}

	@Implementation
	protected static synchronized void DestroySurface( int playerIndex )
	{
		SurfaceTexture texture = s_Textures.remove( playerIndex );
		if ( texture != null )
		{
			texture.release();
		}
	}

	@Implementation
	protected static synchronized int GetTextureFrameCount( int playerIndex )
	{
		return s_FrameCounts.getOrDefault( playerIndex, 0 );
	}

	@Implementation
	protected static synchronized void AudioCaptureBuffer_Initialise( int playerIndex, int channelCount )
	{
		// Two seconds at 48 kHz
		s_AudioBuffers.put( playerIndex, new RingBuffer( 48000 * 2 * channelCount ) );
	}

	@Implementation
	protected static synchronized void AudioCaptureBuffer_Destroy( int playerIndex )
	{
		s_AudioBuffers.remove( playerIndex );
	}

	// All of the data, or none of it when there is no room
	@Implementation
	protected static synchronized boolean AudioCaptureBuffer_OfferBytes( int playerIndex, float[] data, int channelCount )
	{
		RingBuffer buffer = s_AudioBuffers.get( playerIndex );
		s_iLastOffered = playerIndex;
		return buffer != null && buffer.Offer( data );
	}

	@Implementation
	protected static synchronized int AudioCaptureBuffer_GetSpaceUsed( int playerIndex )
	{
		RingBuffer buffer = s_AudioBuffers.get( playerIndex );
		return ( buffer != null ) ? buffer.m_iUsed : 0;
	}

	// Whole frames from the buffer offered to last; returns the number of floats written
	@Implementation
	protected static synchronized int AudioCaptureBuffer_Poll( float[] output, int channelCount )
	{
		RingBuffer buffer = s_AudioBuffers.get( s_iLastOffered );
		return ( buffer != null ) ? buffer.Poll( output, channelCount ) : 0;
	}

	@Implementation
	protected static synchronized void AudioCaptureBuffer_Reset( int playerIndex )
	{
		RingBuffer buffer = s_AudioBuffers.get( playerIndex );
		if ( buffer != null )
		{
			buffer.m_iUsed = 0;
		}
	}

	private static final class RingBuffer
	{
		private final float[] m_aData;
		private int m_iRead = 0;
		private int m_iUsed = 0;

		RingBuffer( int capacity )
		{
			m_aData = new float[capacity];
		}

		boolean Offer( float[] data )
		{
			if ( data.length > m_aData.length - m_iUsed )
			{
				return false;
			}
			for ( int i = 0; i < data.length; ++i )
			{
				m_aData[( m_iRead + m_iUsed + i ) % m_aData.length] = data[i];
			}
			m_iUsed += data.length;
			return true;
		}

		int Poll( float[] output, int channelCount )
		{
			int count = Math.min( output.length, m_iUsed );
			count -= count % channelCount;
			for ( int i = 0; i < count; ++i )
			{
				output[i] = m_aData[( m_iRead + i ) % m_aData.length];
			}
			m_iRead = ( m_iRead + count ) % m_aData.length;
			m_iUsed -= count;
			return count;
		}
	}
}
