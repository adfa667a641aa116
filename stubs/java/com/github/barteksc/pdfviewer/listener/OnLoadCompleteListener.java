// Stand-in for the AndroidPdfViewer library's load listener (com.github.barteksc), which is not served.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
