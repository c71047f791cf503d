/*
 * Monster is a Stats subclass on side 2, with a static equipment list, spawn point and image, plus
 * a per-instance drop table.
 */
import javax.microedition.lcdui.Image;

public class Monster extends Stats {
    public static ItemTemplate[] equipmentList;
    public static short spawnX;
    public static short spawnY;
    public short hpBonus;
    public short attackPower;
    public short[][] dropTable = new short[3][2];
    public static Image enemyImage;

    public Monster() {
        side = 2;
    }

}
