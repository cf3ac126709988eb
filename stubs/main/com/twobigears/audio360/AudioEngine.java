package com.twobigears.audio360;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

/**
 * Stand-in for Facebook's Audio360 spatial audio engine, which the registry does not serve. It
 * keeps what the player hands it (content channel index, latency, head rotation, tracking and
 * focus) and passes the audio on to the device's output unchanged: it renders nothing spatially.
 */
public class AudioEngine
{
	public int channelIndex = -1;
	public int latencyMs = 0;
	public final float[] listenerRotation = { 0, 0, 0, 1 };
	public final float[] focusOrientation = { 0, 0, 0, 1 };
	public boolean positionalTracking = false;
	public boolean focusEnabled = false;
	public float offFocusLevel = 0;
	public float focusWidth = 0;
	public boolean deleted = false;

	public AudioEngine( Context context )
	{
	}

	public AudioSink createAudioSink( AudioSink output, int channelIndex, int latencyMs )
	{
		this.channelIndex = channelIndex;
		this.latencyMs = latencyMs;
		// The audio goes straight to the given output, where Audio360 renders it spatially;
		// rotation, focus and tracking values set below are only stored and never affect the
		// sound.
		return new ForwardingAudioSink( output );
	}

	public void setListenerRotation( float x, float y, float z, float w )
	{
		Set( listenerRotation, x, y, z, w );
	}

	public void setFocusOrientation( float x, float y, float z, float w )
	{
		Set( focusOrientation, x, y, z, w );
	}

	public void setFocusProperties( float offFocusLevel, float focusWidth )
	{
		this.offFocusLevel = offFocusLevel;
		this.focusWidth = focusWidth;
	}

	public void enablePositionalTracking( boolean enable )
	{
		positionalTracking = enable;
	}

	public void enableFocus( boolean enable )
	{
		focusEnabled = enable;
	}

	public void delete()
	{
		deleted = true;
	}

	private static void Set( float[] quaternion, float x, float y, float z, float w )
	{
		quaternion[0] = x;
		quaternion[1] = y;
		quaternion[2] = z;
		quaternion[3] = w;
	}
}
