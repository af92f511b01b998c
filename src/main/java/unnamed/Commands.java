/*
 * Runs numbered map commands through runCommand, each a scripted scene. Signposts and altar names
 * are chosen by the current map id, and a well refills water. Paid training steps trade hp for
 * rewards, and minigames raise a skill. A chance sequence can end in a battle and a map change, a
 * costly one-time choice of weapon kind is stored, and a full character reset is offered. Most
 * branches read and write shared static state in PlayerData and the Counters arrays, where flags
 * such as counters[24], values[4] and values[6] decide whether a branch acts again. The minigame
 * branches pass their score to showGain, which adds it to a learned-skill row and reports the
 * levels gained.
 */
package unnamed;

public final class Commands {
   /**
    * Shared reward text for cases 2, 3 and 4; it must match what those cases add, which is 20
    * experience, 10 potential and 50 money.
    */
   private static String rewardMessage = "你被奖励了：20点实战经验 10点潜能 50金钱";
   /**
    * Parallel to altarNames: the map id at index i selects the name at index i in case 7. Both
    * arrays must keep the same length of 8.
    */
   private static int[] altarMapIds = new int[]{23, 73, 59, 79, 31, 54, 64, 44};
   private static String[] altarNames = new String[]{"青龙坛", "地罡坛", "朱雀坛", "山岚坛", "玄武坛", "紫煞坛", "天微坛", "白虎坛"};

   /**
    * Runs the scene for command numbers 0 to 12; any other number matches no case and does
    * nothing. Each case ends in a return, or in a loop left by return, so no case falls into the
    * next one.
    */
   public static void runCommand(int command) {
      switch(command) {
      case 0:
         int mapId = GameMain.mapView.mapId;

         // Does not stop at the first match: if the map id appears several times in signMaps, each
         // matching sign text is shown in turn.
         for(int i = 0; i < ItemTable.signMaps.length; ++i) {
            if (ItemTable.signMaps[i] == mapId) {
               UiScreens.delay(200);
               UiScreens.showStoryPage(ItemTable.signTexts[i]);
            }
         }

         return;
      case 1:
         UiScreens.delay(150);
         // counters[0] at zero picks the peace text; any nonzero value picks the wanted notice.
         if (Counters.counters[0] == 0) {
            UiScreens.showStoryPage(VillageQuestEvents.peaceText);
         } else {
            // Substitutes GameData.npcNames[179] for every "o" in the wanted text before it is
            // shown.
            UiScreens.showStoryPage(StringUtil.replaceAll("o", GameData.npcNames[179], VillageQuestEvents.wantedText));
         }

         return;
      case 2:
         // Cases 2, 3 and 4 share one shape. Each runs only when counters[23] matches its tier (0,
         // 1, 2) and counters[24] is set. Every branch clears counters[24], so the reward is paid
         // at most once per setting.
         if (Counters.counters[23] == 0 && Counters.counters[24] != 0) {
            // The hp check is 10 more than the amount charged, so hp stays at least 10 after
            // paying. For example, 40 hp here leaves 10 after paying 30.
            if (PlayerData.hp < 40) {
               UiScreens.showTextById(136);
               Counters.counters[24] = 0;
               return;
            } else {
               // Plays texts 123 to 126 as four frames 900 ms apart, about 3.6 seconds in all,
               // before paying out.
               for(int i = 0; i < 4; ++i) {
                  UiScreens.showTwoLineMessage(TextLookup.getText(123 + i));
                  Painter.repaint();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               PlayerData.experience += 20;
               PlayerData.potential += 10;
               PlayerData.money += 50;
               PlayerData.hp -= 30;
               UiScreens.showPagedMessage(rewardMessage);
               Counters.counters[24] = 0;
               return;
            }
         }

         return;
      case 3:
         // Tier 1 of the shared shape: the same flow with its own texts, hp check and charge.
         if (Counters.counters[23] == 1 && Counters.counters[24] != 0) {
            // An hp check of 50 against a charge of 40 keeps the same 10 hp margin; for example,
            // 50 hp leaves 10.
            if (PlayerData.hp < 50) {
               UiScreens.showTextById(136);
               Counters.counters[24] = 0;
               return;
            } else {
               for(int i = 0; i < 4; ++i) {
                  // Frames use texts 127 to 130, the next block after case 2.
                  UiScreens.showTwoLineMessage(TextLookup.getText(127 + i));
                  Painter.repaint();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               PlayerData.experience += 20;
               PlayerData.potential += 10;
               PlayerData.money += 50;
               PlayerData.hp -= 40;
               UiScreens.showPagedMessage(rewardMessage);
               Counters.counters[24] = 0;
               return;
            }
         }

         return;
      case 4:
         if (Counters.counters[23] == 2 && Counters.counters[24] != 0) {
            // Tier 2: hp must be at least 60 and 50 is charged, so 60 hp leaves 10.
            if (PlayerData.hp < 60) {
               UiScreens.showTextById(136);
               Counters.counters[24] = 0;
               return;
            } else {
               for(int i = 0; i < 4; ++i) {
                  // Frames use texts 131 to 134.
                  UiScreens.showTwoLineMessage(TextLookup.getText(131 + i));
                  Painter.repaint();
                  UiScreens.delay(900);
               }

               UiScreens.showTextById(135);
               PlayerData.experience += 20;
               PlayerData.potential += 10;
               PlayerData.money += 50;
               PlayerData.hp -= 50;
               UiScreens.showPagedMessage(rewardMessage);
               Counters.counters[24] = 0;
               return;
            }
         }

         return;
      case 5:
         UiScreens.delay(200);
         int maxThirst = PlayerData.getMaxWater();
         // Adds 20 and clamps to the maximum. For example, with a maximum of 100 and water 90,
         // the result is 100, not 110.
         if (PlayerData.water < maxThirst) {
            PlayerData.water += 20;
            if (PlayerData.water > maxThirst) {
               PlayerData.water = maxThirst;
            }

            UiScreens.showStoryPage("你在井边用杯子舀起井水喝");
         } else {
            // Reached when water is already at or above the maximum; water is left unchanged.
            UiScreens.showStoryPage("你已经再也喝不下一滴水了");
         }

         return;
      case 6:
         // Needs equipment slot 9 to hold 73. HP is checked and paid only after that test
         // passes.
         if (PlayerData.equipment[9] != 73) {
            UiScreens.showTextById(137);
            return;
         } else if (PlayerData.hp < 40) {
            UiScreens.showTextById(138);
            return;
         } else {
            UiScreens.showTextById(139);
            UiScreens.showTextById(140);
            // The 40 hp is spent before the roll, so a failed roll still costs it.
            PlayerData.hp -= 40;
            // The success chance passed to rollChance is twice strength; for example, strength 20
            // gives rollChance(40).
            if (BattleEngine.rollChance(PlayerData.getStrength() * 2)) {
               UiScreens.showTextById(142);
               // Item 74 is added only when findItemSlot finds item 76; otherwise text 143 is
               // shown and nothing is added.
               if (PlayerData.findItemSlot(76, 1) >= 0) {
                  UiScreens.showTextById(144);
                  PlayerData.addItem(74);
               } else {
                  UiScreens.showTextById(143);
               }
            } else {
               UiScreens.showTextById(141);
            }

            return;
         }
      case 7:
         int currentMapId = GameMain.mapView.mapId;
         UiScreens.delay(200);

         // Stops at the first matching altar entry. The bound of 8 relies on both altar arrays
         // having that length.
         for(int i = 0; i < 8; ++i) {
            if (altarMapIds[i] == currentMapId) {
               UiScreens.showStoryPage(altarNames[i]);
               return;
            }
         }

         // Fallback page for a map id that is not listed in altarMapIds.
         UiScreens.showStoryPage("Crack?");
         return;
      case 8: {
         UiScreens.delay(200);
         String menuText = TextLookup.getText(110);
         int menuChoice = UiScreens.showOptionMenu(menuText + VillageQuestEvents.promptSuffix, 8, 8);

         // Ignores every key other than confirm and cancel, so the prompt cannot be left any other
         // way.
         while(menuChoice != GameResources.confirmKey && menuChoice != GameResources.cancelKey) {
            menuChoice = UiScreens.waitKey();
         }

         UiScreens.delay(300);
         if (menuChoice == GameResources.confirmKey) {
            menuText = TextLookup.getText(111);
            menuChoice = UiScreens.showOptionMenu(menuText + "\n", 8, 8);
            // The second menu is read once. Up runs the skill 7 minigame, down runs the skill 8
            // one, and any other key ends the command silently.
            if (menuChoice == GameResources.upKey) {
               int skill = 7;
               int skillLevel = PlayerData.getSkillLevel(skill);
               // A skill level of zero or less ends the command before the minigame runs.
               if (skillLevel <= 0) {
                  return;
               }

               WeaponA.runGame();
               int gain = WeaponA.score;
               // The level is read again after the minigame. Above 60 the score is dropped, so
               // only skills at level 60 or lower gain from it.
               skillLevel = PlayerData.getSkillLevel(skill);
               if (skillLevel > 60) {
                  gain = 0;
               }

               UiScreens.delay(200);
               GameMain.mapView.scrollTo(-1);
               Painter.repaint();
               UiScreens.delay(400);
               showGain(skill, gain);
               return;
            }

            if (menuChoice == GameResources.downKey) {
               int skill = 8;
               int skillLevel = PlayerData.getSkillLevel(skill);
               if (skillLevel <= 0) {
                  return;
               }

               // Mirrors the up-key branch, using skill 8 and the score from BonusScene.
               BonusScene.play();
               int gain = BonusScene.score;
               skillLevel = PlayerData.getSkillLevel(skill);
               if (skillLevel > 60) {
                  gain = 0;
               }

               UiScreens.delay(200);
               GameMain.mapView.scrollTo(-1);
               Painter.repaint();
               UiScreens.delay(400);
               showGain(skill, gain);
               return;
            }
         }

         return;
      }
      case 9: {
         UiScreens.delay(200);
         int menuChoice = UiScreens.showOptionMenu(TextLookup.getText(87) + VillageQuestEvents.promptSuffix, 8, 8);

         while(menuChoice != GameResources.confirmKey && menuChoice != GameResources.cancelKey) {
            menuChoice = UiScreens.waitKey();
         }

         UiScreens.delay(300);
         if (menuChoice == GameResources.confirmKey) {
            // values[6] is set once the battle below is won. While it is set, the player goes
            // straight to map 89 with placePlayer(0, 5) and no rolls.
            if (Counters.values[6] != 0) {
               UiScreens.showStoryPage(82);
               UiScreens.delay(3000);
               UiScreens.showStoryPage(83);
               UiScreens.delay(1000);
               GameMain.mapView.loadMap(89);
               GameMain.mapView.placePlayer(0, 5);
               GameMain.mapView.scrollTo(0);
               return;
            }

            UiScreens.showStoryPage(78);
            UiScreens.delay(3000);
            // The entry chance is twice strength. A failed roll shows page 79 and holds for 15
            // seconds before the command ends.
            int passChance = PlayerData.getStrength() * 2;
            if (!BattleEngine.rollChance(passChance)) {
               UiScreens.showStoryPage(79);
               UiScreens.delay(15000);
               return;
            }

            // Repeats until both rollChance(50) and then rollChance(30) succeed. A failed first
            // roll shows page 81. A failed second roll shows nothing extra, and the loop starts
            // again with page 80 and a key wait.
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
                     // These static battle fields are all set before runBattle is called for
                     // opponent 147.
                     BattleEngine.localSide = 0;
                     BattleEngine.opponentImageId = 269;
                     BattleEngine.opponentId = 147;
                     BattleEngine.battleMode = 0;
                     BattleEngine.networkMode = 0;
                     BattleEngine.runBattle();
                     // The fight counts as won when column 11 of opponent 147's stats is zero or
                     // less; only then is values[6] set and the map changed. Either way the loop
                     // ends after the battle.
                     if (DataTables.npcStats[147][11] <= 0) {
                        UiScreens.showStoryPage(86);
                        GameMain.currentKey = 0;
                        UiScreens.waitKey();
                        Counters.values[6] = 1;
                        GameMain.mapView.loadMap(89);
                        GameMain.mapView.placePlayer(0, 5);
                        GameMain.mapView.scrollTo(0);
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
         // values[4] at 1 marks the choice as already made. Case 11 clears it along with the other
         // values.
         if (Counters.values[4] == 1) {
            UiScreens.showTextById(107);
            return;
         } else {
            // Needs 100000 experience gained since the mark in values[3]. For example, mark 200000
            // and experience 320000 give 120000, which passes, and the cost is then 400000 money.
            if (PlayerData.experience - Counters.values[3] < 100000) {
               UiScreens.showTextById(104);
               return;
            } else {
               // The money cost is twice the stored experience mark. It is computed again on line
               // 334 and deducted there.
               int cost = Counters.values[3] * 2;
               if (PlayerData.money < cost) {
                  UiScreens.showTextById(105);
                  return;
               } else {
                  String menuText = TextLookup.getText(102);
                  GameMain.currentKey = 0;
                  UiScreens.delay(200);
                  int menuChoice = UiScreens.showOptionMenu(menuText, 8, 8);
                  GameMain.mapView.scrollTo(-1);
                  int weaponKind;
                  // Maps the four menu keys to weapon kinds 7, 9, 1 and 6. Any other key gives 0
                  // and aborts the command.
                  if (menuChoice == GameResources.upKey) {
                     weaponKind = 7;
                  } else if (menuChoice == GameResources.downKey) {
                     weaponKind = 9;
                  } else if (menuChoice == GameResources.leftKey) {
                     weaponKind = 1;
                  } else if (menuChoice == GameResources.rightKey) {
                     weaponKind = 6;
                  } else {
                     weaponKind = 0;
                  }

                  if (weaponKind == 0) {
                     return;
                  } else {
                     GameMain.currentKey = 0;
                     UiScreens.delay(200);
                     // When item 77 is present, only the weapon kind stored in
                     // Messages.itemAttributes[540] may be chosen.
                     if (PlayerData.findItemSlot(77, 1) >= 0 && Messages.itemAttributes[540] != weaponKind) {
                        UiScreens.showTextById(97);
                        return;
                     } else {
                        cost = Counters.values[3] * 2;
                        // Money is deducted before the hunger roll, so a failed attempt still costs
                        // it.
                        PlayerData.money -= cost;
                        int food = PlayerData.getFood();
                        // With food of 25 or more this always succeeds; below 25, about half of
                        // the attempts fail after the money is already spent.
                        if (food < 25 && BattleEngine.rollChance(50)) {
                           // one of three failure messages, ids 98..100
                           UiScreens.showTextById(BattleEngine.randomBelow(3) + 98);
                           return;
                        } else {
                           UiScreens.showTextById(108);
                           // Success moves the experience mark up to the current experience, sets
                           // the done flag and records the chosen kind in values[5].
                           Counters.values[3] = PlayerData.experience;
                           Counters.values[4] = 1;
                           Counters.values[5] = weaponKind;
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
         GameMain.currentKey = 0;
         // Without item 19, only a message is shown and no state changes.
         if (PlayerData.findItemSlot(19, 1) < 0) {
            UiScreens.showOptionMenu("活得太没意思了\n还是找根绳子上吊自杀吧！\n\n", 10, 16);
            return;
         }

         String warningText = "如果您选择上吊自杀\n您的游戏将从新最低属性重新开始！\n请务必考虑清楚！！";
         int menuChoice = UiScreens.showOptionMenu(warningText + VillageQuestEvents.promptSuffix, 10, 16);

         // keeps waiting for keys until the player cancels
         while(true) {
            // Confirm wipes the character and cancel leaves. Any other key is ignored and another
            // key is read.
            if (menuChoice == GameResources.confirmKey) {
               PlayerData.stage = 0;
               PlayerData.age = 3584;
               PlayerData.sect = 0;
               PlayerData.attack = 0;
               PlayerData.defense = 0;
               PlayerData.maxHp = 100;
               PlayerData.hpCap = 100;
               PlayerData.hp = 100;
               PlayerData.innerForce = 0;
               PlayerData.appearance = 0;
               PlayerData.maxInnerForce = 0;
               PlayerData.forceBonus = 0;
               PlayerData.water = 100;
               PlayerData.food = 100;
               PlayerData.experience = 0;
               PlayerData.potential = 0;
               PlayerData.money = 0;
               PlayerData.energy = 20;
               PlayerData.maxEnergy = 20;
               PlayerData.bonus = 0;
               PlayerData.fame = 0;
               PlayerData.luck = 0;
               PlayerData.masterId = 0;

               int col;
               // Each of the 32 skill rows gets 255 in column 0 and 0 in columns 1 to 4, which
               // clears level, points and threshold.
               for(int i = 0; i < 32; ++i) {
                  for(col = 0; col < 5; ++col) {
                     if (col == 0) {
                        PlayerData.learnedSkills[i][col] = 255;
                     } else {
                        PlayerData.learnedSkills[i][col] = 0;
                     }
                  }
               }

               // Clears values[0] through values[11], including the flags in values[3] to
               // values[6] used by cases 9 and 10.
               for(int i = 0; i < 12; ++i) {
                  Counters.values[i] = 0;
               }

               Counters.values[11] = 0;

               // All 8 skill slots are also set to 255.
               for(int i = 0; i < 8; ++i) {
                  PlayerData.skillSlots[i] = 255;
               }

               PlayerData.strength = 20;
               PlayerData.agility = 20;
               PlayerData.wisdom = 20;
               PlayerData.constitution = 20;
               // The wiped state is saved before selectCharacter and allocateStats run, and saved
               // again after them.
               GameMain.saveGame();
               PlayerData.avatarId = UiScreens.selectCharacter();
               // Avatar 1 gives gender 1; every other avatar id gives gender 0.
               if (PlayerData.avatarId == 1) {
                  PlayerData.gender = 1;
               } else {
                  PlayerData.gender = 0;
               }

               UiScreens.allocateStats();
               GameMain.currentKey = 0;
               // Age and scene are set again after character creation, which runs between the two
               // saves.
               PlayerData.age = 3584;
               GameMain.saveGame();
               GameMain.exitGame();
            } else if (menuChoice == GameResources.cancelKey) {
               return;
            }

            menuChoice = UiScreens.waitKey();
         }
      }
      case 12:
         // Fixed text shown in pages; this case changes no state.
         String message = "反侵略：江湖险恶，莫忘了多多提升自己的实力！\n敬请随时关注：\nwww.studio.example";
         UiScreens.showPagedMessage(message);
      }
   }

   /**
    * Adds gain points to the learned-skill row for skillId, levels it up as often as the points
    * allow, then shows a summary. Column 1 holds the level and column 2 the points. Does nothing
    * when findSlot returns -1.
    */
   private static void showGain(int skillId, int gain) {
      int slot;
      if ((slot = PlayerData.findSlot(skillId)) == -1) {
         return;
      } else {
         int levelups = 0;
         // Column 4 is the points needed for the next level. When it is zero or less, setNextLevelPoints runs
         // first, so the loop below does not level up repeatedly on a zero threshold.
         if (PlayerData.learnedSkills[slot][4] <= 0) {
            PlayerData.setNextLevelPoints(slot);
         }

         int remain;
         // Example: with 30 points, a threshold of 50 and a gain of 40, the total reaches 70. The
         // level then rises by 1 and 20 points are left over. The loop goes on while the leftover
         // still meets the new threshold after setNextLevelPoints.
         while((PlayerData.learnedSkills[slot][2] += gain) >= PlayerData.learnedSkills[slot][4]) {
            remain = PlayerData.learnedSkills[slot][2] - PlayerData.learnedSkills[slot][4];
            // Each pass raises the level by one and keeps only the excess points.
            PlayerData.learnedSkills[slot][1]++;
            PlayerData.learnedSkills[slot][2] = remain;
            // the leftover points are already stored, so nothing more is added
            gain = 0;
            PlayerData.setNextLevelPoints(slot);
            ++levelups;
         }

         // Reports levels gained, then the new level and the leftover points. With a gain of 0, as
         // when the level is above 60, it shows 0 levels unless the stored points already met the
         // threshold.
         StringBuffer buffer = new StringBuffer();
         buffer.append("你的");
         buffer.append(SkillData.skillNames[skillId]);
         buffer.append("\n");
         buffer.append("进步了:");
         buffer.append(levelups);
         buffer.append("级！\n");
         buffer.append(SkillData.skillNames[skillId]);
         buffer.append("\n");
         buffer.append("等级:");
         buffer.append(PlayerData.learnedSkills[slot][1]);
         buffer.append("\n");
         buffer.append("点数:");
         buffer.append(PlayerData.learnedSkills[slot][2]);
         UiScreens.showOptionMenu(buffer.toString(), 8, 8);
      }
   }
}
