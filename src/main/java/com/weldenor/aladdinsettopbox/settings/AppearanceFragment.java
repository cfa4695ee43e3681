/*
 * Builds the appearance settings screen, where the user picks the dashboard tile colour, the
 * dashboard background colour and the number of tiles, or resets both colours. Each label opens a
 * dialog through the shared click listener. The dialog then calls back into this fragment or one
 * of its two colour listeners, which store the choice in Prefs and repaint the matching preview
 * view. A tile count choice or a reset also sets the dashboard recreate flag in Prefs.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;
import com.weldenor.aladdinsettopbox.dialog.ConfirmationDialog;
import com.weldenor.aladdinsettopbox.dialog.GlobalMenuDialog;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.dialog.TileColorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows appearance settings
 */
public class AppearanceFragment extends BaseSettingsFragment implements GlobalMenuDialog.GridDialogListener, ConfirmationDialog.MessageDialogListener {

    /**
     * Fragment tag given to the tile number dialog; both colour dialogs are shown under the same
     * tag.
     */
    private static final String DIALOG_TILE_NUMBER = "TileNumberTAG";

    /**
     * Action codes of the tile count choices, also their grid positions: the value plus 4 is the
     * count, so TILE_NUMBER_5 is 1 and stands for 5 tiles.
     */
    private static final int TILE_NUMBER_4 = 0;
    private static final int TILE_NUMBER_5 = 1;
    private static final int TILE_NUMBER_6 = 2;

    /**
     * Preview views, repainted whenever a setting changes so the screen shows the stored value
     * without being rebuilt.
     */
    private TextView mTileNumber;

    private ImageView mTileColor;
    private ImageView mBackgroundColor;

    private Prefs mPrefs;


    /**
     * This listener opens the matching settings dialog.
     * Also handles reset to default click
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on a view whose id is not listed here does nothing.
            switch (v.getId()) {
                case R.id.appearance_tile_color_label:
                    showTileColorMenu();
                    break;
                case R.id.appearance_bg_color_label:
                    showTileBackgroundMenu();
                    break;
                case R.id.appearance_tile_number_label:
                    showTileNumberMenu();
                    break;
                case R.id.reset_to_default_colors:
                    showResetToDefaultConfirmationDialog();
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_settings_appearance, container, false);

        TextView tileColorLabel = (TextView) view.findViewById(R.id.appearance_tile_color_label);
        TextView backgroundColorLabel = (TextView) view.findViewById(R.id.appearance_bg_color_label);
        TextView tileNumberLabel = (TextView) view.findViewById(R.id.appearance_tile_number_label);
        TextView resetToDefault = (TextView) view.findViewById(R.id.reset_to_default_colors);

        // One listener serves all four labels and switches on the view id.
        tileColorLabel.setOnClickListener(listener);
        backgroundColorLabel.setOnClickListener(listener);
        tileNumberLabel.setOnClickListener(listener);
        resetToDefault.setOnClickListener(listener);

        // The fragment itself is the hover listener, so each label turns yellow on hover enter and
        // goes back to its selector colours on hover exit.
        tileColorLabel.setOnHoverListener(this);
        backgroundColorLabel.setOnHoverListener(this);
        tileNumberLabel.setOnHoverListener(this);
        resetToDefault.setOnHoverListener(this);

        mTileColor = (ImageView) view.findViewById(R.id.appearance_tile_color);
        mBackgroundColor = (ImageView) view.findViewById(R.id.appearance_bg_color);
        mTileNumber = (TextView) view.findViewById(R.id.appearance_tile_number);
        // Prefs has to exist before the two colour getters below run, since both read from it.
        mPrefs = new Prefs(getActivity());
        mTileColor.setBackgroundColor(getSavedTileBackgroundColor());
        mBackgroundColor.setBackgroundColor(getSavedDashboardBackgroundColor());
        mTileNumber.setText(String.valueOf(mPrefs.getDashboardTilesNumber()));

        return view;
    }

    /**
     * Used to show the tile number menu
     */
    private void showTileNumberMenu() {

        List<GridDialogItem> gridModel = new ArrayList<>();
        gridModel.add(new GridDialogItem(R.drawable.settopicon_4_off, TILE_NUMBER_4, R.string.SettingsAppearanceTiles));
        gridModel.add(new GridDialogItem(R.drawable.settopicon_5_off, TILE_NUMBER_5, R.string.SettingsAppearanceTiles));
        gridModel.add(new GridDialogItem(R.drawable.settopicon_6_off, TILE_NUMBER_6, R.string.SettingsAppearanceTiles));
        // The preselected index is the stored count minus 4, so 6 tiles selects position 2, the
        // TILE_NUMBER_6 item. The fragment is passed only as a weak reference.
        GlobalMenuDialog.show(gridModel, mPrefs.getDashboardTilesNumber() - 4, new WeakReference<>((GlobalMenuDialog.GridDialogListener) this), getActivity(), DIALOG_TILE_NUMBER);
    }

    /**
     * Show reset to default confirmation dialog
     */
    private void showResetToDefaultConfirmationDialog() {
        ConfirmationDialog info = new ConfirmationDialog();
        info.setListener(new WeakReference<>(this));
        info.setTitleText(getActivity().getString(R.string.SettingsAppearanceResetToDefaultColors));
        info.setMessageText(Utils.prepareTextWithIcons(getActivity(), R.string.SettingsAppearanceResetToDefaultColorsDialogMessage, SettingsActivity.DIALOG_ICONS, SettingsActivity.DIALOG_STRINGS_TO_REPLACE));
        info.show(getFragmentManager(), "Test");
        // Runs the show transaction now, so getDialog() below returns the created dialog instead
        // of null.
        getFragmentManager().executePendingTransactions();
        // The dialog window copies the activity's system UI visibility, so the same bars stay
        // shown or hidden, and clearing FLAG_NOT_FOCUSABLE lets the dialog take key focus.
        info.getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        info.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void showTileColorMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        // One grid item per entry of TileSettingsActivity.COLORS, in that order.
        for (int i = 0;  i < TileSettingsActivity.COLORS.length; i++) {
            gridModel.add(new GridDialogItem(TileSettingsActivity.COLORS[i], true));
        }
        TileColorDialog df = new TileColorDialog();
        // Hands over the current colour as a colour value, not a resource id.
        df.setSavedColor(getSavedTileBackgroundColor());
        df.setDialogItems(gridModel);
        // Only a weak reference goes to the dialog; the final field tileColorListener keeps the
        // listener reachable while the fragment lives.
        df.setListener(new WeakReference<TileColorDialog.GridDialogListener>(tileColorListener));
        df.show(getFragmentManager(), DIALOG_TILE_NUMBER);
        getFragmentManager().executePendingTransactions();
        df.getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        df.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * A stored value of 0 counts as unset and gives the R.color.tile_background default, so a
     * colour whose int value is 0 is shown as the default.
     */
    private int getSavedTileBackgroundColor() {
        return mPrefs.getDashboardTilesColor() != 0 ? mPrefs.getDashboardTilesColor() : getResources().getColor(R.color.tile_background);
    }

    /**
     * Same rule as above, with R.color.tile_color4 as the default background.
     */
    private int getSavedDashboardBackgroundColor() {
        return mPrefs.getDashboardBackgroundColor() != 0 ? mPrefs.getDashboardBackgroundColor() : getResources().getColor(R.color.tile_color4);
    }

    private void showTileBackgroundMenu() {
        List<GridDialogItem> gridModel = new ArrayList<>();
        for (int i = 0;  i < TileSettingsActivity.COLORS.length; i++) {
            gridModel.add(new GridDialogItem(TileSettingsActivity.COLORS[i]));
        }
        TileColorDialog df = new TileColorDialog();
        // Built like the tile colour dialog, but with single-argument grid items and the
        // background listener.
        df.setDialogItems(gridModel);
        df.setSavedColor(getSavedDashboardBackgroundColor());
        df.setListener(new WeakReference<TileColorDialog.GridDialogListener>(backgroundColorListener));
        df.show(getFragmentManager(), DIALOG_TILE_NUMBER);
        getFragmentManager().executePendingTransactions();
        df.getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        df.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override public String getName() {
        return "Appearance";
    }

    @Override
    public void onDialogActionClicked(DialogFragment dialog, int actionCode) {

        // Maps the action code back to a count from 4 to 6, updates the preview text and stores
        // the count. An unknown code changes neither, yet the dialog is still dismissed and the
        // recreate flag still set.
        switch (actionCode) {
            case TILE_NUMBER_4:
                mTileNumber.setText("4");
                mPrefs.saveDashboardTilesNumber(4);
                break;
            case TILE_NUMBER_5:
                mTileNumber.setText("5");
                mPrefs.saveDashboardTilesNumber(5);
                break;
            case TILE_NUMBER_6:
                mTileNumber.setText("6");
                mPrefs.saveDashboardTilesNumber(6);
                break;
        }

        dialog.dismiss();

        mPrefs.saveDashboardRecreate(true);
    }

    @Override
    public void onDialogAction(DialogFragment dialog, int actionCode) {

        // Any code other than cancel and click is ignored and leaves the dialog open.
        switch (actionCode) {
            case ConfirmationDialog.ACTION_CANCEL:
                dialog.dismiss();
                break;
            case ConfirmationDialog.ACTION_CLICK:
                dialog.dismiss();
                // The previews are repainted from the getters after clearing, so they show
                // whatever Prefs now holds, or the defaults for a 0 value.
                mPrefs.clearTilesColors();
                mTileColor.setBackgroundColor(getSavedTileBackgroundColor());
                mBackgroundColor.setBackgroundColor(getSavedDashboardBackgroundColor());
                mPrefs.saveDashboardRecreate(true);
        }
    }

    /**
     * Turns the chosen resource ids into colour ints before storing, so Prefs holds the colour
     * itself. The tile background and its text colour are both saved.
     */
    private final TileColorDialog.GridDialogListener tileColorListener = new TileColorDialog.GridDialogListener() {

        @Override
        public void onDialogActionClicked(DialogFragment dialog, int backgroundColorId, int foregroundColorId) {
            mTileColor.setBackgroundColor(getResources().getColor(backgroundColorId));
            mPrefs.saveDashboardTilesColor(getResources().getColor(backgroundColorId));
            mPrefs.saveDashboardTilesForegroundColor(getResources().getColor(foregroundColorId));
            dialog.dismiss();
        }
    };

    /**
     * Stores and shows only the dashboard background colour resolved from backgroundColorId.
     */
    private final TileColorDialog.GridDialogListener backgroundColorListener = new TileColorDialog.GridDialogListener() {

        @Override
        public void onDialogActionClicked(DialogFragment dialog, int backgroundColorId, int foregroundColorId) {
            mBackgroundColor.setBackgroundColor(getResources().getColor(backgroundColorId));
            mPrefs.saveDashboardBackgroundColor(getResources().getColor(backgroundColorId));
            dialog.dismiss();
        }
    };

}
