/*
 * Holds one track's description as an array of byte arrays plus an array of doubles, handed out
 * together as a two-slot Object array.
 */
package com.zalsatec.AVPro.Video;

public final class Player_Base$TrackInfoForReturn
    {
		public byte[][] m_aPart1 = null;
		public double[] m_aPart2 = null;
		public final Object[] m_aObjects;

		public Player_Base$TrackInfoForReturn( final int p1length, final int p2length )
		{
			m_aObjects = new Object[2];
			m_aPart1   = new byte[p1length][];
			m_aPart2   = new double[p2length];

			m_aObjects[0] = m_aPart1;
			m_aObjects[1] = m_aPart2;
		}
    }
