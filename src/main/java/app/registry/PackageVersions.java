package app.registry;

import U8.v_2;

import V8.P_2;

import java.util.Map;

/**
 * Set of all Expoview Package's versions.
 */
public final class PackageVersions {
    
    public static final PackageVersions INSTANCE = new PackageVersions();
    public static final int VERSION = 8;
    
    /**
     * Keyed by fully qualified class name and matched as exact strings.
     */
    private static final Map<String, Integer> versions = P_2.l(
            v_2.a("host.exp.exponent.experience.splashscreen.legacy.SplashScreenPackage", 11),
            v_2.a("expo.modules.updates.UpdatesPackage", 10)
    );
    
    private PackageVersions() {
    }
    
    /**
     * A null or unlisted name gives 0, so 0 means no recorded version.
     */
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
