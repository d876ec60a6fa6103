/*
 * STAND-IN for the tablet's front camera under Robolectric: a camera with the stream sizes CameraX
 * asks for, and shadows that make its capture session deliver frames, so a still capture saves the
 * host's photo as a real JPEG while FrontCameraController runs as it would on a device.
 */
package com.cyralio.delegate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class CameraStandIn {
    private static final AtomicLong CLOCK = new AtomicLong(1_000_000_000L);
    private static final AtomicLong FRAMES = new AtomicLong();
    /** Frames written to each ImageReader and not yet acquired: {sensor timestamp, JPEG bytes}. */
    private static final Map<ImageReader, Queue<Object[]>> PENDING = new ConcurrentHashMap<>();
    static volatile byte[] photo;

    private CameraStandIn() {}

    /** Adds front camera "1"; each still capture returns the JPEG at jpeg. */
    public static void addFrontCamera(Context context, Path jpeg) throws Exception {
        photo = Files.readAllBytes(jpeg);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
            for (int format : new int[] {0x21, 0x22, 0x23}) streams.addOutputSize(format, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", characteristics);
    }

    /** A preview surface that exists: the holder hands out a real Surface and reports it once sized. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewStandIn extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Surface surface;
        private final Rect frame = new Rect();

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public void setFixedSize(int width, int height) {
            // Each call fires surfaceCreated again before surfaceChanged. A real SurfaceHolder
            // reports creation once per surface and gives later calls only a size change.
            new Handler(Looper.getMainLooper()).post(() -> {
                frame.set(0, 0, width, height);
                for (Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceCreated(this);
                    callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
                }
            });
        }
    }

    /** Each repeating request reports one frame; each still request also fills its ImageReaders. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class CaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
            // One frame is delivered and none follow. A real repeating request keeps producing
            // frames until it is stopped or replaced.
            deliver(request, executor, callback);
            return (int) FRAMES.get();
        }

        @Implementation
        @Override
        protected int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
            deliver(request, executor, callback);
            return (int) FRAMES.get();
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
            for (CaptureRequest request : requests) deliver(request, executor, callback);
            return (int) FRAMES.get();
        }

        private void deliver(CaptureRequest request, Executor executor, CaptureCallback callback) {
            long timestamp = CLOCK.addAndGet(33_000_000L);
            long frameNumber = FRAMES.incrementAndGet();
            executor.execute(() -> {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
                for (Surface target : request.getTargets()) {
                    // Only ImageReader targets get a frame, and it holds the same JPEG bytes
                    // whatever the reader's format. A real camera fills every target in the format
                    // that target asked for.
                    if (!target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) continue;
                    ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
                    PENDING.computeIfAbsent(reader, r -> new ConcurrentLinkedQueue<>()).add(new Object[] {timestamp, photo});
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
                // The result carries only the sensor timestamp, and onCaptureProgressed is never
                // called, unlike the results from a real camera.
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build();
                ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
                callback.onCaptureCompleted(session, request, result);
            });
        }
    }

    /** An acquired image takes its frame's timestamp, and its one plane holds the frame's JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImageStandIn extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;
        private byte[] jpeg = new byte[0];

        @Override
        public void setTimeStamp(long count) {
            Queue<Object[]> frames = PENDING.get(ReflectionHelpers.<ImageReader>getField(image, "this$0"));
            Object[] frame = frames == null ? null : frames.poll();
            if (frame == null) {
                super.setTimeStamp(count);
                return;
            }
            jpeg = (byte[]) frame[1];
            super.setTimeStamp((Long) frame[0]);
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // Every image has a single plane holding the JPEG, whatever the reader's format, while
            // a real YUV image has three planes.
            Object planes = Array.newInstance(planeType, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeType,
                ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg))));
            return planes;
        }
    }
}
