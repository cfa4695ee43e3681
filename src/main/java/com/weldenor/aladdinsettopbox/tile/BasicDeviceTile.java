package com.weldenor.aladdinsettopbox.tile;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceApp;
import com.weldenor.aladdincore.model.DeviceAppFactory;
import com.weldenor.aladdincore.model.DeviceTotalPower;
import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.redis.RedisListener;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.DeviceAppsDashboard;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BasicDeviceTile</code> is an abstract class which represents any Device tile, displayed on the dashboard.
 * Every descending-class is for specific {@link Device}
 */
public abstract class BasicDeviceTile extends BasicTile implements RedisListener {
    // Key of the device ID in the JSON representation of the tile.
    private static final String DEVICE_ID = "DeviceId";

    private final RedisInterface redis;
    protected final Prefs mPrefs;
    private DeviceApp activeApp;
    private boolean isAppRunning;
    private TwoLinesTileLabel firmwareUpgradeLabel;
    private View firmwareUpgradeView;
    private View firmwareUpgradeIcon;

    enum UpgradeState {NONE, IN_PROGRESS, FAILED}
    // The device of the tile
    protected Device device;

    /**
     * Constructor for a tile which is not a main dashboard link.
     */
    public BasicDeviceTile(Device device, RedisInterface redisInterface, Context context, ViewGroup parent) {
        super("", context, parent, false);
        this.device = device;
        this.redis = redisInterface;
        // Computed only after device is assigned, since the factory is handed this tile from
        // inside the constructor.
        id = TileFactory.getIDForDeviceTile(this);
        mPrefs = new Prefs(context);
    }

    /**
     * The basic constructor.
     */
    public BasicDeviceTile(Device device, RedisInterface redisInterface, Context context, ViewGroup parent, boolean isMainDashboardTile) {
        super("", context, parent, isMainDashboardTile);
        this.device = device;
        this.redis = redisInterface;
        id = TileFactory.getIDForDeviceTile(this);
        mPrefs = new Prefs(context);
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        // A null device is ignored and the previous one kept, because the other methods
        // dereference device without checks.
        if (device != null) {
            this.device = device;
        }
    }

    /**
     * Gets the device tile's menu, corresponding to long pressing the tile.
     *
     * @return the model of the dialog.
     */
    @Override
    protected List<GridDialogItem> getTileMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        // Devices without a command and total power tiles get no app related options.
        if (device.getCommand() != null && !(device instanceof DeviceTotalPower)) {
            // The stop item is added before the run item. It needs a non-null activeApp because
            // its label uses the app's name.
            if (device.getActiveAppID() != null) {
                // The stop option is shown only if the active app is known.
                if (activeApp != null) {
                    gridModel.add(getStopAppMenuItem());
                }
            }
            gridModel.add(MENU_ITEM_RUN);
        }
        addPrivacyTileMenuItem(gridModel);
        gridModel.addAll(super.getTileMenu());
        return gridModel;
    }

    /**
     * Gets the menu item representing 'Stop the app on this device'
     *
     * @return the menu item to be shown in the device menu.
     */
    private GridDialogItem getStopAppMenuItem() {
        // TILE_ACTION_STOP_APP is the id onDialogActionClicked matches to stop the device's apps.
        return new GridDialogItem(R.drawable.settopicon_stop_off, TILE_ACTION_STOP_APP,
                context.getString(R.string.AppStopApp, activeApp.getName()));
    }

    /**
     * Adds the menu item to enable/disable privacy mode to the model of the menu.
     *
     * @param gridModel the model of the app devie dailog box.
     */
    protected void addPrivacyTileMenuItem(List<GridDialogItem> gridModel) {
    }

    @Override
    public void onDialogActionClicked(DialogFragment dialogFragment, int itemClickedID) {
        super.onDialogActionClicked(dialogFragment, itemClickedID);
        switch (itemClickedID) {
            case TILE_ACTION_STOP_APP:
                redis.stopApps(device.getID());
                // Clearing the app hides the stop option from later menus until a script result
                // sets it again.
                activeApp = null;
                isAppRunning = false;
                break;
            case TILE_ACTION_RUN_APP:
                Intent intent = new Intent(context, DeviceAppsDashboard.class);
                intent.putExtra(DeviceAppsDashboard.EXTRA_DEVICE_CLASS, device.getDeviceClass());
                intent.putExtra(DeviceAppsDashboard.EXTRA_DEVICE_ID, device.getID());
                intent.putExtra(DeviceAppsDashboard.EXTRA_ACTIVE_APP_ID, device.getActiveAppID());
                context.startActivity(intent);
                break;
        }
    }

    @Override
    public final void updateStatus() {
        updateStatus(false);
    }

    /**
     * Updates the app status and the upgrade status of the tile.
     */
    public void updateStatus(boolean creating) {

        // Update app status separately.
        if (device.getActiveAppID() != null) {
            // The script result is delivered to scriptExecuted on this listener, which sets or
            // clears activeApp.
            String lua = context.getString(R.string.get_app_lua, device.getDeviceClass(), device.getActiveAppID());
            redis.executeScript(lua, this);
        }

        // Upgrade views must already be found by initRootView, since they are used here without
        // null checks.
        showUpgradeStatus();
    }

    private void showUpgradeStatus() {
        UpgradeState upgradeState = getUpgradeStateFromDevice();
        if (upgradeState == UpgradeState.NONE) {
            onUpgradeStatusNone();
            firmwareUpgradeView.setVisibility(View.GONE);
        } else {
            firmwareUpgradeView.setVisibility(View.VISIBLE);
            firmwareUpgradeIcon.setVisibility(View.VISIBLE);
            // NONE is handled above, so the switch always replaces this 0 with a real string ID.
            int textId = 0;
            switch (upgradeState) {
                case IN_PROGRESS:
                    textId = R.string.FirmwareUpgradeUpgrading;
                    break;
                case FAILED:
                    textId = R.string.FirmwareUpgradeUpgradeFailed;
                    break;
            }

            // Show the 'upgrading status' of the device
            firmwareUpgradeLabel.setFirstLineText(context.getString(textId));
            firmwareUpgradeLabel.setSecondLineText(getDeviceName());
            firmwareUpgradeLabel.show();
        }
    }

    protected String getDeviceName() {
        return device.getName();
    }

    protected UpgradeState getUpgradeStateFromDevice() {
        UpgradeState upgradeState = UpgradeState.NONE;
        String deviceUpgradeState = device.getUpgradeState();
        if (deviceUpgradeState != null && !deviceUpgradeState.isEmpty()) {
            // Matching is exact and case-sensitive: "start" and "inprogress" mean upgrading,
            // "failed" means failed. Null, empty or any other value yields NONE.
            if (deviceUpgradeState.equals("start") || deviceUpgradeState.equals("inprogress")) {
                upgradeState = UpgradeState.IN_PROGRESS;
            } else if (deviceUpgradeState.equals("failed")) {
                upgradeState = UpgradeState.FAILED;
            }
        }

        return upgradeState;
    }

    protected void onUpgradeStatusNone() {
    }


    /**
     * Returns if the app on this device is running
     */
    public boolean isAppRunning() {
        return isAppRunning;
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        firmwareUpgradeView = rootView.findViewById(R.id.upgrade_view);
        firmwareUpgradeLabel = (TwoLinesTileLabel) firmwareUpgradeView.findViewById(R.id.upgrade_status);
        firmwareUpgradeLabel.setTextColor(context.getResources().getColor(R.color.yellow));
        firmwareUpgradeIcon = firmwareUpgradeView.findViewById(R.id.upgrade_icon);
        firmwareUpgradeIcon.setVisibility(View.VISIBLE);

        firmwareUpgradeLabel.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());
    }

    /**
     * Updates the status and gets the root view of the tile.
     */
    @Override
    public View getRootView() {
        // The status is refreshed every time the root view is requested.
        updateStatus(true);
        return super.getRootView();
    }

    @Override
    public void onEvent(int eventId, Bundle bundle, boolean cached) {
        super.onEvent(eventId, bundle, cached);

        if (eventId == 13) {
            RedisDeleteMessage deleteSub = (RedisDeleteMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            // Only a delete whose ID matches this tile's device triggers cleanup. The bundle is
            // expected to carry a RedisDeleteMessage under "EXTRA_BUNDLED_MESSAGE".
            if (device.getID().equals(deleteSub.getID())) {
                cleanup();
            }
        } else if (eventId == 11) {
            RedisSubscribeMessage subMessage = (RedisSubscribeMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            // If the key in the message is 'app', we want to update this device's status
            if (subMessage.getKey().equals("app")) {
                updateStatus();
            }
        }
    }

    @Override
    protected int findIndexInArray(JSONArray tileArray) {
        int index = -1;
        if (tileArray == null || tileArray.length() == 0)
            return index;

        for (int i = 0; i < tileArray.length(); i++) {
            JSONObject obj = tileArray.optJSONObject(i);
            if (obj != null)
                if (device.getID().equals(obj.optString(DEVICE_ID)) && getType() == obj.optInt(TILE_TYPE, -1)) {
                    index = i;
                    break;
                }
        }

        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BasicDeviceTile))
            return false;

        BasicDeviceTile otherTile = (BasicDeviceTile) o;
        // Tiles are equal when both the device and the tile type are equal
        return device.equals(otherTile.device) && getType() == otherTile.getType();
    }

    /**
     * Generates {@link JSONObject} representation of this tile
     *
     * @return the {@link JSONObject} representation of this tile
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put(DEVICE_ID, device.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean hasId(JSONObject jsonObject) {
        // opt returns the raw stored value, so this is true only when DeviceId was stored as a
        // string equal to the ID. A numeric value never matches.
        return device.getID().equals(jsonObject.opt(DEVICE_ID));
    }

    /**
     * Once a LUA script is executed, updates the device tile as a result.
     *
     * @param response the received list of responses from the redis platform.
     * @param lua      the lua script executed so far.
     */
    @Override
    public void scriptExecuted(List<LUAResponse> response, String lua) {
        List<DeviceApp> apps = DeviceAppFactory.getDeviceAppsFromLUA(response);
        // The first app in the response becomes the active app. It is cleared if the response is
        // empty or the device no longer reports an active app ID.
        if (apps.size() > 0 && device.getActiveAppID() != null) {
            activeApp = apps.get(0);
        } else {
            activeApp = null;
        }
        isAppRunning = activeApp != null;
    }

    @Override
    public void scriptError(Exception e, String lua) {

    }

    @Override
    public void gotValue(String value, String key) {

    }

    @Override
    public void gotValueError(Exception e, String key) {

    }

    /**
     * Consumes the click unless the default click can be performed.
     */
    @Override
    protected boolean onClickAction(View view) {
        // Returning true consumes the click. This happens whenever an upgrade is in progress or
        // has failed.
        return !canPerformDefaultClick(view);
    }

    protected boolean canPerformDefaultClick(View view) {
        UpgradeState upgradeState = getUpgradeStateFromDevice();
        if (upgradeState == UpgradeState.NONE) {
            return true;
        }

        // Remove the text
        if (upgradeState == UpgradeState.FAILED) {
            firmwareUpgradeView.setVisibility(View.GONE);
            device.setUpgradeState(null);
            updateStatus();
        }

        return false;
    }

    @Override
    protected void updateElementSizes(int textSize, int nameMinHeight,
                                      int nameBottomPadding, int marginTopValue, boolean singleTileSize) {
        super.updateElementSizes(textSize, nameMinHeight, nameBottomPadding, marginTopValue, singleTileSize);

        // The views are looked up again if they were not found yet. The search runs from rootView
        // directly rather than through the upgrade view.
        if (firmwareUpgradeIcon == null) {
            firmwareUpgradeLabel = (TwoLinesTileLabel) rootView.findViewById(R.id.upgrade_status);
            firmwareUpgradeIcon = rootView.findViewById(R.id.upgrade_icon);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) firmwareUpgradeIcon.getLayoutParams();
        // The layout params are changed in place, so the icon's top margin follows the tile's
        // current size.
        params.topMargin = marginTopValue;

        firmwareUpgradeLabel.setup(name.getPaddingBottom(), nameMinHeight, textSize);
    }

    @Override
    public boolean showTileMenu() {
        UpgradeState upgradeState = getUpgradeStateFromDevice();
        // The menu is suppressed only while upgrading. A failed upgrade still allows the menu.
        return upgradeState != UpgradeState.IN_PROGRESS && super.showTileMenu();
    }
}
