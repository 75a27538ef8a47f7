package com.module.portal.element.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import com.pritavel.dev.util.FileUtils;

/**
 * File and zip helpers of the portal packages. I/O faults are thrown unchecked.
 */
public class ZipUtils {

	/** Extracts the zip stream into destDir as it is; the stream is closed. */
	public static void decompress(InputStream in, File destDir) {
		try {
			String root = destDir.getCanonicalPath() + File.separator;
			ZipInputStream zip = new ZipInputStream(in);
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File file = new File(destDir, entry.getName());
					if (!file.getCanonicalPath().startsWith(root)) {
						throw new IOException("Entry outside the target folder: " + entry.getName());
					}
					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Extracts zipFile so that its content lies in destDir/<zip name>/. */
	public static void decompress(File zipFile, File destDir) {
		String name = zipFile.getName();
		name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		try {
			File target = within(zipFile, name) ? destDir : new File(destDir, name);
			decompress(new FileInputStream(zipFile), target);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether every entry of zipFile lies in folder top. */
	private static boolean within(File zipFile, String top) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				if (!entries.nextElement().getName().startsWith(top + "/")) {
					return false;
				}
			}
			return true;
		} finally {
			zip.close();
		}
	}

	/** Copies a file, or a folder with everything below it, to dest; parents are created. */
	public static void copyFile(File src, File dest) {
		try {
			FileUtils.copyTo(src, dest);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies the folder dir to dest, merging into what dest holds. */
	public static void copyFileAll(File dir, File dest) {
		copyFile(dir, dest);
	}

	/** Deletes a file or a folder with everything below it. */
	public static void delete(File file) {
		empty(file);
		file.delete();
	}

	/** Deletes everything in the folder dir and keeps dir. */
	public static void empty(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
	}
}
