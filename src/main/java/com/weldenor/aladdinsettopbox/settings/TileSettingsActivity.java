/*
 * Lets the user pick a background colour and an icon/text colour for one dashboard tile, named by
 * the intent's "TileId" extra. onCreate loads that tile's saved TileTheme JSON from Prefs. If none
 * exists, it builds one from the dashboard-wide colours, falling back to colour resources. Each of
 * the two labels opens a TileColorDialog whose grid is built from COLORS. The dialog's listener
 * updates the preview swatch and the shared tileTheme, saves the whole theme as JSON under tileId,
 * and dismisses the dialog. tileTheme and tileId are set in onCreate and must exist before any
 * dialog callback runs.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.BaseActivity;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.dialog.TileColorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TileSettingsActivity extends BaseActivity {

    public static final int TILE_NUMBER_4 = 0;
    public static final int TILE_NUMBER_6 = 2;
    /**
     * Both colour dialogs use this same fragment tag.
     */
    private static final String DIALOG_TILE_NUMBER = "TileNumberTAG";

    /**
     * The palette has 24 entries, each pairing a colour resource with a ColorTheme constant. Both
     * menus list the entries in this order, one grid item per entry.
     */
    public static final ColorTheme[] COLORS = {
            new ColorTheme(R.color.tile_color1, ColorTheme.THEME_BLACK),
            new ColorTheme(R.color.tile_color2, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color3, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color4, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color5, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color6, ColorTheme.THEME_BLACK),
            new ColorTheme(R.color.tile_color7, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color8, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color9, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color10, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color11, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color12, ColorTheme.THEME_BLACK),
            new ColorTheme(R.color.tile_color13, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color14, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color15, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color16, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color17, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color18, ColorTheme.THEME_BLACK),
            new ColorTheme(R.color.tile_color19, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color20, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color21, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color22, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color23, ColorTheme.THEME_WHITE),
            new ColorTheme(R.color.tile_color24, ColorTheme.THEME_BLACK),
    };

    private ImageView mTileColor;
    private ImageView mIconTextColor;
    private Prefs mPrefs;

    private TileTheme tileTheme;
    private String tileId;

    /**
     * Sends a click to the menu that matches the label's view id. Clicks on other views are
     * ignored.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.appearance_tile_color_label:
                showTileColorMenu();
                break;
            case R.id.appearance_icon_text_color_label:
                showTileIconTextColorMenu();
                break;
            default:break;
            }
        }
    };

    /**
     * Highlights a label while the pointer hovers over it and clears the highlight on exit. It
     * returns false, so the hover event is not consumed and default handling still runs.
     */
    private final View.OnHoverListener hoverListener = new View.OnHoverListener() {

        @Override
        public boolean onHover(View v, MotionEvent event) {
            switch (v.getId()) {
            case R.id.appearance_tile_color_label:
            case R.id.appearance_icon_text_color_label:
                switch(event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    setTextHighlighted((TextView) v, true);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    setTextHighlighted((TextView) v, false);
                    break;
                default:
                    break;
                }
            default:break;

            }
            return false;
        }
    };

    /**
     * Mirrors focus into the selected state, so a label navigated to with a remote or D-pad shows
     * its selected styling. Being static, it holds no reference to an activity.
     */
    private static final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch(v.getId()) {
            case R.id.appearance_tile_color_label:
            case R.id.appearance_icon_text_color_label:
                v.setSelected(hasFocus);
            default:break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tile_appearance);
        TextView tileColorLabel = (TextView) findViewById(R.id.appearance_tile_color_label);
        TextView iconTextColorLabel = (TextView) findViewById(R.id.appearance_icon_text_color_label);
        tileColorLabel.setOnClickListener(listener);
        iconTextColorLabel.setOnClickListener(listener);
        tileColorLabel.setOnHoverListener(hoverListener);
        iconTextColorLabel.setOnHoverListener(hoverListener);
        tileColorLabel.setOnFocusChangeListener(focusChangeListener);
        iconTextColorLabel.setOnFocusChangeListener(focusChangeListener);
        mPrefs = new Prefs(this);
        mTileColor = (ImageView) findViewById(R.id.appearance_tile_color);
        mIconTextColor = (ImageView) findViewById(R.id.appearance_icon_text_color);
        // A null theme string means no theme has been saved for this tile yet.
        tileId = getIntent().getStringExtra("TileId");
        String tileThemeString = mPrefs.getTileTheme(tileId);
        if (tileThemeString == null) {
            tileTheme = new TileTheme();
            // A stored value of 0 counts as unset and is replaced by the tile_background resource
            // colour. The same holds for the foreground colour with font_color.
            int backgroundColor = mPrefs.getDashboardTilesColor();
            if (backgroundColor == 0) {
                backgroundColor = getResources().getColor(R.color.tile_background);
            }
            tileTheme.setBackgroundColor(backgroundColor);

            int foregroundColor = mPrefs.getDashboardTilesForegroundColor();
            if (foregroundColor == 0) {
                foregroundColor = getResources().getColor(R.color.font_color);
            }
            tileTheme.setForegroundColor(foregroundColor);
        } else {
            tileTheme = new TileTheme(tileThemeString);
        }

        // The swatches show the current theme colours, whether they were loaded or built as
        // defaults.
        mTileColor.setBackgroundColor(getSavedTileBackgroundColor());
        mIconTextColor.setBackgroundColor(getSavedIconTextColor());
    }

    /**
     * Builds one grid item per palette entry and passes the current background colour as the saved
     * colour. It then shows the dialog and adjusts its window.
     */
    private void showTileColorMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        for (int i=0; i<COLORS.length; i++) {
            gridModel.add(new GridDialogItem(COLORS[i], false));
        }
        TileColorDialog df = new TileColorDialog();
        df.setSavedColor(getSavedTileBackgroundColor());
        df.setDialogItems(gridModel);
        // The dialog gets only a WeakReference. The listener stays reachable because it is a final
        // field of this activity.
        df.setListener(new WeakReference<TileColorDialog.GridDialogListener>(tileColorListener));
        df.show(getFragmentManager(), DIALOG_TILE_NUMBER);

        // show() only schedules the fragment transaction. Running pending transactions makes
        // getDialog() return the created dialog, so the window tweaks below do not hit null.
        getFragmentManager().executePendingTransactions();

        // Keep the activity's system UI visibility (leanback mode)
        df.getDialog().getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());

        // Make the dialog focusable
        df.getDialog().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Resolves the chosen resource id to a colour int and applies it to both the swatch and
     * tileTheme.backgroundColor. The whole theme, including the foreground colour, is then saved
     * again under tileId. foregroundColorId is not read.
     */
    private final TileColorDialog.GridDialogListener tileColorListener = new TileColorDialog.GridDialogListener() {

        @Override
        public void onDialogActionClicked(DialogFragment dialog, int backgroundColorId, int foregroundColorId) {
            mTileColor.setBackgroundColor(getResources().getColor(backgroundColorId));
            tileTheme.setBackgroundColor(getResources().getColor(backgroundColorId));
            mPrefs.saveTileTheme(tileId, tileTheme.toJSONString());
            dialog.dismiss();
        }
    };
    /**
     * Both getters read the in-memory tileTheme, so after a pick they already return the new
     * colour for the next dialog.
     */
    private int getSavedTileBackgroundColor() {
        return tileTheme.getBackgroundColor();
    }

    private int getSavedIconTextColor() {
        return tileTheme.getForegroundColor();
    }

    /**
     * Works the same way as the background menu, but marks the current foreground colour as saved
     * and routes the pick to the icon/text listener.
     */
    private void showTileIconTextColorMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        for (int i=0; i<COLORS.length; i++) {
            gridModel.add(new GridDialogItem(COLORS[i]));
        }

        TileColorDialog df = new TileColorDialog();
        df.setDialogItems(gridModel); df.setSavedColor(getSavedIconTextColor());
        df.setListener(new WeakReference<TileColorDialog.GridDialogListener>(tileIconTextColorListener));
        df.show(getFragmentManager(), DIALOG_TILE_NUMBER);
        getFragmentManager().executePendingTransactions();

        // Keep the activity's system UI visibility (leanback mode)
        df.getDialog().getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());

        // Make the dialog focusable
        df.getDialog().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private final TileColorDialog.GridDialogListener tileIconTextColorListener = new TileColorDialog.GridDialogListener() {

        @Override
        public void onDialogActionClicked(DialogFragment dialog, int backgroundColorId, int foregroundColorId) {
            // The picked item's backgroundColorId becomes both the swatch colour and the theme's
            // foreground colour. foregroundColorId is not used.
            mIconTextColor.setBackgroundColor(getResources().getColor(backgroundColorId));
            tileTheme.setForegroundColor(getResources().getColor(backgroundColorId));
            mPrefs.saveTileTheme(tileId, tileTheme.toJSONString());
            dialog.dismiss();
        }
    };
}
