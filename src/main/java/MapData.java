import javax.microedition.lcdui.Image;

public class MapData {
    
    public Image image;
    public Stats tileSet;
    public short width;
    public short height;
    public short[][] grid;
    public short[][][] layers;
    
    public void reset() {
        grid = null;
        layers = null;
        width = height = 0;
    }

}
