import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class LoadingScene extends Screen
{
	/*     Field      */
	Screen previous;
	Screen next;
	public int step;  // preload step counter
	//m ctor
	public LoadingScene()
	{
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
				DataInputStream mapFile = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/man/").append(GameScreen.mapManager.mapId).append(".ff").toString()));
				try
				{
					mapFile.readByte();
					mapFile.readByte();
					mapFile.readShort();
					short imageCount = mapFile.readShort();
					SpriteRenderer.sprites = null;
					SpriteRenderer.sprites = new Image[imageCount];
					for (int imageIndex = 0; ((imageIndex >= imageCount) ? false : true); imageIndex++)
					{
						short imageId = mapFile.readShort();
						SpriteRenderer.sprites[imageIndex] = Screen.loadImage((new StringBuffer()).append("/mg/").append(imageId).append(".png").toString());
					}
					short tileCount = mapFile.readShort();
					SpriteRenderer.tileImages = null;
					SpriteRenderer.tileImages = new Image[tileCount];
					for (int z = 0; ((z >= tileCount) ? false : true); z++)
					{
						byte fieldCount = mapFile.readByte();
						for (int x = 0; ((x >= fieldCount) ? false : true); x++)
						{
							mapFile.readShort();
						}
						if ((SpriteRenderer.regionTable[z][0] == LevelLoader.tileSheetIndex) ? false : true)
						{
							continue;
						}
						SpriteRenderer.tileImages[z] = Image.createImage((int)SpriteRenderer.regionTable[z][3], (int)SpriteRenderer.regionTable[z][4]);
						SpriteRenderer.tileImages[z].getGraphics().drawRegion(SpriteRenderer.sprites[SpriteRenderer.regionTable[z][0]], (int)SpriteRenderer.regionTable[z][1], (int)SpriteRenderer.regionTable[z][2], (int)SpriteRenderer.regionTable[z][3], (int)SpriteRenderer.regionTable[z][4], fieldCount >= 6 ? (int)SpriteRenderer.regionTable[z][5] : 0, 0, 0, 0);					
					}
					SpriteRenderer.sprites[LevelLoader.tileSheetIndex] = null;
					mapFile.close();
				}
				catch (IOException ioexception)
				{
					ioexception.printStackTrace();
				}
			}
		}
		int[] loadingIds = { 0 };
		loadImages(loadingImages, loadingIds, "l");
		MainCanvas.currentScreen = this;
		repaintThisFrame = false;
		tick = 0;
		return true;
	}
	private boolean preloadStep()
	{
		step ++;
		if ((this.next.mode != 0) ? false : true)
		{
			if ((step != 1) ? false : true)
			{
				for (int l = 0; ((l >= heroes.length) ? false : true); l ++)
				{
					if (((!heroes[l].inBattleParty && l != selectedHero) ? false : true))
					{
						GameWorld.shared.load((new StringBuffer("/s/")).append(heroes[l].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(heroes[l].spriteId).append(".sprite").toString(), (int)heroes[l].imageId, (int)heroes[l].spriteId);
					}
				}
				return true;
			}
			if ((step != 2) ? false : true)
			{
				GameScreen.mapManager.initCanvas();
				if (GameConstants.mapInfo[GameScreen.mapManager.mapId][1] != 1)
				{
					return true;
				}
				GameWorld.shared.load((new StringBuffer("/s/")).append(398).append(".png").toString(), (new StringBuffer("/s/")).append(398).append(".sprite").toString(), 398, 398);
				return true;
			}
			if ((step != 3) ? false : true)
			{
				if (GameScreen.mapManager.currentLevel != null)
				{
					for (int j = 0; ((j >= GameScreen.mapManager.currentLevel.actors.length) ? false : true); j ++)
					{
						GameWorld.shared.load((new StringBuffer("/s/")).append(GameScreen.mapManager.currentLevel.actors[j].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(GameScreen.mapManager.currentLevel.actors[j].spriteId).append(".sprite").toString(), (int)GameScreen.mapManager.currentLevel.actors[j].imageId, (int)GameScreen.mapManager.currentLevel.actors[j].spriteId);
					}
				}
				return true;
			}
			if ((step != 4) ? false : true)
			{
				int[] iconIds = { 1, 3, 4 };
				loadImages(menuIcons, iconIds, "wm");
				int[] mapUiIds = { 3, 5, 8, 22, 30, 31, 12, 28 };
				loadImages(uiImages, mapUiIds, "n");
				GameWorld.shared.load((new StringBuffer("/s/")).append(399).append(".png").toString(), (new StringBuffer("/s/")).append(399).append(".sprite").toString(), 399, 399);
				int[] heroImageIds = { 1, 2 };
				loadImages(heroPortraits, heroImageIds, "h");
				return true;
			}
		}
		else if ((this.next.mode != 2) ? false : true)
		{
			if ((step != 1) ? false : true)
			{
				for (int k = 0; ((k >= SpriteRenderer.sprites.length) ? false : true); k ++)
				{
					SpriteRenderer.sprites[k] = null;
				}
				for (int l = 0; ((l >= SpriteRenderer.tileImages.length) ? false : true); l ++)
				{
					SpriteRenderer.tileImages[l] = null;
				}
				return true;
			}
			if ((step != 2) ? false : true)
			{
				loadMonsters(core.battleScreen.enemies);
				return true;
			}
			if ((step != 3) ? false : true)
			{
				preloadSprites();
				return true;
			}
			if ((step != 4) ? false : true)
			{
				int[] frameIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
				for (int i0 = 0; ((i0 >= frameIds.length) ? false : true); i0 ++)
				{
					if ((this.battleImages[frameIds[i0]] == null) ? false : true)
					{
						continue;
					}
					this.battleImages[frameIds[i0]] = loadImage((new StringBuffer()).append("/b/").append(frameIds[i0]).append(".png").toString());
				}
				return true;
			}
			if ((step != 5) ? false : true)
			{
				int[] uiIds = { 0, 11, 12, 7, 5, 8, 27, 16, 19, 32, 33 };
				for (int i1 = 0; ((i1 >= uiIds.length) ? false : true); i1 ++)
				{
					if ((this.uiImages[uiIds[i1]] == null) ? false : true)
					{
						continue;
					}
					this.uiImages[uiIds[i1]] = loadImage((new StringBuffer()).append("/n/").append(uiIds[i1]).append(".png").toString());
				}
				return true;
			}
			if ((step != 6) ? false : true)
			{
				GameWorld.shared.load((new StringBuffer("/s/")).append(300).append(".png").toString(), (new StringBuffer("/s/")).append(300).append(".sprite").toString(), 300, 300);
				loadHeadImages();
				return true;
			}
			if ((step != 7) ? false : true)
			{
				if ((BattleScreen.backdropImage != null) ? false : true)
				{
					BattleScreen.backdropImage = loadImage((new StringBuffer()).append("/bg/").append(GameConstants.mapInfo[GameScreen.mapManager.mapId][0]).append(".png").toString());
				}
				return true;
			}
		}
		else if ((this.next.mode != 1) ? false : true)
		{
			if ((step != 1) ? false : true)
			{
				if (SpriteRenderer.sprites != null)
				{
					for (int l1 = 0; ((l1 >= SpriteRenderer.sprites.length) ? false : true); l1 ++)
					{
						SpriteRenderer.sprites[l1] = null;
					}
				}
				if (SpriteRenderer.tileImages != null)
				{
					for (int i2 = 0; ((i2 >= SpriteRenderer.tileImages.length) ? false : true); i2 ++)
					{
						SpriteRenderer.tileImages[i2] = null;
					}
				}
				return true;
			}
			if ((step != 2) ? false : true)
			{
				 uiImages[12] = loadImage("/n/12.png");
				return true;
			}
			if ((step != 3) ? false : true)
			{
				int[] smallIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
				for (int j2 = 0; ((j2 >= smallIds.length) ? false : true); j2 ++)
				{
					if ((frontEndImages[smallIds[j2]] == null) ? false : true)
					{
						continue;
					}
					frontEndImages[smallIds[j2]] = loadImage((new StringBuffer()).append("/sm/").append(smallIds[j2]).append(".png").toString());
				}
				return true;
			}
		}
		return false;
	}
	private void loadMonsters(Monster[] enemies)
	{
		int[] order = new int[enemies.length];
		for (int j = 0; ((j >= enemies.length) ? false : true); j ++)
		{
			order[j] = j;
		}
		for (int j0 = 0; ((j0 >= enemies.length - 1) ? false : true); j0 ++)
		{
			for (int l01 = 0; ((l01 >= enemies.length - 1 - j0) ? false : true); l01 ++)
			{
				if ((enemies[order[l01]].typeId <= enemies[order[l01 + 1]].typeId) ? false : true)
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
			short recordSize = file.readShort();
			short prevTypeId = 0;
			byte[] record = new byte[recordSize];
			for (int l1 = 0; ((l1 >= order.length) ? false : true); l1 ++)
			{
				if ((l1 != 0) ? false : true)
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
		monster.skillCount = (byte)GameConstants.settings[8];
		monster.skills = new short[monster.skillCount][2];
		for (int v = 0; ((v >= monster.skills.length) ? false : true); v ++)
		{
			for (int v1 = 0; ((v1 >= monster.skills[v].length) ? false : true); v1 ++)
			{
				monster.skills[v][v1] = file.readShort();
			}
		}
		for (int v2 = 0; ((v2 > monster.dropTable.length - 1) ? false : true); v2 ++)
		{
			for (int v3 = 0; ((v3 > monster.dropTable[v2].length - 1) ? false : true); v3 ++)
			{
				monster.dropTable[v2][v3] = file.readShort();
			}
		}
		file.close();
		stream.close();
	}
	public void preloadSprites()
	{
		for (int m = 0; ((m >= core.battleScreen.partyMembers.length) ? false : true); m ++)
		{
			GameWorld.shared.load((new StringBuffer("/s/")).append(core.battleScreen.partyMembers[m].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(core.battleScreen.partyMembers[m].spriteId).append(".sprite").toString(), (int)core.battleScreen.partyMembers[m].imageId, (int)core.battleScreen.partyMembers[m].spriteId);
		}
		for (int n = 0; ((n >= core.battleScreen.enemies.length) ? false : true); n ++)
		{
			GameWorld.shared.load((new StringBuffer("/s/")).append(core.battleScreen.enemies[n].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(core.battleScreen.enemies[n].spriteId).append(".sprite").toString(), (int)core.battleScreen.enemies[n].imageId, (int)core.battleScreen.enemies[n].spriteId);
		}
	}
	public void loadHeadImages()
	{
		for (int c = 0; ((c >= core.battleScreen.partyMembers.length) ? false : true); c ++)
		{
			if ((core.battleScreen.partyMembers[c].playerImage == null) ? false : true)
			{
				continue;
			}
			core.battleScreen.partyMembers[c].playerImage = loadImage((new StringBuffer()).append("/h/").append(core.battleScreen.partyMembers[c].portraitId + 1).append(".png").toString());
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
		drawImageClip(loadingImages[0], 67, 125, 36 + 28 * (core.frameCount % 6) / 5, 13, 0, 0);
		fillRect(4654848, 30, 157, 180, 6, 0);
		fillRect(0, 31, 158, 178, 4, 0);
		if ((this.next.mode != 0) ? false : true)
		{
			drawText((new StringBuffer()).append(25 * step).append("%").toString(), 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
			fillRect(15319552, 31, 158, 44 * step, 4, 0);
		}
		else if ((this.next.mode != 2) ? false : true)
		{
			drawText((new StringBuffer()).append(14 * step).append("%").toString(), 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
			fillRect(15319552, 31, 158, 25 * step, 4, 0);
		}
		else if ((this.next.mode != 1) ? false : true)
		{
			drawText((new StringBuffer()).append(33 * step).append("%").toString(), 15319552, GameConstants.smallFont, 140, 142 - GameConstants.fontHeight, 0);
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
			if ((MainCanvas.currentScreen.mode != 3) ? false : true)
			{
				if ((lastTrack == -1) ? false : true)
				{
					musicTrack = lastTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if ((MainCanvas.currentScreen.mode != 2) ? false : true)
			{
				musicTrack = 8;
				if ((lastTrack == musicTrack) ? false : true)
				{
					 lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if ((MainCanvas.currentScreen.mode != 0) ? false : true)
			{
				setMusicTrack(GameScreen.mapManager.mapId);
				if ((lastTrack == musicTrack) ? false : true)
				{
					lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
			else if ((MainCanvas.currentScreen.mode != 1) ? false : true)
			{
				musicTrack = 0;
				if ((lastTrack == musicTrack) ? false : true)
				{
					lastTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
		}
	}
}
