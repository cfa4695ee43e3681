/*
 * Tile that runs a scene: it shows the scene's icon and name, and a click asks the Redis interface
 * to activate the scene while an animation plays over the icon and state-info view. initRootView
 * builds that animation from the bound views. updateStatus refreshes icon and name every time the
 * root view is requested. For saved tile layouts, the scene ID is written into the tile's JSON and
 * used to find or match entries.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.DrawableUtils;
import com.weldenor.aladdinsettopbox.view.TileAnimation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneTile extends BasicTile {

    public static final String DIALOG_TILE_MENU = "SceneTileMenuTAG";

    protected static final String SCENE_ICON_NAME = "SceneIconId";
    protected static final String SCENE_NAME = "SceneName";
    protected static final String TILE_ID = "SceneTileId";
    protected static final String TILE_SHORTCUT = "SceneTileShortcut";
    private static final String SCENE_ID = "SceneId";
    private static final int ACTIVATE_ANIMATION_DURATION = 3000;
    private final Scene scene;
    private final RedisInterface redis;
    private ImageView icon;
    private TileAnimation activateAnimation;
    private TextView stateInfoTextView;

    /**
     * This constructor is the same as the next one with isHomeTile false. Both bind views only
     * after scene and redis are assigned.
     */
    public SceneTile(String tileID, Scene scene, RedisInterface redis, Context context, ViewGroup parent) {
        super(tileID, context, parent, false);
        this.scene = scene;
        this.redis = redis;
        this.initRootView(context, parent);
    }

    public SceneTile(String tileID, Scene scene, RedisInterface redis, Context context, ViewGroup parent, boolean isHomeTile) {
        super(tileID, context, parent, isHomeTile);
        this.scene = scene;
        this.redis = redis;
        this.initRootView(context, parent);
    }

    @Override
    public View getRootView() {
        // Status is refreshed before the view is handed out, so the icon and name match the scene
        // each time it is shown.
        updateStatus();
        return super.getRootView();
    }

    @Override
    public void updateStatus() {
        // A scene icon name that resolves to no drawable gives ID 0, which falls back to the
        // generic scenes icon.
        int iconId = DrawableUtils.getIconIdByName(scene.getIconName());
        iconId = iconId != 0 ? iconId : R.drawable.icon_scenes;
        Utils.clearImageDrawable(icon);
        if (textColor == 0) {
            icon.setImageResource(iconId);
        } else {
            icon.setImageDrawable(Utils.getColoredDrawable(context, iconId, textColor));
        }
        name.setText(scene.getName());
    }

    @Override
    public int getType() {
        return TileType.sceneTile.getType();
    }

    @Override
    protected boolean onClickAction(View v) {
        // Locking on the clicked view serialises clicks on it. The animation is prepared with the
        // current tile width before the scene is activated, and started after.
        synchronized (v) {
            activateAnimation.prepare(rootView.getWidth());
            redis.activateScene(scene.getID());
            activateAnimation.start();
        }
        return true;
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        super.onEvent(eventId, params, isBroadcasted);
        // Event 60 triggers cleanup after the base handling.
        if (eventId == 60) {
            cleanup();
        }
    }

    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        icon = (ImageView) rootView.findViewById(R.id.tile_icon);
        // Clipping is turned off on the state-info container so its children can draw beyond its
        // bounds and padding.
        View stateInfoView = rootView.findViewById(R.id.state_info_view);
        ((ViewGroup) stateInfoView).setClipChildren(false);
        ((ViewGroup) stateInfoView).setClipToPadding(false);
        activateAnimation = new TileAnimation(icon, stateInfoView, (TextView) rootView.findViewById(R.id.state_info_text), ACTIVATE_ANIMATION_DURATION, true);
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Returns the index of the first object whose SceneId equals this scene's ID, or -1 for a null
     * or empty array or no match. Entries that are not objects are skipped. With the scene in the
     * second entry, for example, the result is 1.
     */
    @Override
    protected int findIndexInArray(JSONArray jsonArray) {
        int result = -1;
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject compareTo = jsonArray.optJSONObject(i);
                if (compareTo != null && scene.getID().equals(compareTo.optString(SCENE_ID))) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject toJSON() {
        // The base JSON gains the scene ID under SceneId, the key that findIndexInArray and hasId
        // look for. A JSONException is only printed.
        JSONObject result = super.toJSON();
        try {
            result.put(SCENE_ID, scene.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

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
        // The state-info text view is bound and given its executing message once; the colour is
        // reapplied on every call when set.
        if (stateInfoTextView == null) {
            stateInfoTextView = (TextView) rootView.findViewById(R.id.state_info_text);
            stateInfoTextView.setText(R.string.SceneExecuting);
        }
        if (textColor != 0) {
            stateInfoTextView.setTextColor(textColor);
        }
    }

    @Override
    protected void updateElementSizes(int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {
        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);

        FrameLayout.LayoutParams imageParams =
                (FrameLayout.LayoutParams) rootView.findViewById(R.id.tile_content).getLayoutParams();

        imageParams.topMargin = imageMarginTop;

        // The animation is reset whenever sizes change, and it is prepared again with the tile
        // width on each click.
        if (activateAnimation != null) {
            activateAnimation.reset();
        }
    }

    @Override
    public boolean hasId(JSONObject json) {
        // Matches when the JSON's SceneId equals this scene's ID. A missing key yields null from
        // opt and so no match.
        return scene.getID().equals(json.opt(SCENE_ID));
    }
}
