/*
 * Picks decoders for media3 ExoPlayer and can narrow video decoders to software implementations.
 * When built with preferSoftware true, video MIME types query MediaCodecUtil directly and keep
 * only the entries whose names IsSoftwareCodec accepts. Every other request goes to
 * MediaCodecSelector.DEFAULT.
 */
package com.zalsatec.AVPro.Video;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaCodecSelector_Custom  implements  MediaCodecSelector {

    /**
     * Set once in the constructor; when false, every request goes to the default selector.
     */
    private boolean m_PreferSoftware = false;

    public MediaCodecSelector_Custom( boolean preferSoftware )
    {
        m_PreferSoftware = preferSoftware;
    }

    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,boolean requiresTunnelingDecoder ) throws MediaCodecUtil.DecoderQueryException
    {
        // Matches any MIME type that contains "video", such as "video/avc"; "audio/mp4a-latm"
        // takes the default branch.
        if (mimeType.contains("video") && m_PreferSoftware  ){

            List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder,requiresTunnelingDecoder);
            List<MediaCodecInfo> decoderInfos_software = new ArrayList<MediaCodecInfo>();
            for( int i = 0; i < decoderInfos.size(); i++)
            {
                if ( IsSoftwareCodec(decoderInfos.get(i).name) ) {
                    AVPLog.Error("IsSoftwareCodec TRUE = " + decoderInfos.get(i).name.toLowerCase() );
                    decoderInfos_software.add(decoderInfos.get( i ) );
                }
            }
            // Keeps the platform order; where no software decoder exists for this type (or none
            // that is secure, when one is required), the other decoders serve.
            return decoderInfos_software.isEmpty() ? decoderInfos : decoderInfos_software;
        }
        else{
            return MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder,requiresTunnelingDecoder);
        }
    }

    public boolean IsSoftwareCodec( String codec_name )
    {
        // Compares in lowercase. A name counts as software if it starts with omx.google. or
        // c2.android., or if it starts with neither omx. nor c2. So c2.android.avc.decoder passes,
        // and so does a name with neither prefix, while omx.qcom.video.decoder.avc fails.
        return codec_name.toLowerCase().startsWith("omx.google.") || codec_name.toLowerCase().startsWith("c2.android.") || !codec_name.toLowerCase().startsWith("omx.") && !codec_name.toLowerCase().startsWith("c2.");
    }
}
