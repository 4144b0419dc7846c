package app.game;

import java.util.Vector;
import game.hero.Unit;

/**
 * Breadth-first search over the tile grid from (sx, sy) to (tx, ty), stepping right, left, up and
 * down like moveUnit. A tile is blocked where the map is non-zero. route holds the steps after the
 * start, each a byte[] {x, y}, ending on the target; it stays empty when there is no way.
 */
public final class PathFinder
{

    public PathFinder(Unit unit, Vector queue, int sx, int sy, int tx, int ty, byte sharedMarks[][], int map[][])
    {
        route = new Vector();
        int rows = map != null ? map.length : 0;
        int cols = rows > 0 ? map[0].length : 0;
        // If either end lies off the map, or the map is empty, the route stays empty.
        if(sx < 0 || sy < 0 || tx < 0 || ty < 0 || sx >= cols || tx >= cols || sy >= rows || ty >= rows)
            return;
        // The marks hold 1 + the direction each tile was entered by, 0 for not yet reached; the
        // shared grid is reused when it is large enough.
        byte marks[][] = sharedMarks;
        // A grid that is too small is replaced for this search only. sharedMarks itself is not
        // enlarged.
        if(marks == null || marks.length < rows || marks[0].length < cols)
            marks = new byte[rows][cols];
        else
            for(int y = 0; y < rows; y++)
                for(int x = 0; x < cols; x++)
                    marks[y][x] = 0;

        // Any non-zero value stops the start from being queued again. 5 lies outside the
        // directions 1 to 4.
        marks[sy][sx] = 5;
        // The Vector passed in is the queue; head walks along it instead of removing elements.
        queue.addElement(new byte[] {
            (byte)sx, (byte)sy
        });
        // Each tile is marked on its first visit, so the first path to reach the target is a
        // shortest one.
        for(int head = 0; head < queue.size() && marks[ty][tx] == 0; head++)
        {
            byte cell[] = (byte[])queue.elementAt(head);
            for(int dir = 0; dir < 4; dir++)
            {
                // Coordinates are kept as bytes, so rows and columns must stay below 128.
                int nx = cell[0] + stepX[dir];
                int ny = cell[1] + stepY[dir];
                // Only the tiles stepped onto are checked against the map, never the start tile.
                if(nx < 0 || ny < 0 || nx >= cols || ny >= rows || marks[ny][nx] != 0 || map[ny][nx] != 0)
                    continue;
                marks[ny][nx] = (byte)(dir + 1);
                queue.addElement(new byte[] {
                    (byte)nx, (byte)ny
                });
            }

        }

        if(marks[ty][tx] == 0)
            return;
        // Walks back from the target along the marks, so the steps come out in walking order.
        int x = tx;
        int y = ty;
        // When the start is the target, this loop is skipped and the route stays empty.
        while(x != sx || y != sy)
        {
            route.insertElementAt(new byte[] {
                (byte)x, (byte)y
            }, 0);
            int dir = marks[y][x] - 1;
            // Undoes the step that entered this tile. For example, dir 0 (right) at x 5 leads back
            // to x 4.
            x -= stepX[dir];
            y -= stepY[dir];
        }
    }

    public Vector route;
    private static final int stepX[] = {
        1, -1, 0, 0
    };
    private static final int stepY[] = {
        0, 0, -1, 1
    };
}
