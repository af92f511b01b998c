/*
 * Advances game time on each timer tick by adding 5 to several counter slots. These slots pace NPC
 * skill cycling, ageing, NPC respawning, and out-of-battle healing with its food and water use.
 * Each tick also runs an autosave check and, when no map is loading, garbage collection.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 时间动画.
 */
public final class GameTimerTask extends TimerTask {

  public static int cursor = 0;

  /**
   * Timer中实现此方法.
   */
  public final void run() {

    Counters.counters[5] += 5;
    if (Counters.counters[5] > 900 && BattleEngine.running == 0) {
       // Counters move by 5, so once slot 5 exceeds 900 this test passes every other tick. Each
       // entry's second value then rises by 3 and wraps past 255 to 0, so 254 becomes 257 and then
       // 0.
       if (Counters.counters[5]%10==0) {
            // 第179项: [0]为数量, 之后每项占两个值
            int skillCount = GameData.npcSkills[179][0];
            int skillLevel;
            if (skillCount > 0) {
                for(int i = 0;i<skillCount;i++){
                  skillLevel = GameData.npcSkills[179][i*2+1+1];
                  skillLevel+=3;
                  if(skillLevel>255){
                        skillLevel=0;
                    }
                  GameData.npcSkills[179][1 + i * 2 + 1] = skillLevel;
                }
            }
        }
    }

    Counters.counters[29] += 5;
    Counters.counters[30] += 5;
    GameMain.tryAutoSave();
    Counters.counters[31] += 5;
    // PlayerData.age advances once each time slot 31 passes 300, then the slot restarts.
    if (Counters.counters[31] > 300) {
      PlayerData.age ++;
      Counters.counters[31] = 0;
    }


    Counters.counters[32] += 5;

    // 每次检查两格, 刷新被标记的地图格
    for(int i=0;i<2;i++){
        // The increment below wraps cursor itself, so this branch runs only when cursor arrives
        // out of range from elsewhere; entries 156 and 157 are then restored too.
        if(cursor < 0 || cursor>147){
        MapView.defeatedNpcs[156] = 0;
        GameData.restoreNpc(156);
        MapView.defeatedNpcs[157] = 0;
        GameData.restoreNpc(157);
        cursor=0;
        }
        if(MapView.defeatedNpcs[cursor] == 1){
            MapView.defeatedNpcs[cursor] = 0;
            GameData.restoreNpc(cursor);
        }
        cursor++;
        if(cursor>147){
            cursor = 0;
        }
    }

    if (BattleEngine.running == 0) {
      Counters.counters[33] += 5;
      // Starting from 0, slot 33 exceeds 15 on the fourth battle-free tick. hp is raised against
      // the old hpCap before hpCap itself grows toward maxHp.
      if (Counters.counters[33] > 15) {
        if (PlayerData.water > 0 && PlayerData.food > 0) {
          if (PlayerData.hp < PlayerData.hpCap - PlayerData.regenBase() / 10) {
        	  PlayerData.hp = PlayerData.hp + PlayerData.regenBase() / 10;
          } else {
        	  PlayerData.hp = PlayerData.hpCap;
          }
          if (PlayerData.hpCap < PlayerData.maxHp - PlayerData.regenBase() / 10)
           {
        	  PlayerData.hpCap = PlayerData.hpCap + PlayerData.regenBase() / 10;
          } else {
        	  PlayerData.hpCap = PlayerData.maxHp;
          }
        }

        if (PlayerData.water > 0) {
        	PlayerData.water--;
        }
        if (PlayerData.food > 0) {
        	PlayerData.food--;
        }Counters.counters[33] = 0;
      }
    }

    if (GameMain.mapLoading == 0) {
      GameResources.collectGarbage();
    }

  }
}
