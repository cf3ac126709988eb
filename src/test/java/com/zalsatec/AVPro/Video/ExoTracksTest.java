/*
 * Checks what the ExoPlayer back end reports and selects among tracks, HLS variants and text cues,
 * and which video decoder it picks. Track info comes back in two parts: UTF-16LE strings as byte
 * arrays, name first and language second, and a double array of numbers, such as width, height and
 * frame rate for video, or channels and sample rate for audio. WriteHls builds a master playlist
 * with two variants and a subtitle group in the activity's cache folder, and ExoCacheTest reuses
 * it. StubDecoders registers named AVC decoders, and VideoDecoder reads back the name ExoPlayer
 * initialised.
 */
package com.zalsatec.AVPro.Video;

import static com.zalsatec.AVPro.Video.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks, variants, text and decoder choice with the ExoPlayer back end.
 */
@RunWith( RobolectricTestRunner.class )
public class ExoTracksTest
{
	@Rule
	public final Players m_Players = new Players();

	static String Text( byte[] part )
	{
		// Manager returns strings as UTF-16LE bytes; an empty array decodes to the empty string.
		return new String( part, StandardCharsets.UTF_16LE );
	}

	@Test
	public void ReportsTracksWithTheirNumbers()
	{
		int index = Make( Manager.EXOPLAYER, true );
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 );
		// AssetInfo must have been updated at some point while waiting for the size to become
		// known.
		assertTrue( ( RunUntil( index, () -> Manager._GetWidth( index ) > 0, 20000 ) & Status_UpdatedAssetInfo ) != 0 );
		Object[] video = Manager.Player_GetVideoTrackInfo( index, 0 );
		Object[] audio = Manager.Player_GetAudioTrackInfo( index, 0 );
		Object[] text = Manager.Player_GetTextTrackInfo( index, 0 );
		assertEquals( "en", Text( ( (byte[][]) video[0] )[1] ) );
		assertEquals( "fr", Text( ( (byte[][]) audio[0] )[1] ) );
		assertEquals( "de", Text( ( (byte[][]) text[0] )[1] ) );
		assertEquals( 160, ( (double[]) video[1] )[1], 0 );
		assertEquals( 120, ( (double[]) video[1] )[2], 0 );
		assertEquals( 15, ( (double[]) video[1] )[3], 0.01 );
		// Elements 1 and 2 of the audio numbers are a channel count of 1 and a sample rate of
		// 22050.
		assertArrayEquals( new double[] { 1, 22050 }, java.util.Arrays.copyOfRange( (double[]) audio[1], 1, 3 ), 0 );
		// There is only one text track, so index 1 is out of range and gives null.
		assertEquals( null, Manager.Player_GetTextTrackInfo( index, 1 ) );
		double[] state = Manager.Player_GetState( index );
		// Elements 3 to 5 of the state are the selected track numbers; text starts unselected at
		// -1.
		assertArrayEquals( new double[] { 0, 0, -1 }, java.util.Arrays.copyOfRange( state, 3, 6 ), 0 );
		assertEquals( 1, Manager._GetCurrentAudioTrackNumChannels( index ) );
	}

	@Test
	public void ShowsTextCuesOfTheSelectedTrackInOrder()
	{
		int index = Open( Manager.EXOPLAYER, Media( "clip.mp4" ) );
		// Track type 2 is text; selecting track 0 makes its cues show and sets state element 5 to
		// 0.
		Manager.Player_SetTrack( index, 2, 0 );
		// Paused at a time within each cue in turn, which playback under Robolectric may jump past
		List< String > cues = new ArrayList<>();
		for ( double time : new double[] { 0.5, 1.4 } )
		{
			// Seeking while paused keeps the time inside one cue, so each cue is read once and in
			// order.
			Player( index ).Seek( time );
			RunUntil( index, () -> ( Status( index ) & Status_UpdatedText ) != 0 && Text( Manager.Player_GetCurrentTextCueAsByteArray( index ) ).length() > 0, 20000 );
			cues.add( Text( Manager.Player_GetCurrentTextCueAsByteArray( index ) ) );
		}
		assertEquals( List.of( "First cue", "Second cue" ), cues );
		assertEquals( 0, Manager.Player_GetState( index )[5], 0 );

		// Selecting -1 turns text off: state element 5 goes back to -1 and the cue becomes empty.
		Manager.Player_SetTrack( index, 2, -1 );
		RunUntil( index, () -> Manager.Player_GetState( index )[5] == -1, 20000 );
		assertEquals( "", Text( Manager.Player_GetCurrentTextCueAsByteArray( index ) ) );
	}

	static String WriteHls( String name ) throws Exception
	{
		File folder = Harness.s_Activity.getCacheDir();
		// The segment is copied beside the playlists because they name it by a relative path.
		Files.copy( new File( Media( "segment.ts" ) ).toPath(), new File( folder, "segment.ts" ).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
		String media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\nsegment.ts\n#EXT-X-ENDLIST\n";
		Write( "low.m3u8", media.getBytes() );
		Write( "high.m3u8", media.getBytes() );
		// The subtitle playlist reuses the media one with the segment name swapped for the VTT
		// file, whose single cue runs from 0.1 s to 1.9 s.
		Write( "subs.m3u8", media.replace( "segment.ts", "subs.vtt" ).getBytes() );
		Write( "subs.vtt", "WEBVTT\n\n00:00.100 --> 00:01.900\nCaption\n".getBytes() );
		// Both variants point at identical media playlists and differ only in declared bandwidth
		// and resolution, 100000 at 160x120 and 300000 at 320x240; both use the subs group.
		Write( name, ( "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Captions\",LANGUAGE=\"en\",URI=\"subs.m3u8\"\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=160x120,CODECS=\"avc1.64000c,mp4a.40.2\",SUBTITLES=\"subs\"\nlow.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x240,CODECS=\"avc1.64000c,mp4a.40.2\",SUBTITLES=\"subs\"\nhigh.m3u8\n" ).getBytes() );
		return new File( folder, name ).getPath();
	}

	@Test
	public void ReportsAndSelectsVariantsOfAnHlsStream() throws Exception
	{
		int index = Make( Manager.EXOPLAYER, true );
		// The format hint says HLS where the name does not
		Manager.Player_OpenURL( index, WriteHls( "master.txt" ), "", 0, 1 );
		int seen = RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		assertTrue( ( seen & Status_HasVariants ) != 0 );
		// Asset info element 8 holds the variant count.
		assertEquals( 2, Manager.Player_GetAssetInfo( index )[8], 0 );
		assertEquals( "Captions", Text( ( (byte[][]) Manager.Player_GetTextTrackInfo( index, 0 )[0] )[0] ) );
		Object[] variants = Manager.Player_GetVideoTrackVariantsInfo( index, 0 );
		assertEquals( 2, variants.length );
		// Each variant's numbers begin with width, height and bitrate, in the master playlist's
		// order.
		assertArrayEquals( new double[] { 160, 120, 100000 }, java.util.Arrays.copyOf( (double[]) ( (Object[]) variants[0] )[1], 3 ), 0 );
		assertArrayEquals( new double[] { 320, 240, 300000 }, java.util.Arrays.copyOf( (double[]) ( (Object[]) variants[1] )[1], 3 ), 0 );

		Manager.Player_SetVideoVariant( index, 1 );
		Player( index ).Play();
		// The chosen variant takes effect once playback runs, and its 300000 bitrate then shows as
		// the current one.
		RunUntil( index, () -> Manager.Player_GetVideoVariant( index ) == 1, 20000 );
		assertEquals( 300000, Manager._GetCurrentVideoTrackBitrate( index ) );
		Manager.Player_SetVideoVariant( index, -1 );
		// With -1 the choice goes back to automatic, and the video group again holds both
		// variants, length 2.
		RunUntil( index, () -> Player( index ).GetCurrentVideoTrackVariantIndex() > -1, 20000 );
		assertEquals( 2, ( (Player_ExoPlayer) Player( index ) ).m_ExoPlayer.getCurrentTracks().getGroups().stream().filter( g -> g.getType() == 2 ).findFirst().get().getMediaTrackGroup().length );
	}

	@Test
	public void PreferredMaximumSizeKeepsTheSmallerVariant() throws Exception
	{
		int index = Make( Manager.EXOPLAYER, true );
		// A preferred maximum of 200 by 200 admits 160x120 but not 320x240, so variant 0 plays.
		Manager.Player_SetPlayerSettings( index, false, 0, 0, 0, 0, 200, 200, false, false );
		Manager.Player_OpenURL( index, WriteHls( "master.txt" ), "", 0, 1 );
		RunUntil( index, () -> Manager._CanPlay( index ), 20000 );
		Player( index ).Play();
		RunUntil( index, () -> Manager.Player_GetState( index )[1] > 0.5, 20000 );
		assertEquals( 0, Manager.Player_GetVideoVariant( index ) );
	}

	// The name of the video decoder that the player's ExoPlayer sets up for the clip
	static String VideoDecoder( int index )
	{
		// A one-element array lets the anonymous listener store the name, since captured locals
		// must be effectively final.
		String[] name = { null };
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 );
		Tick( index );
		( (Player_ExoPlayer) Player( index ) ).m_ExoPlayer.addAnalyticsListener( new AnalyticsListener()
		{
			@Override
			public void onVideoDecoderInitialized( EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs )
			{
				name[0] = decoderName;
			}
		} );
		// Returns the first video decoder initialised for this open.
		RunUntil( index, () -> name[0] != null, 20000 );
		return name[0];
	}

	@Test
	public void SoftwareDecodingPrefersSoftwareDecoders()
	{
		// With a software decoder registered next to the hardware one, a player made with false
		// picks software and one made with true picks hardware.
		StubDecoders.Register( StubDecoders.SOFTWARE_AVC );
		assertEquals( StubDecoders.SOFTWARE_AVC, VideoDecoder( Make( Manager.EXOPLAYER, false ) ) );
		assertEquals( StubDecoders.HARDWARE_AVC, VideoDecoder( Make( Manager.EXOPLAYER, true ) ) );
	}

	@Test
	public void SoftwareDecodingFallsBackToAHardwareDecoder()
	{
		// Only a hardware decoder is registered: it decodes the video all the same
		int index = Make( Manager.EXOPLAYER, false );
		Manager.Player_OpenURL( index, Media( "clip.mp4" ), "", 0, 0 );
		RunUntil( index, () -> Manager._GetWidth( index ) == 160, 20000 );
		// Video still decodes at 160 wide, and state element 3 holds track 0 rather than -1.
		assertEquals( 0, Manager.Player_GetState( index )[3], 0 );
	}
}
