/*
 * Loads sprite images and binary sprite animation data into numbered slots, then draws one
 * animation frame at a time with MIDP Graphics.drawRegion. load reads three tables into parallel
 * arrays indexed by sprite slot: regions (source rectangles), parts (lists of region placements
 * with position and transform) and sequences (a transform plus a list of part indices).
 * drawTransformed stores the sequence and frame position in sequenceIndex and framePosition, and paint
 * then reads them together with offsetX and offsetY. Because this state is shared, set the sequence
 * and frame position before every paint; callers use the single shared instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld{

	/**
	 * orientationTable[a][b] is the drawRegion transform that results from combining block
	 * transform a with sequence transform b. Row and column 0 are the identity and each row is a
	 * permutation; for example, [2][3] is 1.
	 */
	public static int[][] orientationTable = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0}
	};
	/**
	 * Only column 2 is used, by mirror. It swaps 0↔2, 1↔3, 4↔5 and 6↔7, so applying it twice
	 * restores the original transform.
	 */
	public static int[][] rotationTable = {
		{6, 5, 2, 1},
		{7, 4, 3, 0},
		{4, 7, 0, 3},
		{5, 6, 1, 2},
		{1, 2, 5, 6},
		{0, 3, 4, 7},
		{3, 0, 7, 4},
		{2, 1, 6, 5}
	};

	/**
	 * sequences[s][q] holds {length, frame count, transform, part indices...}; in the extended
	 * layout each frame takes two ints.
	 */
	int[][][] sequences=new int[400][][];
	int[] sequenceCounts=new int[400];//sequence count	
	/**
	 * partData[s][p] holds {length, placement count, block count} followed by 4-int groups; paint
	 * reads the first placement-count groups as {region index, x, y, transform}.
	 */
	int[][][] partData=new int[400][][];
	int[] partCounts=new int[400];//part count
	/**
	 * regions[s][r] holds {sx, sy, width, height}, a source rectangle inside the slot's image.
	 */
	int[][][] regions=new int[400][][];
	int[] regionCounts=new int[400];//region count		
	/**
	 * For each sequence, the number of frames whose part has a nonzero block count.
	 */
	int[][] visibleCounts=new int[400][];//visibleCount

	/**
	 * Sequence index and frame position that paint reads; setSequence and setFramePosition write them.
	 */
	int sequenceIndex;
	int framePosition;

	Image[] images = new Image[400];
	int offsetX;
	int offsetY;
	/**
	 * Shared by all slots. loaded becomes true after the first complete file and unload does not
	 * clear it; extended tells whether the file being read has two ints per frame.
	 */
	boolean loaded;
	byte flags;
	boolean extended;	

	public static GameWorld shared=new GameWorld();

	public void load(String imageFile,String dataFile,int imageIdx,int spriteIdx){

		try {			
		    // The image is loaded only into an empty slot, and the data is skipped when the sprite
		    // slot already has regions, so repeat calls read nothing more.
		    if(images[imageIdx]==null)setImage(Image.createImage(imageFile),imageIdx);
			if(regions[spriteIdx]!=null)return;

			InputStream is = getClass().getResourceAsStream(dataFile);
			DataInputStream in=new DataInputStream(is);
			int magic=in.readInt();
			// A stream without the expected leading id throws, which ends in the catch below.
			if(magic!=0x53505258)throw new Exception("invalid SpriteX format\n");

			flags=in.readByte();
			extended=(flags&1)!=0;

			regionCounts[spriteIdx]=in.readInt();
			regions[spriteIdx]=new int[regionCounts[spriteIdx]][4];
			
			for(int i=0; i<regionCounts[spriteIdx]; i++){
				regions[spriteIdx][i][0]=in.readInt();
				regions[spriteIdx][i][1]=in.readInt();
				regions[spriteIdx][i][2]=in.readInt();
				regions[spriteIdx][i][3]=in.readInt();
			}

			partCounts[spriteIdx]=in.readInt();
			partData[spriteIdx]=new int[partCounts[spriteIdx]][];
			
			for(int i=0; i<partCounts[spriteIdx]; i++){
				// The per-part placement count replaces the region total in
				// regionCounts[spriteIdx]; the region table was already sized from it.
				regionCounts[spriteIdx]=in.readInt();
				int blockCount=in.readInt();// block count
				// Example: 2 placements and 1 block give 3 + 2*4 + 1*4 = 15 ints.
				int partLength=3+regionCounts[spriteIdx]*4+blockCount*4;
				partData[spriteIdx][i]=new int[partLength];// block data: length, region count, block count, regions, blocks
				partData[spriteIdx][i][0]=partLength;
				partData[spriteIdx][i][1]=regionCounts[spriteIdx];
				partData[spriteIdx][i][2]=blockCount;
				int k=3;
				
				for(int j=0; j<regionCounts[spriteIdx]; j++){
					partData[spriteIdx][i][0+k]=in.readInt();
					partData[spriteIdx][i][1+k]=in.readInt();
					partData[spriteIdx][i][2+k]=in.readInt();
					partData[spriteIdx][i][3+k]=in.readInt();
					k+=4;
				}
				for(int j=0; j<blockCount; j++){
					partData[spriteIdx][i][0+k]=in.readInt();
					partData[spriteIdx][i][1+k]=in.readInt();
					partData[spriteIdx][i][2+k]=in.readInt();
					partData[spriteIdx][i][3+k]=in.readInt();
					k+=4;
				}
			}

			sequenceCounts[spriteIdx]=in.readInt();
			sequences[spriteIdx]=new int[sequenceCounts[spriteIdx]][];
			
			visibleCounts[spriteIdx]=new int[sequenceCounts[spriteIdx]];
			
			// Extended frames are a part index plus one more int, giving 3 + 2*frameCount ints;
			// otherwise the array holds 3 + frameCount.
			if(extended){
				for(int i=0; i<sequenceCounts[spriteIdx]; i++){
					int frameCount=in.readInt();
					int len=3+2*frameCount;
					sequences[spriteIdx][i]=new int[len];
					visibleCounts[spriteIdx][i]=0;					
					sequences[spriteIdx][i][0]=len;
					sequences[spriteIdx][i][1]=frameCount;
					sequences[spriteIdx][i][2]=in.readInt();
					int k=3;
					for(int j=0; j<frameCount; j++){
						sequences[spriteIdx][i][k]=in.readInt();
						sequences[spriteIdx][i][k+1]=in.readInt();
						// The part index must be below the part count for this lookup to succeed.
						if(partData[spriteIdx][sequences[spriteIdx][i][k]][2]>0)
						visibleCounts[spriteIdx][i]++;						
						k+=2;
					}
				}
			}
			else{
				for(int i=0; i<sequenceCounts[spriteIdx]; i++){
					int frameCount=in.readInt();
					int len=3+1*frameCount;
					sequences[spriteIdx][i]=new int[len];
					visibleCounts[spriteIdx][i]=0;					
					sequences[spriteIdx][i][0]=len;
					sequences[spriteIdx][i][1]=frameCount;
					sequences[spriteIdx][i][2]=in.readInt();
					int k=3;
					for(int j=0; j<frameCount; j++){
						sequences[spriteIdx][i][k]=in.readInt();
						if(partData[spriteIdx][sequences[spriteIdx][i][k]][2]>0)
						visibleCounts[spriteIdx][i]++;						
						k++;
					}
				}
			}
			loaded=true;
			is.close();
		}catch(Exception e){
			e.printStackTrace();
			// a later load reads the slot's data again
			unload(-1,spriteIdx);
		}
		

	}

	public void unload(int imageIdx,int spriteIdx){
		// Out-of-range indices are ignored; clearing regions lets a later load read the slot's
		// data again.
		if(imageIdx>=0&&imageIdx<images.length)images[imageIdx]=null;
		if(spriteIdx>=0&&spriteIdx<sequences.length){
			sequences[spriteIdx]=null;sequenceCounts[spriteIdx]=0;
			partData[spriteIdx]=null;partCounts[spriteIdx]=0;
			regions[spriteIdx]=null;regionCounts[spriteIdx]=0;
		}
	}

	public void setImage(Image image,int imageIdx){
		if(images[imageIdx]==null)images[imageIdx]=image;
	}

	public void setSequence(int sequenceIdx){
		sequenceIndex=sequenceIdx;
	}

	public void setFramePosition(int spriteIdx,int sequenceIdx,int framePos){
		// Valid positions run from 0 to frameCount-1 of sequence sequenceIdx in sprite slot spriteIdx.
		if(framePos<0 || framePos>=getFrameCount(spriteIdx,sequenceIdx)) 
		    throw new IndexOutOfBoundsException();	
		framePosition=framePos;
	} 

	void mirror(int spriteIdx){
		// Changes the stored transform in place, so every later paint sees it until mirror runs
		// again.
		int transform=sequences[spriteIdx][sequenceIndex][2];
		sequences[spriteIdx][sequenceIndex][2]=rotationTable[transform][2];
	}

	public int nextFrame(int spriteIdx,int sequenceIdx,int framePos){
		// Wraps after the last frame: with 4 frames, framePos 3 gives 0.
		return (framePos+1)%getFrameCount(spriteIdx,sequenceIdx);
	} 

	public int getFrameCount(int spriteIdx,int sequenceIdx){
		return sequences[spriteIdx][sequenceIdx][1];
	}

	/** The part index at frame position framePos: adding 3 skips the header ints, and extended frames take two ints each. */
	public int getPart(int spriteIdx,int sequenceIdx,int framePos){
		return sequences[spriteIdx][sequenceIdx][framePos*(sequences[spriteIdx][sequenceIdx][0]-3)/sequences[spriteIdx][sequenceIdx][1]+3];
	}


	/**
	 * imageIdx picks the image, spriteIdx the sprite slot, sequenceIdx the sequence and framePos the
	 * frame position; the returned next position lets a caller advance one frame per draw.
	 */
	public int drawTransformed(int x,int y,int imageIdx,int spriteIdx,int sequenceIdx,int framePos,boolean mirrored){

			setSequence(sequenceIdx);
			setFramePosition(spriteIdx,sequenceIdx,framePos);
			Screen.graphics.translate(x, y);
			// After the translate the clip is relative to (x, y), giving a 480×640 window centred
			// on the draw point.
			Screen.graphics.setClip(-240,-320,480,640); //initClip
			if(mirrored){
				// The second mirror call undoes the first, so the shared sequence data is
				// unchanged after drawing.
				mirror(spriteIdx);
				paint(Screen.graphics,imageIdx,spriteIdx);
				mirror(spriteIdx);
			}else paint(Screen.graphics,imageIdx,spriteIdx);
			Screen.graphics.translate(-x, -y);
			return nextFrame(spriteIdx,sequenceIdx,framePos);
	}

	public void paint(Graphics g, int imageIdx,int spriteIdx) {

		if(g==null)throw new NullPointerException();

		if(!loaded)return;

		int sequenceTransform=sequences[spriteIdx][sequenceIndex][2];  //trans
		
		// With sequence transform 0, each placement is drawn with its own transform at its stored
		// offset.
		if(sequenceTransform==0){
			int part=getPart(spriteIdx,sequenceIndex,framePosition);  //partidx
			int size=partData[spriteIdx][part][1];
	
			for(int i=0,j=3;i<size;i++){		
				
				int regionIdx=partData[spriteIdx][part][0+j];			
				int blockX=partData[spriteIdx][part][1+j]+offsetX;  //block position
				int blockY=partData[spriteIdx][part][2+j]+offsetY;
				int blockTrans=partData[spriteIdx][part][3+j];

				int sx=regions[spriteIdx][regionIdx][0];
				int sy=regions[spriteIdx][regionIdx][1];
				int width=regions[spriteIdx][regionIdx][2];
				int height=regions[spriteIdx][regionIdx][3];

				drawRegion(g,images[imageIdx], sx,sy, width,height, blockTrans, blockX,blockY, 0);
				j+=4;				
			}	
		}
		else{

			int part=getPart(spriteIdx,sequenceIndex,framePosition);
			int size=partData[spriteIdx][part][1];
	
			for(int i=0,j=3;i<size;i++){
		
				int regionIdx=partData[spriteIdx][part][0+j];			
				int blockX=partData[spriteIdx][part][1+j]+offsetX;  //block position
				int blockY=partData[spriteIdx][part][2+j]+offsetY;
				int blockTrans=partData[spriteIdx][part][3+j];

				int sx=regions[spriteIdx][regionIdx][0];
				int sy=regions[spriteIdx][regionIdx][1];
				int w=regions[spriteIdx][regionIdx][2];
				int h=regions[spriteIdx][regionIdx][3];

				// checkx and checky are the negated block offsets; the switch mirrors or swaps
				// them so the whole part turns about the draw origin.
				int checkx=offsetX-blockX;
				int checky=offsetY-blockY;
				int combinedTrans=orientationTable[blockTrans][sequenceTransform];

				switch(sequenceTransform){
				case 0:
					break;
				case 1:
					blockY=offsetY-(combinedTrans>=4?w-checky:h-checky);
					break;
				case 2:					                    					
					// MIDP transforms 4 to 7 turn a region by 90 or 270 degrees, so its drawn
					// width is h rather than w (and its drawn height w, in cases 1 and 3).
					blockX=offsetX-(combinedTrans>=4?h-checkx:w-checkx);	
					break;
				case 3:
					blockX=offsetX-(combinedTrans>=4?h-checkx:w-checkx);
					blockY=offsetY-(combinedTrans>=4?w-checky:h-checky);
					break;
				case 4:
					blockX=offsetX-checky;
					blockY=offsetY-checkx;
					break;
				case 5:
					blockX=offsetX-(h-checky);
					blockY=offsetY-checkx;
					break;
				case 6:
					blockX=offsetX-checky;
					blockY=offsetY-(w-checkx);
					break;
				case 7:
					blockX=offsetX-(h-checky);
					blockY=offsetY-(w-checkx);
					break;
				}

				// Example: sequence transform 3 with a 16×8 region at (4, 2) and zero offsets
				// gives checkx=-4 and checky=-2, so blockX=-20 and blockY=-10, mirroring the
				// rectangle across both axes.
				drawRegion(g,images[imageIdx], sx,sy, w,h, combinedTrans, blockX,blockY, 0);

				j+=4;				
			}	
		}
	}

	public static void drawRegion(Graphics g,Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor){
	 		g.drawRegion(src, x_src, y_src, width, height,transform,  x_dest,y_dest,anchor);			
	}
	
}
