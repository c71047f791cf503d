/*
 * Plays a freshly booted game through GameDriver key presses and frame steps, then checks state
 * numbers, cursors, hero stats, gold and bag contents read straight from static fields of Screen,
 * Camera and GameScreen. The helpers build on each other: walkTo plans a route and steps the
 * leader tile by tile, and talkBelow uses it to talk a script through with OK. gold and kit run
 * the quartermaster talks, open enters the map menu and picks an entry, and equip and pick drive
 * the equipment list. The save test compares text snapshots of party, map, events and bag taken
 * before saving and after loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (map + BACK) and the shop, played through the program. Content (tools/MenuContent):
 * the quartermaster (person 6, row 17 col 4) gives 300 gold and Lia on the first talk (mission 8),
 * the starter kit on the second (mission 10); the merchant (person 7, row 17 col 8) opens shop 0.
 */
public class MenuTest {

	static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
			OK = GameDriver.OK, BACK = GameDriver.BACK, INFO = GameDriver.INFO;
	/**
	 * Item ids as ItemTemplate.id holds them; count, pick and the equipped-piece checks compare
	 * against these.
	 */
	static final int HERB = 7, ETHER = 8, TUNIC = 2, FIRE_GEM = 13, ICE_GEM = 14, RUNE_BLADE = 15, CHAIN_MAIL = 18, IRON_HELM = 19,
			LEAD_CHARM = 21;

	GameDriver d;
	GameScreen gs;
	/**
	 * Set by gold from party places 0 and 1; they stay null in tests that never talk to the
	 * quartermaster.
	 */
	Camera aron, lia;

	@Before
	public void newGame() throws Exception {
		// Each test boots its own driver and starts a new game, so menus open from the map (state
		// 0).
		d = GameDriver.boot();
		gs = d.newGame();
	}

	// ---------------------------------------------------------------- moving about

	Camera leader() {
		return Screen.heroes[Screen.selectedHero];
	}

	/** Walks tile by tile (re-planned each step round walls, people and mission areas) to row, col. */
	void walkTo(int row, int col) {
		LevelLoader m = GameScreen.mapManager.currentLevel;
		// goal is the flat tile index row * columns + col; with 24 columns, row 16 col 4 is 388.
		int cols = m.columns, goal = row * cols + col;
		// keys and steps are parallel arrays: UP moves one row back (-cols), RIGHT +1, DOWN +cols,
		// LEFT -1.
		int[] keys = {UP, RIGHT, DOWN, LEFT}, steps = {-cols, 1, cols, -1};
		// At most 200 steps; the route is rebuilt after every step, so people who have moved are
		// avoided.
		for (int n = 0; n < 200 && leader().tileId != goal; n++) {
			// A copy, so blocking tiles for this step leaves the level's own grid untouched.
			boolean[] free = m.walkable.clone();
			for (int k = 0; k < m.actors.length; k++) free[m.actors[k].tileId] = false;
			for (int k = 0; k < gs.eventAreas.size(); k++) {
				int[] a = (int[]) gs.eventAreas.elementAt(k);
				// Event areas hold a pixel box in elements 1 to 4 (left, top, right, bottom); a
				// tile is blocked when its 16-pixel square touches the box, e.g. left 32 and right
				// 48 block columns 1 to 3.
				for (int t = 0; t < free.length; t++)
					if (t % cols * 16 >= a[1] - 16 && t % cols * 16 <= a[3] && t / cols * 16 >= a[2] - 16 && t / cols * 16 <= a[4]) free[t] = false;
			}
			// Breadth-first search runs backwards from the goal: from[t] ends as the neighbour one
			// step nearer the goal, or -1 for tiles never reached. The goal is seeded even when it
			// is blocked.
			int[] from = new int[free.length];
			Arrays.fill(from, -1);
			LinkedList<Integer> queue = new LinkedList<Integer>();
			queue.add(goal);
			from[goal] = goal;
			while (!queue.isEmpty()) {
				int t = queue.removeFirst();
				for (int s : steps) if (t + s >= 0 && t + s < free.length && free[t + s] && from[t + s] < 0) { from[t + s] = t; queue.add(t + s); }
			}
			// Picks the direction whose step lands on from[leader]; with 24 columns, from = leader
			// - 24 gives k = 0 and an UP press. The leader's tile must have been reached by the
			// search.
			int k = 0;
			while (leader().tileId + steps[k] != from[leader().tileId]) k++;
			// The key is held four frames, then two frames pass with no key before the next plan.
			d.canvas.keyPressed(keys[k]);
			d.frames(4);
			d.canvas.keyReleased(keys[k]);
			d.frames(2);
		}
		// Fails when 200 steps did not reach the goal.
		assertEquals(goal, leader().tileId);
	}

	/** Talks to the person below row, col and presses OK until the map is back. */
	void talkBelow(int row, int col) {
		// Standing on row, col, DOWN turns the leader toward the person below.
		walkTo(row, col);
		d.press(DOWN);
		d.frames(2);
		d.press(OK);
		// Up to 40 more OK presses answer the dialogue until the map state 0 returns.
		for (int k = 0; k < 40 && d.state() != 0; k++) d.press(OK);
		d.frames(2);
	}

	/** Gold and Lia from the quartermaster (mission 8). */
	void gold() {
		// One row above the quartermaster.
		talkBelow(16, 4);
		// After this talk Lia fills party place 1.
		aron = Screen.heroes[0];
		lia = Screen.heroes[1];
	}

	/** Gold, Lia and the starter kit (missions 8 and 10). */
	void kit() {
		gold();
		// Same spot again; the second talk gives the kit.
		talkBelow(16, 4);
	}

	/** Opens the menu on the map and picks an item. */
	void open(int item) {
		// Entries as these tests use them: 0 status (state 11), 1 equip, 2 items (14), 3 field
		// skills (28), 4 gem sockets (75), 5 quest log (52), 6 save (53). BACK is pressed only
		// from the map; on the menu list the cursor just moves down to the entry.
		if (d.state() == 0) d.press(BACK);
		assertEquals(4, d.state());
		while (gs.mainMenuCursor != item) d.press(DOWN);
		d.press(OK);
	}

	int count(int id) {
		// Adds quantities over every bag entry with that id, so split stacks add up; 0 when none
		// is held.
		int n = 0;
		for (int k = 0; k < Screen.inventory.size(); k++) {
			ItemTemplate it = (ItemTemplate) Screen.inventory.elementAt(k);
			if (it.id == id) n += it.quantity;
		}
		return n;
	}

	/** Moves the list cursor down until the item with the given id is selected. */
	void pick(int id) {
		// The detail item may be null before the first press. After each DOWN it waits up to 40
		// frames for the list screen, or for savedScreenId while screenId is 77; at most 12
		// presses.
		for (int k = 0; k < 12 && (Screen.detailItem == null || Screen.detailItem.id != id); k++) {
			d.press(DOWN);
			d.until(gs, gs.screenId == 77 ? gs.savedScreenId : gs.screenId, 40);
		}
		assertEquals(id, Screen.detailItem.id);
	}

	/** Equips the bag item id in slot 0-3 of the hero at party place h, back on the menu list. */
	void equip(int h, int slot, int id) {
		// RIGHT h times picks the hero and DOWN slot times the slot (1 armour, 2 helmet, 3 charm
		// in these tests); OK opens that slot's list (13), OK on the pick returns to the slot page
		// (12), and BACK leaves it.
		open(1);
		for (int k = 0; k < h; k++) d.press(RIGHT);
		for (int k = 0; k < slot; k++) d.press(DOWN);
		d.press(OK);
		assertEquals(13, d.state());
		pick(id);
		d.press(OK);
		assertEquals(12, d.state());
		d.press(BACK);
	}

	/** The text the screen wrapped into text slot 0, without spaces. */
	String shownText() {
		StringBuffer b = new StringBuffer();
		// Glyph codes are characters less 32, and 0 is skipped; a space (32) becomes 0, so spaces
		// drop out, and glyph 52 gives 'T'.
		for (short[] line : Screen.wrappedLines[0]) for (short g : line) if (g != 0) b.append((char) (g + 32));
		return b.toString();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void statusPageTurnsOverThePartyAndReturns() {
		// heroIndex wraps over the two heroes both ways, and BACK returns to the menu with it
		// reset to 0.
		gold();
		open(0);
		assertEquals(11, d.state());
		assertEquals(0, GameScreen.heroIndex);
		d.press(RIGHT);
		assertEquals(1, GameScreen.heroIndex);
		d.press(RIGHT);
		assertEquals(0, GameScreen.heroIndex);
		d.press(LEFT);
		assertEquals(1, GameScreen.heroIndex);
		d.press(BACK);
		assertEquals(4, d.state());
		assertEquals(0, GameScreen.heroIndex);
	}

	@Test
	public void equippingSwapsThePieceWithTheBagAndStatsByTheDifference() {
		kit();
		// Read with the tunic worn in the armour slot.
		int maxHp = aron.maxHp, defense = aron.defense, hp = aron.curHp;
		open(1);
		d.press(DOWN);
		d.press(OK);
		assertEquals(13, d.state());
		// The armour list holds the worn piece first and one more entry.
		assertEquals(2, Screen.visibleList.size());
		assertSame(aron.armor, Screen.visibleList.elementAt(0));
		pick(CHAIN_MAIL);
		d.press(OK);
		assertEquals(12, d.state());
		assertEquals(CHAIN_MAIL, aron.armor.id);
		// Stats move by the difference of the pieces: the tunic's 5 HP and 2 defense out, the
		// chain mail's 40 and 4 in, so 100 max HP would become 135 while current HP stays.
		assertEquals(maxHp - 5 + 40, aron.maxHp);
		assertEquals(defense - 2 + 4, aron.defense);
		assertEquals(hp, aron.curHp);
		// The tunic goes back to the bag and the chain mail leaves it.
		assertEquals(1, count(TUNIC));
		assertEquals(0, count(CHAIN_MAIL));
	}

	@Test
	public void healItemRestoresAndIsUsedUpWithFullAndNoItemNotices() {
		// Wearing the chain mail raises Aron's max HP by 35 while current HP stays, which leaves
		// room to heal.
		kit();
		equip(0, 1, CHAIN_MAIL);
		d.press(BACK);
		open(2);
		// Four RIGHT presses reach the herb in the item list.
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		assertEquals(HERB, Screen.detailItem.id);
		d.press(OK);
		// OK leads through state 17 to the target choice, 18, starting on Aron.
		assertEquals(17, d.state());
		d.press(OK);
		assertEquals(18, d.state());
		int hp = aron.curHp;
		d.press(OK);
		// One herb restores 30 and the kit's two herbs drop to one.
		assertEquals(hp + 30, aron.curHp);
		assertEquals(1, count(HERB));
		// Lia is full, so state 19 shows notice 2, spends nothing and returns to 18.
		d.press(RIGHT);
		d.press(OK);
		assertEquals(19, d.state());
		assertEquals(2, gs.tipIndex);
		assertTrue(d.until(gs, 18, 50));
		assertEquals(1, count(HERB));
		// Back on Aron, 5 HP short after the first herb: the second herb stops at max and is used
		// up.
		d.press(LEFT);
		d.press(OK);
		assertEquals(aron.maxHp, aron.curHp);
		assertEquals(0, count(HERB));
		// With no herbs left, OK gives state 21 and notice 9.
		d.press(OK);
		assertEquals(21, d.state());
		assertEquals(9, gs.tipIndex);
		d.press(OK);
		d.press(BACK);
		assertEquals(14, d.state());
	}

	@Test
	public void restoreItemIsRefusedWhenWhatItRestoresIsFull() {
		kit();
		equip(0, 1, CHAIN_MAIL);
		d.press(BACK);
		// Lia's field heal on Aron spends her MP; once the helmet is on, the asserts pin the
		// setup: Lia short of MP with full HP, Aron short of HP with full MP.
		open(3);
		d.press(RIGHT);
		d.press(OK);
		d.press(OK);
		d.press(OK);
		for (int k = 0; k < 3; k++) d.press(BACK);
		equip(0, 2, IRON_HELM);
		assertTrue(lia.curMp < lia.maxMp && lia.curHp == lia.maxHp);
		assertTrue(aron.curHp < aron.maxHp && aron.curMp == aron.maxMp);
		open(2);
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		d.press(OK);
		d.press(OK);
		d.press(RIGHT);
		d.press(OK);
		// A herb on Lia, whose HP is full, is refused with state 19.
		assertEquals(19, d.state());
		d.press(OK);
		d.press(BACK);
		pick(ETHER);
		d.press(OK);
		d.press(OK);
		d.press(OK);
		// The ether on Aron, whose MP is full, is refused with state 20; nothing is spent, so the
		// bag still holds two herbs and one ether.
		assertEquals(20, d.state());
		assertEquals(2, count(HERB));
		assertEquals(1, count(ETHER));
	}

	@Test
	public void equipListOffersTheDefaultPieceAndTheWornPieceChangesNothing() {
		kit();
		// Read with the tunic worn.
		int maxHp = aron.maxHp, defense = aron.defense;
		equip(0, 1, CHAIN_MAIL);
		open(1);
		d.press(DOWN);
		d.press(OK);
		// The armour list opens on the tunic, the default piece, with the worn chain mail below
		// it.
		assertEquals(TUNIC, Screen.detailItem.id);
		d.press(DOWN);
		d.press(OK);
		// Choosing the worn chain mail keeps it and the stats, 40 - 5 = 35 max HP above the
		// tunic's, and puts no copy in the bag.
		assertEquals(CHAIN_MAIL, aron.armor.id);
		assertEquals(maxHp + 35, aron.maxHp);
		assertEquals(0, count(CHAIN_MAIL));
		d.press(OK);
		d.press(OK);
		// Choosing the tunic undoes the swap exactly.
		assertEquals(TUNIC, aron.armor.id);
		assertEquals(maxHp, aron.maxHp);
		assertEquals(defense, aron.defense);
		assertEquals(1, count(CHAIN_MAIL));
	}

	@Test
	public void fieldHealCostsMpWithTargetFullAndNotEnoughMpNotices() {
		kit();
		equip(0, 1, CHAIN_MAIL);
		d.press(BACK);
		open(3);
		// RIGHT moves the skill list to Lia, whose heal costs 5 MP.
		assertEquals(28, d.state());
		d.press(RIGHT);
		d.press(OK);
		assertEquals(29, d.state());
		d.press(OK);
		assertEquals(30, d.state());
		int hp = aron.curHp, mp = lia.curMp;
		d.press(OK);
		assertTrue(aron.curHp > hp);
		assertEquals(mp - 5, lia.curMp);
		// A second cast on Aron, now full, shows state 31 and keeps her MP.
		d.press(OK);
		assertEquals(31, d.state());
		assertEquals(mp - 5, lia.curMp);
		for (int k = 0; k < 4; k++) d.press(BACK);
		assertEquals(0, d.state());
		// The lead charm cuts Lia's max MP to 3, below the cost of 5, so the cast gives state 32
		// and notice 1, then returns to the skill list.
		equip(1, 3, LEAD_CHARM);
		assertEquals(3, lia.maxMp);
		d.press(BACK);
		open(3);
		d.press(RIGHT);
		d.press(OK);
		assertEquals(32, d.state());
		assertEquals(1, gs.tipIndex);
		assertTrue(d.until(gs, 28, 50));
	}

	@Test
	public void gemGoesIntoASocketComesOutAndAnotherElementIsRefused() {
		kit();
		open(4);
		assertTrue(d.until(gs, 75, 40));
		// The socket screen opens on the rune blade.
		assertEquals(RUNE_BLADE, Screen.detailItem.id);
		ItemTemplate blade = Screen.detailItem;
		d.press(OK);
		assertTrue(d.until(gs, 76, 40));
		pick(FIRE_GEM);
		d.press(OK);
		assertTrue(d.until(gs, 76, 40));
		// The fire gem adds 4 to the blade's 9 attack and sets element 1; the gem leaves the bag.
		assertEquals(9 + 4, blade.attackBonus);
		assertEquals(1, blade.element);
		assertEquals(0, count(FIRE_GEM));
		// Two RIGHT presses move the socket cursor to socket 1.
		d.press(RIGHT);
		d.until(gs, 76, 40);
		d.press(RIGHT);
		assertEquals(1, GameScreen.socketIndex);
		d.press(UP);
		d.until(gs, 76, 40);
		pick(ICE_GEM);
		d.press(OK);
		// An ice gem in the second socket is refused with state 41 and notice 24 because the blade
		// already holds fire; it passes through 77 back to 76, and the gem stays in the bag.
		assertEquals(41, d.state());
		assertEquals(24, gs.tipIndex);
		assertTrue(d.until(gs, 77, 50));
		assertTrue(d.until(gs, 76, 40));
		assertEquals(1, count(ICE_GEM));
		assertEquals(1, blade.gemCount);
		d.press(LEFT);
		d.until(gs, 76, 40);
		d.press(LEFT);
		assertEquals(0, GameScreen.socketIndex);
		// The list's first row takes the gem out of socket 0.
		while (gs.listCursor != 0) {
			d.press(UP);
			d.until(gs, 76, 40);
		}
		d.press(OK);
		// Removal undoes the gem exactly and returns it to the bag.
		assertEquals(9, blade.attackBonus);
		assertEquals(0, blade.element);
		assertNull(blade.gems[0]);
		assertEquals(1, count(FIRE_GEM));
	}

	@Test
	public void questLogListsMainAndSideMissionsWithTheirText() {
		open(5);
		assertEquals(52, d.state());
		// binarySearch needs sorted input, so it runs on sorted copies; mission 8 must be a main
		// mission and 9 a side one.
		int main = Arrays.binarySearch(sorted(gs.mainQuests), (short) 8), side = Arrays.binarySearch(sorted(gs.sideQuests), (short) 9);
		assertTrue(main >= 0 && side >= 0);
		// Rows run over main missions first, then side ones, and DOWN moves one row each time.
		for (int k = 0; k < gs.mainQuests.length + gs.sideQuests.length; k++) {
			int id = k < gs.mainQuests.length ? gs.mainQuests[k] : gs.sideQuests[k - gs.mainQuests.length];
			// Text slot 0 holds the selected mission's text, without spaces.
			if (id == 8) assertTrue(shownText(), shownText().startsWith("Thequartermaster"));
			if (id == 9) assertTrue(shownText(), shownText().startsWith("Putby30000"));
			d.press(DOWN);
		}
		d.press(BACK);
		assertEquals(4, d.state());
		// The menu keeps its cursor on the quest log.
		assertEquals(5, gs.mainMenuCursor);
	}

	short[] sorted(short[] a) {
		short[] c = a.clone();
		Arrays.sort(c);
		return c;
	}

	@Test
	public void questLogWithNoMissionsListedStillMoves() {
		// With no missions active both lists are empty; moving and drawing must still work, and
		// BACK returns to the menu.
		gs.activeEvents.removeAllElements();
		open(5);
		assertEquals(0, gs.mainQuests.length + gs.sideQuests.length);
		d.press(DOWN);
		d.press(UP);
		d.frame();
		d.press(BACK);
		assertEquals(4, d.state());
	}

	@Test
	public void shopBuysAndSellsByQuantityThenTheScriptGoesOn() {
		// Gives the 300 gold spent below.
		gold();
		// One row above the merchant.
		walkTo(16, 8);
		d.press(DOWN);
		d.frames(2);
		d.press(OK);
		// OK answers the dialogue until the buy/sell choice (22); OK then picks buy (23).
		for (int k = 0; k < 10 && d.state() != 22; k++) d.press(OK);
		assertEquals(22, d.state());
		d.press(OK);
		assertEquals(23, d.state());
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		assertEquals(HERB, Screen.detailItem.id);
		d.press(OK);
		// State 78 is the quantity choice; four RIGHT presses and one LEFT settle on 3 herbs at 10
		// each, so 300 - 30 = 270.
		assertEquals(78, d.state());
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		d.press(LEFT);
		d.press(OK);
		assertEquals(300 - 3 * 10, Camera.partyGold);
		assertEquals(3, count(HERB));
		assertTrue(d.until(gs, 23, 40));
		d.press(LEFT);
		d.press(LEFT);
		d.press(LEFT);
		d.press(LEFT);
		// Four LEFT presses reach the blade at 150; three RIGHT presses still buy one, leaving
		// 120.
		assertEquals(RUNE_BLADE, Screen.detailItem.id);
		d.press(OK);
		for (int k = 0; k < 3; k++) d.press(RIGHT);
		d.press(OK);
		assertEquals(270 - 150, Camera.partyGold);
		assertEquals(1, count(RUNE_BLADE));
		assertTrue(d.until(gs, 23, 40));
		d.press(BACK);
		d.press(DOWN);
		d.press(OK);
		// DOWN and OK pick sell (24).
		assertEquals(24, d.state());
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		assertEquals(HERB, Screen.detailItem.id);
		d.press(OK);
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		d.press(OK);
		// Selling all three herbs pays a quarter of the price each, 10 / 4 = 2 in integer
		// division, so 120 + 6 = 126.
		assertEquals(120 + 3 * (10 / 4), Camera.partyGold);
		assertEquals(0, count(HERB));
		assertTrue(d.until(gs, 24, 40));
		d.press(BACK);
		d.press(BACK);
		// Leaving the shop resumes the merchant's script at dialogue state 5, and its last OK
		// returns to the map.
		assertTrue(d.until(gs, 5, 20));
		d.press(OK);
		assertTrue(d.until(gs, 0, 20));
	}

	@Test
	public void aShopListScrollsWithinTheRowsItDrawsBeforeTheMenuIsEverOpened() {
		// No quartermaster talk comes first, so this shop is the first list drawn. Its three
		// entries must keep the cursor within the five rows from listWindow without scrolling.
		walkTo(16, 8);
		d.press(DOWN);
		d.frames(2);
		d.press(OK);
		for (int k = 0; k < 10 && d.state() != 22; k++) d.press(OK);
		d.press(OK);
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		assertEquals(23, d.state());
		assertEquals(3, Screen.visibleList.size());
		int[] keys = {DOWN, DOWN, UP, UP};
		for (int k = 0; k < keys.length; k++) {
			d.press(keys[k]);
			assertTrue(gs.listCursor >= gs.listWindow && gs.listCursor <= gs.listWindow + 4);
			assertEquals(0, gs.listWindow);
		}
		assertEquals(HERB, Screen.detailItem.id);
	}

	@Test
	public void questLogScrolledPastTheMainMissionsShowsTheSideMissionsInTheirRows() {
		open(5);
		// One main and six side missions make seven rows: 8, then 9, 17, 0, 1, 10, 16.
		gs.mainQuests = new short[] {8};
		gs.sideQuests = new short[] {9, 17, 0, 1, 10, 16};
		final Vector drawn = new Vector();
		// The replacement font records, by array identity, which entries of text table 11 get
		// drawn, then draws as usual.
		Screen.font = new GlyphFont() {
			public void drawRun(short[] chars, int x, int y, int align, int style, int shadowColor, int color) {
				for (int id = 0; id < Screen.textTables[11].length; id++) if (chars == Screen.textTables[11][id]) drawn.addElement(new Integer(id));
				super.drawRun(chars, x, y, align, style, shadowColor, color);
			}
		};
		for (int k = 0; k < 6; k++) d.press(DOWN);
		// Six DOWN presses put the cursor on the last row, so the window starts at row 2.
		assertEquals(2, gs.listWindow);
		drawn.removeAllElements();
		d.frame();
		// Rows 2 to 6 are side missions 17, 0, 1, 10 and 16, and exactly those titles are drawn.
		assertEquals("[17, 0, 1, 10, 16]", drawn.toString());
	}

	@Test
	public void buyingOntoAStackHeldInBulkStopsAt99() {
		walkTo(16, 8);
		d.press(DOWN);
		d.frames(2);
		d.press(OK);
		for (int k = 0; k < 10 && d.state() != 22; k++) d.press(OK);
		d.press(OK);
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		assertEquals(HERB, Screen.detailItem.id);
		// Enough gold that price never limits either buy.
		Camera.partyGold = 2000;
		// 50 herbs, then 99 more; the bag ends holding 99.
		int[] buys = {50, 99};
		for (int b = 0; b < buys.length; b++) {
			d.press(OK);
			assertEquals(78, d.state());
			for (int k = 0; k < buys[b]; k++) d.press(RIGHT);
			d.press(OK);
			assertTrue(d.until(gs, 23, 40));
		}
		assertEquals(99, count(HERB));
	}

	@Test
	public void infoShowsTheItemCardAndAnyKeyCloses() {
		kit();
		open(2);
		d.press(RIGHT);
		// RIGHT selects the second bag entry.
		ItemTemplate armour = Screen.detailItem;
		d.press(INFO);
		// INFO shows the card (state 74) for the selected item; LEFT, like any key, closes it,
		// clears hoverItem and leaves the cursor on row 1.
		assertEquals(74, d.state());
		assertSame(armour, Screen.hoverItem);
		d.press(LEFT);
		assertEquals(14, d.state());
		assertNull(Screen.hoverItem);
		assertEquals(1, gs.menuCursor);
	}

	// ---------------------------------------------------------------- saving

	String snapshot() {
		// Joins party size and order, gold, map, leader position, active events, each hero's
		// stats, level and equipped ids, and each bag entry's id, quantity, attack bonus, element
		// and sockets ("-" empty, "g" and id filled); equal snapshots mean all of these match.
		StringBuffer b = new StringBuffer();
		b.append(Screen.partySize).append(Screen.partyOrder[0]).append(Screen.partyOrder[1]).append(" gold ").append(Camera.partyGold)
				.append(" map ").append(GameScreen.mapManager.mapId).append(' ').append(leader().posX).append(',').append(leader().posY)
				.append(" events ").append(gs.activeEvents);
		for (int k = 0; k < Screen.heroes.length; k++) {
			Camera h = Screen.heroes[k];
			b.append(" | ").append(h.curHp).append('/').append(h.maxHp).append(' ').append(h.curMp).append('/').append(h.maxMp)
					.append(' ').append(h.attack).append(' ').append(h.defense).append(' ').append(h.magicPower).append(' ').append(h.spirit)
					.append(' ').append(h.speed).append(' ').append(h.criticalRate).append(" lv").append(h.level)
					.append(" eq ").append(h.weapon.id).append(h.armor.id).append(h.helmet.id).append(h.charm.id);
		}
		for (int k = 0; k < Screen.inventory.size(); k++) {
			ItemTemplate it = (ItemTemplate) Screen.inventory.elementAt(k);
			b.append(" ").append(it.id).append('x').append(it.quantity).append(' ').append(it.attackBonus).append(' ').append(it.element);
			for (int c = 0; it.gems != null && c < it.gems.length; c++) b.append(it.gems[c] == null ? "-" : "g" + it.gems[c].id);
		}
		return b.toString();
	}

	/** In the save menu (53): option 0 save, 1 load; then the slot. */
	void slotMenu(int option, int slot) {
		// Option 0 leads to the save slot list (7), option 1 to the load list (8); the loop stops
		// with the cursor on the slot.
		open(6);
		assertEquals(53, d.state());
		if (option == 1) d.press(DOWN);
		d.press(OK);
		assertEquals(7 + option, d.state());
		while (Screen.selectedSlot != slot) d.press(DOWN);
	}

	@Test
	public void saveRestoresEverythingInGameAndThroughContinue() {
		kit();
		// The saved state has the chain mail worn, a fire gem in the blade, and the leader on row
		// 18 col 2.
		equip(0, 1, CHAIN_MAIL);
		d.press(BACK);
		open(4);
		d.until(gs, 75, 40);
		d.press(OK);
		d.until(gs, 76, 40);
		pick(FIRE_GEM);
		d.press(OK);
		d.until(gs, 76, 40);
		d.press(BACK);
		d.press(BACK);
		walkTo(18, 2);
		String saved = snapshot();
		slotMenu(0, 1);
		// Saving to slot 1 passes states 9 and 10 back to the slot list, which then shows level 1
		// for that slot.
		d.press(OK);
		assertEquals(9, d.state());
		assertTrue(d.until(gs, 10, 40));
		assertTrue(d.until(gs, 7, 40));
		assertEquals(1, Screen.slotHeroLevels[1]);
		d.press(BACK);
		d.press(BACK);
		d.press(BACK);
		assertEquals(0, d.state());

		// Moving and using a herb change the snapshot before loading.
		walkTo(18, 12);
		open(2);
		for (int k = 0; k < 4; k++) d.press(RIGHT);
		d.press(OK);
		d.press(OK);
		d.press(OK);
		d.press(BACK);
		d.press(BACK);
		d.press(BACK);
		assertFalse(saved.equals(snapshot()));
		slotMenu(1, 0);
		// OK on slot 0 leaves the load list open; DOWN to slot 1 and OK load the save.
		d.press(OK);
		assertEquals(8, d.state());
		d.press(DOWN);
		d.press(OK);
		assertTrue(d.until(gs, 0, 200));
		assertEquals(saved, snapshot());

		// From the map OK opens the pause list (-20); the title entry and its confirmation hand
		// over to the title engine, where gold reads 0.
		d.press(OK);
		assertEquals(-20, d.state());
		d.press(DOWN);
		d.press(OK);
		d.press(OK);
		GameEngine title = d.canvas.gameEngine;
		assertTrue(d.until(title, 1, 300));
		assertEquals(0, Camera.partyGold);
		// DOWN and OK on the title open the load list (3); slot 0 again does nothing, and slot 1
		// restores the same snapshot.
		d.press(DOWN);
		d.press(OK);
		assertEquals(3, d.state());
		d.press(OK);
		assertEquals(3, d.state());
		d.press(DOWN);
		d.press(OK);
		assertTrue(d.until(gs, 0, 300));
		assertEquals(saved, snapshot());
	}
}
