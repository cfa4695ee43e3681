/*
 * A tile that opens a given URL in WebViewWithCursorActivity. It carries its own name, icon and
 * colors. In choosing mode a click adds the tile to, or removes it from, the main dashboard list
 * kept in preferences. Removal also takes it out of favourites. toJSON writes the tile's uniqueID
 * under TILE_ID and hasId matches on that entry. The corner turns blue for a tile on the main
 * dashboard while choosing mode is on, and is transparent otherwise.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WebViewWithCursorActivity;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomURLTile extends BasicTile {
    private static final String TILE_ID = "CustomTileID";
    private final Intent intent;
    private final String nameText;
    private final Drawable icon;
    private boolean choosingMode;

    /**
     * The launch intent is built once, with the URL as its data and the cursor choice as an extra.
     * A fixed color turns off color support.
     */
    public CustomURLTile(String uniqueID, Context context, ViewGroup parent, String name, Uri url, Drawable icon, int colorBackground, int colorName, boolean hasCursor, boolean hasFixedColor) {
        super(uniqueID, context, parent, false);
        intent = new Intent(context, WebViewWithCursorActivity.class);
        intent.putExtra(WebViewWithCursorActivity.EXTRA_CURSOR, hasCursor);
        intent.setData(url);
        this.nameText = name;
        this.icon = icon;
        backgroundColor = colorBackground;
        textColor = colorName;
        supportsShortcut = false;
        this.hasFixedColor = hasFixedColor;
        supportsColor = !hasFixedColor;
        initRootView(context, parent);


    }

    /**
     * Uses the default tile and font colors from resources, without a fixed color.
     */
    public CustomURLTile(String uniqueID, Context context, ViewGroup parent, String name, Uri url, Drawable icon, boolean hasCursor) {
        this(uniqueID, context, parent, name, url, icon, context.getResources().getColor(R.color.tile_background), context.getResources().getColor(R.color.font_color), hasCursor, false);
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        ImageView iconView = (ImageView) rootView.findViewById(R.id.tile_icon);
        rootView.setOnLongClickListener(this);
        rootView.setOnClickListener(this);

        name.setText(nameText);
        iconView.setImageDrawable(icon);
    }

    @Override
    public int getType() {
        return TileType.customURLTile.getType();
    }

    @Override
    protected boolean onClickAction(View v) {
        if (choosingMode) {
            toggleDisplayOnMainDashboard();

        } else {
            if (context != null) {
                // addFlags ORs the flags in, so adding them again on every click leaves the intent
                // unchanged.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                context.startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // The menu is suppressed in choosing mode. The long click is consumed either way.
        if (!choosingMode) {
            showTileMenu();
        }
        return true;
    }

    /**
     * An index of -1 means the tile is not on the main dashboard yet, so it is appended there.
     * Otherwise it is removed from the main dashboard and, if present, from favourites. In each
     * case the corner color is updated to show the new membership.
     */
    private void toggleDisplayOnMainDashboard() {
        TileHelper helper = new TileHelper(context);
        JSONArray data = helper.getMainDashboardData();
        int index = getMainDashboardIndex();
        if (index != -1) {
            data.remove(index);
            helper.saveMainDashboardTilesToPrefs(data);
            tileBackground.setCornerColor(context.getResources().getColor(android.R.color.transparent));

            // also remove from favourites
            int favouriteIndex = getFavouriteIndex();
            if (favouriteIndex != -1) {
                JSONArray favs = helper.getFavouritesDashboardData();
                favs.remove(favouriteIndex);
                helper.saveFavouritesDashboardToPrefs(favs);
            }
        } else {
            // A missing list is created only when adding. The remove branch relies on the index
            // lookup having found an entry.
            if (data == null) {
                data = new JSONArray();
            }
            data.put(this.toJSON());
            helper.saveMainDashboardTilesToPrefs(data);
            tileBackground.setCornerColor(context.getResources().getColor(R.color.fox_blue));

        }
        rootView.invalidate();
    }

    @Override
    public boolean hasId(JSONObject data) {
        // Matches on the TILE_ID entry. A missing entry gives null, which never equals id.
        return this.id.equals(data.opt(TILE_ID));
    }

    @Override
    public JSONObject toJSON() {
        // Extends the superclass JSON with the id. On a JSONException the data is returned without
        // the TILE_ID entry.
        JSONObject data = super.toJSON();
        try {
            data.put(TILE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void setChoosingMode(boolean choosingMode) {
        this.choosingMode = choosingMode;

    }


    @Override
    protected int getRootViewLayoutId() {
        return R.layout.navigation_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        // The corner is blue only when choosing mode is on and the tile is already on the main
        // dashboard.
        return new TileDrawable(backgroundColor, context.getResources().getColor(
                choosingMode && getMainDashboardIndex() != -1 ? R.color.fox_blue : android.R.color.transparent), context);
    }

    @Override
    protected void updateElementSizes(int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {
        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);
        // Moves the icon content down by the given top margin.
        View content = rootView.findViewById(R.id.tile_content);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin = imageMarginTop;

    }
}
