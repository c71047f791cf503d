/**
 * Plain mutable record of public fields with no methods or logic of its own.
 */
public class SpriteInfo {
    public short duration;
    public byte targetSide;
    public byte targetScope;
    public byte stageCount;
    public short[][] stages;
    public short mpCost;
    public byte statusType;
    public byte statusPower;
    public short statusChance;
    public byte statusTurns;
}
