/*
 * A tile for upgrading the gateway firmware. It is drawn with the update layout on a
 * dashboard-coloured background and named with the fixed Gateway string instead of the device's
 * own name. A click sends the upgrade request when the device's upgrade state is NONE, or after
 * clearing a FAILED state. In any other state the click is consumed with no action.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

public class UpgradeGatewayTile extends BasicDeviceTile {

    public UpgradeGatewayTile(Device data, RedisInterface redis, Context context, ViewGroup dashboard) {
        super(data, redis, context, dashboard);
        initRootView(context, dashboard);
    }

    @Override
    public int getType() {
        return TileType.gatewayUpdateTile.getType();
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.update_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context.getResources().getColor(R.color.dashboard_background), context.getResources().getColor(android.R.color.transparent), context);
    }

    @Override
    protected boolean onClickAction(View v) {
        UpgradeState upgradeState = getUpgradeStateFromDevice();
        if (upgradeState == UpgradeState.NONE) {
            onUpgradeStatusNone();
        } else if (upgradeState == UpgradeState.FAILED) {
            // The failed state is cleared on the device before the new request is sent.
            device.setUpgradeState(null);
            onUpgradeStatusNone();
        }
        return true;
    }

    @Override
    protected void onUpgradeStatusNone() {
        // request the gateway upgrade
        AladdinEventBus.send(420);
    }

    @Override
    protected String getDeviceName() {
        return context.getString(R.string.Gateway);
    }
}
