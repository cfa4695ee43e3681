/*
 * Shows a fixed "Welcome" tile that opens a four-option grid menu when clicked. The constructor
 * hands BasicTile a fixed id and then builds the view, and initRootView sets the label, the icon
 * and both click listeners. A click goes to onClickAction, which shows the menu through
 * GlobalMenuDialog with this tile as its listener. toJSON, the layout id, the background and the
 * sizing override adjust what BasicTile serializes and renders.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.GlobalMenuDialog;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeTile extends BasicTile {

    /**
     * The four menu entries are static, so every instance shares them; each pairs an icon, a
     * TILE_ACTION_* constant that is not declared in this class, and a label string.
     */
    private static final GridDialogItem MENU_ITEM_WELCOME_ABOUT = new GridDialogItem(R.drawable.settopicon_qbee, TILE_ACTION_WELCOME_ABOUT, R.string.WelcomeQBeeExplainedMenuOption);
    private static final GridDialogItem MENU_ITEM_WELCOME_ADD_DEVICE = new GridDialogItem(R.drawable.settopicon_add_device, TILE_ACTION_WELCOME_ADD_DEVICE, R.string.WelcomeAddDeviceMenuOption);
    private static final GridDialogItem MENU_ITEM_WELCOME_CUSTOMIZE = new GridDialogItem(R.drawable.settopicon_color_off, TILE_ACTION_WELCOME_CUSTOMIZE, R.string.WelcomeCustomizeMenuOption);
    private static final GridDialogItem MENU_ITEM_WELCOME_APP = new GridDialogItem(R.drawable.settopicon_mobile, TILE_ACTION_WELCOME_APP, R.string.WelcomeMobileAppMenuOption);
    /**
     * Tag passed to GlobalMenuDialog.show alongside the menu.
     */
    private static final String DIALOG_TILE_MENU = "WelcomeTileDefaultMenu";

    public WelcomeTile(Context context, ViewGroup root) {
        // The fixed string is this tile's identifier as given to BasicTile; the meaning of the
        // trailing true is defined by BasicTile.
        super("Nav-About", context, root, true);

        // The view is built only after the base constructor has stored the context and other
        // shared fields.
        initRootView(context, root);
    }

    @Override
    public int getType() {
        return TileType.welcomeTile.getType();
    }

    @Override
    protected void initRootView(Context context, ViewGroup root) {
        // The base call comes first because name and rootView, used below, are only ready after
        // it.
        super.initRootView(context, root);

        name.setText(R.string.Welcome);
        ((ImageView) rootView.findViewById(R.id.tile_icon)).setImageResource(R.drawable.icon_qbee);
        // The tile handles both long and short clicks on its root view itself.
        rootView.setOnLongClickListener(this);

        rootView.setOnClickListener(this);
    }

    @Override
    protected boolean onClickAction(View v) {
        // The click is always reported as consumed once the menu has been requested.
        showWelcomeMenu();
            return true;
    }

    /**
     * Get the menu buttons.
     *
     * @return a List<GridDialogItem> of GridDialogItem's
     *          for this tile.
     */
    private List<GridDialogItem> getWelcomeTileMenu() {

        // A new list is built on each call from the shared static items, in this fixed order.
        List<GridDialogItem> gridModel = new ArrayList<GridDialogItem>();

        gridModel.add(MENU_ITEM_WELCOME_ABOUT);
        gridModel.add(MENU_ITEM_WELCOME_ADD_DEVICE);
        gridModel.add(MENU_ITEM_WELCOME_CUSTOMIZE);
        gridModel.add(MENU_ITEM_WELCOME_APP);

        return gridModel;
    }

    /**
     * Generate the menu to be displayed.
     */
    private void showWelcomeMenu() {

        // The dialog holds the tile only through a WeakReference, so it does not keep the tile
        // reachable. If context is not an Activity, the cast throws ClassCastException and an
        // error toast is shown instead of the menu.
        try {
            // tell the dialog to use the WelcomeTile as the listener
            GlobalMenuDialog.show(getWelcomeTileMenu(), new WeakReference<GlobalMenuDialog.GridDialogListener>(this),
                    (Activity) context, DIALOG_TILE_MENU);
        } catch(ClassCastException e) {
            Utils.showErrorToast(context, "NO CONTEXT!");
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObj = super.toJSON();

        try {
            // The id is added under TILE_ID on top of the base fields. If put fails, the stack
            // trace is printed and the object is returned without that key.
            jsonObj.put(TILE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.navigation_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        // The background drawable is built from this tile's id.
        return new TileDrawable(context, id);
    }

    /** also applies the image top margin to the tile content */
    @Override
    protected void updateElementSizes(int textSize, int labelMinHeight, int labelPaddingBottom, int imageMarginTop, boolean isMaxNumberOfTiles) {
        // The base sizes are applied first, and then the top margin is set. The cast assumes
        // tile_content's layout params are FrameLayout params.
        super.updateElementSizes(textSize, labelMinHeight, labelPaddingBottom, imageMarginTop, isMaxNumberOfTiles);
        ((FrameLayout.LayoutParams) rootView.findViewById(R.id.tile_content).getLayoutParams()).topMargin = imageMarginTop;
    }
}
