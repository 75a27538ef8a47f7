/*
 * A fixed list of allowed file extensions, each lower-case with a leading dot. It is wrapped
 * unmodifiable, so add or remove throws UnsupportedOperationException.
 */
package com.pritavel.dev.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ResourceConst {

	/** file extensions an app may hold (for FileType.validateFileExt) */
	public static final List<String> LEGAL_FILES = Collections.unmodifiableList(Arrays.asList(
			".js", ".css", ".json", ".html", ".txt", ".md",
			".jpg", ".jpeg", ".gif", ".ico", ".bmp", ".png", ".svg",
			".woff", ".woff2", ".ttf", ".eot"));
}
