package com.fenbezo.audioviewer.decryption;

import net.calmera.bookend.sdk.util.ZipUtil;

import java.io.IOException;

/** Extracts a book's zip into a folder, through the SDK's ZipUtil. */
public class Unzip {
    private final String zipFile;
    private final String location;

    public Unzip(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        ZipUtil.unzip(zipFile, location);
    }
}
