package zjq.stats;

/**
 * The game's timer bank, in milliseconds of System.currentTimeMillis. Ids 0 to 7 are the
 * formation cooldowns, 8 to 10 the item buff slots, 11 the grace after a revive and 12 the play
 * time; Hero pauses and restarts all 18 together.
 */
public final class PlayerStats
{

    // Restarts timer i at 0 and lets it run, also when it was paused.
    public static void reset(int i)
    {
        starts[i] = System.currentTimeMillis();
        pausedAt[i] = 0L;
    }

    // Resumes a paused timer from where it stopped; a running timer is left alone.
    public static void start(int i)
    {
        if(pausedAt[i] != 0L)
        {
            starts[i] += System.currentTimeMillis() - pausedAt[i];
            pausedAt[i] = 0L;
        }
    }

    // Freezes timer i at its current value until start; a paused timer is left alone.
    public static void pause(int i)
    {
        if(pausedAt[i] == 0L)
            pausedAt[i] = System.currentTimeMillis();
    }

    // Makes timer i read l ms now, keeping it running or paused.
    public static void set(int i, long l)
    {
        starts[i] = (pausedAt[i] != 0L ? pausedAt[i] : System.currentTimeMillis()) - l;
    }

    // Moves the start of timer i by l ms, so it reads l ms less; a negative l adds time, as when
    // the saved play time is carried into timer 12 after loading.
    public static void add(int i, long l)
    {
        starts[i] += l;
    }

    // Milliseconds counted by timer i since its reset, without the time it spent paused.
    public static long elapsed(int i)
    {
        return (pausedAt[i] != 0L ? pausedAt[i] : System.currentTimeMillis()) - starts[i];
    }

    private static long starts[] = new long[18];
    // The time a timer was paused at; 0 means it is running.
    private static long pausedAt[] = new long[18];
}
