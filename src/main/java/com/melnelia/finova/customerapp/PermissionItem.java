package com.melnelia.finova.customerapp;

/**
 * A permission as the app shows it: its display name, where in settings the user grants it, the
 * Android permission and a flag.
 */
public class PermissionItem {

    private final String name;
    private final String settingsPath;
    private final String permission;
    private final boolean flag;

    public PermissionItem(String name, String settingsPath, String permission, boolean flag) {
        this.name = name;
        this.settingsPath = settingsPath;
        this.permission = permission;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }
}
