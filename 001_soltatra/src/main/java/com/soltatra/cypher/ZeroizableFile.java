/*
 * File subclass whose zeroize overwrites a regular file's contents with zero bytes in place,
 * keeping its name and length; directories and missing paths are left untouched.
 */
package com.soltatra.cypher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.GeneralSecurityException;

/**
 * A file system file whose contents can be overwritten with zeros.
 */
@SuppressWarnings("unused")
public class ZeroizableFile extends File implements Zeroizable {
    /**
     * Mode rwd writes each content change synchronously to the storage device, so the zeros do not
     * linger only in buffers.
     */
    private static final String SYNCHRONOUS_WRITES = "rwd";
    private static final int KILOBYTE = 1024;

    public ZeroizableFile(String pathname) {
        super(pathname);
    }

    public ZeroizableFile(String parent, String child) {
        super(parent, child);
    }

    public ZeroizableFile(File parent, String child) {
        super(parent, child);
    }

    public ZeroizableFile(URI uri) {
        super(uri);
    }

    public ZeroizableFile(File file) {
        super(file.toURI());
    }

    @Override
    public void zeroize() throws GeneralSecurityException, IOException {
        if (isFile()) {
            RandomAccessFile zeroizedFile = new RandomAccessFile(this, SYNCHRONOUS_WRITES);
            try {
                overwriteWithZeros(zeroizedFile);
            } finally {
                zeroizedFile.close();
            }
        }
    }

    private static void overwriteWithZeros(RandomAccessFile zeroizedFile) throws IOException {
        byte[] zeros = new byte[KILOBYTE];
        // Whole 1024-byte blocks first, then the remainder: a 2500-byte file gets two full writes
        // and one 452-byte write, and its length stays 2500.
        for (long i = 0; i < (zeroizedFile.length() / KILOBYTE); i++) {
            zeroizedFile.write(zeros);
        }
        zeroizedFile.write(zeros, 0, (int) (zeroizedFile.length() % KILOBYTE));
    }
}
