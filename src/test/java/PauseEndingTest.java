/*
 * Checks the pause list and the ending by sending raw key codes through a new game per test,
 * reading state numbers from the map screen and the title engine. pause opens the list with the
 * left soft key, moves down and confirms with that same key. The ending test plays the king's
 * audience to state 55 and reads the credits from screen pixels. It then starts another game and
 * compares it with the start of the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The pause list (left soft key on the map) and the ending (script command 21). */
public class PauseEndingTest {

	/** Raw key codes as MicroEmulator sends them: left soft key, fire, the '5' key. */
	static final int LEFT_SOFT = -6, FIRE = -5, FIVE = 53;

	GameDriver d;
	GameScreen map;
	/**
	 * The engine the canvas holds right after newGame; tests compare d.engine() with it and with
	 * map by identity.
	 */
	GameEngine menu;

	@Before
	public void newGame() throws Exception {
		d = GameDriver.boot();
		map = d.newGame();
		menu = d.canvas.gameEngine;
	}

	/** Opens the pause list and picks an item (0 resume, 1 title, 2 sound, 3 help, 4 exit). */
	void pause(int item) {
		d.press(LEFT_SOFT);
		assertEquals(-20, d.state());
		for (int k = 0; k < item; k++) d.press(GameDriver.DOWN);
		d.press(LEFT_SOFT);
	}

	/** Walks from the start down the west wall, right to the keeper, then down to face the old king. */
	void walkToTheKing() {
		// Counts are frames the key is held.
		d.hold(GameDriver.DOWN, 40);
		d.hold(GameDriver.LEFT, 60);
		d.hold(GameDriver.DOWN, 60);
		d.hold(GameDriver.RIGHT, 20);
		d.hold(GameDriver.DOWN, 40);
	}

	/** Non-black pixels in the 12-pixel band of credits line j. */
	int lit(int j) {
		int lines = Screen.textTables[17].length;
		int[] rgb = new int[240 * 12];
		d.screen.getRGB(rgb, 0, 240, 0, (320 - lines * 16) / 2 + 2 + j * 16, 240, 12);
		int n = 0;
		// The alpha byte is masked off, so only colour counts.
		for (int p : rgb) if ((p & 0xFFFFFF) != 0) n++;
		return n;
	}

	@Test
	public void pauseListItemsReturnWhereTheySay() {
		pause(0);
		assertEquals(0, d.state());
		assertFalse(Screen.paused);

		// The sound entry opens -23; the left soft key there leaves sound on and returns to the
		// list.
		pause(2);
		assertEquals(-23, d.state());
		d.press(LEFT_SOFT);
		assertTrue(Screen.soundEnabled);
		assertEquals(-20, d.state());
		d.press(GameDriver.BACK);
		assertEquals(0, d.state());

		// Help (-24) turns pages with RIGHT; BACK leaves each level in turn.
		pause(3);
		assertEquals(-24, d.state());
		d.press(GameDriver.RIGHT);
		assertEquals(1, menu.cursor);
		d.press(GameDriver.BACK);
		assertEquals(-20, d.state());
		d.press(GameDriver.BACK);

		pause(1);
		assertEquals(-22, d.state());
		d.press(GameDriver.BACK);
		assertEquals(-20, d.state());
		d.press(GameDriver.BACK);

		// Exit shows the title engine's state 14, and OK goes back to the map's pause list;
		// picking again and BACK reach -8, where BACK sets exitRequested and clears the thread.
		pause(4);
		assertTrue(d.engine() == menu);
		assertEquals(14, d.state());
		d.press(GameDriver.OK);
		assertTrue(d.engine() == map);
		assertEquals(-20, d.state());
		d.press(LEFT_SOFT);
		d.press(GameDriver.BACK);
		assertEquals(-8, d.state());
		d.press(GameDriver.BACK);
		assertTrue(d.canvas.exitRequested);
		assertTrue(d.canvas.thread == null);
	}

	@Test
	public void onlyTheRawLeftSoftKeyPausesAndFacingAPersonItTalks() {
		// Fire and '5' do nothing on the open map; facing the king, the left soft key talks
		// instead of pausing.
		d.press(FIRE);
		d.press(FIVE);
		assertEquals(0, d.state());
		assertFalse(Screen.paused);
		walkToTheKing();
		d.press(LEFT_SOFT);
		assertFalse(Screen.paused);
		assertEquals(5, d.state());
	}

	@Test
	public void returnToTitleLeavesThePauseSoTheNextGamePlays() {
		pause(1);
		d.press(LEFT_SOFT);
		// Confirming the title entry ends on the title engine's state 1 with the pause flag
		// cleared, and the next game moves off the start tile.
		assertTrue(d.until(menu, 1, 200));
		assertFalse(Screen.paused);
		d.press(GameDriver.OK);
		assertTrue(d.until(map, 0, 200));
		d.hold(GameDriver.DOWN, 8);
		assertTrue(Screen.heroes[Screen.selectedHero].tileId != GameConstants.settings[2]);
		pause(0);
		assertEquals(0, d.state());
	}

	@Test
	public void theKingsAudienceEndsTheGameAndTheNextGameStartsClean() {
		Vector armedAtStart = (Vector) map.activeEvents.clone();
		walkToTheKing();
		d.press(FIRE);
		// FIRE answers each dialogue while other states just run frames, for at most 20 steps.
		for (int k = 0; k < 20 && d.state() != 55; k++) {
			if (d.state() == 5) d.press(FIRE); else d.frame();
		}
		assertEquals(55, d.state());
		// The ending leaves one hero, 500 gold, one bag entry and mission 17 armed.
		assertEquals(1, Screen.partySize);
		assertEquals(500, Camera.partyGold);
		assertEquals(1, Screen.inventory.size());
		assertTrue(map.activeEvents.contains(new Integer(17)));

		int lines = Screen.textTables[17].length;
		// Lines appear one by one about 12 frames apart, and after lines * 12 frames every line is
		// lit. FIRE during the credits and DOWN after they fade keep state 55; the next FIRE goes
		// to the title.
		d.frames(2);
		assertEquals(0, lit(1));
		d.frames(12);
		assertTrue(lit(0) > 0);
		assertEquals(0, lit(lines - 1));
		d.frames(lines * 12);
		for (int j = 0; j < lines; j++) assertTrue(lit(j) > 0);
		d.press(FIRE);
		assertEquals(55, d.state());
		d.frames(100);
		assertEquals(0, lit(0));
		d.press(GameDriver.DOWN);
		assertEquals(55, d.state());
		d.press(FIRE);
		assertTrue(d.until(menu, 1, 200));

		// The next game must match a fresh one: one hero, empty bag, no gold, the start's armed
		// missions, map 1 and the start tile, and the king talks again.
		d.press(GameDriver.OK);
		assertTrue(d.until(map, 0, 200));
		assertEquals(1, Screen.partySize);
		assertEquals(1, Screen.battlePartySize);
		assertEquals(0, Screen.inventory.size());
		assertEquals(0, Camera.partyGold);
		assertEquals(armedAtStart, map.activeEvents);
		assertEquals(1, GameScreen.mapManager.mapId);
		assertEquals(GameConstants.settings[2], Screen.heroes[Screen.selectedHero].tileId);
		walkToTheKing();
		d.press(FIRE);
		assertEquals(5, d.state());
	}
}
