public class ActionTimer {
	public boolean active;
	public byte state, flag;
	public short lastState = -1, posX, posY, rangeW, rangeH, cooldown = -1;
	public short index;
	public int progress;

	public void update(boolean screenCoords) {
		if (active) {
			if (lastState != state) {
				lastState = state;
				progress = 0;
			}
			if (screenCoords) {
				if (flag == 1) {
					progress = GameWorld.shared.drawTransformed(posX, posY, rangeW,
							rangeH, state, progress, true);
				} else {
					progress = GameWorld.shared.drawTransformed(posX, posY, rangeW,
							rangeH, state, progress, false);
				}
			} else {// 世界坐标换算为屏幕坐标
				if (flag == 1) {
					progress = GameWorld.shared.drawTransformed(posX - Camera.cameraX + 8,
							posY - Camera.cameraY + 8, rangeW, rangeH, state, progress,
							true);
				} else {
					progress = GameWorld.shared.drawTransformed(posX - Camera.cameraX + 8,
							posY - Camera.cameraY + 8, rangeW, rangeH, state, progress,
							false);
				}
			}

			if (cooldown > 0) {
				if (progress == 0)
					cooldown--;
			}
		}
	}
}
