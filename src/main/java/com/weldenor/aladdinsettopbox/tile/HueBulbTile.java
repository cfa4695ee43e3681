/*
 * Tile for a hue bulb: it keeps the toggle tile's view and status handling and only swaps the
 * icon. On a click that the base class's default-click check lets through, it toggles the bulb
 * through the device model.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceHueBulb;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;

public class HueBulbTile extends ToggleDeviceTile {

    public HueBulbTile(Device device, RedisInterface redis, Context context,
                       ViewGroup parent) {
        super(device, redis, context, parent);
    }

    @Override
    public int getType() {
        return TileType.hueBulbTile.getType();
    }

    @Override
    protected boolean onClickAction(View v) {
        if (canPerformDefaultClick(v)) {
            DeviceHueBulb hue = (DeviceHueBulb) device;
            hue.toggle();
        }
        // Returns true even when the default click was refused.
        return true;
    }

    @Override
    protected int getIconId() {
        return R.drawable.icon_bulb;
    }
}
