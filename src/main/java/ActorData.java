public class ActorData {
	public short hp,mp,level;
	public byte facing;
	public byte mode;
	public byte state;
	public short x;
	public short y;
	public byte dir;
	public byte frame;
	public boolean alive;
	public byte[] inventory;
}
