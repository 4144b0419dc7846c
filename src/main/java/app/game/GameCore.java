package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import game.hero.Effect;
import game.hero.Hero;
import game.hero.Item;
import game.hero.Unit;

/**
 * The world of play: the map the GameCanvas loads into it, the hero and the units placed on it, the
 * phase of play and the per-frame loop that GameCanvas runs in its state 101 (tick, then update,
 * then draw).
 *
 * Phases (gameState slot 0): 0 just started, 6 play, 7 status menu, 8 shop, 9 prize draw, 10 list
 * menu, 14 script. Slot 2 is the index of the loaded map, which Unit uses to index eventTimers.
 *
 * Space: a unit's state[0..1] is its pixel position in the map, the centre of its tile attrs[0..1];
 * its body (Unit.hitArea) stands on the bottom of that tile. mapSize[6..7] is added to a map pixel
 * to give the screen pixel (the scroll), and cameraX/cameraY is the shake taken off when drawing.
 * Directions: 0 right, 1 left, 2 up, 3 down. A tile value above 0 is solid ground and is drawn with
 * shape value-1 of the map's sprite set.
 */
public final class GameCore
{

    public GameCore(GameCanvas gamecanvas, int mapCount)
    {
        canvas = gamecanvas;
        // Every map has a countdown and a state per script (row 0 is the map's base data), sized
        // from the map file's script count; readMapCount fills mapHeader as it counts, so that is
        // dropped.
        eventTimers = new int[mapCount][];
        scriptStates = new int[mapCount][];
        for(int map = 0; map < mapCount; map++)
        {
            int scriptCount = canvas.readMapCount(map, this);
            // A map without scripts still gets one slot, so row [map] always exists and index 0
            // can be read and written.
            eventTimers[map] = new int[scriptCount > 0 ? scriptCount : 1];
            scriptStates[map] = new int[eventTimers[map].length];
        }
        mapHeader = null;
        messageBox = new MessageBox(canvas);
        quests = new ItemEntry(canvas);
        hero = new Hero(this);
        layout = new InventoryMenu(canvas, this);
        // A paid activation outlives a restart: it is kept in a record store of its own.
        try
        {
            // Without create, a missing store throws; the catch leaves activated false.
            RecordStore recordstore = RecordStore.openRecordStore(activationName, false);
            activated = recordstore.getNumRecords() > 0;
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    // Called once pay item 0 (the activation) is paid.
    public static void keepActivation()
    {
        activated = true;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(activationName, true);
            // Only one record is ever written, so paying again does not grow the store.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(new byte[] {1}, 0, 1);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    public static int random(int range)
    {
        if(range <= 0)
            return 0;
        // For a positive range the remainder lies strictly between -range and range, so its
        // absolute value is 0..range-1.
        return Math.abs(randomizer.nextInt() % range);
    }

    // Both ends are included, so (3, 5) gives 3, 4 or 5.
    public static int randomRange(int min, int max)
    {
        // Reversed bounds give min rather than a negative range.
        if(max < min)
            return min;
        return min + random((max - min) + 1);
    }

    /**
     * Slot 0 is the phase of play and slot 2 the loaded map. With write set the slot takes the
     * value; a phase change keeps the phase it left in lastState and asks for a full redraw.
     */
    public int gameState(int slot, int value, boolean write)
    {
        if(write)
        {
            // lastState only changes with the phase, so writing the same phase again keeps the
            // phase left before it.
            if(slot == 0 && states[0] != value)
            {
                lastState = states[0];
                dirtyFlags = 127;
            }
            states[slot] = value;
        }
        return states[slot];
    }

    // The hero from data set 0, with fresh tasks, script timers and states; runs before the menu
    // sprites go.
    public void prepareNewGame()
    {
        hero.initialize(0);
        // Rows are cleared in place; their sizes, set in the constructor or by a load, stay.
        for(int i = 0; i < eventTimers.length; i++)
            for(int j = 0; j < eventTimers[i].length; j++)
            {
                eventTimers[i][j] = 0;
                scriptStates[i][j] = 0;
            }

        timeItemUses = 0;
        statusFlags = 0;
        formationQueued = false;
    }

    // Loads the play sprites and the menu's layouts (the HUD reads them), then map 0.
    public void newGame()
    {
        layout.loadResources();
        loadSprites();
        enterMap(0);
    }

    /**
     * GameCanvas.loadMap calls this once it has read the map's layers and before the scripts and
     * tiles, so only the per-map state that needs neither is reset here; the units are placed by
     * placeUnits once the map is read.
     */
    public void initMap()
    {
        activeUnits.removeAllElements();
        drawUnits.removeAllElements();
        cameraX = 0;
        cameraY = 0;
        shakeTimer = 0;
        comboHits = 0;
        comboTimer = 0;
    }

    private void enterMap(int map)
    {
        canvas.loadMap(map, this);
        states[2] = map;
        placeUnits();
        // The map is in: the loading bar that New Game, Continue or the map change showed goes.
        canvas.showNotice(-1);
    }

    /**
     * Places what scripts[0] lists, five ints a record: kind (0 unit, 1 item), unit type or item id,
     * tile x, tile y, script id. The first unit of type 0 is the hero. A unit type t that has row
     * t-1 in the monster table (canvas.dataTable) is a monster and loads its stats from that row;
     * other units (people, objects) have no stats and only stand and talk.
     */
    private void placeUnits()
    {
        // No tiles means no map was loaded, and nothing is placed.
        if(tiles == null)
            return;
        // tileSize is static, so a map whose header leaves these at 0 keeps the tile size of the
        // map loaded before it.
        if(mapHeader[6] > 0)
            tileSize[0] = mapHeader[6];
        if(mapHeader[8] > 0)
            tileSize[1] = mapHeader[8];
        // The map's first info int is its music track, /<track>.mid.
        GameCanvas.musicIndex = (byte)mapInfo[0];
        collisionMap = tiles;
        // One row per tile row and mapSize[10] columns, fresh and zero for each map.
        pathGrid = new byte[tiles.length][mapSize[10]];
        // A table of 12 entries gives (12 - 2) / 2 = 5 monster rows, so unit types 1 to 5 load
        // stats and the others do not.
        int monsterCount = (canvas.dataTable.size() - 2) / 2;
        boolean heroPlaced = false;
        int placements[] = scripts[0];
        // Only whole five-int records are read: a short tail is ignored, and a null row places
        // nothing.
        for(int index = 0; placements != null && index + 4 < placements.length; index += 5)
        {
            if(placements[index] == 1)
            {
                Item item = new Item(this, 0, 0, placements[index + 1], 0);
                item.setTilePos(placements[index + 2], placements[index + 3], true);
                items.addElement(item);
                continue;
            }
            // Only the first type-0 record places the hero; a later one becomes an ordinary unit,
            // and the check below keeps it from loading stats (0 - 1 is -1).
            if(placements[index + 1] == 0 && !heroPlaced)
            {
                hero.initialize(placements[index + 2], placements[index + 3], 0, placements[index + 4], 0);
                hero.setAction(0, 0);
                heroPlaced = true;
                continue;
            }
            Unit unit = new Unit(this, 0, 0);
            unit.initialize(placements[index + 2], placements[index + 3], placements[index + 1], placements[index + 4], 0);
            if(placements[index + 1] - 1 >= 0 && placements[index + 1] - 1 < monsterCount)
                unit.loadStats(placements[index + 1] - 1);
            unit.setAction(2, 0);
            units.addElement(unit);
        }

        // After all units exist, so the hero can register every placed unit.
        hero.registerUnits();
        focusCamera(hero.state[0], hero.state[1], false, false);
    }

    // The sprite sets Hero, Unit and this class only draw from, with their set numbers.
    private Vector[] playSprites()
    {
        // The order must match playSets: set i of this array is loaded as resource playSets[i].
        return (new Vector[] {
            canvas.hitSpark, canvas.critSpark, canvas.hitDigits, canvas.critDigits, canvas.placeholderFrame, canvas.arrowSprite, canvas.statusIcons, canvas.targetMarker, markerSprite
        });
    }

    private void loadSprites()
    {
        Vector sets[] = playSprites();
        for(int i = 0; i < sets.length; i++)
            canvas.loadResource(playSets[i], sets[i], false);

    }

    private void releaseSprites()
    {
        Vector sets[] = playSprites();
        for(int i = 0; i < sets.length; i++)
            canvas.clearVector(sets[i]);

    }

    /**
     * Runs first in every frame of play and says whether update runs. key is handed to the open
     * menu (-1: the menu polls the keys itself).
     */
    public boolean tick(int key)
    {
        // These count in every phase, menus included.
        timers[0]++;
        timers[3]++;
        if(!dialogActive)
        {
            // A closed dialog's cancel has been seen by then, and the intro ends with its box;
            // the closed box is no longer drawn.
            canvas.textLines = null;
            dialogCancelled = false;
            cancelled = false;
            if(states[0] == 6)
                showIntro = false;
        }
        // Phases 7 to 10 and any other phase go to menuKey and skip update.
        switch(states[0])
        {
        case 0:
            startPlay();
            return false;

        case 6:
            // The left soft key opens the hero's menu; its timers stand still while it is open.
            if(canvas.isKeyDown(19))
            {
                hero.pauseTimers();
                canvas.clearKeys();
                gameState(0, 7, true);
                return false;
            }
            // The right soft key opens the list of phase 10 (texts[23], "id:name|...").
            if(canvas.isKeyDown(20))
            {
                hero.pauseTimers();
                canvas.clearKeys();
                canvas.parseMenuLines(GameCanvas.texts[23]);
                listIndex[0] = 0;
                gameState(0, 10, true);
                return false;
            }
            return true;

        case 14:
            return true;
        }
        menuKey(key);
        return false;
    }

    // After New Game or Continue: the map's music starts and its first base text, if it has one,
    // is the intro; then play begins.
    private void startPlay()
    {
        // Leaving phase 0 records 0 as lastState.
        gameState(0, 6, true);
        canvas.playMusicForState();
        if(showIntro && scriptTexts != null && scriptTexts[0] != null && scriptTexts[0].length > 0)
            canvas.showMessage(scriptTexts[0][0], null, 0, 8);
    }

    public void update()
    {
        switch(states[0])
        {
        case 6:
            play();
            break;

        case 14:
            runScripts();
            break;
        }
    }

    private void play()
    {
        hero.tick();
        // A game over inside the hero's tick has already left the map.
        if(tiles == null)
            return;
        // size() is read on every pass, so a unit added during this loop is ticked in the same
        // frame.
        for(int i = 0; i < activeUnits.size(); i++)
            ((Unit)activeUnits.elementAt(i)).updateTick(i, true);

        // Ended effects leave the lists.
        for(int j = activeUnits.size() - 1; j >= 0; j--)
        {
            Unit unit = (Unit)activeUnits.elementAt(j);
            if((unit instanceof Effect) && unit.state[5] < 0)
            {
                activeUnits.removeElementAt(j);
                drawUnits.removeElement(unit);
            }
        }

        pickUp();
        if(shakeTimer > 0)
        {
            shakeTimer--;
            cameraX = shakeTimer % 2 != 0 ? 2 : -2;
            cameraY = shakeTimer % 4 < 2 ? 1 : -1;
        } else
        {
            cameraX = 0;
            cameraY = 0;
        }
        // Hits more than 2 seconds apart start a new combo.
        if(++comboTimer > 40)
            comboHits = 0;
    }

    /**
     * Items under the hero go into the bag; an item of type 9 (a coin) adds its amount (field 7) to
     * stat 15, as a prize coin does. A full bag leaves the item where it is.
     */
    private void pickUp()
    {
        if(hero.state[5] < 0)
            return;
        short heroArea[] = hero.hitArea(hero.state[0], hero.state[1]);
        // Counted down because picked items are removed during the loop.
        for(int i = items.size() - 1; i >= 0; i--)
        {
            Item item = (Item)items.elementAt(i);
            if(!item.hitsRect(heroArea))
                continue;
            if(hero.itemInfo(item.id, 1, null) == 9)
            {
                hero.addValue(hero.itemInfo(item.id, 7, null), 15);
            } else
            if(hero.addItem(item.id, item.tier) == -1)
            {
                // The warning is given once per refused item, not in every frame the hero stands
                // on it.
                if(refused != item)
                    messageBox.warn(GameCanvas.textAt(GameCanvas.texts[16], 8));
                refused = item;
                continue;
            }
            items.removeElementAt(i);
            // A one-slot array so itemInfo can hand back the name.
            String name[] = {
                ""
            };
            hero.itemInfo(item.id, 0, name);
            messageBox.show(name[0]);
            dirtyFlags |= 7;
        }

    }

    public void draw(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(tiles == null)
            return;
        // The scroll less the shake.
        int offsetX = mapSize[6] - cameraX;
        int offsetY = mapSize[7] - cameraY;
        // The view's tile range can reach past the map, so it is held to 0 and to the map's rows
        // and columns.
        for(int row = Math.max(mapSize[3], 0); row < mapSize[5] && row < tiles.length; row++)
        {
            for(int col = Math.max(mapSize[2], 0); col < mapSize[4] && col < tiles[row].length; col++)
                if(tiles[row][col] > 0)
                    canvas.drawVectorSpriteEx(g, canvas.mapSpriteVec, offsetX + col * tileSize[0] + tileSize[0] / 2, offsetY + row * tileSize[1] + tileSize[1] / 2, tiles[row][col] - 1, -1, viewRect);

        }

        // Items first, then units over them, then all overlays on top of every body.
        for(int i = 0; i < items.size(); i++)
        {
            Unit unit = (Unit)items.elementAt(i);
            if(unit.isVisible(viewRect))
                unit.paint(g, viewRect);
        }

        for(int i = 0; i < drawUnits.size(); i++)
        {
            Unit unit = (Unit)drawUnits.elementAt(i);
            if(unit.isVisible(viewRect))
                unit.paint(g, viewRect);
        }

        for(int i = 0; i < drawUnits.size(); i++)
            ((Unit)drawUnits.elementAt(i)).drawOverlay(g, viewRect);

        // The HUD is drawn with the whole screen as clip, whatever clip the map drawing left.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        hero.paintHud(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Everything is drawn every frame, so the redraw requests are met.
        dirtyFlags = 0;
        redrawMap = false;
        redrawUnits = false;
        redrawUi = false;
    }

    /**
     * Scrolls so that map pixel (x, y) is at the centre of the view, as far as the map's edges
     * allow. Both callers move the camera at once, so the flags change nothing.
     */
    public void focusCamera(int x, int y, boolean flag, boolean flag1)
    {
        // Puts map pixel x at the view's centre. With the view at 0, half the view (mapSize[12])
        // 120 and x = 300, the offset is -180, so map pixel 300 lands on screen pixel 120.
        int offsetX = (viewport[0] + mapSize[12]) - x;
        int offsetY = (viewport[1] + mapSize[13]) - y;
        // The map's right edge may not come inside the view. The next check runs last, so a map
        // narrower than the view is pinned to the view's left; the same holds for top and rows.
        if(offsetX < (viewport[0] + viewport[2]) - mapSize[8])
            offsetX = (viewport[0] + viewport[2]) - mapSize[8];
        if(offsetX > viewport[0])
            offsetX = viewport[0];
        if(offsetY < (viewport[1] + viewport[3]) - mapSize[9])
            offsetY = (viewport[1] + viewport[3]) - mapSize[9];
        if(offsetY > viewport[1])
            offsetY = viewport[1];
        mapSize[6] = (short)offsetX;
        mapSize[7] = (short)offsetY;
        refreshView();
    }

    // The view on screen (viewRect, left top right bottom) and the tiles in it (mapSize[2..5],
    // the last column and row excluded).
    public void refreshView()
    {
        viewRect[0] = viewport[0];
        viewRect[1] = viewport[1];
        viewRect[2] = (short)(viewport[0] + viewport[2]);
        viewRect[3] = (short)(viewport[1] + viewport[3]);
        // With the offset -180, the view at 0 and 240 wide and 16-pixel tiles, the columns are 180
        // / 16 = 11 up to (420 + 15) / 16 = 27 excluded. The end rounds up so a tile cut by the
        // view's edge is drawn.
        mapSize[2] = (short)((viewport[0] - mapSize[6]) / tileSize[0]);
        mapSize[3] = (short)((viewport[1] - mapSize[7]) / tileSize[1]);
        mapSize[4] = (short)((((viewport[0] + viewport[2]) - mapSize[6]) + tileSize[0] - 1) / tileSize[0]);
        mapSize[5] = (short)((((viewport[1] + viewport[3]) - mapSize[7]) + tileSize[1] - 1) / tileSize[1]);
        dirtyFlags |= 7;
    }

    // A unit walks this frame: its place must be redrawn.
    public void trackUnit(Unit unit)
    {
        dirtyFlags |= 6;
    }

    // The hero's rectangle at its next step must be redrawn.
    public void updateUnitRect(Unit unit, short rect[])
    {
        dirtyFlags |= 6;
    }

    // With toTile, the tile holding map pixel (x, y); without, the centre pixel of that tile.
    public short[] convertPoint(int x, int y, short out[], boolean toTile)
    {
        if(out == null)
            out = new short[2];
        // Java division truncates toward zero, so a negative pixel is shifted by one before
        // dividing to round down instead: with 16-pixel tiles, x = -1 and x = -16 both give tile
        // -1, and x = -17 gives tile -2.
        int tileX = x < 0 ? (x + 1) / tileSize[0] - 1 : x / tileSize[0];
        int tileY = y < 0 ? (y + 1) / tileSize[1] - 1 : y / tileSize[1];
        if(toTile)
        {
            out[0] = (short)tileX;
            out[1] = (short)tileY;
        } else
        {
            // With 16-pixel tiles, x = 37 lies in tile 2, whose centre is 40.
            out[0] = (short)(tileX * tileSize[0] + tileSize[0] / 2);
            out[1] = (short)(tileY * tileSize[1] + tileSize[1] / 2);
        }
        return out;
    }

    // The centre pixel of tile (x, y) into out[0..1].
    public void tileToPixel(int x, int y, short out[])
    {
        out[0] = (short)(x * tileSize[0] + tileSize[0] / 2);
        out[1] = (short)(y * tileSize[1] + tileSize[1] / 2);
    }

    // The point distance pixels from (x, y) in direction dir.
    public short[] frontPoint(int x, int y, int distance, int dir)
    {
        switch(dir)
        {
        case 0:
            x += distance;
            break;

        case 1:
            x -= distance;
            break;

        case 2:
            y -= distance;
            break;

        case 3:
            y += distance;
            break;
        }
        return (new short[] {
            (short)x, (short)y
        });
    }

    /**
     * Moves the unit up to range pixels in direction dir, one pixel at a time. The result is null
     * when it went the whole way, the unit in the way, or the unit itself when ground or the map's
     * edge stopped it.
     */
    public Unit moveUnit(Unit unit, int range, int dir)
    {
        for(int step = 0; step < range; step++)
        {
            // One pixel at a time, so a fast unit cannot pass through thin ground or a unit.
            short next[] = frontPoint(unit.state[0], unit.state[1], 1, dir);
            Unit blocker = blockerAt(unit, unit.state[0], unit.state[1], next[0], next[1], dir);
            if(blocker != null)
                return blocker;
            unit.moveTo(next[0], next[1]);
            if(unit.state[0] != next[0] || unit.state[1] != next[1])
                return unit;
        }

        return null;
    }

    // What moveUnit would run into within range pixels, without moving; isBlocked asks 1 pixel down.
    public Unit findObstacle(Unit unit, int range, int dir)
    {
        int x = unit.state[0];
        int y = unit.state[1];
        for(int step = 0; step < range; step++)
        {
            short next[] = frontPoint(x, y, 1, dir);
            Unit blocker = blockerAt(unit, x, y, next[0], next[1], dir);
            if(blocker != null)
                return blocker;
            x = next[0];
            y = next[1];
        }

        return null;
    }

    /**
     * Whether the unit's body can step from (x, y) to (nx, ny): the edge it moves with must not
     * enter solid ground, and it must not newly touch another unit (Unit.hitsRect). Effects and
     * items never block.
     */
    private Unit blockerAt(Unit unit, int x, int y, int nx, int ny, int dir)
    {
        short newArea[] = unit.hitArea(nx, ny);
        int left = newArea[0];
        int top = newArea[1];
        // Slots 2 and 3 of the area are taken as one past its last pixel, so the probes stay on
        // pixels inside the body.
        int right = newArea[2] - 1;
        int bottom = newArea[3] - 1;
        // Only the edge that leads in dir is tested against the ground, so a body already touching
        // ground on another side can still move.
        switch(dir)
        {
        case 0:
            left = right;
            break;

        case 1:
            right = left;
            break;

        case 2:
            bottom = top;
            break;

        case 3:
            top = bottom;
            break;
        }
        // The edge is probed once a tile along it and at its far end.
        for(int probeY = top; ; probeY += tileSize[1])
        {
            if(probeY > bottom)
                probeY = bottom;
            for(int probeX = left; ; probeX += tileSize[0])
            {
                if(probeX > right)
                    probeX = right;
                if(isSolid(probeX, probeY))
                    return unit;
                if(probeX == right)
                    break;
            }

            if(probeY == bottom)
                break;
        }

        short oldArea[] = unit.hitArea(x, y);
        for(int i = 0; i < activeUnits.size(); i++)
        {
            Unit other = (Unit)activeUnits.elementAt(i);
            // A unit that already overlaps this one does not block, so two overlapping units can
            // still move apart instead of locking each other.
            if(other != unit && !(other instanceof Effect) && other.hitsRect(newArea) && !other.hitsRect(oldArea))
                return other;
        }

        return null;
    }

    // Ground at map pixel (x, y): a tile above 0, the map's sides and what lies below the map.
    private boolean isSolid(int x, int y)
    {
        short tile[] = convertPoint(x, y, null, true);
        return !isHole(tile[0], tile[1]);
    }

    public boolean isHole(int tileX, int tileY)
    {
        // Above the map is open, so bodies may rise past the top row. Beyond the sides and below
        // the last row counts as ground.
        if(tileY < 0)
            return true;
        if(tileX < 0 || tileX >= mapSize[10] || tileY >= tiles.length)
            return false;
        // Reads tiles[tileY][tileX] for any tileX below mapSize[10], so every row must hold at
        // least that many columns.
        return tiles[tileY][tileX] <= 0;
    }

    /**
     * The first unit other than self whose tile the rectangle touches, or null. The hero asks this
     * for the point ahead of it; flag and dir do not change the answer.
     */
    public Unit hitTest(int x, int y, short rect[], Unit self, boolean flag, int dir)
    {
        for(int i = 0; i < activeUnits.size(); i++)
        {
            Unit other = (Unit)activeUnits.elementAt(i);
            if(other != self && !(other instanceof Effect) && other.hitsRect(rect))
                return other;
        }

        return null;
    }

    public void addUnit(Unit unit)
    {
        activeUnits.addElement(unit);
        drawUnits.addElement(unit);
    }

    // The key of a frame in the menu phases goes to the open menu.
    private void menuKey(int key)
    {
        switch(states[0])
        {
        case 7:
            layout.handleKey(key);
            break;

        case 8:
            layout.handleShopKey(key);
            break;

        case 9:
            layout.handleGridKey(key);
            break;

        case 10:
            // The list: up/down move, back returns to play, confirm runs the entry's id.
            listIndex[0] = canvas.moveCursor(listIndex[0], canvas.menuTexts.length, key, 44);
            if(canvas.isKeyDown(20) || canvas.isKeyDown(17))
            {
                hero.startTimers();
                gameState(0, 6, true);
            } else
            if(canvas.isKeyDown(19) || canvas.isKeyDown(12) || canvas.isKeyDown(5))
                listEntry(canvas.menuIds[listIndex[0]]);
            canvas.clearKeys();
            break;
        }
    }

    // Id 7 of the list opens shop 0 and id 8 the prize draw, which returns to play.
    private void listEntry(int id)
    {
        if(id == 7)
        {
            layout.enterMode(0, 0);
        } else
        if(id == 8)
        {
            layout.selected = 0;
            gameState(0, 9, true);
            // gameState has just recorded the list (10) as lastState; leaving the draw goes back
            // to play instead.
            lastState = 6;
        }
    }

    // The system page's quit is being confirmed: the box needs a redraw.
    public static void exitGame()
    {
        Main.screen.core.dirtyFlags = 127;
    }

    /**
     * Runs the notice's script from notice.step and says whether the script handles its event.
     * Script k (k >= 1) is scripts[k], one int a step, with its texts in scriptTexts[k]; row 0 is
     * the map's placement data and runs nothing. A step is op << 24 | a << 16 | b << 8 | c, with
     * n = its low 24 bits:
     *   0        end of the run
     *   1 a n    the handler of event n (its low 16 bits: 2 death, 4 bump or talk, 8 timer, 13
     *            rage, others from castSkill) when the script's state (scriptParam) is a: a run
     *            starts after it and ends at the next handler or the row's end
     *   2 n      show text n of scriptTexts[k] in the bottom dialog; the run goes on once it closes
     *   3 a b c  the unit with script id a (0 the hero) walks (walkToward) to tile column b of row
     *            c; the run waits until it has arrived, or a unit or the ground has stopped it
     *   4 n      wait n frames
     *   5 n      give the hero item n
     *   6 n      give the hero n money (stat 15)
     *   7 a b c  load map a with the hero on tile (b, c), in the script phase; the run and all
     *            queued notices of the old map end
     *   8 a n    script a's state on this map becomes n (its low 16 bits)
     *   9 a n    script a's timer on this map starts: n frames (its low 16 bits) of play, then its
     *            unit raises the timer event 8
     * A walk or a wait keeps its step until it is over (the skip key clears it and steps past).
     * A run that stops part way is queued by the caller, and phase 14 goes on with it.
     */
    public boolean runNotice(Notice notice)
    {
        int script[] = scripts[notice.scriptId];
        // Step 0 means the run has not started. The handler lookup sets step to just after the
        // handler, never back to 0, so the lookup is done once per run.
        if(notice.scriptId <= 0 || script == null || notice.step == 0 && (notice.step = handler(script, notice.event, notice.param)) < 0)
        {
            // Marks the notice as finished, so runScripts drops it.
            notice.step = script != null ? script.length : 0;
            return false;
        }
        if(notice.timer > 0 || notice.actors.size() > 0)
        {
            // Counted down so that actors leaving notice.actors during the walk are not skipped.
            for(int i = notice.actors.size() - 1; i >= 0; i--)
                ((Unit)notice.actors.elementAt(i)).walkToward(notice, false);

            if(notice.timer > 0)
                notice.timer--;
            if(notice.timer > 0 || notice.actors.size() > 0)
                return true;
            // The walk or wait is over; the run goes on after the step that started it.
            notice.step++;
        }
        while(notice.step < script.length)
        {
            int stepCode = script[notice.step];
            // 0x02000003 is op 2 with operand 3: text 3 of the script.
            int operand = stepCode & 0xffffff;
            switch(stepCode >>> 24)
            {
            case 2:
                // The hero stands while reading: walking on into the speaker would talk again.
                notice.step++;
                hero.setAction(-1, 0);
                canvas.showMessage(scriptTexts[notice.scriptId][operand], null, 0, 8);
                return true;

            case 3:
                Unit unit = hero;
                // The loop does not stop at a match, so with several units of script id a the last
                // one walks. With a = 0 the loop does not run and the hero walks.
                for(int index = 0; index < units.size() && (stepCode >> 16 & 0xff) != 0; index++)
                    if(((Unit)units.elementAt(index)).attrs[7] == (stepCode >> 16 & 0xff))
                        unit = (Unit)units.elementAt(index);

                unit.attrs[14] = (byte)(stepCode >> 8);
                unit.attrs[15] = (byte)stepCode;
                notice.actors.addElement(unit);
                return true;

            case 4:
                notice.timer = operand;
                // A wait of 0 frames falls straight through to the next step.
                if(operand > 0)
                    return true;
                break;

            case 5:
                hero.addItem(operand, 0);
                break;

            case 6:
                hero.addValue(operand, 15);
                dirtyFlags |= 7;
                break;

            case 7:
                // Units in play still use this map, so the change waits for the script phase.
                if(states[0] != 14)
                    return true;
                // The old map's queue goes before the new map loads, so none of its notices run
                // against the new map.
                notices.removeAllElements();
                canvas.showNotice(0);
                enterMap(stepCode >> 16 & 0xff);
                hero.setTilePos(stepCode >> 8 & 0xff, stepCode & 0xff, true);
                focusCamera(hero.state[0], hero.state[1], false, false);
                canvas.playMusicForState();
                return true;

            case 8:
                scriptParam(-1, stepCode >> 16 & 0xff, stepCode & 0xffff, true);
                break;

            case 9:
                // 0x0902003C starts script 2's timer at 60 frames.
                eventTimers[states[2]][stepCode >> 16 & 0xff] = stepCode & 0xffff;
                break;

            default:
                // An unknown op ends the run.
                notice.step = script.length;
                return true;
            }
            notice.step++;
        }
        return true;
    }

    // The index after the script's handler of the event in the state, or -1 when it has none.
    private static int handler(int script[], int event, int state)
    {
        for(int index = 0; script != null && index < script.length; index++)
            if(script[index] == (1 << 24 | state << 16 | event))
                return index + 1;

        return -1;
    }

    /**
     * The state of the script on the map (-1: the loaded map), 0 until a step sets it; with write
     * set it takes the value. The events the script's unit raises carry it.
     */
    public int scriptParam(int map, int script, int value, boolean write)
    {
        if(write)
            scriptStates[map < 0 ? states[2] : map][script] = value;
        return scriptStates[map < 0 ? states[2] : map][script];
    }

    // Whether the script has a handler of the event in the state.
    public static boolean hasEvent(int script[], int event, int state)
    {
        return handler(script, event, state) >= 0;
    }

    // Phase 14: the newest queued notice runs until it is done, then the one before; play resumes
    // when none is left.
    private void runScripts()
    {
        if(notices.size() > 0)
        {
            // The queue runs last in, first out: a notice queued during a run goes before the one
            // that queued it.
            Notice notice = (Notice)notices.lastElement();
            runNotice(notice);
            // A map change inside the run has already emptied the queue, so removal is only tried
            // while notices remain.
            if(notices.size() > 0 && (scripts[notice.scriptId] == null || notice.step >= scripts[notice.scriptId].length))
                notices.removeElement(notice);
        }
        if(notices.size() == 0)
            gameState(0, 6, true);
    }

    // The save is record 1 of the record store saveName.
    public boolean hasSave()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(saveName, false);
            boolean exists = recordstore.getNumRecords() > 0;
            recordstore.closeRecordStore();
            return exists;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * The loaded map, the per-map script timers and states, the map's units (Unit.save, in the
     * order placeUnits made them), the items lying on it (id, tier, tile), then the hero (its
     * place, stats, bag, equipment, skills, tasks, timed buffs and play time, Hero.save).
     */
    public boolean saveGame()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(states[2]);
            for(int i = 0; i < eventTimers.length; i++)
            {
                GameCanvas.writeArray(dataoutputstream, eventTimers[i], 1);
                GameCanvas.writeArray(dataoutputstream, scriptStates[i], 1);
            }

            // loadGame hands these back to units by index, so the save only fits the same map
            // file, which places the units in the same order.
            dataoutputstream.writeInt(units.size());
            for(int i = 0; i < units.size(); i++)
                ((Unit)units.elementAt(i)).save(dataoutputstream);

            dataoutputstream.writeInt(items.size());
            for(int i = 0; i < items.size(); i++)
            {
                Item item = (Item)items.elementAt(i);
                dataoutputstream.writeInt(item.id);
                dataoutputstream.writeInt(item.tier);
                dataoutputstream.writeInt(item.attrs[0]);
                dataoutputstream.writeInt(item.attrs[1]);
            }

            hero.save(dataoutputstream);
            byte data[] = bytearrayoutputstream.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore(saveName, true);
            // Record ids in a MIDP record store start at 1, so the first addRecord creates record
            // 1 and later saves replace it.
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, data, 0, data.length);
            else
                recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * As newGame, but on the saved map the placed units take their saved state, the saved items
     * replace the placed ones, and the saved hero replaces the one placed at the map's start.
     */
    public boolean loadGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(saveName, false);
            byte data[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            int map = datainputstream.readInt();
            // Reset first, so the saved rows below replace fresh ones; each row takes the length
            // stored in the save.
            prepareNewGame();
            for(int i = 0; i < eventTimers.length; i++)
            {
                eventTimers[i] = (int[])GameCanvas.readArray(datainputstream, 0, 1);
                scriptStates[i] = (int[])GameCanvas.readArray(datainputstream, 0, 1);
            }

            // The stream order is fixed: map, timers and states, units, items, hero. The map must
            // be entered before the units are read, because their saved state goes into the units
            // that placeUnits creates.
            layout.loadResources();
            loadSprites();
            enterMap(map);
            int unitCount = datainputstream.readInt();
            for(int i = 0; i < unitCount; i++)
                ((Unit)units.elementAt(i)).load(datainputstream);

            // Drops the items placeUnits placed from the map file; the saved ones take their
            // place.
            items.removeAllElements();
            for(int itemCount = datainputstream.readInt(); itemCount > 0; itemCount--)
            {
                Item item = new Item(this, 0, 0, datainputstream.readInt(), datainputstream.readInt());
                item.setTilePos(datainputstream.readInt(), datainputstream.readInt(), true);
                items.addElement(item);
            }

            // Read after enterMap, so the saved hero overwrites the one placed at the map's start.
            hero.load(datainputstream);
            focusCamera(hero.state[0], hero.state[1], false, false);
            showIntro = false;
            // Phase 0 makes the next tick run startPlay; showIntro is false, so no intro is shown.
            gameState(0, 0, true);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    // Quit confirmed on the system page: back to the main menu.
    public void resetGame()
    {
        leavePlay();
    }

    // The hero is dead and not revived: back to the main menu.
    public static void gameOver()
    {
        // A revive paid at the defeat box's second offer keeps the game going.
        if (Main.screen.core.hero.getStat(0) > 0)
            return;
        Main.screen.core.leavePlay();
    }

    // After a pay attempt, paid or not: the game screen is drawn again in full.
    public static void finish()
    {
        Main.screen.core.dirtyFlags = 127;
    }

    /**
     * Drops the map and the play sprites; GameCanvas's loading state then builds a new GameCore and
     * opens the main menu.
     */
    private void leavePlay()
    {
        // The loading state comes first, so that no paint reaches the HUD after its layout is released.
        canvas.setScreenState((byte)3);
        layout.releaseResources();
        releaseSprites();
        canvas.resetCore(this);
        activeUnits.removeAllElements();
        drawUnits.removeAllElements();
        notices.removeAllElements();
        // Set directly, so lastState and dirtyFlags are not touched.
        states[0] = 0;
        dialogActive = false;
        // The defeat box is not carried over the loading bar and the main menu.
        canvas.textLines = null;
    }

    public GameCanvas canvas;
    public Hero hero;
    public InventoryMenu layout;
    public MessageBox messageBox;
    public ItemEntry quests;
    private int states[] = {
        0, 0, 0
    };
    public int lastState = 6;
    public int subState = 0;
    public int listIndex[] = {
        0
    };
    public int gameMode = 0;
    public boolean showIntro = false;
    public boolean cancelled = false;
    public boolean busy = false;
    public int selectedUnit = -1;
    public int lastTarget = 999;
    public int rowIndex = 0;
    public int dirtyFlags = 127;
    public boolean redrawMap = true;
    public boolean redrawUnits = true;
    public boolean redrawUi = true;
    // Units placed on the map (not the hero); the hero registers them with addUnit.
    public Vector units = new Vector();
    public Vector effects = new Vector();
    public Vector items = new Vector();
    public Vector notices = new Vector();
    public Vector mapEvents = new Vector();
    public Vector mapMarks = new Vector();
    // What is updated and drawn each frame: the hero, the map's units and live effects.
    public Vector activeUnits = new Vector();
    public Vector drawUnits = new Vector();
    public String mapName;
    public short mapImageIds[];
    public byte mapHeader[];
    public int mapInfo[];
    public String scriptTexts[][];
    public int scripts[][];
    public int tiles[][];
    public int collisionMap[][];
    public short layers[][] = new short[2][];
    // [2..5] view tiles, [6..7] map-to-screen offset, [8..9] map pixels, [10..11] columns and rows,
    // [12..13] half the view.
    public short mapSize[] = new short[14];
    public short viewport[] = new short[4];
    // The view on screen as left, top, right, bottom: the clip for units and the menus' portraits.
    public short viewRect[] = new short[4];
    public int cameraX = 0;
    public int cameraY = 0;
    public int shakeTimer = 0;
    public int comboTimer = 0;
    public int comboHits = 0;
    public boolean playerVulnerable = false;
    public int timeItemUses = 0;
    public boolean formationQueued = false;
    public Vector markerSprite = new Vector();
    /**
     * Resource numbers for playSprites, by position in that array.
     */
    private static final int playSets[] = {
        9, 9, 8, 8, 2, 5, 4, 5, 2
    };
    // Item stat bonus in percent by enhance level 0..3.
    public int enhanceRates[] = {
        0, 10, 25, 50
    };
    // Stat 15 a formation costs to raise from level n to n+1 (levels 1..9).
    public int upgradeCosts[] = {
        0, 100, 200, 300, 400, 500, 600, 700, 800, 900
    };
    private Item refused = null;
    private static final String saveName = "save";
    // Tile width and height in pixels; Unit reads it in a field initialiser.
    public static int tileSize[] = {
        16, 16
    };
    // [0] frames of play, [3] menu animation tick, [4] frames play stays frozen.
    public static int timers[] = new int[5];
    /**
     * Per map, the countdown of each script's timer event, in frames of play.
     */
    public static int eventTimers[][];
    // Per map, the state of each script (scriptParam).
    private int scriptStates[][];
    public static short terrain[];
    public static byte pathGrid[][];
    // Drop weights of rarity 0..3.
    public static int rarityWeights[] = {
        60, 30, 8, 2
    };
    public static int turnPhase = 0;
    public static boolean locked = false;
    public static boolean dialogActive = false;
    public static boolean dialogCancelled = false;
    public static boolean activated = false;
    private static final String activationName = "activation";
    public static boolean trackTransitions = false;
    public static int statusFlags = 0;
    public static String tipText = "";
    private static Random randomizer = new Random();
}
