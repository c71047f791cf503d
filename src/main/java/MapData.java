/*
 * Holds a portrait, a speaker's Stats and paged short-array text with page and line positions;
 * reset drops the text and rewinds both positions.
 */
import javax.microedition.lcdui.Image;

public class MapData {
    
    public Image portrait;
    public Stats speaker;
    public short pageIndex;
    public short lineIndex;
    public short[][] pageHeaders;
    public short[][][] pages;
    
    public void reset() {
        pageHeaders = null;
        pages = null;
        pageIndex = lineIndex = 0;
    }

}
