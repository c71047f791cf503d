/*
 * Caches the tile map in a 272 by 352 pixel canvas (17 by 22 tiles) used as a wraparound buffer,
 * so scrolling paints only newly exposed tile rows or columns. loadMap creates currentLevel, then
 * initCanvas creates the canvas and forces a full paint. Each updateView then refreshes the buffer
 * for the camera and copies the 240 by 320 window out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
    public short mapId;
    public short npcFileId;
    public LevelLoader currentLevel;
    public LevelLoader levelToRelease;
    public Image canvasImage;
    Graphics canvasGraphics;
    public int firstTileX;
    public int firstTileY;
    public int lastTileX;
    public int lastTileY;
    public boolean needsFullRedraw;
	private final GameScreen gameState;

	public MapRenderer(GameScreen gameState) {
		this.gameState = gameState;
	}

	/**
	 * Looks through activeEvents from last to first for an npcFileOverrides row whose column 0 equals
	 * mapId and takes its column 1 as npcFileId, else defaultNpcFileId; currentLevel is built only on the first
	 * call.
	 */
	public void loadMap(short mapId, short defaultNpcFileId) {
		this.mapId = mapId;
		boolean found = false;
		
		int eventId;
		for(int i = Screen.core.gameScreen.activeEvents.size() - 1; i >= 0; i--) {
			eventId = ((Integer)Screen.core.gameScreen.activeEvents.elementAt(i)).intValue();
			
			for(int j = 0; j < Screen.core.gameScreen.events[eventId].npcFileOverrides.length; j++) {
				if(Screen.core.gameScreen.events[eventId].npcFileOverrides[j][0] == this.mapId) {
					this.npcFileId = Screen.core.gameScreen.events[eventId].npcFileOverrides[j][1];
					found = true;
					break;
				}
			}
			if(found) break;
		}
		
		if(!found) {
			this.npcFileId = defaultNpcFileId;
		}
		
		if(currentLevel == null) {
			this.currentLevel = new LevelLoader("/man/" + mapId + ".ff", "/man/" + this.npcFileId + ".npc", this.mapId);
		}
	}
	// 初始化地图缓存画布
	public void initCanvas() {
	    // No canvas is made when mapId is 0. A selected hero still on tileId 0 is placed by warpTo
	    // at GameConstants.settings[2], facing settings[3].
	    needsFullRedraw = true;
	    canvasImage = null;
	    if(mapId != 0) {
		    canvasImage = Image.createImage(17*16, 22*16);
		    canvasGraphics = canvasImage.getGraphics();
	    }
	    if(Screen.heroes[Screen.selectedHero].tileId == 0) {
	    	Screen.heroes[Screen.selectedHero].warpTo(GameConstants.settings[2], (byte)GameConstants.settings[3]);
	    }
	    System.gc();
	}
	// 按镜头位置更新缓存并绘制地图
	public void updateView(int cameraX, int cameraY) {
		// 注：在贴图循环过程中不应该改变这⼏个参数的值
		int leftGridX = cameraX/16;
		// The view spans at most 16 tile columns and 21 rows, which fit the 17 by 22 canvas
		// without two visible tiles sharing a cell. Only the strip beyond the recorded range is
		// painted; for example, cameraX moving from 0 to 16 raises the right column from 15 to 16,
		// painted at canvas x 256.
		int topGridY = cameraY/16;
		int rightGridX = (cameraX + 240)/16;
		int bottomGridY = (cameraY + 320)/16;
		if(needsFullRedraw) {
			needsFullRedraw = false;
			// 绘制全屏动态地图
			drawTiles(leftGridX, topGridY, rightGridX, bottomGridY);
			// 记录镜头范围
			firstTileX = leftGridX;
			firstTileY = topGridY;
			lastTileX = rightGridX;
			lastTileY = bottomGridY;
		}
		
		if(leftGridX != firstTileX || rightGridX != lastTileX) {
			// 左右有一侧扩展
			if(rightGridX > lastTileX) {
				drawTiles(lastTileX + 1, topGridY, rightGridX, bottomGridY);
			} else if(leftGridX < firstTileX) {
				drawTiles(leftGridX, topGridY, firstTileX - 1, bottomGridY);
			}
			// 记录镜头范围
			firstTileX = leftGridX;
			lastTileX = rightGridX;
		}
		
		if(topGridY != firstTileY || bottomGridY != lastTileY) {
			// 上下有一侧扩展
			if(bottomGridY > lastTileY) {
				drawTiles(leftGridX, lastTileY + 1, rightGridX, bottomGridY);
			} else if(topGridY < firstTileY) {
				drawTiles(leftGridX, topGridY, rightGridX, firstTileY - 1);
			}
			// 记录镜头范围
			firstTileY = topGridY;
			lastTileY = bottomGridY;
		}
		
		// Because the buffer wraps, the window is split into up to four copies where it crosses
		// the canvas edge. Example: cameraX 100 gives left 100 and right 340 % 272 = 68, so 172
		// pixels come from x 100 and 68 from x 0, placed at screen x 172.
		int cameraLeft = cameraX % 272;
		int cameraTop = cameraY % 352;
		int cameraRight = (cameraX + 240) % 272;
		int cameraBottom = (cameraY + 320) % 352;
		
		if(cameraRight > cameraLeft) {
			if(cameraBottom > cameraTop) {
				drawRegion(cameraLeft, cameraTop, 240, 320, 0, 0);
			} else {
				drawRegion(cameraLeft, cameraTop, 240, 320 - cameraBottom, 0, 0);
				drawRegion(cameraLeft, 0, 240, cameraBottom, 0, 320 - cameraBottom);
			}
		} else {
			if(cameraBottom > cameraTop) {
				drawRegion(cameraLeft, cameraTop, 240 - cameraRight, 320, 0, 0);
				drawRegion(0, cameraTop, cameraRight, 320, 240 - cameraRight, 0);
			} else {
				drawRegion(cameraLeft, cameraTop, 240 - cameraRight, 320 - cameraBottom, 0, 0);
				drawRegion(cameraLeft, 0, 240 - cameraRight, cameraBottom, 0, 320 - cameraBottom);
				drawRegion(0, cameraTop, cameraRight, 320 - cameraBottom, 240 - cameraRight, 0);
				drawRegion(0, 0, cameraRight, cameraBottom, 240 - cameraRight, 320 - cameraBottom);
			}
		}
	}
	// 绘制某瓦片列范围新缓存
	public void drawTiles(int tileStartX, int tileStartY, int tileEndX, int tileEndY) {
		// Canvas positions wrap at 272 and 352 pixels, the loops stop at the bounds of
		// currentLevel.tiles, and entries equal to 0xFF draw nothing.
		int startCanvasX = tileStartX*16 % (17*16);
		int canvasY = tileStartY*16 % (22*16);
	    for (int y = tileStartY; y <= tileEndY && y < currentLevel.tiles.length; y++) {
	    	int canvasX = startCanvasX;
	        for (int x = tileStartX; x <= tileEndX && x < currentLevel.tiles[y].length; x++) {
	        	short tileIndex = currentLevel.tiles[y][x];
	        	if (tileIndex != 0xFF) {
	        		this.canvasGraphics.drawImage(SpriteRenderer.tileImages[tileIndex], canvasX, canvasY, 0);
	            }
	            canvasX += 16;
	            if(canvasX >= 17*16) {
	            	canvasX -= 17*16;
	            }
	        }
	        canvasY += 16;
	        if(canvasY >= 22*16) {
            	canvasY -= 22*16;
	        }
	    }
	}
	// 抽切像素到指定坐标
	public void drawRegion(int sx, int sy, int sw, int sh, int dx, int dy) {
		// Passes destination first, then size and source origin, in Screen.drawImageClip's
		// argument order.
		Screen.drawImageClip(canvasImage, dx, dy, sw, sh, sx, sy);
	}
}
