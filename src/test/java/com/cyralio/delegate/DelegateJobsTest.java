/*
 * Drives MainActivity under Robolectric against a RoomServer started fresh for each test and
 * closed after it, with DelegateHost preparing the device and supplying view lookups and waits.
 * launch optionally saves a device config, replaces any earlier activity and waits for the first
 * sync, so each test reads the screen a user would see after start-up. Assertions compare the
 * Vietnamese screen texts exactly, so changing a user-facing string in MainActivity means changing
 * it here too.
 */
package com.cyralio.delegate;

import static com.cyralio.delegate.stubs.DelegateHost.awaitSync;
import static com.cyralio.delegate.stubs.DelegateHost.buttons;
import static com.cyralio.delegate.stubs.DelegateHost.field;
import static com.cyralio.delegate.stubs.DelegateHost.nextSync;
import static com.cyralio.delegate.stubs.DelegateHost.pump;
import static com.cyralio.delegate.stubs.DelegateHost.status;
import static com.cyralio.delegate.stubs.DelegateHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyralio.delegate.stubs.DelegateHost;
import com.cyralio.delegate.stubs.RoomServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** One test per job, through MainActivity against the stub room server. */
@RunWith(RobolectricTestRunner.class)
public class DelegateJobsTest {
    /**
     * The exact status expected whenever the device may not run the kiosk.
     */
    static final String LOCKED_MESSAGE = "Thiết bị chưa được Device Owner/Lock Task cho phép; chức năng đại biểu bị khóa.";
    static final java.nio.file.Path PHOTO = DelegateHost.STUBS.resolve("photo.jpg");
    private final Application app = RuntimeEnvironment.getApplication();
    private RoomServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = DelegateHost.startServer();
    }

    @After
    public void stop() {
        // Destroys any activity first, then closes this test's server, so every test starts with a
        // fresh server.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /**
     * A null deviceId keeps the stored config, which lets a test relaunch the same seat or a
     * config it altered; any earlier activity is destroyed so only one runs at a time.
     */
    private MainActivity launch(String deviceId, String credential) throws Exception {
        if (deviceId != null) new SecureDeviceConfig(app).save(server.url(), deviceId, credential);
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first sync, so the returned screen already shows the server's answer.
        awaitSync(controller.get());
        return controller.get();
    }

    private MainActivity launchSeatA02() throws Exception {
        // Seat A-02 is active on the room server, as the sync test asserts, so the ballot,
        // document, note and wipe tests start from a usable session.
        DelegateHost.prepareDevice(app, true, PHOTO);
        return launch("tablet-a02", "a02-credential-Vn3sHq8rTc5y");
    }

    @Test
    public void kioskLockAddsPackageToAllowlistAndStartsLockTask() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        // No config is saved, yet a device-owner tablet must still allow its package for lock task
        // and enter locked mode.
        launch(null, null);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DelegateDeviceAdminReceiver.class);
        assertTrue(Arrays.asList(dpm.getLockTaskPackages(admin)).contains(app.getPackageName()));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager.class).getLockTaskModeState());
    }

    @Test
    public void notDeviceOwnerStaysLockedWithNoSyncEvenWhenConfigIsUnreadable() throws Exception {
        DelegateHost.prepareDevice(app, false, PHOTO);
        MainActivity activity = launch("tablet-a02", "a02-credential-Vn3sHq8rTc5y");
        // Ten seconds of main-looper time let any scheduled work run, and the status must still be
        // the locked message.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(LOCKED_MESSAGE, status(activity));

        // Replaces the stored credential ciphertext with another value so the config cannot be
        // read; the tablet must still show only the locked message, without the setup form's save
        // button.
        app.getSharedPreferences("delegate_device_config", Context.MODE_PRIVATE).edit()
            .putString("cred_ct", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        activity = launch(null, null);
        assertEquals(LOCKED_MESSAGE, status(activity));
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("Lưu cấu hình thiết bị"));
    }

    @Test
    public void adminDisabledEndsKioskTaskAndOpensHome() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        // The first delivery comes with no activity running, so the receiver can only log
        // no_active_main_activity.
        new DelegateDeviceAdminReceiver().onReceive(app, disabled);
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "diagnostic.log").toPath()))
            .contains("no_active_main_activity"));

        MainActivity activity = launch(null, null);
        // The second delivery, with the kiosk up, must finish the activity, leave lock task and
        // launch the home screen. pump runs the looper until the condition holds or the
        // milliseconds run out.
        new DelegateDeviceAdminReceiver().onReceive(app, disabled);
        pump(activity::isFinishing, 5000);
        assertTrue(activity.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, app.getSystemService(ActivityManager.class).getLockTaskModeState());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void provisioningRejectsHttpThenConnects() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        MainActivity activity = launch(null, null);
        field(activity, "https://pc-room:17940").setText(server.url().replace("https://", "http://"));
        field(activity, "Device ID").setText("tablet-a01");
        field(activity, "Device credential").setText("a01-credential-7Qx4mZ2kLp9w");
        button(activity, "Lưu cấu hình thiết bị").performClick();
        assertTrue(status(activity).contains("HTTPS_REQUIRED"));

        field(activity, "https://pc-room:17940").setText(server.url());
        field(activity, "Device credential").setText("a01-credential-7Qx4mZ2kLp9w");
        button(activity, "Lưu cấu hình thiết bị").performClick();
        // After a valid save, the first sync finds seat A-01 unbound and asks the user to choose
        // their name, and the setup form must be gone.
        awaitSync(activity);
        assertEquals("Chọn đúng tên của bạn để nhận ghế A-01", status(activity));
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("Lưu cấu hình thiết bị"));
    }

    @Test
    public void syncShowsAssignmentAndLockStatesAndFailureHidesPrivateUi() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        // Three seats give three server states: the spare tablet has no valid delegate, A-03 is
        // locked until rights sync again, and A-02 is active.
        assertEquals("Ghế này chưa có đại biểu hợp lệ.", status(launch("tablet-spare", "spare-credential-Rg7tYx2nMa8c")));
        assertEquals("Phiên bị khóa cho đến khi đồng bộ lại quyền.", status(launch("tablet-a03", "a03-credential-Jd6fWb1eKu4o")));

        MainActivity activity = launch("tablet-a02", "a02-credential-Vn3sHq8rTc5y");
        assertEquals("Trạng thái: ACTIVE · Ghế A-02", status(activity));
        assertEquals(View.VISIBLE, notes(activity).getVisibility());
        // Closing the server makes the next sync fail, which must show the lost-sync status and
        // hide both the notes field and the participant's name.
        server.close();
        nextSync(activity);
        assertTrue(status(activity).startsWith("Mất đồng bộ quyền: "));
        assertEquals(View.GONE, notes(activity).getVisibility());
        assertFalse(visibleTexts(activity.getWindow().getDecorView()).contains("Trần Thị Bình"));
    }

    @Test
    public void seatClaimSearchNarrowsAndConfirmBindsSeat() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        MainActivity activity = launch("tablet-a01", "a01-credential-7Qx4mZ2kLp9w");
        // Before any search, another seat's participant is listed once with role and current seat.
        assertEquals(1, buttons(activity, "Trần Thị Bình · Thư ký · đang ở ghế A-02").size());
        // Lower-case role text must still match and leave only that participant; the check follows
        // nextSync so the list has been redrawn.
        field(activity, "Tìm theo họ tên / chức vụ").setText("thư ký");
        nextSync(activity);
        assertEquals(1, buttons(activity, "Trần Thị Bình").size());
        assertTrue(buttons(activity, "Nguyễn Văn An").isEmpty());
        claimAs(activity, "Nguyễn Văn An");
        assertEquals("Trạng thái: WAITING_CHECKIN · Ghế A-01", status(activity));
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("Nguyễn Văn An"));
    }

    /**
     * buttons with an empty label returns every button, so the exact list proves the search left
     * one participant plus the check-in and wipe buttons. The claim is then confirmed through the
     * dialog's positive button, and the status is awaited for up to 20 s.
     */
    private void claimAs(MainActivity activity, String name) {
        field(activity, "Tìm theo họ tên / chức vụ").setText(name.toLowerCase());
        List<Button> found = buttons(activity, "");
        assertEquals(List.of(name + " · Đại biểu", "Chụp ảnh & điểm danh", "Xóa dữ liệu riêng trên tablet"),
            found.stream().map(b -> b.getText().toString()).collect(java.util.stream.Collectors.toList()));
        found.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> status(activity).startsWith("Trạng thái"), 20000);
    }

    @Test
    public void photoCheckinEnablesOnlyWhenWaitingAndMakesParticipantActive() throws Exception {
        DelegateHost.prepareDevice(app, true, PHOTO);
        MainActivity activity = launch("tablet-a01", "a01-credential-7Qx4mZ2kLp9w");
        Button checkin = button(activity, "Chụp ảnh & điểm danh");
        // Half a second of looper time passes first so that a late enable would be seen; before a
        // claim, check-in must stay disabled.
        pump(() -> false, 500);
        assertFalse(checkin.isEnabled());
        claimAs(activity, "Nguyễn Văn An");
        // Once the claim puts the seat in WAITING_CHECKIN, the button must enable within 10 s.
        assertTrue(pump(checkin::isEnabled, 10000));
        checkin.performClick();
        // After the check-in round trip the seat is ACTIVE and no checkin- file is left in the
        // private folder.
        pump(() -> status(activity).startsWith("Trạng thái: ACTIVE"), 30000);
        assertEquals("Trạng thái: ACTIVE · Ghế A-01", status(activity));
        assertEquals(0, new File(app.getFilesDir(), "delegate-private").list((dir, name) -> name.startsWith("checkin-")).length);
    }

    @Test
    public void ballotIsStoredAndStaleRevisionIsRefused() throws Exception {
        MainActivity activity = launchSeatA02();
        // The same Button object is clicked twice, so the second vote reuses the state drawn
        // before the first.
        Button yes = button(activity, "Tán thành");
        yes.performClick();
        pump(() -> roundInfo(activity).contains("Đã biểu quyết"), 20000);
        assertTrue(roundInfo(activity).contains("Đã biểu quyết"));

        // The button drawn before the vote still carries revision 0.
        List<String> shown = new ArrayList<>();
        // The status may be replaced quickly, so every text it shows is recorded and the refusal
        // only needs to appear once.
        DelegateHost.statusView(activity).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) { shown.add(e.toString()); }
        });
        yes.performClick();
        pump(() -> shown.contains("Phiếu chưa thay đổi: HTTP 409 STALE_REVISION"), 20000);
        assertTrue(shown.toString(), shown.contains("Phiếu chưa thay đổi: HTTP 409 STALE_REVISION"));
    }

    @Test
    public void documentIsStoredPrivatelyAndOpensInViewer() throws Exception {
        MainActivity activity = launchSeatA02();
        // Opening a document stores it under delegate-private/documents and starts the viewer with
        // its path; the stored bytes must equal the source PDF.
        button(activity, "Chương trình họp").performClick();
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentViewerActivity.class.getName(), intent.getComponent().getClassName());
        File stored = new File(intent.getStringExtra("path"));
        assertEquals(new File(app.getFilesDir(), "delegate-private/documents"), stored.getParentFile());
        assertTrue(Arrays.equals(Files.readAllBytes(DelegateHost.STUBS.resolve("docs/agenda.pdf")), Files.readAllBytes(stored.toPath())));

        // The viewer gets the same intent and must show the title plus one ImageView per page,
        // which is two for this agenda.
        DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
        View content = viewer.findViewById(android.R.id.content);
        assertTrue(visibleTexts(content).contains("Chương trình họp"));
        assertEquals(2, DelegateHost.views(content).stream().filter(v -> v instanceof ImageView).count());
    }

    @Test
    public void noteDraftSurvivesPauseAndIsHiddenWhenSeatLocks() throws Exception {
        MainActivity activity = launchSeatA02();
        // The draft must survive a sync and a pause plus relaunch of the same seat, so it is kept
        // locally and not only in the view.
        notes(activity).setText("Hỏi về mục 3");
        nextSync(activity);
        assertEquals("Hỏi về mục 3", notes(activity).getText().toString());
        controller.pause();
        activity = launch(null, null);
        assertEquals("Hỏi về mục 3", notes(activity).getText().toString());

        // On locked seat A-03 the notes field is hidden, yet the stored draft stays.
        activity = launch("tablet-a03", "a03-credential-Jd6fWb1eKu4o");
        assertEquals(View.GONE, notes(activity).getVisibility());
        assertEquals("Hỏi về mục 3", new LocalPrivacyStore(app).loadNoteDraft());
    }

    @Test
    public void privacyWipeRaisesServerEpochAndClearsLocalData() throws Exception {
        MainActivity activity = launchSeatA02();
        File documents = new File(app.getFilesDir(), "delegate-private/documents");
        // A document file and a draft in a focused notes field are set up before the wipe.
        documents.mkdirs();
        Files.write(new File(documents, "doc.bin").toPath(), new byte[] {1});
        notes(activity).setText("Nháp riêng");
        notes(activity).requestFocus();
        button(activity, "Xóa dữ liệu riêng trên tablet").performClick();
        pump(() -> status(activity).startsWith("Đã dọn"), 20000);
        awaitSync(activity);
        // The wipe must empty both the stored draft and the visible field and delete the documents
        // folder.
        assertEquals("", new LocalPrivacyStore(app).loadNoteDraft());
        assertEquals("", notes(activity).getText().toString());
        assertFalse(documents.exists());
        // A separate client reads the server's context directly and must find privacyEpoch now at
        // 1.
        JSONObject context = new DelegateApiClient(new SecureDeviceConfig(app).load(), new DiagnosticLog(app)).getContext();
        assertEquals(1, context.getJSONObject("session").getInt("privacyEpoch"));
    }

    /**
     * Found by hint text, so changing that text in MainActivity breaks this lookup.
     */
    static EditText notes(MainActivity activity) {
        return field(activity, "Ghi chú không tự đồng bộ lên server");
    }

    static String roundInfo(MainActivity activity) {
        // Returns empty when no first-round text is visible, so pump conditions never see null.
        return visibleTexts(activity.findViewById(android.R.id.content)).stream()
            .filter(t -> t.startsWith("Biểu quyết 1")).findFirst().orElse("");
    }

    /**
     * Fails with the label in the message when nothing matches; otherwise returns the first match.
     */
    static Button button(MainActivity activity, String text) {
        List<Button> found = buttons(activity, text);
        assertFalse("no button " + text, found.isEmpty());
        return found.get(0);
    }
}
