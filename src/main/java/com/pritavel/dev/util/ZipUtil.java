package com.pritavel.dev.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives as the exports build them: one top folder named like the archive.
 */
public class ZipUtil {

	/**
	 * Writes zipFile holding each of files under baseDir; a directory is stored under its own
	 * name with everything below it.
	 */
	public static void zipFiles(File zipFile, String baseDir, File... files) throws IOException {
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (File file : files) {
				zip(out, file, baseDir);
			}
		} finally {
			out.close();
		}
	}

	private static void zip(ZipOutputStream out, File file, String baseDir) throws IOException {
		String name = baseDir + file.getName();
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					zip(out, child, name + "/");
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}

	/**
	 * Extracts zipPath into targetDir and returns the path of the archive's top folder. An archive
	 * without a single top folder is extracted into targetDir/<zip base name>, which is returned.
	 * The zip itself is kept.
	 */
	public static String unzip(String zipPath, String targetDir) throws IOException {
		File zip = new File(zipPath);
		ZipFile zipFile = new ZipFile(zip);
		try {
			String top = topFolder(zipFile);
			File target = new File(targetDir);
			if (top == null) {
				top = baseName(zip.getName());
				target = new File(target, top);
			}
			extract(zipFile, target);
			return new File(targetDir, top).getPath();
		} finally {
			zipFile.close();
		}
	}

	/** As unzip; a blank targetDir means the zip's own folder. */
	public static String unzipNoZipfile(String zipPath, String targetDir) throws IOException {
		if (targetDir == null || targetDir.trim().isEmpty()) {
			targetDir = new File(zipPath).getAbsoluteFile().getParent();
		}
		return unzip(zipPath, targetDir);
	}

	/** As unzip, for callers that read targetDir + the zip's base name. */
	public static void unzipFile(File zip, String targetDir) throws IOException {
		unzip(zip.getPath(), targetDir);
	}

	/** The one folder every entry lies in, or null. */
	private static String topFolder(ZipFile zipFile) {
		String top = null;
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName().replace('\\', '/');
			int slash = name.indexOf('/');
			if (slash <= 0) {
				return null;
			}
			String first = name.substring(0, slash);
			if (top == null) {
				top = first;
			} else if (!top.equals(first)) {
				return null;
			}
		}
		return top;
	}

	private static void extract(ZipFile zipFile, File target) throws IOException {
		String root = target.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File file = new File(target, entry.getName().replace('\\', '/'));
			if (!file.getCanonicalPath().startsWith(root)) {
				throw new IOException("Entry outside the target folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			InputStream in = zipFile.getInputStream(entry);
			try {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		}
	}

	private static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}
}
