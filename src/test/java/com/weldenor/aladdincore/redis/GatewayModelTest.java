package com.weldenor.aladdincore.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceApp;
import com.weldenor.aladdincore.model.DeviceAppFactory;
import com.weldenor.aladdincore.model.DeviceCamera;
import com.weldenor.aladdincore.model.DeviceFactory;
import com.weldenor.aladdincore.model.DeviceGateway;
import com.weldenor.aladdincore.model.DeviceHueBulb;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.DeviceSwitch;
import com.weldenor.aladdincore.model.DeviceTotalPower;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.LocationDevice;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdincore.model.PowerMonitor;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.model.SceneFactory;
import com.weldenor.aladdincore.redis.message.RedisConnectedMessage;
import com.weldenor.aladdincore.redis.message.RedisSetMessage;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.view.DrawableUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Redis layer and the model against the gateway stand-in (stubs/gateway/start.sh) and its
 * sample home. Changed states are set back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewayModelTest {

    private Context context;
    private RedisConnection redis;
    private final List<Object[]> events = new ArrayList<>();
    private final Map<String, Object> results = new HashMap<>();

    private final RedisListener listener = new RedisListener() {
        @Override
        public void scriptExecuted(List<LUAResponse> responses, String script) {
            results.put(script, responses);
        }

        @Override
        public void scriptError(Exception e, String script) {
            results.put(script, e);
        }

        @Override
        public void gotValue(String value, String key) {
            results.put(key, value == null ? "(null)" : value);
        }

        @Override
        public void gotValueError(Exception e, String key) {
            results.put(key, e);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AladdinEventBus.init();
        AladdinEventBus.register(new EventListener() {
            @Override
            public void onEvent(int eventId, Bundle extras, boolean broadcasted) {
                events.add(new Object[]{eventId, extras});
            }
        });
        RedisConnection.init(context.getString(R.string.subscribe_url), context.getString(R.string.publish_command_url),
                context.getString(R.string.publish_scene_url), context.getString(R.string.set_value_url),
                context.getString(R.string.get_value_url), context.getString(R.string.publish_run_app_url));
        redis = RedisConnection.getInstance();
        redis.setListener(listener);
    }

    @Test
    public void sampleHomeLoadsThroughTheLuaScriptsAndFactories() throws Exception {
        Map<String, Device> devices = loadDevices();
        assertEquals(10, devices.size());

        DeviceGateway gateway = (DeviceGateway) devices.get("home-gw");
        assertEquals(DeviceType.GATEWAY, gateway.getDeviceType());
        assertEquals("gateway", gateway.getDeviceClass());
        assertNull(gateway.getCommand());

        MediaDevice player = (MediaDevice) devices.get("player");
        assertEquals("media", player.getDeviceClass());
        assertEquals(DeviceType.MEDIA_DEVICE, player.getDeviceType());
        assertEquals("Miles Davis", player.getPlayingArtist());
        assertEquals("So What", player.getPlayingTitle());

        DeviceCamera door = (DeviceCamera) devices.get("cam-door");
        assertEquals("camera", door.getDeviceClass());
        assertEquals("Front door", door.getName());
        assertEquals("rtsp://127.0.0.1:8554/door/main", door.getFullscreenStreamUri().toString());
        assertEquals("rtsp://127.0.0.1:8554/door/sub", door.getThumbStreamUri().toString());
        assertTrue(door.isOnline());
        DeviceCamera garden = (DeviceCamera) devices.get("cam-garden");
        assertTrue(garden.isRecording());
        assertEquals("night_nanny", garden.getActiveAppID());

        DeviceSwitch tv = (DeviceSwitch) devices.get("plug-tv");
        assertEquals("switch", tv.getDeviceClass());
        assertEquals("tv", tv.getIcon());
        assertTrue(devices.get("plug-washer") instanceof PowerMonitor);
        assertEquals(0, ((DeviceSwitch) devices.get("plug-washer")).getPowerConsumption(), 0);

        assertTrue(devices.get("hue-living") instanceof DeviceHueBulb);
        assertFalse(devices.get("hue-living") instanceof PowerMonitor);

        ClimateMonitor climate = (ClimateMonitor) devices.get("climate-living");
        assertTrue(climate.hasTemperature());
        assertEquals(21.5, climate.getTemperature(), 0);
        assertEquals(45, climate.getHumidity(), 0);
        assertEquals(320, climate.getLightIntensity(), 0);

        LocationDevice weather = (LocationDevice) devices.get("weather");
        assertEquals(DeviceType.LOCATION_DEVICE, weather.getDeviceType());
        assertEquals("Amsterdam", weather.getLocation());
        assertEquals(14.2, weather.getTemperature(), 0);
        assertEquals("partlyCloudy", weather.getIconID());
        assertTrue(devices.get("power-total") instanceof DeviceTotalPower);

        // the single-device form, recognised by its fragment
        String one = String.format(context.getString(R.string.get_devices_lua), "cam-door");
        assertTrue(one.contains(context.getString(R.string.get_devices_lua_fragment)));
        assertFalse(one.contains(context.getString(R.string.get_scenes_lua_fragment)));
        List<Device> single = DeviceFactory.getDevicesFromLUAResponses(execute(one), redis);
        assertEquals(1, single.size());
        assertEquals("cam-door", single.get(0).getID());

        List<Scene> scenes = SceneFactory.getScenesFromLUA(execute(String.format(context.getString(R.string.get_scenes_lua), "*")));
        assertEquals(3, scenes.size());
        for (Scene scene : scenes) {
            assertNotEquals(0, DrawableUtils.getIconIdByName(scene.getIconName()));
        }
        String home = String.format(context.getString(R.string.get_scenes_lua), "home");
        assertTrue(home.contains(context.getString(R.string.get_scenes_lua_fragment)));
        assertEquals("Coming home", SceneFactory.getScenesFromLUA(execute(home)).get(0).getName());

        List<DeviceApp> switchApps = DeviceAppFactory.getDeviceAppsFromLUA(execute(context.getString(R.string.get_apps_lua, "switch")));
        assertEquals(3, switchApps.size());
        List<DeviceApp> nanny = DeviceAppFactory.getDeviceAppsFromLUA(execute(context.getString(R.string.get_app_lua, "camera", "night_nanny")));
        assertEquals("Night nanny", nanny.get(0).getName());
        assertEquals("nanny", nanny.get(0).getIconName());

        assertEquals(2, new JSONArray((String) get(context.getString(R.string.get_custom_tiles))).length());
        assertEquals("(null)", get(context.getString(R.string.get_upgrade_conf)));
    }

    @Test
    public void stateChangePublishedByTheGatewayReachesTheModel() throws Exception {
        DeviceCamera door = (DeviceCamera) loadDevices().get("cam-door");
        connect();

        gatewaySetsState("cam-door", "privacy", "1");
        Bundle changed = awaitEvent(101);
        assertEquals("cam-door", changed.getString("EXTRA_BUNDLED_ID"));
        assertTrue(door.isPrivacyOn());

        gatewaySetsState("cam-door", "privacy", "0");
        awaitEvent(101);
        assertFalse(door.isPrivacyOn());

        // a meta key set by the gateway arrives as a set message
        webdis("SET/device:cam-door:meta:name/" + URLEncoder.encode("Front door", "UTF-8"));
        RedisSetMessage set = (RedisSetMessage) awaitEvent(14).getSerializable("EXTRA_BUNDLED_MESSAGE");
        assertEquals("device", set.getKey());
        assertEquals("cam-door", set.getID());
        assertEquals("name", set.getField());
    }

    @Test
    public void toggleComesBackAsAChangedState() throws Exception {
        DeviceSwitch washer = (DeviceSwitch) loadDevices().get("plug-washer");
        connect();
        assertEquals(DeviceStatus.INACTIVE, washer.getStatus());

        washer.toggle();
        assertEquals("plug-washer", awaitEvent(102).getString("EXTRA_BUNDLED_ID"));
        awaitState(washer, DeviceStatus.ACTIVE, 2100);

        washer.toggle();
        awaitState(washer, DeviceStatus.INACTIVE, 0);
    }

    private Map<String, Device> loadDevices() throws Exception {
        List<LUAResponse> responses = execute(String.format(context.getString(R.string.get_devices_lua), "*"));
        Map<String, Device> devices = new HashMap<>();
        for (Device device : DeviceFactory.getDevicesFromLUAResponses(responses, redis)) {
            devices.put(device.getID(), device);
        }
        return devices;
    }

    @SuppressWarnings("unchecked")
    private List<LUAResponse> execute(String script) throws Exception {
        redis.executeScript(script, listener);
        Object result = awaitResult(script);
        if (result instanceof Exception)
            throw (Exception) result;
        return (List<LUAResponse>) result;
    }

    private Object get(String key) throws Exception {
        redis.getField(key);
        return awaitResult(key);
    }

    private Object awaitResult(String key) throws InterruptedException {
        for (int i = 0; i < 200 && !results.containsKey(key); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no result for " + key, results.containsKey(key));
        return results.remove(key);
    }

    /** Returns once the state and the device meta subscriptions are confirmed. */
    private void connect() throws InterruptedException {
        redis.connect();
        List<String> confirmed = new ArrayList<>();
        while (!confirmed.contains("device:*:state:*") || !confirmed.contains("__keyspace@0__:device:*:meta:*")) {
            confirmed.add(((RedisConnectedMessage) awaitEvent(12).getSerializable("EXTRA_BUNDLED_MESSAGE")).getKey());
        }
    }

    private Bundle awaitEvent(int eventId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if ((Integer) event[0] == eventId) {
                    events.remove(event);
                    return (Bundle) event[1];
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no event " + eventId);
    }

    private void awaitState(DeviceSwitch device, DeviceStatus status, double power) throws InterruptedException {
        for (int i = 0; i < 200 && (device.getStatus() != status || device.getPowerConsumption() != power); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, device.getStatus());
        assertEquals(power, device.getPowerConsumption(), 0);
    }

    /** The gateway's way: SET the state key, PUBLISH the value on its name. */
    private static void gatewaySetsState(String id, String field, String value) throws Exception {
        String key = "device:" + id + ":state:" + field;
        webdis("SET/" + key + "/" + value);
        webdis("PUBLISH/" + key + "/" + value);
    }

    private static void webdis(String command) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7379/" + command).openConnection();
        InputStream in = connection.getInputStream();
        while (in.read() != -1) {
            // drain
        }
        in.close();
        connection.disconnect();
    }
}
