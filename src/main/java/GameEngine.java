/*
 * Runs the front-end screens of the game: splash logos, an animated stage sequence, a sliding
 * title panel, the main menu, save slots, sound options, help pages and exit confirmation, and it
 * starts a new game by loading hero data. Every entry point branches on the inherited screenId.
 * onKeyPressed routes keys, draw paints the frame, and updateFrame advances per-frame counters and calls
 * changeState when they run out. onStateChanged frees the images of the screen being left for some
 * targets, then loads the new screen's images. A new game runs from menu item 0 to screen 11,
 * where updateFrame calls loadNewGame and hands control to core.gameScreen.
 */
import java.io.DataInputStream;

public class GameEngine extends Screen {
    /**
     * Cursor shared by the menus. Each screen sets it before entering another menu, because the
     * main menu uses range 0..6, options and sound use 0..1, and the help pages use
     * 0..settings[13]-1.
     */
    public byte cursor;
    long elapsed = 0L;
    /**
     * Written as the seventh element of most stages rows; drawStage reads only the first six.
     */
    public static int cellSize = 40;
    /**
     * Static row pointer into stages. Only updateFrame for screen -7 advances it, so it keeps its value
     * between frames and instances.
     */
    public static int stageIndex = 0;
    int[] xOffsetsA = new int[] { 35, 88, 140 };
    /**
     * Horizontal anchor points of the three stage columns, paired with anchor flags that centre
     * the image on the point.
     */
    int[] columnX = new int[] { 48, 119, 191 };
    int[] xOffsetsB = new int[] { 51, 103, 156 };
    int[] xOffsetsC = new int[] { 89, 160, 229 };
    int[] xOffsetsD = new int[] { 74, 181, 286 };
    /**
     * Vertical offsets for stage images, added to the base 100 + top 34 in drawStage. Entry 0, for
     * example, gives y = 150.
     */
    int[] stepValues = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    int[] wobbleValues = new int[] { 16, 12, 2, -8, -12 };
    int[] rowOffsets = new int[] { 18, 15, -2, 0 };
    int baseY = 72;
    /**
     * One row per animation frame of screen -7. Elements 0..5 are three (logo image index, y
     * offset) pairs, one per column, and -1 leaves a column empty. Image 8 is special: its offset
     * picks which logo to draw instead of shifting it. Row 0 ends in 500 and the last row in 1000,
     * but drawStage reads neither.
     */
    public int[][] stages = new int[][] { { 5, this.stepValues[6], 3, this.stepValues[6], 4, this.stepValues[6], 500 }, { 5, this.stepValues[2], 3, this.stepValues[2], 4, this.stepValues[2], GameEngine.cellSize }, { 5, this.stepValues[1], 3, this.stepValues[1], 4, this.stepValues[1], GameEngine.cellSize }, { 5, this.stepValues[0], 3, this.stepValues[0], 4, this.stepValues[0], GameEngine.cellSize, 5 }, { -1, this.rowOffsets[0], -1, this.rowOffsets[0], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[0], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[1], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[2], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[3], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[0], -1, this.rowOffsets[0], GameEngine.cellSize }, { -1, this.rowOffsets[0], 8, this.rowOffsets[1], 8, this.rowOffsets[0], GameEngine.cellSize, 4 }, { -1, this.rowOffsets[0], 8, this.rowOffsets[2], 8, this.rowOffsets[1], GameEngine.cellSize }, { 8, this.rowOffsets[0], 8, this.rowOffsets[3], 8, this.rowOffsets[2], GameEngine.cellSize }, { 8, this.rowOffsets[1], 8, this.rowOffsets[0], 8, this.rowOffsets[3], GameEngine.cellSize }, { 8, this.rowOffsets[2], 8, this.rowOffsets[1], 8, this.rowOffsets[0], GameEngine.cellSize }, { 8, this.rowOffsets[3], 8, this.rowOffsets[2], 8, this.rowOffsets[1], GameEngine.cellSize }, { 8, this.rowOffsets[0], 8, this.rowOffsets[3], 8, this.rowOffsets[2], GameEngine.cellSize }, { 8, this.rowOffsets[1], 8, this.rowOffsets[0], 8, this.rowOffsets[3], GameEngine.cellSize }, { 8, this.rowOffsets[2], 5, this.stepValues[0], 8, this.rowOffsets[0], GameEngine.cellSize }, { 8, this.rowOffsets[3], 5, this.stepValues[1], 8, this.rowOffsets[1], GameEngine.cellSize }, { 8, this.rowOffsets[0], 5, this.stepValues[2], 8, this.rowOffsets[2], GameEngine.cellSize }, { 8, this.rowOffsets[1], 5, this.stepValues[3], 8, this.rowOffsets[3], GameEngine.cellSize }, { 8, this.rowOffsets[2], 5, this.stepValues[4], 8, this.rowOffsets[0], GameEngine.cellSize }, { 8, this.rowOffsets[3], 5, this.stepValues[5], 8, this.rowOffsets[1], GameEngine.cellSize }, { 6, this.stepValues[0], 5, this.stepValues[6], 8, this.rowOffsets[2], GameEngine.cellSize }, { 6, this.stepValues[1], 5, this.stepValues[6], 8, this.rowOffsets[3], GameEngine.cellSize }, { 6, this.stepValues[2], 5, this.stepValues[6], 8, this.rowOffsets[0], GameEngine.cellSize }, { 6, this.stepValues[3], 5, this.stepValues[6], 8, this.rowOffsets[1], GameEngine.cellSize }, { 6, this.stepValues[4], 5, this.stepValues[6], 8, this.rowOffsets[2], GameEngine.cellSize }, { 6, this.stepValues[5], 5, this.stepValues[6], 8, this.rowOffsets[3], GameEngine.cellSize }, { 7, this.stepValues[0], 5, this.stepValues[6], 6, this.stepValues[6], GameEngine.cellSize }, { 7, this.stepValues[1], 5, this.stepValues[6], 6, this.stepValues[6], GameEngine.cellSize }, { 7, this.stepValues[2], 5, this.stepValues[6], 6, this.stepValues[6], GameEngine.cellSize }, { 7, this.stepValues[6], 5, this.stepValues[6], 6, this.stepValues[6], 1000 } };
    /**
     * Size of the soft-key images on screens -8 and 14, placed flush with the bottom-left and
     * bottom-right corners of the 240×320 canvas.
     */
    int buttonWidth = 49;
    int buttonHeight = 22;
    /**
     * Selects which set of panelPositions drawPanels animates. 0 is the slide-in and 1 the
     * slide-out, which ends by opening the menu.
     */
    int panelIndex;
    /**
     * Set whenever a help page is turned: the entry count over the page size, plus one.
     */
    int pageCount;
    int pageIndex;
    /**
     * Indexed [panelIndex][panel][field], where fields are current x, current y, target x, target
     * y, start x and start y. drawPanels overwrites the current values in place, so each slide
     * plays once per instance. Set 1 begins where set 0 left the panels.
     */
    int[][][] panelPositions = new int[][][] { { { 6, -113, 6, 29, 6, -113 }, { 122, 320, 122, 18, 122, 320 }, { 240, 148, 20, 148, 240, 148 } }, { { 6, 29, -112, 29, 6, 29 }, { 122, 18, 240, 18, 122, 18 }, { 20, 148, 20, 26, 20, 148 } } };

    public GameEngine() {
        this.mode = 1;
    }

    /**
     * Key dispatch for the interactive screens only. Timed screens such as 0, -1, -2, -7 and 8..13
     * ignore keys and advance through updateFrame.
     */
    public void onKeyPressed(int key) {
        switch (this.screenId) {
            case -8:
                this.handleClose(key);
                break;
            case 1:
                this.handleMainMenuKey(key);
                break;
            case 2:
                this.handleHelpKey(key);
                break;
            case 3:
                this.handleSlotMenu(key);
                break;
            case 4:
                this.handleAboutKey(key);
                break;
            case 5:
                this.handleOptions(key);
                break;
            case 6:
                this.handleSoundPromptKey(key);
                break;
            case 7:
                this.handleStart(key);
                break;
            case 14:
                this.handleExitConfirmKey(key);
        }
    }

    /**
     * Paints the current screen, assuming a 240×320 canvas. Screens 9 and 13 draw nothing of their
     * own here and call drawExtras.
     */
    public void draw() {
        switch (this.screenId) {
            case -7:
                this.drawStage();
                break;
            case -6:
                this.drawTitle();
                break;
            case -2:
            case -1:
            case 0:
                // Splash screens 0, -1 and -2 share logo slot 0. onStateChanged swaps a different
                // file into that slot for each one, and this line centres it.
                this.drawSplashLogo((240 - this.logoImages[0].getWidth()) / 2, (320 - this.logoImages[0].getHeight()) / 2);
                break;
            case 1:
                this.drawMenu();
                break;
            case 2:
                this.drawHelpPage(32, 36);
                break;
            case 3:
                this.drawSlots();
                break;
            case 4:
                this.drawAboutPage(32, 36);
                break;
            case 5:
                this.drawOptions();
                break;
            case 6:
                this.drawTitleWithFooter();
                break;
            case 7:
                this.drawPanels();
                break;
            case 8:
                this.drawBackground();
                break;
            case 9:
            case 13:
                this.drawExtras();
                break;
            case 10:
                this.drawSoundToggle();
                this.drawExtras();
                break;
            case 11:
                this.drawBackground();
                break;
            case 12:
                this.drawSlots();
                this.drawBackground();
                break;
            case 14:
                this.drawConfirm();
                break;
            case -8:
                // The final close screen: black fill, logo 2 centred, and soft-key images at (0,
                // 298) and (191, 298).
                this.fillRect(0, 0, 0, 240, 320, 0);
                this.drawImageClip(this.logoImages[2], 120 - this.logoImages[2].getWidth() / 2, (320 - this.logoImages[2].getHeight()) / 2, this.logoImages[2].getWidth(), this.logoImages[2].getHeight(), 0, 0);
                this.drawImageClip(this.logoImages[15], 0, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
                this.drawImageClip(this.logoImages[16], 240 - this.buttonWidth, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
        }
    }

    /**
     * Per-frame timer step that chains the screens. The splash runs 0 → -1 → -2 → 7 at 50 ticks
     * each. Screen 8 goes to -6 and then to 6. Screens 9..13 wait 5 frames before acting.
     */
    public void updateFrame() {
        switch (this.screenId) {
            case -7:
                // frameCounter is not cleared here. After 20 frames, stageIndex therefore advances
                // one row every frame.
                if (++this.frameCounter > 20) {
                    ++stageIndex;
                }

                // On the last row, frameCounter is zeroed every frame, so the next ++ gives 1,
                // which is not over 20, and the row holds still. delayCounter then counts 50
                // frames before the title panels on screen 7.
                if (stageIndex >= this.stages.length - 1) {
                    this.frameCounter = 0;
                    if (++this.delayCounter > 50) {
                        this.delayCounter = 0;
                        if (soundEnabled) {
                            this.playMusic(0, -1);
                        }

                        this.changeState(this.screenId, (byte) 7);
                    }
                }
                break;
            case -6:
                if (++this.frameCounter > 20) {
                    this.frameCounter = 0;
                    this.changeState(this.screenId, (byte) 6);
                }
                break;
            case -2:
                // The last splash starts music only when sound was enabled on the sound prompt,
                // then goes to the sliding title panels.
                if (++this.tick > 50) {
                    this.tick = 0;
                    if (soundEnabled) {
                        this.playMusic(0, -1);
                    }

                    this.changeState(this.screenId, (byte) 7);
                }
                break;
            case -1:
                if (++this.tick > 50) {
                    this.tick = 0;
                    this.changeState(this.screenId, (byte) -2);
                }
                break;
            case 0:
                if (++this.tick > 50) {
                    this.tick = 0;
                    this.changeState(this.screenId, (byte) -1);
                }
                break;
            case 8:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.changeState(this.screenId, (byte) -6);
                }
                break;
            // Hands control to core.gameEngine with state 10. Nothing further runs here unless this
            // screen is re-entered.
            case 9:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.core.loadingScene.load(this, this.core.gameEngine, (byte) 10);
                }
                break;
            // Returns to the sound prompt with the cursor and tick counter cleared so the prompt
            // starts fresh.
            case 10:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.cursor = 0;
                    this.tick = 0;
                    this.changeState(this.screenId, (byte) 6);
                }
                break;
            // New game: builds heroes and event state, zeroes play time, moves the level to the
            // start position in settings[0..1], then switches to core.gameScreen with state 62.
            case 11:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.loadNewGame();
                    this.playTime = 0L;
                    this.core.gameScreen.moveTo(GameConstants.settings[0], GameConstants.settings[1]);
                    this.core.loadingScene.load(this, this.core.gameScreen, (byte) 62);
                }
                break;
            // Continue: restores the slot chosen on screen 3 and switches to core.gameScreen with
            // state 63.
            case 12:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.cursor = 0;
                    this.loadSlot(this.selectedSlot);
                    this.core.loadingScene.load(this, this.core.gameScreen, (byte) 63);
                }
                break;
            case 13:
                if (++this.frameCounter > 5) {
                    this.frameCounter = 0;
                    this.changeState(this.screenId, (byte) 1);
                }
        }

    }

    public void onKeyReleased(int key) {
    }

    /**
     * Stores the shared canvas. Every method that uses core depends on this call having happened
     * first.
     */
    public void enter(MainCanvas core) {
        this.core = core;
    }

    /**
     * Drops the front-end images and the menu-related UI images in one step, using the same
     * clearImages helper as releaseAssets.
     */
    public void releaseResources() {
        int[] smallIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        int[] uiIds = new int[]{0, 7, 11, 19, 20, 21, 22, 25, 29};
        this.clearImages(this.frontEndImages, smallIds);
        this.clearImages(this.uiImages, uiIds);
    }

    /**
     * Frees the previous screen's images only when the target is one of the listed screens. It
     * then always loads the target's images. For example, 0 → -1 nulls logo slot 0 and loads
     * /logo/6.png into it.
     */
    public void onStateChanged(byte before, byte after) {
        switch (after) {
            case -8:
            case -7:
            case -6:
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
            case 7:
                this.releaseAssets(before);
                break;
            default:
                break;
        }

        this.loadAssets(after);
    }

    /**
     * Releases rather than loads: each case clears the image ids that loadAssets brought in for
     * the given screen. Screens with no case keep their images.
     */
    public void releaseAssets(byte screenId) {
        int[] ids;
        switch (screenId) {
            case -8:
                ids = new int[]{2, 13, 14, 15, 16};
                this.clearImages(this.logoImages, ids);
                break;
            case -7:
                ids = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                this.clearImages(this.logoImages, ids);
                break;
            case -6:
                ids = new int[]{0};
                this.clearImages(this.logoImages, ids);
                break;
            case -2:
            case -1:
            case 6:
                ids = new int[]{0};
                this.clearImages(this.logoImages, ids);
                break;
            case 0:
                // Screen 0 holds only logo slot 0, so it is nulled directly instead of through
                // clearImages.
                this.logoImages[0] = null;
                break;
            case 2:
                ids = new int[]{25, 29};
                this.clearImages(this.uiImages, ids);
                break;
            case 3:
                ids = new int[]{7, 11, 19, 20, 21, 22, 25};
                this.clearImages(this.uiImages, ids);
                break;
            case 4:
                ids = new int[]{25};
                this.clearImages(this.uiImages, ids);
        }

    }

    /**
     * UI images 3, 8 and 12 from folder "n" are requested on every screen change. drawSoundToggle and
     * drawHelpPage rely on uiImages[12] being present.
     */
    public void loadAssets(byte screenId) {
        int[] ids = new int[]{3, 8, 12};
        this.loadImages(this.uiImages, ids, "n");
        switch (screenId) {
            case -8:
                ids = new int[]{2, 15, 16};
                this.loadImages(this.logoImages, ids, "logo");
                break;
            case -7:
                ids = new int[]{0, 1, 2, 3, 4, 5, 6, 7};

                // Front-end images are loaded only into empty slots. Images already held, such as the
                // backdrop frontEndImages[1], are reused across screens.
                for (int index = 0; index < ids.length; ++index) {
                    if (this.frontEndImages[ids[index]] == null) {
                        this.frontEndImages[ids[index]] = this.loadImage("/sm/" + ids[index] + ".png");
                    }
                }

                ids = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10};
                this.loadImages(this.logoImages, ids, "logo");
                break;
            case -6:
                ids = new int[]{0, 11, 12};
                this.loadImages(this.logoImages, ids, "logo");
                break;
            case -2:
                // Each splash screen gets its own file in slot 0, matching the ids released in
                // releaseAssets.
                this.logoImages[0] = this.loadImage("/logo/7.png");
                break;
            case -1:
                this.logoImages[0] = this.loadImage("/logo/6.png");
                break;
            case 0:
                this.logoImages[0] = this.loadImage("/logo/5.png");
                break;
            case 2:
                ids = new int[]{25, 29};
                this.loadImages(this.uiImages, ids, "n");
                break;
            case 3:
                ids = new int[]{7, 11, 16, 19, 20, 21, 22, 25};
                this.loadImages(this.uiImages, ids, "n");
                break;
            case 4:
                ids = new int[]{25};
                this.loadImages(this.uiImages, ids, "n");
                break;
            case 14:
                ids = new int[]{13, 14};
                this.loadImages(this.logoImages, ids, "logo");
                break;
            default:
                break;
        }

    }

    /**
     * Main menu keys. -2 moves the cursor forward and -1 back, both wrapping over 7 items. -5 or
     * -6 act on the highlighted item.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case -5:
            case -6:
                // Items 0..6 are new game, load (after reading the slot table), exit, sound
                // options, help pages, screen 4 and the exit confirmation.
                switch (this.cursor) {
                    case 0:
                        this.changeState(this.screenId, (byte) 11);
                        break;
                    case 1:
                        this.loadSlotInfo();
                        this.selectedSlot = 0;
                        this.changeState(this.screenId, (byte) 3);
                        break;
                    case 2:
                        this.core.exitRequested = true;
                        this.openWebsite();
                        break;
                    case 3:
                        this.cursor = 0;
                        this.changeState(this.screenId, (byte) 5);
                        break;
                    case 4:
                        this.cursor = 0;
                        // Item 4 prepares one wrapped text per help entry, settings[13] of them.
                        // Odd entries of textTables[16] go to wrapText, and drawHelpPage
                        // later uses the even entries as page titles.
                        this.allocateWrappedTexts(GameConstants.settings[13]);

                        for (int page = 0; page < GameConstants.settings[13]; ++page) {
                            this.wrapText(this.textTables[16][page * 2 + 1], 144, 135, page);
                        }

                        this.changeState(this.screenId, (byte) 2);
                        break;
                    case 5:
                        this.changeState(this.screenId, (byte) 4);
                        break;
                    case 6:
                        this.changeState(this.screenId, (byte) 14);
                }

                return;
            case -4:
            case -3:
            default:
                break;
            case -2:
                // Adding 6 modulo 7 steps the cursor back without going negative, so cursor 0
                // becomes 6.
                this.cursor = (byte) ((this.cursor + 1) % 7);
                break;
            case -1:
                this.cursor = (byte) ((this.cursor + 6) % 7);
        }

    }

    /**
     * Save-slot picker over slots 0..2, which wraps both ways. -7 returns to the menu with the
     * cursor on the load item.
     */
    private void handleSlotMenu(int key) {
        switch (key) {
            case -7:
                this.cursor = 1;
                this.changeState(this.screenId, (byte) 1);
                break;
            case -6:
            case -5:
                // Only slots whose hero level is above -1 open; selecting any other slot does nothing.
                if (this.slotHeroLevels[this.selectedSlot] > -1) {
                    this.changeState(this.screenId, (byte) 12);
                }
                break;
            case -2:
                ++this.selectedSlot;
                if (this.selectedSlot > 2) {
                    this.selectedSlot = 0;
                }
                break;
            case -1:
                --this.selectedSlot;
                if (this.selectedSlot < 0) {
                    this.selectedSlot = 2;
                }
        }

    }

    /**
     * Sound option screen. Cursor 0 means on and 1 means off. Turning sound on restarts music only
     * if it was off, so the track is not restarted.
     */
    private void handleOptions(int key) {
        switch (key) {
            case -7:
                this.cursor = 3;
                this.changeState(this.screenId, (byte) 1);
                break;
            case -6:
            case -5:
                if (this.cursor == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        this.playMusic(0, -1);
                    }
                } else {
                    soundEnabled = false;
                    this.stopMidi();
                }

                // When opened from a paused game, control returns to MainCanvas.currentScreen through
                // the -20 code. Otherwise the menu reopens on the sound item.
                if (this.paused) {
                    MainCanvas.currentScreen.screenId = -20;
                } else {
                    this.cursor = 3;
                    this.changeState(this.screenId, (byte) 1);
                }
                break;
            case -4:
            case -3:
                ++this.cursor;
                // Incrementing before taking modulo 2 toggles between the two choices.
                this.cursor = (byte) (this.cursor % 2);
        }

    }

    /**
     * Key handler for the help pages on screen 2. -4 and -3 turn pages, wrapping over
     * settings[13], and any of -5..-7 leaves.
     */
    public void handleHelpKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // From a paused game, GameScreen.optionIndex is set to 4 before control goes back
                // through the -20 code.
                if (this.paused) {
                    GameScreen.optionIndex = 4;
                    MainCanvas.currentScreen.screenId = -20;
                } else {
                    this.cursor = 4;
                    this.changeState(this.screenId, (byte) 1);
                }
                break;
            case -4:
                this.cursor = (byte) (++this.cursor % GameConstants.settings[13]);
                // Recomputed on every page turn, with pageIndex reset. For example, 10 lines at
                // 4 per page give 10/4 + 1 = 3.
                this.pageCount = this.wrappedLines[this.cursor].length / this.wrappedVisibleLines[this.cursor] + 1;
                this.pageIndex = 0;
                break;
            case -3:
                // Adding settings[13] - 1 turns back one page while keeping the remainder
                // non-negative.
                this.cursor = (byte) ((this.cursor + (GameConstants.settings[13] - 1)) % GameConstants.settings[13]);
                this.pageCount = this.wrappedLines[this.cursor].length / this.wrappedVisibleLines[this.cursor] + 1;
                this.pageIndex = 0;
        }

    }

    /**
     * Screen 4 only waits for any of -5..-7 to return to the menu.
     */
    private void handleAboutKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                this.changeState(this.screenId, (byte) 1);
        }

    }

    /**
     * Sound prompt shown before the stage animation. Both answers lead to screen -7 and differ
     * only in soundEnabled and music.
     */
    private void handleSoundPromptKey(int key) {
        switch (key) {
            case -7:
                soundEnabled = false;
                this.stopMidi();
                this.changeState(this.screenId, (byte) -7);
                break;
            // Enables sound and calls playMusic(14, 1), a different call from the playMusic(0, -1)
            // used by the other screens.
            case -6:
                if (!soundEnabled) {
                    soundEnabled = true;
                    this.playMusic(14, 1);
                }

                this.changeState(this.screenId, (byte) -7);
                break;
            case -4:
            case -3:
                ++this.cursor;
                this.cursor = (byte) (this.cursor % 2);
        }

    }

    /**
     * Exit confirmation. -7 goes to the final close screen -8, and -6 cancels.
     */
    public void handleExitConfirmKey(int key) {
        switch (key) {
            case -7:
                this.changeState(this.screenId, (byte) -8);
                break;
            case -6:
                // Cancelling from a paused game makes core.gameScreen the current screen again and
                // signals it with -20.
                if (this.paused) {
                    MainCanvas.currentScreen = this.core.gameScreen;
                    MainCanvas.currentScreen.screenId = -20;
                } else {
                    this.changeState(this.screenId, (byte) 1);
                }
        }

    }

    /**
     * -7 only flags the exit, while -5 and -6 also call openWebsite at once.
     */
    private void handleClose(int key) {
        switch (key) {
            case -7:
                this.core.exitRequested = true;
                return;
            case -5:
            case -6:
                this.core.exitRequested = true;
                this.openWebsite();
        }

    }

    /**
     * Any key on the title panels starts the slide-out by switching panelIndex from 0 to 1; later
     * keys change nothing.
     */
    private void handleStart(int key) {
        if (this.panelIndex == 0) {
            ++this.panelIndex;
        }

    }

    /**
     * Logo 11 is centred in the upper half, at y = (160 - h) / 2. Logo 0 starts at y 160, nudged 5
     * pixels left of centre.
     */
    private void drawTitle() {
        int offset = 5;
        this.fillRect(0, 0, 0, 240, 320, 0);
        this.drawImageClip(this.logoImages[11], 120 - this.logoImages[11].getWidth() / 2, (160 - this.logoImages[11].getHeight()) / 2, this.logoImages[11].getWidth(), this.logoImages[11].getHeight(), 0, 0);
        int left = 120 - this.logoImages[0].getWidth() / 2 - offset;
        this.drawImageClip(this.logoImages[0], left, 160 + 0, this.logoImages[0].getWidth(), this.logoImages[0].getHeight(), 0, 0);
    }

    /**
     * Draws one row of stages under logo 1. Column images sit 34 pixels lower to leave room for
     * the header.
     */
    private void drawStage() {
        this.fillRect(0, 0, 0, 240, 320, 0);
        int top = 34;
        this.drawImageClip(this.logoImages[1], (240 - this.logoImages[1].getWidth()) / 2, 0, this.logoImages[1].getWidth(), this.logoImages[1].getHeight(), 0, 0);

        for (int column = 0; column < 3; ++column) {
            // Even elements hold the image index for each column and odd elements the y offset or
            // selector. -1 skips the column.
            if (this.stages[stageIndex][column * 2] != -1) {
                int[] shifts = new int[]{0, -1, -1};
                int x = this.columnX[column];
                // Images 6 and 7 are pinned to the left and right column positions, whichever
                // column slot names them.
                if (this.stages[stageIndex][column * 2] == 6) {
                    x = this.columnX[0];
                } else if (this.stages[stageIndex][column * 2] == 7) {
                    x = this.columnX[2];
                }

                // For image 8 the offset chooses the picture. 18 draws logo 9 top-anchored at y
                // 107, 15 draws logo 8 centred at y 134, -2 draws logo 10 at y 106, and 0 draws
                // nothing that frame.
                if (this.stages[stageIndex][column * 2] == 8) {
                    if (this.stages[stageIndex][column * 2 + 1] == this.rowOffsets[0]) {
                        // The shift of -1 applies to columns 1 and 2 only, and only for the
                        // top-anchored logos 9 and 10.
                        this.graphics.drawImage(this.logoImages[9], x + shifts[column], 73 + top, 1 | 0x10);
                    } else if (this.stages[stageIndex][column * 2 + 1] == this.rowOffsets[1]) {
                        this.graphics.drawImage(this.logoImages[this.stages[stageIndex][column * 2]], x, 100 + top, 3);
                    } else if (this.stages[stageIndex][column * 2 + 1] == this.rowOffsets[2]) {
                        this.graphics.drawImage(this.logoImages[10], x + shifts[column], 72 + top, 1 | 0x10);
                    }
                } else {
                    // Centred on the column. For example, image 5 in column 1 with offset 16 is
                    // drawn at (119, 150).
                    this.graphics.drawImage(this.logoImages[this.stages[stageIndex][column * 2]], x, 100 + this.stages[stageIndex][column * 2 + 1] + top, 3);
                }
            }
        }

    }

    /**
     * Exit confirmation page: a single wrapped text line over black, with logo 13 and logo 14 as
     * the soft-key images in the bottom corners.
     */
    public void drawConfirm() {
        this.fillRect(0, 0, 0, 240, 320, 0);
        String[] lines = new String[]{"确认退出"};
        this.core.drawWrappedText(lines, 0, 16777215, 13, 0, 214, 320, 17);
        this.drawImageClip(this.logoImages[13], 0, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
        this.drawImageClip(this.logoImages[14], 240 - this.buttonWidth, 320 - this.buttonHeight, this.buttonWidth, this.buttonHeight, 0, 0);
    }

    private void drawSplashLogo(int x, int y) {
        this.fillRect(0, 0, 0, 240, 320, 0);
        this.drawImageClip(this.logoImages[0], x, y, this.logoImages[0].getWidth(), this.logoImages[0].getHeight(), 0, 0);
    }

    /**
     * The label text follows the cursor, because textTables[14] is indexed by cursor.
     */
    private void drawSoundLabel(int x, int y) {
        this.font.drawRun(this.textTables[14][this.cursor], x, y, 2, 1, 0, 15319552);
    }

    /**
     * Full-screen backdrop that most menu screens paint first.
     */
    private void drawBackdrop() {
        this.drawImageClip(this.frontEndImages[1], 0, 0, 240, 320, 0, 0);
    }

    /**
     * Slides the three title panels. Each frame, every axis moves by (target - start) / 10 and
     * snaps to the target once within one step. For example, y goes from -113 toward 29 in steps
     * of 14, then snaps after reaching 27, which takes 11 frames.
     */
    private void drawPanels() {
        this.drawBackdrop();
        // Clips to y 17..302 so panels entering from off-screen appear only inside this band.
        this.graphics.setClip(0, 17, 240, 286);
        boolean settled = true;

        for (int panel = 0; panel < 3; ++panel) {
            // The step is derived from the fixed start values, so it stays the same every frame.
            if (this.panelPositions[this.panelIndex][panel][0] != this.panelPositions[this.panelIndex][panel][2]) {
                if (Math.abs(this.panelPositions[this.panelIndex][panel][0] - this.panelPositions[this.panelIndex][panel][2]) <= Math.abs((this.panelPositions[this.panelIndex][panel][2] - this.panelPositions[this.panelIndex][panel][4]) / 10)) {
                    this.panelPositions[this.panelIndex][panel][0] = this.panelPositions[this.panelIndex][panel][2];
                } else {
                    this.panelPositions[this.panelIndex][panel][0] += (this.panelPositions[this.panelIndex][panel][2] - this.panelPositions[this.panelIndex][panel][4]) / 10;
                    settled = false;
                }
            }

            if (this.panelPositions[this.panelIndex][panel][1] != this.panelPositions[this.panelIndex][panel][3]) {
                if (Math.abs(this.panelPositions[this.panelIndex][panel][1] - this.panelPositions[this.panelIndex][panel][3]) <= Math.abs((this.panelPositions[this.panelIndex][panel][3] - this.panelPositions[this.panelIndex][panel][5]) / 10)) {
                    this.panelPositions[this.panelIndex][panel][1] = this.panelPositions[this.panelIndex][panel][3];
                } else {
                    this.panelPositions[this.panelIndex][panel][1] += (this.panelPositions[this.panelIndex][panel][3] - this.panelPositions[this.panelIndex][panel][5]) / 10;
                    settled = false;
                }
            }

            this.graphics.drawImage(this.frontEndImages[panel + 2], this.panelPositions[this.panelIndex][panel][0], this.panelPositions[this.panelIndex][panel][1], 0);
            // During the slide-in, while either of the first two panels is still moving, the third
            // panel is neither moved nor drawn.
            if (!settled && this.panelIndex == 0 && panel == 1) {
                ++panel;
            }
        }

        // Once the slide-out finishes, the main menu takes over.
        if (this.panelIndex == 1 && settled) {
            this.changeState(this.screenId, (byte) 1);
        }

        // Blink prompt: it shows for frames 0..12 of every 25, and only when all panels have
        // stopped.
        if (this.core.frameCount % 25 / 13 == 0 && settled) {
            this.font.drawRun(this.textTables[6][47], 120, 271, 2, 1, 0, 15319552);
        }

    }

    /**
     * The highlight bar moves 18 pixels per item. For example, cursor 3 puts it at y 214, and
     * drawImageRows takes the cursor too.
     */
    private void drawMenu() {
        this.drawBackdrop();
        this.drawImageClip(this.frontEndImages[4], 19, 26, 240, 320, 0, 0);
        this.drawImageClip(this.frontEndImages[6], 76, 160 + this.cursor * 18, 88, 24, 0, 0);
        this.drawImageRows(this.frontEndImages[7], 13, 165, this.cursor);
    }

    /**
     * Slot details are drawn for the highlighted slot. Screen 12 reuses this under its fade.
     */
    private void drawSlots() {
        this.drawBackdrop();
        this.drawSlotMenu(this.selectedSlot, 1);
    }

    /**
     * Sound option screen: menu art, a 40-pixel strip at y 215, the cursor-indexed label from
     * drawSoundLabel, and the blinking image.
     */
    private void drawOptions() {
        this.drawBackdrop();
        this.drawImageClip(this.frontEndImages[4], 19, 26, 240, 320, 0, 0);
        this.drawPanel(0, 215, 240, 40);
        this.drawSoundLabel(120, 229);
        this.drawBlinkIcon(this.frontEndImages[0], 1, 80, 228, 80, 12);
    }

    public void drawTitleWithFooter() {
        this.drawTitle();
        this.drawImageClip(this.logoImages[12], 0, 320 - this.logoImages[12].getHeight(), this.logoImages[12].getWidth(), this.logoImages[12].getHeight(), 0, 0);
    }

    /**
     * Same layout as drawOptions over plain black, with the strip at y 140.
     */
    public void drawSoundToggle() {
        this.fillRect(0, 0, 0, 240, 320, 0);
        this.drawPanel(0, 140, 240, 40);
        this.drawSoundLabel(120, 154);
        this.drawBlinkIcon(this.uiImages[12], 1, 80, 153, 80, 12);
    }

    /**
     * One help page. The title text is entry cursor * 2 of textTables[16], and the body
     * comes from drawWrappedBlock for the same page. Page 1 also shows uiImages[29], centred inside
     * the panel.
     */
    public void drawHelpPage(int left, int top) {
        this.drawPanelBackground(0);
        this.font.drawRun(this.textTables[16][this.cursor * 2], left + 88, this.originY + 10, 2, 1, 0, 8568873);
        this.drawBlinkIcon(this.uiImages[12], 1, this.originX + this.panelWidth / 2 - 75, this.originY + 8, 150, 12);
        this.drawWrappedBlock(this.originX + 10 + 6, this.originY + 20, 144, 153, this.cursor, 0, -1, 0, 16578048);
        if (this.cursor == 1) {
            this.drawImageClip(this.uiImages[29], this.originX + (this.panelWidth - 124) / 2, this.originY + 145, 124, 31, 0, 0);
        }

    }

    /**
     * Lines of textTables[15] are spaced 16 pixels apart and centred in a 110-pixel band. For
     * example, 3 lines start at originY + 40 + 31 + 2 = originY + 73.
     */
    private void drawAboutPage(int left, int top) {
        this.drawBackdrop();
        this.drawPanelBackground(0);
        this.font.drawRun(this.textTables[6][46], this.originX + this.panelWidth / 2, this.originY + 10, 2, 1, 0, 16383870);

        int line;
        for (line = 0; line < this.textTables[15].length; ++line) {
            this.font.drawRun(this.textTables[15][line], left + 88, this.originY + 40 + (110 - this.textTables[15].length * 16) / 2 + 2 + line * 16, 2, -1, 0, 16578048);
        }

    }

    /**
     * Builds a new game. It fills every hero slot with a fresh Camera, reads stats from /bin/g.bin,
     * then runs initHeroes, setupHook, resetActorFlags and resetEvents in that order.
     * resetActorFlags uses the selectedHero that initHeroes sets.
     */
    private void loadNewGame() {
        int index;
        // Filled before reading so every slot holds a Camera even when the read stops early, since
        // initHeroes dereferences all of them.
        for (index = 0; index < this.heroes.length; ++index) {
            this.heroes[index] = new Camera();
        }

        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/g.bin"));

        try {
            // Header: a hero count followed by a short that is skipped. Each record then opens
            // with another skipped short, and every read below must follow the file's field order
            // exactly.
            short count = stream.readShort();
            stream.readShort();

            for (int hero = 0; hero < count; ++hero) {
                stream.readShort();
                // The hero id is the record position. The byte cast keeps ids 0..127 unchanged,
                // and typeId, nameId and portraitId all receive it.
                short id = (short) ((byte) hero);
                this.heroes[hero].typeId = id;
                this.heroes[hero].nameId = id;
                this.heroes[hero].portraitId = id;
                this.heroes[hero].imageId = stream.readShort();
                this.heroes[hero].spriteId = stream.readShort();
                this.heroes[hero].attackSkillId = stream.readShort();
                this.heroes[hero].poisonTimer = stream.readShort();
                this.heroes[hero].burnTimer = stream.readShort();
                this.heroes[hero].level = stream.readByte();
                this.heroes[hero].maxHp = stream.readInt();
                // Hit points and mana start full, copied from the maxima just read.
                this.heroes[hero].curHp = this.heroes[hero].maxHp;
                this.heroes[hero].maxMp = stream.readShort();
                this.heroes[hero].curMp = this.heroes[hero].maxMp;
                this.heroes[hero].attack = stream.readShort();
                this.heroes[hero].defense = stream.readShort();
                this.heroes[hero].magicPower = stream.readShort();
                this.heroes[hero].spirit = stream.readShort();
                this.heroes[hero].speed = stream.readShort();
                this.heroes[hero].criticalRate = stream.readShort();
                this.heroes[hero].weaponType = stream.readByte();
                this.heroes[hero].armorType = stream.readByte();
                this.heroes[hero].helmetType = stream.readByte();
                this.heroes[hero].charmType = stream.readByte();
                this.heroes[hero].defaultWeaponId = stream.readShort();
                this.heroes[hero].defaultArmorId = stream.readShort();
                this.heroes[hero].defaultHelmetId = stream.readShort();
                this.heroes[hero].defaultCharmId = stream.readShort();
                this.heroes[hero].weaponId = stream.readShort();
                this.heroes[hero].armorId = stream.readShort();
                this.heroes[hero].helmetId = stream.readShort();
                this.heroes[hero].charmId = stream.readShort();
                // a negative id falls back to the base value read earlier
                if (this.heroes[hero].weaponId < 0) {
                    this.heroes[hero].weaponId = this.heroes[hero].defaultWeaponId;
                }

                this.heroes[hero].weapon = new ItemTemplate();
                // The four equipment ids, held in weaponId, armorId, helmetId and charmId, each
                // fall back to defaultWeaponId, defaultArmorId, defaultHelmetId and defaultCharmId
                // when negative. Each ItemTemplate is then loaded with the resulting id.
                this.heroes[hero].weapon.load(this.heroes[hero].weaponId);
                if (this.heroes[hero].armorId < 0) {
                    this.heroes[hero].armorId = this.heroes[hero].defaultArmorId;
                }

                this.heroes[hero].armor = new ItemTemplate();
                this.heroes[hero].armor.load(this.heroes[hero].armorId);
                if (this.heroes[hero].helmetId < 0) {
                    this.heroes[hero].helmetId = this.heroes[hero].defaultHelmetId;
                }

                this.heroes[hero].helmet = new ItemTemplate();
                this.heroes[hero].helmet.load(this.heroes[hero].helmetId);
                if (this.heroes[hero].charmId < 0) {
                    this.heroes[hero].charmId = this.heroes[hero].defaultCharmId;
                }

                this.heroes[hero].charm = new ItemTemplate();
                this.heroes[hero].charm.load(this.heroes[hero].charmId);
                this.heroes[hero].skillCount = stream.readByte();
                // settings[7] rows of two shorts each, read row by row.
                this.heroes[hero].skills = new short[GameConstants.settings[7]][2];

                for (int row = 0; row < this.heroes[hero].skills.length; ++row) {
                    for (int col = 0; col < this.heroes[hero].skills[row].length; ++col) {
                        this.heroes[hero].skills[row][col] = stream.readShort();
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            // missing or truncated data leaves the remaining heroes at their defaults
        }

        // Runs whether or not the read completed.
        this.initHeroes();
        this.setupHook();
        this.resetActorFlags();
        this.resetEvents();
    }

    /**
     * Applies the four equipment pieces to each hero, zeroes experience and sets nextLevelExp from
     * level. The first hero becomes the selected party leader.
     */
    private void initHeroes() {
        for (int index = 0; index < this.heroes.length; ++index) {
            this.heroes[index].applyEquipment(this.heroes[index].weapon, this.heroes[index].armor, this.heroes[index].helmet, this.heroes[index].charm);
            this.heroes[index].experience = 0;
            // For a type 0 hero with level 3, nextLevelExp is (100 + 60) / 2 = 80; other types get
            // (110 + 60) / 2 = 85. When level is 1 or less, nextLevelExp is 50.
            if (this.heroes[index].typeId == 0) {
                this.heroes[index].nextLevelExp = this.heroes[index].level > 1 ? (100 + 20 * this.heroes[index].level) / 2 : 50;
            } else {
                this.heroes[index].nextLevelExp = this.heroes[index].level > 1 ? (110 + 20 * this.heroes[index].level) / 2 : 50;
            }
        }

        // partyOrder[0] and selectedHero both take the first hero's typeId, which is 0 after a
        // full read. That hero is marked as in the battle party.
        this.partyOrder[0] = this.selectedHero = this.heroes[0].typeId;
        this.heroes[this.partyOrder[0]].inBattleParty = true;
        ++this.partySize;
        ++this.battlePartySize;
    }

    private void setupHook() {
    }

    /**
     * Resets level event state. Event active flags go to 0, the pending and trigger lists are emptied,
     * and no event is active. Fresh NPC script tables are created before the events listed in
     * GameConstants.startEvents are activated and bound to them.
     */
    private void resetEvents() {
        int index;
        for (index = 0; index < this.core.gameScreen.events.length; ++index) {
            this.core.gameScreen.events[index].active = 0;
        }

        this.core.gameScreen.activeEvents.removeAllElements();
        this.core.gameScreen.eventAreas.removeAllElements();
        this.core.gameScreen.touchedArea = -1;

        for (index = 0; index < GameScreen.npcScripts.length; ++index) {
            GameScreen.npcScripts[index] = new SlotTable();
        }

        for (index = 0; index < GameConstants.startEvents.size(); ++index) {
            int eventId = ((Integer) GameConstants.startEvents.elementAt(index)).intValue();
            this.core.gameScreen.activateEvent(eventId);
            // An event's npcType value doubles as its slot index in npcScripts. Negative values bind
            // no slot, and the stored emote is one less than the event's npcEmote.
            if (this.core.gameScreen.events[eventId].npcType >= 0) {
                GameScreen.npcScripts[this.core.gameScreen.events[eventId].npcType].setEvent(this.core.gameScreen.events[eventId].npcMapId, (short) eventId, (byte) (this.core.gameScreen.events[eventId].npcEmote - 1));
            }
        }

    }

    /**
     * The selected hero becomes visible. Every Actor.enabled and Actor.interactive entry is set to
     * true.
     */
    private void resetActorFlags() {
        this.heroes[this.selectedHero].visible = true;

        int index;
        for (index = 0; index < Actor.enabled.length; ++index) {
            Actor.enabled[index] = true;
        }

        for (index = 0; index < Actor.interactive.length; ++index) {
            Actor.interactive[index] = true;
        }

        // Every battleMonsterIds entry is set to -2.
        for (index = 0; index < Actor.battleMonsterIds.length; ++index) {
            for (int slot = 0; slot < Actor.battleMonsterIds[index].length; ++slot) {
                Actor.battleMonsterIds[index][slot] = -2;
            }
        }

    }
}
