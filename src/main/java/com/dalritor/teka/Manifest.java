/*
 * Declares the map-receive permission name as a constant in a nested class.
 */
package com.dalritor.teka;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dalritor.teka.permission.MAPS_RECEIVE";
    }
}
