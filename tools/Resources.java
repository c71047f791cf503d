/*
 * Writes the game's sample content under src/main/resources: the data tables, the glyph font,
 * the text tables (glyph indices), maps, scripts, sprites, placeholder images and silent music.
 * Run from the project's root:  java tools/Resources.java
 * The layouts are the ones the game's loaders read (MainCanvas, GameEngine, LevelLoader,
 * GameScreen, LoadingScene, GameWorld, GlyphFont).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Resources {

	static final File ROOT = new File("src/main/resources");

	/** Big-endian writer with the helpers the formats need. */
	static class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		Out b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
		Out s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
		Out i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
		Out z(boolean v) throws IOException { writeBoolean(v); return this; }
		Out pad(int upTo) throws IOException { while (size() < upTo) writeByte(0); return this; }
		Out raw(byte[] data) throws IOException { write(data); return this; }
	}

	static void save(String path, byte[] data) throws IOException {
		File f = new File(ROOT, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
	}

	// ---------------------------------------------------------------- text

	/** Glyph n < 91 is the ASCII character n + 32. */
	static short[] glyphs(String text) {
		short[] g = new short[text.length()];
		for (int k = 0; k < g.length; k++) {
			int c = text.charAt(k);
			if (c < 32 || c > 122) throw new IllegalArgumentException("no glyph for '" + (char) c + "' in " + text);
			g[k] = (short) (c - 32);
		}
		return g;
	}

	static void writeText(Out o, String text) throws IOException {
		short[] g = glyphs(text);
		o.s(g.length * 2);
		for (short x : g) o.s(x);
	}

	/** A text table: s16 count, then per entry s16 byte length and the glyph indices. */
	static void table(String name, String... entries) throws IOException {
		Out o = new Out();
		o.s(entries.length);
		for (String e : entries) writeText(o, e);
		save("bin/" + name, o.bytes());
	}

	static String[] numbered(String prefix, int n) {
		String[] r = new String[n];
		for (int k = 0; k < n; k++) r[k] = prefix + " " + k;
		return r;
	}

	/** /bin/f.dat: u16 count, then 24 bytes a glyph (12 rows of 12 bits), drawn from a monospaced font. */
	static void font() throws IOException {
		int count = 92;
		Out o = new Out();
		o.s(count);
		Font f = new Font(Font.MONOSPACED, Font.PLAIN, 10);
		for (int n = 0; n < count; n++) {
			BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setFont(f);
			g.setColor(Color.WHITE);
			if (n < 91) g.drawString(String.valueOf((char) (n + 32)), 0, 9);
			else g.fillRect(2, 2, 8, 8);
			g.dispose();
			for (int y = 0; y < 12; y++) {
				int bits = 0;
				for (int x = 0; x < 12; x++) {
					if ((img.getRGB(x, y) & 0xFF) > 100) bits |= 0x800 >> x;
				}
				o.b(bits >> 4, (bits & 0xF) << 4);
			}
		}
		save("bin/f.dat", o.bytes());
	}

	// ---------------------------------------------------------------- images, sprites, music

	/** A blank placeholder PNG of the given size: transparent, with a thin grey outline. */
	static void png(String path, int w, int h) throws IOException {
		File f = new File(ROOT, path);
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x60, 0x60, 0x60));
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		ImageIO.write(img, "png", f);
	}

	static void pngs(String folder, int w, int h, int... ids) throws IOException {
		for (int id : ids) png(folder + "/" + id + ".png", w, h);
	}

	/** A minimal, silent standard MIDI file: a header and one empty track. */
	static void midi(int track) throws IOException {
		Out o = new Out();
		o.writeBytes("MThd");
		o.i(6).s(0, 1, 96);
		o.writeBytes("MTrk");
		o.i(4).b(0, 0xFF, 0x2F, 0);
		save("sound/" + track + ".mid", o.bytes());
	}

	// ---------------------------------------------------------------- main

	public static void main(String[] args) throws IOException {
		font();
		texts();
		settings();
		items();
		skills();
		missions();
		front();
	}

	// ---------------------------------------------------------------- settings (info1-4)

	/** Start map and area, start tile and facing, the table sizes (GameConstants.mapIndex). */
	static final int START_MAP = 1, START_AREA = 1, START_TILE = 7 * 20 + 10, START_FACING = 2;
	static final int HEROES = 2, PARTY_SLOTS = 3, NPC_TYPES = 8, HERO_SKILL_ROWS = 4,
			MONSTER_SKILL_ROWS = 2, STAGE_ROWS = 2, MUSIC = 16, HELP_PAGES = 2;

	static void settings() throws IOException {
		// info1: per map id: battle backdrop, sparkles flag, music track
		int[][] maps = {{0, 0, 1}, {0, 0, 1}, {0, 1, 2}};
		Out o = new Out().s(maps.length, 6);
		for (int[] m : maps) o.s(m);
		save("bin/info1.bin", o.bytes());

		o = new Out().s(14, 28);
		o.s(START_MAP, START_AREA, START_TILE, START_FACING, HEROES, PARTY_SLOTS, NPC_TYPES,
				HERO_SKILL_ROWS, MONSTER_SKILL_ROWS, STAGE_ROWS, 0, 0, MUSIC, HELP_PAGES);
		save("bin/info2.bin", o.bytes());

		// info3: shops, rows of (item id, type) pairs padded to the record size
		int[][] shops = {{7, 8, 8, 8, 0, 0, 2, 3, 4, 5, 6, 7, 13, 17}};
		int rec = 2 + 4 * 8;
		o = new Out().s(shops.length, rec);
		for (int[] shop : shops) {
			Out r = new Out().s(shop.length / 2).s(shop);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/info3.bin", o.bytes());

		// info4: level-up gains per hero: maxHp, maxMp, attack, agility, luck, magic, resist, accuracy
		int[][] gains = {{12, 3, 3, 2, 1, 1, 1, 2}, {8, 6, 1, 1, 2, 3, 2, 1}};
		o = new Out().s(gains.length, 16);
		for (int[] g : gains) o.s(g);
		save("bin/info4.bin", o.bytes());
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

	// ---------------------------------------------------------------- skills (sg.bin, sk.bin)

	/**
	 * sg.bin: id, target side, scope, stage count, STAGE_ROWS x (sk.bin record, power, formula),
	 * MP cost, buff type (6 none), buff value, buff chance, buff turns.
	 */
	static final Object[][] SKILLS = {
		{"Attack", "A plain blow.", 1, 0, 1, new int[] {0, 0, 0, 0, 0, 0}, 0, 6, 0, 0, 0},
		{"Heal", "Restores HP of one ally.", 0, 0, 1, new int[] {1, 40, 2, 0, 0, 0}, 5, 6, 0, 0, 0},
		{"Fire", "Burns one foe.", 1, 0, 1, new int[] {1, 20, 1, 0, 0, 0}, 4, 6, 0, 0, 0},
		{"Venom", "Poisons one foe.", 1, 0, 1, new int[] {0, 5, 0, 0, 0, 0}, 3, 3, 5, 50, 3},
		{"Bite", "A monster's bite.", 1, 0, 1, new int[] {0, 3, 3, 0, 0, 0}, 0, 6, 0, 0, 0},
	};

	static void skills() throws IOException {
		int rec = 12 + 6 * STAGE_ROWS;
		Out o = new Out().s(SKILLS.length, rec);
		for (int id = 0; id < SKILLS.length; id++) {
			Object[] sk = SKILLS[id];
			Out r = new Out().s(id).b((Integer) sk[2], (Integer) sk[3], (Integer) sk[4]).s((int[]) sk[5]);
			r.s((Integer) sk[6]).b((Integer) sk[7], (Integer) sk[8]).s((Integer) sk[9]).b((Integer) sk[10]);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/sg.bin", o.bytes());

		// sk.bin: stage records: s8 type, s8 has-first-effect, s16 x2 first effect sprite,
		// s8, s16 x2 second effect sprite, s8 x3, then one action byte per hero
		int[][] stages = {
			{0, 0, 302, 302, 0, 302, 302, 0, 0, 0},
			{1, 1, 302, 302, 1, 302, 302, 0, 0, 0},
		};
		rec = 14 + HEROES;
		o = new Out().s(stages.length, rec);
		for (int[] st : stages) {
			Out r = new Out().b(st[0], st[1]).s(st[2], st[3]).b(st[4]).s(st[5], st[6]).b(st[7], st[8], st[9]);
			for (int h = 0; h < HEROES; h++) r.b(6);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/sk.bin", o.bytes());
	}

	// ---------------------------------------------------------------- missions (mis.bin)

	static final String[][] MISSIONS = {};

	static void missions() throws IOException {
		Out o = new Out().s(MISSIONS.length, 115);
		save("bin/mis.bin", o.bytes());
	}

	// ---------------------------------------------------------------- text tables

	static String[] column(Object[][] rows, int col) {
		String[] r = new String[rows.length];
		for (int k = 0; k < rows.length; k++) r[k] = (String) rows[k][col];
		return r;
	}

	static void texts() throws IOException {
		table("gn", "Aron", "Lia");
		table("mn", "Slime", "Bat", "Wolf");
		table("sn", column(SKILLS, 0));
		table("sd", column(SKILLS, 1));
		table("en", column(ITEMS, 0));
		table("ed", column(ITEMS, 1));
		String[] tip = numbered("Note", 56);
		String[][] tips = {
			{"0", "You cannot flee!"}, {"1", "Not enough MP."}, {"2", "Already full."}, {"3", "Victory!"},
			{"4", "Game over"}, {"5", "Level up!"}, {"6", "Saving..."}, {"7", "Saved."}, {"8", "Use on whom?"},
			{"9", "No item left."}, {"22", "Press any key"}, {"28", "Slot 1"}, {"29", "Slot 2"}, {"30", "Slot 3"},
			{"38", "Empty"}, {"46", "About"}, {"47", "Press any key"}, {"48", "Menu"}, {"49", "Pause"},
			{"50", "Quests"}, {"51", "Spoils"}, {"52", "Bought."}, {"53", "Sold."}, {"54", "Done."}, {"55", "Shop"},
		};
		for (String[] t : tips) tip[Integer.parseInt(t[0])] = t[1];
		table("tip", tip);
		table("dialogName", "Aron", "Lia", "Elder", "Guard", "Merchant", "Voice");
		table("properties", "None", "Fire", "Ice", "Wind", "Earth");
		table("state", "Attack up", "Guard up", "Speed up", "Poison", "Slow", "Stun", "None");
		table("switch", "Accept", "Refuse", "Later");
		table("missionTitle", "Mission");
		table("pageMenu", "Page");
		table("systemMenu", "Resume", "Title", "Sound", "Help", "Exit");
		table("music", "Sound on", "Sound off");
		table("about", "A small RPG", "for MIDP 2.0", "phones.");
		table("help", "Moving", "Arrows walk, OK talks.", "Menus", "BACK opens the menu.");
		table("over", "The end", "Thanks for playing");
		table("md", "Mission text");
		table("Load", "Save", "Load", "Settings");
		table("pageMenu2", "Page");
		table("menu", "Status", "Equip", "Items", "Skills", "Gems", "Quests", "Save");
		table("build", "Inlay", "Remove");
		table("business", "Buy", "Sell");
	}

	// ---------------------------------------------------------------- front end

	static void front() throws IOException {
		pngs("logo", 240, 40, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		pngs("logo", 49, 22, 13, 14, 15, 16);
		png("sm/0.png", 16, 16);
		png("sm/1.png", 240, 320);
		pngs("sm", 240, 100, 2, 3);
		png("sm/4.png", 200, 150);
		png("sm/5.png", 16, 16);
		png("sm/6.png", 88, 24);
		png("sm/7.png", 16, 16);
		png("l/0.png", 106, 13);
		// the UI atlas /n/<id>, each at the size Screen draws from it
		int[][] ui = {{58, 12}, {50, 80}, {50, 13}, {56, 17}, {26, 117}, {7, 7}, {34, 16}, {25, 13}, {28, 28},
			{110, 100}, {16, 16}, {16, 12}, {10, 7}, {29, 13}, {71, 13}, {9, 9}, {100, 10}, {12, 12},
			{208, 13}, {70, 7}, {16, 16}, {9, 11}, {3, 5}, {9, 9}, {88, 11}, {176, 204}, {240, 80},
			{7, 7}, {26, 39}, {124, 31}, {16, 16}, {7, 7}, {16, 16}, {16, 16}};
		for (int id = 0; id < ui.length; id++) png("n/" + id + ".png", ui[id][0], ui[id][1]);
		for (int t : new int[] {0, 1, 2, 8, 9, 10, 11, 12, 13, 14}) midi(t);
	}
}
