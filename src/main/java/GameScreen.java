/*
 * Runs the overworld part of the game as a state machine keyed on the inherited screenId.
 * onKeyPressed, updateFrame and draw each switch on that value. onStateChanged loads the images of
 * each entered state and frees the old state's images when the target is one of a set list. Events
 * are data records whose conditions are tested through triggerEvent; an event whose conditions are
 * all met moves through phases in advanceEvent: opening scene, result application, follow-up
 * scene, then deactivation, with NPC bindings updated as events start and end. Scenes are binary
 * command scripts parsed by readScript and stepped each frame in state 3 by advanceScript, where a
 * command and the following commands flagged parallel run together until every one is done. The
 * game menu, shop, equipment, item, skill, quest, save/load, settings and gem socket screens share
 * the inherited cursor fields, visibleList, detailItem and craftItem, and pass control to one
 * another by state number.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class GameScreen extends Screen {
   /**
    * Frame counter for the save animation. State 9 saves once it has counted past 21, on the 22nd
    * frame, and state 10 waits another 22 frames before going back to the slot list; both reset it
    * to 0.
    */
   public byte saveAnimTick;
   /**
    * Event records indexed by event id. The methods below read each record's conditions, results
    * and NPC binding and write its active flag and triggerCount, so every non-negative id held in
    * activeEvents, eventAreas, npcScripts or a result row must be a valid index here.
    */
   public LevelData[] events;
   /**
    * Ids of active events, boxed as Integer, in activation order. triggerEvent(-1) tries them
    * front to back, buildQuestLists keeps this order, and deactivateEvent searches from the back
    * for the most recently activated other event bound to an NPC. Activating an event that is
    * already active appends its id a second time.
    */
   public Vector activeEvents = new Vector<>();
   /**
    * Area triggers added by activateEvent, each an int[6] of {condition value, left, top, right,
    * bottom, owning event id} in map pixels.
    */
   public Vector eventAreas = new Vector<>();
   /**
    * Index into eventAreas of the area the hero has entered, or -1. runEvent counts every area
    * condition of whichever event it tests as met while this is 0 or more, and deactivateEvent
    * removes the area at this index when its event ends.
    */
   public int touchedArea = -1;
   /**
    * One entry per NPC type, sized by GameConstants.settings[6] and indexed by Actor.typeId. Each
    * entry holds the event id, or else the scene id and file, that talking to an NPC of that type
    * starts.
    */
   public static SlotTable[] npcScripts = new SlotTable[GameConstants.settings[6]];
   /**
    * Id of the event advanceEvent is running in state 1, or -1 when no event runs. It is static,
    * so every GameScreen shares it.
    */
   public static short currentEvent = -1;
   /**
    * Holds the result of applyResults from event phase 1 or 2. When true, deactivateEvent in phase
    * 4 keeps the event active and only clears touchedArea, so the event can run again.
    */
   boolean keepEvent;
   /**
    * Row of the event's results whose follow-up scene phase 3 plays. applyResults leaves it at the
    * last row it applied, and phase 3 resets it to 0 after using it.
    */
   public byte resultIndex;
   /**
    * Step of advanceEvent: 0 starts the opening scene, 1 or 2 applies results (1 after a player
    * choice), 3 starts the follow-up scene, 4 finishes; -1 means no event is running. processScene
    * reads it to decide which state a finished scene returns to.
    */
   public byte eventPhase = -1;
   /**
    * Ids of active, listed events with questType 0, rebuilt by buildQuestLists each time the quest
    * screen opens.
    */
   public short[] mainQuests;
   /**
    * Ids of active, listed events with questType 1; the quest screen lists these after mainQuests.
    */
   public short[] sideQuests;
   /**
    * Commands of the running scene, or null when none. scriptPos and parallelCount index it,
    * resetScript sets it to null, and state 60 treats null as a cue to return to the field instead
    * of to the script.
    */
   public UnitStats[] script;
   /**
    * Raw command bytes of one scene, filled by openScriptResource. readScript sets it to null
    * after parsing, whether parsing worked or not.
    */
   public byte[] scriptBytes;
   /**
    * Index of the first command in the group advanceScript is running. It is static and reset to 0
    * by resetScript.
    */
   public static short scriptPos;
   /**
    * Set by advanceScript once scriptPos passes the last command. processScene reacts by calling
    * resetScript, which clears it again.
    */
   public static boolean scriptDone;
   /**
    * Number of commands in the current group, at least 1; the commands from scriptPos to scriptPos
    * + parallelCount - 1 run each frame. Commands 16 and 25 tag their sprites with scriptPos +
    * parallelCount - 1, their own index.
    */
   public static byte parallelCount;
   /**
    * True once the current group has grown past one command. It tells advanceScript to require
    * every member of the group to be done before moving on.
    */
   public static boolean parallelRun;
   /**
    * Holds what loadDialog read: pages of encoded lines, seven header values per page, the reading
    * position in pageIndex and lineIndex, plus the current speaker and portrait.
    */
   public MapData dialog = new MapData();
   /**
    * Animations started by script command 16. drawMap sorts them with actors and decorations by
    * position, and advanceScript unloads their images and empties the list whenever a command
    * group finishes.
    */
   public Vector sceneSprites = new Vector<>();
   /**
    * Animations started by script command 25. drawMap draws them after the sorted pass, above
    * every sorted object, and advanceScript clears them together with sceneSprites.
    */
   public Vector overlaySprites = new Vector<>();
   /**
    * NPC the selected hero faces, or null. updateFrame and the field keys start its event or
    * scene, runEvent matches NPC conditions against its type, and resetScript clears it.
    */
   public static Actor facingNpc;
   /**
    * Index into GameConstants.shopStock, set by script command 17 just before the shop menu opens.
    */
   public static byte shopId;
   /**
    * Static map renderer created by the constructor. The code here reads and sets its current
    * level, its level to release, its map id and its map canvas.
    */
   public static MapRenderer mapManager;
   /**
    * Cursor shared by several small menus. The options screen (53) toggles it between 0 and 1 for
    * save and load, the settings screen (54) between 0 and 1 for sound on and off, and other
    * handlers set it when leaving their screen.
    */
   public static byte optionIndex;
   /**
    * Party position chosen on the status, equipment, skill and item target screens. The equipment,
    * skill and item handlers map it through partyOrder, and every handler wraps it modulo
    * partySize.
    */
   public static byte heroIndex;
   /**
    * Party position a skill is cast on in state 30, wrapping modulo partySize.
    */
   public static byte skillTarget;
   /**
    * Equipment slot under the cursor on screen 12: 0 weapon, 1 armor, 2 helmet, 3 charm. It wraps
    * modulo 4.
    */
   public static byte equipSlot;
   /**
    * Hero whose equipment screen 12 shows. It is set to heroes[partyOrder[heroIndex]] whenever
    * heroIndex changes there.
    */
   public static Camera equipHero;
   /**
    * Shop menu choice, 0 for buy and 1 for sell. It also selects the quantity bar label as entry
    * 52 + shopChoice, and the quantity screen's cancel key returns to buy list 23 when it is 0 and
    * to sell list 24 otherwise.
    */
   public static byte shopChoice;
   /**
    * Forge menu choice: 0 leads to inserting gems (states 35 to 44), 1 to removing them (states 45
    * to 51).
    */
   public static byte forgeMode;
   /**
    * Socket of craftItem under the cursor. Every handler wraps it modulo the item's socketCount.
    */
   public static byte socketIndex;
   /**
    * Depth sort keys built in drawMap and set to null at its end, so it holds data only while a
    * map frame is being drawn.
    */
   public static int[] drawOrder;
   /**
    * Set by updateFrame in state 55 once the ending has run long enough. Until then draw keeps
    * calling drawEnding and handleEndingKeys ignores keys.
    */
   private boolean endingReady;
   /**
    * listWindow of the game menu, saved when the quest screen opens and restored when it closes,
    * because the quest list reuses listWindow.
    */
   short savedQuestScroll;
   /**
    * Two drifting particles, created on first use, each {x, y, direction}, with x and y in map
    * pixels and direction +1 or -1.
    */
   int[][] sparkles;
   /**
    * Animation frame returned by drawTransformed and passed back on the next call; both particles
    * share it.
    */
   int sparkleTick;
   int[] keyOrderA = {49, 49, 51, 51, 0};
   int[] keyOrderB = {51, 51, 49, 49, 0};
   /**
    * Row selected in the game menu (state 4). openGameMenuEntry switches on it, and the quest
    * screen sets it to 5 when returning.
    */
   short mainMenuCursor;
   short mainMenuScroll;
   /**
    * Which side of the socket menu (state 76) has focus: 0 is the socket row, moved with keys -3
    * and -4; 1 is the gem list, moved with keys -1 and -2.
    */
   int activePane;
   /**
    * Count chosen on the quantity screen (state 78). Buying allows at most 99 and no more than the
    * gold covers; selling allows at most the stack size. It is reset to 0 after each sale,
    * purchase or cancel.
    */
   int quantity;

   /**
    * Creates the static mapManager bound to this screen, so constructing another GameScreen
    * replaces the renderer that every static use here reads.
    */
   public GameScreen() {
      mapManager = new MapRenderer(this);
      mode = 0;
   }

   /**
    * Only the field state (0) reacts to key releases; every other state ignores them.
    */
   public void onKeyReleased(int keyCode) {
      switch(screenId) {
      case 0:
         this.handleFieldKeyRelease(keyCode);
         break;
      default:
         break;
      }
   }

   /**
    * While paused, every key goes to onPauseKey. Otherwise the key goes to the current state's
    * handler; states that wait on timers, loading or scripts, such as 1, 3, 6 and 9, have no
    * handler.
    */
   public void onKeyPressed(int keyCode) {
      if(paused) {
         this.onPauseKey(keyCode);
         return;
      }
      switch(screenId) {
      case 0:
         this.handleFieldKeys(keyCode);
         break;
      case 2:
         this.handleChoiceKeys(keyCode);
         break;
      case 4:
         this.handleGameMenuKeys(keyCode);
         break;
      case 5:
         this.handleDialogKeys(keyCode);
         break;
      case 7:
         this.handleSaveSlotKeys(keyCode);
         break;
      case 8:
         this.handleLoadSlotKeys(keyCode);
         break;
      case 11:
         this.handleHeroStatusKeys(keyCode);
         break;
      case 12:
         this.handleEquipmentKeys(keyCode);
         break;
      case 13:
         this.handleEquipListKeys(keyCode);
         break;
      case 14:
         this.handleItemMenuKeys(keyCode);
         break;
      case 15:
         this.handleUseNoticeKeys(keyCode);
         break;
      case 16:
         this.handleEquipKeys(keyCode);
         break;
      case 17:
         this.handleNoticeKeys(keyCode);
         break;
      case 18:
         this.handleItemTargetKeys(keyCode);
         break;
      case 19:
         this.handleHpFullKeys(keyCode);
         break;
      case 20:
         this.handleMpFullKeys(keyCode);
         break;
      case 21:
         this.handleNoItemKeys(keyCode);
         break;
      case 22:
         this.handleShopMenuKeys(keyCode);
         break;
      case 23:
         this.handleBuyListKeys(keyCode);
         break;
      case 24:
         this.handleSellListKeys(keyCode);
         break;
      case 25:
         this.handleBuyOneKeys(keyCode);
         break;
      case 26:
         this.handleSellOneKeys(keyCode);
         break;
      case 27:
         this.handleBuyConfirmKeys(keyCode);
         break;
      case 28:
         this.handleSkillListKeys(keyCode);
         break;
      case 29:
         this.handleSkillTargetNoticeKeys(keyCode);
         break;
      case 30:
         this.handleSkillTargetKeys(keyCode);
         break;
      case 31:
         this.handleSkillFullKeys(keyCode);
         break;
      case 32:
         this.handleSkillNoMpKeys(keyCode);
         break;
      case 33:
         this.handleNoMpKeys(keyCode);
         break;
      case 34:
         this.handleGemMenuKeys(keyCode);
         break;
      case 35:
         this.handleInlayNoticeKeys(keyCode);
         break;
      case 36:
         this.handleBagKeys(keyCode);
         break;
      case 37:
         this.handleSocketNoticeKeys(keyCode);
         break;
      case 38:
         this.handleSocketSelectKeys(keyCode);
         break;
      case 39:
         this.handleGemNoticeKeys(keyCode);
         break;
      case 40:
         this.handleGemPickKeys(keyCode);
         break;
      case 41:
         this.handleElementMismatchKeys(keyCode);
         break;
      case 42:
         this.handleInlayConfirmKeys(keyCode);
         break;
      case 43:
         this.handleGemInsertedKeys(keyCode);
         break;
      case 44:
         this.handleSocketsFullKeys(keyCode);
         break;
      case 45:
         this.handleUnforgeNoticeKeys(keyCode);
         break;
      case 46:
         this.handleUnforgeBagKeys(keyCode);
         break;
      case 47:
         this.handleUnforgePickedKeys(keyCode);
         break;
      case 48:
         this.handleUnforgeSocketKeys(keyCode);
         break;
      case 49:
         this.handleUnforgeConfirmKeys(keyCode);
         break;
      case 50:
         this.handleGemRemovedKeys(keyCode);
         break;
      case 51:
         this.handleSocketsEmptyKeys(keyCode);
         break;
      case 52:
         this.handleQuestKeys(keyCode);
         break;
      case 53:
         this.handleOptionKeys(keyCode);
         break;
      case 54:
         this.handleSettingsKeys(keyCode);
         break;
      case 55:
         this.handleEndingKeys(keyCode);
         break;
      case 56:
         this.handleMapKeys(keyCode);
         break;
      case 57:
         this.handleSceneTextKeys(keyCode);
         break;
      case 66:
         this.handleItemMenuDetailKeys(keyCode);
         break;
      case 67:
         this.handleEquipmentDetailKeys(keyCode);
         break;
      case 68:
         this.handleEquipListDetailKeys(keyCode);
         break;
      case 69:
         this.handleBuyListDetailKeys(keyCode);
         break;
      case 70:
         this.handleSellListDetailKeys(keyCode);
         break;
      case 71:
         this.handleBagDetailKeys(keyCode);
         break;
      case 72:
         this.handleGemPickDetailKeys(keyCode);
         break;
      case 73:
         this.handleUnforgeBagDetailKeys(keyCode);
         break;
      case 74:
         this.handleReturnKeys(keyCode);
         break;
      case 75:
         this.handleSocketItemKeys(keyCode);
         break;
      case 76:
         this.handleSocketMenuKeys(keyCode);
         break;
      case 77:
         this.closeTimedMessage(keyCode);
         break;
      case 78:
         this.handleQuantityKeys(keyCode);
         break;
      default:
         // A key pressed in a state without a handler clears sceneDirty, so the next draw skips
         // redrawing the map until updateFrame sets the flag again.
         sceneDirty = false;
         break;
      }
   }

   /**
    * Redraws the map only when sceneDirty is set, then draws the current state's overlay on top.
    * Many states share one drawing routine and differ only in how they handle keys.
    */
   public void draw() {
      if(paused) {
         this.drawPause();
         return;
      }
      if(sceneDirty) {
         this.drawMap();
         // Cleared so that a second draw in the same frame draws only the overlay.
         sceneDirty = false;
      }
      switch(screenId) {
      case 0:
         this.drawCornerIcons(12);
         break;
      case 2:
         this.drawEventOptions(32, 36);
         break;
      case 4:
         this.drawSystemMenu(mainMenuCursor, listWindow);
         break;
      case 5:
         this.drawDialog();
         break;
      case 6:
      case 59:
      case 61:
         this.drawBackground();
         break;
      case 7:
         this.drawSlotMenu(selectedSlot, 0);
         break;
      case 8:
         this.drawSlotMenu(selectedSlot, 1);
         break;
      case 9:
         this.drawSlotMenu(selectedSlot, 0);
         // States 9 and 10 show the slot list under the message that tipIndex picks from text
         // table 6: entry 6 while saving and entry 7 once saved.
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 10:
         this.drawSlotMenu(selectedSlot, 0);
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 11:
         this.drawHeroStatus(heroes[heroIndex]);
         break;
      case 12:
      case 67:
         this.drawHeroEquipment(equipHero, equipSlot);
         break;
      case 13:
         this.drawEquipList(heroes[partyOrder[heroIndex]], detailItem, listCursor, listWindow);
         break;
      case 14:
         this.drawItemWindow(8, menuCursor, listCursor, listWindow);
         break;
      case 15:
      case 17:
      case 19:
      case 20:
      case 21:
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 16:
      case 18:
      case 66:
      case 68:
         this.drawHeroStatus(heroes[heroIndex]);
         break;
      case 22:
         this.drawListRows(textTables[23], textTables[6][55], shopChoice);
         break;
      case 23:
      case 24:
         this.drawItemWindow(8, menuCursor, listCursor, listWindow);
         break;
      case 25:
      case 26:
      case 27:
         this.drawCharacterMenu(32, 36);
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 28:
         this.drawSkillMenu(heroes[partyOrder[heroIndex]], listCursor, listWindow);
         break;
      case 29:
      case 31:
      case 32:
      case 33:
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 30:
         this.drawHeroStatus(heroes[skillTarget]);
         break;
      case 34:
         this.drawForgeMenu(forgeMode);
         break;
      case 35:
      case 39:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 49:
      case 50:
      case 51:
         this.drawEquipSlots(32, 36);
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 36:
         this.drawItemWindow(4, menuCursor, listCursor, listWindow);
         break;
      case 37:
         this.drawItemWindow(0, socketIndex, -1, listWindow);
         break;
      case 38:
      case 40:
      case 46:
      case 48:
      case 71:
      case 72:
      case 73:
         this.drawEquipSlots(32, 36);
         break;
      case 41:
         this.drawSocketMenu(craftItem, socketIndex, listCursor, listWindow, activePane);
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 52:
         this.drawQuestList(listCursor, listWindow);
         break;
      case 53:
         this.drawSlotList(optionIndex);
         break;
      case 54:
         this.drawSoundMenu(32, 36);
         break;
      case 55:
         // Until endingReady is set, drawEnding draws the ending. Afterwards the screen is filled
         // and a single line, entry 22 of text table 6, is drawn at 120, 154 while the game waits
         // for a key.
         if(!this.endingReady) {
            this.drawEnding();
            break;
         }
         this.fillRect(0, 0, 0, 240, 320, 0);
         font.drawRun(textTables[6][22], 120, 154, 2, -1, 0, 16777215);
         break;
      case 56:
         // State 56 draws the current page of the dialog that script command 11 loaded.
         this.drawListPanel(core.gameScreen.dialog.pages[core.gameScreen.dialog.pageIndex]);
         break;
      case 57:
         this.drawSceneText();
         break;
      case 58:
      case 60:
      case 62:
      case 63:
         this.drawExtras();
         break;
      case 64:
         this.drawSlotMenu(selectedSlot, 1);
         this.drawBackground();
         break;
      case 65:
         this.drawBackground();
         break;
      case 69:
      case 70:
         this.drawCharacterMenu(32, 36);
         break;
      case 74:
         this.drawItemDetail(hoverItem);
         break;
      case 75:
         this.drawShopWindow(menuCursor, listCursor, listWindow);
         break;
      case 76:
         this.drawSocketMenu(craftItem, socketIndex, listCursor, listWindow, activePane);
         break;
      case 77:
         // Draws the state the message was opened over by switching screenId to savedScreenId for
         // one recursive draw, then restoring 77 before adding the message bar. savedScreenId must
         // not itself be 77, or the recursion never ends.
         screenId = savedScreenId;
         this.draw();
         screenId = 77;
         this.drawMessageBar(textTables[6][tipIndex]);
         break;
      case 78:
         this.drawItemWindow(8, menuCursor, listCursor, listWindow);
         // The quantity screen shows the item list with a bar labelled by entry 52 + shopChoice
         // and the current quantity.
         this.drawQuantityBar(52 + shopChoice, quantity);
         this.drawImageHalves(uiImages[3], 0, 303, 240, 12);
         break;
      default:
         break;
      }
   }

   /**
    * Marks the map for redraw and advances the current state by one frame. Most notice states
    * count tick up to 41 and then move to the same state their key handler moves to, so a notice
    * closes on either a key or a 41-frame timeout. Loading states count frameCounter past 5 before
    * acting.
    */
   public void updateFrame() {
      sceneDirty = true;
      switch(screenId) {
      case 0:
         sceneDirty = true;
         this.updateActors();
         heroes[selectedHero].updateTarget();
         // With an NPC ahead, while the hero is moving (moveMode 1) with actionState 2, the hero
         // starts the NPC's event if its table entry holds an event id of 0 or more, and the NPC's
         // own scene otherwise. Whenever an NPC is ahead, the hero is then stopped and no other
         // movement runs this frame.
         if(facingNpc != null) {
            if(heroes[selectedHero].moveMode == 1 && heroes[selectedHero].actionState == 2) {
               if(npcScripts[facingNpc.typeId].getEventId() >= 0) {
                  this.triggerEvent(npcScripts[facingNpc.typeId].getEventId());
               } else {
                  this.restartScene(npcScripts[facingNpc.typeId].getSceneId(), npcScripts[facingNpc.typeId].getSceneFile());
               }
            }
            heroes[selectedHero].setMode((byte)0, true);
            break;
         }
         // With no NPC ahead, a walking hero calls tryMove when isBlockedAhead reports an
         // obstacle, and updateAction otherwise.
         if(heroes[selectedHero].moveMode == 1) {
            if(heroes[selectedHero].isBlockedAhead()) {
               heroes[selectedHero].tryMove();
               break;
            }
            heroes[selectedHero].updateAction();
         }
         break;
      case 1:
         sceneDirty = true;
         // State 1 runs one phase of the current event per frame.
         this.advanceEvent(currentEvent);
         break;
      case 3:
         sceneDirty = true;
         // State 3 steps the running scene script by one frame.
         this.processScene();
         break;
      case 4:
      case 5:
      case 56:
         sceneDirty = true;
         break;
      case 6:
         sceneDirty = true;
         // ++frameCounter > 5 is first true on the sixth frame, when the counter goes from 5 to 6.
         // It is then reset so the next loading state starts from 0.
         if(++frameCounter > 5) {
            frameCounter = 0;
            core.loadingScene.load(this, core.battleScreen, (byte)0);
         }
         break;
      case 9:
         sceneDirty = true;
         // After 22 frames the slot is written, tipIndex 7 selects the saved message, and state 10
         // waits another 22 frames before returning to the slot list in state 7.
         if(++saveAnimTick > 21) {
            saveAnimTick = 0;
            this.saveSlot(selectedSlot);
            tipIndex = 7;
            this.changeState(screenId, (byte)10);
         }
         break;
      case 10:
         sceneDirty = true;
         if(++saveAnimTick > 21) {
            saveAnimTick = 0;
            this.changeState(screenId, (byte)7);
         }
         break;
      case 15:
         sceneDirty = true;
         // tick reaches 41 on the 41st frame after it was reset; every timed notice below follows
         // this rule.
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)16);
         }
         break;
      case 17:
      case 19:
      case 20:
      case 21:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)18);
         }
         break;
      case 27:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)23);
         }
         break;
      case 29:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 31:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 32:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)28);
         }
         break;
      case 33:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 35:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)36);
         }
         break;
      case 37:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)38);
         }
         break;
      case 39:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)40);
         }
         break;
      case 41:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            // State 41, the element mismatch notice, closes into a timed message (text 23) that
            // returns to socket menu 76.
            this.showTimedMessage((byte)76, 23);
         }
         break;
      case 43:
         sceneDirty = true;
         if(++tick >= 41) {
            // On timeout, the description of the gem now in the socket is wrapped again so socket
            // screen 38 shows it, and detailItem goes back to the item being socketed.
            if(craftItem.gems[socketIndex] != null) {
               this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
            }
            detailItem = craftItem;
            tick = 0;
            this.changeState(screenId, (byte)38);
         }
         break;
      case 44:
         sceneDirty = true;
         if(++tick >= 41) {
            // Once every socket is filled, the insertion bag is rebuilt for the item's own group
            // with owner offset heroes.length + 2, and its cursor returns to the first row. Item
            // types map to groups as follows: 0 to 2 are weapons (0), 3 and 4 armor (1), 5 and 6
            // helms (2), and 7 charms (3). Other types leave the list and menuCursor as they were.
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.type) {
            case 0:
            case 1:
            case 2:
               filterWeapons(heroes.length + 2);
               menuCursor = 0;
               break;
            case 3:
            case 4:
               filterArmor(heroes.length + 2);
               menuCursor = 1;
               break;
            case 5:
            case 6:
               filterHelms(heroes.length + 2);
               menuCursor = 2;
               break;
            case 7:
               filterCharms(heroes.length + 2);
               menuCursor = 3;
               break;
            default:
               break;
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            tick = 0;
            this.changeState(screenId, (byte)36);
         }
         break;
      case 45:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)46);
         }
         break;
      case 47:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)48);
         }
         break;
      case 50:
         sceneDirty = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)48);
         }
         break;
      case 51:
         sceneDirty = true;
         if(++tick >= 41) {
            // Same rebuild as state 44, but for the removal bag with owner offset heroes.length +
            // 3, after the last gem was taken out; socketIndex is reset as well.
            socketIndex = 0;
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.type) {
            case 0:
            case 1:
            case 2:
               filterWeapons(heroes.length + 3);
               menuCursor = 0;
               break;
            case 3:
            case 4:
               filterArmor(heroes.length + 3);
               menuCursor = 1;
               break;
            case 5:
            case 6:
               filterHelms(heroes.length + 3);
               menuCursor = 2;
               break;
            case 7:
               filterCharms(heroes.length + 3);
               menuCursor = 3;
               break;
            default:
               break;
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            tick = 0;
            this.changeState(screenId, (byte)46);
         }
         break;
      case 55:
         // tick is not advanced in this case. The ending is marked ready once tick exceeds 12
         // frames per line of text table 17 plus 100, for example 340 for 20 lines.
         if(tick > textTables[17].length * 12 + 100) {
            this.endingReady = true;
         }
         break;
      case 58:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)3);
         }
         break;
      case 59:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)57);
         }
         break;
      case 60:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            // After the closing transition, the script resumes in state 3 if a scene is loaded;
            // otherwise control returns to the field.
            if(this.script != null) {
               this.changeState(screenId, (byte)3);
               break;
            }
            this.changeState(screenId, (byte)0);
         }
         break;
      case 61:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            // Performs the deferred map change of the current command 14. The tile is read first,
            // then the map is loaded, the hero is warped with its facing, and actionState is set
            // to -1. The loading scene then continues to state 60 when the command also asks for a
            // closing transition, or straight to state 3.
            short position = this.script[scriptPos].tile;
            this.moveTo(this.script[scriptPos].destMap, this.script[scriptPos].destNpcFile);
            heroes[selectedHero].warpTo(position, this.script[scriptPos].facing);
            heroes[selectedHero].actionState = -1;
            if(this.script[scriptPos].transitionAfter) {
               core.loadingScene.load(this, core.gameScreen, (byte)60);
               break;
            }
            core.loadingScene.load(this, core.gameScreen, (byte)3);
         }
         break;
      case 62:
         this.changeState(screenId, (byte)0);
         break;
      case 63:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)0);
         }
         break;
      case 64:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            // Loads the chosen slot and passes through the loading scene to state 63, which
            // returns to the field after six frames.
            this.loadSlot(selectedSlot);
            core.loadingScene.load(this, core.gameScreen, (byte)63);
         }
         break;
      case 65:
         sceneDirty = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            // The current level is marked for release, the script and party are reset, and the
            // loading scene moves on to the game engine with state 13.
            mapManager.levelToRelease = mapManager.currentLevel;
            core.gameScreen.resetScript();
            core.gameScreen.resetParty();
            core.loadingScene.load(this, core.gameEngine, (byte)13);
         }
         break;
      case 77:
         // The timed message closes by itself once core.frameCount, reset to 0 by
         // showTimedMessage, passes 30.
         if(core.frameCount > 30) {
            this.closeTimedMessage(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Stores the canvas in the static core field, through which this class reaches the other
    * screens, the loading scene and the frame counter.
    */
   public void enter(MainCanvas core) {
      GameScreen.core = core;
   }

   /**
    * Frees the sprites of every hero and of the level marked for release (then forgets that
    * level), drops the map canvas, unloads sprite slots 399 and 398, and clears a fixed set of UI
    * images and menu icons.
    */
   public void releaseResources() {
      for(int i = 0; i < heroes.length; i++) {
         GameWorld.shared.unload(heroes[i].imageId, heroes[i].spriteId);
      }
      if(mapManager.levelToRelease != null) {
         for(int i = 0; i < mapManager.levelToRelease.actors.length; i++) {
            GameWorld.shared.unload(mapManager.levelToRelease.actors[i].imageId, mapManager.levelToRelease.actors[i].spriteId);
         }
         mapManager.levelToRelease = null;
      }
      mapManager.canvasImage = null;
      // Slot 398 holds the sparkle image that animateSparkles draws.
      GameWorld.shared.unload(399, 399);
      GameWorld.shared.unload(398, 398);
      int[] images = {1, 7, 10, 11, 19, 20, 21, 22};
      this.clearImages(uiImages, images);
      int[] icons = {1, 3, 4};
      this.clearImages(menuIcons, icons);
   }

   /**
    * The old state's images are freed only when the new state is one of the listed states.
    * Entering any other state, such as a notice or a detail view, keeps them loaded. The new
    * state's images are loaded in every case.
    */
   public void onStateChanged(byte oldState, byte newState) {
      switch(newState) {
      case 0:
      case 3:
      case 4:
      case 7:
      case 8:
      case 12:
      case 22:
      case 34:
      case 53:
      case 54:
      case 58:
      case 75:
      case 76:
      case 77:
         this.releaseStateImages(oldState);
         break;
      default:
         break;
      }
      this.loadStateImages(newState);
   }

   /**
    * Frees the images that loadStateImages loads for the same state. The one exception: the bag
    * image set loaded on entering notices 35 and 45 is freed when leaving bags 36 and 46, because
    * moving from a notice into its bag releases nothing.
    */
   public void releaseStateImages(byte state) {
      switch(state) {
      case 2: {
         int[] images = {11};
         this.clearImages(uiImages, images);
         break;
      }
      case 4: {
         int[] images = {11, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 5: {
         this.dialog.portrait = null;
         int[] images = {15, 26};
         this.clearImages(uiImages, images);
         break;
      }
      case 7:
      case 8: {
         int[] images = {1, 7, 11, 19, 20, 21, 22};
         this.clearImages(uiImages, images);
         break;
      }
      case 11: {
         int[] images = {0, 4, 7, 16, 17, 19, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 12: {
         int[] images = {4, 7, 11, 14, 16, 18, 19, 25, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 13: {
         int[] images = {6, 7, 9, 11, 14, 16, 19, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 14: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 22: {
         int[] images = {11, 13, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 23:
      case 24: {
         int[] images = {4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 28: {
         int[] images = {0, 4, 7, 16, 17, 19, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 34: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 36:
      case 46: {
         int[] images = {4, 6, 7, 9, 14, 16, 17, 18, 19, 24};
         this.clearImages(uiImages, images);
         break;
      }
      case 52: {
         int[] images = {2, 11, 25};
         this.clearImages(uiImages, images);
         break;
      }
      case 54: {
         int[] images = {11};
         this.clearImages(uiImages, images);
         break;
      }
      case 57: {
         // The background for state 57 is indexed by the current command's cgIndex, so scriptPos
         // must still point at the command 10 that opened it.
         int[] images = {this.script[scriptPos].cgIndex};
         this.clearImages(backgrounds, images);
         break;
      }
      case 75: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 76: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 24, 27};
         this.clearImages(uiImages, images);
         break;
      }
      case 77: {
         int[] images = {4, 6, 9, 11, 14, 17, 18, 19, 24, 27, 25};
         this.clearImages(uiImages, images);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Loads the images the entered state draws; "n" and "CG" are passed to loadImages together with
    * the image table and the indexes.
    */
   public void loadStateImages(byte state) {
      switch(state) {
      case 2: {
         int[] images = {11};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 4: {
         int[] images = {11, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 5: {
         // Entering the dialog box also loads the portrait named by header value 1 of the page,
         // reserves one wrapped text slot, and wraps the current line at a width of 226.
         this.loadPortrait(this.dialog.pageHeaders[this.dialog.pageIndex][1]);
         int[] images = {15, 26};
         this.loadImages(uiImages, images, "n");
         this.allocateWrappedTexts(1);
         this.wrapText(this.dialog.pages[this.dialog.pageIndex][this.dialog.lineIndex], 226, 32, 0);
         break;
      }
      case 7:
      case 8: {
         int[] images = {1, 7, 11, 19, 20, 21, 22};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 11: {
         int[] images = {0, 4, 7, 16, 17, 19, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 12: {
         int[] images = {4, 7, 11, 14, 16, 18, 19, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 13: {
         int[] images = {6, 7, 9, 11, 14, 16, 19, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 14: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 22: {
         int[] images = {0, 1, 4, 6, 7, 9, 11, 13, 14, 16, 17, 18, 19, 23, 24, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 23:
      case 24: {
         int[] images = {4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 28: {
         int[] images = {0, 4, 7, 16, 17, 19, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 34: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 35:
      case 45: {
         int[] images = {4, 6, 7, 9, 14, 16, 17, 18, 19, 24};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 52: {
         int[] images = {2, 11, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 53: {
         int[] images = {7, 11, 16, 19, 20, 21, 22, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 54: {
         int[] images = {11};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 57: {
         int[] images = {this.script[scriptPos].cgIndex};
         this.loadImages(backgrounds, images, "CG");
         break;
      }
      case 74: {
         int[] images = {6, 9};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 75: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 76: {
         int[] images = {0, 4, 6, 7, 9, 11, 14, 16, 17, 18, 19, 25, 24, 27};
         this.loadImages(uiImages, images, "n");
         break;
      }
      case 77: {
         int[] images = {4, 6, 9, 11, 14, 17, 18, 19, 24, 27, 25};
         this.loadImages(uiImages, images, "n");
         break;
      }
      default:
         break;
      }
   }

   /**
    * Marks the event active, appends its id to activeEvents, and turns each area condition (type
    * 1) into a pixel rectangle in eventAreas.
    */
   public void activateEvent(int eventId) {
      this.events[eventId].active = 1;
      this.activeEvents.addElement(new Integer(eventId));
      for(int i = 0; i < this.events[eventId].conditions.length; i++) {
         // Area triggers are stored as pixel rectangles.
         if(this.events[eventId].conditions[i][0] == 1) {
            // Tile values become pixels. A condition with x 3, y 4, width 2 and height 1 gives
            // left 32, top 48, right 80 and bottom 80, so the area starts one tile before the
            // given tile and ends where the given width and height end.
            int left = this.events[eventId].conditions[i][2] * 16 - 16;
            int top = this.events[eventId].conditions[i][3] * 16 - 16;
            int right = left + this.events[eventId].conditions[i][4] * 16 + 16;
            int bottom = top + this.events[eventId].conditions[i][5] * 16 + 16;
            int[] area = new int[6];
            area[0] = this.events[eventId].conditions[i][1];
            area[1] = left;
            area[2] = top;
            area[3] = right;
            area[4] = bottom;
            area[5] = eventId;
            this.eventAreas.addElement(area);
         }
      }
   }

   /**
    * Stops the hero, then runs an event. A negative id tries each active event in activation order
    * and stops at the first one whose conditions all hold. A non-negative id, as passed from an
    * NPC, runs only that event with NPC conditions allowed.
    */
   public void triggerEvent(int eventId) {
      heroes[selectedHero].setMode((byte)0, true);
      if(eventId < 0) {
         // The loop body is empty; runEvent in the loop condition does the work, and a true result
         // ends the loop.
         for(int i = 0; i < this.activeEvents.size() && !this.runEvent(((Integer) this.activeEvents.elementAt(i)).intValue(), false); i++) {
         }
      } else {
         this.runEvent(eventId, true);
      }
   }

   private void setPhase(byte phase) {
      this.eventPhase = phase;
   }

   /**
    * Counts the conditions that hold and runs the event only when all of them do, so an event with
    * no conditions always runs. Type 0 needs the NPC path, the current map and the facing NPC's
    * type. Type 1 holds whenever any area is touched. Type 2 calls checkStat and type 3 calls
    * hasItems. Any other type never holds.
    */
   private boolean runEvent(int eventId, boolean byNpc) {
      int met = 0;
      for(int i = 0; i < this.events[eventId].conditions.length; i++) {
         switch(this.events[eventId].conditions[i][0]) {
         case 0:
            if(!byNpc || this.events[eventId].conditions[i][1] != mapManager.mapId || facingNpc == null || this.events[eventId].conditions[i][2] != facingNpc.typeId) {
               break;
            }
            met++;
            break;
         case 1:
            if(this.touchedArea >= 0) {
               met++;
            }
            break;
         case 2:
            if(this.checkStat(this.events[eventId].conditions[i][1], this.events[eventId].conditions[i][2], this.events[eventId].conditions[i][3])) {
               met++;
            }
            break;
         case 3:
            if(this.hasItems(this.events[eventId].conditions[i][1], this.events[eventId].conditions[i][2])) {
               met++;
            }
            break;
         default:
            break;
         }
      }
      // On success the event becomes current at phase 0, and state 1 starts running it on the next
      // frame.
      if(met >= this.events[eventId].conditions.length) {
         currentEvent = (short) eventId;
         this.setPhase((byte)0);
         this.changeState(screenId, (byte)1);
         return true;
      }
      // When an NPC-triggered event fails while actionState is 1, the NPC's own scene plays
      // instead.
      if(byNpc && heroes[selectedHero].actionState == 1 && facingNpc != null) {
         this.restartScene(npcScripts[facingNpc.typeId].getSceneId(), npcScripts[facingNpc.typeId].getSceneFile());
      }
      // A failed attempt forgets the touched area.
      if(this.touchedArea >= 0) {
         this.touchedArea = -1;
      }
      return false;
   }

   /**
    * Applies the event's result rows as resultMode chooses and returns true only if an applied row
    * targets the event itself, which keeps the event active. Mode 0 applies every row, mode 1 the
    * row picked on the choice screen through listCursor, mode 2 every row whose result condition
    * holds, and mode 3 scans from the last row. Each applied row sets resultIndex, so phase 3
    * plays the scene of the last row applied.
    */
   private boolean applyResults(int eventId) {
      boolean triggered = false;
      switch(this.events[eventId].resultMode) {
      case 0:
         for(int i = 0; i < this.events[eventId].results.length; i++) {
            this.resultIndex = (byte) i;
            if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
               triggered = true;
            }
         }
         break;
      case 1:
         this.resultIndex = (byte) listCursor;
         if(this.tryTrigger(eventId, this.events[eventId].results[listCursor][0])) {
            triggered = true;
         }
         // The cursor is reset so the next list starts at its top.
         listCursor = 0;
         break;
      case 2:
         for(int i = 0; i < this.events[eventId].resultConditions.length; i++) {
            switch(this.events[eventId].resultConditions[i][0]) {
            // A result condition row is {type, a, b}. Type 0 checks that the inventory holds b of
            // item a; any other type checks stat a of hero type - 1 against b.
            case 0:
               if(this.hasItems(this.events[eventId].resultConditions[i][1], this.events[eventId].resultConditions[i][2])) {
                  this.resultIndex = (byte) i;
                  if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
                     triggered = true;
                  }
               }
               break;
            default:
               // For example {3, 1, 10} holds when hero 2 has level 10 or more.
               if(this.checkStat(this.events[eventId].resultConditions[i][0] - 1, this.events[eventId].resultConditions[i][1], this.events[eventId].resultConditions[i][2])) {
                  this.resultIndex = (byte) i;
                  if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
                     triggered = true;
                  }
               }
               break;
            }
         }
         break;
      case 3: {
         // Only the last matching result is applied.
         int found = 0;
         for(int i = this.events[eventId].resultConditions.length - 1; i >= 0; i--) {
            switch(this.events[eventId].resultConditions[i][0]) {
            case 0:
               if(this.hasItems(this.events[eventId].resultConditions[i][1], this.events[eventId].resultConditions[i][2])) {
                  found = 1;
                  this.resultIndex = (byte) i;
                  if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
                     triggered = true;
                  }
               }
               break;
            default:
               if(this.checkStat(this.events[eventId].resultConditions[i][0] - 1, this.events[eventId].resultConditions[i][1], this.events[eventId].resultConditions[i][2])) {
                  found = 1;
                  this.resultIndex = (byte) i;
                  if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
                     triggered = true;
                  }
               }
               break;
            }
            if(found != 0) {
               return triggered;
            }
         }
         return triggered;
      }
      default:
         break;
      }
      return triggered;
   }

   /**
    * Ends an event unless keepEvent is set. The NPC bound to it loses the event and its emote, the
    * id leaves activeEvents, the touched area is removed, and the NPC passes to another active
    * event bound to the same map and type. Each npcScenes row with a type other than -1 then sets
    * a scene for that NPC type.
    */
   private void deactivateEvent(int eventId) {
      if(!this.keepEvent) {
         this.events[eventId].active = 0;
         if(this.events[eventId].npcType >= 0) {
            // Event -1 and emote -1 clear the binding for the NPC type on its map.
            npcScripts[this.events[eventId].npcType].setEvent(this.events[eventId].npcMapId, (short)-1, (byte)-1);
            if(mapManager.mapId == this.events[eventId].npcMapId) {
               // Only the first actor of that type on the loaded map is updated, and only when the
               // binding's map is the one loaded now.
               for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
                  if(mapManager.currentLevel.actors[i].typeId == this.events[eventId].npcType) {
                     mapManager.currentLevel.actors[i].effectId = -1;
                     mapManager.currentLevel.actors[i].effectTick = 0;
                     break;
                  }
               }
            }
         }
         int i = 0;
         while(i < this.activeEvents.size()) {
            if(((Integer) this.activeEvents.elementAt(i)).intValue() != eventId) {
               i++;
               continue;
            }
            this.activeEvents.removeElementAt(i);
            // The area removed is the one at touchedArea, which is then reset to -1.
            if(this.touchedArea >= 0) {
               this.eventAreas.removeElementAt(this.touchedArea);
               this.touchedArea = -1;
            }
            break;
         }
         // Hand the NPC over to the latest other event bound to it.
         int k = this.activeEvents.size() - 1;
         while(k >= 0) {
            int other = (Integer) this.activeEvents.elementAt(k);
            if(this.events[other].npcType < 0 || this.events[other].npcMapId != this.events[eventId].npcMapId || this.events[other].npcType != this.events[eventId].npcType) {
               k--;
               continue;
            }
            // npcEmote is one-based and effectId takes it minus one, so 0 gives -1 (no emote) and
            // 3 gives emote 2.
            npcScripts[this.events[other].npcType].setEvent(this.events[other].npcMapId, (short) other, (byte)(this.events[other].npcEmote - 1));
            if(mapManager.mapId == this.events[other].npcMapId) {
               for(int n = 0; n < mapManager.currentLevel.actors.length; n++) {
                  if(mapManager.currentLevel.actors[n].typeId == this.events[other].npcType) {
                     mapManager.currentLevel.actors[n].effectId = (byte)(this.events[other].npcEmote - 1);
                     mapManager.currentLevel.actors[n].effectTick = 0;
                     break;
                  }
               }
            }
            break;
         }
         // Value 1 of each row names the NPC type; values 0, 2 and 3 are passed to setScene for
         // that type.
         for(int n = 0; n < this.events[eventId].npcScenes.length; n++) {
            if(this.events[eventId].npcScenes[n][1] != -1) {
               npcScripts[this.events[eventId].npcScenes[n][1]].setScene(this.events[eventId].npcScenes[n][0], this.events[eventId].npcScenes[n][2], (byte) this.events[eventId].npcScenes[n][3]);
            }
         }
         return;
      }
      // A kept event stays active with its areas; only touchedArea is cleared.
      this.touchedArea = -1;
   }

   /**
    * Runs one phase per frame while state 1 is active. Phase 0 starts the opening scene;
    * startScene switches to state 3 when the scene exists, and processScene later returns to state
    * 1, or to choice state 2 when in phase 1. Phases 1 and 2 apply results, phase 3 starts the
    * follow-up scene of the chosen row, and phase 4 ends the event and returns to the field. A
    * missing scene (-1) leaves state 1 in place, so the next phase runs on the next frame.
    */
   public void advanceEvent(int eventId) {
      switch(this.eventPhase) {
      case 0:
         this.startScene(this.events[eventId].sceneId, this.events[eventId].sceneFile);
         // resultMode 1 needs a player choice, so it takes phase 1, which processScene treats as
         // the cue to open the choice list.
         if(this.events[eventId].resultMode != 1) {
            this.setPhase((byte)2);
            break;
         }
         this.setPhase((byte)1);
         break;
      case 1:
      case 2:
         this.keepEvent = this.applyResults(eventId);
         this.setPhase((byte)3);
         break;
      case 3:
         // A result row is {target event, follow-up scene id, scene file}; with no rows there is
         // no follow-up scene.
         if(this.events[eventId].results.length > 0) {
            this.startScene(this.events[eventId].results[this.resultIndex][1], (byte) this.events[eventId].results[this.resultIndex][2]);
            this.resultIndex = 0;
         }
         this.setPhase((byte)4);
         break;
      case 4:
         this.deactivateEvent(eventId);
         // keepEvent is used once, by deactivateEvent, and then cleared for the next event.
         this.keepEvent = false;
         currentEvent = -1;
         this.eventPhase = -1;
         this.changeState(screenId, (byte)0);
         break;
      default:
         break;
      }
   }

   /**
    * Applies one result target and returns true only when it names the running event itself. A
    * negative target does nothing. An inactive target counts one more trigger and activates once
    * triggerCount reaches triggersNeeded (with 3 needed, on the third result), which also resets
    * the count and binds its NPC with its emote. An already active target is left alone.
    */
   private boolean tryTrigger(int eventId, int target) {
      if(target < 0) {
         return false;
      }
      if(target == eventId) {
         return true;
      }
      if(this.events[target].active == 0) {
         this.events[target].triggerCount++;
         if(this.events[target].triggerCount >= this.events[target].triggersNeeded) {
            this.events[target].triggerCount = 0;
            this.activateEvent(target);
            if(this.events[target].npcType >= 0) {
               npcScripts[this.events[target].npcType].setEvent(this.events[target].npcMapId, (short) target, (byte)(this.events[target].npcEmote - 1));
               if(mapManager.mapId == this.events[target].npcMapId) {
                  for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
                     if(mapManager.currentLevel.actors[i].typeId == this.events[target].npcType) {
                        mapManager.currentLevel.actors[i].effectId = (byte)(this.events[target].npcEmote - 1);
                        mapManager.currentLevel.actors[i].effectTick = 0;
                        // Returning from inside the loop gives the same false result as finishing
                        // it; it only stops at the first actor of the type.
                        return false;
                     }
                  }
                  return false;
               }
            }
         }
      }
      return false;
   }

   /**
    * Sums the quantity of every stack with this item id, so split stacks count together. An empty
    * inventory fails even when 0 items are required. It uses the shared inventoryIter and
    * scratchItem and clears scratchItem afterwards.
    */
   private boolean hasItems(int itemId, int required) {
      if(inventory.size() != 0) {
         int total = 0;
         inventoryIter = inventory.elements();
         while(inventoryIter.hasMoreElements()) {
            scratchItem = (ItemTemplate) inventoryIter.nextElement();
            if(itemId == scratchItem.id) {
               total += scratchItem.quantity;
            }
         }
         scratchItem = null;
         if(total >= required) {
            return true;
         }
      }
      return false;
   }

   /**
    * Compares one value against a hero. Stat 0 tests typeId for equality, stats 1 to 10 require a
    * hero field to be at least the value, and stats 11 and 12 test Camera.currentMapId and
    * partyGold without looking at the hero. Unknown stats fail.
    */
   private boolean checkStat(int heroId, int stat, int value) {
      switch(stat) {
      case 0:
         if(heroes[heroId].typeId == value) {
            return true;
         }
         break;
      case 1:
         if(heroes[heroId].level >= value) {
            return true;
         }
         break;
      case 2:
         if(heroes[heroId].maxHp >= value) {
            return true;
         }
         break;
      case 3:
         if(heroes[heroId].maxMp >= value) {
            return true;
         }
         break;
      case 4:
         if(heroes[heroId].attack >= value) {
            return true;
         }
         break;
      case 5:
         if(heroes[heroId].defense >= value) {
            return true;
         }
         break;
      case 6:
         if(heroes[heroId].magicPower >= value) {
            return true;
         }
         break;
      case 7:
         if(heroes[heroId].spirit >= value) {
            return true;
         }
         break;
      case 8:
         if(heroes[heroId].speed >= value) {
            return true;
         }
         break;
      case 9:
         if(heroes[heroId].criticalRate >= value) {
            return true;
         }
         break;
      case 10:
         if(heroes[heroId].experience >= value) {
            return true;
         }
         break;
      case 11:
         if(Camera.currentMapId >= value) {
            return true;
         }
         break;
      case 12:
         if(Camera.partyGold >= value) {
            return true;
         }
         break;
      default:
         break;
      }
      return false;
   }

   /**
    * Makes two passes over activeEvents. The first counts listed events of quest type 0 and 1 to
    * size the arrays; the second fills them in activation order. Unlisted events and other types
    * are left out.
    */
   private void buildQuestLists() {
      int mainCount = 0;
      int sideCount = 0;
      for(int i = 0; i < this.activeEvents.size(); i++) {
         int eventId = (Integer) this.activeEvents.elementAt(i);
         if(this.events[eventId].questType == 0 && this.events[eventId].listed == 1) {
            mainCount++;
         } else if(this.events[eventId].questType == 1 && this.events[eventId].listed == 1) {
            sideCount++;
         }
      }
      this.mainQuests = new short[mainCount];
      this.sideQuests = new short[sideCount];
      int mainIndex = 0;
      int sideIndex = 0;
      for(int i = 0; i < this.activeEvents.size(); i++) {
         int eventId = (Integer) this.activeEvents.elementAt(i);
         if(this.events[eventId].questType == 0 && this.events[eventId].listed == 1 && this.mainQuests.length > 0) {
            this.mainQuests[mainIndex] = (short) eventId;
            mainIndex++;
         } else if(this.events[eventId].questType == 1 && this.events[eventId].listed == 1 && this.sideQuests.length > 0) {
            this.sideQuests[sideIndex] = (short) eventId;
            sideIndex++;
         }
      }
   }

   /**
    * Loads and starts a scene only when both the id and the file are set. If either is -1 the
    * state is unchanged, which advanceEvent relies on to skip missing scenes. The group counter is
    * reset before state 3 starts stepping.
    */
   public void startScene(short sceneId, byte file) {
      if(sceneId != -1 && file != -1) {
         this.readScript(sceneId, file);
         parallelCount = 1;
         parallelRun = false;
         this.changeState(screenId, (byte)3);
         return;
      }
   }

   /**
    * Parses the scene's bytes into commands. Each record starts with a short type and a boolean
    * parallel flag, followed by the fields of that type; types without a case, such as 20 and 21,
    * carry only that header.
    */
   private void readScript(short sceneId, byte file) {
      this.openScriptResource(sceneId, file);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.scriptBytes));
      Vector commands = new Vector<>();
      int offset = 0;
      try {
         while(offset < this.scriptBytes.length) {
            UnitStats command = new UnitStats();
            command.type = stream.readShort();
            command.parallel = stream.readBoolean();
            switch(command.type) {
            case 0:
               command.targetKind = stream.readByte();
               command.targetId = stream.readShort();
               command.facing = stream.readByte();
               command.steps = stream.readByte();
               command.animIndex = stream.readByte();
               command.duration = stream.readShort();
               command.animFlip = stream.readByte();
               command.holdLastFrame = stream.readByte();
               break;
            case 1:
               command.targetKind = stream.readByte();
               command.targetId = stream.readShort();
               command.tile = stream.readShort();
               command.facing = stream.readByte();
               break;
            case 2:
               command.targetKind = stream.readByte();
               command.targetId = stream.readShort();
               command.tile = stream.readShort();
               command.animIndex = stream.readByte();
               command.duration = stream.readShort();
               command.animFlip = stream.readByte();
               command.holdLastFrame = stream.readByte();
               command.interactive = stream.readBoolean();
               break;
            case 3:
               command.targetId = stream.readShort();
               break;
            case 4:
               command.targetKind = stream.readByte();
               command.targetId = stream.readShort();
               command.interactive = stream.readBoolean();
               break;
            case 5:
               command.targetId = stream.readShort();
               break;
            case 6:
               command.targetId = stream.readShort();
               break;
            case 7:
               command.targetId = stream.readShort();
               break;
            case 8:
               command.targetId = stream.readShort();
               command.statusId = stream.readByte();
               break;
            case 9:
               command.dialogId = stream.readShort();
               command.dialogFile = stream.readByte();
               break;
            case 10:
               command.dialogId = stream.readShort();
               command.cgIndex = stream.readByte();
               command.dialogFile = stream.readByte();
               command.transitionBefore = stream.readBoolean();
               command.transitionAfter = stream.readBoolean();
               break;
            case 11:
               command.dialogId = stream.readShort();
               command.dialogFile = stream.readByte();
               break;
            case 12:
               command.scrollDirection = stream.readByte();
               command.scrollStep = stream.readByte();
               command.scrollFrames = stream.readShort();
               break;
            case 13:
               command.enemyCount = stream.readByte();
               // enemyIds and extraValues have fixed lengths, so each record carries that many
               // shorts whatever enemyCount says.
               for(int i = 0; i < command.enemyIds.length; i++) {
                  command.enemyIds[i] = stream.readShort();
               }
               for(int i = 0; i < command.extraValues.length; i++) {
                  command.extraValues[i] = stream.readShort();
               }
               break;
            case 14:
               command.destMap = stream.readShort();
               command.destNpcFile = stream.readShort();
               command.tile = stream.readShort();
               command.facing = stream.readByte();
               command.transitionBefore = stream.readBoolean();
               command.transitionAfter = stream.readBoolean();
               break;
            case 15:
               command.shake = stream.readBoolean();
               command.flashMode = stream.readByte();
               command.duration = stream.readShort();
               break;
            case 16:
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.imageId = stream.readShort();
               command.spriteId = stream.readShort();
               command.animIndex = stream.readByte();
               command.duration = stream.readShort();
               command.animFlip = stream.readByte();
               break;
            case 17:
               command.shopId = stream.readByte();
               break;
            case 18:
               command.increase = stream.readByte();
               command.subject = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 19:
               command.increase = stream.readByte();
               command.amount = stream.readInt();
               break;
            case 22:
               command.targetKind = stream.readByte();
               command.targetId = stream.readShort();
               command.effect = stream.readByte();
               command.duration = stream.readShort();
               break;
            case 23:
               command.increase = stream.readByte();
               command.targetId = stream.readShort();
               command.subject = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 24:
               command.enableChasers = stream.readBoolean();
               break;
            case 25:
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.imageId = stream.readShort();
               command.spriteId = stream.readShort();
               command.animIndex = stream.readByte();
               command.duration = stream.readShort();
               command.animFlip = stream.readByte();
               break;
            case 26:
               command.targetId = stream.readShort();
               for(int i = 0; i < command.enemyIds.length; i++) {
                  command.enemyIds[i] = stream.readShort();
               }
               break;
            default:
               break;
            }
            // The offset advances by the table size for the type, not by the bytes actually read,
            // so commandSizes must match each record exactly for the loop to stop at the end of
            // the data.
            offset += GameConstants.commandSizes[command.type];
            commands.addElement(command);
         }
         // The array replaces script only after the whole buffer has been parsed; a read error
         // returns early and leaves script as it was.
         this.script = new UnitStats[commands.size()];
         for(int i = 0; i < this.script.length; i++) {
            this.script[i] = (UnitStats) commands.elementAt(i);
         }
         commands.removeAllElements();
      } catch (Exception e) {
         return;
      } finally {
         // The raw bytes are dropped whether parsing succeeded or not.
         this.scriptBytes = null;
      }
   }

   private void openScriptResource(short sceneId, byte file) {
      DataInputStream stream = new DataInputStream(this.getClass()
            .getResourceAsStream("/bin/e" + file + ".bin"));
      try {
         short count = stream.readShort();
         for(int i = 0; i < count; i++) {
            if(sceneId == stream.readShort()) {
               this.scriptBytes = new byte[stream.readInt()];
               stream.skip(stream.readInt());
               break;
            }
            stream.skip(8L);
         }
         stream.readFully(this.scriptBytes);
         stream.close();
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Runs one frame of a command. Instant commands set done on their first call. Commands that
    * animate, walk, pan, flash or play a sprite leave done false, and advanceScript calls them
    * again each frame until they set it.
    */
   private void runScriptCommand(UnitStats command) {
      Stats actor = null;
      switch(command.type) {
      case 0:
         // targetKind 0 addresses heroes by index; any other value picks the first actor on the
         // loaded map whose typeId matches. If no actor matches, the command finishes at once.
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].typeId == command.targetId) {
                  actor = mapManager.currentLevel.actors[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.targetId];
         }
         if(actor != null) {
            // animLoops -1 means no command animation is running, so the first call loads the
            // duration and later calls leave it counting.
            if(actor.animLoops == -1) {
               actor.animLoops = command.duration;
            }
            actor.holdLastFrame = command.holdLastFrame;
            // Speed 4 applies while the command runs; baseMoveSpeed is restored when it ends.
            actor.setSpeed((byte)4, false);
            actor.setFacing(command.facing);
            // With steps 0 the actor animates in place, and the command is done once animLoops and
            // animTick are both back at 0, or at once when the duration is -1. With steps set, the
            // actor is put into walking mode on the first call and updated on later calls.
            if(command.steps == 0) {
               actor.setMode((byte)0, false);
               if(actor.animLoops == 0 && actor.animTick == 0) {
                  command.done = true;
               } else if(actor.animLoops == -1) {
                  command.done = true;
               }
            } else if(actor.moveMode != 1) {
               actor.setMode((byte)1, false);
            } else {
               actor.updateAction();
            }
            if(command.done) {
               actor.setSpeed(actor.baseMoveSpeed, false);
               actor.animLoops = -1;
               // holdLastFrame 0 clears the animation when the command ends. Any other value keeps
               // the command's animation frozen on its last frame, whose index is the frame count
               // minus one.
               if(actor.holdLastFrame == 0) {
                  actor.setAnim((byte)-1, (byte)-1);
                  break;
               }
               actor.setAnim(command.animIndex, command.animFlip);
               actor.animTick = GameWorld.shared.getFrameCount(actor.spriteId, actor.animIndex) - 1;
               break;
            }
            actor.setAnim(command.animIndex, command.animFlip);
            break;
         }
         command.done = true;
         break;
      case 1:
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].typeId == command.targetId) {
                  actor = mapManager.currentLevel.actors[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.targetId];
         }
         if(actor != null) {
            // The first call waits until moveToward reports the actor at the pixel position of its
            // own tile, then plans a path to the destination tile. Tiles are row-major, so with 20
            // columns tile 47 is column 7, row 2.
            if(actor.pathSteps == null) {
               if(actor.moveToward(actor.tileId % mapManager.currentLevel.columns * 16, actor.tileId / mapManager.currentLevel.columns * 16)) {
                  actor.setSpeed((byte)4, false);
                  actor.findPath((short)(command.tile % mapManager.currentLevel.columns), (short)(command.tile / mapManager.currentLevel.columns));
                  actor.buildPathArray();
                  actor.setMode((byte)1, true);
               }
               break;
            }
            // Once every path step is used, the actor takes the command's facing and stops, the
            // path is dropped, and the command ends.
            if(actor.pathIndex >= actor.pathSteps.length) {
               actor.setSpeed(actor.baseMoveSpeed, false);
               actor.setFacing(command.facing);
               actor.setMode((byte)0, true);
               actor.pathSteps = null;
               command.done = true;
               return;
            }
            // Each frame the actor faces the direction stored as the step's third value and
            // follows the path.
            actor.setFacing((byte) actor.pathSteps[actor.pathIndex][2]);
            actor.setAnim((byte)-1, (byte)-1);
            actor.followPath();
            break;
         }
         command.done = true;
         break;
      case 2:
         if(command.targetKind != 0) {
            // Showing a map actor enables its type and sets whether it can be talked to; showing a
            // hero makes it visible. The actor is then placed on the tile and animates like
            // command 0 with steps 0.
            Actor.enabled[command.targetId] = true;
            if(command.interactive) {
               Actor.interactive[command.targetId] = true;
            } else {
               Actor.interactive[command.targetId] = false;
            }
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].typeId == command.targetId) {
                  actor = mapManager.currentLevel.actors[i];
                  break;
               }
            }
         } else {
            heroes[command.targetId].visible = true;
            actor = heroes[command.targetId];
         }
         if(actor != null) {
            actor.setTile(command.tile);
            if(actor.animLoops == -1) {
               actor.animLoops = command.duration;
            }
            actor.holdLastFrame = command.holdLastFrame;
            if(actor.animLoops == 0 && actor.animTick == 0) {
               command.done = true;
            } else if(actor.animLoops == -1) {
               command.done = true;
            }
            if(command.done) {
               actor.animLoops = -1;
               if(actor.holdLastFrame == 0) {
                  actor.setAnim((byte)-1, (byte)-1);
                  break;
               }
               actor.setAnim(command.animIndex, command.animFlip);
               actor.animTick = GameWorld.shared.getFrameCount(actor.spriteId, actor.animIndex) - 1;
               break;
            }
            actor.setAnim(command.animIndex, command.animFlip);
            break;
         }
         command.done = true;
         break;
      case 3:
         // Brings a hero onto the map with its sprite loaded, at the selected hero's tile and
         // position, and finishes in the same frame.
         GameWorld.shared.load("/s/" + heroes[command.targetId].imageId + ".png",
               "/s/" + heroes[command.targetId].spriteId + ".sprite",
               heroes[command.targetId].imageId, heroes[command.targetId].spriteId);
         heroes[command.targetId].tileId = heroes[selectedHero].tileId;
         heroes[command.targetId].posX = heroes[selectedHero].posX;
         heroes[command.targetId].posY = heroes[selectedHero].posY;
         heroes[command.targetId].visible = true;
         heroes[command.targetId].setMode((byte)0, true);
         command.done = true;
         break;
      case 4:
         if(command.targetKind == 0) {
            heroes[command.targetId].visible = false;
         } else {
            Actor.enabled[command.targetId] = false;
            if(command.interactive) {
               Actor.interactive[command.targetId] = true;
            } else {
               Actor.interactive[command.targetId] = false;
            }
         }
         command.done = true;
         break;
      case 5:
         // Switches control to another hero. The current hero is hidden and its sprite unloaded,
         // the new hero takes its tile, position and facing, and selectedHero changes.
         heroes[selectedHero].visible = false;
         heroes[selectedHero].actionState = -1;
         GameWorld.shared.unload(heroes[selectedHero].imageId, heroes[selectedHero].spriteId);
         GameWorld.shared.load("/s/" + heroes[command.targetId].imageId + ".png",
               "/s/" + heroes[command.targetId].spriteId + ".sprite",
               heroes[command.targetId].imageId, heroes[command.targetId].spriteId);
         heroes[command.targetId].tileId = heroes[selectedHero].tileId;
         heroes[command.targetId].posX = heroes[selectedHero].posX;
         heroes[command.targetId].posY = heroes[selectedHero].posY;
         heroes[command.targetId].visible = true;
         heroes[command.targetId].setFacing(heroes[selectedHero].facing);
         heroes[command.targetId].setMode((byte)0, true);
         selectedHero = command.targetId;
         command.done = true;
         break;
      case 6:
         // Appends the hero to partyOrder and counts it in both the party and the battle party.
         partyOrder[partySize] = command.targetId;
         heroes[partyOrder[partySize]].inBattleParty = true;
         partySize++;
         battlePartySize++;
         command.done = true;
         break;
      case 7: {
         // Removes the first matching hero by shifting later entries left; the last array slot
         // keeps its old value but lies beyond partySize. A hero not in the party changes nothing.
         int i = 0;
         while(i < partyOrder.length) {
            if(partyOrder[i] != command.targetId) {
               i++;
               continue;
            }
            if(i < partyOrder.length - 1) {
               for(int k = i; k < partyOrder.length - 1; k++) {
                  partyOrder[k] = partyOrder[k + 1];
               }
            }
            if(heroes[command.targetId].inBattleParty) {
               battlePartySize--;
            }
            partySize--;
            break;
         }
         command.done = true;
         break;
      }
      case 8:
         // Sets the status with 6 turns and attackBoost 100.
         heroes[command.targetId].status = command.statusId;
         heroes[command.targetId].statusTurns = 6;
         heroes[command.targetId].attackBoost = 100;
         command.done = true;
         break;
      case 9:
         this.loadDialog(command.dialogId, "/bin/d" + command.dialogFile + ".bin");
         this.updateSpeaker();
         this.changeState(screenId, (byte)5);
         command.done = true;
         break;
      case 10:
         this.loadDialog(command.dialogId, "/bin/d" + command.dialogFile + ".bin");
         font.buildGradient(16777215, 0);
         if(command.transitionBefore) {
            this.changeState(screenId, (byte)59);
         } else {
            this.changeState(screenId, (byte)57);
         }
         command.done = true;
         break;
      case 11:
         this.loadDialog(command.dialogId, "/bin/d" + command.dialogFile + ".bin");
         this.changeState(screenId, (byte)56);
         command.done = true;
         break;
      case 12:
         // panX and panY both 0 mean no pan is running, so the first call copies the camera
         // position. Each frame adds scrollStep pixels along the direction, and the camera follows
         // only while the pan stays inside the map, for example 0 to pixelHeight - 320 vertically.
         // Scrolling 4 pixels for 30 frames moves 120 pixels.
         if(Camera.panX == 0 && Camera.panY == 0) {
            Camera.panX = Camera.cameraX;
            Camera.panY = Camera.cameraY;
         }
         switch(command.scrollDirection) {
         case 0:
         case 2:
            Camera.panY += command.scrollStep * GameConstants.dy[command.scrollDirection];
            if(Camera.panY >= 0 && Camera.panY <= mapManager.currentLevel.pixelHeight - 320) {
               Camera.cameraY = Camera.panY;
            }
            break;
         case 1:
         case 3:
            Camera.panX += command.scrollStep * GameConstants.dx[command.scrollDirection];
            if(Camera.panX >= 0 && Camera.panX <= mapManager.currentLevel.pixelWidth - 240) {
               Camera.cameraX = Camera.panX;
            }
            break;
         default:
            break;
         }
         command.scrollFrames--;
         // When the frames run out the pan is cleared, and the camera stays where it stopped.
         if(command.scrollFrames <= 0) {
            Camera.panX = 0;
            Camera.panY = 0;
            command.done = true;
         }
         break;
      case 13:
         // Scripted battles use the listed enemies in order and forbid escape.
         this.startBattle(true, command.enemyCount, command.enemyIds);
         command.done = true;
         break;
      case 14:
         // With transitionBefore set, the map change is deferred to state 61, which performs the
         // same steps after its fade; either way the command counts as done.
         if(command.transitionBefore) {
            this.changeState(screenId, (byte)61);
         } else {
            short position = command.tile;
            this.moveTo(command.destMap, command.destNpcFile);
            heroes[selectedHero].warpTo(position, command.facing);
            heroes[selectedHero].actionState = -1;
            if(command.transitionAfter) {
               core.loadingScene.load(this, core.gameScreen, (byte)60);
            } else {
               core.loadingScene.load(this, core.gameScreen, (byte)3);
            }
         }
         command.done = true;
         break;
      case 15:
         if(screenEffectTimer == -1) {
            // Shake adds 5 to the flash mode: shake with mode 2 gives 7, which drawMap reads as
            // shake (7 >= 5) and flash mode 2 (7 % 5). The timer counts down once per drawn map
            // frame. A duration of -1 ends the command at once without clearing the effect.
            screenEffect = (byte)((command.shake ? 5 : 0) + command.flashMode);
            screenEffectTimer = command.duration;
            if(screenEffectTimer == -1) {
               command.done = true;
               return;
            }
         }
         // When the timer reaches 0 the command ends, and the effect is reset to none with the
         // timer at -1.
         if(screenEffectTimer == 0) {
            command.done = true;
         }
         if(command.done) {
            screenEffect = 0;
            screenEffectTimer = -1;
         }
         break;
      case 16:
         // Starts the animation once and tags it with this command's index, scriptPos +
         // parallelCount - 1, the same index advanceScript used to call this command. Each later
         // call finds the tagged sprite and ends the command when its loops run out.
         if(!command.started) {
            ActionTimer sprite = new ActionTimer();
            sprite.commandIndex = (short)(scriptPos + parallelCount - 1);
            this.sceneSprites.addElement(sprite);
            sprite.posX = (short)(command.tileX * 16);
            sprite.posY = (short)(command.tileY * 16);
            sprite.imageSlot = command.imageId;
            sprite.spriteSlot = command.spriteId;
            sprite.sequence = command.animIndex;
            sprite.loopsLeft = command.duration;
            sprite.mirror = command.animFlip;
            GameWorld.shared.load("/s/" + sprite.imageSlot + ".png",
                  "/s/" + sprite.spriteSlot + ".sprite", sprite.imageSlot, sprite.spriteSlot);
            sprite.active = true;
            command.started = true;
         }
         for(int i = 0; i < this.sceneSprites.size(); i++) {
            ActionTimer sprite = (ActionTimer) this.sceneSprites.elementAt(i);
            if(scriptPos + parallelCount - 1 == sprite.commandIndex) {
               if(sprite.loopsLeft == 0) {
                  command.done = true;
               }
               if(command.done) {
                  sprite.active = false;
               }
               return;
            }
         }
         return;
      case 17:
         shopId = command.shopId;
         this.changeState(screenId, (byte)22);
         command.done = true;
         break;
      case 18:
         // Items are added or removed one at a time, amount times.
         if(command.increase == 0) {
            for(int i = 0; i < command.amount; i++) {
               this.removeItemById(command.subject);
            }
         } else {
            for(int i = 0; i < command.amount; i++) {
               this.addItemById(command.subject, 1);
            }
         }
         command.done = true;
         break;
      case 19:
         if(command.increase == 0) {
            // Gold loss stops at 0.
            Camera.partyGold = Camera.partyGold - command.amount < 0 ? 0 : Camera.partyGold - command.amount;
         } else {
            Camera.partyGold += command.amount;
         }
         command.done = true;
         break;
      case 20:
         // Restores every party member through regen.
         for(int i = 0; i < partySize; i++) {
            heroes[partyOrder[i]].regen();
         }
         command.done = true;
         break;
      case 21:
         // Starts the ending with music 11, a reset tick and state 55, which processScene checks
         // to stop handling script completion.
         this.playMusic(11, -1);
         tick = 0;
         font.buildGradient(0, 16777215);
         this.changeState(screenId, (byte)55);
         command.done = true;
         break;
      case 22:
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].typeId == command.targetId) {
                  actor = mapManager.currentLevel.actors[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.targetId];
         }
         if(actor != null) {
            // effect is one-based, so 0 clears the emote. A duration of -1 finishes at once and
            // leaves the emote showing; otherwise the emote runs until effectLoops and effectTick
            // are both 0 and is then cleared.
            actor.effectId = (byte)(command.effect - 1);
            if(actor.effectLoops == -1) {
               actor.effectTick = 0;
               actor.effectLoops = command.duration;
               if(actor.effectLoops == -1) {
                  command.done = true;
                  return;
               }
            }
            if(actor.effectLoops == 0 && actor.effectTick == 0) {
               command.done = true;
            }
            if(command.done) {
               actor.effectId = -1;
               actor.effectTick = 0;
               actor.effectLoops = -1;
            }
            break;
         }
         command.done = true;
         break;
      case 23: {
         int sign;
         // increase 0 subtracts amount; any other value adds it.
         if(command.increase == 0) {
            sign = -1;
         } else {
            sign = 1;
         }
         Stats hero = heroes[command.targetId];
         switch(command.subject) {
         case 0:
            // Subject 0 sets typeId to the signed amount instead of adding it, with a floor of 0.
            // Level is clamped to 0..99 (98 + 5 gives 99), and HP and MP are clamped between 0 and
            // their maximum. Other stats change directly and are left to clampStats.
            hero.typeId = (byte)(sign * command.amount);
            if(hero.typeId < 0) {
               hero.typeId = 0;
            }
            break;
         case 1:
            hero.level += sign * command.amount;
            hero.level = (byte) Math.max(0, Math.min(hero.level, 99));
            break;
         case 2:
            hero.curHp += sign * command.amount;
            hero.curHp = Math.max(0, Math.min(hero.curHp, hero.maxHp));
            break;
         case 3:
            hero.curMp += sign * command.amount;
            hero.curMp = (short) Math.max(0, Math.min(hero.curMp, hero.maxMp));
            break;
         case 4:
            hero.attack += sign * command.amount;
            break;
         case 5:
            hero.defense += sign * command.amount;
            break;
         case 6:
            hero.magicPower += sign * command.amount;
            break;
         case 7:
            hero.spirit += sign * command.amount;
            break;
         case 8:
            hero.speed += sign * command.amount;
            break;
         case 9:
            hero.criticalRate += sign * command.amount;
            break;
         case 10:
            hero.experience += sign * command.amount;
            if(hero.experience < 0) {
               hero.experience = 0;
            }
            break;
         case 11:
            // Subject 11 changes the shared Camera.currentMapId rather than a hero field, with a
            // floor of 0.
            Camera.currentMapId += sign * command.amount;
            if(Camera.currentMapId < 0) {
               Camera.currentMapId = 0;
            }
            break;
         default:
            break;
         }
         ((Camera) hero).clampStats();
         command.done = true;
         break;
      }
      case 24:
         // Only actors in mode 1 change: their types are either enabled and made interactive, or
         // disabled and made non-interactive.
         if(command.enableChasers) {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].mode == 1) {
                  Actor.enabled[mapManager.currentLevel.actors[i].typeId] = true;
                  Actor.interactive[mapManager.currentLevel.actors[i].typeId] = true;
               }
            }
         } else {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].mode == 1) {
                  Actor.enabled[mapManager.currentLevel.actors[i].typeId] = false;
                  Actor.interactive[mapManager.currentLevel.actors[i].typeId] = false;
               }
            }
         }
         command.done = true;
         break;
      case 25:
         // Works like command 16, but the sprite goes into overlaySprites, which are drawn above
         // the sorted map objects.
         if(!command.started) {
            ActionTimer sprite = new ActionTimer();
            sprite.commandIndex = (short)(scriptPos + parallelCount - 1);
            this.overlaySprites.addElement(sprite);
            sprite.posX = (short)(command.tileX * 16);
            sprite.posY = (short)(command.tileY * 16);
            sprite.imageSlot = command.imageId;
            sprite.spriteSlot = command.spriteId;
            sprite.sequence = command.animIndex;
            sprite.loopsLeft = command.duration;
            sprite.mirror = command.animFlip;
            GameWorld.shared.load("/s/" + sprite.imageSlot + ".png",
                  "/s/" + sprite.spriteSlot + ".sprite", sprite.imageSlot, sprite.spriteSlot);
            sprite.active = true;
            command.started = true;
         }
         for(int i = 0; i < this.overlaySprites.size(); i++) {
            ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
            if(scriptPos + parallelCount - 1 == sprite.commandIndex) {
               if(sprite.loopsLeft == 0) {
                  command.done = true;
               }
               if(command.done) {
                  sprite.active = false;
               }
               return;
            }
         }
         return;
      case 26:
         // Replaces the enemy list of entry targetId in Actor.battleMonsterIds.
         for(int i = 0; i < command.enemyIds.length; i++) {
            Actor.battleMonsterIds[command.targetId][i] = command.enemyIds[i];
         }
         command.done = true;
         break;
      default:
         break;
      }
   }

   /**
    * Steps the scene once per frame. It first checks whether the current group is finished: a
    * parallel group needs every member done and then advances by parallelCount, while a single
    * command needs only its own done flag. A finished group's sprites are unloaded. It then runs
    * the current command and extends the group while the next command is flagged parallel. With A,
    * then B and C flagged parallel, then D: A, B and C run together each frame, and D starts once
    * all three are done.
    */
   private void advanceScript() {
      if(this.script != null) {
         if(parallelRun) {
            boolean allDone = true;
            for(int i = 0; i < parallelCount; i++) {
               allDone &= this.script[scriptPos + i].done;
            }
            if(allDone) {
               for(int i = 0; i < this.sceneSprites.size(); i++) {
                  ActionTimer sprite = (ActionTimer) this.sceneSprites.elementAt(i);
                  GameWorld.shared.unload(sprite.imageSlot, sprite.spriteSlot);
               }
               for(int i = 0; i < this.overlaySprites.size(); i++) {
                  ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
                  GameWorld.shared.unload(sprite.imageSlot, sprite.spriteSlot);
               }
               this.sceneSprites.removeAllElements();
               this.overlaySprites.removeAllElements();
               scriptPos += parallelCount;
            }
            // The group size is reset every frame even when the group is unfinished; the loop
            // below rebuilds it from scriptPos and skips members already done.
            parallelCount = 1;
            parallelRun = false;
         } else if(this.script[scriptPos].done) {
            for(int i = 0; i < this.sceneSprites.size(); i++) {
               ActionTimer sprite = (ActionTimer) this.sceneSprites.elementAt(i);
               GameWorld.shared.unload(sprite.imageSlot, sprite.spriteSlot);
            }
            for(int i = 0; i < this.overlaySprites.size(); i++) {
               ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
               GameWorld.shared.unload(sprite.imageSlot, sprite.spriteSlot);
            }
            this.sceneSprites.removeAllElements();
            this.overlaySprites.removeAllElements();
            scriptPos++;
         }
         // Past the last command the scene is marked finished and nothing more runs.
         if(scriptPos >= this.script.length) {
            scriptDone = true;
            return;
         }
         // Runs the current command and every following one flagged to run alongside it.
         while(scriptPos < this.script.length) {
            if(!this.script[scriptPos + parallelCount - 1].done) {
               this.runScriptCommand(this.script[scriptPos + parallelCount - 1]);
            }
            // The group ends at the end of the script or at the first command not flagged
            // parallel.
            if(scriptPos + parallelCount == this.script.length || !this.script[scriptPos + parallelCount].parallel) {
               return;
            }
            parallelCount++;
            parallelRun = true;
         }
         return;
      }
   }

   /**
    * Called every frame in state 3. After stepping the script it checks for completion: the script
    * is reset, then an event in progress returns to state 1 (or opens the choice list in state 2
    * when in phase 1), and without an event the field resumes.
    */
   public void processScene() {
      this.advanceScript();
      // The ending command has already switched to state 55, so the completion handling, which
      // would change state again, is skipped.
      if(screenId == 55) {
         return;
      }
      if(scriptDone) {
         this.resetScript();
         if(this.eventPhase != -1) {
            switch(this.eventPhase) {
            case 1:
               listCursor = 0;
               listWindow = 0;
               // Lays out one wrapped label per result row for the choice list.
               this.layoutGrid(156, 110, 156, 32);
               this.allocateWrappedTexts(this.events[currentEvent].results.length);
               for(int i = 0; i < this.events[currentEvent].results.length; i++) {
                  short target = this.events[currentEvent].results[i][0];
                  // A row that targets another event shows that event's title from text table 11.
                  // A row that targets the running event, or a negative target, shows a label from
                  // text table 10: entry 0 for the event itself and |target| - 1 otherwise, so -3
                  // gives entry 2.
                  if(target >= 0 && target != currentEvent) {
                     this.wrapText(textTables[11][target], 144, 32, i);
                  } else {
                     this.wrapText(textTables[10][target == currentEvent ? 0 : Math.abs(target) - 1], 144, 32, i);
                  }
               }
               this.changeState(screenId, (byte)2);
               break;
            default:
               this.changeState(screenId, (byte)1);
               break;
            }
         } else {
            this.changeState(screenId, (byte)0);
         }
      }
   }

   /**
    * Reads one dialog from a resource laid out as a short count, count short ids, count int end
    * offsets, then the dialog blocks. The id's position in the id list locates its block: block
    * idx starts at end offset idx - 1, or at 0 for the first. A block is a short page count and
    * one int per page that is skipped; each page then has seven header shorts, a short line count,
    * and lines stored as a short byte length followed by 16-bit characters. An unknown id or a
    * read error leaves the previous dialog in place.
    */
   private void loadDialog(short dialogId, String path) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         int found = 0;
         short count = stream.readShort();
         for(short idx = 0; idx < count; idx++) {
            if(dialogId == stream.readShort()) {
               found = 1;
               // From here on, dialogId holds the position, not the id.
               dialogId = idx;
               stream.skip((count - 1 - idx) * 2);
               break;
            }
         }
         if(found == 0) {
            return;
         }
         int offset = 0;
         // With count 3 and a match at position 2, this skips 4 bytes, reads entry 1 as the start
         // offset, reads entry 2, and skips nothing more before the offset.
         if(dialogId != 0) {
            stream.skip((dialogId - 1) * 4);
            offset = stream.readInt();
         }
         stream.readInt();
         stream.skip((count - dialogId - 1) * 4);
         stream.skip(offset);
         short pageCount = stream.readShort();
         this.dialog.pages = new short[pageCount][][];
         this.dialog.pageHeaders = new short[pageCount][7];
         stream.readInt();
         stream.skip((pageCount - 1) * 4);
         for(int page = 0; page < pageCount; page++) {
            for(int k = 0; k < 7; k++) {
               this.dialog.pageHeaders[page][k] = stream.readShort();
            }
            short lineCount = stream.readShort();
            this.dialog.pages[page] = new short[lineCount][];
            for(int line = 0; line < lineCount; line++) {
               // The stored length is in bytes, so 10 gives 5 characters.
               short length = (short)(stream.readShort() / 2);
               this.dialog.pages[page][line] = new short[length];
               for(int c = 0; c < length; c++) {
                  this.dialog.pages[page][line][c] = (short)(stream.readUnsignedShort() & 0xffff);
               }
            }
         }
         stream.close();
         return;
      } catch (Exception e) {
      }
   }

   /**
    * Points dialog.speaker at the page's speaker and shows its emote, after clearing the previous
    * speaker's emote. Header 5 is the speaker, and a negative value leaves the old reference.
    * Header 4 nonzero means header 5 is a map actor type; 0 means a hero index. Header 6 is the
    * one-based emote.
    */
   private void updateSpeaker() {
      if(this.dialog.speaker != null) {
         this.dialog.speaker.effectId = -1;
         this.dialog.speaker.effectTick = 0;
      }
      if(this.dialog.pageHeaders[this.dialog.pageIndex][5] >= 0) {
         if(this.dialog.pageHeaders[this.dialog.pageIndex][4] != 0) {
            for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
               if(mapManager.currentLevel.actors[i].typeId == this.dialog.pageHeaders[this.dialog.pageIndex][5]) {
                  this.dialog.speaker = mapManager.currentLevel.actors[i];
                  this.dialog.speaker.effectId = (byte)(this.dialog.pageHeaders[this.dialog.pageIndex][6] - 1);
                  this.dialog.speaker.effectTick = 0;
                  return;
               }
            }
            return;
         }
         this.dialog.speaker = heroes[this.dialog.pageHeaders[this.dialog.pageIndex][5]];
         this.dialog.speaker.effectId = (byte)(this.dialog.pageHeaders[this.dialog.pageIndex][6] - 1);
         this.dialog.speaker.effectTick = 0;
      }
   }

   /**
    * Drops the old portrait before loading /h/<id>.png, so the two are never held at the same
    * time.
    */
   private void loadPortrait(short portraitId) {
      this.dialog.portrait = null;
      this.dialog.portrait = loadImage("/h/" + portraitId + ".png");
   }

   /**
    * Keeps the current level in levelToRelease so its sprites can be unloaded later, then loads
    * the new map with its NPC file and stops the hero.
    */
   public void moveTo(short mapId, short npcFile) {
      if(mapManager.currentLevel != null) {
         mapManager.levelToRelease = mapManager.currentLevel;
      }
      mapManager.currentLevel = null;
      mapManager.loadMap(mapId, npcFile);
      heroes[selectedHero].setMode((byte)0, true);
   }

   /**
    * Stops the hero before starting the scene, so the hero does not keep walking during it.
    */
   public void restartScene(short sceneId, byte file) {
      heroes[selectedHero].setMode((byte)0, true);
      this.startScene(sceneId, file);
   }

   /**
    * Fills the battle screen's enemy and party arrays, then switches to state 6, which loads the
    * battle after six frames. Fixed battles place each id that is not -1 in order and forbid
    * escape, so enemyCount must equal the number of such ids. Random battles create 1 to 3
    * enemies, each with a random non-negative id from the list, in shuffled slots, and allow
    * escape.
    */
   public void startBattle(boolean fixed, int enemyCount, short[] enemyIds) {
      int length = enemyIds.length;
      if(!fixed) {
         core.battleScreen.enemies = new Monster[MainCanvas.randomInt(1, 3)];
         int[] order = MainCanvas.shuffledRange(core.battleScreen.enemies.length);
         // Sorting in descending order moves negative ids to the end of the caller's array, so the
         // first length entries are the usable ids. {5, -1, 7} becomes {7, 5, -1} with length 2,
         // and each enemy draws index 0 or 1.
         for(int i = 0; i < enemyIds.length - 1; i++) {
            for(int k = 0; k < enemyIds.length - 1 - i; k++) {
               if(enemyIds[k] < enemyIds[k + 1]) {
                  short swap = enemyIds[k];
                  enemyIds[k] = enemyIds[k + 1];
                  enemyIds[k + 1] = swap;
               }
            }
         }
         for(int i = 0; i < enemyIds.length; i++) {
            if(enemyIds[i] < 0) {
               length--;
            }
         }
         for(int i = 0; i < core.battleScreen.enemies.length; i++) {
            core.battleScreen.enemies[i] = new Monster();
            // Slots come from the shuffled order minus one; the enemies are then sorted by slot so
            // array order matches placement.
            core.battleScreen.enemies[i].battleSlot = (byte)(order[i] - 1);
            core.battleScreen.enemies[i]
                  .setBattlePos(BattleScreen.enemySlots[core.battleScreen.enemies.length - 1][core.battleScreen.enemies[i].battleSlot][0],
                  BattleScreen.enemySlots[core.battleScreen.enemies.length - 1][core.battleScreen.enemies[i].battleSlot][1]);
            core.battleScreen.enemies[i].homeX = core.battleScreen.enemies[i].posX;
            core.battleScreen.enemies[i].homeY = core.battleScreen.enemies[i].posY;
            core.battleScreen.enemies[i].typeId = enemyIds[MainCanvas.randomInt(0, length - 1)];
         }
         for(int i = 0; i < core.battleScreen.enemies.length - 1; i++) {
            for(int k = 0; k < core.battleScreen.enemies.length - 1 - i; k++) {
               if(core.battleScreen.enemies[k].battleSlot > core.battleScreen.enemies[k + 1].battleSlot) {
                  Monster swap = core.battleScreen.enemies[k];
                  core.battleScreen.enemies[k] = core.battleScreen.enemies[k + 1];
                  core.battleScreen.enemies[k + 1] = swap;
               }
            }
         }
         BattleScreen.canEscape = true;
      } else {
         core.battleScreen.enemies = new Monster[enemyCount];
         int slot = 0;
         for(int i = 0; i < enemyIds.length; i++) {
            if(enemyIds[i] != -1) {
               core.battleScreen.enemies[slot] = new Monster();
               core.battleScreen.enemies[slot].battleSlot = (byte) slot;
               core.battleScreen.enemies[slot].setBattlePos(BattleScreen.enemySlots[core.battleScreen.enemies.length - 1][slot][0], BattleScreen.enemySlots[core.battleScreen.enemies.length - 1][slot][1]);
               core.battleScreen.enemies[slot].homeX = core.battleScreen.enemies[slot].posX;
               core.battleScreen.enemies[slot].homeY = core.battleScreen.enemies[slot].posY;
               core.battleScreen.enemies[slot].typeId = enemyIds[i];
               slot++;
            }
         }
         BattleScreen.canEscape = false;
      }
      // Battle party members are taken in party order, skipping heroes not in the battle party,
      // and placed from partySlots for the battle party's size.
      core.battleScreen.partyMembers = new Camera[battlePartySize];
      int slot = 0;
      for(int i = 0; i < partySize; i++) {
         if(heroes[partyOrder[i]].inBattleParty) {
            core.battleScreen.partyMembers[slot] = heroes[partyOrder[i]];
            core.battleScreen.partyMembers[slot].battleSlot = (byte) slot;
            core.battleScreen.partyMembers[slot].setBattlePos(BattleScreen.partySlots[battlePartySize - 1][slot][0], BattleScreen.partySlots[battlePartySize - 1][slot][1]);
            core.battleScreen.partyMembers[slot].homeX = core.battleScreen.partyMembers[slot].posX;
            core.battleScreen.partyMembers[slot].homeY = core.battleScreen.partyMembers[slot].posY;
            slot++;
         }
      }
      // The field level is marked for release before the battle loads.
      mapManager.levelToRelease = mapManager.currentLevel;
      this.changeState(screenId, (byte)6);
   }

   /**
    * Updates enabled actors with a positive width and height; actors in mode 1 also need their
    * uncaught flag set.
    */
   private void updateActors() {
      for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
         if((mapManager.currentLevel.actors[i].mode == 0 && Actor.enabled[mapManager.currentLevel.actors[i].typeId]
               || mapManager.currentLevel.actors[i].mode == 1 && Actor.enabled[mapManager.currentLevel.actors[i].typeId] && mapManager.currentLevel.actors[i].uncaught)
               && mapManager.currentLevel.actors[i].width > 0 && mapManager.currentLevel.actors[i].height > 0) {
            mapManager.currentLevel.actors[i].update();
         }
      }
   }

   /**
    * Draws one map frame. Visible actors, heroes, scene sprites and decorations are depth-sorted
    * and drawn over the map view, followed by sparkles, overlay sprites and the flash effect.
    * Actors count as visible within a 16-pixel margin around the 240 by 320 view.
    */
   public void drawMap() {
      Vector visibleNpcs = new Vector<>();
      for(int i = 0; i < mapManager.currentLevel.actors.length; i++) {
         if(mapManager.currentLevel.actors[i].posX >= Camera.cameraX - 16 && mapManager.currentLevel.actors[i].posX < Camera.cameraX + 240 + 16
               && mapManager.currentLevel.actors[i].posY >= Camera.cameraY - 16 && mapManager.currentLevel.actors[i].posY < Camera.cameraY + 320 + 16) {
            visibleNpcs.addElement(mapManager.currentLevel.actors[i]);
         }
      }
      Actor[] npcs = new Actor[visibleNpcs.size()];
      visibleNpcs.copyInto(npcs);
      visibleNpcs.removeAllElements();
      Vector visibleDecorations = new Vector<>();
      for(int i = 0; i < mapManager.currentLevel.decorations.length; i++) {
         if(this.isVisibleSprite(mapManager.currentLevel.decorations[i])) {
            visibleDecorations.addElement(mapManager.currentLevel.decorations[i]);
         }
      }
      SpriteRenderer[] decorations = new SpriteRenderer[visibleDecorations.size()];
      visibleDecorations.copyInto(decorations);
      visibleDecorations.removeAllElements();
      // Sort key: index + kind * 1000 + x * 10000 + y * 1000000.
      drawOrder = new int[npcs.length + decorations.length + heroes.length + this.sceneSprites.size()];
      int slot = 0;
      int npcIndex = 0;
      while(npcIndex < npcs.length) {
         // For example, NPC index 2 at x 48, y 80 gets 2 + 480000 + 80000000 = 80480002. Sorting
         // in ascending order draws lower y first, so objects lower on the screen cover those
         // above them, and y weighs 100 times as much as x. The kind is read back as key / 1000 %
         // 10 and the index as key % 1000.
         drawOrder[slot] = npcIndex + npcs[npcIndex].posX * 10000 + npcs[npcIndex].posY * 1000000;
         npcIndex++;
         slot++;
      }
      int heroSlot = 0;
      while(heroSlot < heroes.length) {
         drawOrder[slot] = heroSlot + 1000 + heroes[heroSlot].posX * 10000 + heroes[heroSlot].posY * 1000000;
         heroSlot++;
         slot++;
      }
      int spriteIndex = 0;
      while(spriteIndex < this.sceneSprites.size()) {
         drawOrder[slot] = spriteIndex + 2000 + ((ActionTimer) this.sceneSprites.elementAt(spriteIndex)).posX * 10000 + ((ActionTimer) this.sceneSprites.elementAt(spriteIndex)).posY * 1000000;
         spriteIndex++;
         slot++;
      }
      int decorationIndex = 0;
      while(decorationIndex < decorations.length) {
         // Decorations store tile coordinates, so their pixel position is the tile times 16.
         drawOrder[slot] = decorationIndex + 3000 + decorations[decorationIndex].tileX * 16 * 10000 + decorations[decorationIndex].tileY * 16 * 1000000;
         decorationIndex++;
         slot++;
      }
      this.sortInsertion(drawOrder);
      // Shake the view while the map is drawn.
      if(screenEffect >= 5) {
         if(core.frameCount % 4 == 0) {
            graphics.translate(-2, -2);
         } else if(core.frameCount % 4 == 1) {
            graphics.translate(2, 2);
         } else if(core.frameCount % 4 == 2) {
            graphics.translate(2, -2);
         } else {
            graphics.translate(-2, 2);
         }
      }
      // The camera is clamped to non-negative values before the map view is updated under the
      // shake offset.
      if(mapManager.canvasImage != null) {
         Camera.cameraX = (short) Math.max(0, Camera.cameraX);
         Camera.cameraY = (short) Math.max(0, Camera.cameraY);
         mapManager.updateView(Camera.cameraX, Camera.cameraY);
      }
      // The shake offset is undone here, so heroes, actors and sprites are drawn without it;
      // decorations get the same offset applied around their own draw below.
      if(screenEffect >= 5) {
         if(core.frameCount % 4 == 0) {
            graphics.translate(2, 2);
         } else if(core.frameCount % 4 == 1) {
            graphics.translate(-2, -2);
         } else if(core.frameCount % 4 == 2) {
            graphics.translate(-2, 2);
         } else {
            graphics.translate(2, -2);
         }
      }
      for(int i = 0; i < drawOrder.length; i++) {
         if(drawOrder[i] / 1000 % 10 == 3) {
            if(screenEffect >= 5) {
               if(core.frameCount % 4 == 0) {
                  graphics.translate(-2, -2);
               } else if(core.frameCount % 4 == 1) {
                  graphics.translate(2, 2);
               } else if(core.frameCount % 4 == 2) {
                  graphics.translate(2, -2);
               } else {
                  graphics.translate(-2, 2);
               }
            }
            decorations[drawOrder[i] % 1000].draw();
            if(screenEffect >= 5) {
               if(core.frameCount % 4 == 0) {
                  graphics.translate(2, 2);
               } else if(core.frameCount % 4 == 1) {
                  graphics.translate(-2, -2);
               } else if(core.frameCount % 4 == 2) {
                  graphics.translate(-2, 2);
               } else {
                  graphics.translate(2, -2);
               }
            }
         } else if(drawOrder[i] / 1000 % 10 == 2) {
            ((ActionTimer) this.sceneSprites.elementAt(drawOrder[i] % 1000)).draw(false);
         } else if(drawOrder[i] / 1000 % 10 == 1) {
            heroes[drawOrder[i] % 1000].draw();
         } else if(drawOrder[i] / 1000 % 10 == 0) {
            npcs[drawOrder[i] % 1000].draw();
         }
      }
      // Sparkles are drawn only on maps whose second mapInfo value is 1.
      if(GameConstants.mapInfo[mapManager.mapId][1] == 1) {
         this.animateSparkles();
      }
      for(int i = 0; i < this.overlaySprites.size(); i++) {
         ((ActionTimer) this.overlaySprites.elementAt(i)).draw(true);
      }
      // Flash modes 1 to 3 fill the screen with colors[mode - 1] on frames where frameCount % 5 is
      // 0 or 2. Mode 4 fills colors[1] and then colors[2] on the first two frames of every five.
      // Shake values of 5 and above reach these modes through the remainder.
      switch(screenEffect % 5) {
      case 1:
      case 2:
      case 3:
         if(core.frameCount % 5 != 0 && core.frameCount % 5 != 2) {
            break;
         }
         this.fillRect(GameConstants.colors[screenEffect % 5 - 1], 0, 0, 240, 320, 0);
         break;
      case 4:
         if(core.frameCount % 5 < 2) {
            this.fillRect(GameConstants.colors[1 + core.frameCount % 5], 0, 0, 240, 320, 0);
         }
         break;
      default:
         break;
      }
      // The effect timer counts drawn map frames, so command 15 durations run in those frames.
      if(screenEffectTimer > 0) {
         screenEffectTimer--;
      }
      drawOrder = null;
   }

   /**
    * Returns true when any part of the decoration's current frame overlaps the view. Each part is
    * three values: part index, x offset and y offset; its region gives the size and image. The
    * part is centred on the tile plus its offset, so tile x 10 with width 32 and offset 0 gives
    * drawX 160 - 16 + 0 + 8 = 152. The decoration's part fields are left set to the last part
    * tested.
    */
   private boolean isVisibleSprite(SpriteRenderer decoration) {
      for(int i = 0; i < SpriteRenderer.animTable[decoration.animIndex][decoration.frame].length / 3; i++) {
         decoration.partIndex = SpriteRenderer.animTable[decoration.animIndex][decoration.frame][i * 3];
         decoration.offsetX = SpriteRenderer.animTable[decoration.animIndex][decoration.frame][i * 3 + 1];
         decoration.offsetY = SpriteRenderer.animTable[decoration.animIndex][decoration.frame][i * 3 + 2];
         decoration.imageIndex = SpriteRenderer.regionTable[decoration.partIndex][0];
         decoration.srcX = SpriteRenderer.regionTable[decoration.partIndex][1];
         decoration.srcY = SpriteRenderer.regionTable[decoration.partIndex][2];
         decoration.regionW = SpriteRenderer.regionTable[decoration.partIndex][3];
         decoration.regionH = SpriteRenderer.regionTable[decoration.partIndex][4];
         decoration.drawX = decoration.tileX * 16 - decoration.regionW / 2 + decoration.offsetX + 8;
         decoration.drawY = decoration.tileY * 16 - decoration.regionH / 2 + decoration.offsetY + 8;
         if(decoration.drawX > Camera.cameraX - decoration.regionW && decoration.drawX < Camera.cameraX + 240 && decoration.drawY > Camera.cameraY - decoration.regionH && decoration.drawY < Camera.cameraY + 320) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sorts in ascending order in place. Each value shifts larger earlier values to the right, and
    * the >= test stops at an equal value, so equal keys keep their order.
    */
   public void sortInsertion(int[] values) {
      for(int i = 1; i < values.length; i++) {
         int value = values[i];
         for(int k = i - 1; k >= 0; k--) {
            if(value >= values[k]) {
               values[k + 1] = value;
               break;
            }
            values[k + 1] = values[k];
            // When the value is smaller than everything before it, the loop ends at k 0 and places
            // it first.
            if(k == 0) {
               values[0] = value;
            }
         }
      }
   }

   /**
    * Creates two particles on first use, one in the upper half of the view and one in the lower,
    * moving right and left by one pixel per frame. A particle more than 120 pixels beyond either
    * side of the view respawns at a random side, heading inward, at a new height within its half.
    */
   private void animateSparkles() {
      if(this.sparkles == null) {
         this.sparkles = new int[2][3];
         for(int i = 0; i < this.sparkles.length; i++) {
            this.sparkles[i][0] = MainCanvas.randomInt(Camera.cameraX, Camera.cameraX + 240);
            this.sparkles[i][1] = MainCanvas.randomInt(Camera.cameraY + (i % 2 == 0 ? 0 : 160), Camera.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
            this.sparkles[i][2] = i % 2 == 0 ? 1 : -1;
         }
      }
      for(int i = 0; i < this.sparkles.length; i++) {
         this.sparkleTick = GameWorld.shared.drawTransformed(this.sparkles[i][0] - Camera.cameraX, this.sparkles[i][1] - Camera.cameraY, 398, 398, 0, this.sparkleTick, false);
         this.sparkles[i][0] += 1 * this.sparkles[i][2];
         if(this.sparkles[i][0] < Camera.cameraX - 120 || this.sparkles[i][0] > Camera.cameraX + 360) {
            if(MainCanvas.randomInt(0, 1) % 2 == 0) {
               this.sparkles[i][0] = Camera.cameraX - 120;
               this.sparkles[i][2] = 1;
            } else {
               this.sparkles[i][0] = Camera.cameraX + 360;
               this.sparkles[i][2] = -1;
            }
            this.sparkles[i][1] = MainCanvas.randomInt(Camera.cameraY + (i % 2 == 0 ? 0 : 160), Camera.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
         }
      }
   }

   /**
    * Releasing a movement key (-1 to -4) stops the hero.
    */
   private void handleFieldKeyRelease(int keyCode) {
      switch(keyCode) {
      case -4:
      case -3:
      case -2:
      case -1:
         heroes[selectedHero].setMode((byte)0, true);
         break;
      default:
         break;
      }
   }

   /**
    * Key -7 opens the game menu. Keys -6 and -5 talk to the NPC ahead when actionState is 1;
    * otherwise the game pauses only when core.pendingKey is -6. Keys -1, -2, -3 and -4 set facing
    * 0, 2, 3 and 1 and start walking.
    */
   private void handleFieldKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 0;
         tick = 0;
         listWindow = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         if(heroes[selectedHero].actionState == 1 && facingNpc != null) {
            // The NPC's emote is cleared when it is spoken to.
            facingNpc.effectId = -1;
            facingNpc.effectTick = 0;
            if(npcScripts[facingNpc.typeId].getEventId() >= 0) {
               this.triggerEvent(npcScripts[facingNpc.typeId].getEventId());
               break;
            }
            this.restartScene(npcScripts[facingNpc.typeId].getSceneId(), npcScripts[facingNpc.typeId].getSceneFile());
            break;
         }
         if(-6 == core.pendingKey) {
            this.setPaused(true);
         }
         break;
      case -4:
         heroes[selectedHero].setFacing((byte)1);
         heroes[selectedHero].setMode((byte)1, true);
         break;
      case -3:
         heroes[selectedHero].setFacing((byte)3);
         heroes[selectedHero].setMode((byte)1, true);
         break;
      case -2:
         heroes[selectedHero].setFacing((byte)2);
         heroes[selectedHero].setMode((byte)1, true);
         break;
      case -1:
         heroes[selectedHero].setFacing((byte)0);
         heroes[selectedHero].setMode((byte)1, true);
         break;
      default:
         break;
      }
   }

   /**
    * Any key except -2 closes the list panel and resumes the script.
    */
   private void handleMapKeys(int keyCode) {
      if(keyCode != -2) {
         this.dialog.reset();
         this.changeState(screenId, (byte)3);
      }
   }

   /**
    * Any key except -2 shows the next block of wrapped lines. Once the current text is fully
    * shown, it moves to the next line, to the next page with its speaker and portrait, or, after
    * the last page, clears the dialog and resumes the script. With 3 visible lines and 7 wrapped
    * lines, the start line goes 0, 3, 6, and then 9 ends the text.
    */
   private void handleDialogKeys(int keyCode) {
      if(keyCode != -2) {
         wrappedStartLines[0] += wrappedVisibleLines[0];
         if(wrappedStartLines[0] >= wrappedLines[0].length) {
            if(this.dialog.lineIndex >= this.dialog.pages[this.dialog.pageIndex].length - 1) {
               if(this.dialog.pageIndex >= this.dialog.pages.length - 1) {
                  if(this.dialog.speaker != null) {
                     this.dialog.speaker.effectId = -1;
                     this.dialog.speaker.effectTick = 0;
                  }
                  this.dialog.reset();
                  wrappedLines = null;
                  this.changeState(screenId, (byte)3);
                  return;
               }
               this.dialog.pageIndex++;
               this.dialog.lineIndex = 0;
               this.updateSpeaker();
               this.loadPortrait(this.dialog.pageHeaders[this.dialog.pageIndex][1]);
            } else {
               this.dialog.lineIndex++;
            }
            this.wrapText(this.dialog.pages[this.dialog.pageIndex][this.dialog.lineIndex], 226, 32, 0);
         }
      }
   }

   /**
    * Key -7 leaves the shop and resumes the script. Keys -6 and -5 open the buy list with the
    * shop's weapons, or the sell list with owned weapons using owner offset heroes.length + 1.
    * Keys -1 and -2 toggle between buy and sell.
    */
   private void handleShopMenuKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         shopChoice = 0;
         this.changeState(screenId, (byte)3);
         savedScreenId = 0;
         break;
      case -6:
      case -5:
         if(shopChoice == 0) {
            visibleList.removeAllElements();
            menuCursor = 0;
            for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
               this.addIfWeapon(GameConstants.shopStock[shopId][i]);
            }
            listCursor = 0;
            listWindow = 0;
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            this.allocateWrappedTexts(1);
            this.layoutGrid(156, 90, 156, 16);
            this.changeState(screenId, (byte)23);
            break;
         }
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         filterWeapons(heroes.length + 1);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         this.allocateWrappedTexts(1);
         this.layoutGrid(156, 90, 156, 16);
         this.changeState(screenId, (byte)24);
         break;
      case -2:
      case -1:
         shopChoice = (byte)((shopChoice + 1) % 2);
         break;
      default:
         break;
      }
   }

   /**
    * Any key except -2 shows the next page. After the last page, the dialog is reset and the
    * script resumes, through closing transition 58 when the current command 10 asks for it.
    * scriptPos still points at that command because the script advances only in state 3.
    */
   private void handleSceneTextKeys(int keyCode) {
      if(keyCode != -2) {
         if(this.dialog.pageIndex >= this.dialog.pages.length - 1) {
            this.dialog.reset();
            if(this.script[scriptPos].transitionAfter) {
               this.changeState(screenId, (byte)58);
            } else {
               this.changeState(screenId, (byte)3);
            }
         } else {
            this.dialog.pageIndex++;
         }
      }
   }

   /**
    * Key -7 closes the menu, restarting the map's music and resetting the menu cursors. Keys -5
    * and -6 open the highlighted entry, and -1 and -2 move through the entries listed in text
    * table 21.
    */
   private void handleGameMenuKeys(int keyCode) {
      int length = textTables[21].length;
      switch(keyCode) {
      case -7:
         this.setMusicTrack(mapManager.mapId);
         this.playMusic(musicTrack, -1);
         optionIndex = 0;
         tick = 0;
         mainMenuCursor = 0;
         savedListWindow = 0;
         listWindow = 0;
         mainMenuScroll = 0;
         this.changeState(screenId, (byte)0);
         break;
      case -6:
      case -5:
         this.openGameMenuEntry();
         break;
      case -2:
         mainMenuCursor = this.moveCursor(-2, length, visibleRows, mainMenuCursor);
         break;
      case -1:
         mainMenuCursor = this.moveCursor(-1, length, visibleRows, mainMenuCursor);
         break;
      default:
         break;
      }
   }

   /**
    * Opens the entry under mainMenuCursor: 0 status, 1 equipment, 2 items, 3 skills, 4 the socket
    * item list through a timed message, 5 quests, and 6 the save and load options. Each entry
    * first resets the cursors its screen uses.
    */
   private void openGameMenuEntry() {
      switch(mainMenuCursor) {
      case 0:
         heroIndex = 0;
         this.changeState(screenId, (byte)11);
         break;
      case 1:
         heroIndex = 0;
         equipSlot = 0;
         equipHero = heroes[partyOrder[heroIndex]];
         this.allocateWrappedTexts(1);
         this.changeState(screenId, (byte)12);
         break;
      case 2:
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         socketIndex = 0;
         this.allocateWrappedTexts(1);
         this.layoutGrid(156, 90, 156, 16);
         filterWeapons(heroes.length);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         this.changeState(screenId, (byte)14);
         break;
      case 3:
         heroIndex = 0;
         listCursor = 0;
         listWindow = 0;
         this.allocateWrappedTexts(1);
         this.layoutGrid(156, 110, 156, 16);
         // The skill screen shows the first skill's description at once, so the first hero must
         // have at least one skill.
         this.wrapText(textTables[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         this.changeState(screenId, (byte)28);
         break;
      case 4:
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         this.switchGroup(0, 2);
         this.showTimedMessage((byte)75, 12);
         break;
      case 5:
         this.savedQuestScroll = listWindow;
         listWindow = 0;
         listCursor = 0;
         this.allocateWrappedTexts(1);
         this.buildQuestLists();
         if(this.mainQuests.length > 0) {
            // The first main quest's description is wrapped only when there is a main quest.
            this.wrapText(textTables[18][this.mainQuests[listCursor]], 144, 90, 0);
         }
         this.changeState(screenId, (byte)52);
         break;
      case 6:
         optionIndex = 0;
         this.changeState(screenId, (byte)53);
         break;
      default:
         break;
      }
   }

   /**
    * The three save slots wrap between 0 and 2; confirming starts the save animation in state 9
    * with message 6.
    */
   private void handleSaveSlotKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 0;
         this.changeState(screenId, (byte)53);
         break;
      case -6:
      case -5:
         tipIndex = 6;
         this.changeState(screenId, (byte)9);
         break;
      case -2:
         selectedSlot++;
         if(selectedSlot > 2) {
            selectedSlot = 0;
         }
         break;
      case -1:
         selectedSlot--;
         if(selectedSlot < 0) {
            selectedSlot = 2;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Only slots whose saved hero level is above -1 hold a game. State 64 then calls loadSlot after
    * six frames and moves on toward the field.
    */
   private void handleLoadSlotKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 1;
         this.changeState(screenId, (byte)53);
         break;
      case -6:
      case -5:
         mainMenuCursor = 0;
         if(Screen.slotHeroLevels[selectedSlot] > -1) {
            this.loadSlot(selectedSlot);
            this.changeState(screenId, (byte)64);
         }
         break;
      case -2:
         selectedSlot++;
         if(selectedSlot > 2) {
            selectedSlot = 0;
         }
         break;
      case -1:
         selectedSlot--;
         if(selectedSlot < 0) {
            selectedSlot = 2;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Only items of types 8, 10 and 11 can be used from here; they are kept in rewardItem, and
    * notice 17 leads to choosing a target (18). Other keys go to the shared list handling with 8
    * groups.
    */
   private void handleItemMenuKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         detailItem = null;
         menuCursor = 0;
         listCursor = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            switch(detailItem.type) {
            case 8:
            case 10:
            case 11:
               rewardItem = detailItem;
               heroIndex = 0;
               tipIndex = 8;
               tick = 0;
               this.changeState(screenId, (byte)17);
               break;
            default:
               break;
            }
         }
         break;
      default:
         this.handleListKeys(keyCode, 8, 0);
         break;
      }
   }

   /**
    * Keys -3 and -4 cycle the item group, -1 and -2 move in the list and update detailItem, and
    * key 51 opens the detail view (74), remembering the current state to return to. Groups 4 to 6
    * also wrap the item's description.
    */
   public void handleListKeys(int keyCode, int groupCount, int ownerOffset) {
      switch(keyCode) {
      case -4:
         menuCursor = (byte)((menuCursor + 1) % groupCount);
         this.switchGroup(menuCursor, ownerOffset);
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         // Adding groupCount - 1 steps back without going negative: group 0 of 8 goes to 7.
         menuCursor = (byte)((menuCursor + groupCount - 1) % groupCount);
         this.switchGroup(menuCursor, ownerOffset);
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         } else {
            detailItem = null;
         }
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         } else {
            detailItem = null;
         }
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Rebuilds the list for the group, passing heroes.length + ownerOffset to the equipment
    * filters, then selects the first entry. Callers here pass offset 0 from the item menu and the
    * socket menu and offset 2 for the socket item list. Text slots are laid out only when the list
    * has entries.
    */
   public void switchGroup(int group, int ownerOffset) {
      switch(group) {
      case 0:
         filterWeapons(heroes.length + ownerOffset);
         break;
      case 1:
         filterArmor(heroes.length + ownerOffset);
         break;
      case 2:
         filterHelms(heroes.length + ownerOffset);
         break;
      case 3:
         filterCharms(heroes.length + ownerOffset);
         break;
      case 4:
         this.filterConsumables();
         break;
      case 5:
         this.filterThrownItems();
         break;
      case 6:
         this.filterGemsBySlot(0);
         break;
      case 7:
         this.filterKeyItems();
         break;
      default:
         break;
      }
      listCursor = 0;
      listWindow = 0;
      if(!visibleList.isEmpty()) {
         detailItem = (ItemTemplate) visibleList.elementAt(0);
         this.allocateWrappedTexts(1);
         this.layoutGrid(156, 90, 156, 16);
      } else {
         detailItem = null;
      }
   }

   /**
    * The detail view forwards keys to the item menu and wraps the newly selected item's
    * description, so the view follows the cursor.
    */
   private void handleItemMenuDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)14);
         break;
      case -6:
      case -5:
         this.handleItemMenuKeys(-6);
         break;
      case -4:
         this.handleItemMenuKeys(-4);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleItemMenuKeys(-3);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleItemMenuKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleItemMenuKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 15 by key goes to state 16, the same state its timeout reaches.
    */
   private void handleUseNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)16);
         break;
      default:
         break;
      }
   }

   /**
    * Steps through the sockets of detailItem and shows the gem in each. socketCount is the
    * modulus, so the item must have at least one socket. Closing returns to the item menu.
    */
   private void handleEquipKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         socketIndex = 0;
         this.changeState(screenId, (byte)14);
         break;
      case -4:
         socketIndex = (byte)(++socketIndex % detailItem.socketCount);
         if(detailItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][detailItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (detailItem.socketCount - 1)) % detailItem.socketCount);
         if(detailItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][detailItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 17 moves to target choice 18, as its timeout does.
    */
   private void handleNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)18);
         break;
      default:
         break;
      }
   }

   /**
    * Uses rewardItem on the chosen party member. Restoring items are refused with a notice when
    * nothing they restore is missing: HP items go to 19 and MP items to 20 when both bars are
    * full, or when the bar they restore is full. Type 10 items skip these checks. Otherwise the
    * item is applied, consumables are refiltered, and if the stack is gone the cursor moves to the
    * first entry. Without a rewardItem, notice 21 shows.
    */
   private void handleItemTargetKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         heroIndex = 0;
         this.changeState(screenId, (byte)14);
         break;
      case -6:
      case -5:
         if(rewardItem != null) {
            if(heroes[partyOrder[heroIndex]].curHp == heroes[partyOrder[heroIndex]].maxHp && heroes[partyOrder[heroIndex]].curMp == heroes[partyOrder[heroIndex]].maxMp) {
               if(rewardItem.hpBonus != 0 && rewardItem.type != 10) {
                  tipIndex = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)19);
                  return;
               }
               if(rewardItem.mpBonus != 0 && rewardItem.type != 10) {
                  tipIndex = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)20);
                  return;
               }
            } else if(heroes[partyOrder[heroIndex]].curHp == heroes[partyOrder[heroIndex]].maxHp) {
               if(rewardItem.hpBonus != 0 && rewardItem.mpBonus == 0 && rewardItem.type != 10) {
                  tipIndex = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)19);
                  return;
               }
            } else if(heroes[partyOrder[heroIndex]].curMp == heroes[partyOrder[heroIndex]].maxMp && rewardItem.mpBonus != 0 && rewardItem.hpBonus == 0 && rewardItem.type != 10) {
               tipIndex = 2;
               tick = 0;
               this.changeState(screenId, (byte)20);
               return;
            }
            this.playMusic(13, 1);
            Vector targets = new Vector<>();
            targets.addElement(heroes[partyOrder[heroIndex]]);
            // rewardItem and detailItem were set to the same item when the item menu opened this
            // screen.
            this.applyItemEffect(targets, detailItem);
            this.filterConsumables();
            if(!this.containsItem(rewardItem)) {
               rewardItem = null;
               if(!visibleList.isEmpty()) {
                  listCursor = 0;
                  listWindow = 0;
                  detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
                  break;
               }
               detailItem = null;
            }
            break;
         }
         tipIndex = 9;
         tick = 0;
         this.changeState(screenId, (byte)21);
         break;
      case -4:
         heroIndex = (byte)((heroIndex + 1) % partySize);
         break;
      case -3:
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 32, shown when the hero lacks the skill's MP, returns to the skill list.
    */
   private void handleSkillNoMpKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)28);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 33, shown when MP runs short on the target screen, returns to target choice.
    */
   private void handleNoMpKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)30);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 31, shown when the target's HP is full, returns to target choice.
    */
   private void handleSkillFullKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)30);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 19 returns to target choice 18.
    */
   private void handleHpFullKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)18);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 20 returns to target choice 18.
    */
   private void handleMpFullKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)18);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 21, shown when no item is held, returns to target choice 18.
    */
   private void handleNoItemKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)18);
         break;
      default:
         break;
      }
   }

   /**
    * Casts the selected skill through castHealSkill, from the hero at heroIndex onto the one at
    * skillTarget, both mapped through partyOrder. Too little MP leads to notice 33 and a target
    * with full HP to notice 31; both return here.
    */
   private void handleSkillTargetKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         skillTarget = 0;
         this.changeState(screenId, (byte)28);
         break;
      case -6:
      case -5:
         if(heroes[partyOrder[heroIndex]].curMp >= GameConstants.skills[heroes[partyOrder[heroIndex]].skills[listCursor][0]].mpCost) {
            if(heroes[partyOrder[skillTarget]].curHp >= heroes[partyOrder[skillTarget]].maxHp) {
               tipIndex = 2;
               tick = 0;
               this.changeState(screenId, (byte)31);
               break;
            }
            this.playMusic(13, 1);
            this.castHealSkill(heroes[partyOrder[heroIndex]], heroes[partyOrder[skillTarget]], heroes[partyOrder[heroIndex]].skills[listCursor][0]);
            break;
         }
         tipIndex = 1;
         tick = 0;
         this.changeState(screenId, (byte)33);
         break;
      case -4:
         skillTarget = (byte)((skillTarget + 1) % partySize);
         break;
      case -3:
         skillTarget = (byte)((skillTarget + partySize - 1) % partySize);
         break;
      default:
         break;
      }
   }

   /**
    * Only skills with targetSide 1 and targetScope 0 can be used from the menu; they check MP
    * first (notice 32) and then open target notice 29. Keys -3 and -4 change the hero and -1 and
    * -2 move through skillCount entries, each time wrapping the selected skill's description.
    */
   private void handleSkillListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         heroIndex = 0;
         listCursor = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         if(GameConstants.skills[heroes[partyOrder[heroIndex]].skills[listCursor][0]].targetSide == 1 && GameConstants.skills[heroes[partyOrder[heroIndex]].skills[listCursor][0]].targetScope == 0) {
            if(heroes[partyOrder[heroIndex]].curMp < GameConstants.skills[heroes[partyOrder[heroIndex]].skills[listCursor][0]].mpCost) {
               tipIndex = 1;
               tick = 0;
               this.changeState(screenId, (byte)32);
               break;
            }
            skillTarget = 0;
            tipIndex = 8;
            tick = 0;
            this.changeState(screenId, (byte)29);
         }
         break;
      case -4:
         listCursor = 0;
         listWindow = 0;
         heroIndex = (byte)((heroIndex + 1) % partySize);
         this.wrapText(textTables[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -3:
         listCursor = 0;
         listWindow = 0;
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         this.wrapText(textTables[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -2:
         listCursor = this.moveCursor(-2, heroes[partyOrder[heroIndex]].skillCount, rowsShown, listCursor);
         this.wrapText(textTables[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -1:
         listCursor = this.moveCursor(-1, heroes[partyOrder[heroIndex]].skillCount, rowsShown, listCursor);
         this.wrapText(textTables[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 29 opens target choice 30.
    */
   private void handleSkillTargetNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)30);
         break;
      default:
         break;
      }
   }

   /**
    * Mode 0 opens the insertion bag (owner offset heroes.length + 2) through notice 35; mode 1
    * opens the removal bag (offset heroes.length + 3) through notice 45. Keys -1 and -2 toggle the
    * mode, and -7 returns to the game menu.
    */
   private void handleGemMenuKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         forgeMode = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         if(forgeMode == 0) {
            menuCursor = 0;
            listCursor = 0;
            listWindow = 0;
            socketIndex = 0;
            this.allocateWrappedTexts(1);
            this.layoutGrid(156, 90, 156, 16);
            filterWeapons(heroes.length + 2);
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            tipIndex = 12;
            tick = 0;
            this.changeState(screenId, (byte)35);
            break;
         }
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         socketIndex = 0;
         this.allocateWrappedTexts(1);
         this.layoutGrid(156, 90, 156, 16);
         filterWeapons(heroes.length + 3);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         tipIndex = 17;
         tick = 0;
         this.changeState(screenId, (byte)45);
         break;
      case -2:
      case -1:
         forgeMode = (byte)((forgeMode + 1) % 2);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 35 opens insertion bag 36.
    */
   private void handleInlayNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)36);
         break;
      default:
         break;
      }
   }

   /**
    * Picking an item makes it craftItem and saves the list cursor, window and group so the socket
    * screen can return to the same spot; notice 37 then opens socket screen 38. Keys -3 and -4
    * cycle the four equipment groups.
    */
   private void handleBagKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         detailItem = null;
         menuCursor = 0;
         listCursor = 0;
         forgeMode = 0;
         this.changeState(screenId, (byte)34);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            craftItem = detailItem;
            savedListCursor = listCursor;
            savedListWindow = listWindow;
            savedMenuCursor = menuCursor;
            if(craftItem.gems[socketIndex] != null) {
               this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
            }
            tipIndex = 23;
            tick = 0;
            this.changeState(screenId, (byte)37);
         }
         break;
      case -4:
         // ++menuCursor % 4 wraps 3 to 0, and (menuCursor + 3) % 4 steps back from 0 to 3.
         menuCursor = (byte)(++menuCursor % 4);
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 2);
            break;
         case 1:
            filterArmor(heroes.length + 2);
            break;
         case 2:
            filterHelms(heroes.length + 2);
            break;
         case 3:
            filterCharms(heroes.length + 2);
            break;
         default:
            break;
         }
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -3:
         menuCursor = (byte)((menuCursor + 3) % 4);
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 2);
            break;
         case 1:
            filterArmor(heroes.length + 2);
            break;
         case 2:
            filterHelms(heroes.length + 2);
            break;
         case 3:
            filterCharms(heroes.length + 2);
            break;
         default:
            break;
         }
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -2:
         // Moving requires a selected item, since an empty list leaves detailItem null.
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the insertion bag and wraps the new item's description.
    */
   private void handleBagDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)36);
         break;
      case -6:
      case -5:
         this.handleBagKeys(-6);
         break;
      case -4:
         this.handleBagKeys(-4);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleBagKeys(-3);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleBagKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleBagKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 37 opens socket screen 38.
    */
   private void handleSocketNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)38);
         break;
      default:
         break;
      }
   }

   /**
    * Key -7 restores the saved list and returns to the bag. Confirming an empty socket lists gems
    * for the item's type (slot 1 weapons, 2 armor, 3 helms, 4 charms) and opens notice 39 before
    * gem list 40; an occupied socket does nothing. Keys -3 and -4 move between sockets and show
    * the gem in each.
    */
   private void handleSocketSelectKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         socketIndex = 0;
         listCursor = savedListCursor;
         listWindow = savedListWindow;
         menuCursor = savedMenuCursor;
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 2);
            break;
         case 1:
            filterArmor(heroes.length + 2);
            break;
         case 2:
            filterHelms(heroes.length + 2);
            break;
         case 3:
            filterCharms(heroes.length + 2);
            break;
         default:
            break;
         }
         detailItem = craftItem;
         this.changeState(screenId, (byte)36);
         break;
      case -6:
      case -5:
         if(craftItem.gems[socketIndex] == null) {
            menuCursor = 6;
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.type) {
            case 0:
            case 1:
            case 2:
               this.filterGemsBySlot(1);
               break;
            case 3:
            case 4:
               this.filterGemsBySlot(2);
               break;
            case 5:
            case 6:
               this.filterGemsBySlot(3);
               break;
            case 7:
               this.filterGemsBySlot(4);
               break;
            default:
               break;
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            tipIndex = 13;
            tick = 0;
            this.changeState(screenId, (byte)39);
         }
         break;
      case -4:
         socketIndex = (byte)(++socketIndex % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 39 opens gem list 40.
    */
   private void handleGemNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)40);
         break;
      default:
         break;
      }
   }

   /**
    * A gem whose element differs from the item's is refused with notice 41 once the item holds any
    * gem, so the first gem may be of any element. An accepted gem is kept in rewardItem for
    * confirmation in state 42.
    */
   private void handleGemPickKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         detailItem = craftItem;
         this.changeState(screenId, (byte)38);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            if(detailItem.element != craftItem.element && craftItem.gemCount != 0) {
               tipIndex = 24;
               tick = 0;
               this.changeState(screenId, (byte)41);
               break;
            }
            rewardItem = detailItem;
            tipIndex = 14;
            this.changeState(screenId, (byte)42);
         }
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the gem list and wraps the new gem's description.
    */
   private void handleGemPickDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)40);
         break;
      case -6:
      case -5:
         this.handleGemPickKeys(-6);
         break;
      case -2:
         this.handleGemPickKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleGemPickKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing the mismatch notice goes through a timed message (text 23) to socket menu 76.
    */
   private void handleElementMismatchKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.showTimedMessage((byte)76, 23);
         break;
      default:
         break;
      }
   }

   /**
    * Inserts rewardItem into the socket, refreshes the gem list, and selects the first remaining
    * gem if that gem's stack is gone. If sockets remain free, notice 43 leads back to the socket
    * screen; a full item resets the socket and goes to notice 44, which returns to the bag.
    */
   private void handleInlayConfirmKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)40);
         break;
      case -6:
      case -5:
         if(rewardItem != null) {
            this.socketGem(craftItem, socketIndex, rewardItem);
            switch(craftItem.type) {
            case 0:
            case 1:
            case 2:
               this.filterGemsBySlot(1);
               break;
            case 3:
            case 4:
               this.filterGemsBySlot(2);
               break;
            case 5:
            case 6:
               this.filterGemsBySlot(3);
               break;
            case 7:
               this.filterGemsBySlot(4);
               break;
            default:
               break;
            }
            if(!this.containsItem(rewardItem)) {
               if(!visibleList.isEmpty()) {
                  listCursor = 0;
                  listWindow = 0;
                  rewardItem = detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
               } else {
                  detailItem = null;
                  rewardItem = null;
               }
            }
            if(craftItem.gemCount < craftItem.socketCount) {
               tipIndex = 15;
               tick = 0;
               this.changeState(screenId, (byte)43);
               break;
            }
            socketIndex = 0;
            tipIndex = 16;
            tick = 0;
            this.changeState(screenId, (byte)44);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns to the socket screen with the socketed gem's description.
    */
   private void handleGemInsertedKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         detailItem = craftItem;
         tick = 0;
         this.changeState(screenId, (byte)38);
         break;
      default:
         break;
      }
   }

   /**
    * Returns to the insertion bag rebuilt for the item's group, as the state 44 timeout does.
    */
   private void handleSocketsFullKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         listCursor = 0;
         listWindow = 0;
         switch(craftItem.type) {
         case 0:
         case 1:
         case 2:
            filterWeapons(heroes.length + 2);
            menuCursor = 0;
            break;
         case 3:
         case 4:
            filterArmor(heroes.length + 2);
            menuCursor = 1;
            break;
         case 5:
         case 6:
            filterHelms(heroes.length + 2);
            menuCursor = 2;
            break;
         case 7:
            filterCharms(heroes.length + 2);
            menuCursor = 3;
            break;
         default:
            break;
         }
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         tick = 0;
         this.changeState(screenId, (byte)36);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 45 opens removal bag 46.
    */
   private void handleUnforgeNoticeKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)46);
         break;
      default:
         break;
      }
   }

   /**
    * Works like the insertion bag but with owner offset heroes.length + 3; picking an item goes
    * through notice 47 to socket screen 48.
    */
   private void handleUnforgeBagKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         detailItem = null;
         menuCursor = 0;
         listCursor = 0;
         forgeMode = 1;
         this.changeState(screenId, (byte)34);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            craftItem = detailItem;
            savedListCursor = listCursor;
            savedListWindow = listWindow;
            savedMenuCursor = menuCursor;
            if(craftItem.gems[socketIndex] != null) {
               this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
            }
            tipIndex = 23;
            tick = 0;
            this.changeState(screenId, (byte)47);
         }
         break;
      case -4:
         menuCursor = (byte)(++menuCursor % 4);
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 3);
            break;
         case 1:
            filterArmor(heroes.length + 3);
            break;
         case 2:
            filterHelms(heroes.length + 3);
            break;
         case 3:
            filterCharms(heroes.length + 3);
            break;
         default:
            break;
         }
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -3:
         menuCursor = (byte)((menuCursor + 3) % 4);
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 3);
            break;
         case 1:
            filterArmor(heroes.length + 3);
            break;
         case 2:
            filterHelms(heroes.length + 3);
            break;
         case 3:
            filterCharms(heroes.length + 3);
            break;
         default:
            break;
         }
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the removal bag and wraps the new item's description.
    */
   private void handleUnforgeBagDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)46);
         break;
      case -6:
      case -5:
         this.handleUnforgeBagKeys(-6);
         break;
      case -4:
         this.handleUnforgeBagKeys(-4);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleUnforgeBagKeys(-3);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleUnforgeBagKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleUnforgeBagKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 47 opens socket screen 48.
    */
   private void handleUnforgePickedKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)48);
         break;
      default:
         break;
      }
   }

   /**
    * Key -7 restores the saved list and returns to the removal bag. Confirming an occupied socket
    * asks for confirmation in state 49, and keys -3 and -4 move between sockets.
    */
   private void handleUnforgeSocketKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         socketIndex = 0;
         listCursor = savedListCursor;
         listWindow = savedListWindow;
         menuCursor = savedMenuCursor;
         switch(menuCursor) {
         case 0:
            filterWeapons(heroes.length + 3);
            break;
         case 1:
            filterArmor(heroes.length + 3);
            break;
         case 2:
            filterHelms(heroes.length + 3);
            break;
         case 3:
            filterCharms(heroes.length + 3);
            break;
         default:
            break;
         }
         detailItem = craftItem;
         this.changeState(screenId, (byte)46);
         break;
      case -6:
      case -5:
         if(craftItem.gems[socketIndex] != null) {
            tipIndex = 19;
            this.changeState(screenId, (byte)49);
         }
         break;
      case -4:
         socketIndex = (byte)(++socketIndex % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Removes the gem. If gems remain, notice 50 returns to the socket screen; otherwise notice 51
    * returns to the rebuilt removal bag.
    */
   private void handleUnforgeConfirmKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)48);
         break;
      case -6:
      case -5:
         this.unsocketGem(craftItem, socketIndex);
         if(craftItem.gemCount > 0) {
            tipIndex = 20;
            tick = 0;
            this.changeState(screenId, (byte)50);
            break;
         }
         tipIndex = 21;
         tick = 0;
         this.changeState(screenId, (byte)51);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 50 returns to socket screen 48.
    */
   private void handleGemRemovedKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)48);
         break;
      default:
         break;
      }
   }

   /**
    * Returns to the removal bag rebuilt for the item's group, as the state 51 timeout does.
    */
   private void handleSocketsEmptyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         socketIndex = 0;
         listCursor = 0;
         listWindow = 0;
         switch(craftItem.type) {
         case 0:
         case 1:
         case 2:
            filterWeapons(heroes.length + 3);
            menuCursor = 0;
            break;
         case 3:
         case 4:
            filterArmor(heroes.length + 3);
            menuCursor = 1;
            break;
         case 5:
         case 6:
            filterHelms(heroes.length + 3);
            menuCursor = 2;
            break;
         case 7:
            filterCharms(heroes.length + 3);
            menuCursor = 3;
            break;
         default:
            break;
         }
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         tick = 0;
         this.changeState(screenId, (byte)46);
         break;
      default:
         break;
      }
   }

   /**
    * Any confirm or back key returns to the game menu; keys -3 and -4 cycle heroes modulo
    * partySize.
    */
   private void handleHeroStatusKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         heroIndex = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -4:
         heroIndex = (byte)((heroIndex + 1) % partySize);
         break;
      case -3:
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         break;
      default:
         break;
      }
   }

   /**
    * Confirming lists the items of the slot's group, passing the hero's index to the filter rather
    * than an owner offset, selects the first item and opens list 13. Keys -3 and -4 change the
    * hero and reset the slot, -1 and -2 cycle the four slots, and key 51 opens the detail view of
    * the equipped item, even when the slot is empty.
    */
   private void handleEquipmentKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         heroIndex = 0;
         equipSlot = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         switch(equipSlot) {
         case 0:
            Screen.filterWeapons(partyOrder[heroIndex]);
            menuCursor = 0;
            break;
         case 1:
            Screen.filterArmor(partyOrder[heroIndex]);
            menuCursor = 1;
            break;
         case 2:
            Screen.filterHelms(partyOrder[heroIndex]);
            menuCursor = 2;
            break;
         case 3:
            Screen.filterCharms(partyOrder[heroIndex]);
            menuCursor = 3;
            break;
         default:
            break;
         }
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         this.layoutGrid(156, 90, 156, 16);
         this.changeState(screenId, (byte)13);
         break;
      case -4:
         heroIndex = (byte)((heroIndex + 1) % partySize);
         equipHero = heroes[partyOrder[heroIndex]];
         equipSlot = 0;
         break;
      case -3:
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         equipHero = heroes[partyOrder[heroIndex]];
         equipSlot = 0;
         break;
      case -2:
         equipSlot++;
         equipSlot %= 4;
         break;
      case -1:
         // Adding 3 modulo 4 steps back one slot: 0 goes to 3.
         equipSlot += 3;
         equipSlot %= 4;
         break;
      case 51: {
         ItemTemplate item = null;
         switch(equipSlot) {
         case 0:
            item = equipHero.weapon;
            break;
         case 1:
            item = equipHero.armor;
            break;
         case 2:
            item = equipHero.helmet;
            break;
         case 3:
            item = equipHero.charm;
            break;
         default:
            break;
         }
         hoverItem = item;
         if(item != null) {
            this.wrapText(textTables[5][item.id], 144, 38, 0);
         }
         savedScreenId = screenId;
         this.changeState(screenId, (byte)74);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Forwards keys to the equipment screen and wraps the description of the item in the new slot,
    * if any.
    */
   private void handleEquipmentDetailKeys(int keyCode) {
      ItemTemplate item = null;
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)12);
         break;
      case -6:
      case -5:
         this.handleEquipmentKeys(-6);
         break;
      case -4:
         this.handleEquipmentKeys(-4);
         switch(equipSlot) {
         case 0:
            item = equipHero.weapon;
            break;
         case 1:
            item = equipHero.armor;
            break;
         case 2:
            item = equipHero.helmet;
            break;
         case 3:
            item = equipHero.charm;
            break;
         default:
            break;
         }
         if(item != null) {
            this.wrapText(textTables[5][item.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleEquipmentKeys(-3);
         switch(equipSlot) {
         case 0:
            item = equipHero.weapon;
            break;
         case 1:
            item = equipHero.armor;
            break;
         case 2:
            item = equipHero.helmet;
            break;
         case 3:
            item = equipHero.charm;
            break;
         default:
            break;
         }
         if(item != null) {
            this.wrapText(textTables[5][item.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleEquipmentKeys(-2);
         switch(equipSlot) {
         case 0:
            item = equipHero.weapon;
            break;
         case 1:
            item = equipHero.armor;
            break;
         case 2:
            item = equipHero.helmet;
            break;
         case 3:
            item = equipHero.charm;
            break;
         default:
            break;
         }
         if(item != null) {
            this.wrapText(textTables[5][item.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleEquipmentKeys(-1);
         switch(equipSlot) {
         case 0:
            item = equipHero.weapon;
            break;
         case 1:
            item = equipHero.armor;
            break;
         case 2:
            item = equipHero.helmet;
            break;
         case 3:
            item = equipHero.charm;
            break;
         default:
            break;
         }
         if(item != null) {
            this.wrapText(textTables[5][item.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Confirming plays sound 12 and equips detailItem unless it is already in one of this hero's
    * four slots; either way it returns to equipment screen 12.
    */
   private void handleEquipListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listCursor = 0;
         this.changeState(screenId, (byte)12);
         break;
      case -6:
      case -5:
         this.playMusic(12, 1);
         if(detailItem != equipHero.weapon && detailItem != equipHero.armor && detailItem != equipHero.helmet && detailItem != equipHero.charm) {
            this.equipItem(detailItem);
         }
         this.changeState(screenId, (byte)12);
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the equipment list and wraps the new item's description.
    */
   private void handleEquipListDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)13);
         break;
      case -6:
      case -5:
         this.handleEquipListKeys(-6);
         break;
      case -2:
         this.handleEquipListKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleEquipListKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Buys one item at full price and returns to the buy list.
    */
   private void handleBuyOneKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)23);
         break;
      case -6:
      case -5:
         Camera.partyGold -= detailItem.price;
         this.addItemById(detailItem.id, 1);
         this.changeState(screenId, (byte)23);
         break;
      default:
         break;
      }
   }

   /**
    * Sells one item for an eighth of its price, rounded down, so price 100 gives 12. If that was
    * the last one, the group is refiltered and the first entry selected.
    */
   private void handleSellOneKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)24);
         break;
      case -6:
      case -5:
         Camera.partyGold += detailItem.price / 8;
         this.removeItem(detailItem);
         if(!this.containsItem(detailItem)) {
            switch(menuCursor) {
            case 0:
               filterWeapons(heroes.length + 1);
               break;
            case 1:
               filterArmor(heroes.length + 1);
               break;
            case 2:
               filterHelms(heroes.length + 1);
               break;
            case 3:
               filterCharms(heroes.length + 1);
               break;
            case 4:
               this.filterConsumables();
               break;
            case 5:
               this.filterThrownItems();
               break;
            case 6:
               this.filterGemsBySlot(0);
               break;
            default:
               break;
            }
            if(!visibleList.isEmpty()) {
               listCursor = 0;
               listWindow = 0;
               detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
            } else {
               detailItem = null;
            }
         }
         this.changeState(screenId, (byte)24);
         break;
      default:
         break;
      }
   }

   /**
    * Closing notice 27 returns to buy list 23.
    */
   private void handleBuyConfirmKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         tick = 0;
         this.changeState(screenId, (byte)23);
         break;
      default:
         break;
      }
   }

   /**
    * Confirming opens quantity screen 78 and records 23 as the list to return to. Keys -3 and -4
    * cycle the seven groups of shop stock, -1 and -2 move, and key 51 opens the detail view.
    */
   private void handleBuyListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         shopChoice = 0;
         listCursor = 0;
         menuCursor = 0;
         detailItem = null;
         visibleList.removeAllElements();
         this.changeState(screenId, (byte)22);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            // savedScreenId is set after the state change; handleQuantityKeys reads it to tell
            // buying from selling.
            this.changeState(screenId, (byte)78);
            savedScreenId = 23;
         }
         break;
      case -4:
         menuCursor++;
         menuCursor %= 7;
         this.listShopGroup();
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -3:
         // Adding 6 modulo 7 steps back one group: 0 goes to 6.
         menuCursor += 6;
         menuCursor %= 7;
         this.listShopGroup();
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   // Refills the visible list with the shop's stock of the selected group.
   private void listShopGroup() {
      switch(menuCursor) {
      case 0:
         // Each group clears the list and adds the shop's stock ids that pass that group's type
         // test, keeping stock order.
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfWeapon(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 1:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfArmor(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 2:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfHelm(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 3:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfCharm(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 4:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfConsumable(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 5:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfThrown(GameConstants.shopStock[shopId][i]);
         }
         break;
      case 6:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameConstants.shopStock[shopId].length; i++) {
            this.addIfGem(GameConstants.shopStock[shopId][i]);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the buy list and wraps the new item's description.
    */
   private void handleBuyListDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)23);
         break;
      case -6:
      case -5:
         this.handleBuyListKeys(-6);
         break;
      case -4:
         this.handleBuyListKeys(-4);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleBuyListKeys(-3);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleBuyListKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleBuyListKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Works like the buy list but over owned items, recording 24 as the list to return to.
    */
   private void handleSellListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         shopChoice = 1;
         listCursor = 0;
         menuCursor = 0;
         detailItem = null;
         visibleList.removeAllElements();
         this.changeState(screenId, (byte)22);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            this.changeState(screenId, (byte)78);
            savedScreenId = 24;
         }
         break;
      case -4:
         menuCursor++;
         menuCursor %= 7;
         this.listOwnedGroup();
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -3:
         menuCursor += 6;
         menuCursor %= 7;
         this.listOwnedGroup();
         listCursor = 0;
         listWindow = 0;
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
            break;
         }
         detailItem = null;
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.moveCursor(-2, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.moveCursor(-1, visibleList.size(), rowsShown, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   // Refills the visible list with owned items of the selected group.
   private void listOwnedGroup() {
      switch(menuCursor) {
      case 0:
         // Equipment groups use owner offset heroes.length + 1, the same offset the shop menu uses
         // when it opens this list.
         filterWeapons(heroes.length + 1);
         break;
      case 1:
         filterArmor(heroes.length + 1);
         break;
      case 2:
         filterHelms(heroes.length + 1);
         break;
      case 3:
         filterCharms(heroes.length + 1);
         break;
      case 4:
         this.filterConsumables();
         break;
      case 5:
         this.filterThrownItems();
         break;
      case 6:
         this.filterGemsBySlot(0);
         break;
      default:
         break;
      }
   }

   /**
    * Forwards keys to the sell list and wraps the new item's description.
    */
   private void handleSellListDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)24);
         break;
      case -6:
      case -5:
         this.handleSellListKeys(-6);
         break;
      case -4:
         this.handleSellListKeys(-4);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleSellListKeys(-3);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleSellListKeys(-2);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleSellListKeys(-1);
         if(detailItem != null) {
            this.wrapText(textTables[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Shows one list of main quests followed by side quests. A cursor below mainQuests.length shows
    * a main quest; otherwise it shows side quest listCursor - mainQuests.length, so with 2 main
    * and 3 side quests, cursor 3 shows side quest 1. Confirm and back keys return to the menu on
    * the quest entry and restore its window.
    */
   private void handleQuestKeys(int keyCode) {
      int total = this.mainQuests.length + this.sideQuests.length;
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         mainMenuCursor = 5;
         listWindow = this.savedQuestScroll;
         listCursor = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -2:
         listCursor = this.moveCursor(-2, total, rowsShown, listCursor);
         if(this.mainQuests.length > listCursor) {
            this.wrapText(textTables[18][this.mainQuests[listCursor]], 144, 90, 0);
            break;
         }
         if(total > 0) this.wrapText(textTables[18][this.sideQuests[listCursor - this.mainQuests.length]], 144, 90, 0);
         break;
      case -1:
         listCursor = this.moveCursor(-1, total, rowsShown, listCursor);
         if(this.mainQuests.length > listCursor) {
            this.wrapText(textTables[18][this.mainQuests[listCursor]], 144, 90, 0);
            break;
         }
         if(total > 0) this.wrapText(textTables[18][this.sideQuests[listCursor - this.mainQuests.length]], 144, 90, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Two entries, save and load. Keys -1 and -2 both toggle between them, and -7 returns to the
    * game menu.
    */
   private void handleOptionKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 6;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         this.handleSaveLoadConfirm();
         break;
      case -2:
         optionIndex++;
         optionIndex %= 2;
         break;
      case -1:
         optionIndex++;
         optionIndex %= 2;
         break;
      default:
         break;
      }
   }

   /**
    * Refreshes the slot summaries and starts at slot 0 before opening the save list (7) or the
    * load list (8).
    */
   private void handleSaveLoadConfirm() {
      if(optionIndex == 0) {
         this.loadSlotInfo();
         selectedSlot = 0;
         this.changeState(screenId, (byte)7);
      } else if(optionIndex == 1) {
         this.loadSlotInfo();
         selectedSlot = 0;
         this.changeState(screenId, (byte)8);
      }
   }

   /**
    * Entry 0 turns sound on, restarting the map's music only if sound was off; entry 1 turns it
    * off and stops MIDI. When paused, -7 and confirm set the current screen's screenId to -20
    * instead of returning to options 53.
    */
   public void handleSettingsKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         if(paused) {
            MainCanvas.currentScreen.screenId = -20;
            break;
         }
         optionIndex = 2;
         this.changeState(screenId, (byte)53);
         break;
      case -6:
      case -5:
         if(optionIndex == 0) {
            if(!soundEnabled) {
               soundEnabled = true;
               this.setMusicTrack(mapManager.mapId);
               this.playMusic(musicTrack, -1);
            }
         } else {
            soundEnabled = false;
            this.stopMidi();
         }
         if(paused) {
            MainCanvas.currentScreen.screenId = -20;
            break;
         }
         optionIndex = 2;
         this.changeState(screenId, (byte)53);
         break;
      case -4:
      case -3:
         optionIndex++;
         optionIndex %= 2;
         break;
      default:
         break;
      }
   }

   /**
    * Once the ending is ready, any key except -2 resets the script and party and loads the game
    * engine in state 1.
    */
   private void handleEndingKeys(int keyCode) {
      if(keyCode != -2 && this.endingReady) {
         this.endingReady = false;
         tick = 0;
         mapManager.levelToRelease = mapManager.currentLevel;
         core.gameScreen.resetScript();
         core.gameScreen.resetParty();
         core.loadingScene.load(this, core.gameEngine, (byte)1);
      }
   }

   /**
    * Confirming returns to state 1, where phase 1 applies the row under listCursor. There is no
    * cancel key, so a choice must be made.
    */
   private void handleChoiceKeys(int keyCode) {
      switch(keyCode) {
      case -6:
      case -5:
         this.changeState(screenId, (byte)1);
         break;
      case -2:
         listCursor = this.moveCursor(-2, this.events[currentEvent].results.length, pageRows, listCursor);
         break;
      case -1:
         listCursor = this.moveCursor(-1, this.events[currentEvent].results.length, pageRows, listCursor);
         break;
      default:
         break;
      }
   }

   /**
    * Any key returns to the state remembered before the detail view and clears the hovered item.
    */
   private void handleReturnKeys(int keyCode) {
      this.changeState(screenId, savedScreenId);
      savedScreenId = 0;
      hoverItem = null;
   }

   /**
    * Only key -6 picks the item for socketing, lists its gems and opens socket menu 76 through a
    * timed message. Key -7 returns to the game menu, and other keys use the list handling with 4
    * equipment groups and offset 2.
    */
   private void handleSocketItemKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         optionIndex = 4;
         detailItem = null;
         craftItem = null;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
         craftItem = detailItem;
         listCursor = 0;
         listWindow = 0;
         menuCursor = 0;
         if(craftItem != null) {
            this.listGemsFor(craftItem);
            this.showTimedMessage((byte)76, 23);
         }
         break;
      default:
         this.handleListKeys(keyCode, 4, 2);
         break;
      }
   }

   /**
    * Lists the gems that fit the item's type and inserts, at row 0, a new item built from hero 0's
    * default weapon id. The socket menu treats row 0 as the choice that only removes a gem.
    */
   public void listGemsFor(ItemTemplate item) {
      switch(item.type) {
      case 0:
      case 1:
      case 2:
         this.filterGemsBySlot(1);
         break;
      case 3:
      case 4:
         this.filterGemsBySlot(2);
         break;
      case 5:
      case 6:
         this.filterGemsBySlot(3);
         break;
      case 7:
         this.filterGemsBySlot(4);
         break;
      default:
         break;
      }
      scratchItem = new ItemTemplate();
      scratchItem.load(heroes[0].defaultWeaponId);
      visibleList.insertElementAt(scratchItem, 0);
      scratchItem = null;
   }

   /**
    * Key -6 in the list pane inserts, replaces or removes the gem in the selected socket, then
    * relists gems and keeps the cursor and window valid. Keys -3 and -4 move focus to the socket
    * row, or move between sockets once it has focus. Keys -1 and -2 move focus to the list and
    * move within it in the same press. Key -7 returns to the game menu.
    */
   private void handleSocketMenuKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         socketIndex = 0;
         menuCursor = 0;
         optionIndex = 4;
         detailItem = null;
         craftItem = null;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
         if(this.activePane == 1) {
            // An existing gem is removed first, both when a list gem replaces it and when row 0 is
            // chosen; row 0 alone shows message 20.
            if(craftItem.gems[socketIndex] != null && (detailItem != null || listCursor == 0)) {
               this.unsocketGem(craftItem, socketIndex);
               if(listCursor == 0) {
                  this.showTimedMessage((byte)76, 20);
               }
            }
            // A gem picked from the list follows the element rule: a mismatch on an item that
            // still holds a gem opens notice 41, otherwise the gem is inserted with message 15.
            if(listCursor != 0 && detailItem != null) {
               if(detailItem.element != craftItem.element && craftItem.gemCount != 0) {
                  tipIndex = 24;
                  tick = 0;
                  this.changeState(screenId, (byte)41);
               } else {
                  this.socketGem(craftItem, socketIndex, detailItem);
                  this.showTimedMessage((byte)76, 15);
               }
            }
            this.listGemsFor(craftItem);
            // A cursor past the end resets to the top. Otherwise, when fewer than 5 rows lie below
            // the window start, the window moves back one: size 6 with window 2 leaves 4 rows, so
            // the window becomes 1.
            if(listCursor >= visibleList.size()) {
               listCursor = 0;
               listWindow = 0;
            } else if(visibleList.size() - listWindow < 5) {
               listWindow--;
               if(listWindow <= 0) {
                  listWindow = 0;
               }
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
               break;
            }
            detailItem = null;
         }
         break;
      case -4:
         if(this.activePane != 0) {
            this.activePane = 0;
            this.showTimedMessage((byte)76, 23);
            break;
         }
         socketIndex = (byte)(++socketIndex % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         if(this.activePane != 0) {
            this.activePane = 0;
            this.showTimedMessage((byte)76, 23);
            break;
         }
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.gems[socketIndex] != null) {
            this.wrapText(textTables[5][craftItem.gems[socketIndex].id], 144, 90, 0);
         }
         break;
      case -2:
      case -1:
         if(this.activePane != 1) {
            this.activePane = 1;
            this.showTimedMessage((byte)76, 17);
         }
         this.handleListKeys(keyCode, 8, 0);
         break;
      case 51:
         if(this.activePane == 0) {
            detailItem = craftItem.gems[socketIndex];
         }
         this.handleListKeys(keyCode, 8, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Shows message text number message over the current screen in state 77 and returns to
    * returnState on a key or after 30 frames, since core.frameCount is reset here.
    */
   private void showTimedMessage(byte returnState, int message) {
      core.frameCount = 0;
      this.savedScreenId = returnState;
      this.tipIndex = message;
      this.changeState(screenId, (byte)77);
   }

   /**
    * The key itself is ignored; any key returns to the saved state and resets the frame counter.
    */
   private void closeTimedMessage(int keyCode) {
      this.changeState(screenId, savedScreenId);
      core.frameCount = 0;
   }

   /**
    * Key -4 raises the quantity and -3 lowers it, updating goldDelta as a preview of the gold
    * change. Key -6 completes a purchase or sale of a non-zero quantity and shows message 54 over
    * the list, and key -7 cancels back to the list chosen by shopChoice.
    */
   private void handleQuantityKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.quantity = 0;
         goldDelta = 0;
         if(shopChoice == 0) {
            this.changeState(screenId, (byte)23);
            break;
         }
         this.changeState(screenId, (byte)24);
         break;
      case -6:
         if(savedScreenId == 23 && this.quantity > 0) {
            Camera.partyGold -= detailItem.price * this.quantity;
            this.addItemById(detailItem.id, this.quantity);
            goldDelta = 0;
            this.quantity = 0;
            this.showTimedMessage(savedScreenId, 54);
            break;
         }
         if(savedScreenId == 24 && this.quantity > 0) {
            // Selling pays a quarter of the price per item, rounded down per item: price 30 gives
            // 7, so 3 items earn 21.
            Camera.partyGold += detailItem.price / 4 * this.quantity;
            detailItem.quantity -= this.quantity;
            if(detailItem.quantity <= 0) {
               this.removeDepleted(inventory);
               this.removeDepleted(visibleList);
            }
            // If the emptied stack was the last row, the cursor moves to the new last row and the
            // window back one.
            if(listCursor >= visibleList.size()) {
               listCursor = (short)(visibleList.size() - 1);
               listWindow--;
               listWindow = (short) Math.max(listWindow, 0);
            }
            // The window is pulled back to size - 5 (not below 0) so that it stays filled with
            // rows.
            if(listWindow + rowsShown > visibleList.size()) {
               listWindow = (short)(visibleList.size() - 5);
               listWindow = (short) Math.max(listWindow, 0);
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
            } else {
               detailItem = null;
            }
            goldDelta = 0;
            this.quantity = 0;
            this.showTimedMessage(savedScreenId, 54);
         }
         break;
      case -4:
         if(savedScreenId == 23) {
            // Buying stops at 99 items or when one more item would cost more than the party's
            // gold.
            if(detailItem.price * (this.quantity + 1) <= Camera.partyGold && this.quantity < 99) {
               this.quantity++;
               goldDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
            }
            break;
         }
         if(savedScreenId == 24 && detailItem.quantity > this.quantity) {
            this.quantity++;
            goldDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
         }
         break;
      case -3:
         if(this.quantity > 0) {
            this.quantity--;
            goldDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears the running scene: the script and its position are dropped, the done flag is cleared,
    * facingNpc is forgotten, and the hero's actionState is set to -1.
    */
   public void resetScript() {
      heroes[selectedHero].actionState = -1;
      scriptPos = 0;
      scriptDone = false;
      this.script = null;
      facingNpc = null;
   }

   /**
    * Empties the game state for a new start: no event phase, an empty party and battle party, zero
    * gold and map counter, empty inventory and list, and no dropped items or battle rewards.
    */
   public void resetParty() {
      this.eventPhase = -1;
      partySize = 0;
      battlePartySize = 0;
      Camera.partyGold = 0;
      Camera.currentMapId = 0;
      inventory.removeAllElements();
      visibleList.removeAllElements();
      if(Monster.droppedItems != null) {
         for(int i = 0; i < Monster.droppedItems.length; i++) {
            Monster.droppedItems[i] = null;
         }
         Monster.droppedItems = null;
      }
      Monster.expReward = 0;
      Monster.goldReward = 0;
   }
}
