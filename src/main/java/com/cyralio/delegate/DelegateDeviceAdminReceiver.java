/*
 * When the device admin is disabled, runs the base handling and then asks MainActivity to end the
 * managed kiosk.
 */
package com.cyralio.delegate;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/** The device-owner admin component; removing the admin ends the kiosk. */
public final class DelegateDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        MainActivity.requestManagedKioskExit(context);
    }
}
