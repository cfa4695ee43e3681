/*
 * Provides the shared base for dashboard tiles: it builds the common tile frame around a subclass
 * layout, applies theme colours and label sizes from preferences, and handles focus, click,
 * long-click and the tile context menu. A subclass supplies the content layout, background
 * drawable, type and click behaviour, and must call initRootView before the view-dependent methods
 * (setPadding, setTileEnabled, standOut, updateAppearance) are used. Menu choices come back
 * through onDialogActionClicked, which edits the favourites and main dashboard JSON lists held by
 * TileHelper or starts other activities. The constructor registers the tile on AladdinEventBus and
 * cleanup unregisters it, so cleanup must run when a tile is discarded.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.DashboardActivity;
import com.weldenor.aladdinsettopbox.activity.WelcomeActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.GlobalMenuDialog;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.settings.TileSettingsActivity;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicTile extends Tile implements EventListener, View.OnClickListener, View.OnLongClickListener,
        GlobalMenuDialog.GridDialogListener, View.OnFocusChangeListener, View.OnAttachStateChangeListener {

    public static final String TILE_ID = "TileId";
    public static final String TILE_PINNED = "TilePinned";

    private static final String TILE_STRING_ID_PREFIX = "TILE";
    /**
     * Action ids travel from the GridDialogItem chosen in the menu back to onDialogActionClicked,
     * which switches on them; ids not handled there fall to the default branch and only close the
     * dialog.
     */
    private static final int TILE_ACTION_REORDER = 100;
    private static final int TILE_ACTION_CHANGE_COLOR = 101;
    private static final int TILE_ACTION_SET_FAV = 102;
    private static final int TILE_ACTION_REMOVE_FAV = 103;
    public static final int TILE_ACTION_HIDE = 104;
    private static final int TILE_ACTION_REMOVE_SHORT = 105;
    private static final int TILE_ACTION_ADD_SHORT = 106;
    static final int TILE_ACTION_STOP_APP = 107;
    static final int TILE_ACTION_RUN_APP = 108;
    private static final int TILE_ACTION_SETTINGS = 110;
    public static final int TILE_ACTION_INFO = 109;
    public static final int TILE_ACTION_RESIZE = 112;
    static final int TILE_ACTION_PRIVACY = 111;
    public static final int TILE_ACTION_WELCOME_ABOUT = 113;
    public static final int TILE_ACTION_WELCOME_ADD_DEVICE = 114;
    public static final int TILE_ACTION_WELCOME_CUSTOMIZE = 115;
    public static final int TILE_ACTION_WELCOME_CUSTOMIZE_2 = 117;

    public static final String TILE_TYPE = "TileType";

    private static final String DIALOG_TILE_MENU = "BasicTileMenuTAG";
    /**
     * Shared immutable menu entries; getTileMenu picks among them each time it builds the menu, so
     * the menu reflects the current favourite and shortcut state.
     */
    private static final GridDialogItem MENU_ITEM_REORDER = new GridDialogItem(R.drawable.settopicon_reorder_off,
            TILE_ACTION_REORDER, R.string.ReorderTile);
    private static final GridDialogItem MENU_ITEM_FAV = new GridDialogItem(R.drawable.settopicon_fav_off,
            TILE_ACTION_SET_FAV, R.string.SetFavorite);
    private static final GridDialogItem MENU_ITEM_REMOVE_FAV = new GridDialogItem(R.drawable.settopicon_fav_off,
            TILE_ACTION_REMOVE_FAV, R.string.RemoveFavorite);
    private static final GridDialogItem MENU_ITEM_COLOR = new GridDialogItem(R.drawable.settopicon_color_off,
            TILE_ACTION_CHANGE_COLOR, R.string.ChangeColor);
    private static final GridDialogItem MENU_ITEM_SHORT_REMOVE = new GridDialogItem(
            R.drawable.settopicon_removeshortcut_off, TILE_ACTION_REMOVE_SHORT, R.string.RemoveShortcut);
    private static final GridDialogItem MENU_ITEM_SHORT_ADD = new GridDialogItem(R.drawable.settopicon_createshortcut_off,
            TILE_ACTION_ADD_SHORT, R.string.CreateShortcut);
    protected static final GridDialogItem MENU_ITEM_RUN = new GridDialogItem(R.drawable.settopicon_runapp_off,
            TILE_ACTION_RUN_APP, R.string.RunApp);
    protected static final GridDialogItem MENU_ITEM_STOP = new GridDialogItem(R.drawable.settopicon_stop_off,
            TILE_ACTION_STOP_APP, R.string.StopApp);
    protected static final GridDialogItem MENU_ITEM_SETTINGS = new GridDialogItem(R.drawable.settopicon_settings_off,
            TILE_ACTION_SETTINGS, R.string.Settings);
    protected static final GridDialogItem MENU_ITEM_PRIVACY_OFF = new GridDialogItem(R.drawable.settopicon_privacy_off,
            TILE_ACTION_PRIVACY, R.string.TurnPrivacyOff);
    protected static final GridDialogItem MENU_ITEM_PRIVACY_ON = new GridDialogItem(R.drawable.settopicon_privacy_off,
            TILE_ACTION_PRIVACY, R.string.TurnPrivacyOn);
    private static final int SCALE_ANIMATION_DURATION = 250;
    private static final float SCALE_FACTOR = 1.05f;
    public static final int TILE_ACTION_WELCOME_APP = 116;

    /**
     * Every tile starts as a single grid cell; the constructor assigns this size.
     */
    private static final TileSize SMALL = new TileSize(1, 1);

    /**
     * When false, clicks open nothing, long-clicks show no menu, and the disabled overlay is
     * shown; setTileEnabled keeps this flag and the overlay in step.
     */
    protected boolean enabled = true;

    protected Context context;
    protected TileDrawable tileBackground;
    private final ViewGroup parent;

    private View disabledOverlay;

    /**
     * True for a tile that is itself a main dashboard link; for such tiles the menu offers neither
     * adding nor removing a shortcut.
     */
    private final boolean mainDashboardLink;

    protected int padding = 0;
    protected FrameLayout contentView;
    protected TextView name;
    protected int backgroundColor = 0;
    protected int textColor = 0;
    protected boolean supportsShortcut = true;
    protected boolean supportsFavourites = true;
    protected boolean supportsColor = true;
    /**
     * When true, updateAppearance keeps the colours already stored in the fields instead of
     * reading themes from preferences; a value left at 0 still falls back to the resource colours.
     */
    protected boolean hasFixedColor = false;
    /**
     * Handle returned by AladdinEventBus.register, needed later to unregister this tile.
     */
    private final int receiverID;
    protected String receiverString;

    /**
     * Tile count whose label sizes are currently applied; starting at NUMBER_LOW means a stored
     * count of 4 causes no resize on the first pass.
     */
    private int lastTilesNumber = NUMBER_LOW;

    protected View rootView;

    /**
     * Registers under the key "TILE" plus the id before anything else, so events can reach the
     * tile as soon as it exists; the view is not built here but by initRootView.
     */
    public BasicTile(String id, Context context, ViewGroup parent, boolean mainDashboardLink) {
        this.id = id;
        receiverID = AladdinEventBus.register(TILE_STRING_ID_PREFIX + id, this);
        size = SMALL;
        this.context = context;
        this.parent = parent;
        this.mainDashboardLink = mainDashboardLink;
    }

    /**
     * Undoes the constructor's registration and the listener added by initRootView, and detaches
     * the background drawable from its view callback; each step guards against a view that was
     * never built.
     */
    protected void cleanup() {
        unregister();
        if (contentView != null) {
            contentView.removeOnAttachStateChangeListener(this);
        }
        if (tileBackground != null) {
            tileBackground.setCallback(null);
        }
    }

    private void unregister() {
        AladdinEventBus.unregister(receiverID);
    }

    @Override
    public void onEvent(int eventId, Bundle extras, boolean broadcast) {
        // Only event id 1 is acted on, passing its extras to gotCommand; every other id is ignored
        // here.
        switch (eventId) {
            case 1:
                gotCommand(extras);
                break;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    protected abstract int getRootViewLayoutId();

    protected abstract boolean onClickAction(View v);

    /**
     * Hook for subclasses; the base version ignores the command bundle.
     */
    protected void gotCommand(Bundle bundle) {

	}

	/**
	 * Order matters: the frame is inflated without attaching it to parent, the subclass layout is
	 * inflated into the content frame, and the label is found before updateAppearance runs,
	 * because that call writes to rootView and name. The random UUID tag gives each root view a
	 * distinct tag.
	 */
	protected void initRootView(final Context context, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.basic_tile_layout, parent, false);
		rootView.setTag(UUID.randomUUID());
		if (canEnableHardwareAcceleration()) {
			rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		contentView = (FrameLayout) rootView.findViewById(R.id.content);
		disabledOverlay = rootView.findViewById(R.id.disabled_overlay);
		inflater.inflate(getRootViewLayoutId(), contentView, true);
		name = (TextView) rootView.findViewById(R.id.tile_name);
		name.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.tile_secondary_text_min_height));
		rootView.setOnFocusChangeListener(this);

        updateAppearance();
        contentView.addOnAttachStateChangeListener(this);
    }

    private boolean canEnableHardwareAcceleration() {
        return true;
    }

    /**
     * Builds the menu in a fixed order: reorder first, then colour, then shortcut, then favourite.
     * For example, with all support flags on, a tile that is not a dashboard link, absent from the
     * main dashboard but present in favourites, gets reorder, change colour, create shortcut and
     * remove favourite.
     */
    protected List<GridDialogItem> getTileMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        gridModel.add(MENU_ITEM_REORDER);
        if (supportsColor) {
            gridModel.add(MENU_ITEM_COLOR);
        }
        if (supportsShortcut && !mainDashboardLink) {
            gridModel.add(getMainDashboardIndex() == -1 ? MENU_ITEM_SHORT_ADD : MENU_ITEM_SHORT_REMOVE);
        }
        if (supportsFavourites) {
            gridModel.add(getFavouriteIndex() == -1 ? MENU_ITEM_FAV : MENU_ITEM_REMOVE_FAV);
        }
        return gridModel;
    }

    /**
     * The cast to Activity is evaluated inside the try, so a non-Activity context shows an error
     * toast and returns false instead of opening the menu.
     */
    public boolean showTileMenu() {
        boolean success = true;
        try {
            GlobalMenuDialog.show(getTileMenu(), new WeakReference<GlobalMenuDialog.GridDialogListener>(this),
                    (Activity) context, DIALOG_TILE_MENU);
        } catch (ClassCastException e) {
            Utils.showErrorToast(context, "NO CONTEXT!");
            success = false;
        }
        return success;
    }

    @Override
    public View getRootView() {
        updateAppearance();
        return rootView;
    }

    protected abstract TileDrawable generateTileBackground();

    /**
     * Colour resolution: a per-tile theme string wins; without one, the dashboard-wide colours are
     * used when non-zero; a result of 0 means unset and falls back to the resource colours. A
     * stored colour of 0 can therefore never be chosen. The old background is cleared before a new
     * one is generated, and the label sizes are refreshed last.
     */
    protected void updateAppearance() {
        Prefs prefs = new Prefs(context);

        if (!hasFixedColor) {
            textColor = 0;
            backgroundColor = 0;
            String themeString = prefs.getTileTheme(id);
            if (themeString == null) {
                if (prefs.getDashboardTilesForegroundColor() != 0) {
                    textColor = prefs.getDashboardTilesForegroundColor();
                }
                if (prefs.getDashboardTilesColor() != 0) {
                    backgroundColor = prefs.getDashboardTilesColor();
                }
            } else {
                textColor = new TileTheme(themeString).getForegroundColor();
                backgroundColor = new TileTheme(themeString).getBackgroundColor();
            }
        }

        if (backgroundColor == 0) {
            backgroundColor = context.getResources().getColor(R.color.tile_background);
        }

        if (tileBackground != null) {
            tileBackground.clear();
            tileBackground = null;
        }
        tileBackground = generateTileBackground();
        if (tileBackground != null) {
            tileBackground.setPadding(padding);
            rootView.setBackground(tileBackground);
        }

        if (textColor == 0) {
            textColor = context.getResources().getColor(R.color.font_color);
        }
        name.setTextColor(textColor);

        updateTilesNumber(prefs);
    }

    private static final int NUMBER_HIGH = 6;
    private static final int NUMBER_MID = 5;
    private static final int NUMBER_LOW = 4;

    /**
     * Resizes only when the stored tile count differs from the last one applied. A count of 5
     * selects the medium dimensions, 6 the max ones with the max flag set, and any other value the
     * default ones; for example, going from 6 back to 4 reapplies the default set.
     */
    protected void updateTilesNumber(final Prefs prefs) {
        final int tileNumber = prefs.getDashboardTilesNumber();
        if (tileNumber != lastTilesNumber) {
            lastTilesNumber = tileNumber;
            int textSizeResId;
            int labelMinHeightResId;
            int labelPaddingBottomResId;
            int imageMarginTopResId;
            switch (tileNumber) {
                case NUMBER_MID:
                    textSizeResId = R.dimen.tile_secondary_text_medium;
                    labelMinHeightResId = R.dimen.tile_secondary_text_min_height_medium;
                    labelPaddingBottomResId = R.dimen.tile_secondary_text_padding_bottom_medium;
                    imageMarginTopResId = R.dimen.tile_margin_top_medium;
                    break;
                case NUMBER_HIGH:
                    textSizeResId = R.dimen.tile_secondary_text_max;
                    labelMinHeightResId = R.dimen.tile_secondary_text_min_height_max;
                    labelPaddingBottomResId = R.dimen.tile_secondary_text_padding_bottom_max;
                    imageMarginTopResId = R.dimen.tile_margin_top_max;
                    break;
                default:
                    textSizeResId = R.dimen.tile_secondary_text;
                    labelMinHeightResId = R.dimen.tile_secondary_text_min_height;
                    labelPaddingBottomResId = R.dimen.tile_secondary_text_padding_bottom;
                    imageMarginTopResId = R.dimen.tile_margin_top;
                    break;
            }
            updateElementSizes(context.getResources().getDimensionPixelSize(textSizeResId),
                    context.getResources().getDimensionPixelSize(labelMinHeightResId),
                    context.getResources().getDimensionPixelSize(labelPaddingBottomResId),
                    context.getResources().getDimensionPixelSize(imageMarginTopResId), tileNumber == NUMBER_HIGH);
        }
    }

    /**
     * Setting min and max height to the same value fixes the label height; the text size is given
     * in raw pixels because the values come from getDimensionPixelSize. This base version applies
     * only the label values.
     */
    protected void updateElementSizes(final int textSize, final int labelMinHeight, final int labelPaddingBottom,
                                      final int imageMarginTop, final boolean isMaxNumberOfTiles) {
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        name.setMinHeight(labelMinHeight);
        name.setMaxHeight(labelMinHeight);
        name.setPadding(0, 0, 0, labelPaddingBottom);
        name.invalidate();
    }

    @Override
    public void onClick(View v) {
        if (enabled && !AladdinApplication.getInstance().isReordering()) {
            if (!rootView.isFocused()) {
                Utils.requestFocus(rootView);
            }
            onClickAction(v);
        } else {
            ((DashboardActivity) context).deactivateReorder();
        }
    }

    /**
     * Writes only the tile type; a JSONException is printed and the object is returned anyway,
     * possibly empty.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(TILE_TYPE, getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean success = true;
        if (enabled) {
            if (!rootView.isFocused()) {
                Utils.requestFocus(rootView);
            }
            success = showTileMenu();
        }
        return success;
    }

    /**
     * Reads the favourites list fresh from TileHelper on each call and returns the position of
     * this tile's entry, or -1 when it is absent.
     */
    protected int getFavouriteIndex() {
        TileHelper helper = new TileHelper(context);
        return findIndexInArray(helper.getFavouritesDashboardData());
    }

    protected int getMainDashboardIndex() {
        TileHelper helper = new TileHelper(context);
        return findIndexInArray(helper.getMainDashboardData());
    }

    public void updateStatus() {

    }

    /**
     * A -1 index means not present and does nothing. After saving, event 300 is sent on the bus.
     */
    private void removeFavourite(int favouriteIndex) {
        if (favouriteIndex != -1) {
            TileHelper helper = new TileHelper(context);
            JSONArray favs = helper.getFavouritesDashboardData();
            favs.remove(favouriteIndex);
            helper.saveFavouritesDashboardToPrefs(favs);
            AladdinEventBus.send(300);
        }
    }

    /**
     * Same pattern as removeFavourite for the main dashboard list, sending event 6 after saving.
     */
    private void removeShortcut(final int shortDashIndex) {
        if (shortDashIndex != -1) {
            final TileHelper helper = new TileHelper(context);
            final JSONArray mainDash = helper.getMainDashboardData();
            mainDash.remove(shortDashIndex);
            helper.saveMainDashboardTilesToPrefs(mainDash);
            AladdinEventBus.send(6);
        }
    }

    @Override
    public void onDialogActionClicked(DialogFragment fragment, int actionId) {
        switch (actionId) {
            // Reorder is requested over the bus with event 22, carrying this tile's id under
            // EXTRA_BUNDLED_ID.
            case TILE_ACTION_REORDER: {
                Bundle extras = new Bundle();
                extras.putString("EXTRA_BUNDLED_ID", id);
                AladdinEventBus.send(22, extras);
            }
            break;
            case TILE_ACTION_CHANGE_COLOR: {
                Intent settingsIntent = new Intent(context, TileSettingsActivity.class);
                settingsIntent.putExtra(TILE_ID, id);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
            }
            break;
            case TILE_ACTION_SET_FAV: {
                // The presence check keeps the list free of duplicates. Later lookups find the
                // entry only through its TILE_ID value, so the JSON appended here needs that key
                // to be matched again.
                if (getFavouriteIndex() == -1) {
                    TileHelper helper = new TileHelper(context);
                    JSONArray favourites = helper.getFavouritesDashboardData();
                    if (favourites == null) {
                        favourites = new JSONArray();
                    }
                    favourites.put(toJSON());
                    helper.saveFavouritesDashboardToPrefs(favourites);
                }
            }
            break;
            case TILE_ACTION_REMOVE_FAV:
                removeFavourite(getFavouriteIndex());
                break;
            case TILE_ACTION_REMOVE_SHORT:
                removeShortcut(getMainDashboardIndex());
                break;
            case TILE_ACTION_ADD_SHORT: {
                // Mirrors the favourite branch for the main dashboard list: append only when
                // absent, starting a new array when none is stored.
                if (getMainDashboardIndex() == -1) {
                    TileHelper helper = new TileHelper(context);
                    JSONArray shortcuts = helper.getMainDashboardData();
                    if (shortcuts == null) {
                        shortcuts = new JSONArray();
                    }
                    shortcuts.put(toJSON());
                    helper.saveMainDashboardTilesToPrefs(shortcuts);
                }
            }
            break;
            case TILE_ACTION_WELCOME_ADD_DEVICE:
            case TILE_ACTION_WELCOME_CUSTOMIZE:
            case TILE_ACTION_WELCOME_APP:
            case TILE_ACTION_WELCOME_ABOUT:
                showWelcomeView(actionId);
                break;
            default:
                break;
        }
        fragment.dismiss();
    }

    private void showWelcomeView(int actionId) {
        Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
        welcomeIntent.putExtra(WelcomeActivity.WELCOME_ACTION, actionId);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(welcomeIntent);
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
        contentView.setPadding(padding, padding, padding, padding);
        if (tileBackground != null) {
            tileBackground.setPadding(padding);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) disabledOverlay.getLayoutParams();
        lp.setMargins(padding, padding, padding, padding);
        rootView.invalidate();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setFocusableInTouchMode(false);
        if (enabled) {
            if (hasFocus && !AladdinApplication.getInstance().isReordering()) {
                standOut(true);
            } else {
                standOut(false);
            }
        } else {
            if (v.isInTouchMode()) {
                ((DashboardActivity) context).deactivateReorder();
            }
        }
    }

    /**
     * Creates the background lazily if updateAppearance has not run or produced none. bringToFront
     * lets the enlarged tile draw over its neighbours.
     */
    public void standOut(boolean standOut) {
        if (tileBackground == null) {
            tileBackground = generateTileBackground();
            if (tileBackground != null) {
                tileBackground.setPadding(padding);
                rootView.setBackground(tileBackground);
            }
        }
        if (tileBackground != null) {
            tileBackground.setShadowOn(standOut);
        }

        rootView.invalidate();
        if (standOut) {
            rootView.bringToFront();
        }
        // Focused tiles are scaled up with an animation, unfocused ones snap back immediately
        float scaleUp = standOut ? SCALE_FACTOR : 1f;
        rootView.animate().scaleX(scaleUp).scaleY(scaleUp).setDuration(standOut ? SCALE_ANIMATION_DURATION : 0)
                .start();

    }

    /**
     * The overlay is shown for a disabled tile and brought above the content; enabling hides it
     * and raises the content again.
     */
    public void setTileEnabled(boolean enabled) {
        disabledOverlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
        this.enabled = enabled;
        if (enabled) {
            contentView.bringToFront();
        } else {
            disabledOverlay.bringToFront();
        }
    }

    /**
     * opt returns null for a missing key, so entries without TILE_ID never match; a non-String
     * value also fails equals.
     */
    public boolean hasId(JSONObject tile) {
        return id.equals(tile.opt(TILE_ID));
    }

    /**
     * Returns the first matching position, or -1 for a null or empty array or no match; entries
     * that are not JSON objects are skipped.
     */
    protected int findIndexInArray(final JSONArray array) {
        int index = -1;
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject tileData = array.optJSONObject(i);
                if (tileData != null && hasId(tileData)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public abstract int getType();

    @Override
    public void onViewAttachedToWindow(View view) {
        if (rootView.isFocused() && !AladdinApplication.getInstance().isReordering()) {
            standOut(true);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

}
