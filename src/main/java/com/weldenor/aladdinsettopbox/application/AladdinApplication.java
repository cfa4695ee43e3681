/*
 * Keeps the app's in-memory model of home devices, scenes and dashboard tiles in step with a Redis
 * backend, and starts the app's services at launch. onCreate wires the event bus, Redis
 * connection, Bluetooth remote receiver and home monitor, then builds fixed media and navigation
 * tiles. Redis callbacks (scriptExecuted, gotValue) parse LUA or field results into Device and
 * Scene objects, rebuild their tiles and announce changes as numbered bus events. onEvent reacts
 * to Redis messages relayed through the bus by reloading, updating or deleting single items,
 * checking for firmware updates, or running a factory reset. The device, scene and tile lists are
 * shared fields that the Redis callbacks write and the public getters read.
 */
package com.weldenor.aladdinsettopbox.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.GridLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.model.DeviceFactory;
import com.weldenor.aladdincore.model.DeviceGateway;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.model.SceneFactory;
import com.weldenor.aladdincore.redis.LUAResponse;
import com.weldenor.aladdincore.redis.RedisConnection;
import com.weldenor.aladdincore.redis.RedisListener;
import com.weldenor.aladdincore.redis.message.RedisConnectedMessage;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdincore.redis.message.RedisResetMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdincore.redis.message.RedisSubscribeMessage;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.MediaDashboardActivity;
import com.weldenor.aladdinsettopbox.homemonitor.HomeMonitorController;
import com.weldenor.aladdinsettopbox.remote.RemoteManager;
import com.weldenor.aladdinsettopbox.service.UpdateService;
import com.weldenor.aladdinsettopbox.tile.BasicDeviceTile;
import com.weldenor.aladdinsettopbox.tile.BasicNavigationTile;
import com.weldenor.aladdinsettopbox.tile.FavouritesTile;
import com.weldenor.aladdinsettopbox.tile.SceneTile;
import com.weldenor.aladdinsettopbox.tile.TileFactory;
import com.weldenor.aladdinsettopbox.tile.WelcomeTile;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AladdinApplication extends Application implements RedisListener, EventListener {

    private static final String TAG = "Qbee";

    /**
     * IDs given to the fixed navigation and media tiles built in createNavigationTiles and
     * createMediaTiles; the public ones can be matched against a tile's ID by other classes.
     */
    private static final String TILE_ID_VIDEOS = "Nav-Videos";
    private static final String TILE_ID_PHOTOS = "Nav-Photos";
    private static final String TILE_ID_MUSIC = "Nav-Music";
    public static final String TILE_ID_FAVORITES = "Nav-Favorites";
    private static final String TILE_ID_DEVICES = "Nav-ConnHome";
    private static final String TILE_ID_MEDIA = "Nav-Media";
    public static final String TILE_ID_WELCOME = "Nav-About";
    public static final String TILE_ID_SCENES = "Nav-Scenes";
    public static final String TILE_ID_FIRMWARE_UPGRADE = "Nav-FirmwareUpgrade";

    private static final int MODE_DEBUG = 0;
    private static final int MODE_RELEASE = 1;
    private static final int MODE = MODE_RELEASE;

    /**
     * Set near the end of onCreate, so getInstance returns null until the Application has been
     * created.
     */
    private static AladdinApplication sInstance;

    private RequestQueue mRequestQueue;
    private RedisConnection redis;
    /**
     * Filled by the Redis load callbacks: devicesLoaded and scenesLoaded replace the contents of
     * devices and scenes, while deviceLoaded and sceneLoaded add or update one item at a time.
     */
    private List<Device> devices;
    private List<Scene> scenes;
    private List<Tile> customTiles;
    /**
     * Stays null until the first device load, and getDeviceTiles returns null until then; each
     * device can own several tiles, all found again through the device ID.
     */
    private List<BasicDeviceTile> deviceTiles;
    private List<Tile> sceneTiles;
    private List<Tile> mediaTiles;
    private List<Tile> navigationTiles;
    /**
     * Plain flag with no logic here; set and read by other classes through setReordering and
     * isReordering.
     */
    private boolean isReordering;
    /**
     * Holds the last Intent handed to setLatestIntent so another component can read it later with
     * getLatestIntent.
     */
    private Intent latestIntent;

    public static final String ACTION_SHOW_VIDEOS = "xbmc.intent.action.VIDEOS";
    public static final String ACTION_SHOW_MUSIC = "xbmc.intent.action.MUSIC";
    public static final String ACTION_SHOW_PICTURES = "xbmc.intent.action.PICTURES";
    public static final String ACTION_SHOW_RADIO = "xbmc.intent.action.RADIO";
    public static final String ACTION_SHOW_PLAYLISTS = "xbmc.intent.action.PLAYLISTS";

    private static final String SPMC_PACKAGE = "com.semperpax.spmc";
    private static final String SPMC_ACTIVITY_CLASS = "com.semperpax.spmc.Splash";
    private static final String KODI_PACKAGE = "org.xbmc.kodi";
    private static final String KODI_ACTIVITY_CLASS = "org.xbmc.kodi.Splash";

    public static final int MAX_CAMERAS_NUMBER = 4;
    public static final int MAX_SWITCHES_NUMBER = 20;

    public static final String REMOTE_NAME = "Qbee-BLE";
    public static final String MOUSE_NAME = "Designer Mouse";
    public static final String RESET_VALUE = "9a053e2eca91deeed3381d083e421d2c";

    public static final String FW_UPGRADE_DONE = "done";
    public static final String FW_UPGRADE_FAILED = "failed";
    public static final String FW_UPGRADE_START = "start";
    public static final String FW_UPGRADE_IN_PROGRESS = "inprogress";

    /**
     * Boot polling state: the check runs at most 150 times, 100 ms apart, so event 600 goes out
     * about 15 seconds after launch at the latest, even if the boot animation never reports
     * completion.
     */
    private int bootCheckTrialsCount = 0;
    private final Handler bootCheckHandler = new Handler();
    private static final int BOOT_CHECK_INTERVAL = 100;
    private static final int BOOT_CHECK_MAX_TRIALS = 150;

    @Override
    public void onCreate() {
        super.onCreate();

        // The bus is initialized before this class registers on it, and both happen before
        // redis.connect(), so events relayed from Redis reach onEvent.
        AladdinEventBus.init();
        AladdinEventBus.register(this);
        confirmPrefsVersion();

        // The lists are wrapped as synchronized lists so single add, remove and clear calls are
        // serialized; they must exist before connecting, because the load callbacks write into
        // them.
        devices = Collections.synchronizedList(new ArrayList<Device>());
        scenes = Collections.synchronizedList(new ArrayList<Scene>());
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // The six resource strings configure the endpoints of the RedisConnection singleton; init
        // has to run before getInstance, and this class becomes its listener before connect.
        RedisConnection.init(getString(R.string.subscribe_url), getString(R.string.publish_command_url),
                getString(R.string.publish_scene_url), getString(R.string.set_value_url), getString(R.string.get_value_url), getString(R.string.publish_run_app_url));
        redis = RedisConnection.getInstance();
        redis.setListener(this);
        redis.connect();

        RemoteManager remoteManager = RemoteManager.getInstance(this);

        // RemoteManager receives bond state changes, ACL connect and disconnect, and adapter
        // on/off broadcasts; the remote's pairing and unpairing, including the unpair step in
        // factory reset, depend on these.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        this.registerReceiver(remoteManager,filter);

        // The home monitor is initialized, its viewer started with an empty argument, and then all
        // of its audio muted.
        HomeMonitorController.init(this);
        HomeMonitorController.getInstance().initViewer();
        HomeMonitorController.getInstance().startViewer("");
        HomeMonitorController.getInstance().muteAll();

        sInstance = this;
        createMediaTiles();
        createNavigationTiles();

        // Poll until the boot animation has finished (or the trial limit is reached), then announce boot done
        bootCheckHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "BOOT CHECKING");
                bootCheckTrialsCount++;
                // Boot is treated as done either when RequestUtils reports the boot animation
                // finished or when the trial cap is reached; otherwise the same Runnable posts
                // itself again after BOOT_CHECK_INTERVAL.
                if (RequestUtils.isBootAnimationCompleted() || bootCheckTrialsCount >= BOOT_CHECK_MAX_TRIALS) {
                    AladdinEventBus.send(600);
                } else {
                    bootCheckHandler.postDelayed(this, BOOT_CHECK_INTERVAL);
                }
            }
        });
    }

    private void confirmPrefsVersion()
    {
        // Any stored preferences version other than 1, including one never written, resets the
        // device settings.
        Prefs prefs = new Prefs(this);
        if(prefs.getPrefsVersion() != 1) {
            prefs.resetDeviceSettings();
        }

    }

    /**
     * Static accessor for the Application object; other classes use it, for example
     * sendResetRequest queues its request through it.
     */
    public static synchronized AladdinApplication getInstance() {
        return sInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        return mRequestQueue;
    }

    public void setLatestIntent(Intent intent)
    {
        latestIntent = intent;
    }
    public Intent getLatestIntent()
    {
        return latestIntent;
    }


    /**
     * A null or empty tag falls back to TAG, so requests added without a tag share one tag that
     * can be used to cancel them as a group.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        VolleyLog.d("Adding request to queue: %s", req.getUrl());

        getRequestQueue().add(req);
    }

    /**
     * Always tags with TAG and, unlike the two-argument overload, logs nothing.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    private void createNavigationTiles() {
        // Navigation tiles are added in a fixed order: connected home, welcome, media, favourites;
        // the list is rebuilt from scratch on each call.
        navigationTiles = Collections.synchronizedList(new ArrayList<Tile>());
        GridLayout layout = new GridLayout(this);

        BasicNavigationTile connectedHomeTile = new BasicNavigationTile(TILE_ID_DEVICES, R.drawable.icon_home,
                getString(R.string.ConnectedHome), true, null, this, layout);
        // This tile sends bus event 201 when used instead of launching an intent.
        connectedHomeTile.setEventID(201);
        navigationTiles.add(connectedHomeTile);
        WelcomeTile welcomeTile= new WelcomeTile(this, layout);
        navigationTiles.add(welcomeTile);

        Intent mediaDashboardIntent = new Intent(this, MediaDashboardActivity.class);
        // The flags start MediaDashboardActivity in a fresh task, clearing any existing one and
        // returning to the home screen when it is left.
        mediaDashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        BasicNavigationTile mediaTile = new BasicNavigationTile(TILE_ID_MEDIA, R.drawable.icon_media,
                getString(R.string.Media), true, mediaDashboardIntent, this, layout);
        navigationTiles.add(mediaTile);
        FavouritesTile favouritesTile = new FavouritesTile(getString(R.string.Favorites), this, layout);
        navigationTiles.add(favouritesTile);
    }

    private void createMediaTiles() {
        // Builds the photos, music and videos tiles, each with an intent aimed at the component
        // chosen by getKodiComponent and an action for the matching section.
        mediaTiles = Collections.synchronizedList(new ArrayList<Tile>());
        ComponentName kodi = getKodiComponent();
        Intent intent = new Intent();
        intent.setComponent(kodi);

        intent.setAction(ACTION_SHOW_PICTURES);
        GridLayout layout = new GridLayout(this);
        BasicNavigationTile tile = new BasicNavigationTile(TILE_ID_PHOTOS, R.drawable.icon_photos, getString(R.string.Photos), false, intent, this, layout);
        mediaTiles.add(tile);

        intent.setAction(ACTION_SHOW_MUSIC);
        tile = new BasicNavigationTile(TILE_ID_MUSIC, R.drawable.icon_music, getString(R.string.Music), false, intent, this, layout);
        mediaTiles.add(tile);

        intent.setAction(ACTION_SHOW_VIDEOS);
        tile = new BasicNavigationTile(TILE_ID_VIDEOS, R.drawable.icon_videos, getString(R.string.Videos), false, intent, this, layout);
        mediaTiles.add(tile);


    }

    /**
     * Full reload: deviceTiles is replaced by a new list and devices is cleared before null
     * entries are skipped and tiles are built for each remaining device. It then asks Redis for
     * the upgrade conf field, whose answer arrives in gotValue and goes on to startUpdateCheck,
     * and finally sends event 40.
     */
    private void devicesLoaded(List<Device> freshDeviceList) {
        deviceTiles = Collections.synchronizedList(new ArrayList<BasicDeviceTile>());

        devices.clear();

        for(Device device : freshDeviceList)
        {
            if(device != null) {

                devices.add(device);
                TileFactory.getTilesForDevice(device, redis, this, deviceTiles);
            }
        }

        redis.getField(getString(R.string.get_upgrade_conf));

        Log.i(TAG, "devices added");
        AladdinEventBus.send(40);
    }

    /**
     * Plain flag set by setKodiLaunched and read by wasKodiLaunched; nothing here ever clears it.
     */
    private boolean kodiLaunched;

    public void setKodiLaunched(){kodiLaunched = true;}
    public boolean wasKodiLaunched(){return kodiLaunched;}

    /**
     * Returns the first device whose class is "gateway", cast to DeviceGateway; it returns null
     * when there is no such device or the list is null.
     */
    public DeviceGateway getGatewayDevice()
    {
        DeviceGateway gatewayDevice = null;

        if(devices != null)
        {
            for(Device device : devices)
            {
                if(device.getDeviceClass().equals("gateway"))
                {
                    gatewayDevice = (DeviceGateway)device;
                    break;
                }
            }

            return gatewayDevice;
        } else {
            return null;
        }
    }

	/**
	 * Same linear search as getGatewayDevice, for the first device whose class is "media".
	 */
	public MediaDevice getMediaDevice()
	{
        MediaDevice mediaDevice = null;

        if(devices != null)
        {
            for(Device device : devices)
            {
                if(device.getDeviceClass().equals("media"))
                {
                    mediaDevice = (MediaDevice)device;
                    break;
                }
            }

            return mediaDevice;
        } else {
            return null;
        }
	}

    /**
     * Single-device update: the tile list is created if it is missing, because a single device can
     * arrive before any full load. A device with an unknown ID is added with new tiles and event
     * 41, while a known one is updated in place with copyData and event 109, so its existing tiles
     * keep the same Device object.
     */
    private void deviceLoaded(Device freshDevice) {

        if(deviceTiles == null)
            deviceTiles = Collections.synchronizedList(new ArrayList<BasicDeviceTile>());

        if(freshDevice != null) {
            Device currentDevice = findDeviceByID(freshDevice.getID());

            Bundle b = new Bundle();
            b.putString("EXTRA_BUNDLED_ID", freshDevice.getID());

            if(currentDevice == null)
            {
                devices.add(freshDevice);
                TileFactory.getTilesForDevice(freshDevice,redis, this , deviceTiles);
                AladdinEventBus.send(41, b);
            } else {
                currentDevice.copyData(freshDevice);
                AladdinEventBus.send(109, b);
            }

        }

    }

    /**
     * Like devicesLoaded: it replaces sceneTiles, copies the fresh scenes into the shared list,
     * builds one SceneTile per scene and sends event 50.
     */
    private void scenesLoaded(List<Scene> freshSceneList) {
        sceneTiles = Collections.synchronizedList(new ArrayList<Tile>());
        scenes.clear();
        scenes.addAll(freshSceneList);
        for (Scene scene : scenes) {
            SceneTile sceneTile = TileFactory.getSceneTile(scene, redis, this);
            sceneTiles.add(sceneTile);
        }

        Log.i(TAG, "scenes added");
        AladdinEventBus.send(50);
    }

    /**
     * Same add-or-update rule as deviceLoaded, sending event 53 for a new scene and 108 for an
     * update.
     */
    private void sceneLoaded(Scene scene) {

        if(sceneTiles == null)
            sceneTiles = Collections.synchronizedList(new ArrayList<Tile>());

        if(scene != null) {

            Scene currentScene = findSceneByID(scene.getID());
            Bundle b = new Bundle();
            b.putString("EXTRA_BUNDLED_ID", scene.getID());

            if(currentScene == null)
            {
                scenes.add(scene);
                SceneTile sceneTile = TileFactory.getSceneTile(scene, redis, this);
                sceneTiles.add(sceneTile);
                AladdinEventBus.send(53, b);
            } else {
                currentScene.copyData(scene);
                AladdinEventBus.send(108, b);
            }

        }
    }

    @Override
    public void scriptError(Exception e, String script) {
        Log.e(TAG, "Error executing script: " + script, e);
    }

    @Override
    public void onEvent(int eventID, Bundle extras, boolean broadcasted) {
        switch (eventID) {
            case 12:
                RedisConnectedMessage subscribeMessage = (RedisConnectedMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
                // A connected message for the "device:*:state:*" pattern triggers the full initial
                // load: all devices and all scenes through LUA scripts formatted with "*", plus
                // the custom tiles field.
                if (subscribeMessage != null && subscribeMessage.getKey().equals("device:*:state:*")) {

                    String formatedLua = String.format(getString(R.string.get_devices_lua), "*");
                    redis.executeScript(formatedLua);
                    formatedLua = String.format(getString(R.string.get_scenes_lua), "*");
                    redis.executeScript(formatedLua);
                    redis.getField(getString(R.string.get_custom_tiles));
                }
                break;
            case 13:
                RedisDeleteMessage redisDeleteMessage = (RedisDeleteMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
                receivedDeleteMessage(redisDeleteMessage);
                break;
            case 14:
                RedisSetMessage redisSetMessage = (RedisSetMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
                receivedSetMessage(redisSetMessage);
                break;

            case 11:
                RedisSubscribeMessage message = (RedisSubscribeMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
                // Returns early if there is no message or no value; after that only three keys
                // act: "conf" starts an update check, "upgrade" with a value other than the text
                // "null" is forwarded as event 42, and "bluetooth" with value "1" asks for
                // pairing.
                if (message == null || message.getValue() == null)
                    return;
                if (message.getKey().equals("conf")) {
                    startUpdateCheck(message.getValue());
                } else if (message.getKey().equals("upgrade") && !message.getValue().equals("null")) {
                    sendUpgradeInfo(message.getID(), message.getValue());
                } else if (message.getKey().equals("bluetooth") && message.getValue().equals("1")) {
                    sendPairBluetoothDeviceEvent();
                }
                break;

            case 17:
                RedisResetMessage redisResetMessage = (RedisResetMessage) extras.getSerializable("EXTRA_BUNDLED_MESSAGE");
                // A reset message only acts if its key equals RESET_VALUE exactly; any other key
                // is ignored.
                if (redisResetMessage != null && redisResetMessage.getKey().equals(RESET_VALUE))
                    performFactoryReset();
                break;

            case 92:
                // Event 92 only sends the reset request if a factory reset is waiting for the
                // remote to unpair; clearing the flag first makes sure the request is sent once
                // per reset.
                if(resetRequested)
                {
                    resetRequested = false;
                    sendResetRequest();
                }
                break;

            default:
                break;

        }
    }

    private void sendPairBluetoothDeviceEvent() {
        AladdinEventBus.send(93);
    }

    private void sendUpgradeInfo(String deviceID, String version) {
        Bundle b = new Bundle();
        b.putString("EXTRA_BUNDLED_ID", deviceID);
        b.putString("EXTRA_BUNDLED_MESSAGE", version);
        AladdinEventBus.send(42, b);
    }

    /**
     * Set by performFactoryReset when the remote has to be unpaired first, and cleared when event
     * 92 arrives.
     */
    private boolean resetRequested;
    /**
     * Clears all preferences first, then either sends the reset request at once or, if a remote is
     * bonded, unpairs it and waits until event 92 arrives before sending.
     */
    public void performFactoryReset()
    {
        Log.i(TAG,"performFactoryReset START");
        Prefs prefs = new Prefs(this);
        prefs.removeAll();

        Log.i(TAG, "performFactoryReset PREFS CLEARED");

        if (RemoteManager.getInstance(this).isRemoteBonded())
        {
            Log.i(TAG, "performFactoryReset, UNPAIR REMOTE");
            resetRequested = true;
            RemoteManager.getInstance(this).unpair();
        } else {
           sendResetRequest();
        }
    }

    private void sendResetRequest()
    {
        // JSON-RPC 2.0 call to system.restore_factory, posted to the path built by
        // RequestUtils.getUrl.
        String body = "{\"jsonrpc\": \"2.0\", \"method\": \"system.restore_factory\", \"id\": 1}";
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, RequestUtils.getUrl("/cgi-bin/luci/rpc-qbee/system"),
                RequestUtils.getParameters(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without a "result" object throws JSONException, which is
                            // only printed; a status other than "OK" is logged, and in both cases
                            // the device does not reboot.
                            response = response.getJSONObject("result");
                            if (response.optString("status").equals("OK")) {
                                Log.i(TAG, "sendResetRequest: success, REBOOT");
                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                // Reboots only after the backend confirmed the restore; the null
                                // reason requests a plain reboot.
                                pm.reboot(null);
                            }
                            else {
                                Log.e(TAG, "sendResetRequest: failed: " + response.optString("status"));
                            }
                        }
                        catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null)
                    VolleyLog.e("Error: ", error.getMessage());
            }
        });

        AladdinApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * A deleted device loses every tile built for it, while a deleted scene loses its single tile.
     * An unknown ID removes nothing, nor does a message that comes before the tiles have loaded.
     */
    private void receivedDeleteMessage(RedisDeleteMessage message) {

        if ("device".equals(message.getKey())) {

            Device device = findDeviceByID(message.getID());

            devices.remove(device);
            if (deviceTiles != null)
                deviceTiles.removeAll(findDeviceTilesByDeviceId(message.getID()));
        } else if ("scene".equals(message.getKey())) {
            Scene scene = findSceneByID(message.getID());

            scenes.remove(scene);
            if (sceneTiles != null)
                sceneTiles.remove(findSceneTileBySceneID(message.getID()));
        }
    }


    private void receivedSetMessage(RedisSetMessage message) {

        // A device change to "capabilities" or "app" reloads the whole device by its ID through
        // the LUA script, which ends in deviceLoaded. Any other device field fetches only
        // "device:<id>:meta:<field>", which comes back through gotValue. A scene change reloads
        // that scene by ID.
        if ("device".equals(message.getKey()) &&
                (message.getField().equals("capabilities") || message.getField().equals("app"))) {
            String formatedLua = String.format(getString(R.string.get_devices_lua), message.getID());
            redis.executeScript(formatedLua);
        } else if ("device".equals(message.getKey())) {
            redis.getField("device:" + message.getID() + ":meta:" + message.getField());

        } else if ("scene".equals(message.getKey())) {
            String formatedLua = String.format(getString(R.string.get_scenes_lua), message.getID());
            redis.executeScript(formatedLua);
        }
    }

    /**
     * Linear search that skips null entries and returns the first device with an equal ID, or
     * null.
     */
    public Device findDeviceByID(String deviceID) {
        Device foundDevice = null;
        for (Device device : devices) {
            if (device != null && device.getID().equals(deviceID)) {
                foundDevice = device;
                break;
            }
        }
        return foundDevice;
    }

    /**
     * Same search over scenes; it returns null when no scene matches.
     */
    private Scene findSceneByID(String sceneID) {
        Scene foundScene = null;
        for (Scene scene : scenes) {
            if (scene != null && scene.getID().equals(sceneID)) {
                foundScene = scene;
                break;
            }
        }
        return foundScene;
    }

    /**
     * Casts every entry to SceneTile and returns the one whose scene has the given ID; foundTile
     * is reset to null after each miss, so the result is null when nothing matches.
     */
    private SceneTile findSceneTileBySceneID(String sceneID) {
        SceneTile foundTile = null;
        for (Tile tile : sceneTiles) {
            foundTile = (SceneTile) tile;
            if (foundTile.getScene().getID().equals(sceneID)) {
                break;
            }
            foundTile = null;
        }
        return foundTile;
    }

    /**
     * Collects every device tile whose device has the given ID into a new list, empty when none
     * match.
     */
    public List<Tile> addDeviceTilesByDeviceID(String deviceID) {
        List<Tile> foundTiles = new ArrayList<>();
        for (BasicDeviceTile deviceTile : deviceTiles) {
            if (deviceTile.getDevice().getID().equals(deviceID)) {
                foundTiles.add(deviceTile);
            }
        }
        return foundTiles;
    }

    /**
     * A device may own several tiles, so all matches are returned; receivedDeleteMessage removes
     * them all together.
     */
    public List<Tile> findDeviceTilesByDeviceId(String deviceID) {
        List<Tile> foundTiles = new ArrayList<>();
        for (BasicDeviceTile deviceTile : deviceTiles) {
            if (deviceTile.getDevice().getID().equals(deviceID)) {
               foundTiles.add(deviceTile);
            }
        }
        return foundTiles;
    }


    public List<Device> getDevices() {
        return devices;
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Returns a new list copied from sceneTiles, so callers can change it without touching the
     * shared one, or null before any scene load.
     */
    public List<Tile> getSceneTiles() {
        List<Tile> tiles = null;
        if (sceneTiles != null) {

            tiles = new ArrayList<Tile>();
            tiles.addAll(sceneTiles);
        }
        return tiles;
    }

    public List<Tile> getDeviceTiles() {

        List<Tile> tiles = null;

        if(deviceTiles != null)
        {
            tiles = new ArrayList<Tile>();
            tiles.addAll(deviceTiles);
        }
        return tiles;
    }

    public List<Tile> getMediaTiles() {

        return mediaTiles;
    }

    /**
     * Same copying rule as getSceneTiles, except that an empty list is returned instead of null
     * before the custom tiles arrive.
     */
    public List<Tile> getCustomTiles() {
        List<Tile> tiles = null;
        if (customTiles != null) {
            tiles = new ArrayList<Tile>();
            tiles.addAll(customTiles);
        } else {
            tiles = new ArrayList<Tile>();
        }

        return tiles;
    }

    /**
     * Removes any BasicDeviceTile from the shared navigation list before returning the list
     * itself, not a copy.
     */
    public List<Tile> getNavigationTiles() {

        for (Iterator<Tile> iter = navigationTiles.iterator(); iter.hasNext(); ) {
            Tile tile = iter.next();
            if (tile instanceof BasicDeviceTile) {
                iter.remove();
            }
        }

        return navigationTiles;
    }

    /**
     * Collects every device whose class is "camera"; the result is a new list and is empty when
     * there are none.
     */
    public List<DeviceCamera> getCameras() {
        List<DeviceCamera> cameras = new ArrayList<DeviceCamera>();
        DeviceCamera camera = null;
        for (Device device : devices) {
            if (device.getDeviceClass().equals("camera")) {
                camera = (DeviceCamera) device;
                cameras.add(camera);
            }
        }
        return cameras;
    }


    private void startUpdateCheck(String info) {
        try {

            // Both a real null and the text "null" mean there is no update configuration.
            if (info == null || info.equals("null")) {
                return;
            }

            JSONTokener tokener = new JSONTokener(info);
            JSONObject infoJSON = new JSONObject(tokener);

            String latestVersion = infoJSON.optString("version", null);

            // A configuration without a "version" field is ignored, as is one not newer than the
            // installed app.
            if (latestVersion == null || !isNewVersion(latestVersion)) {
                return;
            }


            // For a newer version: event 418 carries the raw configuration, the configuration is
            // saved in preferences, and UpdateService is started only if no download is already in
            // progress, so repeated notices do not start a second download.
            Bundle b = new Bundle();
            b.putString("EXTRA_VERSION_CONF", info);
            AladdinEventBus.send(418, b);

            Prefs prefs = new Prefs(this);
            prefs.setUpdateConf(info);

            if(!prefs.isUpdateDownloading())
            {
                Intent intent = new Intent(this, UpdateService.class);
                intent.putExtra(UpdateService.EXTRA_UPDATE_INFO, info);
                startService(intent);
            }


        } catch (JSONException jEx) {
            Log.e(TAG, "Error parsing update conf json.", jEx);
        }

    }

    private boolean isNewVersion(String version) {

        String versionName;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get package name, aborting ", e);
            return false;
        }

        // Compares the offered version with the installed versionName; a result of zero or less
        // counts as up to date, which sends event 421 and clears the stored update configuration.
        int result = Utils.compareVersion(version, versionName);

        if (result <= 0) {
            Log.i(TAG, "Current version up to date. Stopping.");
            AladdinEventBus.send(421);
            new Prefs(this).setUpdateConf(null);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void scriptExecuted(List<LUAResponse> responses, String script) {

        // The full-load scripts are found by exact match against the "*"-formatted text, and
        // single-item scripts by a fragment resource. The exact matches are checked first, so a
        // full load is not handled as a single item. For single loads only the first parsed item
        // is used, and an empty result does nothing.
        String formatedScript = String.format(getString(R.string.get_scenes_lua), "*");
        String formatedScript2 = String.format(getString(R.string.get_devices_lua), "*");


        if (script.equals(formatedScript)) {
            Log.i(TAG, "scenes loaded");
            scenesLoaded(SceneFactory.getScenesFromLUA(responses));
        } else if (script.contains(getString(R.string.get_scenes_lua_fragment))) {
            Log.i(TAG, "scene loaded");

            List<Scene> scenes = SceneFactory.getScenesFromLUA(responses);

            if(!scenes.isEmpty())
                sceneLoaded(scenes.get(0));

        } else if (script.equals(formatedScript2)) {
            Log.i(TAG, "devices loaded");
            List<Device> freshDeviceList = DeviceFactory.getDevicesFromLUAResponses(responses, redis);

            devicesLoaded(freshDeviceList);

        } else if (script.contains(getString(R.string.get_devices_lua_fragment))) {
            Log.i(TAG, "device loaded");
            List<Device> freshDeviceList = DeviceFactory.getDevicesFromLUAResponses(responses, redis);

            if(!freshDeviceList.isEmpty())
                deviceLoaded(freshDeviceList.get(0));

        }
    }

    @Override
    public void gotValue(String value, String field) {
        // The custom tiles field replaces customTiles as a whole and sends event 61; the upgrade
        // conf field goes to startUpdateCheck when it is not null.
        if (field.equals(getString(R.string.get_custom_tiles))) {
            Log.i(TAG, "custom tiles loaded");
            customTiles = Collections.synchronizedList(new ArrayList<Tile>());
            customTiles.addAll(TileFactory.getCustomTilesFromJSON(this, value));

            AladdinEventBus.send(61);
        } else if (field.equals(getString(R.string.get_upgrade_conf)) && value != null) {
            startUpdateCheck(value);
        } else if (field.contains("device")) {
            // A device meta field key is split on ':'. For example, "device:abc:meta:power" gives
            // ID "abc" (token 1) and field "power" (the last token), which are wrapped in a
            // RedisSubscribeMessage and sent as event 11, the event onEvent handles for subscribed
            // values.
            String[] tokens = field.split(":");
            String id = tokens[1];
            String redisField = tokens[tokens.length - 1];

            RedisSubscribeMessage redisSubscribeMessage = new RedisSubscribeMessage(id, redisField, value);
            Bundle b = new Bundle();
            b.putSerializable("EXTRA_BUNDLED_MESSAGE", redisSubscribeMessage);
            AladdinEventBus.send(11, b);
        }
    }

    @Override
    public void gotValueError(Exception e, String field) {
        Log.e(TAG, "Error getting field:  " + field, e);
    }


    /**
     * An {@link com.android.volley.toolbox.HttpStack HttpStack} implementation which uses Apache's
     * {@link org.apache.http.client.HttpClient}.
     */
    private static class ApacheStack extends HttpClientStack {
        /**
         * Creates a new {@link HttpClientStack} wrapping the default implementation of an Apache
         * {@link org.apache.http.client.HttpClient}, bound to the local address from
         * {@link RequestUtils#getBindUrl()}.
         *
         * @param context A {@link android.content.Context} to use for creating the HTTP stack.
         * @return A new {@link HttpClientStack} wrapping an Apache {@link org.apache.http.client.HttpClient}
         */
        public static ApacheStack create(Context context) {
            HttpParams httpParams = new BasicHttpParams();

			try {
				// If the bind address from RequestUtils cannot be resolved, the stack trace is
				// printed and the client is built without a local address.
				ConnRouteParams.setLocalAddress(httpParams, InetAddress.getByName(RequestUtils.getBindUrl()));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            return new ApacheStack(httpClient);
        }

        /**
         * Creates a new HttpClientStack wrapper for the specified {@link org.apache.http.client.HttpClient}.
         * @param httpClient the Client to wrap
         */
        public ApacheStack(HttpClient httpClient) {
            super(httpClient);
        }
    }

    public boolean isReordering() {
        return isReordering;
    }

    public void setReordering(boolean isReordering) {
        this.isReordering = isReordering;
    }


    /**
     * RequestUtils.useKodi chooses which of the two media player package and splash activity pairs
     * the media tiles launch.
     */
    public static ComponentName getKodiComponent()
    {
        boolean useKodi = RequestUtils.useKodi();

        String pkgName = useKodi ? KODI_PACKAGE : SPMC_PACKAGE;
        String activityClass = useKodi ? KODI_ACTIVITY_CLASS : SPMC_ACTIVITY_CLASS;

        return new ComponentName(pkgName, activityClass);
    }


}
