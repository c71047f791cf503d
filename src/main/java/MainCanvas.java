/*
 * Boots and runs a full-screen game: the constructor reads every binary data file and text table
 * into static tables, then hands control to the game engine as the first screen. A worker thread
 * runs the frame loop and paces it to about 40 ms per frame. Each frame does three things in
 * order: it turns the last stored key event into a call on the current screen, updates that screen
 * and repaints it. Hiding the canvas stops the music and pauses the game behind a prompt screen
 * until a key is pressed again.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
    
    GameAppBase app;
    
    final boolean frozen = false;
    final boolean active = true;
    boolean exitRequested = false;
    
    /**
     * Screen that gets input, updates and paint calls; shared statically so screens can read it.
     */
    public static Screen currentScreen = null;
    
    Thread thread = null;
    
    private long startTime;
    private long elapsedTime;
    /**
     * Bit 0x80 set marks this value; it is read from the bundled data.
     */
    private long lastTick = -1;
    
    private long idleTime = 0;
    
    private int spare = 0;
    
    public int frameCount = 0;
    
    GameScreen gameScreen = null;
    BattleScreen battleScreen = null;
    GameEngine gameEngine = null;
    LoadingScene loadingScene = null;
    
    boolean ready = false;
    
    private static Random random = new Random();
    
    /**
     * False while paused after hideNotify; paint then shows the prompt screen, and updateFrame is
     * skipped.
     */
    public boolean resumed;
    private boolean visible;
    
    /**
     * Only the most recent press and release since the last frame are kept; earlier ones in the
     * same frame are overwritten.
     */
    int pendingKey = 0;
    int releasedKey = 0;
    
    /**
     * Takes the random int's absolute value and reduces it modulo the span size, giving a value
     * from min to max inclusive; e.g. min 2, max 5 gives value % 4 + 2, so 2..5.
     */
    public static int randomInt(int min, int max) {
        int value = random.nextInt();
        if (value < 0)
            value = -value;
        return value % (max + 1 - min) + min;
    }
    
    /**
     * Fills 1..count, then swaps each slot in the first half with a random slot; e.g. count 4
     * starts as [1,2,3,4] and only indices 0 and 1 get swapped. Every value still appears exactly
     * once.
     */
    public static int[] shuffledRange(int count) {
        int[] values = new int[count];
        for (int idx = 0; idx < values.length; idx++)
            values[idx] = idx + 1;
        for (int idx = 0; idx < values.length / 2; idx++) {
            int tmp = values[idx];
            int other = randomInt(0, values.length - 1);
            values[idx] = values[other];
            values[other] = tmp;
        }
        return values;
    }
    
    /**
     * Order matters here. loadInfoData must run before loadSkills and loadSkillStages, because
     * their parsers size arrays from GameConstants.settings. gameScreen must exist before
     * loadMissionData writes its events. The Screen arrays and the font must be allocated before
     * loadResources fills textTables.
     */
    protected MainCanvas(GameAppBase midlet) {
        app = midlet;
        loadInfoData();
        gameEngine = new GameEngine();
        loadingScene = new LoadingScene();
        gameScreen = new GameScreen();
        battleScreen = new BattleScreen();
        loadMissionData();
        loadEquipData();
        loadSkills();
        loadSkillStages();
        Screen.uiImages = new Image[34];
        Screen.menuIcons = new Image[5];
        Screen.loadingImages = new Image[1];
        Screen.frontEndImages = new Image[8];
        Screen.battleImages = new Image[10];
        Screen.backgrounds = new Image[1];
        Screen.logoImages = new Image[17];
        Screen.heroPortraits = new Image[3];
        Screen.font = new GlyphFont();
        Screen.textTables = new short[24][][];
        loadResources();
        gameEngine.enter(this);
        gameEngine.changeState((byte) -128, (byte) 8);
        currentScreen = gameEngine;
        resumed = true;
    }
    
    /**
     * Reads four tables, each headed by a short. In info1, info2 and info4 the second short is
     * read and discarded, and in info2 the first is discarded too. On any exception the trace is
     * printed and the tables stay as far as they were filled.
     */
    private void loadInfoData() {
        DataInputStream info1 = new DataInputStream(getClass().getResourceAsStream("/bin/info1.bin"));
        DataInputStream info2 = new DataInputStream(getClass().getResourceAsStream("/bin/info2.bin"));
        DataInputStream info3 = new DataInputStream(getClass().getResourceAsStream("/bin/info3.bin"));
        DataInputStream info4 = new DataInputStream(getClass().getResourceAsStream("/bin/info4.bin"));
        try {
            // Each of the three values per map row is stored as a short and narrowed to a byte.
            GameConstants.mapInfo = new byte[info1.readShort()][3];
            info1.readShort();
            for (int row = 0; row < GameConstants.mapInfo.length; row++) {
                for (int col = 0; col < GameConstants.mapInfo[row].length; col++)
                    GameConstants.mapInfo[row][col] = (byte) info1.readShort();
            }
            info2.readShort();
            info2.readShort();
            GameConstants.settings = new short[14];
            for (int row = 0; row < GameConstants.settings.length; row++)
                GameConstants.settings[row] = info2.readShort();
            GameConstants.shopStock = new short[info3.readShort()][][];
            // info3 records have a fixed width: a 2-byte entry count, then 4 bytes per (short,
            // short) pair, then padding. E.g. recordSize 42 with 3 pairs reads 2 + 12 bytes and
            // skips 28.
            short recordSize = info3.readShort();
            for (int row = 0; row < GameConstants.shopStock.length; row++) {
                GameConstants.shopStock[row] = new short[info3.readShort()][2];
                for (int col = 0; col < GameConstants.shopStock[row].length; col++) {
                    GameConstants.shopStock[row][col][0] = info3.readShort();
                    GameConstants.shopStock[row][col][1] = info3.readShort();
                }
                info3.skipBytes(recordSize - 2 - GameConstants.shopStock[row].length * 4);
            }
            GameConstants.levelUpGains = new short[info4.readShort()][8];
            info4.readShort();
            for (int row = 0; row < GameConstants.levelUpGains.length; row++) {
                for (int col = 0; col < GameConstants.levelUpGains[row].length; col++)
                    GameConstants.levelUpGains[row][col] = info4.readShort();
            }
            info1.close();
            info2.close();
            info3.close();
            info4.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each mission record has fixed-width slots for up to three entries in every list. After
     * reading the used entries, it skips the unused slots, so the next field stays aligned. A
     * negative count is clamped to zero, so that all three slots are skipped. Any exception stops
     * parsing silently, and events that were not reached are left null.
     */
    private void loadMissionData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/mis.bin"));
        try {
            short count = in.readShort();
            gameScreen.events = new LevelData[count];
            in.readShort();
            for (int idx = 0; idx < gameScreen.events.length; idx++) {
                gameScreen.events[idx] = new LevelData();
                short id = (short) idx;
                // The record index doubles as the value of these three fields.
                gameScreen.events[idx].flags = id;
                gameScreen.events[idx].height = id;
                gameScreen.events[idx].width = id;
                gameScreen.events[idx].questType = in.readByte();
                gameScreen.events[idx].listed = in.readByte();
                in.readShort();
                gameScreen.events[idx].active = in.readByte();
                // Events flagged active are added to the start list by index, in file order.
                if (gameScreen.events[idx].active == 1) {
                    GameConstants.startEvents.addElement(new Integer(idx));
                }
                gameScreen.events[idx].conditionCount = in.readByte();
                if (gameScreen.events[idx].conditionCount < 0)
                    gameScreen.events[idx].conditionCount = 0;
                gameScreen.events[idx].conditions = new short[gameScreen.events[idx].conditionCount][6];
                for (int row = 0; row < gameScreen.events[idx].conditions.length; row++) {
                    gameScreen.events[idx].conditions[row][0] = in.readByte();
                    for (int col = 1; col < 6; col++)
                        gameScreen.events[idx].conditions[row][col] = in.readShort();
                }
                // A condition slot is 11 bytes: one byte and five shorts.
                in.skipBytes((3 - gameScreen.events[idx].conditionCount) * 11);
                gameScreen.events[idx].npcMapId = in.readShort();
                gameScreen.events[idx].npcType = in.readShort();
                gameScreen.events[idx].npcEmote = in.readByte();
                gameScreen.events[idx].sceneId = in.readShort();
                gameScreen.events[idx].sceneFile = in.readByte();
                gameScreen.events[idx].triggersNeeded = in.readByte();
                gameScreen.events[idx].resultMode = in.readByte();
                gameScreen.events[idx].resultCount = in.readByte();
                if (gameScreen.events[idx].resultCount < 0)
                    gameScreen.events[idx].resultCount = 0;
                gameScreen.events[idx].results = new short[gameScreen.events[idx].resultCount][3];
                for (int row = 0; row < gameScreen.events[idx].results.length; row++) {
                    for (int col = 0; col < 2; col++)
                        gameScreen.events[idx].results[row][col] = in.readShort();
                    gameScreen.events[idx].results[row][2] = in.readByte();
                }
                // A result slot is 5 bytes: two shorts and a byte.
                in.skipBytes((3 - gameScreen.events[idx].resultCount) * 5);
                // Above mode 1, a condition list follows with one 5-byte entry (byte, short,
                // short) per result. Otherwise the whole 15-byte block of three slots is skipped.
                if (gameScreen.events[idx].resultMode > 1) {
                    gameScreen.events[idx].resultConditions = new short[gameScreen.events[idx].resultCount][3];
                    for (int row = 0; row < gameScreen.events[idx].resultConditions.length; row++) {
                        gameScreen.events[idx].resultConditions[row][0] = in.readByte();
                        for (int col = 1; col < 3; col++)
                            gameScreen.events[idx].resultConditions[row][col] = in.readShort();
                    }
                    in.skipBytes((3 - gameScreen.events[idx].resultCount) * 5);
                } else {
                    in.skipBytes(15);
                }
                gameScreen.events[idx].npcFileCount = in.readByte();
                if (gameScreen.events[idx].npcFileCount < 0)
                    gameScreen.events[idx].npcFileCount = 0;
                gameScreen.events[idx].npcFileOverrides = new short[gameScreen.events[idx].npcFileCount][2];
                for (int row = 0; row < gameScreen.events[idx].npcFileOverrides.length; row++) {
                    for (int col = 0; col < 2; col++)
                        gameScreen.events[idx].npcFileOverrides[row][col] = in.readShort();
                }
                // An override slot is 4 bytes: two shorts.
                in.skipBytes((3 - gameScreen.events[idx].npcFileCount) * 4);
                gameScreen.events[idx].npcSceneCount = in.readByte();
                if (gameScreen.events[idx].npcSceneCount < 0)
                    gameScreen.events[idx].npcSceneCount = 0;
                gameScreen.events[idx].npcScenes = new short[gameScreen.events[idx].npcSceneCount][4];
                for (int row = 0; row < gameScreen.events[idx].npcScenes.length; row++) {
                    for (int col = 0; col < 3; col++)
                        gameScreen.events[idx].npcScenes[row][col] = in.readShort();
                    gameScreen.events[idx].npcScenes[row][3] = in.readByte();
                }
                // A scene slot is 7 bytes: three shorts and a byte, kept in column 3.
                in.skipBytes((3 - gameScreen.events[idx].npcSceneCount) * 7);
            }
            in.close();
        } catch (Exception ex) {}
    }
    
    /**
     * Item records are kept as undecoded bytes, count times recordSize long. The record size is
     * stored so that records can later be located by index.
     */
    private void loadEquipData() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/eq.bin"));
        try {
            short count = in.readShort();
            ItemTemplate.recordSize = in.readShort();
            ItemTemplate.raw = new byte[count * ItemTemplate.recordSize];
            in.readFully(ItemTemplate.raw, 0, ItemTemplate.raw.length);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Every record has the size given in the header, read whole into one reused buffer and parsed
     * from there. Bytes past what parseSkill consumes are ignored.
     */
    private void loadSkills() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/sg.bin"));
        try {
            short count = in.readShort();
            GameConstants.skills = new SpriteInfo[count];
            byte[] data = new byte[in.readShort()];
            for (int idx = 0; idx < count; idx++) {
                in.readFully(data);
                GameConstants.skills[idx] = new SpriteInfo();
                parseSkill(data, GameConstants.skills[idx]);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Consumes 12 + 6 × settings[9] bytes. The stage table always has settings[9] rows, whatever
     * stageCount says. A record shorter than that throws an EOFException, which ends loadSkills.
     */
    private void parseSkill(byte[] data, SpriteInfo skill) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        skill.duration = dataStream.readShort();
        skill.targetSide = dataStream.readByte();
        skill.targetScope = dataStream.readByte();
        skill.stageCount = dataStream.readByte();
        skill.stages = new short[GameConstants.settings[9]][3];
        for (int idx = 0; idx < skill.stages.length; idx++) {
            for (int col = 0; col < skill.stages[idx].length; col++)
                skill.stages[idx][col] = dataStream.readShort();
        }
        skill.mpCost = dataStream.readShort();
        skill.statusType = dataStream.readByte();
        skill.statusPower = dataStream.readByte();
        skill.statusChance = dataStream.readShort();
        skill.statusTurns = dataStream.readByte();
        dataStream.close();
        byteStream.close();
    }
    
    /**
     * Like loadSkills, it reads fixed-size records into a reused buffer. It also stamps each entry
     * with its own index as id.
     */
    private void loadSkillStages() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/sk.bin"));
        try {
            short count = in.readShort();
            GameConstants.skillStages = new ActorData[count];
            byte[] data = new byte[in.readShort()];
            for (int idx = 0; idx < count; idx++) {
                in.readFully(data);
                GameConstants.skillStages[idx] = new ActorData();
                GameConstants.skillStages[idx].id = (short) idx;
                parseSkillStage(data, GameConstants.skillStages[idx]);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Consumes 14 fixed bytes, then one animation byte per hero, with settings[4] entries.
     */
    private void parseSkillStage(byte[] data, ActorData stage) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        stage.casterEffectPlacement = dataStream.readByte();
        stage.hasCasterEffect = dataStream.readByte() == 1;
        stage.casterEffectImage = dataStream.readShort();
        stage.casterEffectSprite = dataStream.readShort();
        stage.screenEffect = dataStream.readByte();
        stage.targetEffectImage = dataStream.readShort();
        stage.targetEffectSprite = dataStream.readShort();
        stage.targetSide = dataStream.readByte();
        stage.targetScope = dataStream.readByte();
        stage.approachMode = dataStream.readByte();
        stage.heroAnimations = new byte[GameConstants.settings[4]];
        for (int idx = 0; idx < stage.heroAnimations.length; idx++)
            stage.heroAnimations[idx] = dataStream.readByte();
        dataStream.close();
        byteStream.close();
    }
    
    /**
     * The index of each table is how other code refers to it. The array was sized to 24 in the
     * constructor, so adding a table means growing that size too.
     */
    private void loadResources() {
        Screen.textTables[0] = Screen.font.loadTable("/bin/gn");
        Screen.textTables[1] = Screen.font.loadTable("/bin/mn");
        Screen.textTables[2] = Screen.font.loadTable("/bin/sn");
        Screen.textTables[3] = Screen.font.loadTable("/bin/sd");
        Screen.textTables[4] = Screen.font.loadTable("/bin/en");
        Screen.textTables[5] = Screen.font.loadTable("/bin/ed");
        Screen.textTables[6] = Screen.font.loadTable("/bin/tip");
        Screen.textTables[7] = Screen.font.loadTable("/bin/dialogName");
        Screen.textTables[8] = Screen.font.loadTable("/bin/properties");
        Screen.textTables[9] = Screen.font.loadTable("/bin/state");
        Screen.textTables[10] = Screen.font.loadTable("/bin/switch");
        Screen.textTables[11] = Screen.font.loadTable("/bin/missionTitle");
        Screen.textTables[12] = Screen.font.loadTable("/bin/pageMenu");
        Screen.textTables[13] = Screen.font.loadTable("/bin/systemMenu");
        Screen.textTables[14] = Screen.font.loadTable("/bin/music");
        Screen.textTables[15] = Screen.font.loadTable("/bin/about");
        Screen.textTables[16] = Screen.font.loadTable("/bin/help");
        Screen.textTables[17] = Screen.font.loadTable("/bin/over");
        Screen.textTables[18] = Screen.font.loadTable("/bin/md");
        Screen.textTables[19] = Screen.font.loadTable("/bin/Load");
        Screen.textTables[20] = Screen.font.loadTable("/bin/pageMenu2");
        Screen.textTables[21] = Screen.font.loadTable("/bin/menu");
        Screen.textTables[22] = Screen.font.loadTable("/bin/build");
        Screen.textTables[23] = Screen.font.loadTable("/bin/business");
    }
    
    /**
     * Records how long the game had run before this point, then restarts the frame thread if
     * stopThread or no start has left it null.
     */
    protected void showNotify() {
        visible = true;
        elapsedTime = System.currentTimeMillis() - startTime;
        if (thread == null)
            startThread();
    }
    
    /**
     * Stops the current track and closes and drops its player, so the slot is empty until it is
     * played again. Resetting frameCount begins the three-frame wait that handleInput requires
     * before a key can resume play.
     */
    protected void hideNotify() {
        visible = false;
        if (Screen.soundEnabled && Screen.currentMusic >= 0) {
            currentScreen.stopMidi();
            if (Screen.midiPlayers[Screen.currentMusic] != null)
                Screen.midiPlayers[Screen.currentMusic].close();
            Screen.midiPlayers[Screen.currentMusic] = null;
        }
        resumed = false;
        frameCount = 0;
    }
    
    /**
     * The new thread runs the loop in run, which keeps going only while this field still refers to
     * it.
     */
    public void startThread() {
        elapsedTime = System.currentTimeMillis() - startTime;
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Clearing the field makes run exit after its current pass. Setting startTime to now minus
     * elapsedTime keeps the elapsed count going across the stop.
     */
    public void stopThread() {
        startTime = System.currentTimeMillis() - elapsedTime;
        thread = null;
    }
    
    /**
     * repaintThisFrame is set before updateFrame so the screen can clear it to skip this frame's
     * repaint. serviceRepaints makes the paint finish inside the frame, before the exit check.
     */
    public void update() {
        if (currentScreen == null)
            return;
        handleInput();
        Screen.repaintThisFrame = true;
        if (resumed)
            currentScreen.updateFrame();
        if (Screen.repaintThisFrame) {
            repaint();
            serviceRepaints();
        }
        if (exitRequested) {
            stopThread();
            app.notifyDestroyed();
        }
        frameCount++;
    }
    
    protected void keyPressed(int key) {
        pendingKey = key;
    }
    
    protected void keyReleased(int key) {
        releasedKey = key;
    }
    
    /**
     * A press takes priority, so a release stored in the same frame waits for the next one. While
     * paused, a press is only used once three frames have passed. It then resumes play and
     * restarts the music, and the key is consumed rather than passed on. An earlier press stays
     * pending until that point.
     */
    private void handleInput() {
        if (pendingKey != 0) {
            Screen.sceneDirty = true;
            if (!resumed) {
                if (frameCount >= 3) {
                    resumed = true;
                    Screen.sceneDirty = true;
                    if (Screen.soundEnabled)
                        currentScreen.playMusic(Screen.currentMusic, -1);
                    pendingKey = 0;
                }
            } else {
                currentScreen.onKeyPressed(mapKey(pendingKey));
                pendingKey = 0;
            }
        } else if (releasedKey != 0) {
            currentScreen.onKeyReleased(mapKey(releasedKey));
            releasedKey = 0;
        }
    }
    
    /**
     * Folds keypad digits onto the codes of the keys they stand in for: keypad 4, 5, 8, 6 and 2
     * (52, 53, 56, 54, 50) map to -3, -6, -2, -4 and -1. -5 also maps to -6. Other codes pass
     * through unchanged.
     */
    private int mapKey(int rawKey) {
        switch (rawKey) {
            case -3: case 52: return -3;
            case -6: case -5: case 53: return -6;
            case -2: case 56: return -2;
            case -4: case 54: return -4;
            case -1: case 50: return -1;
            case 51: return 51;
            case -7: return -7;
            default: return rawKey;
        }
    }
    
    static boolean sizeToggle = false;
    
    /**
     * Flips the flag on each call before passing the change on.
     */
    protected void sizeChanged(int width, int height) {
        if (!sizeToggle)
            sizeToggle = true;
        else
            sizeToggle = false;
        super.sizeChanged(width, height);
    }
    
    /**
     * Screen.graphics is valid only during this call and is cleared afterwards. The paused screen
     * is a black 240x320 fill with the first prompt. Anchor 17 is HCENTER|TOP, centred
     * horizontally and placed vertically in the middle.
     */
    protected void paint(Graphics graphics) {
        Screen.graphics = graphics;
        if (!resumed) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(GameConstants.prompts[0], 120, (320 - GameConstants.fontHeight) / 2, 17);
        } else {
            currentScreen.draw();
        }
        Screen.graphics = null;
    }
    
    /**
     * Loops while this thread is the current one, and only runs frames while the canvas is
     * visible. playTime counts frames, not milliseconds.
     */
    public void run() {
        Thread current = Thread.currentThread();
        while (current == thread) {
            if (visible) {
                Screen.playTime += 1;
                long start = System.currentTimeMillis();
                update();
                long elapsed = System.currentTimeMillis() - start;
                // Below 10 KB of free memory, it yields for an extra 10 ms.
                if (Runtime.getRuntime().freeMemory() < 10240) {
                    try { Thread.sleep(10L); } catch (Exception ex) {}
                }
                try {
                    // Past the last stage, it pauses 2 s per frame.
                    if (GameEngine.stageIndex > gameEngine.stages.length - 1)
                        Thread.sleep(2000L);
                    // Pads each frame up to 40 ms, or about 25 fps. A frame that has already run
                    // 40 ms or longer still sleeps 10 ms.
                    if (elapsed < 40L)
                        Thread.sleep(40L - elapsed);
                    else
                        Thread.sleep(10L);
                } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Draws one page of text wrapped to the box and stores the total page count in
     * Screen.textPageCount. Lines before the page are measured and counted but not drawn. Line
     * height is charWidth + 1, and one row per page is kept free for the page marker. It always
     * returns 0.
     */
    public int drawWrappedText(String[] lines, int pageIndex, int color, int x, int y, int width, int height, int align) {
        int lineCount = 0;
        int lineSpan = GameConstants.charWidth + 1;
        int count = lines.length;
        int charsPerLine = width / GameConstants.charWidth;
        int linesPerPage = height / lineSpan - 1;
        int skipLines = linesPerPage * pageIndex;
        int row = 0;
        int wrapDone = 0;
        Screen.graphics.setClip(x, y, width, height);
        Screen.graphics.setColor(color);
        Screen.graphics.setFont(GameConstants.smallFont);
        // A single centred line shorter than a page is moved to the middle of the 240x320 screen,
        // replacing the given x and y.
        if (count == 1 && align == 17) {
            int rows = lines[0].length() / charsPerLine;
            if (rows < linesPerPage) {
                y = (320 - lineSpan * rows) / 2;
                x = 120;
            }
        }
        for (int part = 0; part < count; part++) {
            int partLength = lines[part].length();
            int offset = 0;
            while (partLength > offset) {
                // Starts from the estimated character count and shrinks while the width is too
                // wide. It stops when the width is within one charWidth of the box, or when the
                // text runs out, and otherwise grows by one. E.g. width 100, charWidth 10: if 10
                // chars measure 85, it tries 11, and at 93 (≥ 90) it accepts.
                int take = Math.min(partLength - offset, charsPerLine);
                while (wrapDone == 0) {
                    int textWidth = GameConstants.smallFont.substringWidth(lines[part], offset, take);
                    if (textWidth > width) {
                        take--;
                        continue;
                    }
                    if (textWidth <= width && textWidth >= width - GameConstants.charWidth) {
                        wrapDone = 1;
                        continue;
                    }
                    if (offset + take == partLength) {
                        wrapDone = 1;
                        continue;
                    }
                    take++;
                }
                if (lineCount - skipLines >= 0 && row < linesPerPage) {
                    // The clip is reset to the whole screen, so drawn lines are not limited to the
                    // box.
                    Screen.graphics.setClip(0, 0, 240, 320);
                    Screen.graphics.drawSubstring(lines[part], offset, take, x, y + row * lineSpan, align);
                    row++;
                }
                lineCount++;
                offset += take;
                wrapDone = 0;
            }
        }
        // Rounds up. E.g. 7 lines at 3 per page gives 6 / 3 + 1 = 3, and 0 lines gives 1 by
        // integer truncation.
        Screen.textPageCount = (lineCount - 1) / linesPerPage + 1;
        if (Screen.textPageCount > 1)
            Screen.graphics.drawString("<" + (pageIndex + 1) + "/" + Screen.textPageCount + ">", x + width / 2, y + height - lineSpan, 17);
        return 0;
    }
}
