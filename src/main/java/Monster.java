/*
 * Monster is a Stats subclass on side 2, with static dropped items, exp and gold rewards and image, plus
 * a per-instance drop table.
 */
import javax.microedition.lcdui.Image;

public class Monster extends Stats {
    public static ItemTemplate[] droppedItems;
    public static short expReward;
    public static short goldReward;
    public short expValue;
    public short goldValue;
    public short[][] dropTable = new short[3][2];
    public static Image enemyImage;

    public Monster() {
        side = 2;
    }

}
