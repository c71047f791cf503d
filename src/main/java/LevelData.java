/// 关卡数据的结构体 ///
public class LevelData {
	public short hitPoints;
	public short speed;
	public short damage;
	public byte behavior;
	public byte delay;
	public byte count;
	public byte level;
	public byte group;
	public byte priority;
	public byte tier;
	public byte trigger;
	public byte type, alpha, layer, kind;
	public short width, height, flags;
	public short[][] frames;
	public short[][] attackFrames;
	public short[][] moveFrames;
	public short[][] hitFrames;
	public short[][] deathFrames;
}
