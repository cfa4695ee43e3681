/*
 * Lists the tile kinds, each with a fixed integer code numbered 0 to 15 in declaration order.
 * getType gives the code stored with a tile, and getTypeByInt turns a code back into a constant.
 */
package com.weldenor.aladdinsettopbox.tile;

public enum TileType {
    navigationTile(0),
    toggleDeviceTile(1),
    cameraDeviceTile(2),
    climateDeviceTile(3),
    sceneTile(4),
    spacingTile(5),
    hueBulbTile(6),
    mediaTile(7),
    locationTile(8),
    totalPowerTile(9),
    customURLTile(10),
    deviceAppTile(11),
    updateTile(12),
    fwUpgradeTile(13),
    welcomeTile(14),
    gatewayUpdateTile(15);

    private final int type;

    TileType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Only codes 0 to 10 are mapped. Any other value, including 11 to 15, returns null, so a
     * caller reading a stored code must handle null.
     */
    public static TileType getTypeByInt(int type) {
        switch (type) {
            case 0:
                return navigationTile;
            case 1:
                return toggleDeviceTile;
            case 2:
                return cameraDeviceTile;
            case 3:
                return climateDeviceTile;
            case 4:
                return sceneTile;
            case 5:
                return spacingTile;
            case 6:
                return hueBulbTile;
            case 7:
                return mediaTile;

            case 8:
                return locationTile;

            case 9:
                return totalPowerTile;

            case 10:
                return customURLTile;
        }

        return null;
    }
}
