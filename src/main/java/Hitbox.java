/// 伤害数字 ///
public class Hitbox {
	/**
	 * Position, style and value of one damage number, held as plain fields.
	 */
	public int posX;
	public int posY;
	public int digitStyle;
	public int amount;
	public boolean critical;
	public int age;
}
