/*
 * Weather tile for a location device: it shows a condition icon, the rounded temperature and the
 * location name, or else an offline or weather-unavailable overlay. The constructor binds the icon
 * and the two-line label through initRootView. Each updateStatus then reads the device again,
 * resolves the icon through the static table, tints it when a text colour is set, and switches
 * view visibility. updateElementSizes pushes new sizes into the label and the content's top
 * margin.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.LocationDevice;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

import java.util.HashMap;
import java.util.Map;

public class LocationDeviceTile extends BasicDeviceTile {

    /**
     * Maps weather icon IDs to drawables. Both short condition names and keys spelled like the
     * drawable names are accepted, and several keys share one drawable.
     */
    private static final Map<String, Integer> WEATHER_ICONS = new HashMap<>();

    static {
        WEATHER_ICONS.put("sunny", R.drawable.weather_day_sun);
        WEATHER_ICONS.put("partlyCloudy", R.drawable.weather_day_sun_and_cloud);
        WEATHER_ICONS.put("cloudy", R.drawable.weather_day_cloud);
        WEATHER_ICONS.put("rain", R.drawable.weather_day_cloud_and_rain);
        WEATHER_ICONS.put("thunderstorm", R.drawable.weather_day_cloud_and_thunder);
        WEATHER_ICONS.put("snow", R.drawable.weather_day_cloud_and_snow);
        WEATHER_ICONS.put("weather_day_cloud_and_rain", R.drawable.weather_day_cloud_and_rain);
        WEATHER_ICONS.put("weather_day_cloud_and_snow", R.drawable.weather_day_cloud_and_snow);
        WEATHER_ICONS.put("weather_day_cloud_and_thunder", R.drawable.weather_day_cloud_and_thunder);
        WEATHER_ICONS.put("weather_day_cloud_and_wind", R.drawable.weather_day_cloud_and_wind);
        WEATHER_ICONS.put("weather_day_cloud", R.drawable.weather_day_cloud);
        WEATHER_ICONS.put("weather_day_sun_and_cloud", R.drawable.weather_day_sun_and_cloud);
        WEATHER_ICONS.put("weather_day_sun_and_rain", R.drawable.weather_day_sun_and_rain);
        WEATHER_ICONS.put("weather_day_sun_and_snow", R.drawable.weather_day_sun_and_snow);
        WEATHER_ICONS.put("weather_day_sun_and_thunder", R.drawable.weather_day_sun_and_thunder);
        WEATHER_ICONS.put("weather_day_sun_and_wind", R.drawable.weather_day_sun_and_wind);
        WEATHER_ICONS.put("weather_day_sun", R.drawable.weather_day_sun);
        WEATHER_ICONS.put("weather_night_and_cloud", R.drawable.weather_night_and_cloud);
        WEATHER_ICONS.put("weather_night_and_rain", R.drawable.weather_night_and_rain);
        WEATHER_ICONS.put("weather_night_and_snow", R.drawable.weather_night_and_snow);
        WEATHER_ICONS.put("weather_night_and_thunder", R.drawable.weather_night_and_thunder);
        WEATHER_ICONS.put("weather_night_and_wind", R.drawable.weather_night_and_wind);
        WEATHER_ICONS.put("weather_night_clear", R.drawable.weather_night_clear);
    }

    private TwoLinesTileLabel label;
    private ImageView icon;

    public LocationDeviceTile(Device device, RedisInterface redis,
                              Context context, ViewGroup parent) {
        // Views are bound only after the base constructor returns, and updateStatus depends on
        // icon and label being set by then.
        super(device, redis, context, parent, true);
        initRootView(context, parent);
    }

    @Override
    public int getType() {
        return TileType.locationTile.getType();
    }

    /**
     * Falls back to the sun-and-cloud drawable for a null ID or for one missing from the table.
     * For example, "rain" gives the cloud-and-rain drawable, while "fog" gives the fallback.
     */
    private int getIconForWeather(String iconID){
        int drawableId = R.drawable.weather_day_sun_and_cloud;
        if (iconID != null){
            Integer iconResId = WEATHER_ICONS.get(iconID);
            if (iconResId != null) {
                drawableId = WEATHER_ICONS.get(iconID);
            }
        }
       return drawableId;
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        icon = (ImageView) rootView.findViewById(R.id.tile_weather);
        label = (TwoLinesTileLabel) rootView.findViewById(R.id.tile_label);
        // The label starts with the same bottom padding, minimum height and text size as the name
        // view.
        label.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());
    }

    /**
     * Weather counts as available only with a non-empty location and a temperature that is not
     * NaN.
     */
    private boolean isWeatherDataAvailable() {
        LocationDevice ld = (LocationDevice) device;
        return ld.getLocation() != null && !ld.getLocation().isEmpty() && !Double.isNaN(ld.getTemperature());
    }

    @Override
    public void updateStatus(boolean onAttach) {
        LocationDevice ld = (LocationDevice) device;
        int iconId = getIconForWeather(ld.getIconID());
        // Each refresh clears the previous image first. It then sets either the plain resource
        // (textColor 0 means no custom colour) or a copy tinted with textColor.
        Utils.clearImageDrawable(icon);
        if (textColor == 0) {
            icon.setImageResource(iconId);
        } else {
            icon.setImageDrawable(Utils.getColoredDrawable(context, iconId, textColor));
        }
        // Math.round turns a temperature of 21.6 into 22, giving "22 " followed by the Celsius
        // unit string. A NaN temperature rounds to 0, but the label is hidden below in that case.
        label.setFirstLineText(Math.round(ld.getTemperature()) + " " + context.getString(R.string.UnitCelsius));
        label.setSecondLineText(ld.getLocation());

        // Label and icon show only when the device is online and has weather data, and in that
        // case both overlays are hidden here.
        if ((!isWeatherDataAvailable() || !device.isOnline())) {
            label.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            label.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.weather_unavailable).setVisibility(View.GONE);
            rootView.findViewById(R.id.tile_offline).setVisibility(View.GONE);
        }
        // Offline takes precedence over missing weather data, so at most one overlay is switched
        // on here, and the other off.
        if (!device.isOnline()) {
            rootView.findViewById(R.id.weather_unavailable).setVisibility(View.GONE);
            rootView.findViewById(R.id.tile_offline).setVisibility(View.VISIBLE);
        } else  if (!isWeatherDataAvailable()) {
            rootView.findViewById(R.id.tile_offline).setVisibility(View.GONE);
            rootView.findViewById(R.id.weather_unavailable).setVisibility(View.VISIBLE);
        }

        // The background, label colour and tile count are refreshed after the visibility changes,
        // and invalidate then redraws the root view.
        tileBackground.setDevice(ld);
        if (textColor != 0) {
            label.setTextColor(textColor);
        }
        updateTilesNumber(mPrefs);
        rootView.invalidate();
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.location_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context, device, id);
    }

    @Override
    protected void updateElementSizes(
            int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {

        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);

        // The layout params of tile_content are cast to FrameLayout.LayoutParams, so that view
        // must sit in a FrameLayout. The top margin is changed in place.
        FrameLayout.LayoutParams imageParams =
                (FrameLayout.LayoutParams) rootView.findViewById(R.id.tile_content).getLayoutParams();

        imageParams.topMargin = imageMarginTop;

        // If label has not been bound yet, it is looked up from rootView here so the new sizes
        // still reach it.
        if (label == null) {
            label = (TwoLinesTileLabel) rootView.findViewById(R.id.tile_label);
        }
        label.setup(labelPaddingBottom, labelMinHeight, textSize);
    }
}
