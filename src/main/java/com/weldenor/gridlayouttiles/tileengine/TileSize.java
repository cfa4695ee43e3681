package com.weldenor.gridlayouttiles.tileengine;

/**
 * How many grid columns and rows a tile covers.
 */
public class TileSize {

    final int columns;
    final int rows;

    public TileSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }
}
