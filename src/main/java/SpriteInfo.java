/**
 * Plain mutable record of public fields with no methods or logic of its own.
 */
public class SpriteInfo {
    public short duration;
    public byte frameIndex;
    public byte offsetX;
    public byte offsetY;
    public short[][] hitBoxes;
    public short spriteId;
    public byte flipMode;
    public byte alpha;
    public short soundId;
    public byte loopFlag;
}
