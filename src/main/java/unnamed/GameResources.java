/*
 * Holds the game's shared global state as public static fields: images, fonts, background color,
 * key codes and bindings, key hint text, story and welcome text, screen scale and size, and a
 * reentry-guarded garbage collection call. None of the fields are final, so any code may rebind
 * them at run time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameResources {

  public static Image   backgroundImage = null;
  public static Image   spriteImage     = null;
  public static Image   iconImage       = null;
  /**
   * Background color
   */

  public static int     backgroundColor = 0x00E8FAA9;
  /**
   * Large font
   */

  public static Font    largeFont       = Font.getFont(0, 0, Font.SIZE_LARGE);
  /**
   * Small font
   */

  public static Font    smallFont       = Font.getFont(0, 0, Font.SIZE_SMALL);

  /**
   * Six codes, fewer than the eight entries in keyHints.
   */
  public static int[]   keyCodes        = {
      66, 33, 19, 49, 18, 8
  };

  /**
   * Eight slots, the same count as keyHints.
   */
  public static int[]   keyBuffer       = new int[8];
  /**
   * Hint strings for different keys
   */

  public static String[] keyHints       = {
      "按下[上]...", "按下[下]...", "按下[左]...", "按下[右]..."
    , "按下[输入]...", "按下[菜单]...", "按下[轻功]...", "按下[跳出]..."
  };
  /**
   * Game story
   */

  public static String storyText = "*英雄坛说*\n在这件事没有发生之前，我一直在平静地生活着；如果这件事没有发生，那么我依然会这样平静甚至有点单调地继续生活下去。可是最终它还是发生了，就是现在，在我按下按钮的时候，我启动了远古大陆英雄坛的时空转换装置。当我从时空扭曲的强大力场中恢复知觉的时候，我已经来到了这片传说中神秘的土地。这里无法考证年代，我所来到的地方好像是中原偏西的位置，一个不大不小的小镇，镇上行人混杂，还算热闹。从他们的交谈中我得知这里叫“平安小镇”。而当我注视自己的时候才发现，我变成了一个十四岁的少年！这里有什么秘密？这是造就英雄的熔炉或是邪恶的渊源？我不知道，我只知道，从今以后，我的生活将完全改变……\n"+
    "made by 某作者 2010\nQQ 10000000";
  /**
   * Welcome string
   */

  public static String welcomeText = "   欢迎您进入游戏:\n首次游戏，系统提醒您,确认键是数字5,菜单键是数字3,跳出键是数字9,轻功键是数字7,上下左右键分别是数字6,4,2,8。"+
    "如果您不满意这些设定可在游戏中进入菜单-功能-更多中自己设定按键。";
  /**
   * Key configuration
   */

  public static int     upKey           = Canvas.KEY_NUM6;
  /**
   * Bindings are keypad digit codes; the welcome text describes this exact layout, so it must be
   * kept in step if the defaults change.
   */
  public static int     downKey         = Canvas.KEY_NUM4;
  public static int     leftKey         = Canvas.KEY_NUM2;
  public static int     rightKey        = Canvas.KEY_NUM8;
  public static int     confirmKey      = Canvas.KEY_NUM5;
  public static int     menuKey         = Canvas.KEY_NUM3;
  public static int     cancelKey       = Canvas.KEY_NUM9;
  public static int     lightSkillKey   = Canvas.KEY_NUM7;

  /**
   * Scale of the art to the screen: x by xScaleNumerator / xScaleDenominator, y by yScaleNumerator /
   * yScaleDenominator (see ImageLoader); 1 / 1 here, and nothing changes them.
   */
  public static int     xScaleNumerator = 1;
  public static int     xScaleDenominator = 1;
  public static int     yScaleNumerator = 1;
  public static int     yScaleDenominator = 1;

  /**
   * All screen sizes start at 0, and nothing in this class sets them.
   */
  public static int     rawScreenWidth  = 0;
  public static int     rawScreenHeight = 0;
  public static int     screenWidth     = 0;
  public static int     screenHeight    = 0;
  public static int     groundY         = 0;

  /**
   * Garbage collection, guarded against re-entry
   */

  public static int     gcRunning       = 0;
  /**
   * Runs System.gc unless gcRunning is already 1, in which case it returns at once; the flag goes
   * back to 0 only after System.gc returns.
   */
  public static void collectGarbage() {
    if (gcRunning == 1) { return; }
    { gcRunning = 1; System.gc(); }
    gcRunning = 0;
  }

}
