/**
 * One kind of opponent in BattleCanvas.enemyTypes. itemIndex is the id in MenuCanvas.itemNames
 * that a win adds to the bag, 0 for none.
 */
public final class Enemy {
   public String name;
   public int maxHp;
   public int goldReward;
   public int expReward;
   public int itemIndex;
   public int attack;
   public int defense;

   public Enemy(String name, int maxHp, int goldReward, int expReward, int itemIndex, int attack, int defense, int n) {
      this.name = name;
      this.maxHp = maxHp;
      this.goldReward = goldReward;
      this.expReward = expReward;
      this.itemIndex = itemIndex;
      this.attack = attack;
      this.defense = defense;
   }
}
