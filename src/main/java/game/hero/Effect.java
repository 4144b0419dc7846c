package game.hero;

import app.game.GameCore;

/**
 * A short-lived unit spawned by spawnChild: a skill or formation cast, a projectile or a strike.
 * It plays its animation, hits what its frames' attack boxes touch (monsters when the hero cast
 * it, the hero otherwise) and ends after one pass of the animation, or after lifetime ms when
 * lifetime is set; a lasting effect stays on its owner.
 */
public final class Effect extends Unit
{

    public Effect(GameCore gamecore, int stateSize, int attrsSize, boolean isFriendly)
    {
        super(gamecore, stateSize, attrsSize);
        friendly = isFriendly;
        // lifetime counts from construction, not from the first update.
        born = System.currentTimeMillis();
    }

    // The formation index (Hero.formations row) whose damage the effect deals, and its caster.
    public final void attach(int formation, Unit caster)
    {
        type = formation;
        owner = caster;
    }

    public boolean updateTick(int index, boolean flag)
    {
        // An effect with nothing to show, or whose owner has gone, ends at once.
        if(state[5] < 0 || animations == null || lifetime > 0 && owner.state[5] < 0)
        {
            end();
            return false;
        }
        if(lifetime > 0)
        {
            // A lasting effect is moved onto its owner every update, so it travels with it.
            state[0] = owner.state[0];
            state[1] = owner.state[1];
            attrs[0] = owner.attrs[0];
            attrs[1] = owner.attrs[1];
        }
        boolean passEnded = false;
        int delay;
        // state[3] counts updates since the last frame change, so with delay 3 the frame changes
        // every third update. A delay under 2 changes the frame on every update.
        if((delay = getFrameDelay()) < 2 || state[3] != 0 && state[3] % delay == 0)
        {
            state[3] = 0;
            if(state[9] + 1 < animations[state[5]].length)
            {
                state[9]++;
            } else
            {
                // Wraps to frame 0. A lasting effect loops, and a one-pass effect ends below.
                state[9] = 0;
                passEnded = true;
            }
            loadBoundsForFrame(state[5], state[9]);
            world.dirtyFlags |= 5;
        }
        state[3]++;
        // Hits are tested on every update, not only when the frame changes.
        attackNearby(friendly, state[7], type);
        if(lifetime > 0 ? System.currentTimeMillis() - born >= lifetime : passEnded)
            end();
        return false;
    }

    // Hides the effect and leaves world.effects; a hero's formation follower shown as this effect
    // (phase 3, or the phase 1-2 shield) goes back to phase 0.
    private void end()
    {
        state[5] = -1;
        world.effects.removeElement(this);
        world.dirtyFlags |= 7;
        if(owner == world.hero)
        {
            // Resets every follower of this formation, not just the first one found.
            for(int i = 0; i < Hero.routes.length; i++)
                if(Hero.routes[i][0] == type && Hero.routes[i][1] != 0)
                {
                    Hero.routes[i][1] = 0;
                    Hero.routes[i][7] = 0;
                }

        }
    }

    // Duration in ms; 0 means one pass of the animation.
    public int lifetime = 0;
    private int type;
    private Unit owner;
    private boolean friendly;
    private long born;
}
