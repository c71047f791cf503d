import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class GameScreen extends Screen {
   public byte saveAnimTick;
   public LevelData[] events;
   public Vector activeEvents = new Vector<>();
   public Vector eventAreas = new Vector<>();
   public int touchedArea = -1;
   public static SlotTable[] npcScripts = new SlotTable[GameConstants.mapIndex[6]];
   public static short currentEvent = -1;
   boolean keepEvent;
   public byte resultIndex;
   public byte eventPhase = -1;
   public short[] mainQuests;
   public short[] sideQuests;
   public UnitStats[] script;
   public byte[] scriptBytes;
   public static short scriptPos;
   public static boolean scriptDone;
   public static byte parallelCount;
   public static boolean parallelRun;
   public MapData dialog = new MapData();
   public Vector sceneSprites = new Vector<>();
   public Vector overlaySprites = new Vector<>();
   public static Actor facingNpc;
   public static byte shopId;
   public static MapRenderer mapManager;
   public static byte optionIndex;
   public static byte heroIndex;
   public static byte skillTarget;
   public static byte targetHero;
   public static Camera currentCard;
   public static byte menuSelection;
   public static byte forgeMode;
   public static byte socketIndex;
   public static int[] drawOrder;
   private boolean endingReady;
   short savedQuestScroll;
   int[][] pattern;
   int altPattern;
   int[] keyOrderA = {49, 49, 51, 51, 0};
   int[] keyOrderB = {51, 51, 49, 49, 0};
   short mainMenuCursor;
   short mainMenuScroll;
   int activePane;
   int quantity;

   public GameScreen() {
      mapManager = new MapRenderer(this);
      mode = 0;
   }

   public void onKeyReleased(int keyCode) {
      switch(screenId) {
      case 0:
         this.handleCancelOnly(keyCode);
         break;
      default:
         break;
      }
   }

   public void onKeyPressed(int keyCode) {
      if(paused) {
         this.handlePauseKeys(keyCode);
         return;
      }
      switch(screenId) {
      case 0:
         this.handleMenuKeys(keyCode);
         break;
      case 2:
         this.handleChoiceKeys(keyCode);
         break;
      case 4:
         this.handleNewGameKeys(keyCode);
         break;
      case 5:
         this.handleMoveKeys(keyCode);
         break;
      case 7:
         this.handleDifficultyKeys(keyCode);
         break;
      case 8:
         this.handleClassKeys(keyCode);
         break;
      case 11:
         this.handleCharKeys(keyCode);
         break;
      case 12:
         this.handleSocketPickKeys(keyCode);
         break;
      case 13:
         this.handleGemKeys(keyCode);
         break;
      case 14:
         this.handleHeroMenuKeys(keyCode);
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
         this.handlePartyKeys(keyCode);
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
         this.handleStatKeys(keyCode);
         break;
      case 23:
         this.handleShopListKeys(keyCode);
         break;
      case 24:
         this.handleShopBuyKeys(keyCode);
         break;
      case 25:
         this.handleSellKeys(keyCode);
         break;
      case 26:
         this.handleBuyKeys(keyCode);
         break;
      case 27:
         this.handleBuyConfirmKeys(keyCode);
         break;
      case 28:
         this.handleSkillListKeys(keyCode);
         break;
      case 29:
         this.handleShopSellKeys(keyCode);
         break;
      case 30:
         this.handleEquipSlotKeys(keyCode);
         break;
      case 31:
         this.handleSkillSelectKeys(keyCode);
         break;
      case 32:
         this.handleStatusKeys(keyCode);
         break;
      case 33:
         this.handleNoMpKeys(keyCode);
         break;
      case 34:
         this.handleItemSwapKeys(keyCode);
         break;
      case 35:
         this.handleItemKeys(keyCode);
         break;
      case 36:
         this.handleBagKeys(keyCode);
         break;
      case 37:
         this.handleBagConfirmKeys(keyCode);
         break;
      case 38:
         this.handleSocketSelectKeys(keyCode);
         break;
      case 39:
         this.handleUseKeys(keyCode);
         break;
      case 40:
         this.handleGiveKeys(keyCode);
         break;
      case 41:
         this.handleElementMismatchKeys(keyCode);
         break;
      case 42:
         this.handleGiveConfirmKeys(keyCode);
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
         this.handleGroupKeys(keyCode);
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
         this.handleHeroListKeys(keyCode);
         break;
      case 67:
         this.handleSocketPickDetailKeys(keyCode);
         break;
      case 68:
         this.handleGemDetailKeys(keyCode);
         break;
      case 69:
         this.handleShopListDetailKeys(keyCode);
         break;
      case 70:
         this.handleShopBuyDetailKeys(keyCode);
         break;
      case 71:
         this.handleBagDetailKeys(keyCode);
         break;
      case 72:
         this.handleGiveDetailKeys(keyCode);
         break;
      case 73:
         this.handleUnforgeBagDetailKeys(keyCode);
         break;
      case 74:
         this.handleReturnKeys(keyCode);
         break;
      case 75:
         this.handleItemInfoKeys(keyCode);
         break;
      case 76:
         this.handleEquipMenuKeys(keyCode);
         break;
      case 77:
         this.resumeGame(keyCode);
         break;
      case 78:
         this.handleBonusKeys(keyCode);
         break;
      default:
         loading = false;
         break;
      }
   }

   public void draw() {
      if(paused) {
         this.drawPauseMenu();
         return;
      }
      if(loading) {
         this.collectVisible();
         loading = false;
      }
      switch(screenId) {
      case 0:
         this.drawWorldHud(12);
         break;
      case 2:
         this.drawChoiceMenu(32, 36);
         break;
      case 4:
         this.drawMainMenu(mainMenuCursor, listWindow);
         break;
      case 5:
         this.drawMessageFrame();
         break;
      case 6:
      case 59:
      case 61:
         this.drawBackground();
         break;
      case 7:
         this.drawSlotDetail(selectedSlot, 0);
         break;
      case 8:
         this.drawSlotDetail(selectedSlot, 1);
         break;
      case 9:
         this.drawSlotDetail(selectedSlot, 0);
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 10:
         this.drawSlotDetail(selectedSlot, 0);
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 11:
         this.drawHeroStats(heroes[heroIndex]);
         break;
      case 12:
      case 67:
         this.drawEquipment(currentCard, targetHero);
         break;
      case 13:
         this.drawSelectedTarget(heroes[partyOrder[heroIndex]], detailItem, listCursor, listWindow);
         break;
      case 14:
         this.drawItemRows(8, menuCursor, listCursor, listWindow);
         break;
      case 15:
      case 17:
      case 19:
      case 20:
      case 21:
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 16:
      case 18:
      case 66:
      case 68:
         this.drawHeroStats(heroes[heroIndex]);
         break;
      case 22:
         this.drawTitledBox(spriteFrames[23], spriteFrames[6][55], menuSelection);
         break;
      case 23:
      case 24:
         this.drawItemRows(8, menuCursor, listCursor, listWindow);
         break;
      case 25:
      case 26:
      case 27:
         this.drawPanel(32, 36);
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 28:
         this.drawHeroPortrait((Actor) heroes[partyOrder[heroIndex]], (int) listCursor, (int) listWindow);
         break;
      case 29:
      case 31:
      case 32:
      case 33:
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 30:
         this.drawHeroStats(heroes[skillTarget]);
         break;
      case 34:
         this.drawArrow(forgeMode);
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
         this.drawTeamList(32, 36);
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 36:
         this.drawItemRows(4, menuCursor, listCursor, listWindow);
         break;
      case 37:
         this.drawItemRows(0, socketIndex, -1, listWindow);
         break;
      case 38:
      case 40:
      case 46:
      case 48:
      case 71:
      case 72:
      case 73:
         this.drawTeamList(32, 36);
         break;
      case 41:
         this.drawItemDetail(craftItem, socketIndex, listCursor, listWindow, activePane);
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 52:
         this.drawQuestList(listCursor, listWindow);
         break;
      case 53:
         this.drawMenuPage(optionIndex);
         break;
      case 54:
         this.drawOptionsPanel(32, 36);
         break;
      case 55:
         if(!this.endingReady) {
            this.drawStatusBar();
            break;
         }
         this.fillRect(0, 0, 0, 240, 320, 0);
         font.drawText(spriteFrames[6][22], 120, 154, 2, -1, 0, 16777215);
         break;
      case 56:
         this.addGroupOne(core.gameScreen.dialog.pages[core.gameScreen.dialog.pageIndex]);
         break;
      case 57:
         this.drawCreditsScroll();
         break;
      case 58:
      case 60:
      case 62:
      case 63:
         this.drawFade();
         break;
      case 64:
         this.drawSlotDetail(selectedSlot, 1);
         this.drawBackground();
         break;
      case 65:
         this.drawBackground();
         break;
      case 69:
      case 70:
         this.drawPanel(32, 36);
         break;
      case 74:
         this.drawDialogImage(hoverItem);
         break;
      case 75:
         this.drawStatsScreen(menuCursor, listCursor, listWindow);
         break;
      case 76:
         this.drawItemDetail(craftItem, socketIndex, listCursor, listWindow, activePane);
         break;
      case 77:
         screenId = savedScreenId;
         this.draw();
         screenId = 77;
         this.allocateSprites(spriteFrames[6][menuCursor2]);
         break;
      case 78:
         this.drawItemRows(8, menuCursor, listCursor, listWindow);
         this.drawQuantityBox(52 + menuSelection, quantity);
         this.drawStatsBody(uiImages[3], 0, 303, 240, 12);
         break;
      default:
         break;
      }
   }

   public void reset() {
      loading = true;
      switch(screenId) {
      case 0:
         loading = true;
         this.resetScrollAndVisibility();
         heroes[selectedHero].update();
         if(facingNpc != null) {
            if(heroes[selectedHero].action == 1 && heroes[selectedHero].interactState == 2) {
               if(npcScripts[facingNpc.id].pendingEvent() >= 0) {
                  this.handleMenuKey(npcScripts[facingNpc.id].pendingEvent());
               } else {
                  this.restartScene(npcScripts[facingNpc.id].sceneId(), npcScripts[facingNpc.id].sceneFile());
               }
            }
            heroes[selectedHero].setAction((byte)0, true);
            break;
         }
         if(heroes[selectedHero].action == 1) {
            if(heroes[selectedHero].canMove()) {
               heroes[selectedHero].step();
               break;
            }
            heroes[selectedHero].halt();
         }
         break;
      case 1:
         loading = true;
         this.handleSaveKey(currentEvent);
         break;
      case 3:
         loading = true;
         this.processScene();
         break;
      case 4:
      case 5:
      case 56:
         loading = true;
         break;
      case 6:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            core.timer.switchScreen(this, core.battleScreen, (byte)0);
         }
         break;
      case 9:
         loading = true;
         if(++saveAnimTick > 21) {
            saveAnimTick = 0;
            this.saveSlot(selectedSlot);
            menuCursor2 = 7;
            this.changeState(screenId, (byte)10);
         }
         break;
      case 10:
         loading = true;
         if(++saveAnimTick > 21) {
            saveAnimTick = 0;
            this.changeState(screenId, (byte)7);
         }
         break;
      case 15:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)16);
         }
         break;
      case 17:
      case 19:
      case 20:
      case 21:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)18);
         }
         break;
      case 27:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)23);
         }
         break;
      case 29:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 31:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 32:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)28);
         }
         break;
      case 33:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)30);
         }
         break;
      case 35:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)36);
         }
         break;
      case 37:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)38);
         }
         break;
      case 39:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)40);
         }
         break;
      case 41:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)40);
         }
         break;
      case 43:
         loading = true;
         if(++tick >= 41) {
            if(craftItem.sockets[socketIndex] != null) {
               this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
            }
            detailItem = craftItem;
            tick = 0;
            this.changeState(screenId, (byte)38);
         }
         break;
      case 44:
         loading = true;
         if(++tick >= 41) {
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.category) {
            case 0:
            case 1:
            case 2:
               filterSlotA(heroes.length + 2);
               menuCursor = 0;
               break;
            case 3:
            case 4:
               filterSlotB(heroes.length + 2);
               menuCursor = 1;
               break;
            case 5:
            case 6:
               filterSlotC(heroes.length + 2);
               menuCursor = 2;
               break;
            case 7:
               filterSlotD(heroes.length + 2);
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
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)46);
         }
         break;
      case 47:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)48);
         }
         break;
      case 50:
         loading = true;
         if(++tick >= 41) {
            tick = 0;
            this.changeState(screenId, (byte)48);
         }
         break;
      case 51:
         loading = true;
         if(++tick >= 41) {
            socketIndex = 0;
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.category) {
            case 0:
            case 1:
            case 2:
               filterSlotA(heroes.length + 3);
               menuCursor = 0;
               break;
            case 3:
            case 4:
               filterSlotB(heroes.length + 3);
               menuCursor = 1;
               break;
            case 5:
            case 6:
               filterSlotC(heroes.length + 3);
               menuCursor = 2;
               break;
            case 7:
               filterSlotD(heroes.length + 3);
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
         if(tick > spriteFrames[17].length * 12 + 100) {
            this.endingReady = true;
         }
         break;
      case 58:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)3);
         }
         break;
      case 59:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)57);
         }
         break;
      case 60:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            if(this.script != null) {
               this.changeState(screenId, (byte)3);
               break;
            }
            this.changeState(screenId, (byte)0);
         }
         break;
      case 61:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            short position = this.script[scriptPos].position;
            this.moveTo(this.script[scriptPos].destMap, this.script[scriptPos].destArea);
            heroes[selectedHero].placeFacing(position, this.script[scriptPos].direction);
            heroes[selectedHero].interactState = -1;
            if(this.script[scriptPos].chained) {
               core.timer.switchScreen(this, core.gameScreen, (byte)60);
               break;
            }
            core.timer.switchScreen(this, core.gameScreen, (byte)3);
         }
         break;
      case 62:
         this.changeState(screenId, (byte)0);
         break;
      case 63:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.changeState(screenId, (byte)0);
         }
         break;
      case 64:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            this.loadSlot(selectedSlot);
            core.timer.switchScreen(this, core.gameScreen, (byte)63);
         }
         break;
      case 65:
         loading = true;
         if(++frameCounter > 5) {
            frameCounter = 0;
            mapManager.previousMap = mapManager.currentMap;
            core.gameScreen.resetScript();
            core.gameScreen.resetParty();
            core.timer.switchScreen(this, core.menuScreen, (byte)13);
         }
         break;
      case 77:
         if(core.tick > 30) {
            this.resumeGame(0);
         }
         break;
      default:
         break;
      }
   }

   public void enter(MainCanvas core) {
      GameScreen.core = core;
   }

   public void update() {
      for(int i = 0; i < heroes.length; i++) {
         GameWorld.shared.release(heroes[i].imageId, heroes[i].spriteId);
      }
      if(mapManager.previousMap != null) {
         for(int i = 0; i < mapManager.previousMap.npcs.length; i++) {
            GameWorld.shared.release(mapManager.previousMap.npcs[i].imageId, mapManager.previousMap.npcs[i].spriteId);
         }
         mapManager.previousMap = null;
      }
      mapManager.pendingScroll = null;
      GameWorld.shared.release(399, 399);
      GameWorld.shared.release(398, 398);
      int[] images = {1, 7, 10, 11, 19, 20, 21, 22};
      this.clearImages(uiImages, images);
      int[] icons = {1, 3, 4};
      this.clearImages(menuIcons, icons);
   }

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
         this.setupState(oldState);
         break;
      default:
         break;
      }
      this.loadState(newState);
   }

   public void setupState(byte state) {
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
         int[] images = {this.script[scriptPos].cgIndex};
         this.clearImages(cgImages, images);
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

   public void loadState(byte state) {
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
         this.loadHeaderImage(this.dialog.headers[this.dialog.pageIndex][1]);
         int[] images = {15, 26};
         this.loadImages(uiImages, images, "n");
         this.drawListCount(1);
         this.drawImageHalves(this.dialog.pages[this.dialog.pageIndex][this.dialog.lineIndex], 226, 32, 0);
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
         this.loadImages(cgImages, images, "CG");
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

   public void loadMidi(int eventId) {
      this.events[eventId].state = 1;
      this.activeEvents.addElement(new Integer(eventId));
      for(int i = 0; i < this.events[eventId].triggers.length; i++) {
         // Area triggers are stored as pixel rectangles.
         if(this.events[eventId].triggers[i][0] == 1) {
            int left = this.events[eventId].triggers[i][2] * 16 - 16;
            int top = this.events[eventId].triggers[i][3] * 16 - 16;
            int right = left + this.events[eventId].triggers[i][4] * 16 + 16;
            int bottom = top + this.events[eventId].triggers[i][5] * 16 + 16;
            int[] area = new int[6];
            area[0] = this.events[eventId].triggers[i][1];
            area[1] = left;
            area[2] = top;
            area[3] = right;
            area[4] = bottom;
            area[5] = eventId;
            this.eventAreas.addElement(area);
         }
      }
   }

   public void handleMenuKey(int eventId) {
      heroes[selectedHero].setAction((byte)0, true);
      if(eventId < 0) {
         for(int i = 0; i < this.activeEvents.size() && !this.runEvent(((Integer) this.activeEvents.elementAt(i)).intValue(), false); i++) {
         }
      } else {
         this.runEvent(eventId, true);
      }
   }

   private void setPhase(byte phase) {
      this.eventPhase = phase;
   }

   private boolean runEvent(int eventId, boolean byNpc) {
      int met = 0;
      for(int i = 0; i < this.events[eventId].triggers.length; i++) {
         switch(this.events[eventId].triggers[i][0]) {
         case 0:
            if(!byNpc || this.events[eventId].triggers[i][1] != mapManager.mapId || facingNpc == null || this.events[eventId].triggers[i][2] != facingNpc.id) {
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
            if(this.checkStat(this.events[eventId].triggers[i][1], this.events[eventId].triggers[i][2], this.events[eventId].triggers[i][3])) {
               met++;
            }
            break;
         case 3:
            if(this.hasItems(this.events[eventId].triggers[i][1], this.events[eventId].triggers[i][2])) {
               met++;
            }
            break;
         default:
            break;
         }
      }
      if(met >= this.events[eventId].triggers.length) {
         currentEvent = (short) eventId;
         this.setPhase((byte)0);
         this.changeState(screenId, (byte)1);
         return true;
      }
      if(byNpc && heroes[selectedHero].interactState == 1 && facingNpc != null) {
         this.restartScene(npcScripts[facingNpc.id].sceneId(), npcScripts[facingNpc.id].sceneFile());
      }
      if(this.touchedArea >= 0) {
         this.touchedArea = -1;
      }
      return false;
   }

   private boolean checkEvent(int eventId) {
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
         listCursor = 0;
         break;
      case 2:
         for(int i = 0; i < this.events[eventId].resultConditions.length; i++) {
            switch(this.events[eventId].resultConditions[i][0]) {
            case 0:
               if(this.hasItems(this.events[eventId].resultConditions[i][1], this.events[eventId].resultConditions[i][2])) {
                  this.resultIndex = (byte) i;
                  if(this.tryTrigger(eventId, this.events[eventId].results[i][0])) {
                     triggered = true;
                  }
               }
               break;
            default:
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

   private void deactivateEvent(int eventId) {
      if(!this.keepEvent) {
         this.events[eventId].state = 0;
         if(this.events[eventId].npcId >= 0) {
            npcScripts[this.events[eventId].npcId].setEvent(this.events[eventId].mapId, (short)-1, (byte)-1);
            if(mapManager.mapId == this.events[eventId].mapId) {
               for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
                  if(mapManager.currentMap.npcs[i].id == this.events[eventId].npcId) {
                     mapManager.currentMap.npcs[i].animSet = -1;
                     mapManager.currentMap.npcs[i].animFrame = 0;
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
            if(this.events[other].npcId < 0 || this.events[other].mapId != this.events[eventId].mapId || this.events[other].npcId != this.events[eventId].npcId) {
               k--;
               continue;
            }
            npcScripts[this.events[other].npcId].setEvent(this.events[other].mapId, (short) other, (byte)(this.events[other].npcAnim - 1));
            if(mapManager.mapId == this.events[other].mapId) {
               for(int n = 0; n < mapManager.currentMap.npcs.length; n++) {
                  if(mapManager.currentMap.npcs[n].id == this.events[other].npcId) {
                     mapManager.currentMap.npcs[n].animSet = (byte)(this.events[other].npcAnim - 1);
                     mapManager.currentMap.npcs[n].animFrame = 0;
                     break;
                  }
               }
            }
            break;
         }
         for(int n = 0; n < this.events[eventId].npcChanges.length; n++) {
            if(this.events[eventId].npcChanges[n][1] != -1) {
               npcScripts[this.events[eventId].npcChanges[n][1]].setScene(this.events[eventId].npcChanges[n][0], this.events[eventId].npcChanges[n][2], (byte) this.events[eventId].npcChanges[n][3]);
            }
         }
         return;
      }
      this.touchedArea = -1;
   }

   public void handleSaveKey(int eventId) {
      switch(this.eventPhase) {
      case 0:
         this.startScene(this.events[eventId].sceneId, this.events[eventId].sceneFile);
         if(this.events[eventId].resultMode != 1) {
            this.setPhase((byte)2);
            break;
         }
         this.setPhase((byte)1);
         break;
      case 1:
      case 2:
         this.keepEvent = this.checkEvent(eventId);
         this.setPhase((byte)3);
         break;
      case 3:
         if(this.events[eventId].results.length > 0) {
            this.startScene(this.events[eventId].results[this.resultIndex][1], (byte) this.events[eventId].results[this.resultIndex][2]);
            this.resultIndex = 0;
         }
         this.setPhase((byte)4);
         break;
      case 4:
         this.deactivateEvent(eventId);
         this.keepEvent = false;
         currentEvent = -1;
         this.eventPhase = -1;
         this.changeState(screenId, (byte)0);
         break;
      default:
         break;
      }
   }

   private boolean tryTrigger(int eventId, int target) {
      if(target < 0) {
         return false;
      }
      if(target == eventId) {
         return true;
      }
      if(this.events[target].state == 0) {
         this.events[target].counter++;
         if(this.events[target].counter >= this.events[target].threshold) {
            this.events[target].counter = 0;
            this.loadMidi(target);
            if(this.events[target].npcId >= 0) {
               npcScripts[this.events[target].npcId].setEvent(this.events[target].mapId, (short) target, (byte)(this.events[target].npcAnim - 1));
               if(mapManager.mapId == this.events[target].mapId) {
                  for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
                     if(mapManager.currentMap.npcs[i].id == this.events[target].npcId) {
                        mapManager.currentMap.npcs[i].animSet = (byte)(this.events[target].npcAnim - 1);
                        mapManager.currentMap.npcs[i].animFrame = 0;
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

   private boolean hasItems(int itemId, int required) {
      if(inventory.size() != 0) {
         int total = 0;
         inventoryIter = inventory.elements();
         while(inventoryIter.hasMoreElements()) {
            scratchItem = (ItemTemplate) inventoryIter.nextElement();
            if(itemId == scratchItem.id) {
               total += scratchItem.count;
            }
         }
         scratchItem = null;
         if(total >= required) {
            return true;
         }
      }
      return false;
   }

   private boolean checkStat(int heroId, int stat, int value) {
      switch(stat) {
      case 0:
         if(heroes[heroId].classId == value) {
            return true;
         }
         break;
      case 1:
         if(heroes[heroId].level >= value) {
            return true;
         }
         break;
      case 2:
         if(((Camera) heroes[heroId]).maxHp >= value) {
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
         if(heroes[heroId].magic >= value) {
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
         if(heroes[heroId].luck >= value) {
            return true;
         }
         break;
      case 10:
         if(((Camera) heroes[heroId]).exp >= value) {
            return true;
         }
         break;
      case 11:
         if(Camera.fame >= value) {
            return true;
         }
         break;
      case 12:
         if(Camera.gold >= value) {
            return true;
         }
         break;
      default:
         break;
      }
      return false;
   }

   private void buildIndexLists() {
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

   public void startScene(short sceneId, byte file) {
      if(sceneId != -1 && file != -1) {
         this.readScript(sceneId, file);
         parallelCount = 1;
         parallelRun = false;
         this.changeState(screenId, (byte)3);
         return;
      }
   }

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
               command.target = stream.readShort();
               command.direction = stream.readByte();
               command.moveMode = stream.readByte();
               command.effectId = stream.readByte();
               command.duration = stream.readShort();
               command.effectMode = stream.readByte();
               command.effectLoop = stream.readByte();
               break;
            case 1:
               command.targetKind = stream.readByte();
               command.target = stream.readShort();
               command.position = stream.readShort();
               command.direction = stream.readByte();
               break;
            case 2:
               command.targetKind = stream.readByte();
               command.target = stream.readShort();
               command.position = stream.readShort();
               command.effectId = stream.readByte();
               command.duration = stream.readShort();
               command.effectMode = stream.readByte();
               command.effectLoop = stream.readByte();
               command.persistent = stream.readBoolean();
               break;
            case 3:
               command.target = stream.readShort();
               break;
            case 4:
               command.targetKind = stream.readByte();
               command.target = stream.readShort();
               command.persistent = stream.readBoolean();
               break;
            case 5:
               command.target = stream.readShort();
               break;
            case 6:
               command.target = stream.readShort();
               break;
            case 7:
               command.target = stream.readShort();
               break;
            case 8:
               command.target = stream.readShort();
               command.statusId = stream.readByte();
               break;
            case 9:
               command.dialogId = stream.readShort();
               command.fileIndex = stream.readByte();
               break;
            case 10:
               command.dialogId = stream.readShort();
               command.cgIndex = stream.readByte();
               command.fileIndex = stream.readByte();
               command.deferred = stream.readBoolean();
               command.chained = stream.readBoolean();
               break;
            case 11:
               command.dialogId = stream.readShort();
               command.fileIndex = stream.readByte();
               break;
            case 12:
               command.scrollDir = stream.readByte();
               command.scrollStep = stream.readByte();
               command.scrollFrames = stream.readShort();
               break;
            case 13:
               command.enemyCount = stream.readByte();
               for(int i = 0; i < command.values.length; i++) {
                  command.values[i] = stream.readShort();
               }
               for(int i = 0; i < command.extraValues.length; i++) {
                  command.extraValues[i] = stream.readShort();
               }
               break;
            case 14:
               command.destMap = stream.readShort();
               command.destArea = stream.readShort();
               command.position = stream.readShort();
               command.direction = stream.readByte();
               command.deferred = stream.readBoolean();
               command.chained = stream.readBoolean();
               break;
            case 15:
               command.strong = stream.readBoolean();
               command.shakeLevel = stream.readByte();
               command.duration = stream.readShort();
               break;
            case 16:
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.imageId = stream.readShort();
               command.spriteId = stream.readShort();
               command.effectId = stream.readByte();
               command.duration = stream.readShort();
               command.effectMode = stream.readByte();
               break;
            case 17:
               command.shopIndex = stream.readByte();
               break;
            case 18:
               command.sign = stream.readByte();
               command.subject = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 19:
               command.sign = stream.readByte();
               command.amount = stream.readInt();
               break;
            case 22:
               command.targetKind = stream.readByte();
               command.target = stream.readShort();
               command.animSet = stream.readByte();
               command.duration = stream.readShort();
               break;
            case 23:
               command.sign = stream.readByte();
               command.target = stream.readShort();
               command.subject = stream.readShort();
               command.amount = stream.readInt();
               break;
            case 24:
               command.enable = stream.readBoolean();
               break;
            case 25:
               command.tileX = stream.readShort();
               command.tileY = stream.readShort();
               command.imageId = stream.readShort();
               command.spriteId = stream.readShort();
               command.effectId = stream.readByte();
               command.duration = stream.readShort();
               command.effectMode = stream.readByte();
               break;
            case 26:
               command.target = stream.readShort();
               for(int i = 0; i < command.values.length; i++) {
                  command.values[i] = stream.readShort();
               }
               break;
            default:
               break;
            }
            offset += GameConstants.glyphWidths[command.type];
            commands.addElement(command);
         }
         this.script = new UnitStats[commands.size()];
         for(int i = 0; i < this.script.length; i++) {
            this.script[i] = (UnitStats) commands.elementAt(i);
         }
         commands.removeAllElements();
         Object released = null;
      } catch (Exception e) {
         return;
      } finally {
         this.scriptBytes = null;
      }
   }

   private void openScriptResource(short sceneId, byte file) {
      DataInputStream stream = new DataInputStream(this.getClass()
            .getResourceAsStream(new StringBuffer().append("/bin/e").append(file).append(".bin").toString()));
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
         stream.read(this.scriptBytes);
         stream.close();
         return;
      } catch (Exception e) {
      }
   }

   private void runScriptCommand(UnitStats command) {
      Actor actor = null;
      switch(command.type) {
      case 0:
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].id == command.target) {
                  actor = mapManager.currentMap.npcs[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.target];
         }
         if(actor != null) {
            if(actor.moveTimer == -1) {
               actor.moveTimer = command.duration;
            }
            actor.loopMode = command.effectLoop;
            actor.setMode((byte)4, false);
            actor.face(command.direction);
            if(command.moveMode == 0) {
               actor.setAction((byte)0, false);
               if(actor.moveTimer == 0 && actor.frameIndex == 0) {
                  command.done = true;
               } else if(actor.moveTimer == -1) {
                  command.done = true;
               }
            } else if(actor.action != 1) {
               actor.setAction((byte)1, false);
            } else {
               actor.halt();
            }
            if(command.done) {
               actor.setMode(actor.defaultMode, false);
               actor.moveTimer = -1;
               if(actor.loopMode == 0) {
                  actor.setEffect((byte)-1, (byte)-1);
                  break;
               }
               actor.setEffect(command.effectId, command.effectMode);
               actor.frameIndex = GameWorld.shared.frameCount(actor.spriteId, actor.animId) - 1;
               break;
            }
            actor.setEffect(command.effectId, command.effectMode);
            break;
         }
         command.done = true;
         break;
      case 1:
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].id == command.target) {
                  actor = mapManager.currentMap.npcs[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.target];
         }
         if(actor != null) {
            if(actor.path == null) {
               if(actor.isAlignedAt(actor.tile % mapManager.currentMap.columns * 16, actor.tile / mapManager.currentMap.columns * 16)) {
                  actor.setMode((byte)4, false);
                  actor.setTarget((short)(command.position % mapManager.currentMap.columns), (short)(command.position / mapManager.currentMap.columns));
                  actor.startPath();
                  actor.setAction((byte)1, true);
               }
               break;
            }
            if(actor.pathStep >= actor.path.length) {
               actor.setMode(actor.defaultMode, false);
               actor.face(command.direction);
               actor.setAction((byte)0, true);
               actor.path = (int[][]) null;
               command.done = true;
               return;
            }
            actor.face((byte) actor.path[actor.pathStep][2]);
            actor.setEffect((byte)-1, (byte)-1);
            actor.followPath();
            break;
         }
         command.done = true;
         break;
      case 2:
         if(command.targetKind != 0) {
            Actor.visibleFlags[command.target] = true;
            if(command.persistent) {
               Actor.persistFlags[command.target] = true;
            } else {
               Actor.persistFlags[command.target] = false;
            }
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].id == command.target) {
                  actor = mapManager.currentMap.npcs[i];
                  break;
               }
            }
         } else {
            heroes[command.target].visible = true;
            actor = heroes[command.target];
         }
         if(actor != null) {
            actor.placeAt(command.position);
            if(actor.moveTimer == -1) {
               actor.moveTimer = command.duration;
            }
            actor.loopMode = command.effectLoop;
            if(actor.moveTimer == 0 && actor.frameIndex == 0) {
               command.done = true;
            } else if(actor.moveTimer == -1) {
               command.done = true;
            }
            if(command.done) {
               actor.moveTimer = -1;
               if(actor.loopMode == 0) {
                  actor.setEffect((byte)-1, (byte)-1);
                  break;
               }
               actor.setEffect(command.effectId, command.effectMode);
               actor.frameIndex = GameWorld.shared.frameCount(actor.spriteId, actor.animId) - 1;
               break;
            }
            actor.setEffect(command.effectId, command.effectMode);
            break;
         }
         command.done = true;
         break;
      case 3:
         GameWorld.shared.load(new StringBuffer().append("/s/").append(heroes[command.target].imageId).append(".png").toString(),
               new StringBuffer().append("/s/").append(heroes[command.target].spriteId).append(".sprite").toString(),
               heroes[command.target].imageId, heroes[command.target].spriteId);
         heroes[command.target].tile = heroes[selectedHero].tile;
         heroes[command.target].x = heroes[selectedHero].x;
         heroes[command.target].y = heroes[selectedHero].y;
         heroes[command.target].visible = true;
         heroes[command.target].setAction((byte)0, true);
         command.done = true;
         break;
      case 4:
         if(command.targetKind == 0) {
            heroes[command.target].visible = false;
         } else {
            Actor.visibleFlags[command.target] = false;
            if(command.persistent) {
               Actor.persistFlags[command.target] = true;
            } else {
               Actor.persistFlags[command.target] = false;
            }
         }
         command.done = true;
         break;
      case 5:
         heroes[selectedHero].visible = false;
         heroes[selectedHero].interactState = -1;
         GameWorld.shared.release(heroes[selectedHero].imageId, heroes[selectedHero].spriteId);
         GameWorld.shared.load(new StringBuffer().append("/s/").append(heroes[command.target].imageId).append(".png").toString(),
               new StringBuffer().append("/s/").append(heroes[command.target].spriteId).append(".sprite").toString(),
               heroes[command.target].imageId, heroes[command.target].spriteId);
         heroes[command.target].tile = heroes[selectedHero].tile;
         heroes[command.target].x = heroes[selectedHero].x;
         heroes[command.target].y = heroes[selectedHero].y;
         heroes[command.target].visible = true;
         heroes[command.target].face(heroes[selectedHero].facing);
         heroes[command.target].setAction((byte)0, true);
         selectedHero = command.target;
         command.done = true;
         break;
      case 6:
         partyOrder[partySize] = command.target;
         heroes[partyOrder[partySize]].inParty = true;
         partySize++;
         battleMemberCount++;
         command.done = true;
         break;
      case 7: {
         int i = 0;
         while(i < partyOrder.length) {
            if(partyOrder[i] != command.target) {
               i++;
               continue;
            }
            if(i < partyOrder.length - 1) {
               for(int k = i; k < partyOrder.length - 1; k++) {
                  partyOrder[k] = partyOrder[k + 1];
               }
            }
            if(heroes[partyOrder[i]].inParty) {
               battleMemberCount--;
            }
            partySize--;
            break;
         }
         command.done = true;
         break;
      }
      case 8:
         heroes[command.target].status = command.statusId;
         heroes[command.target].statusTurns = 6;
         heroes[command.target].statusValue = 100;
         command.done = true;
         break;
      case 9:
         this.loadLevel(command.dialogId, new StringBuffer().append("/bin/d").append(command.fileIndex).append(".bin").toString());
         this.updateMapFocus();
         this.changeState(screenId, (byte)5);
         command.done = true;
         break;
      case 10:
         this.loadLevel(command.dialogId, new StringBuffer().append("/bin/d").append(command.fileIndex).append(".bin").toString());
         font.setColors(16777215, 0);
         if(command.deferred) {
            this.changeState(screenId, (byte)59);
         } else {
            this.changeState(screenId, (byte)57);
         }
         command.done = true;
         break;
      case 11:
         this.loadLevel(command.dialogId, new StringBuffer().append("/bin/d").append(command.fileIndex).append(".bin").toString());
         this.changeState(screenId, (byte)56);
         command.done = true;
         break;
      case 12:
         if(Camera.scrollX == 0 && Camera.scrollY == 0) {
            Camera.scrollX = Camera.cameraX;
            Camera.scrollY = Camera.cameraY;
         }
         switch(command.scrollDir) {
         case 0:
         case 2:
            Camera.scrollY += command.scrollStep * GameConstants.dy[command.scrollDir];
            if(Camera.scrollY >= 0 && Camera.scrollY <= mapManager.currentMap.pixelHeight - 320) {
               Camera.cameraY = Camera.scrollY;
            }
            break;
         case 1:
         case 3:
            Camera.scrollX += command.scrollStep * GameConstants.dx[command.scrollDir];
            if(Camera.scrollX >= 0 && Camera.scrollX <= mapManager.currentMap.pixelWidth - 240) {
               Camera.cameraX = Camera.scrollX;
            }
            break;
         default:
            break;
         }
         command.scrollFrames--;
         if(command.scrollFrames <= 0) {
            Camera.scrollX = 0;
            Camera.scrollY = 0;
            command.done = true;
         }
         break;
      case 13:
         this.buildMenu(true, command.enemyCount, command.values);
         command.done = true;
         break;
      case 14:
         if(command.deferred) {
            this.changeState(screenId, (byte)61);
         } else {
            short position = command.position;
            this.moveTo(command.destMap, command.destArea);
            heroes[selectedHero].placeFacing(position, command.direction);
            heroes[selectedHero].interactState = -1;
            if(command.chained) {
               core.timer.switchScreen(this, core.gameScreen, (byte)60);
            } else {
               core.timer.switchScreen(this, core.gameScreen, (byte)3);
            }
         }
         command.done = true;
         break;
      case 15:
         if(effectTimer == -1) {
            shakeMode = (byte)((command.strong ? 5 : 0) + command.shakeLevel);
            effectTimer = command.duration;
            if(effectTimer == -1) {
               command.done = true;
               return;
            }
         }
         if(effectTimer == 0) {
            command.done = true;
         }
         if(command.done) {
            shakeMode = 0;
            effectTimer = -1;
         }
         break;
      case 16:
         if(!command.started) {
            ActionTimer sprite = new ActionTimer();
            sprite.commandIndex = (short)(scriptPos + parallelCount - 1);
            this.sceneSprites.addElement(sprite);
            sprite.x = (short)(command.tileX * 16);
            sprite.y = (short)(command.tileY * 16);
            sprite.imageId = command.imageId;
            sprite.spriteId = command.spriteId;
            sprite.animation = command.effectId;
            sprite.duration = command.duration;
            sprite.mode = command.effectMode;
            GameWorld.shared.load(new StringBuffer().append("/s/").append(sprite.imageId).append(".png").toString(),
                  new StringBuffer().append("/s/").append(sprite.spriteId).append(".sprite").toString(), sprite.imageId, sprite.spriteId);
            sprite.visible = true;
            command.started = true;
         }
         for(int i = 0; i < this.sceneSprites.size(); i++) {
            ActionTimer sprite = (ActionTimer) this.sceneSprites.elementAt(i);
            if(scriptPos + parallelCount - 1 == sprite.commandIndex) {
               if(sprite.duration == 0) {
                  command.done = true;
               }
               if(command.done) {
                  sprite.visible = false;
               }
               return;
            }
         }
         return;
      case 17:
         shopId = command.shopIndex;
         this.changeState(screenId, (byte)22);
         command.done = true;
         break;
      case 18:
         if(command.sign == 0) {
            for(int i = 0; i < command.amount; i++) {
               this.addItem(command.subject);
            }
         } else {
            for(int i = 0; i < command.amount; i++) {
               this.addToInventory(command.subject, 1);
            }
         }
         command.done = true;
         break;
      case 19:
         if(command.sign == 0) {
            Camera.gold = Camera.gold - command.amount < 0 ? 0 : Camera.gold - command.amount;
         } else {
            Camera.gold += command.amount;
         }
         command.done = true;
         break;
      case 20:
         for(int i = 0; i < partySize; i++) {
            heroes[partyOrder[i]].restore();
         }
         command.done = true;
         break;
      case 21:
         this.playMusic(11, -1);
         tick = 0;
         font.setColors(0, 16777215);
         this.changeState(screenId, (byte)55);
         command.done = true;
         break;
      case 22:
         if(command.targetKind != 0) {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].id == command.target) {
                  actor = mapManager.currentMap.npcs[i];
                  break;
               }
            }
         } else {
            actor = heroes[command.target];
         }
         if(actor != null) {
            actor.animSet = (byte)(command.animSet - 1);
            if(actor.animTimer == -1) {
               actor.animFrame = 0;
               actor.animTimer = command.duration;
               if(actor.animTimer == -1) {
                  command.done = true;
                  return;
               }
            }
            if(actor.animTimer == 0 && actor.animFrame == 0) {
               command.done = true;
            }
            if(command.done) {
               actor.animSet = -1;
               actor.animFrame = 0;
               actor.animTimer = -1;
            }
            break;
         }
         command.done = true;
         break;
      case 23: {
         int unused = 0;
         int sign;
         if(command.sign == 0) {
            sign = -1;
         } else {
            sign = 1;
         }
         Actor hero = heroes[command.target];
         switch(command.subject) {
         case 0:
            hero.classId = (byte)(sign * command.amount);
            if(hero.classId < 0) {
               hero.classId = 0;
            }
            break;
         case 1:
            hero.level += sign * command.amount;
            hero.level = (byte) Math.max(0, Math.min(hero.level, 99));
            break;
         case 2:
            hero.hp += sign * command.amount;
            hero.hp = Math.max(0, Math.min(hero.maxHp, 9999));
            break;
         case 3:
            hero.mp += sign * command.amount;
            hero.mp = (short) Math.max(0, Math.min(hero.maxMp, 9999));
            break;
         case 4:
            hero.attack += sign * command.amount;
            break;
         case 5:
            hero.defense += sign * command.amount;
            break;
         case 6:
            hero.magic += sign * command.amount;
            break;
         case 7:
            hero.spirit += sign * command.amount;
            break;
         case 8:
            hero.speed += sign * command.amount;
            break;
         case 9:
            hero.luck += sign * command.amount;
            break;
         case 10:
            hero.exp += sign * command.amount;
            if(hero.exp < 0) {
               hero.exp = 0;
            }
            break;
         case 11:
            Camera.fame += sign * command.amount;
            if(Camera.fame < 0) {
               Camera.fame = 0;
            }
            break;
         default:
            break;
         }
         ((Camera) hero).recalcStats();
         command.done = true;
         break;
      }
      case 24:
         if(command.enable) {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].kind == 1) {
                  Actor.visibleFlags[mapManager.currentMap.npcs[i].id] = true;
                  Actor.persistFlags[mapManager.currentMap.npcs[i].id] = true;
               }
            }
         } else {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].kind == 1) {
                  Actor.visibleFlags[mapManager.currentMap.npcs[i].id] = false;
                  Actor.persistFlags[mapManager.currentMap.npcs[i].id] = false;
               }
            }
         }
         command.done = true;
         break;
      case 25:
         if(!command.started) {
            ActionTimer sprite = new ActionTimer();
            sprite.commandIndex = (short)(scriptPos + parallelCount - 1);
            this.overlaySprites.addElement(sprite);
            sprite.x = (short)(command.tileX * 16);
            sprite.y = (short)(command.tileY * 16);
            sprite.imageId = command.imageId;
            sprite.spriteId = command.spriteId;
            sprite.animation = command.effectId;
            sprite.duration = command.duration;
            sprite.mode = command.effectMode;
            GameWorld.shared.load(new StringBuffer().append("/s/").append(sprite.imageId).append(".png").toString(),
                  new StringBuffer().append("/s/").append(sprite.spriteId).append(".sprite").toString(), sprite.imageId, sprite.spriteId);
            sprite.visible = true;
            command.started = true;
         }
         for(int i = 0; i < this.overlaySprites.size(); i++) {
            ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
            if(scriptPos + parallelCount - 1 == sprite.commandIndex) {
               if(sprite.duration == 0) {
                  command.done = true;
               }
               if(command.done) {
                  sprite.visible = false;
               }
               return;
            }
         }
         return;
      case 26:
         for(int i = 0; i < command.values.length; i++) {
            Actor.npcData[command.target][i] = command.values[i];
         }
         command.done = true;
         break;
      default:
         break;
      }
   }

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
                  GameWorld.shared.release(sprite.imageId, sprite.spriteId);
               }
               for(int i = 0; i < this.overlaySprites.size(); i++) {
                  ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
                  GameWorld.shared.release(sprite.imageId, sprite.spriteId);
               }
               this.sceneSprites.removeAllElements();
               this.overlaySprites.removeAllElements();
               scriptPos += parallelCount;
            }
            parallelCount = 1;
            parallelRun = false;
         } else if(this.script[scriptPos].done) {
            for(int i = 0; i < this.sceneSprites.size(); i++) {
               ActionTimer sprite = (ActionTimer) this.sceneSprites.elementAt(i);
               GameWorld.shared.release(sprite.imageId, sprite.spriteId);
            }
            for(int i = 0; i < this.overlaySprites.size(); i++) {
               ActionTimer sprite = (ActionTimer) this.overlaySprites.elementAt(i);
               GameWorld.shared.release(sprite.imageId, sprite.spriteId);
            }
            this.sceneSprites.removeAllElements();
            this.overlaySprites.removeAllElements();
            scriptPos++;
         }
         if(scriptPos >= this.script.length) {
            scriptDone = true;
            return;
         }
         // Runs the current command and every following one flagged to run alongside it.
         while(scriptPos < this.script.length) {
            if(!this.script[scriptPos + parallelCount - 1].done) {
               this.runScriptCommand(this.script[scriptPos + parallelCount - 1]);
            }
            if(scriptPos + parallelCount == this.script.length || !this.script[scriptPos + parallelCount].parallel) {
               return;
            }
            parallelCount++;
            parallelRun = true;
         }
         return;
      }
   }

   public void processScene() {
      this.advanceScript();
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
               this.drawStatusBar3(156, 110, 156, 32);
               this.drawListCount(this.events[currentEvent].results.length);
               for(int i = 0; i < this.events[currentEvent].results.length; i++) {
                  short target = this.events[currentEvent].results[i][0];
                  if(target >= 0 && target != currentEvent) {
                     this.drawImageHalves(spriteFrames[11][target], 144, 32, i);
                  } else {
                     this.drawImageHalves(spriteFrames[10][target == currentEvent ? 0 : Math.abs(target) - 1], 144, 32, i);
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

   private void loadLevel(short dialogId, String path) {
      Object released = null;
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         int found = 0;
         int unused = 0;
         short count = stream.readShort();
         for(short idx = 0; idx < count; idx++) {
            if(dialogId == stream.readShort()) {
               found = 1;
               dialogId = idx;
               stream.skip((count - 1 - idx) * 2);
               break;
            }
         }
         if(found == 0) {
            return;
         }
         int offset = 0;
         if(dialogId != 0) {
            stream.skip((dialogId - 1) * 4);
            offset = stream.readInt();
         }
         stream.readInt();
         stream.skip((count - dialogId - 1) * 4);
         stream.skip(offset);
         short pageCount = stream.readShort();
         this.dialog.pages = new short[pageCount][][];
         this.dialog.headers = new short[pageCount][7];
         stream.readInt();
         stream.skip((pageCount - 1) * 4);
         for(int page = 0; page < pageCount; page++) {
            for(int k = 0; k < 7; k++) {
               this.dialog.headers[page][k] = stream.readShort();
            }
            short lineCount = stream.readShort();
            this.dialog.pages[page] = new short[lineCount][];
            for(int line = 0; line < lineCount; line++) {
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

   private void updateMapFocus() {
      if(this.dialog.speaker != null) {
         this.dialog.speaker.animSet = -1;
         this.dialog.speaker.animFrame = 0;
      }
      if(this.dialog.headers[this.dialog.pageIndex][5] >= 0) {
         if(this.dialog.headers[this.dialog.pageIndex][4] != 0) {
            for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
               if(mapManager.currentMap.npcs[i].id == this.dialog.headers[this.dialog.pageIndex][5]) {
                  this.dialog.speaker = mapManager.currentMap.npcs[i];
                  this.dialog.speaker.animSet = (byte)(this.dialog.headers[this.dialog.pageIndex][6] - 1);
                  this.dialog.speaker.animFrame = 0;
                  return;
               }
            }
            return;
         }
         this.dialog.speaker = heroes[this.dialog.headers[this.dialog.pageIndex][5]];
         this.dialog.speaker.animSet = (byte)(this.dialog.headers[this.dialog.pageIndex][6] - 1);
         this.dialog.speaker.animFrame = 0;
      }
   }

   private void loadHeaderImage(short portraitId) {
      this.dialog.portrait = null;
      this.dialog.portrait = loadImage(new StringBuffer().append("/h/").append(portraitId).append(".png").toString());
   }

   public void moveTo(short mapId, short area) {
      if(mapManager.currentMap != null) {
         mapManager.previousMap = mapManager.currentMap;
      }
      mapManager.currentMap = null;
      mapManager.load(mapId, area);
      heroes[selectedHero].setAction((byte)0, true);
   }

   public void restartScene(short sceneId, byte file) {
      heroes[selectedHero].setAction((byte)0, true);
      this.startScene(sceneId, file);
   }

   public void buildMenu(boolean fixed, int enemyCount, short[] enemyIds) {
      int length = enemyIds.length;
      if(!fixed) {
         core.battleScreen.enemies = new Monster[MainCanvas.randomInt(1, 3)];
         int[] order = MainCanvas.shuffledRange(core.battleScreen.enemies.length);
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
            core.battleScreen.enemies[i].battleSlot = (byte)(order[i] - 1);
            core.battleScreen.enemies[i]
                  .setBattlePos(BattleLayout.enemyPositions[core.battleScreen.enemies.length - 1][core.battleScreen.enemies[i].battleSlot][0],
                  BattleLayout.enemyPositions[core.battleScreen.enemies.length - 1][core.battleScreen.enemies[i].battleSlot][1]);
            core.battleScreen.enemies[i].homeX = core.battleScreen.enemies[i].posX;
            core.battleScreen.enemies[i].homeY = core.battleScreen.enemies[i].posY;
            core.battleScreen.enemies[i].id = enemyIds[MainCanvas.randomInt(0, length - 1)];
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
         BattleLayout.randomEncounter = true;
      } else {
         core.battleScreen.enemies = new Monster[enemyCount];
         int slot = 0;
         for(int i = 0; i < enemyIds.length; i++) {
            if(enemyIds[i] != -1) {
               core.battleScreen.enemies[slot] = new Monster();
               core.battleScreen.enemies[slot].battleSlot = (byte) slot;
               core.battleScreen.enemies[slot].setBattlePos(BattleLayout.enemyPositions[core.battleScreen.enemies.length - 1][slot][0], BattleLayout.enemyPositions[core.battleScreen.enemies.length - 1][slot][1]);
               core.battleScreen.enemies[slot].homeX = core.battleScreen.enemies[slot].posX;
               core.battleScreen.enemies[slot].homeY = core.battleScreen.enemies[slot].posY;
               core.battleScreen.enemies[slot].id = enemyIds[i];
               slot++;
            }
         }
         BattleLayout.randomEncounter = false;
      }
      core.battleScreen.partyMembers = new Camera[battleMemberCount];
      int slot = 0;
      for(int i = 0; i < partySize; i++) {
         if(heroes[partyOrder[i]].inParty) {
            core.battleScreen.partyMembers[slot] = heroes[partyOrder[i]];
            core.battleScreen.partyMembers[slot].battleSlot = (byte) slot;
            core.battleScreen.partyMembers[slot].setBattlePos(BattleLayout.partyPositions[battleMemberCount - 1][slot][0], BattleLayout.partyPositions[battleMemberCount - 1][slot][1]);
            core.battleScreen.partyMembers[slot].homeX = core.battleScreen.partyMembers[slot].posX;
            core.battleScreen.partyMembers[slot].homeY = core.battleScreen.partyMembers[slot].posY;
            slot++;
         }
      }
      mapManager.previousMap = mapManager.currentMap;
      this.changeState(screenId, (byte)6);
   }

   private void resetScrollAndVisibility() {
      for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
         if((mapManager.currentMap.npcs[i].kind == 0 && Actor.visibleFlags[mapManager.currentMap.npcs[i].id]
               || mapManager.currentMap.npcs[i].kind == 1 && Actor.visibleFlags[mapManager.currentMap.npcs[i].id] && mapManager.currentMap.npcs[i].active)
               && mapManager.currentMap.npcs[i].maxHp > 0 && mapManager.currentMap.npcs[i].exp > 0) {
            mapManager.currentMap.npcs[i].update();
         }
      }
   }

   public void collectVisible() {
      Vector visibleNpcs = new Vector<>();
      for(int i = 0; i < mapManager.currentMap.npcs.length; i++) {
         if(mapManager.currentMap.npcs[i].x >= Camera.cameraX - 16 && mapManager.currentMap.npcs[i].x < Camera.cameraX + 240 + 16
               && mapManager.currentMap.npcs[i].y >= Camera.cameraY - 16 && mapManager.currentMap.npcs[i].y < Camera.cameraY + 320 + 16) {
            visibleNpcs.addElement(mapManager.currentMap.npcs[i]);
         }
      }
      Actor[] npcs = new Actor[visibleNpcs.size()];
      visibleNpcs.copyInto(npcs);
      visibleNpcs.removeAllElements();
      Object releasedNpcs = null;
      Vector visibleDecorations = new Vector<>();
      for(int i = 0; i < mapManager.currentMap.decorations.length; i++) {
         if(this.isVisibleSprite(mapManager.currentMap.decorations[i])) {
            visibleDecorations.addElement(mapManager.currentMap.decorations[i]);
         }
      }
      SpriteRenderer[] decorations = new SpriteRenderer[visibleDecorations.size()];
      visibleDecorations.copyInto(decorations);
      visibleDecorations.removeAllElements();
      Object releasedDecorations = null;
      // Sort key: index + kind * 1000 + x * 10000 + y * 1000000.
      drawOrder = new int[npcs.length + decorations.length + heroes.length + this.sceneSprites.size()];
      int slot = 0;
      int npcIndex = 0;
      while(npcIndex < npcs.length) {
         drawOrder[slot] = npcIndex + npcs[npcIndex].x * 10000 + npcs[npcIndex].y * 1000000;
         npcIndex++;
         slot++;
      }
      int heroSlot = 0;
      while(heroSlot < heroes.length) {
         drawOrder[slot] = heroSlot + 1000 + heroes[heroSlot].x * 10000 + heroes[heroSlot].y * 1000000;
         heroSlot++;
         slot++;
      }
      int spriteIndex = 0;
      while(spriteIndex < this.sceneSprites.size()) {
         drawOrder[slot] = spriteIndex + 2000 + ((ActionTimer) this.sceneSprites.elementAt(spriteIndex)).x * 10000 + ((ActionTimer) this.sceneSprites.elementAt(spriteIndex)).y * 1000000;
         spriteIndex++;
         slot++;
      }
      int decorationIndex = 0;
      while(decorationIndex < decorations.length) {
         drawOrder[slot] = decorationIndex + 3000 + decorations[decorationIndex].tileX * 16 * 10000 + decorations[decorationIndex].tileY * 16 * 1000000;
         decorationIndex++;
         slot++;
      }
      this.sortInsertion(drawOrder);
      // Shake the view while the map is drawn.
      if(shakeMode >= 5) {
         if(core.tick % 4 == 0) {
            graphics.translate(-2, -2);
         } else if(core.tick % 4 == 1) {
            graphics.translate(2, 2);
         } else if(core.tick % 4 == 2) {
            graphics.translate(2, -2);
         } else {
            graphics.translate(-2, 2);
         }
      }
      if(mapManager.pendingScroll != null) {
         Camera.cameraX = (short) Math.max(0, Camera.cameraX);
         Camera.cameraY = (short) Math.max(0, Camera.cameraY);
         mapManager.scrollTo((int) Camera.cameraX, (int) Camera.cameraY);
      }
      if(shakeMode >= 5) {
         if(core.tick % 4 == 0) {
            graphics.translate(2, 2);
         } else if(core.tick % 4 == 1) {
            graphics.translate(-2, -2);
         } else if(core.tick % 4 == 2) {
            graphics.translate(-2, 2);
         } else {
            graphics.translate(2, -2);
         }
      }
      for(int i = 0; i < drawOrder.length; i++) {
         if(drawOrder[i] / 1000 % 10 == 3) {
            if(shakeMode >= 5) {
               if(core.tick % 4 == 0) {
                  graphics.translate(-2, -2);
               } else if(core.tick % 4 == 1) {
                  graphics.translate(2, 2);
               } else if(core.tick % 4 == 2) {
                  graphics.translate(2, -2);
               } else {
                  graphics.translate(-2, 2);
               }
            }
            decorations[drawOrder[i] % 1000].draw();
            if(shakeMode >= 5) {
               if(core.tick % 4 == 0) {
                  graphics.translate(2, 2);
               } else if(core.tick % 4 == 1) {
                  graphics.translate(-2, -2);
               } else if(core.tick % 4 == 2) {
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
      Object releasedList = null;
      Object releasedArray = null;
      if(GameConstants.mapCells[mapManager.mapIndex][1] == 1) {
         this.animateSparkles();
      }
      for(int i = 0; i < this.overlaySprites.size(); i++) {
         ((ActionTimer) this.overlaySprites.elementAt(i)).draw(true);
      }
      switch(shakeMode % 5) {
      case 1:
      case 2:
      case 3:
         if(core.tick % 5 != 0 && core.tick % 5 != 2) {
            break;
         }
         this.fillRect(GameConstants.colors[shakeMode % 5 - 1], 0, 0, 240, 320, 0);
         break;
      case 4:
         if(core.tick % 5 < 2) {
            this.fillRect(GameConstants.colors[1 + core.tick % 5], 0, 0, 240, 320, 0);
         }
         break;
      default:
         break;
      }
      if(effectTimer > 0) {
         effectTimer--;
      }
      drawOrder = null;
   }

   private boolean isVisibleSprite(SpriteRenderer decoration) {
      for(int i = 0; i < SpriteRenderer.frames[decoration.set][decoration.frame].length / 3; i++) {
         decoration.part = SpriteRenderer.frames[decoration.set][decoration.frame][i * 3];
         decoration.offsetX = SpriteRenderer.frames[decoration.set][decoration.frame][i * 3 + 1] * 1;
         decoration.offsetY = SpriteRenderer.frames[decoration.set][decoration.frame][i * 3 + 2] * 1;
         decoration.imageId = SpriteRenderer.parts[decoration.part][0];
         decoration.clipX = SpriteRenderer.parts[decoration.part][1] * 1;
         decoration.clipY = SpriteRenderer.parts[decoration.part][2] * 1;
         decoration.width = SpriteRenderer.parts[decoration.part][3] * 1;
         decoration.height = SpriteRenderer.parts[decoration.part][4] * 1;
         decoration.drawX = decoration.tileX * 16 - decoration.width / 2 + decoration.offsetX + 8;
         decoration.drawY = decoration.tileY * 16 - decoration.height / 2 + decoration.offsetY + 8;
         if(decoration.drawX > Camera.cameraX - decoration.width && decoration.drawX < Camera.cameraX + 240 && decoration.drawY > Camera.cameraY - decoration.height && decoration.drawY < Camera.cameraY + 320) {
            return true;
         }
      }
      return false;
   }

   public void sortInsertion(int[] values) {
      for(int i = 1; i < values.length; i++) {
         int value = values[i];
         for(int k = i - 1; k >= 0; k--) {
            if(value >= values[k]) {
               values[k + 1] = value;
               break;
            }
            values[k + 1] = values[k];
            if(k == 0) {
               values[0] = value;
            }
         }
      }
   }

   private void animateSparkles() {
      if(this.pattern == null) {
         this.pattern = new int[2][3];
         for(int i = 0; i < this.pattern.length; i++) {
            this.pattern[i][0] = MainCanvas.randomInt(Camera.cameraX, Camera.cameraX + 240);
            this.pattern[i][1] = MainCanvas.randomInt(Camera.cameraY + (i % 2 == 0 ? 0 : 160), Camera.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
            this.pattern[i][2] = i % 2 == 0 ? 1 : -1;
         }
      }
      for(int i = 0; i < this.pattern.length; i++) {
         this.altPattern = GameWorld.shared.drawFrame(this.pattern[i][0] - Camera.cameraX, this.pattern[i][1] - Camera.cameraY, 398, 398, 0, this.altPattern, false);
         this.pattern[i][0] += 1 * this.pattern[i][2];
         if(this.pattern[i][0] < Camera.cameraX - 120 || this.pattern[i][0] > Camera.cameraX + 360) {
            if(MainCanvas.randomInt(0, 1) % 2 == 0) {
               this.pattern[i][0] = Camera.cameraX - 120;
               this.pattern[i][2] = 1;
            } else {
               this.pattern[i][0] = Camera.cameraX + 360;
               this.pattern[i][2] = -1;
            }
            this.pattern[i][1] = MainCanvas.randomInt(Camera.cameraY + (i % 2 == 0 ? 0 : 160), Camera.cameraY + 160 + (i % 2 == 0 ? 0 : 160));
         }
      }
   }

   private void handleCancelOnly(int keyCode) {
      switch(keyCode) {
      case -4:
      case -3:
      case -2:
      case -1:
         heroes[selectedHero].setAction((byte)0, true);
         break;
      default:
         break;
      }
   }

   private void handleMenuKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 0;
         tick = 0;
         listWindow = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         if(heroes[selectedHero].interactState == 1 && facingNpc != null) {
            facingNpc.animSet = -1;
            facingNpc.animFrame = 0;
            if(npcScripts[facingNpc.id].pendingEvent() >= 0) {
               this.handleMenuKey(npcScripts[facingNpc.id].pendingEvent());
               break;
            }
            this.restartScene(npcScripts[facingNpc.id].sceneId(), npcScripts[facingNpc.id].sceneFile());
            break;
         }
         if(-6 == core.lastKey) {
            this.setPaused(true);
         }
         break;
      case -4:
         heroes[selectedHero].face((byte)1);
         heroes[selectedHero].setAction((byte)1, true);
         break;
      case -3:
         heroes[selectedHero].face((byte)3);
         heroes[selectedHero].setAction((byte)1, true);
         break;
      case -2:
         heroes[selectedHero].face((byte)2);
         heroes[selectedHero].setAction((byte)1, true);
         break;
      case -1:
         heroes[selectedHero].face((byte)0);
         heroes[selectedHero].setAction((byte)1, true);
         break;
      default:
         break;
      }
   }

   private void handleMapKeys(int keyCode) {
      if(keyCode != -2) {
         this.dialog.clear();
         this.changeState(screenId, (byte)3);
      }
   }

   private void handleMoveKeys(int keyCode) {
      if(keyCode != -2) {
         textProgress[0] += textSpeed[0];
         if(textProgress[0] >= textLines[0].length) {
            if(this.dialog.lineIndex >= this.dialog.pages[this.dialog.pageIndex].length - 1) {
               if(this.dialog.pageIndex >= this.dialog.pages.length - 1) {
                  if(this.dialog.speaker != null) {
                     this.dialog.speaker.animSet = -1;
                     this.dialog.speaker.animFrame = 0;
                  }
                  this.dialog.clear();
                  textLines = (short[][][]) null;
                  this.changeState(screenId, (byte)3);
                  return;
               }
               this.dialog.pageIndex++;
               this.dialog.lineIndex = 0;
               this.updateMapFocus();
               this.loadHeaderImage(this.dialog.headers[this.dialog.pageIndex][1]);
            } else {
               this.dialog.lineIndex++;
            }
            this.drawImageHalves(this.dialog.pages[this.dialog.pageIndex][this.dialog.lineIndex], 226, 32, 0);
         }
      }
   }

   private void handleStatKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         menuSelection = 0;
         this.changeState(screenId, (byte)3);
         savedScreenId = 0;
         break;
      case -6:
      case -5:
         if(menuSelection == 0) {
            visibleList.removeAllElements();
            menuCursor = 0;
            for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
               this.addItem(GameData.shopStock[shopId][i]);
            }
            listCursor = 0;
            listWindow = 0;
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            this.drawListCount(1);
            this.drawStatusBar3(156, 90, 156, 16);
            this.changeState(screenId, (byte)23);
            break;
         }
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         filterSlotA(heroes.length + 1);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         this.drawListCount(1);
         this.drawStatusBar3(156, 90, 156, 16);
         this.changeState(screenId, (byte)24);
         break;
      case -2:
      case -1:
         menuSelection = (byte)((menuSelection + 1) % 2);
         break;
      default:
         break;
      }
   }

   private void handleSceneTextKeys(int keyCode) {
      if(keyCode != -2) {
         if(this.dialog.pageIndex >= this.dialog.pages.length - 1) {
            this.dialog.clear();
            if(this.script[scriptPos].chained) {
               this.changeState(screenId, (byte)58);
            } else {
               this.changeState(screenId, (byte)3);
            }
         } else {
            this.dialog.pageIndex++;
         }
      }
   }

   private void handleNewGameKeys(int keyCode) {
      int length = spriteFrames[21].length;
      switch(keyCode) {
      case -7:
         this.selectMapMusic(mapManager.mapIndex);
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
         this.handleNewGameConfirm();
         break;
      case -2:
         mainMenuCursor = this.scrollCursor(-2, length, mainMenuRows, mainMenuCursor);
         break;
      case -1:
         mainMenuCursor = this.scrollCursor(-1, length, mainMenuRows, mainMenuCursor);
         break;
      default:
         break;
      }
   }

   private void handleNewGameConfirm() {
      switch(mainMenuCursor) {
      case 0:
         heroIndex = 0;
         this.changeState(screenId, (byte)11);
         break;
      case 1:
         heroIndex = 0;
         targetHero = 0;
         currentCard = heroes[partyOrder[heroIndex]];
         this.drawListCount(1);
         this.changeState(screenId, (byte)12);
         break;
      case 2:
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         socketIndex = 0;
         this.drawListCount(1);
         this.drawStatusBar3(156, 90, 156, 16);
         filterSlotA(heroes.length);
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
         this.drawListCount(1);
         this.drawStatusBar3(156, 110, 156, 16);
         this.drawImageHalves(spriteFrames[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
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
         this.drawListCount(1);
         this.buildIndexLists();
         if(this.mainQuests.length > 0) {
            this.drawImageHalves(spriteFrames[18][this.mainQuests[listCursor]], 144, 90, 0);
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

   private void handleDifficultyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 0;
         this.changeState(screenId, (byte)53);
         break;
      case -6:
      case -5:
         menuCursor2 = 6;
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

   private void handleClassKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         optionIndex = 1;
         this.changeState(screenId, (byte)53);
         break;
      case -6:
      case -5:
         mainMenuCursor = 0;
         if(Screen.slotFlags[selectedSlot] > -1) {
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

   private void handleHeroMenuKeys(int keyCode) {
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
            switch(detailItem.category) {
            case 8:
            case 10:
            case 11:
               pendingItem = detailItem;
               heroIndex = 0;
               menuCursor2 = 8;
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

   public void handleListKeys(int keyCode, int groupCount, int ownerOffset) {
      switch(keyCode) {
      case -4:
         menuCursor = (byte)((menuCursor + 1) % groupCount);
         this.switchGroup(menuCursor, ownerOffset);
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         menuCursor = (byte)((menuCursor + groupCount - 1) % groupCount);
         this.switchGroup(menuCursor, ownerOffset);
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         } else {
            detailItem = null;
         }
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         } else {
            detailItem = null;
         }
         if(menuCursor > 3 && menuCursor < 7 && detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   public void switchGroup(int group, int ownerOffset) {
      switch(group) {
      case 0:
         filterSlotA(heroes.length + ownerOffset);
         break;
      case 1:
         filterSlotB(heroes.length + ownerOffset);
         break;
      case 2:
         filterSlotC(heroes.length + ownerOffset);
         break;
      case 3:
         filterSlotD(heroes.length + ownerOffset);
         break;
      case 4:
         this.filterConsumables();
         break;
      case 5:
         this.filterMaterials();
         break;
      case 6:
         this.filterByCategory(0);
         break;
      case 7:
         this.filterGems();
         break;
      default:
         break;
      }
      listCursor = 0;
      listWindow = 0;
      if(!visibleList.isEmpty()) {
         detailItem = (ItemTemplate) visibleList.elementAt(0);
         this.drawListCount(1);
         this.drawStatusBar3(156, 90, 156, 16);
      } else {
         detailItem = null;
      }
   }

   private void handleHeroListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)14);
         break;
      case -6:
      case -5:
         this.handleHeroMenuKeys(-6);
         break;
      case -4:
         this.handleHeroMenuKeys(-4);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleHeroMenuKeys(-3);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleHeroMenuKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleHeroMenuKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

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
         if(detailItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (detailItem.socketCount - 1)) % detailItem.socketCount);
         if(detailItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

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

   private void handlePartyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         heroIndex = 0;
         this.changeState(screenId, (byte)14);
         break;
      case -6:
      case -5:
         if(pendingItem != null) {
            if(((Camera) heroes[partyOrder[heroIndex]]).hp == ((Camera) heroes[partyOrder[heroIndex]]).maxHp && heroes[partyOrder[heroIndex]].mp == heroes[partyOrder[heroIndex]].maxMp) {
               if(pendingItem.hpRestore != 0 && pendingItem.category != 10) {
                  menuCursor2 = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)19);
                  return;
               }
               if(pendingItem.mpRestore != 0 && pendingItem.category != 10) {
                  menuCursor2 = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)20);
                  return;
               }
            } else if(((Camera) heroes[partyOrder[heroIndex]]).hp == ((Camera) heroes[partyOrder[heroIndex]]).maxHp) {
               if(pendingItem.hpRestore != 0 && pendingItem.mpRestore == 0 && pendingItem.category != 10) {
                  menuCursor2 = 2;
                  tick = 0;
                  this.changeState(screenId, (byte)19);
                  return;
               }
            } else if(heroes[partyOrder[heroIndex]].mp == heroes[partyOrder[heroIndex]].maxMp && pendingItem.mpRestore != 0 && pendingItem.hpRestore == 0 && pendingItem.category != 10) {
               menuCursor2 = 2;
               tick = 0;
               this.changeState(screenId, (byte)20);
               return;
            }
            this.playMusic(13, 1);
            Vector targets = new Vector<>();
            targets.addElement(heroes[partyOrder[heroIndex]]);
            this.useItemOn(targets, detailItem);
            this.filterConsumables();
            if(!this.containsItem(pendingItem)) {
               pendingItem = null;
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
         menuCursor2 = 9;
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

   private void handleStatusKeys(int keyCode) {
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

   private void handleSkillSelectKeys(int keyCode) {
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

   private void handleEquipSlotKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         skillTarget = 0;
         this.changeState(screenId, (byte)28);
         break;
      case -6:
      case -5:
         if(heroes[partyOrder[heroIndex]].mp >= GameConstants.entries[heroes[partyOrder[heroIndex]].skills[listCursor][0]].cost) {
            if(((Camera) heroes[partyOrder[skillTarget]]).hp >= ((Camera) heroes[partyOrder[skillTarget]]).maxHp) {
               menuCursor2 = 2;
               tick = 0;
               this.changeState(screenId, (byte)31);
               break;
            }
            this.playMusic(13, 1);
            this.castSkill(heroes[partyOrder[heroIndex]], heroes[partyOrder[skillTarget]], heroes[partyOrder[heroIndex]].skills[listCursor][0]);
            break;
         }
         menuCursor2 = 1;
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
         if(GameConstants.entries[heroes[partyOrder[heroIndex]].skills[listCursor][0]].targetKind == 1 && GameConstants.entries[heroes[partyOrder[heroIndex]].skills[listCursor][0]].useContext == 0) {
            if(heroes[partyOrder[heroIndex]].mp < GameConstants.entries[heroes[partyOrder[heroIndex]].skills[listCursor][0]].cost) {
               menuCursor2 = 1;
               tick = 0;
               this.changeState(screenId, (byte)32);
               break;
            }
            skillTarget = 0;
            menuCursor2 = 8;
            tick = 0;
            this.changeState(screenId, (byte)29);
         }
         break;
      case -4:
         listCursor = 0;
         listWindow = 0;
         heroIndex = (byte)((heroIndex + 1) % partySize);
         this.drawImageHalves(spriteFrames[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -3:
         listCursor = 0;
         listWindow = 0;
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         this.drawImageHalves(spriteFrames[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -2:
         listCursor = this.scrollCursor(-2, heroes[partyOrder[heroIndex]].skillCount, visibleRows, listCursor);
         this.drawImageHalves(spriteFrames[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      case -1:
         listCursor = this.scrollCursor(-1, heroes[partyOrder[heroIndex]].skillCount, visibleRows, listCursor);
         this.drawImageHalves(spriteFrames[3][heroes[partyOrder[heroIndex]].skills[listCursor][0]], 144, 38, 0);
         break;
      default:
         break;
      }
   }

   private void handleShopSellKeys(int keyCode) {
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

   private void handleItemSwapKeys(int keyCode) {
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
            this.drawListCount(1);
            this.drawStatusBar3(156, 90, 156, 16);
            filterSlotA(heroes.length + 2);
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            menuCursor2 = 12;
            tick = 0;
            this.changeState(screenId, (byte)35);
            break;
         }
         menuCursor = 0;
         listCursor = 0;
         listWindow = 0;
         socketIndex = 0;
         this.drawListCount(1);
         this.drawStatusBar3(156, 90, 156, 16);
         filterSlotA(heroes.length + 3);
         if(!visibleList.isEmpty()) {
            detailItem = (ItemTemplate) visibleList.elementAt(0);
         } else {
            detailItem = null;
         }
         menuCursor2 = 17;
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

   private void handleItemKeys(int keyCode) {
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
            if(craftItem.sockets[socketIndex] != null) {
               this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
            }
            menuCursor2 = 23;
            tick = 0;
            this.changeState(screenId, (byte)37);
         }
         break;
      case -4:
         menuCursor = (byte)(++menuCursor % 4);
         switch(menuCursor) {
         case 0:
            filterSlotA(heroes.length + 2);
            break;
         case 1:
            filterSlotB(heroes.length + 2);
            break;
         case 2:
            filterSlotC(heroes.length + 2);
            break;
         case 3:
            filterSlotD(heroes.length + 2);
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
            filterSlotA(heroes.length + 2);
            break;
         case 1:
            filterSlotB(heroes.length + 2);
            break;
         case 2:
            filterSlotC(heroes.length + 2);
            break;
         case 3:
            filterSlotD(heroes.length + 2);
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
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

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
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleBagKeys(-3);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleBagKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleBagKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleBagConfirmKeys(int keyCode) {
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

   private void handleSocketSelectKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         socketIndex = 0;
         listCursor = savedListCursor;
         listWindow = savedListWindow;
         menuCursor = savedMenuCursor;
         switch(menuCursor) {
         case 0:
            filterSlotA(heroes.length + 2);
            break;
         case 1:
            filterSlotB(heroes.length + 2);
            break;
         case 2:
            filterSlotC(heroes.length + 2);
            break;
         case 3:
            filterSlotD(heroes.length + 2);
            break;
         default:
            break;
         }
         detailItem = craftItem;
         this.changeState(screenId, (byte)36);
         break;
      case -6:
      case -5:
         if(craftItem.sockets[socketIndex] == null) {
            menuCursor = 6;
            listCursor = 0;
            listWindow = 0;
            switch(craftItem.category) {
            case 0:
            case 1:
            case 2:
               this.filterByCategory(1);
               break;
            case 3:
            case 4:
               this.filterByCategory(2);
               break;
            case 5:
            case 6:
               this.filterByCategory(3);
               break;
            case 7:
               this.filterByCategory(4);
               break;
            default:
               break;
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(0);
            } else {
               detailItem = null;
            }
            menuCursor2 = 13;
            tick = 0;
            this.changeState(screenId, (byte)39);
         }
         break;
      case -4:
         socketIndex = (byte)(++socketIndex % craftItem.socketCount);
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleUseKeys(int keyCode) {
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

   private void handleGiveKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         detailItem = craftItem;
         this.changeState(screenId, (byte)38);
         break;
      case -6:
      case -5:
         if(detailItem != null) {
            if(detailItem.element != craftItem.element && craftItem.gemCount != 0) {
               menuCursor2 = 24;
               tick = 0;
               this.changeState(screenId, (byte)41);
               break;
            }
            pendingItem = detailItem;
            menuCursor2 = 14;
            this.changeState(screenId, (byte)42);
         }
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   private void handleGiveDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)40);
         break;
      case -6:
      case -5:
         this.handleGiveKeys(-6);
         break;
      case -2:
         this.handleGiveKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleGiveKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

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

   private void handleGiveConfirmKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)40);
         break;
      case -6:
      case -5:
         if(pendingItem != null) {
            this.equipItem(craftItem, socketIndex, pendingItem);
            switch(craftItem.category) {
            case 0:
            case 1:
            case 2:
               this.filterByCategory(1);
               break;
            case 3:
            case 4:
               this.filterByCategory(2);
               break;
            case 5:
            case 6:
               this.filterByCategory(3);
               break;
            case 7:
               this.filterByCategory(4);
               break;
            default:
               break;
            }
            if(!this.containsItem(pendingItem)) {
               if(!visibleList.isEmpty()) {
                  listCursor = 0;
                  listWindow = 0;
                  pendingItem = detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
               } else {
                  detailItem = null;
                  pendingItem = null;
               }
            }
            if(craftItem.gemCount < craftItem.socketCount) {
               menuCursor2 = 15;
               tick = 0;
               this.changeState(screenId, (byte)43);
               break;
            }
            socketIndex = 0;
            menuCursor2 = 16;
            tick = 0;
            this.changeState(screenId, (byte)44);
         }
         break;
      default:
         break;
      }
   }

   private void handleGemInsertedKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         detailItem = craftItem;
         tick = 0;
         this.changeState(screenId, (byte)38);
         break;
      default:
         break;
      }
   }

   private void handleSocketsFullKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         listCursor = 0;
         listWindow = 0;
         switch(craftItem.category) {
         case 0:
         case 1:
         case 2:
            filterSlotA(heroes.length + 2);
            menuCursor = 0;
            break;
         case 3:
         case 4:
            filterSlotB(heroes.length + 2);
            menuCursor = 1;
            break;
         case 5:
         case 6:
            filterSlotC(heroes.length + 2);
            menuCursor = 2;
            break;
         case 7:
            filterSlotD(heroes.length + 2);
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
            if(craftItem.sockets[socketIndex] != null) {
               this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
            }
            menuCursor2 = 23;
            tick = 0;
            this.changeState(screenId, (byte)47);
         }
         break;
      case -4:
         menuCursor = (byte)(++menuCursor % 4);
         switch(menuCursor) {
         case 0:
            filterSlotA(heroes.length + 3);
            break;
         case 1:
            filterSlotB(heroes.length + 3);
            break;
         case 2:
            filterSlotC(heroes.length + 3);
            break;
         case 3:
            filterSlotD(heroes.length + 3);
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
            filterSlotA(heroes.length + 3);
            break;
         case 1:
            filterSlotB(heroes.length + 3);
            break;
         case 2:
            filterSlotC(heroes.length + 3);
            break;
         case 3:
            filterSlotD(heroes.length + 3);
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
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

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
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleUnforgeBagKeys(-3);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleUnforgeBagKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleUnforgeBagKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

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

   private void handleUnforgeSocketKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         socketIndex = 0;
         listCursor = savedListCursor;
         listWindow = savedListWindow;
         menuCursor = savedMenuCursor;
         switch(menuCursor) {
         case 0:
            filterSlotA(heroes.length + 3);
            break;
         case 1:
            filterSlotB(heroes.length + 3);
            break;
         case 2:
            filterSlotC(heroes.length + 3);
            break;
         case 3:
            filterSlotD(heroes.length + 3);
            break;
         default:
            break;
         }
         detailItem = craftItem;
         this.changeState(screenId, (byte)46);
         break;
      case -6:
      case -5:
         if(craftItem.sockets[socketIndex] != null) {
            menuCursor2 = 19;
            this.changeState(screenId, (byte)49);
         }
         break;
      case -4:
         socketIndex = (byte)(++socketIndex % craftItem.socketCount);
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleUnforgeConfirmKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)48);
         break;
      case -6:
      case -5:
         this.removeGem(craftItem, socketIndex);
         if(craftItem.gemCount > 0) {
            menuCursor2 = 20;
            tick = 0;
            this.changeState(screenId, (byte)50);
            break;
         }
         menuCursor2 = 21;
         tick = 0;
         this.changeState(screenId, (byte)51);
         break;
      default:
         break;
      }
   }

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

   private void handleSocketsEmptyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
         socketIndex = 0;
         listCursor = 0;
         listWindow = 0;
         switch(craftItem.category) {
         case 0:
         case 1:
         case 2:
            filterSlotA(heroes.length + 3);
            menuCursor = 0;
            break;
         case 3:
         case 4:
            filterSlotB(heroes.length + 3);
            menuCursor = 1;
            break;
         case 5:
         case 6:
            filterSlotC(heroes.length + 3);
            menuCursor = 2;
            break;
         case 7:
            filterSlotD(heroes.length + 3);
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

   private void handleCharKeys(int keyCode) {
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

   private void handleSocketPickKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listWindow = 0;
         heroIndex = 0;
         targetHero = 0;
         this.changeState(screenId, (byte)4);
         break;
      case -6:
      case -5:
         switch(targetHero) {
         case 0:
            Screen.filterSlotA(partyOrder[heroIndex]);
            menuCursor = 0;
            break;
         case 1:
            Screen.filterSlotB(partyOrder[heroIndex]);
            menuCursor = 1;
            break;
         case 2:
            Screen.filterSlotC(partyOrder[heroIndex]);
            menuCursor = 2;
            break;
         case 3:
            Screen.filterSlotD(partyOrder[heroIndex]);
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
         this.drawStatusBar3(156, 90, 156, 16);
         this.changeState(screenId, (byte)13);
         break;
      case -4:
         heroIndex = (byte)((heroIndex + 1) % partySize);
         currentCard = heroes[partyOrder[heroIndex]];
         targetHero = 0;
         break;
      case -3:
         heroIndex = (byte)((heroIndex + partySize - 1) % partySize);
         currentCard = heroes[partyOrder[heroIndex]];
         targetHero = 0;
         break;
      case -2:
         targetHero++;
         targetHero %= 4;
         break;
      case -1:
         targetHero += 3;
         targetHero %= 4;
         break;
      case 51: {
         ItemTemplate item = null;
         switch(targetHero) {
         case 0:
            item = currentCard.weapon;
            break;
         case 1:
            item = currentCard.armor;
            break;
         case 2:
            item = currentCard.headgear;
            break;
         case 3:
            item = currentCard.accessory;
            break;
         default:
            break;
         }
         hoverItem = item;
         if(item != null) {
            this.drawImageHalves(spriteFrames[5][item.id], 144, 38, 0);
         }
         savedScreenId = screenId;
         this.changeState(screenId, (byte)74);
         break;
      }
      default:
         break;
      }
   }

   private void handleSocketPickDetailKeys(int keyCode) {
      ItemTemplate item = null;
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)12);
         break;
      case -6:
      case -5:
         this.handleSocketPickKeys(-6);
         break;
      case -4:
         this.handleSocketPickKeys(-4);
         switch(targetHero) {
         case 0:
            item = currentCard.weapon;
            break;
         case 1:
            item = currentCard.armor;
            break;
         case 2:
            item = currentCard.headgear;
            break;
         case 3:
            item = currentCard.accessory;
            break;
         default:
            break;
         }
         if(item != null) {
            this.drawImageHalves(spriteFrames[5][item.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleSocketPickKeys(-3);
         switch(targetHero) {
         case 0:
            item = currentCard.weapon;
            break;
         case 1:
            item = currentCard.armor;
            break;
         case 2:
            item = currentCard.headgear;
            break;
         case 3:
            item = currentCard.accessory;
            break;
         default:
            break;
         }
         if(item != null) {
            this.drawImageHalves(spriteFrames[5][item.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleSocketPickKeys(-2);
         switch(targetHero) {
         case 0:
            item = currentCard.weapon;
            break;
         case 1:
            item = currentCard.armor;
            break;
         case 2:
            item = currentCard.headgear;
            break;
         case 3:
            item = currentCard.accessory;
            break;
         default:
            break;
         }
         if(item != null) {
            this.drawImageHalves(spriteFrames[5][item.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleSocketPickKeys(-1);
         switch(targetHero) {
         case 0:
            item = currentCard.weapon;
            break;
         case 1:
            item = currentCard.armor;
            break;
         case 2:
            item = currentCard.headgear;
            break;
         case 3:
            item = currentCard.accessory;
            break;
         default:
            break;
         }
         if(item != null) {
            this.drawImageHalves(spriteFrames[5][item.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleGemKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         listCursor = 0;
         this.changeState(screenId, (byte)12);
         break;
      case -6:
      case -5:
         this.playMusic(12, 1);
         if(detailItem != currentCard.weapon && detailItem != currentCard.armor && detailItem != currentCard.headgear && detailItem != currentCard.accessory) {
            this.equipToHero(detailItem);
         }
         this.changeState(screenId, (byte)12);
         break;
      case -2:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
            hoverItem = detailItem;
            savedScreenId = screenId;
            this.changeState(screenId, (byte)74);
         }
         break;
      default:
         break;
      }
   }

   private void handleGemDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)13);
         break;
      case -6:
      case -5:
         this.handleGemKeys(-6);
         break;
      case -2:
         this.handleGemKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleGemKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleSellKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)23);
         break;
      case -6:
      case -5:
         Camera.gold -= detailItem.price;
         this.addToInventory(detailItem.id, 1);
         this.changeState(screenId, (byte)23);
         break;
      default:
         break;
      }
   }

   private void handleBuyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)24);
         break;
      case -6:
      case -5:
         Camera.gold += detailItem.price / 8;
         this.sellItem(detailItem);
         if(!this.containsItem(detailItem)) {
            switch(menuCursor) {
            case 0:
               filterSlotA(heroes.length + 1);
               break;
            case 1:
               filterSlotB(heroes.length + 1);
               break;
            case 2:
               filterSlotC(heroes.length + 1);
               break;
            case 3:
               filterSlotD(heroes.length + 1);
               break;
            case 4:
               this.filterConsumables();
               break;
            case 5:
               this.filterMaterials();
               break;
            case 6:
               this.filterByCategory(0);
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

   private void handleShopListKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         menuSelection = 0;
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
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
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
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addItem(GameData.shopStock[shopId][i]);
         }
         break;
      case 1:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopSlotB(GameData.shopStock[shopId][i]);
         }
         break;
      case 2:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopSlotC(GameData.shopStock[shopId][i]);
         }
         break;
      case 3:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopSlotD(GameData.shopStock[shopId][i]);
         }
         break;
      case 4:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopConsumable(GameData.shopStock[shopId][i]);
         }
         break;
      case 5:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopMaterial(GameData.shopStock[shopId][i]);
         }
         break;
      case 6:
         if(!visibleList.isEmpty()) {
            visibleList.removeAllElements();
         }
         for(int i = 0; i < GameData.shopStock[shopId].length; i++) {
            this.addShopOther(GameData.shopStock[shopId][i]);
         }
         break;
      default:
         break;
      }
   }

   private void handleShopListDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)23);
         break;
      case -6:
      case -5:
         this.handleShopListKeys(-6);
         break;
      case -4:
         this.handleShopListKeys(-4);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleShopListKeys(-3);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleShopListKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleShopListKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleShopBuyKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         menuSelection = 1;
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
            listCursor = this.scrollCursor(-2, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case -1:
         if(detailItem != null) {
            listCursor = this.scrollCursor(-1, visibleList.size(), visibleRows, listCursor);
            detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
         }
         break;
      case 51:
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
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
         filterSlotA(heroes.length + 1);
         break;
      case 1:
         filterSlotB(heroes.length + 1);
         break;
      case 2:
         filterSlotC(heroes.length + 1);
         break;
      case 3:
         filterSlotD(heroes.length + 1);
         break;
      case 4:
         this.filterConsumables();
         break;
      case 5:
         this.filterMaterials();
         break;
      case 6:
         this.filterByCategory(0);
         break;
      default:
         break;
      }
   }

   private void handleShopBuyDetailKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.changeState(screenId, (byte)24);
         break;
      case -6:
      case -5:
         this.handleShopBuyKeys(-6);
         break;
      case -4:
         this.handleShopBuyKeys(-4);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -3:
         this.handleShopBuyKeys(-3);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -2:
         this.handleShopBuyKeys(-2);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      case -1:
         this.handleShopBuyKeys(-1);
         if(detailItem != null) {
            this.drawImageHalves(spriteFrames[5][detailItem.id], 144, 38, 0);
         }
         break;
      default:
         break;
      }
   }

   private void handleGroupKeys(int keyCode) {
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
         listCursor = this.scrollCursor(-2, total, visibleRows, listCursor);
         if(this.mainQuests.length > listCursor) {
            this.drawImageHalves(spriteFrames[18][this.mainQuests[listCursor]], 144, 90, 0);
            break;
         }
         this.drawImageHalves(spriteFrames[18][this.sideQuests[listCursor - this.mainQuests.length]], 144, 90, 0);
         break;
      case -1:
         listCursor = this.scrollCursor(-1, total, visibleRows, listCursor);
         if(this.mainQuests.length > listCursor) {
            this.drawImageHalves(spriteFrames[18][this.mainQuests[listCursor]], 144, 90, 0);
            break;
         }
         this.drawImageHalves(spriteFrames[18][this.sideQuests[listCursor - this.mainQuests.length]], 144, 90, 0);
         break;
      default:
         break;
      }
   }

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

   private void handleSaveLoadConfirm() {
      if(optionIndex == 0) {
         this.readSaveSlots();
         selectedSlot = 0;
         this.changeState(screenId, (byte)7);
      } else if(optionIndex == 1) {
         this.readSaveSlots();
         selectedSlot = 0;
         this.changeState(screenId, (byte)8);
      }
   }

   public void handleSettingsKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         if(paused) {
            MainCanvas.display.pendingKey = -20;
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
               this.selectMapMusic(mapManager.mapIndex);
               this.playMusic(musicTrack, -1);
            }
         } else {
            soundEnabled = false;
            this.stopMidi();
         }
         if(paused) {
            MainCanvas.display.pendingKey = -20;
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

   private void handleEndingKeys(int keyCode) {
      if(keyCode != -2 && this.endingReady) {
         this.endingReady = false;
         tick = 0;
         mapManager.previousMap = mapManager.currentMap;
         core.gameScreen.resetScript();
         core.gameScreen.resetParty();
         core.timer.switchScreen(this, core.menuScreen, (byte)1);
      }
   }

   private void handleChoiceKeys(int keyCode) {
      switch(keyCode) {
      case -6:
      case -5:
         this.changeState(screenId, (byte)1);
         break;
      case -2:
         listCursor = this.scrollCursor(-2, this.events[currentEvent].results.length, visibleRows, listCursor);
         break;
      case -1:
         listCursor = this.scrollCursor(-1, this.events[currentEvent].results.length, visibleRows, listCursor);
         break;
      default:
         break;
      }
   }

   private void handleReturnKeys(int keyCode) {
      this.changeState(screenId, savedScreenId);
      savedScreenId = 0;
      hoverItem = null;
   }

   private void handleItemInfoKeys(int keyCode) {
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
            this.drawItemCard(craftItem);
            this.showTimedMessage((byte)76, 23);
         }
         break;
      default:
         this.handleListKeys(keyCode, 4, 2);
         break;
      }
   }

   public void drawItemCard(ItemTemplate item) {
      switch(item.category) {
      case 0:
      case 1:
      case 2:
         this.filterByCategory(1);
         break;
      case 3:
      case 4:
         this.filterByCategory(2);
         break;
      case 5:
      case 6:
         this.filterByCategory(3);
         break;
      case 7:
         this.filterByCategory(4);
         break;
      default:
         break;
      }
      scratchItem = new ItemTemplate();
      scratchItem.init(heroes[0].baseItemId);
      visibleList.insertElementAt(scratchItem, 0);
      scratchItem = null;
   }

   private void handleEquipMenuKeys(int keyCode) {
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
            if(craftItem.sockets[socketIndex] != null && (detailItem != null || listCursor == 0)) {
               this.removeGem(craftItem, socketIndex);
               if(listCursor == 0) {
                  this.showTimedMessage((byte)76, 20);
               }
            }
            if(listCursor != 0 && detailItem != null) {
               if(detailItem.element != craftItem.element && craftItem.gemCount != 0) {
                  menuCursor2 = 24;
                  tick = 0;
                  this.changeState(screenId, (byte)41);
               } else {
                  this.equipItem(craftItem, socketIndex, detailItem);
                  this.showTimedMessage((byte)76, 15);
               }
            }
            this.drawItemCard(craftItem);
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
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
         }
         break;
      case -3:
         if(this.activePane != 0) {
            this.activePane = 0;
            this.showTimedMessage((byte)76, 23);
            break;
         }
         socketIndex = (byte)((socketIndex + (craftItem.socketCount - 1)) % craftItem.socketCount);
         if(craftItem.sockets[socketIndex] != null) {
            this.drawImageHalves(spriteFrames[5][craftItem.sockets[socketIndex].id], 144, 90, 0);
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
            detailItem = craftItem.sockets[socketIndex];
         }
         this.handleListKeys(keyCode, 8, 0);
         break;
      default:
         break;
      }
   }

   private void showTimedMessage(byte returnState, int message) {
      core.tick = 0;
      this.savedScreenId = returnState;
      this.menuCursor2 = message;
      this.changeState(screenId, (byte)77);
   }

   private void resumeGame(int keyCode) {
      this.changeState(screenId, savedScreenId);
      core.tick = 0;
   }

   private void handleBonusKeys(int keyCode) {
      switch(keyCode) {
      case -7:
         this.quantity = 0;
         priceDelta = 0;
         if(menuSelection == 0) {
            this.changeState(screenId, (byte)23);
            break;
         }
         this.changeState(screenId, (byte)24);
         break;
      case -6:
         if(savedScreenId == 23 && this.quantity > 0) {
            Camera.gold -= detailItem.price * this.quantity;
            this.addToInventory(detailItem.id, this.quantity);
            priceDelta = 0;
            this.quantity = 0;
            this.showTimedMessage(savedScreenId, 54);
            break;
         }
         if(savedScreenId == 24 && this.quantity > 0) {
            Camera.gold += detailItem.price / 4 * this.quantity;
            detailItem.count -= this.quantity;
            if(detailItem.count <= 0) {
               this.removeItem(inventory);
               this.removeItem(visibleList);
            }
            if(listCursor >= visibleList.size()) {
               listCursor = (short)(visibleList.size() - 1);
               listWindow--;
               listWindow = (short) Math.max(listWindow, 0);
            }
            if(listWindow + rowsShown > visibleList.size()) {
               listWindow = (short)(visibleList.size() - 5);
               listWindow = (short) Math.max(listWindow, 0);
            }
            if(!visibleList.isEmpty()) {
               detailItem = (ItemTemplate) visibleList.elementAt(listCursor);
            } else {
               detailItem = null;
            }
            priceDelta = 0;
            this.quantity = 0;
            this.showTimedMessage(savedScreenId, 54);
         }
         break;
      case -4:
         if(savedScreenId == 23) {
            if(detailItem.price * (this.quantity + 1) <= Camera.gold && this.quantity < 99) {
               this.quantity++;
               priceDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
            }
            break;
         }
         if(savedScreenId == 24 && detailItem.count > this.quantity) {
            this.quantity++;
            priceDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
         }
         break;
      case -3:
         if(this.quantity > 0) {
            this.quantity--;
            priceDelta = savedScreenId == 23 ? -detailItem.price * this.quantity : detailItem.price / 4 * this.quantity;
         }
         break;
      default:
         break;
      }
   }

   public void resetScript() {
      heroes[selectedHero].interactState = -1;
      scriptPos = 0;
      scriptDone = false;
      this.script = null;
      facingNpc = null;
   }

   public void resetParty() {
      this.eventPhase = -1;
      partySize = 0;
      battleMemberCount = 0;
      Camera.gold = 0;
      Camera.fame = 0;
      inventory.removeAllElements();
      visibleList.removeAllElements();
      if(Monster.cache != null) {
         for(int i = 0; i < Monster.cache.length; i++) {
            Monster.cache[i] = null;
         }
         Monster.cache = null;
      }
      Monster.cacheCount = 0;
      Monster.cacheIndex = 0;
   }
}
