public class UnitStats {
    public short   maxHp;
    public byte    level;
    public short   attack;
    public boolean flagged;
    public byte    agility;
    public byte    defense, magic;
    public short   speed;
    public byte    luck, rank;
    public short   exp;
    public byte    element;
    public short   mp;
    public byte    slot, kind, morale, tier;
    public short   gold;
    public byte    pattern;
    public short[] skills      = new short[3];
    public short[] skillLevels = new short[3];
    public short   cost, maxMp;
    public boolean alive, active, visible;
    public byte    reach;
    public short   evade, block, counter, drop;
    public byte    group, sortKey;
    public short   weight;
    public int     flags;
    public byte    shape;
    public boolean boss, ranged, unique, hidden;
}
