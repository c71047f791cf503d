/**
 * Rows of five shorts (map id, event id, emote, scene id, scene file), unused cells -1, in a table
 * that starts at 3 rows and, when full, grows by 2 with the old rows copied in. findSlot stops at
 * the first row whose map id matches or is -1. setEvent and setScene overwrite their half of a
 * found row or append one, marking the missing scene id -2 or event -1. insert with replace reuses
 * a matching row, filling its scene columns only if they hold -2, and sets currentRow, which the
 * getters read, to the matched or appended row.
 */
public class SlotTable {
	short[][] slots;
	int usedRows;
	int currentRow;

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
				currentRow = idx;
				return;
			}
			currentRow = usedRows;
		}
		if (isFull()) grow();
		System.arraycopy(row, 0, slots[usedRows++], 0, 5);
	}

	public void insertValues(short mapId, short eventId, byte emote, short sceneId, byte sceneFile, boolean replace) {
		insert(new short[]{mapId, eventId, emote, sceneId, sceneFile}, replace);
	}

	public void setEvent(short mapId, short eventId, byte emote) {
		int slot = findSlot(mapId);
		if (slot >= 0) {
			slots[slot][1] = eventId;
			slots[slot][2] = emote;
		} else {
			insertValues(mapId, eventId, emote, (short) -2, (byte) -1, false);
		}
	}

	public void setScene(short mapId, short sceneId, byte sceneFile) {
		int slot = findSlot(mapId);
		if (slot >= 0) {
			slots[slot][3] = sceneId;
			slots[slot][4] = sceneFile;
		} else {
			insertValues(mapId, (short) -1, (byte) -1, sceneId, sceneFile, false);
		}
	}

	public int findSlot(short mapId) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == mapId) return i;
			if (slots[i][0] == -1) return -1;
		}
		return -1;
	}

	private boolean isFull() {
		return slots.length == usedRows;
	}

	private void grow() {
		short[][] oldSlots = new short[slots.length][5];
		System.arraycopy(slots, 0, oldSlots, 0, slots.length);
		allocate(slots.length + 2);
		System.arraycopy(oldSlots, 0, slots, 0, oldSlots.length);
	}

	private void allocate(int rows) {
		slots = new short[rows][5];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < 5; j++) {
				slots[i][j] = -1;
			}
		}
	}

	public short getEventId() { return slots[currentRow][1]; }
	public byte getEmote() { return (byte) slots[currentRow][2]; }
	public short getSceneId() { return slots[currentRow][3]; }
	public byte getSceneFile() { return (byte) slots[currentRow][4]; }
}
