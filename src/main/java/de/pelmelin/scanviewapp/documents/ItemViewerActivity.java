/*
 * Shows a document inside the app, choosing one of three viewers from the MIME_TYPE intent extra:
 * a zoomable image, a paged PDF view, or a scrollable text view. The chosen layout is inflated
 * into the item_container frame. Images and PDFs are read from the intent's data URI, while text
 * is read from the file path in the PATH extra. For PDFs, the library's page-change and load
 * callbacks, together with the prev/next click handlers, share currentPage and pageCount to drive
 * the page label and the jumps.
 */
package de.pelmelin.scanviewapp.documents;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import de.pelmelin.scanviewapp.R;
import de.pelmelin.scanviewapp.ScanviewBaseActivity;
import de.pelmelin.scanviewapp.Utilities;
import de.pelmelin.scanviewapp.helpers.views.TouchImageView;
import de.pelmelin.scanviewlib.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A ItemViewer to handle non scanview specific content types in the app.
 */
public class ItemViewerActivity extends ScanviewBaseActivity implements OnPageChangeListener, OnLoadCompleteListener {
    /**
     * Intent extra keys: MIME_TYPE selects the viewer branch in onCreate, and PATH is used only by
     * the text branch.
     */
    public static final String MIME_TYPE = "mimeType";
    public static final String PATH = "PATH";

    /**
     * Kept in lower case because canViewInternal lower-cases its input before the lookup; it lists
     * the same types that isImage, isPdf and isTxt accept.
     */
    private static final List<String> mimeTypes = Arrays.asList("application/pdf", "image/jpeg", "image/jpg", "image/png", "text/plain");

    private PDFView pdfView;
    private TextView pdfPager;
    /**
     * Zero-based page index, written by onPageChanged and by the prev/next handlers, so the
     * buttons step from the page the user last swiped to.
     */
    private int currentPage;
    /**
     * First set right after load() and later overwritten by loadComplete with the loaded page
     * count; onNextClick uses it as the upper bound.
     */
    private int pageCount;

    /**
     * @param mimeType The mime type to check on.
     * @return True if the document can be viewed by this view, false otherwise.
     */
    public static boolean canViewInternal(String mimeType) {
        // A null or empty type gives false; lower-casing makes "IMAGE/PNG" match.
        return Utilities.stringIsNotNullOrEmpty(mimeType) && mimeTypes.contains(mimeType.toLowerCase());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_viewer);
        initializeNavigationDrawer();

        final Intent intent = getIntent();
        final String mimeType = intent.getStringExtra(MIME_TYPE);
        final FrameLayout container = findViewById(R.id.item_container);
        final Uri contentUri = intent.getData();

        // Without the container nothing can be shown, so the activity stays on the bare layout.
        if (container == null) return;

        if (isImage(mimeType)) {
            TouchImageView view = (TouchImageView) LayoutInflater.from(this).inflate(R.layout.layout_image_viewer, container, false);

            try {
                // If decoding throws, the error is only printed and the image view is still added,
                // just without a picture.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
                view.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
            container.addView(view);
        } else if (isPdf(mimeType)) {
            FrameLayout layout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.layout_pdf_viewer, container, false);
            pdfView = layout.findViewById(R.id.pdfView);
            pdfView.fromUri(contentUri)
                    .enableAnnotationRendering(true)
                    .enableDoubletap(true)
                    .enableSwipe(true)
                    .onPageChange(this)
                    .onLoad(this)
                    .load();
            pdfPager = layout.findViewById(R.id.pdf_pager);
            pageCount = pdfView.getPageCount();
            container.addView(layout);
        } else if (isTxt(mimeType)) {
            ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.layout_txt_item, container, false);
            TextView txt = view.findViewById(R.id.txt_value);
            // The text is read from this path, not from the data URI used by the other branches.
            File file = new File(intent.getStringExtra(PATH));

            FileInputStream stream = null;
            BufferedReader reader = null;
            try {
                stream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                // readLine strips line terminators, so "\n" is appended back; trim then removes
                // the final one, e.g. lines "a","b" give "a\nb".
                txt.setText(sb.toString().trim());
                // The view is added only when the whole file was read; on an IOException the
                // container stays empty.
                container.addView(view);
            } catch (IOException e) {
                Logger.e(getClass().getSimpleName(), "Exception by loading file", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private boolean isImage(String mimeType) {
        return "image/jpeg".equalsIgnoreCase(mimeType) ||
                "image/jpg".equalsIgnoreCase(mimeType) ||
                "image/png".equalsIgnoreCase(mimeType);
    }

    private boolean isPdf(String mimeType) {
        return "application/pdf".equalsIgnoreCase(mimeType);
    }

    private boolean isTxt(String mimeType) {
        return "text/plain".equalsIgnoreCase(mimeType);
    }

    @Override
    public void onPageChanged(int currentPage, int pageCount) {
        this.currentPage = currentPage;
        // The library index is zero-based, so the label adds one, e.g. page 0 of 5 shows "1/5".
        pdfPager.setText(String.format(Locale.getDefault(), "%d/%d", currentPage + 1, pageCount));
    }

    @SuppressWarnings("unused")
    public void onPrevClick(View v) {
        // Stops at the first page; at index 0 nothing happens.
        if (currentPage > 0) {
            currentPage--;
            pdfView.jumpTo(currentPage);
        }
    }

    @SuppressWarnings("unused")
    public void onNextClick(View v) {
        // Stops at the last page, e.g. with pageCount 3 and currentPage 2, 3 < 3 fails and no jump
        // is made.
        if (currentPage + 1 < pageCount) {
            currentPage++;
            pdfView.jumpTo(currentPage);
        }
    }

    @Override
    public void loadComplete(int nbPages) {
        pageCount = nbPages;
    }
}
