/*
 * Checks SlotTable through its fields and methods: an event and then a scene for one key share one
 * row, an insert with replace fills that row's pending scene once, and ten keys added in order
 * keep their rows and values as the table grows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlotTableTest {

	@Test
	public void primaryThenSecondaryFillOneRow() {
		SlotTable table = new SlotTable();
		table.setEvent((short) 7, (short) 3, (byte) 2);
		int row = table.findSlot((short) 7);
		assertEquals(0, row);
		// Before any scene is set, columns 3 and 4 hold -2 and -1; setScene then writes scene 5
		// and file 1 there.
		assertEquals(-2, table.slots[row][3]);
		assertEquals(-1, table.slots[row][4]);

		table.setScene((short) 7, (short) 5, (byte) 1);
		assertEquals(1, table.usedRows);
		assertEquals(3, table.slots[row][1]);
		assertEquals(5, table.slots[row][3]);
		assertEquals(1, table.slots[row][4]);
	}

	@Test
	public void insertWithReplaceFindsRowAndFillsPendingScene() {
		SlotTable table = new SlotTable();
		table.setEvent((short) 4, (short) 9, (byte) 0);
		table.insert(new short[] {4, 1, 1, 6, 2}, true);
		assertEquals(1, table.usedRows);
		assertEquals(9, table.getEventId());
		assertEquals(6, table.getSceneId());
		assertEquals(2, table.getSceneFile());

		// A second insert for key 4 keeps scene 6, so the first scene stays.
		table.insert(new short[] {4, 1, 1, 8, 3}, true);
		assertEquals(6, table.getSceneId());
	}

	@Test
	public void growingKeepsEveryRow() {
		SlotTable table = new SlotTable();
		for (short key = 0; key < 10; key++) {
			table.setEvent(key, (short) (key * 2), (byte) 1);
		}
		assertEquals(10, table.usedRows);
		for (short key = 0; key < 10; key++) {
			int row = table.findSlot(key);
			// Keys 0-9 added in order take rows 0-9, so findSlot returns the key itself.
			assertEquals(key, row);
			assertEquals(key * 2, table.slots[row][1]);
		}
	}
}
