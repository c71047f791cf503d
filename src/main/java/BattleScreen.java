/*
 * Runs a turn-based battle as a state machine on screenId: enterBattleState sets up each state,
 * updateFrame advances the automatic states every frame, onKeyPressed passes keys to a per-state
 * handler only on hero turns, and draw paints the current state. A turn runs status effects (2,
 * 3), commands (4), skill or item menus (5, 6), targeting (7, 9), movement (10), stage animation
 * (11, 12) and the death fade (13), then nextTurn. Victory rolls drops and experience (14, 18, 15
 * to 17) and leaves through state 1; defeat (19, 20) reloads the game. Units are held in turnOrder
 * by priority and in activeUnits sorted by Y for drawing order.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Fields such as screenId, subState, listCursor, textTables, battleImages and uiImages, and
 * helpers such as wrapText, drawImageClip and moveCursor, are not declared here and come through
 * the Screen superclass.
 */
public class BattleScreen extends Screen
{

	/**
	 * Enemy positions indexed as [unit count - 1][slot][x or y], so a three-enemy fight uses the
	 * second row of entries. moveToAttackPosition and the full-screen effects read
	 * enemySlots[2][1] (x 65) as the middle of the enemy side and enemySlots[0][0][1] (y 180) as
	 * the centre row.
	 */
	public static short[][][] enemySlots =
			{
					{{65, 180}},//1 unit on map
					{{40, 160}, {40, 200}},//2 units on the map
					{{40, 140}, {65, 180}, {40, 220}}//3 units on the map
			};

	/**
	 * Party positions in the same [count - 1][slot][x or y] layout as enemySlots, mirrored to the
	 * right of the screen; partySlots[2][1] (x 175, y 180) is the middle of the party side used by
	 * approaches and full-screen effects.
	 */
	public static short[][][] partySlots =
			{
					{{175, 180}},//1 unit on map
					{{200, 160}, {200, 200}},//2 units on the map
					{{200, 140}, {175, 180}, {200, 220}}//3 units on the map
			};

	/**
	 * Upward offset of a damage number per frame of its age, rising 6 pixels each frame;
	 * drawDamageNumber indexes it by Hitbox.age, and removeExpiredHits drops a number once its age
	 * reaches 8, the table length.
	 */
	final static int[] damageTextOffsets =
			{
					56, 62, 68, 74, 80, 86, 92, 98
			};

	/**
	 * Opposing units; getUnitsFor returns this array or partyMembers depending on whose turn it is
	 * and which side a skill aims at.
	 */
	public Monster[] enemies;

	/**
	 * Party units; drops, experience and level-ups walk this array after victory.
	 */
	public Camera[] partyMembers;

	/**
	 * Starts at the number of enemies and drops by one whenever an enemy's HP reaches 0; at 0 or
	 * below the battle goes to victory (state 14).
	 */
	public int remainingEnemies;

	/**
	 * Number of living party members, lowered when one reaches 0 HP and raised again when an item
	 * of type 11 lands on a dead target; at 0 or below the battle goes to defeat (state 19).
	 */
	public int remainingHeroes;

	/**
	 * All units sorted by descending turnPriority, ties by ascending battleSlot; nextTurn walks it
	 * cyclically, and updateDeathFade removes faded enemies from it.
	 */
	public Vector turnOrder;

	/**
	 * The same units sorted by ascending posY so those lower on screen are drawn later and overlap
	 * the ones above; resortUnits keeps it sorted while a unit moves.
	 */
	public Vector activeUnits;

	/**
	 * Index into turnOrder during combat; after victory the same field is reused as the index of
	 * the party member receiving experience in states 15 to 17.
	 */
	public int currentUnitIndex;

	/**
	 * Unit whose turn it is; the panels and the command cross show this unit.
	 */
	public Stats activeUnit;

	/**
	 * True when activeUnit.side is not 2; key presses are ignored while false, and states 14 and
	 * 19 set it true so the end screens accept input.
	 */
	public boolean heroTurn;

	/**
	 * Unit performing the current action, set from activeUnit by selectDefaultTargets; its
	 * position anchors the caster effect and the approach moves.
	 */
	public Stats actingUnit;

	/**
	 * Units hit by the current stage, rebuilt by resolveTargets for every stage; damageValues and
	 * targetMissed are indexed in parallel with it.
	 */
	public Vector targets;

	/**
	 * Units chosen in state 7; status effects are applied to these after the last stage even if a
	 * stage redirected its hits elsewhere.
	 */
	public Vector selectedTargets;

	/**
	 * Index into GameConstants.skills for the action under way, including a plain attack, which
	 * uses the unit's attackSkillId.
	 */
	public short skillId;

	/**
	 * Stage of a multi-stage skill now playing; finishActionStage advances it until it reaches the
	 * skill's stageCount.
	 */
	public byte stageIndex;

	/**
	 * Data for the stage being played: target side and scope, approach mode, screen effect and the
	 * caster and target effect sprites. It is null between stages once finishActionStage has
	 * unloaded those sprites.
	 */
	public ActorData currentStage;

	/**
	 * Three queues of floating numbers indexed by the target's battleSlot, created in enter; the
	 * poison tick always uses queue 0.
	 */
	public Vector[] damageNumbers;

	/**
	 * Rolled once per stage in resolveTargets; a critical skips every evade roll, so no target
	 * misses, and the hit numbers use the critical digit strip.
	 */
	public boolean criticalHit;

	/**
	 * Per-target evade results parallel to targets; startAction turns a miss into a damage value
	 * of -1, which draws the miss image.
	 */
	public boolean[] targetMissed;

	/**
	 * Row lists hold the first and last unit, in activeUnits drawing order, that shares a Y with
	 * the caster or a target; back effect layers are drawn just before the first unit of a row and
	 * front layers just after the last, so the effect sits between rows.
	 */
	public Vector casterRowFirst;

	public Vector targetRowFirsts;

	public Vector casterRowLast;

	public Vector targetRowLasts;

	/**
	 * Done flags per effect layer (front is sprite layer 1, back is layer 0); startAction sets a
	 * flag at once when its layer has no frames, and updateActionAnim waits for all four.
	 */
	public boolean casterFrontDone;

	public boolean targetFrontDone;

	public boolean casterBackDone;

	public boolean targetBackDone;

	/**
	 * Turns true on the first caster frame whose sprite part carries a positive third partData
	 * value, or at once when the stage has no caster effect; only then do target frames advance
	 * and hits land.
	 */
	public boolean targetEffectStarted;

	/**
	 * Frame counters for the four effect layers, reset to 0 in startAction and advanced by draw
	 * state 11 after each painted frame.
	 */
	public int casterFrontFrame;

	public int targetFrontFrame;

	public int casterBackFrame;

	public int targetBackFrame;

	/**
	 * Frame of the fade sprite 301 drawn for dying enemies, reset to 0 on entering state 13 and
	 * advanced once per draw.
	 */
	public int fadeTimer;

	/**
	 * Per-target amount dealt on each hit frame, already divided by the number of hit frames in
	 * startAction; -1 marks a miss or a non-positive amount.
	 */
	public int[] damageValues;

	/**
	 * For enemy turns only, marks each skill whose MP cost fits the unit's current MP;
	 * chooseEnemyAction draws only from these.
	 */
	public boolean[] skillUsable;

	/**
	 * Destination of the movement in state 10, snapped to exactly once the unit is within 5 pixels
	 * on both axes.
	 */
	public int targetX;

	public int targetY;

	/**
	 * Position taken beside a single opponent target, reused by a later multi-target stage of the
	 * same action so the unit stays put; cleared whenever a new action is confirmed.
	 */
	public int savedX;

	public int savedY;

	public boolean hasSavedPosition;

	/**
	 * Battle backdrop drawn at y 22 by drawBackground; released in releaseResources.
	 */
	public static Image backdropImage = null;

	/**
	 * Selected option of the command cross (0 centre, 1 left, 2 up, 3 right, 4 down, as laid out
	 * in drawCommandCross); on enemy turns it instead holds the index of the chosen skill, which
	 * picks animation 7 plus that index.
	 */
	public byte selectedOption;

	/**
	 * When false, the escape command always fails and shows the message state, whatever
	 * Combat.rollEscape returns.
	 */
	public static boolean canEscape;

	/**
	 * Dropped items collected after victory, one entry per item id carrying a collectedCount;
	 * itemEnumeration and currentItem are scratch fields for walking it.
	 */
	public static Vector collectedItems;

	public static Enumeration itemEnumeration;

	public static ItemTemplate currentItem;

	/**
	 * Array snapshot of collectedItems in insertion order, rebuilt after each added drop; the
	 * result list in state 18 scrolls over its length.
	 */
	public static ItemTemplate[] itemArray;

	/**
	 * Number of levels the current party member still has to show, set from Combat.levelUp and
	 * counted down in handleLevelStatsKey.
	 */
	public int pendingLevelUps;

	private int[] hitDelays =
			{
					56, 62, 68, 78, 88, 88, 96, 96
			};

	public BattleScreen()
	{
		mode = 2;
	}

	int startState = 2;

	/**
	 * Runs the setup for toState, then calls onStateChanged to release and load the images of the
	 * states involved, sets screenId to toState and clears repaintThisFrame. Every path, including
	 * the early returns of state 8, ends with those three steps, so callers pass the current
	 * screenId as fromState and rely on the switch happening here.
	 */
	public void enterBattleState(byte fromState, byte toState)
	{
		switch (toState)
		{
			case 2:
				// Start of a turn: the block stance a defending unit took last turn is dropped
				// here, so defence lasts until the unit acts again.
				this.activeUnit.blocking = false;
				this.activeUnit.resetAnim((byte) 0);
				break;
			// Poison tick: plays animation 2, queues a number for the poison amount in queue 0,
			// and takes the HP, clamped at 0; with curHp 5 and poisonDamage 8 the unit ends at 0
			// and updatePoisonDamage will mark it dead.
			case 3:
				this.activeUnit.resetAnim((byte) 2);
				// Cleared so that draw state 3 returns the unit to idle once the hit animation
				// wraps.
				this.activeUnit.animDone = false;

				Hitbox hit = new Hitbox();
				hit.posX = this.activeUnit.posX;
				hit.posY = this.activeUnit.posY;
				hit.critical = false;
				hit.digitStyle = 0;
				hit.amount = this.activeUnit.poisonDamage;
				hit.age = 0;

				this.damageNumbers[0].addElement(hit);

				this.activeUnit.curHp = Math.max(0, this.activeUnit.curHp - this.activeUnit.poisonDamage);
				break;
			case 4:
				// Status 4 opens the cross on option 2; together with handleCommandKey this leaves
				// only options 2 and 4 reachable.
				this.selectedOption = 0;
				if (this.activeUnit.status == 4)
				{
					this.selectedOption = 2;
				}
				// Enemy units get the usable-skill flags here, before chooseEnemyAction runs on
				// the next frame.
				if (!this.heroTurn)
				{
					this.skillUsable = new boolean[this.activeUnit.skillCount];
					for (int i = 0; i < this.activeUnit.skillCount; ++i)
					{
						if (GameConstants.skills[this.activeUnit.skills[i][0]].mpCost <= this.activeUnit.curMp)
						{
							this.skillUsable[i] = true;
						}
					}
				}
				break;
			case 5:
				// Skill menu opens at the first skill with its description wrapped to 144 by 38
				// pixels.
				this.listCursor = 0;
				this.listWindow = 0;

				this.layoutGrid(156, 110, 156, 16);
				this.allocateWrappedTexts(1);
				wrapText(textTables[3][this.activeUnit.skills[this.listCursor][0]], 144, 38, 0);
				break;
			case 6:
				// Coming back from the item detail view (21) keeps the tab, cursor and list as
				// they were; any other entry resets them to the first consumables tab (menuCursor
				// 4).
				if (fromState != 21)
				{
					this.listCursor = 0;
					this.listWindow = 0;
					this.menuCursor = 4;

					this.allocateWrappedTexts(1);
					this.layoutGrid(156, 90, 156, 16);
					this.filterConsumables();

					// With an empty list detailItem becomes null, which makes a confirm in
					// handleItemKey return to the command cross.
					if (!visibleList.isEmpty())
					{
						this.detailItem = (ItemTemplate) visibleList.elementAt(0);
						if (this.detailItem != null)
						{
							wrapText(textTables[5][this.detailItem.id], 144, 38, 0);
						}
					}
					else
					{
						this.detailItem = null;
					}
				}
				break;
			case 7:
				this.selectDefaultTargets();
				break;
			case 8:
				// subState remembers where the message was raised so handleMessageKey can return
				// there; tipIndex picks the message from textTables[6]: 0 after a failed escape, 1
				// after a skill with too little MP, 2 when the chosen allies need no healing.
				// Other origins keep the previous tipIndex.
				this.subState = fromState;

				switch (fromState)
				{
					case 4:
						this.tipIndex = 0;
						onStateChanged(fromState, toState);

						this.screenId = toState;
						this.repaintThisFrame = false;
						return;
					case 5:
						this.tipIndex = 1;
						onStateChanged(fromState, toState);

						this.screenId = toState;
						this.repaintThisFrame = false;
						return;
					case 7:
						this.tipIndex = 2;
						onStateChanged(fromState, toState);

						this.screenId = toState;
						this.repaintThisFrame = false;
						return;
				}
				onStateChanged(fromState, toState);

				this.screenId = toState;
				this.repaintThisFrame = false;
				return;
			case 10:
				// Movement state: subState keeps the caller, and the step is a quarter of the
				// distance with integer truncation, so a move from x 175 to 113 steps by -15 and
				// after four frames stands at 115, close enough to snap.
				this.subState = fromState;

				this.activeUnit.battleStepX = (short) ((this.targetX - this.activeUnit.posX) / 4);
				this.activeUnit.battleStepY = (short) ((this.targetY - this.activeUnit.posY) / 4);
				this.activeUnit.resetAnim((byte) 1);
				break;
			case 11:
				// Action animation: startAction computes damage, loads effect sprites and builds
				// the row lists before the first frame is drawn.
				this.startAction();
				break;
			case 12:
				this.actingUnit.animDone = false;

				// Ends any flash or shake left from the last hit before finishActionStage runs.
				this.screenEffect = 0;
				this.screenEffectTimer = 0;
				break;
			case 13:
				// Death fade: loads the fade sprite 301 and strips temporary boosts and status
				// from every dead unit. Dead enemies (side 2) lose statsReady, which makes draw
				// use the fade sprite and updateDeathFade remove them; dead party members keep
				// statsReady and stay on the field.
				this.fadeTimer = 0;

				GameWorld.shared.load("/s/301.png", "/s/301.sprite", 301, 301);

				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					Stats unit = (Stats) this.activeUnits.elementAt(i);
					if (!unit.alive)
					{
						unit.attackBoost = 0;
						unit.defenseBoost = 0;

						unit.poisonDamage = 0;

						unit.statusTurns = 0;
						unit.status = 0;

						unit.resetAnim((byte) 3);
						if (unit.side == 2)
						{
							unit.statsReady = false;
						}
					}
				}
				break;
			case 14:
				this.musicTrack = 9;
				this.tipIndex = 3;
				// The victory music only restarts when a different track is playing.
				if (lastTrack != this.musicTrack)
				{
					lastTrack = this.musicTrack;
					playMusic(this.musicTrack, -1);
				}
				// Each drop table row is {item id, percent}; a roll of 1 to 100 at or below the
				// percent drops the item, so 25 drops on rolls 1 to 25. The dropped array grows by
				// one copy for each drop.
				for (int i = 0; i < this.enemies.length; ++i)
				{
					for (int j = 0; j < this.enemies[i].dropTable.length; ++j)
					{
						short itemId = -1;
						if (MainCanvas.randomInt(1, 100) <= this.enemies[i].dropTable[j][1] && this.enemies[i].dropTable[j][1] > 0)
						{
							itemId = this.enemies[i].dropTable[j][0];
						}
						if (itemId >= 0)
						{
							if (Monster.droppedItems == null)
							{
								Monster.droppedItems = new ItemTemplate[1];
								Monster.droppedItems[0] = new ItemTemplate();
								Monster.droppedItems[0].load(itemId);
							}
							else
							{
								ItemTemplate[] items = new ItemTemplate[Monster.droppedItems.length + 1];
								System.arraycopy(Monster.droppedItems, 0, items, 0, Monster.droppedItems.length);

								items[items.length - 1] = new ItemTemplate();
								items[items.length - 1].load(itemId);

								Monster.droppedItems = null;
								Monster.droppedItems = items;
							}
						}
					}
				}
				// Gold accumulates onto Monster.goldReward, which clearBattleData resets to 0
				// after the battle.
				for (int i = 0; i < this.enemies.length; ++i)
				{
					Monster.goldReward += this.enemies[i].goldValue;
				}

				// Experience is computed against the highest-level party member; with equal levels
				// the earliest in partyMembers is kept because the comparison is strict.
				Stats unit = this.partyMembers[0];
				for (int i = 1; i < this.partyMembers.length; ++i)
				{
					if (unit.level < this.partyMembers[i].level)
					{
						unit = this.partyMembers[i];
					}
				}
				Monster.expReward = (short) Combat.battleExp(this.enemies, unit);

				// Set so the victory screen accepts keys even if the last blow came on an enemy
				// turn.
				this.heroTurn = true;
				break;
			case 15:
				// Skips dead members and those already at level 99, so only living members below
				// the cap gain experience in updateFrame.
				while (this.currentUnitIndex < this.partyMembers.length && (!this.partyMembers[this.currentUnitIndex].alive || this.partyMembers[this.currentUnitIndex].level >= 99))
				{
					++this.currentUnitIndex;
				}
				break;
			case 16:
				// Applies one level per visit; handleLevelStatsKey re-enters this state while
				// levels remain.
				this.partyMembers[this.currentUnitIndex].advanceLevel();
				break;
			case 17:
				this.tipIndex = 5;
				break;
			case 18:
				// Each drop goes to the inventory through Screen.addItem and to collectedItems for
				// the result list, rebuilding itemArray after each one.
				if (Monster.droppedItems != null)
				{
					for (int i = 0; i < Monster.droppedItems.length; ++i)
					{
						Screen.addItem(Monster.droppedItems[i]);
						this.collectItem(Monster.droppedItems[i]);

						this.rebuildItemArray();
					}
				}
				// Gold is added only here, after the victory screen, so escaping or losing never
				// pays it.
				Camera.partyGold += Monster.goldReward;

				this.layoutGrid(156, 73, 156, 16);
				this.listCursor = 0;
				this.listWindow = 0;
				break;
			case 19:
				this.musicTrack = 10;
				this.tipIndex = 4;
				if (lastTrack != this.musicTrack)
				{
					lastTrack = this.musicTrack;
					playMusic(this.musicTrack, -1);
				}
				this.heroTurn = true;
				break;
			case 21:
				// Rewraps the description of the item under the cursor for the detail view.
				if (this.detailItem != null)
				{
					wrapText(textTables[5][this.detailItem.id], 144, 38, 0);
				}
				break;
		}
		onStateChanged(fromState, toState);

		this.screenId = toState;
		this.repaintThisFrame = false;
	}

	public void onKeyReleased(int key)
	{
	}

	/**
	 * Keys count only on hero turns; each state with input has its own handler, and any other
	 * state just clears sceneDirty.
	 */
	public void onKeyPressed(int key)
	{
		if (!heroTurn)
		{
			return;
		}

		switch (this.screenId)
		{
			case 4:
				this.handleCommandKey(key);
				return;
			case 6:
				this.handleItemKey(key);
				return;
			case 5:
				this.handleSkillKey(key);
				return;
			case 7:
				this.handleTargetSelectKey(key);
				return;
			case 8:
				this.handleMessageKey(key);
				return;
			case 16:
				this.handleLevelStatsKey(key);
				return;
			case 18:
				this.handleListKey(key);
				return;
			case 17:
				this.handleLevelUpKey(key);
				return;
			case 19:
				this.handleGameOverKey(key);
				return;
			case 21:
				this.handleItemDetailKey(key);
				return;
			case 22:
				this.handleExitKey(key);
				return;
			case 14:
				this.handleVictoryKey(key);
				return;
		}
		this.sceneDirty = false;
	}

	public void updateFrame()
	{
		// Marks the scene for repaint every frame, so drawSceneIfNeeded redraws units and
		// background on the next draw.
		this.sceneDirty = true;
		switch (this.screenId)
		{
			case 0:
				this.sceneDirty = true;
				// Opening pause: the counter must pass 5, so six frames elapse before the first
				// turn starts.
				if (++frameCounter > 5)
				{
					this.frameCounter = 0;
					enterBattleState(this.screenId, (byte) 2);
				}
				break;
			case 1:
				this.sceneDirty = true;
				if (++frameCounter > 5)
				{
					this.frameCounter = 0;
					// Leaving the battle also waits six frames, then endBattle resets the party
					// and loads the map.
					this.endBattle();
				}
				break;
			case 2:
				this.sceneDirty = true;
				this.applyStatusEffects();
				break;
			case 3:
				this.updatePoisonDamage();
				break;
			case 4:
				this.sceneDirty = true;
				// Enemy turns pick their action here; on hero turns chooseEnemyAction returns at
				// once and the cross waits for keys.
				this.chooseEnemyAction();
				break;
			case 7:
				// Enemies skip target input and go straight to resolution with the targets chosen
				// by selectDefaultTargets.
				if (this.heroTurn)
				{
					return;
				}
				this.hasSavedPosition = false;
				enterBattleState(this.screenId, (byte) 9);
				break;
			case 9:
				this.resolveTargets();
				break;
			case 11:
				this.updateActionAnim();
				break;
			case 10:
				this.sceneDirty = true;
				boolean arrived = false;

				this.activeUnit.moveBy(this.activeUnit.battleStepX, this.activeUnit.battleStepY);
				// Arrival needs both axes within 5 pixels, which covers the remainder left by the
				// truncated quarter steps.
				if (Math.abs(this.activeUnit.posX - this.targetX) < 5 && Math.abs(this.activeUnit.posY - this.targetY) < 5)
				{
					this.activeUnit.posX = (short) this.targetX;
					this.activeUnit.posY = (short) this.targetY;
					arrived = true;
				}

				// Re-sorts every frame so the moving unit is drawn at the depth of its current Y.
				this.resortUnits();
				if (arrived)
				{
					// What follows arrival depends on who started the move: resolution (9) begins
					// the animation, stage completion (12) ends the turn, and the death fade (13)
					// first checks whether either side has been wiped out.
					switch (this.subState)
					{
						case 9:
							enterBattleState(this.screenId, (byte) 11);
							break;
						case 12:
							this.activeUnit.resetAnim((byte) 0);
							this.nextTurn();
							break;
						case 13:
							if (this.remainingEnemies <= 0)
							{
								this.activeUnit.resetAnim((byte) 0);
								enterBattleState(this.screenId, (byte) 14);
								return;
							}
							if (this.remainingHeroes <= 0)
							{
								this.activeUnit.resetAnim((byte) 0);
								enterBattleState(this.screenId, (byte) 19);
								return;
							}
							this.activeUnit.resetAnim((byte) 0);
							this.nextTurn();
							break;
					}
				}
				break;
			case 12:
				this.finishActionStage();
				break;
			case 13:
				this.updateDeathFade();
				break;
			case 15:
				// Reached when the skipping in enterBattleState ran past the last member, so no
				// one is left to gain experience.
				if (this.currentUnitIndex >= this.partyMembers.length)
				{
					enterBattleState(this.screenId, (byte) 1);
					break;
				}
				// Adds the battle's experience, then asks Combat.levelUp how many levels it
				// yields; any level shows the level-up message (17) before the stats screens.
				this.partyMembers[this.currentUnitIndex].experience += Monster.expReward;
				this.pendingLevelUps = Combat.levelUp(this.partyMembers[this.currentUnitIndex]);
				if (this.pendingLevelUps > 0)
				{
					enterBattleState(this.screenId, (byte) 17);
					return;
				}
				++this.currentUnitIndex;

				if (this.currentUnitIndex >= this.partyMembers.length)
				{
					enterBattleState(this.screenId, (byte) 1);
				}
				else
				{
					enterBattleState(this.screenId, (byte) 15);
				}
				break;
			case 20:
				this.sceneDirty = true;
				if (++frameCounter > 5)
				{
					this.frameCounter = 0;

					// Defeat: after six frames the script and party are reset and the loading
					// scene moves to the game engine with argument 13.
					core.gameScreen.resetScript();
					core.gameScreen.resetParty();
					this.core.loadingScene.load(this, this.core.gameEngine, (byte) 13);
				}
				break;
		}
	}

	/**
	 * Paints the state in screenId; most states repaint the scene only when sceneDirty and always
	 * redraw the top and bottom panels over it.
	 */
	public void draw()
	{
		switch (this.screenId)
		{
			case 0:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawExtras();
				break;
			case 1:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawExtras();
				break;
			case 2:
			case 10:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);
				break;
			case 3:
				this.drawBackground();
				// Poison tick: units are drawn every frame, and the numbers in queue 0 are drawn
				// right after the active unit so they appear over it.
				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					Stats unit = (Stats) this.activeUnits.elementAt(i);

					unit.animTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, unit.imageId, unit.spriteId, unit.animIndex, unit.animTick, unit.side == 0);
					// Once the hit animation wraps back to tick 0 the unit returns to idle, only
					// once thanks to animDone.
					if (this.activeUnit.animTick == 0 && !this.activeUnit.animDone)
					{
						this.activeUnit.animDone = true;
						this.activeUnit.resetAnim((byte) 0);
					}
					this.drawUnitStatus(unit);

					if (unit.status != 0)
					{
						unit.statusAnimTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, 300, 300, unit.status - 1, unit.statusAnimTick, unit.side == 0);
					}
					if (unit == this.activeUnit)
					{
						for (int j = 0; j < this.damageNumbers[0].size(); ++j)
						{
							Hitbox hit = (Hitbox) this.damageNumbers[0].elementAt(j);
							this.drawDamageNumber(hit);
							++hit.age;
						}
					}
				}

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);
				break;
			case 4:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);
				if (this.heroTurn)
				{
					this.drawCommandCross();
				}
				break;
			case 5:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawSkillMenu(this.activeUnit,
						this.listCursor, this.listWindow);
				break;
			case 6:
			case 21:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawItemWindow(8, this.menuCursor,
						this.listCursor, this.listWindow);
				break;
			case 7:
				this.drawBackground();

				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					Stats unit = (Stats) this.activeUnits.elementAt(i);

					unit.animTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, unit.imageId, unit.spriteId, unit.animIndex, unit.animTick, unit.side == 0);
					this.drawUnitStatus(unit);

					if (unit.status != 0)
					{
						unit.statusAnimTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, 300, 300, unit.status - 1, unit.statusAnimTick, unit.side == 0);
					}
					// Marks each selected target with the bobbing cursor, placed 10 pixels right
					// of side 2 units and 35 pixels left of others, mirrored for units not on side
					// 2.
					if (this.selectedTargets.contains(unit))
					{
						this.drawTargetCursor(unit.posX + (unit.side == 2 ? 10 : -35), unit.posY
								- 35, unit.side != 2);
					}
				}

				// During target choice the panels describe the first selected target rather than
				// the acting unit.
				this.drawPanelTop((Stats) this.selectedTargets.elementAt(0));
				this.drawPanelBottom((Stats) this.selectedTargets.elementAt(0));
				break;
			case 8:
				this.drawSceneIfNeeded();
				// A message keeps showing the panels of the state it came from; origins other than
				// 4, 5 and 7 show only the message bar.
				switch (this.subState)
				{
					case 4:
					case 5:

						this.drawPanelTop(this.activeUnit);
						this.drawPanelBottom(this.activeUnit);
						break;
					case 7:

						this.drawPanelTop((Stats) this.selectedTargets.elementAt(0));
						this.drawPanelBottom((Stats) this.selectedTargets.elementAt(0));
						break;
				}

				this.drawMessageBar(textTables[6][this.tipIndex]);
				break;
			case 11:
				// Action animation, drawn in layers: full-screen back effects, then per unit in Y
				// order its row's back effect, the unit, and its row's front effect, then
				// full-screen front effects and the numbers on top.
				this.drawBackground();
				this.drawBackEffects();
				int nextTargetIndex = 0;
				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					Stats unit = (Stats) this.activeUnits.elementAt(i);

					// The k-th target row met in drawing order places its effect on targets[k];
					// nextTargetIndex advances after the last unit of each row while target
					// effects play and are not full-screen.
					this.drawRowBackEffects(unit, nextTargetIndex);

					unit.animTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, unit.imageId, unit.spriteId, unit.animIndex, unit.animTick, unit.side == 0);
					// A hit target's animation returns once to the block pose (5) if it is
					// defending, otherwise to idle.
					if (this.targets.contains(unit) && unit.animTick == 0
							&& !unit.animDone)
					{
						unit.animDone = true;
						if (unit.blocking)
						{
							unit.resetAnim((byte) 5);
						}
						else
						{
							unit.resetAnim((byte) 0);
						}
					}
					this.drawRowFrontEffects(unit, nextTargetIndex);
					if (this.targetEffectStarted && (!this.targetBackDone || !this.targetFrontDone)
							&& this.currentStage.targetScope != 2 && this.targetRowLasts.contains(unit))
					{
						++nextTargetIndex;
					}
				}

				if (this.actingUnit.animTick == 0 && !this.actingUnit.animDone)
				{
					this.actingUnit.animDone = true;
					this.actingUnit.resetAnim((byte) 0);
				}
				this.drawFrontEffects();
				for (int i = 0; i < this.damageNumbers.length; ++i)
				{
					for (int j = 0; j < this.damageNumbers[i].size(); ++j)
					{
						Hitbox hit = (Hitbox) this.damageNumbers[i].elementAt(j);
						this.drawDamageNumber(hit);
						++hit.age;
					}
				}
				// Frames advance after painting, so frame 0 of each layer is shown before any
				// counter moves; caster layers advance only when the stage has a caster effect.
				if (this.currentStage.hasCasterEffect)
				{
					if (!this.casterFrontDone)
					{
						++this.casterFrontFrame;
					}
					if (!this.casterBackDone)
					{
						++this.casterBackFrame;
					}
				}
				if (this.targetEffectStarted)
				{
					if (!this.targetFrontDone)
					{
						++this.targetFrontFrame;
					}
					if (!this.targetBackDone)
					{
						++this.targetBackFrame;
					}
				}

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);
				break;
			case 13:
				this.drawBackground();

				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					Stats unit = (Stats) this.activeUnits.elementAt(i);
					// Enemies marked dead draw the fade sprite at frame fadeTimer instead of their
					// own sprite, unmirrored and without a health bar.
					if (unit.statsReady)
					{
						unit.animTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, unit.imageId, unit.spriteId, unit.animIndex, unit.animTick, unit.side == 0);
						this.drawUnitStatus(unit);
					}
					else
					{
						GameWorld.shared.drawTransformed(unit.posX, unit.posY, 301, 301, 0, fadeTimer, false);
					}
					if (unit.status != 0)
					{
						unit.statusAnimTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, 300, 300, unit.status - 1, unit.statusAnimTick, unit.side == 0);
					}
				}
				++this.fadeTimer;

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);
				break;
			case 14:
			case 19:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawMessageBar(textTables[6][this.tipIndex]);
				break;
			case 16:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.partyMembers[this.currentUnitIndex]);
				this.drawPanelBottom(this.partyMembers[this.currentUnitIndex]);

				this.drawLevelUp(this.partyMembers[this.currentUnitIndex]);
				break;
			case 17:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.partyMembers[this.currentUnitIndex]);
				this.drawPanelBottom(this.partyMembers[this.currentUnitIndex]);

				this.drawMessageBar(textTables[6][this.tipIndex]);
				break;
			case 18:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawBattleResult();
				break;
			case 22:
				// Item detail overlay for hoverItem, with no battle scene behind it.
				this.drawItemDetail(hoverItem);
				break;
			case 20:
				this.drawSceneIfNeeded();

				this.drawPanelTop(this.activeUnit);
				this.drawPanelBottom(this.activeUnit);

				this.drawMessageBar(textTables[6][this.tipIndex]);
				this.drawExtras();
				break;
		}
	}

	/**
	 * Builds both unit lists, then starts with the first living unit in turnOrder, so at least one
	 * unit must be alive. The three number queues are created here, one per battleSlot.
	 */
	public void enter(MainCanvas core)
	{
		this.core = core;

		this.initTurnOrder();

		this.currentUnitIndex = 0;
		while (!((Stats) this.turnOrder.elementAt(this.currentUnitIndex)).alive) ++this.currentUnitIndex;
		this.activeUnit = (Stats) this.turnOrder.elementAt(this.currentUnitIndex);
		this.heroTurn = this.activeUnit.side != 2;

		this.selectedOption = 0;

		this.damageNumbers = new Vector[3];
		for (int i = 0; i < this.damageNumbers.length; ++i)
		{
			this.damageNumbers[i] = new Vector<Object>();
		}
	}

	private void initTurnOrder()
	{
		// Party members fill the array first and enemies after; remainingHeroes counts only living
		// members, while remainingEnemies starts at the full enemy count.
		Stats[] units = new Stats[this.enemies.length + this.partyMembers.length];

		this.remainingHeroes = (byte) this.partyMembers.length;
		for (int i = 0; i < this.partyMembers.length; ++i)
		{
			this.partyMembers[i].resetAnim((byte) 0);
			units[i] = this.partyMembers[i];
			if (!this.partyMembers[i].alive) --this.remainingHeroes;
		}

		this.remainingEnemies = this.enemies.length;
		for (int i = 0; i < this.enemies.length; ++i)
		{
			this.enemies[i].resetAnim((byte) 0);
			units[this.partyMembers.length + i] = this.enemies[i];
		}
		int swap = 0;
		// Bubble sort with higher turnPriority first and, on equal priority, lower battleSlot
		// first; fully equal units keep the party before the enemies. Priorities 10 (party, slot
		// 0), 12 (enemy, slot 0) and 10 (enemy, slot 1) order as enemy, party, enemy.
		for (int i = 0; i < units.length - 1; ++i)
		{
			for (int j = 0; j < units.length - i - 1; ++j)
			{
				if (units[j].turnPriority < units[j + 1].turnPriority)
				{
					swap = 1;
				}
				else
				{
					if (units[j].turnPriority == units[j + 1].turnPriority
							&& units[j].battleSlot > units[j + 1].battleSlot)
					{
						swap = 1;
					}
				}
				if (swap != 0)
				{
					Stats temp = units[j];
					units[j] = units[j + 1];
					units[j + 1] = temp;

					swap = 0;
				}
			}
		}
		// turnOrder is copied out before sortByY reorders the same array for drawing.
		this.turnOrder = new Vector();
		for (int i = 0; i < units.length; ++i)
		{
			this.turnOrder.addElement(units[i]);
		}

		this.sortByY(units);
		this.activeUnits = new Vector();
		for (int i = 0; i < units.length; ++i)
		{
			this.activeUnits.addElement(units[i]);
		}
	}

	/**
	 * Copies activeUnits out, sorts by Y and writes it back in place, so the Vector keeps its size
	 * and identity.
	 */
	private void resortUnits()
	{
		Stats[] units = new Stats[this.activeUnits.size()];
		for (int i = 0; i < this.activeUnits.size(); ++i)
		{
			units[i] = (Stats) this.activeUnits.elementAt(i);
		}
		this.sortByY(units);

		for (int i = 0; i < units.length; ++i)
		{
			this.activeUnits.setElementAt(units[i], i);
		}
	}

	/**
	 * Bubble sort by ascending posY; because the acting unit swaps forward past any unit with the
	 * same Y, it ends up last in its row and is drawn over its neighbours.
	 */
	private void sortByY(Stats[] units)
	{
		int swap;
		swap = 0;
		for (int i = 0; i < units.length - 1; ++i)
		{
			for (int j = 0; j < units.length - i - 1; ++j)
			{
				if (units[j].posY > units[j + 1].posY)
				{
					swap = 1;
				}
				// the acting unit is drawn after others on the same row
				else if (units[j] == this.actingUnit
						&& units[j].posY == units[j + 1].posY)
				{
					swap = 1;
				}
				if (swap != 0)
				{
					Stats temp = units[j];
					units[j] = units[j + 1];
					units[j + 1] = temp;

					swap = 0;
				}
			}
		}
	}

	/**
	 * Moves one place past the active unit, wraps modulo the list size and skips dead units; with
	 * order A, B, C, B active and C dead, the index goes 2, then 3 wraps to 0 and A plays. Needs a
	 * living unit in turnOrder, and always ends by entering state 2.
	 */
	private void nextTurn()
	{
		// a unit whose death fade took it out of the order leaves the next unit at its index
		int at = this.turnOrder.indexOf(this.activeUnit);
		if (at >= 0)
			this.currentUnitIndex = at + 1;
		for (;;)
		{
			this.currentUnitIndex %= this.turnOrder.size();
			if (((Stats) this.turnOrder.elementAt(this.currentUnitIndex)).alive)
			{
				break;
			}
			++this.currentUnitIndex;
		}
		this.activeUnit = (Stats) this.turnOrder.elementAt(this.currentUnitIndex);
		this.heroTurn = this.activeUnit.side != 2;

		enterBattleState(this.screenId, (byte) 2);
	}

	/**
	 * Walks each queue backwards so removing an element does not skip the one after it; a number
	 * expires when its age reaches 8.
	 */
	private void removeExpiredHits()
	{
		for (int i = 0; i < this.damageNumbers.length; ++i)
		{
			for (int j = this.damageNumbers[i].size() - 1; j >= 0; --j)
			{
				Hitbox hit = (Hitbox) this.damageNumbers[i].elementAt(j);
				if (hit.age >= 8)
				{
					this.damageNumbers[i].removeElement(hit);
				}
			}
		}
	}

	/**
	 * A layer is done once its frame counter reaches the frame count of that layer (1 front, 0
	 * back). Until the target effect has started, each unfinished layer's current part is checked,
	 * and the first positive third partData value starts it.
	 */
	private void updateCasterAnim()
	{
		if (this.casterFrontFrame >= GameWorld.shared.getFrameCount(this.currentStage.casterEffectSprite, 1))
		{
			this.casterFrontDone = true;
		}
		if (this.casterBackFrame >= GameWorld.shared.getFrameCount(this.currentStage.casterEffectSprite, 0))
		{
			this.casterBackDone = true;
		}
		if (!this.targetEffectStarted && (!this.casterFrontDone || !this.casterBackDone))
		{
			boolean canActivate = false;
			if (!this.casterFrontDone)
			{
				int j = GameWorld.shared.getPart(this.currentStage.casterEffectSprite, 1, this.casterFrontFrame);
				if (GameWorld.shared.partData[this.currentStage.casterEffectSprite][j][2] > 0)
				{
					canActivate = true;
				}
			}
			if (!this.casterBackDone)
			{
				int j = GameWorld.shared.getPart(this.currentStage.casterEffectSprite, 0, this.casterBackFrame);
				if (GameWorld.shared.partData[this.currentStage.casterEffectSprite][j][2] > 0)
				{
					canActivate = true;
				}
			}
			if (canActivate)
			{
				this.targetEffectStarted = true;
			}
		}
	}

	/**
	 * Marks target layers done the same way, then lands one hit on every frame where an unfinished
	 * layer's current part has a positive third partData value. A hit queues a number per target,
	 * plays the hurt animation on opponents and moves HP; startAction divided each amount by the
	 * number of such frames.
	 */
	private void updateTargetAnim()
	{
		if (this.targetFrontFrame >= GameWorld.shared.getFrameCount(this.currentStage.targetEffectSprite, 1))
		{
			this.targetFrontDone = true;
		}
		if (this.targetBackFrame >= GameWorld.shared.getFrameCount(this.currentStage.targetEffectSprite, 0))
		{
			this.targetBackDone = true;
		}
		if (!this.targetFrontDone || !this.targetBackDone)
		{
			boolean canActivate = false;
			if (!this.targetFrontDone)
			{
				int j = GameWorld.shared.getPart(this.currentStage.targetEffectSprite, 1, this.targetFrontFrame);
				if (GameWorld.shared.partData[this.currentStage.targetEffectSprite][j][2] > 0)
				{
					canActivate = true;
				}
			}
			if (!this.targetBackDone)
			{
				int j = GameWorld.shared.getPart(this.currentStage.targetEffectSprite, 0, this.targetBackFrame);
				if (GameWorld.shared.partData[this.currentStage.targetEffectSprite][j][2] > 0)
				{
					canActivate = true;
				}
			}
			if (canActivate)
			{
				// Items apply their effect through applyItemEffect instead of damageValues; a type
				// 11 item first counts each dead target back into remainingHeroes.
				if (this.actingUnit.queuedAction == 3)
				{
					if (this.detailItem.type == 11)
					{
						for (int j = 0; j < this.targets.size(); ++j)
						{
							if (!((Stats) this.targets.elementAt(j)).alive)
							{
								++this.remainingHeroes;
							}
						}
					}
					this.applyItemEffect(this.targets, this.detailItem);
				}
				for (int j = 0; j < this.targets.size(); ++j)
				{
					Hitbox hit = new Hitbox();
					hit.posX = ((Stats) this.targets.elementAt(j)).posX;
					hit.posY = ((Stats) this.targets.elementAt(j)).posY;
					hit.critical = this.criticalHit;
					// Number style 0 for opponent targets (targetSide 0) and 1 for targetSide 1 or
					// 2, since (side + 1) / 2 gives 0, 1 and 1.
					hit.digitStyle = (this.currentStage.targetSide + 1) / 2;
					hit.amount = this.damageValues[j];
					hit.age = 0;
					// Numbers queue by the target's battleSlot, so targets in different slots keep
					// separate queues.
					this.damageNumbers[((Stats) this.targets.elementAt(j)).battleSlot].addElement(hit);
					if (((Stats) this.targets.elementAt(j)).animIndex != 2 && this.currentStage.targetSide == 0)
					{
						((Stats) this.targets.elementAt(j)).animDone = false;
						((Stats) this.targets.elementAt(j)).resetAnim((byte) 2);
					}
					else if (this.currentStage.targetSide == 1)
					{
						((Stats) this.targets.elementAt(j)).resetAnim((byte) 0);
					}
					if (this.actingUnit.queuedAction != 3)
					{
						// Already-dead targets and misses take no HP change, which also stops a
						// dead target from being counted down a second time on later hit frames.
						if (((Stats) this.targets.elementAt(j)).curHp <= 0
								|| this.damageValues[j] == -1)
						{
							continue;
						}
						// Opponent stages subtract; any other side heals, capped at maxHp.
						if (this.currentStage.targetSide == 0)
						{
							((Stats) this.targets.elementAt(j)).curHp -= this.damageValues[j];
						}
						else
						{
							((Stats) this.targets.elementAt(j)).curHp += this.damageValues[j];
							((Stats) this.targets.elementAt(j)).curHp = Math.min(((Stats) this.targets.elementAt(j)).curHp, ((Stats) this.targets.elementAt(j)).maxHp);
						}
					}
					// Reaching 0 HP only lowers the side counters here; alive is cleared in
					// finishActionStage so the unit keeps drawing until the stage ends.
					if (((Stats) this.targets.elementAt(j)).curHp <= 0)
					{
						((Stats) this.targets.elementAt(j)).curHp = 0;
						if (((Stats) this.targets.elementAt(j)).side == 2)
						{
							--this.remainingEnemies;
						}
						else
						{
							--this.remainingHeroes;
						}
					}
				}
				this.screenEffect = currentStage.screenEffect;
				// Screen effect 4 runs for 9 frames, every other effect for 6; drawBackground
				// counts the timer down.
				switch (this.screenEffect)
				{
					case 4:
						this.screenEffectTimer = 9;
						break;
					default:
						this.screenEffectTimer = 6;
						break;
				}
				// A critical basic attack overrides the stage's effect with flash 1.
				if (this.criticalHit && this.actingUnit.queuedAction == 0)
				{
					this.screenEffect = 1;
					this.screenEffectTimer = 6;
				}
			}
		}
	}

	private void selectDefaultTargets()
	{
		// The acting unit is fixed here at the start of targeting and stays the same through every
		// stage of the action.
		this.actingUnit = this.activeUnit;
		this.actingUnit.animDone = false;

		this.selectedTargets = null;
		this.selectedTargets = new Vector();

		byte targetSide;
		byte targetScope;
		if (this.actingUnit.queuedAction == 3)
		{
			targetSide = this.detailItem.targetSide;
			targetScope = this.detailItem.targetScope;
		}
		else
		{
			targetSide = GameConstants.skills[this.skillId].targetSide;
			targetScope = GameConstants.skills[this.skillId].targetScope;
		}
		// targetSide 0 picks the acting unit's opponents, any other side its own allies; see
		// getUnitsFor.
		Stats[] units = this.getUnitsFor(targetSide == 0);
		// Single-target scopes take the first eligible unit, starting at index 0 for heroes and at
		// a random index for enemies. A type 11 item treats dead units as eligible.
		if (targetScope != 1)
		{
			int i = 0;
			if (!this.heroTurn)
			{
				i = MainCanvas.randomInt(0, units.length - 1);
			}
			for (int j = 0; j < units.length; ++j)
			{
				if (units[(j + i) % units.length].alive
						|| this.actingUnit.queuedAction == 3
						&& this.detailItem.type == 11)
				{
					this.selectedTargets.addElement(units[(j + i) % units.length]);
					return;
				}
			}
			return;
		}
		// Scope 1 selects every eligible unit at once, and handleTargetSelectKey then ignores
		// cursor keys.
		for (int i = 0; i < units.length; ++i)
		{
			if (units[i].alive || this.actingUnit.queuedAction == 3
					&& this.detailItem.type == 11)
			{
				this.selectedTargets.addElement(units[i]);
			}
		}
	}

	/**
	 * XOR of the turn with the opponent flag: a hero turn asking for opponents gets enemies, a
	 * hero turn asking for allies gets the party, and an enemy turn the reverse.
	 */
	private Stats[] getUnitsFor(boolean opponents)
	{
		if (heroTurn ^ opponents)
		{
			return this.partyMembers;
		}
		return this.enemies;

	}

	/**
	 * Identity search that returns -1 when the unit is not in the array.
	 */
	private int indexOfUnit(Stats[] units, Stats unit)
	{
		int i = -1;
		for (int j = 0; j < units.length; ++j)
		{
			if (units[j] == unit)
			{
				i = j;
				break;
			}
		}
		return i;
	}

	/**
	 * Steps forward with wraparound until it finds an eligible unit or comes back to the start;
	 * with three units and the cursor on index 2 it tries 0 then 1. With no other eligible unit
	 * the cursor stays on the same unit.
	 */
	private Stats nextAliveUnit(Stats[] units, Stats unit)
	{
		int index = this.indexOfUnit(units, unit);
		for (int i = (index + 1) % units.length; i != index; i %= units.length)
		{
			if (units[i].alive
					|| this.actingUnit.queuedAction == 3
					&& this.detailItem.type == 11)
			{
				return units[i];
			}
			++i;
		}
		return unit;
	}

	/**
	 * Backward counterpart of nextAliveUnit: steps down, wraps from -1 to the last index, and
	 * stops on the first eligible unit or back at the start.
	 */
	private Stats previousAliveUnit(Stats[] units, Stats unit)
	{
		int index = this.indexOfUnit(units, unit);

		int i = index - 1;
		for (;;)
		{
			if (i < 0)
			{
				i = units.length - 1;
			}
			if (i == index)
			{
				break;
			}
			if (units[i].alive
					|| this.actingUnit.queuedAction == 3
					&& this.detailItem.type == 11)
			{
				return units[i];
			}
			--i;
		}
		return unit;
	}

	/**
	 * Picks where the acting unit walks before the stage plays and enters state 10: 0 returns
	 * home, 1 approaches the targets, 2 goes to screen centre x 120 on row 180, and 3 goes to
	 * centre x on the first target's row.
	 */
	private void moveToAttackPosition(int pos)
	{
		switch (pos)
		{
			case 0:
				this.targetX = this.actingUnit.homeX;
				this.targetY = this.actingUnit.homeY;
				enterBattleState(this.screenId, (byte) 10);
				break;
			case 1:
				if (this.currentStage.targetScope == 0)
				{
					// The unit stands 48 pixels from the target on the side facing it: a hero
					// hitting an enemy at x 40 stops at x 88, an enemy hitting a hero at x 200
					// stops at x 152.
					if (heroTurn ^ this.currentStage.targetSide == 0)
					{
						this.targetX = ((Stats) this.targets.elementAt(0)).posX - 48;
					}
					else
					{
						this.targetX = ((Stats) this.targets.elementAt(0)).posX + 48;
					}
					this.targetY = ((Stats) this.targets.elementAt(0)).posY;
					// Only approaches to an opponent are saved for reuse by later all-target
					// stages of the same action.
					if (this.currentStage.targetSide == 0)
					{
						this.hasSavedPosition = true;
						this.savedX = this.targetX;
						this.savedY = this.targetY;
					}
				}
				else if (this.hasSavedPosition)
				{
					this.targetX = this.savedX;
					this.targetY = this.savedY;
				}
				else
				{
					// Without a saved spot, an all-target approach stands 48 pixels off the middle
					// slot of the target side on row 180.
					if (heroTurn ^ this.currentStage.targetSide == 0)
					{
						this.targetX = BattleScreen.partySlots[2][1][0] - 48;
					}
					else
					{
						this.targetX = BattleScreen.enemySlots[2][1][0] + 48;
					}
					this.targetY = BattleScreen.enemySlots[0][0][1];
				}
				enterBattleState(this.screenId, (byte) 10);
				break;
			case 2:
				this.targetX = 120;
				this.targetY = BattleScreen.enemySlots[0][0][1];
				enterBattleState(this.screenId, (byte) 10);
				break;
			case 3:
				this.targetX = 120;
				this.targetY = ((Stats) this.targets.elementAt(0)).posY;
				enterBattleState(this.screenId, (byte) 10);
				break;
		}
	}

	private void startAction()
	{
		// Basic attacks play animation 4; heroes take their skill or item animation from the stage
		// by unit type, enemies use 7 plus the chosen skill index held in selectedOption.
		switch (this.activeUnit.queuedAction)
		{
			case 0:
				this.activeUnit.resetAnim((byte) 4);
				break;
			case 1:
			case 3:
				if (this.heroTurn)
				{
					this.activeUnit.resetAnim(this.currentStage.heroAnimations[this.activeUnit.typeId]);
				}
				else
				{
					this.activeUnit.resetAnim((byte) (this.selectedOption + 6 + 1));
				}
				break;
		}
		if (currentStage.hasCasterEffect)
		{
			// Effect sprites load from /s/<image>.png and /s/<sprite>.sprite and stay loaded until
			// finishActionStage unloads them.
			GameWorld.shared.load("/s/" + currentStage.casterEffectImage + ".png", "/s/"
					+ currentStage.casterEffectSprite + ".sprite", currentStage.casterEffectImage, currentStage.casterEffectSprite);
		}
		GameWorld.shared.load("/s/" + currentStage.targetEffectImage + ".png", "/s/"
				+ currentStage.targetEffectSprite + ".sprite", currentStage.targetEffectImage, currentStage.targetEffectSprite);
		this.damageValues = new int[this.targets.size()];
		for (int i = 0; i < this.damageValues.length; ++i)
		{
			int amount = 0;
			if (this.actingUnit.queuedAction != 3)
			{
				// Formula by the stage's third field: 0 physical damage, 1 magic damage with the
				// stage's power in field 1, 2 healing, 3 damage with a bonus; a missed target gets
				// -1 instead.
				switch (GameConstants.skills[this.skillId].stages[this.stageIndex][2])
				{
					case 0:
						if (!this.targetMissed[i])
						{
							amount = Combat.damage(this.actingUnit, (Stats) this.targets.elementAt(i), this.criticalHit);
						}
						else
						{
							amount = -1;
						}
						break;
					case 1:
						if (!this.targetMissed[i])
						{
							amount = Combat.magicDamage(this.actingUnit, (Stats) this.targets.elementAt(i), GameConstants.skills[this.skillId].stages[this.stageIndex][1], this.criticalHit);
						}
						else
						{
							amount = -1;
						}
						break;
					case 2:
						amount = Combat.healAmount(this.actingUnit, GameConstants.skills[this.skillId].stages[this.stageIndex][1]);
						break;
					case 3:
						if (!this.targetMissed[i])
						{
							amount = Combat.damageWithBonus(this.actingUnit, (Stats) this.targets.elementAt(i), GameConstants.skills[this.skillId].stages[this.stageIndex][1], this.criticalHit);
						}
						else
						{
							amount = -1;
						}
						break;
				}
			}
			else if (this.detailItem.hpBonus > 0)
			{
				amount = this.detailItem.hpBonus;
			}
			else if (this.detailItem.mpBonus > 0)
			{
				amount = this.detailItem.mpBonus;
			}
			else if (this.detailItem.attackBonus > 0)
			{
				amount = this.detailItem.attackBonus;
			}
			else if (this.detailItem.defenseBonus > 0)
			{
				amount = this.detailItem.defenseBonus;
			}
			else if (this.detailItem.magicBonus > 0)
			{
				amount = this.detailItem.magicBonus;
			}
			else if (this.detailItem.spiritBonus > 0)
			{
				amount = this.detailItem.spiritBonus;
			}
			else if (this.detailItem.speedBonus > 0)
			{
				amount = this.detailItem.speedBonus;
			}
			else if (this.detailItem.luckBonus > 0)
			{
				amount = this.detailItem.luckBonus;
			}
			// The amount is split over the hit frames of both target layers, at least 1 per hit:
			// 50 damage over 3 hit frames deals 16 per hit, 48 in all. Non-positive amounts become
			// -1 and draw the miss image.
			if (GameWorld.shared.visibleCounts[this.currentStage.targetEffectSprite][1] + GameWorld.shared.visibleCounts[this.currentStage.targetEffectSprite][0] > 0)
			{
				if (amount > 0)
				{
					this.damageValues[i] = amount
							/ (GameWorld.shared.visibleCounts[this.currentStage.targetEffectSprite][1] + GameWorld.shared.visibleCounts[this.currentStage.targetEffectSprite][0]);

					this.damageValues[i] = Math.max(this.damageValues[i], 1);
				}
				else
				{
					this.damageValues[i] = -1;
				}
			}
		}
		// Layers with no frames count as done at once; without a caster effect the target effect
		// starts immediately.
		if (this.currentStage.hasCasterEffect)
		{
			this.casterFrontDone = GameWorld.shared.getFrameCount(this.currentStage.casterEffectSprite, 1) == 0;
			this.casterBackDone = GameWorld.shared.getFrameCount(this.currentStage.casterEffectSprite, 0) == 0;

			this.targetEffectStarted = false;
		}
		else
		{
			this.casterBackDone = true;
			this.casterFrontDone = true;
			this.targetEffectStarted = true;
		}
		this.targetFrontDone = GameWorld.shared.getFrameCount(this.currentStage.targetEffectSprite, 1) == 0;
		this.targetBackDone = GameWorld.shared.getFrameCount(this.currentStage.targetEffectSprite, 0) == 0;

		this.targetBackFrame = 0;
		this.casterBackFrame = 0;
		this.targetFrontFrame = 0;
		this.casterFrontFrame = 0;
		this.casterRowFirst = new Vector();
		this.casterRowLast = new Vector();
		this.targetRowFirsts = new Vector();
		this.targetRowLasts = new Vector();
		// Row lists are rebuilt each stage because units may have moved since the last one.
		if (this.currentStage.hasCasterEffect)
		{
			this.findCasterRows();
		}
		this.findTargetRows();
	}

	/**
	 * Since activeUnits is sorted by Y, the units sharing the caster's Y form one contiguous run;
	 * its first and last members are recorded and the walk stops at the first unit after the run.
	 */
	private void findCasterRows()
	{
		Stats rowFirst = null;
		boolean rowFound = false;
		Stats rowLast = null;
		this.casterRowFirst.removeAllElements();
		this.casterRowLast.removeAllElements();
		for (int i = 0; i < this.activeUnits.size(); ++i)
		{
			Stats unit2 = (Stats) this.activeUnits.elementAt(i);
			if (!rowFound)
			{
				if (unit2.posY == this.actingUnit.posY)
				{
					rowLast = unit2;
					rowFirst = unit2;
					rowFound = true;
				}
			}
			else
			{
				if (unit2.posY == this.actingUnit.posY)
				{
					rowLast = unit2;
				}
				else
				{
					this.casterRowFirst.addElement(rowFirst);
					this.casterRowLast.addElement(rowLast);
					return;
				}
			}
		}
		if (rowFound)
		{
			this.casterRowFirst.addElement(rowFirst);
			this.casterRowLast.addElement(rowLast);
		}
	}

	/**
	 * Records the first and last drawing-order unit of each target's row, one pair per target, so
	 * two targets in the same row add the same pair twice; contains checks are unaffected.
	 */
	private void findTargetRows()
	{
		Stats rowFirst = null;
		boolean rowFound = false;
		Stats rowLast = null;
		this.targetRowFirsts.removeAllElements();
		this.targetRowLasts.removeAllElements();
		for (int i = 0; i < this.targets.size(); ++i)
		{
			rowFound = false;
			for (int k = 0; k < this.activeUnits.size(); ++k)
			{
				Stats unit2 = (Stats) this.activeUnits.elementAt(k);
				if (!rowFound)
				{
					if (unit2.posY == ((Stats) this.targets.elementAt(i)).posY)
					{
						rowLast = unit2;
						rowFirst = unit2;
						rowFound = true;
					}
				}
				else
				{

					if (unit2.posY == ((Stats) this.targets.elementAt(i)).posY)
					{
						rowLast = unit2;
					}
					else
					{
						this.targetRowFirsts.addElement(rowFirst);
						this.targetRowLasts.addElement(rowLast);

						rowFound = false;
					}
				}
			}
			if (rowFound)
			{
				this.targetRowFirsts.addElement(rowFirst);
				this.targetRowLasts.addElement(rowLast);
			}
		}
	}

	/**
	 * Reads partyMembers and enemies, so it must run before clearBattleData nulls them, as
	 * releaseResources orders it.
	 */
	private void releaseUnitSprites()
	{
		for (int i = 0; i < this.partyMembers.length; ++i)
		{
			GameWorld.shared.unload(this.partyMembers[i].imageId, this.partyMembers[i].spriteId);
		}
		for (int i = 0; i < this.enemies.length; ++i)
		{
			GameWorld.shared.unload(this.enemies[i].imageId, this.enemies[i].spriteId);
		}
	}

	private void clearUnitFrames()
	{
		for (int i = 0; i < this.partyMembers.length; ++i)
		{
			this.partyMembers[i].playerImage = null;
		}
		Monster.enemyImage = null;
	}

	/**
	 * Resets everything the battle built, including Monster's shared drop, experience and gold
	 * fields and the collected item lists, so the next battle starts empty.
	 */
	private void clearBattleData()
	{
		this.selectedOption = 0;
		this.currentUnitIndex = 0;
		this.activeUnit = null;

		this.currentStage = null;
		this.turnOrder.removeAllElements();
		this.activeUnits.removeAllElements();
		this.partyMembers = null;
		this.enemies = null;

		for (int i = 0; i < this.damageNumbers.length; ++i)
		{
			this.damageNumbers[i] = null;
		}
		this.damageNumbers = null;
		if (Monster.droppedItems != null)
		{
			for (int i = 0; i < Monster.droppedItems.length; ++i)
			{
				Monster.droppedItems[i] = null;
			}
			Monster.droppedItems = null;
		}
		if (BattleScreen.itemArray != null)
		{
			for (int i = 0; i < BattleScreen.itemArray.length; ++i)
			{
				BattleScreen.itemArray[i] = null;
			}
			BattleScreen.itemArray = null;
		}
		BattleScreen.collectedItems = null;

		Monster.expReward = 0;
		Monster.goldReward = 0;
	}

	/**
	 * Order matters: images and unit sprites are released before clearBattleData drops the unit
	 * arrays; sprite 300 holds the status overlays.
	 */
	public void releaseResources()
	{
		BattleScreen.backdropImage = null;

		int[] ids =
				{
						0, 1, 2, 3, 4, 5, 6, 7, 8
				};
		clearImages(battleImages, ids);

		int[] ids1 =
				{
						0, 1, 5, 7, 11, 16, 19, 32, 33
				};
		clearImages(uiImages, ids1);

		this.releaseUnitSprites();
		this.clearUnitFrames();
		GameWorld.shared.unload(300, 300);

		this.clearBattleData();
	}

	/**
	 * The parameter named subState receives the previous state and screenId the new one. Entering
	 * 1, 4, 7, 15 or 16 frees the previous state's images, and the new state's images are then
	 * loaded.
	 */
	public void onStateChanged(byte subState, byte screenId)
	{
		switch (screenId)
		{
			case 1:
			case 4:
			case 7:
			case 15:
			case 16:
				this.releaseStateImages(subState);
				break;
		}

		this.loadStateImages(screenId);
	}

	/**
	 * Frees the same id lists that loadStateImages loads for each state; the two tables must be
	 * changed together.
	 */
	public void releaseStateImages(byte stateId)
	{
		switch (stateId)
		{
			case 6:
			{
				int[] ids =
						{
								4, 6, 9, 14, 17, 18, 25
						};
				clearImages(uiImages, ids);
			}
			break;
			case 5:
			{
				int[] ids =
						{
								25, 10
						};
				clearImages(uiImages, ids);
			}
			break;
			case 15:
			case 16:
			{
				int[] ids =
						{
								4, 25
						};
				clearImages(uiImages, ids);
			}
			break;
			case 18:
			{
				int[] ids =
						{
								25
						};
				clearImages(uiImages, ids);
			}
			break;
		}
	}

	public void loadStateImages(byte stateId)
	{
		switch (stateId)
		{
			case 6:
			{
				int[] ids =
						{
								4, 6, 9, 14, 17, 18, 25
						};
				loadImages(uiImages, ids, "n");
			}
			break;
			case 5:
			{
				int[] ids =
						{
								25, 10
						};
				loadImages(uiImages, ids, "n");
			}
			break;
			case 15:
			case 16:
			{
				int[] ids =
						{
								4, 25
						};
				loadImages(uiImages, ids, "n");
			}
			break;
			case 18:
			{
				int[] ids =
						{
								25
						};
				loadImages(uiImages, ids, "n");
			}
			break;
		}
	}

	/**
	 * Clamps stats and clears all battle-only boosts and status on every party member, returns the
	 * selected hero to its tile and facing on the map, then loads the game screen with argument
	 * 60.
	 */
	private void endBattle()
	{
		for (int i = 0; i < this.partyMembers.length; ++i)
		{
			this.partyMembers[i].clampStats();

			this.partyMembers[i].setMode((byte) 0, true);
			this.partyMembers[i].animTick = 0;

			this.partyMembers[i].attackBoost = 0;
			this.partyMembers[i].defenseBoost = 0;

			this.partyMembers[i].poisonDamage = 0;

			this.partyMembers[i].statusTurns = 0;
			this.partyMembers[i].status = 0;
		}
		this.heroes[this.selectedHero].warpTo(this.heroes[this.selectedHero].tileId, this.heroes[this.selectedHero].facing);
		this.core.loadingScene.load(this, this.core.gameScreen, (byte) 60);
	}

	private void handleCommandKey(int key)
	{
		// next option for each direction key, indexed by the current option
		byte[][] table = new byte[][]
		{
			{
				2, 4, 1, 3
			},
			{
				-1, -1, -1, 0
			},
			{
				-1, 0, -1, -1
			},
			{
				-1, -1, 0, -1
			},
			{
				0, -1, -1, -1
			}
		};
		// Arrow keys map to directions 0 to 3 (up, down, left, right on the cross, matching the
		// offsets in drawCommandCross).
		int direction = 0;
		switch (key)
		{
			case -1:
				direction = 0;
				break;
			case -2:
				direction = 1;
				break;
			case -3:
				direction = 2;
				break;
			case -4:
				direction = 3;
				break;
			case -5:
			case -6:
				// A confirm commits the highlighted option and falls through to the default
				// return, so the cursor code below never runs for it.
				this.activeUnit.queuedAction = this.selectedOption;
				switch (this.activeUnit.queuedAction)
				{
					case 1:
						enterBattleState(this.screenId, (byte) 5);
						break;
					case 3:
						enterBattleState(this.screenId, (byte) 6);
						break;
					case 2:
						// Defending ends the turn at once; the stance lasts until state 2 of this
						// unit's next turn.
						this.activeUnit.blocking = true;
						this.activeUnit.resetAnim((byte) 5);
						this.nextTurn();
						break;
					case 4:
						// Escape goes to the leave state only when Combat.rollEscape succeeds and
						// canEscape is set; otherwise the message state with tip 0 follows, and
						// dismissing it ends the turn.
						if (!Combat.rollEscape(this.partyMembers,
								this.enemies)
								|| !canEscape)
						{
							enterBattleState(this.screenId, (byte) 8);
						}
						else
						{
							enterBattleState(this.screenId, (byte) 1);
						}
						break;
					case 0:
						this.skillId = this.activeUnit.attackSkillId;
						this.stageIndex = 0;

						this.currentStage = GameConstants.skillStages[GameConstants.skills[this.skillId].stages[this.stageIndex][0]];
						enterBattleState(this.screenId, (byte) 7);
						break;
				}
			default:
				return;
		}
		// Under status 4, up and down always start from the centre, reaching only option 2 or 4,
		// and neither has left or right moves in the table.
		if (this.activeUnit.status == 4 && direction < 2)
		{
			this.selectedOption = 0;
		}
		byte next;
		// A negative entry means no move in that direction, so the option stays put; from the
		// centre, up gives 2, down 4, left 1 and right 3.
		if ((next = table[this.selectedOption][direction]) >= 0)
		{
			this.selectedOption = next;
		}
	}

	/**
	 * A message raised from the command cross (failed escape) ends the turn; any other origin
	 * returns to the state it came from.
	 */
	private void handleMessageKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			case -7:
				if (this.subState == 4)
				{
					this.nextTurn();
				}
				else
				{
					enterBattleState(this.screenId, this.subState);
				}
				break;
		}
	}

	private void handleSkillKey(int key)
	{
		switch (key)
		{
			case -2:
				this.listCursor = this.moveCursor(-2, this.activeUnit.skillCount, this.pageRows, this.listCursor);

				wrapText(textTables[3][this.activeUnit.skills[this.listCursor][0]], 144, 38, 0);
				break;
			case -1:
				this.listCursor = this.moveCursor(-1, this.activeUnit.skillCount, this.pageRows, this.listCursor);

				wrapText(textTables[3][this.activeUnit.skills[this.listCursor][0]], 144, 38, 0);
				break;
			case -5:
			case -6:
				// Too little MP shows message tip 1 and keeps the unit on the skill menu after
				// dismissal.
				if (this.activeUnit.curMp < GameConstants.skills[this.activeUnit.skills[this.listCursor][0]].mpCost)
				{
					enterBattleState(this.screenId, (byte) 8);
					return;
				}
				this.skillId = this.activeUnit.skills[this.listCursor][0];
				this.stageIndex = 0;

				this.currentStage = GameConstants.skillStages[GameConstants.skills[this.skillId].stages[this.stageIndex][0]];
				enterBattleState(this.screenId, (byte) 7);
				break;
			case -7:
				enterBattleState(this.screenId, (byte) 4);
				break;
		}
	}

	private void handleTargetSelectKey(int key)
	{
		byte targetSide;
		byte targetScope;
		// Side and scope come from the item when using one, otherwise from the skill, the same way
		// selectDefaultTargets chose the defaults.
		if (this.activeUnit.queuedAction == 3)
		{
			targetSide = this.detailItem.targetSide;
			targetScope = this.detailItem.targetScope;
		}
		else
		{
			targetSide = GameConstants.skills[this.skillId].targetSide;
			targetScope = GameConstants.skills[this.skillId].targetScope;
		}
		Stats[] units = this.getUnitsFor(targetSide == 0);
		switch (key)
		{
			case -2:
				// All-target scope has nothing to move between.
				if (targetScope == 1)
				{
					return;
				}
				Stats unit = this.nextAliveUnit(units, (Stats) this.selectedTargets.elementAt(0));

				this.selectedTargets.removeAllElements();
				this.selectedTargets.addElement(unit);
				break;
			case -1:
				if (targetScope == 1)
				{
					return;
				}
				unit = this.previousAliveUnit(units, (Stats) this.selectedTargets.elementAt(0));

				this.selectedTargets.removeAllElements();
				this.selectedTargets.addElement(unit);
				break;
			case -5:
			case -6:
				switch (this.activeUnit.queuedAction)
				{
					case 1:
						// Healing skills aimed at allies are refused when every selected target is
						// at full HP; status types 1 and 2 are exempt because they raise attack or
						// defence instead.
						if (targetSide != 0
								&& GameConstants.skills[this.skillId].statusType != 1
								&& GameConstants.skills[this.skillId].statusType != 2)
						{
							boolean fullHp = true;
							for (int i = 0; i < this.selectedTargets.size(); ++i)
							{
								fullHp &= ((Stats) this.selectedTargets.elementAt(i)).curHp >= ((Stats) this.selectedTargets.elementAt(i)).maxHp;
							}
							if (fullHp)
							{
								enterBattleState(this.screenId, (byte) 8);
								return;
							}
						}
						// Heroes pay MP only on confirmation here, while enemies pay in
						// chooseEnemyAction.
						this.actingUnit.curMp -= GameConstants.skills[this.skillId].mpCost;
						this.hasSavedPosition = false;

						enterBattleState(this.screenId, (byte) 9);
						break;
					case 0:
						this.hasSavedPosition = false;

						enterBattleState(this.screenId, (byte) 9);
						break;
					case 3:
						// Ally items other than type 10 and the status 1 and 2 items are refused
						// when targets are already full in what the item restores: both HP and MP,
						// HP only, or MP only.
						if (targetSide != 0
								&& this.detailItem.type != 10
								&& this.detailItem.statusType != 1
								&& this.detailItem.statusType != 2)
						{
							boolean fullStats = true;
							if (this.detailItem.hpBonus != 0
									&& this.detailItem.mpBonus != 0)
							{
								for (int i = 0; i < this.selectedTargets.size(); ++i)
								{
									if (((Stats) this.selectedTargets.elementAt(i)).curHp < ((Stats) this.selectedTargets.elementAt(i)).maxHp || ((Stats) this.selectedTargets.elementAt(i)).curMp < ((Stats) this.selectedTargets.elementAt(i)).maxMp)
									{
										fullStats &= false;
									}
								}
							}
							else if (this.detailItem.hpBonus != 0
									&& this.detailItem.mpBonus == 0)
							{
								for (int i = 0; i < this.selectedTargets.size(); ++i)
								{
									if (((Stats) this.selectedTargets.elementAt(i)).curHp < ((Stats) this.selectedTargets.elementAt(i)).maxHp)
									{
										fullStats &= false;
									}
								}
							}
							else if (this.detailItem.mpBonus != 0
									&& this.detailItem.hpBonus == 0)
							{
								for (int i = 0; i < this.selectedTargets.size(); ++i)
								{
									if (((Stats) this.selectedTargets.elementAt(i)).curMp < ((Stats) this.selectedTargets.elementAt(i)).maxMp)
									{
										fullStats &= false;
									}
								}
							}
							if (fullStats)
							{
								enterBattleState(this.screenId, (byte) 8);
								return;
							}
						}
						this.hasSavedPosition = false;
						enterBattleState(this.screenId, (byte) 9);
						break;
				}
				break;
			case -7:
				// Cancel goes back to the menu the action came from.
				switch (this.activeUnit.queuedAction)
				{
					case 1:
						enterBattleState(this.screenId, (byte) 5);
						break;
					case 3:
						enterBattleState(this.screenId, (byte) 6);
						break;
					case 0:
						enterBattleState(this.screenId, (byte) 4);
						break;
				}
				break;
		}
	}

	private void handleItemKey(int key)
	{
		switch (key)
		{
			// Left and right toggle between the consumables tab (menuCursor 4) and the thrown
			// items tab (5), refilter the list and start at its top.
			case -4:
			case -3:
				if (this.menuCursor == 4)
				{
					this.menuCursor = 5;
				}
				else
				{
					this.menuCursor = 4;
				}
				if (this.menuCursor == 4)
				{
					this.filterConsumables();
				}
				else
				{
					this.filterThrownItems();
				}

				this.listCursor = 0;
				this.listWindow = 0;
				if (!visibleList.isEmpty())
				{
					this.detailItem = (ItemTemplate) visibleList.elementAt(0);
				}
				else
				{
					this.detailItem = null;
				}
				break;
			case -5:
			case -6:
				// Item use plays a fixed stage from GameConstants.settings, index 11 for type 12
				// items and 10 for all others; with no item selected the confirm returns to the
				// command cross.
				if (this.detailItem != null)
				{
					if (this.detailItem.type != 12)
					{
						this.currentStage = GameConstants.skillStages[GameConstants.settings[10]];
					}
					else
					{
						this.currentStage = GameConstants.skillStages[GameConstants.settings[11]];
					}
					enterBattleState(this.screenId, (byte) 7);
				}
				else
				{
					enterBattleState(this.screenId, (byte) 4);
				}
				break;
			case -7:
				enterBattleState(this.screenId, (byte) 4);
				break;
			case -2:
				if (this.detailItem != null)
				{
					this.listCursor = this.moveCursor(-2, this.visibleList.size(), this.pageRows, this.listCursor);
					this.detailItem = (ItemTemplate) this.visibleList.elementAt(this.listCursor);
				}
				break;
			case -1:
				if (this.detailItem != null)
				{
					this.listCursor = this.moveCursor(-1, this.visibleList.size(), this.pageRows, this.listCursor);
					this.detailItem = (ItemTemplate) this.visibleList.elementAt(this.listCursor);
				}
				break;
			// Key code 51 is KEY_NUM3 in MIDP; it opens the detail view of the highlighted item
			// and remembers the current state in subState.
			case 51:
				if (this.detailItem != null)
				{
					hoverItem = this.detailItem;
					this.subState = this.screenId;
					changeState(this.screenId, (byte) 22);

					enterBattleState(this.screenId, (byte) 21);
				}
				break;
		}
	}

	/**
	 * Reuses the item list handlers with one representative key per action and rewraps the
	 * description of the new item; cancel returns to the list, which keeps its cursor because it
	 * was entered from 21.
	 */
	private void handleItemDetailKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
				this.handleItemKey(-6);
				break;
			case -4:
			case -3:
				this.handleItemKey(-3);
				if (this.detailItem != null)
				{
					wrapText(textTables[5][this.detailItem.id], 144, 38, 0);
				}
				break;
			case -2:
				this.handleItemKey(-2);
				if (this.detailItem != null)
				{
					wrapText(textTables[5][this.detailItem.id], 144, 38, 0);
				}
				break;
			case -1:
				this.handleItemKey(-1);
				if (this.detailItem != null)
				{
					wrapText(textTables[5][this.detailItem.id], 144, 38, 0);
				}
				break;
			case -7:
				enterBattleState(this.screenId, (byte) 6);
				break;
		}
	}

	/**
	 * Any key closes the detail overlay, restoring the state saved in subState and clearing
	 * hoverItem.
	 */
	private void handleExitKey(int key)
	{
		changeState(this.screenId, this.subState);
		this.subState = 0;

		this.hoverItem = null;
	}

	private void handleListKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			// Leaving the drop list starts experience from the first party member; the scroll keys
			// only work once itemArray exists.
			case -7:
				this.currentUnitIndex = 0;
				enterBattleState(this.screenId, (byte) 15);
				break;
			case -2:
				if (BattleScreen.itemArray != null)
				{
					this.listCursor = this.moveCursor(-2, BattleScreen.itemArray.length, this.pageRows, this.listCursor);
				}
				break;
			case -1:
				if (BattleScreen.itemArray != null)
				{
					this.listCursor = this.moveCursor(-1, BattleScreen.itemArray.length, this.pageRows, this.listCursor);
				}
				break;
		}
	}

	private void handleLevelUpKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			case -7:
				enterBattleState(this.screenId, (byte) 16);
				break;
		}
	}

	private void handleLevelStatsKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			case -7:
				// One level has been shown; more levels show another stats screen, unless the
				// member has reached 99, otherwise the next member gets experience or the battle
				// ends when none are left.
				--this.pendingLevelUps;
				if (this.pendingLevelUps > 0
						&& this.partyMembers[this.currentUnitIndex].level < 99)
				{
					enterBattleState(this.screenId, (byte) 16);
				}
				else
				{
					++this.currentUnitIndex;
					if (this.currentUnitIndex >= this.partyMembers.length)
					{
						enterBattleState(this.screenId, (byte) 1);
					}
					else
					{
						enterBattleState(this.screenId, (byte) 15);
					}
				}
				break;
		}
	}

	private void handleGameOverKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			case -7:
				enterBattleState(this.screenId, (byte) 20);
				break;
		}
	}

	private void handleVictoryKey(int key)
	{
		switch (key)
		{
			case -5:
			case -6:
			case -7:
				enterBattleState(this.screenId, (byte) 18);
				break;
		}
	}

	/**
	 * A unit whose statusTurns have run out loses status, boosts and poison before the switch, so
	 * poison with statusTurns 1 still ticks this turn and is cleared next turn. Status 4 lets
	 * heroes act on a limited cross and makes enemies lose the turn; status 5 makes everyone lose
	 * it.
	 */
	private void applyStatusEffects()
	{
		if (this.activeUnit.statusTurns == 0)
		{
			this.activeUnit.attackBoost = 0;
			this.activeUnit.defenseBoost = 0;
			this.activeUnit.status = 0;
			this.activeUnit.poisonDamage = 0;
		}
		switch (this.activeUnit.status)
		{
			case 0:
				enterBattleState(this.screenId, (byte) 4);
				break;
			case 4:
				--this.activeUnit.statusTurns;

				if (this.heroTurn)
				{
					enterBattleState(this.screenId, (byte) 4);
				}
				else
				{
					this.nextTurn();
				}
				break;
			case 5:
				--this.activeUnit.statusTurns;

				this.nextTurn();
				break;
			case 3:
				--this.activeUnit.statusTurns;

				enterBattleState(this.screenId, (byte) 3);
				break;
			default:
				--this.activeUnit.statusTurns;

				enterBattleState(this.screenId, (byte) 4);
				break;
		}
	}

	/**
	 * Waits until the hit animation is over and every number has expired before deciding; a unit
	 * that survived goes to commands, one that died is counted off its side and the death fade
	 * begins.
	 */
	private void updatePoisonDamage()
	{
		this.removeExpiredHits();
		if (this.activeUnit.animDone)
		{
			boolean allEmpty = true;
			for (int i = 0; i < this.damageNumbers.length; ++i)
			{
				allEmpty = (allEmpty && this.damageNumbers[i].size() == 0);
			}
			if (allEmpty)
			{
				if (this.activeUnit.curHp > 0)
				{
					enterBattleState(this.screenId, (byte) 4);
				}
				else
				{
					this.activeUnit.alive = false;

					if (this.activeUnit.side == 2)
					{
						--this.remainingEnemies;
					}
					else
					{
						--this.remainingHeroes;
					}
					enterBattleState(this.screenId, (byte) 13);
				}
			}
		}
	}

	/**
	 * Weighted pick: skills[i][1] is a percent weight, taken from a 1 to 100 roll over the usable
	 * skills only. With usable weights 30 and 20, a roll of 45 picks the second skill, and a roll
	 * of 70 leaves nothing, so the unit falls back to its basic attack.
	 */
	private void chooseEnemyAction()
	{
		if (this.heroTurn)
		{
			return;
		}
		this.selectedOption = 0;

		short chosenSkill = -1;

		int roll = MainCanvas.randomInt(1, 100);
		for (int i = 0; i < this.activeUnit.skillCount; ++i)
		{
			if (this.skillUsable[i])
			{
				if (roll <= this.activeUnit.skills[i][1])
				{
					this.activeUnit.queuedAction = 1;

					chosenSkill = this.activeUnit.skills[i][0];

					this.selectedOption = (byte) i;
					break;
				}
				roll -= this.activeUnit.skills[i][1];
			}
		}
		if (chosenSkill == -1)
		{
			this.activeUnit.queuedAction = 0;

			chosenSkill = this.activeUnit.attackSkillId;
		}
		this.skillId = chosenSkill;
		this.stageIndex = 0;

		this.currentStage = GameConstants.skillStages[GameConstants.skills[this.skillId].stages[this.stageIndex][0]];

		if (this.activeUnit.queuedAction == 1)
		{
			// Enemies pay MP as soon as the skill is picked.
			this.activeUnit.curMp -= GameConstants.skills[this.skillId].mpCost;
		}
		enterBattleState(this.screenId, (byte) 7);
	}

	private void resolveTargets()
	{
		this.targets = null;
		this.targets = new Vector();
		// Items hit exactly the selected targets and never roll criticals or misses.
		if (this.actingUnit.queuedAction == 3)
		{
			this.criticalHit = false;
			this.targets = this.selectedTargets;
			this.moveToAttackPosition(this.currentStage.approachMode);
			return;
		}
		// Scopes compare through (scope + 1) / 2, which maps 0 to 0 and both 1 and 2 to 1, so a
		// full-screen stage of an all-target skill still uses the player's selection.
		if (this.currentStage.targetSide == GameConstants.skills[this.skillId].targetSide
				&& (this.currentStage.targetScope + 1) / 2 == (GameConstants.skills[this.skillId].targetScope + 1) / 2)
		{
			this.targets = this.selectedTargets;
		}
		else
		{
			// A stage aimed elsewhere than the skill retargets: all living units on its side for
			// wide scopes, a random living unit for a single opponent, or the caster itself for a
			// single ally.
			Stats[] units = this.getUnitsFor(this.currentStage.targetSide == 0);
			if (this.currentStage.targetScope != 0)
			{
				for (int i = 0; i < units.length; ++i)
				{
					if (units[i].alive)
					{
						this.targets.addElement(units[i]);
					}
				}
			}
			else if (this.currentStage.targetSide != 1)
			{
				int index = MainCanvas.randomInt(0, units.length - 1);
				for (int i = 0; i < units.length; ++i)
				{
					if (units[(index + i) % units.length].alive)
					{
						this.targets.addElement(units[(index + i) % units.length]);
						break;
					}
				}
			}
			else
			{
				this.targets.addElement(this.actingUnit);
			}
		}
		// Criticals and evasion are rolled for basic attacks and for skill stages aimed at
		// opponents; a critical leaves every target hit.
		if (this.actingUnit.queuedAction == 0 || this.actingUnit.queuedAction == 1
				&& this.currentStage.targetSide == 0)
		{
			this.criticalHit = Combat.rollCritical(this.actingUnit);
			this.targetMissed = new boolean[this.targets.size()];
			if (!this.criticalHit)
			{
				for (int i = 0; i < this.targetMissed.length; ++i)
				{
					this.targetMissed[i] = Combat.rollEvade(this.actingUnit, (Stats) this.targets.elementAt(i));
				}
			}
		}
		this.moveToAttackPosition(this.currentStage.approachMode);
	}

	/**
	 * A stage is complete when all four effect layers are done and both the actor's and every
	 * target's animations have finished; for items and a skill's last stage every number must also
	 * have expired before state 12.
	 */
	private void updateActionAnim()
	{
		if (this.screenEffectTimer == 0)
		{
			this.screenEffect = 0;
		}

		this.removeExpiredHits();

		if (this.currentStage.hasCasterEffect)
		{
			this.updateCasterAnim();
		}
		if (this.targetEffectStarted)
		{
			this.updateTargetAnim();
		}

		if (this.casterFrontDone && this.targetFrontDone && this.casterBackDone
				&& this.targetBackDone && this.actingUnit.animDone)
		{
			boolean allReady = true;
			for (int i = 0; i < this.targets.size(); ++i)
			{
				allReady = (allReady && ((Stats) this.targets.elementAt(i)).animDone);
			}
			if (this.activeUnit.queuedAction == 3 || this.stageIndex == GameConstants.skills[this.skillId].stageCount - 1)
			{
				for (int i = 0; i < this.damageNumbers.length; ++i)
				{
					allReady = (allReady && this.damageNumbers[i].size() == 0);
				}
				if (!allReady)
				{
					return;
				}
			}
			if (allReady)
			{
				enterBattleState(this.screenId, (byte) 12);
			}
		}
	}

	private void finishActionStage()
	{
		// Items apply their status to the selected targets when statusChance beats a 0 to 99 roll,
		// so a chance of 30 succeeds on rolls 0 to 29; status type 6 skips the roll.
		if (this.activeUnit.queuedAction == 3)
		{
			if (this.detailItem.statusType != 6
					&& this.detailItem.statusChance > MainCanvas.randomInt(0, 99))
			{
				for (int i = 0; i < this.selectedTargets.size(); ++i)
				{
					((Stats) this.selectedTargets.elementAt(i)).status = this.detailItem.statusType;
					((Stats) this.selectedTargets.elementAt(i)).statusTurns = this.detailItem.statusTurns;
					((Stats) this.selectedTargets.elementAt(i)).statusAnimTick = 0;
					switch (this.detailItem.statusType)
					{
						case 1:
							((Stats) this.selectedTargets.elementAt(i)).attackBoost = this.detailItem.statusPower;
							break;
						case 2:
							((Stats) this.selectedTargets.elementAt(i)).defenseBoost = this.detailItem.statusPower;
							break;
						case 3:
							((Stats) this.selectedTargets.elementAt(i)).poisonDamage = (short) Combat.poisonDamage(this.detailItem.statusPower, (Stats) this.selectedTargets.elementAt(i));
							break;
					}
				}
			}
			GameWorld.shared.unload(this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite);
			GameWorld.shared.unload(this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite);
			this.currentStage = null;

			// Units at 0 HP are marked dead only now, after the stage has been drawn; any death
			// starts the fade, otherwise the actor walks home and the turn ends on arrival.
			boolean hasDeadUnit = false;
			for (int i = 0; i < this.activeUnits.size(); ++i)
			{
				if (((Stats) this.activeUnits.elementAt(i)).curHp <= 0)
				{
					((Stats) this.activeUnits.elementAt(i)).alive = false;
					hasDeadUnit = true;
				}
			}
			if (hasDeadUnit)
			{
				enterBattleState(this.screenId, (byte) 13);
				return;
			}
			this.targetX = this.actingUnit.homeX;
			this.targetY = this.actingUnit.homeY;
			enterBattleState(this.screenId, (byte) 10);
		}
		else
		{
			GameWorld.shared.unload(this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite);
			GameWorld.shared.unload(this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite);
			this.currentStage = null;

			// Skills advance to their next stage; only after the last one does the status roll run
			// and the return home begin.
			++this.stageIndex;
			if (this.stageIndex >= GameConstants.skills[this.skillId].stageCount)
			{
				if (GameConstants.skills[this.skillId].statusType != 6
						&& GameConstants.skills[this.skillId].statusChance > MainCanvas.randomInt(0, 99))
				{
					for (int i = 0; i < this.selectedTargets.size(); ++i)
					{
						((Stats) this.selectedTargets.elementAt(i)).status = GameConstants.skills[this.skillId].statusType;
						((Stats) this.selectedTargets.elementAt(i)).statusTurns = GameConstants.skills[this.skillId].statusTurns;
						((Stats) this.selectedTargets.elementAt(i)).statusAnimTick = 0;
						switch (GameConstants.skills[this.skillId].statusType)
						{
							case 1:
								((Stats) this.selectedTargets.elementAt(i)).attackBoost = GameConstants.skills[this.skillId].statusPower;
								break;
							case 2:
								((Stats) this.selectedTargets.elementAt(i)).defenseBoost = GameConstants.skills[this.skillId].statusPower;
								break;
							case 3:
								((Stats) this.selectedTargets.elementAt(i)).poisonDamage = (short) Combat.poisonDamage(GameConstants.skills[this.skillId].statusPower, (Stats) this.selectedTargets.elementAt(i));
								break;
						}
					}
				}
				boolean hasDeadUnit = false;
				for (int i = 0; i < this.activeUnits.size(); ++i)
				{
					if (((Stats) this.activeUnits.elementAt(i)).curHp <= 0)
					{
						((Stats) this.activeUnits.elementAt(i)).alive = false;
						hasDeadUnit = true;
					}
				}
				if (hasDeadUnit)
				{
					enterBattleState(this.screenId, (byte) 13);
					return;
				}
				this.targetX = this.actingUnit.homeX;
				this.targetY = this.actingUnit.homeY;
				enterBattleState(this.screenId, (byte) 10);
			}
			else
			{
				// Another stage follows: load its data and go back to resolution to choose targets
				// and movement for it.
				this.currentStage = GameConstants.skillStages[GameConstants.skills[this.skillId].stages[this.stageIndex][0]];
				enterBattleState(this.screenId, (byte) 9);
			}
		}
	}

	/**
	 * When the fade sprite has played all its frames, units not marked statsReady are removed from
	 * both lists, and the index only advances when nothing was removed. Once none remain, a living
	 * actor walks home, and otherwise victory is checked before defeat, so a double wipe-out
	 * counts as a win.
	 */
	private void updateDeathFade()
	{
		int i = 0;
		while (i < this.activeUnits.size())
		{
			Stats unit = (Stats) this.activeUnits.elementAt(i);
			if (this.fadeTimer >= GameWorld.shared.getFrameCount(301, 0) && !unit.statsReady)
			{
				this.activeUnits.removeElement(unit);
				this.turnOrder.removeElement(unit);
			}
			else
			{
				++i;
			}
		}

		boolean fadeComplete = true;
		for (int k = 0; k < this.activeUnits.size(); ++k)
		{
			Stats unit = (Stats) this.activeUnits.elementAt(k);
			fadeComplete = (fadeComplete && unit.statsReady);
		}

		if (fadeComplete)
		{
			GameWorld.shared.unload(301, 301);

			if (this.activeUnit.alive)
			{
				this.targetX = this.activeUnit.homeX;
				this.targetY = this.activeUnit.homeY;
				enterBattleState(this.screenId, (byte) 10);
			}
			else
			{
				if (this.remainingEnemies <= 0)
				{
					enterBattleState(this.screenId, (byte) 14);
					return;
				}
				if (this.remainingHeroes <= 0)
				{
					enterBattleState(this.screenId, (byte) 19);
					return;
				}
				this.nextTurn();
			}
		}
	}

	/**
	 * Repaints the whole field only when sceneDirty, then clears it so later draws in the same
	 * frame skip the work.
	 */
	private void drawSceneIfNeeded()
	{
		if (this.sceneDirty)
		{
			this.drawBackground();
			for (int i = 0; i < this.activeUnits.size(); ++i)
			{
				Stats unit = (Stats) this.activeUnits.elementAt(i);

				unit.animTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, unit.imageId, unit.spriteId, unit.animIndex, unit.animTick, unit.side == 0);
				this.drawUnitStatus(unit);

				if (unit.status != 0)
				{
					unit.statusAnimTick = GameWorld.shared.drawTransformed(unit.posX, unit.posY, 300, 300, unit.status - 1, unit.statusAnimTick, unit.side == 0);
				}
			}
			this.sceneDirty = false;
		}
	}

	/**
	 * Health bar 54 pixels above the unit: a dark 18 by 5 frame with a 3 pixel fill 16 * curHp /
	 * maxHp wide, so 30 of 120 HP fills 4 pixels.
	 */
	private void drawUnitStatus(Stats unit)
	{
		this.fillRect(0, unit.posX + (unit.side == 0 ? -15 : -3), unit.posY - 54, 18, 5, 0);
		this.fillRect(16711680, unit.posX + (unit.side == 0 ? -14 : -2), unit.posY - 53, 16
				* unit.curHp / unit.maxHp, 3, 0);
	}

	/**
	 * Full-screen back layers: caster effects with placement 2 are centred on the acting side's
	 * middle slot, target effects with scope 2 on the target side's middle slot, mirrored on enemy
	 * turns.
	 */
	private void drawBackEffects()
	{
		if (this.currentStage.hasCasterEffect && !this.casterBackDone && this.currentStage.casterEffectPlacement == 2)
		{
			GameWorld.shared.drawTransformed(this.heroTurn ? BattleScreen.partySlots[2][1][0]
					: BattleScreen.enemySlots[2][1][0]
					, this.heroTurn ? BattleScreen.partySlots[2][1][1]
					: BattleScreen.enemySlots[2][1][1]
					, this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite, 0, this.casterBackFrame, !this.heroTurn);
		}
		if (this.targetEffectStarted && !this.targetBackDone && this.currentStage.targetScope == 2)
		{
			GameWorld.shared.drawTransformed(this.heroTurn ^ this.currentStage.targetSide == 0 ? BattleScreen.partySlots[2][1][0]
					: BattleScreen.enemySlots[2][1][0]
					, this.heroTurn ^ this.currentStage.targetSide == 0 ? BattleScreen.partySlots[2][1][1]
					: BattleScreen.enemySlots[2][1][1]
					, this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite, 0, this.targetBackFrame, !this.heroTurn);
		}
	}

	/**
	 * Front layers of the same full-screen effects, drawn after all units so they cover them.
	 */
	private void drawFrontEffects()
	{
		if (this.currentStage.hasCasterEffect && !this.casterFrontDone && this.currentStage.casterEffectPlacement == 2)
		{
			GameWorld.shared.drawTransformed(this.heroTurn ? BattleScreen.partySlots[2][1][0]
					: BattleScreen.enemySlots[2][1][0]
					, this.heroTurn ? BattleScreen.partySlots[2][1][1]
					: BattleScreen.enemySlots[2][1][1]
					, this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite, 1, this.casterFrontFrame, !this.heroTurn);
		}
		if (this.targetEffectStarted && !this.targetFrontDone && this.currentStage.targetScope == 2)
		{
			GameWorld.shared.drawTransformed(this.heroTurn ^ this.currentStage.targetSide == 0 ? BattleScreen.partySlots[2][1][0]
					: BattleScreen.enemySlots[2][1][0]
					, this.heroTurn ^ this.currentStage.targetSide == 0 ? BattleScreen.partySlots[2][1][1]
					: BattleScreen.enemySlots[2][1][1]
					, this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite, 1, this.targetFrontFrame, !this.heroTurn);
		}
	}

	/**
	 * Back layers of row-anchored effects, drawn before the first unit of the caster's row or of a
	 * target's row so they appear behind that row.
	 */
	private void drawRowBackEffects(Stats unit, int targetIndex)
	{
		if (this.casterRowFirst.contains(unit) && this.currentStage.casterEffectPlacement != 2
				&& this.currentStage.hasCasterEffect && !this.casterBackDone)
		{
			GameWorld.shared.drawTransformed(this.actingUnit.posX, this.actingUnit.posY, this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite, 0, this.casterBackFrame, !this.heroTurn);
		}
		if (this.targetRowFirsts.contains(unit) && this.currentStage.targetScope != 2
				&& this.targetEffectStarted && !this.targetBackDone)
		{
			GameWorld.shared.drawTransformed(((Stats) this.targets.elementAt(targetIndex)).posX,
					((Stats) targets.elementAt(targetIndex)).posY, this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite, 0, this.targetBackFrame, !this.heroTurn);
		}
	}

	/**
	 * Front layers of row-anchored effects, drawn after the last unit of the row so they cover it.
	 */
	private void drawRowFrontEffects(Stats unit, int targetIndex)
	{
		if (this.casterRowLast.contains(unit) && !this.casterFrontDone
				&& this.currentStage.hasCasterEffect && this.currentStage.casterEffectPlacement != 2)
		{
			GameWorld.shared.drawTransformed(this.actingUnit.posX, this.actingUnit.posY, this.currentStage.casterEffectImage, this.currentStage.casterEffectSprite, 1, this.casterFrontFrame, !this.heroTurn);
		}
		if (this.targetRowLasts.contains(unit) && this.currentStage.targetScope != 2
				&& this.targetEffectStarted && !this.targetFrontDone)
		{
			GameWorld.shared.drawTransformed(((Stats) this.targets.elementAt(targetIndex)).posX,
					((Stats) targets.elementAt(targetIndex)).posY, this.currentStage.targetEffectImage, this.currentStage.targetEffectSprite, 1, this.targetFrontFrame, !this.heroTurn);
		}
	}

	/**
	 * Digits come from a strip of ten glyphs in battleImages 4 plus twice the style, one further
	 * for criticals, and are drawn right to left centred on the unit. For 123 with glyphs 8 wide,
	 * digit 3 lands at posX + 4, 2 at posX - 4 and 1 at posX - 12. A negative amount draws the
	 * single miss image instead.
	 */
	private void drawDamageNumber(Hitbox hit)
	{
		int digits = countDigits(hit.amount);
		int imageIndex = hit.digitStyle * 2 + 4;
		int place = 1;
		if (hit.amount >= 0)
		{
			if (hit.critical)
			{
				++imageIndex;
			}

			int digitWidth = battleImages[imageIndex].getWidth() / 10;
			int height = battleImages[imageIndex].getHeight();
			for (int j = 0; j < digits; j++)
			{
				int digit = (hit.amount / place) % 10;
				place *= 10;
				drawImageClip(battleImages[imageIndex],
				(hit.posX + digits * digitWidth / 2) - (j + 1) * digitWidth,
				hit.posY - damageTextOffsets[hit.age],
				digitWidth, height, digit * digitWidth, 0);
			}
		}
		else
		{
			drawImageClip(battleImages[3], hit.posX - battleImages[3].getWidth() / 2,
					hit.posY - damageTextOffsets[hit.age],
					battleImages[3].getWidth(),
					battleImages[3].getHeight(), 0, 0);
		}
	}

	/**
	 * Effect 0 shows the plain backdrop; 1 to 3 alternate a colour fill with the backdrop each
	 * frame; 4 shows two colours then the backdrop in a three-frame cycle; any other value shakes
	 * the backdrop up to 10 pixels each way. The timer counts down once per draw and stops at 0.
	 */
	public void drawBackground()
	{
		if (this.screenEffect == 0)
		{
			drawImageClip(BattleScreen.backdropImage, 0, 22, BattleScreen.backdropImage.getWidth(), BattleScreen.backdropImage.getHeight(), 0, 0);
		}
		else if (this.screenEffect == 1 || this.screenEffect == 2 || this.screenEffect == 3)
		{
			if (core.frameCount % 2 == 0)
			{
				fillRect(GameConstants.colors[this.screenEffect - 1], 0, 0, 240, 320, 0);
			}
			else
			{
				drawImageClip(BattleScreen.backdropImage, 0, 22, BattleScreen.backdropImage.getWidth(), BattleScreen.backdropImage.getHeight(), 0, 0);
			}
		}
		else if (this.screenEffect == 4)
		{
			if (core.frameCount % 3 != 2)
			{
				fillRect(GameConstants.colors[1 + core.frameCount % 3], 0, 0, 240, 320, 0);
			}
			else
			{
				drawImageClip(BattleScreen.backdropImage, 0, 22, BattleScreen.backdropImage.getWidth(), BattleScreen.backdropImage.getHeight(), 0, 0);
			}
		}
		else
		{
			fillRect(0, 0, 0, 240, 320, 0);
			drawImageClip(BattleScreen.backdropImage, MainCanvas.randomInt(0, 20) - 10, 22
					+ MainCanvas.randomInt(0, 20) - 10, BattleScreen.backdropImage.getWidth(), BattleScreen.backdropImage.getHeight(), 0, 0);
		}
		this.screenEffectTimer = Math.max(0, --this.screenEffectTimer);
	}

	/**
	 * Bottom status panel across the last 60 pixels of the 240 by 320 screen, with the unit's
	 * portrait and stats.
	 */
	private void drawPanelBottom(Stats unit)
	{
		this.drawRect(true, 6697779, 0, 260, 240, 60);
		this.drawRect(false, 0, 0, 260, 240, 60);
		this.drawImageClip(battleImages[9], 240
				- battleImages[9].getWidth(), 260, 240, 60, 0, 0);

		this.drawUnitPanel(unit);
	}

	/**
	 * Top bar with the unit's name and the text of its current status from textTables[9].
	 */
	private void drawPanelTop(Stats unit)
	{
		this.drawPanel(-2, -2, 244, 29);
		this.drawUnitName(60, 7, unit);
		this.font.drawRun(textTables[9][unit.status], 130, 7, 0, -1, 0, 16777215);
	}

	/**
	 * Portrait and stats swap sides of the panel depending on the unit's side.
	 */
	private void drawUnitPanel(Stats unit)
	{
		this.drawHeadImage(unit.side == 0 ? 150 : 4, 190, unit, true);
		this.drawUnitStats(unit, unit.side != 0 ? 69 : 114, 268);
	}

	/**
	 * Name, element text and two bar-and-value pairs, stat 0 on the upper line and stat 1 15
	 * pixels lower.
	 */
	private void drawUnitStats(Stats unit, int x, int y)
	{
		this.drawUnitName(x + 2, y, unit);
		this.font.drawRun(textTables[8][unit.element], unit.side == 0 ? 201 : 2, 305, 0, 1, 0, 16777215);
		if (unit.attackSkillId > 0)
		{
		}
		this.drawStatBar(x, y + 22, unit, 0);
		this.drawStatValues(x + 26, y + 15, unit, 0);

		this.drawStatBar(x, y + 37, unit, 1);
		this.drawStatValues(x + 26, y + 30, unit, 1);
	}

	/**
	 * Five 31-pixel icons from one strip laid out as a cross around the centre, with a 33-pixel
	 * highlight frame over the selected option.
	 */
	private void drawCommandCross()
	{
		int[][] offsets =
				{
						{
								0, 0
						}, {
						-33, 0
				}, {
						0, -32
				}, {
						32, 0
				}, {
						0, 32
				}
				};
		for (int i = 0; i < 5; ++i)
		{
			drawImageClip(battleImages[1], 38 + offsets[i][0], 247 + offsets[i][1], 31, 31, 31 * i, 0);
			if (i == selectedOption)
			{
				drawImageClip(battleImages[8], 38 + offsets[i][0] - 2, 247 + offsets[i][1] - 2, 33, 33, 0, 0);
			}
		}
	}

	/**
	 * The cursor bobs sideways through four bobOffsets, changing every 4 frames; the flipped
	 * version draws with transform 2, TRANS_MIRROR in MIDP.
	 */
	private void drawTargetCursor(int x, int y, boolean flip)
	{
		if (!flip)
		{
			this.graphics.setClip(x + bobOffsets[core.frameCount / 4 % 4], y, 28, 28);
			this.graphics.drawImage(battleImages[2], x + bobOffsets[core.frameCount / 4 % 4], y, 0);
		}
		else
		{
			this.graphics.setClip(x + bobOffsets[core.frameCount / 4 % 4], y, 28, 28);
			this.graphics.drawRegion(battleImages[2], 0, 0, 28, 28, 2, x + bobOffsets[core.frameCount / 4 % 4], y, 0);
		}
	}

	/**
	 * Keeps one entry per item id: the first drop of an id is stored with count 1, and later drops
	 * of the same id only raise that stored entry's count.
	 */
	private void collectItem(ItemTemplate item)
	{
		boolean notCollected = true;
		if (BattleScreen.collectedItems != null)
		{
			BattleScreen.itemEnumeration = BattleScreen.collectedItems.elements();
			while (BattleScreen.itemEnumeration.hasMoreElements())
			{
				BattleScreen.currentItem = (ItemTemplate) BattleScreen.itemEnumeration.nextElement();

				if (item.id == BattleScreen.currentItem.id)
				{
					notCollected = false;

					++BattleScreen.currentItem.collectedCount;
					break;
				}
			}
			if (notCollected)
			{
				item.collectedCount = 1;
				BattleScreen.collectedItems.addElement(item);
			}
		}
		else
		{
			BattleScreen.collectedItems = new Vector();

			item.collectedCount = 1;
			BattleScreen.collectedItems.addElement(item);
		}
		BattleScreen.currentItem = null;
	}

	/**
	 * Copies collectedItems into itemArray in insertion order; with nothing collected the previous
	 * array is left as it is.
	 */
	private void rebuildItemArray()
	{
		if (BattleScreen.collectedItems != null)
		{
			BattleScreen.itemArray = new ItemTemplate[BattleScreen.collectedItems.size()];

			int i = 0;
			BattleScreen.itemEnumeration = BattleScreen.collectedItems.elements();
			while (BattleScreen.itemEnumeration.hasMoreElements())
			{
				BattleScreen.itemArray[i] = ((ItemTemplate) BattleScreen.itemEnumeration.nextElement());
				++i;
			}
		}
	}
}
