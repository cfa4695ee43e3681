/*
 * A tile for a DeviceApp inside DeviceAppsDashboard. It shows the app's name and icon, and a click
 * asks the dashboard to run the app by its id. The corner color shows whether the app is active.
 * It is set when the background is built and again on each getRootView call. The tile has no menu
 * and reports type 0.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldenor.aladdincore.model.DeviceApp;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.DeviceAppsDashboard;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

public class DeviceAppTile extends BasicTile {

    private final DeviceApp app;
    private final boolean isActive;
    private final int activeCornerColorId;
    private final int inactiveCornerColorId;


    public DeviceAppTile(Context context, ViewGroup parent, DeviceApp app, boolean isActive) {
        // The app's id becomes the tile id, which onClickAction passes to runApp.
        super(app.getID(), context, parent, false);
        this.app = app;
        this.isActive = isActive;
        activeCornerColorId = R.color.running_app_tile_corner;
        inactiveCornerColorId = android.R.color.transparent;
        initRootView(context, parent);
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        name.setText(app.getName());
        ImageView icon = (ImageView) rootView.findViewById(R.id.tile_icon);

        // Looks up a drawable named "icon_" plus the app's icon name, so "tv" gives "icon_tv".
        // getIdentifier returns 0 when no such drawable exists, and the generic icon is used.
        int iconID = context.getResources().getIdentifier("icon_" + app.getIconName(), "drawable", context.getPackageName());

        if (iconID == 0) {
            icon.setImageResource(R.drawable.icon_apps1);
        } else {
            icon.setImageResource(iconID);
        }

        rootView.setOnLongClickListener(this);
        rootView.setOnClickListener(this);
    }

    @Override
    public View getRootView() {
        tileBackground.setCornerColor(context.getResources().getColor(getCornerColorId()));
        return rootView;
    }

    @Override
    public boolean showTileMenu() {
        return false;
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * The context has to be a DeviceAppsDashboard, or the cast throws.
     */
    @Override
    protected boolean onClickAction(View v) {
        ((DeviceAppsDashboard) context).runApp(id);
        return true;
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.navigation_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context, getCornerColorId());
    }

    /**
     * Active apps get the running-app corner color and inactive apps a transparent one.
     */
    private int getCornerColorId() {
        return isActive ? activeCornerColorId : inactiveCornerColorId;
    }
}
