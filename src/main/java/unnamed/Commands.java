package unnamed;

/**
 * Dispatches numbered story and menu commands. Each case shows text, may change player or flag
 * state, and returns; an unknown command number does nothing.
 */
public final class Commands {
   private static String rewardMessage = "你被奖励了：20点实战经验 10点潜能 50金钱";
   /**
    * Parallel to sectNames: the item id at index i selects the name at index i in case 7. Both
    * arrays must keep the same length of 8.
    */
   private static int[] keyCodes = new int[]{23, 73, 59, 79, 31, 54, 64, 44};
   private static String[] sectNames = new String[]{"青龙坛", "地罡坛", "朱雀坛", "山岚坛", "玄武坛", "紫煞坛", "天微坛", "白虎坛"};

   public static void runCommand(int command) {
      switch(command) {
      case 0:
         int itemId = GameMain.battleScene.selectedId;

         for(int i = 0; i < ItemTable.ids.length; ++i) {
            if (ItemTable.ids[i] == itemId) {
               UiScreens.delay(200);
               UiScreens.showStoryPage(ItemTable.descriptions[i]);
            }
         }

         return;
      case 1:
         UiScreens.delay(150);
         if (Flags.toggles[0] == 0) {
            UiScreens.showStoryPage(TextLookup.peaceText);
         } else {
            // Substitutes GameState.texts[179] for every "o" in the wanted text before it is
            // shown.
            String WantedText = StringUtil.replaceAll("o", GameState.texts[179], TextLookup.wantedText);
            UiScreens.showStoryPage(WantedText);
         }

         return;
      case 2:
         // Cases 2, 3 and 4 share one shape. Each runs only when toggles[23] matches its tier (0,
         // 1, 2) and toggles[24] is set. Every branch clears toggles[24], so the reward is paid at
         // most once per setting.
         if (Flags.toggles[23] == 0 && Flags.toggles[24] != 0) {
            // The gold check is 10 more than the amount charged, so gold stays at least 10 after
            // paying. For example, 40 gold here leaves 10 after paying 30.
            if (Player.gold < 40) {
               UiScreens.showTextById(136);
               Flags.toggles[24] = 0;
               return;
            } else {
               for(int i = 0; i < 4; ++i) {
                  // Shows four consecutive messages, 123..126, each held for 900 ms.
                  int msgIndex = 123 + i;
                  String text = MessageTable.getMessage(msgIndex);
                  UiScreens.showTwoLineMessage(text);
                  Painter.refresh();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               Player.exp += 20;
               Player.potential += 10;
               Player.fame += 50;
               Player.gold -= 30;
               UiScreens.showPagedMessage(rewardMessage);
               Flags.toggles[24] = 0;
               return;
            }
         }

         return;
      case 3:
         if (Flags.toggles[23] == 1 && Flags.toggles[24] != 0) {
            if (Player.gold < 50) {
               UiScreens.showTextById(136);
               Flags.toggles[24] = 0;
               return;
            } else {
               for(int i = 0; i < 4; ++i) {
                  // Tier 1 uses messages 127..130.
                  int msgIndex = 127 + i;
                  String text = MessageTable.getMessage(msgIndex);
                  UiScreens.showTwoLineMessage(text);
                  Painter.refresh();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               Player.exp += 20;
               Player.potential += 10;
               Player.fame += 50;
               Player.gold -= 40;
               UiScreens.showPagedMessage(rewardMessage);
               Flags.toggles[24] = 0;
               return;
            }
         }

         return;
      case 4:
         if (Flags.toggles[23] == 2 && Flags.toggles[24] != 0) {
            if (Player.gold < 60) {
               UiScreens.showTextById(136);
               Flags.toggles[24] = 0;
               return;
            } else {
               for(int i = 0; i < 4; ++i) {
                  // Tier 2 uses messages 131..134.
                  int msgIndex = 131 + i;
                  String text = MessageTable.getMessage(msgIndex);
                  UiScreens.showTwoLineMessage(text);
                  Painter.refresh();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               Player.exp += 20;
               Player.potential += 10;
               Player.fame += 50;
               Player.gold -= 50;
               UiScreens.showPagedMessage(rewardMessage);
               Flags.toggles[24] = 0;
               return;
            }
         }

         return;
      case 5:
         UiScreens.delay(200);
         int maxThirst = Player.getMaxThirst();
         // Adds 20 and clamps to the maximum. For example, with a maximum of 100 and thirst 90,
         // the result is 100, not 110.
         if (Player.thirst < maxThirst) {
            Player.thirst += 20;
            if (Player.thirst > maxThirst) {
               Player.thirst = maxThirst;
            }

            UiScreens.showStoryPage("你在井边用杯子舀起井水喝");
         } else {
            UiScreens.showStoryPage("你已经再也喝不下一滴水了");
         }

         return;
      case 6:
         // Needs equipment slot 9 to hold 73. Gold is checked and paid only after that test
         // passes.
         if (Player.equipment[9] != 73) {
            UiScreens.showTextById(137);
            return;
         } else if (Player.gold < 40) {
            UiScreens.showTextById(138);
            return;
         } else {
            UiScreens.showTextById(139);
            UiScreens.showTextById(140);
            // The 40 gold is spent before the roll, so a failed roll still costs it.
            Player.gold -= 40;
            // The success chance grows with strength, at twice the strength value.
            int chance0 = Player.getStrength() * 2;
            if (BattleEngine.rollChance(chance0)) {
               UiScreens.showTextById(142);
               if (Player.findSkill(76, 1) >= 0) {
                  UiScreens.showTextById(144);
                  Player.setMark(74);
               } else {
                  UiScreens.showTextById(143);
               }
            } else {
               UiScreens.showTextById(141);
            }

            return;
         }
      case 7:
         int itemKey = GameMain.battleScene.selectedId;
         UiScreens.delay(200);

         // Stops at the first match. If no key matches, the fallback page is shown.
         for(int i = 0; i < 8; ++i) {
            if (keyCodes[i] == itemKey) {
               UiScreens.showStoryPage(sectNames[i]);
               return;
            }
         }

         UiScreens.showStoryPage("Crack?");
         return;
      case 8: {
         UiScreens.delay(200);
         String menuText = MessageTable.getMessage(110);
         int menuChoice = UiScreens.showOptionMenu(menuText + TextLookup.promptSuffix, 8, 8);

         // Ignores every key except confirm and cancel.
         while(menuChoice != Config.confirmKey && menuChoice != Config.cancelKey) {
            menuChoice = UiScreens.waitKey();
         }

         UiScreens.delay(300);
         if (menuChoice == Config.confirmKey) {
            menuText = MessageTable.getMessage(111);
            menuChoice = UiScreens.showOptionMenu(menuText + "\n", 8, 8);
            if (menuChoice == Config.firstChoiceKey) {
               int skill = 7;
               int skillLevel = Player.getSkillLevel(skill);
               if (skillLevel <= 0) {
                  return;
               }

               WeaponTraining.rollWeapon();
               int gain = WeaponTraining.weaponBonus;
               // The level is read again after the minigame, because the minigame may have changed
               // it. Above level 60, the gain is dropped to 0.
               skillLevel = Player.getSkillLevel(skill);
               if (skillLevel > 60) {
                  gain = 0;
               }

               UiScreens.delay(200);
               // Clears the cursor and repaints before the result is shown.
               GameMain.battleScene.setCursor(-1);
               Painter.refresh();
               UiScreens.delay(400);
               showGain(skill, gain);
               return;
            }

            if (menuChoice == Config.secondChoiceKey) {
               int skill = 8;
               int skillLevel = Player.getSkillLevel(skill);
               if (skillLevel <= 0) {
                  return;
               }

               BonusScene.play();
               int gain = BonusScene.score;
               skillLevel = Player.getSkillLevel(skill);
               if (skillLevel > 60) {
                  gain = 0;
               }

               UiScreens.delay(200);
               GameMain.battleScene.setCursor(-1);
               Painter.refresh();
               UiScreens.delay(400);
               showGain(skill, gain);
               return;
            }
         }

         return;
      }
      case 9: {
         UiScreens.delay(200);
         String menageText = MessageTable.getMessage(87);
         int menuChoice = UiScreens.showOptionMenu(menageText + TextLookup.promptSuffix, 8, 8);

         while(menuChoice != Config.confirmKey && menuChoice != Config.cancelKey) {
            menuChoice = UiScreens.waitKey();
         }

         UiScreens.delay(300);
         if (menuChoice == Config.confirmKey) {
            // Once values[6] is set, later visits skip the trial and go straight to the menu
            // state.
            if (Flags.values[6] != 0) {
               UiScreens.showStoryPage(82);
               UiScreens.delay(3000);
               UiScreens.showStoryPage(83);
               UiScreens.delay(1000);
               GameMain.battleScene.showMessageById(89);
               GameMain.battleScene.setRange(0, 5);
               GameMain.battleScene.setCursor(0);
               return;
            }

            UiScreens.showStoryPage(78);
            UiScreens.delay(3000);
            int passChance = Player.getStrength() * 2;
            // On failure, the 15 second delay is the penalty, and no further chance is given in
            // this visit.
            if (!BattleEngine.rollChance(passChance)) {
               UiScreens.showStoryPage(79);
               UiScreens.delay(15000);
               return;
            }

            // Repeats until a 50% roll and then a 30% roll both pass, about a 15% chance per pass.
            // Only that path breaks out of the loop, whether the battle is won or lost.
            while(true) {
               UiScreens.showStoryPage(80);
               UiScreens.waitKey();
               UiScreens.showStoryPage(197);
               UiScreens.delay(2000);
               if (BattleEngine.rollChance(50)) {
                  if (BattleEngine.rollChance(30)) {
                     UiScreens.showStoryPage(84);
                     UiScreens.delay(1500);
                     UiScreens.showStoryPage(85);
                     BattleEngine.startImageId = 269;
                     BattleEngine.playerIndex = 147;
                     BattleEngine.battleMode = 0;
                     BattleEngine.networkMode = 0;
                     BattleEngine.runBattle();
                     // Index 11 of the monster stats is read as its remaining hit points. The
                     // success state is recorded only when it has dropped to zero or below.
                     if (GameState.monsterStats[147][11] <= 0) {
                        UiScreens.showStoryPage(86);
                        GameMain.sceneId = 0;
                        UiScreens.waitKey();
                        Flags.values[6] = 1;
                        GameMain.battleScene.showMessageById(89);
                        GameMain.battleScene.setRange(0, 5);
                        GameMain.battleScene.setCursor(0);
                     }
                     break;
                  }
               } else {
                  UiScreens.showStoryPage(81);
               }
            }
         }

         return;
      }
      case 10: {
         if (Flags.values[4] == 1) {
            UiScreens.showTextById(107);
            return;
         } else {
            // Requires at least 100000 experience gained since values[3] was last recorded.
            int canRestart = Player.exp - Flags.values[3];
            if (canRestart < 100000) {
               UiScreens.showTextById(104);
               return;
            } else {
               // The fame cost is twice the stored experience mark. It is computed again on line
               // 334 and deducted there.
               int needFame = Flags.values[3] * 2;
               if (Player.fame < needFame) {
                  UiScreens.showTextById(105);
                  return;
               } else {
                  String menuText = MessageTable.getMessage(102);
                  GameMain.sceneId = 0;
                  UiScreens.delay(200);
                  int menuChoice = UiScreens.showOptionMenu(menuText, 8, 8);
                  GameMain.battleScene.setCursor(-1);
                  int eventIndex;
                  // Maps the four menu keys to event indexes 7, 9, 1 and 6. Any other key gives 0
                  // and aborts the command.
                  if (menuChoice == Config.firstChoiceKey) {
                     eventIndex = 7;
                  } else if (menuChoice == Config.secondChoiceKey) {
                     eventIndex = 9;
                  } else if (menuChoice == Config.thirdChoiceKey) {
                     eventIndex = 1;
                  } else if (menuChoice == Config.fourthChoiceKey) {
                     eventIndex = 6;
                  } else {
                     eventIndex = 0;
                  }

                  if (eventIndex == 0) {
                     return;
                  } else {
                     GameMain.sceneId = 0;
                     UiScreens.delay(200);
                     // When skill 77 is present, only the event stored in ItemData.flags[540] may
                     // be chosen.
                     if (Player.findSkill(77, 1) >= 0 && ItemData.flags[540] != eventIndex) {
                        UiScreens.showTextById(97);
                        return;
                     } else {
                        needFame = Flags.values[3] * 2;
                        // Fame is deducted before the hunger roll, so a failed attempt still costs
                        // it.
                        Player.fame -= needFame;
                        int hunger = Player.getHunger();
                        if (hunger < 25 && BattleEngine.rollChance(50)) {
                           // one of three failure messages, ids 98..100
                           eventIndex = BattleEngine.randomBelow(3) + 98;
                           UiScreens.showTextById(eventIndex);
                           return;
                        } else {
                           UiScreens.showTextById(108);
                           // On success, values[3] becomes the new experience baseline for the
                           // next check. values[4] blocks any repeat, and values[5] records the
                           // chosen event.
                           Flags.values[3] = Player.exp;
                           Flags.values[4] = 1;
                           Flags.values[5] = eventIndex;
                           return;
                        }
                     }
                  }
               }
            }
         }
      }
      case 11: {
         UiScreens.delay(200);
         GameMain.sceneId = 0;
         if (Player.findSkill(19, 1) < 0) {
            UiScreens.showOptionMenu("活得太没意思了\n还是找根绳子上吊自杀吧！\n\n", 10, 16);
            return;
         }

         String menageText = "如果您选择上吊自杀\n您的游戏将从新最低属性重新开始！\n请务必考虑清楚！！";
         int menuChoice = UiScreens.showOptionMenu(menageText + TextLookup.promptSuffix, 10, 16);

         // keeps waiting for keys until the player cancels
         while(true) {
            // Confirm resets every listed attribute to its starting value, saves, reruns character
            // creation, saves again and exits the game. Any key other than confirm or cancel waits
            // for another key.
            if (menuChoice == Config.confirmKey) {
               Player.stage = 0;
               Player.mask = 3584;
               Player.rank = 0;
               Player.attackBase = 0;
               Player.defenseBase = 0;
               Player.hpMax = 100;
               Player.hp = 100;
               Player.gold = 100;
               Player.wisdom = 0;
               Player.charm = 0;
               Player.luck = 0;
               Player.karma = 0;
               Player.thirst = 100;
               Player.fullness = 100;
               Player.exp = 0;
               Player.potential = 0;
               Player.fame = 0;
               Player.innerPower = 20;
               Player.innerPowerMax = 20;
               Player.sin = 0;
               Player.honor = 0;
               Player.honorMax = 0;
               Player.faction = 0;

               int thirdRow;
               // Marks all 32 skill rows as empty. Column 0 is set to 255 and the other four
               // columns are set to 0.
               for(int i = 0; i < 32; ++i) {
                  for(thirdRow = 0; thirdRow < 5; ++thirdRow) {
                     if (thirdRow == 0) {
                        Player.skills[i][thirdRow] = 255;
                     } else {
                        Player.skills[i][thirdRow] = 0;
                     }
                  }
               }

               // Clears flag values 0..11. The separate write to index 11 that follows sets a
               // value this loop already cleared.
               for(int i = 0; i < 12; ++i) {
                  Flags.values[i] = 0;
               }

               Flags.values[11] = 0;

               // Sets all 8 slots to 255, the same marker used for empty skill rows.
               for(int i = 0; i < 8; ++i) {
                  Player.slots[i] = 255;
               }

               Player.constitution = 20;
               Player.intellect = 20;
               Player.morale = 20;
               Player.spirit = 20;
               GameMain.saveGame();
               Player.avatarId = UiScreens.selectCharacter();
               // Avatar 1 sets gender 1, and every other avatar sets gender 0.
               if (Player.avatarId == 1) {
                  Player.gender = 1;
               } else {
                  Player.gender = 0;
               }

               UiScreens.allocateStats();
               GameMain.sceneId = 0;
               // Mask and scene are set again after character creation, which runs between the two
               // saves.
               Player.mask = 3584;
               GameMain.saveGame();
               GameMain.exitGame();
            } else if (menuChoice == Config.cancelKey) {
               return;
            }

            menuChoice = UiScreens.waitKey();
         }
      }
      case 12:
         String message = "反侵略：江湖险恶，莫忘了多多提升自己的实力！\n敬请随时关注：\nwww.studio.example";
         UiScreens.showPagedMessage(message);
      }
   }

   /**
    * Adds gain to the skill's points and carries any overflow into levels. It returns silently if
    * the player has no slot for the skill.
    */
   private static void showGain(int skillId, int gain) {
      int slot;
      if ((slot = Player.findSlot(skillId)) == -1) {
         return;
      } else {
         int levelups = 0;
         // Column 4 is the points needed for the next level. When it is zero or less, levelUp runs
         // first, so the loop below does not level up repeatedly on a zero threshold.
         if (Player.skills[slot][4] <= 0) {
            Player.levelUp(slot);
         }

         int remain;
         // Example: with 30 points, a threshold of 50 and a gain of 40, the total reaches 70. The
         // level then rises by 1 and 20 points are left over. The loop goes on while the leftover
         // still meets the new threshold after levelUp.
         while((Player.skills[slot][2] += gain) >= Player.skills[slot][4]) {
            remain = Player.skills[slot][2] - Player.skills[slot][4];
            Player.skills[slot][1]++;
            Player.skills[slot][2] = remain;
            // the leftover points are already stored, so nothing more is added
            gain = 0;
            Player.levelUp(slot);
            ++levelups;
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("你的");
         buffer.append(SkillNames.names[skillId]);
         buffer.append("\n");
         buffer.append("进步了:");
         buffer.append(levelups);
         buffer.append("级！\n");
         buffer.append(SkillNames.names[skillId]);
         buffer.append("\n");
         buffer.append("等级:");
         buffer.append(Player.skills[slot][1]);
         buffer.append("\n");
         buffer.append("点数:");
         buffer.append(Player.skills[slot][2]);
         UiScreens.showOptionMenu(buffer.toString(), 8, 8);
      }
   }
}
