/*
 * Shows a full-width notice with a header and a text, and can close the host activity when the
 * notice goes away. Callers set the texts before creation, since onCreateDialog copies them into
 * the views once, and a Spannable text takes precedence over a plain string. While the dialog is
 * cancelable, releasing ENTER or DPAD_CENTER dismisses it. onDismiss then finishes the activity if
 * setFinishOnDismiss(true) was called.
 */
package com.weldenor.aladdinsettopbox.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;

public class NotificationDialog extends DialogFragment
    implements DialogInterface.OnKeyListener {

  private String notification;
  private Spannable notificationSpannable;
  private String header;
  private boolean finishOnDismiss;
  private int width;

  @SuppressLint("NewApi")
  private void copySystemUiVisibility() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getActivity().getWindow().getDecorView().setSystemUiVisibility(
          getActivity().getWindow().getDecorView().getSystemUiVisibility());
    }
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs after the dialog closes by any route, the key handler below included.
    if (finishOnDismiss) {
      getActivity().finish();
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    // Kept for onStart, which sizes the window to the full display width.
    width = size.x;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View root = inflater.inflate(R.layout.notification_dialog_layout, null);

    TextView notificationTextView = (TextView) root.findViewById(R.id.notification_text);
    if (notificationSpannable != null) {
      notificationTextView.setText(notificationSpannable);
    } else {
      notificationTextView.setText(notification);
    }
    notificationTextView = (TextView) root.findViewById(R.id.notification_header);
    notificationTextView.setText(header);

    builder.setView(root);

    Dialog dialog = builder.create();
    dialog.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    // Routes the dialog's key events to onKey below.
    dialog.setOnKeyListener(this);
    return dialog;
  }

  @Override public void onStart() {
    super.onStart();
    getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  public void setText(String text) {
    this.notification = text;
  }

  public void setText(Spannable text) {
    this.notificationSpannable = text;
  }

  public void setHeader(String text) {
    this.header = text;
  }

  public void setFinishOnDismiss(boolean finishOnDismiss) {
    this.finishOnDismiss = finishOnDismiss;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Acts on key-up only and returns true to consume it; key-downs and all other keys return
    // false and pass on. A non-cancelable dialog ignores these keys as well.
    if (isCancelable() && event.getAction() == KeyEvent.ACTION_UP &&
        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
      dismiss();
      return true;
    }

    return false;
  }
}
