/*
 * STAND-IN for android.graphics.pdf.PdfRenderer, whose real code fails under Robolectric: a shadow
 * that reads the page count and each page's MediaBox from the PDF and renders every page blank.
 */
package com.cyralio.delegate.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private static final Pattern OBJECT = Pattern.compile("obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern MEDIA_BOX = Pattern.compile(
        "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    @RealObject private PdfRenderer realRenderer;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF");
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            if (!object.group(1).matches("(?s).*/Type\\s*/Page(?![a-zA-Z]).*")) continue;
            Matcher box = MEDIA_BOX.matcher(object.group(1));
            // A page whose MediaBox sits on a parent Pages node gets 612 by 792 here, whereas
            // PdfRenderer uses the inherited box.
            pageSizes.add(box.find()
                ? new int[] {(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                    (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))}
                : new int[] {612, 792});
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Several pages may be open at once here. PdfRenderer throws IllegalStateException while
        // the previous page is still open.
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {}

    @Implements(className = "android.graphics.pdf.PdfRenderer$Page")
    public static class PageStandIn {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((PdfRendererStandIn) Shadow.extract(renderer)).pageSizes.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Draws nothing, so the bitmap keeps whatever it held before.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}

        @Implementation
        protected void close() {}
    }
}
