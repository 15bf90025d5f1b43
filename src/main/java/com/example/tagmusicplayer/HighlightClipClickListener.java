/*
 * Forwards a dialog button click to the activity's highlight-clip confirmation, passing along the
 * start and end time fields, clip bar and track captured at construction, so the listener itself
 * holds no clip logic.
 */
package com.example.tagmusicplayer;

import android.content.DialogInterface;

public final class HighlightClipClickListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;
  private final MainActivity.ClipTimeField startField;
  private final MainActivity.ClipTimeField endField;
  private final ClipRangeBar clipBar;
  private final Track track;

  public HighlightClipClickListener(MainActivity activity, MainActivity.ClipTimeField startField, MainActivity.ClipTimeField endField, ClipRangeBar clipBar, Track track) {
    this.activity = activity;
    this.startField = startField;
    this.endField = endField;
    this.clipBar = clipBar;
    this.track = track;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The pressed button code is passed through unchanged, so the activity alone decides what each
    // button does.
    activity.confirmHighlightClip(startField, endField, clipBar, track, dialog, which);
  }
}
