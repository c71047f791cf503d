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
			this.previous.update();
			if ((this.previous.mode == 2) && (this.next.mode != 1))
			{
				DataInputStream datainputstream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/man/").append(GameScreen.mapManager.mapId).append(".ff").toString()));
				try
				{
					datainputstream.readByte();
					datainputstream.readByte();
					datainputstream.readShort();
					short imageCount = datainputstream.readShort();
					SpriteRenderer.sprites = null;
					SpriteRenderer.sprites = new Image[imageCount];
					for (int spriteCount = 0; ((spriteCount >= imageCount) ? false : true); spriteCount++)
					{
						short spriteVariant = datainputstream.readShort();
						SpriteRenderer.sprites[spriteCount] = Screen.loadImage((new StringBuffer()).append("/mg/").append(spriteVariant).append(".png").toString());
					}
					short i0 = datainputstream.readShort();
					SpriteRenderer.tileImages = null;
					SpriteRenderer.tileImages = new Image[i0];
					for (int z = 0; ((z >= i0) ? false : true); z++)
					{
						byte b0 = datainputstream.readByte();
						for (int x = 0; ((x >= b0) ? false : true); x++)
						{
							datainputstream.readShort();
						}
						if ((SpriteRenderer.regionTable[z][0] == LevelLoader.tileSheetIndex) ? false : true)
						{
							continue;
						}
						SpriteRenderer.tileImages[z] = Image.createImage((int)SpriteRenderer.regionTable[z][3], (int)SpriteRenderer.regionTable[z][4]);
						SpriteRenderer.tileImages[z].getGraphics().drawRegion(SpriteRenderer.sprites[SpriteRenderer.regionTable[z][0]], (int)SpriteRenderer.regionTable[z][1], (int)SpriteRenderer.regionTable[z][2], (int)SpriteRenderer.regionTable[z][3], (int)SpriteRenderer.regionTable[z][4], b0 >= 6 ? (int)SpriteRenderer.regionTable[z][5] : 0, 0, 0, 0);					
					}
					SpriteRenderer.sprites[LevelLoader.tileSheetIndex] = null;
					datainputstream.close();
				}
				catch (IOException ioexception)
				{
					ioexception.printStackTrace();
				}
			}
		}
		int[] tmpx = { 0 };
		loadImages(mapTiles, tmpx, "l");
		MainCanvas.engine = this;
		transitioning = false;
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
				int[] tmp1 = { 1, 3, 4 };
				loadImages(menuIcons, tmp1, "wm");
				int[] tmp2 = { 3, 5, 8, 22, 30, 31, 12, 28 };
				loadImages(uiImages, tmp2, "n");
				GameWorld.shared.load((new StringBuffer("/s/")).append(399).append(".png").toString(), (new StringBuffer("/s/")).append(399).append(".sprite").toString(), 399, 399);
				int[] tmp3 = { 1, 2 };
				loadImages(hudImages, tmp3, "h");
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
					if ((this.frameImages[frameIds[i0]] == null) ? false : true)
					{
						continue;
					}
					this.frameImages[frameIds[i0]] = loadImage((new StringBuffer()).append("/b/").append(frameIds[i0]).append(".png").toString());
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
					if ((smallImages[smallIds[j2]] == null) ? false : true)
					{
						continue;
					}
					smallImages[smallIds[j2]] = loadImage((new StringBuffer()).append("/sm/").append(smallIds[j2]).append(".png").toString());
				}
				return true;
			}
		}
		return false;
	}
	private void loadMonsters(Monster[] enemies)
	{
		int[] tmp = new int[enemies.length];
		for (int j = 0; ((j >= enemies.length) ? false : true); j ++)
		{
			tmp[j] = j;
		}
		for (int j0 = 0; ((j0 >= enemies.length - 1) ? false : true); j0 ++)
		{
			for (int l01 = 0; ((l01 >= enemies.length - 1 - j0) ? false : true); l01 ++)
			{
				if ((enemies[tmp[l01]].typeId <= enemies[tmp[l01 + 1]].typeId) ? false : true)
				{
					int l02 = tmp[l01];
					tmp[l01] = tmp[l01 + 1];
					tmp[l01 + 1] = l02;
				}
			}
		}
		DataInputStream file = new DataInputStream(this.getClass().getResourceAsStream("/bin/mon.bin"));
		try
		{
			file.readShort();
			short stride = file.readShort();
			short prevRank = 0;
			byte[] monCache = new byte[stride];
			for (int l1 = 0; ((l1 >= tmp.length) ? false : true); l1 ++)
			{
				if ((l1 != 0) ? false : true)
				{
					file.skip((long)(enemies[tmp[0]].typeId * stride));
					file.readFully(monCache);
				}
				else if (enemies[tmp[l1]].typeId - prevRank > 0)
				{
					file.skip((long)((enemies[tmp[l1]].typeId - prevRank - 1) * stride));
					file.readFully(monCache);
				}
				readMonster(monCache, enemies[tmp[l1]]);
				prevRank = enemies[tmp[l1]].typeId;
			}
			file.close();
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}
	public void readMonster(byte[] page, Monster e) throws IOException
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(page);
		DataInputStream file = new DataInputStream(stream);
		e.nameId = e.typeId;
		file.readShort();
		e.imageId = file.readShort();
		e.spriteId = file.readShort();
		e.attackSkillId = file.readShort();
		e.element = file.readByte();
		e.elementLevel = file.readByte();
		e.level = file.readByte();
		e.curHp = e.maxHp = file.readInt();
		e.curMp = e.maxMp = file.readShort();
		e.attack = file.readShort();
		e.defense = file.readShort();
		e.magicPower = file.readShort();
		e.spirit = file.readShort();
		e.speed = file.readShort();
		e.criticalRate = file.readShort();
		e.expValue = file.readShort();
		e.goldValue = file.readShort();
		e.skillCount = (byte)GameConstants.settings[8];
		e.skills = new short[e.skillCount][2];
		for (int v = 0; ((v >= e.skills.length) ? false : true); v ++)
		{
			for (int v1 = 0; ((v1 >= e.skills[v].length) ? false : true); v1 ++)
			{
				e.skills[v][v1] = file.readShort();
			}
		}
		for (int v2 = 0; ((v2 > e.dropTable.length - 1) ? false : true); v2 ++)
		{
			for (int v3 = 0; ((v3 > e.dropTable[v2].length - 1) ? false : true); v3 ++)
			{
				e.dropTable[v2][v3] = file.readShort();
			}
		}
		file.close();
		stream.close();
	}
	public void preloadSprites()
	{
		for (int m = 0; ((m >= core.battleScreen.heroes2.length) ? false : true); m ++)
		{
			GameWorld.shared.load((new StringBuffer("/s/")).append(core.battleScreen.heroes2[m].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(core.battleScreen.heroes2[m].spriteId).append(".sprite").toString(), (int)core.battleScreen.heroes2[m].imageId, (int)core.battleScreen.heroes2[m].spriteId);
		}
		for (int n = 0; ((n >= core.battleScreen.enemies.length) ? false : true); n ++)
		{
			GameWorld.shared.load((new StringBuffer("/s/")).append(core.battleScreen.enemies[n].imageId).append(".png").toString(), (new StringBuffer("/s/")).append(core.battleScreen.enemies[n].spriteId).append(".sprite").toString(), (int)core.battleScreen.enemies[n].imageId, (int)core.battleScreen.enemies[n].spriteId);
		}
	}
	public void loadHeadImages()
	{
		for (int c = 0; ((c >= core.battleScreen.heroes2.length) ? false : true); c ++)
		{
			if ((core.battleScreen.heroes2[c].playerImage == null) ? false : true)
			{
				continue;
			}
			core.battleScreen.heroes2[c].playerImage = loadImage((new StringBuffer()).append("/h/").append(core.battleScreen.heroes2[c].portraitId + 1).append(".png").toString());
		}
	}
	public void onKeyPressed(int keyCode)
	{
	}
	public void onKeyReleased(int keyCode)
	{
	}
	public void update()
	{
	}
	public void draw()
	{
		drawHud();
	}
	public void reset()
	{
		if (!preloadStep())
		{
			step = 0;
			applyState();
			int[] tmp = {0};
			clearImages(mapTiles, tmp);
		}
	}
	public void onStateChanged(byte previousState, byte newState)
	{
	}
	private void drawHud()
	{
		fillRect(0, 0, 0, 240, 320, 0);
		drawPanel(0, 140, 240, 40);
		drawImageClip(mapTiles[0], 67, 125, 36 + 28 * (core.frameCount % 6) / 5, 13, 0, 0);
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
	private void applyState()
	{
		if (next != null)
		{
			next.enter(core);
			MainCanvas.engine = next;
			transitioning = false;
		}
		if (soundEnabled)
		{
			if ((MainCanvas.engine.mode != 3) ? false : true)
			{
				if ((lastSelected == -1) ? false : true)
				{
					musicTrack = lastSelected;
					loadMidi(musicTrack, -1);
				}
			}
			else if ((MainCanvas.engine.mode != 2) ? false : true)
			{
				musicTrack = 8;
				if ((lastSelected == musicTrack) ? false : true)
				{
					 lastSelected = musicTrack;
					loadMidi(musicTrack, -1);
				}
			}
			else if ((MainCanvas.engine.mode != 0) ? false : true)
			{
				setMusicTrack(GameScreen.mapManager.mapId);
				if ((lastSelected == musicTrack) ? false : true)
				{
					lastSelected = musicTrack;
					loadMidi(musicTrack, -1);
				}
			}
			else if ((MainCanvas.engine.mode != 1) ? false : true)
			{
				musicTrack = 0;
				if ((lastSelected == musicTrack) ? false : true)
				{
					lastSelected = musicTrack;
					loadMidi(musicTrack, -1);
				}
			}
		}
	}
}
