/*
 * A grid tile that inflates the simple_tile layout, paints its inner layout with the given colour,
 * shows the label, and tags the root view with the tile id. SMALL and BIG are preset TileSize
 * values for callers to pass in, and long clicks on the root are routed to this object.
 */
package com.weldenor.gridlayouttiles.tile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.gridlayouttiles.R;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

public class SimpleTile extends Tile implements View.OnClickListener, View.OnLongClickListener {

    public static final TileSize SMALL = new TileSize(1, 1);
    public static final TileSize BIG = new TileSize(2, 2);

    private View root;
    private String label;

    public SimpleTile(String id, String label, int bgColor, TileSize tileSize, ViewGroup container, LayoutInflater inflater) {
        // size and id are fields inherited from Tile.
        size = tileSize;
        this.label = label;
        this.id = id;
        // attachToRoot is false, so the caller must add getRootView() to the container itself.
        root =  inflater.inflate(R.layout.simple_tile, container, false);
        // Tagging the root with the id lets a view be matched back to its tile.
        root.setTag(id);
        root.setOnLongClickListener(this);
        root.findViewById(R.id.layout).setBackgroundColor(bgColor);
        ((TextView) root.findViewById(R.id.label)).setText(label);
    }

    @Override
    public void onClick(View view) {
       
    }

    @Override
    public View getRootView() {
        return root;
    }

    public String getLabel() {
        return label;
    }
}
