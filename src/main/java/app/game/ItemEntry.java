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
        // A data set of n rows holds (n - 2) / 2 entries, so 6 rows give 2. Fewer than 4 rows
        // leave no main task (-1).
        mainTaskIndex = (canvas.mainTaskTexts.size() - 2) / 2 > 0 ? 0 : -1;
        progress = new int[3];
        taskStates = new int[3][];
        for(int i = 0; i < 3; i++)
        {
            // A missing data set gives a task with no steps. check and advance skip it, since
            // progress 0 already equals the length.
            int steps = canvas.dataVecs[i] != null ? (canvas.dataVecs[i].size() - 2) / 2 : 0;
            // Integer division makes an empty data set give -1 steps: (0 - 2) / 2. It is clamped
            // to 0 here.
            taskStates[i] = new int[steps > 0 ? steps : 0];
        }

    }

    // An item event: kind 0 bought, 1 used, 2 paid for.
    public void record(int kind, int itemId)
    {
        check(10 + kind, itemId, true);
    }

    /**
     * With handIn, task taskOrEvent hands in its step stepOrValue and moves to the next. Without,
     * event taskOrEvent happened with value stepOrValue (0 a level change, 1 a formation level).
     */
    public void advance(int taskOrEvent, int stepOrValue, boolean handIn)
    {
        if(handIn)
        {
            // Only the step the task is on can be handed in, and only once it is done. A repeated
            // hand-in finds state 2 or a moved progress and changes nothing.
            if(taskOrEvent >= 0 && taskOrEvent < 3 && stepOrValue == progress[taskOrEvent] && stepOrValue < taskStates[taskOrEvent].length && taskStates[taskOrEvent][stepOrValue] == 1)
            {
                taskStates[taskOrEvent][stepOrValue] = 2;
                progress[taskOrEvent]++;
            }
            return;
        }
        check(taskOrEvent, stepOrValue, false);
    }

    // Marks done every side task whose open step waits for this event.
    private void check(int event, int value, boolean itemEvent)
    {
        for(int task = 0; task < 3; task++)
        {
            int step = progress[task];
            // A finished task, or a step that is done but not handed in, ignores every event.
            if(step >= taskStates[task].length || taskStates[task][step] != 0)
                continue;
            if(GameCanvas.readField(canvas.dataVecs[task], step, 1, 0, null, false) != event)
                continue;
            int needed = GameCanvas.readField(canvas.dataVecs[task], step, 2, 0, null, false);
            // For example, a step needing 3 is completed by a formation raised to 5, but only by
            // item id 3.
            if(itemEvent ? needed == 0 || value == needed : value >= needed)
                taskStates[task][step] = 1;
        }

    }

    public void load(DataInputStream datainputstream)
        throws IOException
    {
        mainTaskIndex = datainputstream.readInt();
        // Fields are read back in the order save writes them: main task, progress, then the three
        // state arrays.
        progress = (int[])GameCanvas.readArray(datainputstream, 3, 1);
        for(int i = 0; i < 3; i++)
        {
            int states[] = (int[])GameCanvas.readArray(datainputstream, 0, 1);
            // A null array comes back as an empty task, so taskStates[i].length stays usable.
            taskStates[i] = states != null ? states : new int[0];
        }

    }

    public void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        // Any change to this order has to be made in load too.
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
