package unnamed;

/**
 * 攻击力等级: the words for a fighter's striking power, weakest first. BattleEngine.getLevelIndex
 * rates (strength + weapon hit value + force bonus) / 20 on this scale, capped at the last entry.
 */
public final class LevelData {
    /**
     * There are twelve words, index 0..11, so a sum of 220 or more rates as the last one.
     */
    public static String[] entries = {"软弱无力", "平平无奇", "略有力道", "颇具威势", "刚猛有力", "势大力沉",
            "虎虎生风", "开碑裂石", "力能扛鼎", "排山倒海", "惊天动地", "无坚不摧"};
}
