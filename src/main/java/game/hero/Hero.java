/*
 * Drives the player-controlled hero: it loads base stats, four equipped items and eight upgradable
 * formation skills from the canvas data tables, keeps an inventory of item slots and three timed
 * item buffs, and applies experience, levels and equipment bonuses through one stat-change
 * routine. Each game tick, tick handles death, regeneration and timer expiry, while updateTick
 * steps the animation state machine (idle, walk, jump, fall, attack, hurt, death) and hands input
 * to onTurn. paint and paintHud draw the hero's status icons, follower sprites, gauges and skill
 * slots from the same shared arrays. initialize must run before the per-tick methods, because it
 * allocates the formation, cost, effect and activation arrays they index. save and load write and
 * read the same fields in the same order.
 */
package game.hero;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.GameCore;
import app.game.InventoryMenu;
import app.game.Main;
import app.game.Notice;
import app.pay.PayCanvas;
import zjq.stats.PlayerStats;

/**
 * Most inventory, equipment, route and buff arrays are static, so the static helpers such as
 * isFull, consumeSlot and compactSlots work on them without a Hero instance, and whatever hero
 * runs last shares them.
 */
public final class Hero extends Unit {
    private GameCanvas ui;
    public boolean autoMode = false;
    public static int[] spriteIndex = new int[8];
    /**
     * Each row is one skill route: [0] selected formation or -1 for none, [1] phase, [2] and [3]
     * follower x and y offsets, [4] and [5] follower position, [6] follower step speed in pixels,
     * [7] follower animation frame.
     */
    public static int[][] routes = {{-1, 0, -34, 8, 0, 0, 5, 0}, {-1, 0, -20, -13, 0, 0, 4, 0}};

    /**
     * initialSlots sizes the slot array, while slotCount is how many of its rows the scans look
     * at; load reads slots.length rows, so the saved and loaded arrays must be the same length.
     */
    private static int initialSlots = 60;
    public static int slotCount = 60;
    /**
     * Each slot row is {item id, count, value}; id 0 marks an empty slot, and the third value is
     * what addItem stores as durability and what equipping passes to applyEquipment as the enhance
     * level.
     */
    public static short[][] slots = new short[initialSlots][3];
    /**
     * Four equipment rows of {item id, enhance level}; row 0 is the one rollWeaponDamage reads.
     */
    public static short[][] equipped = new short[4][2];
    public String[][] slotNames;
    /**
     * One row per formation template: [2] current level (0 means not learned), [3] the kind of
     * child spawned on cast, [4] cooldown in seconds, [5] effect lifetime in seconds, [7] growth
     * mode that picks the route and the effect formula.
     */
    public static int[][] formations;
    public static String[] hintTexts;
    /**
     * costs[t][level - 1] is the stat 1 (mana) price of casting template t at that level, so valid
     * levels run from 1 to 10.
     */
    public short[][] costs;
    /**
     * effects[t][level - 1] holds the effect values parsed from the template's '-'-separated list,
     * grown level by level.
     */
    public short[][][] effects;
    /**
     * True from a cast until tick sees the formation's cooldown timer pass formations[t][4]
     * seconds; while true the cast is refused and the HUD draws a cooldown mask.
     */
    private boolean[] activated;
    /**
     * counters[5] is added to stat 1 every 15th step of timers[0], counters[6] is a percent bonus
     * applied when stat 3 is read, and counters 0, 1 and 5 are taken back out of stats on load.
     */
    public int[] counters = new int[7];
    public boolean leveledUp = false;
    public int savedPlayTime = 0;
    /**
     * Play-time limit in milliseconds for timer 12; item type 17 shortens it by two minutes.
     */
    public static long timeLimit = 60000L;
    public int completions = 0;
    private int moveDir;
    /**
     * Three buff rows of {active flag, duration in ms}; timers 8 to 10 measure them.
     */
    public static long[][] timedBuffs = new long[3][2];
    /**
     * A permutation of attack variants; updateAnimation indexes it with cycleIndex % formationSize
     * to pick the next combo animation.
     */
    public int[] order;
    public static int formationSize = 3;
    public boolean frameWrapped;
    private int cycleIndex;
    private int comboIdleTicks;
    private boolean animating;
    public int selected;
    private boolean markerShown;
    private int markerFrame;
    public int battleCounter;

    /**
     * Only sets up input and animation bookkeeping; the stat and formation arrays stay unallocated
     * until initialize runs.
     */
    public Hero(GameCore game) {
        super(game, 0, 0);
        int[] slotCosts = {100, 100, 50, 20, 10};
        moveDir = -1;
        order = new int[] {0, 1, 2, 3, 4};
        frameWrapped = false;
        cycleIndex = 0;
        comboIdleTicks = 0;
        animating = false;
        selected = 0;
        kind = 0;
        ui = game.canvas;
    }

    /**
     * Rebuilds the hero from row index of the hero table: stats from the leading columns,
     * equipment from the next four, formations from the formation table, and saved formation
     * levels from the second-to-last column. Both tables are emptied after reading.
     */
    public final void initialize(int index) {
        // 重置顺序
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        slots = new short[initialSlots][3];
        int current;
        Hero.slotCount = current = Hero.slotCount;
        equipped = new short[4][2];
        counters = new int[7];
        // Clearing the selected formation of every route means neither skill route has a choice
        // until nextFormation runs again.
        for (int i = 0; i < routes.length; i++) {
            routes[i][0] = -1;
        }
        world.quests.reset();
        ui.loadDataSet(0, ui.heroTable);
        // 读取基础属性
        int count = ((int[]) ui.heroTable.elementAt(1)).length;
        stats = new int[24];
        for (int i = 0; i < count - equipped.length - 2; i++) {
            // Columns 0 and 1 also set the maxima, stats 19 and 20, and they do so before stats 0
            // and 1 are added; with stats freshly zeroed, adding HP first would be clamped to a
            // maximum of 0. For column 0 = 120, stat 19 becomes 120, then stat 0 becomes 120
            // within the cap.
            if (i == 0) {
                changeStat(GameCanvas.readField(ui.heroTable, index, i, 0, null, false), 19, false);
            } else if (i == 1) {
                changeStat(GameCanvas.readField(ui.heroTable, index, i, 0, null, false), 20, false);
            }
            // changeStat is used rather than a plain store so derived stats follow; for example a
            // column that feeds stat 5 also raises the HP maximum by eight per point.
            changeStat(GameCanvas.readField(ui.heroTable, index, i, 0, null, false), i, false);
        }
        // Stat 21 is the experience the current level needs, so the HUD experience gauge has a
        // divisor from the start.
        stats[21] = calcLevelCost(stats[11]);
        stats[22] = 0;
        // 加载已装备数据
        for (int e = count - equipped.length - 2; e < count - 2; e++) {
            equipped[e - (count - equipped.length - 2)][0] = (short) GameCanvas.readField(ui.heroTable, index, e, 0, null, false);
            applyEquipment(equipped[e - (count - equipped.length - 2)][0], equipped[e - (count - equipped.length - 2)][1], false);
        }
        ui.loadDataSet(4, ui.formationTable);
        // Each template takes two table elements after two header elements; a table of 18 elements
        // gives 8 templates.
        int templateCount = (ui.formationTable.size() - 2) / 2;
        slotNames = new String[templateCount][2];
        formations = new int[templateCount][8];
        costs = new short[templateCount][10];
        effects = new short[templateCount][10][];
        activated = new boolean[templateCount];
        for (int t = 0; t < templateCount; t++) {
            // 名称
            String[] str = {""};
            GameCanvas.readField(ui.formationTable, t, 0, 0, str, false);
            slotNames[t][0] = str[0];
            GameCanvas.readField(ui.formationTable, t, 9, 0, str, false);
            slotNames[t][1] = str[0];
            // 寻找提示
            hintTexts = new String[] {
                    "$2\u5bfb\u627e\u63d0\u793a$:$3\u4e94\u7075$\n\u7b2c\u4e00\u5f20\u76fc\u592b\u5c71\u9876\u7684\u53f3\u4e0b\u6709\u4e2a\u7f1d\u9699,\u8df3\u4e0b\u53bb\u4e4b\u540e\u5c31\u80fd\u770b\u89c1\u4e86.",
                    "",
                    "$2\u5bfb\u627e\u63d0\u793a$:$3\u706b\u4ee4\u65d7$\n\u96f7\u5dde\u57ce\u796d\u53f0\u540e\u4e00\u5f20\u5730\u56fe,\u4ece\u4e24\u5c42\u7684\u5efa\u7b51\u5f80\u53f3\u4e0a\u8df3,\u6709\u4e2a\u9690\u5f62\u7684\u5e73\u53f0.",
                    "$2\u5bfb\u627e\u63d0\u793a$:$3\u70bd\u73e0$\n\u8fdb\u5165\u706b\u4e91\u5d16\u540e\u987a\u7740\u6700\u5de6\u8fb9\u7684\u5c0f\u77f3\u5757\u5f80\u4e0a\u8df3,\u5728\u7b2c\u4e09\u5757\u5c0f\u77f3\u5757\u4e0a\u80fd\u53d1\u73b0\u70bd\u73e0.",
                    "$2\u5bfb\u627e\u63d0\u793a$:$3\u9041\u9f99\u5e01$\n\u5728\u77f3\u5947\u6751\u7684\u6700\u4e1c\u8fb9,\u78b0\u5230\u8fb9\u5883\u5f97\u5230(\u65bd\u5de5\u91cd\u5730,\u95f2\u4eba\u52ff\u5165)\u7684\u63d0\u793a\u5bf9\u8bdd,\u8fde\u7eed\u78b0\u649e7\u6b21\u5f97\u5230\u9041\u9f99\u5e01",
                    "",
                    "",
                    "$2\u5bfb\u627e\u63d0\u793a$:$3\u571f\u9635\u56fe$\n\u8fdb\u5165\u897f\u5e73\u7af9\u6797\u540e\u7b2c\u4e94\u5f20\u5730\u56fe,\u4e5f\u5c31\u662f\u9047\u5230\u9646\u70b3\u7684\u524d\u4e00\u5f20\u5730\u56fe\u4e2d\u7b2c\u4e8c\u4e2a\u53f0\u9636,\u7ad9\u5728\u53f0\u9636\u7684\u4e2d\u95f4\u6309\u4e0b\u53ef\u4ee5\u8fdb\u5165\u5bc6\u5ba4."
            };
            // Column 0 and column 9 filled the two names above; columns 1 to 7 fill the matching
            // numeric fields here.
            formations[t][0] = GameCanvas.readField(ui.formationTable, t, 1, 0, null, false);
            // 2已强化等级
            formations[t][2] = GameCanvas.readField(ui.formationTable, t, 2, 0, null, false);
            formations[t][3] = GameCanvas.readField(ui.formationTable, t, 3, 0, null, false);
            // 4冷却时间(秒)
            formations[t][4] = GameCanvas.readField(ui.formationTable, t, 4, 0, null, false);
            // 5生效时间(秒)
            formations[t][5] = GameCanvas.readField(ui.formationTable, t, 5, 0, null, false);
            formations[t][6] = GameCanvas.readField(ui.formationTable, t, 6, 0, null, false);
            // 7强化增长方式
            formations[t][7] = GameCanvas.readField(ui.formationTable, t, 7, 0, null, false);

            // 强化信息
            String[] buffer = new String[] {""};
            GameCanvas.readField(ui.formationTable, t, 8, 0, buffer, false);
            // The enhancement text splits into [0] the '-'-separated base effects, [1] the
            // per-level effect step, [2] the level-1 cost and [3] the cost growth percent.
            String[] enhanceStats = ui.splitItems(buffer[0]);
            for (int i = 0; i < 10; i++) {
                if (i == 0) {
                    // Each level's cost is the previous one times the percent, truncated; base 20
                    // with 150 percent gives 20, 30, 45, 67.
                    costs[t][i] = (short) Integer.parseInt(enhanceStats[2]);
                } else {
                    costs[t][i] = (short) (costs[t][i-1] * Integer.parseInt(enhanceStats[3]) / 100);
                }
                String[] enhances = GameCanvas.splitString(enhanceStats[0], '-');
                effects[t][i] = new short[enhances.length];
                for (int j = 0; j < enhances.length; j++) {
                    // formations[t][7] picks the growth per level: 0 multiplies by the step percent, 1
                    // subtracts the step, and 2 adds it. For example, mode 2 from 10 with step 3
                    // gives 10, 13, 16.
                    if (formations[t][7] == 0) {
                        // 按百分比增长
                        if (i == 0) {
                            effects[t][i][j] = (short) Integer.parseInt(enhances[j]);
                        } else {
                            effects[t][i][j] = (short) (effects[t][i-1][j] * Integer.parseInt(enhanceStats[1]) / 100);
                        }
                    } else if (formations[t][7] == 1) {
                        // 每级递减
                        if (i == 0) {
                            effects[t][i][j] = (short) Integer.parseInt(enhances[j]);
                        } else {
                            effects[t][i][j] = (short) (effects[t][i-1][j] - Integer.parseInt(enhanceStats[1]));
                        }
                    } else if (formations[t][7] == 2) {
                        // 每级递增
                        if (i == 0) {
                            effects[t][i][j] = (short) Integer.parseInt(enhances[j]);
                        } else {
                            effects[t][i][j] = (short) (effects[t][i-1][j] + Integer.parseInt(enhanceStats[1]));
                        }
                    }
                }
            }
        }
        // The formation table is emptied once parsed, so a later initialize reloads it through
        // loadDataSet.
        ui.formationTable.removeAllElements();
        // 读取已强化等级
        String[] savedLevels = new String[] {""};
        GameCanvas.readField(ui.heroTable, index, count - 2, 0, savedLevels, false);
        String[] levels;
        // Saved levels are stored as id^level pairs; "2^3^5^1" sets formation 2 to level 3 and
        // formation 5 to level 1, and a single piece or an odd count leaves all levels as the
        // table gave them.
        if ((levels = GameCanvas.splitString(savedLevels[0], '^')).length > 1) {
            if (levels.length % 2 == 0) {
                for (int i = 0; i < levels.length / 2; i++) {
                    formations[Integer.parseInt(levels[i << 1])][2] = Integer.parseInt(levels[(i << 1) + 1]);
                }
            }
        }
        savedLevels = new String[] {""};
        ui.heroTable.removeAllElements();

        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        leveledUp = false;

        selected = 0;
        // State 7 holds the last damage taken and state 8 chooses the spark frames in setAction,
        // so both start from zero.
        state[7] = 0;
        state[8] = 0;

        // Reapplying the current facing and action recomputes the animation index for the reloaded
        // hero, and then all 18 stat timers restart.
        setAction(attrs[8], attrs[9]);
        resetTimers();
    }

    public final void initDefault() {
        initialize(0);
    }

    /**
     * The hero is always added first, then every unit in world.units in list order, after both
     * world lists are emptied.
     */
    public final void registerUnits() {
        world.activeUnits.removeAllElements();
        world.drawUnits.removeAllElements();
        world.addUnit(world.hero);
        for (int i = 0; i < world.units.size(); i++) {
            world.addUnit((Unit) world.units.elementAt(i));
        }
    }

    /**
     * Per-tick upkeep: death handling, stat 1 regeneration, cooldown and buff expiry, then the
     * play-time limit.
     */
    public final void tick() {
        if (getStat(0) <= 0) {
            int item;
            // findItem returns an item id, not a slot, so indexOfId turns it back into the slot to
            // consume; 0 means no type-13 item is carried.
            if ((item = findItem(13)) != 0) {
                useItem(indexOfId(item));
                // Adding the maximum to a stat that changeStat clamps at its maximum refills it:
                // HP 0 with max 120 becomes 120.
                changeStat(stats[19], 0, false);
                changeStat(stats[20], 1, false);
                setAction(attrs[8], 0);
                PlayerStats.reset(11);
            } else {
                // With no reviving item, the pay screen is shown; if it reports false,
                // continueMode 0 shows a message and returns without ending the game, and any
                // other mode ends the game. If it reports true, the hero is revived exactly as
                // with the item.
                if (!PayCanvas.getInstance().show(Main.screen, 0, GameCanvas.payCodes[0], GameCanvas.payCodes[1], 1)) {
                    if (ui.continueMode == 0) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ui.clearKeys();
                        ui.showMessage(GameCanvas.textAt(GameCanvas.texts[4], 15), null, 1, 16);
                        return;
                    }
                    ui.clearKeys();
                    world.gameOver();
                    return;
                }
                changeStat(stats[19], 0, false);
                changeStat(stats[20], 1, false);
                setAction(attrs[8], 0);
                PlayerStats.reset(11);
            }
        }

        // Regeneration runs only when timers[0] is a multiple of 15, so counters[5] = 3 restores 3
        // mana every 15 steps.
        if (counters[5] > 0 && GameCore.timers[0] % 15 == 0) {
            changeStat(counters[5], 1, false);
        }

        // Timers 0–7 belong to the eight formations. A formation stays activated until its
        // cooldown of formations[i][4] seconds has elapsed.
        for (int i = 0; i < 8; i++) {
            if (activated[i] && PlayerStats.elapsed(i) > formations[i][4] * 1000) {
                activated[i] = false;
            }
        }

        // Timers 8–10 belong to the three timed item buffs. Once a slot's duration has elapsed,
        // both its fields are zeroed so the item can be used again.
        for (int i = 8; i < 11; i++) {
            if (timedBuffs[i - 8][0] != 0L && PlayerStats.elapsed(i) > timedBuffs[i - 8][1]) {
                timedBuffs[i - 8][0] = 0;
                timedBuffs[i - 8][1] = 0;
            }
        }

        // Called every tick so the play-time limit and completions are checked continuously.
        updatePlayTime();
    }

    /**
     * Must read exactly the sequence save writes. The bonuses that counters 5, 0 and 1 gave stats
     * 6, 2 and 3 are taken back, and those counters zeroed, before anything is read.
     */
    public final void load(DataInputStream dis) throws IOException {
        changeStat(-counters[5], 6, false);
        changeStat(-counters[0], 2, false);
        changeStat(-counters[1], 3, false);
        counters[5] = 0;
        counters[0] = 0;
        counters[1] = 0;
        super.load(dis);
        world.quests.load(dis);
        slotCount = dis.readInt();
        // Loops over slots.length, not slotCount, to match save, which also writes every row.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
        }
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = (short[]) GameCanvas.readArray(dis, 0, 2);
        }
        for (int i = 0; i < formations.length; i++) {
            formations[i] = (int[]) GameCanvas.readArray(dis, 0, 1);
        }
        // counters is replaced by the array read, so its length comes from the saved data.
        counters = (int[]) GameCanvas.readArray(dis, 0, 1);
        routes[0][0] = dis.readInt();
        routes[1][0] = dis.readInt();
        for (int i = 0; i < timedBuffs.length; i++) {
            for (int j = 0; j < timedBuffs[i].length; j++) {
                // The durations read here are the remaining times that save wrote, measured
                // against timers 8 to 10.
                timedBuffs[i][j] = dis.readLong();
            }
        }
        order = (int[]) GameCanvas.readArray(dis, 0, 1);
        completions = dis.readInt();
        // timeLimit was saved as an int and is widened back to long.
        timeLimit = dis.readInt();
        savedPlayTime = dis.readInt();
    }

    /**
     * Writes the super state, quests, slot count, all slot and equipment rows, formations,
     * counters, the two selected route formations, buff pairs, order, completions, timeLimit and
     * play time, in the order load reads them.
     */
    public final void save(DataOutputStream dos) throws IOException {
        super.save(dos);
        world.quests.save(dos);
        dos.writeInt(slotCount);
        for (int i = 0; i < slots.length; i++) {
            GameCanvas.writeArray(dos, slots[i], 2);
        }
        for (int i = 0; i < equipped.length; i++) {
            GameCanvas.writeArray(dos, equipped[i], 2);
        }
        for (int i = 0; i < formations.length; i++) {
            GameCanvas.writeArray(dos, formations[i], 1);
        }
        GameCanvas.writeArray(dos, counters, 1);
        dos.writeInt(routes[0][0]);
        dos.writeInt(routes[1][0]);
        for (int i = 0; i < timedBuffs.length; i++) {
            for (int j = 0; j < timedBuffs[i].length; j++) {
                // While a buff is active, its end time is saved as time remaining, since the
                // timer restarts from zero after loading. For example, an end of 300000 ms with
                // 120000 ms elapsed is written as 180000.
                dos.writeLong((j == 1 && timedBuffs[i][0] != 0L) ? timedBuffs[i][j] - PlayerStats.elapsed(i + 8) : timedBuffs[i][j]);
            }
        }
        GameCanvas.writeArray(dos, order, 1);
        dos.writeInt(completions);
        dos.writeInt((int) timeLimit);
        // Play time is saved as elapsed modulo the limit and reloaded into savedPlayTime.
        dos.writeInt((int) (PlayerStats.elapsed(12) % timeLimit));
    }

    /**
     * Stats 12 to 14 are stored times ten and read back truncated: 257 reads as 25. Stat 3 gets
     * the counters[6] percent bonus on read, so 40 with a bonus of 25 reads as 50. The array
     * itself keeps the raw values.
     */
    public final int getStat(int index) {
        int value;
        switch (index) {
            case 12:
            case 13:
            case 14:
                value = stats[index] / 10;
                break;
            case 3:
                value = stats[index] * (100 + counters[6]) / 100;
                break;
            default:
                value = stats[index];
        }
        switch (index) {
            case 2:
                // Stat 2 reads doubled while timed buff 1 (an active item effect) is running.
                if (timedBuffs[1][0] != 0) {
                    value <<= 1;
                }
                break;
            default:
        }
        return value;
    }

    /**
     * Always adds, never sets.
     */
    public final void addValue(int value, int index) {
        changeStat(value, index, false);
    }

    /**
     * With set false, value is added; with set true it replaces the stat, and the derived updates
     * below then use the new value rather than a difference. Stats 0 and 1 are held between 0 and
     * their maxima 19 and 20 whenever a stat or its maximum changes.
     */
    public final void changeStat(int value, int index, boolean set) {
        if (set) {
            stats[index] = value;
        } else {
            stats[index] += value;
        }
        switch (index) {
            // Any negative change to stat 10 sets the shared moneySpent flag.
            case 10:
                if (value < 0) {
                    InventoryMenu.moneySpent = true;
                }
                break;
            case 0:
            case 19:
                if (stats[0] > stats[19]) {
                    stats[0] = stats[19];
                } else if (stats[0] < 0) {
                    stats[0] = 0;
                }
                break;
            case 1:
            case 20:
                if (stats[1] > stats[20]) {
                    stats[1] = stats[20];
                } else if (stats[1] < 0) {
                    stats[1] = 0;
                }
                break;
            case 2:
            case 3:
            case 12:
            case 13:
            case 14:
            case 21:
                break;
            case 4:// 经验
                // Each level costs calcLevelCost(level) experience, taken out as it is spent. At
                // level 1 with 250 experience, 100 is spent to reach level 2, leaving 150, which
                // is below the 300 level 2 needs, so the loop stops; it never passes level 99.
                while (stats[11] < 99 && stats[4] > 0 && stats[4] >= calcLevelCost(stats[11])) {
                    stats[4] -= calcLevelCost(stats[11]);
                    changeStat(1, 11, false);
                }
                break;
            case 5:
                // One point of stat 5 adds 8 to both max HP and HP; stat 8 adds 5 to max mana and
                // mana, and 1 to stat 23.
                changeStat(value << 3, 19, false);
                changeStat(value << 3, 0, false);
                break;
            case 7:
                // Stat 13 is stored times ten, so adding ten times the value raises its read value
                // by the same amount as stat 3.
                changeStat(value * 10, 13, false);
                changeStat(value, 3, false);
                break;
            case 6:
                changeStat(value << 1, 2, false);
                break;
            case 8:
                changeStat(value * 5, 20, false);
                changeStat(value * 5, 1, false);
                changeStat(value, 23, false);
                break;
            case 11:// 等级
                {
                    // amount is how many stat 9 points to award. It equals the change unless the
                    // level before it was 0 or less, in which case one fewer is given: going from
                    // 5 to 6 gives 1, while going from 0 to 1 gives 0. Anything above 99 is cut
                    // back, with the award reduced to match.
                    int amount = stats[index] - value > 0 ? value : value - 1;
                    if (stats[11] > 99) {
                        amount -= stats[11] - 99;
                        stats[11] = 99;
                    }
                    world.quests.advance(0, 0, false);
                    // Stat 21 is refreshed so the experience gauge and the next level-up test use
                    // the new level's cost.
                    stats[21] = calcLevelCost(stats[11]);
                    for (int i = 0; i < amount; i++) {
                        changeStat(1, 9, false);
                    }
                    // Any level change fully refills HP and mana to their maxima and sets
                    // leveledUp, which stops paint from drawing overlays.
                    stats[0] = stats[19];
                    stats[1] = stats[20];
                    leveledUp = true;
                }
            default:
        }
    }

    /**
     * The cost is 50 × level × (level + 1): level 1 needs 100, level 2 needs 300, level 3 needs
     * 600.
     */
    private static int calcLevelCost(int level) {
        return level * ((level + 1) * 100) / 2;
    }

    public final void resetTimers() {
        // Timers 0 to 7 are the formation cooldowns, 8 to 10 the item buffs and 12 the play time;
        // all 18 are reset together.
        for (int i = 0; i < 18; i++) {
            PlayerStats.reset(i);
        }
    }

    public static void resetTimer(int id) {
        PlayerStats.reset(id);
    }

    public final void pauseTimers() {
        for (int i = 0; i < 18; i++) {
            PlayerStats.pause(i);
        }
    }

    public final void startTimers() {
        for (int i = 0; i < 18; i++) {
            PlayerStats.start(i);
        }
    }

    public static void startTimer(int id) {
        PlayerStats.start(id);
    }

    /**
     * Once timer 12 reaches the limit, it is pinned at the limit and completions is raised to 1 if
     * it was 0, so this path never takes completions above 1.
     */
    public final void updatePlayTime() {
        PlayerStats.elapsed(12);
        if (PlayerStats.elapsed(12) >= timeLimit) {
            PlayerStats.set(12, timeLimit);
            if (completions < 1) {
                completions++;
            }
        }
    }

    /**
     * Scans only the first slotCount slots and returns the id in the first slot whose item type
     * matches.
     */
    public final int findItem(int id) {
        for (int i = 0; i < slotCount; i++) {
            if (itemType(slots[i][0]) == id) {
                return slots[i][0];
            }
        }
        return 0;
    }

    /**
     * A slot counts as empty when its id is 0; the two methods below scan only the first slotCount
     * rows.
     */
    public static boolean isFull() {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i][0] == 0) {
                return false;
            }
        }
        return true;
    }

    public static int countEmptySlots() {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i][0] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * An index of -1, as indexOfId returns for a missing id, does nothing. When the count drops to
     * 0 or below, the id and third value are cleared too, so the slot reads as empty.
     */
    public static void consumeSlot(int index) {
        if (index == -1) {
            return;
        }
        slots[index][1]--;
        if (slots[index][1] <= 0) {
            slots[index][0] = 0;
            slots[index][2] = 0;
        }
    }

    /**
     * Returns the first slot holding id, or -1 if none of the first slotCount slots does.
     */
    public static int indexOfId(int id) {
        int index = -1;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i][0] == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Items of type 10 or higher stack up to 99 in the first matching slot; anything else, or a
     * full stack, takes the first empty slot with a count of 1. Returns the slot used, or -1 when
     * no stack or empty slot is found. The durability argument is stored only when a new slot is
     * taken.
     */
    public final int addItem(int id, int durability) {
        // 先找可叠加且未满99的同类物品
        int index = -1;
        for (int i = 0; i < slotCount; i++) {
            if (slots[i][0] == id && itemType(slots[i][0]) >= 10 && slots[i][1] < 99) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            for (int i = 0; i < slotCount; i++) {
                if (slots[i][0] == 0) {
                    slots[i][0] = (short) id;
                    slots[i][1] = 1;
                    slots[i][2] = (short) durability;
                    index = i;
                    break;
                }
            }
        } else {
            slots[index][1]++;
        }
        return index;
    }

    /**
     * Treats a count of 0 as empty and swaps later filled rows forward. Counts [0, 2, 0, 5] become
     * [2, 5, 0, 0]: i = 0 takes row 1, then i = 1 searches from row 2 and takes row 3. Whole row
     * arrays are swapped, so each slot keeps its id, count and value together.
     */
    public static void compactSlots() {
        int i = 0;
        int next = 0;
        // `next` always searches ahead of `i`, so each filled slot is swapped back at most once.
        while (i < slotCount && next < slotCount) {
            if (slots[i][1] == 0) {
                // 找到后面第一个非空格子并交换
                if (next < i) {
                    next = i + 1;
                } else {
                    next++;
                }
                while (next < slotCount && slots[next][1] == 0) {
                    next++;
                }
                if (next < slotCount) {
                    short[] swap = slots[next];
                    slots[next] = slots[i];
                    slots[i] = swap;
                }
            }
            i++;
        }
    }

    /**
     * The item type is column 1 of the item table; itemInfo reads any column and, given a
     * one-element array, also fills it with that column's text.
     */
    public final int itemType(int id) {
        return GameCanvas.readField(world.canvas.itemTable, id, 1, 0, null, false);
    }

    public final int itemInfo(int id, int column, String[] value) {
        return GameCanvas.readField(world.canvas.itemTable, id, column, 0, value, false);
    }

    /**
     * Builds the item's tooltip: the name, an optional column 11 subtitle, an enhancement line for
     * types 1 to 4, then one line per positive value in columns 3 to 8. Each value is scaled by
     * the enhance rate: column 4 = 20 with a rate of 50 shows 30. An id whose type is 0 gives an
     * empty string.
     */
    public final String getItemDescription(int id, int enhance) {
        int type;
        StringBuffer sb = new StringBuffer();
        if ((type = itemType(id)) != 0) {
            // 基础属性
            String[] str = {""};
            itemInfo(id, 0, str);
            sb.append(str[0]);
            str[0] = "";
            itemInfo(id, 11, str);
            if (!str[0].equals("")) {
                sb.append(":");
                sb.append(str[0]);
            }
            sb.append("\n");
            // 强化等级
            if (type <= 4 && enhance > 0) {
                sb.append(new StringBuffer().append("$6强化等级$:$1").append(enhance).append("$\n").toString());
            }
            // 副属性
            int category;
            int scaledValue;
            int lineCount = 0;
            // Column 1 is the same type read above; category 7 gets no value lines.
            if ((category = itemInfo(id, 1, null)) != 7) {
                for (int i = 3; i <= 8; i++) {
                    scaledValue = itemInfo(id, i, null) * (100 + world.enhanceRates[enhance]) / 100;
                    if (scaledValue > 0) {
                        if (lineCount > 0) {
                            sb.append("\n");
                        }
                        lineCount++;
                        String statText;
                        switch (category) {
                            case 1:
                                statText = GameCanvas.textAt(GameCanvas.texts[11], i);
                                sb.append(statText);
                                sb.append(":");
                                break;
                            case 8:
                                statText = GameCanvas.textAt(GameCanvas.texts[9], i);
                                sb.append(statText);
                                sb.append("+");
                                break;
                            // Categories 10 to 12, 16 and 18 wrap their first positive value in
                            // texts[6] entries 0 and 1 and return at once, so no other value line
                            // is added.
                            case 16:
                            case 18:
                                sb.append(GameCanvas.textAt(GameCanvas.texts[6], 0));
                                sb.append(":");
                                sb.append(scaledValue);
                                sb.append(GameCanvas.textAt(GameCanvas.texts[6], 1));
                                return sb.toString().trim();
                            case 10:
                            case 11:
                            case 12:
                                sb.append(GameCanvas.textAt(GameCanvas.texts[6], 0));
                                sb.append(":");
                                sb.append(scaledValue);
                                sb.append(GameCanvas.textAt(GameCanvas.texts[6], 1));
                                return sb.toString().trim();
                            default:
                                statText = GameCanvas.textAt(GameCanvas.texts[12], i);
                                sb.append(statText);
                                sb.append(":");
                        }
                        sb.append(scaledValue);
                    }
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Applies the slot's item by type and consumes one unit unless the item was refused. The quest
     * tracker is told about the use even when it is refused.
     */
    public final void useItem(int index) {
        int type = itemInfo(slots[index][0], 1, null);
        world.quests.record(1, slots[index][0]);
        boolean consume = true;
        // Item types 10–12 use timed buffs 0–2 and timers 8–10. A slot that is already running
        // refuses the item and reports the minutes left.
        if (type > 9 && type < 13) {
            if (timedBuffs[type - 10][0] == 0L) {
                timedBuffs[type - 10][0] = 1;
                // 开启计时
                PlayerStats.reset(type + 8 - 10);
                PlayerStats.start(type + 8 - 10);
                // Column 7 is the duration in minutes: 5 becomes 300000 ms. The += adds to a
                // duration that tick zeroed when the buff last expired.
                timedBuffs[type - 10][1] += world.hero.itemInfo(slots[index][0], 7, null) * 60 * 1000;
            } else {
                consume = false;
                // The remaining minutes are truncated: 150000 ms left shows as 2.
                world.messageBox.show(new StringBuffer().append(GameCanvas.textAt(GameCanvas.texts[16], 25)).append((timedBuffs[type - 10][1] - PlayerStats.elapsed(type - 10 + 8)) / 1000L / 60L).append(GameCanvas.textAt(GameCanvas.texts[16], 26)).toString());
            }
        } else if (type == 16 || type == 18) {
            // Types 16 and 18 map to buff rows 0 and 2 and timers 8 and 10, so they share their
            // slots with types 10 and 12 and are refused while either of those is running.
            if (timedBuffs[type - 10 - 6][0] == 0L) {
                timedBuffs[type - 10 - 6][0] = 1;
                // 开启计时
                PlayerStats.reset(type + 8 - 6 - 10);
                PlayerStats.start(type + 8 - 6 - 10);
                timedBuffs[type - 10 - 6][1] += world.hero.itemInfo(slots[index][0], 7, null) * 60 * 1000;
            } else {
                consume = false;
                world.messageBox.show(new StringBuffer().append(GameCanvas.textAt(GameCanvas.texts[16], 25)).append((timedBuffs[type - 10 - 6][1] - PlayerStats.elapsed(type - 10 - 6 + 8)) / 1000L / 60L).append(GameCanvas.textAt(GameCanvas.texts[16], 26)).toString());
            }
        } else if (type == 15 || type == 17) {
            switch (type) {
                case 15:
                    // Type 15 adds 2000 to stat 15, the amount upgradeSkill spends.
                    world.hero.changeStat(2000, 15, false);
                    break;
                case 17:
                    // The time item is limited by world.timeItemUses, so at most two uses cut the
                    // limit, by four minutes in total.
                    if (world.timeItemUses < 2) {
                        timeLimit -= 120000L;
                        world.timeItemUses++;
                    } else {
                        consume = false;
                        world.messageBox.show("已超过使用次数！");
                    }
                    break;
            }
        }
        if (consume) {
            consumeSlot(index);
        }
    }

    /**
     * Swaps slot slot with equipment row equip. Bonuses of the worn item are removed before those
     * of the new one are added, and an empty side is skipped because applyEquipment ignores ids of
     * 0 or less. The slot count becomes 1 if an item came off, or 0 if the slot is now empty.
     * Out-of-range slots are ignored.
     */
    public final void toggleEquip(int equip, int slot) {
        if (slot < 0 || slot >= slotCount) {
            return;
        }
        applyEquipment(equipped[equip][0], equipped[equip][1], true);
        applyEquipment(slots[slot][0], slots[slot][2], false);
        if (equipped[equip][0] == 0) {
            slots[slot][1] = 0;
        } else {
            slots[slot][1] = 1;
        }
        short swap = slots[slot][0];
        slots[slot][0] = equipped[equip][0];
        equipped[equip][0] = swap;
        swap = slots[slot][2];
        slots[slot][2] = equipped[equip][1];
        equipped[equip][1] = swap;
    }

    /**
     * Takes the row's bonuses off and puts the item back through addItem. The count is forced to 1
     * because addItem may have stacked it onto a matching slot or started a new one.
     */
    public final void unequip(int equip) {
        applyEquipment(equipped[equip][0], equipped[equip][1], true);
        int index;
        if ((index = addItem(equipped[equip][0], equipped[equip][1])) != -1) {
            slots[index][1] = 1;
        }
        equipped[equip][0] = 0;
        equipped[equip][1] = 0;
    }

    /**
     * Adds or removes one item's bonuses. Columns 3 to 6 feed stats 5, 8, 6 and 7, so their
     * derived stats follow. Column 8 goes to stat 2 for category 1 and to stat 3 for any other
     * category up to 6. The negation happens before the truncating division, so adding then
     * removing with the same enhance level cancels exactly: 15 at a rate of 30 gives +19 and then
     * -19.
     */
    public final void applyEquipment(int id, int enhance, boolean remove) {
        if (id <= 0) {
            return;
        }
        int value;
        if (remove) {
            value = -itemInfo(id, 3, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 5, false);
            value = -itemInfo(id, 4, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 8, false);
            value = -itemInfo(id, 5, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 6, false);
            value = -itemInfo(id, 6, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 7, false);

            if (itemInfo(id, 1, null) == 1) {
                value = -itemInfo(id, 8, null) * (100 + world.enhanceRates[enhance]) / 100;
                changeStat(value, 2, false);
            } else if (itemInfo(id, 1, null) <= 6) {
                value = -itemInfo(id, 8, null) * (100 + world.enhanceRates[enhance]) / 100;
                changeStat(value, 3, false);
            }
        } else {
            value = itemInfo(id, 3, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 5, false);
            value = itemInfo(id, 4, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 8, false);
            value = itemInfo(id, 5, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 6, false);
            value = itemInfo(id, 6, null) * (100 + world.enhanceRates[enhance]) / 100;
            changeStat(value, 7, false);

            if (itemInfo(id, 1, null) == 1) {
                value = itemInfo(id, 8, null) * (100 + world.enhanceRates[enhance]) / 100;
                changeStat(value, 2, false);
            } else if (itemInfo(id, 1, null) <= 6) {
                value = itemInfo(id, 8, null) * (100 + world.enhanceRates[enhance]) / 100;
                changeStat(value, 3, false);
            }
        }
    }

    /**
     * Turns the current key state into an action. With no input, any action other than idle, jump
     * or fall returns to idle once a frame has advanced. Input is ignored while disabled or in
     * action 14.
     */
    public final void onTurn(boolean frameAdvanced, boolean inputEnabled) {
        if (!world.canvas.hasInput()) {
            if (frameAdvanced && attrs[9] != 0 && attrs[9] != 8 && attrs[9] != 9 && attrs[9] != 10) {
                setAction(attrs[8], 0);
            }
            return;
        }
        if (!inputEnabled || attrs[9] == 14) {
            return;
        }
        int action = -1;
        // The move direction is kept only while airborne (actions 8, 9, 10), so steering carries
        // through a jump.
        if (attrs[9] != 8 && attrs[9] != 9 && attrs[9] != 10) {
            moveDir = -1;
        }
        // Holding key 5 or 12 in auto mode starts the combo attack; bumping cycleIndex makes
        // updateAnimation pick the next variant from order.
        if (autoMode && (world.canvas.isKeyHeld(5) || world.canvas.isKeyHeld(12))) {
            comboIdleTicks = 0;
            setAction(attrs[8], 3);
            cycleIndex++;
        } else if (world.canvas.isKeyDown(10)) {
            nextFormation(0);
            ui.clearKeys();
        } else if (world.canvas.isKeyDown(11)) {
            nextFormation(1);
            ui.clearKeys();
        } else if (autoMode && world.canvas.isKeyDown(7)) {
            castFormation(0);
            ui.clearKeys();
        } else if (autoMode && world.canvas.isKeyDown(9)) {
            castFormation(1);
            ui.clearKeys();
        } else if (world.canvas.isKeyDown(2) || world.canvas.isKeyDown(13)) {
            action = 2;
        } else if (world.canvas.isKeyDown(1)) {
            action = 2;
            moveDir = 1;
        } else if (world.canvas.isKeyDown(3)) {
            action = 2;
            moveDir = 0;
        } else if (world.canvas.isKeyDown(8) || world.canvas.isKeyDown(14)) {
            action = 3;
        } else if (world.canvas.isKeyHeld(4) || world.canvas.isKeyHeld(15)) {
            action = 1;
        } else if (world.canvas.isKeyHeld(6) || world.canvas.isKeyHeld(16)) {
            action = 0;
        }
        // Actions 2 and up come from jump and attack keys; an attack on the ground (ticks 0) locks
        // the hero.
        if (action >= 2) {
            if (action != 2) {
                if (ticks == 0) {
                    locked = true;
                }
            } else {
                // ticks counts the jumps used: the first press starts action 8, the second starts
                // action 9, and with two used only the facing can change.
                if (ticks != 2) {
                    if (ticks == 0) {
                        setAction(moveDir, 8);
                        ticks++;
                    } else if (ticks == 1) {
                        setAction(moveDir, 9);
                        ticks++;
                    }
                    idleCount = 0;
                    state[9] = 0;
                    world.dirtyFlags |= 4 | 1;
                } else {
                    if (moveDir != -1 && moveDir != attrs[8]) {
                        attrs[8] = (byte) moveDir;
                        updateAnimation();
                    }
                }
            }
        } else if (action >= 0) {
            // On the ground, a walk starts only when not already walking the same way. In the air,
            // only the facing changes, and rushSpeed is saved and restored because setAction
            // resets it whenever the current action is 10.
            if (ticks == 0) {
                if (attrs[9] != 1 || attrs[8] != action) {
                    setAction(action, 1);
                    state[9] = 0;
                    world.dirtyFlags |= 4 | 1;
                }
            } else {
                int savedSpeed = rushSpeed;
                setAction(action, attrs[9]);
                attrs[8] = (byte) action;
                moveDir = attrs[8];
                rushSpeed = savedSpeed;
            }
        }
    }

    /**
     * Route 0 cycles through formations of growth mode 0 that have a level. Route 1 cycles through
     * the other modes. The search starts after the current one and wraps modulo 8, so the current
     * one is found last.
     */
    private void nextFormation(int route) {
        // If no formation qualifies, the selection stays as it was. From selection 2, start is 3
        // and the loop checks 3 to 7, then 0, 1 and 2.
        if (route == 0) {
            int start = routes[0][0] + 1;
            int previous = routes[0][0];
            for (int i = 0; i < 8; i++) {
                if (formations[(i + start) % 8][7] == 0 && formations[(i + start) % 8][2] != 0) {
                    routes[0][0] = (i + start) % 8;
                    break;
                }
            }
            // A route's first selection places the followers at their offsets next to the hero so
            // they do not slide in from stale positions.
            if (previous == -1) {
                placeFollowers();
            }
            if (previous != routes[0][0]) {
                routes[0][7] = 0;
                routes[0][1] = 0;
            }
        } else {
            int start = routes[1][0] + 1;
            int previous = routes[1][0];
            for (int i = 0; i < 8; i++) {
                if (formations[(i + start) % 8][7] != 0 && formations[(i + start) % 8][2] != 0) {
                    routes[1][0] = (i + start) % 8;
                    break;
                }
            }
            if (previous == -1) {
                placeFollowers();
            }
            if (previous != routes[1][0]) {
                routes[1][7] = 0;
                routes[1][1] = 0;
            }
        }
    }

    /**
     * Casts the selected formation of route 0 or 1. A cast on route 1 while its phase is nonzero
     * cancels the running effect instead.
     */
    public final void castFormation(int route) {
        world.formationQueued = false;
        // 第二组正在生效时再次触发则中断
        if (route == 1 && 0 != routes[1][1]) {
            routes[1][7] = 0;
            routes[1][1] = 0;
            return;
        }
        int index;
        if ((index = routes[route][0]) == -1) {
            return;
        }
        if (formations[index][2] > 0) {
            // Game mode 3 skips the cooldown and cost checks, but the cost is still subtracted,
            // with mana held at 0 by changeStat.
            if (world.gameMode != 3 && activated[index]) {
                world.messageBox.warn(GameCanvas.textAt(GameCanvas.texts[16], 2));
                return;
            }
            if (world.gameMode != 3 && costs[index][formations[index][2] - 1] > stats[1]) {
                world.messageBox.warn(GameCanvas.textAt(GameCanvas.texts[16], 1));
                return;
            }
            // Costs are indexed by level - 1, so a level-1 formation pays costs[index][0].
            changeStat(-costs[index][formations[index][2] - 1], 1, false);
            PlayerStats.reset(index);
            activated[index] = true;
            // Route 0 enters phase 3, in which its follower is not drawn or animated; route 1
            // enters phase 1, and advanceFrames moves it to 2 at the end of its start animation.
            routes[route][1] = route == 0 ? 3 : 1;
            Unit effect = spawnChild(formations[index][3], index, attrs[8], true);
            PlayerStats.reset(index);
            ((Effect) effect).lifetime = formations[index][5] * 1000;
            return;
        }
        world.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 14));
    }

    public final int rollWeaponDamage() {
        // The spread comes from columns 8 and 7 of the item in equipment row 0.
        return GameCore.random(itemInfo(equipped[0][0], 8, null) - itemInfo(equipped[0][0], 7, null));
    }

    /**
     * Only a learned formation below level 10 can be upgraded; the price is world.upgradeCosts at
     * the current level, paid from stat 15.
     */
    public final void upgradeSkill(int id) {
        if (formations[id][2] > 0) {
            if (formations[id][2] < 10) {
                if (world.upgradeCosts[formations[id][2]] <= world.hero.getStat(15)) {
                    world.hero.changeStat(-world.upgradeCosts[formations[id][2]], 15, false);
                    formations[id][2]++;
                    // Growth mode 0 belongs to route 0 and every other mode to route 1, so an
                    // upgrade fills that route if it had no selection.
                    int routeIndex = formations[id][7] == 0 ? 0 : 1;
                    if (routes[routeIndex][0] == -1) {
                        nextFormation(routeIndex);
                    }
                    world.quests.advance(1, formations[id][2], false);
                    int enhanced = 0;
                    for (int i = 0; i < 8; i++) {
                        if (formations[i][2] != 0) {
                            enhanced++;
                        }
                    }
                    // The achievement is set once all eight formations have a nonzero level.
                    if (enhanced == 8) {
                        InventoryMenu.achieved[5] = true;
                    }
                    world.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 15));
                } else {
                    world.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 3));
                }
            } else {
                world.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 4));
            }
        } else {
            world.messageBox.show(GameCanvas.textAt(GameCanvas.texts[16], 14));
        }
    }

    /**
     * Sets the level with no cost and no message. The quest tracker is advanced once for each
     * level from 1 to level, and a level of 0 selects nothing, because nextFormation skips
     * unlearned formations.
     */
    public final void setFormationLevel(int id, int level) {
        formations[id][2] = level;
        int routeIndex = formations[id][7] == 0 ? 0 : 1;
        if (routes[routeIndex][0] == -1) {
            nextFormation(routeIndex);
        }
        for (int i = 0; i < level; i++) {
            world.quests.advance(1, i + 1, false);
        }
        int enhanced = 0;
        for (int i = 0; i < 8; i++) {
            if (formations[i][2] != 0) {
                enhanced++;
            }
        }
        if (enhanced == 8) {
            InventoryMenu.achieved[5] = true;
        }
    }

    /**
     * Draws the HUD frame, three gauges, remaining time, level, buff icons, both skill routes and
     * the outlined marker. It does nothing until the hero has animations.
     */
    public final void paintHud(Graphics g) {
        if (animations == null) {
            return;
        }
        ui.drawFrame(g, ui.menuSprites, 0, 0, 10, -1);

        // 三条状态槽
        int[] gaugeStats = new int[]{0, 19, 1, 20, 4, 21};
        for (int i = 0; i < 3; i++) {
            int w = world.canvas.getSlotX(ui.menuSprites, 11, i);
            int h = world.canvas.getSlotY(ui.menuSprites, 11, i);
            short[] clip = new short[]{0, 0, 0, 0};
            world.canvas.getSlotBounds(0, 0, ui.menuSprites, 11, clip, i);
            if (i == 2) {
                int filled = h * getStat(gaugeStats[4]) / getStat(gaugeStats[5]);
                clip[3] -= filled;
            } else {
                // HP and mana are clipped horizontally: the left edge becomes the right edge minus
                // the missing part. With clip 10..70, width 60 and HP 30 of 120, missing is 45 and
                // the left edge becomes 25. The experience gauge instead lowers its bottom edge by
                // the filled height.
                int missing = w * (getStat(gaugeStats[2*i + 1]) - getStat(gaugeStats[2*i])) / getStat(gaugeStats[2*i + 1]);
                clip[0] += clip[2] - clip[0] - missing;
            }
            ui.drawVectorSpriteEx(g, ui.menuSprites, 0, 0, 11, i, clip);
        }

        // 剩余时间
        long time = (timeLimit - PlayerStats.elapsed(12)) / 1000;
        // The countdown in seconds is shown until the limit is first reached; after that an arrow
        // alternates between frames 0 and 1 every two canvas ticks.
        if (this.completions < 1) {
            this.world.canvas.drawNumber(g, this.world.layout.hudPoints[0] - GameCanvas.screenWidth / 2, this.world.layout.hudPoints[1] - GameCanvas.screenHeight / 2, (int) time, 1, 0x0a);
        } else {
            this.ui.drawFrame(g, this.ui.arrowSprite, this.world.layout.hudPoints[0] - GameCanvas.screenWidth / 2, this.world.layout.hudPoints[1] - GameCanvas.screenHeight / 2, (this.ui.tickCounter / 2) % 2, -1);
        }

        world.canvas.drawNumber(g, world.layout.hudPoints[2] - GameCanvas.screenWidth / 2, world.layout.hudPoints[3] - GameCanvas.screenHeight / 2, getStat(11), 1, 0);

        for (int i = 0; i < timedBuffs.length; i++) {
            if (timedBuffs[i][0] != 0) {
                // `i+2 << 1` groups as (i+2)*2, so buff icon i uses hudPoints 4+2i and 5+2i.
                ui.drawFrame(g, ui.menuSprites, world.layout.hudPoints[i+2 << 1] - GameCanvas.screenWidth / 2, world.layout.hudPoints[(i+2 << 1) + 1] - GameCanvas.screenHeight / 2, 9, 0x10 + i);
            }
        }

        if (world.gameState(0, 0, false) != 9) {
            ui.drawFrame(g, ui.skillSprite, 0, GameCanvas.screenHeight, 0, -1);
            ui.drawFrame(g, ui.skillSprite, GameCanvas.screenWidth, GameCanvas.screenHeight, 1, -1);
            int screenX;
            int screenY;
            // Up to two later learned mode-0 formations are drawn in left slots 1 and 2, in the
            // same order nextFormation would select them; the loop stops when it comes back to the
            // current one.
            if (routes[0][0] != -1) {
                // 后续可切换的两个
                int start = routes[0][0] + 1;
                int count = 0;
                for (int i = 0; i < 8 && routes[0][0] != (start + i) % 8; i++) {
                    if (formations[(i + start) % 8][7] == 0 && formations[(i + start) % 8][2] != 0 && count < 2) {
                        count++;
                        screenX = 0 + world.layout.leftSlots[count << 1] - GameCanvas.screenWidth / 2;
                        screenY = GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + world.layout.leftSlots[(count << 1) + 1];
                        ui.drawFrame(g, ui.menuSprites, screenX, screenY, 9, 21 + (start + i) % 8);
                        ui.drawFrame(g, ui.skillSprite, screenX, screenY, 2, 0);
                    }
                }
            }
            screenX = 0 + world.layout.leftSlots[0] - GameCanvas.screenWidth / 2;
            screenY = GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + world.layout.leftSlots[1];
            ui.drawFrame(g, ui.skillSprite, screenX, screenY, 2, 2);
            if (routes[0][0] != -1) {
                ui.drawFrame(g, ui.menuSprites, screenX, screenY, 9, 21 + routes[0][0]);
                if (activated[routes[0][0]]) {
                    // 冷却遮罩
                    short w = world.canvas.getSlotX(ui.skillSprite, 2, 0);
                    short h = world.canvas.getSlotY(ui.skillSprite, 2, 0);
                    short left = (short) (screenX - w / 2);
                    short top = (short) (screenY - h / 2);
                    // The mask's top moves down with elapsed cooldown: height 20 with 1500 of 3000
                    // ms elapsed starts it 10 pixels lower.
                    short shaded = (short) (top + (int) (h * PlayerStats.elapsed(routes[0][0]) / (formations[routes[0][0]][4] * 1000)));
                    ui.drawVectorSpriteEx(g, ui.skillSprite, screenX, screenY, 2, 0, new short[]{left, shaded, (short) (w + left), (short) (h + shaded)});
                }
            }
            if (routes[1][0] != -1) {
                // The right-hand slots are fixed to formations 6 and 7. Each shows its icon if
                // learned, a frame-1 overlay if not selected, and the cooldown mask if selected
                // and active.
                for (int i = 6; i < 8; i++) {
                    screenX = GameCanvas.screenWidth + world.layout.rightSlots[i - 6 << 1] - GameCanvas.screenWidth / 2;
                    screenY = GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + world.layout.rightSlots[(i - 6 << 1) + 1];
                    if (formations[i][2] != 0) {
                        ui.drawFrame(g, ui.menuSprites, screenX, screenY, 9, 21 + i);
                    }
                    if (routes[1][0] != i) {
                        ui.drawFrame(g, ui.skillSprite, screenX, screenY, 2, 1);
                    } else {
                        if (routes[1][0] != -1 && activated[routes[1][0]]) {
                            short w = world.canvas.getSlotX(ui.skillSprite, 2, 0);
                            short h = world.canvas.getSlotY(ui.skillSprite, 2, 0);
                            short left = (short) (screenX - w / 2);
                            short top = (short) (screenY - h / 2);
                            short shaded = (short) (top + (int) (h * PlayerStats.elapsed(routes[1][0]) / (formations[routes[1][0]][4] * 1000)));
                            ui.drawVectorSpriteEx(g, ui.skillSprite, screenX, screenY, 2, 0, new short[]{left, shaded, (short) (w + left), (short) (h + shaded)});
                        }
                    }
                }
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // 四向偏移描边后再画本体
        ui.drawFrame(g, world.markerSprite, 0 + world.layout.hudPoints[10] - GameCanvas.screenWidth / 2 - 1, world.layout.hudPoints[11] - GameCanvas.screenHeight / 2, 0x11, -1);
        ui.drawFrame(g, world.markerSprite, 0 + world.layout.hudPoints[10] - GameCanvas.screenWidth / 2 + 1, world.layout.hudPoints[11] - GameCanvas.screenHeight / 2, 0x11, -1);
        ui.drawFrame(g, world.markerSprite, 0 + world.layout.hudPoints[10] - GameCanvas.screenWidth / 2, world.layout.hudPoints[11] - GameCanvas.screenHeight / 2 - 1, 0x11, -1);
        ui.drawFrame(g, world.markerSprite, 0 + world.layout.hudPoints[10] - GameCanvas.screenWidth / 2, world.layout.hudPoints[11] - GameCanvas.screenHeight / 2 + 1, 0x11, -1);
        ui.drawFrame(g, world.markerSprite, 0 + world.layout.hudPoints[10] - GameCanvas.screenWidth / 2, world.layout.hudPoints[11] - GameCanvas.screenHeight / 2, 0x11, 0);
    }

    /**
     * A facing above 1 becomes random 0 or 1, and a negative one keeps the current facing.
     * finished is set only when the action really changes and GameCore.trackTransitions is on.
     * Without animations the animation index becomes -1 and nothing else is reset.
     */
    public final void setAction(int dir, int action) {
        if (dir > 1) {
            dir = GameCore.random(2);
        }
        if (dir < 0) {
            dir = attrs[8];
        }

        state[3] = 0;
        lastState = attrs[9];
        attrs[8] = (byte) dir;
        attrs[9] = (byte) action;
        finished = (lastState != attrs[9]) && GameCore.trackTransitions ? true : false;
        // 无动画时不再处理
        if (animations == null) {
            state[5] = -1;
            return;
        }
        updateAnimation();
        if (attrs[9] == 10) {
            // Fall speed is 16.16 fixed point, so the start is 2 pixels per tick (131072).
            rushSpeed = 2;
            rushSpeed <<= 16;
        }
        // Starting to fall from anything other than idle, attack or a jump counts as one jump
        // already used, leaving one air jump.
        if (attrs[9] == 10 && lastState != 9 && lastState != 8 && lastState != 10 && lastState != 0 && lastState != 3) {
            ticks = 1;
        }
        // && binds tighter than ||, so jumps are cleared on action 2, or on idle unless coming
        // from an attack.
        if (attrs[9] == 2 || attrs[9] == 0 && lastState != 3) {
            ticks = 0;
        }
        if (attrs[9] == 9 || attrs[9] == 8 || attrs[9] == 11) {
            // Jump and landing actions record the current position and restart the marker
            // animation that paint draws there.
            markerShown = true;
            reserveX = state[0];
            reserveY = state[1];
            markerFrame = 0;
        }
        if (action == 2) {
            effectIndex = 0;
            effectLength = (byte) GameCanvas.frameCount((state[8] == 0 ? world.canvas.hitSpark : world.canvas.critSpark));
        } else {
            effectIndex = -1;
        }
        state[9] = 0;
        loadBoundsForFrame(state[5], state[9]);
    }

    /**
     * The animation index is facing + 2 × action below 11; an attack adds its combo variant, so
     * facing 1 with variant 2 gives 1 + 2 × (3 + 2) = 11. Actions 12 and 13 share facing + 4, 14
     * uses the facing, 11 uses facing + 22 and others facing + 20.
     */
    private void updateAnimation() {
        if (attrs[9] < 11) {
            if (attrs[9] == 3) {
                InventoryMenu.skillsUsed[order[cycleIndex % formationSize]] = true;
                state[5] = (short) (attrs[8] + 2 * (attrs[9] + order[cycleIndex % formationSize]));
            } else {
                state[5] = (short) (attrs[8] + 2 * attrs[9]);
            }
        } else if (attrs[9] == 12 || attrs[9] == 13) {
            state[5] = (short) (attrs[8] + 4);
        } else if (attrs[9] == 14) {
            state[5] = attrs[8];
        } else if (attrs[9] == 11) {
            state[5] = (short) (attrs[8] + 22);
        } else {
            state[5] = (short) (attrs[8] + 20);
        }
    }

    private void advanceFrames() {
        frameWrapped = false;
        animating = false;
        if (state[5] < 0 || animations == null) {
            return;
        }
        // 跟随者动画
        if (autoMode) {
            for (int i = 0; i < routes.length; i++) {
                // Route 0's follower stops animating once cast (phase 1 or more), while route 1's
                // keeps going. At the end of route 1's phase-1 animation it moves to phase 2, the
                // active phase that takeHit checks.
                if (routes[i][0] != -1 && (i != 0 || 1 > routes[i][1])) {
                    routes[i][7]++;
                    if (routes[i][1] == 1 && routes[i][7] == world.canvas.followerSprites[spriteIndex[routes[i][0]]][routes[i][1]].length) {
                        routes[i][7] = 0;
                        routes[i][1] = 2;
                    }
                    routes[i][7] = routes[i][7] % world.canvas.followerSprites[spriteIndex[routes[i][0]]][routes[i][1]].length;
                }
            }
        }

        // 动画
        int speed = getFrameDelay();
        // With a delay of 3, the frame advances when the counter reaches 3 and the counter then
        // restarts; delays below 2 advance every tick. Wrapping past the last frame sets
        // frameWrapped, which the action cases wait on.
        if (speed < 2 || state[3] != 0 && state[3] % speed == 0) {
            state[3] = 0;
            int imageCount = animations[state[5]].length;
            if (state[9] + 1 < imageCount) {
                state[9]++;
            } else {
                state[9] = 0;
                frameWrapped = true;
            }
            loadBoundsForFrame(state[5], state[9]);
            world.dirtyFlags |= 4 | 1;
            animating = true;
        }

        // 覆盖动画
        int overlayDelay = (overlayInfo & 0x0f) * overlaySpeed;
        if (overlayFrames != null && (overlayDelay < 2 || state[4] % overlayDelay == 0)) {
            state[4] = 0;
            int imageCount = overlayFrames.length;
            if (attrs[0x11] + 1 < imageCount) {
                attrs[0x11]++;
            } else {
                attrs[0x11] = 0;
            }
            world.dirtyFlags |= 4 | 1;
        }
        // The combo variant resets after three frame delays with no attack, so a new combo starts
        // from order[0].
        if (attrs[9] != 3) {
            comboIdleTicks++;
            if (comboIdleTicks >= speed * 3) {
                comboIdleTicks = 0;
                cycleIndex = 0;
            }
        }
    }

    /**
     * Runs one step of the hero's action state machine; it returns true only when a unit's script
     * notice was queued, and false otherwise.
     */
    public final boolean updateTick(int index, boolean inputEnabled) {
        System.out.println(new StringBuffer().append("  jumpNumber ").append(ticks).toString());
        // attrs[rageSlot] is an HP percentage threshold. With 30 percent, max 200 and HP 50, HP is
        // raised to (6000 + 99) / 100 = 60, a notice is queued, and the tick ends.
        if (attrs[rageSlot] > 0 && attrs[rageSlot] > stats[0] * 100 / stats[19]) {
            // HP goes back to the threshold percent of max HP, rounded up so it is not below it.
            stats[0] = (attrs[rageSlot] * stats[19] + 99) / 100;
            Notice notice = new Notice(attrs[7], 13, world.scriptParam(-1, attrs[7], 0, false), this, false);
            world.notices.addElement(notice);
            world.gameState(0, 14, true);
            return false;
        }
        int targetKind = kind;
        advanceFrames();
        // In idle, walk, jump-start or hurt, a false isBlocked() ends the tick in the fall action
        // 10; the other actions always go on to the switch.
        boolean motionContinues = attrs[9] != 14
            && attrs[9] != 0
            && attrs[9] != 1
            && attrs[9] != 2
            || isBlocked();
        int x;
        int y;
        Unit e;
        Notice notice;
        if (!motionContinues) {
            setAction(attrs[8], 10);
            return false;
        }
        switch (attrs[9]) {
            case 0:
                // attrs[4] counts down; if it is still positive at the end of the animation the
                // hero goes to action 14, which waits out the rest.
                if (attrs[4] > 0) {
                    attrs[4]--;
                }
                if (frameWrapped) {
                    if (attrs[4] > 0) {
                        setAction(attrs[8], 14);
                    } else if (targetKind > 0) {
                        decideAction(targetKind);
                    }
                }
                break;
            case 1:
                if (animations != null) {
                    int range = getRange();
                    short[] point = world.frontPoint(state[0], state[1], range, attrs[8]);
                    x = point[0];
                    y = point[1];
                    e = world.hitTest(x, y, hitArea(x, y), this, true, attrs[8]);
                    if (attrs[8] == 0 || attrs[8] == 1) {
                        // Walking left or right takes the blocker from moveUnit rather than from
                        // the hit test; a blocker with animations that can use skill 4 gets its
                        // script notice queued.
                        e = world.moveUnit(this, range, attrs[8]);
                    }
                    if (e != null && e != this) {
                        if (targetKind == 0) {
                            if (e.animations != null) {
                                if (e.canUseSkill(4)) {
                                    notice = new Notice(e.attrs[7], 4, world.scriptParam(-1, e.attrs[7], 0, false), e);
                                    world.notices.addElement(notice);
                                    world.gameState(0, 14, true);
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            byte[] dirs = new byte[]{0, 0};
                            fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
                            setAction(dirs[0], 3);
                        }
                    }
                }
                if (frameWrapped && targetKind != 0) {
                    decideAction(targetKind);
                }
                break;
            case 2:
                if (frameWrapped) {
                    decideAction(targetKind);
                }
                break;
            case 8:
            case 9:
                if (animations != null) {
                    int range = getRange();
                    short[] point = world.frontPoint(state[0], state[1], range, attrs[8]);
                    x = point[0];
                    y = point[1];
                    world.hitTest(x, y, hitArea(x, y), this, true, 2);
                }
                // idleCount is the height climbed so far. Each step is half of what remains, but
                // at least minSpeed: with maxDistance 40, steps run 20, 10, 5 and so on. Meeting
                // something above, or reaching the height, switches to falling.
                if (idleCount >= maxDistance) {
                    setAction(attrs[8], 10);
                    idleCount = 0;
                } else {
                    int step;
                    if (moveDir != -1) {
                        world.moveUnit(this, minSpeed, moveDir);
                    }
                    if ((step = (maxDistance - idleCount) / 2) < minSpeed) {
                        step = minSpeed;
                    }
                    if (world.moveUnit(this, step, 2) != null) {
                        setAction(attrs[8], 10);
                        idleCount = 0;
                    }
                    idleCount += step;
                }
                break;
            case 3:
                // Damage is dealt only while the attack frame has a nonempty hit box.
                if (boxRight - boxLeft != 0 && boxBottom - boxTop != 0) {
                    attackNearby(true, getStat(2), -1);
                }
                // An air attack keeps descending by minSpeed; touching ground clears the jump
                // count.
                if (ticks != 0) {
                    if ((e = world.moveUnit(this, minSpeed, 3)) != null) {
                        ticks = 0;
                    }
                    int range = getRange();
                    short[] point = world.frontPoint(state[0], state[1], range, attrs[8]);
                    x = point[0];
                    y = point[1];
                    if ((e = world.hitTest(x, y, hitArea(x, y), this, true, 3)) != null) {
                        if (e.canUseSkill(4)) {
                            notice = new Notice(e.attrs[7], 4, world.scriptParam(-1, e.attrs[7], 0, false), e);
                            world.notices.addElement(notice);
                            world.gameState(0, 14, true);
                            return true;
                        }
                    }
                }
                if (frameWrapped) {
                    decideAction(targetKind);
                }
                break;
            case 10:
                if (animations != null) {
                    int range = getRange();
                    short[] point = world.frontPoint(state[0], state[1], range, attrs[8]);
                    x = point[0];
                    y = point[1];
                    world.hitTest(x, y, hitArea(x, y), this, true, 3);
                }
                if (isBlocked()) {
                    setAction(attrs[8], 11);
                    break;
                }
                if (moveDir != -1) {
                    world.moveUnit(this, minSpeed, moveDir);
                }
                // Speed grows by a third each tick and is capped at three quarters of a tile
                // height: from 2 pixels it moves 2, 3, 4, 6, and with 32-pixel tiles it stops
                // rising at 24.
                rushSpeed = (rushSpeed << 2) / 3;
                if (rushSpeed > GameCore.tileSize[1] * 3 / 4 << 16) {
                    rushSpeed = GameCore.tileSize[1] * 3 / 4 << 16;
                }
                world.moveUnit(this, rushSpeed >> 16, 3);
                break;
            case 11:
                if (frameWrapped) {
                    // Landing clears both the jump count and the air direction before the next
                    // action is chosen.
                    ticks = 0;
                    moveDir = -1;
                    decideAction(targetKind);
                }
                break;
            case 12:
                if (frameWrapped) {
                    setAction(attrs[8], 13);
                }
                break;
            case 13:
                die();
                break;
            case 14:
                if (attrs[4] > 0) {
                    attrs[4]--;
                } else {
                    setAction(attrs[8], 0);
                }
                break;
        }
        // Input is read only in idle, walk, the first jump and the fall; a jump second stage, an
        // attack, hurt or landing run to their end first.
        if (attrs[9] < 2 || attrs[9] == 8 || attrs[9] == 10) {
            onTurn(animating, inputEnabled);
        }
        // state[3] counts ticks toward the next animation frame in advanceFrames.
        state[3]++;
        return false;
    }

    /**
     * Draws status icons, the landing marker and the followers over the base unit. Nothing is
     * drawn when there is no animation index.
     */
    public final void paint(Graphics g, short[] offset) {
        super.paint(g, offset);
        if (state[5] < 0) {
            return;
        }

        if (animations == null || !disabled) {
            int x = state[0] + world.mapSize[6] - world.cameraX;
            int y = state[1] + world.mapSize[7] - world.cameraY;
            // 状态图标
            if (GameCore.statusFlags != 0 && world.gameMode != -1) {
                // Status bits 0 to 20 use the icon frame of the same number, and bits 21 to 25
                // reuse frames 5, 2, 8, 4 and 6.
                for (int i = 0; i < 26; i++) {
                    if ((GameCore.statusFlags >> i & 1) == 1) {
                        if (i < 21) {
                            world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, i, -1);
                            continue;
                        }
                        switch (i) {
                            case 21:
                                world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, 5, -1);
                                break;
                            case 22:
                                world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, 2, -1);
                                break;
                            case 23:
                                world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, 8, -1);
                                break;
                            case 24:
                                world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, 4, -1);
                                break;
                            case 25:
                                world.canvas.drawFrame(g, world.canvas.statusIcons, x, y, 6, -1);
                                break;
                        }
                    }
                }
            }

            // target
            if (markerShown) {
                // The marker advances one frame per paint call, not per animation tick.
                world.canvas.drawFrame(g, world.canvas.targetMarker, reserveX + world.mapSize[6] - world.cameraX, reserveY + world.mapSize[7] - world.cameraY, markerFrame, -1);
                int frameCount = ((short[]) world.canvas.targetMarker.elementAt(1)).length;
                // The marker is hidden once its last frame has been drawn.
                if (++markerFrame >= frameCount) {
                    markerShown = false;
                    markerFrame = 0;
                }
            }

            if (leveledUp) {
                return;
            }
            // 跟随者位置
            if (autoMode) {
                for (int i = 0; i < routes.length; i++) {
                    if (routes[i][0] != -1) {
                        int heroX = state[0];
                        int heroY = state[1];
                        int dx = attrs[8] == 0 ? -routes[i][2] : routes[i][2];
                        int dy = routes[i][3];
                        int speed = routes[i][6];

                        if (routes[i][1] != 0) {
                            routes[i][4] = heroX;
                            routes[i][5] = heroY;
                            continue;
                        }
                        // A follower more than 150 pixels from its target jumps straight there;
                        // otherwise it moves speed pixels per axis and snaps once within speed.
                        // The x offset is mirrored by facing.
                        if (Math.abs(routes[i][4] + dx - heroX) > 150 || Math.abs(routes[i][5] + dy - heroY) > 150) {
                            routes[i][4] = heroX - dx;
                            routes[i][5] = heroY - dy;
                        } else {
                            if (Math.abs(routes[i][4] + dx - heroX) > speed) {
                                routes[i][4] = routes[i][4] + dx - heroX > 0 ? routes[i][4] - speed : routes[i][4] + speed;
                            } else {
                                routes[i][4] = heroX - dx;
                            }
                            if (Math.abs(routes[i][5] + dy - heroY) > speed) {
                                if (routes[i][5] + dy - heroY > 0) {
                                    routes[i][5] -= speed;
                                } else {
                                    routes[i][5] += speed;
                                }
                            } else {
                                routes[i][5] = heroY - dy;
                            }
                        }
                    }
                }
            }
            if (autoMode) {
                for (int i = 0; i < routes.length; i++) {
                    if (routes[i][0] != -1) {
                        // While a route's phase is nonzero its follower sits on the hero, and
                        // phase 3 is not drawn at all. The frame is clamped to the animation's
                        // last frame.
                        if (routes[i][1] != 0) {
                            routes[i][4] = state[0];
                            routes[i][5] = state[1];
                        }
                        if (3 != routes[i][1]) {
                            world.canvas.drawSpriteFull(g, world.canvas.followerSprites[spriteIndex[routes[i][0]]][followerAnimation(i)],
                                    routes[i][4] + world.mapSize[6], routes[i][5] + world.mapSize[7],
                                    Math.min(routes[i][7], world.canvas.followerSprites[spriteIndex[routes[i][0]]][followerAnimation(i)].length - 1), -1, offset, true,
                                    false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Formations 6 and 7 have animations per facing: phase p uses 1 + 2(p - 1) + facing, so phase
     * 2 facing 1 gives 4. Others use the phase as the index.
     */
    private int followerAnimation(int route) {
        int index = routes[route][1];
        switch (routes[route][0]) {
            case 6:
            case 7:
                // 按朝向区分
                if (routes[route][1] != 0) {
                    index = 1 + (routes[route][1] - 1 << 1) + attrs[8];
                }
            default:
                break;
        }
        return index;
    }

    /**
     * Places each follower behind the hero by its offset, mirrored by facing, as paint would
     * target it.
     */
    public final void placeFollowers() {
        for (int i = 0; i < routes.length; i++) {
            routes[i][4] = state[0] - (attrs[8] == 0 ? -routes[i][2] : routes[i][2]);
            routes[i][5] = state[1] - routes[i][3];
        }
    }

    /**
     * Dying means no animation index, or the dying actions 12 and 13.
     */
    public final boolean isDying(boolean check) {
        if (state[5] < 0) {
            return true;
        }
        if (attrs[9] != 12 && attrs[9] != 13) {
            return false;
        }
        return true;
    }

    /**
     * Damage is at least 1. While route 1's formation is active (phase 2), formation 6 pays with
     * mana at effects cost per point: cost 5 and 40 mana absorb 8, so 10 damage leaves 2 and
     * empties mana, while 6 damage costs 30 mana and leaves 0. Formation 7 takes off a percent: 30
     * turns 10 into 7.
     */
    public final int takeHit(int damage, int attackAction) {
        damage = damage <= 0 ? 1 : damage;
        if (routes[1][0] != -1 && routes[1][1] == 2) {
            if (routes[1][0] == 6) {
                // 以法力抵挡伤害
                if (stats[1] / effects[6][formations[6][2] - 1][0] > 0) {
                    if (damage > stats[1] / effects[6][formations[6][2] - 1][0]) {
                        damage -= stats[1] / effects[6][formations[6][2] - 1][0];
                        stats[1] = 0;
                    } else {
                        stats[1] -= damage * effects[6][formations[6][2] - 1][0];
                        damage = 0;
                    }
                }
            } else if (routes[1][0] == 7) {
                // 按百分比减伤
                damage = damage * (100 - effects[7][formations[7][2] - 1][0]) / 100;
            }
        }
        // Damage is capped at current HP, so the returned and recorded amount is what was actually
        // lost.
        if (damage > stats[0]) {
            damage = stats[0];
        }

        lastAction = 0;
        stats[0] -= damage;
        state[7] = (short) damage;
        // Surviving with exactly 1 HP unlocks achievement 2.
        if (stats[0] == 1) {
            InventoryMenu.achieved[2] = true;
        }
        if (stats[0] <= 0) {
            setAction(attrs[8], 12);
        } else {
            setAction(attrs[8], 2);
        }
        return damage;
    }

    /**
     * Reach is 6 plus stat 16; the walk, jump, fall and air-attack probes use it for their front
     * point.
     */
    public final int getRange() {
        return 6 + getStat(16);
    }
}
