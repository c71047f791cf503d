/*
 * Camera is the player-side Stats subclass. It holds the one static camera position, four
 * equipment slots, and the hero's levelling, targeting and movement within the map margin.
 * applyEquipment and advanceLevel add bonuses onto the inherited stats. clampStats then bounds
 * them, and HP and MP are refilled to the new maxima. findTarget writes the chosen actor into the
 * shared GameScreen.facingNpc and records the outcome in actionState. tryMove, warpTo and draw share
 * the static cameraX/cameraY with Stats.scrollCamera and Stats.drawEffect, so all heroes use one
 * view.
 */
import javax.microedition.lcdui.Image;

public class Camera extends Stats {
	/**
	 * Static, so every Camera and Stats.scrollCamera move one shared view; it is the map pixel
	 * shown at the screen's top-left, since draw subtracts it from posX and posY.
	 */
	public static short cameraX;	// 镜头在地图上的位置
	public static short cameraY;
	public static short panX;
	public static short panY;
	/**
	 * Stays -1 until findTarget finds a target, then becomes 1 if that actor's talkMode is 1 and 2
	 * otherwise; it is not reset when no target is found.
	 */
	public byte actionState = -1;
	public boolean visible;
	public static int partyGold;
	public short weaponId;
	public short armorId;
	public short helmetId;
	public short charmId;
	public ItemTemplate weapon;
	public ItemTemplate armor;
	public ItemTemplate helmet;
	public ItemTemplate charm;
	public byte weaponType;
	public byte armorType;
	public byte helmetType;
	public byte charmType;
	public short defaultWeaponId;
	public short defaultArmorId;
	public short defaultHelmetId;
	public short defaultCharmId;
	public static byte currentMapId;
	public Image playerImage;
	/**
	 * side 0 is what scrollCamera and the trigger checks test for, and the static camera is reset
	 * to the origin, so building any Camera moves the shared view.
	 */
	public Camera() {
		side = 0;
		cameraX = 0;
		cameraY = 0;
		// setSpeed must come first, because setFacing multiplies its step by the current
		// moveSpeed.
		setSpeed((byte)4, true);
		setFacing((byte)2);
		setMode((byte)0, true);
	}
    //应用装备加成 
	public void applyEquipment(ItemTemplate weaponItem, ItemTemplate armorItem, ItemTemplate helmetItem, ItemTemplate charmItem) {
		// Example: with three heroes and typeId 0, turnPriority becomes 3; with typeId 2 it becomes
		// 1.
		turnPriority = (byte)(Screen.heroes.length - typeId);
		
		// Each non-null item adds its eight fields in exactly this pairing (hpBonus into maxHp, mpBonus
		// into maxMp, and so on); nothing is reset first, so bonuses stack on whatever the stats
		// already hold.
		if(weaponItem != null) {
			maxHp += weaponItem.hpBonus;
			maxMp += weaponItem.mpBonus;
			attack += weaponItem.attackBonus;
			defense += weaponItem.defenseBonus;
			magicPower += weaponItem.magicBonus;
			spirit += weaponItem.spiritBonus;
			speed += weaponItem.speedBonus;
			criticalRate += weaponItem.luckBonus;
		}
		
		if(armorItem != null) {
			maxHp += armorItem.hpBonus;
			maxMp += armorItem.mpBonus;
			attack += armorItem.attackBonus;
			defense += armorItem.defenseBonus;
			magicPower += armorItem.magicBonus;
			spirit += armorItem.spiritBonus;
			speed += armorItem.speedBonus;
			criticalRate += armorItem.luckBonus;
		}
		
		if(helmetItem != null) {
			maxHp += helmetItem.hpBonus;
			maxMp += helmetItem.mpBonus;
			attack += helmetItem.attackBonus;
			defense += helmetItem.defenseBonus;
			magicPower += helmetItem.magicBonus;
			spirit += helmetItem.spiritBonus;
			speed += helmetItem.speedBonus;
			criticalRate += helmetItem.luckBonus;
		}
		
		if(charmItem != null) {
			maxHp += charmItem.hpBonus;
			maxMp += charmItem.mpBonus;
			attack += charmItem.attackBonus;
			defense += charmItem.defenseBonus;
			magicPower += charmItem.magicBonus;
			spirit += charmItem.spiritBonus;
			speed += charmItem.speedBonus;
			criticalRate += charmItem.luckBonus;
			// Only the charm slot also overwrites, rather than adds to, element and elementLevel.
			element = charmItem.element;
			elementLevel = charmItem.elementLevel;
		}
		
		clampStats();
		curHp = maxHp;
		curMp = maxMp;
	}
	
	public void updateTarget() {
    	findTarget(GameScreen.mapManager.currentLevel.actors);
	}
	
	/**
	 * Clears GameScreen.facingNpc, then takes the first actor in mode 0 whose typeId is set in
	 * Actor.interactive and that isNear reports as touching; a null list leaves no target. A previous
	 * target that is no longer chosen and has talkMode other than 0 gets effectId reloaded from
	 * GameScreen.npcScripts (its emote, or -1) and effectTick reset to 0.
	 */
	public void findTarget(Actor[] targetList) {
		Actor previousTarget = GameScreen.facingNpc;
		GameScreen.facingNpc = null;
		if (targetList != null) {
			for (int i = 0, len = targetList.length; i < len; i++) {
				if(targetList[i].mode == 0 && Actor.interactive[targetList[i].typeId] && isNear(targetList[i])) {
					GameScreen.facingNpc = targetList[i];
					GameScreen.facingNpc.setMode((byte)0, true);
					if(targetList[i].talkMode == 1) {
						actionState = 1;
						break;
					}
					actionState = 2;
					break;
				}
			}
		}
		
		if(previousTarget != null && previousTarget != GameScreen.facingNpc && previousTarget.talkMode != 0) {
			if(GameScreen.npcScripts[previousTarget.typeId].getEventId() >= 0) {
				previousTarget.effectId = GameScreen.npcScripts[previousTarget.typeId].getEmote();
			} else {
				previousTarget.effectId = -1;
			}
			previousTarget.effectTick = 0;
		}
		if(GameScreen.facingNpc != null && GameScreen.facingNpc.talkMode != 0 && GameScreen.facingNpc.cellY == 1) {
			GameScreen.facingNpc.effectId = 0;
		}
	}
	
	/**
	 * Changes position only while the feet stay at least one 16-pixel tile from every map edge;
	 * outside that margin, or when no branch below applies, it returns false and drops the hero to
	 * idle.
	 */
	public boolean tryMove() {
		boolean moved = false;
    	// 一个图块16像素，脚是在图块中央
    	if(posX + 0 >= 16 && posX + 0 < GameScreen.mapManager.currentLevel.pixelWidth - 16 && posY + 0 >= 16 && posY + 0 < GameScreen.mapManager.currentLevel.pixelHeight - 16) {
	    	// 求角色处于图块内的坐标
	    	int inTileX = (posX + 0) % 16;
	    	int inTileY = (posY + 0) % 16;
	    	// GameScreen.mapManager.currentLevel.walkable[地址+方向矫正+同侧顺方向下像素]
	    	switch(facing) {
	    	// Facing 1 or 3 shifts only posY: an in-tile Y greater than 8 moves down by moveSpeed,
	    	// below 8 moves up, and exactly 8 moves nothing. Example: posY 37 gives 37 % 16 = 5,
	    	// so only walkable[tileId + GameConstants.dx[facing]] is checked.
	    	case 1:
	    	case 3:
    			if(inTileY > 8 && GameScreen.mapManager.currentLevel.walkable[tileId + GameScreen.mapManager.currentLevel.columns + GameConstants.dx[facing]*1]) {
    				if(side == 0 && typeId == Screen.selectedHero) scrollCamera((byte)2, moveSpeed, moveSpeed);	// 向下
    				posY += moveSpeed;
    				moved = true;
    			} else if(inTileY < 8 && GameScreen.mapManager.currentLevel.walkable[tileId + GameConstants.dx[facing]*1]) {
    				if(side == 0 && typeId == Screen.selectedHero) scrollCamera((byte)0, moveSpeed, moveSpeed);	// 向上
    				posY -= moveSpeed;
    				moved = true;
				}
				break;
	    	// Facing 0 or 2 mirrors this on x, shifting only posX right when the in-tile X exceeds
	    	// 8 and left when it is below 8.
	    	case 0:
	    	case 2:
    			if(inTileX > 8 && GameScreen.mapManager.currentLevel.walkable[tileId + GameConstants.dy[facing]*GameScreen.mapManager.currentLevel.columns + 1]) {
    				if(side == 0 && typeId == Screen.selectedHero) scrollCamera((byte)1, moveSpeed, moveSpeed);	// 向右
    				posX += moveSpeed;
    				moved = true;
    			} else if(inTileX < 8 && GameScreen.mapManager.currentLevel.walkable[tileId + GameConstants.dy[facing]*GameScreen.mapManager.currentLevel.columns]) {
    				if(side == 0 && typeId == Screen.selectedHero) scrollCamera((byte)3, moveSpeed, moveSpeed);	// 向左
    				posX -= moveSpeed;
    				moved = true;
				}
	    		break;
			}
	    	// 获取当前图块序号， /16是由像素转换为图块的格式
	    	tileId = (short)(posX/16 + posY/16*GameScreen.mapManager.currentLevel.columns);
    	}
    	
    	if(!moved) {
			setMode((byte)0, true);
		}
    	return moved;
	}

	/**
	 * lastAnimIndex remembers the last animation drawn, so a changed animIndex restarts at tick 0.
	 * drawTransformed returns the next tick, which is kept for the next frame, and a positive
	 * animLoops drops by one each time that tick returns to 0.
	 */
	public void draw() {
		if (visible) {
			if(lastAnimIndex != animIndex) {
				lastAnimIndex = animIndex;
				animTick = 0;
			}
			if(animFlip == 1) {
				animTick = GameWorld.shared.drawTransformed(posX-cameraX+8, posY-cameraY+8, imageId, spriteId, animIndex, animTick, true);
			} else {
				animTick = GameWorld.shared.drawTransformed(posX-cameraX+8, posY-cameraY+8, imageId, spriteId, animIndex, animTick, false);
			}
			if(animLoops > 0 && animTick == 0) animLoops--;
		    drawEffect(effectId);
    	}
	}
	
	/**
	 * Puts the hero on the top-left pixel of the tile, then centres the camera 120 and 160 pixels
	 * away (half the 240 by 320 view) and clamps it to the map. Example: 20 columns and index 45
	 * give posX 80, posY 32, and cameraX -40 clamped to 0.
	 */
	public void warpTo(short index, byte dir) {
		setFacing(dir);
		setMode((byte)0, true);
		tileId = index;
    	posX = (short)(tileId % GameScreen.mapManager.currentLevel.columns * 16);
    	posY = (short)(tileId / GameScreen.mapManager.currentLevel.columns * 16);
    	// 镜头以角色为中心，并限制在地图范围内
    	cameraX = (short)(posX - 120 );
		if(cameraX < 0) {
			cameraX = 0;
		}else if (cameraX + 240 > GameScreen.mapManager.currentLevel.pixelWidth) {
			cameraX = (short)(GameScreen.mapManager.currentLevel.pixelWidth - 240);
		}
		cameraY = (short)(posY - 160);
		if(cameraY < 0) {
			cameraY = 0;
		}else if(cameraY + 320 > GameScreen.mapManager.currentLevel.pixelHeight) {
			cameraY = (short)(GameScreen.mapManager.currentLevel.pixelHeight - 320);
		}
	}
	
	/**
	 * At level 99 or above, only HP and MP are refilled. Otherwise level rises by one, and
	 * skillCount gains one per skills row whose column 1 equals the new value, up to
	 * GameConstants.settings[7]. Row typeId of GameConstants.levelUpGains is added to the eight stats.
	 */
	public void advanceLevel() {
		if(level >= 99) {
			curHp = maxHp;
			curMp = maxMp;
			clampStats();
		} else {
			level++;
			for(int i = 0; i < skills.length; i++) {
				if(level == skills[i][1] && skillCount < GameConstants.settings[7]) skillCount++;
			}
			
			maxHp += GameConstants.levelUpGains[typeId][0];
			maxMp += GameConstants.levelUpGains[typeId][1];
			attack += GameConstants.levelUpGains[typeId][2];
			defense += GameConstants.levelUpGains[typeId][3];
			magicPower += GameConstants.levelUpGains[typeId][4];
			spirit += GameConstants.levelUpGains[typeId][5];
			speed += GameConstants.levelUpGains[typeId][6];
			criticalRate += GameConstants.levelUpGains[typeId][7];
			
			clampStats();
			curHp = maxHp;
			curMp = maxMp;
		}
	}
	
	/**
	 * Bounds maxHp and maxMp to 0..9999, the four combat stats to 0..999, and speed and criticalRate
	 * to 0..100; for example, defense 1200 becomes 999.
	 */
	public void clampStats() {
		maxHp = Math.max(0, Math.min(maxHp, 9999));
		maxMp = (short)Math.max(0, Math.min(maxMp, 9999));
		attack = (short)Math.max(0, Math.min(attack, 999));
		defense = (short)Math.max(0, Math.min(defense, 999));
		magicPower = (short)Math.max(0, Math.min(magicPower, 999));
		spirit = (short)Math.max(0, Math.min(spirit, 999));
		speed = (short)Math.max(0, Math.min(speed, 100));
		criticalRate = (short)Math.max(0, Math.min(criticalRate, 100));
	}
}
