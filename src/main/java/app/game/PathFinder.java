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

    public PathFinder(Unit unit, Vector vector, int i, int j, int k, int l, byte abyte0[][], int ai[][])
    {
        route = new Vector();
        int i1 = ai != null ? ai.length : 0;
        int j1 = i1 > 0 ? ai[0].length : 0;
        if(i < 0 || j < 0 || k < 0 || l < 0 || i >= j1 || k >= j1 || j >= i1 || l >= i1)
            return;
        // The marks hold 1 + the direction each tile was entered by, 0 for not yet reached; the
        // shared grid is reused when it is large enough.
        byte abyte1[][] = abyte0;
        if(abyte1 == null || abyte1.length < i1 || abyte1[0].length < j1)
            abyte1 = new byte[i1][j1];
        else
            for(int k1 = 0; k1 < i1; k1++)
                for(int l1 = 0; l1 < j1; l1++)
                    abyte1[k1][l1] = 0;

        abyte1[j][i] = 5;
        // The Vector passed in is the queue; head walks along it instead of removing elements.
        vector.addElement(new byte[] {
            (byte)i, (byte)j
        });
        for(int i2 = 0; i2 < vector.size() && abyte1[l][k] == 0; i2++)
        {
            byte abyte2[] = (byte[])vector.elementAt(i2);
            for(int j2 = 0; j2 < 4; j2++)
            {
                int k2 = abyte2[0] + stepX[j2];
                int l2 = abyte2[1] + stepY[j2];
                if(k2 < 0 || l2 < 0 || k2 >= j1 || l2 >= i1 || abyte1[l2][k2] != 0 || ai[l2][k2] != 0)
                    continue;
                abyte1[l2][k2] = (byte)(j2 + 1);
                vector.addElement(new byte[] {
                    (byte)k2, (byte)l2
                });
            }

        }

        if(abyte1[l][k] == 0)
            return;
        // Walks back from the target along the marks, so the steps come out in walking order.
        int i3 = k;
        int j3 = l;
        while(i3 != i || j3 != j)
        {
            route.insertElementAt(new byte[] {
                (byte)i3, (byte)j3
            }, 0);
            int k3 = abyte1[j3][i3] - 1;
            i3 -= stepX[k3];
            j3 -= stepY[k3];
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
