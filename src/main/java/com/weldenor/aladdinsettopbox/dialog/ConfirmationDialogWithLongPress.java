/*
 * Turns any key held on the dialog's header for five seconds into an ACTION_CANCEL report to the
 * listener. The key listener posts a delayed task on the first key-down and withdraws it on
 * key-up. The shared mBooleanIsPressed flag lets the task confirm that the key is still down when
 * it runs.
 */
package com.weldenor.aladdinsettopbox.dialog;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class ConfirmationDialogWithLongPress extends ConfirmationDialog {

  private boolean mBooleanIsPressed;

  @Override
  protected View.OnKeyListener getOnKeyListener() {
    return new View.OnKeyListener() {

      // Created while getOnKeyListener runs, so the delayed task runs on that thread's looper.
      private final Handler handler = new Handler();

      private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
          if (mBooleanIsPressed && listener != null) {
            ConfirmationDialog.MessageDialogListener messageDialogListener =
                listener.get();
            if (messageDialogListener != null) {
              messageDialogListener.onDialogAction(
                  ConfirmationDialogWithLongPress.this, ACTION_CANCEL);
            }
          }
        }
      };

      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
          // The runnable rechecks mBooleanIsPressed. Key-up clears it and drops the pending post,
          // so releasing before 5000 ms sends nothing. Repeats of a held key post nothing more.
          handler.postDelayed(runnable, 5000);
          mBooleanIsPressed = true;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
          if (mBooleanIsPressed) {
            mBooleanIsPressed = false;
            handler.removeCallbacks(runnable);
          }
        }
        // Returns false for every key, the tracked one included, so other handlers still receive
        // it.
        return false;
      }
    };
  }
}
