/*
 * Navigation tile that launches another installed app. The constructor turns a package name into a
 * PendingIntent for that package's launch activity and stores it in the inherited pendingIntent
 * field.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

public class OuterAppNavigationTile extends BasicNavigationTile {

    protected static final String TILE_PACKAGE = "BasicNavigationPackage";

    public OuterAppNavigationTile(String id,
                                  int iconID,
                                  String tileName,
                                  String packageStr,
                                  Context context,
                                  ViewGroup parent) {
        super(id, iconID, tileName, true, null, context, parent);
        this.context = context;
        this.pendingIntent = getPendingIntentForPackage(packageStr);
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity, and then the result stays null.
     */
    private PendingIntent getPendingIntentForPackage(String packageName) {
        PendingIntent result = null;
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            result = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

}
