/**
 * NPC actor that moves inside a rectangular territory.
 * <p>
 * In mode 1 the actor chases the hero while the hero is near its
 * territory and starts a battle once it catches the hero.
 */
public class Actor extends Stats {

	/** Whether actors of each type are drawn. */
	public static boolean[] enabled=new boolean[GameConstants.settings[6]];

	public static boolean[] interactive=new boolean[GameConstants.settings[6]];

	/** Monster ids of the battle started when the hero is caught, per type. */
	public static short[][]battleMonsterIds = new short[GameConstants.settings[6]][3];

	public byte talkMode;
	public byte cellY;
	/** Territory width in cell units. */
	public byte width;
	/** Territory height in cell units. */
	public byte height;
	/** Movement mode: 0 = wander only, 1 = also chases the hero. */
	public byte mode;
	/** Cleared once the actor has caught the hero. */
	public boolean uncaught=true;
	/** Cell index of the territory's centre. */
	public short cellIndex;

	public short minX;
	public short minY;
	public short maxX;
	public short maxY;
	/** AI state: 0=idle, 1=wander, 2=chase, 3=reset */
	public byte state;
	/** Ticks to wander before picking a new state. */
	public short moveInterval;
	/** Ticks wandered so far. */
	public short moveCounter;
	/** Ticks to idle before picking a new state. */
	public short idleInterval;
	/** Current idle tick count. */
	public short idleCounter;

	/** Creates an actor with movement speed 2. */
	public Actor(){
		side=1;
		setSpeed((byte)2,true);
	}

	/**
	 * Computes the territory bounds around the actor's cell and initializes AI timers.
	 * @param columns map columns for index calculation
	 */
	public void layout(byte columns){
		// Example: columns 20, cellIndex 45, width 4 and height 2 give x=5, y=2, minX=48, minY=16,
		// maxX=112 and maxY=48.
		int x=cellIndex%columns;
		int y=cellIndex/columns;
		minX=(short)((x-width/2)*16);
		minY=(short)((y-height/2)*16);
		maxX=(short)(minX+(width*16));
		maxY=(short)(minY+(height*16));

		// The upper bound is the shorter territory side in pixels divided by moveSpeed; a 2-cell
		// side at speed 2 allows 16 ticks.
		moveInterval=(short)MainCanvas.randomInt(1,Math.min(width, height)*16/moveSpeed);
		idleInterval=(short)MainCanvas.randomInt(10,40);
		state=1;
	}

	/**
	 * Per-frame update. In mode 1 switches to chasing while the hero is near
	 * the territory, then dispatches to the active state handler.
	 */
	public void update(){

		// chase while the hero is near the territory
		if(mode==1){

			// Centres of the hero and the territory, with 8 added to reach the middle of a
			// 16-pixel tile.
			int[]heroCenter=new int[]{Screen.heroes[Screen.selectedHero].posX+8,Screen.heroes[Screen.selectedHero].posY+8};
			int[]territoryCenter=new int[]{minX+(width*16)/2,minY+(height*16)/2};
			// True when the hero's tile overlaps the territory; width 4, for example, allows (16 +
			// 64) / 2 = 40 pixels between centres.
			if(Math.abs(heroCenter[0]-territoryCenter[0])<(16+(width*16))/2&&Math.abs(heroCenter[1]-territoryCenter[1])<(16+height*16)/2){			
				state=2;
			}
			else if(state==2)state=3;
		}

		switch (state) {
			case 0: idle(); break;
			case 1: wander(); break;
			// A lastKey of 1 drops a chase back to idle, at the actor's own speed.
			case 2: if(Screen.lastKey==1){setSpeed(baseMoveSpeed,false);state=0;break;} chase(); break;
			case 3: reset(); break;
		}
	}

	/** Idle state: stands still, periodically decides next action. */
	private void idle() {
		setMode((byte)0,true);
		idleCounter++;
		if (idleCounter >= idleInterval) {
			idleCounter = 0;
			// Stay idle for 10..40 ticks
			idleInterval = (short)MainCanvas.randomInt(10, 40);
			//maybe wander again
			int next=MainCanvas.randomInt(0,100)%4;

			// Draws 0, 1, 2 and 3 map to states 0, 1, 0 and 1, so idle only leads to idle or
			// wander and never to chase.
			if(next==2)next=0;
			state = (byte) (next==3?1:next);
		}
	}

	/**
	 * Wandering state: moves in the current facing direction, turning when
	 * blocked, and randomly choosing a new direction and state on timer.
	 */
	private void wander() {

		// When the hero is visible, near, and facing opposite to this actor, the actor holds still
		// this tick.
		if(isTouchingHero()&&(Screen.heroes[Screen.selectedHero].facing+2)%4== facing)return;

		// Tries the other turns in shuffled order until one passes all three checks; if none does
		// (i reaches 3), the actor skips moving this tick.
		if(isTouchingHero()||isBlockedAhead()||isOutOfBounds(posX,posY)){
			int[] turns = MainCanvas.shuffledRange(3);
			int i;
			for(i=0;i<3;i++){
				setFacing((byte)((facing+turns[i])%4));
				
				if(isTouchingHero()&&(Screen.heroes[Screen.selectedHero].facing+2)%4== facing)return;

				if(!isTouchingHero()&&!isBlockedAhead()&&!isOutOfBounds(posX,posY))break;
			}
			if(i==3)return;
		}

		setMode((byte)1,true);

		step();

		moveCounter ++;
		if (moveCounter  >= moveInterval) {
			moveCounter  = 0;
			// recompute how many ticks to hold this new position
			moveInterval = (short)MainCanvas.randomInt(1,Math.min(width,height)*16/moveSpeed);
			setFacing((byte)(MainCanvas.randomInt(0,100)%4));

			// pick the next state
			int next=MainCanvas.randomInt(0,100)%4;
			if(next==2)next=0;
			state = (byte) (next==3?1:next); 
		}
	}

	/** Chase state: pursues the hero at speed 4; starts a battle on catching the hero. */
	private void chase(){

		setSpeed((byte)4,false);

		int dx=posX+8-(Screen.heroes[Screen.selectedHero].posX+8);
		int dy=posY+8-(Screen.heroes[Screen.selectedHero].posY+8);
		//hit 
		if(dx==0&&dy==0||isTouchingHero()){
			if(isTouchingHero())	{
					setSpeed(baseMoveSpeed,false);
					uncaught = false;
					Screen.core.gameScreen.startBattle(false,-1,battleMonsterIds[typeId]);
			}
			return;
		}

		int signX=dx<0?1:-1;
		int signY=dy<0?1:-1;

		// The sign factors cancel, so each step is the sign times dx² (or dy²) * moveSpeed / (dx²
		// + dy²), truncated. At moveSpeed 4 with dx=-30 and dy=-40, stepX=900*4/2500=1 and
		// stepY=1600*4/2500=2, doubled to 2 and 4.
		stepX=(byte)(signX*(-signX*dx*-signX*dx*moveSpeed/(dx*dx+dy*dy)));
		stepY=(byte)(signY*(-signY*dy*-signY*dy*moveSpeed/(dx*dx+dy*dy)));
		stepX*=2;
		stepY*=2;
		// The animation follows the axis with the larger step.
		if(Math.abs(stepX)>=Math.abs(stepY)){
			if(stepX>=0)setAnim((byte)3,(byte)0); else setAnim((byte)3,(byte)1);
		}
		else {
			if(stepY>=0)setAnim((byte)5,(byte)0); else setAnim((byte)4,(byte)0);
		}

		if(!isBlockedAhead()){
			posX+=stepX;
			posY+=stepY;
		}else {
			// When blocked on a diagonal approach, only the axis with the smaller distance is
			// tried, with at least a one-pixel step so a truncated zero still moves.
			if(dx!=0&&dy!=0){
				if(Math.abs(dx)>=Math.abs(dy)){
					stepX=0;stepY=(byte)(Math.abs(stepY)<1?(byte)signY:stepY);
					if(isBlockedAhead()==false)posY+=stepY;
				}					
				else {
					stepX=(byte)(Math.abs(stepX)<1?(byte)signX:stepX);stepY=0;
					if(isBlockedAhead()==false)posX+=stepX;
				}
			}
		}
		

		// Clamped to the map first and then to the territory, so the territory limits win.
		int maxX=GameScreen.mapManager.currentLevel.pixelWidth-16;
		int maxY=GameScreen.mapManager.currentLevel.pixelHeight-16;
		posX=(short)(posX<0?0:posX>maxX?maxX:posX);
		posY=(short)(posY<0?0:posY>maxY?maxY:posY);
        
		maxX=this.maxX-16;
		maxY=this.maxY-16;
		posX=(short)(posX<minX?minX:posX>maxX?maxX:posX);
		posY=(short)(posY<minY?minY:posY>maxY?maxY:posY);

		// Recomputes the cell under the actor's top-left corner after the move.
		tileId=(short)(posX/16+(posY/16)*GameScreen.mapManager.currentLevel.columns);

	}

	/** Reset state: restores speed and picks a new state with fresh random timers. */
	private void reset(){

		setSpeed(baseMoveSpeed,false);
		idleCounter = 0;
		idleInterval = (short)MainCanvas.randomInt(10, 40);
		moveCounter  = 0;
		// Fresh timers and a random facing, then the same 0-or-1 state draw as idle.
		moveInterval = (short)MainCanvas.randomInt(1,Math.min(width,height)*16/moveSpeed);
		setFacing((byte)(MainCanvas.randomInt(0,100)%4));

		int next=MainCanvas.randomInt(0,100)%4;
		if(next==2)next=0;
		state = (byte) (next==3?1:next);
	}

	private boolean isOutOfBounds(int posX,int posY){
		// Tests the position after the pending stepX and stepY, with the same 16-pixel inset as
		// chase.
		if(posX+stepX<=maxX-16&&posX+stepX>=minX&&posY+stepY<=maxY-16&&posY+stepY>=minY)return false;
	    else return true;
	}

	private boolean isTouchingHero(){
        if(Screen.heroes[Screen.selectedHero].visible)
		   if(isNear(Screen.heroes[Screen.selectedHero]))
		   return true;
		return false;
	}

	/** Draws the actor sprite when its type is enabled and, in mode 1, it has not caught the hero. */
	public void draw(){
		// In mode 1, an actor that has caught the hero is no longer drawn.
		if(mode==0&&enabled[typeId]||mode==1&& enabled[typeId]&&uncaught){

			// lastAnimIndex remembers the last drawn animation; switching animation restarts at
			// frame 0.
			if(lastAnimIndex!=animIndex){
				lastAnimIndex=animIndex;
				animTick=0;
			}

			if(animFlip==1){
				// imageId is passed as the image slot and spriteId as the sprite slot;
				// animFlip 1 draws through the mirror path.
				animTick=GameWorld.shared.drawTransformed(posX-Camera.cameraX+8,posY-Camera.cameraY+8,imageId,spriteId,animIndex,animTick,true);
			}
			else {
				animTick=GameWorld.shared.drawTransformed(posX-Camera.cameraX+8,posY-Camera.cameraY+8,imageId,spriteId,animIndex,animTick,false);
			}
			//animation end
			if(animLoops>0&&animTick==0)animLoops--;

			drawEffect(effectId);
		}

	}
}
