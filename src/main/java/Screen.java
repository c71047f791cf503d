/*
 * Abstract base for every game screen. It holds the static state all screens share: graphics
 * context, glyph font, image sets, text tables, party, inventory, save-slot summaries and MIDI
 * players. It also provides the helpers that draw and change that state. Subclasses supply enter,
 * the key handlers, updateFrame and draw; changeState runs their onStateChanged hook and then
 * records the screenId that most drawing helpers test to pick a layout. Inventory filters rebuild
 * the shared visibleList, which the list drawers page through with listCursor and listWindow as
 * moveCursor keeps them in step. Save and load use one record per slot, written and read in a
 * fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Static fields are shared by every screen instance, so a value set while one screen is active is
 * what the next screen sees. Instance fields such as screenId, mode and the list cursors belong to
 * each screen separately.
 */
abstract class Screen {

	/**
	 * 应用核心，供内部逻辑访问的共享引用。
	 */
	static MainCanvas core;
	/**
	 * 图形上下文
	 */
	static Graphics graphics;
	/**
	 * 文字渲染器
	 */
	static GlyphFont font;
	/**
	 * 本帧是否需要重绘
	 */
	static boolean repaintThisFrame;
	/**
	 * 场景是否需要重绘
	 */
	static boolean sceneDirty;
	/**
	 * 当前画面的子态
	 */
	byte subState;
	/**
	 * Sub-screen id of this screen. changeState sets it, and drawing helpers compare it, together
	 * with mode, against fixed ids to choose a layout. Ids -20 to -26 are the pause overlay states
	 * that onPauseKey and drawPause dispatch on.
	 */
	byte screenId;
	/**
	 * Advanced by one on each drawEnding call; every 12 ticks reveal one more ending line.
	 */
	int tick;
	/**
	 * 帧计数器
	 */
	int frameCounter;
	int delayCounter;
	/**
	 * 可见行数
	 */
	static int visibleRows;
	/**
	 * Image sets are filled lazily by loadImages and can be emptied again by clearImages, so any
	 * entry may be null until the screen that needs it loads it.
	 */
	static Image[] menuIcons;
	static Image[] uiImages;
	static Image[] loadingImages;
	static Image[] frontEndImages;
	static Image[] battleImages;
	static Image[] backgrounds;
	static Image[] logoImages;
	static Image[] heroPortraits;
	/**
	 * 编码文字表
	 */
	static short[][][] textTables;
	/**
	 * 分行后的文字
	 */
	static short[][][] wrappedLines;
	/**
	 * 每段文字可显示的行数
	 */
	static int[] wrappedVisibleLines;
	/**
	 * 每段文字的滚动偏移
	 */
	static int[] wrappedStartLines;
	int tipIndex;
	/**
	 * Play time counted at 25 units per second, as drawTimer converts it; saveSlot stores it in
	 * each slot header.
	 */
	static long playTime;
	public static boolean soundEnabled;
	/** 上次播放的音轨下标，-1表示无 */
	static byte lastTrack = -1;
	/**
	 * Track index for the current map, taken from column 2 of GameConstants.mapInfo by
	 * setMusicTrack.
	 */
	static byte musicTrack;
	/**
	 * 模式
	 */
	public byte mode;
	/**
	 * 选中目标时的动画偏移数组
	 */
	public byte[] bobOffsets = { -1, 0, 1, 0 };
	/** 每个槽所存角色的等级；为负数表示空槽。 */
	public static byte[] slotHeroLevels = new byte[3];
	/** 每个槽所存进度对应的游戏时间。 */
	public static long[] slotPlayTime = new long[3];
	/** 每个槽所存的当前角色下标。 */
	public static short[] slotHeroIds = new short[3];
	/** 每个槽所存的当前主线事件下标。 */
	public static short[] slotQuestEvents = new short[3];
	/** 当前在槽菜单中选中的槽下标。 */
	public static byte selectedSlot;
	/**
	 * 列表中当前选中的行
	 */
	public short listCursor;
	/**
	 * 列表的滚动窗口起点
	 */
	public short listWindow;
	/**
	 * 菜单光标，值在0到7范围内
	 */
	public byte menuCursor;
	public short savedListCursor;
	public short savedListWindow;
	public byte savedMenuCursor;
	/**
	 * One lazily created player per track index, sized by GameConstants.settings[12]. playMusic
	 * closes the previous current player before starting another, so at most one is kept open
	 * through currentMusic.
	 */
	public static Player[] midiPlayers = new Player[GameConstants.settings[12]];
	/** 当前播放音乐下标，-1表示无音乐播放 */
	public static int currentMusic = -1;
	/** 当前音乐循环次数 */
	public static int currentLoops = 0;
	/**
	 * 全部角色
	 */
	public static Camera[] heroes = new Camera[GameConstants.settings[4]];
	/** 队伍站位顺序。 */
	public static short[] partyOrder = new short[GameConstants.settings[5]];
	/** 队伍中的角色数量。 */
	public static int partySize;
	/**
	 * Saved and restored as one byte right after partySize.
	 */
	public static int battlePartySize;
	/** 当前操作的角色下标。 */
	public static short selectedHero;
	/** 当前操作的条目（装备、镶嵌等）。 */
	public static ItemTemplate detailItem;
	public static ItemTemplate hoverItem;
	/** 物品栏；包含所有拥有的物品。 */
	public static Vector inventory = new Vector<>();
	/** 根据当前过滤条件得到的物品列表。 */
	public static Vector visibleList = new Vector<>();
	/**
	 * Shared enumeration used by the inventory helpers. Because it and scratchItem are static,
	 * none of these helpers may be called from inside another one's loop, or the outer walk would
	 * be overwritten.
	 */
	public static Enumeration inventoryIter;
	/**
	 * Working reference that each helper sets back to null before returning, so it holds no item
	 * between calls.
	 */
	public static ItemTemplate scratchItem;
	public static ItemTemplate rewardItem;
	/**
	 * Equipment whose socket contents drawEquipSlots shows on screens 37, 38 and 47 to 51; it must
	 * be set before those screens draw.
	 */
	public static ItemTemplate craftItem;
	public byte screenEffect = 0;
	public int screenEffectTimer = -1;
	/**
	 * 每页可显示的行数
	 */
	int pageRows;
	/**
	 * 以像素为单位的左内边距。
	 */
	int leftPadding;
	/**
	 * 顶部内边距（像素）
	 */
	int topPadding;
	static int textPageCount;
	/**
	 * Panel rectangle set by setOrigin; the panel drawers place every element relative to originX,
	 * originY, panelWidth and panelHeight.
	 */
	public static int originX;
	public static int originY;
	public static int panelWidth;
	public static int panelHeight;
	/**
	 * 可见行数
	 */
	public static int rowsShown;

	/**
	 * Added to Camera.partyGold only for display in drawItemWindow, so the shown total can differ
	 * from the real gold by this amount.
	 */
	static int goldDelta;
	/**
	 * Holds screenId while the pause overlay uses screenId for its own states; setPaused restores
	 * it on resume.
	 */
	byte savedScreenId;
	/**
	 * 暂停菜单中选中的选项
	 */
	int pauseMenuCursor;
	/**
	 * Set together with pausedState by setPaused. handleReturnKey checks it before going back to
	 * the pause menu.
	 */
	static boolean paused;
	static boolean pausedState;
	static byte lastKey;

	public Screen() {
	}

	/**
	 * 初始化
	 * 
	 * @param core 画面的主核心
	 */
	public abstract void enter(MainCanvas core);

	/**
	 * 释放资源
	 */
	public abstract void releaseResources();

	/**
	 * 状态改变
	 * 
	 * @param fromScreen 原画面的 Id
	 * @param toScreen 新画面的 Id
	 */
	public abstract void onStateChanged(byte fromScreen, byte toScreen);

	/**
	 * @param path 图片路径
	 * @return 图片对象，加载失败时为 null
	 */
	public static Image loadImage(String path) {
		// Returns null instead of throwing, so a missing picture only leaves its slot empty;
		// callers must check for null before drawing.
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 清空 Image
	 * 
	 * @param imgs 图片数组
	 * @param indices 索引
	 */
	public void clearImages(Image[] imgs, int[] indices) {
		// Negative indices are skipped, so index arrays may carry -1 as a placeholder. Only the
		// array references are dropped; the images themselves are left for garbage collection.
		for (int i = 0; i < indices.length; i++)
			if (indices[i] >= 0)
				imgs[indices[i]] = null;
	}

	/**
	 * 加载图片
	 * 
	 * @param imgs 图片数组
	 * @param indices 索引
	 * @param prefix 文件路径前缀
	 */
	public void loadImages(Image[] imgs, int[] indices, String prefix) {
		for (int i = 0; i < indices.length; i++)
			if (indices[i] >= 0) {
				// Only empty slots are loaded, so repeating the call for images already present
				// costs no I/O. The path is /prefix/index.png; for example, prefix n and index 5
				// give /n/5.png.
				if (imgs[indices[i]] == null)
					imgs[indices[i]] = loadImage("/" + prefix + "/" + indices[i] + ".png");
			}
	}

	/**
	 * @param key 按键值
	 */
	public abstract void onKeyPressed(int key);

	/**
	 * @param key 按键值
	 */
	public abstract void onKeyReleased(int key);

	/**
	 * 绘制
	 */
	public abstract void draw();

	/**
	 * 每帧更新
	 */
	public abstract void updateFrame();

	/**
	 * 状态改变
	 * @param fromScreen 原画面的 Id
	 * @param toScreen 新画面的 Id
	 */
	public void changeState(byte fromScreen, byte toScreen) {
		// The hook runs before screenId changes, so onStateChanged still sees the old id through
		// this.screenId as well as through fromScreen.
		onStateChanged(fromScreen, toScreen);
		this.screenId = toScreen;
		// Any repaint request made before the switch is dropped here.
		repaintThisFrame = false;
		if (mode == 0 && toScreen == 0) {
			core.gameScreen.triggerEvent(-1);
		}
	}

	/**
	 * 移动光标
	 * @param key 按键值
	 * @param count 数量
	 * @param visibleRows 可见行数
	 * @param pos 移动的List下标
	 * @return short 移动后List下标的
	 */
	public short moveCursor(int key, int count, int visibleRows, short pos) {
		// Returns the new row and, as a side effect, moves listWindow (the first visible row) so
		// the row stays on screen; both directions wrap around. Nothing changes when count is 0 or
		// the key is not one of the four handled codes.
		short newPos = pos;
		switch (key) {
			case -1:
			case -3:
				if (count > 0) {
					// Adding count - 1 before taking the remainder steps back one row without
					// going negative: with count 10, pos 0 gives 9 and pos 4 gives 3.
					newPos = (short) ((newPos + count - 1) % count);
					if (newPos == 0) {
						listWindow = 0;
					} else if (newPos == count - 1) {
						// Wrapping to the last row shows the final page: count 10 and visibleRows
						// 5 give window 5, so rows 5 to 9 are visible. A list shorter than one
						// page keeps window 0.
						listWindow = (short) (count - visibleRows);
						if (count < visibleRows)
							listWindow = 0;
					} else {
						// Scroll up one row when the cursor reaches the window's top row. For
						// pages of fewer than three rows it waits until the cursor is one row
						// above the window.
						if (newPos == (visibleRows < 3 ? listWindow - 1 : listWindow) && listWindow > 0)
							listWindow--;
					}
				}
				break;
			case -2:
			case -4:
				if (count > 0) {
					newPos = (short) ((newPos + 1) % count);
					if (newPos == count - 1) {
						listWindow = (short) (count - visibleRows);
						if (count < visibleRows)
							listWindow = 0;
					} else if (newPos == 0) {
						listWindow = 0;
					} else {
						// Scroll down once the cursor passes the second-to-last visible row, but
						// never beyond count - visibleRows. Example: count 10, visibleRows 5,
						// window 0, moving to row 4 gives 4 - 0 > 3, so window becomes 1.
						if (newPos - listWindow > (visibleRows - 2) && listWindow < count - visibleRows)
							listWindow++;
					}
				}
				break;
		}
		return newPos;
	}

	/**
	 * 按 Id 添加物品
	 * 
	 * @param itemId 物品Id
	 * @param count 数量
	 */
	public static void addItemById(short itemId, int count) {
		// An existing entry with the same id absorbs the new units only when it is not equipment
		// (types 0 to 7) or is some hero's default equipment. Other equipment with the same id
		// gets a separate entry each time.
		boolean newEntry = true;
		if (inventory.size() != 0) {
			for (inventoryIter = inventory.elements(); inventoryIter.hasMoreElements(); ) {
				scratchItem = (ItemTemplate) inventoryIter.nextElement();
				if (itemId == scratchItem.id) {
					// true means keep this piece as its own entry. It is cleared for non-equipment
					// and for any hero's default item, which are then merged into the found entry.
					boolean stack = true;
					if (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2 || scratchItem.type == 3 ||
							scratchItem.type == 4 || scratchItem.type == 5 || scratchItem.type == 6 || scratchItem.type == 7) {
						for (int j = 0; j < heroes.length; j++)
							if (scratchItem.id == heroes[j].defaultWeaponId || scratchItem.id == heroes[j].defaultArmorId ||
									scratchItem.id == heroes[j].defaultHelmetId || scratchItem.id == heroes[j].defaultCharmId) {
								stack = false;
								break;
							}
					} else {
						stack = false;
					}
					if (!stack) {
						newEntry = false;
						if (scratchItem.quantity < 99) {
							// Merged quantities are capped at 99, and an entry already at 99 is
							// left unchanged; for example, 97 plus 5 gives 99.
							scratchItem.quantity = (byte) Math.min(scratchItem.quantity + count, 99);
						}
					}
					break;
				}
			}
			if (newEntry) {
				scratchItem = new ItemTemplate();
				scratchItem.load(itemId);
				// count - 1 is added on top of whatever quantity load set, so a template loaded
				// with quantity 1 ends at count, and then the 99 cap applies.
				scratchItem.quantity += count - 1;
				scratchItem.quantity = (byte) Math.min(scratchItem.quantity, 99);
				inventory.addElement(scratchItem);
			}
		} else {
			// With an empty inventory the item is appended directly, and its quantity is not
			// capped at 99 on this path.
			scratchItem = new ItemTemplate();
			scratchItem.load(itemId);
			scratchItem.quantity += count - 1;
			inventory.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 物品添加
	 * 
	 * @param item 物品对象
	 */
	public static void addItem(ItemTemplate item) {
		// Uses the same merge rule as addItemById, but a merge adds exactly one unit and the
		// passed object is discarded. Otherwise the object itself is appended, so later changes to
		// it change the inventory entry.
		boolean newEntry = true;
		if (inventory.size() != 0) {
			for (inventoryIter = inventory.elements(); inventoryIter.hasMoreElements(); ) {
				scratchItem = (ItemTemplate) inventoryIter.nextElement();
				if (item.id == scratchItem.id) {
					boolean stack = true;
					if (item.type == 0 || item.type == 1 || item.type == 2 || item.type == 3 ||
							item.type == 4 || item.type == 5 || item.type == 6 || item.type == 7) {
						for (int j = 0; j < heroes.length; j++)
							if (item.id == heroes[j].defaultWeaponId || item.id == heroes[j].defaultArmorId ||
									item.id == heroes[j].defaultHelmetId || item.id == heroes[j].defaultCharmId) {
								stack = false;
								break;
							}
					} else {
						stack = false;
					}
					if (!stack) {
						newEntry = false;
						// Only one unit is added on a merge, whatever item.quantity holds.
						if (scratchItem.quantity < 99)
							scratchItem.quantity++;
					}
					break;
				}
			}
			if (newEntry)
				inventory.addElement(item);
		} else {
			inventory.addElement(item);
		}
		scratchItem = null;
	}

	/**
	 * 按 Id 移除物品
	 * 
	 * @param itemId 物品Id
	 */
	public static void removeItemById(short itemId) {
		// Takes one unit from the first entry with this id and drops the entry when its last unit
		// goes. An id that is not held changes nothing.
		for (inventoryIter = inventory.elements(); inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (itemId == scratchItem.id) {
				if (scratchItem.quantity > 1)
					scratchItem.quantity--;
				else
					inventory.removeElement(scratchItem);
				break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 移除耗尽的物品
	 * 
	 * @param list 列表
	 */
	public static void removeDepleted(Vector list) {
		// Removes only the first entry whose quantity is zero or less, then stops. The break also
		// avoids continuing an enumeration over a Vector that was just modified.
		for (inventoryIter = list.elements(); inventoryIter.hasMoreElements();) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (scratchItem.quantity <= 0) {
				list.removeElement(scratchItem);
				break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 移除物品
	 * 
	 * @param item 物品对象
	 */
	public static void removeItem(ItemTemplate item) {
		// Matches by reference, not by id. Among separate equipment entries that share an id, only
		// the given object loses a unit.
		for (inventoryIter = inventory.elements(); inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (item == scratchItem) {
				if (scratchItem.quantity > 1)
					scratchItem.quantity--;
				else
					inventory.removeElement(scratchItem);
				break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 是否包含此物品
	 * 
	 * @param item 物品对象
	 * @return boolean true=包含 false=不包含
	 */
	public static boolean containsItem(ItemTemplate item) {
		// Identity check, as in removeItem: a different object with the same id does not count.
		for (inventoryIter = inventory.elements(); inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (item == scratchItem) {
				scratchItem = null;
				return true;
			}
		}
		scratchItem = null;
		return false;
	}

	/**
	 * 筛选武器物品
	 * 
	 * @param slot 槽位
	 */
	public static void filterWeapons(int slot) {
		// slot below heroes.length lists for that hero: the default weapon, freshly loaded, when
		// another is worn; then the worn weapon; then inventory weapons of the hero's weaponType
		// other than the default. slot equal to heroes.length first lists every party member's
		// non-default worn weapon, then inventory types 0 to 2. heroes.length + 1 gives the
		// inventory part alone, + 2 only socketed pieces, and + 3 only pieces holding gems.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		// The enumeration is taken before the worn pieces are prepended. Those go only into
		// visibleList, so the walk over inventory is unaffected.
		inventoryIter = inventory.elements();
		if (slot < heroes.length) {
			if (heroes[slot] != null && heroes[slot].weapon != null) {
				// When the default is worn only it is listed, so the worn piece is row 0.
				// Otherwise the default is row 0 and the worn piece is row 1, which
				// drawInventoryRows relies on when it marks the equipped row.
				if (heroes[slot].weaponId != heroes[slot].defaultWeaponId) {
					scratchItem = new ItemTemplate();
					scratchItem.load(heroes[slot].defaultWeaponId);
					visibleList.addElement(scratchItem);
				}
				visibleList.addElement(heroes[slot].weapon);
			}
		} else if (slot == heroes.length) {
			// These rows come first so drawEquippedMark can mark exactly the first N rows, where N
			// is the number of party members not using their default weapon.
			for (int j = 0; j < partySize; j++)
				if (heroes[partyOrder[j]] != null && heroes[partyOrder[j]].weaponId != heroes[partyOrder[j]].defaultWeaponId)
					visibleList.addElement(heroes[partyOrder[j]].weapon);
		}
		for (; inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (slot < heroes.length) {
				if (scratchItem.type == heroes[slot].weaponType && scratchItem.id != heroes[slot].defaultWeaponId)
					visibleList.addElement(scratchItem);
			} else if (slot <= heroes.length + 1) {
				if (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) {
					boolean equipped = false;
					// Any hero's default weapon is skipped, so starting gear never appears as a
					// spare piece.
					for (int j = 0; j < heroes.length; j++)
						if (scratchItem.id == heroes[j].defaultWeaponId) {
							equipped = true;
							break;
						}
					if (!equipped)
						visibleList.addElement(scratchItem);
				}
			} else if (slot == heroes.length + 2) {
				if ((scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) && scratchItem.socketCount > 0)
					visibleList.addElement(scratchItem);
			} else if (slot == heroes.length + 3) {
				if ((scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) && scratchItem.gemCount > 0)
					visibleList.addElement(scratchItem);
			}
		}
		scratchItem = null;
	}

	/**
	 * 筛选防具物品
	 * 
	 * @param slot 槽位
	 */
	public static void filterArmor(int slot) {
		// Same scheme as filterWeapons, applied to armor: the hero's armorType for a single hero,
		// and types 3 and 4 for the general lists.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		inventoryIter = inventory.elements();
		if (slot < heroes.length) {
			if (heroes[slot] != null && heroes[slot].armor != null) {
				if (heroes[slot].armorId != heroes[slot].defaultArmorId) {
					scratchItem = new ItemTemplate();
					scratchItem.load(heroes[slot].defaultArmorId);
					visibleList.addElement(scratchItem);
				}
				visibleList.addElement(heroes[slot].armor);
			}
		} else if (slot == heroes.length) {
			for (int j = 0; j < partySize; j++)
				if (heroes[partyOrder[j]] != null && heroes[partyOrder[j]].armorId != heroes[partyOrder[j]].defaultArmorId)
					visibleList.addElement(heroes[partyOrder[j]].armor);
		}
		for (; inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (slot < heroes.length) {
				if (scratchItem.type == heroes[slot].armorType && scratchItem.id != heroes[slot].defaultArmorId)
					visibleList.addElement(scratchItem);
			} else if (slot <= heroes.length + 1) {
				if (scratchItem.type == 3 || scratchItem.type == 4) {
					boolean equipped = false;
					for (int j = 0; j < heroes.length; j++)
						if (scratchItem.id == heroes[j].defaultArmorId) {
							equipped = true;
							break;
						}
					if (!equipped)
						visibleList.addElement(scratchItem);
				}
			} else if (slot == heroes.length + 2) {
				if ((scratchItem.type == 3 || scratchItem.type == 4) && scratchItem.socketCount > 0)
					visibleList.addElement(scratchItem);
			} else if (slot == heroes.length + 3) {
				if ((scratchItem.type == 3 || scratchItem.type == 4) && scratchItem.gemCount > 0)
					visibleList.addElement(scratchItem);
			}
		}
		scratchItem = null;
	}

	/**
	 * 筛选头盔物品
	 * 
	 * @param slot 槽位
	 */
	public static void filterHelms(int slot) {
		// Same scheme as filterWeapons, applied to helmets: the hero's helmetType for a single
		// hero, and types 5 and 6 for the general lists.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		inventoryIter = inventory.elements();
		if (slot < heroes.length) {
			if (heroes[slot] != null && heroes[slot].helmet != null) {
				if (heroes[slot].helmetId != heroes[slot].defaultHelmetId) {
					scratchItem = new ItemTemplate();
					scratchItem.load(heroes[slot].defaultHelmetId);
					visibleList.addElement(scratchItem);
				}
				visibleList.addElement(heroes[slot].helmet);
			}
		} else if (slot == heroes.length) {
			for (int j = 0; j < partySize; j++)
				if (heroes[partyOrder[j]] != null && heroes[partyOrder[j]].helmetId != heroes[partyOrder[j]].defaultHelmetId)
					visibleList.addElement(heroes[partyOrder[j]].helmet);
		}
		for (; inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (slot < heroes.length) {
				if (scratchItem.type == heroes[slot].helmetType && scratchItem.id != heroes[slot].defaultHelmetId)
					visibleList.addElement(scratchItem);
			} else if (slot <= heroes.length + 1) {
				if (scratchItem.type == 5 || scratchItem.type == 6) {
					boolean equipped = false;
					for (int j = 0; j < heroes.length; j++)
						if (scratchItem.id == heroes[j].defaultHelmetId) {
							equipped = true;
							break;
						}
					if (!equipped)
						visibleList.addElement(scratchItem);
				}
			} else if (slot == heroes.length + 2) {
				if ((scratchItem.type == 5 || scratchItem.type == 6) && scratchItem.socketCount > 0)
					visibleList.addElement(scratchItem);
			} else if (slot == heroes.length + 3) {
				if ((scratchItem.type == 5 || scratchItem.type == 6) && scratchItem.gemCount > 0)
					visibleList.addElement(scratchItem);
			}
		}
		scratchItem = null;
	}

	/**
	 * 筛选饰品物品
	 * 
	 * @param slot 槽位
	 */
	public static void filterCharms(int slot) {
		// Same scheme as filterWeapons, applied to charms: the hero's charmType for a single hero,
		// and type 7 for the general lists.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		inventoryIter = inventory.elements();
		if (slot < heroes.length) {
			if (heroes[slot] != null && heroes[slot].charm != null) {
				if (heroes[slot].charmId != heroes[slot].defaultCharmId) {
					scratchItem = new ItemTemplate();
					scratchItem.load(heroes[slot].defaultCharmId);
					visibleList.addElement(scratchItem);
				}
				visibleList.addElement(heroes[slot].charm);
			}
		} else if (slot == heroes.length) {
			for (int j = 0; j < partySize; j++)
				if (heroes[partyOrder[j]] != null && heroes[partyOrder[j]].charmId != heroes[partyOrder[j]].defaultCharmId)
					visibleList.addElement(heroes[partyOrder[j]].charm);
		}
		for (; inventoryIter.hasMoreElements(); ) {
			scratchItem = (ItemTemplate) inventoryIter.nextElement();
			if (slot < heroes.length) {
				if (scratchItem.type == heroes[slot].charmType && scratchItem.id != heroes[slot].defaultCharmId)
					visibleList.addElement(scratchItem);
			} else if (slot <= heroes.length + 1) {
				if (scratchItem.type == 7) {
					boolean equipped = false;
					for (int j = 0; j < heroes.length; j++)
						if (scratchItem.id == heroes[j].defaultCharmId) {
							equipped = true;
							break;
						}
					if (!equipped)
						visibleList.addElement(scratchItem);
				}
			} else if (slot == heroes.length + 2) {
				if (scratchItem.type == 7 && scratchItem.socketCount > 0)
					visibleList.addElement(scratchItem);
			} else if (slot == heroes.length + 3) {
				if (scratchItem.type == 7 && scratchItem.gemCount > 0)
					visibleList.addElement(scratchItem);
			}
		}
		scratchItem = null;
	}

	/**
	 * 按类别过滤宝石
	 * 
	 * @param category 类别（0 为全部宝石，1-4 为类型13-16）
	 */
	public static void filterGemsBySlot(int category) {
		// Walks inventory by index instead of the shared enumeration. Any category outside 0 to 4
		// leaves visibleList empty.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		for (int j = 0; j < inventory.size(); j++) {
			scratchItem = (ItemTemplate) inventory.elementAt(j);
			switch (category) {
				case 0:
					if (scratchItem.type == 13 || scratchItem.type == 14 || scratchItem.type == 15 || scratchItem.type == 16)
						visibleList.addElement(scratchItem);
					break;
				case 1:
					if (scratchItem.type == 13)
						visibleList.addElement(scratchItem);
					break;
				case 2:
					if (scratchItem.type == 14)
						visibleList.addElement(scratchItem);
					break;
				case 3:
					if (scratchItem.type == 15)
						visibleList.addElement(scratchItem);
					break;
				case 4:
					if (scratchItem.type == 16)
						visibleList.addElement(scratchItem);
					break;
				default:
					break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 过滤类型 12 的物品
	 */
	public static void filterThrownItems() {
		// Keeps only type 12, whose HP and MP values applyItemEffect subtracts from its targets.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		for (int j = 0; j < inventory.size(); j++) {
			scratchItem = (ItemTemplate) inventory.elementAt(j);
			switch (scratchItem.type) {
				case 12:
					visibleList.addElement(scratchItem);
					break;
				default:
					break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 过滤类型 17 的物品
	 */
	public static void filterKeyItems() {
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		for (int j = 0; j < inventory.size(); j++) {
			scratchItem = (ItemTemplate) inventory.elementAt(j);
			switch (scratchItem.type) {
				case 17:
					visibleList.addElement(scratchItem);
					break;
				default:
					break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 过滤类型 8-11 的物品
	 */
	public static void filterConsumables() {
		// Types 8 to 11; applyItemEffect treats 10 as a permanent stat change and 11 as a revive.
		if (!visibleList.isEmpty())
			visibleList.removeAllElements();
		for (int j = 0; j < inventory.size(); j++) {
			scratchItem = (ItemTemplate) inventory.elementAt(j);
			switch (scratchItem.type) {
				case 8:
				case 9:
				case 10:
				case 11:
					visibleList.addElement(scratchItem);
					break;
				default:
					break;
			}
		}
		scratchItem = null;
	}

	/**
	 * 添加武器（类型0-2）条目
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfWeapon(short[] entry) {
		// Builds a fresh template from an [id, type] pair and appends it to visibleList without
		// touching inventory. Each call creates a new object, so these rows never share state with
		// owned items.
		if (entry[1] == 0 || entry[1] == 1 || entry[1] == 2) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加防具（类型3-4）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfArmor(short[] entry) {
		if (entry[1] == 3 || entry[1] == 4) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加头盔（类型5-6）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfHelm(short[] entry) {
		if (entry[1] == 5 || entry[1] == 6) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加饰品（类型7）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfCharm(short[] entry) {
		if (entry[1] == 7) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加消耗品（类型8-11）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfConsumable(short[] entry) {
		if (entry[1] == 8 || entry[1] == 9 || entry[1] == 10 || entry[1] == 11) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加宝石（类型13-16）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfGem(short[] entry) {
		if (entry[1] == 13 || entry[1] == 14 || entry[1] == 15 || entry[1] == 16) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 添加投掷物品（类型12）
	 * 
	 * @param entry 条目数组 [id, type]
	 */
	public static void addIfThrown(short[] entry) {
		if (entry[1] == 12) {
			scratchItem = new ItemTemplate();
			scratchItem.load(entry[0]);
			visibleList.addElement(scratchItem);
		}
		scratchItem = null;
	}

	/**
	 * 给当前角色装备物品，换下的装备放回物品栏
	 * 
	 * @param item 物品
	 */
	public static void equipItem(ItemTemplate item) {
		// The slot is found by comparing item.type with the hero's four slot types in the order
		// weapon, armor, helmet, charm, so the first match wins.
		ItemTemplate old = null;
		if (item.type == GameScreen.equipHero.weaponType) {
			old = GameScreen.equipHero.weapon;
			GameScreen.equipHero.weapon = item;
			GameScreen.equipHero.weaponId = item.id;
		} else if (item.type == GameScreen.equipHero.armorType) {
			old = GameScreen.equipHero.armor;
			GameScreen.equipHero.armor = item;
			GameScreen.equipHero.armorId = item.id;
		} else if (item.type == GameScreen.equipHero.helmetType) {
			old = GameScreen.equipHero.helmet;
			GameScreen.equipHero.helmet = item;
			GameScreen.equipHero.helmetId = item.id;
		} else if (item.type == GameScreen.equipHero.charmType) {
			old = GameScreen.equipHero.charm;
			GameScreen.equipHero.charm = item;
			GameScreen.equipHero.charmId = item.id;
		}
		// The old piece goes back to inventory through addItem, and its bonuses come off before
		// the new ones are added, so the stats never count both pieces.
		if (old != null) {
			addItem(old);
			GameScreen.equipHero.maxHp -= old.hpBonus;
			GameScreen.equipHero.maxMp -= old.mpBonus;
			GameScreen.equipHero.attack -= old.attackBonus;
			GameScreen.equipHero.defense -= old.defenseBonus;
			GameScreen.equipHero.magicPower -= old.magicBonus;
			GameScreen.equipHero.spirit -= old.spiritBonus;
			GameScreen.equipHero.speed -= old.speedBonus;
			GameScreen.equipHero.criticalRate -= old.luckBonus;
			// Charms (type 7) carry the element: taking one off resets element to 0 and lowers
			// elementLevel by the charm's level.
			if (old.type == 7) {
				GameScreen.equipHero.element = 0;
				GameScreen.equipHero.elementLevel -= old.elementLevel;
			}
		}
		// One unit of the new piece leaves inventory by reference, and the hero now holds this
		// same object.
		removeItem(item);
		GameScreen.equipHero.maxHp += item.hpBonus;
		GameScreen.equipHero.maxMp += item.mpBonus;
		GameScreen.equipHero.attack += item.attackBonus;
		GameScreen.equipHero.defense += item.defenseBonus;
		GameScreen.equipHero.magicPower += item.magicBonus;
		GameScreen.equipHero.spirit += item.spiritBonus;
		GameScreen.equipHero.speed += item.speedBonus;
		GameScreen.equipHero.criticalRate += item.luckBonus;
		if (item.type == 7) {
			GameScreen.equipHero.element = item.element;
			GameScreen.equipHero.elementLevel += item.elementLevel;
		}
		// After the sums, current HP and MP are clamped into the range 0 to max, because a lower
		// maximum can leave them above it: curHp 150 with maxHp dropping to 120 becomes 120.
		GameScreen.equipHero.clampStats();
		GameScreen.equipHero.curHp = Math.max(0, Math.min(GameScreen.equipHero.curHp, GameScreen.equipHero.maxHp));
		GameScreen.equipHero.curMp = (short) Math.max(0, Math.min(GameScreen.equipHero.curMp, GameScreen.equipHero.maxMp));
	}

	/**
	 * 应用物品效果
	 * 
	 * @param list 目标单位列表
	 * @param item 物品
	 */
	public static void applyItemEffect(Vector list, ItemTemplate item) {
		// Applies one item to every unit in list, then removes a single unit of the item by id, so
		// targeting a group still uses up only one.
		for (int j = 0; j < list.size(); j++) {
			Stats c = (Stats) list.elementAt(j);
			// Type 11 sets alive before the HP change below, so its hpBonus lands on a living
			// unit.
			if (item.type == 11)
				c.alive = true;
			// Type 10 raises the maxima and base stats themselves. Only heroes (side 0) are then
			// clamped, through Camera.clampStats.
			if (item.type == 10) {
				if (item.hpBonus != 0)
					c.maxHp += item.hpBonus;
				if (item.mpBonus != 0)
					c.maxMp += item.mpBonus;
				if (item.attackBonus != 0)
					c.attack += item.attackBonus;
				if (item.defenseBonus != 0)
					c.defense += item.defenseBonus;
				if (item.magicBonus != 0)
					c.magicPower += item.magicBonus;
				if (item.spiritBonus != 0)
					c.spirit += item.spiritBonus;
				if (item.speedBonus != 0)
					c.speed += item.speedBonus;
				if (item.luckBonus != 0)
					c.criticalRate += item.luckBonus;
				if (c.side == 0)
					((Camera) c).clampStats();
			}
			// Type 12 turns the HP and MP values into damage: hpBonus 30 against a unit with 20 HP
			// gives -10, which is clamped to 0 below. Every other type heals, capped at the unit's
			// maximum.
			c.curHp += item.type == 12 ? -item.hpBonus : item.hpBonus;
			c.curMp += item.type == 12 ? -item.mpBonus : item.mpBonus;
			c.curHp = Math.max(0, Math.min(c.curHp, c.maxHp));
			c.curMp = (short) Math.max(0, Math.min(c.curMp, c.maxMp));
		}
		removeItemById(item.id);
	}

	/**
	 * 镶嵌宝石
	 * 
	 * @param equipment 装备
	 * @param index 位置
	 * @param gem 宝石
	 */
	public static void socketGem(ItemTemplate equipment, int index, ItemTemplate gem) {
		// Does nothing once every socket is filled. A fresh template of the gem is stored at index
		// and its bonuses are added to the equipment's own, so the equipment's totals already
		// include its gems.
		if (equipment.gemCount < equipment.socketCount) {
			equipment.gemCount++;
			ItemTemplate child = new ItemTemplate();
			child.load(gem.id);
			equipment.gems[index] = child;
			equipment.hpBonus += equipment.gems[index].hpBonus;
			equipment.mpBonus += equipment.gems[index].mpBonus;
			equipment.attackBonus += equipment.gems[index].attackBonus;
			equipment.defenseBonus += equipment.gems[index].defenseBonus;
			equipment.magicBonus += equipment.gems[index].magicBonus;
			equipment.spiritBonus += equipment.gems[index].spiritBonus;
			equipment.speedBonus += equipment.gems[index].speedBonus;
			equipment.luckBonus += equipment.gems[index].luckBonus;
			// The gem's element replaces the equipment's, so the most recently set gem decides it,
			// while element levels add up.
			equipment.element = equipment.gems[index].element;
			equipment.elementLevel += equipment.gems[index].elementLevel;
			// One unit of the gem leaves inventory; the socket holds its own separately loaded
			// copy.
			removeItem(gem);
		}
	}

	/**
	 * 取下宝石
	 * 
	 * @param equipment 装备
	 * @param index 位置
	 */
	public static void unsocketGem(ItemTemplate equipment, int index) {
		// Reverses socketGem: each bonus is lowered by the gem's value and floored at 0, the gem
		// object returns to inventory, and the socket is emptied.
		if (equipment.gemCount > 0) {
			equipment.gemCount--;
			equipment.hpBonus = (short) Math.max(0, equipment.hpBonus - equipment.gems[index].hpBonus);
			equipment.mpBonus = (short) Math.max(0, equipment.mpBonus - equipment.gems[index].mpBonus);
			equipment.attackBonus = (short) Math.max(0, equipment.attackBonus - equipment.gems[index].attackBonus);
			equipment.defenseBonus = (short) Math.max(0, equipment.defenseBonus - equipment.gems[index].defenseBonus);
			equipment.magicBonus = (short) Math.max(0, equipment.magicBonus - equipment.gems[index].magicBonus);
			equipment.spiritBonus = (short) Math.max(0, equipment.spiritBonus - equipment.gems[index].spiritBonus);
			equipment.speedBonus = (short) Math.max(0, equipment.speedBonus - equipment.gems[index].speedBonus);
			equipment.luckBonus = (short) Math.max(0, equipment.luckBonus - equipment.gems[index].luckBonus);
			// The element is cleared only when the last gem leaves; while gems remain, the
			// equipment keeps its current element.
			if (equipment.gemCount == 0)
				equipment.element = 0;
			equipment.elementLevel = (byte) Math.max(0, equipment.elementLevel - equipment.gems[index].elementLevel);
			addItem(equipment.gems[index]);
			equipment.gems[index] = null;
		}
	}

	/**
	 * 施放恢复技能
	 * 
	 * @param caster 施法者
	 * @param target 目标
	 * @param skillId 技能索引
	 */
	public void castHealSkill(Stats caster, Stats target, int skillId) {
		// Adds Combat.healAmount for every stage whose skill stage targets side 1, caps the target
		// at maxHp, and takes the MP cost from the caster, floored at 0. Stages aimed at other
		// sides add nothing.
		int healTotal = 0, i;
		for (i = 0; i < GameConstants.skills[skillId].stageCount; i++)
			if (GameConstants.skillStages[GameConstants.skills[skillId].stages[i][0]].targetSide == 1)
				healTotal += Combat.healAmount(caster, GameConstants.skills[skillId].stages[i][1]);
		target.curHp = Math.min(target.maxHp, target.curHp + healTotal);
		caster.curMp = (short) Math.max(0, caster.curMp - GameConstants.skills[skillId].mpCost);
	}

	/**
	 * 绘制文字
	 * 
	 * @param text 文字
	 * @param color 颜色
	 * @param font 字体
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param centered 0 为左上对齐，否则水平居中
	 */
	public static void drawText(String text, int color, Font font, int x, int y, int centered) {
		// The clip is reset to the full 240 by 320 screen because drawImageClip leaves it narrowed
		// to the last image's rectangle. Anchor 0 draws from the top-left corner; 17 is
		// Graphics.HCENTER | Graphics.TOP, so x becomes the text's horizontal centre.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		graphics.setFont(font);
		if (centered == 0) {
			graphics.drawString(text, x, y, 0);
		} else
			graphics.drawString(text, x, y, 17);
	}

	/**
	 * 在区域内绘制一段分行文字
	 * 
	 * @param x0 X轴位置
	 * @param y0 Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param textIndex 文字索引
	 * @param anchor 锚点，0 为左对齐
	 * @param style 文字样式：-1 无效果，0 阴影，1 描边
	 * @param shadowColor 阴影或描边颜色
	 * @param color 颜色
	 */
	public static void drawWrappedBlock(int x0, int y0, int w, int h, int textIndex, int anchor, int style, int shadowColor, int color) {
		// Centres the block vertically with 16-pixel lines: h 90 and 3 visible lines give y0 + (90
		// - 48) / 2 + 2 = y0 + 23. Text that fits on one line counts as one line whatever its
		// visible count. Anchor 0 starts at x0, any other anchor at the middle x0 + w / 2. The
		// text must first be wrapped into slot textIndex by wrapText.
		font.drawLines(wrappedLines[textIndex], wrappedVisibleLines[textIndex], wrappedStartLines[textIndex], anchor == 0 ? x0 : x0 + w / 2, y0 + ((h - (wrappedLines[textIndex].length > 1 ? wrappedVisibleLines[textIndex] : 1) * 16) / 2) + 2, anchor, style, shadowColor, color);
	}

	/**
	 * 填充圆角矩形
	 * 
	 * @param color 颜色
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param arcWidth 圆弧宽度
	 * @param arcHeight 圆弧高度
	 */
	public static void fillRoundRect(int color, int x, int y, int w, int h, int arcWidth, int arcHeight) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	/**
	 * 填充矩形
	 * 
	 * @param color 颜色
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param centered 非 0 时以 x 为水平中心
	 */
	public static void fillRect(int color, int x, int y, int w, int h, int centered) {
		// A nonzero centered value treats x as the horizontal centre: a width of 156 at x 120
		// fills from 42.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		if (centered == 0) {
			graphics.fillRect(x, y, w, h);
		} else
			graphics.fillRect(x - w / 2, y, w, h);
	}

	/**
	 * 绘制属性条
	 * 
	 * @param x 左边
	 * @param y 头部
	 * @param unit 单位对象
	 * @param idx 0 生命，1 魔法，2 经验
	 */
	public void drawStatBar(int x, int y, Stats unit, int idx) {
		// Draws the 58-pixel empty strip from row 9 of uiImages[0], then the filled part from row
		// 3 * idx, scaled by current over maximum. The multiplication comes first to keep integer
		// precision: curHp 30 of 120 fills 58 * 30 / 120 = 14 pixels.
		drawImageClip(uiImages[0], x, y, 58, 3, 0, 9);
		switch (idx) {
			case 0:
				drawImageClip(uiImages[0], x, y, 58 * unit.curHp / unit.maxHp, 3, 0, 3 * idx);
				break;
			case 1:
				drawImageClip(uiImages[0], x, y, 58 * unit.curMp / unit.maxMp, 3, 0, 3 * idx);
				break;
			case 2:
				drawImageClip(uiImages[0], x, y, 58 * unit.experience / unit.nextLevelExp, 3, 0, 3 * idx);
				break;
		}
	}

	/**
	 * 绘制属性值（当前/最大）
	 * 
	 * @param x 左边
	 * @param y 头部
	 * @param unit 单位对象
	 * @param idx 0 生命，1 魔法，2 经验
	 */
	public void drawStatValues(int x, int y, Stats unit, int idx) {
		// A 7-pixel slash sits at x. The current value ends at its left edge and the maximum
		// starts at its right edge, which reads as current/max around the slash.
		drawImageClip(uiImages[5], x, y, 7, 7, 0, 0);
		switch (idx) {
			case 0:
				drawNumberRightAligned(unit.curHp, x, y, 0, uiImages[19]);
				drawNumberLeftAligned(unit.maxHp, x + 7, y, 0, uiImages[19]);
				break;
			case 1:
				drawNumberRightAligned(unit.curMp, x, y, 0, uiImages[19]);
				drawNumberLeftAligned(unit.maxMp, x + 7, y, 0, uiImages[19]);
				break;
			case 2:
				drawNumberRightAligned(unit.experience, x, y, 0, uiImages[19]);
				drawNumberLeftAligned(unit.nextLevelExp, x + 7, y, 0, uiImages[19]);
				break;
		}
	}

	/**
	 * 绘制物品镶嵌数（已镶嵌/孔数）
	 * 
	 * @param x 左边 
	 * @param y 头部
	 * @param item 物品对象
	 * @param idx 索引
	 */
	public void drawSocketCount(int x, int y, ItemTemplate item, int idx) {
		// Only idx 0 draws the numbers; any other value leaves just the slash.
		drawImageClip(uiImages[5], x, y, 7, 7, 0, 0);
		switch (idx) {
			case 0:
				drawNumberRightAligned(item.gemCount, x, y, 0, uiImages[19]);
				drawNumberLeftAligned(item.socketCount, x + 7, y, 0, uiImages[19]);
				break;
		}
	}

	/**
	 * 绘制框架
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public void drawFrame(int x, int y, int w, int h) {
		// Five nested rectangles, starting 5 pixels in from the top and bottom, build the border.
		// Four 14-pixel corners are then cut from the quadrants of a 28 by 28 region of
		// uiImages[8].
		fillRect(6170377, x, y + 5, w, h - 10, 0);
		fillRect(16757520, x + 1, y + 6, w - 2, h - 12, 0);
		fillRect(4654848, x + 2, y + 7, w - 4, h - 14, 0);
		fillRect(6507432, x + 2, y + 8, w - 4, h - 16, 0);
		fillRect(6507432, x + 3, y + 10, w - 6, h - 20, 0);
		drawImageClip(uiImages[8], x, y + 5, 14, 14, 0, 0);
		drawImageClip(uiImages[8], x + w - 14, y + 5, 14, 14, 14, 0);
		drawImageClip(uiImages[8], x, y + h - 14 - 5, 14, 14, 0, 14);
		drawImageClip(uiImages[8], x + w - 14, y + h - 14 - 5, 14, 14, 14, 14);
	}

	/**
	 * 绘制单行提示框
	 * 
	 * @param row 文字
	 */
	public void drawMessageBar(short[] row) {
		// A 36-pixel bar across the screen with one centred line of text. Arrows on both sides are
		// added only on mode 0 screens 25, 26, 42 and 49.
		drawPanel(0, 142, 240, 36);
		font.drawRun(row, 120, 154, 2, 1, 1, 16309248);
		if (mode == 0 && (screenId == 42 || screenId == 49 || screenId == 25 || screenId == 26)) {
			drawArrow(0, 154, (byte) 0);
			drawArrow(228, 154, (byte) 1);
		}
	}

	/**
	 * 绘制多行提示框
	 * 
	 * @param entries 每行文字
	 */
	public void drawListPanel(short[][] entries) {
		// The panel is 16 pixels per line plus 20 and is centred vertically: three lines give
		// height 68 at y 126, with the text starting at (320 - 48) / 2 + 2 = 138.
		drawPanel(0, (320 - entries.length * 16 - 20) / 2, 240, entries.length * 16 + 20);
		for (int j = 0; j < entries.length; j++)
			font.drawRun(entries[j], 120, ((320 - entries.length * 16)) / 2 + 2 + j * 16, 2, 1, 1, 16309248);
	}

	/**
	 * 绘制金币
	 * 
	 * @param x 左边
	 * @param y 顶部
	 */
	public void drawGold(int x, int y) {
		drawImageClip(uiImages[17], x, y, 12, 12, 0, 0);
		drawNumberLeftAligned(Camera.partyGold, x + 15, y + 5, 0, uiImages[19]);
	}

	/**
	 * 绘制单位名称
	 * 
	 * @param left 左部
	 * @param top 头部
	 * @param unit 单位
	 */
	public void drawUnitName(int left, int top, Stats unit) {
		// Heroes (side 0) take their names from textTables[0], all other units from textTables[1],
		// both indexed by nameId.
		if (unit.side == 0)
			font.drawRun(textTables[0][unit.nameId], left, top, 0, 1, 0, 16750080);
		else
			font.drawRun(textTables[1][unit.nameId], left, top, 0, 1, 0, 16750080);
	}

	/**
	 * 绘制单位头像
	 * @param left 左部
	 * @param top 头部
	 * @param unit 单位
	 * @param large 是否绘制大头像
	 */
	public void drawHeadImage(int left, int top, Stats unit, boolean large) {
		// Small heads are 50 by 20 cells stacked by portraitId in uiImages[1]. The large picture
		// exists only for heroes and is drawn mirrored, since transform 2 is Sprite.TRANS_MIRROR.
		// Non-heroes draw nothing when large is true.
		if (!large) {
			drawImageClip(uiImages[1], left, top, 50, 20, 0, 20 * unit.portraitId);
		} else if (unit.side == 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRegion(((Camera) unit).playerImage, 0, 0, 86, 130, 2, left, top, 0);
		}
	}

	/**
	 * 绘制带图标的方格及其后的文字
	 * 
	 * @param left 左部
	 * @param top 顶部
	 * @param img 方格图片
	 * @param cellWidth 方格宽
	 * @param cellHeight 方格高
	 * @param cellSrcX 方格图片偏移 X
	 * @param cellSrcY 方格图片偏移 Y
	 * @param icon 图标
	 * @param iconWidth 图标宽
	 * @param iconHeight 图标高
	 * @param iconX 图标偏移 X
	 * @param iconY 图标偏移 Y
	 * @param text 文字
	 * @param textHeight 文字行高
	 * @param offset 文字与方格的间距
	 */
	public void drawSlot(int left, int top, Image img, int cellWidth, int cellHeight, int cellSrcX, int cellSrcY, Image icon, int iconWidth,
						 int iconHeight, int iconX, int iconY, short[] text, byte textHeight, int offset) {
		// The icon is centred in the cell, and the text starts offset pixels to its right, shifted
		// by half the height difference: textHeight 12 on a 16-pixel cell gives top - (12 - 16) /
		// 2 = top + 2.
		drawImageClip(img, left, top, cellWidth, cellHeight, cellSrcX, cellSrcY);
		if (icon != null)
			drawImageClip(icon, left + (cellWidth - iconWidth) / 2, top + (cellHeight - iconHeight) / 2, iconWidth, iconHeight, iconX, iconY);
		font.drawRun(text, left + cellWidth + offset, top - (textHeight - cellHeight) / 2, 0, -1, 0, 16578048);
	}

	/**
	 * 计算列表布局
	 * 
	 * @param width 宽度
	 * @param height 高度
	 * @param contentWidth 内容宽度
	 * @param rowHeight 行高
	 */
	public void layoutGrid(int width, int height, int contentWidth, int rowHeight) {
		// Fits whole rows, centres the content horizontally (never with negative padding), and
		// splits the leftover height evenly: height 111 with rowHeight 32 gives pageRows 3 and
		// topPadding (111 % 32) / 2 = 7.
		pageRows = height / rowHeight;
		leftPadding = (width - contentWidth) / 2 < 0 ? 0 : (width - contentWidth) / 2;
		topPadding = (height % rowHeight) / 2;
	}

	/**
	 * 把文字分行并存入指定位置
	 * 
	 * @param text 文字
	 * @param width 行宽
	 * @param height 可用高度
	 * @param index 存放位置
	 */
	public void wrapText(short[] text, int width, int height, int index) {
		// Stores the wrapped lines, the number of lines that fit in height, and a zero scroll
		// offset in the three parallel arrays at index. allocateWrappedTexts must already have
		// sized those arrays past index.
		wrappedLines[index] = font.wrapLines(text, width);
		wrappedVisibleLines[index] = font.lineCountForHeight(height);
		wrappedStartLines[index] = 0;
	}

	/**
	 * @param limit 文字段数
	 */
	public void allocateWrappedTexts(int limit) {
		// Replaces all three arrays, so every previously wrapped text is dropped and must be
		// wrapped again before it is drawn.
		wrappedLines = new short[limit][][];
		wrappedVisibleLines = new int[limit];
		wrappedStartLines = new int[limit];
	}

	/**
	 * 绘制选项行
	 * 
	 * @param x0 X轴位置
	 * @param y0 Y轴位置
	 * @param limit 行数
	 * @param selected 选中下标
	 * @param scrollStart 滚动起点
	 * @param entries 选项
	 */
	public void drawOptionRows(int x0, int y0, int limit, int selected, int scrollStart, short[][] entries) {
		// Each option is a 32-pixel row whose wrapped text must sit in the wrapped arrays at its
		// own option index. The selected row gets a bar and a cursor that shifts one pixel every
		// three frames.
		for (int j = 0; j < limit; j++)
			if (j == selected - scrollStart) {
				fillRect(4468247, x0 + leftPadding, y0 + topPadding + j * 16 * 2, 156, 32, 0);
				font.drawLines(wrappedLines[j + scrollStart], wrappedVisibleLines[j + scrollStart], wrappedStartLines[j + scrollStart], x0 + leftPadding + 78, y0 + topPadding + j * 16 * 2 + ((32 - (wrappedLines[j + scrollStart].length > 1 ? wrappedVisibleLines[j + scrollStart] : 1) * 16) / 2) + 2, 2, -1, 0, 16578048);
				drawImageClip(uiImages[11], x0 - 7 - core.frameCount / 3 % 2, y0 + topPadding + j * 16 * 2 + 10, 16, 12, 0, 0);
			} else {
				font.drawLines(wrappedLines[j + scrollStart], wrappedVisibleLines[j + scrollStart], wrappedStartLines[j + scrollStart], x0 + leftPadding + 78, y0 + topPadding + j * 16 * 2 + ((32 - (wrappedLines[j + scrollStart].length > 1 ? wrappedVisibleLines[j + scrollStart] : 1) * 16) / 2) + 2, 2, -1, 0, 16578048);
			}
	}

	/**
	 * 绘制物品名称和数量行
	 * 
	 * @param count 行数
	 * @param selected 选中下标
	 * @param start 滚动起点
	 * @param items 物品
	 */
	public void drawItemNameRows(int count, int selected, int start, ItemTemplate[] items) {
		// The highlight follows selected - start, and rows stop after pageRows, so a count longer
		// than one page is cut off. Each row shows the name from textTables[4] and collectedCount.
		int rh = 16;
		drawIconCellRow(uiImages[11], 6697779, originX + 7, originY + 72 + (selected - start) * rh, panelWidth - 14, 14);
		for (int j = 0; j < count; j++) {
			font.drawRun(textTables[4][items[j + start].id], originX + 22, originY + 73 + j * rh, 0, -1, 0, 16578048);
			drawImageClip(uiImages[8], originX + panelWidth - 39, originY + 73 + j * rh, 7, 77, 0, 0);
			drawNumberLeftAligned(items[j + start].collectedCount, originX + panelWidth - 31, originY + 73 + j * rh, 0, uiImages[16]);
			if (j == pageRows - 1)
				break;
		}
	}

	/**
	 * 绘制技能列表
	 * 
	 * @param x0 X轴位置
	 * @param y0 Y轴位置
	 * @param limit 行数
	 * @param selected 选中下标
	 * @param scrollStart 滚动起点
	 * @param skills 技能 [id, 等级]
	 */
	public void drawSkillList(int x0, int y0, int limit, int selected, int scrollStart, short[][] skills) {
		// Each skill row pairs a name from textTables[2] with the MP cost from
		// GameConstants.skills. The scroll bar uses rowsShown, which the caller must set first.
		int rh = 16;
		drawIconCellRow(uiImages[11], 6697779, originX + 7, y0 + (selected - scrollStart) * rh, panelWidth - 14, 14);
		drawScrollBar(rowsShown, limit, scrollStart, originX + panelWidth - 10, originY + 29, 80);
		for (int j = 0; j < limit; j++) {
			font.drawRun(textTables[2][skills[j + scrollStart][0]], x0, y0 + 1 + j * rh, 0, -1, 0, 16777215);
			drawNumberRightAligned(GameConstants.skills[skills[j + scrollStart][0]].mpCost, originX + panelWidth - 14, originY + 33 + j * rh, 0, uiImages[16]);
			if (j == pageRows - 1)
				break;
		}
	}

	/**
	 * 绘制库存行：支持选中高亮、装备标记等
	 * 
	 * @param left 左部
	 * @param top 头部
	 * @param rowLimit 行数
	 * @param selected 选中下标
	 * @param scrollStart 滚动起点
	 * @param list 物品列表
	 */
	public void drawInventoryRows(int left, int top, int rowLimit, int selected, int scrollStart, Vector list) {
		// rowLimit is usually the list size, and the loop also stops after pageRows rows, so
		// pageRows must be set before drawing. The right-hand column shows a quantity or an
		// equipped mark, chosen by mode, screenId and the active tab.
		int i;
		ItemTemplate entry;
		for (i = 0; i < rowLimit; i++) {
			entry = (ItemTemplate) list.elementAt(scrollStart + i);
			if (i == selected - scrollStart) {
				fillRect(3235150, left + leftPadding, top + topPadding + i * 16, 156, 16, 0);
				drawSlot(left + leftPadding + 10, top + topPadding + i * 16 + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10, entry.iconIndex * 11 * 1, 0, textTables[4][entry.id], (byte) 12, 2);
				drawImageClip(uiImages[11], left - 7 - core.frameCount / 3 % 2, top + topPadding + i * 16, 16, 12, 0, 0);
			} else {
				drawSlot(left + leftPadding + 10, top + topPadding + i * 16 + 0, uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10, entry.iconIndex * 11 * 1, 0, textTables[4][entry.id], (byte) 12, 2);
			}
			if (entry.rank > 0)
				drawCounter(entry.rank, left + leftPadding + 176 - 20 - 55, top + topPadding + i * 16 + 5);
			// On the hero equip screens the row holding the worn piece is marked: row 0 when the
			// default is worn, row 1 otherwise, matching the order the filter methods build. Rows
			// after the mark show quantities, and row 0 above a row-1 mark shows nothing.
			if (mode == 0 && (screenId == 13 || screenId == 68)) {
				switch (GameScreen.equipSlot) {
					case 0:
						if (GameScreen.equipHero.weaponId == GameScreen.equipHero.defaultWeaponId)
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 0);
						else
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 1);
						break;
					case 1:
						if (GameScreen.equipHero.armorId == GameScreen.equipHero.defaultArmorId)
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 0);
						else
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 1);
						break;
					case 2:
						if (GameScreen.equipHero.helmetId == GameScreen.equipHero.defaultHelmetId)
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 0);
						else
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 1);
						break;
					case 3:
						if (GameScreen.equipHero.charmId == GameScreen.equipHero.defaultCharmId)
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 0);
						else
							drawSlotMark(i, scrollStart, left, top, entry.quantity, 1);
						break;
					default:
						break;
				}
			} else if (mode == 0 && (screenId == 14 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 ||
					screenId == 21 || screenId == 24 || screenId == 26 || screenId == 23 || screenId == 27 || screenId == 25 ||
					screenId == 66 || screenId == 69 || screenId == 70)) {
				// countEquipped is false on screens 23 to 27, 69 and 70. showCount is false on 23,
				// 25, 27 and 69, where rows show no number at all.
				boolean countEquipped = screenId != 24 && screenId != 23 && screenId != 27 && screenId != 25
						&& screenId != 26 && screenId != 70 && screenId != 69;
				boolean showCount = screenId != 23 && screenId != 27 && screenId != 25 && screenId != 69;
				switch (menuCursor) {
					case 0:
						// The first N rows are the non-default pieces worn by party members,
						// placed in front by the filters called with slot equal to heroes.length.
						// Counting the same party members here tells how many rows to mark.
						if (countEquipped) {
							int equipped = 0;
							for (int j = 0; j < partySize; j++)
								if (heroes[partyOrder[j]].weaponId != heroes[partyOrder[j]].defaultWeaponId)
									equipped++;
							drawEquippedMark(i, scrollStart, left, top, entry.quantity, equipped);
							break;
						}
						if (showCount)
							drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
						break;
					case 1:
						if (countEquipped) {
							int equipped = 0;
							for (int j = 0; j < partySize; j++)
								if (heroes[partyOrder[j]].armorId != heroes[partyOrder[j]].defaultArmorId)
									equipped++;
							drawEquippedMark(i, scrollStart, left, top, entry.quantity, equipped);
							break;
						}
						if (showCount)
							drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
						break;
					case 2:
						if (countEquipped) {
							int equipped = 0;
							for (int j = 0; j < partySize; j++)
								if (heroes[partyOrder[j]].helmetId != heroes[partyOrder[j]].defaultHelmetId)
									equipped++;
							drawEquippedMark(i, scrollStart, left, top, entry.quantity, equipped);
							break;
						}
						if (showCount)
							drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
						break;
					case 3:
						if (countEquipped) {
							int equipped = 0;
							for (int j = 0; j < partySize; j++)
								if (heroes[partyOrder[j]].charmId != heroes[partyOrder[j]].defaultCharmId)
									equipped++;
							drawEquippedMark(i, scrollStart, left, top, entry.quantity, equipped);
							break;
						}
						if (showCount)
							drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
						break;
					// Tabs 4 to 7 hold items that are never worn, so only quantities apply.
					case 4:
					case 5:
					case 6:
					case 7:
						if (showCount)
							drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
						break;
					default:
						break;
				}
			} else {
				drawNumberRightAligned(entry.quantity, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
			}
			if (i == pageRows - 1)
				break;
		}
	}

	/**
	 * 绘制槽位标记：等于标记位置的行画标记，之后的行画数量
	 * 
	 * @param i 行下标
	 * @param scrollStart 滚动起点
	 * @param left 左部
	 * @param top 头部
	 * @param count 数量
	 * @param markIndex 标记所在下标
	 */
	private void drawSlotMark(int i, int scrollStart, int left, int top, byte count, int markIndex) {
		// Rows before markIndex get neither a mark nor a number.
		if (i + scrollStart == markIndex) {
			drawImageClip(uiImages[23], left + leftPadding + 176 - 20 - 14, top + topPadding + i * 16 + 3, 9, 9, 0, 0);
		} else if (i + scrollStart > markIndex) {
			drawNumberRightAligned(count, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
		}
	}

	/**
	 * 前 equippedCount 行画装备标记，其余行画数量
	 * 
	 * @param i 行下标
	 * @param scrollStart 滚动起点
	 * @param left 左部
	 * @param top 头部
	 * @param count 数量
	 * @param equippedCount 已装备的条目数
	 */
	private void drawEquippedMark(int i, int scrollStart, int left, int top, byte count, int equippedCount) {
		// Row positions are counted in list order, not screen order, so scrolling keeps each mark
		// on the same item.
		if (i + scrollStart < equippedCount) {
			drawImageClip(uiImages[23], left + leftPadding + 176 - 20 - 14, top + topPadding + i * 16 + 3, 9, 9, 0, 0);
		} else {
			drawNumberRightAligned(count, left + leftPadding + 176 - 20 - 5, top + topPadding + i * 16 + 4, 0, uiImages[16]);
		}
	}

	/**
	 * 绘制物品卡片
	 * 
	 * @param left 左部
	 * @param top 头部
	 * @param width 宽
	 * @param height 高
	 * @param itemDetail 物品详情
	 */
	public void drawItemCard(int left, int top, int width, int height, ItemTemplate itemDetail) {
		// On the listed screens the card shows wrapped text block 0; everywhere else it shows the
		// bonus grid.
		if (mode == 2 && screenId == 21 || mode == 0 && (screenId == 66 || screenId == 67 || screenId == 68 ||
				screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73)) {
			drawWrappedBlock(left + 6, top, width - 12, height, 0, 2, 0, 0, 16777215);
		} else {
			drawItemBonuses(itemDetail, left + 14, top + 6);
		}
	}

	/**
	 * 绘制物品的属性图标和加成值
	 * 
	 * @param item 物品
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawItemBonuses(ItemTemplate item, int left, int top) {
		// Positive values fill a two-column grid in a fixed order, 70 pixels apart with 15-pixel
		// rows: with only HP and attack positive, HP sits at (left, top) and attack at (left + 70,
		// top). Icons are 13-pixel rows of uiImages[4]. Zero and negative bonuses are skipped.
		if (item != null) {
			int itemCount = 0;
			if (item.hpBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 0);
				drawNumberLeftAligned(item.hpBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.mpBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 13);
				drawNumberLeftAligned(item.mpBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.attackBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 26);
				drawNumberLeftAligned(item.attackBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.defenseBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 39);
				drawNumberLeftAligned(item.defenseBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.magicBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 52);
				drawNumberLeftAligned(item.magicBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.spiritBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 65);
				drawNumberLeftAligned(item.spiritBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.speedBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 78);
				drawNumberLeftAligned(item.speedBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.luckBonus > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 91);
				drawNumberLeftAligned(item.luckBonus, left + 30 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), 0, uiImages[19]);
				itemCount++;
			}
			if (item.socketCount > 0) {
				drawImageClip(uiImages[4], left + 70 * (itemCount % 2), top + 15 * (itemCount / 2), 26, 13, 0, 104);
				drawSocketCount(left + 37 + 70 * (itemCount % 2), top + 5 + 15 * (itemCount / 2), item, 0);
				itemCount++;
			}
		}
	}

	/**
	 * 绘制名称标签
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 */
	public void drawNameTag(int x, int y) {
		drawImageClip(uiImages[14], x, y, 71, 13, 0, 0);
	}

	/**
	 * 绘制箭头
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param dir 方向
	 */
	public void drawArrow(int x, int y, byte dir) {
		// dir 0 takes the first 28-pixel cell and dir 1 the next one.
		final int ARROW_WIDTH = 28;
		drawImageClip(uiImages[3], x, y, ARROW_WIDTH, 17, dir * ARROW_WIDTH, 0);
	}

	/**
	 * 绘制光标图标
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param dir 方向
	 */
	public void drawCursorIcon(int x, int y, int dir) {
		if (dir == 0)
			drawImageClip(uiImages[12], x, y, 5, 7, 5, 0);
		else
			drawImageClip(uiImages[12], x, y, 5, 7, 0, 0);
	}

	/**
	 * 绘制窗口
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 */
	public void drawWindow(int x, int y) {
		// Screens 2, 53 and 54 get a title strip over one tall area, screens 4 and 34 a single
		// area, and all other screens separate title, list and description areas.
		final int WINDOW_WIDTH = 176;
		final int WINDOW_HEIGHT = 208;
		drawFrame(x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
		if (screenId == 2 || screenId == 53 || screenId == 54) {
			fillRoundRect(10056959, x + 10, y + 16, 156, 18, 8, 8);
			fillRoundRect(10056959, x + 10, y + 39, 156, 154, 8, 8);
		} else if (screenId == 4 || screenId == 34)
			fillRoundRect(10056959, x + 10, y + 16, 156, 177, 8, 8);
		else {
			fillRoundRect(10056959, x + 10, y + 16, 156, 18, 8, 8);
			fillRoundRect(10056959, x + 10, y + 39, 156, 111, 8, 8);
			fillRoundRect(10056959, x + 10, y + 155, 156, 38, 8, 8);
		}
		drawArrow(x, y + WINDOW_HEIGHT - 12, (byte) 0);
		drawArrow(x + WINDOW_WIDTH - 12, y + WINDOW_HEIGHT - 12, (byte) 1);
	}

	/**
	 * 绘制角色物品菜单
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 */
	public void drawCharacterMenu(int x, int y) {
		// Three layouts. The hero item screens 17 to 21 show the hero's head, HP and MP, and the
		// tab row. Screens 15 and 16 show the gem in the selected socket of detailItem. All other
		// screens show price or gold, the tabs, the list and the item card.
		drawWindow(x, y);
		if (mode == 0 && (screenId == 17 || screenId == 18 || screenId == 21 || screenId == 19 || screenId == 20)) {
			drawHeadImage(x + 25, y + 15, heroes[partyOrder[GameScreen.heroIndex]], false);
			drawCursorIcon(x + 15 + bobOffsets[core.frameCount / 4 % 4], y + 23, 0);
			drawCursorIcon(x + 80 - bobOffsets[core.frameCount / 4 % 4], y + 23, 1);
			drawStatValues(x + 88 + 37, y + 15, heroes[partyOrder[GameScreen.heroIndex]], 0);
			drawStatBar(x + 88 + 12, y + 22, heroes[partyOrder[GameScreen.heroIndex]], 0);
			drawStatValues(x + 88 + 37, y + 25, heroes[partyOrder[GameScreen.heroIndex]], 1);
			drawStatBar(x + 88 + 12, y + 32, heroes[partyOrder[GameScreen.heroIndex]], 1);
			fillRect(3235150, x + 10, y + 42, 156, 19, 0);
			// Eight tab icons, 13 pixels wide. The selected one uses the highlighted copy eight
			// cells further along the strip.
			for (int j = 0; j < 8; j++)
				drawImageClip(uiImages[18], x + 15 + j * 19 * 1, y + 45, 13, 13, (j + ((j == menuCursor) ? 8 : 0)) * 13 * 1, 0);
			drawInventoryRows(x + 10, y + 60, visibleList.size(), listCursor, listWindow, visibleList);
			drawUnitName(x + 40, y + 208 - 42, heroes[partyOrder[GameScreen.heroIndex]]);
			drawCounter((int) heroes[partyOrder[GameScreen.heroIndex]].level, x + 88 + 10, y + 208 - 39);
		} else if (mode == 0 && (screenId == 15 || screenId == 16)) {
			// detailItem must be set here; only an occupied socket shows its gem's row and text.
			if (detailItem.gems[GameScreen.socketIndex] != null) {
				fillRect(3235150, x + 10, y + 42, 156, 16, 0);
				drawSlot(x + 20, (y + 42) + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10, detailItem.gems[GameScreen.socketIndex].iconIndex * 11 * 1, 0, textTables[4][detailItem.gems[GameScreen.socketIndex].id], (byte) 12, 2);
				if (detailItem.gems[GameScreen.socketIndex].rank > 0)
					drawCounter(detailItem.gems[GameScreen.socketIndex].rank, (x + 10) + 176 - 20 - 55, (y + 42) + 5);
				drawWrappedBlock((x + 10) + 6, y + 60, 144, 90, 0, 0, 0, 0, 16777215);
			}
			drawSockets(detailItem, x, y);
		} else {
			drawNameTag(x + 88 - 36, y + 208 - 13);
			if (mode == 0 && (screenId == 24 || screenId == 26 || screenId == 70 ||
					screenId == 23 || screenId == 69 || screenId == 27 || screenId == 25)) {
				drawImageClip(uiImages[13], x + 20, y + 20, 29, 13, 0, 0);
				if (detailItem != null) {
					// Screens 24, 26 and 70 show a quarter of the price, screens 23, 25, 27 and 69
					// the full price; a price of 200 shows as 50 in the first group.
					if (screenId == 24 || screenId == 26 || screenId == 70)
						drawNumberLeftAligned(detailItem.price / 4, x + 51, y + 25, 0, uiImages[19]);
					else if (screenId == 23 || screenId == 69 || screenId == 27 || screenId == 25)
						drawNumberLeftAligned(detailItem.price, x + 51, y + 25, 0, uiImages[19]);
				}
			}
			drawGold(x + 176 - 73, y + 20);
			fillRect(3235150, x + 10, y + 42, 156, 19, 0);
			for (int j = 0; j < 8; j++)
				drawImageClip(uiImages[18], x + 15 + j * 19 * 1, y + 45, 13, 13, (j + ((j == menuCursor) ? 8 : 0)) * 13 * 1, 0);
			drawInventoryRows(x + 10, y + 60, visibleList.size(), listCursor, listWindow, visibleList);
			if (detailItem != null)
				drawItemCard(x + 10, y + 208 - 54, 156, 38, detailItem);
			drawSockets(detailItem, x, y);
		}
	}

	/**
	 * 绘制装备槽位
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawEquipSlots(int left, int top) {
		drawWindow(left, top);
		drawGold(left + 176 - 73, top + 20);
		// Except on screens 37, 38 and 47 to 51, this draws the ordinary list layout. On those
		// screens it shows the gem in craftItem's selected socket instead, although the socket row
		// below is always taken from detailItem.
		if (screenId != 37 && screenId != 38 && screenId != 47 && screenId != 48 &&
				screenId != 49 && screenId != 50 && screenId != 51) {
			drawNameTag(left + 88 - 36, top + 208 - 13);
			fillRect(3235150, left + 10, top + 42, 156, 19, 0);
			for (int j = 0; j < 8; j++)
				drawImageClip(uiImages[18], left + 15 + j * 19 * 1, top + 45, 13, 13, (j + ((j == menuCursor) ? 8 : 0)) * 13 * 1, 0);
			drawInventoryRows(left + 10, top + 60, visibleList.size(), listCursor, listWindow, visibleList);
			if (detailItem != null)
				drawItemCard(left + 10, top + 208 - 54, 156, 38, detailItem);
		} else if (craftItem.gems[GameScreen.socketIndex] != null) {
			fillRect(3235150, left + 10, top + 42, 156, 16, 0);
			drawSlot(left + 20, (top + 42) + 0, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10, craftItem.gems[GameScreen.socketIndex].iconIndex * 11 * 1, 0, textTables[4][craftItem.gems[GameScreen.socketIndex].id], (byte) 12, 2);
			if (craftItem.gems[GameScreen.socketIndex].rank > 0)
				drawCounter(craftItem.gems[GameScreen.socketIndex].rank, (left + 10) + 176 - 20 - 55, (top + 42) + 5);
			drawWrappedBlock((left + 10) + 6, top + 60, 144, 90, 0, 0, 0, 0, 16777215);
		}
		drawSockets(detailItem, left, top);
	}

	/**
	* 绘制插孔，当前插孔闪烁
	* @param item 物体
	* @param left 左部
	* @param top 头部
	*/
	private void drawSockets(ItemTemplate item, int left, int top) {
		// Sockets are 15 pixels apart and centred in the 176-pixel window: 4 sockets start at (176
		// - 60) / 2 + 2 = 60. A filled socket takes cell element + 1 of uiImages[24], an empty one
		// the cell at 77.
		if (item != null && item.gems != null) {
			final int SOCKET_HEIGHT = 208 - 62;
			final int CENTERED_WIDTH = 176;
			for (int j = 0, length = item.gems.length; j < length; j++)
				if (item.gems[j] != null)
					drawImageClip(uiImages[24], left + (CENTERED_WIDTH - item.gems.length * 15 * 1) / 2 + 2 + j * 15 * 1, top + SOCKET_HEIGHT, 11, 11, (item.gems[j].element + 1) * 11 * 1, 0);
				else
					drawImageClip(uiImages[24], left + (CENTERED_WIDTH - item.gems.length * 15 * 1) / 2 + 2 + j * 15 * 1, top + SOCKET_HEIGHT, 11, 11, 77, 0);
			// The selection frame is hidden in one phase out of four (when frameCount / 4 % 4 is
			// 0), which makes it blink.
			if (core.frameCount / 4 % 4 != 0)
				drawImageClip(uiImages[24], left + (CENTERED_WIDTH - item.gems.length * 15 * 1) / 2 + 2 + GameScreen.socketIndex * 15 * 1, top + SOCKET_HEIGHT, 11, 11, 0, 0);
		}
	}

	/**
	 * 绘制战斗结算
	 */
	public void drawBattleResult() {
		// Shows experience and gold from Monster's static rewards, and, when there are any, the
		// dropped items from BattleScreen.itemArray, paged with listCursor and listWindow.
		drawPanelBackground(0);
		font.drawRun(textTables[6][51], originX + panelWidth / 2, originY + 10, 2, -1, 0, 16777215);
		drawImageClip(battleImages[0], originX + 11, originY + 31, 54, 13, 0, 26);
		drawImageClip(battleImages[0], originX + 11, originY + 31 + 13, 54, 26, 0, 0);
		drawNumberRightAligned(Monster.expReward, originX + panelWidth - 24, originY + 34, 0, uiImages[16]);
		drawImageClip(battleImages[0], originX + panelWidth - 22, originY + 31, 54, 13, 0, 39);
		drawNumberRightAligned(Monster.goldReward, originX + panelWidth - 24, originY + 47, 0, uiImages[16]);
		if (BattleScreen.itemArray != null)
			drawItemNameRows(BattleScreen.itemArray.length, listCursor, listWindow, BattleScreen.itemArray);
	}

	/**
	 * 绘制角色升级信息
	 * 
	 * @param hero 角色
	 */
	public void drawLevelUp(Camera hero) {
		drawStatsScreen(hero, 0, false);
		// Each entry is the current stat minus this class's per-level gain, which is the value
		// before the gain; drawStatLine skips negative results. The current values are drawn on
		// the right by drawStatBlock.
		int attrDiff[] = {
				hero.maxHp - GameConstants.levelUpGains[hero.typeId][0],
				hero.maxMp - GameConstants.levelUpGains[hero.typeId][1],
				hero.attack - GameConstants.levelUpGains[hero.typeId][2],
				hero.defense - GameConstants.levelUpGains[hero.typeId][3],
				hero.magicPower - GameConstants.levelUpGains[hero.typeId][4],
				hero.spirit - GameConstants.levelUpGains[hero.typeId][5],
				hero.speed - GameConstants.levelUpGains[hero.typeId][6],
				hero.criticalRate - GameConstants.levelUpGains[hero.typeId][7]
		};
		int j;
		for (j = 0; j < 8; j++)
			drawStatLine(uiImages[4], j, attrDiff[j], originX + 28, originY + 33 + j * 13, 62);
		for (j = 0; j < 8; j++)
			drawBlinkIcon(uiImages[30], 0, originX + 111, originY + 36 + j * 13, 100, 4);
		drawStatBlock(hero, originX + 114, originY + 36);
		// When a skill's learn level equals the hero's level, a banner is drawn naming
		// hero.skills[skillCount - 1], the last learned skill.
		for (j = 0; j < hero.skills.length; j++) {
			if (hero.level == hero.skills[j][1]) {
				drawImageClip(battleImages[0], originX + 28, originY + 144, 54, 13, 0, 52);
				drawLearnedSkillName(hero, originX + 90, originY + 145);
			}
		}
	}

	/**
	 * 绘制属性块
	 * 
	 * @param hero 角色
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawStatBlock(Camera hero, int left, int top) {
		drawNumberLeftAligned(hero.curHp, left + 20, top + 0, 0, uiImages[16]);
		drawNumberLeftAligned(hero.curMp, left + 20, top + 13, 0, uiImages[16]);
		drawNumberLeftAligned(hero.attack, left + 20, top + 26, 0, uiImages[16]);
		drawNumberLeftAligned(hero.defense, left + 20, top + 39, 0, uiImages[16]);
		drawNumberLeftAligned(hero.magicPower, left + 20, top + 52, 0, uiImages[16]);
		drawNumberLeftAligned(hero.spirit, left + 20, top + 65, 0, uiImages[16]);
		drawNumberLeftAligned(hero.speed, left + 20, top + 78, 0, uiImages[16]);
		drawNumberLeftAligned(hero.criticalRate, left + 20, top + 91, 0, uiImages[16]);
	}

	/**
	 * 绘制角色最后习得的技能名称
	 * 
	 * @param hero 角色
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawLearnedSkillName(Camera hero, int left, int top) {
		// Needs a skillCount of at least 1.
		font.drawRun(textTables[2][hero.skills[hero.skillCount - 1][0]], left, top, 0, 1, 0, 14922240);
	}

	/**
	 * 绘制两项选择菜单
	 * 
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawSoundMenu(int left, int top) {
		drawWindow(left, top);
		// Two choices from textTables[14], highlighted by GameScreen.optionIndex rather than
		// menuCursor.
		font.drawRun(textTables[13][4], left + 88, top + 19, 2, 1, 0, 8568873);
		for (int j = 0; j < 2; j++)
			if (GameScreen.optionIndex == j) {
				fillRect(3235150, left + 10, top + 94 + j * 16, 156, 16, 0);
				font.drawRun(textTables[14][j], left + 88, top + 94 + j * 16 + 2, 2, -1, 0, 16578048);
				drawImageClip(uiImages[11], left + 3 - core.frameCount / 3 % 2, top + 95 + j * 16, 16, 12, 0, 0);
			} else {
				font.drawRun(textTables[14][j], left + 88, top + 94 + j * 16 + 2, 2, -1, 0, 16578048);
			}
	}

	/**
	 * 额外绘制，默认不做任何事
	 */
	public void drawExtras() {
	}

	/**
	 * 绘制背景
	 */
	public void drawBackground() {
		// On mode 0 screen 6, the fill happens only on even frameCounter values, so odd frames
		// keep what was drawn before and the screen flashes.
		if (core.ready)
			fillRect(0, 0, 0, 240, 320, 0);
		else if (mode == 0 && screenId == 6) {
			if (frameCounter % 2 == 0) {
				fillRect(16711680, 0, 0, 240, 320, 0);
			}
		} else
			fillRect(0, 0, 0, 240, 320, 0);
	}

	/**
	 * 绘制右对齐数字，不足两位时补 0
	 * 
	 * @param n 号码
	 * @param x 右坐标
	 * @param y 头部
	 * @param spacing 字间距
	 * @param image 数字图片
	 */
	public void drawNumberTwoDigits(int n, int x, int y, int spacing, Image image) {
		// Digit strips hold ten equal cells ordered 1 to 9 and then 0, hence cell digit - 1, and
		// cell 9 for zero. Values under 10 get a leading zero two cells left of x, so 7 draws as
		// 07 and 0 as 00.
		int width = image.getWidth() / 10;
		int height = image.getHeight();
		if (n / 10 == 0)
			drawImageClip(image, x - width - width, y, width, height, 9 * width, 0);
		if (n == 0) {
			drawImageClip(image, x - width, y, width, height, 9 * width, 0);
		} else {
			for (; n > 0; n /= 10) {
				int digit = n % 10;
				x -= width + spacing;
				if (digit != 0) {
					drawImageClip(image, x, y, width, height, (digit - 1) * width, 0);
				} else
					drawImageClip(image, x, y, width, height, 9 * width, 0);
			}
		}
	}

	/**
	 * 绘制以 x 为右边界的数字
	 * 
	 * @param n 号码
	 * @param x 右坐标
	 * @param y 头部
	 * @param spacing 字间距
	 * @param image 数字图片
	 */
	public void drawNumberRightAligned(int n, int x, int y, int spacing, Image image) {
		// Digits are drawn right to left from x: 205 puts 5 at x - w, 0 at x - 2w and 2 at x - 3w,
		// and each step also moves by spacing pixels. Negative values draw nothing.
		int width = image.getWidth() / 10;
		int height = image.getHeight();
		if (n == 0) {
			drawImageClip(image, x - width, y, width, height, 9 * width, 0);
		} else {
			for (; n > 0; n /= 10) {
				int digit = n % 10;
				x -= width + spacing;
				if (digit != 0) {
					drawImageClip(image, x, y, width, height, (digit - 1) * width, 0);
				} else
					drawImageClip(image, x, y, width, height, 9 * width, 0);
			}
		}
	}

	/**
	 * 绘制以 x 为左边界的数字
	 * 
	 * @param n 号码
	 * @param x 左部
	 * @param y 头部
	 * @param spacing 字间距
	 * @param image 数字图片
	 */
	public void drawNumberLeftAligned(int n, int x, int y, int spacing, Image image) {
		// Jumps to the right end first, then writes digits right to left: 205 with spacing 0
		// starts from x + 3w and ends with the 2 at x. Negative values draw nothing.
		int width = image.getWidth() / 10;
		int height = image.getHeight();
		int digits = countDigits(n);
		if (n == 0) {
			drawImageClip(image, x, y, width, height, 9 * width, 0);
		} else
			for (x += (digits + spacing) * width; n > 0; n /= 10) {
				int digit = n % 10;
				x -= width + spacing;
				if (digit != 0) {
					drawImageClip(image, x, y, width, height, (digit - 1) * width, 0);
				} else
					drawImageClip(image, x, y, width, height, 9 * width, 0);
			}
	}

	/**
	 * 计算号码其数字的位数
	 * 
	 * @param n 号码
	 * @return 返回号码的位数，至少为 1
	 */
	public int countDigits(int n) {
		// Zero and negative values count as one digit: 205 gives 3 and 0 gives 1.
		int digits;
		for (digits = 0; n > 0; digits++)
			n /= 10;
		if (digits == 0)
			digits++;
		return digits;
	}

	/**
	 * 逐行显示文字，正在出现的一行变换颜色
	 */
	public void drawEnding() {
		fillRect(0, 0, 0, 240, 320, 0);
		int colorIndex = tick % GlyphFont.gradientColors.length;
		for (int j = 0; j <= (tick < textTables[17].length * 12 ? tick / 12 : textTables[17].length - 1); j++) {
			font.drawRun(textTables[17][j], 120, (320 - textTables[17].length * 16) / 2 + 2 + j * 16, 2, -1, 0, j == tick / 12 && tick < textTables[17].length * 12 ? GlyphFont.gradientColors[colorIndex] : 16777215);
		}
		tick++;
	}

	/**
	 * 绘制场景背景和闪烁的场景文字
	 */
	public void drawSceneText() {
		fillRect(0, 0, 0, 240, 320, 0);
		// A negative cgIndex means no picture; otherwise the picture is centred on the screen.
		if (core.gameScreen.script[GameScreen.scriptPos].cgIndex >= 0) {
			drawImageClip(backgrounds[core.gameScreen.script[GameScreen.scriptPos].cgIndex], (240 - backgrounds[core.gameScreen.script[GameScreen.scriptPos].cgIndex].getWidth()) / 2, (320 - backgrounds[core.gameScreen.script[GameScreen.scriptPos].cgIndex].getHeight()) / 2, backgrounds[core.gameScreen.script[GameScreen.scriptPos].cgIndex].getWidth(), backgrounds[core.gameScreen.script[GameScreen.scriptPos].cgIndex].getHeight(), 0, 0);
		}
		int lineCount = core.gameScreen.dialog.pages[core.gameScreen.dialog.pageIndex].length;
		// Ping-pong index over gradientColors: with 4 colours, frameCount / 2 % 7 maps to 3, 2, 1,
		// 0, 1, 2, 3, so the colour runs down the table and back.
		int colorIndex = Math.abs((core.frameCount / 2) % (2 * GlyphFont.gradientColors.length - 1) - (GlyphFont.gradientColors.length - 1));
		for (int i = 0; i < lineCount; i++) {
			font.drawRun(core.gameScreen.dialog.pages[core.gameScreen.dialog.pageIndex][i], 120, (320 - lineCount * 16) / 2 + i * 16, 2, -1, 0, GlyphFont.gradientColors[colorIndex]);
		}
	}

	/**
	 * 绘制对话头像
	 * 
	 * @param dir 0 左侧，1 右侧（镜像）
	 * @param w 头像宽
	 * @param h 头像高
	 */
	public void drawDialogPortrait(short dir, int w, int h) {
		switch (dir) {
			case 0:
				// The portrait stands on top of the dialog box image uiImages[26]. Side 1 is
				// mirrored and aligned to the right edge of the screen.
				drawImageClip(core.gameScreen.dialog.portrait, 0, 320 - uiImages[26].getHeight() - h, w, h, 0, 0);
				break;
			case 1:
				graphics.setClip(0, 0, 240, 320);
				graphics.drawRegion(core.gameScreen.dialog.portrait, 0, 0, w, h, 2, 240 - w, 320 - uiImages[26].getHeight() - h, 0);
				break;
		}
	}

	/**
	 * 绘制说话者名字
	 * 
	 * @param dir 头像方向
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawSpeakerName(short dir, int left, int top) {
		// Header entry 1 is the name index into textTables[7], and 0 means no name. With a
		// portrait on side 0, the name moves right by the portrait's width.
		if (core.gameScreen.dialog.pageHeaders[core.gameScreen.dialog.pageIndex][1] == 0)
			return;
		if (core.gameScreen.dialog.portrait != null) {
			drawPanel(2, 240, 90, 25);
			font.drawRun(textTables[7][core.gameScreen.dialog.pageHeaders[core.gameScreen.dialog.pageIndex][1]], left + (dir == 0 ? core.gameScreen.dialog.portrait.getWidth() : 0), top, 0, 1, 0, 16757760);
		} else {
			drawPanel(2, 240, 90, 25);
			font.drawRun(textTables[7][core.gameScreen.dialog.pageHeaders[core.gameScreen.dialog.pageIndex][1]], left, top, 0, 1, 0, 16757760);
		}
	}

	/**
	 * 绘制对话正文
	 */
	public void drawDialogText() {
		// Wrapped slot 0 holds the dialog text, drawn 8 pixels from the left edge and 278 pixels
		// down.
		font.drawLines(wrappedLines[0], wrappedVisibleLines[0], wrappedStartLines[0], 8, 286 - 8, 0, 0, 0, 16777215);
	}

	/**
	 * 绘制对话框
	 */
	public void drawDialog() {
		// Order matters: the box first, then the portrait, the name and the text, and finally the
		// bobbing marker on top. Header entry 3 picks the portrait side.
		drawImageClip(uiImages[26], 0, 320 - uiImages[26].getHeight(), 240, 320, 0, 0);
		if (core.gameScreen.dialog.portrait != null) {
			drawDialogPortrait(core.gameScreen.dialog.pageHeaders[core.gameScreen.dialog.pageIndex][3], core.gameScreen.dialog.portrait.getWidth(), core.gameScreen.dialog.portrait.getHeight());
		}
		drawSpeakerName(core.gameScreen.dialog.pageHeaders[core.gameScreen.dialog.pageIndex][3], 10, 246);
		drawDialogText();
		drawImageClip(uiImages[15], 115, 311 + bobOffsets[core.frameCount / 4 % 4], 9, 9, 0, 0);
	}

	/**
	 * 绘制事件选项窗口
	 * 
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawEventOptions(int left, int top) {
		drawWindow(left, top);
		// Option texts come from the current event's results, and they must already be wrapped
		// into slots 0 onward for drawOptionRows.
		drawOptionRows(left + 10, top + 39, core.gameScreen.events[GameScreen.currentEvent].results.length, listCursor, listWindow, core.gameScreen.events[GameScreen.currentEvent].results);
	}

	/**
	 * 读取所有存档槽的摘要，不存在时创建空记录
	 */
	public void loadSlotInfo() {
		// Every slot is marked empty (-1) first, so a failed read shows all three slots as empty.
		for (int j = 0; j < slotHeroLevels.length; j++)
			slotHeroLevels[j] = -1;
		RecordStore rs = null;
		try {
			// true creates the store if it is missing. A new store gets three one-byte records of
			// -1, one per slot, because saveSlot only overwrites records and never adds them.
			rs = RecordStore.openRecordStore("SRMSN7370", true);
			if (rs.getNumRecords() == 0) {
				for (int j = 0; j < 3; j++) {
					byte emptyRecord[] = {-1};
					rs.addRecord(emptyRecord, 0, emptyRecord.length);
				}
				rs.closeRecordStore();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			for (int j = 0; j < 3; j++) {
				// Record ids start at 1, so slot j is record j + 1. A one-byte record is an empty
				// slot; a longer one begins with the header saveSlot writes first: level byte,
				// play-time long, hero short, quest short.
				byte data[] = rs.getRecord(j + 1);
				slotHeroLevels[j] = data[0];
				if (data.length != 1) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					dis.skipBytes(1);
					slotPlayTime[j] = dis.readLong();
					slotHeroIds[j] = dis.readShort();
					slotQuestEvents[j] = dis.readShort();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
			return;
		}
	}

	/**
	 * 保存进度到指定槽
	 * 
	 * @param slot 槽下标
	 */
	public void saveSlot(int slot) {
		// Writes one flat stream. loadSlot reads the same fields in the same order and sizes, so
		// any field added or moved here must be changed there as well.
		byte buf[] = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			slotHeroLevels[slot] = heroes[selectedHero].level;
			slotPlayTime[slot] = playTime;
			slotHeroIds[slot] = selectedHero;
			// The slot's chapter is the first active event with questType 0 and listed 1; if there
			// is none, the slot keeps its previous value.
			for (int j = 0; j < core.gameScreen.activeEvents.size(); j++) {
				int idx = ((Integer) core.gameScreen.activeEvents.elementAt(j)).intValue();
				if (core.gameScreen.events[idx].questType == 0 && core.gameScreen.events[idx].listed == 1) {
					slotQuestEvents[slot] = (short) idx;
					break;
				}
			}
			dos.writeByte(slotHeroLevels[slot]);
			dos.writeLong(slotPlayTime[slot]);
			dos.writeShort(slotHeroIds[slot]);
			dos.writeShort(slotQuestEvents[slot]);
			// The header fields above are also read by loadSlotInfo; everything from here on is
			// read only by loadSlot.
			dos.writeShort(heroes[selectedHero].tileId);
			dos.writeByte(heroes[selectedHero].facing);
			dos.writeInt(Camera.partyGold);
			dos.writeShort(GameScreen.mapManager.mapId);
			dos.writeShort(GameScreen.mapManager.npcFileId);
			dos.writeByte(partySize);
			dos.writeByte(battlePartySize);
			for (int j = 0; j < partyOrder.length; j++)
				dos.writeShort(partyOrder[j]);
			for (int j = 0; j < heroes.length; j++) {
				dos.writeShort(heroes[j].imageId);
				dos.writeShort(heroes[j].spriteId);
				dos.writeShort(heroes[j].attackSkillId);
				dos.writeShort(heroes[j].poisonTimer);
				dos.writeShort(heroes[j].burnTimer);
				dos.writeByte(heroes[j].level);
				for (int k2 = 0; k2 < heroes[j].skills.length; k2++) {
					for (int o = 0; o < heroes[j].skills[k2].length; o++)
						dos.writeShort(heroes[j].skills[k2][o]);
				}
				dos.writeByte(heroes[j].skillCount);
				dos.writeShort(heroes[j].weaponId);
				dos.writeShort(heroes[j].weapon.hpBonus);
				dos.writeShort(heroes[j].weapon.mpBonus);
				dos.writeShort(heroes[j].weapon.attackBonus);
				dos.writeShort(heroes[j].weapon.defenseBonus);
				dos.writeShort(heroes[j].weapon.magicBonus);
				dos.writeShort(heroes[j].weapon.spiritBonus);
				dos.writeShort(heroes[j].weapon.speedBonus);
				dos.writeShort(heroes[j].weapon.luckBonus);
				dos.writeByte(heroes[j].weapon.element);
				dos.writeByte(heroes[j].weapon.elementLevel);
				dos.writeByte(heroes[j].weapon.gemCount);
				// Each socket is written as its gem id, or -1 when empty. Nothing is written when
				// the piece has no gems array, and loadSlot mirrors this by reading gem ids only
				// when the reloaded template has one.
				if (heroes[j].weapon.gems != null) {
					for (int k2 = 0; k2 < heroes[j].weapon.gems.length; k2++) {
						if (heroes[j].weapon.gems[k2] != null)
							dos.writeShort(heroes[j].weapon.gems[k2].id);
						else
							dos.writeShort(-1);
					}
				}
				dos.writeShort(heroes[j].armorId);
				dos.writeShort(heroes[j].armor.hpBonus);
				dos.writeShort(heroes[j].armor.mpBonus);
				dos.writeShort(heroes[j].armor.attackBonus);
				dos.writeShort(heroes[j].armor.defenseBonus);
				dos.writeShort(heroes[j].armor.magicBonus);
				dos.writeShort(heroes[j].armor.spiritBonus);
				dos.writeShort(heroes[j].armor.speedBonus);
				dos.writeShort(heroes[j].armor.luckBonus);
				dos.writeByte(heroes[j].armor.element);
				dos.writeByte(heroes[j].armor.elementLevel);
				dos.writeByte(heroes[j].armor.gemCount);
				if (heroes[j].armor.gems != null) {
					for (int k2 = 0; k2 < heroes[j].armor.gems.length; k2++) {
						if (heroes[j].armor.gems[k2] != null)
							dos.writeShort(heroes[j].armor.gems[k2].id);
						else
							dos.writeShort(-1);
					}
				}
				dos.writeShort(heroes[j].helmetId);
				dos.writeShort(heroes[j].helmet.hpBonus);
				dos.writeShort(heroes[j].helmet.mpBonus);
				dos.writeShort(heroes[j].helmet.attackBonus);
				dos.writeShort(heroes[j].helmet.defenseBonus);
				dos.writeShort(heroes[j].helmet.magicBonus);
				dos.writeShort(heroes[j].helmet.spiritBonus);
				dos.writeShort(heroes[j].helmet.speedBonus);
				dos.writeShort(heroes[j].helmet.luckBonus);
				dos.writeByte(heroes[j].helmet.element);
				dos.writeByte(heroes[j].helmet.elementLevel);
				dos.writeByte(heroes[j].helmet.gemCount);
				if (heroes[j].helmet.gems != null) {
					for (int k2 = 0; k2 < heroes[j].helmet.gems.length; k2++) {
						if (heroes[j].helmet.gems[k2] != null)
							dos.writeShort(heroes[j].helmet.gems[k2].id);
						else
							dos.writeShort(-1);
					}
				}
				dos.writeShort(heroes[j].charmId);
				dos.writeShort(heroes[j].charm.hpBonus);
				dos.writeShort(heroes[j].charm.mpBonus);
				dos.writeShort(heroes[j].charm.attackBonus);
				dos.writeShort(heroes[j].charm.defenseBonus);
				dos.writeShort(heroes[j].charm.magicBonus);
				dos.writeShort(heroes[j].charm.spiritBonus);
				dos.writeShort(heroes[j].charm.speedBonus);
				dos.writeShort(heroes[j].charm.luckBonus);
				dos.writeByte(heroes[j].charm.element);
				dos.writeByte(heroes[j].charm.elementLevel);
				dos.writeByte(heroes[j].charm.gemCount);
				if (heroes[j].charm.gems != null) {
					for (int k2 = 0; k2 < heroes[j].charm.gems.length; k2++) {
						if (heroes[j].charm.gems[k2] != null)
							dos.writeShort(heroes[j].charm.gems[k2].id);
						else
							dos.writeShort(-1);
					}
				}
				dos.writeByte(heroes[j].weaponType);
				dos.writeByte(heroes[j].armorType);
				dos.writeByte(heroes[j].helmetType);
				dos.writeByte(heroes[j].charmType);
				dos.writeShort(heroes[j].defaultWeaponId);
				dos.writeShort(heroes[j].defaultArmorId);
				dos.writeShort(heroes[j].defaultHelmetId);
				dos.writeShort(heroes[j].defaultCharmId);
				dos.writeInt(heroes[j].curHp);
				dos.writeShort(heroes[j].curMp);
				dos.writeInt(heroes[j].maxHp);
				dos.writeShort(heroes[j].maxMp);
				dos.writeByte(heroes[j].element);
				dos.writeByte(heroes[j].elementLevel);
				dos.writeShort(heroes[j].attack);
				dos.writeShort(heroes[j].defense);
				dos.writeShort(heroes[j].magicPower);
				dos.writeShort(heroes[j].spirit);
				dos.writeShort(heroes[j].speed);
				dos.writeShort(heroes[j].criticalRate);
				dos.writeInt(heroes[j].experience);
				dos.writeInt(heroes[j].nextLevelExp);
				dos.writeBoolean(heroes[j].inBattleParty);
				dos.writeByte(Camera.currentMapId);
			}
			// Each inventory entry is written as its id, then the bonus block (only for equipment
			// types 0 to 7), then its quantity. Other items are rebuilt from their id on load.
			short itemCount = (short) inventory.size();
			dos.writeShort(itemCount);
			for (int j = 0; j < itemCount; j++) {
				ItemTemplate item = (ItemTemplate) inventory.elementAt(j);
				dos.writeShort(item.id);
				switch (item.type) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						dos.writeShort(item.hpBonus);
						dos.writeShort(item.mpBonus);
						dos.writeShort(item.attackBonus);
						dos.writeShort(item.defenseBonus);
						dos.writeShort(item.magicBonus);
						dos.writeShort(item.spiritBonus);
						dos.writeShort(item.speedBonus);
						dos.writeShort(item.luckBonus);
						dos.writeByte(item.element);
						dos.writeByte(item.elementLevel);
						dos.writeByte(item.gemCount);
						if (item.gems != null) {
							for (int k2 = 0; k2 < item.gems.length; k2++) {
								if (item.gems[k2] != null)
									dos.writeShort(item.gems[k2].id);
								else
									dos.writeShort(-1);
							}
						}
						break;
				}
				dos.writeByte(item.quantity);
			}
			for (int j = 0; j < Actor.enabled.length; j++) {
				dos.writeBoolean(Actor.enabled[j]);
			}
			for (int j = 0; j < Actor.interactive.length; j++) {
				dos.writeBoolean(Actor.interactive[j]);
			}
			for (int j = 0; j < Actor.battleMonsterIds.length; j++)
				for (int k2 = 0; k2 < Actor.battleMonsterIds[j].length; k2++)
					dos.writeShort(Actor.battleMonsterIds[j][k2]);
			dos.writeShort(core.gameScreen.activeEvents.size());
			for (int j = 0; j < core.gameScreen.activeEvents.size(); j++)
				dos.writeInt(((Integer) core.gameScreen.activeEvents.elementAt(j)).intValue());
			for (int j = 0; j < core.gameScreen.events.length; j++)
				dos.writeByte(core.gameScreen.events[j].triggerCount);
			for (int j = 0; j < GameScreen.npcScripts.length; j++) {
				dos.writeInt(GameScreen.npcScripts[j].usedRows);
				dos.writeInt(GameScreen.npcScripts[j].slots.length);
				for (int k2 = 0; k2 < GameScreen.npcScripts[j].slots.length; k2++) {
					for (int o = 0; o < GameScreen.npcScripts[j].slots[k2].length; o++)
						dos.writeShort(GameScreen.npcScripts[j].slots[k2][o]);
				}
			}
			// Actor positions are the last block because loadSlot can read them only after moving
			// to the saved map.
			for (int j = 0; j < GameScreen.mapManager.currentLevel.actors.length; j++) {
				dos.writeShort(GameScreen.mapManager.currentLevel.actors[j].posX);
				dos.writeShort(GameScreen.mapManager.currentLevel.actors[j].posY);
			}
			buf = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RecordStore rs = null;
		try {
			// Record slot + 1 must already exist, which loadSlotInfo ensures for slots 0 to 2.
			rs = RecordStore.openRecordStore("SRMSN7370", true);
			rs.setRecord(slot + 1, buf, 0, buf.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			return;
		}
	}

	/**
	 * 从指定槽读取进度
	 * 
	 * @param slot 槽下标
	 * @return 是否读取成功
	 */
	public boolean loadSlot(int slot) {
		// Opens the store without creating it, so a missing store gives false. The finally block
		// closes the store whether or not the read worked.
		RecordStore rs = null;
		byte saveData[];
		try {
			rs = RecordStore.openRecordStore("SRMSN7370", false);
			if (rs.getNumRecords() == 0)
				return false;
			saveData = rs.getRecord(slot + 1);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
		DataInputStream dis = new DataInputStream(bais);
		// Every hero is replaced by a new Camera before reading, so nothing from the running game
		// carries over into the loaded one.
		for (int j = 0; j < heroes.length; j++)
			heroes[j] = new Camera();
		try {
			/* 槽摘要：等级字节 */
			dis.readByte();
			// The level byte and, two lines below, the quest short are read and discarded; they
			// matter only to the slot menu.
			playTime = dis.readLong();
			selectedHero = dis.readShort();
			dis.readShort();
			heroes[selectedHero].tileId = dis.readShort();
			heroes[selectedHero].facing = dis.readByte();
			Camera.partyGold = dis.readInt();
			// The map and entry ids are held until events and scripts are restored, then passed to
			// moveTo.
			short mapId = dis.readShort();
			short entryId = dis.readShort();
			partySize = dis.readByte();
			battlePartySize = dis.readByte();
			for (int j = 0; j < partyOrder.length; j++)
				partyOrder[j] = dis.readShort();
			for (int j = 0; j < heroes.length; j++) {
				// Portrait, name and class indices are not saved; they equal the hero's position
				// in heroes.
				heroes[j].portraitId = heroes[j].nameId = heroes[j].typeId = (short) j;
				heroes[j].imageId = dis.readShort();
				heroes[j].spriteId = dis.readShort();
				heroes[j].attackSkillId = dis.readShort();
				heroes[j].poisonTimer = dis.readShort();
				heroes[j].burnTimer = dis.readShort();
				heroes[j].level = dis.readByte();
				// The skill table always has GameConstants.settings[7] rows of two shorts, which
				// must match the table size saveSlot wrote.
				heroes[j].skills = new short[GameConstants.settings[7]][2];
				for (int k2 = 0; k2 < heroes[j].skills.length; k2++) {
					for (int o = 0; o < heroes[j].skills[k2].length; o++)
						heroes[j].skills[k2][o] = dis.readShort();
				}
				heroes[j].skillCount = dis.readByte();
				heroes[j].weaponId = dis.readShort();
				heroes[j].weapon = new ItemTemplate();
				// load sets up the base template, and the saved bonuses then overwrite its values,
				// which keeps the bonuses added by socketed gems.
				heroes[j].weapon.load(heroes[j].weaponId);
				heroes[j].weapon.hpBonus = dis.readShort();
				heroes[j].weapon.mpBonus = dis.readShort();
				heroes[j].weapon.attackBonus = dis.readShort();
				heroes[j].weapon.defenseBonus = dis.readShort();
				heroes[j].weapon.magicBonus = dis.readShort();
				heroes[j].weapon.spiritBonus = dis.readShort();
				heroes[j].weapon.speedBonus = dis.readShort();
				heroes[j].weapon.luckBonus = dis.readShort();
				heroes[j].weapon.element = dis.readByte();
				heroes[j].weapon.elementLevel = dis.readByte();
				heroes[j].weapon.gemCount = dis.readByte();
				if (heroes[j].weapon.gems != null) {
					for (int k2 = 0; k2 < heroes[j].weapon.gems.length; k2++) {
						short gemId = dis.readShort();
						if (gemId >= 0) {
							heroes[j].weapon.gems[k2] = new ItemTemplate();
							heroes[j].weapon.gems[k2].id = gemId;
							heroes[j].weapon.gems[k2].load(heroes[j].weapon.gems[k2].id);
						}
					}
				}
				heroes[j].armorId = dis.readShort();
				heroes[j].armor = new ItemTemplate();
				heroes[j].armor.load(heroes[j].armorId);
				heroes[j].armor.hpBonus = dis.readShort();
				heroes[j].armor.mpBonus = dis.readShort();
				heroes[j].armor.attackBonus = dis.readShort();
				heroes[j].armor.defenseBonus = dis.readShort();
				heroes[j].armor.magicBonus = dis.readShort();
				heroes[j].armor.spiritBonus = dis.readShort();
				heroes[j].armor.speedBonus = dis.readShort();
				heroes[j].armor.luckBonus = dis.readShort();
				heroes[j].armor.element = dis.readByte();
				heroes[j].armor.elementLevel = dis.readByte();
				heroes[j].armor.gemCount = dis.readByte();
				if (heroes[j].armor.gems != null) {
					for (int k2 = 0; k2 < heroes[j].armor.gems.length; k2++) {
						short gemId = dis.readShort();
						if (gemId >= 0) {
							heroes[j].armor.gems[k2] = new ItemTemplate();
							heroes[j].armor.gems[k2].id = gemId;
							heroes[j].armor.gems[k2].load(heroes[j].armor.gems[k2].id);
						}
					}
				}
				heroes[j].helmetId = dis.readShort();
				heroes[j].helmet = new ItemTemplate();
				heroes[j].helmet.load(heroes[j].helmetId);
				heroes[j].helmet.hpBonus = dis.readShort();
				heroes[j].helmet.mpBonus = dis.readShort();
				heroes[j].helmet.attackBonus = dis.readShort();
				heroes[j].helmet.defenseBonus = dis.readShort();
				heroes[j].helmet.magicBonus = dis.readShort();
				heroes[j].helmet.spiritBonus = dis.readShort();
				heroes[j].helmet.speedBonus = dis.readShort();
				heroes[j].helmet.luckBonus = dis.readShort();
				heroes[j].helmet.element = dis.readByte();
				heroes[j].helmet.elementLevel = dis.readByte();
				heroes[j].helmet.gemCount = dis.readByte();
				if (heroes[j].helmet.gems != null) {
					for (int k2 = 0; k2 < heroes[j].helmet.gems.length; k2++) {
						short gemId = dis.readShort();
						if (gemId >= 0) {
							heroes[j].helmet.gems[k2] = new ItemTemplate();
							heroes[j].helmet.gems[k2].id = gemId;
							heroes[j].helmet.gems[k2].load(heroes[j].helmet.gems[k2].id);
						}
					}
				}
				heroes[j].charmId = dis.readShort();
				heroes[j].charm = new ItemTemplate();
				heroes[j].charm.load(heroes[j].charmId);
				heroes[j].charm.hpBonus = dis.readShort();
				heroes[j].charm.mpBonus = dis.readShort();
				heroes[j].charm.attackBonus = dis.readShort();
				heroes[j].charm.defenseBonus = dis.readShort();
				heroes[j].charm.magicBonus = dis.readShort();
				heroes[j].charm.spiritBonus = dis.readShort();
				heroes[j].charm.speedBonus = dis.readShort();
				heroes[j].charm.luckBonus = dis.readShort();
				heroes[j].charm.element = dis.readByte();
				heroes[j].charm.elementLevel = dis.readByte();
				heroes[j].charm.gemCount = dis.readByte();
				if (heroes[j].charm.gems != null) {
					for (int k2 = 0; k2 < heroes[j].charm.gems.length; k2++) {
						short gemId = dis.readShort();
						if (gemId >= 0) {
							heroes[j].charm.gems[k2] = new ItemTemplate();
							heroes[j].charm.gems[k2].id = gemId;
							heroes[j].charm.gems[k2].load(heroes[j].charm.gems[k2].id);
						}
					}
				}
				heroes[j].weaponType = dis.readByte();
				heroes[j].armorType = dis.readByte();
				heroes[j].helmetType = dis.readByte();
				heroes[j].charmType = dis.readByte();
				heroes[j].defaultWeaponId = dis.readShort();
				heroes[j].defaultArmorId = dis.readShort();
				heroes[j].defaultHelmetId = dis.readShort();
				heroes[j].defaultCharmId = dis.readShort();
				// Any of the fields read next that applyEquipment sets are then overwritten by the
				// saved values.
				heroes[j].applyEquipment(heroes[j].weapon, heroes[j].armor, heroes[j].helmet, heroes[j].charm);
				heroes[j].curHp = dis.readInt();
				heroes[j].curMp = dis.readShort();
				heroes[j].maxHp = dis.readInt();
				heroes[j].maxMp = dis.readShort();
				heroes[j].element = dis.readByte();
				heroes[j].elementLevel = dis.readByte();
				heroes[j].attack = dis.readShort();
				heroes[j].defense = dis.readShort();
				heroes[j].magicPower = dis.readShort();
				heroes[j].spirit = dis.readShort();
				heroes[j].speed = dis.readShort();
				heroes[j].criticalRate = dis.readShort();
				heroes[j].experience = dis.readInt();
				heroes[j].nextLevelExp = dis.readInt();
				heroes[j].inBattleParty = dis.readBoolean();
				Camera.currentMapId = dis.readByte();
			}
			// Inventory is cleared and rebuilt entry by entry. Each item is reloaded from its id,
			// so non-equipment needs only its id and quantity.
			inventory.removeAllElements();
			short invCount = dis.readShort();
			for (int j = 0; j < invCount; j++) {
				ItemTemplate item = new ItemTemplate();
				item.id = dis.readShort();
				item.load(item.id);
				switch (item.type) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						item.hpBonus = dis.readShort();
						item.mpBonus = dis.readShort();
						item.attackBonus = dis.readShort();
						item.defenseBonus = dis.readShort();
						item.magicBonus = dis.readShort();
						item.spiritBonus = dis.readShort();
						item.speedBonus = dis.readShort();
						item.luckBonus = dis.readShort();
						item.element = dis.readByte();
						item.elementLevel = dis.readByte();
						item.gemCount = dis.readByte();
						if (item.gems != null) {
							for (int k2 = 0; k2 < item.gems.length; k2++) {
								short gemId = dis.readShort();
								if (gemId >= 0) {
									item.gems[k2] = new ItemTemplate();
									item.gems[k2].id = gemId;
									item.gems[k2].load(item.gems[k2].id);
								}
							}
						}
						break;
				}
				item.quantity = dis.readByte();
				inventory.addElement(item);
			}
			for (int j = 0; j < Actor.enabled.length; j++) {
				Actor.enabled[j] = dis.readBoolean();
			}
			for (int j = 0; j < Actor.interactive.length; j++) {
				Actor.interactive[j] = dis.readBoolean();
			}
			for (int j = 0; j < Actor.battleMonsterIds.length; j++)
				for (int k2 = 0; k2 < Actor.battleMonsterIds[j].length; k2++)
					Actor.battleMonsterIds[j][k2] = dis.readShort();
			// All events are deactivated, and the active list and event areas are cleared. Each
			// saved index is then activated again, in saved order.
			for (int j = 0; j < core.gameScreen.events.length; j++)
				core.gameScreen.events[j].active = 0;
			core.gameScreen.activeEvents.removeAllElements();
			core.gameScreen.eventAreas.removeAllElements();
			core.gameScreen.touchedArea = -1;
			short count = dis.readShort();
			for (int j = 0; j < count; j++) {
				int eventIdx = dis.readInt();
				core.gameScreen.activateEvent(eventIdx);
			}
			for (int j = 0; j < core.gameScreen.events.length; j++)
				core.gameScreen.events[j].triggerCount = dis.readByte();
			for (int j = 0; j < GameScreen.npcScripts.length; j++) {
				GameScreen.npcScripts[j] = new SlotTable();
				GameScreen.npcScripts[j].usedRows = dis.readInt();
				int rowCount = dis.readInt();
				// Each NPC script row holds five shorts.
				GameScreen.npcScripts[j].slots = new short[rowCount][5];
				for (int k2 = 0; k2 < rowCount; k2++)
					for (int o = 0; o < GameScreen.npcScripts[j].slots[k2].length; o++)
						GameScreen.npcScripts[j].slots[k2][o] = dis.readShort();
			}
			// Actor positions are read after moveTo because they fill the actors of the level it
			// loads; that count must equal the one written at save time.
			core.gameScreen.moveTo(mapId, entryId);
			heroes[selectedHero].visible = true;
			heroes[selectedHero].warpTo(heroes[selectedHero].tileId, heroes[selectedHero].facing);
			for (int j = 0; j < GameScreen.mapManager.currentLevel.actors.length; j++) {
				GameScreen.mapManager.currentLevel.actors[j].posX = dis.readShort();
				GameScreen.mapManager.currentLevel.actors[j].posY = dis.readShort();
				// Tiles are 16 pixels square: posX 40, posY 70 and 20 columns give tile 2 + 4 * 20
				// = 82.
				GameScreen.mapManager.currentLevel.actors[j].tileId = (short) ((GameScreen.mapManager.currentLevel.actors[j].posX / 16) + (GameScreen.mapManager.currentLevel.actors[j].posY / 16 * GameScreen.mapManager.currentLevel.columns));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 停止音乐
	 */
	public void stopMidi() {
		// 400 is Player.STARTED, so only players that are playing are stopped; any error is
		// ignored.
		try {
			for (int i = 0; i < midiPlayers.length; i++)
				if (midiPlayers[i] != null && midiPlayers[i].getState() == 400)
					midiPlayers[i].stop();
		} catch (Exception e) {
		}
	}

	/**
	 * 播放音乐，先释放正在使用的播放器
	 * 
	 * @param trackId 音轨
	 * @param loopCount 循环次数
	 */
	public void playMusic(int trackId, int loopCount) {
		// Nothing happens when sound is off or the track is negative. The previous player is
		// closed and dropped, so replaying the same track builds a new player. currentLoops is
		// updated only when a track was playing.
		if (soundEnabled && trackId >= 0) {
			stopMidi();
			if (currentMusic >= 0) {
				if (midiPlayers[currentMusic] != null)
					midiPlayers[currentMusic].close();
				midiPlayers[currentMusic] = null;
				currentMusic = -1;
				currentLoops = loopCount;
			}
			try {
				// realize and prefetch load the track before start. A null player or any media
				// error is swallowed, leaving currentMusic unset if the failure comes before the
				// assignment.
				if (midiPlayers[trackId] == null)
					createMidiPlayer(trackId);
				midiPlayers[trackId].realize();
				midiPlayers[trackId].prefetch();
				currentMusic = trackId;
				if (midiPlayers[trackId] != null) {
					midiPlayers[trackId].setLoopCount(loopCount);
					midiPlayers[trackId].start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 创建 MIDI 播放器
	 * 
	 * @param trackId 轨道 ID
	 */
	private void createMidiPlayer(int trackId) {
		// Tracks are resources named /sound/<trackId>.mid; a failed creation stores null in the
		// slot.
		midiPlayers[trackId] = createPlayer("/sound/" + trackId + ".mid", "audio/midi");
	}

	/**
	 * 创建播放器
	 * 
	 * @param path 资源路径
	 * @param mediaType 媒体类型
	 * @return Player 播放器，失败时为 null
	 */
	private Player createPlayer(String path, String mediaType) {
		InputStream in = getClass().getResourceAsStream(path);
		try {
			return Manager.createPlayer(in, mediaType);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置音轨
	 * 
	 * @param idx 地图下标
	 */
	public void setMusicTrack(int idx) {
		// Column 2 of GameConstants.mapInfo holds the map's track index.
		musicTrack = GameConstants.mapInfo[idx][2];
	}

	/**
	 * 设置面板位置和大小
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public static void setOrigin(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		panelWidth = w;
		panelHeight = h;
	}

	/**
	 * 在裁剪区域内绘制图片的一部分
	 * 
	 * @param img 图片
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param srcX 图片内偏移 X
	 * @param srcY 图片内偏移 Y
	 */
	public static void drawImageClip(Image img, int x, int y, int w, int h, int srcX, int srcY) {
		// The clip limits output to the w by h rectangle at (x, y), and the image is shifted so
		// its point (srcX, srcY) lands there, which draws one cell of a sheet. The clip stays
		// narrowed afterwards.
		graphics.setClip(x, y, w, h);
		graphics.drawImage(img, x - srcX, y - srcY, 0);
	}

	/**
	 * 绘制图像区域
	 * 
	 * @param image 图片
	 * @param x 区域 X
	 * @param y 区域 Y
	 * @param w 宽
	 * @param h 高
	 * @param transform 变换
	 * @param destX 目标 X
	 * @param destY 目标 Y
	 * @param anchor 锚点
	 */
	public static void drawRegionImage(Image image, int x, int y, int w, int h, int transform, int destX, int destY, int anchor) {
		graphics.drawRegion(image, x, y, w, h, transform, destX, destY, anchor);
	}

	/**
	 * 绘制矩形
	 * 
	 * @param filled 是填充类型
	 * @param color 颜色
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public static void drawRect(boolean filled, int color, int x, int y, int w, int h) {
		// The outline uses w - 1 and h - 1 because Graphics.drawRect covers width + 1 by height +
		// 1 pixels, so the outline stays inside the clip.
		graphics.setClip(x, y, w, h);
		graphics.setColor(color);
		if (filled) {
			graphics.fillRect(x, y, w, h);
		} else
			graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * 绘制圆角矩形
	 * 
	 * @param filled 是填充类型
	 * @param color 颜色
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param arcW 圆角宽度
	 * @param arcH 圆角高度
	 */
	public static void drawRoundRect(boolean filled, int color, int x, int y, int w, int h, int arcW, int arcH) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(color);
		if (filled) {
			graphics.fillRoundRect(x, y, w, h, arcW, arcH);
		} else
			graphics.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
	}

	/**
	 * 分别绘制图片的左右两半
	 * 
	 * @param image 图片
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param anchor 4 画左半，8 画右半
	 */
	public void drawImageHalves(Image image, int x, int y, int w, int anchor) {
		// Bit 4 draws the left half at x, and bit 8 draws the right half flush with x + w; 12
		// draws both.
		int width = image.getWidth() / 2;
		int height = image.getHeight();
		if ((anchor & 0x4) != 0)
			drawImageClip(image, x, y, width, height, 0, 0);
		if ((anchor & 0x8) != 0)
			drawImageClip(image, x + w - width, y, width, height, width, 0);
	}

	/**
	 * 绘制面板
	 * 
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public void drawPanel(int x, int y, int w, int h) {
		// Fill, then a dark outline, then a second outline one pixel inside.
		drawRect(true, 6697779, x, y, w, h);
		drawRect(false, 0, x, y, w, h);
		drawRect(false, 10040115, x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * 绘制带边框的圆角框
	 * 
	 * @param color 颜色（未使用）
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param arcWidth 圆弧宽度
	 * @param arcHeight 圆弧高度
	 */
	public void drawRoundBox(int color, int x, int y, int w, int h, int arcWidth, int arcHeight) {
		// The color argument is not used, and the outline's arcs are 2 smaller than the fill's.
		drawRoundRect(true, 10040115, x, y, w, h, arcWidth, arcHeight);
		drawRoundRect(false, 6697779, x, y, w, h, arcHeight - 2, arcHeight - 2);
	}

	/**
	 * 绘制标题框
	 * 
	 * @param image 图片
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public void drawTitledBox(Image image, int x, int y, int w, int h) {
		// Draws the background cut from image, a 25-pixel title bar, and both arrow halves along
		// the bottom edge.
		drawImageClip(image, x, y, w, h, 0, 0);
		drawPanel(x + 3, y + 3, w - 6, 25);
		drawImageHalves(uiImages[3], x, y + h - 17, w, 12);
	}

	/**
	 * 绘制面板背景
	 * 
	 * @param num 布局类型
	 */
	public void drawPanelBackground(int num) {
		// Layouts 0 to 4 add rounded areas inside the titled box; any other value draws the box
		// alone.
		drawTitledBox(uiImages[25], originX, originY, panelWidth, panelHeight);
		switch (num) {
			case 0:
				drawRoundBox(10040115, originX + 7, originY + 29, panelWidth - 14, 137, 8, 8);
				break;
			case 1:
				drawRoundBox(10040115, originX + 7, originY + 29, panelWidth - 14, 80, 8, 8);
				drawRoundBox(10040115, originX + 7, originY + 111, panelWidth - 14, 55, 8, 8);
				break;
			case 2:
				drawRoundBox(10040115, originX + 7, originY + 30, 78, 116, 8, 8);
				break;
			case 3:
				drawRoundBox(10040115, originX + 7, originY + 30, 78, 116, 8, 8);
				drawRoundBox(10040115, originX + 87, originY + 30, 85, 64, 8, 8);
				break;
			case 4:
				drawRoundBox(10040115, originX + 7, originY + 30, panelWidth - 14, 150, 8, 8);
				break;
		}
	}

	/**
	 * 绘制来回摆动的一对图标
	 * 
	 * @param image 图片
	 * @param dir 0/1 水平，2/3 垂直
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param length 两个图标间的距离
	 * @param flags 4/0x10 画前一个，8/0x20 画后一个
	 */
	public void drawBlinkIcon(Image image, int dir, int x, int y, int length, int flags) {
		int w = image.getWidth();
		int h = image.getHeight();
		// The offset over frameCount / 3 % 5 = 0 to 4 runs 0, 1, 2, 1, 0, so the pair swings
		// outward and back.
		int anim = Math.abs(Math.abs(2 - (core.frameCount / 3) % 5) - 2);
		// Two Sprite transforms per dir: dir 0 draws the first icon plain and the second mirrored,
		// dir 1 swaps them, and dirs 2 and 3 use rotations.
		int[] transforms = new int[]{0, 2, 2, 0, 5, 6, 7, 4};
		graphics.setClip(0, 0, 240, 320);
		if ((flags & 0x4) != 0 || (flags & 0x10) != 0)
			drawRegionImage(image, 0, 0, w, h, transforms[dir * 2], x - anim * (1 - dir / 2), y - anim * (dir / 2), 0);
		if ((flags & 0x8) != 0 || (flags & 0x20) != 0)
			drawRegionImage(image, 0, 0, w, h, transforms[dir * 2 + 1], x + (length - w + anim) * (1 - dir / 2), y + (length - h + anim) * (dir / 2), 0);
	}

	/**
	 * 绘制可滚动的标题列表，最多显示 6 行
	 * 
	 * @param entries 条目数组
	 * @param title 标题
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawListTitled(short[][] entries, short[] title, int selectedIdx, int start) {
		// Shows at most 6 rows, records that number in visibleRows, and centres the rows in the
		// 137-pixel area at 17 pixels each: 4 entries start at originY + 29 + (137 - 68) / 2 =
		// originY + 63.
		int visible = visibleRows = Math.min(6, entries.length);
		final int ROW_HEIGHT = 17;
		int startY = originY + 29 + (137 - visible * ROW_HEIGHT) / 2;
		drawPanelBackground(0);
		font.drawRun(title, originX + panelWidth / 2, originY + 10, 2, 1, 0, 16383870);
		drawIconCellRow(uiImages[11], 6697779, originX + 7, startY + (selectedIdx - start) * ROW_HEIGHT, panelWidth - 14, 14);
		for (int j = 0; j < visible; j++)
			font.drawRun(entries[j + start], originX + panelWidth / 2, startY + 1 + j * ROW_HEIGHT, 2, 1, 0, 16777215);
	}

	/**
	 * 绘制标题列表
	 * 
	 * @param entries 条目数组
	 * @param title 标题
	 * @param selectedIdx 选中索引
	 */
	public void drawListRows(short[][] entries, short[] title, int selectedIdx) {
		// Same layout with no scrolling and no 6-row limit; selectedIdx counts from the first
		// entry.
		int visible = entries.length;
		final int ROW_HEIGHT = 17;
		int startY = originY + 29 + (137 - visible * ROW_HEIGHT) / 2;
		drawPanelBackground(0);
		font.drawRun(title, originX + panelWidth / 2, originY + 10, 2, 1, 0, 16383870);
		drawIconCellRow(uiImages[11], 6697779, originX + 7, startY + selectedIdx * ROW_HEIGHT, panelWidth - 14, 14);
		for (int j = 0; j < visible; j++)
			font.drawRun(entries[j], originX + panelWidth / 2, startY + 1 + j * ROW_HEIGHT, 2, 1, 0, 16777215);
	}

	/**
	 * 把图片按行切开，逐行加间距绘制在屏幕水平中央
	 * 
	 * @param image 图片
	 * @param rowHeight 每行高度
	 * @param y Y轴位置
	 * @param unused 未使用
	 */
	public void drawImageRows(Image image, int rowHeight, int y, int unused) {
		// Slices the image into rowHeight strips and stacks them 5 pixels apart, centred across
		// the 240-pixel screen. The last argument is ignored.
		int width = image.getWidth();
		int rows = image.getHeight() / rowHeight;
		for (int j = 0; j < rows; j++)
			drawImageClip(image, (240 - width) / 2, y + (rowHeight + 5) * j, width, rowHeight, 0, rowHeight * j);
	}

	/**
	 * 绘制带图标的数值
	 * 
	 * @param value 值
	 * @param x X轴位置 
	 * @param y Y轴位置
	 */
	public void drawCounter(int value, int x, int y) {
		drawImageClip(uiImages[7], x, y, 25, 13, 0, 0);
		drawNumberLeftAligned(value, x + 30, y + 2, 0, uiImages[16]);
	}

	/**
	 * 绘制属性图标和进度条
	 * 
	 * @param image 属性图标
	 * @param row 图标行
	 * @param value 当前值
	 * @param max 最大值
	 * @param barRow 进度条样式
	 * @param x X轴位置
	 * @param y Y轴位置
	 */
	public void drawStatGauge(Image image, int row, int value, int max, int barRow, int x, int y) {
		drawImageClip(image, x, y, 26, 13, 0, row * 13);
		drawGauge(value, max, barRow, x + 28, y + 2);
	}

	/**
	 * 绘制数值及进度条
	 * 
	 * @param value 当前值
	 * @param max 最大值
	 * @param barRow 进度条样式
	 * @param x X轴位置
	 * @param y Y轴位置
	 */
	public void drawGauge(int value, int max, int barRow, int x, int y) {
		// The bar width uses Math.max(1, max), so a zero maximum draws an empty bar instead of
		// dividing by zero; 40 of 80 fills 29 of 58 pixels.
		drawFraction(value, max, x + 29, y);
		drawRect(true, 0, x, y + 8, 58, 3);
		drawImageClip(uiImages[0], x, y + 8, 58 * value / Math.max(1, max), 3, 0, barRow * 3);
	}

	/**
	 * 绘制属性图标和数值，值为负时不绘制
	 * 
	 * @param image 属性图标
	 * @param row 图标行
	 * @param value 值
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param gap 数字的右边界偏移
	 */
	public void drawStatLine(Image image, int row, int value, int x, int y, int gap) {
		// Negative values draw nothing, which drawLevelUp relies on. The offset (13 - 8) / 2 + 1 =
		// 3 centres the digits in the 13-pixel row.
		if (value >= 0) {
			drawImageClip(image, x, y, 26, 13, 0, 13 * row);
			drawNumberRightAligned(value, x + gap, y + (13 - 8) / 2 + 1, 0, uiImages[16]);
		}
	}

	/**
	 * 绘制“当前/最大”数值
	 * 
	 * @param value 当前值
	 * @param max 最大值
	 * @param x X轴位置
	 * @param y Y轴位置
	 */
	public void drawFraction(int value, int max, int x, int y) {
		drawImageClip(uiImages[5], x, y, 7, 7, 0, 0);
		drawNumberRightAligned(value, x, y, 0, uiImages[19]);
		drawNumberLeftAligned(max, x + 7, y, 0, uiImages[19]);
	}

	/**
	 * 绘制存档槽菜单
	 * 
	 * @param slot 槽下标
	 * @param titleIdx 标题文字下标
	 */
	public void drawSlotMenu(int slot, int titleIdx) {
		// Shows the summary only for a used slot (level 0 or more), and the chapter line uses
		// selectedSlot, not slot. The three slot rows are textTables[6][28] to [30], 14 pixels
		// apart.
		int rh = 14;
		drawPanelBackground(1);
		font.drawRun(textTables[19][titleIdx], originX + panelWidth / 2, originY + 10, 2, 1, 0, 16383870);
		if (slotHeroLevels[slot] >= 0) {
			drawSlotChapter(originX, originY + 143);
			drawCounter((int) slotHeroLevels[slot], originX + 25, originY + 118);
			drawTimer(slotPlayTime[slot], originX + panelWidth / 2 - 8, originY + 119);
		} else {
			font.drawRun(textTables[6][38], originX + panelWidth / 2, originY + 111 + 21, 2, -1, 0, 16777215);
		}
		drawIconCellRow(uiImages[11], 6697779, originX + 7, originY + 45 + selectedSlot * rh, panelWidth - 14, 14);
		for (int j = 0; j < 3; j++) {
			font.drawRun(textTables[6][28 + j], originX + panelWidth / 2, originY + 46 + j * rh, 2, 1, 0, 16777215);
		}
	}

	/**
	 * 绘制游戏时间（时:分:秒）
	 * 
	 * @param timer 帧数
	 * @param left 左部
	 * @param top 头部
	 */
	public void drawTimer(long timer, int left, int top) {
		// timer counts 25 units per second: 93775 gives hours 93775 / 90000 = 1, minutes 93775 /
		// 1500 % 60 = 2, and seconds 93775 / 25 % 60 = 31, shown as 01:02:31. Hours do not wrap.
		drawImageClip(uiImages[21], left, top, 9, 11, 0, 0);
		drawImageClip(uiImages[22], left + 27, top + 4, 3, 5, 0, 0);
		drawImageClip(uiImages[22], left + 47, top + 4, 3, 5, 0, 0);
		drawNumberTwoDigits((int) (timer / 25L % 60L), left + 66, top + 3, 1, uiImages[19]);
		drawNumberTwoDigits((int) (timer / 1500L % 60L), left + 46, top + 3, 1, uiImages[19]);
		drawNumberTwoDigits((int) (timer / 90000L), left + 26, top + 3, 1, uiImages[19]);
	}

	/**
	 * 绘制选中槽所存的主线事件名称
	 * 
	 * @param x X轴位置
	 * @param y Y轴位置
	 */
	public void drawSlotChapter(int x, int y) {
		// The stored event index is checked against events.length, and the event must be listed,
		// before its name is drawn.
		if (slotQuestEvents[selectedSlot] < core.gameScreen.events.length && core.gameScreen.events[slotQuestEvents[selectedSlot]].listed == 1) {
			font.drawRun(textTables[11][slotQuestEvents[selectedSlot]], x + 88, y, 2, 0, 0, 16777215);
		}
	}

	/**
	 * 绘制高亮行及其左侧的摆动光标
	 * 
	 * @param image 光标图片
	 * @param color 颜色
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 */
	public void drawIconCellRow(Image image, int color, int x, int y, int w, int h) {
		// Fills the highlight bar and places the swinging cursor a third of its own width to the
		// left of the bar, centred on the bar's height.
		drawRect(true, color, x, y, w, h);
		drawBlinkIcon(image, 0, x - image.getWidth() / 3, y + (h - image.getHeight()) / 2, 50, 4);
	}

	/**
	 * 绘制滚动条
	 * 
	 * @param visible 可见行数
	 * @param total 总行数
	 * @param position 滚动起点
	 * @param x X轴位置 
	 * @param y Y轴位置
	 * @param h 高
	 */
	public void drawScrollBar(int visible, int total, int position, int x, int y, int h) {
		// The thumb height is proportional, at least 1 and at most the track: visible 5 of 20 in h
		// 80 gives 78 * 5 / 20 = 19. position moves it along the free track, so position 6 of 15
		// hidden rows puts it (78 - 19) * 6 / 15 = 23 pixels down. A hidden count of 0 is replaced
		// by 1 to avoid dividing by zero.
		int filledH = Math.min(h - 2, Math.max((h - 2) * visible / total, 1));
		int hidden = total - visible;
		drawRect(true, 6697779, x + 1, y + 1, 3, h - 2);
		drawRect(true, 13413017, x + 1, y + 1 + (h - 2 - filledH) * position / (hidden > 0 ? hidden : 1), 3, filledH);
		drawRect(false, 0, x, y, 5, h);
	}

	/**
	 * 绘制状态界面
	 * @param unit 单位
	 * @param layout 面板布局
	 * @param showArrows 是否绘制左右箭头
	 */
	public void drawStatsScreen(Stats unit, int layout, boolean showArrows) {
		drawPanelBackground(layout);
		drawStatsBody(unit, showArrows);
	}

	/**
	 * 绘制状态界面标题（职业名和等级）
	 * @param unit 单位
	 * @param showArrows 是否绘制左右箭头
	 */
	public void drawStatsBody(Stats unit, boolean showArrows) {
		// The class name comes from textTables[0] by typeId, followed by the level counter.
		if (showArrows)
			drawBlinkIcon(uiImages[12], 1, originX + 8, originY + 8, panelWidth - 16, 12);
		font.drawRun(textTables[0][unit.typeId], originX + 56, originY + 9, 2, 1, 0, 16775454);
		drawCounter((int) unit.level, originX + 96, originY + 9);
	}

	/**
	 * 绘制物品属性列表，或在 mode 为 0 时绘制说明文字
	 * 
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param w 宽
	 * @param h 高
	 * @param item 物品
	 * @param mode 0 说明文字，其他为属性
	 */
	public void drawItemAttributes(int x, int y, int w, int h, ItemTemplate item, int mode) {
		// mode 0 draws wrapped text block 0 across the panel. Otherwise, each positive value among
		// the eight bonuses and socketCount gets a row, and the column moves 60 pixels right every
		// h / 13 rows. Thrown items (type 12) use a different sign image, and the socket row shows
		// gemCount over socketCount.
		if (item != null) {
			if (mode == 0) {
				drawWrappedBlock(originX, y, panelWidth, h, 0, 2, 0, 0, 16777215);
			} else {
				int[] values = {item.hpBonus, item.mpBonus, item.attackBonus, item.defenseBonus, item.magicBonus, item.spiritBonus, item.speedBonus, item.luckBonus, item.socketCount};
				int rowsPerColumn = h / 13;
				int row = 0;
				for (int j = 0; j < 9; j++) {
					if (values[j] > 0) {
						int column = row / rowsPerColumn * 60;
						drawImageClip(uiImages[4], x + column, y + row * 13, 26, 13, 0, j * 13);
						if (j == 8) {
							drawFraction(item.gemCount, item.socketCount, x + column + 35, y + row * 13 + 3);
						} else {
							drawImageClip(uiImages[item.type == 12 ? 31 : 27], x + column + 27, y + row * 13 + 3, 7, 7, 0, 0);
							drawNumberLeftAligned(values[j], x + column + 35, y + row * 13 + 3, 0, uiImages[19]);
						}
						row++;
					}
				}
			}
		}
	}

	/**
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawSystemMenu(int selectedIdx, int start) {
		drawListTitled(textTables[21], textTables[6][48], selectedIdx, start);
	}

	/**
	 * @param selectedIdx 选中索引
	 */
	public void drawForgeMenu(int selectedIdx) {
		drawListRows(textTables[22], textTables[21][4], selectedIdx);
	}

	/**
	 * 绘制角色状态
	 * 
	 * @param hero 角色
	 */
	public void drawHeroStatus(Camera hero) {
		drawStatsScreen(hero, 2, true);
		// Portraits are indexed typeId + 1. The element label reads
		// heroes[partyOrder[GameScreen.heroIndex]], not the hero argument.
		drawImageClip(heroPortraits[hero.typeId + 1], originX + 8, originY + 145 - heroPortraits[hero.typeId + 1].getHeight(), heroPortraits[hero.typeId + 1].getWidth(),
				heroPortraits[hero.typeId + 1].getHeight(), 0, 0);
		int[] stats = {hero.attack, hero.defense, hero.magicPower, hero.spirit, hero.speed, hero.criticalRate};
		drawStatGauge(uiImages[4], 0, hero.curHp, hero.maxHp, 0, originX + 86, originY + 33);
		drawStatGauge(uiImages[4], 1, hero.curMp, hero.maxMp, 1, originX + 86, originY + 46);
		for (int j = 0; j < 6; j++) {
			drawStatLine(uiImages[4], 2 + j, stats[j], originX + 86, originY + 59 + j * 13, 64);
		}
		font.drawRun(textTables[8][heroes[partyOrder[GameScreen.heroIndex]].element], originX + 86 + (panelWidth - 90) / 2, originY + 141, 2, 1, 0, 16777215);
		drawStatGauge(uiImages[28], 2, hero.experience, hero.nextLevelExp, 2, originX + 22, originY + 162);
		drawGold(originX + 58, originY + 188);
	}

	/**
	 * 绘制角色装备
	 * 
	 * @param hero 角色
	 * @param selected 选中的装备栏
	 */
	public void drawHeroEquipment(Camera hero, int selected) {
		drawStatsScreen(hero, 3, true);
		drawImageClip(heroPortraits[hero.typeId + 1], originX + 8, originY + 145 - heroPortraits[hero.typeId + 1].getHeight(), heroPortraits[hero.typeId + 1].getWidth(),
				heroPortraits[hero.typeId + 1].getHeight(), 0, 0);
		int size = 13;
		// Slot rows are 15 pixels apart. The names come from hero, but the attribute panel shows
		// the selected slot of GameScreen.equipHero.
		ItemTemplate[] items = {hero.weapon, hero.armor, hero.helmet, hero.charm};
		drawRect(true, 6697779, originX + 87, originY + 31 + selected * 15, 85, 14);
		for (int j = 0; j < 4; j++) {
			drawImageClip(uiImages[18], originX + 90, originY + 31 + j * (size + 2), size, size, j * size, 0);
			font.drawRun(textTables[4][items[j].id], originX + 108, originY + 32 + (size + 2) * j, 0, -1, 0, 16777215);
		}
		drawBlinkIcon(uiImages[11], 0, originX + 87 - uiImages[11].getWidth() / 2, originY + 31 + selected * 15 + (14 - uiImages[11].getHeight()) / 2, 50, 4);
		ItemTemplate[] activeItems = {GameScreen.equipHero.weapon, GameScreen.equipHero.armor, GameScreen.equipHero.helmet, GameScreen.equipHero.charm};
		drawItemAttributes(originX + 91, originY + 96, 100, 100, activeItems[selected], 1);
		drawImageClip(uiImages[14], originX + (176 - uiImages[14].getWidth()) / 2, originY + 170, uiImages[14].getWidth(), uiImages[14].getHeight(), 0, 0);
	}

	/**
	 * 绘制物品窗口
	 * 
	 * @param tabCount 分类数量
	 * @param tab 选中的分类
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawItemWindow(int tabCount, int tab, int selectedIdx, int start) {
		drawPanelBackground(1);
		drawTabs(tabCount, originX + 17, originY + 11, 151, tab);
		drawItemList(selectedIdx, start);
		drawImageClip(uiImages[17], originX + 60, originY + panelHeight - 17, 12, 12, 0, 0);
		// goldDelta is added for display only; Camera.partyGold itself does not change.
		drawNumberLeftAligned(Camera.partyGold + goldDelta, originX + 79, originY + panelHeight - 12, 0, uiImages[19]);
	}

	/**
	 * 绘制过滤后的物品列表
	 * 
	 * @param selectedIdx 选中索引，负数时不绘制选中项
	 * @param start 滚动起点
	 */
	public void drawItemList(int selectedIdx, int start) {
		int rh = 16;
		// Fixes rowsShown and pageRows at 5 as a side effect that later drawers read. A negative
		// selectedIdx skips the highlight, scroll bar and attributes, as drawSocketMenu requests
		// while a socket is being chosen.
		rowsShown = 5;
		pageRows = 5;
		int min = Math.min(visibleList.size(), rowsShown);
		if (min > 0 && selectedIdx >= 0) {
			drawIconCellRow(uiImages[11], 6697779, originX + 7, originY + 30 + (selectedIdx - start) * rh, panelWidth - 14, 14);
			drawScrollBar(rowsShown, visibleList.size(), start, originX + panelWidth - 10, originY + 29, 80);
			drawItemAttributes(originX + 17, originY + 113, originX - 34, 52, (ItemTemplate) visibleList.elementAt(selectedIdx), 1);
			drawImageClip(uiImages[14], originX + (panelWidth - uiImages[14].getWidth()) / 2, originY + 170, uiImages[14].getWidth(), uiImages[14].getHeight(), 0, 0);
		}
		for (int j = 0; j < min; j++) {
			ItemTemplate item = (ItemTemplate) visibleList.elementAt(start + j);
			// The selected row uses the second 17-pixel cell of uiImages[6].
			drawImageClip(uiImages[6], originX + 17, originY + 29 + j * rh, 17, 16, (j + start == selectedIdx ? 1 : 0) * 17, 0);
			drawImageClip(uiImages[9], originX + 20, originY + 32 + j * rh, 11, 10, item.iconIndex * 11, 0);
			font.drawRun(textTables[4][item.id], originX + 39, originY + 32 + rh * j, 0, -1, 0, 16777215);
			drawNumberRightAligned(item.quantity, originX + panelWidth - 14, originY + 34 + rh * j, 0, uiImages[19]);
		}
	}

	/**
	 * 绘制分类标签，选中的标签上移
	 * 
	 * @param count 标签数量
	 * @param x X轴位置
	 * @param y Y轴位置
	 * @param w 总宽度
	 * @param selected 选中的标签
	 */
	public void drawTabs(int count, int x, int y, int w, int selected) {
		// Tabs are spaced for eight, w / 8 apart. The selected one is raised 5 pixels and uses the
		// highlighted cell 104 = 8 * 13 pixels further along.
		int step = w / 8;
		for (int j = 0; j < count; j++) {
			drawImageClip(uiImages[18], x + step * j, y + (j == selected ? -5 : 0), 13, 13, 13 * j + (j == selected ? 104 : 0), 0);
		}
		drawBlinkIcon(uiImages[12], 1, originX + 8, originY + 8, panelWidth - 16, 12);
	}

	/**
	 * 绘制物体详情
	 * @param item 物体
	 */
	public void drawItemDetail(ItemTemplate item) {
		drawPanelBackground(1);
		drawItemAttributes(originX + 20, originY + 35, originX + panelWidth - 40, 65, item, 1);
		drawItemAttributes(originX + 20, originY + 115, originX + panelWidth - 40, 50, item, 0);
		drawImageClip(uiImages[6], originX + 22, originY + 8, 17, 16, 0, 0);
		drawImageClip(uiImages[9], originX + 25, originY + 11, 11, 10, item.iconIndex * 11, 0);
		font.drawRun(textTables[4][item.id], originX + 44, originY + 10, 0, -1, 0, 16777215);
	}

	/**
	 * @param tab 选中的分类
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawShopWindow(int tab, int selectedIdx, int start) {
		drawItemWindow(4, tab, selectedIdx, start);
	}

	/**
	 * 绘制镶嵌菜单
	 * 
	 * @param item 装备
	 * @param socket 选中的插孔
	 * @param selectedIdx 宝石列表选中索引
	 * @param start 宝石列表滚动起点
	 * @param step 0 选插孔，否则选宝石
	 */
	public void drawSocketMenu(ItemTemplate item, int socket, int selectedIdx, int start, int step) {
		drawSocketRow(item, socket, step);
		drawItemList(step == 0 ? -1 : selectedIdx, start);
	}

	/**
	 * 绘制数量选择条
	 * 
	 * @param textIdx 提示文字下标
	 * @param value 数量
	 */
	public void drawQuantityBar(int textIdx, int value) {
		drawPanel(0, 142, 240, 36);
		font.drawRun(textTables[6][textIdx], 60, 154, 0, -1, 0, 16777215);
		drawBlinkIcon(uiImages[12], 1, 148, 153, 32, 12);
		// Single-digit values shift 3 pixels right to stay centred between the arrows.
		drawNumberLeftAligned(value, 158 + (value < 10 ? 3 : 0), 156, 0, uiImages[19]);
	}

	/**
	 * 遍历装备插孔逐个绘制图标，按空孔或已镶嵌宝石区分偏移，选中的插孔闪烁。
	 * 
	 * @param item 装备
	 * @param socket 选中的插孔
	 * @param step 0 时显示选中插孔中宝石的属性
	 */
	public void drawSocketRow(ItemTemplate item, int socket, int step) {
		drawPanelBackground(1);
		if (item != null && item.gems != null) {
			int length = item.gems.length;
			int width = uiImages[24].getWidth();
			// Sockets are 18 pixels apart here. An empty socket takes the last 11-pixel cell of
			// uiImages[24], a filled one cell element + 1.
			int x = originX + (panelWidth - length * 15 - 4) / 2;
			int y = originY + 10;
			for (int j = 0; j < length; j++) {
				int offset;
				if (item.gems[j] == null) {
					offset = width - 11;
				} else {
					offset = (item.gems[j].element + 1) * 11;
				}
				drawImageClip(uiImages[24], x + j * 18, y, 11, 11, offset, 0);
			}
			if (socket >= 0 && core.frameCount / 4 % 4 != 0)
				drawImageClip(uiImages[24], x + socket * 18, y, 11, 11, 0, 0);
			// With step 0, the chosen socket's gem attributes are shown; an empty socket passes
			// null, which drawItemAttributes ignores.
			if (step == 0)
				drawItemAttributes(originX + 17, originY + 113, originX - 34, 52, item.gems[socket], 1);
		}
		drawBlinkIcon(uiImages[12], 1, originX + 8, originY + 8, panelWidth - 16, 12);
	}

	/**
	 * 绘制可装备物品列表
	 * 
	 * @param unit 单位
	 * @param item 当前装备
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawEquipList(Stats unit, ItemTemplate item, int selectedIdx, int start) {
		// The attributes of item are drawn over the list's own attribute area, after the list.
		drawStatsScreen(unit, 1, false);
		drawItemList(selectedIdx, start);
		drawItemAttributes(originX + 17, originY + 113, originX - 34, 52, item, 1);
	}

	/**
	 * 绘制技能菜单
	 * 
	 * @param unit 单位
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawSkillMenu(Stats unit, int selectedIdx, int start) {
		drawStatsScreen(unit, 1, true);
		// pageRows and rowsShown must be 5 before drawSkillList runs, since it reads both.
		pageRows = 5;
		rowsShown = 5;
		drawSkillList(originX + 20, originY + 31, unit.skillCount, selectedIdx, start, unit.skills);
		drawWrappedBlock(originX, originY + 107, panelWidth, 60, 0, 2, 0, 0, 16777215);
	}

	/**
	 * 绘制任务列表：先是进行中的任务，后是已完成的任务
	 * 
	 * @param selectedIdx 选中索引
	 * @param start 滚动起点
	 */
	public void drawQuestList(int selectedIdx, int start) {
		// Main and side quests share one index range: 0 to length - 1 are mainQuests, and the rest
		// are sideQuests offset by length. With 3 main quests, 4 side quests, start 2 and 5 rows,
		// row 0 is main quest 2 and rows 1 to 4 are side quests 0 to 3.
		drawPanelBackground(1);
		font.drawRun(textTables[6][50], originX + panelWidth / 2, originY + 10, 2, 1, 0, 16383870);
		int rh = 16;
		rowsShown = 5;
		pageRows = 5;
		drawIconCellRow(uiImages[11], 6697779, originX + 7, originY + 30 + (selectedIdx - start) * rh, panelWidth - 14, 14);
		int row = 0;
		int length = core.gameScreen.mainQuests.length;
		for (int j = start; j < length && row < rowsShown; j++, row++) {
			font.drawRun(textTables[11][core.gameScreen.mainQuests[j]], originX + 22, originY + 31 + row * rh, 0, -1, 0, 16777215);
			if (j == selectedIdx) {
				drawWrappedBlock(originX + 10, originY + 113, 156, 90, 0, 2, -1, 0, 16777215);
			}
			// Badge cell 0 marks main quests, and cell 25 marks side quests.
			drawImageClip(uiImages[2], originX + panelWidth - 38, originY + 30 + row * rh, 25, 13, 0, 0);
		}
		int total = length + core.gameScreen.sideQuests.length;
		int first = start + row;
		for (int j = first; j < total && row < rowsShown; j++, row++) {
			font.drawRun(textTables[11][core.gameScreen.sideQuests[j - length]], originX + 22, originY + 31 + row * rh, 0, -1, 0, 16777215);
			if (j == selectedIdx) {
				drawWrappedBlock(originX + 10, originY + 113, 156, 90, 0, 2, -1, 0, 16777215);
			}
			drawImageClip(uiImages[2], originX + panelWidth - 38, originY + 30 + row * rh, 25, 13, 25, 0);
		}
	}

	/**
	 * @param selectedIdx 选中索引
	 */
	public void drawSlotList(int selectedIdx) {
		drawListRows(textTables[19], textTables[21][6], selectedIdx);
	}

	/**
	 * 绘制角落图标
	 * @param dir 4 画左侧，8 画右侧
	 */
	public void drawCornerIcons(int dir) {
		// Bit 4 draws the left corner and bit 8 the right, using the two 12-pixel cells of
		// menuIcons[1].
		if ((dir & 0x4) != 0)
			drawImageClip(menuIcons[1], 2, 308, 12, 11, 0, 0);
		if ((dir & 0x8) != 0)
			drawImageClip(menuIcons[1], 226, 308, 12, 11, 12, 0);
	}

	/**
	 * 进入或退出暂停菜单
	 * 
	 * @param pause 是否暂停
	 */
	public void setPaused(boolean pause) {
		// Pausing saves screenId and switches to -20; resuming switches back. changeState runs in
		// both directions, so subclasses see the overlay as a state change.
		paused = pause;
		pausedState = pause;
		pauseMenuCursor = 0;
		if (pause) {
			sceneDirty = true;
			savedScreenId = screenId;
			changeState(screenId, (byte) -20);
			// Images the pause menus draw are loaded here if missing; the cancel path in
			// handlePauseMenuKey frees part of them again.
			int[] uiIdx = {5, 11, 15, 19, 10, 25, 27, 29};
			int[] logoIdx = {13, 14, 15, 16, 2};
			loadImages(logoImages, logoIdx, "logo");
			loadImages(uiImages, uiIdx, "n");
			int[] smallIdx = {0};
			loadImages(frontEndImages, smallIdx, "sm");
		} else {
			changeState(screenId, savedScreenId);
			sceneDirty = true;
			savedScreenId = 0;
		}
	}

	/**
	 * 暂停状态下的按键处理
	 * 
	 * @param key 按键值
	 */
	public void onPauseKey(int key) {
		// -21 resumes on any key, and -24 and -26 both go to the help handler.
		switch (screenId) {
			case -26:
				core.gameEngine.handleHelpKey(key);
				break;
			case -25:
				core.gameEngine.handleExitConfirmKey(key);
				break;
			case -24:
				core.gameEngine.handleHelpKey(key);
				break;
			case -23:
				core.gameScreen.handleSettingsKeys(key);
				break;
			case -22:
				handleReturnKey(key);
				break;
			case -21:
				setPaused(false);
				break;
			case -20:
				handlePauseMenuKey(key);
				break;
			default:
				break;
		}
	}

	/**
	 * 暂停状态下的绘制
	 */
	public void drawPause() {
		// Most overlays draw the map underneath first; -22 clears the screen for a one-line
		// question, and -25 draws only the engine's confirm box.
		switch (screenId) {
			case -26:
				core.gameScreen.drawMap();
				core.gameEngine.drawHelpPage(32, 36);
				break;
			case -25:
				core.gameEngine.drawConfirm();
				break;
			case -24:
				core.gameScreen.drawMap();
				core.gameEngine.drawHelpPage(32, 36);
				break;
			case -23:
				core.gameScreen.drawMap();
				// The settings view shows GameScreen.optionIndex through the engine's cursor.
				core.gameEngine.cursor = GameScreen.optionIndex;
				drawRect(true, 0, 0, 0, 240, 320);
				core.gameEngine.drawSoundToggle();
				break;
			case -22:
				fillRect(0, 0, 0, 240, 320, 0);
				core.drawWrappedText(new String[]{"\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355"}, 0, 16777215, 13, 0, 214, 320, 17);
				drawSoftKeys();
				break;
			case -20:
				core.gameScreen.drawMap();
				drawListRows(textTables[13], textTables[6][49], pauseMenuCursor);
				break;
			default:
				break;
		}
	}

	/**
	 * 暂停菜单的按键处理
	 * 
	 * @param key 按键值
	 */
	private void handlePauseMenuKey(int key) {
		// -7 leaves the menu and frees uiImages 25 and 29, small image 0, and logos 13 and 14, all
		// loaded by setPaused.
		switch (key) {
			case -7: {
				setPaused(false);
				int[] uiIdx = {25, 29};
				clearImages(uiImages, uiIdx);
				int[] smallIdx = {0};
				clearImages(frontEndImages, smallIdx);
				int[] logoIdx = {13, 14};
				clearImages(logoImages, logoIdx);
				break;
			}
			case -6:
				core.gameEngine.cursor = 0;
				// The choice is written into screenId directly, without changeState: cursor 0
				// gives -21 (resume), 1 gives -22, 2 gives -23, 3 gives -24, and 4 gives -25.
				screenId = (byte) (-21 - pauseMenuCursor);
				GameScreen.optionIndex = 0;
				if (screenId == -21) {
					setPaused(false);
					int[] smallIdx = {0};
					clearImages(frontEndImages, smallIdx);
					break;
				}
				if (screenId == -22) {
					break;
				}
				if (screenId == -24) {
					core.gameEngine.screenId = 2;
					allocateWrappedTexts(GameConstants.settings[13]);
					// Help texts are the odd entries of textTables[16], wrapped into slots 0
					// onward. The page count comes from slot 0: 10 lines with 8 visible give 10 /
					// 8 + 1 = 2.
					for (int j = 0; j < GameConstants.settings[13]; j++) {
						wrapText(textTables[16][j * 2 + 1], 142, 135, j);
						core.gameEngine.pageCount = wrappedLines[0].length / wrappedVisibleLines[0] + 1;
						core.gameEngine.pageIndex = 0;
					}
					break;
				}
				// -25 hands control to the game engine's screen 14 while still paused.
				if (screenId == -25) {
					MainCanvas.currentScreen = core.gameEngine;
					core.gameEngine.screenId = 14;
				}
				break;
			case -2:
				// Five entries wrap in both directions; (cursor + 4) % 5 steps back without going
				// negative.
				pauseMenuCursor = (pauseMenuCursor + 1) % 5;
				break;
			case -1:
				pauseMenuCursor = (pauseMenuCursor + 4) % 5;
				break;
			default:
				break;
		}
	}

	/**
	 * “回到主菜单”确认框的按键处理
	 * 
	 * @param key 按键值
	 */
	private void handleReturnKey(int key) {
		// -7 backs out to the pause menu. -6 resets the script and party and loads the engine's
		// screen 13 from whichever screen is current; only the game-screen branch clears paused.
		switch (key) {
			case -7:
				if (paused) {
					MainCanvas.currentScreen = this;
					MainCanvas.currentScreen.screenId = -20;
				}
				break;
			case -6:
				if (MainCanvas.currentScreen == core.gameScreen) {
					frameCounter = 0;
					paused = false;
					core.gameScreen.resetScript();
					core.gameScreen.resetParty();
					core.loadingScene.load(core.gameScreen, core.gameEngine, (byte) 13);
					break;
				}
				if (MainCanvas.currentScreen == core.battleScreen) {
					frameCounter = 0;
					core.gameScreen.resetScript();
					core.gameScreen.resetParty();
					core.loadingScene.load(core.battleScreen, core.gameEngine, (byte) 13);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 打开网站
	 */
	public void openWebsite() {
		try {
			// A failed platform request is printed and otherwise ignored.
			GameAppBase.instance.platformRequest("http://wap.portal.example/?from=game");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制左右软键箭头
	 */
	public void drawSoftKeys() {
		// The arrows sit in the bottom corners; 212 is 240 minus the 28-pixel arrow width.
		drawArrow(0, 303, (byte) 0);
		drawArrow(212, 303, (byte) 1);
	}
}
