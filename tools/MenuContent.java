/**
 * Sample content for the in-game menus, the shop and saving: items (eq.bin), shops (info3.bin),
 * the quartermaster (person 6: gold, Lia and a starter kit through missions 8 and 10; mission 8
 * also arms the Monk's mission 3) and the merchant (person 7: shop 0), side mission 9, scripts
 * and dialogs in file 2.
 */
import java.io.IOException;

public class MenuContent extends Resources {

	static final int QUARTERMASTER = 6, MERCHANT = 7, FILE = 2, N_QUARTERMASTER = 8;

	static void write() throws IOException {
		items();
		shops();
		people();
		missions();
		scenes();
	}

	// ---------------------------------------------------------------- shops (info3.bin)

	/** Shop 0 (the merchant): item ids; the type of each pair comes from ITEMS. */
	static final int[][] SHOPS = {{7, 8, 11, 12, 15, 18, 19, 20, 13, 14}};

	static void shops() throws IOException {
		int most = 0;
		for (int[] shop : SHOPS) most = Math.max(most, shop.length);
		int rec = 2 + 4 * most;
		Out o = new Out().s(SHOPS.length, rec);
		for (int[] shop : SHOPS) {
			Out r = new Out().s(shop.length);
			for (int id : shop) r.s(id, (Integer) ITEMS[id][2]);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/info3.bin", o.bytes());
	}

	// ---------------------------------------------------------------- items (eq.bin)

	/**
	 * name, description, type (0-2 weapon, 3-4 armour, 5-6 helm, 7 charm, 8 heal, 9 revive,
	 * 10 boost, 11 cure, 12 thrown, 13-16 gem for weapon/armour/helm/charm, 17 key item), icon,
	 * element (of a gem or charm), element level, rank, 8 stats (max HP, max MP, attack, defense,
	 * magic, spirit, speed, luck), sockets, price
	 */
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
		{"Salve", "Heals the whole party.", 9, 9, 0, 0, 1, new int[] {50, 0, 0, 0, 0, 0, 0, 0}, 0, 80},
		{"Tonic", "Raises max HP.", 10, 10, 0, 0, 1, new int[] {10, 0, 0, 0, 0, 0, 0, 0}, 0, 200},
		{"Smelling Salt", "Wakes a fallen hero.", 11, 11, 0, 0, 1, new int[] {20, 0, 0, 0, 0, 0, 0, 0}, 0, 15},
		{"Bomb", "Hurts one foe.", 12, 12, 0, 0, 1, new int[] {30, 0, 0, 0, 0, 0, 0, 0}, 0, 25},
		{"Fire Gem", "A gem of fire.", 13, 13, 1, 0, 1, new int[] {0, 0, 4, 0, 0, 0, 0, 0}, 0, 60},
		{"Ice Gem", "A gem of ice.", 13, 14, 2, 0, 1, new int[] {0, 0, 0, 3, 0, 0, 0, 0}, 0, 60},
		{"Rune Blade", "A blade with 2 sockets.", 0, 15, 0, 0, 2, new int[] {0, 0, 9, 0, 0, 0, 0, 0}, 2, 150},
		{"Ruby", "A gem of fire.", 13, 16, 1, 0, 1, new int[] {5, 0, 0, 0, 0, 0, 0, 0}, 0, 60},
		{"Old Key", "Opens an old door.", 17, 17, 0, 0, 1, new int[] {0, 0, 0, 0, 0, 0, 0, 0}, 0, 0},
		{"Chain Mail", "Heavy rings of iron.", 3, 18, 0, 0, 2, new int[] {40, 0, 0, 4, 0, 0, 0, 0}, 0, 120},
		{"Iron Helm", "A dented helm.", 5, 19, 0, 0, 2, new int[] {10, 0, 0, 2, 0, 0, 0, 0}, 0, 60},
		{"Jade Ring", "A ring of the wind.", 7, 20, 3, 1, 2, new int[] {0, 0, 0, 0, 3, 0, 0, 3}, 0, 80},
		{"Lead Charm", "Heavy: it drains magic.", 7, 21, 0, 0, 1, new int[] {30, -50, 0, 0, 0, 0, 0, 0}, 0, 40},
		{"Revive Leaf", "Revives a fallen hero.", 11, 22, 0, 0, 1, new int[] {40, 0, 0, 0, 0, 0, 0, 0}, 0, 90},
	};

	/** Ids the tests and the scripts use. */
	static final int SWORD = 0, TUNIC = 2, CHARM = 6, HERB = 7, ETHER = 8, BOMB = 12, FIRE_GEM = 13, ICE_GEM = 14,
			RUNE_BLADE = 15, RUBY = 16, CHAIN_MAIL = 18, IRON_HELM = 19, JADE_RING = 20, LEAD_CHARM = 21;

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

	// ---------------------------------------------------------------- people, missions, scripts

	static void people() {
		PEOPLE[QUARTERMASTER] = new Person(14, 3, FILE);
		PEOPLE[MERCHANT] = new Person(15, 4, FILE);
		MAP1.person(QUARTERMASTER, 17, 4).person(MERCHANT, 17, 8);
	}

	static void missions() {
		Mission m = new Mission();
		m.title = "Supplies";
		m.text = "The quartermaster in the south has gold for the road.";
		m.listed = m.active = 1;
		m.npcMap = 1;
		m.npcSlot = QUARTERMASTER;
		m.scene = 1;
		m.file = FILE;
		m.triggers = new int[][] {{0, 1, QUARTERMASTER, 0, 0, 0}};
		m.results = new int[][] {{10, -1, -1}, {3, -1, -1}};   // the kit, and the Monk's rest (MapContent)
		MISSION[8] = m;

		m = new Mission();
		m.title = "Savings";
		m.text = "Put by 30000 gold for a house.";
		m.type = 1;
		m.listed = m.active = 1;
		m.triggers = new int[][] {{2, 0, 12, 30000, 0, 0}};
		MISSION[9] = m;

		m = new Mission();
		m.title = "Gear up";
		m.text = "Fetch the starter kit from the quartermaster.";
		m.listed = 1;
		m.npcMap = 1;
		m.npcSlot = QUARTERMASTER;
		m.scene = 2;
		m.file = FILE;
		m.triggers = new int[][] {{0, 1, QUARTERMASTER, 0, 0, 0}};
		MISSION[10] = m;
	}

	/** The starter kit: item id and count. */
	static final int[][] KIT = {{HERB, 2}, {ETHER, 1}, {BOMB, 1}, {RUNE_BLADE, 1}, {FIRE_GEM, 1}, {ICE_GEM, 1}, {RUBY, 1},
		{CHAIN_MAIL, 1}, {IRON_HELM, 1}, {JADE_RING, 1}, {LEAD_CHARM, 1}};
	static final int GOLD = 300;

	static void scenes() throws IOException {
		// mission 8: gold and Lia
		Script s = scene(FILE, 1);
		s.cmd(9, false).s(1).b(FILE);
		s.cmd(19, false).b(1).i(GOLD);
		s.cmd(6, false).s(1);
		dialog(FILE, 1, page(N_QUARTERMASTER, 1, 1, QUARTERMASTER, "Take this gold, and take", "Lia with you."),
				page(N_QUARTERMASTER, 1, 1, QUARTERMASTER, "Come back for your kit."));
		// mission 10: the starter kit
		s = scene(FILE, 2);
		s.cmd(9, false).s(2).b(FILE);
		for (int[] k : KIT) s.cmd(18, false).b(1).s(k[0]).i(k[1]);
		dialog(FILE, 2, page(N_QUARTERMASTER, 1, 1, QUARTERMASTER, "Here is your kit."));
		// the quartermaster afterwards
		s = scene(FILE, 3);
		s.cmd(9, false).s(3).b(FILE);
		dialog(FILE, 3, page(N_QUARTERMASTER, 1, 1, QUARTERMASTER, "Good luck out there."));
		// the merchant: welcome, shop 0, goodbye
		s = scene(FILE, 4);
		s.cmd(9, false).s(4).b(FILE);
		s.cmd(17, false).b(0);
		s.cmd(9, false).s(5).b(FILE);
		dialog(FILE, 4, page(4, 1, 1, MERCHANT, "Welcome! Have a look."));
		dialog(FILE, 5, page(4, 1, 1, MERCHANT, "Come again!"));
	}
}
