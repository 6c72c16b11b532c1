package com.brinotro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the entries of a zip file.
 */
public final class ZipArchive {
    private final ZipFile zipFile;

    public ZipArchive(File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    /**
     * Opens the named entry; a missing entry throws FileNotFoundException.
     */
    public InputStream openEntry(String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null)
            throw new FileNotFoundException(name);
        return zipFile.getInputStream(entry);
    }

    /**
     * Writes the named entry to dest, replacing its content.
     */
    public void extractEntry(String name, File dest) throws IOException {
        InputStream in = openEntry(name);
        try {
            OutputStream out = new FileOutputStream(dest, false);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
