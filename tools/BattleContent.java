/**
 * Sample content for battles: skills and their stages (sg.bin, sk.bin), monsters (mon.bin), the
 * battle art (/b, /bg, battle and effect sprites), a roaming monster and an arena keeper on map 1
 * (rows 20-24) and the keeper's fixed-battle scripts (file 3).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class BattleContent extends Resources {

	static void write() throws IOException {
		skills();
		monsters();
		art();
		people();
		rounds();
		scenes();
	}

	// ---------------------------------------------------------------- skills (sg.bin, sk.bin)

	/** sk.bin stage ids. */
	static final int STRIKE = 0, SPELL = 1, MEND = 2, ITEM = 3, THROW = 4, STORM = 5;

	/**
	 * sk.bin, one action stage a row (MainCanvas.parseSkillStage order): caster effect placement
	 * (2 = mid-field, else on the caster), has a caster effect (1), caster effect image and sprite,
	 * screen effect (0 none, 1-3 flash, 4 colours, 5 shake), target effect image and sprite, side
	 * hit (0 foes: damage; 1 allies: heal), target effect placement (0 on each target, 2
	 * mid-field; 1 hits every foe or ally of that side), where the actor goes (0 stays, 1 to the target, 2 mid-field, 3 mid-field on the
	 * target's row), then one action sequence a hero plays for it.
	 */
	static final int[][] STAGES = {
		{0, 0, 302, 302, 0, 302, 302, 0, 0, 1},   // STRIKE: walk up and hit
		{0, 1, 302, 302, 1, 302, 302, 0, 0, 0},   // SPELL: cast from home, red flash
		{0, 0, 302, 302, 0, 302, 302, 1, 0, 0},   // MEND: heal from home
		{0, 0, 302, 302, 0, 302, 302, 1, 0, 0},   // ITEM: a bag item on an ally (settings S10)
		{0, 0, 302, 302, 5, 302, 302, 0, 0, 0},   // THROW: a thrown item at a foe, shake (S11)
		{0, 1, 302, 302, 4, 302, 302, 0, 1, 0},   // STORM: a spell on every foe
	};

	/**
	 * sg.bin, by skill id: name, description, target side (0 foes, 1 allies), scope (0 one,
	 * 1 all), stage count, STAGE_ROWS x (sk.bin stage, power, formula: 0 attack, 1 magic + power,
	 * 2 heal power + magic, 3 attack + power), MP cost, status it may leave (1 attack up, 2 guard
	 * up, 3 poison, 4 slow, 5 stun, 6 none), status value, chance %, turns.
	 */
	static final Object[][] SKILLS = {
		{"Attack", "A plain blow.", 0, 0, 1, new int[] {STRIKE, 0, 0, 0, 0, 0}, 0, 6, 0, 0, 0},
		{"Heal", "Heals one ally.", 1, 0, 1, new int[] {MEND, 40, 2, 0, 0, 0}, 5, 6, 0, 0, 0},
		{"Fire", "Burns one foe.", 0, 0, 1, new int[] {SPELL, 20, 1, 0, 0, 0}, 4, 6, 0, 0, 0},
		{"Venom", "Poisons one foe.", 0, 0, 1, new int[] {SPELL, 1, 3, 0, 0, 0}, 4, 3, 5, 100, 2},
		{"Bite", "A monster's bite.", 0, 0, 1, new int[] {STRIKE, 3, 3, 0, 0, 0}, 0, 6, 0, 0, 0},
		{"Daze", "Stuns one foe.", 0, 0, 1, new int[] {SPELL, 1, 3, 0, 0, 0}, 3, 5, 0, 100, 1},
		{"Smash", "A crushing blow.", 0, 0, 1, new int[] {STRIKE, 999, 3, 0, 0, 0}, 5, 6, 0, 0, 0},
		{"Meteor", "Stars fall on all foes.", 0, 1, 2, new int[] {STORM, 50, 1, STORM, 50, 1}, 99, 6, 0, 0, 0},
		{"Rally", "Mends; attack up.", 1, 0, 1, new int[] {MEND, 0, 2, 0, 0, 0}, 3, 1, 50, 100, 3},
		{"Shield", "Mends; guard up.", 1, 0, 1, new int[] {MEND, 0, 2, 0, 0, 0}, 3, 2, 50, 100, 3},
		{"Slow", "A foe loses 2 turns.", 0, 0, 1, new int[] {SPELL, 1, 3, 0, 0, 0}, 3, 4, 0, 100, 2},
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

		rec = 14 + HEROES;
		o = new Out().s(STAGES.length, rec);
		for (int[] st : STAGES) {
			Out r = new Out().b(st[0], st[1]).s(st[2], st[3]).b(st[4]).s(st[5], st[6]).b(st[7], st[8], st[9]);
			for (int h = 0; h < HEROES; h++) r.b(6);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/sk.bin", o.bytes());
	}

	// ---------------------------------------------------------------- monsters (mon.bin)

	static final String[] MONSTER_NAMES = {"Slime", "Bat", "Wolf", "Witch", "Golem", "Dragon", "Ogre"};
	static final int SLIME = 0, BAT = 1, WOLF = 2, WITCH = 3, GOLEM = 4, DRAGON = 5, OGRE = 6;

	/**
	 * By monster id: battle sprite, basic attack (skill id), element, element level, level, HP,
	 * MP (at least 1: the panel divides by it), attack, defense, magic, spirit, speed (evasion),
	 * critical %, exp, gold,
	 * MONSTER_SKILL_ROWS x (skill, chance %), 3 x (drop item, chance %). Speed 0 never evades a
	 * hero; critical -1 never, 100 always (and a critical hit is never evaded).
	 */
	static int[][] monsterTable() {
		int herb = item("Herb"), ether = item("Ether"), bomb = item("Bomb");
		return new int[][] {
			{50, 0, 0, 0, 1, 10, 1, 4, 0, 0, 0, 0, -1, 20, 5, 4, 50, 0, 0, herb, 100, -1, 0, -1, 0},
			{51, 0, 3, 1, 1, 8, 1, 3, 0, 0, 0, 0, -1, 20, 5, 4, 30, 0, 0, herb, 100, -1, 0, -1, 0},
			{52, 0, 0, 0, 2, 40, 1, 6, 0, 0, 0, 0, -1, 40, 20, 4, 50, 0, 0, herb, 100, -1, 0, -1, 0},
			{53, 0, 0, 0, 1, 30, 7, 1, 0, 0, 0, 0, -1, 20, 10, 3, 100, 5, 100, -1, 0, -1, 0, -1, 0},
			{54, 0, 0, 0, 1, 10, 1, 1, 0, 0, 0, 0, -1, 150, 30, 0, 0, 0, 0, ether, 100, bomb, 100, herb, 0},
			{55, 0, 1, 2, 9, 999, 1, 500, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, -1, 0},
			{56, 0, 0, 0, 1, 60, 5, 1, 0, 0, 0, 0, 100, 30, 10, 6, 100, 0, 0, -1, 0, -1, 0, -1, 0},
		};
	}

	static void monsters() throws IOException {
		int[][] table = monsterTable();
		int rec = 33 + 4 * MONSTER_SKILL_ROWS + 12;
		Out o = new Out().s(table.length, rec);
		for (int[] m : table) {
			Out r = new Out().s(0, m[0], m[0], m[1]).b(m[2], m[3], m[4]).i(m[5]).s(m[6]);
			for (int k = 7; k < 15; k++) r.s(m[k]);
			for (int k = 15; k < m.length; k++) r.s(m[k]);
			o.raw(r.pad(rec).bytes());
		}
		save("bin/mon.bin", o.bytes());
	}

	/** An item's id in MenuContent.ITEMS by name. */
	static int item(String name) {
		for (int id = 0; id < MenuContent.ITEMS.length; id++) if (MenuContent.ITEMS[id][0].equals(name)) return id;
		throw new IllegalArgumentException("no item " + name);
	}

	// ---------------------------------------------------------------- art

	static void art() throws IOException {
		// /b: result labels, command buttons, target cursor, "miss", damage digits (normal,
		// critical; hurt and heal), selection frame, bottom panel
		png("b/0.png", 54, 65);
		png("b/1.png", 155, 31);
		png("b/2.png", 28, 28);
		png("b/3.png", 24, 10);
		for (int k = 4; k <= 7; k++) png("b/" + k + ".png", 80, 10);
		png("b/8.png", 33, 33);
		png("b/9.png", 100, 60);
		backdrop("bg/0.png", 240, 238);
		sprite(16, 16, 16, 12);                                      // the roaming monster on the map
		sprite(17, 16, 24, 12);                                      // the arena keeper
		for (int id = 50; id <= 56; id++) sprite(id, 24, 24, 12);    // monsters in battle
		effect(300, 16, 8, 6, 1);                                    // status marks, one per status
		effect(301, 24, 24, 1, 4);                                   // the death fade
		// the action effect: sequence 0 two plain frames, sequence 1 a plain frame then a hit
		// frame, so that a stage lands once, with its whole amount (one hit frame in all)
		png("s/302.png", 16, 16);
		Out o = new Out().i(0x53505258).b(0).i(1).i(0, 0, 16, 16);
		o.i(2).i(1, 1).i(0, -8, -8, 0).i(-8, -8, 16, 16).i(1, 0).i(0, -8, -8, 0);
		o.i(2).i(2, 0, 1, 1).i(2, 0, 1, 0);
		save("s/302.sprite", o.bytes());
	}

	/** A battle backdrop: blank but opaque, since the battle repaints the field with it alone. */
	static void backdrop(String path, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x18, 0x28, 0x18));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x60, 0x60, 0x60));
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		File f = new File(ROOT, path);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/** An effect sprite of plain frames (no hit block): the given sequences of n frames. */
	static void effect(int id, int w, int h, int sequences, int frames) throws IOException {
		png("s/" + id + ".png", w, h);
		Out o = new Out().i(0x53505258).b(0).i(1).i(0, 0, w, h);
		o.i(1).i(1, 0).i(0, -w / 2, -h, 0);
		o.i(sequences);
		for (int k = 0; k < sequences; k++) {
			o.i(frames, 0);
			for (int f = 0; f < frames; f++) o.i(0);
		}
		save("s/" + id + ".sprite", o.bytes());
	}

	// ---------------------------------------------------------------- people on map 1

	static final int MONSTER_TYPE = 8, KEEPER_TYPE = 9, N_KEEPER = 9;
	static final int MONSTER_ROW = 22, MONSTER_COL = 16, KEEPER_ROW = 21, KEEPER_COL = 4;

	static void people() {
		Person monster = new Person(16, -1, 3);
		monster.talk = 0;
		monster.width = 8;
		monster.height = 4;
		monster.mode = 1;
		monster.params = new int[] {SLIME, BAT, SLIME};
		PEOPLE[MONSTER_TYPE] = monster;
		PEOPLE[KEEPER_TYPE] = new Person(17, DRAGON_FIGHT, 3);
		MAP1.person(MONSTER_TYPE, MONSTER_ROW, MONSTER_COL);
		MAP1.person(KEEPER_TYPE, KEEPER_ROW, KEEPER_COL);
		MAP1.wall(KEEPER_ROW + 1, 1);    // walking down the west wall stops on the keeper's row
	}

	/**
	 * The keeper's rounds, one a talk: missions 12-15 (each armed by the one before, bound to
	 * him) run the arena, the ogre, the witch and the golem; then his own scene, the
	 * dragon, is left.
	 */
	static void rounds() {
		int[] scenes = {ARENA, OGRE_FIGHT, WITCH_FIGHT, GOLEM_FIGHT};
		for (int k = 0; k < scenes.length; k++) {
			Mission m = MISSION[12 + k] = new Mission();
			m.title = "Arena round " + (k + 1);
			m.text = "Talk to the arena keeper.";
			m.active = k == 0 ? 1 : 0;
			m.npcMap = 1;
			m.npcSlot = KEEPER_TYPE;
			m.npcAnim = 1;
			m.triggers = new int[][] {{0, 1, KEEPER_TYPE, 0, 0, 0}};
			m.scene = scenes[k];
			m.file = 3;
			m.results = k + 1 < scenes.length ? new int[][] {{13 + k, -1, -1}} : new int[][] {};
		}
	}

	// ---------------------------------------------------------------- scripts (file 3)

	/** Scene ids in file 3. */
	static final int ARENA = 0, WITCH_FIGHT = 1, GOLEM_FIGHT = 2, DRAGON_FIGHT = 3, OGRE_FIGHT = 4;

	static void scenes() throws IOException {
		dialog(3, 0, page(N_KEEPER, 0, 1, KEEPER_TYPE, "Train with me! Take these", "and face my three beasts."));
		dialog(3, 1, page(N_KEEPER, 0, 1, KEEPER_TYPE, "Well fought! Here is", "your prize: 50 gold."));

		Script s = scene(3, ARENA);
		s.cmd(9, false).s(0).b(3);
		supplies(s);
		battle(s, WOLF, SLIME, WOLF);
		s.cmd(9, false).s(1).b(3);
		s.cmd(19, false).b(1).i(50);

		battle(scene(3, WITCH_FIGHT), WITCH);
		battle(scene(3, GOLEM_FIGHT), GOLEM);
		battle(scene(3, DRAGON_FIGHT), DRAGON);

		s = scene(3, OGRE_FIGHT);
		supplies(s);
		battle(s, OGRE);
	}

	/** Bag items for battle: herbs, bombs, a revive leaf, an ether. */
	static void supplies(Script s) throws IOException {
		s.cmd(18, false).b(1).s(item("Herb")).i(3);
		s.cmd(18, false).b(1).s(item("Bomb")).i(2);
		s.cmd(18, false).b(1).s(item("Revive Leaf")).i(1);
		s.cmd(18, false).b(1).s(item("Ether")).i(1);
	}

	/** Command 13: a fixed battle with up to three monsters. */
	static void battle(Script s, int... ids) throws IOException {
		Out o = s.cmd(13, false).b(ids.length);
		for (int k = 0; k < 3; k++) o.s(k < ids.length ? ids[k] : -1);
		o.s(-1, -1, -1);
	}
}
