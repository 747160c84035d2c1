/*
 * Builds a vertical list of checkable rows from the renderer's current mapped track info: an off
 * row, an auto row, then one row for each track, grouped by track group. The fields isDisabled and
 * override hold the pending choice; onRowClick edits them and updateViewStates repaints the checks
 * from them. Nothing reaches the selector until applySelection writes this state into its
 * parameters, and getDialog ties that call to OK, so Cancel just drops the pending choice.
 * updateViews rebuilds every row and rereads the selector's current parameters, which discards any
 * clicks not yet applied.
 */
package com.ua.obvalin.rnet.exoplayer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.Arrays;
import java.util.Locale;

/**
 * The track choice of one renderer of a DefaultTrackSelector: "off" (when shown), "auto" (the
 * selector's own choice) or one track; with adaptive selections allowed, several tracks of one
 * group. The choice goes to the selector's parameters when the dialog's OK is pressed.
 */
public class MyTrackSelectionView extends LinearLayout {

    /**
     * The off and auto rows are created once and added again on every rebuild, so they survive
     * removeAllViews.
     */
    private final CheckedTextView disableView;
    private final CheckedTextView defaultView;
    private final View.OnClickListener rowClickListener;

    /**
     * Decides whether multi-choice rows may be built; changing it rebuilds all rows.
     */
    private boolean allowAdaptiveSelections;
    private DefaultTrackSelector trackSelector;
    private int rendererIndex;
    private TrackGroupArray trackGroups;
    private boolean isDisabled;
    /**
     * Pending override; null means no explicit tracks, which counts as auto unless isDisabled is
     * set.
     */
    private DefaultTrackSelector.SelectionOverride override;
    /**
     * Laid out as trackViews[group][track] to match the rows, indexed by the (group, track) pair
     * that each row carries as its tag.
     */
    private CheckedTextView[][] trackViews;
    /**
     * True for groups whose rows are multiple-choice; onRowClick uses it to choose between
     * replacing the override and toggling a track in it.
     */
    private boolean[] adaptiveGroups;

    /**
     * A dialog with the track choice of the renderer; OK applies it to the track selector.
     */
    public static Pair<AlertDialog, MyTrackSelectionView> getDialog(Activity activity, CharSequence title,
                                                                    DefaultTrackSelector trackSelector, int rendererIndex) {
        final MyTrackSelectionView selectionView = new MyTrackSelectionView(activity);
        // init reads the track info right away, so the dialog shows the selector's state as it was
        // when the dialog was built.
        selectionView.init(trackSelector, rendererIndex);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(selectionView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK applies the choice; the cancel button has no listener, so Cancel
                        // leaves the selector unchanged.
                        selectionView.applySelection();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return Pair.create(dialog, selectionView);
    }

    public MyTrackSelectionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(view);
            }
        };
        disableView = inflateRow(android.R.layout.simple_list_item_single_choice);
        disableView.setText("Вимкнено");
        // Stays hidden until setShowDisableOption(true) is called.
        disableView.setVisibility(GONE);
        defaultView = inflateRow(android.R.layout.simple_list_item_single_choice);
        defaultView.setText("Авто");
    }

    public void setShowDisableOption(boolean showDisableOption) {
        disableView.setVisibility(showDisableOption ? VISIBLE : GONE);
    }

    public void setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
        // Rebuilds only on a real change, because updateViews also throws away pending clicks.
        if (this.allowAdaptiveSelections != allowAdaptiveSelections) {
            this.allowAdaptiveSelections = allowAdaptiveSelections;
            updateViews();
        }
    }

    /**
     * Private, and getDialog is the only caller, so that is the only way the selector and renderer
     * index get set.
     */
    private void init(DefaultTrackSelector trackSelector, int rendererIndex) {
        this.trackSelector = trackSelector;
        this.rendererIndex = rendererIndex;
        updateViews();
    }

    private CheckedTextView inflateRow(int layout) {
        // Inflated with this view as the parent for its layout params but not attached;
        // updateViews adds the rows itself.
        CheckedTextView row = (CheckedTextView) LayoutInflater.from(getContext()).inflate(layout, this, false);
        row.setFocusable(true);
        row.setOnClickListener(rowClickListener);
        return row;
    }

    private void updateViews() {
        // Each rebuild starts from the two fixed rows, so track rows always come after off and
        // auto.
        removeAllViews();
        addView(disableView);
        addView(defaultView);
        MappingTrackSelector.MappedTrackInfo trackInfo =
                trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        // With no selector or no mapped info yet, both fixed rows are disabled and the arrays are
        // emptied, so updateViewStates and onRowClick have nothing to index.
        if (trackInfo == null) {
            trackViews = new CheckedTextView[0][];
            adaptiveGroups = new boolean[0];
            disableView.setEnabled(false);
            defaultView.setEnabled(false);
            return;
        }
        disableView.setEnabled(true);
        defaultView.setEnabled(true);

        // Takes only this renderer's groups; rendererIndex must be a valid renderer index of the
        // mapped info.
        trackGroups = trackInfo.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // The current parameters seed the pending state, so the dialog opens showing the choice
        // that is already applied.
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);

        trackViews = new CheckedTextView[trackGroups.length][];
        adaptiveGroups = new boolean[trackGroups.length];
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            // A group is multiple-choice only when adaptive selections are allowed, it has at
            // least two tracks, and the renderer reports some adaptive support for it; a group
            // with one track is always single-choice.
            adaptiveGroups[groupIndex] = allowAdaptiveSelections && group.length > 1
                    && trackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false)
                    != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
            trackViews[groupIndex] = new CheckedTextView[group.length];
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                CheckedTextView trackView = inflateRow(adaptiveGroups[groupIndex]
                        ? android.R.layout.simple_list_item_multiple_choice
                        : android.R.layout.simple_list_item_single_choice);
                trackView.setText(buildTrackName(group.getFormat(trackIndex), trackIndex));
                // onRowClick reads this tag to learn which track a row stands for.
                trackView.setTag(Pair.create(groupIndex, trackIndex));
                trackViews[groupIndex][trackIndex] = trackView;
                addView(trackView);
            }
        }
        updateViewStates();
    }

    private void updateViewStates() {
        disableView.setChecked(isDisabled);
        // Auto is checked exactly when the renderer is enabled and there is no override.
        defaultView.setChecked(!isDisabled && override == null);
        for (int i = 0; i < trackViews.length; i++) {
            for (int j = 0; j < trackViews[i].length; j++) {
                // A track is checked only when the override is for its group and lists that track,
                // so checks never appear in more than one group.
                trackViews[i][j].setChecked(override != null && override.groupIndex == i && override.containsTrack(j));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onRowClick(View view) {
        // Off and auto both clear the override and differ only in isDisabled.
        if (view == disableView) {
            isDisabled = true;
            override = null;
        } else if (view == defaultView) {
            isDisabled = false;
            override = null;
        } else {
            // Choosing any track switches the renderer back on.
            isDisabled = false;
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            int groupIndex = tag.first;
            int trackIndex = tag.second;
            // A new single-track override is started when the group is single-choice, when nothing
            // is overridden yet, or when another group was overridden; for example, clicking track
            // 2 of group 1 while group 0 had tracks gives override (1, [2]).
            if (!adaptiveGroups[groupIndex] || override == null || override.groupIndex != groupIndex) {
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            } else if (((CheckedTextView) view).isChecked()) {
                // override.length - 1 is enough room because a checked row's track is in the
                // override, as updateViewStates set the check from it.
                int[] tracks = new int[override.length - 1];
                int n = 0;
                for (int track : override.tracks) {
                    if (track != trackIndex) {
                        tracks[n++] = track;
                    }
                }
                override = tracks.length == 0 ? null : new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
            } else {
                // An unchecked row in the overridden multi-choice group adds its track to the end;
                // for example, [0] plus 2 becomes [0, 2].
                int[] tracks = Arrays.copyOf(override.tracks, override.length + 1);
                tracks[override.length] = trackIndex;
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
            }
        }
        // Repaints the checks from the new pending state; nothing has been applied to the selector
        // yet.
        updateViewStates();
    }

    private void applySelection() {
        // Nothing is applied when track info was never available, since there are no groups to
        // override.
        if (trackGroups == null) {
            return;
        }
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        // The disabled flag is written in both branches, so choosing auto or a track also switches
        // the renderer back on.
        parametersBuilder.setRendererDisabled(rendererIndex, isDisabled);
        if (override != null) {
            parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, override);
        } else {
            // Clearing removes this renderer's overrides for every track group array, not only the
            // current one.
            parametersBuilder.clearSelectionOverrides(rendererIndex);
        }
        // The selector takes parameters built from this builder and re-selects its tracks with
        // them.
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * For example "720p, 2.50 Mbps" for a video track or "ukr, 2ch" for an audio track.
     */
    private static String buildTrackName(Format format, int trackIndex) {
        // Parts are joined in a fixed order (height, language, channel count, bitrate), and
        // unknown or non-positive values are skipped.
        StringBuilder name = new StringBuilder();
        if (format.height != Format.NO_VALUE && format.height > 0) {
            name.append(format.height).append('p');
        }
        // "und", the code for an undetermined language, is skipped just like an empty tag.
        if (format.language != null && !format.language.isEmpty() && !"und".equals(format.language)) {
            appendPart(name, format.language);
        }
        if (format.channelCount != Format.NO_VALUE && format.channelCount > 0) {
            appendPart(name, format.channelCount + "ch");
        }
        if (format.bitrate != Format.NO_VALUE && format.bitrate > 0) {
            // Converts bits per second to megabits with two decimals, using the US locale so the
            // decimal mark stays a dot; for example, 2500000 gives "2.50 Mbps".
            appendPart(name, String.format(Locale.US, "%.2f Mbps", format.bitrate / 1000000f));
        }
        // A track with nothing known about it is named by its 1-based position, so index 0 gives
        // "#1".
        if (name.length() == 0) {
            name.append('#').append(trackIndex + 1);
        }
        return name.toString();
    }

    private static void appendPart(StringBuilder name, String part) {
        // The separator goes only between parts and never at the start.
        if (name.length() > 0) {
            name.append(", ");
        }
        name.append(part);
    }
}
