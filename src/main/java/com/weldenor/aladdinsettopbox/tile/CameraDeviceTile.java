/*
 * Shows a camera as a dashboard tile that plays a live thumbnail stream in a TextureView, with
 * offline, privacy and recording indicators laid over it. updateStatus refreshes those indicators,
 * reorders them with organizeViews and then calls resetStreamIfNecessary. That method compares the
 * camera's online state, privacy state and thumbnail URI with the values it saw last, and creates
 * or tears down the renderer to match. createRenderer asks HomeMonitorController to start the
 * stream and stores the returned id on the camera, and destroyRenderer passes that id to
 * stopVideo. A click opens a camera grid or a fullscreen player, chosen from a preference and the
 * number of cameras.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Camera;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.CameraGridActivity;
import com.weldenor.aladdinsettopbox.activity.FullscreenCameraActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorController;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorPlayer;
import com.weldenor.aladdinsettopbox.view.RecordIndicatorView;

import java.util.List;

public class CameraDeviceTile extends BasicDeviceTile {

    public static final String DIALOG_TILE_MENU = "CameraDeviceTileMenuTAG";

    private TextView offline;
    private TextView privacy;
    private View offBackground;
    /**
     * The last online state, privacy state and thumbnail URI that resetStreamIfNecessary saw,
     * first set in the constructor. Comparing them with the camera's current values is how
     * transitions are detected.
     */
    private boolean lastPrivacyState;
    private boolean lastOnlineState;
    private Uri lastThumbAddress;
    private RecordIndicatorView recordIndicator;
    private final Context finalContext;
    private TextureView textureView;

    /**
     * Non-null only between createRenderer and destroyRenderer.
     */
    private HomeMonitorPlayer h264Player = null;


    public CameraDeviceTile(Device device, RedisInterface redis, Context context, ViewGroup parent) {
        super(device, redis, context, parent);
        finalContext = context;
        // The constructor needs a DeviceCamera, or this cast throws. Seeding the last-seen values
        // here means the first resetStreamIfNecessary sees no transition. The stream still starts
        // on that call because textureView is null.
        DeviceCamera cam = (DeviceCamera) device;
        lastPrivacyState = cam.isPrivacyOn();
        lastOnlineState = cam.isOnline();
        lastThumbAddress = cam.getThumbStreamUri();
        supportsColor = false;
        initRootView(context, parent);

    }


    @Override
    public View getRootView() {
        // Each call runs updateStatus(true), which rebuilds the background and can start the
        // renderer before the view is handed out.
        updateStatus(true);
        return rootView;
    }

    @Override
    protected boolean onClickAction(View v) {
        // Runs only when the superclass did not handle the click. Fullscreen is used when the
        // preference asks for it or when exactly one camera exists. For example, with two cameras
        // and the preference off, the grid opens. The click counts as handled in every case.
        if (!super.onClickAction(v)) {
            boolean showFullscreen = new Prefs(finalContext).isFullscreenDefault()
                    || AladdinApplication.getInstance().getCameras().size() == 1;
            if (!showFullscreen) {
                showCamerasGrid();
            } else {
                showFullscreen();
            }
            return true;
        }
        return true;
    }


    private void showCamerasGrid() {
        Intent cameraIntent = new Intent(finalContext, CameraGridActivity.class);
        // NEW_TASK is needed because finalContext need not be an Activity.
        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cameraIntent.putExtra("selected_camera_id", device.getID());
        finalContext.startActivity(cameraIntent);
    }

    private void showFullscreen() {
        // A click on an offline camera in fullscreen mode does nothing.
        if (device.isOnline()) {
            Intent fullScreenIntent = new Intent(finalContext, FullscreenCameraActivity.class);
            fullScreenIntent.putExtra(FullscreenCameraActivity.EXTRA_URI, ((Camera) device).getFullscreenStreamUri().toString());
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finalContext.startActivity(fullScreenIntent);

        }
    }


    /**
     * Starts local playback of the thumbnail stream and keeps its id on the camera for
     * destroyRenderer. It then adds a centered, full-width TextureView and attaches a player to
     * it. It never removes an earlier view, so code that replaces a stream calls destroyRenderer
     * first. Calling organizeViews at the end brings the new view in front of the indicators.
     */
    private synchronized void createRenderer() {
        DeviceCamera camera = (DeviceCamera) device;
        camera.setHMId(HomeMonitorController.getInstance().startVideoLocal(camera.getThumbStreamUri().toString()));
        textureView = new TextureView(context);
        FrameLayout.LayoutParams layoutParameters =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParameters.gravity = Gravity.CENTER;
        contentView.addView(textureView, layoutParameters);
        h264Player = new HomeMonitorPlayer(textureView);
        h264Player.setCamera(camera);
        organizeViews(camera);

    }

    /**
     * Always calls stopVideo with the camera's stored id. The player and the view are released
     * only if they exist, so this can also run when no renderer was created.
     */
    private void destroyRenderer() {
        DeviceCamera camera = (DeviceCamera) device;
        HomeMonitorController.getInstance().stopVideo(camera.getHMId());
        if (h264Player != null) {
            h264Player.playerStop();
        }
        h264Player = null;
        if (textureView != null) {
            contentView.removeView(textureView);
            textureView = null;
        }
    }

    @Override
    public int getType() {
        return TileType.cameraDeviceTile.getType();
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);

        name.setVisibility(View.GONE);
        offline = (TextView) rootView.findViewById(R.id.tile_offline);
        offBackground = rootView.findViewById(R.id.tile_off_background);
        recordIndicator = (RecordIndicatorView) rootView.findViewById(R.id.record_indicator);
        privacy = (TextView) rootView.findViewById(R.id.tile_privacy);


        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }


    /**
     * The stream is shown only while the camera is online with privacy off. In that state a
     * renderer is created after any online or privacy change, or when none exists. A changed
     * thumbnail URI also rebuilds it. Otherwise the renderer is dropped only on a real transition
     * away from streaming. The last-seen values are updated afterwards in every case.
     */
    private void resetStreamIfNecessary(DeviceCamera cam) {
        boolean onlineChanged = lastOnlineState != cam.isOnline();
        boolean privacyChanged = lastPrivacyState != cam.isPrivacyOn();
        if (cam.isOnline() && !cam.isPrivacyOn()) {
            if (onlineChanged || privacyChanged || textureView == null) {
                createRenderer();
            }
            // If textureView was null and the URI also changed, a renderer is created, destroyed
            // and created again on this one call.
            if (!lastThumbAddress.equals(cam.getThumbStreamUri())) {
                destroyRenderer();
                createRenderer();
            }
        } else {
            // For example, when the camera was online and is now offline, onlineChanged &&
            // lastOnlineState is true and the renderer goes. A privacy switch from off to on takes
            // the second branch.
            if ((onlineChanged && lastOnlineState) || (privacyChanged && !lastPrivacyState)) {
                destroyRenderer();
            }
        }
        lastThumbAddress = cam.getThumbStreamUri();
        lastPrivacyState = cam.isPrivacyOn();
        lastOnlineState = cam.isOnline();
    }

    @Override
    public void updateStatus(boolean onAttach) {
        super.updateStatus(onAttach);
        // The background is rebuilt on attach, or when none exists yet.
        if (onAttach || tileBackground == null) {
            tileBackground = generateTileBackground();
            tileBackground.setPadding(padding);
            rootView.setBackground(tileBackground);
        }

        // While an upgrade is in progress, only the superclass work above runs, and the stream is
        // left as it is.
        if (getUpgradeStateFromDevice() == UpgradeState.NONE) {
            DeviceCamera cam = (DeviceCamera) device;
            // Online with privacy on shows the dark layer and the privacy label. Offline shows the
            // dark layer and the offline label.
            if (device.isOnline()) {
                offline.setVisibility(View.GONE);
                offBackground.setVisibility(cam.isPrivacyOn() ? View.VISIBLE : View.GONE);
                privacy.setVisibility(cam.isPrivacyOn() ? View.VISIBLE : View.GONE);
            } else {
                offline.setVisibility(View.VISIBLE);
                offBackground.setVisibility(View.VISIBLE);
                privacy.setVisibility(View.GONE);
            }
            // The recording dot appears only while the stream itself could be shown.
            if (cam.isOnline() && !cam.isPrivacyOn() && cam.isRecording()) {
                recordIndicator.show();
            } else {
                recordIndicator.hide();
            }
            tileBackground.setDevice(device);
            recordIndicator.bringToFront();
            // Reorders views for the current state before the stream is reset. createRenderer
            // reorders again once its view exists.
            organizeViews(cam);
            resetStreamIfNecessary(cam);
        }
    }

    @Override
    protected void addPrivacyTileMenuItem(List<GridDialogItem> gridModel) {
        gridModel.add(((DeviceCamera) device).isPrivacyOn() ? MENU_ITEM_PRIVACY_OFF : MENU_ITEM_PRIVACY_ON);
    }

    @Override
    public void onDialogActionClicked(DialogFragment dialog, int actionId) {

        // The superclass handles every action id first. Only privacy gets extra handling here.
        super.onDialogActionClicked(dialog, actionId);
        DeviceCamera cam = (DeviceCamera) device;
        switch (actionId) {
            // The privacy action toggles privacy. Other ids are left to the superclass call above.
            case TILE_ACTION_PRIVACY:
                cam.togglePrivacy();
                break;

        }
    }

    /**
     * Sets the z-order for the state: the privacy label for online with privacy on, the video for
     * online with privacy off, and the offline label for offline. The record indicator always ends
     * on top. Relayout and redraw then apply the new order.
     */
    private synchronized void organizeViews(DeviceCamera camState) {
        if (camState.isOnline() && camState.isPrivacyOn()) {
            privacy.bringToFront();
        } else {
            if (camState.isOnline()) {
                if (textureView != null) {
                    textureView.bringToFront();
                }
            } else {
                offline.bringToFront();
            }
        }
        recordIndicator.bringToFront();
        rootView.requestLayout();
        rootView.invalidate();
    }


    @Override
    public void onViewAttachedToWindow(View v) {
        super.onViewAttachedToWindow(v);
        // Dropping the renderer first leaves textureView null. resetStreamIfNecessary then builds
        // a fresh renderer if the camera can stream.
        destroyRenderer();
        updateStatus();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        super.onViewDetachedFromWindow(v);
        // Stops the stream and removes the video view whenever the tile leaves the window.
        destroyRenderer();
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.camera_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(finalContext, R.color.black, device);
    }

    /**
     * Clears the old background before replacing it. The offline label is looked up again if it is
     * not set yet.
     */
    @Override
    protected void updateAppearance() {
        if (tileBackground != null) {
            tileBackground.clear();
            tileBackground = null;
        }
        tileBackground = generateTileBackground();
        if (tileBackground != null) {
            tileBackground.setPadding(padding);
            rootView.setBackground(tileBackground);
        }
        if (offline == null) {
            offline = (TextView) rootView.findViewById(R.id.tile_offline);
        }
        updateTilesNumber(mPrefs);
    }
}
