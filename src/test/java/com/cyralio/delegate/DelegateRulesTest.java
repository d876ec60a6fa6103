/*
 * Checks under Robolectric the pieces the jobs depend on: config validation and tamper detection,
 * photo scoring, owner reconciliation in LocalPrivacyStore, and the API client's error messages,
 * size cap and log contents. Photos are generated with ImageIO, so their size and texture are
 * known exactly.
 */
package com.cyralio.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cyralio.delegate.stubs.AndroidKeyStoreStandIn;
import com.cyralio.delegate.stubs.DelegateHost;
import com.cyralio.delegate.stubs.RoomServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DelegateRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void secureConfigRejectsBadInputDetectsTamperingAndDropsOldSession() throws Exception {
        AndroidKeyStoreStandIn.install();
        SecureDeviceConfig config = new SecureDeviceConfig(app);
        String credential = "a02-credential-Vn3sHq8rTc5y";
        // Each bad input fails with its own message: an http URL, a blank device id and a
        // too-short credential.
        assertEquals("HTTPS_REQUIRED", assertThrows(IllegalArgumentException.class,
            () -> config.save("http://localhost", "tablet", credential)).getMessage());
        assertEquals("DEVICE_ID_REQUIRED", assertThrows(IllegalArgumentException.class,
            () -> config.save("https://localhost", " ", credential)).getMessage());
        assertEquals("DEVICE_CREDENTIAL_REQUIRED", assertThrows(IllegalArgumentException.class,
            () -> config.save("https://localhost", "tablet", "short")).getMessage());

        // Saving the device config again, even unchanged, must drop the saved session, and the
        // URL's trailing slash is removed.
        config.save("https://localhost/", "tablet", credential);
        config.saveSession("S-1", "token-0123456789abcdefghij", 1, 0);
        config.save("https://localhost/", "tablet", credential);
        assertNull(config.loadSession());
        assertEquals("https://localhost", config.load().baseUrl);

        String ct = app.getSharedPreferences("delegate_device_config", Context.MODE_PRIVATE).getString("cred_ct", "");
        app.getSharedPreferences("delegate_device_config", Context.MODE_PRIVATE).edit()
            .putString("cred_ct", (ct.charAt(0) == 'A' ? "B" : "A") + ct.substring(1)).commit();
        assertThrows(Exception.class, config::load);
    }

    @Test
    public void photoQualityHandlesUndecodableSmallFlatAndTexturedImages() throws Exception {
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File junk = new File(app.getFilesDir(), "junk.jpg");
        Files.write(junk.toPath(), new byte[] {1, 2, 3});
        PhotoQualityAnalyzer.Result none = PhotoQualityAnalyzer.analyze(junk.getPath());
        assertEquals(0, none.width);
        assertEquals(0.0, none.qualityScore, 0.0);

        // A 300×240 image decodes with its size reported but scores 0, while the flat 640×480
        // image below scores above 0, so size alone can bring the score to 0.
        PhotoQualityAnalyzer.Result small = PhotoQualityAnalyzer.analyze(jpeg(300, 240, 0).getPath());
        assertEquals(300, small.width);
        assertEquals(240, small.height);
        assertEquals(0.0, small.qualityScore, 0.0);

        // At the same size, flat grey is compared with 4-pixel stripes, and the texture must raise
        // the score.
        double flat = PhotoQualityAnalyzer.analyze(jpeg(640, 480, 0).getPath()).qualityScore;
        double striped = PhotoQualityAnalyzer.analyze(jpeg(640, 480, 4).getPath()).qualityScore;
        assertTrue(flat + " < " + striped, flat > 0 && flat < striped);

        // A tall photo keeps its shape when scaled down, so it scores as its half-size copy does.
        assertEquals(PhotoQualityAnalyzer.analyze(jpeg(400, 768, 3).getPath()).qualityScore,
            PhotoQualityAnalyzer.analyze(jpeg(800, 1536, 6).getPath()).qualityScore, 0.01);
    }

    /**
     * stripe 0 draws flat mid grey; otherwise columns alternate every stripe pixels, so stripe 4
     * makes x 0–3 light and x 4–7 mid grey. Files are named by width and stripe, and each call
     * here writes its own file.
     */
    private File jpeg(int width, int height, int stripe) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, stripe > 0 && (x / stripe) % 2 == 0 ? 0xf0f0f0 : 0x808080);
        }
        File file = new File(app.getFilesDir(), width + "-" + stripe + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void reconcileOwnerClearsOnlyForOtherOwnerOrPrivacyEpoch() throws Exception {
        // Three steps: a newer epoch for the same owner keeps the draft, another participant wipes
        // the draft and the document, and a raised privacy epoch wipes again and is stored.
        LocalPrivacyStore store = new LocalPrivacyStore(app);
        File document = new File(app.getFilesDir(), "delegate-private/documents/doc.bin");
        store.reconcileOwner("M", "P-1", 1, 0);
        store.saveNoteDraft("draft");
        assertFalse(store.reconcileOwner("M", "P-1", 2, 0));
        assertEquals("draft", store.loadNoteDraft());

        document.getParentFile().mkdirs();
        Files.write(document.toPath(), new byte[] {1});
        assertTrue(store.reconcileOwner("M", "P-2", 1, 0));
        assertEquals("", store.loadNoteDraft());
        assertFalse(document.exists());

        store.saveNoteDraft("draft");
        assertTrue(store.reconcileOwner("M", "P-2", 1, 1));
        assertEquals("", store.loadNoteDraft());
        assertEquals(1, store.ownerPrivacyEpoch());
    }

    @Test
    public void apiClientReportsErrorCodesAndCapsDownloads() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (RoomServer server = DelegateHost.startServer()) {
            SecureDeviceConfig config = new SecureDeviceConfig(app);
            // tablet-a02 is saved with seat A-01's credential, so the server answers 401 and its
            // error code must reach the exception message.
            config.save(server.url(), "tablet-a02", "a01-credential-7Qx4mZ2kLp9w");
            DelegateApiClient wrong = new DelegateApiClient(config.load(), new DiagnosticLog(app));
            assertEquals("HTTP 401 UNAUTHORIZED", assertThrows(IOException.class, wrong::getContext).getMessage());

            config.save(server.url(), "tablet-a02", "a02-credential-Vn3sHq8rTc5y");
            DelegateApiClient api = new DelegateApiClient(config.load(), new DiagnosticLog(app));
            // With the right credential the context carries a session token; the agenda is 426
            // bytes, so a cap of 426 passes and 425 throws.
            String token = api.getContext().getJSONObject("session").getString("token");
            assertEquals(426, api.downloadDocument(token, "DOC-AGENDA-v1", 426).length);
            assertThrows(IOException.class, () -> api.downloadDocument(token, "DOC-AGENDA-v1", 425));
            // The log must hold the failed context call with "-" as ref and must contain neither
            // the token nor the credential's secret part.
            String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "diagnostic.log").toPath()));
            assertTrue(log.contains("api.context\t-\thttp_401"));
            assertFalse(log.contains(token) || log.contains("Vn3sHq8rTc5y"));
        }
    }
}
