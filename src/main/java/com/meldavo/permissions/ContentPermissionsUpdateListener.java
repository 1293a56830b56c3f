package com.meldavo.permissions;

/**
 * Marker for screens that show permission-filtered content.
 */
public interface ContentPermissionsUpdateListener {
}
