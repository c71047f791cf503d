/**
 * Sample content for new game and the map: the heroes (g.bin), the two maps and their tile set,
 * people, missions, scene scripts and dialogs (file 1), portraits and story pictures.
 */
import java.io.IOException;

public class MapContent extends Resources {

	static void write() throws IOException {
		heroes();
		art();
		village();
	}

	/**
	 * g.bin: per hero: image and sprite slot, basic attack skill, two unused shorts, level,
	 * max HP, max MP, attack, defense, magic, spirit, speed, critical %, the item types of the
	 * four equipment slots, four default and four worn equipment ids (-1 = the default),
	 * skill count and HERO_SKILL_ROWS x (skill id, level learnt).
	 */
	/** Skill ids (BattleContent.SKILLS) of the statuses attack up, guard up and slow. */
	static final int RALLY = 8, SHIELD = 9, SLOW = 10;

	static void heroes() throws IOException {
		Out o = new Out().s(HEROES, 52 + 4 * HERO_SKILL_ROWS);
		o.s(0, 1, 1, 0, 0, 0).b(1).i(120).s(20, 12, 8, 5, 4, 6, 9).b(0, 3, 5, 7)
				.s(0, 2, 4, 6).s(-1, -1, -1, -1).b(3).s(0, 1, RALLY, 1, SLOW, 1, 2, 3, -1, -1);
		o.s(0, 2, 2, 0, 0, 0).b(1).i(90).s(40, 8, 6, 7, 12, 8, 7).b(1, 4, 6, 7)
				.s(1, 3, 5, 6).s(-1, -1, -1, -1).b(4).s(1, 1, 2, 1, 7, 1, SHIELD, 1, 3, 3);
		save("bin/g.bin", o.bytes());
	}

	static void art() throws IOException {
		png("mg/1.png", 32, 16);
		sprite(1, 16, 24, 12);
		sprite(2, 16, 24, 12);
		for (int id = 10; id <= 19; id++) sprite(id, 16, 24, 12);
		sprite(398, 8, 8, 1);
		sprite(399, 12, 12, 8);
		pngs("wm", 24, 11, 1, 3, 4);
		for (int id = 0; id < 10; id++) png("h/" + id + ".png", 86, 130);
	}

	// ---------------------------------------------------------------- the village (map 1, rows 1-14, cols 1-11)

	/** Person types: the Elder, the Guard, the Monk and the Child. */
	static final int ELDER = 0, GUARD = 1, MONK = 2, CHILD = 3;
	/** Item ids (MenuContent.ITEMS) and dialogName indices used here. */
	static final int HERB = 7, N_ELDER = 2, N_GUARD = 3, N_MONK = 6, N_CHILD = 7, N_VOICE = 5;
	/** Script command types. */
	static final int LEAVE = 7, DIALOG = 9, ITEM = 18, GOLD = 19, INN = 20, STAT = 23;

	/**
	 * The hero starts at row 7, col 10 facing down. The Elder stands 3 rows up, the Child 3
	 * cols left, a fence closes row 13 under the start; the herb patch (area trigger) covers
	 * rows 4-6, cols 0-2 of the west side.
	 */
	static void village() throws IOException {
		MAP1.person(ELDER, 4, 10).person(CHILD, 7, 7).person(GUARD, 2, 8).person(MONK, 9, 3);
		for (int c = 8; c <= 11; c++) MAP1.wall(13, c);

		PEOPLE[ELDER] = new Person(10, 1, 1);
		PEOPLE[GUARD] = new Person(11, 6, 1);
		PEOPLE[MONK] = new Person(10, 9, 1);
		PEOPLE[CHILD] = new Person(11, 0, 1);

		// default scenes
		say(0, 0, page(N_CHILD, 0, 1, CHILD, "Hi! I am the Child.", "The Elder lives up north."),
				page(N_CHILD, 1, 1, CHILD, "Bye!"));
		say(1, 1, page(N_ELDER, 0, 1, ELDER, "Good day, traveller."));
		say(5, 5, page(N_ELDER, 0, 1, ELDER, "Herbs grow in the west."));
		say(6, 6, page(N_GUARD, 1, 1, GUARD, "Bring me 3 herbs."));
		say(9, 9, page(N_MONK, 0, 1, MONK, "Come back at level 5."));
		say(11, 11, page(N_GUARD, 1, 1, GUARD, "Thanks again."));
		say(12, 12, page(N_MONK, 0, 1, MONK, "Rest well."));

		// M0: talk to the Elder; a choice: take the herb errand (arms M1) or refuse
		Mission m = MISSION[0] = new Mission();
		m.title = "The Elder";
		m.text = "Talk to the Elder.";
		m.listed = 1;
		m.active = 1;
		m.npcMap = 1;
		m.npcSlot = ELDER;
		m.npcAnim = 1;
		m.triggers = new int[][] {{0, 1, ELDER, 0, 0, 0}};
		m.scene = 2;
		m.resultMode = 1;
		m.results = new int[][] {{1, 3, 1}, {-2, 4, 1}};
		m.changes = new int[][] {{1, ELDER, 5, 1}};
		say(2, 2, page(N_ELDER, 0, 1, ELDER, "Will you help the Guard?"));
		Script s = say(3, 3, page(N_ELDER, 0, 1, ELDER, "Take 2 herbs and 100 gold."));
		s.cmd(ITEM, false).b(1).s(HERB).i(2);
		s.cmd(GOLD, false).b(1).i(100);
		say(4, 4, page(N_ELDER, 0, 1, ELDER, "A pity."));

		// M1: talk to the Guard holding 3 herbs: the herbs go, gold and 4 levels
		m = MISSION[1] = new Mission();
		m.title = "Fetch herbs";
		m.text = "Bring 3 herbs to the Guard.";
		m.listed = 1;
		m.npcMap = 1;
		m.npcSlot = GUARD;
		m.npcAnim = 1;
		m.threshold = 1;
		m.triggers = new int[][] {{0, 1, GUARD, 0, 0, 0}, {3, HERB, 3, 0, 0, 0}};
		m.scene = 7;
		m.changes = new int[][] {{1, GUARD, 11, 1}};
		s = say(7, 7, page(N_GUARD, 1, 1, GUARD, "3 herbs! Take 50 gold,", "and my training."));
		s.cmd(ITEM, false).b(0).s(HERB).i(3);
		s.cmd(GOLD, false).b(1).i(50);
		s.cmd(STAT, false).b(1).s(0, 1).i(4);

		// M2: walking into the herb patch: a herb, and the thorns cost 30 HP
		m = MISSION[2] = new Mission();
		m.title = "Herb patch";
		m.text = "Herbs grow in the west.";
		m.type = 1;
		m.active = 1;
		m.triggers = new int[][] {{1, 1, 1, 5, 1, 1}};
		m.scene = 8;
		s = say(8, 8, page(N_VOICE, 0, 0, -1, "A herb! The thorns hurt."));
		s.cmd(ITEM, false).b(1).s(HERB).i(1);
		s.cmd(STAT, false).b(0).s(0, 2).i(30);

		// M3 (armed when Lia joins, MenuContent's mission 8): talk to the Monk at level 5: a rest (a
		// tenth of HP and MP back) for all the gold; Lia stays behind
		m = MISSION[3] = new Mission();
		m.title = "The Monk";
		m.text = "The Monk waits for the strong.";
		m.type = 1;
		m.npcMap = 1;
		m.npcSlot = MONK;
		m.triggers = new int[][] {{0, 1, MONK, 0, 0, 0}, {2, 0, 1, 5, 0, 0}};
		m.scene = 10;
		m.changes = new int[][] {{1, MONK, 12, 1}};
		s = say(10, 10, page(N_MONK, 0, 1, MONK, "Rest here. It costs all you have."), page(1, 1, 0, 1, "I will stay with the Monk."));
		s.cmd(GOLD, false).b(0).i(1000);
		s.cmd(INN, false);
		s.cmd(LEAVE, false).s(1);
	}

	/** Scene sceneId of file 1 that opens with dialog dialogId of file 1; returns it for more commands. */
	static Script say(int sceneId, int dialogId, Object[]... pages) throws IOException {
		dialog(1, dialogId, pages);
		Script s = scene(1, sceneId);
		s.cmd(DIALOG, false).s(dialogId).b(1);
		return s;
	}
}
