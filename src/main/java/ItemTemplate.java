/// 物品数据 ///
public class ItemTemplate {
	short id;// 索引
	byte type;
	byte iconIndex;
	byte targetSide, targetScope;
	public byte statusType, statusTurns;
	public short statusPower;
	public byte statusChance;
	public byte element;
	public byte elementLevel;
	byte rank;
	short hpBonus;
	short mpBonus;
	short attackBonus;
	short defenseBonus;
	short magicBonus;
	short spiritBonus;
	short speedBonus;
	short luckBonus;
	short price;
	byte collectedCount;
	byte socketCount;
	ItemTemplate[] gems;
	byte gemCount;
	byte quantity;
	static byte[] raw = null;
	static short recordSize;

	/**
	 * Fills this item from record itemId of the shared raw table, which starts at byte itemId *
	 * recordSize; raw and recordSize must be set first. With recordSize 31, item 2 reads bytes 62
	 * to 92.
	 */
	public void load(short itemId) {
		id = itemId;

		readShort(itemId * recordSize);
		type = raw[itemId * recordSize + 2];
		// Only types 8 to 12 get real targeting; every other type gets 3 for both side and scope.
		switch (type) {
		case 8:
		case 10:
		case 11:
			targetSide = 1;
			targetScope = 0;
			break;
		case 9:
			targetSide = 1;
			targetScope = 1;
			break;
		case 12:
			targetSide = 0;
			targetScope = 0;
			break;
		default:
			targetSide = 3;
			targetScope = 3;
			break;
		}

		iconIndex = raw[itemId * recordSize + 3];

		element = raw[itemId * recordSize + 4];
		elementLevel = raw[itemId * recordSize + 5];
		
		rank = raw[itemId * recordSize + 6];

		hpBonus = readShort(itemId * recordSize + 7);
		mpBonus = readShort(itemId * recordSize + 9);
		attackBonus = readShort(itemId * recordSize + 11);
		defenseBonus = readShort(itemId * recordSize + 13);
		magicBonus = readShort(itemId * recordSize + 15);
		spiritBonus = readShort(itemId * recordSize + 17);
		speedBonus = readShort(itemId * recordSize + 19);
		luckBonus = readShort(itemId * recordSize + 21);

		statusType = raw[itemId * recordSize + 23];
		statusTurns = raw[itemId * recordSize + 24];
		statusPower = readShort(itemId * recordSize + 25);
		statusChance = raw[itemId * recordSize + 27];

		socketCount = raw[itemId * recordSize + 28];
		// socketCount is a signed byte, so zero or a negative count leaves gems as it was.
		if (socketCount > 0) {
			gems = new ItemTemplate[socketCount];
		}

		price = readShort(itemId * recordSize + 29);

		quantity = 1;
	}

	// 以大端序读取两个字节
	private short readShort(int offset) {
		// Masking with 0xFF stops sign extension: bytes 0x01, 0xF4 give 500, while a high byte of
		// 0x80 or more yields a negative short.
		return (short) (((raw[offset] & 0xFF) << 8) | (raw[offset + 1] & 0xFF));
	}
}
