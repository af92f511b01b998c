package unnamed;

/**
 * Small lookup tables of the quests, the forge, the battle text and the map signs. The quest lists
 * (VillageQuestEvents) use the nine places below; the forge (GameMain.applyForgeResult) builds the
 * name of the home-made weapon from categoryNames and suffixNames.
 */
public final class ItemTable {
    /** The nine places a villain can turn up in ("m" in the villain notices). */
    public static String[] placeNames = {"清水镇", "卧龙镇", "望海镇", "花溪镇", "雪岭镇", "钟鸣镇", "紫云镇", "丹霞镇", "苍岭镇"};

    /**
     * The maps of each place that may hold the villain. Every one ends in a 255 code (and so in a
     * spacer layout cell); map 17, where the villain is handed out, and the maps whose last cell is
     * an exit or an NPC (18-21, 39-43, 57, 88, 90) are left out, and so are the hidden 87 and 89.
     */
    public static int[][] villainMaps = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 38},
            {23, 24, 25, 26, 27, 28, 29, 30},
            {22, 31, 32, 33, 34, 35, 36, 37},
            {44, 45, 46, 47, 48, 49, 50, 51, 52, 53},
            {54, 55, 56, 58},
            {59, 60, 61, 62, 63},
            {64, 65, 66, 67, 68, 69, 70, 71, 72},
            {73, 74, 75, 76, 77, 78},
            {79, 80, 81, 82, 83, 84, 85, 86}
    };

    /** NPCs whose stats and skills a villain copies. */
    public static int[] villainTemplates = {15, 35, 10, 54, 81, 88, 95, 113, 72, 45, 17, 91};

    /** The villain's weapon for each entry of villainTemplates (worn item code, 0 = bare hands). */
    public static int[] villainWeapons = {0x80 | 11, 0x80 | 17, 0x80 | 21, 0x80 | 22, 0x80 | 23, 0x80 | 11, 0x80 | 35, 0x80 | 38,
            0x80 | 21, 0x80 | 11, 0, 0};

    /** NPCs the astrologer may send the player after, weakest first. */
    public static int[] killTargets = {
            11, 16, 31, 12, 103, 51, 102, 132, 133, 134, 65, 20, 32, 50, 75, 40,
            84, 115, 112, 70, 82, 21, 22, 49, 60, 86, 23, 39, 59, 76, 99, 107,
            85, 104, 123, 142, 143, 15, 109, 35, 105, 117, 61, 62, 113, 114, 108, 119,
            7, 45, 88, 91, 95, 78, 3, 48, 120, 121, 55, 68, 83, 98, 116, 42,
            54, 74, 72, 53, 130, 17, 81, 93, 131, 44, 69, 71, 79, 144, 124, 125,
            139, 140
    };

    /** How many leading killTargets a tier may draw: those whose own level is at most 5 * tier + 5. */
    private static int[] tierSizes = {11, 13, 19, 32, 46, 54, 60, 73, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 78, 82};

    /** Number of killTargets entries open to the tier ((level + 5) / 5); the last size for higher tiers. */
    public static int pickGroup(int tier) {
        // A tier below 0 is read as tier 0, so the lookup never indexes before the start of
        // tierSizes.
        if (tier < 0) {
            tier = 0;
        }
        // Every tier past the table shares its last size, 82, which is the whole killTargets list.
        if (tier >= tierSizes.length) {
            tier = tierSizes.length - 1;
        }
        // Tier 3 (levels 10..14) gives 32, so such a player may be sent after any of the first 32
        // targets.
        return tierSizes[tier];
    }

    /**
     * Items (id - 1) that 陈夫人 (NPC 9, the errand) asks for, easiest to get first; each one is a
     * quest reward or is worn by an NPC that can be fought.
     */
    public static int[] errandItems = {
            41, 49, 13, 11, 39, 42, 10, 16, 34, 37, 33, 59, 58, 64, 48, 21,
            20, 66, 22, 31, 53, 52, 65, 61, 32
    };

    /** For a tier (fame / 5, plus 1 past 100000 experience): n such that entries 0..n-2 are used. */
    public static int pickRow(int tier) {
        // A negative tier counts as tier 0.
        if (tier < 0) {
            tier = 0;
        }
        // Two more items per tier: tier 0 gives 3 (entries 0 and 1), and tier 4 gives 11 (entries
        // 0..9).
        int n = 3 + tier * 2;
        // errandItems holds 25 entries, so n stops at 26 and the range 0..n-2 ends on the last
        // entry. The cap applies from tier 12 on (3 + 24 = 27).
        if (n > errandItems.length + 1) {
            n = errandItems.length + 1;
        }
        return n;
    }

    /** Base names of the home-made weapon (category 1..50). */
    public static String[] categoryNames = {
            "寒星", "断水", "流光", "惊鸿", "落日", "孤鸿", "飞霜", "碧落", "凌霄", "追月",
            "听雨", "踏雪", "秋水", "残阳", "烈火", "苍龙", "白虹", "紫霞", "青萍", "墨云",
            "赤焰", "玄冰", "金乌", "银河", "玉衡", "天狼", "北辰", "南山", "东篱", "西风",
            "长风", "惊雷", "破晓", "暮雪", "清霜", "幽兰", "松涛", "竹影", "梅魂", "菊隐",
            "沧海", "昆仑", "大漠", "孤烟", "长河", "落霞", "晚照", "寒潭", "青峰", "啸月"
    };

    /**
     * Name endings of the home-made weapon: quality * 4 + grade (0..23, grade 0 the best of its
     * quality), then the plain endings 24..36.
     */
    public static String[] suffixNames = {
            "断金", "裂石", "破竹", "削铁", "追魂", "追星", "追影", "追风", "镇岳", "镇海",
            "镇山", "镇邪", "通灵", "通玄", "通幽", "通明", "无双", "无极", "无尘", "无痕",
            "天成", "天工", "天巧", "天然", "初成", "小成", "精炼", "百炼", "千锤", "粗坯",
            "乌光", "寒芒", "炎纹", "云纹", "水纹", "龙纹", "虎纹"
    };

    /** Hit locations ("SP" in battle text), drawn by BattleEngine.randomBelow(16). */
    public static String[] hitLocations = {"头部", "颈部", "胸口", "后心", "左肩", "右肩", "左臂", "右臂",
            "左手", "右手", "腰间", "小腹", "左腿", "右腿", "左脚", "右脚"};

    /** The maps that have a signboard (event 0), with the sign's text in signTexts. */
    public static int[] signMaps = {0, 23, 31, 44, 54, 59, 64, 73, 79, 87, 89};

    /**
     * Entry i is the sign of map signMaps[i]. Both arrays hold 11 entries and must change
     * together. Each text starts with the place name on its own line.
     */
    public static String[] signTexts = {
            "清水镇\n镇西的大路通往雪岭、花溪、钟鸣、紫云、苍岭诸镇，镇东的大路通往丹霞、卧龙、望海诸镇。",
            "卧龙镇\n八方门在此开宗立派，门下刀法掌法名动一方。镇中的青龙坛守备森严，闲人莫近。",
            "望海镇\n镇子临海，渔船往来不绝。玄影门隐身镇中，行踪诡秘。玄武坛就在左近。",
            "花溪镇\n溪畔百花盛开。百花谷只收女弟子，以鞭法见长。白虎坛设在镇上。",
            "雪岭镇\n终年积雪。雪岭派剑法冠绝一方。紫煞坛就在镇中。",
            "钟鸣镇\n晨钟暮鼓，莲台寺僧众以杖法见长。朱雀坛设在此地。",
            "紫云镇\n两仪观的道长们剑法精妙，以柔克刚。天微坛就在镇上。",
            "丹霞镇\n紫府宫修习符咒法术，能驱火引雷。地罡坛设在镇中。",
            "苍岭镇\n山高林密。百兽庄门人学猛兽搏击之术，身手矫捷。山岚坛就在附近。",
            "铸兵谷\n谷中有一座熔炉，可为有缘人打造称手的兵器。",
            "隐谷\n山谷幽深，少有人迹。谷中住着一位世外高人。"
    };
}
