/*
 * The host's part of running the app under Robolectric, shared by the start and the tests: the stub
 * server, device owner, camera permission, the Keystore and camera stand-ins, and reading the screen.
 */
package com.cyralio.delegate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyralio.delegate.DelegateDeviceAdminReceiver;

import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class DelegateHost {
    public static final Path STUBS = Paths.get("stubs").toAbsolutePath();
    public static final String SYNCING = "Đang đồng bộ quyền…";

    private DelegateHost() {}

    public static RoomServer startServer() throws Exception {
        return new RoomServer(STUBS.resolve("seed.json"), STUBS.resolve("localhost.p12"), 0);
    }

    /**
     * The Keystore stand-in, the camera permission and a front camera that takes photo; with
     * deviceOwner, the app is made device owner.
     */
    public static void prepareDevice(Application app, boolean deviceOwner, Path photo) throws Exception {
        AndroidKeyStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.addFrontCamera(app, photo);
        if (deviceOwner) {
            shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DelegateDeviceAdminReceiver.class));
        }
    }

    /** Runs the main looper's tasks one by one until done holds or maxMillis pass; the app's own threads run meanwhile. */
    public static boolean pump(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits for the sync under way, then lets the 5-second timer start the next one. */
    public static void awaitSync(Activity activity) {
        pump(() -> !status(activity).equals(SYNCING), 20000);
    }

    public static void nextSync(Activity activity) {
        awaitSync(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitSync(activity);
    }

    public static String status(Activity activity) {
        return String.valueOf(statusView(activity).getText());
    }

    /** The texts of the visible text views (buttons included) in screen order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    public static EditText field(Activity activity, String hint) {
        for (View view : views(activity.findViewById(android.R.id.content))) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        }
        throw new AssertionError("no field " + hint);
    }

    /** The shown buttons whose text starts with prefix. */
    public static List<Button> buttons(Activity activity, String prefix) {
        List<Button> found = new ArrayList<>();
        for (View view : views(activity.findViewById(android.R.id.content))) {
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().startsWith(prefix)) found.add((Button) view);
        }
        return found;
    }

    public static TextView statusView(Activity activity) {
        for (View view : views(activity.findViewById(android.R.id.content))) if (view instanceof TextView) return (TextView) view;
        throw new AssertionError("no status");
    }

    public static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }
}
