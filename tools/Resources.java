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

	/**
	 * A sprite pair /s/<id>.png + /s/<id>.sprite (GameWorld.load): one w x h region drawn with
	 * its bottom centre on the draw point, one part with a hit block, and the given number of
	 * sequences of two frames each.
	 */
	static void sprite(int id, int w, int h, int sequences) throws IOException {
		png("s/" + id + ".png", w, h);
		Out o = new Out();
		o.i(0x53505258).b(0);
		o.i(1).i(0, 0, w, h);
		o.i(1).i(1, 1).i(0, -w / 2, -h + 8, 0).i(-w / 2, -h + 8, w, h);
		o.i(sequences);
		for (int k = 0; k < sequences; k++) o.i(2, 0, 0, 0);
		save("s/" + id + ".sprite", o.bytes());
	}

	// ---------------------------------------------------------------- maps

	/** A map (/man/<id>.ff and .npc): tile regions 0 floor, 1 wall; people are (type, row, col). */
	static class GameMap {
		final int id, rows, cols;
		final int[][] tiles;
		final java.util.List<int[]> people = new java.util.ArrayList<>();

		GameMap(int id, int rows, int cols) {
			this.id = id;
			this.rows = rows;
			this.cols = cols;
			tiles = new int[rows][cols];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) tiles[r][c] = 1;
				}
			}
		}

		GameMap wall(int row, int col) { tiles[row][col] = 1; return this; }
		GameMap person(int type, int row, int col) { people.add(new int[] {type, row, col}); return this; }

		void write() throws IOException {
			Out o = new Out().b(0, 0);
			o.s(0);                      // the tile set is image 0
			o.s(1).s(1);                 // one image: /mg/1.png
			o.s(2);                      // two regions: floor and wall
			o.b(5).s(0, 0, 0, 16, 16);
			o.b(5).s(0, 16, 0, 16, 16);
			o.s(0);                      // no decoration animations
			o.b(rows, cols);
			for (int[] row : tiles) for (int t : row) o.b(t);
			o.s(0);                      // no decorations
			save("man/" + id + ".ff", o.bytes());

			Out n = new Out();
			int blocked = 0;
			for (int[] row : tiles) for (int t : row) if (t == 1) blocked++;
			n.s(blocked);
			for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) if (tiles[r][c] == 1) n.b(r, c);
			n.s(people.size());
			for (int[] p : people) n.s(p[0]).b(p[1], p[2]);
			save("man/" + id + ".npc", n.bytes());
		}
	}

	/**
	 * A kind of person (ec.bin record, by type id): facing, 1 = talks on OK (else on touch),
	 * image and sprite slot, territory width and height (0 = stands still), mode (1 = chases
	 * the hero), 3 params (a roaming monster's mon.bin ids) and the default scene.
	 */
	static class Person {
		int facing = 2, talk = 1, image, sprite, team, width, height, mode;
		int[] params = {-1, -1, -1};
		int scene = -1, file = 1;

		Person(int image, int scene, int file) {
			this.image = this.sprite = image;
			this.scene = scene;
			this.file = file;
		}

		byte[] bytes() throws IOException {
			Out o = new Out().s(0).b(facing, talk).s(image, sprite).b(-1, -1, team, width, height, mode);
			o.s(params).s(scene).b(file);
			return o.pad(23).bytes();
		}
	}

	// ---------------------------------------------------------------- scripts and dialogs

	static final byte[] SIZES = {13, 9, 14, 5, 7, 5, 5, 5, 6, 6, 9, 6, 7, 16, 12, 7, 15, 4, 10, 8, 3, 3, 9, 12, 4, 15, 11};

	/** One scene script: commands (s16 type, bool parallel, payload) of the sizes GameConstants.commandSizes gives. */
	static class Script {
		final Out body = new Out();

		/** Starts a command; the payload follows on the returned stream. */
		Out cmd(int type, boolean parallel) throws IOException {
			check();
			body.s(type).z(parallel);
			pending = type;
			start = body.size() - 3;
			return body;
		}

		int pending = -1, start;

		void check() {
			if (pending >= 0 && body.size() - start != SIZES[pending])
				throw new IllegalStateException("command " + pending + " is " + (body.size() - start) + " bytes");
		}

		byte[] bytes() { check(); pending = -1; return body.bytes(); }
	}

	/** /bin/e<file>.bin: s16 count, count x (s16 scene id, i32 length, i32 offset), then the scripts. */
	static void scripts(int file, java.util.Map<Integer, Script> scenes) throws IOException {
		Out o = new Out().s(scenes.size());
		java.util.List<byte[]> bodies = new java.util.ArrayList<>();
		int k = 0, at = 0;
		for (java.util.Map.Entry<Integer, Script> e : scenes.entrySet()) {
			byte[] b = e.getValue().bytes();
			o.s(e.getKey()).i(b.length, 10 * (scenes.size() - k - 1) + at);
			at += b.length;
			bodies.add(b);
			k++;
		}
		for (byte[] b : bodies) o.raw(b);
		save("bin/e" + file + ".bin", o.bytes());
	}

	/**
	 * One page of a dialog: portrait and name index, side (0 left, 1 right), speaker is a
	 * person (1) or a hero (0), speaker id (-1 none), animation + 1, and its lines.
	 */
	static Object[] page(int name, int side, int person, int speaker, String... lines) {
		return new Object[] {new int[] {0, name, 0, side, person, speaker, 0}, lines};
	}

	/** /bin/d<file>.bin: s16 count, ids, end offsets, then each dialog's pages. */
	static void dialogs(int file, java.util.Map<Integer, Object[][]> all) throws IOException {
		Out o = new Out().s(all.size());
		for (int id : all.keySet()) o.s(id);
		java.util.List<byte[]> bodies = new java.util.ArrayList<>();
		int end = 0;
		for (Object[][] pages : all.values()) {
			Out d = new Out().s(pages.length);
			for (int p = 0; p < pages.length; p++) d.i(0);
			for (Object[] pg : pages) {
				d.s((int[]) pg[0]);
				String[] lines = (String[]) pg[1];
				d.s(lines.length);
				for (String line : lines) writeText(d, line);
			}
			bodies.add(d.bytes());
			end += d.size();
			o.i(end);
		}
		for (byte[] b : bodies) o.raw(b);
		save("bin/d" + file + ".bin", o.bytes());
	}

	// ---------------------------------------------------------------- missions

	/**
	 * A mission (mis.bin record, 115 bytes). Triggers: {kind, 5 values}: 0 talk (map, person
	 * type), 1 area (map, x, y, w, h in tiles), 2 stat (hero, stat, value), 3 item (item, count).
	 * Results: {target mission, scene, file}; conditions: {kind, value, value}; map overrides:
	 * {map, .npc file}; person changes: {value, type, value, byte}.
	 */
	static class Mission {
		String title = "Mission", text = "Mission text";
		int type, listed, active, npcMap = -1, npcSlot = -1, npcAnim, scene = -1, file = 1,
				threshold, resultMode;
		int[][] triggers = {}, results = {}, conditions = {}, overrides = {}, changes = {};

		byte[] bytes() throws IOException {
			Out o = new Out().b(type, listed).s(0).b(active, triggers.length);
			for (int[] t : triggers) o.b(t[0]).s(t[1], t[2], t[3], t[4], t[5]);
			o.pad(39).s(npcMap, npcSlot).b(npcAnim).s(scene).b(file, threshold, resultMode, results.length);
			for (int[] r : results) o.s(r[0], r[1]).b(r[2]);
			o.pad(65);
			for (int[] c : conditions) o.b(c[0]).s(c[1], c[2]);
			o.pad(80).b(overrides.length);
			for (int[] m : overrides) o.s(m[0], m[1]);
			o.pad(93).b(changes.length);
			for (int[] c : changes) o.s(c[0], c[1], c[2]).b(c[3]);
			return o.pad(115).bytes();
		}
	}

	// ---------------------------------------------------------------- main

	// ---------------------------------------------------------------- registries
	//
	// Each content part fills its own ids, so that the parts stay apart:
	//   part             missions  person types  script/dialog file  sprites          map 1 area
	//   MapContent       0-5       0-3           1                   1-2, 10-11       rows 1-14, cols 1-11
	//   SceneContent     6-7       4-5           5                   12-13, 303-309   rows 1-14, cols 12-22; map 2
	//   MenuContent      8-11      6-7           2                   14-15            rows 16-19
	//   BattleContent    12-15     8-9           3                   16-17, 50-59, 300-302  rows 20-24
	//   EndingContent    16-19     10-11         4                   18-19            rows 25-28
	// Map 1 is 30 rows x 24 columns with walls round the edge; the hero starts at row 7, col 10.

	static final Mission[] MISSION = new Mission[20];
	static final Person[] PEOPLE = new Person[12];
	static final java.util.Map<Integer, java.util.Map<Integer, Script>> SCRIPTS = new java.util.TreeMap<>();
	static final java.util.Map<Integer, java.util.Map<Integer, Object[][]>> DIALOGS = new java.util.TreeMap<>();
	static final GameMap MAP1 = new GameMap(1, 30, 24), MAP2 = new GameMap(2, 20, 15);

	/** Scene id in script file f; returns the script to fill. */
	static Script scene(int file, int id) {
		Script s = new Script();
		SCRIPTS.computeIfAbsent(file, k -> new java.util.TreeMap<>()).put(id, s);
		return s;
	}

	static void dialog(int file, int id, Object[]... pages) {
		DIALOGS.computeIfAbsent(file, k -> new java.util.TreeMap<>()).put(id, pages);
	}

	public static void main(String[] args) throws IOException {
		font();
		settings();
		front();
		MapContent.write();
		SceneContent.write();
		MenuContent.write();
		BattleContent.write();
		EndingContent.write();
		texts();
		missions();
		people();
		MAP1.write();
		MAP2.write();
		for (java.util.Map.Entry<Integer, java.util.Map<Integer, Script>> e : SCRIPTS.entrySet()) scripts(e.getKey(), e.getValue());
		for (java.util.Map.Entry<Integer, java.util.Map<Integer, Object[][]>> e : DIALOGS.entrySet()) dialogs(e.getKey(), e.getValue());
	}

	static void people() throws IOException {
		Out o = new Out().s(PEOPLE.length, 23);
		for (Person p : PEOPLE) o.raw(p == null ? new Person(10, -1, 1).bytes() : p.bytes());
		save("bin/ec.bin", o.bytes());
	}

	// ---------------------------------------------------------------- settings (info1-4)

	/** Start map and area, start tile and facing, the table sizes (GameConstants.settings). */
	static final int START_MAP = 1, START_AREA = 1, START_TILE = 7 * 24 + 10, START_FACING = 2;
	static final int HEROES = 2, PARTY_SLOTS = 3, NPC_TYPES = 12, HERO_SKILL_ROWS = 5,
			MONSTER_SKILL_ROWS = 2, STAGE_ROWS = 2, MUSIC = 16, HELP_PAGES = 2;

	static void settings() throws IOException {
		// info1: per map id: battle backdrop, sparkles flag, music track
		int[][] maps = {{0, 0, 1}, {0, 0, 1}, {0, 1, 2}};
		Out o = new Out().s(maps.length, 6);
		for (int[] m : maps) o.s(m);
		save("bin/info1.bin", o.bytes());

		o = new Out().s(14, 28);
		o.s(START_MAP, START_AREA, START_TILE, START_FACING, HEROES, PARTY_SLOTS, NPC_TYPES,
				HERO_SKILL_ROWS, MONSTER_SKILL_ROWS, STAGE_ROWS, BattleContent.ITEM, BattleContent.THROW, MUSIC, HELP_PAGES);
		save("bin/info2.bin", o.bytes());

		// info4: level-up gains per hero: maxHp, maxMp, attack, defense, magicPower, spirit, speed, criticalRate
		int[][] gains = {{12, 3, 3, 2, 1, 1, 1, 2}, {8, 6, 1, 1, 2, 3, 2, 1}};
		o = new Out().s(gains.length, 16);
		for (int[] g : gains) o.s(g);
		save("bin/info4.bin", o.bytes());
	}

	// ---------------------------------------------------------------- missions (mis.bin)

	static void missions() throws IOException {
		Out o = new Out().s(MISSION.length, 115);
		for (int k = 0; k < MISSION.length; k++) {
			if (MISSION[k] == null) MISSION[k] = new Mission();
			o.raw(MISSION[k].bytes());
		}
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
		table("mn", BattleContent.MONSTER_NAMES);
		table("sn", column(BattleContent.SKILLS, 0));
		table("sd", column(BattleContent.SKILLS, 1));
		table("en", column(MenuContent.ITEMS, 0));
		table("ed", column(MenuContent.ITEMS, 1));
		String[] tip = numbered("Note", 56);
		String[][] tips = {
			{"0", "You cannot flee!"}, {"1", "Not enough MP."}, {"2", "Already full."}, {"3", "Victory!"},
			{"4", "Game over"}, {"5", "Level up!"}, {"6", "Saving..."}, {"7", "Saved."}, {"8", "Use on whom?"},
			{"9", "No item left."}, {"22", "Press any key"}, {"28", "Slot 1"}, {"29", "Slot 2"}, {"30", "Slot 3"},
			{"38", "Empty"}, {"46", "About"}, {"47", "Press any key"}, {"48", "Menu"}, {"49", "Pause"},
			{"50", "Quests"}, {"51", "Spoils"}, {"52", "Bought."}, {"53", "Sold."}, {"54", "Done."}, {"55", "Shop"},
			{"12", "Pick an item with sockets."}, {"15", "The gem is set."}, {"17", "Pick a gem."}, {"20", "The gem is out."},
			{"23", "Pick a socket."}, {"24", "Its element clashes."},
		};
		for (String[] t : tips) tip[Integer.parseInt(t[0])] = t[1];
		table("tip", tip);
		table("dialogName", "Aron", "Lia", "Elder", "Guard", "Merchant", "Voice", "Monk", "Child", "Quartermaster", "Keeper", "King");
		table("properties", "None", "Fire", "Ice", "Wind", "Earth");
		table("state", "Normal", "Attack up", "Guard up", "Poison", "Slow", "Stun", "None");
		table("switch", "Accept", "Refuse", "Later");
		String[] titles = new String[MISSION.length], texts = new String[MISSION.length];
		for (int k = 0; k < MISSION.length; k++) {
			if (MISSION[k] == null) MISSION[k] = new Mission();
			titles[k] = MISSION[k].title;
			texts[k] = MISSION[k].text;
		}
		table("missionTitle", titles);
		table("pageMenu", "Page");
		table("systemMenu", "Resume", "Title", "Sound", "Help", "Exit");
		table("music", "Sound on", "Sound off");
		table("about", "A small RPG", "for MIDP 2.0", "phones.");
		table("help", "Moving", "Arrows walk, OK talks.", "Menus", "BACK opens the menu.");
		table("over", EndingContent.CREDITS);
		table("md", texts);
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
