/*
 * Decodes an image file, shrinks it, counts faces with the platform FaceDetector and scores the
 * photo from a sampled grid of luminance values. analyze drives the whole flow and returns a
 * Result. A file that cannot be decoded yields all zeros, and an image under 320x240 keeps its
 * size but gets no faces and a zero score. Every intermediate bitmap is recycled before analyze
 * returns.
 */
package com.cyralio.delegate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;

/** On-device face detection and photo quality heuristics. */
public final class PhotoQualityAnalyzer {

    private PhotoQualityAnalyzer() {}

    public static Result analyze(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // Zero width and height set this case apart from an image that decoded but was too
            // small.
            return new Result(0, 0, 0, 0);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < 320 || height < 240) {
            bitmap.recycle();
            return new Result(0, 0, width, height);
        }

        int maxFaceDetectionWidth = 1024;
        // Both sides are scaled by one factor so that width stays within 1024 and height within
        // 768, and the width is made even: 4000x3000 becomes 1024x768 and 3000x4000 576x768.
        double scale = Math.min(1.0, Math.min((double) maxFaceDetectionWidth / width, 768.0 / height));
        int fittedWidth = (int) (width * scale);
        int scaledWidth = fittedWidth - (fittedWidth % 2);
        int scaledHeight = (int) (height * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // FaceDetector works on RGB_565 bitmaps only, so detection runs on this copy.
        Bitmap rgb = scaled.copy(Bitmap.Config.RGB_565, false);

        FaceDetector.Face[] faces = new FaceDetector.Face[4];
        // FaceDetector needs an even width, so the width is rounded down again here. The faces
        // array caps detection at four faces.
        FaceDetector detector = new FaceDetector(rgb.getWidth() - (rgb.getWidth() % 2), rgb.getHeight(), faces.length);
        int faceCount = detector.findFaces(rgb, faces);
        // The score reads the scaled ARGB bitmap, not the 565 copy, so colour depth is not reduced
        // first.
        double quality = qualityScore(scaled);

        // createScaledBitmap can return its source when the size is unchanged, so the identity
        // checks make sure each distinct bitmap is recycled once.
        if (rgb != scaled) {
            rgb.recycle();
        }
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return new Result(faceCount, quality, width, height);
    }

    private static double qualityScore(Bitmap bitmap) {
        // The steps sample roughly a 160x120 grid. For 1024x768, both steps are 6, giving 171
        // columns by 128 rows, which is 21888 samples.
        int stepX = Math.max(1, bitmap.getWidth() / 160);
        int stepY = Math.max(1, bitmap.getHeight() / 120);
        double sum = 0;
        double sumSquares = 0;
        double edge = 0;
        int count = 0;

        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            // Resetting per row means edge sums only horizontal neighbour differences within a
            // row.
            int previous = -1;
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int color = bitmap.getPixel(x, y);
                // BT.709 luma weights, truncated to an int from 0 to 255.
                int luma = (int)(0.2126 * ((color >> 16) & 255)
                    + 0.7152 * ((color >> 8) & 255)
                    + 0.0722 * (color & 255));
                sum += luma;
                sumSquares += luma * luma;
                if (previous >= 0) {
                    edge += Math.abs(luma - previous);
                }
                previous = luma;
                count++;
            }
        }
        if (count < 2) return 0.0;
        double mean = sum / count;
        // Clamped because floating-point rounding can make the difference slightly negative.
        double variance = Math.max(0.0, sumSquares / count - mean * mean);
        // Exposure is 1 at mean 128 and falls linearly to 0 at black. For example, mean 64 gives
        // 0.5.
        double exposure = 1.0 - Math.min(1.0, Math.abs(mean - 128.0) / 128.0);
        double contrast = Math.min(1.0, Math.sqrt(variance) / 64.0);
        double sharpness = Math.min(1.0, (edge / count) / 24.0);
        // For mean 64, standard deviation 32 and an average edge of 12, each part is 0.5 and the
        // score is 0.35*0.5+0.25*0.5+0.40*0.5 = 0.5.
        return Math.max(0.0, Math.min(1.0, 0.35 * exposure + 0.25 * contrast + 0.40 * sharpness));
    }

    /**
     * Immutable result, where width and height are the decoded image's original size, not the
     * scaled size.
     */
    public static final class Result {
        public final int faceCount;
        public final double qualityScore;
        public final int width;
        public final int height;

        Result(int faceCount, double qualityScore, int width, int height) {
            this.faceCount = faceCount;
            this.qualityScore = qualityScore;
            this.width = width;
            this.height = height;
        }
    }
}
