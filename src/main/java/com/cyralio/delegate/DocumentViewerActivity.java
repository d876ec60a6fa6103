/*
 * Builds its layout in code: a scrolling column with the intent's display name as a bold title,
 * followed by content chosen by the intent's media type and read from its path. Any exception
 * while opening is caught and shown as a message naming the exception class, so a bad file does
 * not crash the screen.
 */
package com.cyralio.delegate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows one downloaded document from the session's private folder: PDF pages, an image or text.
 * Back returns to the kiosk screen.
 */
public final class DocumentViewerActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the window out of screenshots and recent-app thumbnails.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    String path = getIntent().getStringExtra("path");
    String mediaType = getIntent().getStringExtra("mediaType");
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(28, 24, 28, 24);
    scroll.addView(root);
    TextView title = new TextView(this);
    title.setText(getIntent().getStringExtra("displayName"));
    title.setTextSize(22);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    root.addView(title);
    try {
      // A null media type becomes empty and ends at the unsupported message; a null path throws
      // from new File and reaches the catch.
      showDocument(root, new File(path), mediaType == null ? "" : mediaType);
    } catch (Exception ex) {
      root.addView(message("Không mở được tài liệu: " + ex.getClass().getSimpleName()));
    }
    setContentView(scroll);
  }

  private void showDocument(LinearLayout root, File file, String mediaType) throws Exception {
    if (mediaType.equals("application/pdf")) {
      int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
      try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(fd)) {
        for (int i = 0; i < renderer.getPageCount(); i++) {
          // PdfRenderer allows one open page at a time, so each page closes before the next one
          // opens.
          try (PdfRenderer.Page page = renderer.openPage(i)) {
            // Integer math keeps the page's ratio at screen width: a 612×792 page at 1080 pixels
            // gives 1080*792/612 = 1397 rows, and never fewer than 1.
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()),
              Bitmap.Config.ARGB_8888);
            // Pages may be transparent, so the bitmap starts white.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            root.addView(image(bitmap));
          }
        }
      }
    } else if (mediaType.startsWith("image/")) {
      // decodeFile returns null for data it cannot decode, which shows a message instead of an
      // empty image.
      Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
      root.addView(bitmap == null ? message("Không đọc được ảnh.") : image(bitmap));
    } else if (mediaType.startsWith("text/")) {
      // The whole file is decoded as UTF-8, whatever charset the media type names.
      root.addView(message(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    } else {
      root.addView(message("Không thể hiển thị loại tài liệu này: " + mediaType));
    }
  }

  private ImageView image(Bitmap bitmap) {
    ImageView view = new ImageView(this);
    view.setAdjustViewBounds(true);
    view.setImageBitmap(bitmap);
    return view;
  }

  private TextView message(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(16);
    return view;
  }
}
