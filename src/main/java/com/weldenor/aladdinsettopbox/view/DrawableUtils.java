/*
 * Maps icon names to drawable resource ids. A single eager instance fills a HashMap once in its
 * private constructor, and getIconIdByName reads from that map through the static instance. Many
 * names are aliases that share one drawable.
 */
package com.weldenor.aladdinsettopbox.view;

import com.weldenor.aladdinsettopbox.R;

import java.util.HashMap;
import java.util.Locale;

public class DrawableUtils {
    /**
     * Created when the class loads, so the map is complete before any lookup runs; nothing in this
     * class changes the map afterwards.
     */
    private static final DrawableUtils instance = new DrawableUtils();
    /**
     * Every key is lowercase because lookups lowercase their input; a key containing an uppercase
     * letter could never match.
     */
    private final HashMap<String, Integer> iconMapping = new HashMap<>();

    private DrawableUtils() {
        // "apps1" resolves to the scenes icon, the same drawable as "scenes".
        iconMapping.put("apps1", R.drawable.icon_scenes);
        iconMapping.put("apps2", R.drawable.icon_apps2);
        iconMapping.put("bulb", R.drawable.icon_bulb);
        iconMapping.put("battery", R.drawable.icon_battery);
        iconMapping.put("camera", R.drawable.icon_camera);
        iconMapping.put("coffee", R.drawable.icon_coffee);
        iconMapping.put("favheart", R.drawable.icon_favheart);
        iconMapping.put("favstar", R.drawable.icon_favstar);
        iconMapping.put("fridge", R.drawable.icon_fridge);
        iconMapping.put("home", R.drawable.icon_home);
        iconMapping.put("game", R.drawable.icon_game);
        iconMapping.put("global", R.drawable.icon_global);
        // "none" still yields an icon, the generic app one, which "generic" and "generic_app" also
        // use.
        iconMapping.put("none", R.drawable.icon_generic_app);
        iconMapping.put("pc", R.drawable.icon_pc);
        iconMapping.put("printer", R.drawable.icon_printer);
        iconMapping.put("radio", R.drawable.icon_radio);
        iconMapping.put("scenes", R.drawable.icon_scenes);
        iconMapping.put("stereo", R.drawable.icon_stereo);
        iconMapping.put("surveillance", R.drawable.icon_surveillance);
        iconMapping.put("switch", R.drawable.icon_switch);
        // "switch" and "switch_us" share one drawable, while "switch_eu" has its own.
        iconMapping.put("switch_us", R.drawable.icon_switch);
        iconMapping.put("switch_eu", R.drawable.icon_switch_eu);
        iconMapping.put("gateway", R.drawable.icon_gateway);
        iconMapping.put("temp", R.drawable.icon_temp);
        iconMapping.put("tv", R.drawable.icon_tv);
        iconMapping.put("washer", R.drawable.icon_washer);
        iconMapping.put("water", R.drawable.icon_water);
        iconMapping.put("water_pump", R.drawable.icon_water_pump);
        // Several features are mapped both with and without an "_app" suffix to the same drawable,
        // for example the corridor light, night nanny, parental control, presence, standby killer
        // and stop entries.
        iconMapping.put("corridor_light_app", R.drawable.icon_corridor_light);
        iconMapping.put("corridor_light", R.drawable.icon_corridor_light);
        iconMapping.put("game_console", R.drawable.icon_game);
        iconMapping.put("music", R.drawable.icon_music);
        iconMapping.put("generic_app", R.drawable.icon_generic_app);
        iconMapping.put("generic", R.drawable.icon_generic_app);
        // "heater_cooler" reuses the temperature icon.
        iconMapping.put("heater_cooler", R.drawable.icon_temp);
        iconMapping.put("home_come", R.drawable.icon_home_come);
        iconMapping.put("home_leave", R.drawable.icon_home_leave);
        iconMapping.put("lamp", R.drawable.icon_lamp);
        iconMapping.put("media", R.drawable.icon_media);
        iconMapping.put("night_nanny_app", R.drawable.icon_nanny);
        iconMapping.put("night_nanny", R.drawable.icon_nanny);
        iconMapping.put("parental_control_app", R.drawable.icon_parental);
        iconMapping.put("parental_control", R.drawable.icon_parental);
        iconMapping.put("pc_mac", R.drawable.icon_pc);
        iconMapping.put("movies", R.drawable.icon_videos);
        iconMapping.put("photos", R.drawable.icon_photos);
        iconMapping.put("power_off", R.drawable.icon_power_off);
        iconMapping.put("presence_app", R.drawable.icon_presence_simulation);
        iconMapping.put("presence", R.drawable.icon_presence_simulation);
        iconMapping.put("lamp", R.drawable.icon_lamp);
        iconMapping.put("privacy", R.drawable.icon_privacy);
        iconMapping.put("rules", R.drawable.icon_apps2);
        iconMapping.put("standby_killer_app", R.drawable.icon_standby_killer);
        iconMapping.put("standby_killer", R.drawable.icon_standby_killer);
        iconMapping.put("stop_app", R.drawable.icon_stop_app);
        iconMapping.put("stop", R.drawable.icon_stop_app);
        iconMapping.put("set_top_box", R.drawable.icon_stb);
    }

    /**
     * Returns 0 when the name is null or not in the map, so callers can test for 0 as "not found".
     * Locale.US keeps the lowercasing the same on every device locale. Example: "TV" becomes "tv"
     * and returns icon_tv, while "Radio2" returns 0.
     */
    public static int getIconIdByName(String iconName) {
        int result = 0;

        if (iconName != null ) {
            Integer iconId = instance.iconMapping.get(iconName.toLowerCase(Locale.US));
            if (iconId != null) {
                result = iconId;
            }
        }

        return result;
    }
}
