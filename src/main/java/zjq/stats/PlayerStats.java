package zjq.stats;

/**
 * The game's timer bank, in milliseconds of System.currentTimeMillis. Ids 0 to 7 are the
 * formation cooldowns, 8 to 10 the item buff slots, 11 the grace after a revive and 12 the play
 * time; Hero pauses and restarts all 18 together.
 */
public final class PlayerStats
{

    // Restarts timer at 0 and lets it run, also when it was paused.
    public static void reset(int timer)
    {
        starts[timer] = System.currentTimeMillis();
        // 0 marks a running timer, so a pause taken at clock time 0 would not register.
        pausedAt[timer] = 0L;
    }

    // Resumes a paused timer from where it stopped; a running timer is left alone.
    public static void start(int timer)
    {
        if(pausedAt[timer] != 0L)
        {
            // The start moves on by the paused span. For example: started 1000, paused 5000,
            // resumed 8000 gives a start of 4000, and elapsed still reads 4000 at 8000.
            starts[timer] += System.currentTimeMillis() - pausedAt[timer];
            pausedAt[timer] = 0L;
        }
    }

    // Freezes timer at its current value until start; a paused timer is left alone.
    public static void pause(int timer)
    {
        if(pausedAt[timer] == 0L)
            pausedAt[timer] = System.currentTimeMillis();
    }

    // Makes timer read value ms now, keeping it running or paused.
    public static void set(int timer, long value)
    {
        // While paused, this works from pausedAt, so elapsed reads exactly value until the timer
        // resumes.
        starts[timer] = (pausedAt[timer] != 0L ? pausedAt[timer] : System.currentTimeMillis()) - value;
    }

    // Moves the start of timer by delta ms, so it reads delta ms less; a negative delta adds time, as
    // when the saved play time is carried into timer 12 after loading.
    public static void add(int timer, long delta)
    {
        starts[timer] += delta;
    }

    // Milliseconds counted by timer since its reset, without the time it spent paused.
    public static long elapsed(int timer)
    {
        // A timer that was never reset has a start of 0, so it reads the whole clock time.
        return (pausedAt[timer] != 0L ? pausedAt[timer] : System.currentTimeMillis()) - starts[timer];
    }

    private static long starts[] = new long[18];
    // The time a timer was paused at; 0 means it is running.
    private static long pausedAt[] = new long[18];
}
