package app.game;

import java.util.Vector;
import game.hero.Unit;

/**
 * One run of a map script: the event a unit raised (2 death, 4 bump or talk, 8 timer, 13 rage,
 * others from castSkill) and where GameCore.runNotice has got to in scripts[scriptId].
 */
public final class Notice
{

    public Notice(int script, int eventId, int paramValue, Unit source)
    {
        // Every event raised through this constructor has flag false.
        this(script, eventId, paramValue, source, false);
    }

    public Notice(int script, int eventId, int paramValue, Unit source, boolean fromUnitRage)
    {
        // Starts empty, so the script waits for no unit until one is added.
        actors = new Vector();
        scriptId = script;
        event = eventId;
        param = paramValue;
        subject = source;
        flag = fromUnitRage;
        // A new run starts at the first step with no wait.
        step = 0;
        timer = 0;
    }

    public int scriptId;
    public int event;
    // GameCore.scriptParam for the script, as the unit saw it when raising the event.
    public int param;
    public Unit subject;
    // true from Unit's rage event 13, false from castSkill and Hero's rage event.
    public boolean flag;
    // The program counter in scripts[scriptId]; the run is finished when it equals the length.
    public int step;
    // Frames left to wait before the next step; the skip key clears it.
    public int timer;
    // Units the script waits for; walkToward removes each on arrival or where it is stopped,
    // and the skip key empties it.
    public Vector actors;
}
