// Stand-in for the AndroidPdfViewer library (com.github.barteksc), which is not served: shows which PDF it was given and how many pages it has.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This stub only shows text with the file name and page, where the library renders the pages into
 * a view of its own.
 */
public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {
        private final Uri uri;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * The flag is ignored in this stub, which has no pages to swipe, unlike the library, where
         * it turns swiping between pages on or off.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        /** Reads the document, counts its page objects and shows its name and the page. */
        public void load() {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                Matcher m = PAGE.matcher(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
                int pages = 0;
                while (m.find()) {
                    pages++;
                }
                pageCount = pages;
                currentPage = Math.min(defaultPage, Math.max(pages - 1, 0));
                setText(uri.getLastPathSegment() + " " + (currentPage + 1) + "/" + pages);
                if (onLoad != null) {
                    onLoad.loadComplete(pages);
                }
            } catch (Exception e) {
                setText(String.valueOf(e));
            }
        }
    }
}
