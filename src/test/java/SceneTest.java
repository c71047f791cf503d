/*
 * Runs scripts on the start map through GameDriver and proves each step by sampling actor, camera,
 * hero and screen fields every frame, since most steps show for only a few frames. Other tests
 * turn story pages, follow the gate's warp to the shore and back, and plan a path to a tile that
 * cannot be walked on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Scene scripts (tools/SceneContent.java, file 5): the monk's show, the gate's story pages and the warps. */
public class SceneTest {

	/**
	 * Type ids of two people and the start map's width; tile ids are row * COLS + col.
	 */
	static final int MONK = 4, WISP = 5, COLS = 24;

	GameDriver d;
	GameScreen g;

	@Before
	public void newGame() throws Exception {
		d = GameDriver.boot();
		g = d.newGame();
	}

	Actor person(int type) {
		// First actor of that type on the current level, or null.
		for (Actor a : GameScreen.mapManager.currentLevel.actors) if (a.typeId == type) return a;
		return null;
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		d.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** From the start (row 7, col 10) along row 11 into the gate's box at col 20 (mission 6). */
	void enterGate() {
		// Hold counts are frames; RIGHT then stays down until the state leaves the map, for at
		// most 40 frames.
		d.hold(GameDriver.RIGHT, 8);
		d.hold(GameDriver.DOWN, 16);
		d.canvas.keyPressed(GameDriver.RIGHT);
		for (int k = 0; k < 40 && d.state() == 0; k++) d.frame();
		d.canvas.keyReleased(GameDriver.RIGHT);
	}

	/** Runs frames, answering story pages and narration with OK, until the map shows again. */
	void playUntilMap() {
		// At most 400 steps, then it throws.
		for (int k = 0; k < 400; k++) {
			if (MainCanvas.currentScreen == g && g.screenId == 0) return;
			if (MainCanvas.currentScreen == g && (g.screenId == 56 || g.screenId == 57)) d.press(GameDriver.OK);
			else d.frame();
		}
		throw new IllegalStateException("no map");
	}

	@Test
	public void theMonksShowRunsEveryMapCommand() {
		Actor monk = person(MONK);
		short home = monk.tileId, cameraY = Camera.cameraY;
		Camera aron = Screen.heroes[0], lia = Screen.heroes[1];
		d.hold(GameDriver.RIGHT, 12);
		d.press(GameDriver.OK);
		// Each flag latches with |= because the step it marks lasts only some frames.
		boolean walked = false, emote = false, pathed = false, hidden = false, placed = false, liaWalked = false,
				switched = false, flash = false, effects = false;
		// prev starts at 3, not 5, so the first dialogue counts; each run of state 5 counts once.
		int dialogs = 0, prev = 3, camMax = 0;
		for (int k = 0; k < 500 && d.state() != 0; k++) {
			if (d.state() == 5) {
				if (prev != 5) dialogs++;
				prev = 5;
				d.press(GameDriver.OK);
				continue;
			}
			prev = d.state();
			// Two rows below home is home + 48.
			walked |= monk.tileId == home + 2 * COLS;
			emote |= monk.effectId == 2;
			// Row 5 col 18 is tile 138.
			pathed |= monk.tileId == 5 * COLS + 18 && monk.facing == 3 && monk.moveMode == 0;
			hidden |= !Actor.enabled[MONK];
			camMax = Math.max(camMax, Camera.cameraY);
			placed |= lia.visible && lia.tileId == 5 * COLS + 13;
			liaWalked |= lia.tileId == 6 * COLS + 13;
			switched |= Screen.selectedHero == 1 && !aron.visible && lia.tileId == aron.tileId;
			// A white centre pixel while effect 8 is on.
			flash |= g.screenEffect == 8 && pixel(120, 160) == 0xFFFFFF;
			effects |= g.sceneSprites.size() == 1 && g.overlaySprites.size() == 1;
			d.frame();
		}
		assertEquals(0, d.state());
		assertEquals(2, dialogs);
		assertTrue(walked && emote && pathed && hidden);
		assertEquals(home, monk.tileId);
		assertTrue(Actor.enabled[MONK] && Actor.interactive[MONK]);
		// The camera dips 40 pixels and ends where it began.
		assertEquals(cameraY + 40, camMax);
		assertEquals(cameraY, Camera.cameraY);
		assertTrue(placed && liaWalked && switched);
		assertEquals(0, Screen.selectedHero);
		assertTrue(aron.visible);
		assertFalse(lia.visible);
		// Lia ends hidden, with status 3 for 6 turns.
		assertEquals(3, lia.status);
		assertEquals(6, lia.statusTurns);
		assertTrue(flash);
		assertEquals(0, g.screenEffect);
		assertTrue(effects);
		assertEquals(0, g.sceneSprites.size() + g.overlaySprites.size());
	}

	@Test
	public void storyPagesTurnOnAnyKeyButDownThenTheNarrationCloses() {
		enterGate();
		// The gate passes through 59 to the story pages (57) over a grey background.
		assertTrue(d.until(g, 59, 10));
		assertTrue(d.until(g, 57, 10));
		assertNotNull(Screen.backgrounds[0]);
		assertEquals(0x606060, pixel(20, 90));
		// DOWN does not turn a page, OK and LEFT each turn one, and OK on the last gives 58 and
		// drops the background.
		d.press(GameDriver.DOWN);
		assertEquals(0, g.dialog.pageIndex);
		d.press(GameDriver.OK);
		assertEquals(1, g.dialog.pageIndex);
		d.press(GameDriver.LEFT);
		assertEquals(2, g.dialog.pageIndex);
		d.press(GameDriver.OK);
		assertEquals(58, d.state());
		assertNull(Screen.backgrounds[0]);
		assertTrue(d.until(g, 57, 10));
		d.frame();
		assertEquals(0, pixel(20, 90));
		// In the narration (56) DOWN is ignored and OK closes it to 61.
		d.press(GameDriver.OK);
		assertTrue(d.until(g, 56, 5));
		d.press(GameDriver.DOWN);
		assertEquals(56, d.state());
		d.press(GameDriver.OK);
		assertEquals(61, d.state());
	}

	@Test
	public void theGateWarpsToTheShoreAndTheWayBackPlacesTheHeroAtItsTileAndFacing() {
		enterGate();
		playUntilMap();
		Stats hero = Screen.heroes[Screen.selectedHero];
		assertEquals(2, GameScreen.mapManager.mapId);
		// The shore is 15 tiles wide, so row 15 col 7 is 232.
		assertEquals(15 * 15 + 7, hero.tileId);
		assertEquals(0, hero.facing);
		assertFalse(Actor.enabled[WISP]);
		assertArrayEquals(new short[] {0, 1, -1}, Actor.battleMonsterIds[WISP]);
		d.hold(GameDriver.DOWN, 8);
		playUntilMap();
		assertEquals(1, GameScreen.mapManager.mapId);
		// Back on map 1 the hero stands on row 10 col 20, tile 260, facing 3, and posY 160 is 10
		// rows of 16 pixels.
		assertEquals(10 * COLS + 20, hero.tileId);
		assertEquals(3, hero.facing);
		assertEquals(160, hero.posY);
	}

	@Test
	public void onceTheWayBackIsArmedTheShoreTakesItsPeopleFromTheMissionsFile() {
		enterGate();
		playUntilMap();
		// The shore has one person on the first visit and none once the way back has run.
		assertEquals(1, GameScreen.mapManager.currentLevel.actors.length);
		d.hold(GameDriver.DOWN, 8);
		playUntilMap();
		d.hold(GameDriver.DOWN, 6);
		playUntilMap();
		assertEquals(2, GameScreen.mapManager.mapId);
		assertEquals(0, GameScreen.mapManager.currentLevel.actors.length);
	}

	@Test(timeout = 10000)
	public void aPathToATileNoWalkReachesEndsWithNoStep() {
		boolean[] walkable = GameScreen.mapManager.currentLevel.walkable;
		// goal is the first tile that cannot be walked on; the timeout fails the test if the
		// search does not end.
		int goal = 0;
		while (walkable[goal]) goal++;
		Actor monk = person(MONK);
		monk.findPath((short) (goal % COLS), (short) (goal / COLS));
		monk.buildPathArray();
		// A one-entry step array means no move.
		assertEquals(1, monk.pathSteps.length);
	}
}
