/*
 * Builds one video variant as a track-info object with no byte part and seven doubles: width,
 * height, bitrate, stereo mode, frame rate and two codec codes. GetCodecTypeFromString turns a
 * codec tag into the integer code kept in those last two slots.
 */
package com.zalsatec.AVPro.Video;

public final class Player_Base$Variant
	{
		public final Player_Base$TrackInfoForReturn m_Variant;

		public Player_Base$Variant( final int    width,
									final int    height,
									final int    bitrate,
									final int    stereoMode,
									final float  frameRate,
									final String codecTag )
		{
			// Part 1 has length zero and part 2 has seven slots. The int and float arguments are
			// widened to double, so a frame rate of 29.97f is stored as that float's exact double
			// value, not as 29.97.
			m_Variant = new Player_Base$TrackInfoForReturn( 0, 7 );
			m_Variant.m_aPart2[0] = width;
			m_Variant.m_aPart2[1] = height;
			m_Variant.m_aPart2[2] = bitrate;
			m_Variant.m_aPart2[3] = stereoMode;
			m_Variant.m_aPart2[4] = frameRate;

			m_Variant.m_aPart2[5] = GetCodecTypeFromString( codecTag );
			m_Variant.m_aPart2[6] = GetCodecTypeFromString( "" );
		}

		// Maps a codec tag to its four-character code packed into an integer
		public static long GetCodecTypeFromString( String codecTag )
		{
			// Tags are tested as prefixes, case-sensitively and in the order below, and the first
			// match wins. So "avc1.640028" yields the avc1 code, while "AVC1" or a tag not listed
			// falls through to 0. A null tag also gives 0.
			if ( codecTag == null )
			{
				return 0;
			}
			else if ( codecTag.startsWith( "ac-3" ) )
			{
				return 0x61632d33;
			}
			else if ( codecTag.startsWith( "alac" ) )
			{
				return 0x616c6163;
			}
			else if ( codecTag.startsWith( "avc1" ) )
			{
				return 0x61766331;
			}
			else if ( codecTag.startsWith( "avc3" ) )
			{
				return 0x61766333;
			}
			else if ( codecTag.startsWith( "dvh1" ) )
			{
				return 0x64766831;
			}
			else if ( codecTag.startsWith( "dvhe" ) )
			{
				return 0x64766865;
			}
			else if ( codecTag.startsWith( "ec-3" ) )
			{
				return 0x65632d33;
			}
			else if ( codecTag.startsWith( "fLaC" ) )
			{
				return 0x664c6143;
			}
			else if ( codecTag.startsWith( "hev1" ) )
			{
				return 0x68657631;
			}
			else if ( codecTag.startsWith( "hvc1" ) )
			{
				return 0x68766331;
			}
			else if ( codecTag.startsWith( "mjpg" ) )
			{
				return 0x6d6a7067;
			}
			else if ( codecTag.startsWith( "mp4a" ) )
			{
				return 0x6d703461;
			}
			else if ( codecTag.startsWith( "stpp" ) )
			{
				return 0x73747070;
			}
			else if ( codecTag.startsWith( "wvtt" ) )
			{
				return 0x77767474;
			}

			return 0;
		}
	}
