/*
 * Shows a full-width dialog with a header line and a styled message, and reports taps on the
 * header to a listener held through a WeakReference. Callers set the title, message and listener
 * before the dialog is created, because onCreateDialog copies them into the inflated views once.
 * onCreateDialog records the display width and onStart applies it to the window. The header's key
 * handling comes from getOnKeyListener, which subclasses override.
 */
package com.weldenor.aladdinsettopbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;

import java.lang.ref.WeakReference;

public class ConfirmationDialog extends DialogFragment {

  /**
   * Action codes passed to onDialogAction; this class sends ACTION_CLICK and ACTION_LONG_CLICK,
   * and ACTION_CANCEL is left for subclasses.
   */
  public static final int ACTION_CANCEL = 0;
  public static final int ACTION_CLICK = 1;
  public static final int ACTION_LONG_CLICK = 2;

  private String titleText;
  private Spannable messageText;
  /**
   * Held weakly, so each callback checks both the reference and its referent and does nothing once
   * the listener has been collected.
   */
  protected WeakReference<MessageDialogListener> listener;
  private int width;

  @Override public void onStart() {
    super.onStart();
    // Uses the width measured in onCreateDialog, which runs before onStart; the height follows the
    // content.
    getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
  }

  public void setListener(WeakReference<MessageDialogListener> listener) {
    this.listener = listener;
  }

  public void setTitleText(String titleText) {
    this.titleText = titleText;
  }

  public void setMessageText(Spannable messageText) {
    this.messageText = messageText;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    updateSize();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.full_screen_dialog);
    View root = getActivity().getLayoutInflater().inflate(R.layout.notification_dialog_layout, null);
    TextView view = (TextView) root.findViewById(R.id.notification_header);
    view.setText(titleText);
    view.setClickable(true);
    view.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View view) {
        if (listener != null) {
          MessageDialogListener messageDialogListener = listener.get();
          if (messageDialogListener != null) {
            messageDialogListener.onDialogAction(ConfirmationDialog.this, ACTION_CLICK);
          }
        }
      }
    });

    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        if (listener != null) {
          MessageDialogListener messageDialogListener = listener.get();
          if (messageDialogListener != null) {
            messageDialogListener.onDialogAction(ConfirmationDialog.this, ACTION_LONG_CLICK);
          }
        }
        // Returning false leaves the long press unconsumed, so the framework can also deliver the
        // ordinary click when the press ends, and the listener may see ACTION_LONG_CLICK followed
        // by ACTION_CLICK.
        return false;
      }
    });
    view.setOnKeyListener(getOnKeyListener());
    view = (TextView) root.findViewById(R.id.notification_text);
    view.setText(messageText);
    builder.setView(root);
    Dialog dialog = builder.create();
    dialog.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    return dialog;
  }

  /**
   * Default key handling for the header returns false for every key, so key events pass on
   * untouched.
   */
  protected View.OnKeyListener getOnKeyListener() {
    return new View.OnKeyListener() {
      @Override public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return false;
      }
    };
  }

  private void updateSize() {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    width = size.x;
  }

  public interface MessageDialogListener {

    void onDialogAction(DialogFragment dialog, int action);
  }
}
