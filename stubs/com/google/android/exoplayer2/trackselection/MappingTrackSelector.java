// Stand-in for ExoPlayer 2.8's MappingTrackSelector (com.google.android.exoplayer2.trackselection),
// which no registry serves: maps each track group to the first renderer of its track type, keeps
// that mapping (MappedTrackInfo) and lets a subclass choose from it. The stand-in player has no
// decoders to ask, so every track counts as handled.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    /** The track groups of each renderer and how well the renderer supports them. */
    public static final class MappedTrackInfo {

        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** RENDERER_SUPPORT_PLAYABLE_TRACKS when the renderer has tracks, else _NO_TRACKS. */
        public int getRendererSupport(int rendererIndex) {
            return rendererTrackGroups[rendererIndex].length == 0 ? RENDERER_SUPPORT_NO_TRACKS
                    : RENDERER_SUPPORT_PLAYABLE_TRACKS;
        }

        /** The best support among the renderers of the track type (C.TRACK_TYPE_*). */
        public int getTypeSupport(int trackType) {
            int bestSupport = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < rendererTrackTypes.length; i++) {
                if (rendererTrackTypes[i] == trackType) {
                    bestSupport = Math.max(bestSupport, getRendererSupport(i));
                }
            }
            return bestSupport;
        }

        /** A RendererCapabilities.ADAPTIVE_* value for switching between all tracks of the group. */
        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            return rendererTrackGroups[rendererIndex].get(groupIndex).length > 1
                    ? RendererCapabilities.ADAPTIVE_SEAMLESS : RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
        }
    }

    private MappedTrackInfo currentMappedTrackInfo;

    /** The mapping of the last selection, or null before the first. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> rendererGroups = new ArrayList<>();
        for (int i = 0; i < rendererTypes.length; i++) {
            rendererGroups.add(new ArrayList<TrackGroup>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int type = group.length == 0 ? C.TRACK_TYPE_UNKNOWN : group.getFormat(0).getTrackType();
            int renderer = -1;
            for (int i = 0; i < rendererTypes.length && renderer == -1; i++) {
                if (rendererTypes[i] == type) {
                    renderer = i;
                }
            }
            if (renderer != -1) {
                rendererGroups.get(renderer).add(group);
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray(rendererGroups.get(i).toArray(new TrackGroup[0]));
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTypes.clone(), rendererTrackGroups);
        return new TrackSelectionArray(selectTracks(currentMappedTrackInfo));
    }

    /** One selection (or null) per renderer of the mapping. */
    protected abstract TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo);
}
