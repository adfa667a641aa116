/*
 * Shows a PDF link inside the host instead of in the web view. The URL is mapped to a file under
 * the Activity cache directory, and a cached file is displayed at once. Otherwise the file is
 * downloaded while a loading view covers the container, then displayed on the UI thread.
 * Displaying loads the file URI into the PDF view, raises the PDF layer and the close button above
 * the container's other children, and hides the host's web view. The host supplies the Activity,
 * the web view and the UI-thread runner, while the three views are fixed at construction.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.DownloadUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.FileUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

import java.io.File;

/**
 * PDF 内联查看器，处理识别到 PDF 链接后的下载 / 缓存 / 内联显示。
 */
public class SharedPdfViewer {

    private static final String TAG = "SharedPdfViewer";

    /**
     * Queried for the Activity, web view and UI-thread runner on each call, so a host without an
     * Activity makes both entry points stop early.
     */
    private final WebViewHost host;
    private final View pdfViewRoot;
    private final PDFView pdfView;
    private final ViewGroup uniWvContainer;

    public SharedPdfViewer(WebViewHost host, View pdfViewRoot, PDFView pdfView, ViewGroup uniWvContainer) {
        this.host = host;
        this.pdfViewRoot = pdfViewRoot;
        this.pdfView = pdfView;
        this.uniWvContainer = uniWvContainer;
    }

    /**
     * 处理 PDF URL：命中缓存直接显示，否则下载后显示。
     */
    public boolean handleOnInterceptUrlOfPDF(String url) {
        // Returns true once the PDF is shown or a download has started, so a later download
        // failure still counts as handled; it returns false only when there is no Activity or a
        // step before the download throws.
        try {
            NgWebviewLog.d(TAG, "open pdf with url=" + url);

            final Activity activity = host.getHostActivity();
            if (activity == null) {
                NgWebviewLog.e(TAG, "open pdf failed, Activity unavailable");
                return false;
            }

            String filePath = activity.getCacheDir() + "/" + Integer.toHexString(url.hashCode())
                    + url.substring(url.lastIndexOf("/"));
            NgWebviewLog.d(TAG, "filePath = " + filePath);
            // A hit shows the file synchronously on the calling thread and never touches the
            // loading view.
            if (FileUtil.fileIsExists(filePath)) {
                NgWebviewLog.d(TAG, "filePath exist");
                showPdf(filePath);
            } else {
                NgWebviewLog.d(TAG, "filePath no exist");
                // If the layout has no view with this id, loadView is null, the next line throws,
                // and the outer catch returns false.
                final View loadView = uniWvContainer.findViewById(ResIdReader.getId(host.getHostActivity(), "qst_loading_view"));
                // Raised and shown before the download starts, so it covers the web view until one
                // of the listeners hides it.
                loadView.bringToFront();
                loadView.setVisibility(View.VISIBLE);
                // The hex segment is a subdirectory of the cache dir that must exist before the
                // download writes the file into it.
                new File(filePath).getParentFile().mkdirs();
                DownloadUtil.download(url, filePath, new DownloadUtil.OnDownloadListener() {

                    @Override
                    public void onDownloadSuccess(String downloadPath) {
                        try {
                            NgWebviewLog.d(TAG, "onDownloadSuccess: " + downloadPath);
                            // View changes are posted through the host, since the download
                            // callbacks are not assumed to run on the UI thread.
                            host.runOnUiThreadSafe(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (uniWvContainer == null || pdfView == null || pdfViewRoot == null) {
                                            NgWebviewLog.d(TAG, "onDownloadSuccess view has recycled");
                                            return;
                                        }
                                        // The loading view is looked up again here, whereas the
                                        // failure path reuses the loadView captured earlier.
                                        uniWvContainer.findViewById(ResIdReader.getId(host.getHostActivity(), "qst_loading_view")).setVisibility(View.GONE);
                                        showPdf(filePath);
                                    } catch (Exception e) {
                                        NgWebviewLog.e(TAG, "onDownloadSuccess runOnUiThread Exception: " + e.getMessage());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            NgWebviewLog.e(TAG, "onDownloadSuccess Exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onDownloading(int progress) {
                        NgWebviewLog.d(TAG, "onDownloading: " + progress);
                    }

                    @Override
                    public void onDownloadFailed(String reason) {
                        // On failure the loading view is hidden and no PDF is shown; nothing
                        // is reported to the caller.
                        NgWebviewLog.d(TAG, "onDownloadFailed: " + reason);
                        host.runOnUiThreadSafe(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadView.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    NgWebviewLog.e(TAG, "onDownloadFailed runOnUiThread Exception: " + e.getMessage());
                                }
                            }
                        });
                    }
                });
            }
            return true;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "open pdf Exception: " + e.getMessage());
            return false;
        }
    }

    /** 加载并显示指定文件路径的 PDF，显示后隐藏 WebView */
    private void showPdf(String filePath) {
        // Requires a live Activity and all three views; if FileUtil yields no URI for the path,
        // nothing is shown and the web view stays visible.
        UniWebView uniWebView = host.getWebView();
        Activity activity = host.getHostActivity();
        if (activity == null || pdfView == null || pdfViewRoot == null || uniWvContainer == null) {
            NgWebviewLog.e(TAG, "showPdf skipped, view or Activity unavailable");
            return;
        }
        Uri fileUri = FileUtil.getFileUri(activity, filePath);
        if (fileUri == null) {
            NgWebviewLog.e(TAG, "showPdf skipped, fileUri is null");
            return;
        }
        // Opens on page 0 with swiping enabled; load completion is only logged.
        pdfView.fromUri(fileUri).enableSwipe(true).defaultPage(0).onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                NgWebviewLog.d(TAG, "PdfView loadComplete");
            }
        }).load();
        // The PDF layer is raised first and the close button after it, so the button stays drawn
        // above the PDF.
        pdfViewRoot.bringToFront();
        pdfViewRoot.setVisibility(View.VISIBLE);
        View closeBtn = uniWvContainer.findViewById(ResIdReader.getId(activity, "ngwebview_close"));
        if (closeBtn != null) {
            closeBtn.bringToFront();
        }
        // The web view is hidden rather than removed, so the host keeps its instance and state.
        if (uniWebView != null) {
            uniWebView.setVisibility(View.GONE);
        }
    }
}
