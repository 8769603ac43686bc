package com.evtefen.android.react.bluetoothio;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;

public class TCMWFileInfo {

    private static final String TAG = "TCMWFileInfo";

    private static final String AssetsScheme = "bundle-assets://";

    String m_filePathRaw; // original passed in string
    String m_filePath;
    String m_fileName;
    String m_fileExtension;
    long m_fileSizeBytes;
    boolean m_isAsset;

    public TCMWFileInfo(String passedFilePath, ReactApplicationContext reactContext) {

        m_filePath = passedFilePath;
        m_filePathRaw = passedFilePath; // keep this raw string for later comparisons

        // Figure out if the passed in string is an Asset
        m_isAsset = isAsset(passedFilePath);
        // Takes everything after the last dot, so "fw/app.bin" gives "bin". The path must contain
        // a dot: lastIndexOf returns -1 otherwise, and substring(-1) throws.
        m_fileExtension = passedFilePath.substring(passedFilePath.lastIndexOf("."));
        if (m_fileExtension.startsWith(".")) {
            m_fileExtension = m_fileExtension.replaceFirst("^\\.","");
        }

        if (m_isAsset) {
            // Remove the Assets scheme from the file path, if present.
            m_filePath = m_filePathRaw.replace(AssetsScheme, "");

            // Get file name
            m_fileName = m_filePathRaw;
            String split[] = m_filePathRaw.split("/");
            if (split.length > 0) {
                m_fileName = split[split.length-1];
            }

            try {
                Log.e(TAG, String.format("openFd(%s) raw", m_filePathRaw));
                Log.e(TAG, String.format("openFd(%s)", m_filePath));
                // The asset size comes from its descriptor, closed once read. If opening fails,
                // the size stays 0.
                AssetFileDescriptor afd = reactContext.getAssets().openFd(m_filePath);
                m_fileSizeBytes = afd.getLength();
                afd.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("IOException: %s", m_filePath), e);
            }
        }
        else {
            File file = new File(m_filePathRaw);
            m_fileName = file.getName();
            // File.length returns 0 for a file that does not exist.
            m_fileSizeBytes = file.length();
        }
    }

    /**
     * The scheme is matched anywhere in the string, not only at the start.
     */
    static boolean isAsset(String path) {
        return path.contains(AssetsScheme);
    }

    boolean isAsset() {
        return m_isAsset;
    }

    String extension() {
        return m_fileExtension;
    }

    String name() {
        return m_fileName;
    }

    String path() {
        return m_filePath;
    }

    String pathRaw() {
        return m_filePathRaw;
    }

    long sizeBytes() {
        return m_fileSizeBytes;
    }

}
