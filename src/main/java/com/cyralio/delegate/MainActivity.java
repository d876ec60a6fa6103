/*
 * Runs a locked-down tablet screen for one seat. At startup it checks that the app is device owner
 * and enters lock task, then either loads the stored device config or shows a provisioning form.
 * Once connected it polls the server context every five seconds on one background thread and, on
 * the main thread, switches the UI between claim, waiting, locked and active states. In the active
 * state the screen offers photo check-in, ballot buttons, document downloads, local notes and a
 * privacy reset. Each server action runs on the io executor and ends by refreshing the context,
 * and every failed sync calls lockSensitiveUi, which clears the token and hides private views
 * until a later sync succeeds.
 */
package com.cyralio.delegate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main-thread code and io tasks share api, secureConfig, privacyStore, sessionToken and
 * eventCursor. The static activeInstance lets requestManagedKioskExit reach whichever instance is
 * currently started.
 */
public final class MainActivity extends AppCompatActivity {
  /**
   * Request code that onRequestPermissionsResult matches to tell the camera permission answer
   * apart from other results.
   */
  private static final int CAMERA_REQUEST = 41;
  private static final String POLICY_LOG_TAG = "SCRDelegatePolicy";

  /**
   * A weak reference, so the static holder does not keep a stopped activity alive. It is set in
   * onStart and cleared in onStop.
   */
  private static WeakReference<MainActivity> activeInstance = new WeakReference<>(null);

  private SecureDeviceConfig secureConfig;
  private LocalPrivacyStore privacyStore;
  private DiagnosticLog diagnosticLog;
  private DelegateApiClient api;
  private FrontCameraController camera;
  /**
   * A single thread, so network calls and file writes run one at a time in submission order.
   * onDestroy shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private TextView status;
  private TextView identity;
  private TextView roundInfo;
  private PreviewView preview;
  private EditText notes;
  private Button checkinButton;
  private Button wipeButton;
  private LinearLayout choicesBox;
  private LinearLayout documentsBox;
  private LinearLayout claimPanel;
  private LinearLayout claimResults;
  private EditText claimSearch;
  /**
   * Roster and revisions from the last WAITING_IDENTITY context. The two revisions are sent back
   * unchanged with a claim.
   */
  private JSONArray claimableParticipants = new JSONArray();
  private int claimRosterRevision = 0;
  private int claimBindingRevision = 0;

  private final Handler syncHandler = new Handler(Looper.getMainLooper());
  /**
   * The same Runnable instance is kept so removeCallbacks can cancel the exact pending sync.
   */
  private final Runnable periodicSync = this::refreshContext;

  private JSONObject currentContext;
  private String currentParticipantId;
  private String currentSessionId;
  private String sessionToken;
  private boolean cameraReady;
  /**
   * Passed to getEvents. It only moves forward, because applyContext takes the max of the old and
   * returned cursor.
   */
  private long eventCursor = 0L;
  private boolean kioskReady = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays. KEEP_SCREEN_ON
    // stops the kiosk from sleeping.
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SECURE
    );
    secureConfig = new SecureDeviceConfig(this);
    privacyStore = new LocalPrivacyStore(this);
    diagnosticLog = new DiagnosticLog(this);
    // The kiosk check runs before the views exist; it only writes logs and returns a flag.
    kioskReady = enforceManagedKioskState();
    // The view tree must be built before lockSensitiveUi, which dereferences identity, choicesBox,
    // notes and both buttons without null checks.
    showMainUi();
    // Returning here means no config is loaded and api stays null, so refreshContext returns early
    // and no server call is ever made.
    if (!kioskReady) {
      lockSensitiveUi("Thiết bị chưa được Device Owner/Lock Task cho phép; chức năng đại biểu bị khóa.");
      return;
    }

    try {
      // A null config means the device was never provisioned. A read exception also falls back to
      // the provisioning form, after showing the error.
      SecureDeviceConfig.Config existing = secureConfig.load();
      if (existing == null) {
        showProvisioningUi();
      } else {
        connect(existing);
      }
    } catch (Exception ex) {
      setStatus("Không đọc được cấu hình thiết bị: " + safeError(ex));
      showProvisioningUi();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The most recently started instance wins the static slot.
    activeInstance = new WeakReference<>(this);
  }

  @Override
  protected void onStop() {
    // The slot is cleared only while it still points to this instance, so a newer instance that
    // started before this one stopped keeps its registration.
    if (activeInstance.get() == this) {
      activeInstance.clear();
    }
    super.onStop();
  }

  /**
   * Static entry for callers that hold only a Context. With no live activity it logs and returns;
   * otherwise the exit runs on that activity's main thread.
   */
  static void requestManagedKioskExit(Context context) {
    MainActivity activity = activeInstance.get();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      new DiagnosticLog(context.getApplicationContext()).write("kiosk.exit", null, "no_active_main_activity", 0L, null);
      Log.w(POLICY_LOG_TAG, "DELEGATE_POLICY kiosk_exit_no_active_main_activity=true");
      return;
    }
    activity.runOnUiThread(activity::exitManagedKioskForAdmin);
  }

  /**
   * If stopLockTask throws, kioskReady stays unchanged and no home launch happens.
   * SecurityException and IllegalArgumentException are logged as rejected, and anything else as
   * failed.
   */
  private void exitManagedKioskForAdmin() {
    try {
      stopLockTask();
      kioskReady = false;
      if (diagnosticLog != null) {
        diagnosticLog.write("kiosk.exit", null, "stopped", 0L, null);
      }
      Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_stopped=true");
      // After lock task stops, the home screen is launched and this task is removed from recents,
      // so the app does not stay on screen.
      Intent home = new Intent(Intent.ACTION_MAIN);
      home.addCategory(Intent.CATEGORY_HOME);
      home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(home);
      finishAndRemoveTask();
    } catch (SecurityException | IllegalArgumentException ex) {
      if (diagnosticLog != null) {
        diagnosticLog.write("kiosk.exit", null, "rejected", 0L, null);
      }
      Log.e(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_stop_rejected", ex);
    } catch (Exception ex) {
      if (diagnosticLog != null) {
        diagnosticLog.write("kiosk.exit", null, "failed", 0L, null);
      }
      Log.e(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_stop_failed", ex);
    }
  }

  /**
   * Verifies the dedicated-device policy posture during Activity startup: the app
   * must be device owner, is added to the lock-task allowlist and then starts lock task.
   */
  private boolean enforceManagedKioskState() {
    // Creates the log if this runs before onCreate has assigned it.
    if (diagnosticLog == null) diagnosticLog = new DiagnosticLog(this);
    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    if (dpm == null) {
      diagnosticLog.write("kiosk.device_policy", null, "service_unavailable", 0L, null);
      Log.e(POLICY_LOG_TAG, "DELEGATE_POLICY device_policy_service=false");
      return false;
    }
    String packageName = getPackageName();
    boolean deviceOwner = dpm.isDeviceOwnerApp(packageName);
    diagnosticLog.write("kiosk.device_owner", null, deviceOwner ? "true" : "false", 0L, null);
    Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY device_owner=" + deviceOwner);
    // A non-owner cannot edit the lock-task allowlist, so lock task is never started.
    if (!deviceOwner) return false;
    ComponentName admin = new ComponentName(this, DelegateDeviceAdminReceiver.class);
    try {
      // Existing allowlist entries are kept. The LinkedHashSet keeps their order and drops
      // duplicates: configured [A, B] with this package C becomes [A, B, C], and if C is already
      // listed, add returns false and the policy is not rewritten.
      String[] configured = dpm.getLockTaskPackages(admin);
      Set<String> allowlist = new LinkedHashSet<>();
      if (configured != null) allowlist.addAll(Arrays.asList(configured));
      boolean added = allowlist.add(packageName);
      Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_before="
        + Arrays.toString(configured == null ? new String[0] : configured));
      if (added) {
        dpm.setLockTaskPackages(admin, allowlist.toArray(new String[0]));
        diagnosticLog.write("kiosk.allowlist", null, "self_added", 0L, null);
        Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_added=" + packageName);
      } else {
        diagnosticLog.write("kiosk.allowlist", null, "already_present", 0L, null);
      }
      // Permission is checked only after the allowlist write, so it reflects the entry just added.
      boolean permitted = dpm.isLockTaskPermitted(packageName);
      diagnosticLog.write("kiosk.permitted", null, permitted ? "true" : "false", 0L, null);
      Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_permitted=" + permitted);
      if (!permitted) return false;
      startLockTask();
      diagnosticLog.write("kiosk.start", null, "started", 0L, null);
      Log.i(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_started=true");
      return true;
    } catch (SecurityException ex) {
      diagnosticLog.write("kiosk.policy", null, "security_exception", 0L, null);
      Log.e(POLICY_LOG_TAG, "DELEGATE_POLICY policy_security_exception", ex);
      return false;
    } catch (Exception ex) {
      diagnosticLog.write("kiosk.start", null, "failed", 0L, null);
      Log.e(POLICY_LOG_TAG, "DELEGATE_POLICY lock_task_failed", ex);
      return false;
    }
  }

  /**
   * Builds the whole UI in code. Every sensitive control starts hidden or disabled and is only
   * turned on by applyContext. root is status's parent, which showProvisioningUi relies on.
   */
  private void showMainUi() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(28, 24, 28, 24);
    scroll.addView(root);

    status = text("Đang khởi tạo…", 16, false);
    identity = text("", 24, true);
    roundInfo = text("", 20, true);
    root.addView(status);
    root.addView(identity);
    claimPanel = new LinearLayout(this);
    claimPanel.setOrientation(LinearLayout.VERTICAL);
    claimPanel.setVisibility(View.GONE);
    claimPanel.addView(text("Chọn đại biểu đang ngồi tại ghế này", 18, true));
    claimSearch = new EditText(this); claimSearch.setHint("Tìm theo họ tên / chức vụ");
    claimPanel.addView(claimSearch);
    claimResults = new LinearLayout(this); claimResults.setOrientation(LinearLayout.VERTICAL); claimPanel.addView(claimResults);
    // Each keystroke re-renders the claim list against the new query.
    claimSearch.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){renderClaimResults();}public void afterTextChanged(Editable e){}});
    root.addView(claimPanel);

    preview = new PreviewView(this);
    preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 360));
    root.addView(preview);

    checkinButton = new Button(this);
    checkinButton.setText("Chụp ảnh & điểm danh");
    checkinButton.setEnabled(false);
    checkinButton.setOnClickListener(v -> captureAndCheckin());
    root.addView(checkinButton);

    root.addView(roundInfo);
    choicesBox = new LinearLayout(this);
    choicesBox.setOrientation(LinearLayout.VERTICAL);
    root.addView(choicesBox);

    root.addView(text("Tài liệu được cấp", 18, true));
    documentsBox = new LinearLayout(this);
    documentsBox.setOrientation(LinearLayout.VERTICAL);
    root.addView(documentsBox);

    root.addView(text("Ghi chú riêng trên tablet", 18, true));
    notes = new EditText(this);
    notes.setMinLines(4);
    notes.setHint("Ghi chú không tự đồng bộ lên server");
    notes.setText("");
    notes.setEnabled(false);
    notes.setVisibility(View.GONE);
    // Losing focus saves the draft locally. The hint says notes are not synced, and nothing here
    // sends them.
    notes.setOnFocusChangeListener((v, focused) -> {
      if (!focused && privacyStore != null) privacyStore.saveNoteDraft(notes.getText().toString());
    });
    root.addView(notes);

    wipeButton = new Button(this);
    wipeButton.setText("Xóa dữ liệu riêng trên tablet");
    wipeButton.setEnabled(false);
    wipeButton.setOnClickListener(v -> requestPrivacyReset());
    root.addView(wipeButton);
    setContentView(scroll);
  }

  /**
   * Builds a text view with the size in sp, an optional bold face and a vertical padding of 8 px.
   */
  private TextView text(String value, int sp, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setPadding(0, 8, 0, 8);
    return view;
  }

  /**
   * Hides all private data first, then inserts the form at index 1 of the root, directly below the
   * status line.
   */
  private void showProvisioningUi() {
    lockSensitiveUi("Thiết bị chưa được provision.");
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(20, 20, 20, 20);
    EditText url = new EditText(this);
    url.setHint("https://pc-room:17940");
    EditText device = new EditText(this);
    device.setHint("Device ID");
    EditText credential = new EditText(this);
    credential.setHint("Device credential");
    Button save = new Button(this);
    save.setText("Lưu cấu hình thiết bị");
    save.setOnClickListener(v -> {
      try {
        // The URL and device ID are trimmed but the credential is kept as typed. The credential
        // field is emptied once the save succeeds.
        secureConfig.save(url.getText().toString().trim(), device.getText().toString().trim(),
          credential.getText().toString());
        credential.setText("");
        // connect runs before the panel is removed. If save or connect throws, the form stays and
        // the status shows the error.
        connect(secureConfig.load());
        ((android.view.ViewGroup) panel.getParent()).removeView(panel);
      } catch (Exception ex) {
        setStatus("Provision thất bại: " + safeError(ex));
      }
    });
    panel.addView(url); panel.addView(device); panel.addView(credential); panel.addView(save);
    ((android.view.ViewGroup) status.getParent()).addView(panel, 1);
  }

  /**
   * The camera binds now if permission is already granted; otherwise binding waits for
   * onRequestPermissionsResult. The first sync starts either way, and check-in stays off until
   * cameraReady.
   */
  private void connect(SecureDeviceConfig.Config config) {
    api = new DelegateApiClient(config, diagnosticLog);
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST);
    } else {
      bindCamera();
    }
    refreshContext();
  }

  private void bindCamera() {
    // The controller receives this activity as lifecycle owner. Its callbacks toggle cameraReady,
    // one of the gates in updateCheckinEnabled.
    camera = new FrontCameraController(this, this, preview);
    camera.bind(new FrontCameraController.Callback() {
      public void onReady() {
        cameraReady = true;
        updateCheckinEnabled();
      }

      public void onError(Exception ex) {
        cameraReady = false;
        setStatus("Camera chưa sẵn sàng: " + safeError(ex));
      }
    });
  }

  /**
   * Any pending periodic sync is cancelled first, so a manual refresh does not start a second
   * polling loop. The network work runs on io and the result is applied on the main thread.
   */
  private void refreshContext() {
    syncHandler.removeCallbacks(periodicSync);
    if (api == null || isFinishing()) return;
    setStatus("Đang đồng bộ quyền…");
    io.execute(() -> {
      try {
        JSONObject ctx = api.getContext();
        JSONObject s = ctx.optJSONObject("session");
        // A missing state is treated as WAITING_ASSIGNMENT, which drops the stored session.
        String state = ctx.optString("state", "WAITING_ASSIGNMENT");
        // Without a session, or while waiting for assignment or locked, the stored session is dropped.
        if (s == null || "WAITING_ASSIGNMENT".equals(state) || "LOCKED".equals(state)) {
          secureConfig.clearSession();
        } else {
          String sessionId = s.optString("sessionId", null);
          String token = s.optString("token", null);
          int refreshedEpoch = s.optInt("epoch", 0);
          int refreshedPrivacyEpoch = s.optInt("privacyEpoch", 0);
          // With no token in the context, the saved token is reused only if both sessionId and
          // epoch match. Saved {S1, epoch 3} against server {S1, epoch 4} falls through to
          // resumeSession instead.
          if (token == null || token.isEmpty()) {
            SecureDeviceConfig.SessionConfig saved = secureConfig.loadSession();
            if (saved != null && sessionId != null && sessionId.equals(saved.sessionId)
                && refreshedEpoch == saved.epoch) {
              token = saved.token;
            } else if (sessionId != null) {
              JSONObject resumed = api.resumeSession(sessionId);
              token = resumed.optString("token", null);
              refreshedEpoch = resumed.optInt("epoch", refreshedEpoch);
              refreshedPrivacyEpoch = resumed.optInt("privacyEpoch", refreshedPrivacyEpoch);
              // The resumed epochs are written back into the session object so applyContext reads
              // the same values that were saved.
              s.put("epoch", refreshedEpoch);
              s.put("privacyEpoch", refreshedPrivacyEpoch);
            }
          }
          if (token != null && !token.isEmpty()) {
            s.put("token", token);
            // Stored only when a non-empty token exists; the events are then fetched from the
            // current cursor.
            secureConfig.saveSession(sessionId, token, refreshedEpoch, refreshedPrivacyEpoch);
            JSONObject events = api.getEvents(token, eventCursor);
            // Events ride inside the context under a private key, so applyContext gets both in one
            // object.
            ctx.put("_events", events);
          }
        }
        // The next sync is scheduled only after a result or failure is handled, so polls never
        // overlap.
        runOnUiThread(() -> { applyContext(ctx); scheduleNextSync(); });
      } catch (Exception ex) {
        // Fail closed: hide sensitive UI and keep retrying.
        runOnUiThread(() -> { lockSensitiveUi("Mất đồng bộ quyền: " + safeError(ex)); scheduleNextSync(); });
      }
    });
  }

  /**
   * Removing the callback before posting keeps at most one pending sync, five seconds out.
   */
  private void scheduleNextSync() {
    syncHandler.removeCallbacks(periodicSync);
    if (!isFinishing()) syncHandler.postDelayed(periodicSync, 5000L);
  }

  private void applyContext(JSONObject ctx) {
    currentContext = ctx;
    String state = ctx.optString("state", "WAITING_ASSIGNMENT");
    // In the claim state, local private data is wiped only if a participant was bound before. The
    // session, participant and token are then dropped.
    if ("WAITING_IDENTITY".equals(state)) {
      if (currentParticipantId != null) {
        privacyStore.clearPrivateSessionData();
        notes.setText("");
      }
      secureConfig.clearSession();
      currentParticipantId = null;
      currentSessionId = null;
      sessionToken = null;
      lockSensitiveUi("Chọn đúng tên của bạn để nhận ghế " + ctx.optString("seatId", ""));
      // lockSensitiveUi nulls currentContext, and the claim dialog and claimFlexibleParticipant
      // need it, so it is set again here.
      currentContext = ctx;
      showFlexibleClaimUi(ctx);
      return;
    }
    // Leaving the claim state clears the search, so the next claim starts from the full list.
    if (claimPanel != null) { claimPanel.setVisibility(View.GONE); claimSearch.setText(""); }
    if ("WAITING_ASSIGNMENT".equals(state) || "LOCKED".equals(state)) {
      // Only WAITING_ASSIGNMENT clears local data. LOCKED keeps the participant and the data but
      // hides the UI.
      if (currentParticipantId != null && "WAITING_ASSIGNMENT".equals(state)) {
        privacyStore.clearPrivateSessionData();
        notes.setText("");
        currentParticipantId = null;
      }
      sessionToken = null;
      lockSensitiveUi("WAITING_ASSIGNMENT".equals(state)
        ? "Ghế này chưa có đại biểu hợp lệ." : "Phiên bị khóa cho đến khi đồng bộ lại quyền.");
      return;
    }
    JSONObject p = ctx.optJSONObject("participant");
    JSONObject s = ctx.optJSONObject("session");
    String participantId = p == null ? null : p.optString("participantId", null);
    String meetingId = ctx.optString("meetingId", null);
    String sessionId = s == null ? null : s.optString("sessionId", null);
    int epoch = s == null ? 0 : s.optInt("epoch", 0);
    int privacyEpoch = s == null ? 0 : s.optInt("privacyEpoch", 0);
    // If any of the three ids is missing, the screen stays locked rather than guessing whose data
    // to show.
    if (participantId == null || meetingId == null || sessionId == null) {
      lockSensitiveUi("Thiếu authority context; dữ liệu riêng bị khóa.");
      return;
    }

    // Local private data is reset when the owner or privacy epoch changes.
    boolean ownerChanged = privacyStore.reconcileOwner(meetingId, participantId, epoch, privacyEpoch);
    if (ownerChanged) notes.setText("");
    currentParticipantId = participantId;
    currentSessionId = sessionId;
    sessionToken = s.optString("token", null);
    JSONObject evWrap = ctx.optJSONObject("_events");
    if (evWrap != null) {
      // The cursor never goes back, even if the server returns an older value.
      eventCursor = Math.max(eventCursor, evWrap.optLong("cursor", eventCursor));
      JSONArray evs = evWrap.optJSONArray("events");
      if (evs != null) for (int i=0;i<evs.length();i++) {
        JSONObject ev = evs.optJSONObject(i);
        if (ev != null && "privacy.reset".equals(ev.optString("type"))) {
          // A reset event without a payload falls back to the session privacyEpoch. Data is
          // cleared only when the epoch is above the stored one: stored 2 and event 3 reconcile to
          // 3 and empty the notes, while event 2 is ignored.
          int resetPrivacyEpoch = ev.optJSONObject("payload") == null ? privacyEpoch : ev.optJSONObject("payload").optInt("privacyEpoch", privacyEpoch);
          if (resetPrivacyEpoch > privacyStore.ownerPrivacyEpoch()) { privacyStore.reconcileOwner(meetingId, participantId, epoch, resetPrivacyEpoch); notes.setText(""); }
        }
      }
    }
    identity.setText(p.optString("fullName", ""));
    // Notes and the wipe button need both ACTIVE and a token; a session without a token keeps them
    // off.
    boolean active = "ACTIVE".equals(state) && sessionToken != null;
    // The draft is loaded only when the notes turn on, so text typed since then is kept.
    boolean notesWereOn = notes.isEnabled();
    notes.setEnabled(active);
    notes.setVisibility(active ? View.VISIBLE : View.GONE);
    if (active && !notesWereOn) notes.setText(privacyStore.loadNoteDraft());
    wipeButton.setEnabled(active);
    setStatus("Trạng thái: " + state + " · Ghế " + ctx.optString("seatId", ""));
    updateCheckinEnabled();
    // Rounds and documents render only while ACTIVE; otherwise both lists are emptied.
    renderRound(ctx.optJSONObject("activeRound"), "ACTIVE".equals(state));
    renderDocuments(ctx.optJSONArray("documents"), "ACTIVE".equals(state));
  }


  /**
   * Missing revisions default to 0, and a missing list becomes empty. The search typed so far is
   * kept across syncs, so the explicit render below redraws the list that lockSensitiveUi emptied.
   */
  private void showFlexibleClaimUi(JSONObject ctx) {
    claimRosterRevision = ctx.optInt("rosterRevision", 0);
    claimBindingRevision = ctx.optInt("bindingRevision", 0);
    claimableParticipants = ctx.optJSONArray("claimableParticipants");
    if (claimableParticipants == null) claimableParticipants = new JSONArray();
    identity.setText("");
    claimPanel.setVisibility(View.VISIBLE);
    renderClaimResults();
  }

  /**
   * Does nothing while the panel is hidden. The query is trimmed and lower-cased with Locale.ROOT,
   * then matched as a substring of name plus role, so "chair" matches a role "Chair". At most 20
   * buttons are shown, and when none match, a message replaces the list.
   */
  private void renderClaimResults() {
    if (claimResults == null || claimPanel == null || claimPanel.getVisibility()!=View.VISIBLE) return;
    claimResults.removeAllViews();
    String q = claimSearch == null ? "" : claimSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
    int shown = 0;
    for (int i=0;i<claimableParticipants.length() && shown<20;i++) {
      JSONObject p = claimableParticipants.optJSONObject(i);
      if (p == null) continue;
      String id = p.optString("participantId", "");
      String name = p.optString("fullName", "");
      String role = p.optString("role", "Đại biểu");
      String seat = p.optString("currentSeatId", "");
      String hay = (name + " " + role).toLowerCase(Locale.ROOT);
      if (!q.isEmpty() && !hay.contains(q)) continue;
      Button b = new Button(this); b.setAllCaps(false);
      b.setText(name + " · " + role + (seat.isEmpty() ? "" : " · đang ở ghế " + seat));
      // id and name are captured per iteration, so each button claims its own participant.
      b.setOnClickListener(v -> confirmFlexibleClaim(id,name));
      claimResults.addView(b); shown++;
    }
    if (shown == 0) claimResults.addView(text("Không có đại biểu phù hợp trong roster.", 15,false));
  }

  /**
   * The seat shown comes from the current context, or is blank if none is set. Cancel does
   * nothing.
   */
  private void confirmFlexibleClaim(String participantId, String fullName) {
    new AlertDialog.Builder(this).setTitle("Xác nhận đại biểu")
      .setMessage("Bạn là " + fullName + " và đang ngồi tại ghế " + (currentContext==null?"":currentContext.optString("seatId",""))+"?")
      .setNegativeButton("Hủy", null)
      .setPositiveButton("Xác nhận", (d,w)->claimFlexibleParticipant(participantId)).show();
  }

  /**
   * The claim carries the revisions captured at the last render. Both success and failure refresh
   * the context, which then shows the binding the server kept.
   */
  private void claimFlexibleParticipant(String participantId) {
    if (api == null || currentContext == null) return;
    claimPanel.setEnabled(false);
    setStatus("Đang xác nhận chỗ ngồi…");
    io.execute(() -> {
      try {
        api.claimParticipant(participantId, claimRosterRevision, claimBindingRevision);
        runOnUiThread(() -> { claimPanel.setEnabled(true); refreshContext(); });
      } catch (Exception ex) {
        runOnUiThread(() -> { claimPanel.setEnabled(true); setStatus("Chưa thể xác nhận chỗ ngồi: "+safeError(ex)); refreshContext(); });
      }
    });
  }

  /**
   * Check-in needs all of these: state WAITING_CHECKIN, a photo-capable attendance policy
   * (TABLET_PHOTO or EITHER), a ready camera, a token and a challenge.
   */
  private void updateCheckinEnabled() {
    boolean waiting = currentContext != null && "WAITING_CHECKIN".equals(currentContext.optString("state"));
    boolean photo = currentContext != null && ("TABLET_PHOTO".equals(currentContext.optString("attendancePolicy"))
      || "EITHER".equals(currentContext.optString("attendancePolicy")));
    checkinButton.setEnabled(waiting && photo && cameraReady && sessionToken != null
      && currentContext.optJSONObject("challenge") != null);
  }

  /**
   * The button is disabled at once so a second tap cannot start another capture. Each shot gets a
   * random file name under the app's private files directory.
   */
  private void captureAndCheckin() {
    if (!checkinButton.isEnabled() || camera == null || currentContext == null) return;
    JSONObject challenge = currentContext.optJSONObject("challenge");
    if (challenge == null) return;
    checkinButton.setEnabled(false);
    File privateDir = new File(getFilesDir(), "delegate-private");
    privateDir.mkdirs();
    File image = new File(privateDir, "checkin-" + UUID.randomUUID() + ".jpg");
    camera.capture(image, new FrontCameraController.CaptureCallback() {
      // The challenge object was captured before the shot, so the id sent matches the challenge
      // shown when capture started.
      public void onSaved(File file) { io.execute(() -> submitCapturedPhoto(file, challenge.optString("challengeId"))); }
      public void onError(Exception ex) { setStatus("Chụp ảnh lỗi: " + safeError(ex)); updateCheckinEnabled(); }
    });
  }

  /**
   * Runs on io. It analyzes quality locally and sends the image as unwrapped Base64 with its
   * SHA-256 hex and the measured values. The photo file is deleted on both success and failure;
   * after a failure the button is re-evaluated instead of the context being refreshed.
   */
  private void submitCapturedPhoto(File file, String challengeId) {
    try {
      PhotoQualityAnalyzer.Result quality = PhotoQualityAnalyzer.analyze(file.getAbsolutePath());
      byte[] bytes = Files.readAllBytes(file.toPath());
      JSONObject body = new JSONObject();
      body.put("challengeId", challengeId);
      body.put("imageBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
      body.put("imageSha256", sha256(bytes));
      body.put("faceCount", quality.faceCount);
      body.put("qualityScore", quality.qualityScore);
      body.put("width", quality.width);
      body.put("height", quality.height);
      api.submitPhotoCheckin(sessionToken, body);
      file.delete();
      runOnUiThread(() -> {
        setStatus("Điểm danh đã được server commit.");
        refreshContext();
      });
    } catch (Exception ex) {
      file.delete();
      runOnUiThread(() -> {
        setStatus("Điểm danh chưa hoàn tất: " + safeError(ex));
        updateCheckinEnabled();
      });
    }
  }

  /**
   * Each button captures the ballotRevision from this render as its expected revision. When
   * hasVoted is true, a line is added saying the choice can still be changed while the round is
   * open.
   */
  private void renderRound(JSONObject round, boolean activeSession) {
    choicesBox.removeAllViews();
    if (!activeSession || round == null) { roundInfo.setText(""); return; }
    String roundId = round.optString("roundId");
    int ballotRevision = round.optInt("ballotRevision", 0);
    boolean hasVoted = round.optBoolean("hasVoted", false);
    roundInfo.setText(round.optString("title") + "\n" + round.optString("question")
      + (hasVoted ? "\nĐã biểu quyết — có thể chọn lại khi vòng còn mở." : ""));
    JSONArray choices = round.optJSONArray("choices");
    if (choices == null) return;
    for (int i=0; i<choices.length(); i++) {
      JSONObject c = choices.optJSONObject(i);
      if (c == null) continue;
      Button button = new Button(this);
      String label = c.optString("label");
      String choiceId = c.optString("choiceId");
      button.setText(label);
      button.setOnClickListener(v -> castChoice(roundId, choiceId, label, ballotRevision));
      choicesBox.addView(button);
    }
  }

  private void renderDocuments(JSONArray docs, boolean activeSession) {
    documentsBox.removeAllViews();
    if (!activeSession || docs == null) return;
    for (int i=0;i<docs.length();i++) {
      JSONObject doc = docs.optJSONObject(i);
      if (doc == null) continue;
      Button b = new Button(this);
      b.setText(doc.optString("displayName", "Tài liệu"));
      b.setOnClickListener(v -> downloadAndOpenDocument(doc));
      documentsBox.addView(b);
    }
  }

  /**
   * The download limit is the server byteLength plus 1024, capped at 20 MiB: a byteLength of 5000
   * allows 6024, and a missing one becomes max(1, 1) + 1024 = 1025.
   */
  private void downloadAndOpenDocument(JSONObject doc) {
    if (sessionToken == null) return;
    String documentVersionId = doc.optString("documentVersionId");
    String mediaType = doc.optString("mediaType");
    String displayName = doc.optString("displayName");
    int serverLength = Math.max(1, doc.optInt("byteLength", 1));
    setStatus("Đang tải tài liệu…");
    io.execute(() -> {
      try {
        byte[] bytes = api.downloadDocument(sessionToken, documentVersionId,
          Math.min(20 * 1024 * 1024, serverLength + 1024));
        File dir = new File(getFilesDir(), "delegate-private/documents"); dir.mkdirs();
        // The file name is the first 24 hex characters of the version id's SHA-256, so downloading
        // the same version again overwrites one file.
        String safeName = "doc-" + sha256(documentVersionId.getBytes(java.nio.charset.StandardCharsets.UTF_8)).substring(0,24)+".bin";
        File out = new File(dir, safeName); Files.write(out.toPath(), bytes);
        runOnUiThread(() -> {
          Intent intent = new Intent(this, DocumentViewerActivity.class);
          intent.putExtra("path", out.getAbsolutePath());
          intent.putExtra("mediaType", mediaType);
          intent.putExtra("displayName", displayName);
          startActivity(intent); setStatus("Tài liệu đã tải vào vùng riêng của phiên.");
        });
      } catch (Exception ex) { runOnUiThread(() -> setStatus("Không tải được tài liệu: " + safeError(ex))); }
    });
  }

  /**
   * All choice buttons are disabled until the refresh redraws them. Each click gets a new random
   * requestId. A missing returned revision is assumed to be expected + 1, and both outcomes end in
   * a refresh.
   */
  private void castChoice(String roundId, String choiceId, String label, int expectedRevision) {
    if (sessionToken == null) return;
    setStatus("Đang ghi nhận lựa chọn…");
    disableChoiceButtons();
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("requestId", "android-ballot-" + UUID.randomUUID());
        body.put("choiceId", choiceId);
        body.put("expectedRevision", expectedRevision);
        JSONObject result = api.castBallot(sessionToken, roundId, body);
        int revision = result.optInt("ballotRevision", expectedRevision + 1);
        privacyStore.markHasVoted(roundId, revision);
        privacyStore.markLocalChoiceDisplay(roundId, label);
        runOnUiThread(() -> {
          setStatus("Phiếu đã được server commit.");
          refreshContext();
        });
      } catch (Exception ex) {
        runOnUiThread(() -> {
          setStatus("Phiếu chưa thay đổi: " + safeError(ex));
          refreshContext();
        });
      }
    });
  }

  /**
   * Clearing focus fires the note's focus-loss save now, before the wipe. Local data is cleared
   * only after the server confirms the reset; on failure it stays.
   */
  private void requestPrivacyReset() {
    if (sessionToken == null) return;
    notes.clearFocus();
    setStatus("Đang dọn dữ liệu riêng…");
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("requestId", "android-privacy-" + UUID.randomUUID());
        JSONObject reset = api.privacyReset(sessionToken, body);
        privacyStore.clearPrivateSessionData();
        // Re-registers the owner with the privacy epoch from the reset response, or 0 if absent,
        // so later reset events compare against it.
        if (currentContext != null && currentParticipantId != null && currentSessionId != null) {
          JSONObject session = currentContext.optJSONObject("session");
          int epoch = session == null ? 0 : session.optInt("epoch", 0);
          privacyStore.reconcileOwner(currentContext.optString("meetingId", ""),
            currentParticipantId, epoch, reset.optInt("privacyEpoch", 0));
        }
        runOnUiThread(() -> {
          notes.setText("");
          setStatus("Đã dọn dữ liệu riêng trên tablet; phiếu server được giữ nguyên.");
          refreshContext();
        });
      } catch (Exception ex) {
        runOnUiThread(() -> setStatus("Chưa xác nhận dọn dữ liệu: " + safeError(ex)));
      }
    });
  }

  private void disableChoiceButtons() {
    for (int i=0;i<choicesBox.getChildCount();i++) choicesBox.getChildAt(i).setEnabled(false);
  }

  /**
   * Drops the context and token so no action can run with stale authority. It also hides every
   * private view and empties the claim list.
   */
  private void lockSensitiveUi(String message) {
    currentContext = null; sessionToken = null;
    identity.setText(""); roundInfo.setText(""); choicesBox.removeAllViews();
    if (documentsBox != null) documentsBox.removeAllViews();
    if (claimPanel != null) claimPanel.setVisibility(View.GONE); if (claimResults != null) claimResults.removeAllViews();
    notes.setEnabled(false);
    notes.setVisibility(View.GONE);
    checkinButton.setEnabled(false);
    wipeButton.setEnabled(false);
    setStatus(message);
  }

  private void setStatus(String value) { if (status != null) status.setText(value); }

  @Override public void onBackPressed() {
    // The back key is disabled in the kiosk.
  }

  /**
   * Saves only while notes are enabled, which applyContext allows only in an active session.
   */
  @Override protected void onPause() {
    super.onPause();
    // A note is a local draft, not a server mutation; persist it when the activity pauses.
    if (notes != null && notes.isEnabled()) privacyStore.saveNoteDraft(notes.getText().toString());
  }

  /**
   * Cancels the polling loop and interrupts queued or running io work.
   */
  @Override protected void onDestroy() {
    syncHandler.removeCallbacks(periodicSync);
    io.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty grantResults array counts as not granted. A denial leaves cameraReady false, so
    // check-in stays off.
    if (requestCode == CAMERA_REQUEST && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      bindCamera();
    } else if (requestCode == CAMERA_REQUEST) {
      setStatus("Camera bị từ chối; TABLET_PHOTO không thể hoàn tất.");
    }
  }

  /**
   * Returns the digest as 64 lowercase hex characters.
   */
  private static String sha256(byte[] bytes) throws Exception {
    byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : d) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /**
   * A null or over-180-character message becomes the exception's simple class name. Otherwise any
   * "bearer <token>" text, in any case, is replaced, so "401 Bearer abc" becomes "401 Bearer
   * [REDACTED]".
   */
  private static String safeError(Exception ex) {
    String m = ex.getMessage();
    return m == null || m.length() > 180 ? ex.getClass().getSimpleName()
      : m.replaceAll("(?i)bearer\\s+[^\\s]+", "Bearer [REDACTED]");
  }
}
