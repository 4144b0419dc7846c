package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The task tracker (GameCore.quests). There is a main task, the row mainTaskIndex of the main task
 * texts (-1: none), and three side tasks; side task t is the data set canvas.dataVecs[t], one row a
 * step: column 0 its text, int column 1 the event that completes it and int column 2 the value it
 * needs (absent columns read 0).
 *
 * Events: 0 a level change (advance(0, 0, false)), 1 a formation raised to level v
 * (advance(1, v, false)), 10 + k an item recorded with record(k, id): 10 bought in the shop, 11 used,
 * 12 paid for. A level or formation step needs value v or more, an item step the item id v (0: any).
 * taskStates[t][step] is 0 open, 1 done and ready to hand in, 2 handed in; progress[t] is the step
 * task t is on, its number of steps once it is finished.
 */
public final class ItemEntry
{

    public ItemEntry(GameCanvas gamecanvas)
    {
        canvas = gamecanvas;
        reset();
    }

    public void reset()
    {
        mainTaskIndex = (canvas.mainTaskTexts.size() - 2) / 2 > 0 ? 0 : -1;
        progress = new int[3];
        taskStates = new int[3][];
        for(int i = 0; i < 3; i++)
        {
            int j = canvas.dataVecs[i] != null ? (canvas.dataVecs[i].size() - 2) / 2 : 0;
            taskStates[i] = new int[j > 0 ? j : 0];
        }

    }

    // An item event: kind 0 bought, 1 used, 2 paid for.
    public void record(int i, int j)
    {
        check(10 + i, j, true);
    }

    /**
     * With flag, task i hands in its step j and moves to the next. Without, event i happened with
     * value j (0 a level change, 1 a formation level).
     */
    public void advance(int i, int j, boolean flag)
    {
        if(flag)
        {
            if(i >= 0 && i < 3 && j == progress[i] && j < taskStates[i].length && taskStates[i][j] == 1)
            {
                taskStates[i][j] = 2;
                progress[i]++;
            }
            return;
        }
        check(i, j, false);
    }

    // Marks done every side task whose open step waits for this event.
    private void check(int i, int j, boolean flag)
    {
        for(int k = 0; k < 3; k++)
        {
            int l = progress[k];
            if(l >= taskStates[k].length || taskStates[k][l] != 0)
                continue;
            if(GameCanvas.readField(canvas.dataVecs[k], l, 1, 0, null, false) != i)
                continue;
            int i1 = GameCanvas.readField(canvas.dataVecs[k], l, 2, 0, null, false);
            if(flag ? i1 == 0 || j == i1 : j >= i1)
                taskStates[k][l] = 1;
        }

    }

    public void load(DataInputStream datainputstream)
        throws IOException
    {
        mainTaskIndex = datainputstream.readInt();
        progress = (int[])GameCanvas.readArray(datainputstream, 3, 1);
        for(int i = 0; i < 3; i++)
        {
            int ai[] = (int[])GameCanvas.readArray(datainputstream, 0, 1);
            taskStates[i] = ai != null ? ai : new int[0];
        }

    }

    public void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(mainTaskIndex);
        for(int i = 0; i < 3; i++)
            dataoutputstream.writeInt(progress[i]);

        for(int j = 0; j < 3; j++)
            GameCanvas.writeArray(dataoutputstream, taskStates[j], 1);

    }

    private GameCanvas canvas;
    public int progress[];
    public static int mainTaskIndex = -1;
    public static int taskStates[][] = new int[3][0];
}
