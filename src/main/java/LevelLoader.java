/*
 * Builds a level from two resource streams. The map stream fills SpriteRenderer's static image,
 * region and animation tables, the tile grid and the decorations; the actor stream marks blocked
 * cells and places actors. Each actor's settings come from a fixed-size record that loadEntryData
 * reads into entryData and that is released after use. The grid uses 16-pixel cells stored
 * row-major. Because the static SpriteRenderer tables and tileSheetIndex are reassigned on each
 * load, loading a level replaces the previous level's shared graphics.
 */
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
    public SpriteRenderer[] decorations;
    
    /**
     * Index into SpriteRenderer.sprites of the tile sheet, whose regions are pre-cut into
     * tileImages.
     */
    public static byte tileSheetIndex;
    /**
     * Holds one actor's record only between loadEntryData and the end of that actor's setup.
     */
    byte[] entryData = null;
    
    public LevelLoader(String mapPath, String actorPath, short mapId) {
        loadLevel(mapPath, actorPath, mapId);
    }
    
    public void loadLevel(String mapPath, String actorPath, short mapId) {
        DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
        DataInputStream actorStream = new DataInputStream(getClass().getResourceAsStream(actorPath));
        try {
            // The two leading bytes are not used.
            mapStream.readByte();
            mapStream.readByte();
            tileSheetIndex = (byte) mapStream.readShort();
            short imageCount = mapStream.readShort();
            SpriteRenderer.sprites = new Image[imageCount];
            for (int k = 0; k < imageCount; k++) {
                // Each id names an image loaded from /mg/<id>.png, and its position in the array
                // is the index that region entries refer to.
                short imageId = mapStream.readShort();
                SpriteRenderer.sprites[k] = Screen.loadImage("/mg/" + imageId + ".png");
            }
            short regionCount = mapStream.readShort();
            SpriteRenderer.regionTable = new short[regionCount][];
            SpriteRenderer.tileImages = new Image[regionCount];
            for (int k = 0; k < regionCount; k++) {
                // A region entry is a byte length followed by that many shorts: image index,
                // source x and y, width, height and, when the length is at least 6, a transform.
                byte entryLength = mapStream.readByte();
                SpriteRenderer.regionTable[k] = new short[entryLength];
                for (int l = 0; l < entryLength; l++) {
                    SpriteRenderer.regionTable[k][l] = mapStream.readShort();
                }
                // Only regions on the tile sheet are copied into their own images; the other
                // regions keep a null tileImages slot.
                if (SpriteRenderer.regionTable[k][0] == tileSheetIndex) {
                    SpriteRenderer.tileImages[k] = Image.createImage(SpriteRenderer.regionTable[k][3],
                                                                     SpriteRenderer.regionTable[k][4]);
                    SpriteRenderer.tileImages[k].getGraphics().drawRegion(SpriteRenderer.sprites[SpriteRenderer.regionTable[k][0]],
                                                                          SpriteRenderer.regionTable[k][1], SpriteRenderer.regionTable[k][2],
                                                                          SpriteRenderer.regionTable[k][3], SpriteRenderer.regionTable[k][4],
                                                                          (entryLength < 6 ? 0 : SpriteRenderer.regionTable[k][5]),
                                                                          0, 0, 0);
                }
            }
            // The sheet is released only after all its regions are cut out, so tiles must be drawn
            // from tileImages.
            SpriteRenderer.sprites[tileSheetIndex] = null;
            short animCount = mapStream.readShort();
            SpriteRenderer.animTable = new short[animCount][][];
            // Animations are nested: each one has a count of sequences, and each sequence has a
            // count of shorts.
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
            // Rows come before columns in the stream. Each cell is 16 pixels, so, for example, 20
            // columns make a pixelWidth of 320.
            rows = mapStream.readByte();
            columns = mapStream.readByte();
            pixelWidth = (short)(columns*16);
            pixelHeight = (short)(rows*16);
            tiles = new short[rows][columns];
            for (int k = 0; k < rows; k++) {
                for (int l = 0; l < columns; l++) {
                    // Read unsigned, so tile ids range from 0 to 255.
                    tiles[k][l] = (short)mapStream.readUnsignedByte();
                }
            }
            // The previous level's decorations are dropped and a collection is requested before
            // the new array is allocated.
            decorations = null;
            System.gc();
            short decorationCount = mapStream.readShort();
            decorations = new SpriteRenderer[decorationCount];
            for (int k = 0; k < decorationCount; k++) {
                decorations[k] = new SpriteRenderer(mapStream.readShort(), mapStream.readByte(), mapStream.readByte());
            }
            mapStream.close();
            // Every cell starts walkable, and the actor stream then lists blocked cells as row and
            // column pairs indexed row*columns + col. For example, row 2, column 3 of a 10-column
            // map is index 23.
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
                // tileId and cellIndex start as the same row-major cell index, and the pixel
                // position is the cell's top-left corner.
                actors[k].tileId = actors[k].cellIndex = (short)(col + row*columns);
                actors[k].posX = (short)(col*16);
                actors[k].posY = (short)(row*16);
                loadEntryData(actors[k].typeId);
                DataInputStream entryStream = new DataInputStream(new ByteArrayInputStream(entryData));
                try {
                    // The record's first short is skipped. The fields below follow in a fixed
                    // order, so reading them in a different order would misalign every later
                    // value.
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
                        // A short is read for every slot, used or not, so the stream stays
                        // aligned. The value is written into the shared table, so a later actor of
                        // the same type finds no -2 there and its values are skipped.
                        if (Actor.battleMonsterIds[actors[k].typeId][l] == -2) {
                            Actor.battleMonsterIds[actors[k].typeId][l] = entryStream.readShort();
                        } else {
                            entryStream.readShort();
                        }
                    }
                    // Layout runs only when both width and height are positive.
                    if (actors[k].width > 0 && actors[k].height > 0) {
                        actors[k].layout(columns);
                    }
                    // The record's next short and byte are passed to this type's script along with
                    // the current map id.
                    GameScreen.npcScripts[actors[k].typeId].insertValues(GameScreen.mapManager.mapId, (short)-1, (byte)-1, entryStream.readShort(), entryStream.readByte(), true);
                    // A non-negative event id gives the actor the script's emote and restarts its
                    // timer.
                    if (GameScreen.npcScripts[actors[k].typeId].getEventId() >= 0) {
                        actors[k].effectId = GameScreen.npcScripts[actors[k].typeId].getEmote();
                        actors[k].effectTick = 0;
                    }
                    placeActor(actors[k], actors[k].animIndex, actors[k].animFlip);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared whether setup succeeds or fails, so the next actor reads a fresh
                    // record.
                    entryData = null;
                }
            }
            actorStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadEntryData(short typeId) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/ec.bin"));
        try {
            // The header is an unused short followed by the size in bytes of every record. Records
            // are stored in type-id order, so record n starts n*recordSize bytes after the header.
            stream.readShort();
            short recordSize = stream.readShort();
            stream.skipBytes(typeId*recordSize);
            entryData = new byte[recordSize];
            stream.readFully(entryData, 0, entryData.length);
            stream.close();
        } catch (Exception e) {
            
        }
    }
    
    private void placeActor(Actor actor, byte animIndex, byte animFlip) {
        
        // Runs after all record fields are set and applies, in this order, the facing, a mode
        // reset to 0 with the flag false, and then the record's animation and flip.
        actor.setFacing(actor.facing);
        actor.setMode((byte)0, false);
        actor.setAnim(animIndex, animFlip);
    }

}
