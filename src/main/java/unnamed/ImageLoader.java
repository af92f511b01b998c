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
		if (index < 0 || index > (300 - 1)) {
			return null;
		}
		try {
			// Only indices 0 to 299 are loaded; anything else or a load failure yields null.
			Image tempImage = Image.createImage("/RES/" + index
					+ ".png");
			// Width and height are scaled by separate ratios, e.g. a 20-wide image at ratio 2/1
			// becomes 40 wide.
			return scaleImage(tempImage, tempImage.getWidth() * GameResources.soundEnabled
					/ GameResources.vibrateEnabled, tempImage.getHeight()
					* GameResources.musicEnabled / GameResources.fullScreenEnabled);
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
			// Below 150000 bytes of free memory a collection is forced after each load.
			if ((Runtime.getRuntime().freeMemory()) < 150000L) {
				GameResources.collectGarbage();
			}

			return image;
		} catch(Exception ex) {
			ex.toString();
			return null;
		}
	}

	private static Image scaleImage(Image image, int scaledW, int scaledH) {
		Image img = null;
		int w1 = image.getWidth();
		int h1 = image.getHeight();
		// Images already at the target size are returned as is, without copying pixels.
		if (w1 == scaledW && h1 == scaledH) {
			return image;
		}

		int [] rawInput = new int[h1 * w1];
		image.getRGB(rawInput, 0, w1, 0, 0, w1, h1);
		int yrIntOffset = 0;
		int[] lineEncoder = new int[scaledH];
		int [] colEncoder = new int [scaledW];
		int xrIntFloat;
		int xrIntOffset;
		if(scaledH > h1) {
			xrIntFloat = scaledH;
		} else {
			xrIntFloat = h1;
		}

		// 目标行 -> 源行
		for (int i = 0, srctmp = 0, e = 0, er = 0; i <= xrIntFloat; ++i) {
			lineEncoder[yrIntOffset] = srctmp;

			e += h1;
			er += scaledH;
			if(e > xrIntFloat) {
				e -= xrIntFloat;
				srctmp +=1;
			}

			if(er > xrIntFloat) {
				er -= xrIntFloat;
				yrIntOffset +=1;
			}

		}

		if (scaledW > w1) {
			xrIntOffset = scaledW;
		} else {
			xrIntOffset = w1;
		}

		// 目标列 -> 源列
		for (int i = 0, srctmp = 0, dsttmp = 0, e = 0, er = 0; i <= xrIntOffset; ++ i) {
			colEncoder[dsttmp] = (short)srctmp;

			e += w1;
			er += scaledW;
			if ( e > xrIntOffset) {
				e -= xrIntOffset;
				srctmp += 1;
			}
			if ( er > xrIntOffset) {
				er -= xrIntOffset;
				dsttmp += 1;
			}
		}

		int[] scaledData = new int[scaledW * scaledH];
		int srcPos = 0;
		int destpos = 0;
		int yPos = 0;
		int tmpLine = -1;

		for (int y = 0; y < scaledH; ++y) {
			// A target row mapped from the same source row as the previous one is copied from that
			// previous row instead of being resampled.
			if (tmpLine == lineEncoder[y]) {
				System.arraycopy(scaledData, destpos - scaledW, scaledData, destpos, scaledW);
			} else {
				yPos = 0;
				srcPos = w1 * lineEncoder[y];
				for (int xIdx = 0; xIdx < scaledW; ++ xIdx) {
					scaledData[destpos + yPos] = rawInput[srcPos + colEncoder[xIdx]];
					++ yPos;
				}
			}

			tmpLine = lineEncoder[y];
			destpos += scaledW;
		}

		img = Image.createRGBImage(scaledData, scaledW, scaledH, true);
		if ((Runtime.getRuntime().freeMemory()) < 150000L) {
			GameResources.collectGarbage();
		}
		return img;
	}
}
