/** Sample content for the in-game menus, the shop and saving: items (eq.bin), shops (info3.bin). */
import java.io.IOException;

public class MenuContent extends Resources {

	static void write() throws IOException {
		items();
		shops();
	}

	static void shops() throws IOException {
		// info3: shops, rows of (item id, type) pairs padded to the record size
		int[][] shops = {{7, 8, 8, 8, 0, 0, 2, 3, 4, 5, 6, 7, 13, 17}};
		int rec = 2 + 4 * 8;
		Out o = new Out().s(shops.length, rec);
		for (int[] shop : shops) {
			Out r = new Out().s(shop.length / 2).s(shop);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/info3.bin", o.bytes());

	}

	// ---------------------------------------------------------------- items (eq.bin)

	/** name, description, type, sub, hp(element), mp, rank, 8 stats, sockets, price */
	static final Object[][] ITEMS = {
		{"Short Sword", "A plain blade.", 0, 0, 0, 0, 1, new int[] {0, 0, 5, 0, 0, 0, 0, 0}, 0, 40},
		{"Oak Staff", "A mage's staff.", 1, 1, 0, 0, 1, new int[] {0, 5, 2, 0, 0, 3, 0, 0}, 0, 40},
		{"Tunic", "Light cloth armour.", 3, 2, 0, 0, 1, new int[] {5, 0, 0, 2, 0, 0, 0, 0}, 0, 30},
		{"Robe", "A woven robe.", 4, 3, 0, 0, 1, new int[] {0, 5, 0, 1, 0, 0, 2, 0}, 0, 30},
		{"Cap", "A leather cap.", 5, 4, 0, 0, 1, new int[] {3, 0, 0, 1, 0, 0, 0, 0}, 0, 20},
		{"Hood", "A soft hood.", 6, 5, 0, 0, 1, new int[] {0, 3, 0, 0, 0, 1, 0, 0}, 0, 20},
		{"Charm", "A lucky charm.", 7, 6, 0, 0, 1, new int[] {0, 0, 0, 0, 2, 0, 0, 1}, 0, 50},
		{"Herb", "Restores 30 HP.", 8, 7, 0, 0, 1, new int[] {30, 0, 0, 0, 0, 0, 0, 0}, 0, 10},
		{"Ether", "Restores 20 MP.", 8, 8, 0, 0, 1, new int[] {0, 20, 0, 0, 0, 0, 0, 0}, 0, 20},
		{"Phoenix", "Revives a fallen hero.", 9, 9, 0, 0, 1, new int[] {50, 0, 0, 0, 0, 0, 0, 0}, 0, 80},
		{"Tonic", "Raises max HP.", 10, 10, 0, 0, 1, new int[] {10, 0, 0, 0, 0, 0, 0, 0}, 0, 200},
		{"Antidote", "Cures poison.", 11, 11, 0, 0, 1, new int[] {0, 0, 0, 0, 0, 0, 0, 0}, 0, 15},
		{"Bomb", "Hurts one foe.", 12, 12, 0, 0, 1, new int[] {0, 0, 30, 0, 0, 0, 0, 0}, 0, 25},
		{"Fire Gem", "A gem of fire.", 13, 13, 1, 0, 1, new int[] {0, 0, 4, 0, 0, 0, 0, 0}, 0, 60},
		{"Ice Gem", "A gem of ice.", 13, 14, 2, 0, 1, new int[] {0, 0, 0, 3, 0, 0, 0, 0}, 0, 60},
		{"Rune Blade", "A blade with 2 sockets.", 0, 15, 0, 0, 2, new int[] {0, 0, 9, 0, 0, 0, 0, 0}, 2, 150},
		{"Ruby", "A gem of fire.", 13, 16, 1, 0, 1, new int[] {5, 0, 0, 0, 0, 0, 0, 0}, 0, 60},
		{"Old Key", "Opens an old door.", 14, 17, 0, 0, 1, new int[] {0, 0, 0, 0, 0, 0, 0, 0}, 0, 0},
	};

	static void items() throws IOException {
		int rec = 31;
		Out o = new Out().s(ITEMS.length, rec);
		for (int id = 0; id < ITEMS.length; id++) {
			Object[] it = ITEMS[id];
			Out r = new Out().s(id).b((Integer) it[2], (Integer) it[3], (Integer) it[4], (Integer) it[5], (Integer) it[6]);
			r.s((int[]) it[7]);
			r.b(16, 16).s(0).b(0).b((Integer) it[8]).s((Integer) it[9]);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/eq.bin", o.bytes());
	}

}
