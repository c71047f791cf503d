/// 碰撞区域 ///
public class Hitbox {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public boolean visible;
	public int extra;
}
