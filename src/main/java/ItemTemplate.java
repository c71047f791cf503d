/// 物品数据 ///
public class ItemTemplate {
	short id;// 索引
	byte type;
	byte sub;
	byte dirA, dirB;
	public byte width, height;
	public short speed;
	public byte frames;
	public byte hp;
	public byte mp;
	byte rank;
	short atk;
	short def;
	short spd;
	short critRate;
	short dodge;
	short hitRate;
	short exp;
	short gold;
	short price;
	byte tier;
	byte childCount;
	ItemTemplate[] children;
	byte stackMax;
	byte flags;
	static byte[] raw = null;
	static short recordSize;

	public void load(short idx) {
		id = idx;

		readShort(idx * recordSize);
		type = raw[idx * recordSize + 2];
		switch (type) {
		case 8:
		case 10:
		case 11:
			dirA = 1;
			dirB = 0;
			break;
		case 9:
			dirA = 1;
			dirB = 1;
			break;
		case 12:
			dirA = 0;
			dirB = 0;
			break;
		default:
			dirA = 3;
			dirB = 3;
			break;
		}

		sub = raw[idx * recordSize + 3];

		hp = raw[idx * recordSize + 4];
		mp = raw[idx * recordSize + 5];
		
		rank = (byte) (raw[idx * recordSize + 6]);

		atk = readShort(idx * recordSize + 7);
		def = readShort(idx * recordSize + 9);
		spd = readShort(idx * recordSize + 11);
		critRate = readShort(idx * recordSize + 13);
		dodge = readShort(idx * recordSize + 15);
		hitRate = readShort(idx * recordSize + 17);
		exp = readShort(idx * recordSize + 19);
		gold = readShort(idx * recordSize + 21);

		width = raw[idx * recordSize + 23];
		height = raw[idx * recordSize + 24];
		speed = readShort(idx * recordSize + 25);
		frames = raw[idx * recordSize + 27];

		childCount = raw[idx * recordSize + 28];
		if (childCount > 0) {
			children = new ItemTemplate[childCount];
		}

		price = readShort(idx * recordSize + 29);

		flags = 1;
	}

	// 以大端序读取两个字节
	private short readShort(int offset) {
		return (short) (((short) (((short) (((short) raw[offset]) & 0xFF)) << 8)) | (((short) raw[(offset) + 1]) & 0xFF));
	}
}
