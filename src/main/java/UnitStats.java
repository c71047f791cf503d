/**
 * Plain public data holder with no methods. Each instance gets its own three-element enemyIds and
 * extraValues arrays, and every other field starts at zero or false until a caller sets it.
 */
public class UnitStats {
    public short   type;
    public byte    targetKind;
    public short   targetId;
    public boolean parallel;
    public byte    facing;
    public byte    steps, animIndex;
    public short   duration;
    public byte    animFlip, holdLastFrame;
    public short   tile;
    public byte    statusId;
    public short   dialogId;
    public byte    dialogFile, cgIndex, scrollDirection, scrollStep;
    public short   scrollFrames;
    public byte    enemyCount;
    public short[] enemyIds    = new short[3];
    public short[] extraValues = new short[3];
    public short   destMap, destNpcFile;
    public boolean transitionBefore, transitionAfter, shake;
    public byte    flashMode;
    public short   tileX, tileY, imageId, spriteId;
    public byte    shopId, increase;
    public short   subject;
    public int     amount;
    public byte    effect;
    public boolean enableChasers, interactive, started, done;
}
