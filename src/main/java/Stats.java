/*
 * Base for heroes and monsters: pixel position with a derived tileId, combat numbers, animation
 * state and grid movement. setSpeed and setFacing fix a per-tick stepX/stepY. step, updateAction,
 * followPath and moveToward apply it, recompute tileId, and scroll the static Camera view for the
 * selected side-0 hero. findPath fills the static pathNodes through a breadth-first search over
 * the level's walkable grid. buildPathArray turns pathNodes into pathSteps and empties it, and
 * followPath then walks pathSteps; since pathNodes is shared, the two calls must run back to back.
 */
import java.util.Enumeration;
import java.util.Vector;

public abstract class Stats {
	public byte side;
	public short typeId;
	public byte moveMode;
	public short posX;
	public short posY;
	/*
	 一旦该数值超过角色帧宽度（一般应为一个瓦片宽度），即刷新角色(动态瓦片)当前*/
	public byte frameTick;
	public int curHp;
	public short curMp;
	public int maxHp;
	public short maxMp;
	public byte element;
	public byte elementLevel;
	public byte level;
	public int experience;
	public int nextLevelExp;
	public short attack;
	public short defense;
	public short magicPower;
	public short spirit;
	public short speed;
	public short criticalRate;
	public short nameId;
	public short portraitId;
	public short imageId;
	public short spriteId;
	public short attackSkillId;
	public short poisonTimer;
	public short burnTimer;
	public short[][] skills;
	public byte skillCount;
	public byte turnPriority;
	public byte battleSlot;
	public short offsetX;
	public short offsetY;
	public short battleStepX;
	public short battleStepY;
	public short homeX;
	public short homeY;
	/**
	 * While false, the next regen starts HP and MP from 0 before adding its tenth.
	 */
	public boolean statsReady = true;
	public boolean alive = true;
	public boolean blocking;
	public byte holdLastFrame;
	public byte queuedAction;
	public int statusAnimTick;
	public short attackBoost;
	public short defenseBoost;
	public short poisonDamage;
	public byte status;
	public boolean animDone;
	public boolean inBattleParty;
	public short lastAnimIndex = -1;
	public byte animIndex;
	public byte animFlip;
	public short animLoops = -1;
	public byte statusTurns;
	public int animTick;
	
	public short tileId;
	public byte facing;
	public byte moveSpeed;
	public byte baseMoveSpeed;
	public byte stepX;
	public byte stepY;
	/**
	 * Passed as the effect id to drawEffect, which draws nothing for negative values, so -1 means
	 * no effect.
	 */
	public byte effectId = -1;
	public int effectTick;
	public short effectLoops = -1;
	/**
	 * Static: one list for every instance, holding the search queue during findPath and the
	 * finished route afterwards.
	 */
	static Vector pathNodes = new Vector();	// 寻路队列与路线
	/**
	 * Each row is {tileX, tileY, facing on entering that tile}, filled by buildPathArray.
	 */
	public int[][] pathSteps;
	public int pathIndex;
	
	// 设置移动速度
	public void setSpeed(byte speed, boolean isBase) {
    	// stepX and stepY are not updated here, so the new speed reaches step only after a later
    	// setFacing.
    	this.moveSpeed = speed;
		if(isBase) {
    		this.baseMoveSpeed = this.moveSpeed;
    	}
    }
	// 根据移动方向设置新的移动方向和步长
	public void setFacing(byte face) {
    	// With a moveSpeed of 0 both steps become 0, so step leaves the position unchanged until
    	// speed and facing are set again.
    	this.facing = face;
    	this.stepX = (byte)(GameConstants.dx[this.facing]*moveSpeed);
    	this.stepY = (byte)(GameConstants.dy[this.facing]*moveSpeed);
    }
	// 按方向滚动镜头，并限制在地图范围内
	public void scrollCamera(byte dir, int moveX, int moveY) {
    	// The camera follows only once the character is at or past the view's middle (120 across,
    	// 160 down) in the travel direction, kept within 0..pixelWidth-240 and 0..pixelHeight-320;
    	// on a map smaller than the view those maxima are negative and cases 1 and 2 never scroll.
    	// Example: cameraX 100, posX 230 gives 130 >= 120, so a move of 4 makes 104. Cases 0 and 3
    	// also add the amounts, so they go up or left only when given negatives.
    	int camMaxX = GameScreen.mapManager.currentLevel.pixelWidth - 240;
    	int camMaxY = GameScreen.mapManager.currentLevel.pixelHeight - 320;
    	
    	switch(dir) {
    	case 0:
    		if(posY - Camera.cameraY <= 160 && Camera.cameraY > 0) {
	    		Camera.cameraY += moveY;
	    		Camera.cameraY = Camera.cameraY < 0 ? 0 : Camera.cameraY;// 上边界检查
	    	}
    		break;
    	case 1:
    		if(posX - Camera.cameraX >= 120 && Camera.cameraX < camMaxX) {
	    		Camera.cameraX += moveX;
	    		Camera.cameraX = Camera.cameraX > camMaxX ? (short)camMaxX : Camera.cameraX;// 右边界检查
	    	}
    		break;
    	case 2:
    		if(posY - Camera.cameraY >= 160 && Camera.cameraY < camMaxY) {
	    		Camera.cameraY += moveY;
	    		Camera.cameraY = Camera.cameraY > camMaxY ? (short)camMaxY : Camera.cameraY;// 下边界检查
	    	}
    		break;
    	case 3:
    		if(posX - Camera.cameraX <= 120 && Camera.cameraX > 0) {
	    		Camera.cameraX += moveX;
	    		Camera.cameraX = Camera.cameraX < 0 ? 0 : Camera.cameraX;// 左边界检查
	    	}
    		break;
    	}
    }
	// 每过若干逻辑调整一次坐标，与绘制协调工作
	public void step() {
		// The camera is scrolled against the position before the move. The new position is clamped
		// to 0..pixelWidth-16 and 0..pixelHeight-16; for example, pixelWidth 320 turns posX 310
		// into 304, and tileId follows the clamped value.
		if(side == 0 && typeId == Screen.selectedHero) scrollCamera(facing, stepX, stepY);
    	// 修改坐标
    	posX += stepX;
    	posY += stepY;
    	// 越界检查
    	int maxXPixels = GameScreen.mapManager.currentLevel.pixelWidth - 16;
    	int maxYPixels = GameScreen.mapManager.currentLevel.pixelHeight - 16;
    	posX = (short)(posX < 0 ? 0 : (posX > maxXPixels ? maxXPixels: posX));
    	posY = (short)(posY < 0 ? 0 : (posY > maxYPixels ? maxYPixels: posY));
    	// 修改地址(用于邻域处理)
    	tileId = (short)((posX)/16 + (posY)/16*GameScreen.mapManager.currentLevel.columns);
    }
	// 每逻辑处理角色身份对应的行为、维护与地图发生的事件
	public void updateAction() {
		// Only while moveMode is 1. In scene type 3, frameTick counts ticks, and every 16 /
		// moveSpeed ticks (4 at speed 4) the count of script entry scriptPos + parallelCount - 1
		// drops by one.
		if(this.moveMode == 1) {
			this.step();
			
    		// 动态贴图
    		if(Screen.core.gameScreen.screenId == 3) {
    			frameTick++;
    			if(frameTick >= 16/moveSpeed) {
					frameTick = 0;
					
    				Screen.core.gameScreen.script[GameScreen.scriptPos + GameScreen.parallelCount - 1].steps--;
    			}
    		}
    		
    		// 每次移动处理与触发(负责第一时间性)
    		if(side == 0 && typeId == Screen.selectedHero && Screen.core.gameScreen.screenId != 3) {
    			// Outside scene type 3, each trigger for the current map is tested. Columns 1..4
    			// form an inclusive pixel box for posX/posY, and column 5 goes to triggerEvent
    			// with touchedArea set to the trigger's index. Nothing marks a trigger as used, so
    			// it fires again on every moving tick inside its box.
    			int[] trigger;
    			for(int i = 0; i < Screen.core.gameScreen.eventAreas.size(); i++) {
    				trigger = ( int[])Screen.core.gameScreen.eventAreas.elementAt(i);
    				if(trigger[0] == GameScreen.mapManager.mapId){
    					if((posX + 0  >= trigger[1] && posX + 0 <= trigger[3] && posY + 0  >= trigger[2] && posY + 0 <= trigger[4])){
    						Screen.core.gameScreen.touchedArea = i;
        					Screen.core.gameScreen.triggerEvent(trigger[5]); // 5:事件触发
    					}
    				}
    			}
    		}
		}
	}
	// 沿路线移动，到达结点后前进到下一结点
	public void followPath() {
		// Needs buildPathArray first; pathIndex advances only when tileId matches the current
		// entry and the position sits exactly on the tile's top-left pixel, so each node is
		// reached fully before the next.
		if(this.moveMode == 1) {
			this.step();
			
			if(tileId == pathSteps[pathIndex][0] + pathSteps[pathIndex][1] * GameScreen.mapManager.currentLevel.columns 
					&& posX%16== 0 && posY%16 == 0/*刚好到达下一结点*/) {
				pathIndex++;
			}
		}
	}
	// 向目标坐标逐步移动，到达时返回true
	public boolean moveToward(int tarX, int tarY) {
		// One step per call, settling x before y: facing 3 or 1 toward tarX, then 0 or 2 toward
		// tarY. Returns true only when both coordinates equal the target exactly, and unlike step
		// it applies no map clamp.
		if (this.posX == tarX && this.posY == tarY) {
        	return true;
        } else if (this.posX != tarX) {
        	setFacing((byte)(this.posX - tarX > 0 ? 3 : 1));
        	setAnim((byte)-1, (byte)-1);
        	if(side == 0 && typeId == Screen.selectedHero) scrollCamera(facing, stepX, stepY);
        	this.posX += this.stepX;
        	tileId = (short)(this.posX / 16 + this.posY / 16*GameScreen.mapManager.currentLevel.columns);
        } else {
        	setFacing((byte)(this.posY - tarY > 0 ? 0 : 2));
        	setAnim((byte)-1, (byte)-1);
        	if(side == 0 && typeId == Screen.selectedHero) scrollCamera(facing, stepX, stepY);
        	this.posY += this.stepY;
        	tileId = (short)(this.posX / 16 + this.posY / 16*GameScreen.mapManager.currentLevel.columns);
        }
		return false;
	}
	// 设置所在图块
	public void setTile(short tile) {
    	this.tileId = tile;
    	this.posX = (short)(this.tileId % GameScreen.mapManager.currentLevel.columns * 16);
    	this.posY = (short)(this.tileId / GameScreen.mapManager.currentLevel.columns * 16);
    }
	// 角色移动状态标志
    public void setMode(byte mode, boolean resetAnimation) {
    	this.moveMode = mode;
    	if (resetAnimation) {
    		setAnim((byte)-1, (byte)-1);
    	}
    }
    // 行走动画帧
    public void setAnim(byte index, byte flip) {
    	// Two values other than -1 set the animation directly. Otherwise it follows moveMode and
    	// facing: walking uses 3 to 5 and standing 0 to 2, and facing 3 reuses facing 1's
    	// animation mirrored by animFlip 1. A facing outside 0..3 leaves both unchanged.
    	if(index != -1 && flip != -1) {//自定
    		animIndex = index;
    		animFlip = flip;
    	} else if(this.moveMode == 1) {//移动
    		switch(facing) {
    		case 0:
    			animIndex = 4;
    			animFlip = 0;
    			break;
    		case 1:
    			animIndex = 3;
    			animFlip = 0;
    			break;
    		case 2:
    			animIndex = 5;
				animFlip = 0;
				break;
    		case 3:
    			animIndex = 3;
				animFlip = 1;
				break;
    		}
    	} else {//静止
			switch (facing) {
			case 0:
				animIndex = 1;
				animFlip = 0;
				break;
			case 1:
				animIndex = 0;
				animFlip = 0;
				break;
			case 2:
				animIndex = 2;
				animFlip = 0;
				break;
			case 3:
				animIndex = 0;
				animFlip = 1;
				break;
			}
		}
    }
    // 3*3邻域查找
	public boolean isBlockedAhead() {
		// Returns true when a non-walkable tile in the 3x3 block around tileId has its centre
		// under 16 pixels away on both axes from this centre advanced one step; out-of-array
		// indices are skipped. Example: centre x 48 with stepX 4 gives 52, so a blocked tile
		// centred at 40 counts.
		int nextCenterX = posX + 0 + 8 + stepX;
		int nextCenterY = posY + 0 + 8 + stepY;
		for(int i = -1; i < 2; i++) {
			for(int j = -1; j < 2; j++) {
				if(tileId + i*GameScreen.mapManager.currentLevel.columns + j >= 0 && tileId + i*GameScreen.mapManager.currentLevel.columns + j < GameScreen.mapManager.currentLevel.walkable.length) {
					if(GameScreen.mapManager.currentLevel.walkable[tileId + i*GameScreen.mapManager.currentLevel.columns + j]) {
						continue;
					}
					int tile = tileId + i*GameScreen.mapManager.currentLevel.columns + j;
					int tileCenterX = tile % GameScreen.mapManager.currentLevel.columns * 16 + 8;
	        		int tileCenterY = tile / GameScreen.mapManager.currentLevel.columns * 16 + 8;
	        		if(Math.abs(nextCenterX - tileCenterX) < 16 && Math.abs(nextCenterY - tileCenterY) < 16) {
	        			return true;
	        		}
				} else {
					continue;
				}
			}
		}
		return false;
	}
	// 相邻判断
	public boolean isNear(Stats goal) {
		// Both axis gaps between goal's centre and this centre advanced one step must be under 16
		// pixels.
		int nextCenterX = posX + 0 + 8 + stepX;
		int nextCenterY = posY + 0 + 8 + stepY;
		int goalCenterX = goal.posX + 0 + 8;
		int goalCenterY = goal.posY + 0 + 8;
		return Math.abs(goalCenterX - nextCenterX) < 16 && Math.abs(goalCenterY - nextCenterY) < 16;
	}
	// 广度优先搜索
    public void findPath(short goalTileX, short goalTileY) {
		// The start cell gets the largest distance. A walkable neighbour takes one less only when
		// that raises its stored value, so larger means nearer the start and 0 means unreached;
		// cells at 1 or less do not spread further. Example on a 3x3 map: start 9, neighbours 8,
		// next ring 7.
		byte rows = GameScreen.mapManager.currentLevel.rows;//地图行
		byte cols = GameScreen.mapManager.currentLevel.columns;
		short[][] distances = new short[rows][cols];// 创建距离矩阵
		short startX = (short)(this.tileId % GameScreen.mapManager.currentLevel.columns);
		short startY = (short)(this.tileId / GameScreen.mapManager.currentLevel.columns);
		short initialDist = (short)Math.min(cols * rows, Short.MAX_VALUE);//32767
		short[] startNode = {startX, startY};
		pathNodes.removeAllElements();// 待遍历的队列
		pathNodes.addElement(startNode);
		distances[startY][startX] = initialDist;
		
		while(!pathNodes.isEmpty()) {
			short[] current = (short[])pathNodes.elementAt(0);
			for(int dir = 0; dir < 4; dir++) {
				if(distances[current[1]][current[0]] <= 1) {//当前点值
					continue;
				}
				
				short nextX = (short)(current[0] + GameConstants.dx[dir]);
				short nextY = (short)(current[1] + GameConstants.dy[dir]);
				
				if(nextX < 0 || nextX >= cols || nextY < 0 || nextY >= rows || !GameScreen.mapManager.currentLevel.walkable[nextY * cols + nextX]) {
					continue;
				}
				if(distances[current[1]][current[0]] - 1 > distances[nextY][nextX]) {
					distances[nextY][nextX] = (short)(distances[current[1]][current[0]] - 1);
					short[] next = {nextX, nextY};
					pathNodes.addElement(next);//新前置结点
				}
			}
			pathNodes.removeElementAt(0);//pop
		}
		
		// The backtrack climbs from the goal to an orthogonal neighbour exactly one higher,
		// prepending each, so pathNodes ends ordered start to goal; the loop stops on reaching
		// the start tile, and does not run for a goal the search never reached (left alone in
		// pathNodes, it gives a path with no step).
		int targetX = 0;
		int targetY = 0;
		short[] goalNode = {goalTileX, goalTileY};
		pathNodes.insertElementAt(goalNode, 0);
		
		// 从终点沿距离递增方向回溯到起点
		while((startX != goalTileX || startY != goalTileY) && distances[goalTileY][goalTileX] > 0) {
			for(int dir = 0; dir < 4; dir++) {
				int scanX = goalTileX + GameConstants.dx[dir];
				int scanY = goalTileY + GameConstants.dy[dir];
				
				if(scanX < 0 || scanX >= cols || scanY < 0 || scanY >= rows) {
					continue;
				}
				if(distances[scanY][scanX] > 0 && Math.abs(scanX - goalTileX) == 1 && Math.abs(scanY - goalTileY) == 0
					|| distances[scanY][scanX] > 0 && Math.abs(scanY - goalTileY) == 1 && Math.abs(scanX - goalTileX) == 0) {
					if(distances[scanY][scanX] - distances[goalTileY][goalTileX] == 1) {
						goalTileX = (short)scanX;
    					goalTileY = (short)scanY;
    					short[] node = {goalTileX, goalTileY};
    					pathNodes.insertElementAt(node, 0);
    					break;
					}
				}
			}
		}
		
		// 清理大型数组
		distances = null;
    }
	 // 将路线转为数组，并记录每步的方向
    public void buildPathArray() {
    	// Directions come from the move between consecutive nodes (x up 1, y up 2, x down 3, y
    	// down 0), and entry 0 keeps the current facing. pathIndex starts at 1 because entry 0 is
    	// the tile already occupied.
    	int pathLen = pathNodes.size();
    	pathSteps = new int[pathLen][3];
    	Enumeration nodes = pathNodes.elements();
    	
    	for(int i = 0; i < pathLen; i++) {
    		if(nodes.hasMoreElements()) {
    			short[] node = (short[])nodes.nextElement();
        		pathSteps[i][0] = node[0];
        		pathSteps[i][1] = node[1];
        		if(i == 0) {
        			pathSteps[i][2] = facing;
        		} else if(pathSteps[i-1][0] < pathSteps[i][0]) {
        			pathSteps[i][2] = 1;
        		} else if(pathSteps[i-1][1] < pathSteps[i][1]) {
        			pathSteps[i][2] = 2;
        		} else if(pathSteps[i-1][0] > pathSteps[i][0]) {
        			pathSteps[i][2] = 3;
        		} else if(pathSteps[i-1][1] > pathSteps[i][1]) {
        			pathSteps[i][2] = 0;
        		}
    		}
    	}
		pathNodes.removeAllElements();
		pathIndex = 1;
    }
    // 设置角色偏移值(正负无所谓)
    public void setOffset(short x, short y) {
    	offsetX = x;
    	offsetY = y;
    }
    // 设置战斗站位(坐标)
    public void setBattlePos(short x, short y) {
    	posX = x;
    	posY = y;
    }
    // 按步长移动战斗站位
    public void moveBy(int dx, int dy) {
    	posX += dx;
    	posY += dy;
    }
    // 设置动画并从头播放
    public void resetAnim(byte index) {
    	animIndex = index;
    	animTick = 0;
    }
    // 累加偏移
    public void addOffset(int x, int y) {
    	offsetX += x;
    	offsetY += y;
    }
    // 恢复HP、MP
    public void regen() {
    	// Restores a tenth of each maximum, rounded down, then clamps: maxHp 250 gives 25 back,
    	// while a maximum below 10 gives nothing.
    	if(!this.statsReady) {
    		this.statsReady = true;
    		curHp = 0;
    		curMp = 0;
    	}
    	curHp += this.maxHp/10;
		curMp += this.maxMp/10;
		curHp = Math.max(0, Math.min(curHp, this.maxHp));
		curMp = (short)Math.max(0, Math.min(curMp, this.maxMp));
    }
    // 处理攻击效果绘制
    public void drawEffect(byte effectId) {
    	// effectTick carries the effect's tick between calls, and a positive effectLoops drops
    	// once each time that tick returns to 0.
    	if(effectId < 0) return;
	    effectTick = GameWorld.shared.drawTransformed(posX - Camera.cameraX + 8, posY - Camera.cameraY + 8, 399, 399, effectId, effectTick, false);
	    if(effectLoops > 0 && effectTick == 0) effectLoops--;
    }
}
