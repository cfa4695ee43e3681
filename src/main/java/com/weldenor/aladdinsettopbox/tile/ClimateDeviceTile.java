/*
 * Shows a climate monitor's temperature, humidity and light level on a tile, or an offline label
 * with the device name when the monitor is offline. initRootView builds the default humidity and
 * illumination icon prefixes. prepareStatusIcons rebuilds them in the tile's text color, with a
 * smaller icon size when the grid holds the maximum number of tiles. updateAppearance looks up the
 * temperature, label and offline views on its first run and tints them. updateStatus uses those
 * views without null checks, so the lookup has to run first.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

import java.text.DecimalFormat;

public class ClimateDeviceTile extends BasicDeviceTile {

    /**
     * Icon prefixes placed before the humidity and light values. prepareStatusIcons replaces them.
     */
    private Spannable illuminationSpannable;
    private Spannable humiditySpannable;
    private TwoLinesTileLabel label;
    private TextView temp;
    private TextView offline;
    /**
     * Set by updateElementSizes. It picks icon size 0 instead of 1 in prepareStatusIcons.
     */
    private boolean isMaxNumberOfTiles;

    public ClimateDeviceTile(Device device, RedisInterface redis, Context context, ViewGroup parent) {
        super(device, redis, context, parent);
        initRootView(context, parent);
    }

    @Override
    public int getType() {
        return TileType.climateDeviceTile.getType();
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);

        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        // Default icon prefixes with size 1 and no color, used until a text color is known.
        illuminationSpannable = Utils.prepareTextWithIcon(context, "icon ", R.drawable.icon_illumination, "icon", 1);
        humiditySpannable = Utils.prepareTextWithIcon(context, "icon ", R.drawable.icon_humidity, "icon", 1);
    }

    @Override
    public void updateStatus(boolean onAttach) {
        super.updateStatus(onAttach);
        if (getUpgradeStateFromDevice() == UpgradeState.NONE) {
            if (device.isOnline()) {
                offline.setVisibility(View.GONE);

                ClimateMonitor cm = ((ClimateMonitor) device);

                // With zero fraction digits, every value is rounded to a whole number. For
                // example, 21.6 is shown as "22".
                DecimalFormat zeroDigitFormat = new DecimalFormat();
                zeroDigitFormat.setMaximumFractionDigits(0);
                zeroDigitFormat.setMinimumFractionDigits(0);
                String humidityText;

                // Without a temperature reading, the temperature view's visibility is left as it
                // was.
                if (cm.hasTemperature()) {
                    temp.setText(Utils.prepareTextWithUnit(context, zeroDigitFormat.format(cm.getTemperature()), R.string.UnitCelsius));
                    temp.setVisibility(View.VISIBLE);
                }
                humidityText = String.format(context.getString(R.string.Percent), zeroDigitFormat.format(cm.getHumidity()));

                double lightIntensity = cm.getLightIntensity();
                int lightValueLabelID;

                // Values of 1000 lux and above are shown in kilolux. For example, 1800 becomes 1.8
                // and prints as "2", while 999 stays "999" in lux.
                if (lightIntensity >= 1000.0) {
                    lightValueLabelID = R.string.UnitKiloLux;
                    lightIntensity /= 1000.0;
                } else {
                    lightValueLabelID = R.string.UnitLux;
                }
                String illuminationText = String.format("%1$s %2$s", zeroDigitFormat.format(lightIntensity), context.getString(lightValueLabelID));

                // A text color of 0 means none is set, so the default icons are kept.
                if (textColor != 0) {
                    prepareStatusIcons();
                }

                // The first line holds the humidity icon and value, two spaces, then the
                // illumination icon and value. The name moves to the second line. The separate
                // name view is made INVISIBLE, which keeps its layout space.
                label.setFirstLineText(TextUtils.concat(humiditySpannable, humidityText, "  ", illuminationSpannable, illuminationText));
                label.setSecondLineText(device.getName());
                label.show();
                name.setVisibility(View.INVISIBLE);
            } else {
                // When offline, the labels are swapped back: the offline text and the scrolling
                // name show, while the readings are hidden.
                offline.setVisibility(View.VISIBLE);
                temp.setVisibility(View.INVISIBLE);
                name.setVisibility(View.VISIBLE);
                label.hide();
                name.setText(device.getName());
                name.setSelected(true);
            }
        }

        // The background gets the device even while an upgrade is in progress.
        tileBackground.setDevice(device);

        rootView.invalidate();
    }

    private void prepareStatusIcons() {
        // Icon size 1 is used normally and 0 when the grid is at its maximum tile count.
        int size = 1;
        if (isMaxNumberOfTiles) {
            size = 0;
        }
        illuminationSpannable = Utils.prepareTextWithIcon(context, "icon ", R.drawable.icon_illumination, "icon", size, textColor);
        humiditySpannable = Utils.prepareTextWithIcon(context, "icon ", R.drawable.icon_humidity, "icon", size, textColor);
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.climate_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {

        return new TileDrawable(context, device, id);
    }

    @Override
    protected void updateAppearance() {
        super.updateAppearance();
        // A null label marks the first run. The views are looked up once, and the two-line label
        // takes its size from the name view.
        if (label == null) {
            temp = ((TextView) rootView.findViewById(R.id.tile_temperature));
            label = (TwoLinesTileLabel) rootView.findViewById(R.id.tile_label);
            offline = (TextView) rootView.findViewById(R.id.tile_offline);
            label.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());
        }
        if (textColor != 0) {
            temp.setTextColor(textColor);
            label.setTextColor(textColor);
            offline.setTextColor(textColor);

        }
    }

    @Override
    protected void updateElementSizes(int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {
        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);
        // Does nothing until updateAppearance has found the label. After that it stores the flag,
        // rebuilds the icons and refreshes the readings.
        if (label != null) {
            label.setup(labelPaddingBottom, labelMinHeight, textSize);
            this.isMaxNumberOfTiles = isMaxNumberOfTiles;
            prepareStatusIcons();
            updateStatus();
        }
    }
}
