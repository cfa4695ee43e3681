/*
 * Shows on a tile the total power consumption reported by a DeviceTotalPower, or an offline label
 * while the device is offline. updateAppearance finds the status and offline views on its first
 * call and applies the theme text colour. updateStatus then fills in the power text, the name and
 * the background from the device.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceTotalPower;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import java.text.DecimalFormat;

public class TotalPowerTile extends BasicDeviceTile {

    private TextView status;
    private TextView offlineView;

    public TotalPowerTile(Device data, RedisInterface redis, Context context, ViewGroup dashboard) {
        super(data, redis, context, dashboard);
        initRootView(context, dashboard);
    }

    @Override
    public void updateStatus(boolean animate) {
        // The device must be a DeviceTotalPower, or the cast fails. Values of 1000 W or more are
        // shown in kilowatts with no fraction digits: 2400 W becomes 2.4, which formats as 2 kW,
        // while 999 W stays 999 W. The theme colour is applied only when set, so a textColor of 0
        // leaves the current colours.
        DeviceTotalPower powerDevice = (DeviceTotalPower) device;

        if (device.isOnline()) {
            status.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.INVISIBLE);
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(0);
            df.setMinimumFractionDigits(0);

            int units;
            double curPower = powerDevice.getTotalPowerConsumption();

            // set units and corresponding values for kilowatts if required
            if (curPower >= 1000) {
                units = R.string.UnitKilowatt;
                curPower = powerDevice.getTotalPowerConsumption() / 1000;
            } else {
                units = R.string.UnitWatt;
            }

            status.setText(Utils.prepareTextWithUnit(context, df.format(curPower), units));
        } else {
            status.setVisibility(View.INVISIBLE);
            offlineView.setVisibility(View.VISIBLE);
        }

        name.setText(device.getName());
        tileBackground.setDevice(device);

        if (textColor != 0) {
            name.setTextColor(textColor);
            status.setTextColor(textColor);
            offlineView.setTextColor(textColor);
        }

        rootView.invalidate();
    }

    @Override
    protected void initRootView(Context context, ViewGroup dashboard) {
        super.initRootView(context,dashboard);

        // Clicks and long clicks on the tile are handled by this tile itself.
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }

    @Override
    public int getType() {
        return TileType.totalPowerTile.getType();
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.total_power_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context, device, id);
    }

    @Override
    protected void updateAppearance() {
        super.updateAppearance();

        // The status and offline views are looked up only here, on the first call, so updateStatus
        // relies on updateAppearance having run before it.
        if (status == null) {
            status = (TextView) rootView.findViewById(R.id.tile_status);
            offlineView = (TextView) rootView.findViewById(R.id.tile_offline);
        }

        if (textColor != 0) {
            status.setTextColor(textColor);
            offlineView.setTextColor(textColor);
        }
    }
}
