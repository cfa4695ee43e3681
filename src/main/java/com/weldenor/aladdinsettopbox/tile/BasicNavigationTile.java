package com.weldenor.aladdinsettopbox.tile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BasicNavigationTile</code> is a tile subclass which either sends a pending intent or an event to the event bus, when the tile is clicked.
 */
public class BasicNavigationTile extends BasicTile {

    public static final String DIALOG_TILE_MENU = "BasicNavigationTileMenuTAG";

    private final String id;
    private final int iconID;
    private final String tileName;
    private final Intent intent;
    private final GridLayout grid;
    private int eventID;

    private ImageView iconView;

    PendingIntent pendingIntent;

    /**
     * Basic constructor of the navigation tile.
     */
    public BasicNavigationTile(String tileId, int icon, String name, boolean isMainDashboardTile, Intent intent, Context context, ViewGroup parent) {
        super(tileId, context, parent, isMainDashboardTile);
        // The parent must be a GridLayout, or this cast throws.
        this.grid = (GridLayout) parent;
        this.id = tileId;
        this.iconID = icon;
        // -1 marks "no event", so a tile without an intent and without setEventID does nothing
        // when clicked.
        this.eventID = -1;
        this.tileName = name;
        this.intent = intent;
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means tiles whose intents are equal under
            // Intent.filterEquals share one PendingIntent. The extras are replaced by the latest
            // one.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // This runs last because initRootView reads tileName, which must already be assigned.
        initRootView(context, parent);
    }

    // Sets the event sent to the event bus when the tile is clicked and there is no pending intent.
    public void setEventID(int event) {
        eventID = event;
    }

    // Activation of the tile.
    private boolean activate() throws PendingIntent.CanceledException {
        boolean isSuccess;

        // If we have an pending intent we send it.
        if (pendingIntent != null) {
            pendingIntent.send();
            isSuccess = true;

            // If we have an eventID send event to the event bus.
        } else if (eventID != -1) {
            AladdinEventBus.send(eventID);
            isSuccess = true;

            // If we have neither pending intent, nor eventID something is wrong...
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public int getType() {
        return TileType.navigationTile.getType();
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {

        super.initRootView(context, parent);
        name.setText(tileName);
        rootView.setOnLongClickListener(this);
        rootView.setOnClickListener(this);

    }

    @Override
    protected boolean onClickAction(View v) {
        try {
            activate();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        // The click is always consumed, even when activation fails or the intent was cancelled.
        return true;
    }

    /**
     * Generates {@link JSONObject} representation of this tile
     *
     * @return the {@link JSONObject} representation of this tile
     */
    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        try {
            obj.put(TILE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Getter for the layout of the tile to be inflated.
     */
    @Override
    protected int getRootViewLayoutId() {

        return R.layout.navigation_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {

        return new TileDrawable(context, id);
    }

    @Override
    protected void updateAppearance() {

        super.updateAppearance();

        // Get the icon image view.
        if (iconView == null) {
            iconView = (ImageView) rootView.findViewById(R.id.tile_icon);
        }

        // Clear the previous image drawable.
        Utils.clearImageDrawable(iconView);

        // Set the icons image resource.
        if (textColor == 0) {
            iconView.setImageResource(iconID);
        } else {
            iconView.setImageDrawable(Utils.getColoredDrawable(context, iconID, textColor));

        }
    }

    @Override
    protected void updateElementSizes(int textSize, int nameMinHeight,
                                      int nameBottomPadding, int marginTopValue, boolean singleTileSize) {
        super.updateElementSizes(textSize, nameMinHeight, nameBottomPadding, marginTopValue, singleTileSize);

        View tileContent = rootView.findViewById(R.id.tile_content);
        // tile_content must sit inside a FrameLayout for this cast to hold.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tileContent.getLayoutParams();
        params.topMargin = marginTopValue;
    }
}
