package com.pritavel.dev.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import weaver.file.ImageFileManager;

/**
 * File helpers. Text is read and written as UTF-8.
 */
public class FileUtils {

	/**
	 * Copies a file or a directory tree. When dest is an existing directory, src is put inside it
	 * (dest/src.getName()); otherwise src is copied to dest, replacing a file of that name.
	 */
	public static void copy(File src, File dest) throws IOException {
		if (!src.exists()) {
			throw new FileNotFoundException(src.getPath());
		}
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		copyTo(src, dest);
	}

	/** Copies a file, or a directory with everything below it, to dest itself; parents are created. */
	public static void copyTo(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copyTo(child, new File(dest, child.getName()));
				}
			}
		} else {
			touchDirs(dest.getParentFile());
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Deletes a file or a directory tree; a missing file is no error. */
	public static void forceDelete(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				forceDelete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Unable to delete " + file.getPath());
		}
	}

	/** The file's text, or null when it cannot be read. */
	public static String readFileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeStringToFile(File file, String content, boolean append) throws IOException {
		touchDirs(file.getParentFile());
		byte[] data = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
		if (append) {
			Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			Files.write(file.toPath(), data);
		}
	}

	/** Creates an empty file, and its parent directories, when it does not exist. */
	public static void touch(File file) throws IOException {
		touchDirs(file.getParentFile());
		file.createNewFile();
	}

	/** Writes the host attachment attachId to file, replacing it. */
	public static void touch(int attachId, File file) throws IOException {
		touch(attachId, file, true);
	}

	/** Writes the host attachment attachId to file; an existing file is kept unless overwrite. */
	public static void touch(int attachId, File file, boolean overwrite) throws IOException {
		if (file.exists() && !overwrite) {
			return;
		}
		InputStream in = ImageFileManager.getInputStreamById(attachId);
		if (in == null) {
			throw new FileNotFoundException("attachment " + attachId);
		}
		try {
			touchDirs(file.getParentFile());
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}

	public static void touchDirs(File dir) {
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
	}
}
