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

    // Each timer slot advances 5 per tick.
    Flags.timers[5] += 5;
    // After 900, and only outside battle, every other tick raises each entry's second value by 3,
    // wrapping to 0 once it passes 255.
    if (Flags.timers[5] > 900 && BattleStarter.running == 0) {
       if (Flags.timers[5]%10==0) {
            // 第179项: [0]为数量, 之后每项占两个值
            int j = GameState.skillData[179][0];
            int k;
            if (j > 0) {
                for(int i = 0;i<j;i++){
                  k = GameState.skillData[179][i*2+1+1];
                  k+=3;
                  if(k>255){
                        k=0;
                    }
                  GameState.skillData[179][1 + i * 2 + 1] = k;
                }
            }
        }
    }

    Flags.timers[29] += 5;
    Flags.timers[30] += 5;
    Flags.timers[31] += 5;
    // Player.clockTicks advances once each time slot 31 passes 300, then the slot restarts.
    if (Flags.timers[31] > 300) {
      Player.clockTicks ++;
      Flags.timers[31] = 0;
    }


    Flags.timers[32] += 5;

    // 每次检查两格, 刷新被标记的地图格
    for(int i=0;i<2;i++){
        if(cursor < 0 || cursor>147){
        MapView.tileFlags[156] = 0;
        GameState.refreshTile(156);
        MapView.tileFlags[157] = 0;
        GameState.refreshTile(157);
        cursor=0;
        }
        if(MapView.tileFlags[cursor] == 1){
            MapView.tileFlags[cursor] = 0;
            GameState.refreshTile(cursor);
        }
        cursor++;
        if(cursor>147){
            cursor = 0;
        }
    }

    if (BattleStarter.running == 0) {
      Flags.timers[33] += 5;
      if (Flags.timers[33] > 15) {
        if (Player.regenTurns > 0 && Player.effectTurns > 0) {
          // Outside battle, while both regen and effect turns remain, hp and hpCap each rise by a
          // tenth of regenBase, capped at hpCap and hpMax.
          if (Player.hp < Player.hpCap - Player.regenBase() / 10) {
        	  Player.hp = Player.hp + Player.regenBase() / 10;
          } else {
        	  Player.hp = Player.hpCap;
          }
          if (Player.hpCap < Player.hpMax - Player.regenBase() / 10)
           {
        	  Player.hpCap = Player.hpCap + Player.regenBase() / 10;
          } else {
        	  Player.hpCap = Player.hpMax;
          }
        }

        if (Player.regenTurns > 0) {
        	Player.regenTurns--;
        }
        if (Player.effectTurns > 0) {
        	Player.effectTurns--;
        }Flags.timers[33] = 0;
      }
    }

    if (GameMain.pendingCount == 0) {
      GameResources.collectGarbage();
    }

  }
}
