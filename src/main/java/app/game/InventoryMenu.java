/*
 * Draws and drives the in-game pause menu (a tab row plus status, bag, skill, formation, task,
 * achievement and option pages), a shop screen and a four-box prize draw. Each paint method
 * (drawStatus, paintShop, paintGrid) reads the fields changed by its key handler (handleKey,
 * handleShopKey, handleGridKey): chiefly mode, selected, subState, pageIdx, menuState/menuList and
 * the static infoLines. loadResources must run before any painting, because every page places its
 * sprites and text from the short layout arrays it fills. Page changes inside handleKey go through
 * setMode, which resets the cursor, the bag panel flag and the remembered hp values.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.hero.Hero;
import zjq.d.Entity;

/**
 * One instance serves the pause menu, the shop and the prize draw, and all three use the same
 * selected, subState, mode and pageIdx fields. Only one of these screens can therefore be driven
 * at a time, and each entry path (setMode, enterMode, the draw's own reset) sets those fields
 * before use.
 */
public final class InventoryMenu implements Entity
{
	private GameCanvas canvas = null;
	private GameCore core = null;
	/**
	 * Twelve achievement flags, shared by every instance because they are static.
	 * paintAchievements draws an icon for each true entry. handleGridKey sets entry 0 after ten
	 * empty draws in a row and entry 1 after twenty draws in total.
	 */
	public static boolean achieved[] = new boolean[12];
	/**
	 * Number of finished prize draws. When it reads 4 at the start of a draw (the fifth draw),
	 * handleGridKey forces listViewIndex to 12, which refills listView before that draw is
	 * resolved.
	 */
	static int actionCount = 0;
	/**
	 * Length of the current run of empty prize draws; reset to 0 by any draw that yields an item.
	 */
	static int refreshCount = 0;
	public static int killCount = 0;
	public static boolean moneySpent = false;
	public static boolean skillsUsed[] = new boolean[5];
	/**
	 * In the pause menu, 0 means the tab row has focus and 1..7 name the open page. On the shop
	 * screen it is the tab instead: 0 buys from shopList, 1 sells from the hero's bag. The prize
	 * draw resets it to 0 when it closes.
	 */
	private int mode = 0;
	/**
	 * Position on the tab row. navTable[2][cursorIndex] + 1 gives the page that drawStatus shows,
	 * even while the tab row itself has focus.
	 */
	private int cursorIndex = 0;
	/**
	 * -1 means no popup is shown. Otherwise drawTextBox paints the menuList line with this index
	 * in red; each popup opens with it at 0.
	 */
	int menuState = -1;
	private String menuList[];
	/**
	 * Cursor within the open page, shop grid or draw row. -1 means nothing is selected, as set by
	 * setMode(0) and when the shop grid is left.
	 */
	int selected = -1;
	// layout arrays hold (x, y) pairs, so entry n sits at [n << 1] and [(n << 1) + 1]
	private short statusLayout[];
	private short optionLayout[];
	private short taskLayout[];
	private short skillLayout[];
	private short achievementLayout[];
	private short formationLayout[];
	private short bagLayout[];
	private short shopLayout[];
	private short lotteryLayout[];
	/**
	 * Point list read from menuSprites entry 10; releaseResources sets it back to null.
	 */
	public short hudPoints[];
	/**
	 * leftSlots, rightSlots and textOffset are read from skillSprite and uiVec rather than
	 * menuSprites, and releaseResources leaves them in place.
	 */
	public short leftSlots[];
	public short rightSlots[];
	public short textOffset[];
	/**
	 * Point numbers in statusLayout: 0 is the portrait, 1 shows stat 11, 2..17 show the sixteen
	 * stats in statIds, 18/19 bound the description text and 20/21 the item-info box. The
	 * attribute marker uses point statusPointIdx + selected, so selected 0 lands on point 4, which
	 * shows statIds[2] = 5, the same stat that handleKey raises with addValue(1, 5 + selected).
	 */
	private static int statusPortraitIdx = 0;
	private static int statusLevelIdx = 1;
	private static int statusFirstStatIdx = 2;
	private static int statusPointIdx = 4;
	private static int statusLastStatIdx = 17;
	private static int statusDescStartIdx = 18;
	private static int statusDescEndIdx = 19;
	private static int infoBoxStartIdx = 20;
	private static int infoBoxEndIdx = 21;
	/**
	 * Sixteen stat ids, one per status point 2..17, in drawing order.
	 */
	private static int statIds[] = {9, 10, 5, 6, 7, 8, 2, 23, 3, 13, 21, 4, 19, 0, 20, 1};
	/**
	 * Option sliders use points 2*row (start) and 2*row + 1 (end) for rows 0..4; the row icons use
	 * points 10..14.
	 */
	private static int optionSliderIdx = 0;
	private static int optionSliderEndIdx = 1;
	private static int optionIconIdx = 10;
	/**
	 * True while the equipment grid has focus (moved as four cells in two columns); false while
	 * the bag grid does. setMode always starts the bag page with this set to true.
	 */
	private boolean inSecondPanel;
	/**
	 * Text shown when an upgrade is chosen without the needed item; its wording depends on
	 * GameCore.activated.
	 */
	private String purchaseMessage;
	/**
	 * Bag page points: 1 onward are the equipment slots, 5..13 the 3x3 visible bag cells, 14/15
	 * the scroll bar ends, 16.. the plain stat column, 22.. the current-value column and 28.. the
	 * difference column used while a preview is active, 34 the page count and 35 the current page.
	 */
	private static int bagEquipIdx = 1;
	private static int bagSlotIdx = 5;
	private static int bagScrollTopIdx = 14;
	private static int bagScrollBottomIdx = 15;
	private static int bagStatIdx = 16;
	private static int bagStatChangedIdx = 22;
	private static int bagStatDiffIdx = 28;
	private static int bagPageCountIdx = 34;
	private static int bagPageIdx = 35;
	/**
	 * Wrapped text for the task page, set only through setHint. hintScroll is a one-element array
	 * handed to the list drawers. It holds -1 while the task list is being browsed and is set to 0
	 * when a text view is entered.
	 */
	String hintLines[];
	int hintScroll[];
	/**
	 * Task page points: rows start at 2*row, scroll bar ends are 6/7, icons start at 8, text box
	 * corners are 11/12 and the blinking marks start at 13.
	 */
	private static int taskRowIdx = 0;
	private static int taskRowEndIdx = 1;
	private static int taskScrollTopIdx = 6;
	private static int taskScrollBottomIdx = 7;
	private static int taskIconIdx = 8;
	private static int taskTextStartIdx = 11;
	private static int taskTextEndIdx = 12;
	private static int taskMarkIdx = 13;
	/**
	 * Formation page points: 0 is the portrait, 1/2 are the text box corners and 8 onward are the
	 * order slots.
	 */
	private static int formationTextStartIdx = 1;
	private static int formationTextEndIdx = 2;
	private static int formationSlotIdx = 8;
	/**
	 * Index into core.hero.order that receives the next pick on the formation page. It wraps to 0
	 * after the last slot.
	 */
	private int formationSlot;
	/**
	 * Achievement page points: icons start at 0 (twelve of them), 12/13 are the text box corners
	 * and 14 is the title position.
	 */
	private static int achievementIconIdx = 0;
	private static int achievementTextStartIdx = 12;
	private static int achievementTextEndIdx = 13;
	private static int achievementTitleIdx = 14;
	/**
	 * A table with a single row of the eight skill indices, passed to moveTableCursor; its row
	 * width decides when an up move leaves the skill page.
	 */
	private int pending[][];
	/**
	 * Maps the skill cursor to a skill index. It is the identity map, so updateSkillText reads
	 * skill data at the cursor position.
	 */
	private int slotsIndex[];
	/**
	 * Skill page points: icons start at 0, 8 shows stat 15, 9 shows the upgrade cost, 10/11 are
	 * the text box corners and level numbers start at 12.
	 */
	private static int skillIconIdx = 0;
	private static int skillPointsIdx = 8;
	private static int skillCostIdx = 9;
	private static int skillTextStartIdx = 10;
	private static int skillTextEndIdx = 11;
	private static int skillLevelIdx = 12;
	/**
	 * Wrapped text shared by the bag's info view, achievement text, skill text and shop item text.
	 * It is static, so whichever page last wrote it decides what the next paint shows until it is
	 * cleared.
	 */
	static String infoLines[] = null;
	/**
	 * Holds itemInfo field 1 of the item picked in the bag. Values below 7 open the equip popup
	 * and also give toggleEquip its slot (value - 1); 13 and 14 get their own popup, and any other
	 * value gets the use/discard popup.
	 */
	private int pendingLevel;
	/**
	 * Id of the item the open popup acts on; 0 means none.
	 */
	private int pendingItem;
	/**
	 * First visible grid row (bag, shop) or first visible entry (tasks), chosen so that the cursor
	 * row stays inside a three-row window.
	 */
	private int pageIdx;
	/**
	 * Per-stat change the bag item under the cursor would cause if equipped, aligned with
	 * shownStatIds. null means no preview is shown.
	 */
	private int tempItem[];
	private int randomStats[];
	/**
	 * Hero stat 0 and stat 1 captured on every setMode call and written back with changeStat when
	 * the bag page is left.
	 */
	private int oldHp;
	private int oldMaxHp;
	/**
	 * The six stats listed on the bag page and compared by the equip preview.
	 */
	private int shownStatIds[];
	/**
	 * Row of canvas.shopTexts that lists the items for the shop opened by enterMode.
	 */
	private int menuParam;
	/**
	 * Static list of eighteen shop item ids (0 = empty cell). handleShopKey sets it to null when
	 * the shop closes, and setMode only shows shop item info while it is non-null.
	 */
	private static int shopList[] = null;
	/**
	 * Step within the current screen: popup or info view on the bag page, browse or scroll on
	 * tasks, tab/grid/buy/sell in the shop, and closed/opening/opened in the prize draw.
	 */
	private int subState;
	/**
	 * subState to return to when the bag's info view (subState 5) is closed.
	 */
	private int returnState;
	/**
	 * Shop points: 0..17 are the 3x6 visible cells, 18/19 the scroll bar ends, 20/21 the text box
	 * corners, 22 the price and 23 the money display.
	 */
	private static int shopSlotIdx = 0;
	private static int shopScrollTopIdx = 18;
	private static int shopScrollBottomIdx = 19;
	private static int shopTextStartIdx = 20;
	private static int shopTextEndIdx = 21;
	private static int shopPriceIdx = 22;
	private static int shopMoneyIdx = 23;
	/**
	 * Prize draw points: boxes at 0..3 and their labels at 4..7.
	 */
	private static int lotteryBoxIdx = 0;
	private static int lotteryLabelIdx = 4;
	/**
	 * Frame counter for the box opening and open animations, advanced once per non-zero key in
	 * handleGridKey.
	 */
	private int animFrame;
	/**
	 * Prize tier for each of the next twelve draws (-1 means the draw yields nothing).
	 * listViewIndex is the next entry to use, and reaching 12 triggers a refill.
	 */
	public int listView[];
	public int listViewIndex;

	/**
	 * Only stores the canvas and core and sets starting values; no sprites or layouts are loaded
	 * here, so loadResources must run before any paint method is called.
	 */
	public InventoryMenu(GameCanvas canvas, GameCore core)
	{
		int panelColors[] = {5395024, 6974058, 2171169, 1450054, 4995879, 10713856, 8610561};
		inSecondPanel = true;
		purchaseMessage = "";
		hintLines = null;
		hintScroll = new int[] {-1};
		formationSlot = 0;
		pending = new int[][] {{0, 1, 2, 3, 4, 5, 6, 7}};
		slotsIndex = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
		pendingLevel = 0;
		pendingItem = 0;
		pageIdx = 0;
		tempItem = null;
		randomStats = new int[6];
		oldHp = 0;
		oldMaxHp = 0;
		shownStatIds = new int[] {19, 20, 2, 3, 23, 13};
		menuParam = 0;
		subState = 0;
		returnState = 0;
		animFrame = 0;
		listView = new int[12];
		listViewIndex = 0;
		(new int[1])[0] = -1;
		this.canvas = canvas;
		this.core = core;
		// each draw gets a prize tier 1..4 or none; the first draw always has one
		for(int i = 0; i < listView.length; i++)
		{
			listView[i] = GameCore.random(100) < 75 ? GameCore.random(4) + 1 : -1;
			while(i == 0 && listView[i] == -1)
				listView[i] = GameCore.random(100) < 75 ? GameCore.random(4) + 1 : -1;
		}
	}

	/**
	 * Fills the canvas sprite vectors, then cuts each layout point list out of them. menuSprites
	 * must be loaded before its readLayout calls. If any step throws, the stack trace is printed
	 * and the layouts not yet read keep their earlier values.
	 */
	public final void loadResources()
	{
		try
		{
			canvas.loadResource(4, canvas.iconSprites, false);
			canvas.loadResource(3, canvas.portraitSprites, false);
			canvas.loadResource(5, canvas.markSprites, false);
			canvas.loadResource(28, canvas.boxSprites, false);
			canvas.loadResource(29, canvas.openSprites, false);
			canvas.loadResource(9, canvas.effectSprites, false);
			canvas.loadResource(21, canvas.weaponSprites, false);
			canvas.loadResource(20, canvas.armorSprites, false);
			canvas.loadResource(22, canvas.npcSprites, false);
			// Five animation sets from resources 23..27, each placed in a fresh Vector before
			// loading.
			for(int i = 0; i < 5; i++)
			{
				canvas.animSprites[i] = new Vector();
				canvas.loadResource(i + 23, canvas.animSprites[i], false);
			}

			canvas.loadResource(10, canvas.faceSprites, false);
			canvas.loadResource(8, canvas.cursorSprites, false);
			canvas.loadResource(30, canvas.shopSprites, false);
			canvas.loadResource(2, canvas.menuSprites, false);
			// One-element holder reused for every readLayout call: each result in layout[0] is
			// copied to its field before the next call overwrites the holder.
			short layout[][] = new short[1][];
			canvas.readLayout(canvas.menuSprites, 0, layout);
			statusLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 1, layout);
			bagLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 2, layout);
			skillLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 3, layout);
			formationLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 4, layout);
			taskLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 5, layout);
			achievementLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 6, layout);
			optionLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 10, layout);
			hudPoints = layout[0];
			canvas.readLayout(canvas.menuSprites, 7, layout);
			shopLayout = layout[0];
			canvas.readLayout(canvas.menuSprites, 33, layout);
			lotteryLayout = layout[0];
			canvas.readLayout(canvas.skillSprite, 0, layout);
			leftSlots = layout[0];
			canvas.readLayout(canvas.skillSprite, 1, layout);
			rightSlots = layout[0];
			canvas.readLayout(canvas.uiVec, 1, layout);
			textOffset = layout[0];
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empties eight sprite vectors and drops most layout arrays, so loadResources has to run again
	 * before the menu, shop or draw is painted. Formation and achievement layouts, the
	 * skill-sprite points and the other sprite sets are not touched here.
	 */
	public final void releaseResources()
	{
		canvas.clearVector(canvas.markSprites);
		canvas.clearVector(canvas.boxSprites);
		canvas.clearVector(canvas.openSprites);
		canvas.clearVector(canvas.iconSprites);
		canvas.clearVector(canvas.portraitSprites);
		canvas.clearVector(canvas.cursorSprites);
		canvas.clearVector(canvas.shopSprites);
		canvas.clearVector(canvas.menuSprites);
		statusLayout = null;
		optionLayout = null;
		taskLayout = null;
		skillLayout = null;
		shopLayout = null;
		bagLayout = null;
		lotteryLayout = null;
		hudPoints = null;
	}

	/**
	 * Paints the page under the tab cursor, not only the page that has focus, so moving along the
	 * tab row previews each page. Frame 13 at cursorIndex + navTable[2].length is drawn only while
	 * the tab row has focus; frame 13 at cursorIndex is always drawn. Any open popup is drawn last
	 * so that it sits on top.
	 */
	final void drawStatus(Graphics g)
	{
		switch(GameCanvas.navTable[2][cursorIndex] + 1)
		{
			case 1:
				if(canvas.menuSprites != null)
				{
					canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
					if(mode == 0)
						canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
					canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
					if(selected >= 0)
					{
						// "+" binds tighter than "<<", so this is point (4 + selected): for
						// selected 2 it reads statusLayout[12] and [13].
						canvas.drawFrame(g, canvas.menuSprites, statusLayout[statusPointIdx + selected << 1], statusLayout[(statusPointIdx + selected << 1) + 1], 26, 0);
						// Stat 9 is the pool that handleKey spends from, so the extra frame 70
						// appears beside the marker only while points remain.
						if(core.hero.stats[9] > 0)
							canvas.drawFrame(g, canvas.menuSprites, statusLayout[statusPointIdx + selected << 1] + 20, statusLayout[(statusPointIdx + selected << 1) + 1], 8, 70);
						canvas.drawTextBlock(g, statusLayout[statusDescStartIdx << 1], statusLayout[(statusDescStartIdx << 1) + 1], statusLayout[statusDescEndIdx << 1] - statusLayout[statusDescStartIdx << 1],
								statusLayout[(statusDescEndIdx << 1) + 1] - statusLayout[(statusDescStartIdx << 1) + 1], GameCanvas.textAt(GameCanvas.texts[17], selected), 16);
					}
					canvas.drawNumber(g, statusLayout[statusLevelIdx << 1], statusLayout[(statusLevelIdx << 1) + 1], core.hero.getStat(11), 8, 0);
					for(int point = statusFirstStatIdx; point <= statusLastStatIdx; point++)
						canvas.drawNumber(g, statusLayout[point << 1], statusLayout[(point << 1) + 1], core.hero.getStat(statIds[point - statusFirstStatIdx]), 1, 10);

					short portraitX = statusLayout[0];
					short portraitY = statusLayout[1];
					// Cycles through every frame of the idle animation but the last. With a frame
					// delay of 3 and 5 frames, timer value 14 gives 14 / 3 = 4, and 4 % 4 = 0.
					int frame = GameCore.timers[3] / core.hero.getFrameDelay() % (core.hero.animations[0].length - 1);
					core.canvas.drawAnimation(g, core.hero.animations[0], portraitX, portraitY, frame, -1, core.viewRect, true);
				}
				break;
			case 2:
				if(canvas.menuSprites != null)
				{
					canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
					if(mode == 0)
						canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
					canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
					short portraitX = bagLayout[0];
					short portraitY = bagLayout[1];
					int frame = GameCore.timers[3] / core.hero.getFrameDelay() % (core.hero.animations[0].length - 1);
					core.canvas.drawAnimation(g, core.hero.animations[0], portraitX, portraitY, frame, -1, core.viewRect, true);
					// Number of three-cell rows, rounded up: 20 slots give 6 + 1 = 7 rows.
					int pageCount = Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1);
					for(int slot = 0; slot < Hero.equipped.length; slot++)
					{
						if(inSecondPanel && slot == selected)
							drawSlotHighlight(g, bagLayout, bagEquipIdx + slot, canvas.colors[Entity.qualityColor[Hero.slots[slot][2]]]);
						if(Hero.equipped[slot][0] != 0)
							canvas.drawFrame(g, canvas.menuSprites, bagLayout[bagEquipIdx + slot << 1], bagLayout[(bagEquipIdx + slot << 1) + 1], 9,
									core.hero.itemInfo(Hero.equipped[slot][0], 2, null) - 1);
					}

					for(int row = 0; row < 3; row++)
					{
						for(int col = 0; col < 3; col++)
						{
							// cell is the on-screen position 0..8, while slot adds the scrolled
							// rows. With pageIdx 2, row 0 and column 1 give cell 1 but slot 7.
							int cell = col + row * 3;
							int slot = col + 3 * (row + pageIdx);
							if(selected == slot && !inSecondPanel)
								drawSlotHighlight(g, bagLayout, bagSlotIdx + col + row * 3, canvas.colors[Entity.qualityColor[Hero.slots[slot][2]]]);
							if(slot < Hero.slotCount && Hero.slots[slot][0] > 0)
							{
								canvas.drawFrame(g, canvas.menuSprites, bagLayout[bagSlotIdx + cell << 1], bagLayout[(bagSlotIdx + cell << 1) + 1], 9,
										core.hero.itemInfo(Hero.slots[slot][0], 2, null) - 1);
								short itemId = Hero.slots[slot][0];
								// stackable items show their count
								if(core.hero.itemInfo(itemId, 1, null) >= 10)
								{
									new StringBuffer().append("").append(Hero.slots[slot][1]).toString();
									canvas.drawNumber(g, bagLayout[bagSlotIdx + cell << 1] + 2, bagLayout[(bagSlotIdx + cell << 1) + 1] + 5, Hero.slots[slot][1], 4, 10);
								}
							}
						}
					}

					canvas.drawNumber(g, bagLayout[bagPageCountIdx << 1], bagLayout[(bagPageCountIdx << 1) + 1], pageCount, 1, 10);
					// The page number shown is the cursor's row plus one (selected 7 shows 3), not
					// pageIdx.
					canvas.drawNumber(g, bagLayout[bagPageIdx << 1], bagLayout[(bagPageIdx << 1) + 1], selected / 3 + 1, 1, 10);
					// With a preview active, a changed stat shows its current value plus the
					// absolute difference in colour 40 for a gain or 50 for a loss. The sign
					// sprite (frame 70 or 71) is placed left of that number using the width
					// returned by drawNumber.
					for(int stat = 0; stat < 6; stat++)
					{
						if(tempItem != null && tempItem[stat] != 0)
						{
							canvas.drawNumber(g, bagLayout[stat + bagStatChangedIdx << 1], bagLayout[(stat + bagStatChangedIdx << 1) + 1], core.hero.getStat(shownStatIds[stat]), 4, 10);
							int color = tempItem[stat] > 0 ? 40 : 50;
							int width = canvas.drawNumber(g, bagLayout[stat + bagStatDiffIdx << 1], bagLayout[(stat + bagStatDiffIdx << 1) + 1], Math.abs(tempItem[stat]), 8, color);
							canvas.drawFrame(g, canvas.menuSprites, bagLayout[stat + bagStatDiffIdx << 1] - width - canvas.getSlotX(canvas.menuSprites, 8, 10),
									bagLayout[(stat + bagStatDiffIdx << 1) + 1], 8, 70 + (tempItem[stat] > 0 ? 0 : 1));
						} else
						{
							canvas.drawNumber(g, bagLayout[stat + bagStatIdx << 1], bagLayout[(stat + bagStatIdx << 1) + 1], core.hero.getStat(shownStatIds[stat]), 1, 10);
						}
					}

					// The bar is centred between the two scroll points and spans their vertical
					// distance; its position follows the cursor row.
					drawScrollBar(g, (bagLayout[bagScrollTopIdx << 1] + bagLayout[bagScrollBottomIdx << 1]) / 2, bagLayout[(bagScrollTopIdx << 1) + 1], pageCount, 3, selected / 3 + 1,
							bagLayout[(bagScrollBottomIdx << 1) + 1] - bagLayout[(bagScrollTopIdx << 1) + 1]);
					// The item info view fills the status layout's info box while infoLines is set
					// by showItemInfo or by a refusal message.
					if(infoLines != null)
						canvas.drawOptionListDefault(g, statusLayout[infoBoxStartIdx << 1], statusLayout[(infoBoxStartIdx << 1) + 1], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1],
								statusLayout[(infoBoxEndIdx << 1) + 1] - statusLayout[(infoBoxStartIdx << 1) + 1], infoLines, hintScroll, false, 1);
				}
				break;
			case 3:
				paintSkills(g);
				break;
			case 4:
				paintFormation(g);
				break;
			case 5:
				paintTasks(g);
				break;
			case 6:
				paintAchievements(g);
				break;
			case 7:
				paintOptions(g);
				break;
			default:
				break;
		}
		if(menuState != -1)
			drawTextBox(g, -1, -1, menuList, 0);
	}

	/**
	 * Draws the options background, the tab frames, five slider bars (the one at selected uses
	 * style 1) and the row icons, frames 19..23.
	 */
	private void paintOptions(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, -1);
			if(mode == 0)
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
			for(int row = 0; row < 5; row++)
			{
				// Each slider row uses two layout points, a start and an end, so a row starts at
				// point 2 * row. "row << 1 << 1" is that point's x index.
				drawSlider(g, optionLayout[row << 1 << 1], optionLayout[(row << 1 << 1) + 1], optionLayout[(row << 1 << 1) + (optionSliderEndIdx << 1)] - optionLayout[row << 1 << 1], selected != row ? 0 : 1);
				canvas.drawFrame(g, canvas.menuSprites, optionLayout[row + optionIconIdx << 1], optionLayout[(row + optionIconIdx << 1) + 1], row + 19, -1);
			}

		}
	}

	/**
	 * Outlines a 20x20 square centred on the layout point in the given colour and adds frame 24,
	 * which alternates between sub-frames 0 and 1 every two ticks of timers[3].
	 */
	private void drawSlotHighlight(Graphics g, short layout[], int index, int color)
	{
		g.setColor(color);
		g.drawRect(layout[index << 1] - 10, layout[(index << 1) + 1] - 10, 20, 20);
		canvas.drawFrame(g, canvas.menuSprites, layout[index << 1], layout[(index << 1) + 1], 24, GameCore.timers[3] / 2 % 2);
	}

	/**
	 * Draws nothing for fewer than three entries. The thumb covers three entries' share of the
	 * region and moves only once scrollOffset passes 3. Example: region 90 and 6 entries give a
	 * thumb of 45; offset 5 moves it (90 - 45) * 2 / 3 = 30 down. Its body is 5px tiles between
	 * 6px end caps, rounded up: 45 - 12 = 33 gives 7 tiles.
	 */
	private void drawScrollBar(Graphics g, int startX, int startY, int totalItems, int visibleItems, int scrollOffset, int regionHeight)
	{
		if(totalItems >= 3)
		{
			int barHeight = regionHeight * 3 / totalItems;
			int drawOffset = 0;
			if(totalItems != 3)
				drawOffset = scrollOffset > 3 ? (regionHeight - barHeight) * (scrollOffset - 3) / (totalItems - 3) : 0;
			int tileCount = (barHeight - 6 - 6) / 5 + ((barHeight - 6 - 6) % 5 != 0 && barHeight - 6 - 6 >= 0 ? 1 : 0);
			for(int tile = 0; tile < tileCount; tile++)
				canvas.drawFrame(g, canvas.menuSprites, startX, startY + drawOffset + 6 + tile * 5, 25, 1);

			canvas.drawFrame(g, canvas.menuSprites, startX, startY + drawOffset, 25, 0);
			canvas.drawFrame(g, canvas.menuSprites, startX, startY + drawOffset + barHeight - 6, 25, 2);
		}
	}

	/**
	 * A null text stands for a task with nothing left to show and uses the single default line
	 * from texts[19], entry 7. Other text is split at '|' to the task text box width minus a 4px
	 * margin.
	 */
	private void setHint(String str)
	{
		if(str == null)
		{
			hintLines = new String[] {
				GameCanvas.textAt(GameCanvas.texts[19], 7)
			};
			return;
		}
		hintLines = canvas.wrapTextKeep(str, '|', taskLayout[taskTextEndIdx << 1] - taskLayout[taskTextStartIdx << 1] - 4);
	}

	/**
	 * Shows three of the four task entries, starting at pageIdx. Entry 0 is the main task and
	 * entry n is side task n - 1; a side task whose current step in taskStates equals 1 gets its
	 * alternate icon and a blinking mark. Example: pageIdx 1 and row 2 show entry 3, which is side
	 * task 2.
	 */
	private void paintTasks(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, -1);
			if(mode == 0)
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
			for(int row = 0; row < 3; row++)
			{
				drawSlider(g, taskLayout[row << 1 << 1], taskLayout[(row << 1 << 1) + 1], taskLayout[(row << 1 << 1) + (taskRowEndIdx << 1)] - taskLayout[row << 1 << 1], selected == row + pageIdx ? 1 : 0);
				// The progress check comes first so that a side task past its last step is never
				// used to index taskStates.
				if(row + pageIdx > 0 && core.quests.progress[row + pageIdx - 1] < ItemEntry.taskStates[row + pageIdx - 1].length
						&& ItemEntry.taskStates[row + pageIdx - 1][core.quests.progress[row + pageIdx - 1]] == 1)
				{
					canvas.drawFrame(g, canvas.menuSprites, taskLayout[row + taskIconIdx << 1], taskLayout[(row + taskIconIdx << 1) + 1], row + 30 + pageIdx - 1, -1);
					canvas.drawFrame(g, canvas.markSprites, taskLayout[row + taskMarkIdx << 1], taskLayout[(row + taskMarkIdx << 1) + 1], GameCore.timers[3] / 2 % 2, -1);
				} else
				{
					canvas.drawFrame(g, canvas.menuSprites, taskLayout[row + taskIconIdx << 1], taskLayout[(row + taskIconIdx << 1) + 1], row + 15 + pageIdx, -1);
				}
			}

			drawScrollBar(g, (taskLayout[taskScrollTopIdx << 1] + taskLayout[taskScrollBottomIdx << 1]) / 2, taskLayout[(taskScrollTopIdx << 1) + 1], 4, 3, selected + 1,
					taskLayout[(taskScrollBottomIdx << 1) + 1] - taskLayout[(taskScrollTopIdx << 1) + 1]);
			if(hintLines != null)
				canvas.drawOptionList(g, taskLayout[taskTextStartIdx << 1], taskLayout[(taskTextStartIdx << 1) + 1], taskLayout[taskTextEndIdx << 1] - taskLayout[taskTextStartIdx << 1],
						taskLayout[(taskTextEndIdx << 1) + 1] - taskLayout[(taskTextStartIdx << 1) + 1], hintLines, hintScroll, false, 0, false);
		}
	}

	/**
	 * Splits the width into two 22px end caps and 20px middle tiles, and clips one extra tile to
	 * the leftover width. Example: width 110 leaves 66, which gives 3 tiles and a 6px remainder.
	 * style selects the frame triple: 0..2 plain, 3..5 highlighted.
	 */
	private void drawSlider(Graphics g, int drawX, int drawY, int drawWidth, int style)
	{
		int tileCount = (drawWidth - 22 - 22) / 20;
		int remainder = (drawWidth - 22 - 22) % 20 != 0 && drawWidth - 22 - 22 >= 0 ? (drawWidth - 22 - 22) % 20 : 0;
		for(int tile = 0; tile < tileCount; tile++)
			canvas.drawFrame(g, canvas.menuSprites, drawX + 22 + tile * 20, drawY, 12, 1 + style * 3);

		canvas.drawVectorSpriteEx(g, canvas.menuSprites, drawX + 22 + tileCount * 20, drawY, 12, 1 + style * 3, new short[] {
			(short)(drawX + 22 + tileCount * 20), (short)drawY, (short)(drawX + 22 + tileCount * 20 + remainder), (short)(drawY + 16) });
		canvas.drawFrame(g, canvas.menuSprites, drawX, drawY, 12, 0 + style * 3);
		canvas.drawFrame(g, canvas.menuSprites, drawX + drawWidth, drawY, 12, 2 + style * 3);
	}

	/**
	 * Draws the formation page: the order slots show order[slot] + 5 frames, and for a selected
	 * choice its frame, a highlight on the active order slot and its wrapped description.
	 */
	private void paintFormation(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
			if(mode == 0)
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
			short portraitX = formationLayout[0];
			short portraitY = formationLayout[1];
			int actionIndex = 0;
			if(selected >= 0)
			{
				// Animation (selected + 3) * 2 previews the chosen action, so selected 1 plays
				// animation 8; with nothing selected animation 0 is used.
				actionIndex = selected + 3 << 1;
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 14, selected);
				drawSlotHighlight(g, formationLayout, formationSlotIdx + formationSlot, canvas.colors[Entity.qualityColor[0]]);
				canvas.drawLines(g, formationLayout[formationTextStartIdx << 1], formationLayout[(formationTextStartIdx << 1) + 1], formationLayout[formationTextEndIdx << 1] - formationLayout[formationTextStartIdx << 1],
						formationLayout[(formationTextEndIdx << 1) + 1] - formationLayout[(formationTextStartIdx << 1) + 1],
						canvas.wrapText(GameCanvas.textAt(GameCanvas.texts[20], selected), '|', formationLayout[formationTextEndIdx << 1] - formationLayout[formationTextStartIdx << 1]), 16);
			}
			for(int slot = 0; slot < Hero.formationSize; slot++)
				canvas.drawFrame(g, canvas.menuSprites, formationLayout[formationSlotIdx + slot << 1], formationLayout[(formationSlotIdx + slot << 1) + 1], 14, core.hero.order[slot] + 5);

			int frame = GameCore.timers[3] / core.hero.getFrameDelay() % (core.hero.animations[actionIndex].length - 1);
			core.canvas.drawAnimation(g, core.hero.animations[actionIndex], portraitX, portraitY, frame, -1, core.viewRect, true);
		}
	}

	/**
	 * Draws a badge for every earned achievement and, for the selected one, a highlight, its title
	 * (lifted half a line so that it is centred on the point) and the description from
	 * updateAchievementText.
	 */
	private void paintAchievements(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, -1);
			if(mode == 0)
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
			for(int ach = 0; ach < achieved.length; ach++)
				if(achieved[ach])
					canvas.drawFrame(g, canvas.menuSprites, achievementLayout[ach + achievementIconIdx << 1], achievementLayout[(ach + achievementIconIdx << 1) + 1], 29, 0);

			if(selected >= 0)
			{
				drawSlotHighlight(g, achievementLayout, achievementIconIdx + selected, canvas.colors[Entity.qualityColor[0]]);
				canvas.drawMarkupText(g, GameCanvas.textAt(GameCanvas.texts[22], selected), achievementLayout[achievementTitleIdx << 1], achievementLayout[(achievementTitleIdx << 1) + 1] - canvas.lineHeight / 2, 17, -1);
			}
			if(infoLines != null)
				canvas.drawLines(g, achievementLayout[achievementTextStartIdx << 1], achievementLayout[(achievementTextStartIdx << 1) + 1], achievementLayout[achievementTextEndIdx << 1] - achievementLayout[achievementTextStartIdx << 1],
						achievementLayout[(achievementTextEndIdx << 1) + 1] - achievementLayout[(achievementTextStartIdx << 1) + 1], infoLines, 0);
		}
	}

	/**
	 * Wraps the selected achievement's description at '^' to the text box width minus 4; called
	 * whenever the achievement cursor moves.
	 */
	private void updateAchievementText()
	{
		infoLines = canvas.wrapTextKeep(GameCanvas.textAt(GameCanvas.texts[21], selected), '^', achievementLayout[achievementTextEndIdx << 1] - achievementLayout[achievementTextStartIdx << 1] - 4);
	}

	/**
	 * Builds the selected skill's text from its template by filling placeholders with effect
	 * values and costs for its current level (field 2 of Hero.formations). At level 10 only the
	 * part before '^' is kept. At level 0 the current-level values print as 0 and the hint text is
	 * placed first. Resetting timers[3] restarts the timer-driven animations.
	 */
	private void updateSkillText()
	{
		String text[] = new String[] { core.hero.slotNames[slotsIndex[selected]][1] };
		if(Hero.formations[slotsIndex[selected]][2] == 10)
			text = GameCanvas.splitString(text[0], '^');
		GameCore.timers[3] = 0;
		StringBuffer sb = new StringBuffer();
		// '*' and '~' are placeholders for the current level's values, switching to the next level's after '^'
		boolean nextLevel = false;
		int valueIndex = 0;
		for(int i = 0; i < text[0].length(); i++)
		{
			char c = text[0].charAt(i);
			if(c == '*')
			{
				if(Hero.formations[slotsIndex[selected]][2] == 0)
					sb.append(nextLevel ? core.hero.effects[slotsIndex[selected]][Hero.formations[slotsIndex[selected]][2]][valueIndex] : 0);
				else
					sb.append(core.hero.effects[slotsIndex[selected]][Hero.formations[slotsIndex[selected]][2] - 1 + (nextLevel ? 1 : 0)][valueIndex]);
				valueIndex++;
				continue;
			}
			if(c == '~')
			{
				if(Hero.formations[slotsIndex[selected]][2] == 0)
					sb.append(nextLevel ? core.hero.costs[slotsIndex[selected]][Hero.formations[slotsIndex[selected]][2]] : 0);
				else
					sb.append(core.hero.costs[slotsIndex[selected]][Hero.formations[slotsIndex[selected]][2] - 1 + (nextLevel ? 1 : 0)]);
				continue;
			}
			if(c == '^')
			{
				nextLevel = true;
				valueIndex = 0;
			}
			// The '^' itself is kept so that wrapTextKeep can split the current-level and
			// next-level parts onto separate lines.
			sb.append(c);
		}

		text[0] = sb.toString();
		if(Hero.formations[slotsIndex[selected]][2] <= 0)
			text[0] = (new StringBuffer()).append(Hero.hintTexts[slotsIndex[selected]]).append("\n").append(text[0]).toString();
		infoLines = canvas.wrapTextKeep(text[0], '^', skillLayout[skillTextEndIdx << 1] - skillLayout[skillTextStartIdx << 1] - 4);
	}

	/**
	 * Unlike the other pages this one has no menuSprites check. The cost and the affordable marker
	 * (frame 27) appear only for levels 1..9, with the price taken from core.upgradeCosts at the
	 * current level and compared with stat 15.
	 */
	private void paintSkills(Graphics g)
	{
		canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
		if(mode == 0)
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex + GameCanvas.navTable[2].length);
		canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 13, cursorIndex);
		canvas.drawNumber(g, skillLayout[skillPointsIdx << 1], skillLayout[(skillPointsIdx << 1) + 1], core.hero.getStat(15), 1, 10);
		if(selected >= 0)
		{
			drawSlotHighlight(g, skillLayout, skillIconIdx + selected, canvas.colors[Entity.qualityColor[0]]);
			if(Hero.formations[selected][2] < 10 && Hero.formations[selected][2] > 0)
				canvas.drawNumber(g, skillLayout[skillCostIdx << 1], skillLayout[(skillCostIdx << 1) + 1], core.upgradeCosts[Hero.formations[selected][2]], 1, 10);
			if(Hero.formations[selected][2] < 10 && Hero.formations[selected][2] > 0 && core.upgradeCosts[Hero.formations[selected][2]] <= core.hero.getStat(15))
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 27, 0);
		}
		for(int skill = 0; skill < 8; skill++)
		{
			if(Hero.formations[skill][2] > 0)
				canvas.drawFrame(g, canvas.menuSprites, skillLayout[skill + skillIconIdx << 1], skillLayout[(skill + skillIconIdx << 1) + 1], 9, skill + 21);
			canvas.drawNumber(g, skillLayout[skillLevelIdx + skill << 1], skillLayout[(skillLevelIdx + skill << 1) + 1], Hero.formations[skill][2], 1, 10);
		}

		if(infoLines != null)
			canvas.drawLines(g, skillLayout[skillTextStartIdx << 1], skillLayout[(skillTextStartIdx << 1) + 1], skillLayout[skillTextEndIdx << 1] - skillLayout[skillTextStartIdx << 1],
					skillLayout[(skillTextEndIdx << 1) + 1] - skillLayout[(skillTextStartIdx << 1) + 1], infoLines, 0);
	}

	/**
	 * Builds the equip preview only for items whose field 1 is 1..6; any other id, including 0,
	 * clears the preview. The trial depends on toggleEquip undoing itself when called a second
	 * time with the same arguments. Example: a stat at 50 that reads 62 while the item is worn
	 * gives tempItem 12, drawn as a gain.
	 */
	private void loadItemDetail(int itemId)
	{
		if(itemId > 0 && core.hero.itemInfo(itemId, 1, null) > 0 && core.hero.itemInfo(itemId, 1, null) < 7)
		{
			for(int i = 0; i < shownStatIds.length; i++)
				randomStats[i] = core.hero.getStat(shownStatIds[i]);

			// equip, measure the stat change, then undo the equip
			int equipType = core.hero.itemInfo(itemId, 1, null) - 1;
			core.hero.toggleEquip(equipType, selected);
			tempItem = new int[6];
			for(int i = 0; i < shownStatIds.length; i++)
				tempItem[i] = core.hero.getStat(shownStatIds[i]) - randomStats[i];

			core.hero.toggleEquip(equipType, selected);
			return;
		}
		tempItem = null;
	}

	/**
	 * Centres a box sized to the widest line plus 16 and to the line count times lineHeight plus
	 * 16, then centres each line inside the widest width. The x, y and style arguments do not
	 * affect the result. Colour -1 keeps only its low 24 bits, so the other lines are white.
	 */
	private void drawTextBox(Graphics g, int x, int y, String lines[], int style)
	{
		if(lines == null)
			return;
		int widths[] = new int[lines.length];
		int textWidth = canvas.measureLines(lines, widths, false);
		int boxWidth = textWidth + 16;
		int boxHeight = lines.length * canvas.lineHeight + 16;
		int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
		int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
		canvas.drawPanel(g, boxX, boxY, boxWidth, boxHeight, 15466420);
		int textX = boxX + 8;
		int textY = boxY + (boxHeight - lines.length * canvas.lineHeight) / 2;
		for(int line = 0; line < lines.length; line++)
		{
			if(line == menuState)
				g.setColor(255, 0, 0);
			else
				g.setColor(-1);
			g.drawString(lines[line], textX + (textWidth - widths[line]) / 2, textY + line * canvas.lineHeight, 0);
		}

	}

	/**
	 * Runs one key event for whichever page mode names. Across pages, keys 20 or 17 leave the page
	 * for the tab row, and keys 13 or 2 do the same when the cursor is in the top row. Most paths
	 * end by clearing keys so that a press is handled only once.
	 */
	final void handleKey(int key)
	{
		keySwitch:
		switch(mode)
		{
			case 0:
				// Moves along the tab row; keys 19, 12, 5, 14 or 8 open the page under the cursor,
				// while keys 20 or 17 resume play in state 6 and restart the hero timers.
				cursorIndex = canvas.moveCursor(cursorIndex, canvas.splitItems(GameCanvas.texts[2]).length, key, 19);
				if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
				{
					if(canvas.isKeyDown(19) || canvas.isKeyDown(12) || canvas.isKeyDown(5) || canvas.isKeyDown(14) || canvas.isKeyDown(8))
						setMode(GameCanvas.navTable[2][cursorIndex] + 1);
				} else
				{
					core.gameState(0, 6, true);
					core.hero.startTimers();
					cursorIndex = 0;
					canvas.clearKeys();
				}
				canvas.clearKeys();
				break;
			case 1:
				// Keys 13 or 2 with the first attribute selected return to the tab row; otherwise
				// the cursor moves over four attributes.
				if(!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || selected >= 1)
				{
					selected = canvas.moveCursor(selected, 4, key, 44);
					if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
					{
						// spend one attribute point on the selected attribute
						if((canvas.isKeyDown(19) || canvas.isKeyDown(12) || canvas.isKeyDown(5)) && core.hero.stats[9] > 0)
						{
							// Spending a point moves one unit from stat 9 to stat 22 and to
							// attribute stat 5 + selected.
							core.hero.addValue(-1, 9);
							core.hero.addValue(1, 22);
							core.hero.addValue(1, 5 + selected);
						}
					} else
					{
						setMode(0);
					}
					canvas.clearKeys();
					return;
				}
				setMode(0);
				break;
			case 2:
				// Bag sub-states: 0 browse, 1 equipable item popup, 2 popup for type 13/14 items,
				// 3 popup for other items, 4 equipped item popup, 5 info or refusal view.
				switch(subState)
				{
					case 0:
						// Keys 13 or 2 leave only from the top row of the focused grid, which is
						// selected < 2 in the two-column equipment grid and selected < 3 in the
						// three-column bag grid.
						if(!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || (!inSecondPanel || selected >= 2) && (inSecondPanel || selected >= 3))
						{
							int previous = selected;
							if(inSecondPanel)
							{
								// From the right column of the equipment grid (an odd index), keys
								// 16 or 6 move focus to bag cell 0; from the bag's left column
								// (index divisible by 3), keys 15 or 4 move it to equipment cell
								// 0.
								if((selected + 1) % 2 == 0 && (canvas.isKeyDown(16) || canvas.isKeyDown(6)))
								{
									inSecondPanel = !inSecondPanel;
									selected = 0;
								} else
								{
									selected = canvas.moveGridCursor(selected, 4, key, 15, 2, 2);
								}
							} else
							if(selected % 3 == 0 && (canvas.isKeyDown(15) || canvas.isKeyDown(4)))
							{
								inSecondPanel = !inSecondPanel;
								selected = 0;
							} else
							{
								// The bag grid has three columns and as many rows as needed to
								// hold slotCount, rounded up.
								selected = canvas.moveGridCursor(selected, Hero.slotCount, key, 15, 3, Hero.slotCount / 3 + (Hero.slotCount % 3 == 0 ? 0 : 1));
							}
							// The equipment grid never shows a preview, while the bag recomputes
							// it only when the cursor actually moved, which avoids a trial equip
							// on every key.
							if(inSecondPanel)
							{
								pendingItem = Hero.equipped[selected][0];
								loadItemDetail(0);
							} else
							{
								if(selected < Hero.slotCount)
									pendingItem = Hero.slots[selected][0];
								else
									pendingItem = 0;
								if(previous != selected)
									loadItemDetail(pendingItem);
							}
							if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
							{
								if(canvas.isKeyDown(19) || canvas.isKeyDown(12) || canvas.isKeyDown(5))
								{
									if(!inSecondPanel)
									{
										if(pendingItem != 0)
										{
											menuState = 0;
											// The popup and its sub-state follow the item's field
											// 1: below 7 leads to state 1, 13 or 14 to state 2,
											// anything else to state 3. Case 5 repeats this
											// choice, so the two must stay in step.
											pendingLevel = core.hero.itemInfo(pendingItem, 1, null);
											if(pendingLevel < 7)
											{
												menuList = canvas.splitItems(GameCanvas.texts[13]);
												subState = 1;
											} else
											if(pendingLevel != 13 && pendingLevel != 14)
											{
												menuList = canvas.splitItems(GameCanvas.texts[15]);
												subState = 3;
											} else
											{
												menuList = canvas.splitItems(GameCanvas.texts[14]);
												subState = 2;
											}
										}
									} else
									if(pendingItem != 0)
									{
										menuState = 0;
										menuList = canvas.splitItems(GameCanvas.texts[10]);
										subState = 4;
									}
								}
							} else
							{
								// Leaving clears the preview and writes back the hp values
								// captured when the page was entered.
								pageIdx = 0;
								loadItemDetail(0);
								core.hero.changeStat(oldHp, 0, true);
								core.hero.changeStat(oldMaxHp, 1, true);
								setMode(0);
							}
							// Keeps the cursor row inside a three-row window: selected 13 is row
							// 4, which gives pageIdx 2, so rows 2..4 are visible.
							pageIdx = selected / 3 >= 3 ? selected / 3 - 3 + 1 : 0;
							break;
						}
						pageIdx = 0;
						loadItemDetail(0);
						core.hero.changeStat(oldHp, 0, true);
						core.hero.changeStat(oldMaxHp, 1, true);
						setMode(0);
						break keySwitch;
					case 1:
						switch(canvas.selectOption(menuList, key))
						{
							case -1:
							// Equip popup results: -1 or 4 close it; 0 equips into slot
							// pendingLevel - 1 and refreshes the preview; 1 upgrades; 2 discards;
							// 3 opens the info view.
							case 4:
								menuState = -1;
								subState = 0;
								break;
							case 0:
								core.hero.toggleEquip(pendingLevel - 1, selected);
								pendingItem = Hero.slots[selected][0];
								loadItemDetail(pendingItem);
								menuState = -1;
								subState = 0;
								break;
							case 1:
								// An upgrade consumes one item with id 14 and raises the bag
								// entry's level in slots[selected][2], up to 3. Without such an
								// item a message is shown, whose wording depends on
								// GameCore.activated.
								if(core.hero.findItem(14) != 0)
								{
									if(Hero.slots[selected][2] < 3)
									{
										core.hero.useItem(Hero.indexOfId(core.hero.findItem(14)));
										core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 17));
										Hero.slots[selected][2]++;
										loadItemDetail(pendingItem);
										break;
									}
									core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 19));
									break;
								}
								String rightKey = "\u53f3\u952e";
								if(!GameCore.activated)
									purchaseMessage = (new StringBuffer()).append("\u6b63\u7248\u6fc0\u6d3b\u540e\u53ef\u5230").append(rightKey).append("\u83dc\u5355\u8d2d\u4e70\u5f3a\u5316\u7b26").toString();
								else
									purchaseMessage = (new StringBuffer()).append("\u53ef\u5230").append(rightKey).append("\u83dc\u5355\u8d2d\u4e70\u5f3a\u5316\u7b26").toString();
								core.messageBox.show(purchaseMessage);
								break;
							case 2:
								// Items 70..72 refuse to be discarded. The refusal is shown
								// through the info view, and returnState brings the same popup
								// back when that view closes.
								if(pendingItem >= 70 && pendingItem <= 72)
								{
									menuList = null;
									infoLines = canvas.wrapTextKeep("$1\u65e0\u6cd5\u4e22\u5f03\uff01$", '|', 100);
									returnState = subState;
									subState = 5;
									break;
								}
								Hero.consumeSlot(selected);
								pendingItem = Hero.slots[selected][0];
								loadItemDetail(0);
								menuState = -1;
								subState = 0;
								break;
							case 3:
								menuList = null;
								// The equipment panel reads the upgrade level from equipped[][1],
								// while bag items read it from slots[][2].
								if(inSecondPanel)
								{
									short id = Hero.equipped[selected][0];
									canvas.showItemInfo(id, Hero.equipped[selected][1], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								} else
								{
									if(selected < Hero.slotCount)
										pendingItem = Hero.slots[selected][0];
									canvas.showItemInfo(pendingItem, Hero.slots[selected][2], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								}
								returnState = subState;
								subState = 5;
								break;
							default:
								break;
						}
						break;
					case 2:
						switch(canvas.selectOption(menuList, key))
						{
							case -1:
							case 2:
								menuState = -1;
								subState = 0;
								break;
							case 0:
								// In this popup option 0 discards, except for items 81 and 82,
								// which get the refusal view instead.
								if(pendingItem != 81 && pendingItem != 82)
								{
									Hero.consumeSlot(selected);
									pendingItem = Hero.slots[selected][0];
									menuState = -1;
									subState = 0;
									break;
								}
								menuList = null;
								infoLines = canvas.wrapTextKeep("$1\u65e0\u6cd5\u4e22\u5f03\uff01$", '|', 100);
								returnState = subState;
								subState = 5;
								break;
							case 1:
								menuList = null;
								if(inSecondPanel)
								{
									short id = Hero.equipped[selected][0];
									canvas.showItemInfo(id, Hero.equipped[selected][1], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								} else
								{
									if(selected < Hero.slotCount)
										pendingItem = Hero.slots[selected][0];
									canvas.showItemInfo(pendingItem, Hero.slots[selected][2], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								}
								returnState = subState;
								subState = 5;
								break;
							default:
								break;
						}
						break;
					case 3:
						switch(canvas.selectOption(menuList, key))
						{
							case -1:
							case 3:
								menuState = -1;
								subState = 0;
								break;
							case 0:
								// Option 0 uses the item at the bag index; option 1 discards it,
								// except for item 86.
								core.hero.useItem(selected);
								menuState = -1;
								subState = 0;
								break;
							case 1:
								if(pendingItem == 86)
								{
									menuList = null;
									infoLines = canvas.wrapTextKeep("$1\u65e0\u6cd5\u4e22\u5f03\uff01$", '|', 100);
									returnState = subState;
									subState = 5;
									break;
								}
								Hero.consumeSlot(selected);
								pendingItem = Hero.slots[selected][0];
								menuState = -1;
								subState = 0;
								break;
							case 2:
								menuList = null;
								if(inSecondPanel)
								{
									short id = Hero.equipped[selected][0];
									canvas.showItemInfo(id, Hero.equipped[selected][1], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								} else
								{
									if(selected < Hero.slotCount)
										pendingItem = Hero.slots[selected][0];
									canvas.showItemInfo(pendingItem, Hero.slots[selected][2], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								}
								returnState = subState;
								subState = 5;
								break;
							default:
								break;
						}
						break;
					case 4:
						switch(canvas.selectOption(menuList, key))
						{
							case -1:
							case 3:
								menuState = -1;
								subState = 0;
								break;
							case 0:
								if(core.hero.findItem(14) != 0)
								{
									// Upgrading worn equipment raises equipped[selected][1], up to
									// 3. applyEquipment is called with the old level and true
									// before the increment and with the new level and false after
									// it, so the two calls see different levels.
									if(Hero.equipped[selected][1] < 3)
									{
										core.hero.useItem(Hero.indexOfId(core.hero.findItem(14)));
										core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 17));
										core.hero.applyEquipment(Hero.equipped[selected][0], Hero.equipped[selected][1], true);
										Hero.equipped[selected][1]++;
										core.hero.applyEquipment(Hero.equipped[selected][0], Hero.equipped[selected][1], false);
										menuState = -1;
										subState = 0;
										break;
									}
									core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 19));
									break;
								}
								String rightKey = "\u53f3\u952e";
								if(!GameCore.activated)
									purchaseMessage = (new StringBuffer()).append(",\u6b63\u7248\u6fc0\u6d3b\u540e\u8bf7\u5230").append(rightKey).append("\u83dc\u5355\u8d2d\u4e70").toString();
								else
									purchaseMessage = (new StringBuffer()).append(",\u8bf7\u5230").append(rightKey).append("\u83dc\u5355\u8d2d\u4e70").toString();
								core.messageBox.show((new StringBuffer()).append(GameCanvas.textAt(GameCanvas.texts[16], 18)).append(purchaseMessage).toString());
								break;
							case 1:
								// Unequipping needs room in the bag, and equipment slot 0 cannot
								// be emptied; a message explains either refusal.
								if(!Hero.isFull())
								{
									if(selected != 0)
										core.hero.unequip(selected);
									else
										core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 24));
									menuState = -1;
									subState = 0;
									break;
								}
								core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 8));
								break;
							case 2:
								menuList = null;
								if(inSecondPanel)
								{
									pendingItem = Hero.equipped[selected][0];
									canvas.showItemInfo(pendingItem, Hero.equipped[selected][1], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								} else
								{
									if(selected < Hero.slotCount)
										pendingItem = Hero.slots[selected][0];
									canvas.showItemInfo(pendingItem, Hero.slots[selected][2], statusLayout[infoBoxEndIdx << 1] - statusLayout[infoBoxStartIdx << 1] - 8);
								}
								returnState = subState;
								subState = 5;
								break;
							default:
								break;
						}
						break;
					case 5:
						// The info view scrolls infoLines with the cursor. Keys 20 or 17 close it,
						// rebuild the popup for the same item using the same type rules as
						// browsing, and return to returnState.
						if(canvas.hasInput())
						{
							hintScroll[0] = canvas.moveCursor(hintScroll[0], infoLines.length, key, 12);
							if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
								break;
							canvas.clearKeys();
							infoLines = null;
							// reopen the option menu that led to the info view
							if(!inSecondPanel)
							{
								if(pendingItem != 0)
								{
									menuState = 0;
									pendingLevel = core.hero.itemInfo(pendingItem, 1, null);
									if(pendingLevel < 7)
										menuList = canvas.splitItems(GameCanvas.texts[13]);
									else
									if(pendingLevel != 13 && pendingLevel != 14)
										menuList = canvas.splitItems(GameCanvas.texts[15]);
									else
										menuList = canvas.splitItems(GameCanvas.texts[14]);
								}
							} else
							if(pendingItem != 0)
							{
								menuState = 0;
								menuList = canvas.splitItems(GameCanvas.texts[10]);
							}
							subState = returnState;
							hintScroll[0] = 0;
						}
						break;
					default:
						break;
				}
				canvas.clearKeys();
				return;
			case 3:
				switch(subState)
				{
					case 0:
					{
						int previous = selected;
						// The skill cursor moves across the single row in pending. Keys 13 or 2
						// leave when the cursor was in that row before the move, which for a
						// one-row table is every position.
						selected = canvas.moveTableCursor(selected, pending.length, key, 31, pending);
						if(!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || previous >= GameCanvas.rowWidth(pending[0]))
						{
							if(previous != selected)
								updateSkillText();
							if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
							{
								if(!canvas.isKeyDown(12) && !canvas.isKeyDown(5))
								{
									canvas.clearKeys();
									break;
								}
								// Keys 12 or 5 ask the hero to upgrade the selected skill; the
								// text is rebuilt afterwards so that its values match the new
								// level.
								core.hero.upgradeSkill(selected);
								updateSkillText();
								break;
							}
							infoLines = null;
							setMode(0);
							break;
						}
						infoLines = null;
						setMode(0);
						break keySwitch;
					}
					default:
						break;
				}
				canvas.clearKeys();
				return;
			case 4:
				// Clears selectAction so a leftover dialog answer does not act on this screen.
				canvas.selectAction = 0;
				if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
				{
					if(!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || formationSlot >= 1)
					{
						if(canvas.isKeyDown(12) || canvas.isKeyDown(5))
						{
							core.hero.order[formationSlot] = selected;
							formationSlot++;
							formationSlot %= Hero.formationSize;
						}
					} else
					{
						setMode(0);
					}
					// selected cycles over five choices while formationSlot moves under key set
					// 12. Moving the slot loads that slot's stored choice into the cursor, and a
					// changed choice restarts the preview animation.
					int previous = selected;
					selected = canvas.moveCursor(selected, 5, key, 19);
					int previousSlot = formationSlot;
					formationSlot = canvas.moveCursor(formationSlot, Hero.formationSize, key, 12);
					if(previousSlot != formationSlot)
						selected = core.hero.order[formationSlot];
					if(previous != selected)
						GameCore.timers[3] = 0;
					return;
				}
				setMode(0);
				break;
			case 5:
				switch(subState)
				{
					case 0:
						// Task browse: keys 13 or 2 from entry 0, or keys 20 or 17, return to the
						// tab row and reset the hint state. A move reloads the text: the main task
						// from mainTaskTexts (default text when mainTaskIndex is negative), side
						// tasks from the dataVecs row for their progress.
						if((!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || selected >= 1) && !canvas.isKeyDown(20) && !canvas.isKeyDown(17))
						{
							int previous = selected;
							selected = canvas.moveCursor(selected, 4, key, 12);
							if(previous != selected)
							{
								String text[] = {""};
								if(selected == 0)
								{
									if(ItemEntry.mainTaskIndex >= 0)
									{
										GameCanvas.readField(canvas.mainTaskTexts, ItemEntry.mainTaskIndex, 0, 0, text, false);
										setHint(text[0]);
									} else
									{
										setHint(null);
									}
								} else
								if(core.quests.progress[selected - 1] < ItemEntry.taskStates[selected - 1].length)
								{
									GameCanvas.readField(canvas.dataVecs[selected - 1], core.quests.progress[selected - 1], 0, 0, text, false);
									setHint(text[0]);
								} else
								{
									setHint(null);
								}
								hintScroll[0] = 0;
							}
							// Four entries in a three-row window, so selected 3 gives pageIdx 1.
							pageIdx = selected >= 3 ? selected - 3 + 1 : 0;
							if(!canvas.isKeyDown(19) && !canvas.isKeyDown(12) && !canvas.isKeyDown(5))
							{
								// hand in a finished side task
								if(selected != 0 && canvas.isKeyDown(0) && core.quests.progress[selected - 1] < ItemEntry.taskStates[selected - 1].length
										&& ItemEntry.taskStates[selected - 1][core.quests.progress[selected - 1]] == 1)
								{
									String text[] = {""};
									core.quests.advance(selected - 1, core.quests.progress[selected - 1], true);
									if(core.quests.progress[selected - 1] < ItemEntry.taskStates[selected - 1].length)
									{
										GameCanvas.readField(canvas.dataVecs[selected - 1], core.quests.progress[selected - 1], 0, 0, text, false);
										setHint(text[0]);
										break;
									}
									setHint(null);
									break keySwitch;
								}
								break;
							}
							// Keys 19, 12 or 5 switch to scrolling the task text (subState 1) from
							// its first line.
							hintScroll[0] = 0;
							subState = 1;
							break keySwitch;
						}
						subState = 0;
						hintScroll[0] = -1;
						setMode(0);
						pageIdx = 0;
						hintLines = null;
						break keySwitch;
					case 1:
						// Scrolls the task text. Hand-in with key 0 works here as while browsing,
						// and keys 20 or 17 return to browsing with hintScroll back at -1.
						hintScroll[0] = canvas.moveCursor(hintScroll[0], hintLines.length, key, 12);
						if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
						{
							if(selected != 0 && canvas.isKeyDown(0) && core.quests.progress[selected - 1] < ItemEntry.taskStates[selected - 1].length
									&& ItemEntry.taskStates[selected - 1][core.quests.progress[selected - 1]] == 1)
							{
								String text[] = {""};
								core.quests.advance(selected - 1, core.quests.progress[selected - 1], true);
								if(core.quests.progress[selected - 1] < ItemEntry.taskStates[selected - 1].length)
								{
									GameCanvas.readField(canvas.dataVecs[selected - 1], core.quests.progress[selected - 1], 0, 0, text, false);
									setHint(text[0]);
									break keySwitch;
								}
								setHint(null);
							}
							break;
						}
						subState = 0;
						hintScroll[0] = -1;
						break keySwitch;
					default:
						break;
				}
				return;
			case 6:
				canvas.selectAction = 0;
				// The twelve achievements are moved through in six columns and two rows, so
				// selected < 6 is the top row, the only place where keys 13 or 2 leave.
				if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17) && (!canvas.isKeyDown(13) && !canvas.isKeyDown(2) || selected >= 6))
				{
					int previous = selected;
					selected = canvas.stepCursor(selected, key, 31, 6, 2);
					if(previous != selected)
						updateAchievementText();
					return;
				}
				infoLines = null;
				setMode(0);
				break;
			case 7:
				// A selectAction of 1 is checked before any key: it leaves to state 6, resets the
				// menu cursors and calls core.resetGame.
				if(canvas.selectAction == 1)
				{
					core.gameState(0, 6, true);
					cursorIndex = 0;
					setMode(0);
					selected = -1;
					canvas.selectAction = 0;
					core.resetGame();
					return;
				}
				canvas.selectAction = 0;
				// Option actions come from navTable[1]: 0 resumes, 1 saves and reports the result,
				// 2 opens the options screen, 3 shows help wrapped to the screen width minus 10 at
				// its first line, 4 exits.
				selected = canvas.moveCursor(selected, canvas.splitItems(GameCanvas.texts[1]).length, key, 12);
				if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
				{
					if(!canvas.isKeyDown(19) && !canvas.isKeyDown(12) && !canvas.isKeyDown(5))
						break;
					switch(GameCanvas.navTable[1][selected])
					{
						case 0:
							// Resume, save and quit all set dirtyFlags to 127 before leaving the
							// menu.
							core.dirtyFlags = 127;
							cursorIndex = 0;
							setMode(0);
							selected = -1;
							canvas.clearKeys();
							core.hero.startTimers();
							core.gameState(0, 6, true);
							break keySwitch;
						case 1:
							if(core.saveGame())
								canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[4], 4), null, 1, 8);
							else
								canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[4], 5), null, 1, 8);
							core.dirtyFlags = 127;
							canvas.clearKeys();
							break keySwitch;
						case 2:
							canvas.optionsOpen = true;
							break keySwitch;
						case 3:
							canvas.helpLines = canvas.wrapByWidth(GameCanvas.texts[3], GameCanvas.screenWidth - 10);
							hintScroll[0] = 0;
							canvas.textOpen = true;
							canvas.textRedraw = true;
							break keySwitch;
						case 4:
							core.dirtyFlags = 127;
							canvas.clearKeys();
							if(canvas.selectAction == 0)
								canvas.showAlert(canvas.getText(4, 12), 5);
							// The alert is raised only if no selectAction is pending, and exitGame
							// follows it in the same call.
							GameCore.exitGame();
							break;
						default:
							break;
					}
					return;
				}
				setMode(0);
				return;
			default:
				break;
		}
	}

	/**
	 * Type 0 opens a shop: it reuses or allocates the eighteen-entry shopList, clears it, fills it
	 * from the '|'-free id list in row param of shopTexts, and switches to game state 8 on the buy
	 * tab. Other types only store param.
	 */
	final void enterMode(int type, int param)
	{
		menuParam = param;
		switch(type)
		{
			case 0:
			{
				Vector shopTexts = canvas.shopTexts;
				if(shopList == null)
					shopList = new int[18];
				else
					for(int i = 0; i < shopList.length; i++)
						shopList[i] = 0;

				String text[] = {""};
				GameCanvas.readField(shopTexts, menuParam, 0, 0, text, false);
				String ids[];
				int count;
				// An empty row splits into one empty string, so the list is parsed only when there
				// is more than one entry or the single entry is non-empty; otherwise the shop
				// shows no items.
				if((count = (ids = canvas.splitItems(text[0])).length) > 1 || count == 1 && !ids[0].equals(""))
				{
					for(int i = 0; i < count; i++)
						shopList[i] = Integer.parseInt(ids[i]);
				}
				canvas.menuScroll = 0;
				core.dirtyFlags = 127;
				canvas.clearKeys();
				GameCore.timers[3] = 0;
				subState = 0;
				mode = 0;
				cursorIndex = 0;
				core.gameState(0, 8, true);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs one shop key: sub-state 0 picks the tab, 1 moves over the six-column grid, 2 is the buy
	 * popup and 3 the sell popup. With key 0 nothing is handled, but keys are still cleared and
	 * timers[3] still advances once per call.
	 */
	final void handleShopKey(int key)
	{
		if(key != 0)
		{
			shopKey:
			{
				subStateSwitch:
				switch(subState)
				{
					case 0:
						// Two tabs; confirming enters the grid at cell 0 and shows that cell's
						// item, while keys 20 or 17 close the shop, drop shopList and infoLines
						// and resume state 6.
						mode = canvas.stepCursor(mode, key, 3, 2, 1);
						if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
						{
							if(canvas.isKeyDown(19) || canvas.isKeyDown(12) || canvas.isKeyDown(5))
							{
								subState = 1;
								selected = 0;
								int itemId = mode == 0 ? shopList[selected] : Hero.slots[selected][0];
								short level = mode == 0 ? 0 : Hero.slots[selected][2];
								canvas.showItemInfo(itemId, level, shopLayout[shopTextEndIdx << 1] - shopLayout[shopTextStartIdx << 1] - 8);
							}
						} else
						{
							mode = 0;
							shopList = null;
							infoLines = null;
							core.hero.startTimers();
							core.gameState(0, 6, true);
						}
						canvas.clearKeys();
						break shopKey;
					case 1:
						if(!canvas.isKeyDown(20) && !canvas.isKeyDown(17))
						{
							if(!canvas.isKeyDown(19) && !canvas.isKeyDown(12) && !canvas.isKeyDown(5))
							{
								int previous = selected;
								// Both tabs use six columns: the buy tab's 18 ids give 3 rows, and
								// the sell tab rounds slotCount / 6 up.
								if(mode == 0)
									selected = canvas.moveGridCursor(selected, shopList.length, key, 15, 6, shopList.length / 6 + (shopList.length % 6 == 0 ? 0 : 1));
								else
									selected = canvas.moveGridCursor(selected, Hero.slotCount, key, 15, 6, Hero.slotCount / 6 + (Hero.slotCount % 6 == 0 ? 0 : 1));
								if(previous != selected)
								{
									int itemId = mode == 0 ? shopList[selected] : Hero.slots[selected][0];
									short level = mode == 0 ? 0 : Hero.slots[selected][2];
									canvas.showItemInfo(itemId, level, shopLayout[shopTextEndIdx << 1] - shopLayout[shopTextStartIdx << 1] - 8);
									GameCore.timers[3] = 0;
								}
								break shopKey;
							}
							// Confirming a non-empty cell opens the buy popup (texts[7]) or the
							// sell popup (texts[8]); confirming an empty cell does nothing.
							if(mode == 0)
							{
								if(shopList[selected] > 0)
								{
									menuState = 0;
									menuList = canvas.splitItems(GameCanvas.texts[7]);
									pendingItem = shopList[selected];
									subState = 2;
								}
								break shopKey;
							}
							if(Hero.slots[selected][0] > 0)
							{
								menuState = 0;
								menuList = canvas.splitItems(GameCanvas.texts[8]);
								pendingItem = Hero.slots[selected][0];
								subState = 3;
							}
							break shopKey;
						}
						subState = 0;
						selected = -1;
						canvas.showItemInfo(0, 0, 0);
						canvas.clearKeys();
						break shopKey;
					case 2:
						switch(canvas.selectOption(menuList, key))
						{
							case -1:
							case 1:
								menuState = -1;
								subState = 1;
								break;
							case 0:
								// A purchase needs stat 10 to cover the price in field 9 and free
								// bag space. It deducts the price, adds the item and records the
								// purchase with core.quests before reporting success. Every result
								// then returns to the grid through the code after the switch.
								if(core.hero.stats[10] >= core.hero.itemInfo(pendingItem, 9, null))
								{
									if(!Hero.isFull())
									{
										core.hero.stats[10] -= core.hero.itemInfo(pendingItem, 9, null);
										core.hero.addItem(pendingItem, 0);
										core.quests.record(0, pendingItem);
										core.messageBox.show("\u8d2d\u4e70\u6210\u529f\uff01");
									} else
									{
										core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 8));
									}
								} else
								{
									core.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 13));
								}
								pendingItem = 0;
								break subStateSwitch;
							default:
								break;
						}
						break shopKey;
					case 3:
						switch(canvas.selectOption(menuList, key))
						{
							// -1 and 1 break only the inner switch, so they fall to the shared
							// code that closes the popup and returns to the grid.
							case -1:
							case 1:
								break;
							case 0:
								// quest items cannot be sold
								if(pendingItem >= 70 && pendingItem <= 72 || pendingItem == 86 || pendingItem == 82 || pendingItem == 81)
								{
									menuState = -1;
									subState = 1;
									core.messageBox.show("\u7981\u6b62\u51fa\u552e\uff01");
									break shopKey;
								}
								// Selling adds a tenth of the price, rounded down, so an item
								// priced 150 brings 15.
								core.hero.stats[10] += core.hero.itemInfo(pendingItem, 9, null) / 10;
								Hero.consumeSlot(selected);
								canvas.showItemInfo(0, 0, 0);
								break;
							default:
								break shopKey;
						}
						break;
					default:
						break shopKey;
				}
				menuState = -1;
				subState = 1;
			}
			// Keeps the cursor row inside the three visible rows of the six-column grid: selected
			// 20 is row 3, which gives pageIdx 1.
			pageIdx = selected / 6 >= 3 ? selected / 6 - 3 + 1 : 0;
		}
		canvas.clearKeys();
		GameCore.timers[3]++;
	}

	/**
	 * Needs shopList from enterMode before use, since the buy tab reads it without a null check.
	 * Draws both tab frames (28/0..1 active, 28/2..3 labels), a 6x3 window of items, money, and
	 * while a cell is chosen the price box with the buy price or the sell price (a tenth).
	 */
	final void paintShop(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 7, -1);
			for(int tab = 0; tab < 2; tab++)
			{
				if(mode == tab)
					canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, tab);
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, tab + 2);
			}

			int pageCount;
			if(mode == 0)
				pageCount = shopList.length / 6 + (shopList.length % 6 == 0 ? 0 : 1);
			else
				pageCount = Hero.slotCount / 6 + (Hero.slotCount % 6 == 0 ? 0 : 1);
			for(int row = 0; row < 3; row++)
			{
				for(int col = 0; col < 6; col++)
				{
					int cell = col + row * 6;
					int slot = col + 6 * (row + pageIdx);
					if(selected == slot)
						drawSlotHighlight(g, shopLayout, col + shopSlotIdx + row * 6, canvas.colors[Entity.qualityColor[0]]);
					if(mode == 0)
					{
						if(slot < shopList.length && shopList[slot] > 0)
							canvas.drawFrame(g, canvas.menuSprites, shopLayout[cell + shopSlotIdx << 1], shopLayout[(cell + shopSlotIdx << 1) + 1], 9, core.hero.itemInfo(shopList[slot], 2, null) - 1);
					} else
					if(slot < Hero.slotCount && Hero.slots[slot][0] > 0)
					{
						canvas.drawFrame(g, canvas.menuSprites, shopLayout[cell + shopSlotIdx << 1], shopLayout[(cell + shopSlotIdx << 1) + 1], 9,
								core.hero.itemInfo(Hero.slots[slot][0], 2, null) - 1);
						short itemId = Hero.slots[slot][0];
						if(core.hero.itemInfo(itemId, 1, null) >= 10)
						{
							new StringBuffer().append("").append(Hero.slots[slot][1]).toString();
							canvas.drawNumber(g, shopLayout[cell + shopSlotIdx << 1] + 2, shopLayout[(cell + shopSlotIdx << 1) + 1] + 5, Hero.slots[slot][1], 4, 10);
						}
					}
				}

			}

			drawScrollBar(g, (shopLayout[shopScrollTopIdx << 1] + shopLayout[shopScrollBottomIdx << 1]) / 2, shopLayout[(shopScrollTopIdx << 1) + 1], pageCount, 3, selected / 6 + 1,
					shopLayout[(shopScrollBottomIdx << 1) + 1] - shopLayout[(shopScrollTopIdx << 1) + 1]);
			canvas.drawNumber(g, shopLayout[shopMoneyIdx << 1], shopLayout[(shopMoneyIdx << 1) + 1], core.hero.getStat(10), 1, 10);
			if(subState > 0)
			{
				canvas.drawFrame(g, canvas.menuSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 28, 4);
				if(mode == 0)
				{
					if(selected < shopList.length && shopList[selected] > 0)
						canvas.drawNumber(g, shopLayout[shopPriceIdx << 1], shopLayout[(shopPriceIdx << 1) + 1], core.hero.itemInfo(shopList[selected], 9, null), 1, 10);
				} else
				if(selected < Hero.slotCount && Hero.slots[selected][0] > 0)
				{
					// items sell for a tenth of their price
					canvas.drawNumber(g, shopLayout[shopPriceIdx << 1], shopLayout[(shopPriceIdx << 1) + 1], core.hero.itemInfo(Hero.slots[selected][0], 9, null) / 10, 1, 10);
				}
			}
			if(infoLines != null)
				canvas.drawLines(g, shopLayout[shopTextStartIdx << 1], shopLayout[(shopTextStartIdx << 1) + 1], shopLayout[shopTextEndIdx << 1] - shopLayout[shopTextStartIdx << 1],
						shopLayout[(shopTextEndIdx << 1) + 1] - shopLayout[(shopTextStartIdx << 1) + 1], infoLines, 0);
			if(menuState != -1)
				drawTextBox(g, -1, -1, menuList, 0);
		}
	}

	/**
	 * subState 0 shows four closed boxes, with the selected one raised 10px and labelled. subState
	 * 1 plays the opening frames on the selected box and holds on its last frame. subState 2 plays
	 * the full-screen open animation.
	 */
	final void paintGrid(Graphics g)
	{
		if(canvas.menuSprites != null)
		{
			switch(subState)
			{
				case 0:
					for(int box = 0; box < 4; box++)
					{
						if(selected == box)
						{
							canvas.drawFrame(g, canvas.boxSprites, lotteryLayout[box << 1], lotteryLayout[(box << 1) + 1] - 10, 0, -1);
							canvas.drawFrame(g, canvas.menuSprites, lotteryLayout[box + lotteryLabelIdx << 1], lotteryLayout[(box + lotteryLabelIdx << 1) + 1], 34, -1);
						} else
						{
							canvas.drawFrame(g, canvas.boxSprites, lotteryLayout[box << 1], lotteryLayout[(box << 1) + 1], 0, -1);
						}
					}
					return;
				case 1:
					for(int box = 0; box < 4; box++)
					{
						if(selected == box)
						{
							if(animFrame < GameCanvas.frameCount(canvas.boxSprites))
								canvas.drawFrame(g, canvas.boxSprites, lotteryLayout[box << 1], lotteryLayout[(box << 1) + 1] - 10, animFrame, -1);
							else
								canvas.drawFrame(g, canvas.boxSprites, lotteryLayout[box << 1], lotteryLayout[(box << 1) + 1] - 10, GameCanvas.frameCount(canvas.boxSprites) - 1, -1);
						} else
						{
							canvas.drawFrame(g, canvas.boxSprites, lotteryLayout[box << 1], lotteryLayout[(box << 1) + 1], 0, -1);
						}
					}
					return;
				case 2:
					canvas.drawFrame(g, canvas.openSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, animFrame, -1);
					break;
				default:
					break;
			}
		}
	}

	final void handleGridKey(int key)
	{
		if(key != 0)
		{
			switch(subState)
			{
				case 0:
					if(!canvas.isKeyDown(19) && !canvas.isKeyDown(12) && !canvas.isKeyDown(5))
					{
						// Four boxes in one row; keys 19, 12 or 5 start opening the selected box.
						selected = canvas.moveGridCursor(selected, 4, key, 3, 4, 1);
						return;
					}
					subState = 1;
					return;
				case 1:
					// The frame advances on each non-zero key. The prize is settled on the step
					// where animFrame reaches the frame count, and the next step moves on to the
					// open animation.
					animFrame++;
					if(animFrame == GameCanvas.frameCount(canvas.boxSprites))
					{
						int prize = 0;
						if(actionCount == 4)
							listViewIndex = 12;
						// refill the prize tiers once every draw has been used
						if(listViewIndex == listView.length)
						{
							for(int i = 0; i < listView.length; i++)
								listView[i] = GameCore.random(100) < 75 ? GameCore.random(12) + 1 : -1;
							listViewIndex = 0;
						}
						// A prize is drawn only for a non-empty tier while the bag has room; it is
						// a random item from the hero's list for that kind. Otherwise the draw
						// counts as empty.
						if(listView[listViewIndex] != -1 && !Hero.isFull())
						{
							Vector prizes = core.hero.findItemsOfKind(listView[listViewIndex]);
							prize = (Integer)prizes.elementAt(GameCore.random(prizes.size()));
						}
						listViewIndex++;
						if(prize == 0)
						{
							if(++refreshCount >= 10)
								achieved[0] = true;
						} else
						{
							refreshCount = 0;
						}
						if(++actionCount >= 20)
							achieved[1] = true;
						if(prize == 0)
						{
							canvas.showMessage(GameCanvas.textAt(GameCanvas.texts[16], 10), null, 1, 8);
							break;
						}
						int prizeType;
						// Field 1 of the prize picks its effect. 9 adds its field 7 value to stat
						// 15. 10..12 extend timed buff prizeType - 10, starting hero timer
						// prizeType - 2 the first time. Other kinds go into the bag. Example: kind
						// 11 with value 5 uses buff 1 and timer 9, and adds 300000 ms.
						if((prizeType = core.hero.itemInfo(prize, 1, null)) == 9)
						{
							core.hero.addValue(core.hero.itemInfo(prize, 7, null), 15);
						} else
						if(prizeType > 9 && prizeType < 13)
						{
							// timed buffs: the value is a duration in minutes
							if(Hero.timedBuffs[prizeType - 10][0] == 0L)
							{
								Hero.timedBuffs[prizeType - 10][0] = 1L;
								Hero.resetTimer(prizeType + 8 - 10);
								Hero.startTimer(prizeType + 8 - 10);
							}
							Hero.timedBuffs[prizeType - 10][1] += core.hero.itemInfo(prize, 7, null) * 60 * 1000;
						} else
						{
							core.hero.addItem(prize, 0);
						}
						String name[] = {""};
						core.hero.itemInfo(prize, 0, name);
						if(prizeType == 9)
						{
							canvas.showMessage((new StringBuffer()).append(GameCanvas.textAt(GameCanvas.texts[16], 12)).append(core.hero.itemInfo(prize, 7, null)).append(name[0]).append("$").toString(), null, 1, 8);
							break;
						}
						canvas.showMessage((new StringBuffer()).append(GameCanvas.textAt(GameCanvas.texts[16], 12)).append(name[0]).append("$").toString(), null, 1, 8);
						return;
					}
					if(animFrame > GameCanvas.frameCount(canvas.boxSprites))
					{
						animFrame = 0;
						subState = 2;
						return;
					}
					break;
				// After the open animation every draw field is reset and play returns to state 6
				// if that was the last state, otherwise to state 14; lastState is then set to 6.
				case 2:
					animFrame++;
					if(animFrame == GameCanvas.frameCount(canvas.openSprites))
					{
						animFrame = 0;
						subState = 0;
						selected = -1;
						mode = 0;
						core.hero.startTimers();
						core.gameState(0, core.lastState != 6 ? 14 : 6, true);
						core.lastState = 6;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Switches the pause menu page: focus starts on the equipment grid and the first order slot,
	 * and the current hp values are captured for the bag page to write back. Page 0 clears the
	 * cursor; other pages start at 0, with formation using order[0] and skills, achievements and
	 * tasks building their first text.
	 */
	private void setMode(int mode)
	{
		this.mode = mode;
		inSecondPanel = true;
		formationSlot = 0;
		oldHp = core.hero.getStat(0);
		oldMaxHp = core.hero.getStat(1);
		if(this.mode == 0)
		{
			selected = -1;
		} else
		{
			selected = 0;
			if(this.mode == 3)
			{
				updateSkillText();
			} else
			if(this.mode == 4)
			{
				selected = core.hero.order[formationSlot];
			} else
			if(this.mode == 6)
			{
				updateAchievementText();
			} else
			if(this.mode == 5)
			{
				String text[] = {""};
				if(ItemEntry.mainTaskIndex >= 0)
				{
					GameCanvas.readField(canvas.mainTaskTexts, ItemEntry.mainTaskIndex, 0, 0, text, false);
					setHint(text[0]);
				} else
				{
					setHint(null);
				}
			}
		}
		GameCore.timers[3] = 0;
		// While a shop list exists, its first item's info is shown, sized to the gap between shop
		// points 4 and 5 minus 4.
		if(shopList != null)
			canvas.showItemInfo(shopList[0], 0, shopLayout[10] - shopLayout[8] - 4);
	}
}
