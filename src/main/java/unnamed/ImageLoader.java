/*
 * Loads PNG images from the application jar, either by path or as numbered resources under /RES
 * that are rescaled by the screen's x and y ratios. Failures return null instead of throwing.
 * After a load or a rescale, garbage collection runs when free memory is below 150000 bytes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 *
 * <p>资源读取类.</p>
 */
public final class ImageLoader {

	/**
	 * 读取游戏资源.
	 * @param index 资源索引
	 */
	public static Image loadResource(int index) {
		// Valid indexes are 0 to 299; any other index returns null without a load.
		if (index < 0 || index > (300 - 1)) {
			return null;
		}
		try {
			Image original = Image.createImage("/RES/" + index
					+ ".png");
			return scaleImage(original, original.getWidth() * GameResources.xScaleNumerator
					/ GameResources.xScaleDenominator, original.getHeight()
					* GameResources.yScaleNumerator / GameResources.yScaleDenominator);
		} catch (Exception ex) {
			ex.toString();
			return null;
		}
	}

	/**
	 * 读取图片到内存; 注意:读取图片到内存后一定要用null清除他;
	 * @param filename 图片路径
	 */
	public static Image loadImage(String filename) {
		try {
			Image image = Image.createImage(filename);
			image.getWidth();
			image.getHeight();
			if ((Runtime.getRuntime().freeMemory()) < 150000L) {
				GameResources.collectGarbage();
			}

			return image;
		} catch(Exception ex) {
			ex.toString();
			return null;
		}
	}

	/**
	 * Nearest-neighbour resize: two accumulator loops map each destination row and column to a
	 * source index, and the rows are then filled from those maps.
	 */
	private static Image scaleImage(Image image, int scaledW, int scaledH) {
		Image img = null;
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		if (srcWidth == scaledW && srcHeight == scaledH) {
			return image;
		}

		int [] srcPixels = new int[srcHeight * srcWidth];
		image.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int dstRow = 0;
		int[] srcRowOf = new int[scaledH];
		int [] srcColOf = new int [scaledW];
		int maxHeight;
		int maxWidth;
		if(scaledH > srcHeight) {
			maxHeight = scaledH;
		} else {
			maxHeight = srcHeight;
		}

		// 目标行 -> 源行
		for (int i = 0, srcRow = 0, srcAcc = 0, dstAcc = 0; i <= maxHeight; ++i) {
			srcRowOf[dstRow] = srcRow;

			srcAcc += srcHeight;
			dstAcc += scaledH;
			if(srcAcc > maxHeight) {
				srcAcc -= maxHeight;
				srcRow +=1;
			}

			if(dstAcc > maxHeight) {
				dstAcc -= maxHeight;
				dstRow +=1;
			}

		}

		if (scaledW > srcWidth) {
			maxWidth = scaledW;
		} else {
			maxWidth = srcWidth;
		}

		// 目标列 -> 源列
		for (int i = 0, srcCol = 0, dstCol = 0, srcAcc = 0, dstAcc = 0; i <= maxWidth; ++ i) {
			srcColOf[dstCol] = (short)srcCol;

			srcAcc += srcWidth;
			dstAcc += scaledW;
			if ( srcAcc > maxWidth) {
				srcAcc -= maxWidth;
				srcCol += 1;
			}
			if ( dstAcc > maxWidth) {
				dstAcc -= maxWidth;
				dstCol += 1;
			}
		}

		int[] scaledData = new int[scaledW * scaledH];
		int srcPos = 0;
		int destPos = 0;
		int destX = 0;
		int lastSrcRow = -1;

		for (int y = 0; y < scaledH; ++y) {
			// A destination row mapped to the same source row as the row above is copied from that
			// row rather than resampled.
			if (lastSrcRow == srcRowOf[y]) {
				System.arraycopy(scaledData, destPos - scaledW, scaledData, destPos, scaledW);
			} else {
				destX = 0;
				srcPos = srcWidth * srcRowOf[y];
				for (int xIdx = 0; xIdx < scaledW; ++ xIdx) {
					scaledData[destPos + destX] = srcPixels[srcPos + srcColOf[xIdx]];
					++ destX;
				}
			}

			lastSrcRow = srcRowOf[y];
			destPos += scaledW;
		}

		// true keeps the alpha channel read by getRGB, so transparent pixels stay transparent.
		img = Image.createRGBImage(scaledData, scaledW, scaledH, true);
		if ((Runtime.getRuntime().freeMemory()) < 150000L) {
			GameResources.collectGarbage();
		}
		return img;
	}
}
