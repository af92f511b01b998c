/*
 * Runs a two-fighter turn-based battle, either against a table-driven opponent on the device or
 * against another player through MudClient, with both fighters' records kept in unitStats[0] and
 * unitStats[1]. Actions taken during a turn mostly record their outcome as (side, index, value)
 * triples through queuePacket. exchangeState then adds a header with the count and checksum,
 * copies the buffer into packetIn and, when online, sends it. processPackets applies the triples
 * to unitStats, shows the queued battle texts and counts down status effects on both sides.
 * runBattle prepares the records, rolls who moves first, alternates runLocalTurn and runRemoteTurn
 * until canContinue fails, and hands over to finishBattle for rewards and saving.
 */
package unnamed;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BattleEngine {
    /**
     * True once the opponent's name greeting has been shown; runBattle clears it, so the greeting
     * appears at most once per battle.
     */
    private static boolean messageShown = false;
    /**
     * Up to ten skill ids per side. countSkills counts the leading entries in 0..39, and the
     * automated opponent picks one of them at random after SkillBook.refreshSkillList is called
     * for its side.
     */
    public static int[][] skillIds = new int[2][10];
    /**
     * 1 while runBattle's turn loop is in progress and 0 otherwise; syncWithRemote and syncSkills
     * queue changes only while it is 1.
     */
    public static int running = 0;
    /**
     * Per-side fighter record, as it is filled and read here: 0 force bonus, 1 current hp, 2 hp
     * cap, 3 max hp, 4 and 5 inner force and its maximum, 6 and 7 energy and its maximum, 8
     * strength, 9 agility, 11 constitution, 12 attack, 13 defense, 14..29 sixteen equipment slots
     * with 29 the weapon, 30..45 eight chosen (skill, level) pairs, 46..61 eight basic (skill,
     * level) pairs, 62 combat rating, 64 experience, and 70..109 eight five-value status blocks. A
     * skill id of 255 marks an empty slot.
     */
    public static int[][] unitStats = new int[2][128];
    /**
     * Per-side move data. Columns 0..7 are a copy of the SkillData.skillRows row chosen by
     * pickMove, and column 8 holds that row's index, which resolveAttack queues as a battle text
     * id. In resolveAttack, column 1 scales the defender's skill level into damage reduction, 3
     * adds crit chance, 4 adds hit chance, 5 adds parry power, 6 is the wound and 7 adds power;
     * columns 3, 4 and 5 are bytes in which values above 127 count as negative.
     */
    public static int[][] derivedStats = new int[2][9];
    /**
     * Attack overrides: move row, damage bonus, crit bonus and weapon item. resolveAttack uses
     * them only when called with true, and exchangeState resets them to 0, 0, 0, -1 after every
     * turn.
     */
    private static int[] overrides = new int[4];
    /**
     * Packet being applied by processPackets; it has the same layout as packetOut.
     */
    public static int[] packetIn = new int[256];
    /**
     * Outgoing packet. Slot 0 holds packetCount, 1 the checksum, 2 the side whose turn produced
     * it, 3 a random value 0..15, and 4..12 three (kind, text, count) groups that processPackets
     * shows around the triples. Slot 14 holds the sender's name length, with its characters from
     * 15 onward. The (side, index, value) triples start at 32, and cleared slots hold -1.
     */
    public static int[] packetOut = new int[256];
    /**
     * Items a defeated table opponent drops, filled by finishBattle; unused positions hold 0.
     */
    public static int[] lootItems = new int[5];
    /**
     * Set to 1 when the battle is cut short by a failed send, the cancel key or a failed poll.
     * canContinue stops the loop on it, and finishBattle then skips the normal result handling.
     */
    public static int battleOver = 0;
    /**
     * Count of ints, not entries, stored in packetOut from offset 32; each queued entry adds
     * three.
     */
    public static int packetCount;
    public static int localSide;
    /**
     * Side whose turn is running. exchangeState flips it after each exchange, and processPackets
     * changes it temporarily while ticking status effects.
     */
    public static int turnSide;
    public static int opponentId = 0;
    /**
     * 0 for a battle against a table opponent on the device; any other value means an online duel
     * through MudClient.
     */
    public static int networkMode = 0;
    public static int opponentImageId = 222;
    /**
     * Offline end rule read by canContinue: 0 fights until a side's hp reaches 0, and 1 stops once
     * either side drops below half its max hp. finishBattle grants rewards only in mode 0.
     */
    public static int battleMode = 0;
    /**
     * Online, rollFirstMover returns this value instead of its own roll.
     */
    public static int firstMover = -1;
    private static int[] unitData;
    /**
     * Filled by GameData.loadEquipment and copied by loadUnit into equipment slots 14..29;
     * npcSkillSlots is read the same way after GameData.loadSkillSlots.
     */
    public static int[] npcEquipment = new int[16];
    public static int[] npcSkillSlots = new int[16];
    /**
     * Side recorded as winner of an abrupt end: the local side when a send fails or the cancel key
     * is pressed, and the opponent when polling fails. finishBattle compares it with localSide.
     */
    public static int winner = 0;
    // One generator for every roll, seeded once, so rolls made within one millisecond differ.
    private static Random random = new Random(new Date().getTime());
    public static String playerName;
    public static String opponentName;

    /**
     * Maps strength plus the weapon's item attribute 2 plus the force bonus to a LevelData index
     * by dividing by 20, capped at the last entry; for example 30 + 10 + 20 gives 60 / 20 = 3.
     */
    public static int getLevelIndex(int side) {
        int power = unitStats[side][8];
        int weapon = unitStats[side][29];
        int level;

        if (weapon != 0) {
            power += Messages.itemAttributes[weapon * 7 + 2];
        }

        if ((level = (power + unitStats[side][0]) / 20) > LevelData.entries.length - 1) {
            level = LevelData.entries.length - 1;
        }

        return level;
    }

    /**
     * Builds the opponent record in side 1 from row unitId of DataTables.npcStats, plus the
     * equipment, skill slots and skill levels that GameData supplies. Ids outside 0..179 return at
     * once and leave side 1 as it was.
     */
    public static void loadUnit(int unitId) {
        if (unitId < 0 || unitId > 179) {
            return;
        }
        unitData = DataTables.npcStats[unitId];
        opponentName = GameData.npcNames[unitId];

        // Zeroing all 128 values also clears the status blocks, so no effect carries over from an
        // earlier fight.
        for (int i = 0; i < 128; ++i) {
            unitStats[1][i] = 0;
        }

        // Empty (255, 0) pairs. The chosen pairs are overwritten from npcSkillSlots below, but
        // entries 48 and 49 keep these defaults when the opponent has no weapon.
        for (int i = 0; i < 8; ++i) {
            unitStats[1][30 + i * 2] = 255;
            unitStats[1][30 + i * 2 + 1] = 0;
            unitStats[1][46 + i * 2] = 255;
            unitStats[1][46 + i * 2 + 1] = 0;
        }
        unitStats[1][66] = unitData[1];

        // Sect values outside 0..8 fall back to 0.
        if (unitStats[1][66] > 8 || unitStats[1][66] < 0) {
            unitStats[1][66] = 0;
        }

        unitStats[1][0] = unitData[4];
        unitStats[1][1] = unitData[11];
        unitStats[1][2] = unitData[12];
        unitStats[1][3] = unitData[15];
        // Inner force and energy both take unitData[13], and both maxima take unitData[14].
        unitStats[1][4] = unitData[13];
        unitStats[1][5] = unitData[14];
        unitStats[1][6] = unitData[13];
        unitStats[1][7] = unitData[14];
        unitStats[1][8] = unitData[5];
        unitStats[1][9] = unitData[6];
        unitStats[1][10] = unitData[7];
        unitStats[1][11] = unitData[8];
        unitStats[1][12] = unitData[9];
        unitStats[1][13] = unitData[10];
        unitStats[1][63] = 0;
        unitStats[1][64] = unitData[3];
        unitStats[1][65] = 0;

        int weapon;

        GameData.loadEquipment(unitId);

        for (int i = 0; i < 16; ++i) {
            unitStats[1][14 + i] = npcEquipment[i];
        }

        GameData.loadSkillSlots(unitId);

        for (int i = 0; i < 16; ++i) {
            unitStats[1][30 + i] = npcSkillSlots[i];
        }

        // Basic skill 1 always fills the first basic pair, with the level GameData reports for it.
        unitStats[1][46] = 1;
        unitStats[1][47] = GameData.getSkillLevel(unitId, 1);

        // With a weapon, the second basic pair holds the basic skill for the weapon's type (item
        // attribute 1) and its level.
        if ((weapon = unitStats[1][29]) > 0) {
            int weaponType = Messages.itemAttributes[weapon * 7 + 1];
            int basicLevel = GameData.getSkillLevel(unitId, SkillData.weaponBasicSkills[weaponType]);
            unitStats[1][48] = SkillData.weaponBasicSkills[weaponType];
            unitStats[1][49] = basicLevel;
        }

        // Basic pairs 2..7 are the fixed category skills from SkillData.categoryBasicSkills, with
        // this opponent's levels.
        for (int i = 2; i < 8; ++i) {
            unitStats[1][46 + i * 2] = SkillData.categoryBasicSkills[i];
            unitStats[1][46 + i * 2 + 1] = GameData.getSkillLevel(unitId, SkillData.categoryBasicSkills[i]);
        }
    }

    /**
     * Rebuilds the player's record in unitStats[localSide] from PlayerData: stats, equipment,
     * chosen skills and their levels, basic skills, and a recomputed combat rating.
     */
    public static void syncLocalState() {
        int side = localSide;

        if (networkMode != 0 && localSide == 1) {
            side = 1;
        }
        playerName = PlayerData.playerName;

        for (int i = 0; i < 128; ++i) {
            unitStats[side][i] = 0;
        }

        unitStats[side][66] = PlayerData.sect;
        unitStats[side][0] = PlayerData.forceBonus;
        unitStats[side][1] = PlayerData.hp;
        unitStats[side][2] = PlayerData.hpCap;
        unitStats[side][3] = PlayerData.maxHp;
        unitStats[side][4] = PlayerData.innerForce;
        unitStats[side][5] = PlayerData.maxInnerForce;
        unitStats[side][6] = PlayerData.energy;
        unitStats[side][7] = PlayerData.maxEnergy;
        unitStats[side][8] = PlayerData.getStrength();
        unitStats[side][9] = PlayerData.getAgility();
        unitStats[side][10] = PlayerData.getWisdom();
        unitStats[side][11] = PlayerData.getConstitution();
        unitStats[side][12] = PlayerData.attack;
        unitStats[side][13] = PlayerData.defense;
        unitStats[side][67] = PlayerData.money;
        unitStats[side][68] = PlayerData.appearance;
        // Age is stored divided by 256 with integer division, so 1000 is stored as 3.
        unitStats[side][69] = PlayerData.age / 256;

        for (int i = 0; i < 8; ++i) {
            unitStats[side][30 + i * 2] = 255;
            unitStats[side][30 + i * 2 + 1] = 0;
            unitStats[side][46 + i * 2] = 255;
            unitStats[side][46 + i * 2 + 1] = 0;
        }

        int weaponSkill;

        for (int i = 0; i < 16; ++i) {
            unitStats[side][14 + i] = PlayerData.equipment[i];
        }

        for (int i = 0; i < 8; ++i) {
            unitStats[side][30 + i * 2] = PlayerData.skillSlots[i];
            unitStats[side][30 + i * 2 + 1] = PlayerData.getSkillLevel(PlayerData.skillSlots[i]);
        }

        unitStats[side][46] = 1;
        unitStats[side][47] = PlayerData.getSkillLevel(1);

        // Chosen pair 1 (entries 32 and 33) is the weapon skill. An id in 0..53 selects the basic
        // skill of that skill's weapon type for the second basic pair; otherwise the pair is left
        // empty.
        if ((weaponSkill = unitStats[side][32]) >= 0 && weaponSkill < 54) {
            int weaponType = SkillData.skillWeaponTypes[weaponSkill];
            int basicSkill = SkillData.weaponBasicSkills[weaponType];
            unitStats[side][48] = SkillData.weaponBasicSkills[weaponType];
            unitStats[side][49] = PlayerData.getSkillLevel(basicSkill);
        } else {
            unitStats[side][48] = 255;
            unitStats[side][49] = 0;
        }

        for (int i = 2; i < 8; ++i) {
            unitStats[side][46 + i * 2] = SkillData.categoryBasicSkills[i];
            unitStats[side][46 + i * 2 + 1] = PlayerData.getSkillLevel(SkillData.categoryBasicSkills[i]);
        }

        // The rating copied from PlayerData is replaced by updateCombatRating at the end of this
        // method.
        unitStats[side][62] = PlayerData.getCombatRating();
        unitStats[side][63] = PlayerData.fame;
        unitStats[side][64] = PlayerData.experience;
        unitStats[side][65] = PlayerData.stage;
        updateCombatRating(side);
    }

    /**
     * Clears the duel state before a fighter record is loaded for an online duel: both packet
     * buffers and the battle-over flag.
     */
    public static void reset() {
        clearPackets();
        battleOver = 0;
    }

    /**
     * Loads the player's own fighter record into unitStats[side] for an online duel; side becomes
     * localSide, the seat the server assigned.
     */
    public static void loadFighter(int side) {
        localSide = side;
        syncLocalState();
    }

    /**
     * Both buffers become -1 throughout. A cleared packetIn carries checksum -1 while
     * checksumPacket yields 0 for it, so processPackets drops it whole, and showBattleTexts skips
     * groups whose kind or text is -1.
     */
    private static void clearPackets() {
        packetCount = 0;

        for (int i = 0; i < packetIn.length; ++i) {
            packetIn[i] = -1;
            packetOut[i] = -1;
        }
    }

    // Entries start at offset 32 as (side, stat index, value) triples; a negative side marks a battle text to show.
    public static void queuePacket(int side, int index, int value) {
        // For a non-negative side and any index other than 1, a second value for the same (side,
        // index) overwrites the earlier entry, so only the latest value is sent. hp changes and
        // battle texts are always appended and keep their order.
        for (int pos = 0; pos < packetCount; pos += 3) {
            if (packetOut[pos + 32] == side && packetOut[pos + 1 + 32] == index && index != 1 && side >= 0) {
                packetOut[pos + 2 + 32] = value;
                return;
            }
        }

        // Triples have 256 - 32 = 224 ints of room, so at most 74 entries (222 ints) fit; further
        // entries are dropped without notice.
        if (packetCount + 3 > packetOut.length - 32) {
            return;
        }
        packetOut[packetCount + 32] = side;
        packetOut[packetCount + 1 + 32] = index;
        packetOut[packetCount + 2 + 32] = value;
        packetCount += 3;
    }

    /**
     * Shows count consecutive text ids starting at textId, each followed by a 600 ms pause. A
     * count above 5 or below 0 is shown once, a count of 0 shows nothing, and -1 as kind or text
     * skips the group.
     */
    private static void showBattleTexts(int kind, int textId, int count) {
        int times = count;

        if (count > 5 || times < 0) {
            times = 1;
        }

        if (kind == -1 || textId == -1) return;

        for (int i = 0; i < times; ++i) {
            BattleMenu.showBattleText(kind, textId + i);

            UiScreens.delay(600);
        }
    }

    /**
     * Applies packetIn in order: verifies the checksum, shows the sender's name greeting once,
     * shows header and inline battle texts, writes each triple into unitStats, then advances every
     * active status effect on both sides and redraws the battle menu.
     */
    private static void processPackets() {
        int checksum = packetIn[1];

        // A checksum mismatch drops the whole packet, including its status ticks and redraw.
        if (checksumPacket(packetIn) != checksum) {
            return;
        }

        // Online, a packet received during the opponent's turn carries the opponent's name, which
        // becomes opponentName when it is 1 to 6 characters long.
        if (!messageShown) {
            if (turnSide != localSide && networkMode != 0) {
                int nameLength = packetIn[14];

                if (nameLength > 0 && nameLength < 7) {
                    char[] chars = new char[nameLength];

                    for (int i = 0; i < nameLength; ++i) {
                        chars[i] = (char) packetIn[i + 15];
                    }
                    String name;

                    opponentName = name = new String(chars);

                    BattleMenu.drawMenu();
                    BattleMenu.drawTextBox("行不改性，坐不改名，在下" + name, 660);
                    Painter.repaint();
                    messageShown = true;
                    UiScreens.delay(1000);
                }
            }
        }
        // Header group 4..6 is shown before the triples are applied, and groups 7..9 and 10..12
        // after them.
        showBattleTexts(packetIn[4], packetIn[5], packetIn[6]);

        int length;

        // The length is clamped to the 224-int triple area, as checksumPacket does, so both read
        // the same range.
        if ((length = packetIn[0]) > packetIn.length - 32) {
            length = packetIn.length - 32;
        }

        for (int pos = 0; pos < length; pos += 3) {
            int side = packetIn[pos + 32];
            int index = packetIn[pos + 1 + 32];
            int value = packetIn[pos + 2 + 32];

            // A negative side is a battle text encoded by the queueSide methods: -1 becomes kind
            // 0, -2 kind 1 and -3 kind 2, with the text id and repeat count in the other two
            // fields.
            if (side < 0) {
                showBattleTexts(Math.abs(side) - 1, index, value);
            } else if (side >= unitStats.length || index < 0 || index >= unitStats[side].length) {
                continue;
            } else if ((index != 1 && index != 4) || value > 0) {
                // The value -123 on an equipment slot (14..29) destroys that item. On the local
                // side the item is unequipped, slot 29 through unequipWeapon, and one copy is
                // removed from the inventory; on both sides the slot becomes 0.
                if (value == -123 && index >= 14 && index - 14 < 16) {
                    int itemId = unitStats[side][index];

                    if (side == localSide) {
                        if (index == 29) {
                            PlayerData.unequipWeapon();
                        } else {
                            PlayerData.unequipSlot(index - 14);
                        }
                        int slot;

                        if ((slot = PlayerData.findItemSlot(itemId, 1)) >= 0) {
                            PlayerData.removeItem(slot);
                        }
                    }
                    unitStats[side][index] = 0;
                } else {
                    unitStats[side][index] = value;
                }
            } else {
                // This branch is reached for index 1 or 4 with a value of 0 or below. Both are
                // sent negated, so -37 stores 37 and 0 stores 0, and an hp entry also marks this
                // side as just hit for BattleMenu.
                if (index == 1) {
                    BattleMenu.hitSide = side;
                }
                unitStats[side][index] = -value;

                if (unitStats[side][index] < 0) {
                    unitStats[side][index] = 0;
                }
            }
        }

        int savedTurnSide = 0;
        showBattleTexts(packetIn[7], packetIn[8], packetIn[9]);
        showBattleTexts(packetIn[10], packetIn[11], packetIn[12]);
        savedTurnSide = turnSide;

        // Every status slot of both sides with 1..19 turns left loses one turn. Slot 7 also shows
        // its text 2 and deals its value 0 as damage on each tick. Text 3 is shown when the count
        // reaches 0, and counts of 20 or more are never ticked.
        for (int status = 0; status < 8; ++status) {
            for (int side = 0; side < 2; ++side) {
                int turns;
                // turnSide names the side being ticked while its texts are shown, and is restored
                // from savedTurnSide after the loop.
                turnSide = side;

                if ((turns = getStatusValue(side, status, 4)) > 0 && turns < 20) {
                    if (status == 7) {
                        int tickText;
                        if ((tickText = getStatusValue(side, status, 2)) >= 0) {
                            showBattleTexts(1, tickText, 1);
                        }
                        int damage = getStatusValue(side, status, 0);
                        // Status damage goes straight into unitStats rather than the outbox; each
                        // client runs this same loop on the same packet.
                        unitStats[side][1] = (unitStats[side][1] - damage);

                        if (unitStats[side][1] < 0) {
                            unitStats[side][1] = 0;
                        }
                    }

                    if (--turns == 0) {
                        int endText;
                        if ((endText = getStatusValue(side, status, 3)) >= 0) {
                            showBattleTexts(1, endText, 1);
                        }
                    }
                    setStatusValue(side, status, 4, turns);
                }
            }
        }
        turnSide = savedTurnSide;
        BattleMenu.drawMenu();
        Painter.repaint();
    }

    /**
     * Sums each triple int XOR 0xef over the clamped length. For example, entries 0, 1 and 50 give
     * 239 + 238 + 221 = 698, and an empty or cleared packet sums to 0.
     */
    private static int checksumPacket(int[] packet) {
        int sum = 0;

        int length = packet[0];

        if (length > packet.length - 32) {
            length = packet.length - 32;
        }

        for (int i = 32; i < 32 + length; ++i) {
            sum += packet[i] ^ 0xef;
        }

        return sum;
    }

    private static void clearOutbox() {
        for (int i = 0; i < packetOut.length; ++i) {
            packetOut[i] = -1;
        }

        packetCount = 0;
    }

    /**
     * Writes the header before the packet is used: the count, the checksum (0 when nothing is
     * queued, which checksumPacket also yields), the acting side and, when online, the player's
     * name length and characters from offset 15.
     */
    private static void fillOutbox() {
        packetOut[0] = packetCount;

        if (packetCount > 0) {
            packetOut[1] = checksumPacket(packetOut);
        } else {
            packetOut[1] = 0;
        }

        packetOut[2] = turnSide;

        if (networkMode != 0) {
            packetOut[14] = playerName.length();

            for (int i = 0; i < packetOut[14]; ++i) {
                packetOut[15 + i] = playerName.charAt(i);
            }
        }
    }

    /**
     * Battle-text entries carry kind k as side -(k + 1), so they never match a fighter index;
     * queueSideCommand and queueSideNotice encode the same way.
     */
    public static void queueSideEvent(int kind, int textId, int count) {
        queuePacket(-(kind + 1), textId, count);
    }

    public static void queueSideCommand(int kind, int textId, int count) {
        queuePacket(-(kind + 1), textId, count);
    }

    public static void queueSideNotice(int kind, int textId, int count) {
        queuePacket(-(kind + 1), textId, count);
    }

    /**
     * Completes a turn. Offline, the outbox is looped straight back into packetIn. Online, the
     * acting side also sends the header and triples to the server, while the waiting side applies
     * what runRemoteTurn copied in. Afterwards the outbox is cleared, the overrides reset, the
     * displayed weapon ids refreshed from slot 29 and turnSide flipped.
     */
    private static void exchangeState() {
        if (networkMode == 0) {
            fillOutbox();

            for (int i = 0; i < packetIn.length; ++i) {
                packetIn[i] = packetOut[i];
            }
            processPackets();
        } else {
            // Only the acting side fills and sends; on the other side, packetIn already holds the
            // opponent's packet.
            if (localSide == turnSide) {
                fillOutbox();

                for (int j = 0; j < packetIn.length; ++j) {
                    packetIn[j] = packetOut[j];
                }

                // Only the 32 header ints plus the used triple ints are copied to requestWords,
                // starting at offset 16.
                int size = 32 + packetOut[0];

                for (int i = 0; i < size; ++i) {
                    MudClient.requestWords[16 + i] = packetOut[i];
                }

                MudClient.beginRequestWithArg(size, 8, turnSide);

                // A send returning 0 or less ends the battle with the local side recorded as
                // winner.
                if (MudClient.sendRequest(size) <= 0) {
                    battleOver = 1;
                    winner = localSide;
                }
            }
            processPackets();
        }
        clearOutbox();
        setAttackOverrides(0, 0, 0, -1);
        BattleMenu.weaponIds[0] = unitStats[0][29];
        BattleMenu.weaponIds[1] = unitStats[1][29];
        // Flipping here makes runLocalTurn and runRemoteTurn take turns in runBattle's loop.
        turnSide = turnSide == 0 ? 1 : 0;
        GameResources.collectGarbage();
    }

    /**
     * Offline setup: rebuilds the player's record, loads the chosen table opponent and rates it.
     * It always returns true.
     */
    private static boolean prepareBattle() {
        syncLocalState();

        if (networkMode == 0) {
            loadUnit(opponentId);
        }
        updateCombatRating(1);

        return true;
    }

    /**
     * Chance that side 0 moves first: the agility gap plus 50, plus the combat rating gap, plus a
     * level gap from isqrt(experience / 100) clamped to ±50, all measured from turnSide against
     * the other side. A result below 1 becomes 10, and one above 95 is capped. For example,
     * agility 30 against 20, ratings 40 against 35 and experience 10000 against 2500 (levels 10
     * and 5) give 10 + 50 + 5 + 5 = 70.
     */
    public static int rollFirstMover() {
        int agility = unitStats[turnSide][9];
        int rating = unitStats[turnSide][62];
        int other = turnSide == 0 ? 1 : 0;
        int otherRating = unitStats[other][62];
        int levelGap;

        if ((levelGap = isqrt(unitStats[turnSide][64] / 100) - isqrt(unitStats[other][64] / 100)) > 50) {
            levelGap = 50;
        }
        if (levelGap < -50) {
            levelGap = -50;
        }
        int chance;

        if ((chance = ((agility - unitStats[other][9] + 50) + (rating - otherRating)) + levelGap) < 1) {
            chance = 10;
        }
        if (chance > 95) {
            chance = 95;
        }
        int firstSide = 1;

        if (rollChance(chance)) {
            firstSide = 0;
        }

        // Online, the roll is still made, which advances the generator, but firstMover decides.
        if (networkMode == 0) {
            return firstSide;
        }
        return firstMover;
    }

    /**
     * Runs the turn of the side this device controls, only while it holds turnSide. Status slot 4
     * with 1..19 turns left passes the turn with text 99 of kind 1; otherwise
     * BattleMenu.runMainMenu lets the player act. exchangeState then applies the result.
     */
    private static void runLocalTurn() {
        if (localSide == turnSide) {
            clearPackets();
            int dazedTurns;

            if ((dazedTurns = getStatusValue(turnSide, 4, 4)) > 0 && dazedTurns < 20) {
                queueSideEvent(1, 99, 1);
            } else {
                BattleMenu.runMainMenu();
            }
            exchangeState();
        }
    }

    /**
     * Runs the turn of the side this device does not control, only while that side holds turnSide.
     * Online, it polls the server until the opponent's packet arrives; offline, the automated
     * opponent acts. exchangeState applies the result unless the online wait ended the battle.
     */
    private static void runRemoteTurn() {
        if (localSide != turnSide) {
            if (networkMode != 0) {
                LobbyScreen.showStatus("等待对手...");
                int opponent = localSide == 0 ? 1 : 0;

                // latchedKey is reset here and checked against GameResources.cancelKey after every
                // poll.
                GameMain.latchKeys = 1;
                GameMain.latchedKey = 0;

                while (true) {
                    MudClient.requestWords[16] = opponent;
                    int pending;

                    // A poll result of 0 waits 4 s and polls again, a positive result means the
                    // packet is ready, and a negative result ends the battle below.
                    if ((pending = MudClient.pollTurnPacket()) >= 0 && GameMain.latchedKey != GameResources.cancelKey) {
                        if (pending == 0) {
                            UiScreens.delay(4000);
                        } else {
                            GameMain.latchKeys = 0;

                            // Copies the reply from responseWords offset 16, bounded by both the
                            // reply size and packetIn's length.
                            for (int i = 0; i < MudClient.responseSize - 16 && i < packetIn.length; ++i) {
                                packetIn[i] = MudClient.responseWords[16 + i];
                            }
                            break;
                        }
                    } else {
                        // On cancel, the room is left and the local side is recorded as winner;
                        // any other poll result below 0 logs out and records the opponent. Both
                        // paths set battleOver and return without calling exchangeState.
                        if (GameMain.latchedKey == GameResources.cancelKey) {
                            winner = localSide;
                            LobbyScreen.showMessageAndWait("游戏被强退..");
                            MudClient.leaveRoom();
                            LobbyScreen.lastResult = 1;
                            battleOver = 1;
                            return;
                        }
                        LobbyScreen.showMessageAndWait("游戏被中断..");
                        MudClient.logout();
                        LobbyScreen.lastResult = 1;
                        winner = opponent;
                        battleOver = 1;
                        return;
                    }
                }
            } else {
                // Offline automated turn. Status slot 4 skips it as in runLocalTurn. Otherwise a
                // 20% roll, made even when there are no skills, lets it use one of its countSkills
                // skills at random, and a normal attack follows only when that skill returns a
                // non-empty string. Without skills, or on a failed roll, it simply attacks.
                int dazedTurns;

                if ((dazedTurns = getStatusValue(turnSide, 4, 4)) > 0 && dazedTurns < 20) {
                    queueSideEvent(1, 99, 1);
                } else {
                    SkillBook.refreshSkillList(turnSide);
                    int skillCount = countSkills(turnSide);
                    boolean trySkill = rollChance(20);

                    if (skillCount > 0 && trySkill) {
                        if (SkillBook.useSkill(skillIds[turnSide][randomBelow(skillCount)]).length() > 0) {
                            resolveAttack(false);
                        }
                    } else {
                        resolveAttack(false);
                    }
                }
            }
            exchangeState();
        }
    }

    /**
     * Decides whether the loop goes on. It returns false once battleOver is 1. Online and in
     * battleMode 0, the loop continues while both sides have hp above 0. In battleMode 1 it
     * continues while both have at least half their max hp, using integer division, so 101 needs
     * 50. Any other mode keeps going.
     */
    private static boolean canContinue() {
        if (battleOver == 1) {
            return false;
        }

        if (networkMode != 0) {
            if (unitStats[0][1] > 0 && unitStats[1][1] > 0) {
                return true;
            }
            return false;
        }

        if (battleMode == 0) {
            if (unitStats[0][1] <= 0 || unitStats[1][1] <= 0) {
                return false;
            }
        } else if (battleMode == 1) {
            if (unitStats[0][1] < unitStats[0][3] / 2 || unitStats[1][1] < unitStats[1][3] / 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * A percent of 0 or less never succeeds, and 100 or more always does. Otherwise a draw between
     * 0 and 1000 from the shared generator must fall below percent * 10, so 25 succeeds on draws
     * 0..249.
     */
    public static boolean rollChance(int percent) {
        if (percent <= 0) {
            return false;
        }

        if (percent >= 100) {
            return true;
        }
        if (Math.abs(random.nextInt() % 1000 + 1) < percent * 10) {
            return true;
        }
        return false;
    }

    /**
     * The remainder of nextInt lies between -(bound - 1) and bound - 1, and its absolute value
     * gives 0..bound - 1; a bound below 1 gives 0.
     */
    public static int randomBelow(int bound) {
        if (bound < 1) {
            return 0;
        }
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Uses the same chance formula as rollFirstMover, from turnSide against the other side, but
     * capped at 90, and returns the roll itself.
     */
    public static boolean rollAttackHit() {
        int agility, rating, other, otherRating, chance;

        agility = unitStats[turnSide][9];
        rating = unitStats[turnSide][62];
        other = turnSide == 0 ? 1 : 0;
        otherRating = unitStats[other][62];
        int levelGap;

        if ((levelGap = isqrt(unitStats[turnSide][64] / 100) - isqrt(unitStats[other][64] / 100)) > 50) {
            levelGap = 50;
        }
        if (levelGap < -50) {
            levelGap = -50;
        }
        if ((chance = (agility - unitStats[other][9] + 50) + (rating - otherRating) + levelGap) < 1) {
            chance = 10;
        }
        if (chance > 90) {
            chance = 90;
        }

        return rollChance(chance);
    }

    /**
     * Looks skillId up first in SkillData.basicMoveRanges, then in SkillData.moveRanges; both are
     * flat lists of (skill, range) pairs whose rows run from rangeStarts[range] to
     * rangeStarts[range + 1]. It copies one random usable row into derivedStats[side] columns 0..7
     * and returns the row index. An unknown skill returns -1 with those columns left at 0.
     */
    private static int pickMove(int side, int skillId, int level) {
        for (int i = 0; i < 8; ++i) {
            derivedStats[side][i] = 0;
        }

        for (int j = 0; j < SkillData.basicMoveRanges.length; j += 2) {
            if (SkillData.basicMoveRanges[j] == skillId) {
                int first = SkillData.rangeStarts[SkillData.basicMoveRanges[j + 1]];
                int usable;

                int size = SkillData.rangeStarts[SkillData.basicMoveRanges[j + 1] + 1] - SkillData.rangeStarts[SkillData.basicMoveRanges[j + 1]];
                // Counts the leading rows whose required level (column 0) is at most level. For
                // example, rows needing 0, 10, 20, 30 and 40 with level 25 give 3 usable rows.
                // With none usable, randomBelow(0) still picks the first row.
                for (usable = 0; usable < size && level >= SkillData.skillRows[first + usable][0]; ++usable)
                    ;

                int row = first + Math.abs(randomBelow(usable));

                for (int col = 0; col < 8; ++col) {
                    derivedStats[side][col] = SkillData.skillRows[row][col];
                }

                return row;
            }
        }

        for (int i = 0; i < SkillData.moveRanges.length; i += 2) {
            if (SkillData.moveRanges[i] == skillId) {
                int first = SkillData.rangeStarts[SkillData.moveRanges[i + 1]];
                int usable;

                int size = SkillData.rangeStarts[SkillData.moveRanges[i + 1] + 1] - SkillData.rangeStarts[SkillData.moveRanges[i + 1]];
                for (usable = 0; usable < size && level >= SkillData.skillRows[first + usable][0]; ++usable)
                    ;

                int row = first + Math.abs(randomBelow(usable));

                for (int col = 0; col < 8; ++col) {
                    derivedStats[side][col] = SkillData.skillRows[row][col];
                }

                return row;
            }
        }
        return -1;
    }

    /**
     * Attack value: base attack, plus status slot 0's value while it has 1..19 turns left, plus
     * attribute 3 of every equipped item with id 1..91 whose category (attribute 0) is 2 or 3.
     * Item attributes are bytes read as signed, so 250 counts as -6.
     */
    public static int getAttack(int side) {
        int attack = unitStats[side][12];
        int turns;

        if ((turns = getStatusValue(side, 0, 4)) > 0 && turns < 20) {
            attack += getStatusValue(side, 0, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int item;
            if ((item = unitStats[side][14 + i]) > 0 && item < 92 && (Messages.itemAttributes[item * 7] == 2 || Messages.itemAttributes[item * 7] == 3)) {
                attack += Messages.itemAttributes[item * 7 + 3] > 127 ? -(256 - Messages.itemAttributes[item * 7 + 3]) : Messages.itemAttributes[item * 7 + 3];
            }
        }
        return attack;
    }

    /**
     * Works like getAttack, but with base defense, status slot 3 and item attribute 4.
     */
    public static int getDefense(int side) {
        int defense = unitStats[side][13];
        int turns;

        if ((turns = getStatusValue(side, 3, 4)) > 0 && turns < 20) {
            defense += getStatusValue(side, 3, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int item;
            if ((item = unitStats[side][14 + i]) > 0 && item < 92 && (Messages.itemAttributes[item * 7] == 2 || Messages.itemAttributes[item * 7] == 3)) {
                defense += Messages.itemAttributes[item * 7 + 4] > 127 ? -(256 - Messages.itemAttributes[item * 7 + 4]) : Messages.itemAttributes[item * 7 + 4];
            }
        }
        return defense;
    }

    /**
     * Sum of attribute 2 of equipped category-3 items, read as signed bytes; resolveAttack uses it
     * as the chance to cancel a wound.
     */
    private static int getWornArmor(int side) {
        int protection = 0;

        for (int i = 0; i < 16; ++i) {
            int item;
            if ((item = unitStats[side][14 + i]) > 0 && item < 92 && Messages.itemAttributes[item * 7] == 3) {
                protection += Messages.itemAttributes[item * 7 + 2] > 127 ? -(256 - Messages.itemAttributes[item * 7 + 2]) : Messages.itemAttributes[item * 7 + 2];
            }
        }
        return protection;
    }

    /**
     * getWornArmor's sum plus status slot 6's value while it is active; resolveAttack subtracts
     * this from attack power.
     */
    public static int getArmor(int side) {
        int protection = 0;
        int turns;

        if ((turns = getStatusValue(side, 6, 4)) > 0 && turns < 20) {
            protection += getStatusValue(side, 6, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int item;
            if ((item = unitStats[side][14 + i]) > 0 && item < 92 && Messages.itemAttributes[item * 7] == 3) {
                protection += Messages.itemAttributes[item * 7 + 2] > 127 ? -(256 - Messages.itemAttributes[item * 7 + 2]) : Messages.itemAttributes[item * 7 + 2];
            }
        }
        return protection;
    }

    /**
     * Damage before the move and armor: strength plus a tenth of inner force, at least 10, then
     * status slot 1's value while active and attribute 2 of equipped category-2 items. For
     * example, strength 20 and inner force 300 give 50.
     */
    private static int getBaseDamage(int side) {
        int damage;
        if ((damage = unitStats[side][8] + unitStats[side][4] / 10) < 10) {
            damage = 10;
        }
        int turns;

        if ((turns = getStatusValue(side, 1, 4)) > 0 && turns < 20) {
            damage += getStatusValue(side, 1, 0);
        }

        for (int i = 0; i < 16; ++i) {
            int item;
            if ((item = unitStats[side][14 + i]) > 0 && item < 92 && Messages.itemAttributes[item * 7] == 2) {
                damage += Messages.itemAttributes[item * 7 + 2] > 127 ? -(256 - Messages.itemAttributes[item * 7 + 2]) : Messages.itemAttributes[item * 7 + 2];
            }
        }

        // With Counters.values[9] set and Counters.values[8] / 256 equal to 1, wielding item 77
        // adds itemAttributes[544], which is index 77 * 7 + 5, item 77's attribute 5.
        if (Counters.values[9] != 0 && Counters.values[8] / 256 - 1 == 0) {
            if (unitStats[side][29] == 77) {
                damage += Messages.itemAttributes[544];
            }
        }
        return damage;
    }

    // Each side keeps five-value status blocks at 70 + slot * 5; value 4 is the remaining turns.
    public static int getStatusValue(int side, int slot, int field) {
        if (field < 5) {
            return unitStats[side][70 + slot * 5 + field];
        }
        return 0;
    }

    private static void setStatusValue(int side, int slot, int field, int value) {
        if (field < 5) {
            unitStats[side][70 + slot * 5 + field] = value;
        }
    }

    /**
     * Starts an effect only when the slot's turn counter is 0, with a negative counter treated as
     * 0. An effect already running is neither stacked nor refreshed, and false is returned. The
     * block is written locally, and all five values are queued for the peer.
     */
    public static boolean addStatus(int side, int slot, int value, int unused, int tickText, int endText, int turns) {
        if (unitStats[side][70 + slot * 5 + 4] < 0) {
            unitStats[side][70 + slot * 5 + 4] = 0;
        }
        if (unitStats[side][70 + slot * 5 + 4] != 0) {
            return false;
        }
        unitStats[side][70 + slot * 5] = value;
        unitStats[side][70 + slot * 5 + 1] = unused;
        unitStats[side][70 + slot * 5 + 2] = tickText;
        unitStats[side][70 + slot * 5 + 3] = endText;
        unitStats[side][70 + slot * 5 + 4] = turns;
        // Turns are capped at 19 because counters of 20 or more are never treated as active or
        // ticked.
        if (turns >= 20) {
            unitStats[side][70 + slot * 5 + 4] = 19;
        }
        for (int field = 0; field < 5; ++field) {
            queuePacket(side, 70 + slot * 5 + field, unitStats[side][70 + slot * 5 + field]);
        }
        return true;
    }

    /**
     * Spends inner force to restore hp for turnSide, while the preconditions read PlayerData:
     * skill 0 must be learned, chosen slot 3 set, and both maximum and current inner force at
     * least 50. Returns the message to show.
     */
    public static String recoverBreath() {
        int side = turnSide;
        int amount;

        if (PlayerData.getSkillLevel(0) == 0 || PlayerData.skillSlots[3] == 255) {
            return "你必须选择你要用的内功心法.";
        }
        if (unitStats[side][1] >= unitStats[side][2]) {
            unitStats[side][1] = unitStats[side][2];
            return "你现在体力充沛.";
        }
        if (PlayerData.maxInnerForce < 50 || PlayerData.innerForce < 50) {
            return "你的内力不够.";
        }

        // Costs twice the hp gap, capped at the inner force in the record, and hp rises by the
        // full cost before the cap is applied. For example, cap 100, hp 70 and inner force 200
        // spend 60, leaving 140, and raise hp to 130, then back to 100.
        if ((amount = (unitStats[side][2] - unitStats[side][1]) * 2) > unitStats[side][4]) {
            amount = unitStats[side][4];
        }
        unitStats[side][4] -= amount;
        unitStats[side][1] += amount;

        if (unitStats[side][1] > unitStats[side][2]) {
            unitStats[side][1] = unitStats[side][2];
        }
        // Both values are queued positive, so the peer stores them as they are and marks no hit.
        queuePacket(side, 4, unitStats[side][4]);
        queuePacket(side, 1, unitStats[side][1]);
        return "你深深吸了几口气,脸色看起来好多了.";
    }

    /**
     * Holds the values for the next resolveAttack(true); exchangeState clears them after every
     * turn.
     */
    public static void setAttackOverrides(int moveRow, int damageBonus, int critBonus, int weapon) {
        overrides[0] = moveRow;
        overrides[1] = damageBonus;
        overrides[2] = critBonus;
        overrides[3] = weapon;
    }

    /**
     * Resolves one attack by turnSide on the other side. Both sides pick moves, then the attacker
     * must pass the hit roll and the defender's dodge, parry and status slot 5 rolls before damage
     * is computed. Every outcome is queued as packet entries and battle texts. Returns the hp
     * damage, or 0 when the defender is already queued at 0 hp or the blow is avoided.
     */
    public static int resolveAttack(boolean useOverrides) {
        int[] skillLevels = new int[2];
        int attacker, defender, baseChance, levelGap, savedWeapon, agilityGap, hitChance, defenderTurns;
        int weapon = 0;

        // Puts a random 0..15 into header slot 3 of this turn's packet.
        packetOut[3] = randomBelow(16);

        skillLevels[0] = skillLevels[1] = 0;
        attacker = turnSide;

        // findPacketValue returns the sentinel -1000000, not 0, when no hp change is queued, so
        // only a defender already brought to 0 this turn is skipped.
        if (findPacketValue(defender = turnSide == 0 ? 1 : 0, 1) == 0) {
            return 0;
        }
        baseChance = 50;

        // Offline, the player's own attacks start from 60 instead of 50.
        if (turnSide == localSide && networkMode == 0) {
            baseChance = 60;
        }

        // The level gap from isqrt(experience / 100) is clamped to ±100 here, not ±50 as in
        // rollFirstMover.
        if ((levelGap = isqrt(unitStats[attacker][64] / 100) - isqrt(unitStats[defender][64] / 100)) < -100) {
            levelGap = -100;
        }
        if (levelGap > 100) {
            levelGap = 100;
        }
        // An override weapon temporarily replaces slot 29, and every later return puts savedWeapon
        // back first.
        savedWeapon = unitStats[attacker][29];

        if (useOverrides && overrides[3] >= 0) {
            unitStats[attacker][29] = overrides[3];
        }
        agilityGap = unitStats[attacker][9] - unitStats[defender][9];
        int skill, buffTurns;

        // Status slot 2 on the attacker adds its value to the agility gap while it is active.
        if ((buffTurns = getStatusValue(attacker, 2, 4)) > 0 && buffTurns < 20) {
            agilityGap += getStatusValue(attacker, 2, 0);
        }
        // Move choice per side. Unarmed, it uses chosen pair 0's skill at its level, or skill 1 at
        // level 1 when that slot is empty. Armed, it uses chosen pair 1's skill at its level when
        // that skill's weapon type matches the weapon's; otherwise it uses the weapon type's basic
        // skill at level 1. skillLevels keeps a level only in the chosen-skill cases.
        for (int side = 0; side < 2; ++side) {
            if ((weapon = unitStats[side][29]) == 0) {
                if ((skill = unitStats[side][30]) == 255) {
                    derivedStats[side][8] = pickMove(side, 1, 1);
                } else {
                    derivedStats[side][8] = pickMove(side, skill, unitStats[side][31]);
                    skillLevels[side] = unitStats[side][31];
                }
            } else {
                skill = unitStats[side][32];

                int weaponType;

                weaponType = Messages.itemAttributes[weapon * 7 + 1];
                int skillWeaponType = 0;
                if (skill != 255) {
                    skillWeaponType = SkillData.skillWeaponTypes[skill];
                }

                if (skillWeaponType == weaponType) {
                    derivedStats[side][8] = pickMove(side, unitStats[side][32], unitStats[side][33]);
                    skillLevels[side] = unitStats[side][33];
                } else {
                    derivedStats[side][8] = pickMove(side, SkillData.weaponBasicSkills[weaponType], 1);
                }
            }
        }

        // An override row replaces the attacker's picked move, both its columns and its text id in
        // column 8.
        if (useOverrides && overrides[0] >= 0) {
            int row;

            derivedStats[attacker][8] = overrides[0];

            row = overrides[0];

            for (int col = 0; col < 8; ++col) {
                derivedStats[attacker][col] = SkillData.skillRows[row][col];
            }
        }
        int moveHitBonus = derivedStats[attacker][4] > 127 ? -(256 - derivedStats[attacker][4]) : derivedStats[attacker][4];
        int ratingGap;

        // The rating gap is (attacker / 5 - defender / 5) * 12, clamped to ±60; ratings 40 and 25
        // give (8 - 5) * 12 = 36.
        if ((ratingGap = (unitStats[attacker][62] / 5 - unitStats[defender][62] / 5) * 12) < -60) {
            ratingGap = -60;
        }
        if (ratingGap > 60) {
            ratingGap = 60;
        }
        // Hit chance adds the base, attack value, rating gap, move hit bonus, agility gap and
        // level gap, clamped to 1..99; for example 50 + 10 + 36 + 0 + 5 + 0 = 101 becomes 99. A
        // defender under status slot 4 is hit for certain.
        if ((hitChance = baseChance + (getAttack(attacker) + ratingGap + moveHitBonus + agilityGap + levelGap)) > 99) {
            hitChance = 99;
        }
        if (hitChance < 1) {
            hitChance = 1;
        }
        if ((defenderTurns = getStatusValue(defender, 4, 4)) > 0 && defenderTurns < 20) {
            hitChance = 100;
        }

        if (rollChance(hitChance)) {
            int dodgeSkill;
            // Dodge chance is the defender's defense plus the isqrt of its chosen pair 2 skill
            // level when that skill id is 1..93. It is 0 under status slot 4.
            int dodgeChance = getDefense(defender) + ((dodgeSkill = unitStats[defender][34]) > 0 && dodgeSkill < 94 ? isqrt(unitStats[defender][35]) : 0);

            if (defenderTurns > 0 && defenderTurns < 20) {
                dodgeChance = 0;
            }

            // Defender avoids the blow
            if (rollChance(dodgeChance)) {
                queueSideEvent(0, derivedStats[attacker][8], 1);
                int defenseMove;

                // Without a dodge skill, one of texts 243..247 is shown; otherwise a dodge move is
                // picked, which also overwrites the defender's derivedStats.
                if (unitStats[defender][34] == 255) {
                    defenseMove = Math.abs(randomBelow(5)) + 243;
                } else {
                    defenseMove = pickMove(defender, unitStats[defender][34], unitStats[defender][35]);
                }
                queueSideNotice(0, defenseMove, 1);

                unitStats[attacker][29] = savedWeapon;

                return 0;
            }
            int parryPower;

            // Parry power is strength, plus half the level in basic pair 4 and the full level in
            // chosen pair 4 when those slots are set, plus the defender's move parry bonus. The
            // chance is its isqrt, so 25 + 15 + 24 = 64 gives 8, and the chance is 0 under status
            // slot 4.
            parryPower = unitStats[defender][8];

            if (unitStats[defender][54] != 255) {
                parryPower += unitStats[defender][55] / 2;
            }
            if (unitStats[defender][38] != 255) {
                parryPower += unitStats[defender][39];
            }
            parryPower += derivedStats[defender][5] > 127 ? -(256 - derivedStats[defender][5]) : derivedStats[defender][5];

            int parryChance = isqrt(parryPower);

            if (defenderTurns > 0 && defenderTurns < 20) {
                parryChance = 0;
            }

            // Defender parries the blow
            if (rollChance(parryChance)) {
                queueSideEvent(0, derivedStats[attacker][8], 1);
                int defenseMove;

                // A parry shows one of texts 248..251 when the defender is armed and 252 when not;
                // the miss branch below uses the same texts.
                if (unitStats[defender][29] != 0) {
                    defenseMove = Math.abs(randomBelow(4)) + 248;
                } else {
                    defenseMove = 252;
                }

                queueSideNotice(0, defenseMove, 1);

                unitStats[attacker][29] = savedWeapon;

                return 0;
            }

            // Status slot 5 on the defender blocks the blow with a chance equal to its value and
            // shows its text 2.
            if ((defenderTurns = getStatusValue(defender, 5, 4)) > 0 && defenderTurns < 20 && rollChance(getStatusValue(defender, 5, 0))) {
                queueSideEvent(0, derivedStats[attacker][8], 1);
                queueSideNotice(1, getStatusValue(defender, 5, 2), 1);
                unitStats[attacker][29] = savedWeapon;

                return 0;
            }

            // Base damage is read while an override weapon is still in slot 29; the real weapon is
            // restored right after.
            int baseDamage = getBaseDamage(attacker);
            int power;

            power = 0;
            power += baseDamage;

            unitStats[attacker][29] = savedWeapon;

            // Column 6 of the attacker's move is the wound, taken off the defender's hp cap, and
            // column 7 adds power.
            int wound = derivedStats[attacker][6];
            power += derivedStats[attacker][7];

            // A move value above 1000 calls GameMain.exitGame.
            if (derivedStats[attacker][7] > 1000 || derivedStats[attacker][6] > 1000) {
                GameMain.exitGame();
            }
            int force = unitStats[attacker][0];

            // The attacker pours its force bonus into the blow from inner force, starting from any
            // value already queued this turn with its sign dropped. With 30 inner force against a
            // bonus of 50, it adds 30 and queues 0. The remainder is queued negated, as
            // processPackets expects for index 4.
            if (unitStats[attacker][4] > 0) {
                int innerForce;
                if ((innerForce = findPacketValue(attacker, 4)) == -1000000) {
                    innerForce = unitStats[attacker][4];
                }
                if (innerForce < 0) {
                    innerForce = -innerForce;
                }
                int forceLeft;
                if (innerForce >= force) {
                    forceLeft = innerForce - force;
                } else {
                    force = innerForce;
                    forceLeft = 0;
                }
                queuePacket(attacker, 4, -forceLeft);
            } else {
                force = 0;
            }
            // weapon still holds the value from the loop's last pass, side 1's slot 29; when it is
            // nonzero, only half the force is added.
            power = power + (weapon != 0 ? force / 2 : force);

            if (useOverrides) {
                power += overrides[1];
            }

            int damage;

            // Damage is power minus armor, minus the defender's move column 1 times its skill
            // level, minus a tenth of its inner force. A negative result becomes 1, and anything
            // below 8 gains 8, so 0 becomes 8 and -5 becomes 9.
            damage = power - getArmor(defender);
            damage = damage - derivedStats[defender][1] * skillLevels[defender];
            if ((damage -= unitStats[defender][4] / 10) < 0) {
                damage = 1;
            }
            if (damage < 8) {
                damage += 8;
            }
            // Crit chance is 10 plus the move's crit byte plus any override, clamped to 1..70. A
            // crit adds a random 0..strength-1 and, when weapon is 0, makes the wound equal to the
            // damage.
            int critChance = 10;
            critChance += derivedStats[attacker][3] > 127 ? -(256 - derivedStats[attacker][3]) : derivedStats[attacker][3];

            if (useOverrides) {
                critChance += overrides[2];
            }

            if (critChance < 1) {
                critChance = 1;
            }
            if (critChance > 70) {
                critChance = 70;
            }

            if (rollChance(critChance)) {
                damage += randomBelow(unitStats[attacker][8]);

                if (weapon == 0) {
                    wound = damage;
                }
            }

            // Twice the defender's constitution is the chance to cut damage by a third with
            // integer division, turning 30 into 20, and the wound rises to the reduced damage if
            // it was smaller. The subtraction sits inside the condition, so it happens only on a
            // successful roll.
            if (rollChance(unitStats[defender][11] * 2) && (damage -= damage / 3) > wound) {
                wound = damage;
            }

            // The defender's worn armor total is the chance to cancel the wound entirely, and the
            // wound is then capped at the damage.
            if (rollChance(getWornArmor(defender))) {
                wound = 0;
            }

            if (wound > damage) {
                wound = damage;
            }
            // Damage at or below half the base damage is replaced by half plus a random amount
            // below half, so base 40 turns 15 into 20..39.
            if (damage <= baseDamage / 2) {
                damage = baseDamage / 2 + randomBelow(baseDamage / 2);
            }
            int attackMove = derivedStats[attacker][8];
            int hp;

            // Rechecks the queued hp, which may hold several index 1 entries; a defender already
            // at 0 takes nothing more.
            if ((hp = findPacketValue(defender, 1)) == 0) {
                return 0;
            }
            queueSideEvent(0, attackMove, 1);
            int attackerWeapon, attackSkill, hitText;
            // The hit text comes from the attacker's weapon type, or type 0 when unarmed, with its
            // chosen attack skill, or skill 1 when that slot is empty.
            if ((attackerWeapon = unitStats[attacker][29]) == 0) {
                attackSkill = 1;
                if (unitStats[attacker][30] != 255) {
                    attackSkill = unitStats[attacker][30];
                }
                hitText = pickHitText(0, damage, unitStats[defender][3], attackSkill);
            } else {
                attackSkill = 1;
                if (unitStats[attacker][32] != 255) {
                    attackSkill = unitStats[attacker][32];
                }
                hitText = pickHitText(Messages.itemAttributes[attackerWeapon * 7 + 1], damage, unitStats[defender][3], attackSkill);
            }
            int hpCap = findPacketValue(defender, 2);
            // Current hp comes from the latest queued value, which is stored negated, or from the
            // record. The hp cap falls back to the record when nothing is queued, because the
            // sentinel is negative.
            if (hp == -1000000) {
                hp = unitStats[defender][1];
            }
            if (hp < 0) {
                hp = -hp;
            }
            if (hpCap < 0) {
                hpCap = unitStats[defender][2];
            }
            hp -= damage;
            hpCap -= wound;
            if (hp < 0) {
                hp = 0;
            }
            if (hpCap < 0) {
                hpCap = 0;
            }
            // hp is queued negated so the peer marks the hit; the cap is queued as is.
            queuePacket(defender, 1, -hp);
            queuePacket(defender, 2, hpCap);
            int woundText;
            // The wound text counts tenths of max hp lost: max 200 and hp 130 give 9 - 130 / 20 =
            // 3. Armed blows use texts 47..57, with 9 becoming 10 half the time, and unarmed blows
            // use 37..46. Both texts travel packed as woundText * 256 + hitText.
            if ((woundText = 9 - hp / (unitStats[defender][3] / 10)) < 0) {
                woundText = 0;
            }
            if (attackerWeapon != 0) {
                if (woundText == 9) {
                    if (randomBelow(2) == 1) {
                        woundText = 10;
                    }
                }
                woundText += 47;
            } else {
                woundText += 37;
            }
            queueSideNotice(2, woundText * 256 + hitText, 1);

            return damage;
        }
        int moveText;
        moveText = derivedStats[attacker][8];

        // The attacker missed: 65% of the time the defender is shown parrying, otherwise dodging,
        // with the same text choices as above.
        if (rollChance(65)) {
            queueSideEvent(0, moveText, 1);

            if (unitStats[defender][29] != 0) {
                moveText = Math.abs(randomBelow(4)) + 248;
            } else {
                moveText = 252;
            }

            queueSideNotice(0, moveText, 1);
        } else {
            queueSideEvent(0, moveText, 1);

            if (unitStats[defender][34] == 255) {
                moveText = Math.abs(randomBelow(5)) + 243;
            } else {
                moveText = pickMove(defender, unitStats[defender][34], unitStats[defender][35]);
            }

            queueSideNotice(0, moveText, 1);
        }
        unitStats[attacker][29] = savedWeapon;

        return 0;
    }

    /**
     * Returns the value of the last queued entry for (side, index), which is the latest of several
     * hp entries, or -1000000 when none is queued. hp and inner force entries are often stored
     * negated, so callers take the absolute value.
     */
    private static int findPacketValue(int side, int index) {
        int found;
        found = -1;

        for (int pos = 0; pos < packetCount; pos += 3) {
            if (packetOut[pos + 32] == side && packetOut[pos + 1 + 32] == index) {
                found = pos;
            }
        }

        if (found == -1) {
            return -1000000;
        }
        return packetOut[2 + found + 32];
    }

    /**
     * Subtracts amount from the latest inner force, queued or recorded, floors it at 0, and queues
     * it positive, so no hit is marked.
     */
    public static void drainInnerForce(int side, int amount) {
        int force;
        if ((force = findPacketValue(side, 4)) == -1000000) {
            force = unitStats[side][4];
        }
        if (force < 0) {
            force = -force;
        }
        if ((force -= amount) < 0) {
            force = 0;
        }
        queuePacket(side, 4, force);
    }

    /**
     * Uses the queued energy when there is one and the record otherwise, since the sentinel is
     * negative; the result is floored at 0.
     */
    public static void drainEnergy(int side, int amount) {
        int energy;
        if ((energy = findPacketValue(side, 6)) < 0) {
            energy = unitStats[side][6];
        }
        if ((energy -= amount) < 0) {
            energy = 0;
        }
        queuePacket(side, 6, energy);
    }

    /**
     * Deals damage to target, queuing its new hp negated plus a grade text: the hp left divided by
     * max hp / grades, clamped to 0..grades-1 and added to textBase. With 4 grades, max hp 200 and
     * 120 left, the grade is 120 / 50 = 2. Damage of 0 or less only shows text 247.
     */
    public static void applyDamage(int textBase, int grades, int damage, int target) {
        if (damage <= 0) {
            queueSideNotice(0, 247, 1);

            return;
        }
        int hp;
        int hpLeft;
        if ((hp = findPacketValue(target, 1)) == -1000000) {
            hp = unitStats[target][1];
        }
        if (hp < 0) {
            hp = -hp;
        }
        if (damage < 0) {
            damage = 0;
        }
        if ((hpLeft = hp - damage) < 0) {
            hpLeft = 0;
        }
        queuePacket(target, 1, -hpLeft);

        int grade;

        if ((grade = hpLeft / (unitStats[target][3] / grades)) >= grades) {
            grade = grades - 1;
        }
        if (grade < 0) {
            grade = 0;
        }
        queueSideNotice(1, grade + textBase, 1);

        return;
    }

    /**
     * Shows the hit and wound texts for a blow against target's current hp without changing any
     * stat; damage of 0 or less shows text 247 instead. The wound text is chosen as in
     * resolveAttack, but capped at 9 before the armed variant.
     */
    public static void applyHitResult(int weaponType, int damage, int target, int skill) {
        if (damage <= 0) {
            queueSideNotice(0, 247, 1);

            return;
        }
        int hitText = pickHitText(weaponType, damage, unitStats[target][3], skill);
        int hp;

        if ((hp = findPacketValue(target, 1)) == -1000000) {
            hp = unitStats[target][1];
        }
        if (hp < 0) {
            hp = -hp;
        }
        int woundText;
        if ((woundText = 9 - hp / (unitStats[target][3] / 10)) < 0) {
            woundText = 0;
        }
        if (woundText > 9) {
            woundText = 9;
        }
        if (weaponType != 0) {
            if (woundText == 9) {
                if (randomBelow(2) == 1) {
                    woundText = 10;
                }
            }
            woundText += 47;
        } else {
            woundText += 37;
        }
        queueSideNotice(2, woundText * 256 + hitText, 1);

        return;
    }

    /**
     * Severity is damage as a percentage of max hp (damage * 1000 / (maxHp * 10)), clamped to
     * 0..100, with a max hp of 0 treated as 1; 30 damage against 200 gives 15. Each weapon type
     * maps severity to a hit text id, and unknown types get 7.
     */
    private static int pickHitText(int weaponType, int damage, int maxHp, int skill) {
        int severity;
        severity = 0;
        int scaledMaxHp;
        if ((scaledMaxHp = maxHp * 10) == 0) {
            scaledMaxHp = 10;
        }
        if ((severity = damage * 1000 / scaledMaxHp) > 100) {
            severity = 100;
        }
        if (severity < 0) {
            severity = 0;
        }
        // Type 1 gives 26..30, types 7 and 9 give 0..6, and type 6 gives 30..34 with 85% chance,
        // otherwise 26..30.
        switch (weaponType) {
        case 1:
            return 26 + severity / 25;
        case 9:
            return severity / 16;
        case 7:
            return severity / 16;
        case 6:
            return rollChance(85) ? 30 + severity / 25 : 26 + severity / 25;
        case 0:
            // Unarmed blows with skill 44 use 12 plus severity / 12, capped at 6. For other
            // skills, 65% give text 7, and the rest pick one of four bands at random: 0..5, 6..11,
            // 12..18 or 19..25, with the first two capping the grade at 5.
            if (skill == 44) {
                if ((severity /= 12) > 6) {
                    severity = 6;
                }
                return 12 + severity;
            }
            if (rollChance(65)) {
                return 7;
            }
            if ((severity /= 12) > 6) {
                severity = 6;
            }
            int cappedSeverity = severity == 6 ? 5 : severity;
            int pick;

            pick = randomBelow(4);

            if (pick == 0) {
                return cappedSeverity;
            }
            if (pick == 1) {
                return 6 + cappedSeverity;
            }
            if (pick == 2) {
                return 12 + severity;
            }
            if (pick == 3) {
                return 19 + severity;
            }
            return 7;
        }
        return 7;
    }

    /**
     * Skill ids below 10 are looked up in the basic pairs and others in the chosen pairs; ids
     * outside 0..94 and skills not present give level 0.
     */
    private static int getUnitSkillLevel(int side, int skillId) {
        if (skillId < 0 || skillId > 94) {
            return 0;
        }

        if (skillId < 10) {
            for (int i = 0; i < 8; ++i) {
                if (unitStats[side][46 + i * 2] == skillId) {
                    return unitStats[side][46 + i * 2 + 1];
                }
            }
            return 0;
        }

        for (int i = 0; i < 8; ++i) {
            if (unitStats[side][30 + i * 2] == skillId) {
                return unitStats[side][30 + i * 2 + 1];
            }
        }
        return 0;
    }

    private static int getWeapon(int side) {
        return unitStats[side][29];
    }

    /**
     * Combat rating is a weighted sum of skill levels divided by 12, then rounded and clamped to
     * 0..255. The attack skill and chosen pairs 2, 3 and 4 count double, while basic skills 0, 7
     * and 8 and the attack's basic skill count once. Pair 4 counts only when its parry flag
     * matches armed (1) or unarmed (0), and armed, pair 1 counts only when its weapon type matches
     * the weapon's.
     */
    public static void updateCombatRating(int side) {
        int weapon = getWeapon(side);
        int weaponType = Messages.itemAttributes[weapon * 7 + 1];
        int weaponSkillScore = 0;
        int level;

        if (weapon == 0) {
            level = weaponSkillScore + getUnitSkillLevel(side, unitStats[side][30]) * 2;
            level += getUnitSkillLevel(side, 1);
            level += getUnitSkillLevel(side, unitStats[side][36]) * 2;
            level += getUnitSkillLevel(side, 0);
            level += getUnitSkillLevel(side, unitStats[side][34]) * 2;
            level += getUnitSkillLevel(side, 7);
            int skill;
            if ((skill = unitStats[side][38]) != 255 && SkillData.parryWeaponFlags[skill] == 0) {
                level += getUnitSkillLevel(side, unitStats[side][38]) * 2;
            }
            level += getUnitSkillLevel(side, 8);

            level = level / 3 / 4;
        } else {
            int skill;
            if ((skill = unitStats[side][32]) != 255 && weaponType == SkillData.skillWeaponTypes[skill]) {
                weaponSkillScore = getUnitSkillLevel(side, skill) * 2;
            }
            level = weaponSkillScore + getUnitSkillLevel(side, SkillData.weaponBasicSkills[weaponType]);
            level += getUnitSkillLevel(side, unitStats[side][36]) * 2;
            level += getUnitSkillLevel(side, 0);
            level += getUnitSkillLevel(side, unitStats[side][34]) * 2;
            level += getUnitSkillLevel(side, 7);
            if ((skill = unitStats[side][38]) != 255 && SkillData.parryWeaponFlags[skill] == 1) {
                level += getUnitSkillLevel(side, unitStats[side][38]) * 2;
            }
            level += getUnitSkillLevel(side, 8);
            level = level / 3 / 4;
        }

        // A remainder of 3 or 4 rounds up to the next multiple of 5, so 23 becomes 25 while 22
        // stays 22.
        if (level % 5 > 2) {
            level = level / 5 * 5 + 5;
        }
        if (level > 255) {
            level = 255;
        }
        if (level < 0) {
            level = 0;
        }
        unitStats[side][62] = level;

        return;
    }

    /**
     * Integer square root rounded down, built bit by bit from 2^30 downward by powers of four.
     * Inputs below 1 give 0; isqrt(100) is 10 and isqrt(99) is 9.
     */
    public static int isqrt(int n) {
        int root = 0;

        if (n < 1) {
            return 0;
        }

        for (int bit = 1073741824; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }

        return root;
    }

    /**
     * While a battle runs, queues the record's hp cap, and also every equipment slot that differs
     * from PlayerData after copying it into the record, so the peer gets them in the next
     * exchange.
     */
    public static void syncWithRemote() {
        if (running == 1) {
            queuePacket(localSide, 2, unitStats[localSide][2]);

            for (int i = 0; i < 16; ++i) {
                if (PlayerData.equipment[i] != unitStats[localSide][14 + i]) {
                    unitStats[localSide][14 + i] = PlayerData.equipment[i];
                    queuePacket(localSide, 14 + i, PlayerData.equipment[i]);
                }
            }
        }
    }

    /**
     * While a battle runs, copies each chosen skill slot that differs from PlayerData into the
     * local record with its level, queues both values, and queues a recomputed combat rating.
     */
    public static void syncSkills() {
        if (running == 1) {
            for (int i = 0; i < 8; ++i) {
                if (PlayerData.skillSlots[i] != unitStats[localSide][30 + i * 2]) {
                    unitStats[localSide][30 + i * 2] = PlayerData.skillSlots[i];
                    unitStats[localSide][30 + i * 2 + 1] = PlayerData.getSkillLevel(PlayerData.skillSlots[i]);
                    queuePacket(localSide, 30 + i * 2, PlayerData.skillSlots[i]);
                    queuePacket(localSide, 30 + i * 2 + 1, unitStats[localSide][30 + i * 2 + 1]);
                    // A change to chosen pair 1 also refreshes and queues the weapon's basic skill
                    // pair, accepting weapon skill ids 0..35 here.
                    if (i == 1) {
                        int side = localSide;

                        int weaponSkill;
                        if ((weaponSkill = unitStats[side][32]) >= 0 && weaponSkill < 36) {
                            int weaponType = SkillData.skillWeaponTypes[weaponSkill];
                            int basicSkill = SkillData.weaponBasicSkills[weaponType];
                            unitStats[side][48] = SkillData.weaponBasicSkills[weaponType];
                            unitStats[side][49] = PlayerData.getSkillLevel(basicSkill);
                        } else {
                            unitStats[side][48] = 255;
                            unitStats[side][49] = 0;
                        }
                        queuePacket(localSide, 48, unitStats[side][48]);
                        queuePacket(localSide, 49, unitStats[side][49]);
                    }
                    updateCombatRating(localSide);
                    queuePacket(localSide, 62, unitStats[localSide][62]);
                }
            }
        }
    }

    /**
     * Counts the leading skill ids in 0..39, stopping at the first one outside that range, up to
     * ten.
     */
    public static int countSkills(int side) {
        int count = 0;

        for (int i = 0; i < 10; ++i) {
            if (skillIds[side][i] < 0 || skillIds[side][i] >= 40) {
                break;
            }
            ++count;
        }
        return count;
    }

    /**
     * Writes battle results back. Any local equipment slot that differs from PlayerData is passed
     * to PlayerData.dropEquipment. Offline, the opponent's table loses items it no longer wears
     * and keeps its hp, hp cap and force or energy. The player keeps hp, cap, inner force and
     * energy.
     */
    private static void saveSides() {
        int side, other;

        side = localSide;
        other = side == 0 ? 1 : 0;

        for (int i = 0; i < 16; ++i) {
            if (unitStats[side][14 + i] != PlayerData.equipment[i]) {
                PlayerData.dropEquipment(unitStats[side][14 + i]);
            }
        }

        if (networkMode == 0) {
            int npc = opponentId;

            int item;

            for (int i = 0; i < 5; ++i) {
                // The low 7 bits of a table entry are the item id. A weapon (category 2) no longer
                // in slot 29, or armor (category 3) no longer in the slot given by its attribute
                // 1, is cleared from the opponent's table.
                if ((item = DataTables.npcItems[npc][i] & 0x7f) != 0) {
                    if (Messages.itemAttributes[item * 7] == 2) {
                        if (unitStats[1][29] != item) {
                            DataTables.npcItems[npc][i] = 0;
                        }
                    } else if (Messages.itemAttributes[item * 7] == 3) {
                        int armorSlot = Messages.itemAttributes[item * 7 + 1];

                        if (unitStats[1][14 + armorSlot] != item) {
                            DataTables.npcItems[npc][i] = 0;
                        }
                    }
                }
            }
            // The opponent's hp and cap are stored back, and npcStats[13] takes energy when it is
            // above 0, otherwise inner force.
            DataTables.npcStats[npc][11] = unitStats[other][1];
            DataTables.npcStats[npc][12] = unitStats[other][2];

            if (unitStats[other][6] > 0) {
                DataTables.npcStats[npc][13] = unitStats[other][6];
            } else {
                DataTables.npcStats[npc][13] = unitStats[other][4];
            }
        }
        PlayerData.hp = unitStats[side][1];
        PlayerData.hpCap = unitStats[side][2];
        PlayerData.innerForce = unitStats[side][4];
        PlayerData.energy = unitStats[side][6];

        return;
    }

    /**
     * Settles the battle. Offline, it gathers loot and, in battleMode 0 without an abrupt end,
     * either handles the player's death or grants the rewards; saveSides then writes the results
     * back. Online, it applies the experience loss or fetches the server reward, then leaves the
     * room.
     */
    private static void finishBattle() {
        if (networkMode == 0) {
            int npc = opponentId;
            int lootCount = 0;

            for (int i = 0; i < 5; ++i) {
                lootItems[i] = 0;
            }

            int item;

            // Loot is every table item the opponent still wears (weapons and armor) plus any item
            // of another category, up to five.
            for (int i = 0; i < 5; ++i) {
                if ((item = DataTables.npcItems[npc][i] & 0x7f) != 0) {
                    if (Messages.itemAttributes[item * 7] == 2) {
                        if (unitStats[1][29] == item) {
                            lootItems[lootCount++] = item;
                        }
                    } else if (Messages.itemAttributes[item * 7] == 3) {
                        int armorSlot = Messages.itemAttributes[item * 7 + 1];

                        if (unitStats[1][14 + armorSlot] == item) {
                            lootItems[lootCount++] = item;
                        }
                    } else {
                        lootItems[lootCount++] = item;
                    }
                }
            }
            int money = DataTables.npcStats[npc][16];

            if (battleMode == 0 && battleOver == 0) {
                // Player at 0 hp: the death is handled, the game saved and GameMain.exitGame
                // called.
                if (unitStats[0][1] <= 0) {
                    PlayerData.onDeath();
                    GameMain.saveGame();
                    GameMain.exitGame();
                } else {
                    grantSpecialReward(npc);
                    UiScreens.showBattleReward(money);

                    for (int i = 0; i < 5; ++i) {
                        PlayerData.addItem(lootItems[i]);
                    }
                    PlayerData.money += money;
                    MapView.setDefeated(npc, (byte) 1);
                }
            }
        } else {
            // After an abrupt end with the local side as winner, experience above 6000 still drops
            // by 50.
            if (battleOver == 1) {
                if (winner == localSide) {
                    if (PlayerData.experience > 6000) {
                        PlayerData.experience -= 50;
                    }
                }
            } else if (unitStats[localSide][1] <= 0) {
                // A lost duel takes 50 experience when it is above 6000 and, if it is still above
                // 6000, 100 more with a message; 6100 falls to 5950, but 6030 only to 5980.
                if (PlayerData.experience > 6000) {
                    PlayerData.experience -= 50;
                }
                if (PlayerData.experience > 6000) {
                    PlayerData.experience -= 100;
                    UiScreens.drawInfoPanel("你输了，系统将扣除你100的经验！");
                } else {
                    UiScreens.drawInfoPanel("你输了，继续努力吧！");
                }
                Painter.repaint();
                UiScreens.delay(200);
                UiScreens.waitKey();
            } else {
                LobbyScreen.showStatus("正在获取奖励...");
                MudClient.requestWords[16] = localSide;

                int hasStats, exp, wins;

                // The reward (cmd 10) is fetched first: the stats reply of cmd 9 must be the last
                // one in responseWords, because [16..18] are read from it below.
                exp = MudClient.fetchReward(); /* exp */
                hasStats = MudClient.fetchDuelStats();

                wins = 0;
                if (hasStats > 0) {
                    wins = MudClient.responseWords[16];
                }

                // The reward panel and experience gain follow only for a reward of 1..999; wins
                // and the two rankings are shown when the stats reply arrived.
                if (exp > 0 && exp < 1000) {
                    StringBuffer text;

                    GameMain.currentKey = 0;
                    Painter.clearScreen();

                    (text = new StringBuffer()).append("你获得了实战经验点数:");
                    text.append(exp);
                    text.append("\n");

                    if (hasStats > 0) {
                        text.append("胜:");
                        text.append(wins);
                        text.append("\n");
                        text.append("门派排名:");
                        text.append(MudClient.responseWords[17]);
                        text.append("\n");
                        text.append("游戏排名:");
                        text.append(MudClient.responseWords[18]);
                        text.append("\n");
                    }
                    UiScreens.drawInfoPanel(text.toString());
                    PlayerData.experience += exp;
                    Painter.repaint();
                    UiScreens.delay(200);
                    LobbyScreen.showStatus("退出房间中...");
                    UiScreens.delay(5000);
                    UiScreens.waitKey();
                }
            }
            MudClient.leaveRoom();
        }

        if (networkMode == 0) {
            saveSides();
        }
    }

    /**
     * Extra rewards after a won offline fight. Opponent 179 restores the last tile of the current
     * map from Counters.counters[6] and pays experience and potential. An opponent matching
     * counters[18] while counters[19] is 1 sets counters[20]. Opponents 148..155 pay fixed
     * rewards.
     */
    private static void grantSpecialReward(int npc) {
        if (npc == 179) {
            int mapId = GameMain.mapView.mapId;
            int last = Grid.tileLayouts[mapId].length - 1;
            Grid.tileLayouts[mapId][last] = Counters.counters[6];
            ParseTable.tileCodes[mapId][last] = 255;
            Counters.counters[0] = 0;

            int exp, potential;
            exp = Counters.counters[3];
            potential = Counters.counters[4];

            // With counters[5] at 900 or more, bonus = min(counters[5] - 900, 256) / 5 is
            // multiplied by the sum of counters 12, 17 and 22; 1000 gives 20, and 20 times a sum
            // of 30 adds 600. Experience below 1000 then becomes 500..999, and potential, which
            // gets a third of the product, becomes 250..499 when below 500.
            if (Counters.counters[5] >= 900) {
                int bonus;
                if ((bonus = Counters.counters[5] - 900) > 256) {
                    bonus = 256;
                }
                bonus /= 5;
                if ((exp = exp + (bonus * (Counters.counters[12] + Counters.counters[17] + Counters.counters[22]))) < 1000) {
                    exp = 500 + randomBelow(500);
                }
                if ((potential = potential + (bonus * (Counters.counters[12] + Counters.counters[17] + Counters.counters[22]) / 3)) < 500) {
                    potential = 250 + randomBelow(250);
                }
            }
            PlayerData.experience = (PlayerData.experience + exp);
            PlayerData.potential = (PlayerData.potential + potential);
            UiScreens.delay(500);

            UiScreens.showOptionMenu("你被奖励了：\n" + exp + " 点实战经验\n" + potential + " 点潜能\n ", 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);
        } else if (Counters.counters[19] == 1 && Counters.counters[18] == npc) {
            Counters.counters[20] = 1;
        } else {
            // Ids 156 and 157 are excluded, and only 148..155 have cases. Each case consumes one
            // matching item if held, adds its fixed reward, sets Counters.values[1] and shows the
            // reward at a position scaled by the GameResources ratios.
            if (npc >= 148 && npc <= 178 && npc != 156 && npc != 157) {
                String prefix = "获得了：\n";
                String text;

                switch (npc) {
                case 148:
                    int slot;
                    if ((slot = PlayerData.findItemSlot(79, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    PlayerData.experience += 50000;

                    text = prefix + "50000点经验\n";
                    Counters.values[1] = 1;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 149:
                    if ((slot = PlayerData.findItemSlot(86, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    for (int row = 0; row < PlayerData.learnedSkills.length; ++row) {
                        if (PlayerData.learnedSkills[row][0] != 255) {
                            PlayerData.learnedSkills[row][1] += 3;
                        }
                    }
                    PlayerData.maxInnerForce += 200;
                    text = prefix + "武功等级上升3级\n200点内力修为\n";
                    Counters.values[1] = 8;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 150:
                    if ((slot = PlayerData.findItemSlot(81, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    PlayerData.maxInnerForce += 150;
                    text = prefix + "150点内力修为\n";
                    Counters.values[1] = 3;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 151:
                    if ((slot = PlayerData.findItemSlot(83, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    PlayerData.maxInnerForce += 200;
                    PlayerData.experience += 60000;
                    text = prefix + "200点内力修为\n60000点经验\n";
                    Counters.values[1] = 5;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 152:
                    if ((slot = PlayerData.findItemSlot(85, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    for (int row = 0; row < PlayerData.learnedSkills.length; ++row) {
                        if (PlayerData.learnedSkills[row][0] != 255) {
                            PlayerData.learnedSkills[row][1] += 3;
                        }
                    }
                    PlayerData.experience += 60000;
                    text = prefix + "武功等级上升3级\n60000点经验\n";
                    Counters.values[1] = 7;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 153:
                    if ((slot = PlayerData.findItemSlot(84, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    for (int row = 0; row < PlayerData.learnedSkills.length; ++row) {
                        if (PlayerData.learnedSkills[row][0] != 255) {
                            PlayerData.learnedSkills[row][1] += 3;
                        }
                    }
                    PlayerData.money += 60000;
                    text = prefix + "武功等级上升3级\n60000金钱\n";
                    Counters.values[1] = 6;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 154:
                    if ((slot = PlayerData.findItemSlot(82, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    PlayerData.maxInnerForce += 200;
                    PlayerData.money += 60000;
                    text = prefix + "200点内力修为\n60000金钱\n";
                    Counters.values[1] = 4;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                    break;
                case 155:
                    if ((slot = PlayerData.findItemSlot(80, 1)) >= 0) {
                        PlayerData.consumeItem(slot, 1);
                    }
                    PlayerData.experience += 50000;
                    PlayerData.money += 50000;
                    text = prefix + "50000点经验\n50000金钱";
                    Counters.values[1] = 2;

                    UiScreens.showOptionMenu(text, 14 * GameResources.xScaleNumerator / GameResources.xScaleDenominator, 12 * GameResources.yScaleNumerator / GameResources.yScaleDenominator);

                }

            }

        }
    }

    /**
     * Battle entry point: prepares the records offline, rolls the first mover, loads the battle
     * images, runs turns until canContinue fails, settles through finishBattle, then releases the
     * images and names.
     */
    public static void runBattle() {
        BattleMenu.weaponIds[0] = 0;
        BattleMenu.weaponIds[1] = 0;
        BattleEngine.messageShown = false;

        if (networkMode == 0 && prepareBattle() == false) {
            return;
        }
        battleOver = 0;
        BattleMenu.selectedIndex = 0;
        turnSide = rollFirstMover();
        boolean fighting = true;
        if (networkMode == 0) {
            BattleMenu.opponentImage = ImageLoader.loadResource(opponentImageId);
        } else {
            BattleMenu.opponentImage = ImageLoader.loadResource(186);
        }

        BattleMenu.hpIcon = ImageLoader.loadImage("/ui/hp.png");
        BattleMenu.fpIcon = ImageLoader.loadImage("/ui/fp.png");
        BattleMenu.mpIcon = ImageLoader.loadImage("/ui/mp.png");
        BattleMenu.hitIcon = ImageLoader.loadImage("/ui/hit.png");
        BattleMenu.digitFont = ImageLoader.loadImage("/ui/num0.png");

        BattleMenu.frameParts = new Image[4];
        BattleMenu.frameParts[0] = ImageLoader.loadImage("/ui/bgp1.png");
        BattleMenu.frameParts[1] = ImageLoader.loadImage("/ui/bgp2.png");
        BattleMenu.frameParts[2] = ImageLoader.loadImage("/ui/bgp3.png");
        BattleMenu.frameParts[3] = ImageLoader.loadImage("/ui/bgp4.png");

        // Online, the opponent's name starts as a placeholder until processPackets takes it from a
        // received packet.
        if (networkMode != 0) {
            opponentName = "江湖游侠";
        }
        // The outbox is cleared and running set before the first turn, so syncWithRemote and
        // syncSkills can queue entries from here on.
        clearOutbox();
        running = 1;
        BattleMenu.weaponIds[0] = unitStats[0][29];

        BattleMenu.weaponIds[1] = unitStats[1][29];

        BattleMenu.hitSide = -1;
        BattleMenu.drawMenu();
        Painter.repaint();
        GameResources.collectGarbage();

        // Each pass runs at most one local and one remote turn, since each does nothing unless its
        // side holds turnSide; garbage is collected after every pass.
        for (; fighting; GameResources.collectGarbage()) {
            runLocalTurn();
            if (canContinue() == false) {
                break;
            }
            runRemoteTurn();
            fighting = canContinue();
        }
        finishBattle();
        running = 0;
        BattleMenu.opponentImage = null;
        BattleMenu.hpIcon = null;
        BattleMenu.fpIcon = null;
        BattleMenu.mpIcon = null;
        BattleMenu.digitFont = null;
        BattleMenu.hitIcon = null;
        BattleMenu.frameParts[0] = null;
        BattleMenu.frameParts[1] = null;
        BattleMenu.frameParts[2] = null;
        BattleMenu.frameParts[3] = null;
        BattleMenu.frameParts = null;
        playerName = null;
        opponentName = null;
    }
}
