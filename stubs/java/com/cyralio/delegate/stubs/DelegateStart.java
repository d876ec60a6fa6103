/*
 * The start: runs MainActivity under Robolectric with the host's part only (DelegateHost), against
 * the stub room server on a free localhost port unless -Dserver names another, fills the
 * provisioning form from -Dserver, -Ddevice and -Dcredential (a seed device by default) and prints
 * the screen's visible texts after each sync, for -Dsyncs syncs. -Dphoto is the front camera's JPEG.
 */
package com.cyralio.delegate.stubs;

import android.app.Application;

import com.cyralio.delegate.MainActivity;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegateStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RoomServer stub = System.getProperty("server") == null ? DelegateHost.startServer() : null;
        try {
            DelegateHost.prepareDevice(app, true,
                Paths.get(System.getProperty("photo", DelegateHost.STUBS.resolve("photo.jpg").toString())));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DelegateHost.field(activity, "https://pc-room:17940").setText(stub != null ? stub.url() : System.getProperty("server"));
            DelegateHost.field(activity, "Device ID").setText(System.getProperty("device", "tablet-a02"));
            DelegateHost.field(activity, "Device credential").setText(System.getProperty("credential", "a02-credential-Vn3sHq8rTc5y"));
            DelegateHost.buttons(activity, "Lưu cấu hình thiết bị").get(0).performClick();
            int syncs = Integer.getInteger("syncs", 3);
            for (int i = 1; i <= syncs; i++) {
                if (i == 1) DelegateHost.awaitSync(activity); else DelegateHost.nextSync(activity);
                System.out.println("--- sync " + i);
                DelegateHost.visibleTexts(activity.findViewById(android.R.id.content)).forEach(System.out::println);
            }
        } finally {
            if (stub != null) stub.close();
        }
    }
}
