/*
 * Shows a dashboard tile announcing a software update. Its first line says whether the update is
 * downloading or ready to download, and its second line gives the version parsed from the JSON
 * string updateConf. updateStatus rebuilds that text; it runs on every getRootView call, after
 * setUpdateConf replaces the JSON, and on event ids 501 and 502. The tile has no menu, returns -1
 * for both its favourites and main-dashboard indexes, and consumes clicks without acting on them.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.dialog.GridDialogItem;
import com.weldenor.aladdinsettopbox.drawable.TileDrawable;
import com.weldenor.aladdinsettopbox.view.TwoLinesTileLabel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateTile extends BasicTile {
    /**
     * Fixed id passed to the base class; it is the same for every instance.
     */
    private static final String ID = "Spec-Update";

    private View firmwareUpgradeIcon;

    private TwoLinesTileLabel firmwareUpgradeLabel;

    /**
     * JSON text whose "version" field is shown; it is parsed anew on each updateStatus.
     */
    private String updateConf;

    public UpdateTile(Context context, ViewGroup dashboard, String updateConf) {
        super(ID, context, dashboard, false);
        this.updateConf = updateConf;
        initRootView(context, dashboard);
    }

    @Override
    protected void initRootView(Context context, ViewGroup dashboard) {
        super.initRootView(context, dashboard);
        rootView.setOnClickListener(this);

        View firmwareUpgradeView = rootView.findViewById(R.id.upgrade_view);
        firmwareUpgradeView.setVisibility(View.VISIBLE);

        firmwareUpgradeLabel = (TwoLinesTileLabel) firmwareUpgradeView.findViewById(R.id.upgrade_status);
        firmwareUpgradeLabel.setTextColor(context.getResources().getColor(R.color.yellow));

        firmwareUpgradeIcon = firmwareUpgradeView.findViewById(R.id.upgrade_icon);

        // Lines up the two-line label with the name view by using its padding, minimum height and
        // text size.
        firmwareUpgradeLabel.setup(name.getPaddingBottom(), name.getMinHeight(), name.getTextSize());
    }

    @Override
    public int getType() {
        return TileType.updateTile.getType();
    }

    @Override
    protected List<GridDialogItem> getTileMenu() {
        return null;
    }

    @Override
    protected int getFavouriteIndex() {
        return -1;
    }

    @Override
    protected int getMainDashboardIndex() {
        return -1;
    }

    public void setUpdateConf(String conf) {
        updateConf = conf;
        updateStatus();
    }

    @Override
    public void updateStatus() {
        String version = "";

        try {
            JSONTokener jsontokener = new JSONTokener(updateConf);
            JSONObject data = new JSONObject(jsontokener);
            version = data.optString("version");
        } catch (JSONException e) {

        }

        Prefs prefs = new Prefs(context);
        boolean isDownloading = prefs.isUpdateDownloading();
        int updateMsgRes = isDownloading ? R.string.TileDownloadingUpdate : R.string.TileDownloadUpdate;
        firmwareUpgradeLabel.setFirstLineText(context.getString(updateMsgRes));
        firmwareUpgradeLabel.setSecondLineText(version);
        firmwareUpgradeLabel.show();
    }

    @Override
    public View getRootView() {
        // Refreshes the text before handing out the view, so each caller sees the current config
        // and download state.
        updateStatus();
        return rootView;
    }

    @Override
    protected boolean onClickAction(View v) {
        // Consumes every click without acting on it.
        return true;
    }

    @Override
    public void onEvent(int eventId, Bundle extras, boolean isBroadcasted) {
        // update found events
        if (eventId == 501 || eventId == 502) {
            // Only these two event ids refresh the tile; all other events are ignored.
            String version = "";

            try {
                JSONTokener jsontokener = new JSONTokener(updateConf);
                JSONObject data = new JSONObject(jsontokener);
                version = data.optString("version");
            } catch (JSONException e) {

            }

            updateStatus();
        }
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.update_tile_layout;
    }

    @Override
    protected TileDrawable generateTileBackground() {
        return new TileDrawable(context.getResources().getColor(R.color.dashboard_background), context.getResources().getColor(android.R.color.transparent), context);
    }

    @Override
    public boolean showTileMenu() {
        return false;
    }

    @Override
    protected void updateElementSizes(int labelTextSize, int labelMinHeight, int labelPaddingBottom, int firstImageMarginTop, boolean max) {
        super.updateElementSizes(labelTextSize, labelMinHeight, labelPaddingBottom, firstImageMarginTop, max);
        // super.initRootView runs this (5 or 6 tiles per row) before initRootView looks them up.
        if (firmwareUpgradeIcon == null) {
            // These views are found from rootView directly; initRootView later reassigns them from
            // the upgrade view.
            firmwareUpgradeIcon = rootView.findViewById(R.id.upgrade_icon);
            firmwareUpgradeLabel = (TwoLinesTileLabel) rootView.findViewById(R.id.upgrade_status);
        }
        // Moves the upgrade icon to the given top margin and sets up the label again with the new
        // sizes.
        RelativeLayout.LayoutParams upgradeiconLp = (RelativeLayout.LayoutParams) firmwareUpgradeIcon.getLayoutParams();
        upgradeiconLp.topMargin = firstImageMarginTop;
        firmwareUpgradeLabel.setup(name.getPaddingBottom(), labelMinHeight, labelTextSize);
    }
}
