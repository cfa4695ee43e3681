/*
 * A navigation tile with the heart icon and id "Nav-Favorites" that cannot be added to favourites
 * and ignores bus events. A click is handled only while the tile is enabled, and then event 202 is
 * sent.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdinsettopbox.R;

public class FavouritesTile extends BasicNavigationTile {

    public FavouritesTile(String tileName, Context context, ViewGroup parent) {
        super("Nav-Favorites", R.drawable.icon_favheart, tileName, true, null, context, parent);
        supportsFavourites = false;
    }


    @Override
    public void onEvent(int eventId, Bundle data, boolean isBroadcasted) {
    }

    @Override
    public void onClick(View v) {
        if (enabled) {
            super.onClick(v);
            AladdinEventBus.send(202);
        }
    }

}
