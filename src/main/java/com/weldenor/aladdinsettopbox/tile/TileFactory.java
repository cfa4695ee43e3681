/*
 * Builds tiles from model data: device tiles chosen by the device's runtime type, scene tiles, and
 * custom URL tiles parsed from a JSON array. It also derives a string ID for a device tile from
 * the device ID and the tile class. Each tile is created with a new GridLayout from the given
 * context as its parent.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.GridLayout;

import com.weldenor.aladdincore.model.Camera;
import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceHueBulb;
import com.weldenor.aladdincore.model.DeviceTotalPower;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.LocationDevice;
import com.weldenor.aladdincore.model.MediaDevice;
import com.weldenor.aladdincore.model.PowerMonitor;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdincore.utils.JSONUtils;
import com.weldenor.aladdinsettopbox.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TileFactory {

    /**
     * Placed between the device ID and the tile class name, so IDs stay distinct when one device
     * has several tiles.
     */
    private static final String idSeparator = "-QBee-";

    /**
     * Appends to the caller's list and adds nothing for a null device. A Camera gets a camera
     * tile, and can get a second tile from the chain below if it is also one of those types.
     * Within the chain only the first matching type counts, so a device that is both a
     * PowerMonitor and a MediaDevice gets only a toggle tile.
     */
    public static void getTilesForDevice(Device device, RedisInterface redis, Context context,
                                         List<BasicDeviceTile> tiles) {
        GridLayout parent = new GridLayout(context);
        if (device != null) {
            if (device instanceof Camera) {
                tiles.add(new CameraDeviceTile(device, redis, context, parent));
            }
            if (device instanceof ClimateMonitor) {
                tiles.add(new ClimateDeviceTile(device, redis, context, parent));
            } else if (device instanceof PowerMonitor) {
                tiles.add(new ToggleDeviceTile(device, redis, context, parent));
            } else if (device instanceof DeviceHueBulb) {
                tiles.add(new HueBulbTile(device, redis, context, parent));
            } else if (device instanceof MediaDevice) {
                tiles.add(new MediaDeviceTile(device, redis, context, parent));
            } else if (device instanceof LocationDevice) {
                tiles.add(new LocationDeviceTile(device, redis, context, parent));
            } else if (device instanceof DeviceTotalPower) {
                tiles.add(new TotalPowerTile(device, redis, context, parent));
            } else if (device.getDeviceType() == DeviceType.GATEWAY) {
                // A gateway gets an upgrade tile only while its upgrade state is "inprogress",
                // "start" or "failed"; any other or null state adds no tile.
                String state = device.getUpgradeState();
                if (state != null && ("inprogress".equals(state) || "start".equals(state) || "failed".equals(state))) {
                    tiles.add(new UpgradeGatewayTile(device, redis, context, parent));
                }
            }
        }
    }

    public static SceneTile getSceneTile(Scene scene, RedisInterface redis, Context context) {
        // The scene's own ID doubles as the tile ID.
        return new SceneTile(scene.getID(), scene, redis, context, new GridLayout(context));
    }

    public static String getIDForDeviceTile(BasicDeviceTile tile) {
        // For example, a device with ID "lamp1" shown by a HueBulbTile gives
        // "lamp1-QBee-HueBulbTile".
        String baseID = tile.getDevice().getID();
        return baseID + idSeparator + tile.getClass().getSimpleName();
    }

    /**
     * Parses a JSON array of tile objects into custom URL tiles in array order. Entries that are
     * not objects or that lack an "id" are skipped.
     */
    public static List<CustomURLTile> getCustomTilesFromJSON(Context context, String JSON) {
        List<CustomURLTile> result = new ArrayList<>();

        GridLayout gl = new GridLayout(context);
        Resources resources = context.getResources();

        // A JSONException, for example from a string that is not a JSON array, stops parsing and
        // the tiles built so far are returned. For a string that is not an array, that is an empty
        // list.
        try {
            JSONTokener tokener = new JSONTokener(JSON);
            JSONArray tilesArray = new JSONArray(tokener);

            for (int i = 0; i < tilesArray.length(); i++) {
                String id, name, backgroundColor, textColor, iconName, iconBase64;
                Uri url;
                boolean hasCursor;
                Drawable iconDrawable = null;
                JSONObject tileJsonObject = tilesArray.optJSONObject(i);
                if (tileJsonObject != null) {
                    id = tileJsonObject.optString("id", null);

                    if (id != null) {
                        // A missing name or url becomes an empty string before localising or
                        // parsing.
                        name = JSONUtils.getLocalizedStringFromJSON(Locale.getDefault(),
                                tileJsonObject.optString("name"));
                        url = Uri.parse(tileJsonObject.optString("url"));

                        backgroundColor = tileJsonObject.optString("background_color");
                        // Colours must be in a format Color.parseColor accepts, such as "#RRGGBB".
                        // Otherwise it throws IllegalArgumentException, which is not caught here.
                        // A missing colour is the standard one of tiles.
                        int backgroundColorInt = backgroundColor.isEmpty() ? resources.getColor(R.color.tile_background) : Color.parseColor(backgroundColor);

                        textColor = tileJsonObject.optString("text_color");
                        int textColorInt = textColor.isEmpty() ? resources.getColor(R.color.font_color) : Color.parseColor(textColor);

                        // has_cursor defaults to false when absent.
                        hasCursor = tileJsonObject.optBoolean("has_cursor");

                        iconName = tileJsonObject.optString("icon_name");
                        iconBase64 = tileJsonObject.optString("icon", null);

                        // A bundled drawable named by icon_name takes priority. Otherwise the
                        // Base64 icon data is decoded into a bitmap, and with neither the tile
                        // gets a null icon.
                        int iconId = resources.getIdentifier(iconName, "drawable", context.getPackageName());
                        if (iconId != 0) {
                            iconDrawable = resources.getDrawable(iconId);
                        } else if (iconBase64 != null) {
                            byte[] iconBytes = Base64.decode(iconBase64, Base64.DEFAULT);
                            Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                            iconDrawable = new BitmapDrawable(resources, iconBitmap);
                        }

                        result.add(new CustomURLTile(id,
                                context,
                                gl,
                                name,
                                url,
                                iconDrawable,
                                backgroundColorInt,
                                textColorInt,
                                hasCursor,
                                true));
                    }
                }
            }
        } catch (JSONException e) {

        }

        return result;
    }


}
