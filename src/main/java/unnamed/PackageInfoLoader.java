package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import noxid.fox.sckit.VMPPBridge;

public abstract class PackageInfoLoader {
    public static PackageInfo getPackageInfo(Context context, PackageManager packageManager) {
    	// The returned Object is cast, so a non-null result of another type throws
    	// ClassCastException.
    	return (PackageInfo) VMPPBridge.invoke(2211, new Object[]{context, packageManager});
    }
}
