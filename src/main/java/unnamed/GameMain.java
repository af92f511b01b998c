/*
 * Boots the game on its own thread, then runs the map key loop forever: run() shows the splash,
 * chooses between first-run setup and loading the existing record, decodes the player state,
 * prepares the forged weapon and starts a periodic timer task before entering runGameLoop. Player
 * state is stored in record store "gmudcv" as 250 ints XORed with a key built from device
 * properties, with a wrapping sum in slot 0; key bindings go to "key" (8 ints) and inventory to
 * "goods" (32 × 3 ints). The static saveData array carries the raw record from initAccount or the
 * server reply into activateAndLoad. activateAndLoad must run before prepareGame, because
 * prepareGame reads the decoded Counters.values. currentKey is the shared input state that the
 * loop polls.
 */
package unnamed;

import GMUD.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏入口线程
 *
 * 启动序列：
 * 1. 构造函数 — 创建线程并获取 Display
 * 2. showSplash() — 显示启动画面
 * 3. initAccount() — 初始化账号（首次运行或已有存档）
 * 4. activateAndLoad() — 读取持久化数据
 * 5. prepareGame() — 首次设置与锻造处理
 * 6. runGameLoop() — 进入主循环
 */
public final class GameMain implements Runnable {
    // 当前按键码
    public static int currentKey;
    public static int mapLoading = 0;
    // 地图场景
    public static MapView mapView;
    public static int latchKeys = 0;
    public static int latchedKey = 0;
    // 首次运行，需要激活账号并创建角色
    public static boolean needsSetup = false;
    // 定时器
    private static Timer timer;
    // 定时器任务
    private static GameTimerTask tickTask;
    // 主线程
    private static Thread thread;
    // 主画布
    public static GameCanvas canvas = null;
    // LCDUI 显示
    public static Display display = null;
    // 存档数据缓存（250 个 int）
    private static int[] saveData;

    /**
     * 构造函数——获取 Display 并创建线程
     */
    public GameMain() {
        // Created here but not started; startThread() needs this constructor to have run first,
        // otherwise thread is still null and the call throws NullPointerException.
        thread = new Thread(this);
        display = Display.getDisplay(GameMidlet.GetGameMidlet());
    }

    /**
     * 空方法
     */
    public static final void doNothing() {
    }

    /**
     * 退出游戏——清理资源后销毁
     */
    public static void exitGame() {
        // Resources are released first, and then destroyApp(true) ends the MIDlet unconditionally.
        GameResources.collectGarbage();
        GameMidlet.GetGameMidlet().destroyApp(true);
    }

    /**
     * 尝试自动保存（Counters.counters[30] >= 300 时触发）
     */
    public static boolean tryAutoSave() {
        // At 299 this returns false without saving. At 300 or more it saves and restarts the count
        // from 0, so the result tells callers whether a write happened.
        if (Counters.counters[30] < 300) {
            return false;
        }
        saveGame();
        Counters.counters[30] = 0;
        return true;
    }

    /**
     * 初始化各模块并回收内存
     */
    private static void initModules() {
        GameData.init();
        UiScreens.loadImages();
        GameResources.collectGarbage();
    }

    /**
     * 游戏主循环（runGameLoop）
     *
     * 初始化流程：
     * 1. 调用 initModules()
     * 2. 创建 MapView 场景
     * 3. 调用 loadMap(0) 加载默认地图
     * 4. 加载玩家图片
     * 5. 清屏重绘
     * 6. 进入 while(true) 主循环
     *
     * 主循环按键处理：
     *   6 → takeExit() / showTooltip()
     *   4 → checkRestore() / 光标切换
     *   2 → scrollLeft()（长按连续）
     *   8 → scrollRight()（长按连续）
     *   5 → interact()
     *   3 → runGameMenu()
     *   7 → runLightSkillMenu()
     */
    private static void runGameLoop() {
        initModules();
        mapView = new MapView();
        mapView.loadMap(0);
        mapView.savedStateCount = 0;
        mapView.loadPlayerImages(PlayerData.avatarId);
        Painter.clearScreen();
        mapView.placePlayer(16, 5);
        mapView.scrollTo(0);
        Painter.repaint();
        // Shared by the left and right branches and reset to 0 before each use.
        int longPressDuration = 0;
        GameResources.collectGarbage();
        // The loop has no exit, so runGameLoop never returns and run() stays inside it.
        while (true) {
            // currentKey holds the latest key code and is read fresh on each pass; it is not cleared
            // after handling.
            int keyCode = currentKey;
            // Keys are compared with the configurable bindings in GameResources, which
            // loadSettingsFromRecord may have replaced, so the default numbers matter only when no
            // key record exists.
            if (keyCode == GameResources.upKey) {
                // 上键（默认 6）
                if (mapView.animState == 0) {
                    mapView.takeExit();
                } else {
                    mapView.placePlayer(-1, 0);
                    mapView.scrollTo(-1);
                    mapView.showTooltip();
                }
                Painter.repaint();
                // While up or down stays held, its branch repeats on every pass, with 100 ms here
                // plus the 60 ms at the end, about 160 ms of waiting per step.
                UiScreens.delay(100);
            } else if (keyCode == GameResources.downKey) {
                // 下键（默认 4）
                if (mapView.animState == 1) {
                    mapView.checkRestore();
                } else {
                    mapView.placePlayer(-1, 1);
                    mapView.scrollTo(-1);
                }
                Painter.repaint();
                UiScreens.delay(100);
            } else if (keyCode == GameResources.leftKey) {
                // 左键（默认 2），长按连续
                mapView.scrollLeft();
                Painter.repaint();
                UiScreens.delay(80);
                // Reset so that an earlier long press does not count toward this one.
                longPressDuration = 0;
                // Holding the key for 1500 ms switches to continuous scrolling that keeps going
                // until any new key event changes currentKey from 0.
                while (currentKey == GameResources.leftKey) {
                    // The counter grows by 80 per pass while each pass waits 120 ms, so it first
                    // reaches 1500 on the 19th pass (1520), after about 80 + 18 × 120 = 2240 ms of
                    // delays.
                    longPressDuration += 80;
                    if (longPressDuration >= 1500) {
                        // currentKey is reset to 0 so the inner loop can detect the next key press,
                        // which ends fast scrolling.
                        currentKey = 0;
                        // 快速连续滚动
                        while (currentKey == 0) {
                            // Fast scrolling steps every 90 ms and stops only when something
                            // writes a nonzero value to currentKey.
                            mapView.scrollLeft();
                            Painter.repaint();
                            UiScreens.delay(90);
                        }
                        // After fast scrolling stops, the scrollLeft below still runs once,
                        // whatever key ended it. The outer test then continues only if that key is
                        // left again.
                        longPressDuration = 0;
                    }
                    mapView.scrollLeft();
                    Painter.repaint();
                    UiScreens.delay(120);
                }
            } else if (keyCode == GameResources.rightKey) {
                // 右键（默认 8），长按连续
                mapView.scrollRight();
                Painter.repaint();
                UiScreens.delay(80);
                longPressDuration = 0;
                // Mirrors the left branch with scrollRight, using the same 80, 120 and 90 ms
                // timings and the same 1500 threshold.
                while (currentKey == GameResources.rightKey) {
                    longPressDuration += 80;
                    if (longPressDuration >= 1500) {
                        currentKey = 0;
                        while (currentKey == 0) {
                            mapView.scrollRight();
                            Painter.repaint();
                            UiScreens.delay(90);
                        }
                        longPressDuration = 0;
                    }
                    mapView.scrollRight();
                    Painter.repaint();
                    UiScreens.delay(120);
                }
            } else if (keyCode == GameResources.confirmKey) {
                // 确认键（默认 5）= 交互
                mapView.interact();
                mapView.scrollTo(-1);
                Painter.repaint();
            } else if (keyCode == GameResources.menuKey) {
                // 菜单键（默认 3）= 游戏菜单
                UiScreens.runGameMenu();
            } else if (keyCode == GameResources.lightSkillKey) {
                // 轻功键（默认 7）= 轻功技能
                UiScreens.runLightSkillMenu();
                // Unlike the game menu branch, the light-skill menu is followed by a rescroll and
                // a repaint.
                mapView.scrollTo(-1);
                Painter.repaint();
            }
            // Runs on every pass, even with no key, so an idle loop polls currentKey every 60 ms.
            UiScreens.delay(60);
        }
    }

    /**
     * 显示消息文本
     */
    private static void showMessage(String text) {
        UiScreens.drawInfoPanel(text);
    }

    /**
     * 显示启动画面
     */
    private static void showSplash() {
        Image splashImage = ImageLoader.loadImage("/page.png");
        Painter.drawImage(splashImage, 0, 0);
        Painter.repaint();
        // Memory is collected after the splash is painted, before account setup begins.
        GameResources.collectGarbage();
    }

    /**
     * 从 RMS 加载设置（key 存储）
     * 读取 32 字节（8 个 int），解析为按键映射
     */
    private static void loadSettingsFromRecord() {
        byte[] data = null;
        try {
            // Opening with create set to true makes the store if it is absent. An empty store
            // means no saved bindings, so the defaults in GameResources stay.
            RecordStore store = RecordStore.openRecordStore("key", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            // Only record 1 is used; saveSettingsToRecord writes the same ID.
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // 32 bytes are 8 big-endian ints from DataOutputStream. Any other length leaves every
        // binding unchanged.
        if (data.length != 32) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            // The read order matches the write order in saveSettingsToRecord: up, down, left,
            // right, confirm, menu, light skill, cancel.
            for (int i = 0; i < 8; i++) {
                GameResources.keyBuffer[i] = dataStream.readInt();
            }
            // If a read fails partway, all eight assignments are skipped, because they follow the
            // loop inside the same try.
            GameResources.upKey = GameResources.keyBuffer[0];
            GameResources.downKey = GameResources.keyBuffer[1];
            GameResources.leftKey = GameResources.keyBuffer[2];
            GameResources.rightKey = GameResources.keyBuffer[3];
            GameResources.confirmKey = GameResources.keyBuffer[4];
            GameResources.menuKey = GameResources.keyBuffer[5];
            GameResources.lightSkillKey = GameResources.keyBuffer[6];
            GameResources.cancelKey = GameResources.keyBuffer[7];
        } catch (Exception e) {
        }
    }

    /**
     * 保存设置到 RMS（key 存储）
     * 序列化 8 个 int 按键码到 RMS
     */
    private static void saveSettingsToRecord() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // keyBuffer is refreshed from the live bindings first, so the record mirrors the current
        // keys.
        GameResources.keyBuffer[0] = GameResources.upKey;
        GameResources.keyBuffer[1] = GameResources.downKey;
        GameResources.keyBuffer[2] = GameResources.leftKey;
        GameResources.keyBuffer[3] = GameResources.rightKey;
        GameResources.keyBuffer[4] = GameResources.confirmKey;
        GameResources.keyBuffer[5] = GameResources.menuKey;
        GameResources.keyBuffer[6] = GameResources.lightSkillKey;
        GameResources.keyBuffer[7] = GameResources.cancelKey;
        // Any failure while writing or in the store is swallowed, and the method returns normally.
        try {
            for (int i = 0; i < 8; i++) {
                dataStream.writeInt(GameResources.keyBuffer[i]);
            }
            // On an empty store addRecord creates the first record, which RMS numbers 1. Later
            // saves overwrite record 1 in place.
            RecordStore store = RecordStore.openRecordStore("key", true);
            byte[] data = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 备份存档：读取 gmudcv RMS 存档上传到服务器
     * 1000 字节 = 250 个 int
     * 读入 MudClient 后由其上传，服务器确认后才算成功
     */
    public static boolean backupSave() {
        byte[] data = null;
        int backupResult = 0;
        try {
            // Every failure path returns false: an empty store, an exception while reading, a
            // wrong length or a failed int read.
            RecordStore store = RecordStore.openRecordStore("gmudcv", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        // 1000 bytes are 250 ints × 4 bytes, the exact size saveGame writes.
        if (data.length != 1000) {
            return false;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            // The raw record goes into requestWords 16 to 265 unchanged, still XOR-encoded and
            // with its checksum in slot 0.
            for (int i = 0; i < 250; i++) {
                MudClient.requestWords[16 + i] = dataStream.readInt();
            }
        } catch (Exception e) {
            return false;
        }
        // The return value of uploadBackup decides the result; only a value above zero counts as a
        // valid save.
        backupResult = MudClient.uploadBackup();
        if (backupResult > 0) {
            return true;
        }
        return false;
    }

    /**
     * 加载存档数据
     * 从 gmudcv RMS 读取 1000 字节（250 个 int）
     */
    private static void loadSaveData() {
        byte[] data = null;
        try {
            // saveData keeps its previous value when the store is empty or the record is not 1000
            // bytes long.
            RecordStore store = RecordStore.openRecordStore("gmudcv", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (data.length != 1000) {
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            // A fresh array is allocated before reading, so a failed read leaves zeros in the
            // remaining slots rather than old values.
            saveData = new int[250];
            for (int i = 0; i < 250; i++) {
                saveData[i] = dataStream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 保存游戏
     *
     * 完整存档流程：
     * 1. 读取 serverMode 写入 values[14]
     * 2. 生成 deviceKey 用于加密（XOR）
     * 3. 调用 PlayerData.computeLevel() 重算等级
     * 4. 构建 250 元素 int 数组 pack：
     *    - [0] 校验和（累加和）
     *    - [1] rawScreenWidth ^ key
     *    - [2] rawScreenHeight ^ key
     *    - [3] backgroundColor ^ key
     *    - [4..9] 角色名称字符编码
     *    - [10..23] 性别/年龄/金钱/五维/等级/魅力/经验/气运
     *    - [24..34] 生命/内力/体力/气血/招式/防御/速度/闪避/暴击
     *    - [35..38] bonus/天赋/精神/道德
     *    - [39..47] avatarId + 8个属性
     *    - [48..49] userId + clientCode(abs)
     *    - [50..209] 32 个物品格 × 5 属性
     *    - [210..249] 40 个 values
     * 5. 条件满足时重算 bonus（分值的一半 + 随机，限制在 0..12）
     * 6. 写入 gmudcv RMS 记录
     * 7. 保存设置到 key RMS
     * 8. 保存物品到 goods RMS
     */
    public static void saveGame() {
        int score = 0;
        int deviceKey = 0;
        int newBonus = 0;
        // serverMode is stored in values[14] first, so it is packed at pack[224] (210 + 14);
        // activateAndLoad restores it from the same slot.
        Counters.values[14] = MudClient.serverMode;
        // saveGame always encodes with the device key and never with the color key. A record
        // decoded with the color key on first activation is therefore re-encoded when
        // activateAndLoad calls saveGame.
        deviceKey = getDeviceKey();
        // Level is recomputed before packing, so pack[18] holds the current value.
        PlayerData.level = PlayerData.computeLevel();
        int[] pack = new int[250];
        // Slot 0 holds the checksum and is filled last, once every other slot is final.
        pack[0] = 0;
        pack[1] = GameResources.rawScreenWidth ^ deviceKey;
        pack[2] = GameResources.rawScreenHeight ^ deviceKey;
        pack[3] = GameResources.backgroundColor ^ deviceKey;
        // Name slots are prefilled with an encoded zero, so a short name decodes with trailing
        // zeros that activateAndLoad counts as empty. Names longer than 6 chars are cut to 6, and
        // for "AB" the slots decode to 65, 66, 0, 0, 0, 0.
        for (int i = 0; i < 6; i++) {
            pack[4 + i] = 0 ^ deviceKey;
        }
        for (int i = 0; i < 6 && i < PlayerData.playerName.length(); i++) {
            pack[4 + i] = PlayerData.playerName.charAt(i) ^ deviceKey;
        }
        pack[10] = PlayerData.gender ^ deviceKey;
        pack[11] = PlayerData.age ^ deviceKey;
        pack[12] = PlayerData.money ^ deviceKey;
        pack[13] = PlayerData.attack ^ deviceKey;
        pack[14] = PlayerData.defense ^ deviceKey;
        pack[15] = PlayerData.stage ^ deviceKey;
        pack[16] = PlayerData.sect ^ deviceKey;
        pack[17] = PlayerData.masterId ^ deviceKey;
        pack[18] = PlayerData.level ^ deviceKey;
        pack[19] = PlayerData.appearance ^ deviceKey;
        pack[20] = PlayerData.experience ^ deviceKey;
        pack[21] = PlayerData.potential ^ deviceKey;
        pack[22] = PlayerData.fame ^ deviceKey;
        pack[23] = PlayerData.forceBonus ^ deviceKey;
        pack[24] = PlayerData.hp ^ deviceKey;
        pack[25] = PlayerData.maxHp ^ deviceKey;
        pack[26] = PlayerData.innerForce ^ deviceKey;
        pack[27] = PlayerData.maxInnerForce ^ deviceKey;
        pack[28] = PlayerData.hpCap ^ deviceKey;
        pack[29] = PlayerData.strength ^ deviceKey;
        pack[30] = PlayerData.agility ^ deviceKey;
        pack[31] = PlayerData.wisdom ^ deviceKey;
        pack[32] = PlayerData.constitution ^ deviceKey;
        pack[33] = PlayerData.energy ^ deviceKey;
        pack[34] = PlayerData.maxEnergy ^ deviceKey;
        pack[35] = PlayerData.bonus ^ deviceKey;
        pack[36] = PlayerData.water ^ deviceKey;
        pack[37] = PlayerData.luck ^ deviceKey;
        pack[38] = PlayerData.food ^ deviceKey;
        pack[39] = PlayerData.avatarId ^ deviceKey;
        for (int i = 0; i < 8; i++) {
            pack[40 + i] = PlayerData.skillSlots[i] ^ deviceKey;
        }
        pack[48] = MudClient.userId ^ deviceKey;
        // The absolute value is stored, so a negative clientCode loads back as positive.
        pack[49] = Math.abs(MudClient.clientCode) ^ deviceKey;
        // The 32 × 5 learnedSkills table is laid out row by row: row 2, column 3 goes to 50 + 10 +
        // 3 = 63, and the last row ends at 209.
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                pack[50 + i * 5 + j] = PlayerData.learnedSkills[i][j] ^ deviceKey;
            }
        }
        // The bonus is recomputed only when money is at least 4096 and either values[11] is still
        // 0 or bonus lies outside 0..12. Setting values[11] to 1 below makes this a one-time pass,
        // unless bonus later leaves that range.
        if (PlayerData.money >= 4096) {
            if (Counters.values[11] == 0 || PlayerData.bonus > 12 || PlayerData.bonus < 0) {
                score = PlayerData.combatPower() + PlayerData.experience / 500
                        + PlayerData.defensePower() - PlayerData.getPenalty();
                // score / 2 plus a random part below score / 2. Score 30 gives 15 +
                // randomBelow(15), which the clamp brings to 12 whenever the random part is not
                // negative.
                newBonus = score / 2 + BattleEngine.randomBelow(score / 2);
                // A low hp or max hp takes up to randomBelow(3) more off before clamping.
                if (PlayerData.hp < 100 || PlayerData.maxHp < 100) {
                    newBonus -= BattleEngine.randomBelow(3);
                }
                if (newBonus < 0) {
                    newBonus = 0;
                }
                if (newBonus > 12) {
                    newBonus = 12;
                }
                // PlayerData.bonus and pack[35] both take the new value; the encoded form replaces
                // what was packed earlier.
                PlayerData.bonus = newBonus;
                pack[35] = newBonus;
                pack[35] = newBonus ^ deviceKey;
                Counters.values[11] = 1;
            }
        }
        // Values are packed after the bonus block, so the values[11] = 1 flag set there is saved
        // in this same record at pack[221].
        for (int i = 0; i < 40; i++) {
            pack[210 + i] = Counters.values[i] ^ deviceKey;
        }
        // The checksum sums the encoded slots 1..249 with int wraparound. activateAndLoad checks
        // it on the still-encoded data, before decoding.
        for (int i = 1; i < 250; i++) {
            pack[0] += pack[i];
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // 250 ints give exactly 1000 bytes, the length that loadSaveData and backupSave require.
        try {
            for (int i = 0; i < 250; i++) {
                dataStream.writeInt(pack[i]);
            }
            RecordStore store = RecordStore.openRecordStore("gmudcv", true);
            byte[] data = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Settings and goods are still written if the main record failed, because the errors above
        // are swallowed.
        saveSettingsToRecord();
        saveGoods();
    }

    /**
     * 加载背包物品数据（从 goods RMS）
     * 读取 32 物品 × 3 属性（第 2 项跳过）
     */
    private static void loadGoods() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("goods", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            data = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Each item takes 3 ints (12 bytes, 384 in all). Column 1 is read and discarded to
            // keep the stream aligned, so inventory[i][1] keeps its current value even though
            // saveGoods writes it.
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 3; j++) {
                    if (j != 1) {
                        PlayerData.inventory[i][j] = dataStream.readInt();
                    } else {
                        dataStream.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 保存背包物品数据（到 goods RMS）
     * 写入 32 物品 × 3 属性
     */
    private static void saveGoods() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // Writes all three columns of each item, in the order loadGoods reads them.
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 3; j++) {
                    dataStream.writeInt(PlayerData.inventory[i][j]);
                }
            }
            RecordStore store = RecordStore.openRecordStore("goods", true);
            byte[] data = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 检查网络支持
     * 委托给 MudClient.isSupported()
     */
    private static int checkConnection() {
        // activateAndLoad treats -1 as no connection and exits.
        return MudClient.isSupported();
    }

    /**
     * 初始化账号系统
     * 首次运行弹出账号对话框，后续直接加载
     */
    private static void initAccount() {
        RecordStore store = null;
        int numRecords = 0;
        try {
            // Only the record count is checked here. A store that cannot be opened counts as 0
            // records and sends the player through first-run setup.
            store = RecordStore.openRecordStore("gmudcv", true);
            numRecords = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
            numRecords = 0;
        }
        if (numRecords == 0) {
            AccountDialog dialog = new AccountDialog();
            dialog.show(display);
            // Blocks the game thread, polling every 500 ms, until the dialog sets done; run() then
            // makes the canvas current again.
            while (!dialog.done) {
                UiScreens.delay(500);
            }
            dialog.releaseFields();
            // needsSetup drives activateAndLoad (server activation) and prepareGame (help,
            // character choice, stat allocation, extra save).
            needsSetup = true;
        } else {
            loadSaveData();
            needsSetup = false;
        }
    }

    /**
     * 计算存档加密密钥：屏幕原始宽 × 高 + 屏幕颜色数
     */
    private static int computeColorKey() {
        // A 240 × 320 screen with 65536 colors gives 76800 + 65536 = 142336. This key only decodes
        // the server's first-run reply when responseWords[8] is 11.
        int colors = display.numColors();
        int key = GameResources.rawScreenWidth * GameResources.rawScreenHeight;
        return key + colors;
    }

    /**
     * 获取设备密钥（从设备属性获取标识符）
     * 优先级：IMEI 多种属性名 → 微平台属性 → 默认字符串
     * 每个字符与其位置+1 异或后累乘得到 int 密钥
     */
    private static int getDeviceKey() {
        // Tries a fixed series of vendor device-identifier properties and then the platform name,
        // and falls back to a fixed string, so the key is never built from a null or empty id. The
        // key depends only on these values, so the same record decodes differently wherever they
        // differ.
        String deviceId = null;
        try {
            deviceId = System.getProperty("com.sonyericsson.imei");
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("phone.imei");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("com.nokia.IMEI");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("com.nokia.mid.imei");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("com.siemens.imei");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("com.motorola.IMEI");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("com.samsung.imei");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("IMEI");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("IMEI");
            }
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = System.getProperty("microedition.platform");
            }
        } catch (Exception e) {
            // A security or other exception while reading properties drops through to the fallback
            // string.
            deviceId = null;
        }
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = "colorversiongmud";
        }
        int key = 1;
        for (int i = 0; i < deviceId.length(); i++) {
            // Operator precedence makes this charAt(i) ^ (i + 1), multiplied in with int
            // wraparound. "AB" gives (65 ^ 1) × (66 ^ 2) = 64 × 64 = 4096.
            key *= deviceId.charAt(i) ^ i + 1;
        }
        return key;
    }

    /**
     * 激活账号并加载数据
     * 首次运行：发送账号信息请求激活
     * 非首次：直接使用从 RMS 读取的数据
     *
     * 数据解密：所有 250 个 int（除校验和）与密钥 XOR
     * 校验：校验和不匹配则清空角色名与槽位
     * 解密后按字段解析到 PlayerData/Counters
     */
    private static void activateAndLoad() {
        // state stays 0 unless the server login runs, so on later launches it never triggers the
        // re-save below.
        int state = 0;
        if (needsSetup) {
            int connResult = checkConnection();
            UiScreens.delay(500);
            if (connResult == -1) {
                UiScreens.drawInfoPanel("无连接可用");
                UiScreens.delay(1500);
                exitGame();
            }
            showMessage("正在激活帐号...");
            // Request words 16..21 carry up to six name characters offset by 100, with zero for
            // unused positions; word 24 carries the device key and word 25 the full name length.
            for (int i = 0; i < 6; i++) {
                MudClient.requestWords[16 + i] = 0;
            }
            for (int i = 0; i < 6 && i < PlayerData.playerName.length(); i++) {
                MudClient.requestWords[16 + i] = PlayerData.playerName.charAt(i) + 100;
            }
            MudClient.requestWords[22] = 0;
            MudClient.requestWords[23] = 0;
            int key = getDeviceKey();
            MudClient.requestWords[24] = key;
            MudClient.requestWords[25] = PlayerData.playerName.length();
            // A state below 1 counts as a failed activation. Otherwise the 250 response words from
            // index 16 become the raw record and are decoded by the same path as a stored record.
            state = MudClient.getLoginState();
            if (state < 1) {
                PlayerData.playerName = null;
                PlayerData.avatarId = -1;
                showMessage("无法激活用户！");
                UiScreens.delay(2000);
                exitGame();
            } else {
                saveData = new int[250];
                for (int i = 0; i < 250; i++) {
                    saveData[i] = MudClient.responseWords[16 + i];
                }
            }
        }
        // Clears any key pressed during setup, so the map loop does not act on it.
        currentKey = 0;
        int xorKey = 0;
        // On first run, responseWords[8] equal to 11 selects the color key. Every other case,
        // including all later launches, uses the device key that saveGame encodes with.
        if (needsSetup && MudClient.responseWords[8] == 11) {
            xorKey = computeColorKey();
        } else {
            xorKey = getDeviceKey();
        }
        // The checksum is summed over the encoded words before the XOR below, which matches how
        // saveGame computed it.
        int checksum = 0;
        for (int i = 1; i < 250; i++) {
            checksum += saveData[i];
        }
        if (checksum != saveData[0]) {
            PlayerData.playerName = null;
            PlayerData.avatarId = -1;
        }
        // Slot 0, the checksum, is not XORed, so only slots 1..249 are decoded.
        for (int i = 1; i < 250; i++) {
            saveData[i] = saveData[i] ^ xorKey;
        }
        // Counts name slots that are neither 0 nor -100, then takes the name from the first
        // nameLen slots, which relies on filled slots coming first. Slots 65, 66, 0, 0, 0, 0 give
        // nameLen 2 and the name "AB".
        int nameLen = 0;
        for (int i = 0; i < 6; i++) {
            if (saveData[4 + i] != 0 && saveData[4 + i] != -100) {
                nameLen++;
            }
        }
        if (nameLen == 0) {
            PlayerData.playerName = null;
            PlayerData.avatarId = -1;
        }
        char[] nameChars = new char[nameLen];
        for (int i = 0; i < nameLen; i++) {
            nameChars[i] = (char) saveData[4 + i];
        }
        PlayerData.playerName = new String(nameChars);
        PlayerData.gender = saveData[10];
        PlayerData.age = saveData[11];
        PlayerData.money = saveData[12];
        PlayerData.attack = saveData[13];
        PlayerData.defense = saveData[14];
        PlayerData.stage = saveData[15];
        PlayerData.sect = saveData[16];
        PlayerData.masterId = saveData[17];
        PlayerData.level = saveData[18];
        PlayerData.appearance = saveData[19];
        PlayerData.experience = saveData[20];
        PlayerData.potential = saveData[21];
        PlayerData.fame = saveData[22];
        PlayerData.forceBonus = saveData[23];
        PlayerData.hp = saveData[24];
        PlayerData.maxHp = saveData[25];
        PlayerData.innerForce = saveData[26];
        PlayerData.maxInnerForce = saveData[27];
        PlayerData.hpCap = saveData[28];
        PlayerData.strength = saveData[29];
        PlayerData.agility = saveData[30];
        PlayerData.wisdom = saveData[31];
        PlayerData.constitution = saveData[32];
        if (PlayerData.strength + PlayerData.agility + PlayerData.constitution + PlayerData.wisdom > 160) {
        }
        PlayerData.energy = saveData[33];
        PlayerData.maxEnergy = saveData[34];
        PlayerData.bonus = saveData[35];
        PlayerData.water = saveData[36];
        PlayerData.luck = saveData[37];
        PlayerData.food = saveData[38];
        PlayerData.avatarId = saveData[39];
        for (int i = 0; i < 8; i++) {
            PlayerData.skillSlots[i] = saveData[40 + i];
        }
        // clientCode comes back as saveGame stored it, which is its absolute value.
        MudClient.userId = saveData[48];
        MudClient.clientCode = saveData[49];
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                PlayerData.learnedSkills[i][j] = saveData[50 + i * 5 + j];
            }
        }
        for (int i = 0; i < 40; i++) {
            Counters.values[i] = saveData[210 + i];
        }
        // Of the screen slots, only the background color is restored; slots 1 and 2 are decoded
        // but not used here.
        GameResources.backgroundColor = saveData[3];
        // Bindings load after the record is decoded, so a saved key record replaces the defaults
        // before the loop starts.
        loadSettingsFromRecord();
        // A state of 2 or a color-key decode re-saves at once, re-encoding with the device key.
        // needsSetup is cleared here, so prepareGame then skips the first-run screens.
        if (state == 2 || needsSetup && MudClient.responseWords[8] == 11) {
            saveGame();
            needsSetup = false;
        }
        // Level is recomputed from the loaded fields rather than taken from slot 18.
        PlayerData.level = PlayerData.computeLevel();
        MudClient.serverMode = Counters.values[14];
    }

    /**
     * 设置锻造结果：写入 Messages 第 77 项的名称与数值，并确保已学会 77 号技能
     */
    private static void applyForgeResult() {
        int forgeQuality = 0;
        int suffixIdx = 0;
        int hasQualitySuffix = 0;
        // values[7] is the category that prepareGame sets in 1..50. It must be at least 1, because
        // it indexes categoryNames[category - 1].
        int category = Counters.values[7];
        String itemName = ItemTable.categoryNames[category - 1];
        // Values[8] / 256 is quality + 1 and the low two bits are the suffix, matching prepareGame:
        // 2 * 256 + 3 gives quality 1 and suffixNames[7].
        if (Counters.values[8] / 256 > 0) {
            forgeQuality = Counters.values[8] / 256 - 1;
            suffixIdx = Counters.values[8] & 3;
            itemName = itemName + ItemTable.suffixNames[forgeQuality * 4 + suffixIdx];
            hasQualitySuffix = 1;
        } else if (Counters.values[8] >= 24) {
            itemName = itemName + ItemTable.suffixNames[Counters.values[8]];
        }
        // Category 20 with defense power 35 gives 20 × 35 / 10 = 70.
        int attackPower = Counters.values[7] * PlayerData.defensePower() / 10;
        Messages.itemNames[77] = itemName;
        Messages.itemAttributes[539] = 2;
        Messages.itemAttributes[540] = Counters.values[5];
        Messages.itemAttributes[541] = attackPower;
        // Only qualities 1 and 0 set an extra attribute, at 542 or 543 respectively, worth 20 -
        // suffix × 5; suffix 3 gives 5.
        if (hasQualitySuffix != 0) {
            if (forgeQuality == 1) {
                Messages.itemAttributes[542] = 20 - suffixIdx * 5;
            } else if (forgeQuality == 0) {
                Messages.itemAttributes[543] = 20 - suffixIdx * 5;
            }
        }
        // The plain-suffix case sets 544 to values[8] - 10, so 30 gives 20. Otherwise it is 20 -
        // suffix × 5, which is 20 when no quality suffix was rolled, since suffixIdx then stays 0.
        if (Counters.values[8] >= 24 && hasQualitySuffix == 0) {
            Messages.itemAttributes[544] = Counters.values[8] - 10;
        } else {
            Messages.itemAttributes[544] = 20 - suffixIdx * 5;
        }
        // A slot below 0 means item 77 is not held, so it is added only once.
        if (PlayerData.findItemSlot(77, 1) < 0) {
            PlayerData.addItem(77);
        }
    }

    /**
     * 更新 tick（游戏初始化流程）
     *
     * 流程：
     * 1. 首次运行：showHelp() + showCredits()，selectCharacter() 选择角色，allocateStats() 分配属性
     * 2. loadGoods() — 加载仓库
     * 3. 判断 values[4]==1 → 随机生成武器，保存并提示
     * 4. 如果 values[9]==1 设置锻造结果
     * 5. 首次运行时保存
     * 6. 按 values[1] 学会对应技能
     */
    private static void prepareGame() {
        Painter.clearScreen();
        if (needsSetup) {
            UiScreens.showHelp();
            UiScreens.showCredits();
            int charType = UiScreens.selectCharacter();
            PlayerData.avatarId = charType;
            if (charType == 1) {
                PlayerData.gender = 1;
            } else {
                PlayerData.gender = 0;
            }
            UiScreens.allocateStats();
        }
        // Goods must be loaded before the checks below, which look up existing items with
        // findItemSlot.
        loadGoods();
        // values[4] == 1 requests a new weapon. The category is randomBelow(50) + 1, and the
        // suffix comes from two rolls: a quality suffix at chance luck + 5, otherwise a plain
        // suffix 24 + randomBelow(13) at chance luck, otherwise none (0).
        if (Counters.values[4] == 1) {
            int category = BattleEngine.randomBelow(50) + 1;
            int suffixRaw = 0;
            if (BattleEngine.rollChance(PlayerData.luck + 5)) {
                int quality = BattleEngine.randomBelow(6) + 1;
                int fixSuffix = BattleEngine.randomBelow(4);
                suffixRaw = quality * 256 + fixSuffix;
            } else if (BattleEngine.rollChance(PlayerData.luck)) {
                suffixRaw = 24 + BattleEngine.randomBelow(13);
            }
            // values[4] is cleared and values[9] set before saveGame, so the forge does not repeat
            // on the next launch and its result is applied from then on.
            Counters.values[4] = 0;
            Counters.values[7] = category;
            Counters.values[8] = suffixRaw;
            Counters.values[9] = 1;
            saveGame();
            showMessage("您的武器铸造成功！");
            UiScreens.waitKey();
        }
        // Runs on every launch once a weapon exists, rebuilding item 77's entry from the saved
        // values[7] and values[8].
        if (Counters.values[9] == 1) {
            applyForgeResult();
        }
        // needsSetup is still true here only if activateAndLoad did not re-save; this save then
        // stores the chosen avatar, gender and stats.
        if (needsSetup) {
            saveGame();
        }
        // values[1] from 1 to 7 maps to items 80 to 86, and the item is added only when
        // findItemSlot reports -1.
        if (Counters.values[1] > 0 && Counters.values[1] < 8) {
            if (PlayerData.findItemSlot(79 + Counters.values[1], 1) == -1) {
                PlayerData.addItem(79 + Counters.values[1]);
            }
        }
    }

    /**
     * 线程运行主方法
     *
     * 游戏启动全流程：
     * 1. 创建画布并设置全屏
     * 2. display.setCurrent(canvas)
     * 3. showSplash()
     * 4. initAccount()
     * 5. 设置全屏模式
     * 6. display.setCurrent(canvas)
     * 7. activateAndLoad()
     * 8. prepareGame()
     * 9. 创建 Timer 和 TimerTask（3000ms 延迟，5000ms 间隔）
     * 10. runGameLoop() — 进入主循环
     */
    public final void run() {
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        canvas.layoutScreen();
        // The canvas is made current before the splash, so the image is drawn onto it.
        display.setCurrent(canvas);
        showSplash();
        initAccount();
        // initAccount may show the account dialog on the same Display, so the canvas is put back
        // in full-screen mode and made current again.
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        activateAndLoad();
        prepareGame();
        timer = new Timer();
        tickTask = new GameTimerTask();
        // The task starts only after loading and preparation. It first runs 3 s later and then
        // every 5 s on the timer's own thread, alongside the loop.
        timer.schedule(tickTask, 3000L, 5000L);
        runGameLoop();
    }

    /**
     * 启动主线程
     */
    public static void startThread() {
        // Starts the thread built in the constructor; a second call throws
        // IllegalThreadStateException.
        thread.start();
    }
}
