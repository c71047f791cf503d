/**
 * Plain data record, held in GameConstants.skillStages, for a skill's caster and target effects,
 * targeting and hero animations.
 */
public class ActorData {
	public short id,casterEffectImage,casterEffectSprite;
	public byte casterEffectPlacement;
	public byte screenEffect;
	public byte targetSide;
	public short targetEffectImage;
	public short targetEffectSprite;
	public byte targetScope;
	public byte approachMode;
	public boolean hasCasterEffect;
	public byte[] heroAnimations;
}
