import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * New game, walking, talking, missions and script rewards on the village of map 1
 * (tools/MapContent.java: the Elder 0 at row 4 col 10, the Guard 1 at 2,8, the Monk 2 at 9,3,
 * the Child 3 at 7,7, a fence on row 13 cols 8-11, the herb patch of mission 2 west of row 5).
 */
public class MapTest {

	static final int COLS = 24, HERB = 7;

	GameDriver d;
	GameScreen map;

	@Before
	public void start() throws Exception {
		d = GameDriver.boot();
		map = d.newGame();
	}

	Camera hero() {
		return Screen.heroes[Screen.selectedHero];
	}

	void assertAt(int row, int col) {
		assertEquals("row", row * 16, hero().posY);
		assertEquals("col", col * 16, hero().posX);
	}

	/** Holds an arrow for the frames the hero needs to walk the given tiles (4 px a frame). */
	void walk(int key, int tiles) {
		d.hold(key, 4 * tiles);
	}

	void ok() {
		d.press(GameDriver.OK);
		d.frames(3);
	}

	/** Pages on with OK until the scene is over (map) or a choice waits. */
	void pageOn() {
		for (int k = 0; k < 20 && d.state() != 0 && d.state() != 2; k++) ok();
	}

	/** The dialog line shown now. */
	String line() {
		assertEquals(5, d.state());
		short[] glyphs = map.dialog.pages[map.dialog.pageIndex][map.dialog.lineIndex];
		StringBuffer b = new StringBuffer();
		for (int k = 0; k < glyphs.length; k++) b.append((char) (glyphs[k] + 32));
		return b.toString();
	}

	int herbs() {
		for (int k = 0; k < Screen.inventory.size(); k++) {
			ItemTemplate it = (ItemTemplate) Screen.inventory.elementAt(k);
			if (it.id == HERB) return it.quantity;
		}
		return 0;
	}

	Actor person(int type) {
		Actor[] all = GameScreen.mapManager.currentLevel.actors;
		for (int k = 0; k < all.length; k++) if (all[k].typeId == type) return all[k];
		return null;
	}

	boolean active(int mission) {
		return map.activeEvents.contains(new Integer(mission));
	}

	@Test
	public void newGameShowsTheFirstMapWithTheHeroesGearAndTheActiveMissions() {
		assertEquals(1, GameScreen.mapManager.mapId);
		assertEquals(0, Screen.selectedHero);
		assertEquals(7 * COLS + 10, hero().tileId);
		assertAt(7, 10);
		assertEquals(2, hero().facing);
		assertEquals(40, Camera.cameraX);
		assertEquals(0, Camera.cameraY);
		assertEquals(1, Screen.partySize);
		Camera aron = Screen.heroes[0], lia = Screen.heroes[1];
		int[] gear = {aron.weapon.id, aron.armor.id, aron.helmet.id, aron.charm.id, lia.weapon.id, lia.armor.id, lia.helmet.id, lia.charm.id};
		assertEquals("[0, 2, 4, 6, 1, 3, 5, 6]", java.util.Arrays.toString(gear));
		assertEquals(120 + 5 + 3, aron.maxHp);
		assertEquals(aron.maxHp, aron.curHp);
		assertEquals(12 + 5, aron.attack);
		assertEquals(40 + 5 + 5 + 3, lia.maxMp);
		assertTrue(active(0) && active(2));
		assertFalse(active(1) || active(3));
		assertEquals(0, GameScreen.npcScripts[0].getEventId());
		boolean patch = false;
		for (int k = 0; k < map.eventAreas.size(); k++) {
			int[] a = (int[]) map.eventAreas.elementAt(k);
			patch |= java.util.Arrays.equals(new int[] {1, 0, 64, 32, 96, 2}, a);
		}
		assertTrue(patch);
	}

	@Test
	public void arrowsWalkUntilAFenceOrTheEdgeAndTheCameraFollows() {
		walk(GameDriver.DOWN, 1);
		assertAt(8, 10);
		walk(GameDriver.DOWN, 8);
		assertAt(12, 10);
		assertEquals(0, hero().moveMode);
		assertEquals(192 - 160, Camera.cameraY);
		walk(GameDriver.LEFT, 15);
		assertAt(12, 1);
		assertEquals(0, Camera.cameraX);
		walk(GameDriver.RIGHT, 2);
		assertAt(12, 3);
		assertEquals(0, d.state());
	}

	@Test
	public void okFacingAPersonPlaysItsSceneWithPortraitAndName() {
		walk(GameDriver.LEFT, 3);
		assertAt(7, 8);
		ok();
		assertEquals("Hi! I am the Child.", line());
		assertEquals(7, map.dialog.pageHeaders[0][1]);
		assertNotNull(map.dialog.portrait);
		d.press(GameDriver.DOWN);
		assertEquals("Hi! I am the Child.", line());
		ok();
		assertEquals("The Elder lives up north.", line());
		ok();
		assertEquals("Bye!", line());
		assertEquals(1, map.dialog.pageHeaders[map.dialog.pageIndex][3]);
		ok();
		assertEquals(0, d.state());
		assertAt(7, 8);
	}

	@Test
	public void missionsStartOnTalkOrAreaAndTheChosenAnswerPicksTheResult() {
		// the Monk has no mission before Lia joins: his default scene plays
		walk(GameDriver.DOWN, 2);
		walk(GameDriver.LEFT, 7);
		assertAt(9, 4);
		ok();
		assertEquals("Come back at level 5.", line());
		pageOn();
		assertFalse(active(3));
		// the Elder's mission: intro, then a choice
		walk(GameDriver.RIGHT, 6);
		walk(GameDriver.UP, 5);
		assertAt(5, 10);
		assertEquals(0, person(0).effectId);
		ok();
		assertEquals("Will you help the Guard?", line());
		pageOn();
		assertEquals(2, d.state());
		d.press(GameDriver.DOWN);
		assertEquals(1, map.listCursor);
		assertEquals(0, map.listWindow);
		d.press(GameDriver.DOWN);
		assertEquals(0, map.listCursor);
		d.press(GameDriver.UP);
		assertEquals(1, map.listCursor);
		ok();
		assertEquals("A pity.", line());
		pageOn();
		assertEquals(0, d.state());
		assertFalse(active(0) || active(1));
		ok();
		assertEquals("Herbs grow in the west.", line());
		pageOn();
		// walking into the herb patch starts mission 2 and its box is gone afterwards
		walk(GameDriver.LEFT, 9);
		assertEquals("A herb! The thorns hurt.", line());
		pageOn();
		assertFalse(active(2));
		assertEquals(-1, person(0).effectId);
		for (int k = 0; k < map.eventAreas.size(); k++) assertTrue(((int[]) map.eventAreas.elementAt(k))[5] != 2);
	}

	@Test
	public void scriptsGiveAndTakeItemsGoldStatsRestAndPartyMembers() {
		Camera aron = Screen.heroes[0], lia = Screen.heroes[1];
		walk(GameDriver.UP, 2);
		ok();
		pageOn();
		ok();
		assertEquals("Take 2 herbs and 100 gold.", line());
		pageOn();
		assertEquals(2, herbs());
		assertEquals(100, Camera.partyGold);
		assertTrue(active(1));
		assertEquals(1, GameScreen.npcScripts[1].getEventId());
		// the Guard's mission wants 3 herbs: his default scene plays
		walk(GameDriver.LEFT, 2);
		walk(GameDriver.UP, 2);
		assertAt(3, 8);
		ok();
		assertEquals("Bring me 3 herbs.", line());
		pageOn();
		walk(GameDriver.DOWN, 2);
		walk(GameDriver.LEFT, 6);
		pageOn();
		assertEquals(3, herbs());
		assertEquals(128 - 30, aron.curHp);
		walk(GameDriver.RIGHT, 6);
		walk(GameDriver.UP, 2);
		ok();
		pageOn();
		assertEquals(0, herbs());
		assertEquals(0, Screen.inventory.size());
		assertEquals(150, Camera.partyGold);
		assertEquals(1 + 4, aron.level);
		assertEquals(1, Screen.partySize);
		ok();
		assertEquals("Thanks again.", line());
		pageOn();
		// Lia joins at the quartermaster (MenuContent), which arms the Monk's mission
		hero().warpTo((short) (16 * COLS + 4), (byte) 2);
		d.frames(2);
		ok();
		pageOn();
		assertEquals(2, Screen.partySize);
		assertEquals(1, Screen.partyOrder[1]);
		assertTrue(lia.inBattleParty && active(3));
		// the Monk now lets the party rest: gold to 0, never below; a tenth of HP back each, up
		// to the maximum; Lia stays
		hero().warpTo((short) (9 * COLS + 4), (byte) 3);
		d.frames(2);
		ok();
		pageOn();
		assertEquals(0, Camera.partyGold);
		assertEquals(98 + 128 / 10, aron.curHp);
		assertEquals(lia.maxHp, lia.curHp);
		assertEquals(1, Screen.partySize);
		assertEquals(1, Screen.battlePartySize);
		assertEquals(0, Screen.partyOrder[0]);
	}

	@Test
	public void spriteFramesDrawTheirOwnPartsWhateverLayoutAndTurnTheFile() throws Exception {
		GameWorld w = GameWorld.shared;
		w.extended = true;                                    // as an extended file leaves it
		w.load("/s/1.png", "/s/1.sprite", 391, 391);          // a plain file is read plain
		for (int q = 0; q < w.sequenceCounts[391]; q++) assertEquals(3 + w.sequences[391][q][1], w.sequences[391][q][0]);
		w.unload(391, 391);
		int[] rgb = new int[16 * 8];                          // a red square, then a blue one
		for (int k = 0; k < rgb.length; k++) rgb[k] = k % 16 < 8 ? 0xFFFF0000 : 0xFF0000FF;
		w.images[390] = Image.createRGBImage(rgb, 16, 8, false);
		w.regions[390] = new int[][] {{0, 0, 8, 8}, {8, 0, 8, 8}, {0, 0, 16, 8}};
		w.partData[390] = new int[][] {{7, 1, 0, 0, 0, 0, 0}, {7, 1, 0, 1, 0, 0, 0}, {7, 1, 0, 2, 0, 0, 5}};
		// sequence 0: extended, frames {part, extra}; sequence 1: mirrored top to bottom, a part turned 90 degrees
		w.sequences[390] = new int[][] {{7, 2, 0, 0, 0, 1, 0}, {4, 1, 1, 2}};
		Image target = Image.createImage(40, 40);
		Screen.graphics = target.getGraphics();
		int[] px = new int[1];
		w.drawTransformed(20, 20, 390, 390, 0, 1, false);
		target.getRGB(px, 0, 1, 22, 22, 1, 1);
		assertEquals(0x0000FF, px[0] & 0xFFFFFF);              // frame 1 is part 1
		w.drawTransformed(20, 20, 390, 390, 1, 0, false);
		target.getRGB(px, 0, 1, 22, 6, 1, 1);                  // 8 wide, 16 high, above the origin
		assertTrue((px[0] & 0xFFFFFF) != 0xFFFFFF);
		w.unload(390, 390);
	}
}
