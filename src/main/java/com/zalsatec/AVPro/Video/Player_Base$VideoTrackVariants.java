/*
 * Collects the variants of one video track in the order they are added. AddVariant builds a
 * Variant from each set of values, and GetNumVariants reports how many there are. m_aVariants
 * stays null until Player_Base's variant getters fill it.
 */
package com.zalsatec.AVPro.Video;

import java.util.ArrayList;

public final class Player_Base$VideoTrackVariants
{
	public final ArrayList< Player_Base$Variant > m_lVariantsForReturn;
	public Object[]                               m_aVariants;

	public Player_Base$VideoTrackVariants( final Player_Base base )
	{
		m_lVariantsForReturn = new ArrayList<>();
	}

	public final void AddVariant( final int   width,
								  final int   height,
								  final int   bitrate,
								  final int   stereoMode,
								  final float frameRate,
								  final String codecTag )
	{
		m_lVariantsForReturn.add( new Player_Base$Variant( width,
														   height,
														   bitrate,
														   stereoMode,
														   frameRate,
														   codecTag ) );
	}

	public final int GetNumVariants()
	{
		return m_lVariantsForReturn.size();
	}
}
