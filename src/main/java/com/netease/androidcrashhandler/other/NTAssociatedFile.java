/*
 * An immutable value built by NTCrashHunterKit.initWithFile and read by postFile. postFile decides
 * between content and filePath, and a non-empty filePath takes precedence.
 */
package com.netease.androidcrashhandler.other;

/**
 * A file posted with a report: its name in the report and either its text or the path of a file
 * on disk whose bytes are sent instead.
 */
public class NTAssociatedFile {
    private final String fileName;
    private final String content;
    private final String filePath;

    public NTAssociatedFile(String fileName, String content, String filePath) {
        this.fileName = fileName;
        this.content = content;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public String getFilePath() {
        return filePath;
    }
}
