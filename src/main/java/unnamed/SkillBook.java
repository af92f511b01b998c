/*
 * Resolves special moves between two battle sides and rebuilds the list of moves a unit may pick.
 * useSkill takes a move ID for the side in BattleEngine.turnSide, checks the move's cost against
 * power or innerForce, then checks skill levels, queues events, statuses and attacks through
 * BattleEngine, and drains the cost. IDs 11 to 22 go to applySkillEffect, which rolls hits and
 * damage with calcHitChance and calcDamage. refreshSkillList fills BattleEngine.skillIds from a
 * unit's school, its slotted skills and the kind of its held item. All shared state lives in
 * BattleEngine's static arrays: each skill slot is an ID/level pair at unitStats[unit][30 +
 * slot*2], with a bonus pair at 46 + slot*2.
 */
package unnamed;

//              The Skillbook
public final class SkillBook
{
    /**
     * Has 39 entries, the same count as skillCosts. Nothing in this class reads it.
     */
    public static String[] specialMoveNames = {
            "\u6d41\u661f\u98de\u63b7", "\u96f7\u52a8\u4e5d\u5929", "\u7ea2\u83b2\u51fa\u4e16", "\u51b0\u5fc3\u51b3",
            "\u96ea\u82b1\u516d\u51fa", "\u795e\u5012\u9b3c\u8dcc", "\u4e09\u82b1", "\u843d\u82f1\u7f24\u7eb7",
            "\u67f3\u6d6a\u95fb\u83ba", "\u53d8\u718a\u672f", "\u731b\u864e\u5578", "\u95ea\u5149\u5f39",
            "\u96f7\u706b\u5f39", "\u638c\u5fc3\u96f7", "\u8fde\u73e0\u96f7", "\u706b\u7130\u5f39",
            "\u70c8\u7130\u7403", "\u4e09\u5473\u706b", "\u706b\u98ce\u66b4", "\u5bd2\u51b0\u5f39",
            "\u96fe\u68f1\u9556", "\u51b0\u51cc\u5251", "\u66b4\u98ce\u96ea", "\u5316\u638c\u4e3a\u5200",
            "\u516b\u5366\u5200\u5f71\u638c", "\u5fcd\u672f\u70df\u5e55", "\u5fcd\u6cd5\u5f71\u5206\u8eab",
            "\u65cb\u98ce\u4e09\u8fde\u65a9", "\u8fce\u98ce\u4e00\u5200\u65a9", "\u9707\u5b57\u51b3",
            "\u6324\u5b57\u51b3", "\u4e71\u73af\u51b3", "\u9634\u9633\u51b3", "\u7f20\u7ef5\u51b3",
            "\u8fde\u5b57\u51b3", "\u4e09\u73af\u5957\u6708", "\u516b\u9635\u5200\u5f71\u638c",
            "\u98de\u9e70\u53ec\u5524", "\u53d8\u9e70\u672f"};
    /**
     * Indexed by move ID in useSkill and applySkillEffect. For example, ID 0 costs 200 innerForce
     * and ID 11 costs 20 power. Any ID outside 0 to 38 throws ArrayIndexOutOfBoundsException at
     * the first cost check in useSkill, before any effect runs.
     */
    public static int[] skillCosts = {200, 75, 75, 80, 180, 160, 100, 175, 160, 80, 165, 20, 30, 50,
                                      80, 20, 30, 100, 80, 20, 30, 60, 90, 80, 150, 100, 190,
                                      180, 100, 150, 150, 120, 160, 70, 110, 180, 200, 180, 160};
    /**
     * Returned whenever BattleEngine.addStatus reports false. The move is then abandoned before
     * the cost drain at the end of useSkill.
     */
    private static String cooldownMessage = "\u4f60\u4f7f\u7528\u7edd\u62db\u592a\u5feb\u4e86";

    // Level of the skill held in the given slot (plus half the bonus entry), or 0 if the slot holds another skill
    private static int getSlotSkillLevel(int unit, int slot, int requiredSkill)
    {
        // Callers treat a result above 0 as "the unit has this skill in this slot". A slot that
        // holds a different ID gives 0, whatever its level.
        if(BattleEngine.unitStats[unit][30 + slot * 2] != requiredSkill) return 0;
        int bonus = 0;
        // The value 255 marks an empty bonus pair. Otherwise half the bonus level is added,
        // rounded down: base 100 with bonus level 31 gives 100 + 15 = 115.
        if(BattleEngine.unitStats[unit][46 + slot * 2] != 255)
            bonus += BattleEngine.unitStats[unit][46 + slot * 2 + 1] / 2;
        return bonus + BattleEngine.unitStats[unit][30 + slot * 2 + 1];
    }

    // Level of the skill in the given slot, or -1 if the slot holds another skill or the level is below minLevel
    private static int checkSkillRequirement(int unit, int slot, int requiredSkill, int minLevel)
    {
        // Same sum as getSlotSkillLevel, plus a threshold. For example, skill 25 at base 110 with
        // bonus level 20 gives 120, which passes minLevel 120 and returns 120. At base 110 with no
        // bonus it returns -1.
        int bonusSkill = BattleEngine.unitStats[unit][46 + slot * 2];
        int bonusLevel = BattleEngine.unitStats[unit][46 + slot * 2 + 1];
        int skillID = BattleEngine.unitStats[unit][30 + slot * 2];
        int bonus = 0;
        if(bonusSkill != 255) bonus += bonusLevel / 2;
        int level = bonus + BattleEngine.unitStats[unit][30 + slot * 2 + 1];
        // With minLevel 1, a matching slot at level 0 still returns -1. That lets case 23 use ">
        // 0" to mean the slot holds skill 12 at level 1 or more.
        return skillID != requiredSkill ? -1 : (level >= minLevel ? level : -1);
    }

    /**
     * IDs 0 to 57 name the skill from SkillData.skillNames. Any other ID gets the generic message.
     */
    private static String lackSkillMessage(int skillID)
    {
        // Builds prefix + skill name + suffix. An ID past the end of SkillData.skillNames is never
        // indexed because of the range test.
        if(skillID >= 0 && skillID <= 57)
            return new StringBuffer().append("\u4f60\u7684").append(SkillData.skillNames[skillID]).append("\u4fee\u4e3a\u4e0d\u591f").toString();
        else return "\u4f60\u7684\u6b66\u529f\u4fee\u4e3a\u4e0d\u591f";
    }

    /**
     * Returns "" when the move ran, or a message when it was refused. A refused move drains
     * nothing. The order is: cost check, per-move level checks, effect, then one drain of
     * skillCosts[skillID].
     */
    public static String useSkill(int skillID)
    {
        int innerForce = 0;
        int target = 0;
        int side;
        // Sides are 0 and 1, so the target is always the side that is not acting.
        target = (side = BattleEngine.turnSide) == 0 ? 1 : 0;
        innerForce = BattleEngine.unitStats[side][4];
        int power = BattleEngine.unitStats[side][6];
        // Written before any check, so packetOut[13] holds the ID even when the move is refused.
        BattleEngine.packetOut[13] = skillID;
        // IDs 11 to 22 are paid from power, which is unitStats[..][6]. All other IDs are paid from
        // innerForce, which is unitStats[..][4]. The same range test is repeated where the cost is
        // drained, so both places must change together.
        if(skillID >= 11 && skillID <= 22)
        {
            // Only compares. Nothing is deducted until after the switch, so a later refusal costs
            // nothing.
            if(power < skillCosts[skillID]) return "\u4f60\u7684\u6cd5\u529b\u4e0d\u8db3";
        } else if(innerForce < skillCosts[skillID]) return "\u4f60\u7684\u5185\u529b\u4e0d\u8db3";

        // Every case either returns a message on a failed check or breaks to the drain after the
        // switch. IDs 11 to 22 have no case here and reach applySkillEffect through default.
        switch(skillID)
        {
            case 0:
            {
                // Needs skill 25 in slot 3 and skill 23 in slot 1, both at 120 or more, and
                // unitStats[side][8] of at least 33.
                if(checkSkillRequirement(side, 3, 25, 120) < 0) return lackSkillMessage(25);
                if(checkSkillRequirement(side, 1, 23, 120) < 0) return lackSkillMessage(23);
                if(BattleEngine.unitStats[side][8] < 33) return "\u81c2\u529b\u4e0d\u591f,\u65e0\u6cd5\u4f7f\u7528\u7edd\u62db";
                int chance;
                // Chance is the slot-1 level of skill 23 divided by 6, capped at 40. For example,
                // level 180 gives 30, and level 300 gives 50, which is capped to 40.
                if((chance = getSlotSkillLevel(side, 1, 23) / 6) < 0) chance = 1;
                if(chance > 40) chance = 40;
                BattleEngine.queueSideEvent(1, 14, 1);
                // Queued before the roll, so the acting side's field 29 gets -123 whether or not
                // the roll succeeds.
                BattleEngine.queuePacket(side, 29, -123);
                if(BattleEngine.rollChance(chance))
                {
                    // On success, the target's fields 1 and 2 are both queued as 0.
                    BattleEngine.queuePacket(target, 1, 0);
                    BattleEngine.queuePacket(target, 2, 0);
                    BattleEngine.queueSideNotice(1, 15, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 16, 1);
                }
                break;
            }

            case 1:
            {
                int level;
                if((level = checkSkillRequirement(side, 3, 25, 90)) < 0) return lackSkillMessage(25);
                // Needs level 90 or more, so the random bound is never negative. For example,
                // level 120 gives 21 + randomBelow(10) as the status amount.
                if(!BattleEngine.addStatus(side, 1, 21 + BattleEngine.randomBelow((level - 90) / 3), -1, -1, -1, 10))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 12, 1);
                break;
            }

            case 2:
            {
                if(checkSkillRequirement(side, 3, 25, 120) < 0) return lackSkillMessage(25);
                // The level is read again for the amount. Level 160 gives 14 + randomBelow(10).
                if(!BattleEngine.addStatus(side, 0, 14 + BattleEngine.randomBelow((getSlotSkillLevel(side, 3, 25) - 120) / 4), -1, -1, -1, 10))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 13, 1);
                break;
            }

            case 3:
            {
                if(checkSkillRequirement(side, 3, 36, 90) < 0) return lackSkillMessage(36);
                // The amount grows by one per 3 levels above 90. Level 150 gives 40 + 20 = 60.
                if(!BattleEngine.addStatus(side, 6, 40 + (getSlotSkillLevel(side, 3, 36) - 90) / 3, -1, -1, 44, 6))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 43, 1);
                break;
            }

            case 4:
            {
                if(checkSkillRequirement(side, 3, 36, 90) < 0) return lackSkillMessage(36);
                if(checkSkillRequirement(side, 1, 38, 90) < 0) return lackSkillMessage(38);
                int totalDamage = 0;
                // The hit count is 2 plus one per 30 levels above 90. For example, level 150 gives
                // 4 hits. Counters.values[0] == 1 adds one more.
                int hits = 2 + (getSlotSkillLevel(side, 1, 38) - 90) / 30;
                if(Counters.values[0] == 1) hits++;
                BattleEngine.queueSideEvent(1, 45, 1);
                for(int hit = 0; hit < hits; hit++)
                {
                    // Overrides are reset before each hit. Each resolveAttack(true) result is
                    // added to totalDamage, and the sum goes to applyHitResult once after the
                    // loop.
                    BattleEngine.setAttackOverrides(-1, -1, -1, -1);
                    totalDamage += BattleEngine.resolveAttack(true);
                }

                BattleEngine.applyHitResult(6, totalDamage, target, 38);
                break;
            }
            case 5:
            {
                // Needs skill 36 at 150 in slot 3 and skill 39 at 90 in slot 0. The chance is the
                // slot-0 level divided by 5, with no cap. Level 150 gives 30.
                if(checkSkillRequirement(side, 3, 36, 150) < 0) return lackSkillMessage(36);
                if(checkSkillRequirement(side, 0, 39, 90) < 0) return lackSkillMessage(39);
                BattleEngine.queueSideEvent(1, 46, 1);
                if(BattleEngine.rollChance(getSlotSkillLevel(side, 0, 39) / 5))
                {
                    BattleEngine.queueSideNotice(1, 47, 1);
                    // The pattern addStatus(unit, 4, -1, -1, 99, -1, n) recurs across many moves.
                    // It is applied to the target on success, and in some moves to the acting side
                    // on failure.
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 4);
                } else
                {
                    BattleEngine.queueSideNotice(1, 48, 1);
                }
                break;
            }
            case 6:
            {
                if(checkSkillRequirement(side, 3, 20, 90) < 0) return lackSkillMessage(20);
                int skillLevel = getSlotSkillLevel(side, 3, 20);
                // Level 150 gives firstAmount 20 + 12 = 32 and secondAmount 10 + 6 = 16.
                int firstAmount = 20 + (skillLevel - 90) / 5;
                int secondAmount = 10 + (skillLevel - 90) / 10;
                int bothApplied;
                // The second addStatus runs only when the first returned true. The move counts as
                // used only when both return true.
                if((bothApplied = BattleEngine.addStatus(side, 2, firstAmount, -1, -1, 5, 8) ? 1 : 0) != 0)
                    bothApplied = BattleEngine.addStatus(side, 3, secondAmount, -1, -1, -1, 8) ? 1 : 0;
                if(bothApplied == 0) return cooldownMessage;
                else
                {
                    BattleEngine.queueSideEvent(1, 4, 1);
                    break;
                }
            }

            case 7:
            {
                if(checkSkillRequirement(side, 3, 20, 120) < 0) return lackSkillMessage(20);
                if(checkSkillRequirement(side, 1, 17, 120) < 0) return lackSkillMessage(17);
                int chance;
                // Chance is the slot-1 level of skill 17 divided by 3, capped at 80. Level 180
                // gives 60, and level 270 gives 90, which is capped to 80.
                if((chance = getSlotSkillLevel(side, 1, 17) / 3) < 0) chance = 1;
                if(chance > 80) chance = 80;
                BattleEngine.queueSideEvent(1, 4, 1);
                // The target's field 29 picks the branch. When it is 0, a success puts status 4 on
                // the target and a failure puts it on the acting side with last argument 3. When
                // it is nonzero, a success queues -123 on that field, as case 0 does for the
                // acting side.
                if(BattleEngine.unitStats[target][29] == 0)
                {
                    if(BattleEngine.rollChance(chance))
                    {
                        BattleEngine.queueSideNotice(1, 10, 1);
                        BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 4);
                    } else
                    {
                        BattleEngine.queueSideNotice(1, 11, 1);
                        BattleEngine.addStatus(side, 4, -1, -1, 99, -1, 3);
                    }
                } else
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.queuePacket(target, 29, -123);
                    BattleEngine.queueSideNotice(1, 8, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 9, 1);
                    BattleEngine.addStatus(side, 4, -1, -1, 99, -1, 4);
                }
                break;
            }

            case 8:
            {
                if(checkSkillRequirement(side, 3, 20, 150) < 0) return lackSkillMessage(20);
                if(checkSkillRequirement(side, 1, 18, 150) < 0) return lackSkillMessage(18);
                BattleEngine.queueSideEvent(1, 4, 1);
                // One override call covers all three attacks. Only the third call passes false.
                BattleEngine.setAttackOverrides(-1, 0, 0, 0);
                BattleEngine.resolveAttack(true);
                BattleEngine.resolveAttack(true);
                BattleEngine.resolveAttack(false);
                break;
            }

            case 9:
            {
                if(checkSkillRequirement(side, 3, 45, 150) < 0) return lackSkillMessage(45);
                int amount;
                // The amount is half the slot-3 level of skill 45. Level 160 gives 80.
                if((amount = getSlotSkillLevel(side, 3, 45) / 2) < 0) amount = 10;
                if(!BattleEngine.addStatus(side, 6, amount, -1, -1, 56, 8))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 55, 1);
                break;
            }

            case 10:
            {
                if(checkSkillRequirement(side, 3, 45, 150) < 0) return lackSkillMessage(45);

                // The chance is 50 plus the innerForce lead divided by 20, clamped to 90. A
                // negative result becomes 1, but exactly 0 stays 0. For example, 1200 against 800
                // gives 20 + 50 = 70.
                int chance = (BattleEngine.unitStats[side][4] - BattleEngine.unitStats[target][4]) / 20;
                chance += 50;
                if(chance < 0) chance = 1;
                if(chance > 90) chance = 90;
                BattleEngine.queueSideEvent(1, 49, 1);
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.queueSideNotice(1, 50, 1);
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 8);
                } else
                {
                    BattleEngine.queueSideNotice(1, 51, 1);
                }
                break;
            }

            case 35:
            {
                // Needs skills 32 and 30 at 180. Three attacks with first overrides 101, 102 and
                // 103 are summed into one applyHitResult call.
                if(checkSkillRequirement(side, 3, 32, 180) < 0) return lackSkillMessage(32);
                if(checkSkillRequirement(side, 1, 30, 180) < 0) return lackSkillMessage(30);
                BattleEngine.queueSideEvent(1, 28, 1);
                BattleEngine.setAttackOverrides(101, 0, 0, -1);
                int totalDamage = BattleEngine.resolveAttack(true);
                BattleEngine.setAttackOverrides(102, 0, 0, -1);
                totalDamage += BattleEngine.resolveAttack(true);
                BattleEngine.setAttackOverrides(103, 0, 0, -1);
                totalDamage += BattleEngine.resolveAttack(true);
                BattleEngine.applyHitResult(1, totalDamage, target, 30);
                break;
            }

            case 23:
            {
                int level;
                int firstAmount;
                int secondAmount;
                // Picks one of two variants. If slot 0 holds skill 12 at level 1 or more, both
                // checks use 105. Otherwise slot 0 must hold skill 13 at 135. Only the matching
                // slot-3 check on skill 14 runs.
                if(checkSkillRequirement(side, 0, 12, 1) > 0)
                {
                    if(checkSkillRequirement(side, 0, 12, 105) < 0) return lackSkillMessage(12);
                    if(checkSkillRequirement(side, 3, 14, 105) < 0) return lackSkillMessage(14);
                    level = getSlotSkillLevel(side, 0, 12);
                    // Skill 12 at level 110 gives firstAmount 5 + 2 = 7 and secondAmount 10 + 10 =
                    // 20.
                    firstAmount = 5 + (level - 90) / 10;
                    secondAmount = 10 + (level - 90) / 2;
                } else
                {
                    if(checkSkillRequirement(side, 0, 13, 135) < 0)
                        return lackSkillMessage(13);
                    if(checkSkillRequirement(side, 3, 14, 135) < 0)
                        return lackSkillMessage(14);
                    level = getSlotSkillLevel(side, 0, 13);
                    // Skill 13 at level 150 gives firstAmount 12 + 6 = 18 and secondAmount 10 + 60
                    // = 70, so this variant scales much faster.
                    firstAmount = 12 + (level - 90) / 10;
                    secondAmount = 10 + (level - 90);
                }

                int bothApplied;
                // Same both-must-succeed rule as case 6. The second status runs only after the
                // first returns true.
                if((bothApplied = BattleEngine.addStatus(side, 0, firstAmount, -1, -1, 1, 10) ? 1 : 0) != 0)
                    bothApplied = BattleEngine.addStatus(side, 1, secondAmount, -1, -1, -1, 10) ? 1 : 0;
                if(bothApplied == 0) return cooldownMessage;
                else{
                    BattleEngine.queueSideEvent(1, 0, 1);
                    break;
                }
            }

            case 24:
            {
                if(checkSkillRequirement(side, 1, 11, 105) < 0) return lackSkillMessage(11);
                if(checkSkillRequirement(side, 3, 14, 105) < 0) return lackSkillMessage(14);
                // Slot 0 may hold skill 12 at any level from 1 up.
                if(checkSkillRequirement(side, 0, 12, 1) < 0) return lackSkillMessage(12);
                else
                {
                    BattleEngine.queueSideEvent(1, 2, 1);
                    // The first override is 8 + randomBelow(6), rolled once and shared by both
                    // attacks.
                    int frame = 8 + BattleEngine.randomBelow(6);
                    BattleEngine.setAttackOverrides(frame, 0, 0, 0);
                    BattleEngine.resolveAttack(true);
                    BattleEngine.resolveAttack(false);
                    break;
                }
            }
            case 25:
            {
                if(checkSkillRequirement(side, 3, 26, 90) < 0) return lackSkillMessage(26);

                // The status amount is the acting side's field 9, not a skill level.
                int amount = BattleEngine.unitStats[side][9];
                int chance;

                // Same innerForce formula as case 10, but clamped to 99. A negative result becomes
                // 1.
                if((chance = 50 + (BattleEngine.unitStats[side][4] - BattleEngine.unitStats[target][4]) / 20) < 0)
                    chance = 1;
                if(chance > 99) chance = 99;
                // Status 0 is added only on success. The event is queued after either outcome, so
                // on failure it follows the notice.
                if(BattleEngine.rollChance(chance))
                    BattleEngine.addStatus(side, 0, amount, -1, -1, -1, 10);
                else
                    BattleEngine.queueSideNotice(1, 20, 1);
                BattleEngine.queueSideEvent(1, 19, 1);
                break;
            }

            case 26:
            {
                if(checkSkillRequirement(side, 3, 26, 110) < 0) return lackSkillMessage(26);

                int amount;
                // The amount is unitStats[side][37] / 3, clamped to 1..80. For example, 150 gives
                // 50. The addStatus result is ignored, so this move never returns cooldownMessage.
                if((amount = BattleEngine.unitStats[side][37] / 3) < 1) amount = 1;
                if(amount > 80) amount = 80;
                BattleEngine.addStatus(side, 5, amount, -1, 101, 18, 10);
                BattleEngine.queueSideEvent(1, 17, 1);
                break;
            }

            case 27:
            {
                if(checkSkillRequirement(side, 3, 26, 120) < 0) return lackSkillMessage(26);

                if(checkSkillRequirement(side, 1, 29, 90) < 0) return lackSkillMessage(29);
                BattleEngine.queueSideEvent(1, 21, 1);
                // Three attacks with first overrides 87, 88 and 89. Their damage is neither summed
                // nor passed to applyHitResult.
                BattleEngine.setAttackOverrides(87, 0, 0, -1);
                BattleEngine.resolveAttack(true);
                BattleEngine.setAttackOverrides(88, 0, 0, -1);
                BattleEngine.resolveAttack(true);
                BattleEngine.setAttackOverrides(89, 0, 0, -1);
                BattleEngine.resolveAttack(true);
                break;
            }

            case 28:
            {

                if(checkSkillRequirement(side, 3, 26, 120) < 0) return lackSkillMessage(26);
                if(checkSkillRequirement(side, 1, 29, 120) < 0) return lackSkillMessage(29);
                // The only queueSideEvent in useSkill whose first argument is 3 instead of 1.
                BattleEngine.queueSideEvent(3, 0, 1);
                BattleEngine.setAttackOverrides(-1, 70, 15, -1);
                int damage = BattleEngine.resolveAttack(true);
                BattleEngine.applyHitResult(1, damage, target, 29);
                break;
            }

            case 29:
            {

                if(checkSkillRequirement(side, 3, 32, 90) < 0) return lackSkillMessage(32);
                if(checkSkillRequirement(side, 0, 31, 90) < 0) return lackSkillMessage(31);
                // The chance is 70 plus the innerForce lead divided by 20, clamped to 90. A lead
                // of 600 gives 100, which becomes 90.
                int chance = (BattleEngine.unitStats[side][4] - BattleEngine.unitStats[target][4]) / 20;
                chance += 70;
                if(chance < 0) chance = 1;
                if(chance > 90) chance = 90;
                // The drain is 10 plus randomBelow of one fifth of the acting side's innerForce.
                // It is rolled before the hit roll, so it is drawn even on a miss.
                int drain = 10 + BattleEngine.randomBelow(BattleEngine.unitStats[side][4] / 5);
                BattleEngine.queueSideEvent(1, 39, 1);
                if(BattleEngine.rollChance(chance))
                {
                    int hp;
                    int hpCap;
                    // Both target fields are reduced by the same drain and floored at 0.
                    if((hp = BattleEngine.unitStats[target][1] - drain) < 0) hp = 0;
                    if((hpCap = BattleEngine.unitStats[target][2] - drain) < 0) hpCap = 0;
                    // Field 1 is queued as the negated value, while field 2 is queued positive.
                    BattleEngine.queuePacket(target, 1, -hp);
                    BattleEngine.queuePacket(target, 2, hpCap);
                    BattleEngine.queueSideNotice(1, 40, 1);
                } else
                if(BattleEngine.rollChance(10))
                {
                    BattleEngine.queueSideNotice(1, 42, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 41, 1);
                    BattleEngine.addStatus(side, 4, -1, -1, 99, -1, 4);
                }
                break;
            }

            case 30:
            {
                if(checkSkillRequirement(side, 3, 32, 105) < 0) return lackSkillMessage(32);
                if(checkSkillRequirement(side, 0, 31, 105) < 0) return lackSkillMessage(31);
                // The chance is clamped to 95 here. The drain uses one tenth of innerForce, so
                // innerForce 500 gives 10 + randomBelow(50).
                int chance = (BattleEngine.unitStats[side][4] - BattleEngine.unitStats[target][4]) / 20;
                chance += 70;
                if(chance < 0) chance = 1;
                if(chance > 95) chance = 95;
                int drain = 10 + BattleEngine.randomBelow(BattleEngine.unitStats[side][4] / 10);
                BattleEngine.queueSideEvent(1, 29, 1);
                if(BattleEngine.rollChance(chance))
                {
                    int remaining;
                    // On success the target's innerForce, field 4, drops by the drain and is
                    // floored at 0.
                    if((remaining = BattleEngine.unitStats[target][4] - drain) < 0) remaining = 0;
                    BattleEngine.queuePacket(target, 4, remaining);
                    BattleEngine.queueSideNotice(1, 30, 1);
                } else if(BattleEngine.rollChance(10))
                {
                    BattleEngine.queueSideNotice(1, 32, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 31, 1);
                    int remaining;
                    // On a full miss the acting side loses half the drain, rounded down. A drain
                    // of 41 costs it 20. The cost drain after the switch comes on top of this.
                    if((remaining = BattleEngine.unitStats[side][4] - drain / 2) < 0) remaining = 0;
                    BattleEngine.queuePacket(side, 4, remaining);
                }
                break;
            }

            case 31:
            {
                if(checkSkillRequirement(side, 3, 32, 150) < 0) return lackSkillMessage(32);
                if(checkSkillRequirement(side, 0, 31, 150) < 0) return lackSkillMessage(31);
                int chance;
                // The chance is the slot-0 level of skill 31 divided by 3, capped at 95. The
                // status's last argument is randomBelow(12) + 1.
                if((chance = getSlotSkillLevel(side, 0, 31) / 3) < 0) chance = 1;
                if(chance > 95) chance = 95;
                BattleEngine.queueSideEvent(1, 33, 1);
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, BattleEngine.randomBelow(12) + 1);
                    BattleEngine.queueSideNotice(1, 34, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 35, 1);
                }
                break;
            }

            case 32:
            {
                if(checkSkillRequirement(side, 3, 32, 180) < 0) return lackSkillMessage(32);
                if(checkSkillRequirement(side, 0, 31, 180) < 0) return lackSkillMessage(31);
                // Two attacks with no opening queueSideEvent, then a separate roll. The chance is
                // 10 plus the innerForce lead divided by 20, clamped to 70 (a negative result
                // becomes 1).
                BattleEngine.setAttackOverrides(121, 51, 15, -1);
                BattleEngine.resolveAttack(true);
                BattleEngine.setAttackOverrides(122, 0, 0, -1);
                BattleEngine.resolveAttack(true);
                int chance = (BattleEngine.unitStats[side][4] - BattleEngine.unitStats[target][4]) / 20;
                chance += 10;
                if(chance < 0) chance = 1;
                if(chance > 70) chance = 70;
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, BattleEngine.randomBelow(5) + 1);
                    BattleEngine.queueSideNotice(1, 37, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 38, 1);
                }
                break;
            }

            case 33:
            {
                if(checkSkillRequirement(side, 3, 32, 120) < 0) return lackSkillMessage(32);

                if(checkSkillRequirement(side, 1, 30, 120) < 0) return lackSkillMessage(30);
                int chance;
                // The chance is the slot-1 level of skill 30 divided by 3, capped at 90. Level 240
                // gives 80.
                if((chance = getSlotSkillLevel(side, 1, 30) / 3) < 0) chance = 1;
                if(chance > 90) chance = 90;
                BattleEngine.queueSideEvent(1, 23, 1);
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, BattleEngine.randomBelow(7) + 1);
                    BattleEngine.queueSideNotice(1, 24, 1);
                } else
                {
                    BattleEngine.queueSideNotice(1, 25, 1);
                }
                break;
            }

            case 34:
            {
                if(checkSkillRequirement(side, 3, 32, 120) < 0) return lackSkillMessage(32);

                if(checkSkillRequirement(side, 1, 30, 120) < 0) return lackSkillMessage(30);
                // the second status is only tried when the first one could not be applied
                if(!BattleEngine.addStatus(side, 0, 10, -1, -1, 27, 10))
                    if(!BattleEngine.addStatus(side, 3, 12 + BattleEngine.randomBelow(3), -1, -1, -1, 10))
                        return cooldownMessage;

                BattleEngine.queueSideEvent(1, 26, 1);
                break;
            }
            case 37:
            {
                if(checkSkillRequirement(side, 3, 45, 180) < 0) return lackSkillMessage(45);
                // The status goes on the target, and its amount is randomBelow of the full slot-3
                // level of skill 45.
                if(!BattleEngine.addStatus(target, 7, BattleEngine.randomBelow(getSlotSkillLevel(side, 3, 45)), -1, 96, -1, 12))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 95, 1);
                break;
            }

            case 36:
            {
                // Like case 24, but it needs skill 11 at 135 and skill 13 in slot 0.
                if(checkSkillRequirement(side, 1, 11, 135) < 0) return lackSkillMessage(11);
                if(checkSkillRequirement(side, 3, 14, 105) < 0) return lackSkillMessage(14);
                if(checkSkillRequirement(side, 0, 13, 105) < 0) return lackSkillMessage(13);
                else
                {
                    BattleEngine.queueSideEvent(1, 2, 1);
                    // The frame is re-rolled before the second attack. The third
                    // resolveAttack(false) reuses the second frame's overrides.
                    int frame = 14 + BattleEngine.randomBelow(9);
                    BattleEngine.setAttackOverrides(frame, 0, 0, 0);
                    BattleEngine.resolveAttack(true);
                    frame = 14 + BattleEngine.randomBelow(9);
                    BattleEngine.setAttackOverrides(frame, 0, 0, 0);
                    BattleEngine.resolveAttack(true);
                    BattleEngine.resolveAttack(false);
                    break;
                }
            }

            case 38:
            {
                if(checkSkillRequirement(side, 3, 45, 150) < 0) return lackSkillMessage(45);
                // Only checks that slot 0 holds skill 44 at level 1 or more, and returns its own
                // fixed message instead of lackSkillMessage.
                if(checkSkillRequirement(side, 0, 44, 1) < 0)
                    return "\u4f60\u8fd8\u672a\u5b66\u8fc7\u9e70\u722a\u529f";
                if(!BattleEngine.addStatus(side, 2, 20, -1, -1, 53, 12))
                    return cooldownMessage;
                BattleEngine.queueSideEvent(1, 52, 1);
                break;
            }

            default:
                // Returns at once, so the drain after the switch does not run. applySkillEffect
                // does its own drain for these IDs.
                return applySkillEffect(side, target, skillID);
        }
        // Reached only through a break. The range test must match the one in the cost check above.
        if(skillID >= 11 && skillID <= 22) BattleEngine.drainEnergy(side, skillCosts[skillID]);
        else BattleEngine.drainInnerForce(side, skillCosts[skillID]);
        return "";
    }

    /**
     * Sums 50, the attacker's field-9 lead, the difference of isqrt(field 64 / 100), and level * 3
     * / 2, then subtracts the defender's field 62. The result is clamped to 1..80. For example,
     * equal stats, level 100 and field 62 of 10 give 50 + 150 - 10 = 190, which becomes 80.
     */
    private static int calcHitChance(int attacker, int defender, int level)
    {
        int chance;
        if((chance = 50 + (BattleEngine.unitStats[attacker][9] - BattleEngine.unitStats[defender][9]) +
            (BattleEngine.isqrt(BattleEngine.unitStats[attacker][64] / 100) - BattleEngine.isqrt(BattleEngine.unitStats[defender][64] / 100)) +
            level * 3 / 2 - BattleEngine.unitStats[defender][62]) < 1) chance = 1;
        if(chance > 80) chance = 80;
        int statusValue;
        // When the defender's status value (5, 4) is between 1 and 19, the chance becomes 100.
        // This bypasses the 80 cap.
        if((statusValue = BattleEngine.getStatusValue(defender, 5, 4)) > 0 && statusValue < 20)
            chance = 100;
        return chance;
    }

    /**
     * Computes raw = field 63 + field 6 / divisor + level * 10 / divisor - armor, with a floor of
     * 1. A smaller divisor gives more damage. For example, 40 + 330/11 + 1100/11 - 50 = 120.
     */
    private static int calcDamage(int attacker, int defender, int divisor, int level)
    {
        int raw;
        if((raw = (BattleEngine.unitStats[attacker][63] + BattleEngine.unitStats[attacker][6] / divisor +
                   level * 10 / divisor) - BattleEngine.getArmor(defender)) < 1) raw = 1;
        int damage;
        // The result is half of raw plus randomBelow(raw / 2). Any result under 10 is replaced by
        // 10 + randomBelow(10), so a raw of 1 still gives 10 to 19.
        if((damage = raw / 2 + BattleEngine.randomBelow(raw / 2)) < 10) damage = 10 + BattleEngine.randomBelow(10);
        return damage;
    }

    /**
     * Only IDs 11 to 22 arrive from useSkill. Every other index of skillCosts has a case there,
     * and IDs outside the table fail earlier at the cost lookup.
     */
    private static String applySkillEffect(int side, int target, int skillID)
    {
        switch(skillID)
        {
            case 15:
            {
                // skillLevel is the mean of slot 6's level for skill 52 and slot 5's level for
                // skill 49. Each term is 0 when its slot holds another ID. For example, 120 and 80
                // give 100.
                if(checkSkillRequirement(side, 6, 50, 52) < 0) return lackSkillMessage(50);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 11, skillLevel);
                // Drains field 63 of energy before the roll. This happens on top of the skillCosts
                // drain at the end, whether or not the move hits.
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 57, 1);
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.applyDamage(58, 6, damage, target);
                    // After a hit, a further 10% roll queues a side command and adds status 7 to
                    // the target with an amount of damage / 10.
                    if(BattleEngine.rollChance(10))
                    {
                        BattleEngine.queueSideCommand(1, 97, 1);
                        BattleEngine.addStatus(target, 7, damage / 10, -1, 98, -1, 8);
                    }
                } else
                {
                    BattleEngine.queueSideNotice(1, 64, 1);
                }
                break;
            }

            case 16:
            {
                if(checkSkillRequirement(side, 6, 50, 80) < 0) return lackSkillMessage(50);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 7, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 65, 1);
                if(BattleEngine.rollChance(chance)) BattleEngine.applyDamage(58, 6, damage, target);
                else
                    BattleEngine.queueSideNotice(1, 64, 1);
                break;
            }

            case 17:
            {
                if(checkSkillRequirement(side, 6, 50, 120) < 0) return lackSkillMessage(50);
                if(checkSkillRequirement(side, 3, 48, 170) < 0) return lackSkillMessage(48);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                calcDamage(side, target, 7, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 66, 1);
                // The hit chance is halved. On success, each of the target's fields 14 to 29 that
                // is nonzero gets -123 queued.
                if(BattleEngine.rollChance(chance / 2))
                {
                    BattleEngine.queueSideNotice(1, 67, 1);
                    for(int slot = 0; slot < 16; slot++)
                    {
                        if(BattleEngine.unitStats[target][14 + slot] != 0)
                            BattleEngine.queuePacket(target, 14 + slot, -123);
                    }
                } else
                {
                    BattleEngine.queueSideNotice(1, 68, 1);
                }
                break;
            }

            case 18:
            {
                if(checkSkillRequirement(side, 6, 50, 80) < 0) return lackSkillMessage(50);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                // Field 63 is drained three times up front, once for each of the three hits. Each
                // hit then rolls its own chance and its own damage.
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63] * 3);
                for(int hit = 0; hit < 3; hit++)
                {
                    BattleEngine.queueSideEvent(1, 65, 1);
                    int damage = calcDamage(side, target, 7, skillLevel);
                    if(BattleEngine.rollChance(chance))
                        BattleEngine.applyDamage(58, 6, damage, target);
                    else
                        BattleEngine.queueSideNotice(1, 64, 1);
                }

                break;
            }

            case 19:
            {
                if(checkSkillRequirement(side, 6, 51, 45) < 0) return lackSkillMessage(51);
                int skillLevel = (getSlotSkillLevel(side, 6, 51) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 12, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 69, 1);
                if(BattleEngine.rollChance(chance))
                {
                    // The 20% follow-up roll happens only after a hit.
                    BattleEngine.applyDamage(72, 5, damage, target);
                    if(BattleEngine.rollChance(20))
                    {
                        BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 4);
                    }
                } else
                {
                    int backlashChance;
                    // The backlash chance is the target's innerForce lead divided by 20, capped at
                    // 90, with no lower clamp. A lead of 1000 gives 50. A backlash deals damage /
                    // 5 to the acting side.
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 20) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        BattleEngine.applyDamage(72, 5, damage / 5, side);
                        BattleEngine.queueSideNotice(1, 70, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(1, 78, 1);
                    }
                }
                break;
            }

            case 20:
            {
                if(checkSkillRequirement(side, 6, 51, 90) < 0) return lackSkillMessage(51);
                int skillLevel = (getSlotSkillLevel(side, 6, 51) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 8, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 71, 1);
                if(BattleEngine.rollChance(chance)) BattleEngine.applyDamage(72, 5, damage, target);
                else
                {
                    int backlashChance;
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 20) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        BattleEngine.applyDamage(72, 5, damage / 5, side);
                        BattleEngine.queueSideNotice(1, 77, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(1, 78, 1);
                    }
                }
                break;
            }

            case 21:
            {
                if(checkSkillRequirement(side, 6, 51, 150) < 0) return lackSkillMessage(51);
                // Uses no calcDamage and no field-63 drain. Only the cost at the end is spent.
                int chance = calcHitChance(side, target, (getSlotSkillLevel(side, 6, 51) + getSlotSkillLevel(side, 5, 49)) / 2);
                BattleEngine.queueSideEvent(1, 79, 1);
                if(BattleEngine.rollChance(chance / 2))
                {
                    BattleEngine.queueSideNotice(1, 80, 1);
                    BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 6);
                } else
                {
                    BattleEngine.queueSideNotice(1, 81, 1);
                }
                break;
            }

            case 22:
            {
                if(checkSkillRequirement(side, 6, 51, 180) < 0) return lackSkillMessage(51);
                int skillLevel = (getSlotSkillLevel(side, 6, 51) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                // Holds the damage of the latest hit, so a backlash after an earlier hit uses that
                // value / 5. A miss on the first hit passes 0.
                int damage = 0;
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63] * 3);
                for(int hit = 0; hit < 3; hit++)
                {
                    BattleEngine.queueSideEvent(1, 79, 1);
                    if(BattleEngine.rollChance(chance))
                    {
                        damage = calcDamage(side, target, 8, skillLevel);
                        BattleEngine.applyDamage(72, 5, damage, target);
                        BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 3);
                        BattleEngine.queueSideNotice(1, 80, 1);
                    } else
                    {
                        int backlashChance;
                        if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 20) > 90)
                            backlashChance = 90;
                        if(BattleEngine.rollChance(backlashChance))
                        {
                            BattleEngine.applyDamage(72, 5, damage / 5, side);
                            BattleEngine.queueSideNotice(1, 77, 1);
                        } else
                        {
                            BattleEngine.queueSideNotice(1, 78, 1);
                        }
                    }
                }

                break;
            }

            case 11:
            {
                if(checkSkillRequirement(side, 6, 52, 37) < 0) return lackSkillMessage(52);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 10, skillLevel);
                BattleEngine.queueSideEvent(1, 82, 1);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                if(BattleEngine.rollChance(chance)) BattleEngine.applyDamage(85, 7, damage, target);
                else
                {
                    int backlashChance;
                    // Cases 11 and 12 divide the innerForce lead by 100 rather than 20, so a lead
                    // of 2000 gives only 20. When there is no backlash, the notice is queued with
                    // 0 and 247.
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 100) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        BattleEngine.applyDamage(85, 7, damage / 3, side);
                        BattleEngine.queueSideNotice(1, 83, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(0, 247, 1);
                    }
                }
                break;
            }
            case 12:
            {
                if(checkSkillRequirement(side, 6, 52, 37) < 0) return lackSkillMessage(52);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 8, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 84, 1);
                if(BattleEngine.rollChance(chance)) BattleEngine.applyDamage(85, 7, damage, target);
                else
                {
                    int backlashChance;
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 100) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        // The backlash is damage / 4, where case 11 uses damage / 3.
                        BattleEngine.applyDamage(85, 7, damage / 4, side);
                        BattleEngine.queueSideNotice(1, 92, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(0, 247, 1);
                    }
                }
                break;
            }

            case 13:
            {
                if(checkSkillRequirement(side, 6, 52, 120) < 0) return lackSkillMessage(52);
                if(checkSkillRequirement(side, 3, 48, 135) < 0) return lackSkillMessage(48);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int damage = calcDamage(side, target, 6, skillLevel);
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63]);
                BattleEngine.queueSideEvent(1, 93, 1);
                if(BattleEngine.rollChance(chance))
                {
                    BattleEngine.applyDamage(85, 7, damage, target);
                    if(BattleEngine.rollChance(10))
                        BattleEngine.addStatus(target, 4, -1, -1, 99, -1, 6);
                } else
                {
                    int backlashChance;
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 20) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        BattleEngine.applyDamage(85, 7, damage / 5, side);
                        BattleEngine.queueSideNotice(1, 94, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(0, 247, 1);
                    }
                }
                break;
            }

            case 14:
            {
                if(checkSkillRequirement(side, 6, 52, 180) < 0) return lackSkillMessage(52);
                int skillLevel = (getSlotSkillLevel(side, 6, 52) + getSlotSkillLevel(side, 5, 49)) / 2;
                int chance = calcHitChance(side, target, skillLevel);
                int totalDamage = 0;
                // One divisor per hit: 8, 8, then 10.
                int divisors[] = {
                        8, 8, 10
                };
                BattleEngine.drainEnergy(side, BattleEngine.unitStats[side][63] * 3);
                for(int hit = 0; hit < 3; hit++)
                {
                    BattleEngine.queueSideEvent(1, 93, 1);
                    if(BattleEngine.rollChance(chance))
                    {
                        // totalDamage accumulates, and the running total is applied on each hit.
                        // Hits of 30 and 25 apply 30, then 55.
                        totalDamage += calcDamage(side, target, divisors[hit], skillLevel);
                        BattleEngine.applyDamage(85, 7, totalDamage, target);
                        continue;
                    }
                    int backlashChance;
                    if((backlashChance = (BattleEngine.unitStats[target][4] - BattleEngine.unitStats[side][4]) / 20) > 90)
                        backlashChance = 90;
                    if(BattleEngine.rollChance(backlashChance))
                    {
                        // The backlash is one tenth of the damage landed so far in this move, so
                        // it is 0 if nothing has landed yet.
                        BattleEngine.applyDamage(85, 7, totalDamage / 10, side);
                        BattleEngine.queueSideNotice(1, 94, 1);
                    } else
                    {
                        BattleEngine.queueSideNotice(0, 247, 1);
                    }
                }

                break;
            }
        }
        // Runs after every effect, including misses and backlash. Only a failed requirement check
        // returns before it.
        if(skillID >= 11 && skillID <= 22) BattleEngine.drainEnergy(side, skillCosts[skillID]);
        else BattleEngine.drainInnerForce(side, skillCosts[skillID]);
        return "";
    }

    /**
     * Rebuilds skillIds for one unit. The school moves in unitStats[unit][36] come first, then the
     * moves tied to slot 6, written in order from index 0.
     */
    public static void refreshSkillList(int unit)
    {
        int count = 0;
        // 255 marks an empty entry, so every entry not refilled below stays empty.
        for(int slot = 0; slot < 10; slot++) BattleEngine.skillIds[unit][slot] = 255;
        int school = BattleEngine.unitStats[unit][36];
        int itemIndex = BattleEngine.unitStats[unit][29];
        // Messages.itemAttributes rows are 7 entries wide, and offset 1 holds the kind of the item indexed by
        // unitStats[..][29]. Several skills are listed only for one item kind.
        int itemKind = Messages.itemAttributes[itemIndex * 7 + 1];
        // A school of 255 lists no school moves, but the slot-6 blocks below still run.
        if(school != 255)
        {
            switch(school)
            {
            case 25:
                BattleEngine.skillIds[unit][count++] = 1;
                BattleEngine.skillIds[unit][count++] = 2;
                // Move 0 needs skill 23 in slot 1 at any level above 0, plus item kind 7.
                if(getSlotSkillLevel(unit, 1, 23) > 0)
                    if(itemKind == 7) BattleEngine.skillIds[unit][count++] = 0;
                break;

            case 26:
                BattleEngine.skillIds[unit][count++] = 25;
                BattleEngine.skillIds[unit][count++] = 26;
                if(getSlotSkillLevel(unit, 1, 29) > 0)
                    if(itemKind == 1)
                    {
                        BattleEngine.skillIds[unit][count++] = 27;
                        BattleEngine.skillIds[unit][count++] = 28;
                    }
                break;

            case 20:
                BattleEngine.skillIds[unit][count++] = 6;
                int skill17Level = getSlotSkillLevel(unit, 1, 17);
                int skill18Level = getSlotSkillLevel(unit, 1, 18);
                // Move 7 needs skill 17 and kind 9. Move 8 needs skill 18 and kind 1. Both are
                // checked against slot 1.
                if(skill17Level > 0)
                    if(itemKind == 9) BattleEngine.skillIds[unit][count++] = 7;
                if(skill18Level > 0)
                {
                    if(itemKind == 1) BattleEngine.skillIds[unit][count++] = 8;
                }
                break;

            case 45:
                BattleEngine.skillIds[unit][count++] = 9;
                BattleEngine.skillIds[unit][count++] = 37;
                BattleEngine.skillIds[unit][count++] = 38;
                // Move 10 needs skill 43 in slot 0 with kind 0. The other three moves of school 45
                // are always listed.
                if(getSlotSkillLevel(unit, 0, 43) > 0)
                    if(itemKind == 0) BattleEngine.skillIds[unit][count++] = 10;
                break;

            case 14:
                int skill12Level = getSlotSkillLevel(unit, 0, 12);
                int skill13Level = getSlotSkillLevel(unit, 0, 13);
                int skill11Level = getSlotSkillLevel(unit, 1, 11);
                if(itemKind == 0) BattleEngine.skillIds[unit][count++] = 23;
                // Skill 13 must be above 9 here, while skill 12 only needs to be above 0. In both
                // cases, skill 11 in slot 1 and kind 1 are also needed before 24 and 36 are
                // listed.
                if(skill12Level > 0 || skill13Level > 9)
                {
                    // Leaves only the switch, so the slot-6 blocks below still run.
                    if(skill11Level <= 0) break;
                    if(itemKind == 1)
                    {
                        BattleEngine.skillIds[unit][count++] = 24;
                        BattleEngine.skillIds[unit][count++] = 36;
                    }
                }
                break;

            case 32:
                int skill31Level = getSlotSkillLevel(unit, 0, 31);
                int skill30Level = getSlotSkillLevel(unit, 1, 30);
                // Skill 31 in slot 0 with kind 0 adds moves 29 to 32. Skill 30 in slot 1 with kind
                // 6 adds 33 to 35. Both groups can be listed together.
                if(skill31Level > 0)
                {
                    if(itemKind == 0)
                    {
                        BattleEngine.skillIds[unit][count++] = 29;
                        BattleEngine.skillIds[unit][count++] = 30;
                        BattleEngine.skillIds[unit][count++] = 31;
                        BattleEngine.skillIds[unit][count++] = 32;
                    }
                }
                if(skill30Level > 0)
                {
                    if(itemKind == 6)
                    {
                        BattleEngine.skillIds[unit][count++] = 33;
                        BattleEngine.skillIds[unit][count++] = 34;
                        BattleEngine.skillIds[unit][count++] = 35;
                    }
                }
                break;

            case 36:
                BattleEngine.skillIds[unit][count++] = 3;
                int skill38Level = getSlotSkillLevel(unit, 1, 38);
                int skill39Level = getSlotSkillLevel(unit, 0, 39);
                if(skill38Level > 0)
                    if(itemKind == 6) BattleEngine.skillIds[unit][count++] = 4;
                if(skill39Level > 0)
                {
                    if(itemKind == 0) BattleEngine.skillIds[unit][count++] = 5;
                    break;
                }
                break;
            }
        }
        int skill48Level = 0;
        // Read from the school field and its level in field 37, not from a slot pair. It gates
        // moves 13 and 17.
        if(BattleEngine.unitStats[unit][36] == 48) skill48Level = BattleEngine.unitStats[unit][37];
        int skill52Level = getSlotSkillLevel(unit, 6, 52);
        int skill50Level = getSlotSkillLevel(unit, 6, 50);
        int skill51Level = getSlotSkillLevel(unit, 6, 51);
        // Slot 6 holds a single ID, so at most one of the three blocks below adds entries.
        if(skill52Level > 0)
        {
            BattleEngine.skillIds[unit][count++] = 11;
            BattleEngine.skillIds[unit][count++] = 12;
            if(skill48Level > 0)
                BattleEngine.skillIds[unit][count++] = 13;
            BattleEngine.skillIds[unit][count++] = 14;
        }
        if(skill50Level > 0)
        {
            BattleEngine.skillIds[unit][count++] = 15;
            BattleEngine.skillIds[unit][count++] = 16;
            if(skill48Level > 0)
                BattleEngine.skillIds[unit][count++] = 17;
            BattleEngine.skillIds[unit][count++] = 18;
        }
        if(skill51Level > 0)
        {
            BattleEngine.skillIds[unit][count++] = 19;
            BattleEngine.skillIds[unit][count++] = 20;
            BattleEngine.skillIds[unit][count++] = 21;
            // The last write, so count is not advanced.
            BattleEngine.skillIds[unit][count] = 22;
        }
    }

}
