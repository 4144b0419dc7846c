package zjq.d;

/**
 * Indexed by quality, so only qualities 0 to 3 have a colour.
 */
public interface Entity
{

    // Index into GameCanvas.colors for each item quality (Hero.slots[i][2], 0 to 3): white, green,
    // blue and purple in the colour table.
    public static final int qualityColor[] = {
        0, 2, 3, 5
    };
}
