package com.weldenor.aladdinsettopbox.application;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, kept in one SharedPreferences file. Every call reads or writes the file
 * directly, so any number of Prefs instances see the same values. Colours of 0 and null texts
 * mean unset.
 */
public class Prefs {

    private static final String PREFS_NAME = "aladdin_prefs";
    private static final int PREFS_VERSION = 1;

    private static final String KEY_PREFS_VERSION = "prefs_version";
    private static final String KEY_WIZARD_COMPLETED = "wizard_completed";
    private static final String KEY_TILES_NUMBER = "dashboard_tiles_number";
    private static final String KEY_DASHBOARD_RECREATE = "dashboard_recreate";
    private static final String KEY_TILES_COLOR = "dashboard_tiles_color";
    private static final String KEY_TILES_FOREGROUND_COLOR = "dashboard_tiles_foreground_color";
    private static final String KEY_BACKGROUND_COLOR = "dashboard_background_color";
    private static final String KEY_TILE_THEME_PREFIX = "tile_theme_";
    private static final String KEY_FOCUS_UUID = "dashboard_focus_uuid";
    private static final String KEY_MAIN_DASHBOARD = "main_dashboard";
    private static final String KEY_FAVOURITES_DASHBOARD = "favourites_dashboard";
    private static final String KEY_MEDIA_DASHBOARD = "media_dashboard";
    private static final String KEY_DEVICE_DASHBOARD = "device_dashboard";
    private static final String KEY_SCENE_DASHBOARD = "scene_dashboard";
    private static final String KEY_UPDATE_CONF = "update_conf";
    private static final String KEY_UPDATE_DOWNLOADING = "update_downloading";
    private static final String KEY_FW_UPGRADE_FIRST_TIME = "fw_upgrade_first_time";
    private static final String KEY_FULLSCREEN_DEFAULT = "fullscreen_default";

    /** Columns of the dashboards when none was chosen (4, 5 or 6 are offered). */
    private static final int DEFAULT_TILES_NUMBER = 4;

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 until {@link #resetDeviceSettings()} has run once.
     */
    public int getPrefsVersion() {
        return preferences.getInt(KEY_PREFS_VERSION, 0);
    }

    /**
     * Drops every setting and marks the settings as of the current version.
     */
    public void resetDeviceSettings() {
        preferences.edit().clear().putInt(KEY_PREFS_VERSION, PREFS_VERSION).commit();
    }

    /**
     * Drops every setting (factory reset); written at once, as the box restarts afterwards.
     */
    public void removeAll() {
        preferences.edit().clear().commit();
    }

    public boolean wasWizardCompleted() {
        return preferences.getBoolean(KEY_WIZARD_COMPLETED, false);
    }

    public void setWizardCompleted(boolean completed) {
        preferences.edit().putBoolean(KEY_WIZARD_COMPLETED, completed).apply();
    }

    public int getDashboardTilesNumber() {
        return preferences.getInt(KEY_TILES_NUMBER, DEFAULT_TILES_NUMBER);
    }

    public void saveDashboardTilesNumber(int number) {
        preferences.edit().putInt(KEY_TILES_NUMBER, number).apply();
    }

    public boolean isDashboardRecreate() {
        return preferences.getBoolean(KEY_DASHBOARD_RECREATE, false);
    }

    public void saveDashboardRecreate(boolean recreate) {
        preferences.edit().putBoolean(KEY_DASHBOARD_RECREATE, recreate).apply();
    }

    public int getDashboardTilesColor() {
        return preferences.getInt(KEY_TILES_COLOR, 0);
    }

    public void saveDashboardTilesColor(int color) {
        preferences.edit().putInt(KEY_TILES_COLOR, color).apply();
    }

    public int getDashboardTilesForegroundColor() {
        return preferences.getInt(KEY_TILES_FOREGROUND_COLOR, 0);
    }

    public void saveDashboardTilesForegroundColor(int color) {
        preferences.edit().putInt(KEY_TILES_FOREGROUND_COLOR, color).apply();
    }

    public int getDashboardBackgroundColor() {
        return preferences.getInt(KEY_BACKGROUND_COLOR, 0);
    }

    public void saveDashboardBackgroundColor(int color) {
        preferences.edit().putInt(KEY_BACKGROUND_COLOR, color).apply();
    }

    /**
     * Back to the default colours: drops the dashboard colours and every tile's own theme.
     */
    public void clearTilesColors() {
        SharedPreferences.Editor editor = preferences.edit()
                .remove(KEY_TILES_COLOR)
                .remove(KEY_TILES_FOREGROUND_COLOR)
                .remove(KEY_BACKGROUND_COLOR);
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_TILE_THEME_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * @return the tile's theme as written by TileTheme.toJSONString(), or null
     */
    public String getTileTheme(String tileId) {
        return preferences.getString(KEY_TILE_THEME_PREFIX + tileId, null);
    }

    public void saveTileTheme(String tileId, String theme) {
        preferences.edit().putString(KEY_TILE_THEME_PREFIX + tileId, theme).apply();
    }

    /**
     * @return the tag of the tile view last focused on a dashboard, or null
     */
    public UUID getDashboardFocusUUID(Context context) {
        String uuid = preferences.getString(KEY_FOCUS_UUID, null);
        return uuid == null ? null : UUID.fromString(uuid);
    }

    /**
     * A null uuid forgets the stored one.
     */
    public void saveDashboardFocusUUID(Context context, UUID uuid) {
        preferences.edit().putString(KEY_FOCUS_UUID, uuid == null ? null : uuid.toString()).apply();
    }

    public String getMainDashboard() {
        return preferences.getString(KEY_MAIN_DASHBOARD, null);
    }

    public void saveMainDashboard(String dashboard) {
        preferences.edit().putString(KEY_MAIN_DASHBOARD, dashboard).apply();
    }

    public String getFavouritesDashboard() {
        return preferences.getString(KEY_FAVOURITES_DASHBOARD, null);
    }

    public void saveFavouritesDashboard(String dashboard) {
        preferences.edit().putString(KEY_FAVOURITES_DASHBOARD, dashboard).apply();
    }

    public String getMediaDashboard() {
        return preferences.getString(KEY_MEDIA_DASHBOARD, null);
    }

    public void saveMediaDashboard(String dashboard) {
        preferences.edit().putString(KEY_MEDIA_DASHBOARD, dashboard).apply();
    }

    public String getDeviceDashboard() {
        return preferences.getString(KEY_DEVICE_DASHBOARD, null);
    }

    public void saveDeviceDashboard(String dashboard) {
        preferences.edit().putString(KEY_DEVICE_DASHBOARD, dashboard).apply();
    }

    public String getSceneDashboard() {
        return preferences.getString(KEY_SCENE_DASHBOARD, null);
    }

    public void saveSceneDashboard(String dashboard) {
        preferences.edit().putString(KEY_SCENE_DASHBOARD, dashboard).apply();
    }

    /**
     * @return the pending update's configuration (JSON text), or null when there is none
     */
    public String getUpdateConf() {
        return preferences.getString(KEY_UPDATE_CONF, null);
    }

    /**
     * A null conf clears the pending update.
     */
    public void setUpdateConf(String conf) {
        preferences.edit().putString(KEY_UPDATE_CONF, conf).apply();
    }

    public boolean isUpdateDownloading() {
        return preferences.getBoolean(KEY_UPDATE_DOWNLOADING, false);
    }

    public void setUpdateDownloading(boolean downloading) {
        preferences.edit().putBoolean(KEY_UPDATE_DOWNLOADING, downloading).apply();
    }

    public boolean isFWUpgradeFirstTime() {
        return preferences.getBoolean(KEY_FW_UPGRADE_FIRST_TIME, true);
    }

    public void saveFWUpgradeFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FW_UPGRADE_FIRST_TIME, firstTime).apply();
    }

    /**
     * Whether a camera tile opens its camera full screen rather than the camera grid.
     */
    public boolean isFullscreenDefault() {
        return preferences.getBoolean(KEY_FULLSCREEN_DEFAULT, true);
    }

    public void saveFullscreenDefault(boolean fullscreen) {
        preferences.edit().putBoolean(KEY_FULLSCREEN_DEFAULT, fullscreen).apply();
    }
}
