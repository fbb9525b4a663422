/*
 * Requests and checks the runtime permissions that Bluetooth use needs, choosing the set by API
 * level. On API 31 and later that is Bluetooth scan, advertise and connect plus location; on API
 * 23 to 30 it is location alone. Nothing is requested earlier, since those versions grant
 * permissions at install.
 */
package com.ixlalor.escpos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {
    public static void requestPermissions(Activity activity, int request_code){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            String[] permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            // This returns at once; the answer arrives later in the activity's
            // onRequestPermissionsResult with request_code.
            activity.requestPermissions(permissions, request_code);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            activity.requestPermissions(permissions, request_code);
        }
    }

    /**
     * Coarse location is requested but not checked here. On S and later, fine location and all
     * three Bluetooth permissions must be granted for true.
     */
    public static boolean hasPermissions(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            final boolean has_location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED;
            final boolean has_bluetooth = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
            return has_location && has_bluetooth;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean has_location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            return has_location;
        }
        // Below API 23 there is no runtime grant to check, so the answer is true.
        return true;
    }
}
