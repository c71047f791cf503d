/**
 * Draws one animated effect per call through GameWorld.shared.drawTransformed and keeps the
 * returned frame for the next call; a new sequence restarts at frame 0. Unless screenCoords is
 * set, posX/posY are world positions shifted by the camera plus 8, and mirror 1 requests a flipped
 * draw. A positive loopsLeft drops by one whenever the returned frame is 0.
 */
public class ActionTimer {
	public boolean active;
	public byte sequence, mirror;
	public short lastSequence = -1, posX, posY, imageSlot, spriteSlot, loopsLeft = -1;
	public short commandIndex;
	public int frame;

	public void draw(boolean screenCoords) {
		if (active) {
			if (lastSequence != sequence) {
				lastSequence = sequence;
				frame = 0;
			}
			if (screenCoords) {
				if (mirror == 1) {
					frame = GameWorld.shared.drawTransformed(posX, posY, imageSlot,
							spriteSlot, sequence, frame, true);
				} else {
					frame = GameWorld.shared.drawTransformed(posX, posY, imageSlot,
							spriteSlot, sequence, frame, false);
				}
			} else {// 世界坐标换算为屏幕坐标
				if (mirror == 1) {
					frame = GameWorld.shared.drawTransformed(posX - Camera.cameraX + 8,
							posY - Camera.cameraY + 8, imageSlot, spriteSlot, sequence, frame,
							true);
				} else {
					frame = GameWorld.shared.drawTransformed(posX - Camera.cameraX + 8,
							posY - Camera.cameraY + 8, imageSlot, spriteSlot, sequence, frame,
							false);
				}
			}

			if (loopsLeft > 0) {
				if (frame == 0)
					loopsLeft--;
			}
		}
	}
}
