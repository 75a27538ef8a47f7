/*
 * Decodes an image file with ImageIO, draws it with bilinear interpolation into a buffer no wider
 * than a fixed width, and encodes the result beside the source.
 */
package com.pritavel.dev.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

	private static final int SMALL_WIDTH = 200;

	/**
	 * Writes a copy at most 200 pixels wide next to img, named as ResourceManager expects:
	 * "logo.png" gives "logo-small.png". An image ImageIO cannot read gets no copy.
	 */
	public static void compressImage(File img) throws IOException {
		BufferedImage source = ImageIO.read(img);
		if (source == null) {
			return;
		}
		String name = img.getName();
		String extension = CodeEditUtil.getFileExtension(name);
		File small = new File(img.getParentFile(), CodeEditUtil.getFileName(name) + "-small." + extension);
		int width = Math.min(SMALL_WIDTH, source.getWidth());
		// Narrower images keep their size. Height keeps the aspect ratio by integer division:
		// 800x600 gives 200x150, and 1000x2 gives 0, raised to 1 because BufferedImage rejects a
		// zero size.
		int height = Math.max(1, source.getHeight() * width / source.getWidth());
		int type = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage target = new BufferedImage(width, height, type);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		// With no ImageIO writer for the extension, write returns false and the copy is encoded as
		// PNG under the same name.
		if (!ImageIO.write(target, extension.toLowerCase(), small)) {
			ImageIO.write(target, "png", small);
		}
	}
}
