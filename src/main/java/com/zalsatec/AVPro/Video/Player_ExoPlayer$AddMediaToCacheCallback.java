/*
 * Decides which tracks of a prepared DownloadHelper go into the download cache, then queues the
 * request on Player_ExoPlayer's shared DownloadManager. Player_ExoPlayer.AddMediaToCache builds
 * this callback with the bounds and the selector parameters, wraps it in CachePreparation and
 * starts helper.prepare. onPrepared clears each period's default selection and adds overrides
 * renderer by renderer: video is filtered by the bounds, and other types take all tracks. It then
 * requests the download under the URI path as its id. Both callbacks end by releasing the helper,
 * so nothing may use the helper after they return.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Callback for DownloadHelper preparation: selects the tracks to cache for a URI, within the given
 * bitrate and resolution bounds, then queues the download. Every exit path releases the helper.
 */
public final class Player_ExoPlayer$AddMediaToCacheCallback implements DownloadHelper.Callback {
    public final Player_ExoPlayer player;
    /**
     * Player_ExoPlayer passes its preferred width, height and bitrate here, which start at 0 and
     * so begin with no limit.
     */
    public final int maximumRequiredResolutionHeight;
    public final int maximumRequiredResolutionWidth;
    public final double maximumRequiredBitRate;
    public final int minimumRequiredResolutionHeight;
    public final int minimumRequiredResolutionWidth;
    /**
     * AddMediaToCache passes 0 for all three minimums. Even then, an unset bitrate of -1 fails -1
     * >= 0.0, so such a track is kept only by the unknown-size rule or the fallback.
     */
    public final double minimumRequiredBitRate;
    /**
     * The same parameters the helper was built with; each override added below is applied with
     * them.
     */
    public final DefaultTrackSelector.Parameters trackSelectorParameters;
    public final Uri uri;

    public Player_ExoPlayer$AddMediaToCacheCallback(Player_ExoPlayer player, Uri uri, double minimumRequiredBitRate, int minimumRequiredResolutionWidth, int minimumRequiredResolutionHeight, double maximumRequiredBitRate, int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight, DefaultTrackSelector.Parameters trackSelectorParameters) {
        this.player = player;
        this.uri = uri;
        this.minimumRequiredBitRate = minimumRequiredBitRate;
        this.minimumRequiredResolutionWidth = minimumRequiredResolutionWidth;
        this.minimumRequiredResolutionHeight = minimumRequiredResolutionHeight;
        this.maximumRequiredBitRate = maximumRequiredBitRate;
        this.maximumRequiredResolutionWidth = maximumRequiredResolutionWidth;
        this.maximumRequiredResolutionHeight = maximumRequiredResolutionHeight;
        this.trackSelectorParameters = trackSelectorParameters;
    }

    /**
     * Runs once preparation has finished. The helper's period and track info stay readable only
     * until the release at the end.
     */
    public final void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
        AVPLog.Debug("AddMediaToCache() : onPrepared");
        // Without a manager there is nothing to queue the request to, so the helper is only
        // released.
        if (Player_ExoPlayer.s_DownloadManager == null) {
            if (AVPLog.CompareLogLevels(AVPLog.LogLevel_Info, AVPLog.LogLevel_Warning) >= 0) {
                Log.w("AVProVideo", AVPLog.BuildLogMessage(MessageFormat.format("AddMediaToCache() : onPrepared : DownloadManager is NULL", new Object[0]), AVPLog.LogLevel_Warning));
            }
            helper.release();
            return;
        }
        // Logs every period's tracks before any selection is changed.
        player.LogDownloadHelper(helper, uri.getPath());
        AVPLog.Debug("minimumRequiredBitRate = " + minimumRequiredBitRate + " | minimumRequiredResolutionWidth = " + minimumRequiredResolutionWidth + " | minimumRequiredResolutionHeight = " + minimumRequiredResolutionHeight);
        AVPLog.Debug("maximumRequiredBitRate = " + maximumRequiredBitRate + " | maximumRequiredResolutionWidth = " + maximumRequiredResolutionWidth + " | maximumRequiredResolutionHeight = " + maximumRequiredResolutionHeight);
        // Without track info (progressive media) there is nothing to select per period, and the
        // whole media is downloaded.
        for (int periodIndex = 0; tracksInfoAvailable && periodIndex < helper.getPeriodCount(); periodIndex++) {
            // Clears the helper's default selections so that only the overrides added below are
            // downloaded for this period.
            helper.clearTrackSelections(periodIndex);
            // The mapped info tells, for each renderer, which groups it can play and whether each
            // track is supported; the group and track indexes below refer to it.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(periodIndex);
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                // Collected for one renderer and added in one call; each override names a group
                // index within this renderer's TrackGroupArray.
                ArrayList<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
                // Video tracks are filtered by the bounds; every other renderer gets all tracks of
                // every group.
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        ArrayList<Integer> tracks = new ArrayList<>();
                        // Stays -1 when no track of the group was tested, and then no fallback is
                        // added.
                        int last_track = -1;
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            // A group with a single track is tested even if it is not handled;
                            // otherwise only handled tracks are tested.
                            if (trackGroup.length == 1 || mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                                Format trackFormat = trackGroup.getFormat(trackIndex);
                                AVPLog.Debug("Testing video track (rendererType = " + rendererType + " | rendererIndex = " + rendererIndex + "): bitrate = " + trackFormat.bitrate + " | resolution = " + trackFormat.width + "x" + trackFormat.height);
                                // Minimums have no opt-out value; an unset bitrate of -1 fails any
                                // positive minimum bitrate.
                                boolean isAboveMinimum = trackFormat.bitrate >= minimumRequiredBitRate && trackFormat.height >= minimumRequiredResolutionHeight && trackFormat.width >= minimumRequiredResolutionWidth;
                                // A maximum of zero or less disables that limit. For example, with
                                // maximum bitrate 0, width 1920 and height 0, a 1280x720 track
                                // passes and a 3840x2160 one fails on width alone.
                                boolean isBelowMaximum = (trackFormat.bitrate <= maximumRequiredBitRate || maximumRequiredBitRate <= 0.0d) && ((trackFormat.width <= maximumRequiredResolutionWidth || maximumRequiredResolutionWidth <= 0) && (trackFormat.height <= maximumRequiredResolutionHeight || maximumRequiredResolutionHeight <= 0));
                                // A track with both dimensions negative (unknown size) is kept
                                // whatever the bounds.
                                if ((isAboveMinimum && isBelowMaximum) || (trackFormat.width < 0 && trackFormat.height < 0)) {
                                    AVPLog.Debug("Adding video track (rendererType = " + rendererType + " | rendererIndex = " + rendererIndex + "): bitrate = " + trackFormat.bitrate + " | resolution = " + trackFormat.width + "x" + trackFormat.height);
                                    tracks.add(trackIndex);
                                }
                                // Set for every tested track, so it ends as the last one tested,
                                // matched or not.
                                last_track = trackIndex;
                            }
                        }
                        // No track matched the limits: fall back to the last supported track
                        if (tracks.size() == 0 && last_track > -1) {
                            // For example, with tracks of height 720, 1080 and 2160, all handled,
                            // and a maximum height of 480, none matches and the 2160 track, tested
                            // last, is kept.
                            tracks.add(last_track);
                        }
                        if (tracks.size() > 0) {
                            // One override per group holds every matched index, so a download can
                            // keep several variants of the same group.
                            overrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(tracks)));
                        }
                    }
                } else {
                    // Non-video renderers take every track of every group, whether supported or
                    // not.
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        ArrayList<Integer> tracks = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            AVPLog.Debug("Adding (rendererType = " + rendererType + " | rendererIndex = " + rendererIndex + ") periodIndex = " + periodIndex + " | groupIndex = " + groupIndex + " | trackIndex = " + trackIndex + " | format = " + trackGroup.getFormat(trackIndex).toString());
                            tracks.add(trackIndex);
                        }
                        if (tracks.size() > 0) {
                            overrides.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(tracks)));
                        }
                    }
                }
                // A renderer with no overrides gets no selection, so after the clear above none of
                // its tracks are downloaded.
                if (overrides.size() > 0) {
                    // Applies the overrides for this renderer only, on top of the cleared
                    // selection.
                    helper.addTrackSelectionForSingleRenderer(periodIndex, rendererIndex, trackSelectorParameters, overrides);
                }
            }
        }
        if (Player_ExoPlayer.s_DownloadManager != null) {
            // The URI path is the download id and no custom data is attached.
            DownloadRequest downloadRequest = helper.getDownloadRequest(uri.getPath(), null);
            AVPLog.Debug("downloadRequest streamKeys = " + downloadRequest.streamKeys);
            // This only queues the request, and the manager runs it on its own threads. A request
            // whose id already exists is merged into that download.
            Player_ExoPlayer.s_DownloadManager.addDownload(downloadRequest);
        }
        // Released on every path; after this the helper's track info must not be read.
        helper.release();
    }

    /**
     * Preparation failed: only logged, and the helper is released so its resources are not kept.
     */
    public final void onPrepareError(DownloadHelper helper, IOException e) {
        // When the callback is wrapped by CachePreparation, the id is already marked as failed
        // before this runs; here the error is only logged.
        Log.e("AVProVideo", "Error whilst preparing to cache video : " + e.getMessage());
        helper.release();
    }
}
