/*
 * Gates a player's choice of master behind per-choice checks and, when every check passes, assigns
 * a sect number and records the choice. checkAdvance switches on the choice id and tests
 * conditions in a fixed order, such as money, level, experience, gender, attributes and weighted
 * skill scores. It stops at the first failing check after showing that check's notice. showNotice
 * fetches text by id, fills the $o and $n placeholders and shows it as a paged message. Player
 * state is read from PlayerData, and sect and masterId are written back to it.
 */
package unnamed;

// 处理各个选项的条件检查与状态切换
public final class Navigator
{
    // 晋升失败的提示
    public static String rejectNotice = "去去去，赚够经验再来学吧！";

    // 计算加权总分 - 主技能权重2，副技能权重1
    private static int weightedScore(int primarySkill, int secondarySkill)
    {
        // The result is the primary level plus half the secondary level. Integer division drops an
        // odd remainder, so primary 70 with secondary 11 gives 70 + 5 = 75, which just meets a bar
        // of 75.
        int result;
        result = PlayerData.getSkillLevel(primarySkill);
        result += PlayerData.getSkillLevel(secondarySkill) / 2;
        return result;
    }

/**
 * Every notice in checkAdvance goes through here, so the $o and $n placeholders are filled the
 * same way for each one.
 */
private static void showNotice(int textID)
    {
        String text;
        // 获取文本内容
        text = TextLookup.getText(textID);
        // 替换 $o 变量
        text = StringUtil.replaceAll("$o", UiScreens.label, text);
        // 替换玩家名字变量
        text = StringUtil.replaceAll("$n", PlayerData.playerName, text);
        // The message is shown before checkAdvance does anything else, so the notices appear in
        // the order of the calls.
        UiScreens.showPagedMessage(text);
        return;
    }

    // 检查选项的条件并显示对应文本；条件满足时设置门派并记录师父，不满足时直接返回
public static void checkAdvance(int masterId)
    {
        // Only a listed choice whose checks all pass sets sect. Every early return skips the
        // masterId update at the end of the method.
        switch(masterId)
        {
        // This choice has no conditions and always joins sect 1.
        case 38:
            showNotice(163);
            showNotice(10);
            showNotice(11);
            PlayerData.sect = 1;
            break;

        case 43:
            // Checks run top to bottom and the first failure decides the notice. With 600 money
            // this passes here but would fail the 800 bar of choice 47.
            if(PlayerData.money < 500)
            {
                showNotice(159);
                return;
            }
            else if(weightedScore(14, 0) < 75)
            {
                // This is reached only once the money bar is met. The skill 14 and 0 pair must
                // score at least 75.
                showNotice(160);
                return;
            }
            else if(weightedScore(11, 3) < 75)
            {
                showNotice(161);
                return;
            }
            else
            {
                // Every success shows its own notice and then 10 and 11, in that order, before
                // setting sect.
                showNotice(162);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 1;
            }
            break;

        // This has the same shape as choice 43 but with higher bars of 800 and 150. Its third
        // failure shows 164 instead of 161.
        case 47:
            if(PlayerData.money < 800)
            {
                showNotice(159);
                return;
            }
            else if(weightedScore(14, 0) < 150)
            {
                showNotice(160);
                return;
            }
            else if(weightedScore(11, 3) < 150)
            {
                showNotice(164);
                return;
            }
            else
            {
                showNotice(165);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 1;
            }
            break;

        case 56:
            // A gender of 0 blocks every choice that leads to sect 2.
            if(PlayerData.gender == 0)
            {
                // This failure shows 166, and so do choices 66, 57 and 58 when gender is 0.
                showNotice(166);
                return;
            } else
            {
                showNotice(171);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 2;
            }
            break;

        // Choices 66 and 57 differ only in the bar for the skill 19 and 1 pair, 75 against 90.
        // Both fail with 172 and succeed with 171.
        case 66:
            if(PlayerData.gender == 0)
            {
                showNotice(166);
                return;
            } else
            if(weightedScore(19, 1) < 75)
            {
                showNotice(172);
                return;
            }
            else
            {
                showNotice(171);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 2;
            }
            break;

        case 57:
            if(PlayerData.gender == 0)
            {
                showNotice(166);
                return;
            } else
            if(weightedScore(19, 1) < 90)
            {
                showNotice(172);
                return;
            }
            else
            {
                showNotice(171);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 2;
            }
            break;

        case 58:
            if(PlayerData.gender == 0)
            {
                showNotice(166);
                return;
            } else
            if(PlayerData.getSkillLevel(9) < 100)
            {
                // This is a raw skill level, not a weighted score, so skill 9 alone must reach
                // 100.
                showNotice(168);
                return;
            }
            else
            if(PlayerData.skillCount() < 9)
            {
                // This is reached only when skill 9 already reaches 100. Fewer than 9 from
                // skillCount still blocks the choice.
                showNotice(167);
                return;
            }
            else
            {
                showNotice(170);
                showNotice(10);
                showNotice(11);
                // All four routes to sect 2 share this value, but each shows its own
                // notices.
                PlayerData.sect = 2;
            }
            break;

        case 73:
            // This choice has no checks and shows the same success notice as choice 80.
            showNotice(174);
            showNotice(10);
            showNotice(11);
            PlayerData.sect = 3;
            break;

        case 80:
            // The skill score is tested before strength. A player with 180 or more but strength 29
            // gets 176.
            if(weightedScore(25, 0) < 180)
            {
                showNotice(175);
                return;
            }
            else
            if(PlayerData.getStrength() < 30)
            {
                showNotice(176);
                return;
            }
            else
            {
                showNotice(174);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 3;
            }
            break;

        case 90:
            // This choice has no checks and shares its success notice 181 with choice 87.
            showNotice(181);
            showNotice(10);
            showNotice(11);
            PlayerData.sect = 4;
            break;

        case 87:
            if(weightedScore(27, 1) < 90)
            {
                showNotice(180);
                return;
            }
            else
            {
                showNotice(181);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 4;
            }
            break;

        case 94:
            // Here strength comes before the skill score, the reverse of choice 80. Both
            // failures for choice 87 and 94 show 180.
            if(PlayerData.getStrength() < 22)
            {
                showNotice(178);
                return;
            }
            else
            if(weightedScore(26, 0) < 180)
            {
                showNotice(180);
                return;
            }
            else
            {
                // Unlike the other two sect 4 routes, this success shows 179 rather than 181.
                showNotice(179);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 4;
            }
            break;

        case 97:
            // Choices 97 and 96 run identical steps with no checks.
            showNotice(182);
            showNotice(10);
            showNotice(11);
            PlayerData.sect = 5;
            break;

        case 96:
            showNotice(182);
            showNotice(10);
            showNotice(11);
            PlayerData.sect = 5;
            break;

        case 101:
            // Four checks in a row; the constitution bar of 28 is checked last.
            if(PlayerData.money < 1500)
            {
                // This is the highest money bar in the switch. Its failure notice 183 differs from
                // the 159 used by choices 43 and 47.
                showNotice(183);
                return;
            }
            else
            if(weightedScore(32, 0) < 180)
            {
                showNotice(184);
                return;
            }
            else
            if(weightedScore(31, 1) < 150)
            {
                // This is reached only when the skill 32 and 0 pair has reached 180. The skill 31
                // and 1 pair then needs only 150.
                showNotice(185);
                return;
            }
            else
            if(PlayerData.getConstitution() < 28)
            {
                showNotice(186);
                return;
            }
            else
            {
                showNotice(187);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 5;
            }
            break;

        case 110:
            if(PlayerData.money < 1200)
            {
                // Money is checked before wisdom, so a player short on both sees only 190.
                showNotice(190);
                return;
            }
            else
            if(PlayerData.getWisdom() < 32)
            {
                showNotice(191);
                return;
            }
            else
            {
                showNotice(194);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 6;
            }
            break;

        case 122:
            if(PlayerData.getAgility() < 22)
            {
                // Choices 122 and 118 both fail low agility with 188, though the bars differ: 22
                // here and 23 for 118.
                showNotice(188);
                return;
            }
            else
            {
                showNotice(189);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 6;
            }
            break;

        case 118:
            if(PlayerData.getAgility() < 23)
            {
                showNotice(188);
                return;
            }
            else
            if(weightedScore(36, 0) < 60)
            {
                // This is reached only with agility of at least 23. The skill 36 and 0 pair must
                // then score 60.
                showNotice(193);
                return;
            }
            else
            {
                showNotice(192);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 6;
            }
            break;

        case 129:
            // Level is a maximum here. Level 18 passes and 19 blocks with 151.
            if(PlayerData.level > 18)
            {
                showNotice(151);
                return;
            }
            else
            if(weightedScore(40, 7) < 165)
            {
                // All four weighted pairs share the bar of 165 and the notice 153. The notice
                // alone does not show which pair fell short.
                showNotice(153);
                return;
            }
            else
            if(weightedScore(45, 0) < 165)
            {
                showNotice(153);
                return;
            }
            else
            if(weightedScore(41, 3) < 165)
            {
                showNotice(153);
                return;
            }
            else
            if(weightedScore(43, 1) < 165)
            {
                showNotice(153);
                return;
            }
            else
            {
                showNotice(148);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 7;
            }
            break;

        case 126:
            if(PlayerData.level > 18)
            {
                showNotice(151);
                return;
            }
            else
            if(weightedScore(40, 7) < 90)
            {
                // This uses the same first pair as choice 129 but with a lower bar of 90. It fails
                // with 152.
                showNotice(152);
                return;
            }
            else
            {
                showNotice(149);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 7;
            }
            break;

        case 127:
            if(PlayerData.level > 18)
            {
                showNotice(151);
                return;
            }
            else
            {
                // The level cap of 18 is this choice's only check.
                showNotice(150);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 7;
            }
            break;

        case 141:
            // Constitution is checked before experience. Both must pass: at least 40 constitution and
            // at least 1200 experience.
            if(PlayerData.getConstitution() < 40)
            {
                showNotice(156);
                return;
            }
            else
            if(PlayerData.experience < 1200)
            {
                showNotice(157);
                return;
            }
            else
            {
                // Each sect 8 route shows a different success notice: 146, 147 or 145.
                showNotice(146);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 8;
            }
            break;

        case 138:
            if(PlayerData.getConstitution() < 28)
            {
                // This notice 154 is also shown by choice 135 when its level is too low.
                showNotice(154);
                return;
            }
            else
            if(weightedScore(49, 9) < 120)
            {
                showNotice(155);
                return;
            }
            else
            {
                showNotice(147);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 8;
            }
            break;

        case 135:
            // Unlike the sect 7 choices, level is a minimum here: below 28 blocks.
            if(PlayerData.level < 28)
            {
                showNotice(154);
                return;
            }
            else
            {
                showNotice(145);
                showNotice(10);
                showNotice(11);
                PlayerData.sect = 8;
            }
            break;

        // An unlisted id shows no notice and leaves sect as it was.
        default:
            break;
        }
        // Reached only after a success or an unlisted choice. A failed check keeps the earlier
        // masterId.
        PlayerData.masterId = masterId;
    }
}
