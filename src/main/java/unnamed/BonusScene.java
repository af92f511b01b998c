/*
 * Runs a shot-put minigame in which a marker swings along a bar, and stopping it exactly at the
 * centre scores 15 points and animates the ball's flight. play loads the board, frame and digit
 * images, then loops on the key latched by GameMain. Each frame it moves the marker, draws with
 * drawFrame and pauses. score, swing and the ball offsets dx and dy are static state shared by the
 * loop and drawFrame. The image slots on BattleMenu are filled on entry and cleared again when the
 * cancel key exits.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

//投铅球小游戏;
public final class BonusScene {
  public static   int    score      = 0;
  private static  Image  boardImage = null;
  private static  String[] hints = null;
  /**
   * Marker offset from the bar centre, kept between -16 and 16. play never resets it, so a marker
   * left off-centre by a cancelled run is recentred by the first confirm of the next run.
   */
  private static  int    swing  = 0;
  /**
   * dx and dy offset the ball from its start beside the player; both return to 0 after each throw.
   */
  private static int dx = 0;
  private static int dy = 0;
  /**
   * Runs the minigame loop until cancelKey is pressed; it blocks the caller and releases its images and
   * hints before returning.
   */
  public final static void play() {

    boolean swingIncreasing=false;//方向向上;
    int resting = 1;
	int i = 0;
    boardImage =  ImageLoader.loadImage("/ui/bd.png");
    BattleMenu.frameParts  = new Image[4];
	score      = 0;
    BattleMenu.frameParts[0] = ImageLoader.loadImage("/ui/bgp1.png");
    BattleMenu.frameParts[1] = ImageLoader.loadImage("/ui/bgp2.png");
    BattleMenu.frameParts[2] = ImageLoader.loadImage("/ui/bgp3.png");
    BattleMenu.frameParts[3] = ImageLoader.loadImage("/ui/bgp4.png");
    BattleMenu.digitFont = ImageLoader.loadImage("/ui/num0.png");

    hints = StringUtil.wrapText("按输入键让小球再次停到进度条中心进行投射铅球",
                          GameResources.screenWidth - 24, GameResources.largeFont);

    drawFrame();
    Painter.repaint();

    // Arms GameMain's key latch; the loop reads latchedKey each frame and clears it after handling
    // confirm.
    GameMain.latchKeys = 1;
    GameMain.latchedKey       = 0;


    Random rng = new Random();
	rng.setSeed(new Date().getTime());
    do {

        i = GameMain.latchedKey;
        if (i == GameResources.cancelKey)       /*退出*/  {
            UiScreens.delay(80);
            boardImage = null;
            BattleMenu.frameParts[0] = null;
            BattleMenu.frameParts[1] = null;
            BattleMenu.frameParts[2] = null;
            BattleMenu.frameParts[3] = null;
            BattleMenu.digitFont = null;
            BattleMenu.frameParts = null;
            hints = null;
            return;
        }
        if (i == GameResources.confirmKey) {
            // resting is 1 while the marker rests and 0 while it swings; confirmKey toggles it, and a throw
            // happens only when the swing is stopped exactly at 0.
            if (resting == 1) {
                if (swing != 0) {
                    swing = 0;
                    swingIncreasing = false;
                } else {
                    resting = 0;
                }
            } else if (resting == 0) {
                resting = 1;
                swingIncreasing = false;
                if (swing == 0) {
                    score += 15;
                    // Rising phase: dy climbs by 2 and dx by 1 per frame until dy reaches the
                    // board height plus 10. With a board 20 pixels high that takes 15 frames and
                    // leaves dx at 15.
                    for (i = boardImage.getHeight() +  10; dy < i; ) {
                        dy += 2;
                        dx ++;
                        drawFrame();
                        Painter.repaint();
                        UiScreens.delay(10);
                    }

                    // Falling phase lowers dy by one per frame until dx reaches 56 scaled by the x
                    // ratio, plus 4; the loop after it settles the ball down to dy 2.
                    i = 56 * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
                    for (; dx < i + 4; ) {
                        dy --;
                        dx += 1;
                        drawFrame();
                        Painter.repaint();
                        UiScreens.delay(10);
                    }

                    while (dy > 2) {
                          dy --;
                          drawFrame();
                          Painter.repaint();
                          UiScreens.delay(10);
                    }
					dy = dx = 0;
                }

            }
            GameMain.latchedKey = 0;
        }

        // 小球摆动中
        if (resting == 0) {
            // swingIncreasing starts false, so a fresh swing first moves left; the marker reverses
            // on reaching -16 or 16.
            swing += (!swingIncreasing ? -1 : 1);

            if (swing <= -16)  {
                swingIncreasing=true;//到达边界后反向
            }
            if (swing >= 16)  {
              swingIncreasing = false;//同理;
            }

        }

        drawFrame();
        Painter.repaint();
        // The pause shrinks with distance from the centre, from 24 ms at swing 0 to 24/17 = 1 ms
        // at 16 or -16, so the marker lingers near the middle.
        UiScreens.delay(24 / (Math.abs(swing)+1));

      } while (true);

}

  private final static void drawFrame() {
    int fontH = GameResources.largeFont.getHeight();
    BattleMenu.drawFrame(2, 2, GameResources.screenWidth - 4, GameResources.screenHeight - 4);
    Painter.setColor(0);
    Painter.drawText("点数:", 10, 3 + 3);
    BattleMenu.drawDigits(Integer.toString(score), 10 + GameResources.largeFont.stringWidth("点数:"), 3 + 3 + (GameResources.largeFont.getHeight() - 7) / 2);
    Painter.drawRect(8, 8 + fontH, 40, 8);
    // The bar starts at x 8 and is 40 wide, so its centre at x 28 = 12 + 16 marks swing 0.
    Painter.drawCircle(12 + 16 + swing, 12 + fontH, 4);
    Painter.fillCircle(12 + 16 + swing, 12 + fontH, 2);
	Painter.setColor(0xf96cdd);
    Painter.drawRect(23+ swing, 7 + fontH, boardImage.getWidth()*2, boardImage.getHeight()*2 + 2);
    Painter.setColor(0);
    Painter.drawLine(20 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 3 + 64 + fontH + boardImage.getHeight(), GameResources.screenWidth / 2, 3 + 64 + fontH + boardImage.getHeight());
    Painter.drawImage(GameMain.mapView.playerImages[5], 48 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 30 + fontH + boardImage.getHeight());
    Painter.drawImage(boardImage, 120 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 + 55 + fontH);
    // The ball starts just right of the player image and moves right by dx and up by dy.
    Painter.drawCircle(48 * GameResources.xScaleNumerator / GameResources.xScaleDenominator + GameMain.mapView.playerImages[4].getWidth() + dx, 12+48+fontH+boardImage.getHeight() - dy, 4);
    Painter.fillCircle(48 * GameResources.xScaleNumerator / GameResources.xScaleDenominator +GameMain.mapView.playerImages[4].getWidth() + dx, 12+48+fontH+boardImage.getHeight() - dy, 2);
    BattleMenu.drawFrame(0, GameResources.screenHeight - 2 * GameResources.largeFont.getHeight() - 8, GameResources.screenWidth, 2 * GameResources.largeFont.getHeight());
    Painter.setColor(0);
    // Only the first two wrapped hint lines are drawn; a font in which the hint fits one line
    // leaves no second line.
    Painter.drawText(hints[0], 8, GameResources.screenHeight - 2 * GameResources.largeFont.getHeight() - 8);
    if (hints.length > 1)
      Painter.drawText(hints[1], 8, (GameResources.screenHeight - GameResources.largeFont.getHeight() - 7));
  }
}
