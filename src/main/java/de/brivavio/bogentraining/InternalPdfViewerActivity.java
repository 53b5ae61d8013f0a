/*
 * Builds a screen in code with a title and close button, the page image, and a previous/next
 * footer, then renders one page of a local PDF at a time into a bitmap as wide as the display.
 * onCreate creates every view before calling open, because open and showPage write into pageView,
 * pageLabel and both buttons. The descriptor and renderer stay open while the activity lives.
 * closeDocument releases them after a failed open or in onDestroy, and showPage does nothing once
 * they are null.
 */
package de.brivavio.bogentraining;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF that openAsset or openUri copied into the document cache (extras pdf_path and
 * pdf_title), one page at a time, rendered with Android's PdfRenderer.
 */
public class InternalPdfViewerActivity extends Activity {
    /**
     * The renderer reads from this descriptor, so closeDocument closes the descriptor only after
     * the renderer.
     */
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /**
     * Zero-based page index; the label shows it plus one.
     */
    private int pageIndex;
    private ImageView pageView;
    private TextView pageLabel;
    private Button previous;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("pdf_title");
        TextView titleView = new TextView(this);
        titleView.setText(title == null || title.trim().isEmpty() ? getString(R.string.native_pdf_default_title) : title);
        LinearLayout header = new LinearLayout(this);
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(button(R.string.native_pdf_close, view -> finish()));

        pageView = new ImageView(this);
        pageView.setAdjustViewBounds(true);
        // The buttons pass the neighbouring index, and showPage ignores any index outside the
        // document.
        previous = button(R.string.native_pdf_previous, view -> showPage(pageIndex - 1));
        next = button(R.string.native_pdf_next, view -> showPage(pageIndex + 1));
        pageLabel = new TextView(this);
        LinearLayout footer = new LinearLayout(this);
        footer.addView(previous);
        footer.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        footer.addView(next);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        // Zero height with weight 1 gives the page image all the space left between the header and
        // the footer.
        root.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(footer);
        setContentView(root);
        open(getIntent().getStringExtra("pdf_path"));
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void open(String path) {
        File file = path == null ? null : new File(path);
        // A null path, a missing file or a directory shows the not-found message and leaves
        // renderer null.
        if (file == null || !file.isFile()) {
            showError(R.string.native_pdf_error_not_found);
            return;
        }
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // An empty document counts as a failed open, so showPage(0) never runs on zero pages.
            if (renderer.getPageCount() <= 0) throw new IOException("PDF has no pages");
            showPage(0);
        } catch (IOException | RuntimeException error) {
            // Releases whatever opened before the failure, such as a descriptor whose PdfRenderer
            // constructor threw.
            closeDocument();
            showError(R.string.native_pdf_error_open_failed);
        }
    }

    private void showPage(int index) {
        if (renderer == null || index < 0 || index >= renderer.getPageCount()) return;
        // try-with-resources closes the page, because PdfRenderer allows only one open page at a
        // time.
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            // Keeps the page's aspect ratio. For example, a 1080 px display and a 612×792 page
            // give 1080·792/612 ≈ 1397.6, which rounds to 1398.
            int height = Math.max(1, Math.round(width * page.getHeight() / (float) Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Areas the page does not paint show white instead of transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bitmap);
        }
        // The index is stored only after the page has rendered without throwing.
        pageIndex = index;
        pageLabel.setText(getString(R.string.native_pdf_page, index + 1, renderer.getPageCount()));
        previous.setEnabled(index > 0);
        // With 3 pages at index 2, 3 < 3 is false, so next is disabled.
        next.setEnabled(index + 1 < renderer.getPageCount());
    }

    /** The message takes the page's place; there is nothing to page through. */
    private void showError(int message) {
        pageView.setVisibility(View.GONE);
        pageLabel.setText(message);
        previous.setEnabled(false);
        next.setEnabled(false);
    }

    private void closeDocument() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to show from a document that cannot be closed.
        }
        // Nulling both fields makes a later closeDocument or showPage a no-op instead of closing
        // twice.
        renderer = null;
        descriptor = null;
    }

    @Override
    protected void onDestroy() {
        closeDocument();
        super.onDestroy();
    }
}
