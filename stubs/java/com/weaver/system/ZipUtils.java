/* Stand-in for the host platform's zip helpers: zip test and extraction (java.util.zip). */
package com.weaver.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/** true when path is a readable zip file. */
	public static boolean checkZip(String path) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(path);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (zip != null) zip.close(); } catch (Exception e) { }
		}
	}

	/** Extracts zip into destDir; entries that would land outside destDir are refused. */
	public static void unZip(String zipPath, String destDir) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			File dest = new File(destDir).getCanonicalFile();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName()).getCanonicalFile();
				if (!target.toPath().startsWith(dest.toPath())) {
					throw new IOException("zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try { if (zip != null) zip.close(); } catch (Exception e) { }
		}
	}
}
