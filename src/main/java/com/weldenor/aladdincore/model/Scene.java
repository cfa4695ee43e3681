package com.weldenor.aladdincore.model;

/**
 * A scene of the gateway; activating it is RedisInterface.activateScene.
 */
public class Scene {

    private final String id;
    private String name;
    private String iconName;

    Scene(String id, String name, String iconName) {
        this.id = id;
        this.name = name;
        this.iconName = iconName;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * An icon name for DrawableUtils.
     */
    public String getIconName() {
        return iconName;
    }

    public void copyData(Scene fresh) {
        name = fresh.name;
        iconName = fresh.iconName;
    }
}
