package game.hero;

import javax.microedition.lcdui.Graphics;
import app.game.GameCore;

/**
 * An item or coin lying on the map until the hero picks it up. id is its row in the item table
 * (read through Hero.itemInfo: field 1 type, 9 a coin, 2 icon, 7 amount), tier the quality it goes
 * into the bag with (Hero.addItem's second argument), or the coin tier.
 */
public final class Item extends Unit
{

    public Item(GameCore gamecore, int stateSize, int attrsSize, int itemId, int itemTier)
    {
        super(gamecore, stateSize, attrsSize);
        id = itemId;
        tier = itemTier;
        // Slot 255 is a still sprite: shown, but never hit (collidesWith skips it). Without
        // animations, Unit culls it by tile and updateTick leaves it alone.
        state[5] = 255;
    }

    // Draws the item's bag icon (shape 9 of the menu sprites, as InventoryMenu does) on its tile.
    public void paint(Graphics g, short offset[])
    {
        // An item that has been picked up (state[5] < 0) draws nothing.
        if(state[5] < 0)
            return;
        // Map position plus mapSize[6] and mapSize[7], minus the camera, gives the screen spot.
        // Field 2 minus 1 is the frame, so icon 1 draws frame 0.
        world.canvas.drawFrame(g, world.canvas.menuSprites, (state[0] + world.mapSize[6]) - world.cameraX, (state[1] + world.mapSize[7]) - world.cameraY, 9, world.hero.itemInfo(id, 2, null) - 1);
    }

    public int id;
    public int tier;
}
