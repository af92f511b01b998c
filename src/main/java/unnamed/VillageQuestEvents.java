/*
 * Runs the village NPC dialogue. handleEvent reads an NPC's kind from npcStats[npcId][0] and does
 * one of three things: it shows a random greeting, shows a fixed text, or passes the NPC id to
 * handleOption, whose switch runs a scripted option. The options start jobs and pay rewards: a
 * generated villain in NPC slot 179, visit, errand, kill and chore tasks, and a delivery job.
 * Other options trade items, run a four-duel weapon trial or reset the character for rebirth. The
 * visit, errand and kill tasks share one layout in Counters.counters, five entries per task from
 * index 8 (target, active, done, reward ready, reward amount). Their assigners give no new work
 * while any reward-ready flag at 11, 16 or 21 is set, and option 30 pays out and clears that task.
 * All state lives in static fields of other classes, so the order of calls decides what each step
 * sees.
 */
package unnamed;

/**
 * Static helpers for the village quest system: villain encounters,
 * visit, errand, kill and chore tasks, and the scripted NPC options
 * including the rebirth flow.
 */
public final class VillageQuestEvents {

    /**
     * Appended to every confirm/cancel prompt built in this class before it goes to
     * showOptionMenu.
     */
    public static String promptSuffix = "\n([输入]确认 [跳出]放弃)";

    /**
     * The reward message is built as rewardPrefix, then the amount, then expSuffix or
     * potentialSuffix. Options 14 and 30 build it.
     */
    private static String rewardPrefix      = "你被奖励了：\n";
    private static String expSuffix         = " 点经验 ";
    private static String potentialSuffix   = " 点潜能 ";

    private static String encourageText     = "努力吧，干活去吧！";

    /**
     * The villain's name is one surname plus one numeral drawn independently, which gives 8 × 8 =
     * 64 possible names.
     */
    private static String[] surnames        = {"赵", "钱", "孙", "李", "周", "吴", "郑", "王"};
    private static String[] numerals        = {"一", "二", "三", "四", "五", "六", "七", "八"};

    /**
     * Each 'o' is replaced by the villain's name in slot 179 when this text goes through
     * showMessage.
     */
    private static String strangerAskText   = "在下不是叫你去收服【o】吗？";
    /**
     * Goes through showMessage, so 'o' becomes the villain's name and 'm' becomes the place chosen
     * in spawnEncounter.
     */
    private static String villainAlertText  = "近有恶人【o】在m为非作歹，请速去为民除害！";
    private static String thanksText        = "多谢，奸邪暂时已经除尽了，先歇息一下吧！";

    public  static String peaceText         = "本镇治安良好";
    public  static String wantedText        = "本镇正在缉拿人犯【o】";

    /**
     * Shown by the visit, errand and kill assigners while any reward-ready flag (counters 11, 16
     * or 21) is still 1.
     */
    private static String glowWarningText   = "看你红光满面，还是先去顾炎武处领赏吧！";
    /**
     * The 'o' in the three visit texts is replaced by the target NPC's name through
     * showMessageFor.
     */
    private static String visitPromptText   = "请速去拜见o";
    private static String visitReminderText = "老夫不是说过请速去拜见o吗！";
    private static String taskDoneText      = "你完成了任务，去顾炎武处领赏吧！";

    /**
     * The 'o' in the errand texts is replaced by the wanted item's name from Messages.itemNames.
     */
    private static String elderAskText      = "今天妾身正准备请人去找o,能否帮个忙？";
    private static String elderWaitingText  = "妾身还盼着您的o呢！";
    /**
     * The 'o' in the kill texts is replaced by the target NPC's name, which is stored in
     * counters[18].
     */
    private static String nightSkyText      = "老夫夜观天象，o阳寿已尽，你去解决TA!";
    private static String killReminderText  = "老夫不是让你解决o吗？";

    /**
     * Indexed by counters[23], which assignChoreTask draws from 0..2. That matches the three
     * entries here.
     */
    private static String[] choreNames      = {"扫地", "挑水", "劈柴"};
    private static String tooFamousText     = "唉！你也小有名气了，老身使唤不动你了！";
    private static String elderYearsText    = "老身年事已高，有好心人帮帮我【o】吗？";
    private static String elderDoneText     = "老身吩咐你的事做完了么？";

    // Fills in the villain's name ("o") and location ("m") before showing the text.
    private static void showMessage(String text) {
        // counters[2] holds the place index 0..8 that spawnEncounter drew, and it selects the
        // place name for 'm'.
        text = StringUtil.replaceAll("o", GameData.npcNames[179], text);
        text = StringUtil.replaceAll("m", ItemTable.placeNames[Counters.counters[2]], text);
        UiScreens.showPagedMessage(text);
    }

    /**
     * Only 'o' is replaced here, so texts shown through this method must not rely on an 'm'
     * placeholder.
     */
    private static void showMessageFor(String text, String targetName) {
        text = StringUtil.replaceAll("o", targetName, text);
        UiScreens.showPagedMessage(text);
    }

    // Generates a villain in slot 179, scaled to the player and the number of past encounters.
    private static void spawnEncounter() {
        // counters[0] is set to 1 at the end of a spawn and counters[5] is reset to 0 there. While
        // a villain is active and counters[5] is below 900, asking again only repeats the
        // reminder. From 900 on, a new villain replaces the old one.
        if (Counters.counters[0] != 0 && Counters.counters[5] < 900) {
            showMessage(strangerAskText);
            return;
        }

        // After at least one encounter, a new villain is also held back while counters[5] is under
        // 300, and the thanks text is shown instead.
        if (Counters.counters[5] < 300 && Counters.counters[1] > 0) {
            UiScreens.showPagedMessage(thanksText);
            return;
        }

        // counters[1] counts encounters and counters[34] alternates between 0 and 1. With
        // counters[34] at 0, the count resets after it passes 10. With counters[34] at 1, it
        // resets after it passes 9. Each reset flips counters[34], so the scaling below alternates
        // between a plain round and a doubled round.
        if (Counters.counters[1] > 10 - Counters.counters[34]) {
            if (Counters.counters[34] == 0) {
                Counters.counters[34]++;
            } else {
                Counters.counters[34] = 0;
            }
            Counters.counters[1] = 0;
        }

        // The place index 0..8 is kept in counters[2] for the 'm' placeholder and also chooses the
        // row of candidate maps.
        int place    = BattleEngine.randomBelow(9);
        Counters.counters[2] = place;
        int pick     = BattleEngine.randomBelow(ItemTable.villainMaps[place].length);
        int mapId    = ItemTable.villainMaps[place][pick];
        // The last cell of the chosen map's layout is saved into counters[6] before it is
        // overwritten, so its earlier value is kept.
        int last     = Grid.tileLayouts[mapId].length - 1;
        Counters.counters[6]  = Grid.tileLayouts[mapId][last];
        Grid.tileLayouts[mapId][last]        = 270;
        // The layout cell gets the villain's image 270 and the tile code in the same position gets
        // slot 179, which places the villain on that map.
        ParseTable.tileCodes[mapId][last]   = 179;

        int surname = BattleEngine.randomBelow(surnames.length);
        int numeral = BattleEngine.randomBelow(numerals.length);
        String name = new StringBuffer().append(surnames[surname])
                .append(numerals[numeral]).toString();
        GameData.npcNames[179] = name;

        // The same index is used in villainTemplates and villainWeapons, so each template gets its
        // matching weapon.
        int templateIndex = BattleEngine.randomBelow(ItemTable.villainTemplates.length);
        int templateId    = ItemTable.villainTemplates[templateIndex];

        // Slot 179 is cleared up to the template's row length, not its own.
        for (int col = 0; col < DataTables.npcItems[templateId].length; col++) {
            DataTables.npcItems[179][col] = 0;
        }

        // After clearing, only the first two item entries are set: 42 and the template's weapon.
        DataTables.npcItems[179][0] = 42;
        DataTables.npcItems[179][1] = ItemTable.villainWeapons[templateIndex];

        // Every template stat is copied first. Most columns are then overwritten below with values
        // scaled to the player.
        for (int col = 0; col < DataTables.npcStats[templateId].length; col++) {
            DataTables.npcStats[179][col] = DataTables.npcStats[templateId][col];
        }

        // Runs after the template copy and before getAttack(0) and getDefense(0) are read for
        // columns 9 and 10.
        BattleEngine.syncLocalState();

        // Columns 5..8 are the player's attribute minus 5, plus the encounter count, counted twice
        // when counters[34] is 1. Strength 20, count 3 and counters[34] 1 give 20 - 5 + 3 + 3 =
        // 21. Constitution uses halves instead: constitution 20 with the same values gives 15 + 1
        // + 1 = 17.
        DataTables.npcStats[179][5] = PlayerData.getStrength() - 5
                + Counters.counters[34] * Counters.counters[1] + Counters.counters[1];
        DataTables.npcStats[179][6] = PlayerData.getConstitution() - 5
                + Counters.counters[34] * Counters.counters[1] / 2 + Counters.counters[1] / 2;
        DataTables.npcStats[179][7] = PlayerData.getAgility() - 5
                + Counters.counters[34] * Counters.counters[1] + Counters.counters[1];
        DataTables.npcStats[179][8] = PlayerData.getWisdom() - 5
                + Counters.counters[34] * Counters.counters[1] + Counters.counters[1];

        // Columns 9 and 10 take the attack and defense that BattleEngine reports for unit 0.
        DataTables.npcStats[179][9]  = BattleEngine.getAttack(0);
        DataTables.npcStats[179][10] = BattleEngine.getDefense(0);

        // Max inner force 100 with count 2 gives 50 + 200 / 5 = 90.
        DataTables.npcStats[179][13] = PlayerData.maxInnerForce / 2
                + Counters.counters[1] * PlayerData.maxInnerForce / 5;
        // Column 14 gets the same value as column 13.
        DataTables.npcStats[179][14] = PlayerData.maxInnerForce / 2
                + Counters.counters[1] * PlayerData.maxInnerForce / 5;

        // With randomBelow(n) giving 0..n-1, count 2 and counters[34] 0 draw from 600, so the
        // result is 90..689.
        DataTables.npcStats[179][16] = BattleEngine.randomBelow(
                Counters.counters[1] * 300 + Counters.counters[34] * Counters.counters[1] * 200) + 90;

        // The count goes up only after columns 5..16 are set, so those use the old count. Columns
        // 3 and 4, hp, the skill level and counters[3]/[4] all use the new count.
        Counters.counters[1]++;

        // With 5000 experience and the new count 2, this gives 100 + 2 × 500 = 1100.
        DataTables.npcStats[179][3] = 100 + Counters.counters[1] * (PlayerData.experience / 10);
        // With no max inner force, this stat stays 0 whatever the count.
        if (PlayerData.maxInnerForce > 0) {
            DataTables.npcStats[179][4] = Counters.counters[1]
                    + Counters.counters[34] * Counters.counters[1];
        } else {
            DataTables.npcStats[179][4] = 0;
        }

        // Column 0 is the kind that handleEvent reads. If handleEvent is called for slot 179 and
        // the visit check doesn't catch it, 77 is positive, so text 77 is shown.
        DataTables.npcStats[179][1] = 0;
        DataTables.npcStats[179][0] = 77;

        // maxHp 400 with the new count 2 gives 200 + 2 × 400 / 4 = 400. The same value is written
        // to columns 15, 12 and 11.
        int hp = PlayerData.maxHp / 2 + Counters.counters[1] * PlayerData.maxHp / 4;
        DataTables.npcStats[179][15] = hp;
        DataTables.npcStats[179][12] = hp;
        DataTables.npcStats[179][11] = hp;

        // updateCombatRating(0) runs before unitStats[0][62] is read, so the value read is the refreshed
        // one.
        int skillLevel = PlayerData.getTopSkillLevel();
        BattleEngine.updateCombatRating(0);
        if (BattleEngine.unitStats[0][62] > 20) {
            // A refreshed combat rating above 20 lowers the villain's skill level by 10.
            skillLevel -= 10;
        }
        // Top skill 100, rating not above 20, count 3 and counters[34] 1 give 100 + 1 + 6 = 107.
        // Top skill 100 with count 8 and counters[34] 0 gives 100 + 0 + 21 - 5 = 116.
        skillLevel = skillLevel + Counters.counters[34] * Counters.counters[1] / 2
                + (Counters.counters[1] - 1) * 3;
        if (Counters.counters[1] > 7) {
            skillLevel -= 5;
        }
        // The skill level is kept within 0..250.
        if (skillLevel > 250) {
            skillLevel = 250;
        }
        if (skillLevel < 0) {
            skillLevel = 0;
        }

        // Skills are stored as a count followed by id/value pairs. The ids are copied from the
        // template, and every value is set to the computed skill level.
        int skillCount = GameData.npcSkills[templateId][0];
        GameData.npcSkills[179][0] = skillCount;
        for (int k = 0; k < skillCount; k++) {
            GameData.npcSkills[179][1 + k * 2]     = GameData.npcSkills[templateId][1 + k * 2];
            GameData.npcSkills[179][1 + k * 2 + 1] = skillLevel;
        }

        // Both random bounds and floors grow with the count. Count 1, agility 10 and wisdom 10
        // give counters[3] from 40 to 199.
        Counters.counters[3] = BattleEngine.randomBelow(
                PlayerData.getAgility() * 2 + PlayerData.getWisdom() * 4
                        + Counters.counters[1] * 100)
                + Counters.counters[1] * 40;

        // Count 1, agility 10 and wisdom 10 draw from 10 + 20 + 50 = 80 and add 20, so counters[4]
        // falls in 20..99.
        Counters.counters[4] = BattleEngine.randomBelow(
                PlayerData.getAgility() + PlayerData.getWisdom() * 2
                        + Counters.counters[1] * 50)
                + Counters.counters[1] * 20;

        showMessage(villainAlertText);

        // Resetting counters[5] restarts the 300/900 thresholds checked at the top. counters[0]
        // marks the villain active, and the defeat flag of slot 179 is cleared so the new villain
        // is not counted as already beaten.
        Counters.counters[5] = 0;
        Counters.counters[0] = 1;
        MapView.defeatedNpcs[179] = 0;
    }

    /**
     * Kill task uses counters 18..22: target, active, done, reward ready and reward amount.
     */
    private static void assignKillTask() {
        // counters 11, 16 and 21 are the reward-ready flags of the visit, errand and kill tasks.
        // Any one of them blocks a new kill task until option 30 pays it out.
        for (int i = 0; i < 3; i++) {
            if (Counters.counters[11 + i * 5] == 1) {
                UiScreens.showPagedMessage(glowWarningText);
                return;
            }
        }

        // counters[19] marks an active kill task. If counters[20] (done) is set, the reward is
        // flagged ready, and otherwise the target is named again.
        if (Counters.counters[19] != 0) {
            if (Counters.counters[20] != 0) {
                Counters.counters[21] = 1;
                UiScreens.showPagedMessage(taskDoneText);
            } else {
                showMessageFor(killReminderText, GameData.npcNames[Counters.counters[18]]);
            }
            return;
        }

        // The level is shifted by 5 before dividing, so level 12 gives pickGroup(17 / 5) =
        // pickGroup(3).
        int level = PlayerData.computeLevel() + 5;
        int group = ItemTable.pickGroup(level / 5);
        // A group size of 0 means no target is available. The method then returns without a
        // message and leaves the task inactive.
        if (group == 0) {
            return;
        }
        // The target is drawn from the first group entries of killTargets, index 0..group-1.
        int idx   = BattleEngine.randomBelow(group);
        int npcId = ItemTable.killTargets[idx];

        Counters.counters[18] = npcId;
        Counters.counters[19] = 1;
        Counters.counters[20] = 0;
        Counters.counters[21] = 0;
        // Agility 10 and wisdom 10 give a reward amount of 0..59. Unlike the visit and errand
        // amounts, this one has no minimum of 5.
        Counters.counters[22] = BattleEngine.randomBelow(
                PlayerData.getAgility() * 4 + PlayerData.getWisdom() * 2);

        showMessageFor(nightSkyText, GameData.npcNames[Counters.counters[18]]);
    }

    /**
     * Errand task uses counters 13..17: item id, active, done, reward ready and reward amount.
     */
    private static void assignErrandTask() {
        for (int i = 0; i < 3; i++) {
            if (Counters.counters[11 + i * 5] == 1) {
                UiScreens.showPagedMessage(glowWarningText);
                return;
            }
        }

        // While an errand is active, one of the wanted item is looked for. Finding it consumes it
        // and sets done and reward ready together, so an errand needs no second conversation,
        // unlike the visit and kill tasks.
        if (Counters.counters[14] != 0) {
            int slot = PlayerData.findItemSlot(Counters.counters[13], 1);
            if (slot >= 0) {
                PlayerData.consumeItem(slot, 1);
                Counters.counters[15] = 1;
                Counters.counters[16] = 1;
                UiScreens.showPagedMessage(taskDoneText);
            } else {
                showMessageFor(elderWaitingText, Messages.itemNames[Counters.counters[13]]);
            }
            return;
        }

        // Past 100000 experience the row passed to pickRow moves up by one.
        int tier = 0;
        if (PlayerData.experience > 100000) {
            tier = 1;
        }

        // Reputation 20 plus tier 1 gives pickRow(5). If pickRow returns 5, the index is drawn
        // from 0..3, one fewer than the row value.
        int row   = ItemTable.pickRow(PlayerData.getReputation() / 5 + tier);
        int idx   = BattleEngine.randomBelow(row - 1);
        // The stored item id is the table entry plus 1, and itemNames is indexed by that shifted
        // id.
        Counters.counters[13] = ItemTable.errandItems[idx] + 1;
        Counters.counters[14] = 1;
        Counters.counters[15] = 0;
        Counters.counters[16] = 0;
        // Agility 10 draws 0..29. Any draw below 5 is raised to 5, so the amount is always at
        // least 5.
        Counters.counters[17] = BattleEngine.randomBelow(PlayerData.getAgility() * 3);
        if (Counters.counters[17] < 5) {
            Counters.counters[17] = 5;
        }

        showMessageFor(elderAskText, Messages.itemNames[Counters.counters[13]]);
    }

    /**
     * Visit task uses counters 8..12: target, active, met, reward ready and reward amount.
     */
    private static void assignVisitTask() {
        // One-time event: past 80000 experience without item 79 and with values[1] clear, this runs
        // instead of a visit task.
        if (PlayerData.experience > 80000 && Counters.values[1] == 0
                && PlayerData.findItemSlot(79, 1) < 0) {
            // Adding item 79 here means findItemSlot(79, 1) finds it afterwards, so this event
            // does not come back while the player holds that item.
            PlayerData.addItem(79);
            UiScreens.showTextById(158);
            return;
        }

        for (int i = 0; i < 3; i++) {
            if (Counters.counters[11 + i * 5] == 1) {
                UiScreens.showPagedMessage(glowWarningText);
                return;
            }
        }

        // counters[9] marks an active visit. The met flag counters[10] is set by handleEvent when
        // the player talks to the target, and here it turns into reward ready.
        if (Counters.counters[9] != 0) {
            if (Counters.counters[10] != 0) {
                Counters.counters[11] = 1;
                UiScreens.showPagedMessage(taskDoneText);
            } else {
                showMessageFor(visitReminderText, GameData.npcNames[Counters.counters[8]]);
            }
            return;
        }

        // A local copy is used because the division below needs a non-zero value, so 0 experience
        // counts as 100.
        int experience = PlayerData.experience;
        if (experience == 0) {
            experience = 100;
        }

        // The pool of possible targets grows with experience.
        int range;
        if (PlayerData.experience > 1000) {
            range = 146;
        } else {
            // Experience 100 gives 37 / 10 = 3, experience 500 gives 37 / 2 = 18 and experience
            // 1000 gives 37 / 1 = 37. Below 27 experience the divisor passes 37, so the result is
            // 0.
            range = 37 / (1000 / experience);
        }
        if (range == 0) {
            range = 1;
        }

        int target;
        // The draw is repeated until the target is allowed. Below 100000 experience ids 129, 137,
        // 139 and 141 are rejected too. With range 1 the only draw is 0, which is always accepted.
        do {
            target = BattleEngine.randomBelow(range);
        } while (target == 5 || target == 9 || target == 30
                || (PlayerData.experience < 100000
                    && (target == 129 || target == 137 || target == 139 || target == 141)));

        Counters.counters[8] = target;
        Counters.counters[9] = 1;
        Counters.counters[10] = 0;
        Counters.counters[11] = 0;
        // Same rule as the errand amount: 0..agility × 3 - 1, raised to at least 5.
        Counters.counters[12] = BattleEngine.randomBelow(PlayerData.getAgility() * 3);
        if (Counters.counters[12] < 5) {
            Counters.counters[12] = 5;
        }

        showMessageFor(visitPromptText, GameData.npcNames[Counters.counters[8]]);
    }

    private static void handleOption(int optionId) {
        // Option ids are the NPC ids passed in from handleEvent.
        switch (optionId) {
            case 0:
                // Shows text 24 or 25.
                UiScreens.showTextById(24 + BattleEngine.randomBelow(2));
                return;

            case 1: {
                // The trade needs a slot found for item 6 whose column 2 holds exactly 2.
                // Confirming consumes two and gives item 40, the item that option 29 takes in
                // trade.
                int slot = PlayerData.findItemSlot(6, 2);
                if (slot >= 0 && PlayerData.inventory[slot][2] == 2) {
                    String body = TextLookup.getText(28);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = new StringBuffer().append(body).append(promptSuffix).toString();
                    UiScreens.delay(80);
                    // Any key other than confirm or cancel is ignored and the loop waits for the
                    // next key.
                    for (int choice = UiScreens.showOptionMenu(prompt, 8, 8); ; choice = UiScreens.waitKey()) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 2);
                            PlayerData.addItem(40);
                            return;
                        }
                        if (choice == GameResources.cancelKey) {
                            return;
                        }
                    }
                }
                // Without the trade, text 26 is shown when rollChance(80) is true and text 27
                // otherwise.
                if (BattleEngine.rollChance(80)) {
                    UiScreens.showTextById(26);
                } else {
                    UiScreens.showTextById(27);
                }
                return;
            }

            case 2:
                spawnEncounter();
                return;

            case 4: {
                int slot = PlayerData.findItemSlot(5, 1);
                // Text 30 is shown whether or not the player holds item 5. The prompt only appears
                // when the item is found.
                UiScreens.showTextById(30);
                if (slot >= 0) {
                    String body = TextLookup.getText(31);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    // The loop stops on confirm or cancel. Only confirm trades one item 5 for item
                    // 12.
                    while (!(choice == GameResources.confirmKey)) {
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                    if (choice == GameResources.confirmKey) {
                        PlayerData.consumeItem(slot, 1);
                        PlayerData.addItem(12);
                        GameMain.mapView.scrollTo(-1);
                        UiScreens.showTextById(32);
                    }
                }
                return;
            }

            case 5:
                assignVisitTask();
                return;

            case 6:
                // Leaving the sect is offered once, past 400000 experience. values[12] then stays
                // set and later visits fall through to the greeting.
                if (Counters.values[12] == 0 && PlayerData.experience > 400000) {
                    UiScreens.showPagedMessage("你也有些本事了，可以脱离师门好好创业一番！");
                    UiScreens.delay(100);
                    // The stored key is cleared before the menu opens.
                    GameMain.currentKey = 0;
                    int choice = UiScreens.showOptionMenu(
                            new StringBuffer().append("是否要脱离师门？").append(promptSuffix).toString(),
                            8, 32);
                    while (!(choice == GameResources.confirmKey)) {
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                    // Cancelling leaves values[12] at 0, so the offer comes back on the next
                    // visit.
                    if (choice == GameResources.confirmKey) {
                        PlayerData.masterId       = 0;
                        PlayerData.sect  = 0;
                        Counters.values[12]      = 1;
                    }
                    return;
                }
                showGreeting();
                return;

            case 9:
                assignErrandTask();
                return;

            case 13:
                // The delivery job is only given between 1000 and 20000 experience. counters[25]
                // marks a delivery in progress.
                if (PlayerData.experience < 1000) {
                    UiScreens.showTextById(13);
                } else if (PlayerData.experience > 20000) {
                    UiScreens.showTextById(14);
                } else if (Counters.counters[25] == 1) {
                    UiScreens.showTextById(12);
                } else if (Counters.counters[29] < 240 && Counters.counters[26] > 0) {
                    UiScreens.showTextById(16);
                } else if (PlayerData.addItem(87)) {
                    UiScreens.showTextById(17);
                    Counters.counters[25] = 1;
                    Counters.counters[26]++;
                    if (Counters.counters[27] < 40) {
                        Counters.counters[27] = 40;
                    } else {
                        Counters.counters[27] += BattleEngine.randomBelow(10) + 1;
                    }
                    if (Counters.counters[28] < 20) {
                        Counters.counters[28] = 20;
                    } else {
                        Counters.counters[28] += BattleEngine.randomBelow(5) + 1;
                    }
                    Counters.counters[29] = 0;
                } else {
                    // If item 87 cannot be added, the job is not started.
                    UiScreens.showTextById(15);
                    Counters.counters[25] = 0;
                }
                return;

            case 14: {
                // Without a delivery in progress, text 18 is shown and nothing changes.
                if (Counters.counters[25] == 0) {
                    UiScreens.showTextById(18);
                    return;
                }
                int slot = PlayerData.findItemSlot(87, 1);
                if (slot >= 0) {
                    PlayerData.consumeItem(slot, 1);
                    UiScreens.showTextById(20);
                    // The reward amounts stay in counters 27 and 28, so the next delivery raises
                    // them from these values.
                    PlayerData.experience += Counters.counters[27];
                    PlayerData.potential   += Counters.counters[28];
                    Counters.counters[25]   = 0;
                    UiScreens.showPagedMessage(rewardPrefix
                            + Counters.counters[27] + expSuffix
                            + Counters.counters[28] + potentialSuffix);
                } else {
                    // Without item 87 the delivery is ended with no reward.
                    UiScreens.showTextById(19);
                    Counters.counters[25] = 0;
                }
                return;
            }

            case 19: {
                // Trades 30 of item 74 for item 33. Text 33 is shown either way.
                int slot = PlayerData.findItemSlot(74, 30);
                UiScreens.showTextById(33);
                if (slot >= 0) {
                    String body = TextLookup.getText(34);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = new StringBuffer().append(body).append(promptSuffix).toString();
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 30);
                            PlayerData.addItem(33);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(35);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 24:
                assignChoreTask();
                return;

            case 25:
                assignKillTask();
                return;

            case 27: {
                // Shows one of texts 36..38.
                int textId = BattleEngine.randomBelow(3) + 36;
                UiScreens.showTextById(textId);
                return;
            }

            case 29: {
                // Trades item 40 for item 43. Text 40 is shown either way.
                int slot = PlayerData.findItemSlot(40, 1);
                UiScreens.showTextById(40);
                if (slot >= 0) {
                    String body = TextLookup.getText(41);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 1);
                            PlayerData.addItem(43);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(42);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 30: {
                // Pays out the first finished task; each task uses five counters.
                for (int i = 0; i < 3; i++) {
                    if (Counters.counters[11 + i * 5] == 1) {
                        // For the kill task (i = 2) the reward is the stored amount plus
                        // 0..luck-1.
                        int reward = Counters.counters[12 + i * 5]
                                + BattleEngine.randomBelow(PlayerData.luck);
                        // For the first two tasks the drawn reward is replaced by the sum of the
                        // visit and errand amounts, so luck has no effect there.
                        if (i < 2) {
                            reward = Counters.counters[12] + Counters.counters[17];
                        }

                        // When the roll fails, potential gets the reward plus an extra
                        // 0..luck/2-1. The message shows only the base reward.
                        if (BattleEngine.rollChance(75)) {
                            PlayerData.experience += reward;
                            UiScreens.showPagedMessage(rewardPrefix + reward + expSuffix);
                        } else {
                            PlayerData.potential += reward + BattleEngine.randomBelow(PlayerData.luck / 2);
                            UiScreens.showPagedMessage(rewardPrefix + reward + potentialSuffix);
                        }

                        // Clears reward ready, done, active and target for the paid task. The
                        // amount entry stays until the next assignment overwrites it.
                        Counters.counters[11 + i * 5] = 0;
                        Counters.counters[10 + i * 5] = 0;
                        Counters.counters[9 + i * 5]  = 0;
                        Counters.counters[8 + i * 5]  = 0;
                        return;
                    }
                }
                // Shown when no task has a reward ready.
                UiScreens.showPagedMessage(encourageText);
                return;
            }

            case 36: {
                // Trades item 10 for item 62. Text 45 is shown either way.
                int slot = PlayerData.findItemSlot(10, 1);
                UiScreens.showTextById(45);
                if (slot >= 0) {
                    String body = TextLookup.getText(46);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 1);
                            PlayerData.addItem(62);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(47);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 46: {
                // Trades item 69 for item 68. The roll picks text 48 or 49 before the offer.
                int slot = PlayerData.findItemSlot(69, 1);
                if (BattleEngine.rollChance(80)) {
                    UiScreens.showTextById(48);
                } else {
                    UiScreens.showTextById(49);
                }
                if (slot >= 0) {
                    String body = TextLookup.getText(50);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 1);
                            PlayerData.addItem(68);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(51);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 63: {
                // Trades item 72 for item 71 after showing text 64 or 65.
                int slot = PlayerData.findItemSlot(72, 1);
                UiScreens.showTextById(64 + BattleEngine.randomBelow(2));
                if (slot >= 0) {
                    String body = TextLookup.getText(66);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 1);
                            PlayerData.addItem(71);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(67);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 67: {
                // Trades item 29 for item 28 after showing text 54 or 55.
                int slot = PlayerData.findItemSlot(29, 1);
                UiScreens.showTextById(54 + BattleEngine.randomBelow(2));
                if (slot >= 0) {
                    String body = TextLookup.getText(56);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 1);
                            PlayerData.addItem(28);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(57);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 89: {
                // Trades ten of item 2 for item 70 after showing text 59, 60 or 61.
                int slot = PlayerData.findItemSlot(2, 10);
                UiScreens.showTextById(59 + BattleEngine.randomBelow(3));
                if (slot >= 0) {
                    String body = TextLookup.getText(62);
                    UiScreens.showTwoLineMessage(body);
                    String prompt = body + promptSuffix;
                    int choice = UiScreens.showOptionMenu(prompt, 8, 8);
                    while (true) {
                        if (choice == GameResources.confirmKey) {
                            PlayerData.consumeItem(slot, 10);
                            PlayerData.addItem(70);
                            GameMain.mapView.scrollTo(-1);
                            UiScreens.showTextById(63);
                            return;
                        }
                        if (choice == GameResources.cancelKey) break;
                        choice = UiScreens.waitKey();
                    }
                }
                return;
            }

            case 110: {
                int slot = PlayerData.findItemSlot(88, 1);
                // Needs item 88, sect 6, skill 38 at 150 or more and skill 2 above 60. Success
                // sets values[0].
                if (slot >= 0 && PlayerData.sect == 6) {
                    // If the player has the item and sect but not both skill levels, the item is
                    // kept and the greeting is shown.
                    if (PlayerData.getSkillLevel(38) >= 150 && PlayerData.getSkillLevel(2) > 60) {
                        UiScreens.showTextById(21);
                        PlayerData.consumeItem(slot, 1);
                        Counters.values[0] = 1;
                    } else {
                        showGreeting();
                    }
                } else {
                    showGreeting();
                }
                return;
            }

            case 136:
                // Each purchase costs 500000 and adds one luck. Buying at luck 250 gives 251,
                // which is set to 0.
                if (PlayerData.money >= 500000) {
                    PlayerData.money -= 500000;
                    PlayerData.luck++;
                    if (PlayerData.luck > 250) {
                        PlayerData.luck = 0;
                    }
                    UiScreens.showTextById(23);
                } else {
                    UiScreens.showTextById(22);
                }
                return;

            case 145: {
                // Four consecutive duels; each must be won with the required weapon equipped.
                if (Counters.values[2] != 0) {
                    // After the trial has been passed, every later visit shows text 195 and moves
                    // the player to map 87 at (0, 5).
                    UiScreens.showTextById(195);
                    GameMain.mapView.loadMap(87);
                    GameMain.mapView.placePlayer(0, 5);
                    GameMain.mapView.scrollTo(0);
                    return;
                }
                if (PlayerData.experience < 100000) {
                    UiScreens.showTextById(109);
                    return;
                }
                UiScreens.showTextById(196);
                UiScreens.showTextById(88);
                int enemySprite = 202;
                // All four duels are against NPC 146 with image 202, using these battle settings.
                BattleEngine.localSide      = 0;
                BattleEngine.opponentImageId   = enemySprite;
                BattleEngine.opponentId    = 146;
                BattleEngine.battleMode     = 1;
                BattleEngine.networkMode    = 0;
                // addItem(11) hands over the first weapon. If it returns false, the trial does not
                // start.
                if (PlayerData.addItem(11)) {
                    UiScreens.showTextById(90);
                    // restoreNpc(146) runs before each duel, so each round starts against the
                    // restored opponent.
                    GameData.restoreNpc(146);
                    BattleEngine.runBattle();
                    GameMain.currentKey = 0;
                    GameMain.mapView.scrollTo(-1);
                    // A round counts as lost when the player's hp is below half of maxHp, or when
                    // unitStats[1][1] is above half of unitStats[1][3]. With maxHp 400, ending at
                    // 199 hp loses.
                    if (PlayerData.hp < PlayerData.maxHp / 2
                            || BattleEngine.unitStats[1][1] > BattleEngine.unitStats[1][3] / 2) {
                        UiScreens.showTextById(95);
                        return;
                    }
                    // Equipment slot 15 must hold the weapon just handed out. Otherwise the trial
                    // ends without values[2] being set.
                    if (PlayerData.equipment[15] != 11) {
                        UiScreens.showPagedMessage("莫邪哼了一声：我们考的是刀，你这算什么");
                        return;
                    }
                    // The weapon is taken back before the next one is given. Weapons go 11, 17,
                    // 21, 22, with round texts 90 to 93.
                    int slot = PlayerData.findItemSlot(11, 1);
                    if (slot != -1) {
                        PlayerData.takeItem(11, 1);
                    }
                    UiScreens.showTextById(96);
                    PlayerData.addItem(17);
                    UiScreens.showTextById(91);
                    GameData.restoreNpc(146);
                    BattleEngine.runBattle();
                    GameMain.currentKey = 0;
                    GameMain.mapView.scrollTo(-1);
                    if (PlayerData.hp < PlayerData.maxHp / 2
                            || BattleEngine.unitStats[1][1] > BattleEngine.unitStats[1][3] / 2) {
                        UiScreens.showTextById(95);
                        return;
                    }
                    if (PlayerData.equipment[15] != 17) {
                        UiScreens.showPagedMessage("莫邪哼了一声：我们考的是剑，你这算什么");
                        return;
                    }
                    slot = PlayerData.findItemSlot(17, 1);
                    if (slot != -1) {
                        PlayerData.takeItem(17, 1);
                    }
                    UiScreens.showTextById(96);
                    PlayerData.addItem(21);
                    UiScreens.showTextById(92);
                    GameData.restoreNpc(146);
                    BattleEngine.runBattle();
                    GameMain.currentKey = 0;
                    GameMain.mapView.scrollTo(-1);
                    if (PlayerData.hp < PlayerData.maxHp / 2
                            || BattleEngine.unitStats[1][1] > BattleEngine.unitStats[1][3] / 2) {
                        UiScreens.showTextById(95);
                        return;
                    }
                    if (PlayerData.equipment[15] != 21) {
                        UiScreens.showPagedMessage("莫邪哼了一声：我们考的是杖，你这算什么");
                        return;
                    }
                    slot = PlayerData.findItemSlot(21, 1);
                    if (slot != -1) {
                        PlayerData.takeItem(21, 1);
                    }
                    UiScreens.showTextById(96);
                    PlayerData.addItem(22);
                    UiScreens.showTextById(93);
                    GameData.restoreNpc(146);
                    BattleEngine.runBattle();
                    GameMain.currentKey = 0;
                    GameMain.mapView.scrollTo(-1);
                    if (PlayerData.hp < PlayerData.maxHp / 2
                            || BattleEngine.unitStats[1][1] > BattleEngine.unitStats[1][3] / 2) {
                        UiScreens.showTextById(95);
                        return;
                    }
                    if (PlayerData.equipment[15] != 22) {
                        UiScreens.showPagedMessage("莫邪哼了一声：我们考的是鞭，你这算什么");
                        return;
                    }
                    slot = PlayerData.findItemSlot(22, 1);
                    if (slot != -1) {
                        PlayerData.takeItem(22, 1);
                    }
                    UiScreens.showTextById(94);
                    // values[2] is set only after the fourth round, so an earlier loss means the
                    // next attempt starts from round one.
                    Counters.values[2] = 1;
                    GameMain.mapView.loadMap(87);
                    GameMain.mapView.placePlayer(0, 5);
                    GameMain.mapView.scrollTo(0);
                    return;
                } else {
                    UiScreens.showTextById(89);
                    return;
                }
            }

            case 156: {
                boolean allowed = false;
                // Rebirth is possible only while values[10] is 0..5, with at least 6 learned skills
                // and level 150 + 5 * values[10]. For example, values[10] = 2 needs level 160.
                if (Counters.values[10] >= 0 && Counters.values[10] <= 5) {
                    int requiredLevel = 150 + Counters.values[10] * 5;
                    if (PlayerData.skillCount() >= 6 && PlayerData.computeLevel() >= requiredLevel) {
                        allowed = true;
                    }
                }
                if (!allowed) {
                    UiScreens.showPagedMessage("身处异世，便陷入无尽的轮回之中，你已与红尘无缘了！");
                    return;
                }
                UiScreens.showPagedMessage("你已可以轮回转世了！");
                // Pauses before showing the confirmation menu.
                UiScreens.delay(200);

                int choice = UiScreens.showOptionMenu(new StringBuffer()
                                .append("您确定要轮回一次吗？将会丢失所有资料并得到更多的初始点数。")
                                .append(promptSuffix).toString(),
                        16, GameResources.screenHeight / 2 - 50);
                // The menu loops until cancel. Only confirm runs the reset, which ends with saving
                // and exiting.
                while (choice != GameResources.cancelKey) {
                    if (choice == GameResources.confirmKey) {
                        // Rebirth: reset the character and raise the starting attributes.
                        PlayerData.stage       = 0;
                        PlayerData.age   = 3584;
                        PlayerData.sect = 0;
                        PlayerData.attack      = 0;
                        PlayerData.defense     = 0;
                        PlayerData.maxHp      = 100;
                        PlayerData.hpCap         = 100;
                        PlayerData.hp         = 100;
                        PlayerData.innerForce       = 0;
                        PlayerData.appearance       = 0;
                        PlayerData.maxInnerForce      = 0;
                        PlayerData.forceBonus    = 0;
                        PlayerData.water      = 100;
                        PlayerData.food     = 100;
                        PlayerData.experience = 0;
                        PlayerData.potential  = 0;
                        PlayerData.money      = 0;
                        PlayerData.energy = 20;
                        PlayerData.maxEnergy    = 20;
                        PlayerData.bonus     = 0;
                        PlayerData.fame     = 0;
                        PlayerData.luck       = 0;
                        PlayerData.masterId     = 0;

                        // Each of the 32 learned-skill rows gets 255 in column 0 and 0 in the
                        // other four columns.
                        for (int row = 0; row < 32; row++) {
                            for (int col = 0; col < 5; col++) {
                                if (col == 0) {
                                    PlayerData.learnedSkills[row][col] = 255;
                                } else {
                                    PlayerData.learnedSkills[row][col] = 0;
                                }
                            }
                        }
                        // Values 0..9 and 11 are cleared. values[10] keeps the rebirth count and
                        // values[12] is left as it was.
                        for (int i = 0; i < 10; i++) {
                            Counters.values[i] = 0;
                        }
                        Counters.values[11] = 0;
                        // All eight skill slots are set to 255.
                        for (int i = 0; i < 8; i++) {
                            PlayerData.skillSlots[i] = 255;
                        }
                        // Rebirth is allowed only while values[10] is 0..5, and the count is
                        // capped at 5, so from values[10] = 5 it stays 5.
                        int rebirthCount = Counters.values[10] + 1;
                        if (rebirthCount > 5) {
                            rebirthCount = 5;
                        }
                        Counters.values[10] = rebirthCount;

                        // The first rebirth starts every attribute at 24. The fifth and later
                        // start at 40.
                        int baseValue = 20 + rebirthCount * 4;
                        PlayerData.strength   = baseValue;
                        PlayerData.agility    = baseValue;
                        PlayerData.wisdom  = baseValue;
                        PlayerData.constitution      = baseValue;

                        // allocateStats runs after the base attributes are set and before the game
                        // is saved.
                        UiScreens.allocateStats();
                        GameMain.currentKey  = 0;
                        // age is set again after allocateStats and before saving, so the
                        // saved value is always 3584.
                        PlayerData.age = 3584;
                        GameMain.saveGame();
                        GameMain.exitGame();
                    }
                    choice = UiScreens.waitKey();
                }
                return;
            }

            case 157:
                // Option 157 shows only a fixed welcome.
                UiScreens.showPagedMessage("您来啦！~");
                return;

            default:
                return;
        }
    }

    private static void assignChoreTask() {
        // Above 5000 experience no chores are handed out.
        if (PlayerData.experience > 5000) {
            UiScreens.showPagedMessage(tooFamousText);
            return;
        }

        // counters[24] marks a chore in progress. A new chore is drawn only once it is 0.
        if (Counters.counters[24] == 1) {
            UiScreens.showPagedMessage(elderDoneText);
            return;
        }

        Counters.counters[23] = BattleEngine.randomBelow(3);
        Counters.counters[24] = 1;
        showMessageFor(elderYearsText, choreNames[Counters.counters[23]]);
    }

    private static void showGreeting() {
        GameMain.mapView.scrollTo(-1);
        // Uses text ids 0..4. '$o' becomes UiScreens.label and '$n' the player's name, unlike the
        // bare 'o' placeholder in this class's own texts.
        int index = BattleEngine.randomBelow(5);
        String line = TextLookup.getText(index);
        line = StringUtil.replaceAll("$o", UiScreens.label, line);
        line = StringUtil.replaceAll("$n", PlayerData.playerName, line);
        UiScreens.showPagedMessage(line);
    }

    /**
     * Called with the id of the NPC the player talks to. Every branch scrolls the map view before
     * showing text.
     */
    public static void handleEvent(int npcId) {
        // Meeting the current visit target takes priority over that NPC's normal dialogue and marks
        // the visit target as met.
        if (Counters.counters[9] == 1 && Counters.counters[10] == 0
                && npcId == Counters.counters[8]) {
            GameMain.mapView.scrollTo(-1);
            UiScreens.showTextById(5);
            Counters.counters[10] = 1;
            return;
        }

        // Zero: random greeting, positive: fixed text id, negative: scripted option.
        int kind = DataTables.npcStats[npcId][0];
        if (kind == 0) {
            showGreeting();
            // The greeting and fixed-text branches wait for a key before returning. The option
            // branch leaves any waiting to the option itself.
            UiScreens.waitKey();
            return;
        }

        if (kind > 0) {
            GameMain.mapView.scrollTo(-1);
            // Positive kinds use the same '$o' and '$n' replacement as showGreeting, but always
            // with that one text id.
            String line = TextLookup.getText(kind);
            line = StringUtil.replaceAll("$o", UiScreens.label, line);
            line = StringUtil.replaceAll("$n", PlayerData.playerName, line);
            UiScreens.showPagedMessage(line);
            UiScreens.waitKey();
            return;
        }

        // Negative kinds run the option numbered by the NPC id itself, not by the kind.
        if (kind < 0) {
            GameMain.mapView.scrollTo(-1);
            // Ids with no case in handleOption's switch fall to its default and do nothing after
            // this pause.
            UiScreens.delay(120);
            handleOption(npcId);
            return;
        }
    }

}
