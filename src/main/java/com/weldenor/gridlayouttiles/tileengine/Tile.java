package com.weldenor.gridlayouttiles.tileengine;

import android.view.View;

/**
 * One tile of a {@link TileManager} grid. Subclasses set {@link #id} and {@link #size} in their
 * constructors and supply the view.
 */
public abstract class Tile {

    protected String id;
    protected TileSize size;

    public String getId() {
        return id;
    }

    /**
     * The view the manager places in the grid.
     */
    public abstract View getRootView();

    /**
     * Called by the manager with the tile margin: the space between the tile's grid cell and its
     * visible content.
     */
    public void setPadding(int padding) {
        getRootView().setPadding(padding, padding, padding, padding);
    }

    /**
     * Whether a long press starts dragging the tile (see {@link #onLongClick(View)}).
     */
    public boolean isDraggable() {
        return true;
    }

    /**
     * Starts dragging a draggable tile, carrying the tile as the drag's local state. A manager
     * built with drag and drop swaps it with the tile it is dropped on.
     */
    public boolean onLongClick(View v) {
        if (!isDraggable()) {
            return false;
        }
        v.startDrag(null, new View.DragShadowBuilder(v), this, 0);
        return true;
    }
}
