/// 事件数据的结构体 ///
public class LevelData {
	public short npcMapId;
	public short npcType;
	public short sceneId;
	public byte npcEmote;
	public byte sceneFile;
	public byte triggersNeeded;
	public byte triggerCount;
	public byte resultMode;
	public byte resultCount;
	public byte npcFileCount;
	public byte npcSceneCount;
	public byte questType, active, listed, conditionCount;
	public short width, height, flags;
	/**
	 * Nothing in this class checks that these tables' lengths agree with conditionCount,
	 * triggerCount, resultCount or the npc counts above.
	 */
	public short[][] conditions;
	public short[][] results;
	public short[][] resultConditions;
	public short[][] npcFileOverrides;
	public short[][] npcScenes;
}
