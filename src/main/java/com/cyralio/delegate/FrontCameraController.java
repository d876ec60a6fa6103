/*
 * bind looks up the process camera provider asynchronously and, on the main thread, binds a
 * preview to the given view and a capture use case to the lifecycle owner. capture then writes one
 * still to a file through that use case. Order matters: capture before a bind has succeeded
 * reports CAMERA_NOT_BOUND without touching the camera. Both callbacks and the assignment of
 * imageCapture run on the main executor.
 */
package com.cyralio.delegate;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.Executor;

/** The front camera through CameraX: a preview on the PreviewView and still capture to a JPEG file. */
public final class FrontCameraController {
    public interface Callback {
        void onReady();
        void onError(Exception ex);
    }

    public interface CaptureCallback {
        void onSaved(File file);
        void onError(Exception ex);
    }

    private final Context context;
    private final LifecycleOwner owner;
    private final PreviewView previewView;
    private final Executor mainExecutor;
    /**
     * Null until a bind succeeds; it is assigned only after bindToLifecycle returns.
     */
    private ImageCapture imageCapture;

    public FrontCameraController(Context context, LifecycleOwner owner, PreviewView previewView) {
        this.context = context;
        this.owner = owner;
        this.previewView = previewView;
        mainExecutor = ContextCompat.getMainExecutor(context);
    }

    /** Binds the preview and capture use cases to the owner's lifecycle; the callback runs on the main thread. */
    public void bind(Callback callback) {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        future.addListener(() -> {
            try {
                // The listener runs after the future completes, so get does not block; a failed
                // lookup throws here and goes to onError.
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageCapture capture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                // unbindAll removes use cases bound earlier, so a second bind replaces the binding
                // instead of adding to it.
                provider.unbindAll();
                // A missing front camera throws here and leaves imageCapture unchanged.
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture);
                imageCapture = capture;
                callback.onReady();
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }, mainExecutor);
    }

    /** Saves one JPEG to file; the callback runs on the main thread. */
    public void capture(File file, CaptureCallback callback) {
        if (imageCapture == null) {
            callback.onError(new IllegalStateException("CAMERA_NOT_BOUND"));
            return;
        }
        // The result arrives on the main executor, and onSaved hands back the same File the caller
        // passed.
        imageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), mainExecutor,
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                    callback.onSaved(file);
                }

                @Override
                public void onError(@NonNull ImageCaptureException ex) {
                    callback.onError(ex);
                }
            });
    }
}
