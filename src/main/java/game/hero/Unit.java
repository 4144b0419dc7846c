/*
 * Models one map object or combatant: its tile and pixel position, current action and animation
 * frame, attack and hit boxes, stats, floating damage numbers and script hooks. A per-tick driver
 * calls updateTick (or updateAct), which advances animation timers and then runs the current
 * action. When an action ends, the unit picks a new one through decideAction or, for a fixed set
 * of kinds, chooseAction; both route to setAction, attackTarget, walkPath or walkToward. Combat
 * runs attackNearby → calcDamage → takeHit, which can end in die and dropItems. initialize must
 * run before everything else and loadStats before combat, and load must read back exactly what
 * save wrote.
 */
package game.hero;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import zjq.d.Entity;
import zjq.stats.PlayerStats;
import app.game.GameCanvas;
import app.game.GameCore;
import app.game.InventoryMenu;
import app.game.Main;
import app.game.Notice;
import app.game.PathFinder;

/**
 * Most per-unit values live by index in the state and attrs arrays described at their fields;
 * methods read and write those slots directly rather than through accessors.
 */
public class Unit implements Entity
{

    public GameCore world;

    /**
     * Non-positive lengths fall back to 10 state slots and 20 attribute slots; attrs needs at
     * least 19 slots because loadStats writes index 18. The animation index starts at -1, so the
     * unit stays hidden until setAction picks an animation, and both rate multipliers start at 1.
     */
    public Unit(GameCore core, int stateLength, int attrsLength)
    {
        world = core;
        if(stateLength <= 0)
            stateLength = 10;
        if(attrsLength <= 0)
            attrsLength = 20;
        state = new short[stateLength];
        attrs = new byte[attrsLength];
        state[5] = -1;
        frameRate = 1;
        overlaySpeed = 1;
    }

    /**
     * Current tile row; moveTo, setTilePos, walkPath and walkToward keep it in step with the pixel
     * y.
     */
    public int getTileY()
    {
        return attrs[1];
    }

    /**
     * Empty per-tick hook.
     */
    public void onTick(int i)
    {
    }

    /**
     * A unit counts as dying when no animation is selected (negative index) or its action is 3,
     * the action that die() and takeHit's death path set.
     */
    public boolean isDying(boolean flag)
    {
        if(state[5] < 0)
            return true;
        return attrs[9] == 3;
    }

    /**
     * Tests the given rectangle against a one-tile box centred on the point world.convertPoint
     * returns for the pixel position; animated units that are hidden or dying are never hit. With
     * a 16 by 16 tile and a centre of (40, 30), the box runs from 32,22 to 48,38.
     */
    public boolean hitsRect(short rect[])
    {
        int halfWidth = GameCore.tileSize[0] / 2;
        int halfHeight = GameCore.tileSize[1] / 2;
        if(animations != null && isDying(false))
            return false;
        short centre[] = world.convertPoint(state[0], state[1], null, false);
        return GameCanvas.intersects(rect, new short[] {
            (short)(centre[0] - halfWidth), (short)(centre[1] - halfHeight), (short)(centre[0] + halfWidth), (short)(centre[1] + halfHeight)
        });
    }

    // Updates and returns whether the unit lies inside the given view rectangle
    public final boolean isVisible(short view[])
    {
        boolean visible;
        // An animated unit with a negative animation index is invisible outright. A static object
        // (no animations) is tested by tile against mapSize[2..5] with one tile of slack on each
        // side; index 255 measures a placeholder frame; otherwise the bounds of the current frame,
        // clamped to the last frame, are tested against the view.
        if(visible = state[5] >= 0 || animations == null)
        {
            if(animations == null)
            {
                visible = attrs[0] >= world.mapSize[2] - 1 && attrs[0] < world.mapSize[4] + 1 && attrs[1] >= world.mapSize[3] - 1 && attrs[1] < world.mapSize[5] + 1;
            } else
            if(state[5] == 255)
            {
                short bounds[] = {
                    0, 0, 0, 0
                };
                int x = state[0] + world.mapSize[6];
                int y = state[1] + world.mapSize[7];
                world.canvas.getSlotBounds(x, y, world.canvas.placeholderFrame, 9, bounds, 0);
                visible = GameCanvas.intersects(view, bounds);
            } else
            {
                short bounds[] = {
                    0, 0, 0, 0
                };
                int x = state[0] + world.mapSize[6];
                int y = state[1] + world.mapSize[7];
                short frames[] = animations[state[5]];
                int frame = Math.min(state[9], frames.length - 1);
                world.canvas.computeUnionBounds(x, y, frames[frame], bounds, -1);
                visible = GameCanvas.intersects(view, bounds);
            }
        }
        // Only a change of visibility raises bit 4 of world.dirtyFlags, so an unchanged state
        // leaves the flags alone.
        if(inView != visible)
        {
            world.dirtyFlags |= 4;
            inView = visible;
        }
        return visible;
    }

    /**
     * Switches to a new action: clamps the direction, records the previous action in lastState,
     * resets the frame tick counter and frame index, and derives the animation index from facing
     * and action. Two-direction units use direction + 2 × action, so action 4 facing 1 gives 9;
     * four-direction kind 40 halves the direction first. A disabled animated unit ignores the
     * call.
     */
    public void setAction(int dir, int action)
    {
        if(animations != null && disabled)
            return;
        // Kind 40 moves in four directions and other kinds in two; an out-of-range direction is
        // replaced by a random valid one, and a negative one keeps the current facing.
        if(kind == 40)
        {
            if(dir > 3)
                dir = GameCore.random(4);
        } else
        if(dir > 1)
            dir = GameCore.random(2);
        if(dir < 0)
            dir = attrs[8];
        lastState = attrs[9];
        state[3] = 0;
        attrs[8] = (byte)dir;
        attrs[9] = (byte)action;
        // A static object keeps index -1 and skips all of the animation, hit-box and effect setup
        // below.
        if(animations == null)
        {
            state[5] = -1;
            return;
        }
        state[9] = 0;
        // Kind 48 always plays animation 0 facing direction 0.
        if(kind == 48)
        {
            attrs[8] = 0;
            state[5] = 0;
        } else
        {
            if(kind == 40)
            {
                if(attrs[9] == 8)
                    state[5] = (short)(attrs[8] / 2);
                else
                if(attrs[9] == 12)
                    state[5] = (short)(attrs[8] / 2 + 2);
                else
                if(attrs[9] == 3)
                {
                    // A death with a combo count uses a later animation pair: comboCount 2 facing
                    // 1 gives 1 + 2 × 6 = 13. With no combo the index is direction + 6, the plain
                    // action-3 pair.
                    if(comboCount == 0)
                        state[5] = (short)(attrs[8] / 2 + 6);
                    else
                        state[5] = (short)(attrs[8] / 2 + 2 * (comboCount + 4));
                } else
                {
                    state[5] = (short)(attrs[8] / 2 + 2 * attrs[9]);
                }
            } else
            if(attrs[9] == 8 || attrs[9] == 9)
                state[5] = attrs[8];
            else
            if(attrs[9] == 3)
            {
                if(comboCount == 0)
                    state[5] = (short)(attrs[8] + 6);
                else
                    state[5] = (short)(attrs[8] + 2 * (comboCount + 4));
            } else
            if(attrs[9] == 14)
            {
                // Action 14 uses pair 12 and clears canHit. collidesWith then skips this unit as a
                // target until the action-14 case in updateTick restores the flag when the
                // animation loops.
                canHit = false;
                state[5] = (short)(attrs[8] + 12);
            } else
            {
                // Every other action uses direction + 2 × action; actions 8 and 9 above share the
                // idle pair, direction + 0.
                state[5] = (short)(attrs[8] + 2 * attrs[9]);
            }
            // The attack box follows the new animation's first frame at once, so collision checks
            // later in the same tick see the new pose.
            loadBoundsForFrame(state[5], state[9]);
        }
        // Being hit (2) or dying (3) pushes a floating number: its lifetime is the frame count of
        // the normal or critical digit animation, its age starts at 0, it carries a value of 9 or
        // 10 and the amount in state[7]. attrs[12] then keeps the health bar shown for 10 paints,
        // or 20 after a critical hit.
        if(attrs[9] == 2 || attrs[9] == 3)
        {
            waiting = false;
            floatingTexts.addElement(new short[] {
                (short)GameCanvas.frameCount(state[8] == 0 ? world.canvas.hitDigits : world.canvas.critDigits), 0, (short)(state[8] == 0 ? 9 : 10), state[7]
            });
            attrs[12] = (byte)(10 * (state[8] != 0 ? 2 : 1));
        }
        // Action 2 restarts the spark that paint steps through, sized to the normal or critical
        // spark animation; every other action except 9 cancels it.
        if(action == 2)
        {
            effectIndex = 0;
            effectLength = (byte)GameCanvas.frameCount(state[8] != 0 ? world.canvas.critSpark : world.canvas.hitSpark);
        } else
        if(attrs[9] != 9)
            effectIndex = -1;
    }

    /**
     * Clears the overlay and floating numbers. A visible unit with a non-zero script id below
     * scripts.length is hidden and runs script event 2. Afterwards the rage threshold is cleared,
     * a full redraw is requested and the unit is left hidden in action 3, so isDying reports true.
     */
    public void die()
    {
        overlayInfo = 0;
        overlayFrames = null;
        floatingTexts.removeAllElements();
        attrs[9] = 3;
        if(state[5] >= 0 && attrs[7] != 0 && attrs[7] < world.scripts.length)
        {
            state[5] = -1;
            Notice notice = new Notice(attrs[7], 2, world.scriptParam(-1, attrs[7], 0, false), this);
            world.runNotice(notice);
            // A notice whose step has not reached the end of its script still has work left, so it
            // is kept in world.notices and the game state is switched for it.
            if(world.scripts[attrs[7]] != null && notice.step != world.scripts[attrs[7]].length)
            {
                world.notices.addElement(notice);
                world.gameState(0, 14, true);
            }
        }
        attrs[rageSlot] = 0;
        world.dirtyFlags = 7;
        attrs[9] = 3;
        attrs[12] = 0;
        state[5] = -1;
    }

    public void load(DataInputStream in)
        throws IOException
    {
        // The field order must match save exactly; attrs is read into the existing array, so
        // its length must be the same as when it was saved.
        state = (short[])GameCanvas.readArray(in, 0, 2);
        in.read(attrs);
        stats = (int[])GameCanvas.readArray(in, 0, 1);
        overlayFrames = (short[])GameCanvas.readArray(in, 0, 2);
        overlayInfo = in.readInt();
        castChances = (short[])GameCanvas.readArray(in, 0, 2);
        disabled = in.readBoolean();
    }

    /**
     * Writes fields in the order load reads them; attrs is written raw with no length prefix, and
     * each array uses the same element-type argument that load passes.
     */
    public void save(DataOutputStream out)
        throws IOException
    {
        GameCanvas.writeArray(out, state, 2);
        out.write(attrs);
        GameCanvas.writeArray(out, stats, 1);
        GameCanvas.writeArray(out, overlayFrames, 2);
        out.writeInt(overlayInfo);
        GameCanvas.writeArray(out, castChances, 2);
        out.writeBoolean(disabled);
    }

    /**
     * Runs one tick with input handling on.
     */
    public boolean updateAct(int index)
    {
        return updateTick(index, true);
    }

    /**
     * Returns true when the hero bumps into a blocker that is static or has a script event 4, or
     * when castSkill reports event 8 handled; otherwise false. Static objects, disabled animated
     * units and animated units without stats do nothing. Kinds 37, 46, 40, 38, 36, 47, 45, 33 and
     * 43 take the second switch, which uses chooseAction; all others take the first, which uses
     * decideAction and also calls onTurn.
     */
    public boolean updateTick(int index, boolean handleInput)
    {
        if(animations == null)
            return false;
        if(animations != null && disabled)
            return false;
        // The kind is captured before any action runs, and the choosers receive this copy.
        int startKind = kind;
        if(stats == null && animations != null)
            return false;
        // These flags describe only the current tick and are rebuilt below; the switches use
        // animLooped to move on once an animation finishes.
        animated = false;
        animLooped = false;
        moved = false;
        if(state[5] >= 0 && animations != null)
        {
            // rage threshold reached: trigger the unit's script event
            if(attrs[rageSlot] > 0 && attrs[rageSlot] > stats[0] * 100 / stats[16])
            {
                // HP goes back to the threshold percent of max HP, rounded up; then the slot is
                // cleared, so the event fires once.
                stats[0] = (attrs[rageSlot] * stats[16] + 99) / 100;
                attrs[rageSlot] = 0;
                Notice notice = new Notice(attrs[7], 13, world.scriptParam(-1, attrs[7], 0, false), this, true);
                world.notices.addElement(notice);
                world.gameState(0, 14, true);
                return false;
            }
            int delay;
            // A frame advances when the delay is under 2 or when the tick counter is a non-zero
            // multiple of it. With 3 in info's low nibble and frameRate 2 the delay is 6; the
            // counter resets on each advance and grows at the end of each tick, so the frame
            // changes every 6 ticks.
            if((delay = getFrameDelay()) < 2 || state[3] != 0 && state[3] % delay == 0)
            {
                // sharedCounter is static, so every kind-37 unit that starts action 6 bumps one
                // count shared by all units.
                if(kind == 37 && attrs[9] == 6 && state[9] == 0)
                    sharedCounter++;
                state[3] = 0;
                int frameCount = animations[state[5]].length;
                if(state[9] + 1 < frameCount)
                {
                    state[9]++;
                } else
                {
                    state[9] = 0;
                    animLooped = true;
                }
                loadBoundsForFrame(state[5], state[9]);
                world.dirtyFlags |= 5;
                animated = true;
            }
            // The overlay animation keeps its own clock: the low nibble of overlayInfo times
            // overlaySpeed, counted in state[4], with its frame index in attrs[17] wrapping to 0.
            int overlayDelay = (overlayInfo & 0xf) * overlaySpeed;
            if(overlayFrames != null && (overlayDelay < 2 || state[4] % overlayDelay == 0))
            {
                state[4] = 0;
                int overlayCount = overlayFrames.length;
                if(attrs[17] + 1 < overlayCount)
                    attrs[17]++;
                else
                    attrs[17] = 0;
                world.dirtyFlags |= 5;
            }
            // The list is walked backwards so that removing an entry does not skip the next one;
            // each entry ages by one and is dropped when its age equals its lifetime.
            for(int i = floatingTexts.size() - 1; i >= 0; i--)
            {
                short text[] = (short[])floatingTexts.elementAt(i);
                text[1]++;
                if(text[1] == text[0])
                    floatingTexts.removeElementAt(i);
            }
        }
        // This branch is for kinds outside the chooseAction set, which is the same set that
        // loadStats gives a sight range of 10.
        if(kind != 37 && kind != 46 && kind != 40 && kind != 38 && kind != 36 && kind != 47 && kind != 45 && kind != 33 && kind != 43)
        {
            switch(attrs[9])
            {
            // Action 0 is idle: attrs[4] counts down a wait, and a new action is chosen only after
            // it reaches 0.
            case 0:
                if(attrs[4] > 0)
                {
                    attrs[4]--;
                    break;
                }
                decideAction(startKind);
                break;

            // Action 1 walks. If an action-4 swing would already reach the hero, the unit attacks;
            // otherwise it steps getRange() pixels in its facing.
            case 1:
                if(animations != null)
                {
                    if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                    {
                        if(kind == 40 && (kind != 40 || GameCore.random(100) >= 25))
                            break;
                        attackTarget(directionTo(world.hero));
                        break;
                    }
                    int range = getRange();
                    world.frontPoint(state[0], state[1], range, attrs[8]);
                    Unit blocker = null;
                    if(kind == 40)
                    {
                        // Kind 40's four-way facing is mapped through turnTable before moving.
                        blocker = world.moveUnit(this, range, turnTable[attrs[8]]);
                    } else
                    {
                        // Facing 0 checks the tile below the next column and facing 1 the tile
                        // below the current one; a hole there turns the unit around instead of
                        // stepping.
                        if(world.isHole(attrs[0] + (attrs[8] != 0 ? 0 : 1), attrs[1] + 1))
                        {
                            setAction((attrs[8] + 1) % 2, 1);
                            return false;
                        }
                        if(attrs[8] == 0 || attrs[8] == 1)
                            blocker = world.moveUnit(this, range, attrs[8]);
                    }
                    // Bumping into another unit has the hero (kind 0) fire that unit's event 4
                    // script, while other units attack toward the hero instead.
                    if(kind != 49 && blocker != null && blocker != this)
                    {
                        if(startKind == 0)
                        {
                            if(blocker.animations == null)
                                return true;
                            if(blocker.canUseSkill(4))
                            {
                                Notice notice = new Notice(blocker.attrs[7], 4, world.scriptParam(-1, blocker.attrs[7], 0, false), blocker);
                                world.notices.addElement(notice);
                                world.gameState(0, 14, true);
                                return true;
                            }
                        } else
                        {
                            byte dirs[] = {
                                0, 0, 0, 0
                            };
                            fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
                            attackTarget(dirs[0]);
                        }
                        if(blocker.animations == null)
                            blocker = null;
                    }
                    // A remaining animated blocker turns the unit around: for kind 40 the facing
                    // two steps away in four, for other kinds the other of two.
                    if(blocker != null)
                    {
                        if(kind == 40)
                            setAction((attrs[8] + 2) % 4, 1);
                        else
                            setAction((attrs[8] + 1) % 2, 1);
                        return false;
                    }
                    if(kind == 40)
                        decideAction(startKind);
                }
                // Non-hero walkers choose again each time the walk animation loops.
                if(animLooped && startKind != 0)
                    decideAction(startKind);
                break;

            // Action 2 is the hit reaction, driven by the reaction takeHit stored in lastAction.
            // actionEvade pushes the unit one tile width away from its facing each tick for four
            // ticks. actionDefend moves it one tile height in direction 2 for three ticks, then
            // starts the falling action 9 at a speed of 2.0 in 16.16 fixed point.
            case 2:
                if(lastAction == actionEvade && actionStreak < 4)
                {
                    actionStreak++;
                    sendMove((attrs[8] + 1) % 2, GameCore.tileSize[0]);
                } else
                if(lastAction == actionDefend)
                    if(actionStreak > 2)
                    {
                        attrs[9] = 9;
                        rushSpeed = 2;
                        rushSpeed <<= 16;
                        return false;
                    } else
                    {
                        actionStreak++;
                        world.moveUnit(this, GameCore.tileSize[1], 2);
                    }
                if(animLooped)
                    decideAction(startKind);
                break;

            // A dying unit waits for its death animation to finish once before die() runs.
            case 3:
                if(animLooped)
                    die();
                break;

            // Action 4 attacks: on every tick of its animation the attack box is tested against
            // targets with power stats[1]; when it loops, the unit waits stats[5] ticks in action
            // 8.
            case 4:
                attackNearby(this == world.hero, stats[1], -1);
                if(animLooped)
                {
                    setAction(attrs[8], 8);
                    attrs[4] = (byte)stats[5];
                }
                break;

            case 5:
                attackNearby(this == world.hero, stats[1], -1);
                if(animLooped)
                    decideAction(startKind);
                break;

            // Action 8 is the wait after an attack; the unit returns to idle when attrs[4] runs
            // out.
            case 8:
                if(attrs[4] > 0)
                {
                    attrs[4]--;
                    break;
                }
                setAction(attrs[8], 0);
                break;

            // Action 9 falls: speed grows by half each tick, clamped between minSpeed and half a
            // tile height (both 16.16), and the integer part is moved in direction 3. Starting
            // from 2.0 it becomes 3.0, is raised to 6.0, then 9.0, then 13.5, until the cap.
            case 9:
                if(isBlocked())
                {
                    setAction(attrs[8], 0);
                    break;
                }
                rushSpeed = rushSpeed * 3 / 2;
                if(rushSpeed < minSpeed << 16)
                    rushSpeed = minSpeed << 16;
                else
                if(rushSpeed > (GameCore.tileSize[1] << 16) / 2)
                    rushSpeed = (GameCore.tileSize[1] << 16) / 2;
                world.moveUnit(this, rushSpeed >> 16, 3);
                break;

            // Action 12 follows the planned route for kind 40, and for other kinds heads for the
            // tile in attrs[14], attrs[15].
            case 12:
                if(kind == 40)
                    walkPath(null, false);
                else
                    walkToward(null, false);
                break;
            }
            // An animated unit other than kind 40 with nothing beneath it switches to falling,
            // unless it is already falling or in the actionDefend lift; once it stands on
            // something, the fall speed resets to 2.0.
            if(animations != null && kind != 40)
                if(!isBlocked())
                {
                    if(attrs[9] != 9 && lastAction != actionDefend)
                        attrs[9] = 9;
                } else
                {
                    rushSpeed = 2;
                    rushSpeed <<= 16;
                }
            // Reaching within one row of the map's bottom edge, mapSize[11], kills every unit
            // except kind 0.
            if(state[5] >= 0 && kind != 0 && attrs[1] >= world.mapSize[11] - 1)
            {
                die();
                return false;
            }
            // onTurn runs only while the unit is idle or walking.
            if(attrs[9] < 2)
                onTurn(animated, handleInput);
            state[3]++;
            state[4]++;
            // A hidden animated unit counts state[2] down and fires script event 8 when it reaches
            // 0. Any other unit counts down its script's timer in GameCore.eventTimers, in the row
            // chosen by world.gameState(2, 0, false), and fires event 8 at 0.
            if(state[5] < 0 && animations != null)
            {
                if(state[2] > 0)
                {
                    state[2]--;
                    if(state[2] <= 0)
                        return castSkill(8);
                }
            } else
            if(attrs[7] != 0 && GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]] > 0)
            {
                GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]]--;
                if(GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]] <= 0)
                    return castSkill(8);
            }
            return false;
        }
        // The same structure as above for the chooseAction kinds, plus actions 13 and 14 and the
        // end of a kind-40 retreat.
        boolean looped = animLooped;
        int switchKind = kind;
        switch(attrs[9])
        {
        case 0:
            if(attrs[4] > 0)
            {
                attrs[4]--;
                break;
            }
            chooseAction(switchKind);
            break;

        case 1:
            if(animations != null)
            {
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                {
                    if(kind == 40 && (kind != 40 || GameCore.random(100) >= 25))
                        break;
                    attackTarget(directionTo(world.hero));
                    break;
                }
                int range = getRange();
                world.frontPoint(state[0], state[1], range, attrs[8]);
                Unit blocker = null;
                if(kind == 40)
                {
                    blocker = world.moveUnit(this, range, turnTable[attrs[8]]);
                } else
                {
                    if(world.isHole(attrs[0] + (attrs[8] != 0 ? 0 : 1), attrs[1] + 1))
                    {
                        setAction((attrs[8] + 1) % 2, 1);
                        return false;
                    }
                    if(attrs[8] == 0 || attrs[8] == 1)
                        blocker = world.moveUnit(this, range, attrs[8]);
                }
                if(kind != 49 && blocker != null && blocker != this)
                {
                    if(switchKind == 0)
                    {
                        if(blocker.animations == null)
                            return true;
                        if(blocker.canUseSkill(4))
                        {
                            Notice notice = new Notice(blocker.attrs[7], 4, world.scriptParam(-1, blocker.attrs[7], 0, false), blocker);
                            world.notices.addElement(notice);
                            world.gameState(0, 14, true);
                            return true;
                        }
                    } else
                    {
                        byte dirs[] = {
                            0, 0, 0, 0
                        };
                        fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
                        attackTarget(dirs[0]);
                    }
                    if(blocker.animations == null)
                        blocker = null;
                }
                if(blocker != null)
                {
                    if(kind == 40)
                        setAction((attrs[8] + 2) % 4, 1);
                    else
                        setAction((attrs[8] + 1) % 2, 1);
                    return false;
                }
                if(kind == 40)
                    chooseAction(switchKind);
            }
            if(looped && switchKind != 0)
                chooseAction(switchKind);
            break;

        case 2:
            if(lastAction == actionEvade && actionStreak < 4)
            {
                actionStreak++;
                sendMove((attrs[8] + 1) % 2, GameCore.tileSize[0]);
            } else
            if(lastAction == actionDefend)
                if(actionStreak > 2)
                {
                    attrs[9] = 9;
                    rushSpeed = 2;
                    rushSpeed <<= 16;
                    return false;
                } else
                {
                    actionStreak++;
                    world.moveUnit(this, GameCore.tileSize[1], 2);
                }
            if(looped)
                chooseAction(switchKind);
            break;

        case 3:
            if(looped)
                die();
            break;

        case 4:
            attackNearby(this == world.hero, stats[1], -1);
            if(looped)
            {
                setAction(attrs[8], 8);
                attrs[4] = (byte)stats[5];
            }
            break;

        case 5:
            attackNearby(this == world.hero, stats[1], -1);
            if(looped)
                chooseAction(switchKind);
            break;

        case 8:
            if(attrs[4] > 0)
            {
                attrs[4]--;
                break;
            }
            setAction(attrs[8], 0);
            break;

        case 9:
            if(isBlocked())
            {
                setAction(attrs[8], 0);
                break;
            }
            rushSpeed = rushSpeed * 3 / 2;
            if(rushSpeed < minSpeed << 16)
                rushSpeed = minSpeed << 16;
            else
            if(rushSpeed > (GameCore.tileSize[1] << 16) / 2)
                rushSpeed = (GameCore.tileSize[1] << 16) / 2;
            world.moveUnit(this, rushSpeed >> 16, 3);
            break;

        case 12:
            if(kind == 40)
            {
                walkPath(null, false);
                // A kind-40 retreat that reached the end of its route becomes idle: the unit waits
                // stats[5] ticks and spawns a kind-13 child with formation 1 that carries its
                // attack power.
                if(attrs[9] == 0 && retreating)
                {
                    setAction(attrs[8], 0);
                    attrs[4] = (byte)stats[5];
                    Effect effect = (Effect)spawnChild(13, 1, 1, false);
                    effect.state[7] = (short)stats[1];
                    retreating = false;
                }
            } else
            {
                walkToward(null, false);
            }
            break;

        case 13:
            if(looped)
                chooseAction(switchKind);
            break;

        // Action 14 charges: the unit moves getRange() pixels forward each tick while canHit is
        // false, and when the animation loops it becomes hittable again and idles for 30 ticks.
        case 14:
            System.out.println("kjkljkj");
            world.moveUnit(this, getRange(), attrs[8]);
            if(looped)
            {
                canHit = true;
                setAction(attrs[8], 0);
                attrs[4] = 30;
            }
            break;
        }
        if(animations != null && kind != 40)
            if(!isBlocked())
            {
                if(attrs[9] != 9 && lastAction != actionDefend)
                    attrs[9] = 9;
            } else
            {
                rushSpeed = 2;
                rushSpeed <<= 16;
            }
        if(state[5] >= 0 && kind != 0 && attrs[1] >= world.mapSize[11] - 1)
        {
            die();
            return false;
        }
        state[3]++;
        state[4]++;
        if(state[5] < 0 && animations != null)
        {
            if(state[2] > 0)
            {
                state[2]--;
                if(state[2] <= 0)
                    return castSkill(8);
            }
        } else
        if(attrs[7] != 0 && GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]] > 0)
        {
            GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]]--;
            if(GameCore.eventTimers[world.gameState(2, 0, false)][attrs[7]] <= 0)
                return castSkill(8);
        }
        return false;
    }

    /**
     * Ticks per frame: the low nibble of the type info times the frameRate from the current
     * frame's data; a result of 0 or 1 advances every tick.
     */
    public final int getFrameDelay()
    {
        return (info & 0xf) * frameRate;
    }

    /**
     * Sends the unit toward tile (28, 12) along a PathFinder route in action 12. If it already
     * stands there, it acts as if the route had just ended: it spawns the kind-13 child and waits.
     */
    private void startRetreat()
    {
        Vector queue = new Vector();
        attrs[14] = 28;
        attrs[15] = 12;
        retreating = true;
        if(attrs[14] == attrs[0] && attrs[15] == attrs[1])
        {
            Effect effect = (Effect)spawnChild(13, 1, 1, false);
            effect.state[7] = (short)stats[1];
            setAction(attrs[8], 0);
            attrs[4] = (byte)stats[5];
            retreating = false;
            return;
        }
        // The path state is reset together with the route, so walkPath starts at the first
        // waypoint; lastDir -1 makes any facing count as a change.
        path = (new PathFinder(this, queue, attrs[0], attrs[1], attrs[14], attrs[15], GameCore.pathGrid, world.collisionMap)).route;
        pathIndex = 0;
        stepCount = 0;
        lastDir = -1;
        setAction(attrs[8], 12);
    }

    /**
     * Picks a move for kind 40 in chooseAction. With the hero in sight, directions are ordered
     * toward it; otherwise the unit walks on (50% of rolls, 20% for kind 49), trying its facing
     * first and then the other way. A direction is taken when world.moveUnit returns null, the
     * hero or a hidden unit. With no move tried, the unit idles with attrs[10] set to 4 (70% for
     * kind 40, 50% for other kinds) or attacks if a swing would reach.
     */
    private void wander()
    {
        byte dirs[] = {
            0, 1
        };
        boolean tryMove = true;
        if(kind != 49 && inAttackRange(world.hero))
            if(kind == 40)
            {
                dirs = new byte[4];
                for(int i = 0; i < dirs.length; i++)
                    dirs[i] = (byte)i;

                fillAllDirections(dirs, world.hero.state[0], world.hero.state[1]);
            } else
            {
                fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
            }
        else
        {
            int roll = GameCore.random(100);
            if(kind == 49 && roll < 20 || kind != 49 && roll < 50)
            {
                dirs[0] = attrs[8];
                dirs[1] = (byte)((attrs[8] + 1) % 2);
            } else
            {
                tryMove = false;
            }
        }
        if(tryMove)
        {
            int range = getRange();
            for(int i = 0; i < dirs.length; i++)
            {
                Unit blocker;
                if((blocker = world.moveUnit(this, range, dirs[i])) == null || blocker == world.hero || blocker.state[5] < 0)
                {
                    setAction(dirs[i], 1);
                    return;
                }
            }

            // When every direction is blocked, the current action is left unchanged.
            return;
        }
        if(kind == 40)
        {
            if(GameCore.random(100) < 70)
            {
                setAction(attrs[8], 0);
                attrs[10] = 4;
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                attackTarget(directionTo(world.hero));
        } else
        {
            if(GameCore.random(100) < 50)
            {
                setAction(attrs[8], 0);
                attrs[10] = 4;
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                attackTarget(directionTo(world.hero));
        }
    }

    /**
     * Chooses actions for the kinds in updateTick's second branch. The hero only idles; a unit in
     * its hit reaction idles with attrs[10] set to 2; a unit too far from the hero horizontally
     * idles with attrs[10] set to 4. Otherwise the HP percentage selects an aggressive or a
     * cautious pattern for each kind.
     */
    private void chooseAction(int unitKind)
    {
        if(animations == null)
            return;
        if(unitKind == 0)
        {
            setAction(attrs[8], 0);
            return;
        }
        if(attrs[9] == 2)
        {
            setAction(attrs[8], 0);
            attrs[10] = 2;
            return;
        }
        int dx = Math.abs(state[0] - world.hero.state[0]);
        int dy = Math.abs(state[1] - world.hero.state[1]);
        // The limit is stats[4] tiles or four fifths of the screen width, whichever is hit first.
        // With stats[4] 10, 16-pixel tiles and a 240-pixel screen, the limits are 160 and 192
        // pixels, so a gap of 170 idles.
        if(dx > stats[4] * GameCore.tileSize[0] || dx > (GameCanvas.screenWidth << 2) / 5)
        {
            setAction(attrs[8], 0);
            attrs[10] = 4;
            return;
        }
        // Integer percent of max HP, so stats[16] must already be set by loadStats: 149 of 500
        // gives 29.
        int hpPercent = stats[0] * 100 / stats[16];
        switch(kind)
        {
        // Above 40% HP, one roll in five calls attackTarget; otherwise an action-4 swing if it
        // reaches, else a walk toward the hero. At or below 40%, a unit more than 100 pixels away
        // horizontally attacks and clears hitsTaken; otherwise 60% of rolls walk away, then a
        // fresh 20% roll attacks, else it swings or approaches.
        case 36:
        case 38:
        {
            int roll = GameCore.random(100);
            if(hpPercent > 40)
            {
                if(roll < 20)
                {
                    attackTarget(directionTo(world.hero));
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                {
                    setAction(directionTo(world.hero), 4);
                    return;
                }
                setAction(directionTo(world.hero), 1);
                return;
            }
            if(dx > 100)
            {
                attackTarget(directionTo(world.hero));
                hitsTaken = 0;
                return;
            }
            if(roll < 60)
            {
                // Facing 0 moves toward larger x, so a unit to the right of the hero gets 0 and
                // steps away from it.
                setAction(state[0] - world.hero.state[0] > 0 ? 0 : 1, 1);
                return;
            }
            if(GameCore.random(100) < 20)
            {
                attackTarget(directionTo(world.hero));
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
            {
                setAction(directionTo(world.hero), 4);
                return;
            }
            setAction(directionTo(world.hero), 1);
            return;
        }

        case 37:
        {
            int roll = GameCore.random(100);
            if(hpPercent > 40)
            {
                if(roll < 20)
                {
                    attackTarget(directionTo(world.hero));
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                {
                    setAction(directionTo(world.hero), 4);
                    return;
                }
                setAction(directionTo(world.hero), 1);
                return;
            }
            if(dx > 100)
            {
                attackTarget(directionTo(world.hero));
                hitsTaken = 0;
                return;
            }
            if(roll < 60)
            {
                setAction(state[0] - world.hero.state[0] > 0 ? 0 : 1, 1);
                return;
            }
            if(GameCore.random(100) < 20)
            {
                attackTarget(directionTo(world.hero));
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
            {
                setAction(directionTo(world.hero), 4);
                return;
            }
            setAction(directionTo(world.hero), 1);
            return;
        }

        // Kind 40 retreats when more than 100 pixels away horizontally. Below 30% HP it retreats
        // on 40% of rolls, otherwise on 10%, and it wanders the rest of the time.
        case 40:
        {
            if(dx > 100)
            {
                startRetreat();
                return;
            }
            int roll = GameCore.random(100);
            if(hpPercent < 30)
            {
                if(roll < 40)
                {
                    startRetreat();
                    return;
                }
                wander();
                return;
            }
            if(roll < 10)
            {
                startRetreat();
                return;
            }
            wander();
            return;
        }

        // Kind 43 answers six hits taken (above 40% HP) or a gap over 100 pixels (at or below 40%)
        // with the charge action 14, and plays action 5 where other kinds call attackTarget.
        case 43:
        {
            int roll = GameCore.random(100);
            if(hpPercent > 40)
            {
                if(hitsTaken >= 6)
                {
                    setAction(directionTo(world.hero), 14);
                    hitsTaken = 0;
                    return;
                }
                if(roll < 20)
                {
                    setAction(directionTo(world.hero), 5);
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                {
                    setAction(directionTo(world.hero), 4);
                    return;
                }
                setAction(directionTo(world.hero), 1);
                return;
            }
            if(dx > 100)
            {
                setAction(directionTo(world.hero), 14);
                hitsTaken = 0;
                return;
            }
            if(roll < 60)
            {
                setAction(state[0] - world.hero.state[0] > 0 ? 0 : 1, 1);
                return;
            }
            if(GameCore.random(100) < 20)
            {
                setAction(directionTo(world.hero), 5);
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
            {
                setAction(directionTo(world.hero), 4);
                return;
            }
            setAction(directionTo(world.hero), 1);
            return;
        }

        case 45:
        case 47:
        {
            int roll = GameCore.random(100);
            if(hpPercent > 40)
            {
                if(roll < 20)
                {
                    attackTarget(directionTo(world.hero));
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                {
                    setAction(directionTo(world.hero), 4);
                    return;
                }
                setAction(directionTo(world.hero), 1);
                return;
            }
            if(dx > 100)
            {
                attackTarget(directionTo(world.hero));
                hitsTaken = 0;
                return;
            }
            if(roll < 60)
            {
                setAction(state[0] - world.hero.state[0] > 0 ? 0 : 1, 1);
                return;
            }
            if(GameCore.random(100) < 20)
            {
                attackTarget(directionTo(world.hero));
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
            {
                setAction(directionTo(world.hero), 4);
                return;
            }
            setAction(directionTo(world.hero), 1);
            return;
        }

        // The same move-or-wait logic as decideAction, for kinds without a case above.
        default:
            byte dirs[] = {
                0, 1
            };
            boolean tryMove = true;
            if(kind != 49 && inAttackRange(world.hero))
                if(kind == 40)
                {
                    dirs = new byte[4];
                    for(int i = 0; i < dirs.length; i++)
                        dirs[i] = (byte)i;

                    fillAllDirections(dirs, world.hero.state[0], world.hero.state[1]);
                } else
                {
                    fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
                }
            else
            {
                int roll = GameCore.random(100);
                if(kind == 49 && roll < 20 || kind != 49 && roll < 50)
                {
                    dirs[0] = attrs[8];
                    dirs[1] = (byte)((attrs[8] + 1) % 2);
                } else
                {
                    tryMove = false;
                }
            }
            if(kind == 40)
                if(pickEdgeDir(dirs))
                {
                    Vector queue = new Vector();
                    setTilePos(attrs[0], attrs[1], true);
                    if(attrs[0] <= 28 || attrs[0] > 28)
                        attrs[14] = 27;
                    else
                        attrs[14] = attrs[0];
                    if(attrs[1] <= 10 || attrs[1] > 16)
                        attrs[15] = 15;
                    else
                        attrs[15] = attrs[1];
                    path = (new PathFinder(this, queue, attrs[0], attrs[1], attrs[14], attrs[15], GameCore.pathGrid, world.collisionMap)).route;
                    pathIndex = 0;
                    stepCount = 0;
                    lastDir = -1;
                    setAction(attrs[8], 12);
                    return;
                }
            if(tryMove)
            {
                int range = getRange();
                for(int i = 0; i < dirs.length; i++)
                {
                    Unit blocker;
                    if((blocker = world.moveUnit(this, range, dirs[i])) == null || blocker == world.hero || blocker.state[5] < 0)
                    {
                        setAction(dirs[i], 1);
                        return;
                    }
                }

                return;
            }
            if(kind == 40)
            {
                if(GameCore.random(100) < 70)
                {
                    setAction(attrs[8], 0);
                    attrs[10] = 4;
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                    attackTarget(directionTo(world.hero));
            } else
            {
                if(GameCore.random(100) < 50)
                {
                    setAction(attrs[8], 0);
                    attrs[10] = 4;
                    return;
                }
                if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                    attackTarget(directionTo(world.hero));
            }
            return;
        }
    }

    public void onTurn(boolean frameAdvanced, boolean handleInput)
    {
    }

    /**
     * Starts an attack toward dir. Kinds 36 and 38, 37 and 43 first try a special move when the
     * hero is less than 24 pixels away vertically and between 48 (24 for kind 43) and 120 pixels
     * away horizontally, exclusive; kind 37 only while rangedUsed is false, and kind 43 only on
     * 40% of rolls. Otherwise a stats[14] percent roll casts a child chosen from castChances, and
     * failing that the unit plays the action-4 swing.
     */
    private void attackTarget(int dir)
    {
        int roll = GameCore.random(100);
        switch(kind)
        {
        case 36:
        case 38:
            if(Math.abs(state[1] - world.hero.state[1]) < 24 && Math.abs(state[0] - world.hero.state[0]) > 48 && Math.abs(state[0] - world.hero.state[0]) < 120)
            {
                setAction(dir, 5);
                // The kind-14 child is moved onto the hero's tile, so it appears at the target
                // rather than at the caster.
                Unit child = spawnChild(14, 13, 0, false);
                child.state[7] = (short)stats[1];
                child.setTilePos(world.hero.attrs[0], world.hero.attrs[1], true);
                return;
            }
            break;

        case 37:
            if(!rangedUsed && Math.abs(state[1] - world.hero.state[1]) < 24 && Math.abs(state[0] - world.hero.state[0]) > 48 && Math.abs(state[0] - world.hero.state[0]) < 120)
            {
                rangedUsed = true;
                setAction(dir, 5);
                Effect effect = (Effect)spawnChild(12, 11, 0, false);
                effect.state[7] = (short)stats[1];
                return;
            }
            break;

        case 43:
            if(Math.abs(state[1] - world.hero.state[1]) < 24 && Math.abs(state[0] - world.hero.state[0]) > 24 && Math.abs(state[0] - world.hero.state[0]) < 120 && roll < 40)
            {
                setAction(dir, 5);
                return;
            }
            break;
        }
        // stats[14] was scaled by 10 in loadStats, and roll is 0 to 99.
        if(castChances != null && roll < stats[14])
        {
            short type = 0;
            int typeRoll = GameCore.random(100);
            // castChances holds (type, cumulative chance) pairs, so the first chance above the
            // roll picks the type, and type 0 is used if none matches; with "1|30|2|50" stored as
            // 30 and 80, a roll of 45 picks type 2.
            for(int i = 0; i < castChances.length; i += 2)
                if(typeRoll < castChances[i + 1])
                {
                    type = castChances[i];
                    break;
                }

            setAction(dir, 4);
            // Each child takes the unit's attack power; types 0, 3 and 5 double it, and type 5
            // also lives for Hero.formations[5][5] seconds.
            Unit child = spawnChild(Hero.formations[type][3], type, 0, false);
            child.state[7] = (short)stats[1];
            // Types 2 and 4 keep the plain power; any other type without a case has its child
            // hidden with index -1.
            switch(type)
            {
            case 0:
                ((Effect)child).state[7] = (short)(stats[1] << 1);
                return;

            case 2:
            case 4:
                return;

            case 3:
                ((Effect)child).state[7] = (short)(stats[1] << 1);
                ((Effect)child).setAction(attrs[8], 0);
                return;

            case 5:
                ((Effect)child).state[7] = (short)(stats[1] << 1);
                ((Effect)child).lifetime = Hero.formations[type][5] * 1000;
                return;

            default:
                ((Effect)child).state[5] = -1;
                setAction(dir, 4);
                return;
            }
        } else
        {
            setAction(dir, 4);
            return;
        }
    }

    /**
     * Applies one attack frame and returns whether anything was struck. The shown callers pass
     * this == world.hero as friendly: each other unit whose hit box meets this unit's attack box
     * then takes damage. Otherwise only the hero is tested.
     */
    public final boolean attackNearby(boolean friendly, int power, int skill)
    {
        boolean hit = false;
        if(friendly)
        {
            for(int index = 0; index < world.units.size(); index++)
            {
                Unit target;
                if((target = (Unit)world.units.elementAt(index)) == world.hero || target == this || !collidesWith(target))
                    continue;
                // A power of -1 asks for the hero's stat 2; once resolved, that value is used for
                // the rest of the loop.
                if(power == -1)
                    power = world.hero.getStat(2);
                // Each target's damage comes from the same attack power.
                int damage = calcDamage(friendly, power, target, skill);
                int reaction = 0;
                if(kind == 0)
                {
                    // The hero's reaction comes from its animation: (index - facing) / 2 is its
                    // action, so the reaction is the action minus 2. The action-5 swing gives 3,
                    // actionEvade, and action 7 gives 5, actionDefend. Kind 33 targets ignore the
                    // evade push.
                    reaction = 1 + ((state[5] - attrs[8]) / 2 - 3);
                    if(target.kind == 33 && reaction == actionEvade)
                        reaction = 0;
                } else
                if(skill != -1)
                {
                    // A skill hit makes ordinary units react by the skill's formation value offset
                    // by actionBase: a value of 2 gives 7; the listed kinds take no reaction.
                    if(target.kind == 43 || target.kind == 37 || target.kind == 46 || target.kind == 40 || target.kind == 38 || target.kind == 36 || target.kind == 47 || target.kind == 45 || target.kind == 33 || target.kind == 30)
                        reaction = 0;
                    else
                    if(Hero.formations[skill][0] != 0)
                        reaction = Hero.formations[skill][0] + actionBase - 1;
                }
                int dealt;
                // A hit that dealt damage restarts the combo timer and adds to the combo count;
                // 200 hits in the combo sets achievement slot 3.
                if((dealt = target.takeHit(damage, reaction)) > 0)
                {
                    world.comboTimer = 0;
                    world.comboHits++;
                    if(world.comboHits >= 200)
                        InventoryMenu.achieved[3] = true;
                }
                hit = true;
                // The hero gains getStat(17) percent of each dealt amount through addValue with
                // code 0: 5 percent of 40 gives 2.
                if(this == world.hero)
                    world.hero.addValue(world.hero.getStat(17) * dealt / 100, 0);
            }

        } else
        if((world.playerVulnerable || PlayerStats.elapsed(11) > 8000L) && collidesWith(world.hero))
        {
            // Enemy hits land only while world.playerVulnerable is set or PlayerStats.elapsed(11)
            // exceeds 8000, and never while the hero's action is 8, 9 or 10.
            int damage = calcDamage(friendly, power, world.hero, skill);
            if(world.hero.attrs[9] != 8 && world.hero.attrs[9] != 9 && world.hero.attrs[9] != 10)
            {
                world.hero.takeHit(damage, 0);
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Applies damage and returns the amount taken. Damage is clamped to between 1 and the current
     * HP, and a positive amount stores the reaction in lastAction, which drives action 2 on the
     * following ticks. A first actionCounter hit sets the critical flag, shakes the screen and
     * doubles the damage after the clamp, so it can exceed the HP left. Kind 48 never loses HP.
     */
    public int takeHit(int damage, int reaction)
    {
        hitsTaken++;
        if(damage <= 0)
            damage = 1;
        if(damage > stats[0])
            damage = stats[0];
        if(damage > 0)
            lastAction = reaction;
        else
            lastAction = 0;
        if(lastAction == actionEvade)
            actionStreak = 0;
        else
        if(lastAction == actionDefend)
            actionStreak = 0;
        else
        if(lastAction == actionCounter && state[8] == 0)
        {
            state[8] = 1;
            world.shakeTimer = 10;
            damage <<= 1;
        }
        if(kind != 48)
            stats[0] -= damage;
        state[7] = (short)damage;
        // Kind 46 regains 10% of max HP when the hit is flagged critical: a max of 500 gives 50,
        // capped at the max.
        if(kind == 46 && state[8] == 1)
        {
            stats[0] += stats[16] * 10 / 100;
            if(stats[0] > stats[16])
                stats[0] = stats[16];
        }
        // At 0 HP, a reaction at or past actionBase sets comboCount so setAction picks the
        // matching death pair. The unit then drops to the ground, and the hero gains stats[12]
        // through code 10 (shown in a message) plus the experience.
        if(stats[0] <= 0)
        {
            if(reaction >= actionBase)
                comboCount = (byte)((reaction - actionBase) + 1);
            setAction(attrs[8], 3);
            settleOnGrid();
            // Experience is stats[11] scaled by the hero's bonus percentage, then doubled while
            // Hero.timedBuffs[0][0] is non-zero; bonus 20 and stats[11] 50 give 60, or 120.
            int experience = (100 + world.hero.counters[2]) * stats[11] / 100 * (Hero.timedBuffs[0][0] == 0L ? 1 : 2);
            world.hero.addValue(stats[12], 10);
            world.hero.addValue(experience, 4);
            world.messageBox.show((new StringBuffer()).append(GameCanvas.textAt(GameCanvas.texts[19], 0)).append(stats[12]).toString());
            InventoryMenu.killCount++;
            if(InventoryMenu.killCount >= 1000)
                InventoryMenu.achieved[4] = true;
            // setAction ignores disabled units, so items drop only when action 3 actually took
            // effect.
            if(attrs[9] == 3)
                dropItems();
        } else
        {
            setAction(attrs[8], 2);
        }
        return damage;
    }

    /**
     * Tests this unit's attack box (box fields) against the target's hit box (hit fields), both
     * offset by the pixel position plus mapSize[6], mapSize[7]. An empty attack box, an attacker
     * of kind 49, or a target that is static, hidden, a placeholder, kind 49 or higher, an Effect,
     * unhittable, in action 2, or dying (action 3, or 12 and 13 for the hero) never collides.
     */
    private boolean collidesWith(Unit unit)
    {
        int x = state[0] + world.mapSize[6];
        int y = state[1] + world.mapSize[7];
        if(boxRight - boxLeft == 0 || boxBottom - boxTop == 0)
            return false;
        if(kind == 49)
            return false;
        if(unit != this && unit.animations != null && unit.state[5] != -1 && unit.state[5] != 255 && unit.kind < 49 && (unit == world.hero ? unit.attrs[9] != 12 && unit.attrs[9] != 13 : unit.attrs[9] != 3) && unit.attrs[9] != 2 && unit.canHit && !(unit instanceof Effect))
            return GameCanvas.intersects(new short[] {
                (short)(boxLeft + x), (short)(boxTop + y), (short)(boxRight + x), (short)(boxBottom + y)
            }, new short[] {
                (short)((unit.hitLeft + unit.state[0]) + world.mapSize[6]), (short)((unit.hitTop + unit.state[1]) + world.mapSize[7]), (short)((unit.hitRight + unit.state[0]) + world.mapSize[6]), (short)((unit.hitBottom + unit.state[1]) + world.mapSize[7])
            });
        else
            return false;
    }

    // Tries the attack animation in direction dir and reports whether any frame reaches the hero
    private boolean checkSkillReach(Unit unit, int dir)
    {
        short savedAnim = state[5];
        short savedFrame = state[9];
        byte savedDir = attrs[8];
        attrs[8] = (byte)dir;
        // Index dir + 8 is the action-4 pair for two-direction units. The real animation, frame
        // and facing are saved first, and the loop path restores them along with the attack box.
        state[5] = (byte)(dir + 8);
        state[9] = 0;
        boolean reached = false;
        // A target whose attrs[13] is positive cannot be reached.
        if(unit.attrs[13] > 0)
        {
            state[5] = savedAnim;
            state[9] = savedFrame;
            attrs[8] = savedDir;
            return false;
        }
        switch(kind)
        {
        // Kind 43 reaches by distance alone: less than 48 pixels vertically and 72 horizontally.
        case 43:
            if(Math.abs(state[1] - unit.state[1]) < 48 && Math.abs(state[0] - unit.state[0]) < 72)
                return true;
            break;
        }
        for(int frame = 0; frame < animations[state[5]].length; frame++)
        {
            loadBoundsForFrame(state[5], frame);
            if(reached = collidesWith(world.hero))
                break;
        }

        state[5] = savedAnim;
        state[9] = savedFrame;
        attrs[8] = savedDir;
        loadBoundsForFrame(state[5], state[9]);
        // A unit that cannot be hit, as during action 14, also reports no reach.
        if(canHit && reached)
            return true;
        else
            return false;
    }

    /**
     * Computes raw damage and sets the target's critical flag in state[8]; takeHit clamps the
     * result later, so a negative value becomes 1.
     */
    private int calcDamage(boolean friendly, int power, Unit target, int skill)
    {
        int damage;
        if(friendly)
        {
            switch(skill)
            {
            case -1:
                // Power minus the weapon roll, minus the part of the target's defence that exceeds
                // the hero's stat 23, then halved: power 100, roll 10, defence 30 and stat 20 give
                // (90 - 10) / 2 = 40.
                damage = (power - world.hero.rollWeaponDamage()) - (world.hero.getStat(23) >= target.stats[3] ? 0 : target.stats[3] - world.hero.getStat(23));
                damage /= 2;
                break;

            case 8:
                // Skills roll between a minimum and maximum from the hero's effects table, indexed
                // by skill and by the level in formations column 2; skills 8 and 10 read the
                // levels of formation rows 0 and 2.
                damage = GameCore.randomRange(world.hero.effects[skill][Hero.formations[0][2] - 1][0], world.hero.effects[skill][Hero.formations[0][2] - 1][1]);
                break;

            case 10:
                damage = GameCore.randomRange(world.hero.effects[skill][Hero.formations[2][2] - 1][0], world.hero.effects[skill][Hero.formations[2][2] - 1][1]);
                break;

            default:
                damage = GameCore.randomRange(world.hero.effects[skill][Hero.formations[skill][2] - 1][0], world.hero.effects[skill][Hero.formations[skill][2] - 1][1]);
                break;
            }
            // A plain hero hit is critical when a 0–999 roll is under stat 13, so that stat is in
            // tenths of a percent. The damage is then raised by 100 + counters[4] percent, or
            // doubled when counters[4] is 0: counters[4] 50 turns 40 into 60.
            int roll = GameCore.random(1000);
            if(skill == -1 && roll < world.hero.getStat(13))
            {
                target.state[8] = 1;
                if(world.hero.counters[4] > 0)
                    damage = damage * (100 + world.hero.counters[4]) / 100;
                else
                    damage <<= 1;
                world.shakeTimer = 10;
            } else
            {
                target.state[8] = 0;
            }
        } else
        {
            // Enemy damage is half of power minus the hero's stat 3. A plain hit is critical when
            // a 0–99 roll is below stats[2]; here that only sets the flag and shakes the screen.
            damage = power - world.hero.getStat(3);
            damage /= 2;
            int roll = GameCore.random(100);
            if(-1 == skill && roll < stats[2])
            {
                world.shakeTimer = 10;
                target.state[8] = 1;
            } else
            {
                target.state[8] = 0;
            }
        }
        return damage;
    }

    /**
     * Chooses actions for kinds outside the chooseAction set. The hero and units in their hit
     * reaction idle. Otherwise the unit tries to walk: toward the hero when it is in sight, else
     * (50% of rolls, 20% for kind 49) onward or back. With no walk, the unit idles with attrs[10]
     * set to 4 or attacks if a swing reaches.
     */
    public final void decideAction(int unitKind)
    {
        if(animations == null)
            return;
        if(unitKind == 0)
        {
            setAction(attrs[8], 0);
            return;
        }
        if(attrs[9] == 2)
        {
            setAction(attrs[8], 0);
            attrs[10] = 2;
            return;
        }
        byte dirs[] = {
            0, 1
        };
        boolean move = true;
        if(kind != 49 && inAttackRange(world.hero))
            if(kind == 40)
            {
                dirs = new byte[4];
                for(int j = 0; j < dirs.length; j++)
                    dirs[j] = (byte)j;

                fillAllDirections(dirs, world.hero.state[0], world.hero.state[1]);
            } else
            {
                fillDirectionsTowards(dirs, world.hero.state[0], world.hero.state[1]);
            }
        else
        {
            int roll = GameCore.random(100);
            if(kind == 49 && roll < 20 || kind != 49 && roll < 50)
            {
                dirs[0] = attrs[8];
                dirs[1] = (byte)((attrs[8] + 1) % 2);
            } else
            {
                move = false;
            }
        }
        // For kind 40, when pickEdgeDir accepts, the unit snaps to its tile and routes with
        // PathFinder to the tile stored in attrs[14], attrs[15], entering action 12.
        if(kind == 40)
            if(pickEdgeDir(dirs))
            {
                Vector frontier = new Vector();
                setTilePos(attrs[0], attrs[1], true);
                if(attrs[0] <= 28 || attrs[0] > 28)
                    attrs[14] = 27;
                else
                    attrs[14] = attrs[0];
                if(attrs[1] <= 10 || attrs[1] > 16)
                    attrs[15] = 15;
                else
                    attrs[15] = attrs[1];
                path = (new PathFinder(this, frontier, attrs[0], attrs[1], attrs[14], attrs[15], GameCore.pathGrid, world.collisionMap)).route;
                pathIndex = 0;
                stepCount = 0;
                lastDir = -1;
                setAction(attrs[8], 12);
                return;
            }
        if(move)
        {
            int range = getRange();
            for(int i = 0; i < dirs.length; i++)
            {
                Unit blocker;
                if((blocker = world.moveUnit(this, range, dirs[i])) == null || blocker == world.hero || blocker.state[5] < 0)
                {
                    setAction(dirs[i], 1);
                    return;
                }
            }

            return;
        }
        if(kind == 40)
        {
            if(GameCore.random(100) < 70)
            {
                setAction(attrs[8], 0);
                attrs[10] = 4;
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                attackTarget(directionTo(world.hero));
        } else
        {
            if(GameCore.random(100) < 50)
            {
                setAction(attrs[8], 0);
                attrs[10] = 4;
                return;
            }
            if(kind != 48 && kind != 49 && checkSkillReach(world.hero, directionTo(world.hero)))
                attackTarget(directionTo(world.hero));
        }
    }

    /**
     * Facing 0 when the target is strictly to the right, 1 otherwise (ties face 1); a null target
     * keeps the current facing.
     */
    private int directionTo(Unit unit)
    {
        if(unit == null)
            return attrs[8];
        if(unit.state[0] > state[0])
            return 0;
        else
            return 1;
    }

    /**
     * Writes a four-way direction into dirs[0] from tile tests and returns whether it did so;
     * callers then route with PathFinder instead of stepping.
     */
    private boolean pickEdgeDir(byte dirs[])
    {
        boolean chosen = false;
        if(attrs[0] <= 28 || attrs[0] > 28 || attrs[1] <= 10 || attrs[1] > 16)
        {
            if(attrs[0] > 28 && attrs[0] <= 28)
            {
                if(attrs[1] <= 10 || attrs[1] > 16)
                    if(attrs[1] <= 10)
                        dirs[0] = 0;
                    else
                        dirs[0] = 2;
            } else
            if(attrs[0] <= 28)
                dirs[0] = 1;
            else
                dirs[0] = 3;
            chosen = true;
        }
        return chosen;
    }

    /**
     * Compares tile gaps on each axis separately: with stats[4] 3, a hero 3 columns and 2 rows
     * away is in range, and one 4 columns away is not.
     */
    private boolean inAttackRange(Unit unit)
    {
        // The reach (sight) is stats[4] tiles on both axes.
        return Math.abs(attrs[0] - unit.attrs[0]) <= stats[4] && Math.abs(attrs[1] - unit.attrs[1]) <= stats[4];
    }

    // Moves the unit down until it lands on something
    public final void settleOnGrid()
    {
        while(world.moveUnit(this, GameCore.tileSize[1] / 2, 3) == null) ;
    }

    /**
     * Drops loot after a death. A coin item of tier stats[7] appears one tile above the unit when
     * the tier is under 5. On a stats[8] percent roll, and only if items of kind stats[9] exist,
     * one item drops on the unit's tile; for kinds up to 10, a quarter of drops take the first
     * candidate outright.
     */
    private void dropItems()
    {
        if(kind == 0)
            return;
        int coinTier = stats[7];
        int coinItem = world.canvas.coinItemBase + coinTier;
        if(coinTier < 5)
        {
            Item coin = new Item(world, 0, 0, coinItem, coinTier);
            coin.setTilePos(attrs[0], attrs[1] - 1, true);
            world.items.addElement(coin);
        }
        Vector candidates;
        if(GameCore.random(100) < stats[8] && (candidates = findItemsOfKind(stats[9])).size() > 0)
        {
            // The roll spans the summed rarityWeights from index stats[10] onward. Each weight
            // from index 3 down to 0 is then compared with the roll on its own; the first one
            // larger than the roll sets the rarity, and if none is larger the rarity stays 0.
            // Weights 60, 25, 10, 5 and a roll of 7 give rarity 2.
            int totalWeight = 0;
            for(int i = stats[10]; i < GameCore.rarityWeights.length; i++)
                totalWeight += GameCore.rarityWeights[i];

            int roll = GameCore.random(totalWeight);
            int rarity = 0;
            int itemId;
            if(stats[9] <= 10)
            {
                if(GameCore.random(4) < 1)
                    itemId = ((Integer)candidates.elementAt(0)).intValue();
                else
                    itemId = ((Integer)candidates.elementAt(GameCore.random(candidates.size()))).intValue();
            } else
            {
                itemId = ((Integer)candidates.elementAt(GameCore.random(candidates.size()))).intValue();
            }
            // Only positive ids drop, so id 0 never appears as loot.
            if(itemId > 0)
            {
                if(roll < GameCore.rarityWeights[3])
                    rarity = 3;
                else
                if(roll < GameCore.rarityWeights[2])
                    rarity = 2;
                else
                if(roll < GameCore.rarityWeights[1])
                    rarity = 1;
                else
                if(roll < GameCore.rarityWeights[0])
                    rarity = 0;
                String name[] = {
                    ""
                };
                world.hero.itemInfo(itemId, 0, name);
                Item drop = new Item(world, 0, 0, itemId, rarity);
                drop.setTilePos(attrs[0], attrs[1], true);
                world.items.addElement(drop);
            }
        }
    }

    /**
     * Lists the ids whose item kind (itemInfo field 10) equals itemKind, possibly none. The id
     * count is (table size − 2) / 2, so a 42-entry table covers ids 0 to 19.
     */
    public final Vector findItemsOfKind(int itemKind)
    {
        Vector found = new Vector();
        int itemCount = (world.canvas.itemTable.size() - 2) / 2;
        for(int id = 0; id < itemCount; id++)
            if(world.hero.itemInfo(id, 10, null) == itemKind)
                found.addElement(new Integer(id));

        return found;
    }

    /**
     * Pixels moved per walk step; 6 before stats are loaded.
     */
    public int getRange()
    {
        if(stats == null)
            return 6;
        else
            return stats[6];
    }

    /**
     * Orders facing directions for trying moves. For a two-entry array, a target mostly to the
     * right gives 0,1 and one mostly to the left gives 1,0. When the vertical gap is larger,
     * nothing is preferred and the pair is swapped on a coin flip. Longer arrays also get random
     * swaps among the later entries.
     */
    public final void fillDirectionsTowards(byte dirs[], int targetX, int targetY)
    {
        for(byte d = 0; d < dirs.length; d++)
            dirs[d] = d;

        int preferred = 0;
        if(targetX - state[0] > 0 && targetX - state[0] >= Math.abs(targetY - state[1]))
        {
            byte swap = dirs[0];
            dirs[0] = dirs[0];
            dirs[0] = swap;
            preferred++;
        }
        if(targetX - state[0] < 0 && targetX - state[0] <= -Math.abs(targetY - state[1]))
        {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[1];
            dirs[1] = swap;
            preferred++;
        }
        for(int i = 0; i < preferred / 2; i++)
            if(GameCore.random(2) > 0)
            {
                byte swap = dirs[i];
                dirs[i] = dirs[(preferred - 1) - i];
                dirs[(preferred - 1) - i] = swap;
            }

        for(int i = 0; i < (dirs.length - preferred) / 2; i++)
            if(GameCore.random(2) > 0)
            {
                byte swap = dirs[i + preferred];
                dirs[i + preferred] = dirs[dirs.length - 1 - i];
                dirs[dirs.length - 1 - i] = swap;
            }

    }

    /**
     * Four-way version in kind 40's numbering, which turnTable maps to move directions 3, 0, 2, 1.
     * When one axis strictly dominates, its direction moves to the front: right gives 1, left 3,
     * larger y 0, smaller y 2, so a target to the left yields 3,1,2,0. Entries 1 and 3 are then
     * swapped on a coin flip.
     */
    private void fillAllDirections(byte dirs[], int targetX, int targetY)
    {
        for(byte d = 0; d < dirs.length; d++)
            dirs[d] = d;

        int preferred = 0;
        if(targetX - state[0] > 0 && targetX - state[0] >= Math.abs(targetY - state[1]))
        {
            byte swap = dirs[0];
            dirs[0] = dirs[1];
            dirs[1] = swap;
            preferred++;
        }
        if(targetX - state[0] < 0 && targetX - state[0] <= -Math.abs(targetY - state[1]))
        {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[3];
            dirs[3] = swap;
            preferred++;
        }
        if(targetY - state[1] > 0 && targetY - state[1] >= Math.abs(targetX - state[0]))
        {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[0];
            dirs[0] = swap;
            preferred++;
        }
        if(targetY - state[1] < 0 && targetY - state[1] <= -Math.abs(targetX - state[0]))
        {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[2];
            dirs[2] = swap;
            preferred++;
        }
        for(int i = 0; i < preferred / 2; i++)
            if(GameCore.random(2) > 0)
            {
                byte swap = dirs[i];
                dirs[i] = dirs[(preferred - 1) - i];
                dirs[(preferred - 1) - i] = swap;
            }

        for(int i = 0; i < (4 - preferred) / 2; i++)
            if(GameCore.random(2) > 0)
            {
                byte swap = dirs[i + preferred];
                dirs[i + preferred] = dirs[3 - i];
                dirs[3 - i] = swap;
            }

    }

    /**
     * Body rectangle used for the hero's collision update, centred on x with its bottom half a
     * tile below y: x 100, y 50 and a 16-pixel tile height give 89,14 to 111,58.
     */
    public final short[] hitArea(int x, int y)
    {
        short rect[] = new short[4];
        rect[0] = (short)(-(spriteWidth / 2) + x);
        rect[1] = (short)(-spriteHeight + GameCore.tileSize[1] / 2 + y);
        rect[2] = (short)(spriteWidth / 2 + x);
        rect[3] = (short)(GameCore.tileSize[1] / 2 + y);
        return rect;
    }

    /**
     * Reports whether walking into this unit should start its script. Animated units of kind 0 or
     * below and dying units never do; any other unit needs a positive script id whose script has
     * an event-4 entry.
     */
    public final boolean canUseSkill(int event)
    {
        if(kind <= 0 && animations != null)
            return false;
        if(attrs[9] == 3)
            return false;
        if(attrs[7] > 0)
            return GameCore.hasEvent(world.scripts[attrs[7]], 4, world.scriptParam(-1, attrs[7], 0, false));
        else
            return false;
    }

    /**
     * Runs the given script event for this unit and returns what world.runNotice reports; negative
     * events do nothing. Event 8, the timer event from updateTick, still runs for a dying unit. An
     * unfinished notice is queued and the game state switched, as in die().
     */
    public final boolean castSkill(int event)
    {
        boolean handled = false;
        if(event >= 0)
        {
            if(kind <= 0 && animations != null)
                return false;
            if(attrs[9] == 3 && event != 8)
                return false;
            if(attrs[7] <= 0)
                return false;
            Notice notice = new Notice(attrs[7], event, world.scriptParam(-1, attrs[7], 0, false), this, false);
            handled = world.runNotice(notice);
            if(world.scripts[attrs[7]] != null && notice.step != world.scripts[attrs[7]].length)
            {
                world.notices.addElement(notice);
                world.gameState(0, 14, true);
            }
        }
        return handled;
    }

    /**
     * Restores full HP, returns to the home tile in attrs[2], attrs[3], idles in the current
     * facing and requests a full redraw; stats must already be loaded.
     */
    public final void reset()
    {
        stats[0] = stats[16];
        setTilePos(attrs[2], attrs[3], true);
        setAction(attrs[8], 0);
        world.dirtyFlags = 7;
    }

    /**
     * Creates an Effect owned by this unit and attached to the given formation, at this unit's
     * tile and with the given facing. It is registered in both world.effects and world.units and
     * returned, so callers can set its power in state[7].
     */
    public final Unit spawnChild(int childKind, int formation, int dir, boolean friendly)
    {
        int unitIndex = childKind;
        // An effect kind is matched against the level's unit types; when no type matches, childKind is
        // used directly as the unit index.
        for(int i = 0; i < world.layers[1].length; i++)
        {
            if((world.canvas.animTimes[world.layers[1][i]] >> 4 & 0x3f) != childKind)
                continue;
            unitIndex = world.layers[1][i];
            break;
        }

        Effect effect = new Effect(world, 0, 0, friendly);
        effect.attach(formation, this);
        effect.initialize(attrs[0], attrs[1], unitIndex, 0, 2);
        effect.setAction(dir, 0);
        world.effects.addElement(effect);
        world.addUnit(effect);
        return effect;
    }

    /**
     * Loads one frame's attack box and frameRate. Returns false for a hidden animation (-1), an
     * out-of-range frame or a frame without info, leaving an empty box. Bits 26–29 of the frame
     * info give frameRate, and a 13-bit box index starts at bit 13.
     */
    public final boolean loadBoundsForFrame(int anim, int frame)
    {
        boxBottom = 0;
        boxTop = 0;
        boxRight = 0;
        boxLeft = 0;
        if(anim == -1 || frame >= animations[anim].length)
            return false;
        frameRate = 1;
        int frameInfo;
        if((frameInfo = world.canvas.getFrameInfo(animations[anim][frame])) != -1)
        {
            frameRate = (byte)(frameInfo >> 26 & 0xf);
            short boxIndex;
            // When the low eight bits of that index are all set, the index stays -1.
            if((boxIndex = (byte)(frameInfo >> 13 & 0x1ff)) != -1)
                boxIndex = (short)(frameInfo >> 13 & 0x1fff);
            int boxData;
            if((boxData = world.canvas.getBoxData(boxIndex)) != 0)
            {
                // Each byte stores an offset plus 128: bytes 0x70, 0x60, 0x90 and 0xA0 give a box
                // from (-16, -32) to (16, 32).
                boxLeft = (byte)((byte)(boxData >>> 24) - 128);
                boxTop = (byte)((byte)(boxData >> 16) - 128);
                boxRight = (byte)((byte)(boxData >> 8) - 128);
                boxBottom = (byte)((byte)boxData - 128);
                // open edges extend the box by its own size
                if(boxLeft == -128)
                    boxLeft -= boxRight - boxLeft;
                if(boxTop == -128)
                    boxTop -= boxBottom - boxTop;
                if(boxRight == 127)
                    boxRight += boxRight - boxLeft;
                if(boxBottom == 127)
                    boxBottom += boxBottom - boxTop;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Loads the hit box that other units strike, always from the first frame of animation 0, with
     * the box index in the low 13 bits of the frame info; it also sets frameRate.
     */
    public final void loadHitBox()
    {
        hitBottom = 0;
        hitTop = 0;
        hitRight = 0;
        hitLeft = 0;
        int frameInfo;
        if((frameInfo = world.canvas.getFrameInfo(animations[0][0])) == -1)
            return;
        frameRate = (byte)(frameInfo >> 26 & 0xf);
        short boxIndex;
        if((boxIndex = (byte)(frameInfo & 0x1fff)) != -1)
            boxIndex = (short)(frameInfo & 0x1fff);
        int boxData;
        if((boxData = world.canvas.getBoxData(boxIndex)) != 0)
        {
            hitLeft = (byte)((byte)(boxData >>> 24) - 128);
            hitTop = (byte)((byte)(boxData >> 16) - 128);
            hitRight = (byte)((byte)(boxData >> 8) - 128);
            hitBottom = (byte)((byte)boxData - 128);
        }
    }

    /**
     * Like loadHitBox but for the first frame of a chosen animation; a hidden or empty animation
     * leaves an empty hit box.
     */
    public final void loadFrameBox(int anim, int frame)
    {
        hitBottom = 0;
        hitTop = 0;
        hitRight = 0;
        hitLeft = 0;
        if(anim == -1 || animations[anim].length <= 0)
            return;
        int frameInfo;
        if((frameInfo = world.canvas.getFrameInfo(animations[anim][0])) != -1)
        {
            frameRate = (byte)(frameInfo >> 26 & 0xf);
            short boxIndex;
            if((boxIndex = (byte)(frameInfo & 0x1fff)) != -1)
                boxIndex = (short)(frameInfo & 0x1fff);
            int boxData;
            if((boxData = world.canvas.getBoxData(boxIndex)) != 0)
            {
                hitLeft = (byte)((byte)(boxData >>> 24) - 128);
                hitTop = (byte)((byte)(boxData >> 16) - 128);
                hitRight = (byte)((byte)(boxData >> 8) - 128);
                hitBottom = (byte)((byte)boxData - 128);
            }
        }
    }

    /**
     * Places the unit on a tile that becomes both its current and home position, sets its pixel
     * position, script id and attrs[11], and leaves it hidden until setAction. For a real type it
     * loads timing info, frames and hit box from the canvas tables and takes kind from bits 4–9 of
     * the info. Call it before loadStats, which checks kind.
     */
    public final void initialize(int tileX, int tileY, int unitType, int scriptId, int attr11)
    {
        comboCount = 0;
        attrs[0] = attrs[2] = (byte)tileX;
        attrs[1] = attrs[3] = (byte)tileY;
        inView = false;
        overlayFrames = null;
        world.tileToPixel(attrs[2], attrs[3], state);
        attrs[7] = (byte)scriptId;
        state[5] = -1;
        attrs[11] = (byte)attr11;
        state[6] = (short)unitType;
        // unitType of -1 leaves animations null, which most methods treat as a static object.
        if(unitType != -1)
        {
            info = world.canvas.animTimes[unitType];
            animations = world.canvas.followerSprites[unitType];
            kind = info >> 4 & 0x3f;
            attrs[10] = 2;
            loadHitBox();
        }
        // Resets the static counter shared by all units whenever a kind-37 unit is set up.
        if(kind == 37)
            sharedCounter = 0;
        state[2] = 0;
    }

    /**
     * With inTiles false, x and y are pixels and are divided into tiles; both the current and home
     * tiles are reset.
     */
    public final void setTilePos(int x, int y, boolean inTiles)
    {
        if(!inTiles)
        {
            x /= GameCore.tileSize[0];
            y /= GameCore.tileSize[1];
        }
        // Clearing comboCount makes the next death use the plain action-3 pair. With pixels, x 100
        // and 16-pixel-wide tiles give tile column 6.
        comboCount = 0;
        attrs[0] = attrs[2] = (byte)x;
        attrs[1] = attrs[3] = (byte)y;
        world.tileToPixel(attrs[2], attrs[3], state);
    }

    /**
     * Fills stats from one row of the screen's data table: columns 2 through the second to last
     * map to stats[0] onward, and skipped columns stay 0. Column 1 supplies stats[13..15], and the
     * last column holds the cast list. stats[16] keeps stats[0] as max HP; the chooseAction kinds
     * get a sight range of 10, and kind 43 a step of 8.
     */
    public final void loadStats(int row)
    {
        if(row < 0)
            return;
        attrs[18] = (byte)row;
        int columns = ((int[])Main.screen.dataTable.elementAt(1)).length;
        stats = new int[17];
        for(int column = 2; column < columns - 1; column++)
            if(!GameCanvas.isColumnSkipped(Main.screen.dataTable, column))
                stats[column - 2] = GameCanvas.readField(Main.screen.dataTable, row, column, 0, null, false);

        String digits[] = {
            ""
        };
        GameCanvas.readField(Main.screen.dataTable, row, 1, 0, digits, false);
        // Column 1 is used only when it has at least three characters, each taken as one digit:
        // "253" gives 2, 5 and 3, and stats[14] then becomes 50.
        if(digits[0].length() > 2)
        {
            for(int i = 0; i < 3; i++)
                stats[i + 13] = Integer.parseInt(digits[0].substring(i, i + 1));

        }
        stats[14] *= 10;
        stats[16] = stats[0];
        if(kind == 37 || kind == 46 || kind == 40 || kind == 38 || kind == 36 || kind == 47 || kind == 45 || kind == 33 || kind == 43)
            stats[4] = 10;
        if(kind == 43)
            stats[6] = 8;
        String castList[] = {
            ""
        };
        GameCanvas.readField(Main.screen.dataTable, row, columns - 1, 0, castList, false);
        if(castList[0].length() > 2)
        {
            // pairs of (type, chance); chances are stored cumulatively
            String parts[] = GameCanvas.splitString(castList[0], '|');
            // "4|10|5|25" becomes 4, 10, 5, 35.
            castChances = new short[parts.length];
            int total = 0;
            for(int i = 0; i < castChances.length; i++)
                if(i % 2 == 1)
                {
                    castChances[i] = (short)(total + Integer.parseInt(parts[i]));
                    total = castChances[i];
                } else
                {
                    castChances[i] = (short)Integer.parseInt(parts[i]);
                }

        } else
        {
            castChances = null;
        }
    }

    /**
     * Draws the current frame, the hit spark, the health bar, floating numbers and, for kind 62,
     * subtitles. Hidden units and disabled animated units draw nothing. Kind 63 is drawn at a
     * fixed screen spot offset by its tile values, and only in game state 6 with the overlay
     * visible; other kinds are drawn at their map position minus the camera.
     */
    public void paint(Graphics g, short clipRect[])
    {
        if(state[5] < 0)
            return;
        if(animations != null && disabled)
            return;
        int x;
        int y;
        if(kind == 63)
        {
            if(world.gameState(0, 0, false) != 6 || !GameCanvas.overlayVisible)
                return;
            x = 0 + attrs[0];
            y = 35 + attrs[1];
        } else
        {
            x = (state[0] + world.mapSize[6]) - world.cameraX;
            y = (state[1] + world.mapSize[7]) - world.cameraY;
        }
        world.canvas.drawAnimation(g, animations[state[5]], x, y, Math.min(state[9], animations[state[5]].length - 1), -1, clipRect, kind == 0);
        short bounds[] = {
            0, 0, 0, 0
        };
        // The top of animation 0's first frame anchors the bar and the numbers; a hit box with
        // non-zero sides replaces the horizontal extent.
        world.canvas.computeUnionBounds(0, 0, animations[0][0], bounds, -1);
        if(hitLeft != 0 && hitRight != 0)
        {
            bounds[0] = hitLeft;
            bounds[2] = hitRight;
        }
        // A normal spark is drawn at the hit box centre and a critical one at the screen centre.
        // The spark frame advances once per paint, so its speed follows the paint rate.
        if(effectIndex != -1 && attrs[9] == 2)
        {
            if(state[8] == 0)
                world.canvas.drawFrame(g, world.canvas.hitSpark, x + (hitLeft + hitRight) / 2, y + (hitTop + hitBottom) / 2, effectIndex, -1);
            else
                world.canvas.drawFrame(g, world.canvas.critSpark, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, effectIndex, -1);
            effectIndex++;
            if(effectIndex == effectLength)
                effectIndex = -1;
        }
        g.setColor(255, 0, 0);
        // Shown only in game state 6, for kinds other than 0, while attrs[12] (set on hits) lasts;
        // each paint uses up one.
        if(world.gameState(0, 0, false) == 6 && kind != 0 && attrs[12] > 0)
        {
            attrs[12]--;
            // health bar above the unit
            try
            {
                // The fill is 20 pixels times the HP fraction: 150 of 500 gives 6.
                int barWidth = stats[0] * 20 / stats[16];
                int barX = (state[0] + world.mapSize[6]) - 10;
                int barY = (state[1] + world.mapSize[7]) - (2 - bounds[1]);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(barX, barY, 20, 4);
                g.setColor(255, 0, 0);
                g.fillRect(barX, barY, barWidth, 4);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Kind 46 also shows a text label while its critical flag is set.
            if(state[8] != 0 && kind == 46)
                world.canvas.drawMarkupText(g, GameCanvas.textAt(GameCanvas.texts[16], 23), x - (world.canvas.textWidth(GameCanvas.textAt(GameCanvas.texts[16], 23), true) >> 1), y + bounds[1], 36, 0xff0000);
        }
        if(world.gameState(0, 0, false) == 6 && floatingTexts.size() > 0)
        {
            for(int index = floatingTexts.size() - 1; index >= 0; index--)
            {
                short text[] = (short[])floatingTexts.elementAt(index);
                world.canvas.drawFloatingText(g, x, y + bounds[1], text);
            }

        }
        // Shows subtitle lines three at a time, each page lasting three line-times: 30 frames at
        // delay 4 over 6 lines give 20 ticks a line and a new page every 60 ticks. Key 20 skips by
        // clearing the newest notice's actors, zeroing its timer and advancing its step.
        if(kind == 62)
        {
            int lineTicks = animations[state[5]].length * getFrameDelay() / GameCanvas.subtitleLines.length;
            int page = world.canvas.tickCounter / (lineTicks * 3);
            g.setClip(0, GameCanvas.screenHeight - (Main.screen.lineHeight << 2), GameCanvas.screenWidth, GameCanvas.screenHeight - Main.screen.lineHeight);
            for(int line = page * 3; line < 3 + page * 3 && line < GameCanvas.subtitleLines.length; line++)
                Main.screen.drawMarkupText(g, GameCanvas.subtitleLines[line], (GameCanvas.screenWidth - Main.screen.textWidth(GameCanvas.subtitleLines[line], true)) >> 1, (GameCanvas.screenHeight - (Main.screen.lineHeight << 2)) + (line - page * 3) * Main.screen.lineHeight, 0, -1);

            Main.screen.drawMarkupText(g, "\u8DF3\u8FC7", GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 40, -1);
            if(world.canvas.isKeyDown(20))
            {
                Notice notice = (Notice)world.notices.elementAt(world.notices.size() - 1);
                notice.actors.removeAllElements();
                notice.timer = 0;
                notice.step++;
            }
        }
    }

    /**
     * Draws the overlay animation at map coordinates, with the frame from attrs[17] clamped to its
     * length.
     */
    public void drawOverlay(Graphics g, short clipRect[])
    {
        if(disabled)
            return;
        if(overlayFrames != null)
            world.canvas.drawAnimation(g, overlayFrames, state[0] + world.mapSize[6], state[1] + world.mapSize[7], Math.min(attrs[17], overlayFrames.length - 1), -1, clipRect, false);
    }

    /**
     * Moves to a pixel point only when its tile lies inside the map (mapSize[10] columns by
     * mapSize[11] rows). The tile follows the pixels, the camera follows kind 0, and dirty bits 2
     * and 4 are set; unlike setTilePos, the home tile is left alone.
     */
    public final void moveTo(short x, short y)
    {
        short tile[] = world.convertPoint(x, y, null, true);
        if(tile[0] < 0 || tile[1] < 0 || tile[0] >= world.mapSize[10] || tile[1] >= world.mapSize[11])
            return;
        state[0] = x;
        state[1] = y;
        attrs[0] = (byte)tile[0];
        attrs[1] = (byte)tile[1];
        if(kind == 0)
            world.focusCamera(state[0], state[1], false, false);
        world.dirtyFlags |= 6;
    }

    /**
     * Kind 48 is never pushed.
     */
    private void sendMove(int dir, int distance)
    {
        if(kind == 48)
            return;
        world.moveUnit(this, distance, dir);
    }

    /**
     * Steps along path in action 12, 6 pixels per call toward the current waypoint and clamped
     * onto it; at the end of the route the unit idles. A change of lead direction restarts action
     * 12 facing it. A waypoint 15 pixels to the right takes three calls: 6, 12, then 15.
     */
    private void walkPath(Notice notice, boolean followCamera)
    {
        byte dirs[] = {
            0, 0, 0, 0
        };
        if(pathIndex == path.size())
        {
            setAction(attrs[8], 0);
            return;
        }
        byte waypoint[] = (byte[])path.elementAt(pathIndex);
        short waypointPos[] = {
            (short)(waypoint[0] * GameCore.tileSize[0]), (short)(waypoint[1] * GameCore.tileSize[1])
        };
        world.tileToPixel(waypoint[0], waypoint[1], waypointPos);
        // project far beyond the waypoint to get a stable tile direction
        int farX = (waypointPos[0] - state[0]) * 10 + state[0];
        int farY = (waypointPos[1] - state[1]) * 10 + state[1];
        short farTile[] = world.convertPoint(farX, farY, null, true);
        int dx = farTile[0] - attrs[0];
        int dy = farTile[1] - attrs[1];
        // The axis with the larger tile gap picks the lead direction in dirs[0], where 0 and 1
        // change x up and down, and 3 and 2 change y up and down.
        if(Math.abs(dy) > Math.abs(dx))
        {
            if(dy > 0)
            {
                dirs[0] = 3;
                dirs[3] = 2;
            } else
            {
                dirs[0] = 2;
                dirs[3] = 3;
            }
            if(dx > 0)
            {
                dirs[1] = 0;
                dirs[2] = 1;
            } else
            {
                dirs[1] = 1;
                dirs[2] = 0;
            }
        } else
        {
            if(dx > 0)
            {
                dirs[0] = 0;
                dirs[3] = 1;
            } else
            {
                dirs[0] = 1;
                dirs[3] = 0;
            }
            if(dy > 0)
            {
                dirs[1] = 3;
                dirs[2] = 2;
            } else
            {
                dirs[1] = 2;
                dirs[2] = 3;
            }
        }
        stepCount = 0;
        if(stepCount == 0 && lastDir != dirs[0])
            setAction(dirs[0], 12);
        stepCount++;
        int delay;
        // Advances the frame on the same delay rule as updateTick, wrapping to 0.
        if((delay = getFrameDelay()) < 2 || state[3] % delay == 0)
        {
            state[9]++;
            state[9] %= animations[state[5]].length;
        }
        state[3]++;
        switch(dirs[0])
        {
        case 0:
            if(state[0] < waypointPos[0])
            {
                state[0] += 6;
                if(state[0] > waypointPos[0])
                    state[0] = waypointPos[0];
            }
            break;

        case 1:
            if(state[0] > waypointPos[0])
            {
                state[0] -= 6;
                if(state[0] < waypointPos[0])
                    state[0] = waypointPos[0];
            }
            break;

        case 2:
            if(state[1] > waypointPos[1])
            {
                state[1] -= 6;
                if(state[1] < waypointPos[1])
                    state[1] = waypointPos[1];
            }
            break;

        case 3:
            if(state[1] < waypointPos[1])
            {
                state[1] += 6;
                if(state[1] > waypointPos[1])
                    state[1] = waypointPos[1];
            }
            break;
        }
        short tile[] = world.convertPoint(state[0], state[1], null, true);
        attrs[0] = (byte)tile[0];
        attrs[1] = (byte)tile[1];
        // Reaching the waypoint exactly moves pathIndex on; after the last waypoint the frame
        // resets and the unit idles.
        if(stepCount >= 4 || state[0] == waypointPos[0] && state[1] == waypointPos[1])
        {
            lastDir = attrs[8];
            world.convertPoint(attrs[0] * GameCore.tileSize[0], attrs[1] * GameCore.tileSize[1], null, true);
            pathIndex++;
            if(pathIndex == path.size())
            {
                state[9] = 0;
                setAction(attrs[8], 0);
            }
        }
    }

    /**
     * True when world.findObstacle reports something at distance 1 in direction 3, the direction
     * settleOnGrid moves in; updateTick uses it to start and end falls.
     */
    public final boolean isBlocked()
    {
        if(world.findObstacle(this, 1, 3) != null)
            return true;
        else
            return false;
    }

    // Walks horizontally toward the target tile stored in attrs[14], attrs[15]
    public final void walkToward(Notice notice, boolean followCamera)
    {
        world.trackUnit(this);
        byte dirs[] = {
            0, 0, 0, 0
        };
        int targetX = attrs[14] * GameCore.tileSize[0];
        int targetY = attrs[15] * GameCore.tileSize[1];
        int farX = (targetX - state[0]) * 10 + state[0];
        int farY = (targetY - state[1]) * 10 + state[1];
        int dx;
        // The target is projected ten times farther to settle the column gap, and the walk stops
        // within getRange()/2 columns: a range of 6 stops at a gap of 3 or less.
        if(Math.abs(dx = world.convertPoint(farX, farY, null, true)[0] - attrs[0]) <= getRange() / 2)
        {
            dirs[0] = -1;
            dirs[1] = -1;
        } else
        if(dx > 0)
        {
            dirs[0] = 0;
            dirs[1] = 1;
        } else
        {
            dirs[0] = 1;
            dirs[1] = 0;
        }
        if(dirs[0] == -1)
        {
            // Arrival idles the unit and, for a script walk, removes it from the notice's actors.
            setAction(attrs[8], 0);
            if(notice != null)
            {
                notice.actors.removeElement(this);
                return;
            }
        } else
        {
            // Action 1 is reapplied only when no steps are counted and the facing changes, so the
            // walk animation is not restarted every call.
            if(stepCount == 0 && lastDir != dirs[0])
                setAction(dirs[0], 1);
            lastDir = attrs[8];
            int delay;
            if((delay = getFrameDelay()) < 2 || state[3] % delay == 0)
            {
                state[9]++;
                state[9] %= animations[state[5]].length;
            }
            state[3]++;
            Unit blocker = world.moveUnit(this, getRange(), dirs[0]);
            short tile[] = world.convertPoint(state[0], state[1], null, true);
            attrs[0] = (byte)tile[0];
            attrs[1] = (byte)tile[1];
            // A unit or the ground in the way ends a script's walk where it stopped.
            if(blocker != null && notice != null)
            {
                setAction(attrs[8], 0);
                notice.actors.removeElement(this);
                return;
            }
            int range = getRange();
            short front[];
            // frontPoint gives the next position for the hero's collision rect update.
            short frontX = (front = world.frontPoint(state[0], state[1], range, attrs[8]))[0];
            short frontY = front[1];
            if(this == world.hero)
                world.updateUnitRect(this, hitArea(frontX, frontY));
            // Script walks with followCamera keep the camera on the unit and refresh the view each
            // step.
            if(followCamera)
            {
                world.focusCamera(state[0], state[1], false, true);
                world.dirtyFlags = 3;
                world.refreshView();
            }
        }
    }

    /**
     * A disabled animated unit skips ticks, actions and painting; drawOverlay checks this flag for
     * any unit.
     */
    public boolean disabled = false;
    /**
     * Sprite size, read only by hitArea.
     */
    public int spriteHeight = 44;
    public int spriteWidth = 22;
    /**
     * Category from bits 4–9 of the type info, -1 until initialize loads a type; kind 0 gets the
     * hero's treatment in the bump, drop, camera and map-edge checks.
     */
    public int kind = -1;
    /**
     * Attack box of the current frame relative to the pixel position, set by loadBoundsForFrame.
     */
    public short boxLeft;
    public short boxRight;
    public short boxTop;
    public short boxBottom;
    /**
     * Hit box that other units strike, set by loadHitBox or loadFrameBox.
     */
    public short hitLeft;
    public short hitRight;
    public short hitTop;
    public short hitBottom;
    /**
     * Floating numbers, each a short array of lifetime, age, a value of 9 or 10, and the amount.
     */
    private Vector floatingTexts = new Vector();
    public boolean locked = false;
    int pendingCount = 0;
    private boolean waiting = false;
    private boolean animated = false;
    private boolean animLooped = false;
    private boolean moved = false;
    /**
     * Reaction codes that takeHit stores in lastAction: counter 1, evade 3, defend 5, and combo
     * codes from actionBase 6 upward.
     */
    private int actionCounter = 1;
    private int actionEvade = 3;
    private int actionDefend = 5;
    private int actionBase = 6;
    /**
     * Ticks spent so far in the current evade or defend reaction.
     */
    private int actionStreak = 0;
    private boolean retreating = false;
    /**
     * Selects the death animation pair; takeHit sets it from a combo reaction, and initialize and
     * setTilePos clear it.
     */
    private byte comboCount = 0;
    /**
     * Hits received; kind 43 charges after six, and some choices reset it.
     */
    private int hitsTaken = 0;
    /**
     * Route state for walkPath: the waypoint index into path (byte tile pairs from PathFinder),
     * the step count and the last facing.
     */
    public int pathIndex = 0;
    public int stepCount = 0;
    public int lastDir = 0;
    public Vector path = new Vector();
    public boolean finished = false;
    boolean marked = false;
    private boolean inView;
    /**
     * state holds pixel x and y at 0 and 1, a hidden countdown at 2, frame and overlay tick
     * counters at 3 and 4, the animation index at 5 (negative when hidden), the unit type at 6,
     * the last damage or attack power at 7, the critical flag at 8 and the frame index at 9.
     */
    public short state[];
    /**
     * attrs holds the current tile at 0 and 1, the home tile at 2 and 3, a wait countdown at 4,
     * the script id at 7, facing at 8, action at 9, health-bar ticks at 12, a route target at 14
     * and 15, the rage threshold at rageSlot, the overlay frame at 17 and the stats row at 18.
     */
    public byte attrs[];
    /**
     * The action before the latest setAction.
     */
    int lastState = 0;
    /**
     * From loadStats: HP at 0 and max HP at 16, attack power at 1, critical chance at 2, defence
     * at 3, sight in tiles at 4, wait after attacks at 5, step size at 6, and loot and reward
     * values from 7 to 12; null until loaded.
     */
    public int stats[] = null;
    /**
     * Frame lists per animation from the canvas; null marks a static object.
     */
    public short animations[][];
    /**
     * Spark frame that paint draws, -1 when none; effectLength is that animation's frame count.
     */
    byte effectIndex = -1;
    byte effectLength = 0;
    /**
     * Fall speed in 16.16 fixed point; minSpeed is its whole-pixel floor.
     */
    int rushSpeed = 0;
    int minSpeed = 6;
    /**
     * Type info: the low nibble is the base frame delay and bits 4–9 the kind.
     */
    public int info;
    /**
     * The low nibble is the overlay's base frame delay.
     */
    public int overlayInfo;
    public short overlayFrames[];
    public byte overlaySpeed;
    /**
     * Cast types and cumulative chances in alternating slots; null when the row has no cast list.
     */
    private short castChances[];
    int kindOverride = 0;
    /**
     * False during action 14: collidesWith ignores such targets, and checkSkillReach reports no
     * reach.
     */
    private boolean canHit = true;
    int reserveX = 0;
    int reserveY = 0;
    int idleCount = 0;
    /**
     * Delay multiplier taken from the current frame's info.
     */
    private byte frameRate;
    int maxDistance = 3 * GameCore.tileSize[1];
    public int ticks = 0;
    /**
     * Maps kind 40's four facings to the direction passed to world.moveUnit.
     */
    private byte turnTable[] = {
        3, 0, 2, 1
    };
    /**
     * Reaction of the last hit that did damage, 0 when it did none.
     */
    int lastAction = 0;
    /**
     * Index into attrs of the rage threshold percent that updateTick checks; die clears it.
     */
    public static int rageSlot = 16;
    /**
     * Kind 37's special spawn is allowed only while this is false.
     */
    boolean rangedUsed = false;
    /**
     * Static and shared by all units: kind-37 units starting action 6 count it up, and a kind-37
     * initialize resets it.
     */
    public static byte sharedCounter = 0;
}
