import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class LevelLoader {
    
    public short pixelWidth;
    public short pixelHeight;
    public byte columns;
    public byte rows;
    public short[][] tiles;
    public boolean[] walkable;
    public Actor[] actors;
    public SpriteRenderer[] triggers;
    
    public static byte transparentIndex;
    byte[] entryData = null;
    
    public LevelLoader(String mapPath, String actorPath, short entry) {
        loadLevel(mapPath, actorPath, entry);
    }
    
    public void loadLevel(String mapPath, String actorPath, short entry) {
        DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
        DataInputStream actorStream = new DataInputStream(getClass().getResourceAsStream(actorPath));
        try {
            mapStream.readByte();
            mapStream.readByte();
            transparentIndex = (byte) mapStream.readShort();
            short spriteCount = mapStream.readShort();
            SpriteRenderer.sprites = new Image[spriteCount];
            for (int k = 0; k < spriteCount; k++) {
                short imageId = mapStream.readShort();
                SpriteRenderer.sprites[k] = Screen.loadImage("/mg/" + imageId + ".png");
            }
            short frameCount = mapStream.readShort();
            SpriteRenderer.frameTable = new short[frameCount][];
            SpriteRenderer.tileImages = new Image[frameCount];
            for (int k = 0; k < frameCount; k++) {
                byte partCount = mapStream.readByte();
                SpriteRenderer.frameTable[k] = new short[partCount];
                for (int l = 0; l < partCount; l++) {
                    SpriteRenderer.frameTable[k][l] = mapStream.readShort();
                }
                if (SpriteRenderer.frameTable[k][0] == transparentIndex) {
                    SpriteRenderer.tileImages[k] = Image.createImage(SpriteRenderer.frameTable[k][3],
                                                                     SpriteRenderer.frameTable[k][4]);
                    SpriteRenderer.tileImages[k].getGraphics().drawRegion(SpriteRenderer.sprites[SpriteRenderer.frameTable[k][0]],
                                                                          SpriteRenderer.frameTable[k][1], SpriteRenderer.frameTable[k][2],
                                                                          SpriteRenderer.frameTable[k][3], SpriteRenderer.frameTable[k][4],
                                                                          (partCount < 6 ? (byte)0 : SpriteRenderer.frameTable[k][5]),
                                                                          0, 0, 0);
                }
            }
            SpriteRenderer.sprites[transparentIndex] = null;
            short animCount = mapStream.readShort();
            SpriteRenderer.animTable = new short[animCount][][];
            for (int k = 0; k < animCount; k++) {
                short seqCount = mapStream.readShort();
                SpriteRenderer.animTable[k] = new short[seqCount][];
                for (int l = 0; l < seqCount; l++) {
                    short count = mapStream.readShort();
                    SpriteRenderer.animTable[k][l] = new short[count];
                    for (int m = 0; m < count; m++) {
                        SpriteRenderer.animTable[k][l][m] = mapStream.readShort();
                    }
                }
            }
            rows = mapStream.readByte();
            columns = mapStream.readByte();
            pixelWidth = (short)(columns*16);
            pixelHeight = (short)(rows*16);
            tiles = new short[rows][columns];
            for (int k = 0; k < rows; k++) {
                for (int l = 0; l < columns; l++) {
                    int tile = mapStream.readUnsignedByte();
                    tiles[k][l] = (short)tile;
                }
            }
            triggers = null;
            System.gc();
            short triggerCount = mapStream.readShort();
            triggers = new SpriteRenderer[triggerCount];
            for (int k = 0; k < triggerCount; k++) {
                triggers[k] = new SpriteRenderer(mapStream.readShort(), mapStream.readByte(), mapStream.readByte());
            }
            mapStream.close();
            walkable = new boolean[rows*columns];
            for (int k = 0; k < walkable.length; k++) {
                walkable[k] = true;
            }
            short blockCount = actorStream.readShort();
            for (int k = 0; k < blockCount; k++) {
                byte row = actorStream.readByte();
                byte col = actorStream.readByte();
                walkable[row*columns + col] = false;
            }
            actors = new Actor[actorStream.readShort()];
            for (int k = 0; k < actors.length; k++) {
                actors[k] = new Actor();
                actors[k].typeId = actorStream.readShort();
                byte row = actorStream.readByte();
                byte col = actorStream.readByte();
                actors[k].tileId = actors[k].cellIndex = (short)(col + row*columns);
                actors[k].posX = (short)(col*16);
                actors[k].posY = (short)(row*16);
                loadEntryData(actors[k].typeId);
                DataInputStream entryStream = new DataInputStream(new ByteArrayInputStream(entryData));
                try {
                    entryStream.readShort();
                    actors[k].facing = entryStream.readByte();
                    actors[k].talkMode = entryStream.readByte();
                    actors[k].imageId = entryStream.readShort();
                    actors[k].spriteId = entryStream.readShort();
                    actors[k].animIndex = entryStream.readByte();
                    actors[k].animFlip = entryStream.readByte();
                    actors[k].cellY = entryStream.readByte();
                    actors[k].width = entryStream.readByte();
                    actors[k].height = entryStream.readByte();
                    actors[k].mode = entryStream.readByte();
                    
                    // -2 marks a parameter that takes its value from the entry record
                    for (int l = 0; l < Actor.battleMonsterIds[actors[k].typeId].length; l++) {
                        if (Actor.battleMonsterIds[actors[k].typeId][l] == -2) {
                            Actor.battleMonsterIds[actors[k].typeId][l] = entryStream.readShort();
                        } else {
                            entryStream.readShort();
                        }
                    }
                    if (actors[k].width > 0 && actors[k].height > 0) {
                        actors[k].layout(columns);
                    }
                    GameScreen.npcScripts[actors[k].typeId].insertValues(GameScreen.mapManager.manId, (short)-1, (byte)-1, entryStream.readShort(), entryStream.readByte(), true);
                    if (GameScreen.npcScripts[actors[k].typeId].getEventId() >= 0) {
                        actors[k].effectId = GameScreen.npcScripts[actors[k].typeId].getEmote();
                        actors[k].effectTick = 0;
                    }
                    placeActor(actors[k], actors[k].animIndex, actors[k].animFlip);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    entryData = null;
                }
            }
            actorStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadEntryData(short entry) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/ec.bin"));
        try {
            stream.readShort();
            short count = stream.readShort();
            stream.skipBytes(entry*count);
            entryData = new byte[count];
            stream.readFully(entryData, 0, entryData.length);
            stream.close();
        } catch (Exception e) {
            
        }
    }
    
    private void placeActor(Actor actor, byte tileX, byte tileY) {
        
        actor.setFacing(actor.facing);
        actor.setMode((byte)0, false);
        actor.setAnim(tileX, tileY);
    }

}
