/*
 * Renders the game into an offscreen buffer of at most 320x240, then copies it to the real screen
 * centred, turning it 90 degrees when the display is taller than it is wide. layoutScreen must run
 * first. It creates the buffer, records raw and logical screen sizes in GameResources, picks the
 * font, and hands the buffer's Graphics to Painter, which is what other code draws through. Key
 * and touch events are turned into key codes in GameMain.currentKey. Touches land on a 3x3 grid of
 * the raw screen, and each cell maps to a configured game key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas
{
	private Image buffer = null;
	public int rotated = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	private int[][] keyMap = null;

	/**
	 * Example: a 240x320 portrait screen is swapped to 320x240 and rotated becomes 1. That gives a
	 * 320x240 buffer with both offsets 0. A 400x240 landscape screen keeps a 320x240 buffer with
	 * offsetX 40 and offsetY 0.
	 */
	public final void layoutScreen() {
		int width = this.getWidth();
		int height = this.getHeight();
		GameResources.rawScreenWidth = width;
		GameResources.rawScreenHeight = height;
		if (height > width) {
			int swap = width;
			width = height;
			height = swap;
			this.rotated = 1;
		}
		GameResources.screenWidth = 320;
		if (width < 320) {
			GameResources.screenWidth = width;
		}
		GameResources.screenHeight = 240;
		if (height < 240) {
			GameResources.screenHeight = height;
		}
		this.buffer = Image.createImage(GameResources.screenWidth, GameResources.screenHeight);
		if (this.rotated == 1) {
			this.offsetX = (width - GameResources.screenWidth) / 2;
			this.offsetY = (height - GameResources.screenHeight) / 2;
			if (this.offsetX < 0) {
				this.offsetX = 0;
			}
			if (this.offsetY < 0) {
				this.offsetY = 0;
			}
		} else {
			this.offsetX = (width - GameResources.screenWidth) / 2;
			this.offsetY = (height - GameResources.screenHeight) / 2;
			if (this.offsetX < 0) {
				this.offsetX = 0;
			}
			if (this.offsetY < 0) {
				this.offsetY = 0;
			}
		}
		Painter.canvas = this;
		Painter.graphics = this.buffer.getGraphics();
		// pick the largest font that fits this sample line into the buffer width
		String sample = "\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57\u5b57";
		GameResources.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// The sample is thirteen wide CJK characters. The checks fall from large to medium to
		// small font, and the small font is used even if it is still too wide.
		if (GameResources.largeFont.stringWidth(sample) > GameResources.screenWidth) {
			GameResources.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			if (GameResources.largeFont.stringWidth(sample) > GameResources.screenWidth) {
				GameResources.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
		}
		Painter.graphics.setFont(GameResources.largeFont);
		// yScaleNumerator and yScaleDenominator must be set before this runs, and the denominator
		// must be non-zero. With a 1:1 scale and a height of 240, groundY is 240 - 37 - 24 = 179.
		GameResources.groundY = GameResources.screenHeight - 37 * GameResources.yScaleNumerator / GameResources.yScaleDenominator - 24;
	}

	public final void paint(Graphics graphics) {
		if (this.rotated == 1) {
			// TRANS_ROT90 rotates the buffer 90 degrees. Its on-screen width is the buffer height,
			// so the offsets are passed swapped.
			graphics.drawRegion(this.buffer, 0, 0, GameResources.screenWidth, GameResources.screenHeight, Sprite.TRANS_ROT90, this.offsetY, this.offsetX, Graphics.TOP | Graphics.LEFT);
			return;
		}
		graphics.drawImage(this.buffer, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed(int keyCode) {
		GameMain.currentKey = keyCode;
		// currentKey always holds the key currently down. latchedKey only copies it while
		// GameMain.latchKeys is non-zero.
		if (GameMain.latchKeys != 0) {
			GameMain.latchedKey = GameMain.currentKey;
		}
	}

	public final void keyReleased(int keyCode) {
		// Every release of KEY_NUM0 adds 200 money, 5000 experience and 5000 potential.
		if (Canvas.KEY_NUM0 == keyCode) {
			PlayerData.money += 200;
			PlayerData.experience += 5000;
			PlayerData.potential += 5000;
		}
		// Any key release clears currentKey, even if another key is still held down.
		GameMain.currentKey = 0;
	}

	/**
	 * Updates the touch grid only once the first touch has created it. Until then initKeyMap reads
	 * the current key settings anyway.
	 */
	public final void refreshKeyMap() {
		if (this.keyMap != null) {
			this.keyMap[0][1] = GameResources.leftKey;
			this.keyMap[0][2] = GameResources.menuKey;
			this.keyMap[1][0] = GameResources.downKey;
			this.keyMap[1][1] = GameResources.confirmKey;
			this.keyMap[1][2] = GameResources.upKey;
			this.keyMap[2][1] = GameResources.rightKey;
			this.keyMap[2][2] = GameResources.cancelKey;
			this.keyMap[2][0] = GameResources.lightSkillKey;
		}
	}

	private void initKeyMap() {
		if (this.keyMap == null) {
			// Grid layout is keyMap[row][column]. The top row holds 0, left and menu. The middle
			// row holds down, confirm and up. The bottom row holds lightSkill, right and cancel.
			// Cell [0][0] stays 0, so touching the top-left cell acts like no key.
			this.keyMap = new int[3][3];
			this.keyMap[0][1] = GameResources.leftKey;
			this.keyMap[0][2] = GameResources.menuKey;
			this.keyMap[1][0] = GameResources.downKey;
			this.keyMap[1][1] = GameResources.confirmKey;
			this.keyMap[1][2] = GameResources.upKey;
			this.keyMap[2][1] = GameResources.rightKey;
			this.keyMap[2][2] = GameResources.cancelKey;
			this.keyMap[2][0] = GameResources.lightSkillKey;
		}
	}

	public final void pointerPressed(int x, int y) {
		this.initKeyMap();
		// Uses raw, unrotated screen coordinates. Example: a raw width of 241 gives 80-pixel
		// cells, so x = 240 gives column 3, which is clamped to 2 below. A raw size below 3 pixels
		// would make the divisor zero.
		int column = x / (GameResources.rawScreenWidth / 3);
		int row = y / (GameResources.rawScreenHeight / 3);
		if (column > 2) {
			column = 2;
		}
		if (row > 2) {
			row = 2;
		}
		GameMain.currentKey = this.keyMap[row][column];
		if (GameMain.latchKeys != 0) {
			GameMain.latchedKey = GameMain.currentKey;
		}
	}

	public final void pointerReleased(int x, int y) {
		// Any touch release clears the key, wherever it happens.
		GameMain.currentKey = 0;
	}
}
