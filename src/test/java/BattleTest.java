import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles (tools/BattleContent.java): the roaming monster of map 1 and the arena keeper's fixed
 * battles (script file 3). Heroes act before monsters; Aron hits for 15-18 (22-28 critical)
 * and monsters of speed 0 never evade him.
 */
public class BattleTest {

	static final int OK = GameDriver.OK, BACK = GameDriver.BACK, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
			LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
	/** Scenes of file 3: Wolf, Slime, Wolf after a dialog; Witch; Golem; Dragon; Ogre. */
	static final int ARENA = 0, WITCH = 1, GOLEM = 2, DRAGON = 3, OGRE = 4;
	static final int MONSTER_TYPE = 8, HERB = 7, ETHER = 8, BOMB = 12, REVIVE = 22;
	static final int ATTACK = 0, HEAL = 1, FIRE = 2, VENOM = 3, BITE = 4, DAZE = 5;
	static final int ATTACK_UP = 1, GUARD_UP = 2, SLOW = 4;

	GameDriver d;
	GameScreen map;
	BattleScreen b;
	/** Skills the monsters used and the HP the acting unit had at its last turn start, seen by waitKey. */
	Vector foeSkills = new Vector();
	int turnStartHp;

	@Before
	public void newGame() throws Exception {
		d = GameDriver.boot();
		map = d.newGame();
		b = d.canvas.battleScreen;
	}

	void keys(int... keys) {
		for (int k : keys) d.press(k);
	}

	/** Puts the hero on a map cell, facing 0 up, 1 right, 2 down or 3 left. */
	void stand(int row, int col, int facing) {
		Screen.heroes[Screen.selectedHero].warpTo((short) (row * 24 + col), (byte) facing);
		d.frames(2);
	}

	/** Runs a scene of file 3 as a talk starts it, reading its dialogs, up to the first command cross. */
	void fight(int scene) {
		map.restartScene((short) scene, (byte) 3);
		for (int k = 0; k < 500 && MainCanvas.currentScreen != b; k++) {
			if (d.state() == 5) d.press(OK);
			else d.frame();
		}
		assertEquals(4, waitKey());
	}

	/** Lia joins at the quartermaster's first talk (tools/MenuContent.java). */
	void liaJoins() {
		stand(16, 4, 2);
		d.press(OK);
		while (d.state() == 5) d.press(OK);
		assertTrue(d.until(map, 0, 100));
		assertEquals(2, Screen.partySize);
	}

	/** Aron and Lia against the Ogre. */
	void partyFight() {
		liaJoins();
		fight(OGRE);
	}

	/**
	 * Frames until the battle waits for a key: a hero's command cross (4), a message (8) or an end
	 * screen (14, 16-19); -1 once the map or the main menu takes keys again.
	 */
	int waitKey() {
		foeSkills.removeAllElements();
		int last = -1;
		for (int k = 0; k < 3000; k++) {
			Screen e = MainCanvas.currentScreen;
			int s = d.state();
			if (e == b && s != last) {
				if (s == 2) turnStartHp = b.activeUnit.curHp;
				if (s == 9 && !b.heroTurn) foeSkills.addElement(new Integer(b.skillId));
			}
			last = e == b ? s : -1;
			if (e == b && b.heroTurn && (s == 4 || s == 8 || s >= 14 && s != 15 && s != 20)) return s;
			if (e == map && (s == 0 || s == 5) || e == d.canvas.gameEngine && s == 1) return -1;
			d.frame();
		}
		throw new AssertionError("the battle waits for no key");
	}

	/** Attacks the first living foe on every hero turn and reads every end screen, up to the map. */
	void winByAttacking() {
		for (int s = waitKey(); s != -1; s = waitKey()) {
			if (s == 4) keys(OK, OK);
			else d.press(OK);
		}
	}

	int pixel(int x, int y) {
		int[] px = new int[1];
		d.screen.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	Stats target() {
		return (Stats) b.selectedTargets.elementAt(0);
	}

	Actor roamingMonster() {
		Actor[] actors = GameScreen.mapManager.currentLevel.actors;
		for (int k = 0; k < actors.length; k++) if (actors[k].typeId == MONSTER_TYPE) return actors[k];
		throw new AssertionError("no roaming monster");
	}

	static int count(int itemId) {
		for (int k = 0; k < Screen.inventory.size(); k++) {
			ItemTemplate it = (ItemTemplate) Screen.inventory.elementAt(k);
			if (it.id == itemId) return it.quantity;
		}
		return 0;
	}

	/** The first line of the skill or item description the battle shows. */
	static String description() {
		StringBuffer s = new StringBuffer();
		short[] line = Screen.wrappedLines[0][0];
		for (int k = 0; k < line.length; k++) s.append((char) (line[k] + 32));
		return s.toString();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void theRoamingMonsterChasesTheHeroIntoARandomBattleAfterARedFlash() {
		Actor monster = roamingMonster();
		stand(21, 12, 1);                                     // inside its territory, 4 cells away
		assertTrue(Math.abs(monster.posX - Screen.heroes[0].posX) + Math.abs(monster.posY - Screen.heroes[0].posY) > 16);
		boolean chased = false, red = false;
		for (int k = 0; k < 300 && MainCanvas.currentScreen == map; k++) {
			d.frame();
			chased |= monster.state == 2;
			red |= d.state() == 6 && pixel(120, 160) == 0xFF0000;
		}
		assertTrue(chased);
		assertTrue(red);
		assertFalse(monster.uncaught);                          // it vanishes from the map
		assertEquals(4, waitKey());
		assertTrue(b.enemies.length >= 1 && b.enemies.length <= 3);
		for (int k = 0; k < b.enemies.length; k++) assertTrue(b.enemies[k].typeId == 0 || b.enemies[k].typeId == 1);
		assertTrue(BattleScreen.canEscape);
	}

	@Test
	public void theKeepersFixedBattleRefusesFleeingAndHisScriptGoesOn() {
		stand(21, 5, 3);                                      // beside the keeper, facing him
		int herbs = count(HERB), gold = Camera.partyGold;
		d.press(OK);
		assertEquals(5, d.state());                           // his greeting
		while (d.state() == 5) d.press(OK);
		assertEquals(4, waitKey());
		assertEquals(herbs + 3, count(HERB));                 // the script gave supplies first
		assertFalse(BattleScreen.canEscape);
		assertEquals(3, b.enemies.length);
		Stats aron = b.activeUnit;
		keys(DOWN, OK);                                       // flee
		assertEquals(8, d.state());
		assertEquals(0, b.tipIndex);                        // "You cannot flee!"
		d.press(OK);
		assertNotSame(aron, b.activeUnit);                    // the turn is lost
		assertFalse(b.heroTurn);
		winByAttacking();
		assertSame(map, MainCanvas.currentScreen);
		assertEquals(5, d.state());                           // the script goes on: "Well fought!"
		while (d.state() == 5) d.press(OK);
		d.frames(5);
		assertEquals(0, d.state());
		assertEquals(gold + 20 + 5 + 20 + 50, Camera.partyGold);
	}

	@Test
	public void turnsFollowInitiativeAndStatusesActWhenATurnStarts() {
		fight(WITCH);
		Camera aron = b.partyMembers[0];
		Monster witch = b.enemies[0];
		assertTrue(aron.turnPriority > witch.turnPriority);
		assertSame(aron, b.turnOrder.elementAt(0));
		assertSame(aron, b.activeUnit);
		keys(UP, OK);                                         // guard
		assertEquals(4, waitKey());
		assertEquals(VENOM, ((Integer) foeSkills.elementAt(0)).intValue());   // chance 100, MP 7
		assertEquals(3, aron.status);                    // poisoned for 2 turns, 1 spent
		assertEquals(1, aron.statusTurns);
		assertEquals(5 + aron.maxHp / 50, aron.poisonDamage);
		assertEquals(turnStartHp - aron.poisonDamage, aron.curHp);   // poison hurt at the turn start
		keys(UP, OK);
		assertEquals(4, waitKey());
		// Daze (the MP left) stunned Aron: his turn was skipped, then the witch, out of MP,
		// fell back to her basic attack; at this turn start the stun ran out
		assertEquals(2, foeSkills.size());
		assertEquals(DAZE, ((Integer) foeSkills.elementAt(0)).intValue());
		assertEquals(ATTACK, ((Integer) foeSkills.elementAt(1)).intValue());
		assertEquals(0, witch.curMp);
		assertEquals(0, aron.status);
		assertEquals(0, aron.poisonDamage);
	}

	@Test
	public void anAttackPicksALivingTargetHitsByCombatAndTheFallenFadeOut() {
		fight(ARENA);
		Monster[] foes = b.enemies;                           // Wolf 40 HP, Slime 10, Wolf 40
		Camera aron = b.partyMembers[0];
		d.press(OK);
		assertEquals(7, d.state());
		assertSame(foes[0], target());
		d.press(DOWN);
		assertSame(foes[1], target());
		keys(UP, UP);
		assertSame(foes[2], target());
		d.press(BACK);
		assertEquals(4, d.state());                           // back to the command cross
		keys(OK, OK);                                         // hit the first wolf
		for (int k = 0; k < 200 && d.state() != 12; k++) d.frame();
		int dealt = 40 - foes[0].curHp;
		int base = Combat.baseAttack(aron) - Combat.baseDefense(foes[0]);
		int factor = Combat.typeMatrix[foes[0].element][aron.element] * (b.criticalHit ? 30 : 20) * 2;
		assertTrue(dealt >= base * factor * 90 / 40000 && dealt <= base * factor * 110 / 40000);
		assertEquals(4, waitKey());
		keys(OK, DOWN, OK);                                   // the slime
		assertEquals(4, waitKey());
		assertFalse(foes[1].alive);
		assertFalse(b.turnOrder.contains(foes[1]));           // faded out
		assertFalse(b.activeUnits.contains(foes[1]));
		assertEquals(2, b.remainingEnemies);
		keys(OK, DOWN);
		assertSame(foes[2], target());                        // the fallen is skipped
	}

	@Test
	public void skillsShowTheirTextPayMpAndRefuseWhatCannotBeDone() {
		partyFight();
		keys(UP, OK);                                         // Aron guards
		assertEquals(4, waitKey());
		Camera lia = b.partyMembers[1];
		assertSame(lia, b.activeUnit);
		keys(LEFT, OK);
		assertEquals(5, d.state());
		assertEquals("Heals one ally.", description());
		d.press(DOWN);
		assertEquals("Burns one foe.", description());
		keys(DOWN, OK);                                       // Meteor costs 99
		assertEquals(8, d.state());
		assertEquals(1, b.tipIndex);                        // "Not enough MP."
		d.press(OK);
		assertEquals(5, d.state());
		keys(OK, OK);                                         // Heal on Aron, whose HP is full
		assertEquals(8, d.state());
		assertEquals(2, b.tipIndex);                        // "Already full."
		d.press(OK);
		assertEquals(7, d.state());
		d.press(BACK);
		assertEquals(5, d.state());
		int mp = lia.curMp, ogre = b.enemies[0].curHp;
		keys(DOWN, OK, OK);                                   // Fire on the ogre
		assertEquals(mp - 4, lia.curMp);
		waitKey();
		assertTrue(b.enemies[0].curHp < ogre);
	}

	@Test
	public void attackAndGuardBoostsRaiseWhatCombatReadsThenRunOut() {
		liaJoins();
		fight(GOLEM);
		Camera aron = b.partyMembers[0], lia = b.partyMembers[1];
		int attack = Combat.baseAttack(aron), guard = Combat.baseDefense(lia);
		keys(LEFT, OK, DOWN);
		assertEquals("Mends; attack up.", description());
		d.press(OK);
		while (target() != aron) d.press(DOWN);
		d.press(OK);                                          // Rally on Aron, whose HP is full
		assertEquals(4, waitKey());
		assertSame(lia, b.activeUnit);
		assertEquals(ATTACK_UP, aron.status);
		assertEquals(attack * 150 / 100, Combat.baseAttack(aron));
		keys(LEFT, OK, DOWN, DOWN, DOWN, OK);
		while (target() != lia) d.press(DOWN);
		d.press(OK);                                          // Shield on Lia
		assertEquals(4, waitKey());
		assertEquals(GUARD_UP, lia.status);
		assertEquals(guard * 150 / 100, Combat.baseDefense(lia));
		for (int turn = 0; turn < 3; turn++) {               // three turns of Aron's
			assertSame(aron, b.activeUnit);
			assertEquals(attack * 150 / 100, Combat.baseAttack(aron));
			keys(UP, OK);
			assertEquals(4, waitKey());
			keys(UP, OK);
			assertEquals(4, waitKey());
		}
		assertEquals(attack, Combat.baseAttack(aron));        // run out
		assertEquals(0, aron.status);
		assertEquals(guard * 150 / 100, Combat.baseDefense(lia));
		keys(UP, OK);
		assertEquals(4, waitKey());
		assertEquals(guard, Combat.baseDefense(lia));
	}

	@Test
	public void aFoeFelledByPoisonAtItsTurnStartHandsTheTurnToTheNextInOrder() {
		fight(ARENA);
		int n = b.turnOrder.size();
		Stats poisoned = (Stats) b.turnOrder.elementAt(n - 2), next = (Stats) b.turnOrder.elementAt(n - 1);
		assertEquals(2, next.side);
		poisoned.status = 3;                             // as Venom leaves it, poison enough to fell it
		poisoned.statusTurns = 2;
		poisoned.poisonDamage = (short) poisoned.curHp;
		keys(UP, OK);                                         // Aron guards
		Stats after = null;
		for (int k = 0; k < 2000 && after == null; k++) {
			d.frame();
			if (!b.turnOrder.contains(poisoned)) after = b.activeUnit;
		}
		assertFalse(poisoned.alive);
		assertSame(next, after);
	}

	@Test
	public void aSlowedFoeLosesItsTurnsUntilTheSlowRunsOut() {
		fight(WITCH);                                         // she casts Venom at 100 %
		Stats witch = b.enemies[0];
		keys(LEFT, OK, DOWN, DOWN);
		assertEquals("A foe loses 2 turns.", description());
		keys(OK, OK);
		for (int turn = 0; turn < 2; turn++) {
			assertEquals(4, waitKey());
			assertEquals(0, foeSkills.size());
			assertEquals(SLOW, witch.status);
			keys(UP, OK);
		}
		assertEquals(4, waitKey());
		assertTrue(witch.alive && foeSkills.contains(new Integer(VENOM)));     // her turn again
	}

	@Test
	public void defendTakesAGuardStanceAndEndsTheTurn() {
		fight(WITCH);
		Camera aron = b.partyMembers[0];
		keys(UP, OK);
		assertTrue(aron.blocking);
		assertEquals(5, aron.animIndex);
		assertSame(b.enemies[0], b.activeUnit);
		assertEquals(4, waitKey());
		assertFalse(aron.blocking);                           // until his next turn
	}

	@Test
	public void aBagItemIsUsedUpAndAReviveReachesTheFallen() {
		partyFight();
		int leaves = count(REVIVE);
		keys(UP, OK);
		assertEquals(4, waitKey());
		keys(UP, OK);
		assertEquals(4, waitKey());                           // the ogre's Smash felled one of them
		Stats fallen = b.partyMembers[0].alive ? b.partyMembers[1] : b.partyMembers[0];
		assertFalse(fallen.alive);
		assertNotSame(fallen, b.activeUnit);
		keys(RIGHT, OK);
		assertEquals(6, d.state());
		while (b.detailItem.id != REVIVE) d.press(DOWN);
		d.press(OK);
		assertEquals(7, d.state());
		while (target() != fallen) d.press(DOWN);
		d.press(OK);
		for (int k = 0; k < 300 && d.state() != 12; k++) d.frame();
		assertTrue(fallen.alive);
		assertEquals(40, fallen.curHp);
		assertEquals(leaves - 1, count(REVIVE));
		assertEquals(2, b.remainingHeroes);
		assertEquals(4, waitKey());
	}

	@Test
	public void fleeingARandomBattleSucceedsOrFailsByChance() {
		int gold = Camera.partyGold;
		stand(21, 14, 1);
		for (int k = 0; k < 300 && MainCanvas.currentScreen == map; k++) d.frame();
		assertEquals(4, waitKey());
		int tries = 0;
		for (int s = 4; s != -1; s = waitKey()) {
			assertEquals(4, s);
			keys(DOWN, OK);
			tries++;
			if (d.state() == 8) {                             // failed: the turn is lost
				assertEquals(0, b.tipIndex);
				d.press(OK);
				assertFalse(b.heroTurn);
			} else {
				assertEquals(1, d.state());
			}
			assertTrue(tries < 80);
		}
		assertSame(map, MainCanvas.currentScreen);
		assertEquals(0, d.state());
		assertFalse(roamingMonster().uncaught);
		assertEquals(gold, Camera.partyGold);                // no spoils
	}

	@Test
	public void victoryRollsDropsPaysExpAndGoldAndShowsEachLevelUp() {
		int ethers = count(ETHER), bombs = count(BOMB), gold = Camera.partyGold;
		fight(GOLEM);
		Camera aron = b.partyMembers[0];
		keys(OK, OK);
		assertEquals(14, waitKey());
		assertEquals(3, b.tipIndex);                        // "Victory!"
		assertEquals(2, Monster.droppedItems.length);        // Ether and Bomb, both 100 %
		assertEquals(150, Monster.expReward);                    // exp
		d.press(OK);
		assertEquals(18, d.state());                          // spoils
		assertEquals(2, BattleScreen.itemArray.length);
		assertEquals(ethers + 1, count(ETHER));
		assertEquals(bombs + 1, count(BOMB));
		assertEquals(gold + 30, Camera.partyGold);
		d.press(OK);
		assertEquals(17, waitKey());                          // "Level up!"
		assertEquals(5, b.tipIndex);
		d.press(OK);
		assertEquals(16, d.state());
		assertEquals(0x993333, pixel(100, 218));              // the gains panel
		assertEquals(2, aron.level);
		assertEquals(3, aron.skillCount);
		d.press(OK);
		assertEquals(16, d.state());
		assertEquals(3, aron.level);
		assertEquals(4, aron.skillCount);                    // learnt Fire at level 3
		assertEquals(FIRE, aron.skills[3][0]);
		assertEquals(150 - 50 - 70, aron.experience);
		d.press(OK);
		assertEquals(-1, waitKey());
		assertSame(map, MainCanvas.currentScreen);
		assertEquals(0, d.state());
	}

	@Test
	public void defeatEndsTheGameAtTheMainMenu() {
		fight(DRAGON);
		keys(OK, OK);
		assertEquals(19, waitKey());
		assertEquals(4, b.tipIndex);                        // "Game over"
		d.press(OK);
		assertEquals(-1, waitKey());
		assertSame(d.canvas.gameEngine, MainCanvas.currentScreen);
		assertEquals(1, d.state());
		assertEquals(0, Screen.partySize);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void monstersPickASkillByItsChanceElseTheirBasicAttack() {
		fight(ARENA);                                          // each foe bites at 50 %
		boolean bite = false, basic = false;
		for (int round = 0; round < 30 && !(bite && basic); round++) {
			keys(UP, OK);
			assertEquals(4, waitKey());
			bite |= foeSkills.contains(new Integer(BITE));
			basic |= foeSkills.contains(new Integer(ATTACK));
		}
		assertTrue(bite && basic);
	}

	@Test
	public void aHeroFallenInAnEarlierBattleSitsOutTheNextOne() {
		partyFight();
		keys(UP, OK);
		assertEquals(4, waitKey());
		keys(UP, OK);
		assertEquals(4, waitKey());                           // the ogre's Smash felled one
		Stats fallen = b.partyMembers[0].alive ? b.partyMembers[1] : b.partyMembers[0];
		winByAttacking();                                     // no revive
		assertFalse(fallen.alive);
		fight(DRAGON);
		assertNotSame(fallen, b.activeUnit);                  // he gets no turn, even as hero 0
		assertEquals(1, b.remainingHeroes);
		keys(OK, OK);
		assertEquals(19, waitKey());                          // the other one falls: defeat
	}

	@Test
	public void combatWeighsGuardCriticalsElementsSpeedAndLevels() {
		Monster a = new Monster(), t = new Monster();
		a.attack = 50;
		a.criticalRate = 100;
		a.speed = 10;
		t.speed = 0;
		int plain = Combat.damage(a, t, false), critical = Combat.damage(a, t, true);
		assertTrue(plain >= 45 && plain <= 55);                // 50 x 10 x 20 x 2 x (90..110) / 40000
		assertTrue(critical >= 67 && critical <= 82);          // x 30 instead of 20
		t.blocking = true;
		assertTrue(Combat.damage(a, t, false) <= 28);          // guard halves
		t.blocking = false;
		a.element = 1;                                        // fire against earth (4) and ice (2)
		t.element = 4;
		assertTrue(Combat.damage(a, t, false) <= 33);          // x 6
		t.element = 2;
		assertTrue(Combat.damage(a, t, false) >= 67);          // x 15
		assertTrue(Combat.rollCritical(a));                         // criticalRate 100: always critical
		for (int k = 0; k < 50; k++) assertFalse(Combat.rollEvade(a, t));   // a foe of speed 0 never evades
		a.level = 50;
		t.level = 1;
		assertTrue(Combat.rollEscape(new Stats[] {a}, new Stats[] {t}));   // 20 + 2 x 49 > 100
		a.level = 1;
		t.level = 11;
		assertFalse(Combat.rollEscape(new Stats[] {a}, new Stats[] {t}));  // 20 - 20 = 0
	}
}
