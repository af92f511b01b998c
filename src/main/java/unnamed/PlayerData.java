package unnamed;

/**
 * 玩家数据: the player's state. GameMain.saveGame stores the 30 scalars in save slots 10..39,
 * skillSlots in 40..47 and learnedSkills in 50..209; the inventory goes to the "goods" record.
 */
public final class PlayerData {
    /** 角色名称, at most 6 characters are saved. */
    public static String playerName = "";
    public static int gender;
    /** The avatar id returned by UiScreens.selectCharacter; -1 marks an invalid save. */
    public static int avatarId = -1;
    /** Age in years * 256; a new character is 14. */
    public static int age = 3584;
    public static int level;
    public static int money;
    public static int experience;
    public static int potential;
    /** Current HP, the current cap it regenerates to, and the maximum the cap regenerates to. */
    public static int hp = 100;
    public static int hpCap = 100;
    public static int maxHp = 100;
    /** 内力 */
    public static int innerForce;
    public static int maxInnerForce;
    /** 法力 */
    public static int energy = 20;
    public static int maxEnergy = 20;
    /** 加力, 0..getStrengthCap() */
    public static int forceBonus;
    public static int attack;
    public static int defense;
    /** The four base attributes. */
    public static int strength = 20;
    public static int agility = 20;
    public static int wisdom = 20;
    public static int constitution = 20;
    /** The sect 1..8, 0 = none. */
    public static int sect;
    /** NPC id of the master. */
    public static int masterId;
    public static int stage;
    public static int appearance;
    public static int fame;
    /** 0..12, worked out by saveGame. */
    public static int bonus;
    public static int luck;
    /** Water and food. */
    public static int water = 100;
    public static int food = 100;

    /** [0] skill id (255 = empty), [1] level, [2] points, [3] unused, [4] points for the next level. */
    public static int[][] learnedSkills = new int[32][5];
    /** The active skill of each category, 255 = none: 0 unarmed, 1 weapon, 2 dodge, 3 inner force, 4 parry. */
    public static int[] skillSlots = new int[8];
    /** Item ids, 0 = empty; [15] is the weapon, armour sits at its subtype. */
    public static int[] equipment = new int[16];
    /** [0] item id (0 = empty), [1] unused, [2] count. */
    public static int[][] inventory = new int[32][3];

    static {
        // Every row starts as 255, the empty mark. A zeroed row would read as skill 0 learned at
        // level 0.
        for (int i = 0; i < 32; i++) {
            learnedSkills[i][0] = 255;
        }
        // 255 means no active skill, so getStrengthCap is 0 until an inner-force skill is set.
        for (int i = 0; i < 8; i++) {
            skillSlots[i] = 255;
        }
    }

    /** The first inventory row holding at least minCount of the item, or -1. */
    public static int findItemSlot(int itemId, int minCount) {
        for (int i = 0; i < 32; i++) {
            // With itemId 0 and minCount 0 this finds the first empty row, which addItem relies
            // on.
            if (inventory[i][0] == itemId && inventory[i][2] >= minCount) {
                return i;
            }
        }
        return -1;
    }

    /** Adds one of the item to its row, or to the first empty row; false for id 0 or a full bag. */
    public static boolean addItem(int itemId) {
        if (itemId <= 0) {
            return false;
        }
        // An item already held stacks on its own row; only after that is an empty row taken.
        int row = findItemSlot(itemId, 1);
        if (row < 0) {
            row = findItemSlot(0, 0);
        }
        if (row < 0) {
            return false;
        }
        inventory[row][0] = itemId;
        inventory[row][2]++;
        return true;
    }

    /** Uses up count of the row; an emptied row is cleared and its item taken off. */
    public static void consumeItem(int slot, int count) {
        // Taking more than the row holds leaves a negative count, which clears the row just as
        // zero does.
        inventory[slot][2] -= count;
        if (inventory[slot][2] <= 0) {
            // This runs before removeItem, which wipes the id that this call needs.
            dropEquipment(inventory[slot][0]);
            removeItem(slot);
        }
    }

    /** Takes count of the item by id, if the bag holds that many. */
    public static void takeItem(int itemId, int count) {
        // Only a single row holding count or more qualifies. Otherwise nothing is taken and the
        // caller is not told.
        int slot = findItemSlot(itemId, count);
        if (slot >= 0) {
            consumeItem(slot, count);
        }
    }

    public static void removeItem(int slot) {
        inventory[slot][0] = 0;
        inventory[slot][1] = 0;
        inventory[slot][2] = 0;
    }

    public static void unequipWeapon() {
        equipment[15] = 0;
    }

    public static void unequipSlot(int slot) {
        equipment[slot] = 0;
    }

    /** Takes the item off wherever it is worn. */
    public static void dropEquipment(int itemId) {
        // This does nothing for ids of 0 or below, since 0 marks an empty slot. Every slot holding
        // the id is cleared, not just the first.
        for (int i = 0; itemId > 0 && i < 16; i++) {
            if (equipment[i] == itemId) {
                equipment[i] = 0;
            }
        }
    }

    /** Row of the skill in learnedSkills, or -1. */
    public static int findSlot(int skillId) {
        for (int i = 0; i < 32; i++) {
            if (learnedSkills[i][0] == skillId) {
                return i;
            }
        }
        return -1;
    }

    /** Level of the skill, 0 if it is not learned (or 255, an empty slot). */
    public static int getSkillLevel(int skillId) {
        int row;
        // 255 is tested first because findSlot(255) would match an empty row.
        if (skillId == 255 || (row = findSlot(skillId)) < 0) {
            return 0;
        }
        return learnedSkills[row][1];
    }

    /** Points the row needs for its next level: (level + 1) squared. */
    public static void setNextLevelPoints(int row) {
        int next = learnedSkills[row][1] + 1;
        // Level 3 needs 16 points for level 4; a fresh level-0 row needs 1.
        learnedSkills[row][4] = next * next;
    }

    /** Number of learned skills. */
    public static int skillCount() {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if (learnedSkills[i][0] != 255) {
                count++;
            }
        }
        return count;
    }

    /** Level from experience, the measure BattleEngine compares fighters with. */
    public static int computeLevel() {
        // Experience is divided by 100 first, so anything under 100 counts as 0.
        return BattleEngine.isqrt(experience / 100);
    }

    public static int getStrength() {
        return strength;
    }

    public static int getAgility() {
        return agility;
    }

    public static int getWisdom() {
        return wisdom;
    }

    public static int getConstitution() {
        return constitution;
    }

    /** 加力上限: half the level of the active inner-force skill. */
    public static int getStrengthCap() {
        // An active inner-force skill at level 41 gives a cap of 20. With no active skill (255)
        // the cap is 0.
        return getSkillLevel(skillSlots[3]) / 2;
    }

    public static int getCombatRating() {
        // The rating is never above 255, however much experience the player has.
        return Math.min(computeLevel(), 255);
    }

    /** The highest level among the learned skills. */
    public static int getTopSkillLevel() {
        int best = 0;
        for (int i = 0; i < 32; i++) {
            if (learnedSkills[i][0] != 255 && learnedSkills[i][1] > best) {
                best = learnedSkills[i][1];
            }
        }
        return best;
    }

    public static int getReputation() {
        return fame;
    }

    public static int getRate() {
        return computeLevel() / 10;
    }

    public static int getBonus() {
        return bonus;
    }

    /** How full the player is (food). */
    public static int getFood() {
        return food;
    }

    public static int getMaxWater() {
        return 100;
    }

    /** Ten times the HP regained per regeneration tick. */
    public static int regenBase() {
        // A maxHp of 100 gives 50, that is 5 HP per tick.
        return maxHp / 2;
    }

    public static int combatPower() {
        return getStrength();
    }

    public static int defensePower() {
        return getConstitution();
    }

    /** Hunger and thirst lower the bonus score. */
    public static int getPenalty() {
        // Food at 65 with full water gives 3; food and water both at 0 give 20.
        return (100 - food) / 10 + (getMaxWater() - water) / 10;
    }

    /** Killed in a fight: the game saves and exits next, so the player comes back healed. */
    public static void onDeath() {
        // Only HP and its cap are restored; inner force, energy, food and water stay as they were.
        hp = maxHp;
        hpCap = maxHp;
    }

    /** An NPC's skills: count, then (skill id, level) pairs. */
    public static int[] getOptions(int npc) {
        // The table's own row is returned, so writing into it changes the NPC's data.
        return GameData.npcSkills[npc];
    }

    /** The player's own skills in the same layout. */
    public static int[] getDefaultOptions() {
        // One count word plus 32 pairs leaves room for every row. list[0] counts the pairs written
        // so far and places the next one. Empty rows are skipped, so the pairs follow row order
        // with no gaps.
        int[] list = new int[1 + 64];
        for (int i = 0; i < 32; i++) {
            if (learnedSkills[i][0] != 255) {
                list[1 + list[0] * 2] = learnedSkills[i][0];
                list[2 + list[0] * 2] = learnedSkills[i][1];
                list[0]++;
            }
        }
        return list;
    }
}
