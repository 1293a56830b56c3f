package com.meldavo.utils;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: JSON files, recursive delete and copy, listing, and the gzip/tar extraction of
 * the content packages.
 */
public class FileUtils {

    /**
     * Reads a whole UTF-8 JSON file.
     */
    public static JSONObject getJSONObjectFromJSONFile(File file) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Missing files are ignored.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return true;
        }
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Copies the contents of source into destination (created when missing), merging with what
     * destination already holds: files of the same name are overwritten, others are kept.
     * A plain file source is copied to the destination path. Returns false on any failure.
     */
    public static boolean copyFolder(File source, File destination) {
        try {
            if (source == null || !source.exists()) {
                return false;
            }
            if (source.isDirectory()) {
                if (!destination.isDirectory() && !destination.mkdirs()) {
                    return false;
                }
                File[] children = source.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (!copyFolder(child, new File(destination, child.getName()))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                IOUtils.copy(in, out);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Names (not paths) of the entries of a folder; empty when it does not exist.
     */
    public static List<String> getListOfFilesInDirectory(String directoryPath) {
        List<String> names = new ArrayList<>();
        String[] list = new File(directoryPath).list();
        if (list != null) {
            for (String name : list) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Decompresses a gzip file into outputDirectory, under the file's name without ".gz"
     * ("x.tar.gz" gives "x.tar"). The .gz is kept.
     */
    public static void unGzip(File gzipFile, File outputDirectory) throws IOException, ArchiveException {
        String name = gzipFile.getName();
        if (name.endsWith(".gz")) {
            name = name.substring(0, name.length() - 3);
        }
        File outputFile = new File(outputDirectory, name);
        try (InputStream in = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(gzipFile)));
             OutputStream out = new FileOutputStream(outputFile)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Extracts a tar archive into outputDirectory, folders included. Entries that would land
     * outside outputDirectory are refused. The .tar is kept.
     */
    public static void unTar(File tarFile, File outputDirectory) throws IOException, ArchiveException {
        String root = outputDirectory.getCanonicalPath() + File.separator;
        try (InputStream is = new BufferedInputStream(new FileInputStream(tarFile));
             TarArchiveInputStream tar = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, is)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                File outputFile = new File(outputDirectory, entry.getName());
                if (!(outputFile.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("Tar entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!outputFile.isDirectory() && !outputFile.mkdirs()) {
                        throw new IOException("Cannot create " + outputFile);
                    }
                } else {
                    File parent = outputFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(outputFile)) {
                        IOUtils.copy(tar, out);
                    }
                }
            }
        }
    }
}
