package com.weldenor.aladdincore.model;

/**
 * An app that devices of one class can run.
 */
public class DeviceApp {

    private final String id;
    private String name;
    private String iconName;

    public DeviceApp(String id) {
        this.id = id;
    }

    DeviceApp(String id, String name, String iconName) {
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

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The icon is the drawable "icon_" + this name.
     */
    public String getIconName() {
        return iconName;
    }
}
