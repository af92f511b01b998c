/*
 * Runs a direction-reflex minigame. runGame loads the arrow icons and BattleMenu's frame images,
 * then loops until cancel. Each latched direction key that matches the hint scores 3, and the hint
 * changes after every twelfth pass. drawFrame redraws the whole screen from static state: score,
 * hintDirection, pressedDirection and hintLines. A key press sets pressedDirection in the loop,
 * and it is reset to -1 after each frame, so the pressed pose shows for one frame. On exit the
 * images are released, while score keeps its value for the caller.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class WeaponA {
    private static int hintDirection = 0; // 当前提示的方向（0左 1上 2下 3右）
    private static int pressedDirection = -1; // 本帧按下的方向（-1为无）
    /**
     * Reset to 0 when runGame starts and left unchanged after it returns.
     */
    public static int score = 0;
    // UI资源图片
    private static Image imageUp = null;
    private static Image imageDown = null;
    private static Image imageLeft = null;
    private static Image imageRight = null;
    private static Image imageCenter = null;
    private static String[] hintLines; // 底部提示文字行

    /**
     * Relies on the images and hintLines that runGame loads, since those fields are null before
     * runGame and after it returns.
     */
    private static void drawFrame() { // 绘制整屏界面
        int frameW = GameResources.screenWidth - 4, frameH = GameResources.screenHeight - 4;
        // For a 176-pixel screen, frameW is 172 and centerX is 86 - 8 = 78.
        int centerX = frameW / 2 - 8, iconGap = 4;
        // 外框与点数显示
        BattleMenu.drawFrame(2, 2, frameW, frameH);
        Painter.setColor(0);
        Painter.drawText("点数:", 10, 6);
        BattleMenu.drawDigits(Integer.toString(score), 10 + GameResources.largeFont.stringWidth("点数:"), 6 + (GameResources.largeFont.getHeight() - 7) / 2);
        // 方向提示边框
        Painter.setColor(0xf96cdd);
        // Four icon slots centred across GameResources.screenWidth; e.g. 176 wide with 20-pixel icons
        // gives slots at x 48, 68, 88, 108 for hintDirection 0 to 3.
        int blockStartX = (GameResources.screenWidth - 4 * imageLeft.getWidth()) / 2 + hintDirection * imageLeft.getWidth(),
                blockStartY = 6 + GameResources.largeFont.getHeight();
        // The outline starts at the hinted slot and is four icons wide, so it shifts right as
        // hintDirection grows.
        Painter.drawRect(blockStartX - 2, blockStartY - 2, 4 * imageLeft.getWidth() + 2, imageLeft.getHeight() + iconGap + imageCenter.getHeight() + 30 + 37 + iconGap);
        // 根据选中方向绘制对应图标
        if (hintDirection >= 0) {
            switch (hintDirection) {
                case 0:
                    Painter.drawImage(imageLeft, blockStartX, blockStartY);
                    break;
                case 1:
                    Painter.drawImage(imageUp, blockStartX, blockStartY);
                    break;
                case 2:
                    Painter.drawImage(imageDown, blockStartX, blockStartY);
                    break;
                case 3:
                    Painter.drawImage(imageRight, blockStartX, blockStartY);
                    break;
            }
        }
        Painter.drawImage(imageCenter, (GameResources.screenWidth - imageCenter.getWidth()) / 2, blockStartY + imageLeft.getHeight() + iconGap);
        // 根据按下的方向绘制对应图像
        int btnSize = 16 * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
        int btnY = blockStartY + (imageLeft.getHeight() + iconGap + imageCenter.getHeight() + iconGap);
        // pressedDirection -1 means no press this frame; then playerImages[1] is drawn at the resting
        // position btnY + 30.
        if (pressedDirection >= 0) {
            switch (pressedDirection) {
                case 0:
                    Painter.drawImage(GameMain.mapView.playerImages[2], centerX - btnSize, btnY + 30);
                    break;
                case 1:
                    Painter.drawImage(GameMain.mapView.playerImages[1], centerX, btnY);
                    break;
                case 2:
                    Painter.drawImage(GameMain.mapView.playerImages[0], centerX, btnY + 30);
                    break;
                case 3:
                    Painter.drawImage(GameMain.mapView.playerImages[5], centerX + btnSize, btnY + 30);
                    break;
            }
        } else Painter.drawImage(GameMain.mapView.playerImages[1], centerX, btnY + 30);
        // 底部提示文字框
        BattleMenu.drawFrame(0, GameResources.screenHeight - 2 * GameResources.largeFont.getHeight() - 8, GameResources.screenWidth, 2 * GameResources.largeFont.getHeight());
        Painter.setColor(0);
        Painter.drawText(hintLines[0], 8, GameResources.screenHeight - 2 * GameResources.largeFont.getHeight() - 8);
        // A font in which the hint fits one line leaves no second line.
        if (hintLines.length > 1)
            Painter.drawText(hintLines[1], 8, GameResources.screenHeight - GameResources.largeFont.getHeight() - 7);
    }

    public static void runGame() {
        score = 0;
        // 加载方向图标与背景资源
        imageUp = ImageLoader.loadImage("/ui/u.png");
        imageDown = ImageLoader.loadImage("/ui/d.png");
        imageLeft = ImageLoader.loadImage("/ui/l.png");
        imageRight = ImageLoader.loadImage("/ui/r.png");
        imageCenter = ImageLoader.loadImage("/ui/ctr.png");
        // Replaces BattleMenu's shared frame parts and digit image; they are set to null again
        // on exit.
        BattleMenu.frameParts = new Image[4];
        BattleMenu.frameParts[0] = ImageLoader.loadImage("/ui/bgp1.png");
        BattleMenu.frameParts[1] = ImageLoader.loadImage("/ui/bgp2.png");
        BattleMenu.frameParts[2] = ImageLoader.loadImage("/ui/bgp3.png");
        BattleMenu.frameParts[3] = ImageLoader.loadImage("/ui/bgp4.png");
        BattleMenu.digitFont = ImageLoader.loadImage("/ui/num0.png");
        // The hint is wrapped to screenWidth - 24 in the large font, and drawFrame shows at most
        // its first two lines.
        hintLines = StringUtil.wrapText("按照系统给出的方向箭头按对应方向键以获得积分", GameResources.screenWidth - 24, GameResources.largeFont);
        drawFrame();
        Painter.repaint();
        // The loop reads GameMain.latchedKey, which is cleared first so that an earlier press does
        // not count. A latched key other than cancel or a direction is never cleared and matches
        // nothing on every pass.
        GameMain.latchKeys = 1;
        GameMain.latchedKey = 0;
        int tick = 0;
        Random rng;
        (rng = new Random()).setSeed((new Date()).getTime());
        //主循环
        while (true) {
            int key = GameMain.latchedKey;
            if (key == GameResources.cancelKey) // 返回键退出
                break;
            if (key == GameResources.leftKey) { // 按键判定：左
                // Clearing GameMain.latchedKey makes one press count once; a press matching the hint
                // adds 3, a wrong one adds nothing.
                GameMain.latchedKey = 0;
                if (hintDirection == 0) score += 3;
                pressedDirection = 0;
            } else if (key == GameResources.upKey) { // 按键判定：上
                GameMain.latchedKey = 0;
                if (hintDirection == 1) score += 3;
                pressedDirection = 1;
            } else if (key == GameResources.downKey) { // 按键判定：下
                GameMain.latchedKey = 0;
                if (hintDirection == 2) score += 3;
                pressedDirection = 2;
            } else if (key == GameResources.rightKey) { // 按键判定：右
                GameMain.latchedKey = 0;
                if (hintDirection == 3) score += 3;
                pressedDirection = 3;
            }
            // 每隔500毫秒以上切换一次提示方向
            if (tick <= 500) ;
            else { // 刷新提示方向
                int pick;
                // pick is in 0 to 3. If it equals the current hint, the hint steps to the next
                // value, and 552 wraps 4 to 0 (hint 3 with pick 3 becomes 0), so the hint always
                // changes.
                if (hintDirection == (pick = Math.abs(rng.nextInt() % 4))) hintDirection++;
                else hintDirection = pick;
                if (hintDirection > 3) hintDirection = 0;
                tick = 0;
            }
            drawFrame();
            Painter.repaint();
            UiScreens.delay(50);
            tick += 50;
            // Reset after drawing so that a press shows its pose for exactly one frame.
            pressedDirection = -1;
        }
        // 释放资源
        UiScreens.delay(80);
        imageCenter = imageRight = imageLeft = imageDown = imageUp = null;
        // Each element is cleared before the array itself is set to null; BattleMenu.drawFrame
        // needs new parts loaded before it is used again.
        BattleMenu.frameParts[0] = BattleMenu.frameParts[1] = BattleMenu.frameParts[2] = BattleMenu.frameParts[3] = null;
        BattleMenu.digitFont = null;
        BattleMenu.frameParts = null;
        hintLines = null;
    }
}
