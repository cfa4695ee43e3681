package com.weldenor.aladdinsettopbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.dialog.NotificationDialog;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;

/**
 * Base of every screen. While the screen is in front (onResume to onPause) it listens on the
 * event bus and handles what no screen handles itself: 200, 201 and 202 open the scenes, connected
 * home and favourites dashboards, 93 starts remote pairing and 90 reports how the pairing ended.
 * It also shows the notification dialogs.
 */
public class BaseActivity extends Activity implements EventListener {

    private static final String DIALOG_NOTIFICATION = "NotificationTAG";

    /**
     * The notification shown last, or null. It is assigned before the show methods return.
     */
    protected NotificationDialog dialog;

    private int eventListenerId;

    /**
     * Set while the notification shown by pairRemote waits for the pairing to end.
     */
    private boolean pairingNotificationShown;

    @Override
    protected void onResume() {
        super.onResume();
        eventListenerId = AladdinEventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AladdinEventBus.unregister(eventListenerId);
    }

    @Override
    public void onEvent(int eventId, Bundle extras, boolean broadcasted) {
        switch (eventId) {
            case 90:
                remotePairingChanged();
                break;
            case 93:
                pairRemote();
                break;
            case 200:
                openDashboard(ScenesDashboardActivity.class);
                break;
            case 201:
                openDashboard(DeviceDashboardActivity.class);
                break;
            case 202:
                openDashboard(FavouritesDashboard.class);
                break;
        }
    }

    /**
     * Same flags as the media and switches dashboards.
     */
    private void openDashboard(Class<? extends DashboardActivity> dashboard) {
        Intent i = new Intent(this, dashboard);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(i);
    }

    /**
     * Shows the pairing notification, then starts the pairing. The notification comes first so
     * that even a pairing that fails at once replaces it with its result.
     */
    public void pairRemote() {
        showNotification(R.string.NotificationRemotePairingTitle, R.string.NotificationRemotePairingMessage, true);
        pairingNotificationShown = true;
        RemoteManager.getInstance(this).pairRemote();
    }

    /**
     * Once the pairing started here has ended, its notification is replaced by the result.
     */
    private void remotePairingChanged() {
        RemoteManager remoteManager = RemoteManager.getInstance(this);
        if (pairingNotificationShown && !remoteManager.isPairing()) {
            if (remoteManager.isRemoteBonded()) {
                showNotification(R.string.NotificationRemotePairedTitle, R.string.NotificationRemotePairedMessage, true);
            } else {
                showNotification(R.string.NotificationRemoteNotPairedTitle, R.string.NotificationRemoteNotPairedMessage, true);
            }
        }
    }

    public void showStartUnpairingNotification() {
        showNotification(R.string.NotificationRemoteUnpairingTitle, R.string.NotificationRemoteUnpairingMessage, true);
    }

    protected void showNoFavoritesNotification() {
        showNotification(R.string.NotificationNoFavoritesTitle, R.string.NotificationNoFavoritesMessage, true);
    }

    protected void showNoCamerasNotification() {
        showNotification(R.string.NotificationNoCamerasTitle, R.string.NotificationNoCamerasMessage, true);
    }

    protected void showNoSwitchesNotification() {
        showNotification(R.string.NotificationNoSwitchesTitle, R.string.NotificationNoSwitchesMessage, true);
    }

    /**
     * Replaces the current notification, if any. A cancelable notification is dismissed with OK or
     * BACK.
     */
    public void showNotification(int titleResId, int messageResId, boolean cancelable) {
        pairingNotificationShown = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new NotificationDialog();
        dialog.setHeader(getString(titleResId));
        dialog.setText(getString(messageResId));
        dialog.setCancelable(cancelable);
        dialog.show(getFragmentManager(), DIALOG_NOTIFICATION);

        // show() only schedules the transaction; running it now creates the dialog window.
        getFragmentManager().executePendingTransactions();
        // Keep the activity's system UI visibility (leanback mode)
        dialog.getDialog().getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        // Make the dialog focusable, so OK reaches it instead of the screen below
        dialog.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Highlighted text is yellow; otherwise the colour follows the view's state.
     */
    protected void setTextHighlighted(TextView view, boolean highlighted) {
        if (highlighted) {
            view.setTextColor(getResources().getColor(R.color.yellow));
        } else {
            view.setTextColor(getResources().getColorStateList(R.drawable.settings_textview_color_selector));
        }
    }
}
