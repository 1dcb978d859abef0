/*
 * A single shared instance answers version lookups against a fixed map from fully qualified
 * package class names to integers. versionOf returns the mapped number, or 0 when the name is null
 * or not in the map.
 */
package app.registry;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

/**
 * Set of all Expoview Package's versions.
 */
public final class PackageVersions {
    
    public static final PackageVersions INSTANCE = new PackageVersions();
    public static final int VERSION = 8;
    
    /**
     * The map is built once when the class is loaded and never changes afterwards.
     */
    private static final Map<String, Integer> versions = MapsKt.mapOf(
            TuplesKt.to("host.exp.exponent.experience.splashscreen.legacy.SplashScreenPackage", 11),
            TuplesKt.to("expo.modules.updates.UpdatesPackage", 10)
    );
    
    private PackageVersions() {
    }
    
    public final int versionOf(String packageName) {
        Integer version = null;
        if (packageName != null) {
            if ((version = versions.get(packageName)) != null) {
                return version.intValue();
            }
        }
        return 0;
    }
}
