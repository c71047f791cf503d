public class SlotTable {
	short[][] slots;
	int capacity;
	int cursor;

	public SlotTable() {
		allocate(2 + 1);
	}

	public void insert(short[] row, boolean replace) {
		if (replace) {
			int idx = findSlot(row[0]);
			if (idx >= 0) {
				if (slots[idx][3] == -2) {
					slots[idx][3] = row[3];
					slots[idx][4] = row[4];
				}
				cursor = idx;
				return;
			}
			cursor = capacity;
		}
		if (isFull()) grow();
		System.arraycopy(row, 0, slots[capacity++], 0, 5);
	}

	public void insertValues(short col0, short col1, byte col2, short col3, byte col4, boolean replace) {
		insert(new short[]{col0, col1, col2, col3, col4}, replace);
	}

	public void setPrimary(short key, short value, byte code) {
		int slot = findSlot(key);
		if (slot >= 0) {
			slots[slot][1] = value;
			slots[slot][2] = code;
		} else {
			insertValues(key, value, code, (short) -2, (byte) -1, false);
		}
	}

	public void setSecondary(short key, short value, byte code) {
		int slot = findSlot(key);
		if (slot >= 0) {
			slots[slot][3] = value;
			slots[slot][4] = code;
		} else {
			insertValues(key, (short) -1, (byte) -1, value, code, false);
		}
	}

	public int findSlot(short target) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == target) return i;
			if (slots[i][0] == -1) return -1;
		}
		return -1;
	}

	private boolean isFull() {
		return slots.length == capacity;
	}

	private void grow() {
		short[][] tmp = new short[slots.length][5];
		System.arraycopy(slots, 0, tmp, 0, slots.length);
		allocate(slots.length + 2);
		System.arraycopy(tmp, 0, slots, 0, tmp.length);
	}

	private void allocate(int rows) {
		slots = new short[rows][5];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < 5; j++) {
				slots[i][j] = -1;
			}
		}
	}

	public short getFirstValue() { return slots[cursor][1]; }
	public byte getFirstType() { return (byte) slots[cursor][2]; }
	public short getSecondValue() { return slots[cursor][3]; }
	public byte getSecondType() { return (byte) slots[cursor][4]; }
}
