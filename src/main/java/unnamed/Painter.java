/*
 * Draws through one shared Graphics and GameCanvas held in static fields; other classes draw into
 * Painter.graphics and then call repaint to have the canvas show the result. Both fields must be
 * assigned before any method is called. The current colour is shared state: setColor affects all
 * later text and shapes, while clearScreen and fillBackgroundRect paint with
 * GameResources.backgroundColor and then restore the previous colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 绘图
public final class Painter {
    // 画布的绘图环境
    public static Graphics graphics;
    /**
     * Only repaint uses it; every drawing call goes through graphics.
     */
    public static GameCanvas canvas;

    // 清空屏幕
    public static void clearScreen() {
        int oldColor = graphics.getColor();
        graphics.setColor(GameResources.backgroundColor);
        graphics.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        graphics.setColor(oldColor);
    }

    // 填充矩形背景
    public static void fillBackgroundRect(int x, int y, int w, int h) {
        int oldColor = graphics.getColor();
        graphics.setColor(GameResources.backgroundColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    // 圆形绘制
    public static void drawCircle(int x, int y, int r) {
        // Draws a circle of radius r centred on (x, y) inside a bounding box 2r square; for
        // example, x 50 with r 10 spans x 40 to 60.
        graphics.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }

    public static void drawImage(Image img, int x, int y) {
        // (x, y) is the image's top-left corner.
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 绘制图片区域
    public static void drawImageRegion(Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
        // The region is drawn unrotated and unmirrored, its top-left corner at (dx, dy).
        graphics.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRect(int x, int y, int w, int h) {
        // Under MIDP rules the outline covers w + 1 by h + 1 pixels.
        graphics.drawRect(x, y, w, h);
    }

    public static void drawText(String text, int x, int y) {
        // (x, y) is the text's top-left corner.
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 实心圆
    public static void fillCircle(int cx, int cy, int r) {
        // Uses the same bounding box as drawCircle, but filled.
        graphics.fillArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    // 请求重绘画布
    public static void repaint() {
        // Only requests a repaint; the drawing becomes visible once the canvas paints.
        canvas.repaint();
    }

    public static void setColor(int color) {
        graphics.setColor(color);
    }
}
