/*
 * A navigation tile that launches FirmwareUpgradeActivity and shows its title in yellow on up to
 * two lines. It has no menu, skips appearance updates and reports no favourites or main-dashboard
 * position. getFWUpgradeIntent is static so that the intent can be built inside the super
 * constructor call.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.FirmwareUpgradeActivity;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import java.util.List;

public class FirmwareUpgradeTile extends BasicNavigationTile {

    public FirmwareUpgradeTile(Context context, ViewGroup parent) {
        super("Nav-FirmwareUpgrade",
                R.drawable.icon_fw_available,
                context.getResources().getString(R.string.FirmwareUpgradeTitle),
                true,
                getFWUpgradeIntent(context),
                context, parent);
    }

    /**
     * Public so other code can open the upgrade screen. The flags start it in a new, cleared task.
     */
    public static Intent getFWUpgradeIntent(Context context) {
        Intent i = new Intent(context, FirmwareUpgradeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return i;
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        // Multi-line text lets a long title wrap onto a second line.
        name.setSingleLine(false);
        name.setMaxLines(2);
        name.setTextColor(context.getResources().getColor(R.color.yellow));
    }

    @Override
    public int getType() {
        return TileType.fwUpgradeTile.getType();
    }

    @Override
    protected List<GridDialogItem> getTileMenu() {
        return null;
    }

    @Override
    protected void updateAppearance() {
    }
    /**
     * -1 is the same "not found" value that the dashboard index checks use.
     */
    @Override
    protected int getFavouriteIndex() {
        return -1;
    }

    @Override
    protected int getMainDashboardIndex() {
        return -1;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        // Uses the dashboard background color with a transparent corner, so the tile never shows a
        // dashboard membership mark.
        return new TileDrawable(context.getResources().getColor(R.color.dashboard_background),
                context.getResources().getColor(android.R.color.transparent),
                context);
    }

    @Override
    public boolean showTileMenu() {
        return false;
    }
}
