// Stand-in for ExoPlayer 2.8's DefaultTrackSelector (com.google.android.exoplayer2.trackselection),
// which no registry serves. Per renderer: nothing when the parameters disable it; the tracks of a
// selection override when the parameters hold one for its track groups; otherwise, for video and
// audio, the first group (all its tracks, through the adaptive factory, for video).
package com.google.android.exoplayer2.trackselection;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    /** A choice of tracks of one group, made by the user for one renderer. */
    public static final class SelectionOverride implements Parcelable {

        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            this.length = tracks.length;
            Arrays.sort(this.tracks);
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(groupIndex);
            dest.writeIntArray(tracks);
        }

        public static final Creator<SelectionOverride> CREATOR = new Creator<SelectionOverride>() {
            @Override
            public SelectionOverride createFromParcel(Parcel in) {
                return new SelectionOverride(in.readInt(), in.createIntArray());
            }

            @Override
            public SelectionOverride[] newArray(int size) {
                return new SelectionOverride[size];
            }
        };
    }

    /** The user's choices: disabled renderers and per-renderer selection overrides. */
    public static final class Parameters implements Parcelable {

        public static final Parameters DEFAULT = new Parameters(new SparseBooleanArray(),
                new SparseArray<Map<TrackGroupArray, SelectionOverride>>());

        private final SparseBooleanArray rendererDisabledFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private Parameters(SparseBooleanArray rendererDisabledFlags,
                           SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.rendererDisabledFlags = rendererDisabledFlags;
            this.selectionOverrides = selectionOverrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides == null ? null : overrides.get(groups);
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(rendererDisabledFlags.size());
            for (int i = 0; i < rendererDisabledFlags.size(); i++) {
                dest.writeInt(rendererDisabledFlags.keyAt(i));
                dest.writeInt(rendererDisabledFlags.valueAt(i) ? 1 : 0);
            }
            dest.writeInt(selectionOverrides.size());
            for (int i = 0; i < selectionOverrides.size(); i++) {
                Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.valueAt(i);
                dest.writeInt(selectionOverrides.keyAt(i));
                dest.writeInt(overrides.size());
                for (Map.Entry<TrackGroupArray, SelectionOverride> entry : overrides.entrySet()) {
                    dest.writeParcelable(entry.getKey(), flags);
                    dest.writeParcelable(entry.getValue(), flags);
                }
            }
        }

        public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {
            @Override
            public Parameters createFromParcel(Parcel in) {
                SparseBooleanArray disabled = new SparseBooleanArray();
                for (int n = in.readInt(); n > 0; n--) {
                    disabled.put(in.readInt(), in.readInt() == 1);
                }
                SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides = new SparseArray<>();
                for (int n = in.readInt(); n > 0; n--) {
                    int rendererIndex = in.readInt();
                    Map<TrackGroupArray, SelectionOverride> map = new HashMap<>();
                    for (int m = in.readInt(); m > 0; m--) {
                        TrackGroupArray groups = in.readParcelable(TrackGroupArray.class.getClassLoader());
                        SelectionOverride override = in.readParcelable(SelectionOverride.class.getClassLoader());
                        map.put(groups, override);
                    }
                    overrides.put(rendererIndex, map);
                }
                return new Parameters(disabled, overrides);
            }

            @Override
            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };
    }

    /** Builds Parameters, starting from the defaults or from given parameters. */
    public static final class ParametersBuilder {

        private final SparseBooleanArray rendererDisabledFlags;
        private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        public ParametersBuilder() {
            this(Parameters.DEFAULT);
        }

        private ParametersBuilder(Parameters initialValues) {
            rendererDisabledFlags = initialValues.rendererDisabledFlags.clone();
            selectionOverrides = new SparseArray<>();
            for (int i = 0; i < initialValues.selectionOverrides.size(); i++) {
                selectionOverrides.put(initialValues.selectionOverrides.keyAt(i),
                        new HashMap<>(initialValues.selectionOverrides.valueAt(i)));
            }
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                rendererDisabledFlags.put(rendererIndex, true);
            } else {
                rendererDisabledFlags.delete(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                                                      SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(rendererDisabledFlags.clone(), copy(selectionOverrides));
        }

        private static SparseArray<Map<TrackGroupArray, SelectionOverride>> copy(
                SparseArray<Map<TrackGroupArray, SelectionOverride>> overrides) {
            SparseArray<Map<TrackGroupArray, SelectionOverride>> result = new SparseArray<>();
            for (int i = 0; i < overrides.size(); i++) {
                result.put(overrides.keyAt(i), new HashMap<>(overrides.valueAt(i)));
            }
            return result;
        }
    }

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = Parameters.DEFAULT;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /** Replaces the parameters (not null) and, when they differ, asks for a new selection. */
    public void setParameters(Parameters parameters) {
        if (parameters == null) {
            throw new NullPointerException("parameters");
        }
        // Compares by identity, and Parameters has no equals here, so each new build() triggers a
        // new selection even when its content is unchanged; ExoPlayer's compares with equals and
        // invalidates only on a real change.
        if (this.parameters != parameters) {
            this.parameters = parameters;
            invalidate();
        }
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    @Override
    protected TrackSelection[] selectTracks(MappedTrackInfo mappedTrackInfo) {
        int rendererCount = mappedTrackInfo.getRendererCount();
        TrackSelection[] selections = new TrackSelection[rendererCount];
        for (int i = 0; i < rendererCount; i++) {
            if (parameters.getRendererDisabled(i)) {
                continue;
            }
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            SelectionOverride override = parameters.getSelectionOverride(i, groups);
            if (override != null && override.groupIndex < groups.length) {
                selections[i] = select(groups.get(override.groupIndex), override.tracks);
                continue;
            }
            // Text and other renderer types get no selection here, and video and audio always take
            // group 0. ExoPlayer's selector scores the groups by device format support, language
            // and size preferences, and also selects text tracks.
            int type = mappedTrackInfo.getRendererType(i);
            if (groups.length > 0 && (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO)) {
                TrackGroup group = groups.get(0);
                if (type == C.TRACK_TYPE_VIDEO) {
                    // All of the group's tracks are offered, whatever the renderer supports;
                    // ExoPlayer's keeps only supported tracks within the video constraints.
                    int[] all = new int[group.length];
                    for (int t = 0; t < all.length; t++) {
                        all[t] = t;
                    }
                    selections[i] = select(group, all);
                } else {
                    // Always the group's first track; ExoPlayer's picks the best-scoring audio
                    // track, and may adapt between tracks.
                    selections[i] = new FixedTrackSelection(group, 0);
                }
            }
        }
        return selections;
    }

    private TrackSelection select(TrackGroup group, int[] tracks) {
        if (tracks.length == 0) {
            return null;
        }
        if (tracks.length == 1 || adaptiveTrackSelectionFactory == null) {
            return new FixedTrackSelection(group, tracks[0]);
        }
        return adaptiveTrackSelectionFactory.createTrackSelection(group, tracks);
    }
}
