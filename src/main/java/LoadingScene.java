/*
 * Runs a screen switch in stages. load stores the previous and next screens, releases the previous
 * screen's resources and, when leaving a mode-2 screen for any mode except 1, rebuilds tile images
 * from the current map file. It then makes itself the current screen. Each updateFrame runs one
 * preloadStep for the next screen's mode, while drawLoadingBar shows progress scaled by step. When
 * no step remains, step is reset to 0, the next screen is entered, music is chosen by its mode and
 * the loading image is cleared.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LoadingScene extends Screen
{
	/*     Field      */
	Screen previous;
	Screen next;
	/**
	 * preloadStep increments it before testing it and updateFrame resets it to 0, so each load
	 * starts again at step 1.
	 */
	public int step;  // preload step counter
	public LoadingScene()
	{
		// finishLoading replays lastTrack when the screen it has made current is in mode 3.
		mode = 3;	
		setOrigin(32, 58, 176, 204);
	}
	/*     Method     */
	public void enter(MainCanvas core)
	{
		this.core = core;
	} 

	// switches screens; leaving mode 2 for anything but mode 1 rebuilds the map tile images
	public boolean load(Screen previous, Screen next, byte screenId)
	{
		if (next == null)
		{
			return false;
		}
		this.previous = previous;
		this.next = next;
		this.next.screenId = screenId;
		if (this.previous != null)
		{
			this.previous.releaseResources();
			if ((this.previous.mode == 2) && (this.next.mode != 1))
			{
				// After a skipped header of two bytes and a short, the file lists image ids to
				// load from /mg/, then one record per tile. Only each record's value count is
				// used; its values are read and discarded, and tile geometry comes from
				// regionTable instead.
				DataInputStream mapFile = new DataInputStream(this.getClass().getResourceAsStream("/man/" + GameScreen.mapManager.mapId + ".ff"));
				try
				{
					mapFile.readByte();
					mapFile.readByte();
					mapFile.readShort();
					short imageCount = mapFile.readShort();
					// Dropping the old array before allocating the new one leaves it unreferenced
					// during the allocation.
					SpriteRenderer.sprites = null;
					SpriteRenderer.sprites = new Image[imageCount];
					for (int imageIndex = 0; imageIndex < imageCount; imageIndex++)
					{
						short imageId = mapFile.readShort();
						SpriteRenderer.sprites[imageIndex] = Screen.loadImage("/mg/" + imageId + ".png");
					}
					short tileCount = mapFile.readShort();
					SpriteRenderer.tileImages = null;
					SpriteRenderer.tileImages = new Image[tileCount];
					for (int z = 0; z < tileCount; z++)
					{
						byte fieldCount = mapFile.readByte();
						for (int x = 0; x < fieldCount; x++)
						{
							mapFile.readShort();
						}
						// Only tiles whose regionTable sheet matches LevelLoader.tileSheetIndex
						// get an image; the rest stay null.
						if (SpriteRenderer.regionTable[z][0] != LevelLoader.tileSheetIndex)
						{
							continue;
						}
						SpriteRenderer.tileImages[z] = Image.createImage(SpriteRenderer.regionTable[z][3], SpriteRenderer.regionTable[z][4]);
						// Copies the region given by regionTable columns 1 to 4 into its own
						// image. Column 5 is passed as the transform only when the record has at
						// least six values.
						SpriteRenderer.tileImages[z].getGraphics().drawRegion(SpriteRenderer.sprites[SpriteRenderer.regionTable[z][0]], SpriteRenderer.regionTable[z][1], SpriteRenderer.regionTable[z][2], SpriteRenderer.regionTable[z][3], SpriteRenderer.regionTable[z][4], fieldCount >= 6 ? SpriteRenderer.regionTable[z][5] : 0, 0, 0, 0);					
					}
					// The sheet is released once its regions have been copied into tileImages.
					SpriteRenderer.sprites[LevelLoader.tileSheetIndex] = null;
					mapFile.close();
				}
				catch (IOException ioexception)
				{
					// A read failure is only printed. load still completes, and the arrays may be
					// partly filled.
					ioexception.printStackTrace();
				}
			}
		}
		// This loading image is cleared again by updateFrame when loading ends.
		int[] loadingIds = { 0 };
		loadImages(loadingImages, loadingIds, "l");
		MainCanvas.currentScreen = this;
		repaintThisFrame = false;
		tick = 0;
		return true;
	}
	/**
	 * Returns true after running the current step. It returns false once step passes the mode's
	 * last step (4 for mode 0, 7 for mode 2, 3 for mode 1) or when next has any other mode.
	 */
	private boolean preloadStep()
	{
		step ++;
		if (this.next.mode == 0)
		{
			if (step == 1)
			{
				for (int l = 0; l < heroes.length; l ++)
				{
					// The selected hero is loaded even when not in the battle party.
					if (heroes[l].inBattleParty || l == selectedHero)
					{
						GameWorld.shared.load("/s/" + heroes[l].imageId + ".png", "/s/" + heroes[l].spriteId + ".sprite", heroes[l].imageId, heroes[l].spriteId);
					}
				}
				return true;
			}
			if (step == 2)
			{
				GameScreen.mapManager.initCanvas();
				// Sprite 398 is loaded only for maps whose mapInfo column 1 equals 1.
				if (GameConstants.mapInfo[GameScreen.mapManager.mapId][1] != 1)
				{
					return true;
				}
				GameWorld.shared.load("/s/" + 398 + ".png", "/s/" + 398 + ".sprite", 398, 398);
				return true;
			}
			if (step == 3)
			{
				if (GameScreen.mapManager.currentLevel != null)
				{
					for (int j = 0; j < GameScreen.mapManager.currentLevel.actors.length; j ++)
					{
						GameWorld.shared.load("/s/" + GameScreen.mapManager.currentLevel.actors[j].imageId + ".png", "/s/" + GameScreen.mapManager.currentLevel.actors[j].spriteId + ".sprite", GameScreen.mapManager.currentLevel.actors[j].imageId, GameScreen.mapManager.currentLevel.actors[j].spriteId);
					}
				}
				return true;
			}
			if (step == 4)
			{
				int[] iconIds = { 1, 3, 4 };
				loadImages(menuIcons, iconIds, "wm");
				int[] mapUiIds = { 3, 5, 8, 22, 30, 31, 12, 28 };
				loadImages(uiImages, mapUiIds, "n");
				GameWorld.shared.load("/s/" + 399 + ".png", "/s/" + 399 + ".sprite", 399, 399);
				int[] heroImageIds = { 1, 2 };
				loadImages(heroPortraits, heroImageIds, "h");
				return true;
			}
		}
		else if (this.next.mode == 2)
		{
			if (step == 1)
			{
				// Empties the map image entries but keeps the arrays.
				for (int k = 0; k < SpriteRenderer.sprites.length; k ++)
				{
					SpriteRenderer.sprites[k] = null;
				}
				for (int l = 0; l < SpriteRenderer.tileImages.length; l ++)
				{
					SpriteRenderer.tileImages[l] = null;
				}
				return true;
			}
			if (step == 2)
			{
				// Must come before step 3, because preloadSprites reads the imageId and spriteId
				// that readMonster writes into each enemy.
				loadMonsters(core.battleScreen.enemies);
				return true;
			}
			if (step == 3)
			{
				preloadSprites();
				return true;
			}
			if (step == 4)
			{
				int[] frameIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
				for (int i0 = 0; i0 < frameIds.length; i0 ++)
				{
					// Images already loaded are kept, so later battles skip reloading them.
					if (this.battleImages[frameIds[i0]] != null)
					{
						continue;
					}
					this.battleImages[frameIds[i0]] = loadImage("/b/" + frameIds[i0] + ".png");
				}
				return true;
			}
			if (step == 5)
			{
				int[] uiIds = { 0, 11, 12, 7, 5, 8, 27, 16, 19, 32, 33 };
				for (int i1 = 0; i1 < uiIds.length; i1 ++)
				{
					if (this.uiImages[uiIds[i1]] != null)
					{
						continue;
					}
					this.uiImages[uiIds[i1]] = loadImage("/n/" + uiIds[i1] + ".png");
				}
				return true;
			}
			if (step == 6)
			{
				GameWorld.shared.load("/s/" + 300 + ".png", "/s/" + 300 + ".sprite", 300, 300);
				loadHeadImages();
				return true;
			}
			if (step == 7)
			{
				if (BattleScreen.backdropImage == null)
				{
					// The backdrop is picked by mapInfo column 0 of the current map and loaded
					// only while none is held.
					BattleScreen.backdropImage = loadImage("/bg/" + GameConstants.mapInfo[GameScreen.mapManager.mapId][0] + ".png");
				}
				return true;
			}
		}
		else if (this.next.mode == 1)
		{
			if (step == 1)
			{
				// The null checks let this path run before any map arrays exist.
				if (SpriteRenderer.sprites != null)
				{
					for (int l1 = 0; l1 < SpriteRenderer.sprites.length; l1 ++)
					{
						SpriteRenderer.sprites[l1] = null;
					}
				}
				if (SpriteRenderer.tileImages != null)
				{
					for (int i2 = 0; i2 < SpriteRenderer.tileImages.length; i2 ++)
					{
						SpriteRenderer.tileImages[i2] = null;
					}
				}
				return true;
			}
			if (step == 2)
			{
				 uiImages[12] = loadImage("/n/12.png");
				return true;
			}
			if (step == 3)
			{
				int[] smallIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
				for (int j2 = 0; j2 < smallIds.length; j2 ++)
				{
					if (frontEndImages[smallIds[j2]] != null)
					{
						continue;
					}
					frontEndImages[smallIds[j2]] = loadImage("/sm/" + smallIds[j2] + ".png");
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Sorts an index array by typeId so mon.bin can be read forward only. The enemies array keeps
	 * its order, and equal typeIds keep their relative order. For example, typeIds {5,2,5} are
	 * read in order 2, 5, 5: skip 2 records, read record 2, skip 2, read record 5, then reuse that
	 * buffer for the second 5.
	 */
	private void loadMonsters(Monster[] enemies)
	{
		int[] order = new int[enemies.length];
		for (int j = 0; j < enemies.length; j ++)
		{
			order[j] = j;
		}
		for (int j0 = 0; j0 < enemies.length - 1; j0 ++)
		{
			for (int l01 = 0; l01 < enemies.length - 1 - j0; l01 ++)
			{
				if (enemies[order[l01]].typeId > enemies[order[l01 + 1]].typeId)
				{
					int swap = order[l01];
					order[l01] = order[l01 + 1];
					order[l01 + 1] = swap;
				}
			}
		}
		DataInputStream file = new DataInputStream(this.getClass().getResourceAsStream("/bin/mon.bin"));
		try
		{
			file.readShort();
			// Records have this fixed size and are indexed by typeId from the end of the header.
			short recordSize = file.readShort();
			short prevTypeId = 0;
			byte[] record = new byte[recordSize];
			for (int l1 = 0; l1 < order.length; l1 ++)
			{
				if (l1 == 0)
				{
					file.skip((long)(enemies[order[0]].typeId * recordSize));
					file.readFully(record);
				}
				else if (enemies[order[l1]].typeId - prevTypeId > 0)
				{
					file.skip((long)((enemies[order[l1]].typeId - prevTypeId - 1) * recordSize));
					file.readFully(record);
				}
				readMonster(record, enemies[order[l1]]);
				prevTypeId = enemies[order[l1]].typeId;
			}
			file.close();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
	/**
	 * The record is read in a fixed order: a skipped short, ids, element bytes, an int maxHp, then
	 * short stats, skills and drops. Current HP and MP start at their maxima. A record shorter
	 * than these reads throws an IOException into loadMonsters' handler.
	 */
	public void readMonster(byte[] record, Monster monster) throws IOException
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(record);
		DataInputStream file = new DataInputStream(stream);
		monster.nameId = monster.typeId;
		file.readShort();
		monster.imageId = file.readShort();
		monster.spriteId = file.readShort();
		monster.attackSkillId = file.readShort();
		monster.element = file.readByte();
		monster.elementLevel = file.readByte();
		monster.level = file.readByte();
		monster.curHp = monster.maxHp = file.readInt();
		monster.curMp = monster.maxMp = file.readShort();
		monster.attack = file.readShort();
		monster.defense = file.readShort();
		monster.magicPower = file.readShort();
		monster.spirit = file.readShort();
		monster.speed = file.readShort();
		monster.criticalRate = file.readShort();
		monster.expValue = file.readShort();
		monster.goldValue = file.readShort();
		// The skill count comes from settings[8], not from the record.
		monster.skillCount = (byte)GameConstants.settings[8];
		monster.skills = new short[monster.skillCount][2];
		for (int v = 0; v < monster.skills.length; v ++)
		{
			for (int v1 = 0; v1 < monster.skills[v].length; v1 ++)
			{
				monster.skills[v][v1] = file.readShort();
			}
		}
		// dropTable must already be allocated, because its existing dimensions decide how many
		// shorts are read.
		for (int v2 = 0; v2 <= monster.dropTable.length - 1; v2 ++)
		{
			for (int v3 = 0; v3 <= monster.dropTable[v2].length - 1; v3 ++)
			{
				monster.dropTable[v2][v3] = file.readShort();
			}
		}
		file.close();
		stream.close();
	}
	public void preloadSprites()
	{
		for (int m = 0; m < core.battleScreen.partyMembers.length; m ++)
		{
			GameWorld.shared.load("/s/" + core.battleScreen.partyMembers[m].imageId + ".png", "/s/" + core.battleScreen.partyMembers[m].spriteId + ".sprite", core.battleScreen.partyMembers[m].imageId, core.battleScreen.partyMembers[m].spriteId);
		}
		for (int n = 0; n < core.battleScreen.enemies.length; n ++)
		{
			GameWorld.shared.load("/s/" + core.battleScreen.enemies[n].imageId + ".png", "/s/" + core.battleScreen.enemies[n].spriteId + ".sprite", core.battleScreen.enemies[n].imageId, core.battleScreen.enemies[n].spriteId);
		}
	}
	public void loadHeadImages()
	{
		for (int c = 0; c < core.battleScreen.partyMembers.length; c ++)
		{
			if (core.battleScreen.partyMembers[c].playerImage != null)
			{
				continue;
			}
			// Portrait files are numbered portraitId + 1, and each member loads one only while it
			// has none.
			core.battleScreen.partyMembers[c].playerImage = loadImage("/h/" + (core.battleScreen.partyMembers[c].portraitId + 1) + ".png");
		}
	}
	public void onKeyPressed(int keyCode)
	{
	}
	public void onKeyReleased(int keyCode)
	{
	}
	public void releaseResources()
	{
	}
	public void draw()
	{
		drawLoadingBar();
	}
	public void updateFrame()
	{
		// When preloadStep reports no step, the scene finishes and hands control to next.
		if (!preloadStep())
		{
			step = 0;
			finishLoading();
			int[] loadingIds = {0};
			clearImages(loadingImages, loadingIds);
		}
	}
	public void onStateChanged(byte previousState, byte newState)
	{
	}
	private void drawLoadingBar()
	{
		fillRect(0, 0, 0, 240, 320, 0);
		drawPanel(0, 140, 240, 40);
		// The clip width cycles with frameCount % 6. For example, 3 gives 36 + 84/5 = 52.
		drawImageClip(loadingImages[0], 67, 125, 36 + 28 * (core.frameCount % 6) / 5, 13, 0, 0);
		fillRect(4654848, 30, 157, 180, 6, 0);
		fillRect(0, 31, 158, 178, 4, 0);
		// Per-step factors keep the fill inside the 178-wide interior at the last step: 44*4 =
		// 176, 25*7 = 175 and 59*3 = 177. The text reads 100, 98 or 99 percent.
		if (this.next.mode == 0)
		{
			drawText(25 * step + "%", 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
			fillRect(15319552, 31, 158, 44 * step, 4, 0);
		}
		else if (this.next.mode == 2)
		{
			drawText(14 * step + "%", 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
			fillRect(15319552, 31, 158, 25 * step, 4, 0);
		}
		else if (this.next.mode == 1)
		{
			drawText(33 * step + "%", 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
			fillRect(15319552, 31, 158, 59 * step, 4, 0);
		}
	}
	private void finishLoading()
	{
		if (next != null)
		{
			next.enter(core);
			MainCanvas.currentScreen = next;
			repaintThisFrame = false;
		}
		if (soundEnabled)
		{
			// Mode 3 replays lastTrack without updating it. The other modes restart music only
			// when the chosen track differs from lastTrack.
			if (MainCanvas.currentScreen.mode == 3)
			{
				if (lastTrack != -1)
				{
					musicTrack = lastTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if (MainCanvas.currentScreen.mode == 2)
			{
				musicTrack = 8;
				if (lastTrack != musicTrack)
				{
					 lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if (MainCanvas.currentScreen.mode == 0)
			{
				setMusicTrack(GameScreen.mapManager.mapId);
				if (lastTrack != musicTrack)
				{
					lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if (MainCanvas.currentScreen.mode == 1)
			{
				musicTrack = 0;
				if (lastTrack != musicTrack)
				{
					lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
		}
	}
}
