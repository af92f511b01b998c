/*
 * Runs the networked duel lobby. enterRoom logs in through MudClient and fetches room occupancy,
 * then hands control to runMenu. runMenu polls GameMain.currentKey to page through sixty rooms,
 * four per page, and redraws the list after each key. Confirming a room calls connectToRoom, which
 * loads the local fighter into BattleEngine with a stat bonus, joins the room, polls for an
 * opponent, agrees on who moves first and runs the battle. Player counts are copied from
 * MudClient.responseWords into MudClient.roomPlayerCounts, which drawVenueGrid reads. lastResult
 * tells runMenu whether connectToRoom ended on a network failure, in which case runMenu leaves the
 * lobby.
 */
package unnamed;

import GMUD.GameMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LobbyScreen {
    /**
     * Loaded by runMenu before its first drawVenueGrid call; drawVenueGrid draws one copy per
     * player in a room.
     */
    private static Image playerMarker = null;
    public static int lastResult = 0; // 此次游戏最后结果
    /**
     * Sixty names, four per page over pages 0 to 14; entry pageIdx * 4 + row is also the index
     * stored in MudClient.roomIndex. Names may repeat; only the index tells rooms apart.
     */
    private static String venueNames[] = new String[]{
            "第一竞技场", "中远武馆", "中海角斗场", "福威镖局",
            "威远公馆", "长风亭", "四海客栈", "龙门客栈", "经纬镖局",
            "聚典书院", "天下堂", "中原论坛", "兴隆旺铺", "会友峰",
            "成兴道场", "广盛大楼", "同兴公众馆", "源顺小筑", "三合会馆",
            "万通镖局", "镇威馆", "冷香小筑", "无名塔楼", "中华楼",
            "幽幽谷", "无量寺", "桃花岛", "快活林", "海角天涯",
            "华山之巅", "北丑居", "有间客栈", "灵蛇岛", "破庙",
            "沙漠废墟", "光明顶", "金轮寺", "星宿岛", "高升客栈",
            "白驼山庄", "古青城", "药王庄", "南贤居", "黑龙潭",
            "桃花岛", "燕子坞", "河洛客栈", "霹雳堂", "海边小屋",
            "冰蚕秘洞", "昆仑仙境", "云鹤崖", "无量山", "侠客小居",
            "黑木崖", "擂鼓山", "蝴蝶谷", "悦来客栈", "金蛇洞",
            "黑龙潭"
    }; // 决斗场名称
    /**
     * Kept between duels so that playStartMusic can close the previous player before it creates a
     * new one.
     */
    private static Player musicPlayer; // 音乐播放器


    /**
     * Used for errors that end the current step: it draws and shows the panel, pauses 120 delay
     * units, then blocks in waitKey until a key arrives.
     */
    public static void showMessageAndWait(String msg) {
        UiScreens.drawInfoPanel(msg);
        Painter.repaint();
        UiScreens.delay(120);
        UiScreens.waitKey();
    }


    /**
     * Returns at once, unlike showMessageAndWait; runMenu calls it with an empty string to draw a
     * blank panel after a refresh.
     */
    public static void showStatus(String msg) {
        // GameMain.currentKey, which runMenu reads as the last key, is set to 255 while a status
        // message is shown.
        GameMain.currentKey = 255; // 显示状态文字
        UiScreens.drawInfoPanel(msg);
        Painter.repaint();
    }

    /**
     * Enters runMenu only when both login and fetchRooms return positive values; any refusal or
     * failure shows a message and returns to the caller.
     */
    public static void enterRoom() {
        int result;
        // Equipment slot 15 holding item 77 blocks entry before any network call is made.
        if (PlayerData.equipment[15] == 77) {
            showStatus("身带神兵，有伤天和啊！");
            return;
        }

        showStatus("正在登录...");
        // login returns 0 when refused and a negative value on a network failure; the refused case
        // still calls logout.
        if ((result = MudClient.login()) == 0) {
            MudClient.logout();
            showMessageAndWait("登不进去...");
            return;
        } else if (result < 0) {
            showMessageAndWait("连接网络失败..");
            return;
        }

        showStatus("获取房间...");
        System.out.println("debug");
        // Uses the same convention as login: 0 means refused, negative means network failure.
        if ((result = MudClient.fetchRooms()) == 0) {
            showMessageAndWait("获取房间失败...");
            return;
        } else if (result < 0) {
            showMessageAndWait("连接网络失败...");
            return;
        }

        for (int i = 0; i < 60; i++) {
            // Per-room player counts start at offset 16 of the receive buffer; room i is
            // responseWords[16 + i].
            MudClient.roomPlayerCounts[i] = MudClient.responseWords[16 + i];
        }

        GameMain.mapView.scrollTo(-1);
        runMenu();
    }

    /**
     * Draws nothing when pageIdx is outside 0 to 14 or itemIdx is outside 0 to 3. Rows are at
     * least 16 pixels tall and the panel sits lineH + 20 from the top. For example, a 14-pixel
     * font gives lineH 16, offY 36, a panel 68 tall and a cursor offset of (16 - 12) / 2 = 2.
     * Markers begin six character widths right of x 24 and are spaced 10 pixels apart.
     */
    private static void drawVenueGrid(int pageIdx, int itemIdx) { // 绘制房间列表页面，itemIdx为高亮的项
        int lineH = GameResources.largeFont.getHeight(), charW = GameResources.largeFont.stringWidth("字");
        if (pageIdx >= 0 && pageIdx <= 14 && itemIdx >= 0 && itemIdx <= 3) {
            int frameW = GameResources.screenWidth - 20 - 20, offY;

            if (lineH < 16) lineH = 16;
            offY = lineH + 20;

            UiScreens.drawPanel(16, offY, frameW, lineH * 4 + 4);
            Painter.setColor(0xfeffa4);
            int cursorOff;
            if ((cursorOff = (lineH - 12) / 2) < 0) cursorOff = 0; // 选中指示器的垂直偏移

            for (int row = 0; row < 4; row++) { // 绘制房间列表内容
                Painter.drawText(venueNames[pageIdx * 4 + row], 24, offY + 1 + row * lineH);
                int marker;
                // A count of zero or below draws no marker and leaves marker at 0, so the row
                // shows the [空] label instead.
                for (marker = 0; marker < MudClient.roomPlayerCounts[pageIdx * 4 + row]; marker++) {
                    Painter.drawImage(playerMarker, 24 + charW * 6 + marker * 10, offY + 1 + row * lineH);
                }
                if (marker == 0) {
                    Painter.drawText("[空]", 24 + charW * 6, offY + 1 + row * lineH);
                }
                if (row == itemIdx) {
                    UiScreens.drawCursorTriangle(11, offY + cursorOff + row * lineH);
                }
            }
        }
    }

    /**
     * Up and down cycle the row through 0 to 3, and left and right cycle the page through 0 to 14.
     * The movement branches leave GameMain.currentKey unchanged, so a move repeats on every pass
     * while it keeps that value. The refresh branch ends with it at 255 through showStatus, and
     * the cancel and confirm branches reset it to 0. Only cancel, or a duel that ends on a network
     * failure, returns.
     */
    private static void runMenu() {
        LobbyScreen.playerMarker = ImageLoader.loadImage("/ui/b1.png");
        int pageIdx = 0, itemIdx = 0, titleOffY = 2;
        Painter.setColor(0x03747e);
        Painter.drawText("决斗场 菜单[刷新]", 4, titleOffY);
        drawVenueGrid(0, 0);
        Painter.repaint();
        UiScreens.delay(50);
        GameMain.currentKey = 0;
        while (true) {
            int keyCode;
            if ((keyCode = GameMain.currentKey) == GameResources.upKey) { // 上
                if (itemIdx > 0) itemIdx--;
                else itemIdx = 3;
                drawVenueGrid(pageIdx, itemIdx);
                Painter.repaint();
                UiScreens.delay(50);
            } else if (keyCode == GameResources.downKey) { // 下
                if (itemIdx < 3) itemIdx++;
                else itemIdx = 0;
                drawVenueGrid(pageIdx, itemIdx);
                Painter.repaint();
                UiScreens.delay(50);
            } else if (keyCode == GameResources.leftKey) { // 左（上一页）
                // Going left from page 0 wraps to page 14; the highlighted row is kept across page
                // changes.
                if (pageIdx > 0) pageIdx--;
                else pageIdx = 14;
                drawVenueGrid(pageIdx, itemIdx);
                Painter.repaint();
                UiScreens.delay(50);
            } else if (keyCode == GameResources.rightKey) { // 右（下一页）
                if (pageIdx < 14) pageIdx++;
                else pageIdx = 0;
                drawVenueGrid(pageIdx, itemIdx);
                Painter.repaint();
                UiScreens.delay(50);
            } else if (keyCode == GameResources.menuKey) { // 刷新列表
                GameMain.currentKey = 0;
                showStatus("更新房间信息...");
                // Counts are replaced only when fetchRooms returns a positive value; otherwise the
                // previous counts stay on screen.
                if (MudClient.fetchRooms() > 0)
                    for (int j = 0; j < 60; j++)
                        MudClient.roomPlayerCounts[j] = MudClient.responseWords[16 + j];
                showStatus("");
                GameMain.mapView.scrollTo(-1);
                Painter.setColor(0x03747e);
                Painter.drawText("决斗场 菜单[刷新]", 4, titleOffY);
                drawVenueGrid(pageIdx, itemIdx);
                Painter.repaint();
                UiScreens.delay(50);
            } else {
                if (keyCode == GameResources.cancelKey) { // 退出
                    showStatus("退出登录...");
                    MudClient.logout();
                    GameMain.currentKey = 0;
                    return;
                }
                if (keyCode == GameResources.confirmKey) { // 确定进入对战
                    lastResult = 0;
                    // The room index is pageIdx * 4 + itemIdx, so page 2, row 1 is room 9.
                    connectToRoom(pageIdx * 4 + itemIdx);
                    UiScreens.delay(1000);
                    // A nonzero lastResult means connectToRoom hit a network failure; the lobby
                    // returns without fetching or redrawing.
                    if (lastResult != 0) {
                        showMessageAndWait("游戏接中断");
                        return;
                    }
                    showStatus("更新房间信息...");
                    if (MudClient.fetchRooms() > 0) {
                        for (int j = 0; j < 60; j++)
                            MudClient.roomPlayerCounts[j] = MudClient.responseWords[16 + j];
                    }
                    showStatus("");
                    GameMain.mapView.scrollTo(-1);
                    // Clears a band one font line tall at the top of the screen and redraws the
                    // title at (0, 0).
                    Painter.fillBackgroundRect(0, 0, GameResources.screenWidth, GameResources.largeFont.getHeight());
                    Painter.drawText("决斗场 菜单[刷新]", 0, 0);
                    drawVenueGrid(pageIdx, itemIdx);
                    Painter.repaint();
                    UiScreens.delay(50);
                    GameMain.currentKey = 0;
                }
            }
            // Sets the pause between key checks; the branches above add their own 50-unit delay
            // after each redraw.
            UiScreens.delay(80);
        }
    }

    /**
     * Ends with lastResult 1 on any network failure and with 0 on a refusal, a cancel or a
     * completed battle.
     */
    private static void connectToRoom(int roomIndex) {
        showStatus("登录房间...");
        MudClient.roomIndex = roomIndex;
        BattleEngine.networkMode = 0;
        BattleEngine.localSide = 0;
        int result, statBonus;
        // The bonus is added to stat columns 1, 2 and 3. For example, a rate of 2 and a bonus of 1
        // give 2 * (3 + 1) = 8 added to each column.
        statBonus = PlayerData.getRate() * (3 + PlayerData.getBonus());
        BattleEngine.reset();
        BattleEngine.loadFighter(0);
        BattleEngine.unitStats[0][3] += statBonus;
        BattleEngine.unitStats[0][2] += statBonus;
        BattleEngine.unitStats[0][1] += statBonus;
        // Side 0's fighter data goes out as 128 values from requestWords offset 16 before a seat is
        // known; after joinRoom it is reloaded for the seat the server assigns.
        for (int i = 0; i < 128; i++) {
            MudClient.requestWords[16 + i] = BattleEngine.unitStats[0][i];
        }

        // A negative result is a network failure, which runMenu sees through lastResult = 1; 0 is
        // a refusal, after which runMenu refreshes the room list.
        if ((result = MudClient.joinRoom()) < 0) {
            lastResult = 1;
            return;
        }
        if (result == 0) {
            showMessageAndWait("登录失败");
            lastResult = 0;
            return;
        }

        // MudClient.seat is the side the server assigned. BattleEngine is reset and reloaded so
        // the bonus lands on that side's row.
        BattleEngine.localSide = MudClient.seat;
        BattleEngine.reset();
        BattleEngine.loadFighter(BattleEngine.localSide);
        BattleEngine.unitStats[BattleEngine.localSide][3] += statBonus; // 按倍率加成属性
        BattleEngine.unitStats[BattleEngine.localSide][2] += statBonus;
        BattleEngine.unitStats[BattleEngine.localSide][1] += statBonus;
        showStatus("等待玩家...");

        // The opponent's side: 1 when the local side is 0, else 0.
        int opponentSide = (BattleEngine.localSide == 0 ? 1 : 0);

        // The wait loop checks GameMain.latchedKey for cancel, so it is cleared first to keep an
        // earlier press from counting.
        GameMain.latchKeys = 1;
        GameMain.latchedKey = 0;
        do {
            // Each poll sends the opponent's side number in requestWords[16].
            MudClient.requestWords[16] = opponentSide;
            // A negative result is a network failure. 0 means no opponent yet, so the loop waits
            // 5000 delay units unless cancel is latched. A positive result means the opponent's
            // 128 values are in responseWords from offset 16.
            if ((result = MudClient.pollOpponent()) < 0) {
                MudClient.leaveRoom();
                lastResult = 1;
                GameMain.currentKey = 0;
                break;
            }

            if (result == 0) {
                if (GameMain.latchedKey == GameResources.cancelKey) {
                    lastResult = 0;
                    if ((result = MudClient.leaveRoom()) < 0) { // 退出房间
                        lastResult = 1;
                    }
                    GameMain.currentKey = 0;
                    break;
                }
                UiScreens.delay(5000);
            } else { // 检查结果
                for (int j = 0; j < 128; j++)
                    BattleEngine.unitStats[opponentSide][j] = MudClient.responseWords[16 + j];

                GameMain.latchKeys = 0;
                // -1 marks firstMover as not yet agreed until one of the branches below sets it.
                BattleEngine.firstMover = -1;

                // Side 0 rolls who moves first and sends it; the other side polls for it, so both
                // hold the same firstMover before BattleEngine.run.
                if (BattleEngine.localSide != 0) { // 等待对方发送开局数据
                    GameMain.latchKeys = 1;
                    GameMain.latchedKey = 0;
                    while (true) {
                        if ((result = MudClient.pollFirstMover()) < 0) {
                            MudClient.leaveRoom();
                            lastResult = 1;
                            GameMain.currentKey = 0;
                            return;
                        }
                        if (result == 0) {
                            if (GameMain.latchedKey == GameResources.cancelKey) {
                                lastResult = 0;
                                showStatus("退出房间中...");
                                if ((result = MudClient.leaveRoom()) < 0) {
                                    lastResult = 1;
                                }
                                GameMain.currentKey = 0;
                                return;
                            }
                            UiScreens.delay(5000);
                            continue;
                        }
                        break;
                    }
                    // Reached only after pollFirstMover returns a positive value, which places the
                    // other side's roll in MudClient.firstMover.
                    BattleEngine.firstMover = MudClient.firstMover;
                    GameMain.latchKeys = 0;
                } else { // 生成开局数据并发送
                    int firstMover = BattleEngine.rollFirstMover();
                    MudClient.requestWords[16] = firstMover;
                    // Here a result of 0 also counts as a failure, unlike in the polls, where 0
                    // means wait and try again.
                    if ((result = MudClient.sendFirstMover()) <= 0) {
                        MudClient.leaveRoom();
                        lastResult = 1;
                        GameMain.currentKey = 0;
                        break;
                    }
                    BattleEngine.firstMover = firstMover;
                }

                GameMain.currentKey = 0;
                // networkMode becomes 1 only after both sides hold the opponent's stats and the
                // same firstMover.
                BattleEngine.networkMode = 1;
                playStartMusic();
                BattleEngine.runBattle();
                // 结束后退出房间
                MudClient.leaveRoom();
                break;
            }
        } while (true);
    }

    //开始音乐
    private static void playStartMusic() {
        // Any IO, media or runtime failure is ignored, so the battle starts silently when the
        // sound cannot be played.
        try {
            InputStream is = GameMidlet.GetGameMidlet().getClass().getResourceAsStream("/go.wav");
            // The last duel's player has played out by now and is released first.
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = Manager.createPlayer(is, "audio/x-wav");
            musicPlayer.start();
            GameResources.collectGarbage();
        } catch (IOException io) {
        } catch (MediaException me) {
        } catch (RuntimeException noAudioLine) {
        }
    }
}
