/*
 * Runs the activity's create-and-assign-tag step once the dialog is shown, handing it the spinner,
 * tag list and name field captured at construction.
 */
package com.example.tagmusicplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class CreateTagShowListener implements DialogInterface.OnShowListener {
  private final MainActivity activity;
  private final AlertDialog dialog;
  private final Spinner spinner;
  private final List<Tag> tags;
  private final EditText nameField;

  public CreateTagShowListener(MainActivity activity, AlertDialog dialog, Spinner spinner, List<Tag> tags, EditText nameField) {
    this.activity = activity;
    this.dialog = dialog;
    this.spinner = spinner;
    this.tags = tags;
    this.nameField = nameField;
  }

  @Override
  public final void onShow(DialogInterface dialog) {
    // The parameter named dialog shadows the field, so this.dialog is the AlertDialog captured at
    // construction and the bare dialog is the one the callback reports; both are forwarded.
    activity.confirmCreateAndAssignTag(this.dialog, spinner, tags, nameField, dialog);
  }
}
