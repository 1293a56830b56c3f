/*
 * Builds a gzipped tar holding one event config file, runs FileUtils.unGzip and then
 * FileUtils.unTar in the order the comment below gives, and checks that the file appears under the
 * root at its archive path with its bytes unchanged.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void gunzipThenUntarGiveTheEventFolderWherePackageManagerLooks() throws Exception {
        File root = temp.getRoot();
        File gz = new File(root, "event1.tar.gz");
        byte[] config = "{\"version\":3}".getBytes(StandardCharsets.UTF_8);
        // The tar stream wraps the gzip stream, so closing it at the end of the try writes both
        // the tar trailer and the gzip footer before anything reads the file.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(gz)))) {
            TarArchiveEntry entry = new TarArchiveEntry("event1/android_general/config.json");
            // The size must be set before putArchiveEntry, and the bytes written must match it, or
            // Commons Compress fails when the entry is written or closed.
            entry.setSize(config.length);
            tar.putArchiveEntry(entry);
            tar.write(config);
            tar.closeArchiveEntry();
        }

        // PackageManager: unGzip into the archive's folder, then untar the path minus ".gz".
        FileUtils.unGzip(gz, root);
        // unGzip leaves the tar beside the archive, so ".../event1.tar.gz" minus ".gz" gives
        // ".../event1.tar".
        File tarFile = new File(gz.getAbsolutePath().replace(".gz", ""));
        assertTrue(tarFile.isFile());
        FileUtils.unTar(tarFile, root);

        // The entry path event1/android_general/config.json is recreated under the root, folders
        // included.
        File extracted = new File(root, "event1/android_general/config.json");
        try (FileInputStream in = new FileInputStream(extracted)) {
            assertEquals("{\"version\":3}", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
