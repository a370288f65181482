/*
 * Looks up the PackageInfo for the context's own package with no extra flags, and returns null
 * instead of throwing when the package manager cannot find it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoLoader {
    public static PackageInfo getPackageInfo(Context context, PackageManager packageManager) {
    	try {
    	    return packageManager.getPackageInfo(context.getPackageName(), 0);
    	} catch (PackageManager.NameNotFoundException e) {
    	    return null;
    	}
    }
}
