/*
 * Drives an enemy fighter as a state machine. onEnter reads the distances to the player and to a
 * second fighter it may pick to chase, then advances the current state's timers and movement,
 * applies physics and draws. onLeave checks for a landed hit and deals damage based on the state.
 * setState is where each state is entered, setting its speeds, goal point, facing and frame;
 * onEnter then reacts to that state. Idle leads to waiting near the player, and from there to
 * repositioning beside the player or to chasing a fighter found by findNearestTarget. A chase ends
 * in a combo of up to four hits.
 */
package main;

public final class ChaserEnemy extends Fighter {
    private static final int[] initialHealth =      {5000, 5000, 5000};
    /**
     * Tables indexed by variant. The dash speeds drive the drift, repositioning and chase states
     * (23, 25, 27), the chase speeds only state 26, and turnSpeedX the slide of state 33.
     */
    private static final int[] dashSpeedX =         {20480, 8192, 8192};
    private static final int[] dashSpeedY =         {20480, 8192, 8192};
    private static final int[] chaseSpeedX =        {40960, 11468, 11468};
    private static final int[] chaseSpeedY =        {40960, 9011, 9011};
    private static final int[] turnSpeedX =         {40960, 11468, 11468};
    /**
     * The fighter that findNearestTarget picks in state 24 and that state 27 chases; it is dropped
     * when it reaches state 14 or when this enemy is released.
     */
    private Fighter target3;
    /**
     * Swings started in the current combo: state 29 resets it and counts itself, and each of
     * states 30 to 32 adds one, so the combo ends after the fourth.
     */
    private int attackCount;
    /**
     * Set by onLeave when a swing connects and cleared on entering each attack state; it decides
     * whether the combo goes on or the enemy returns to idle.
     */
    private boolean attacking;

    public ChaserEnemy(AnimatedSprite animation, int spawnVariant, int x, int y, int z, int startFacing, int lane) {
        super(3, 0, x, y, z, startFacing, 0);
        flags |= 0x8101;
        sprite = new Sprite(0, animation);
        attachment = new SpriteMath(position, new Vec3(65536, 32768, 131072));
        bounceTimer = ticks = 0;
        attackActive = false;
        // The spawn point, which state 23 compares the position against to detect that it did not
        // move.
        prevPosition = new Vec3(position.x, position.y, position.z);
        stuckTime = 0;
        health = initialHealth[variant];
        fullHealth = health;
        healthGauge = World.scaledHealth(health);
    }

    /**
     * With no player the enemy falls back to idle unless it is drifting (state 23) or active;
     * otherwise the horizontal player distance feeds the waiting and repositioning checks.
     */
    public final void onEnter() {
        Fighter player = World.findPlayer();
        int playerDist = 0;
        if (player == null) {
            if (state != 23 && !isActive())
                setState(3);
        } else {
            playerDist = horizontalDistance(player);
            verticalDistance(player);
        }
        attackActive = false;
        int targetDistX = 0; int targetDistY = 0;
        // While chasing, the distances to the chosen fighter decide when the combo starts; once
        // that fighter enters state 14 the chase is abandoned.
        if (state == 27 && target3 != null) {
            targetDistX = horizontalDistance(target3);
            targetDistY = verticalDistance(target3);
            if (target3.state == 14) {
                target3 = null;
                setState(3);
            }
        }
        // A pending recoverTimer forces idle from any state except drift and idle, where it is
        // counted down instead.
        if (state != 23 && state != 3)
            if (recoverTimer > 0)
                setState(3);
        // States 5 to 22 are shared reactions run by runAction, except 17, whose end leads into
        // the slide of state 33.
        if (5 <= state && state <= 22 && state != 17)
            runAction(state, motionSteps);
        else
            switch (state) {
                case 2:
                    if (moveTowardTarget())
                        markDead();
                    break;
                case 0:
                    setState(3);
                    // falls through to the idle handling
                case 3:
                    signature = 0; attackId = 0;
                    velocity.set(0, 0, velocity.z);
                    // Idle waits out recoverTimer. Then, with a player present, it goes to drift
                    // (23) if the player is defeated and to waiting (24) otherwise; without a
                    // player it re-arms a 10-tick wait.
                    if (recoverTimer > 0)
                        --recoverTimer;
                    else if (player != null)
                        setState(World.playerDefeated ? 23 : 24);
                    else
                        recoverTimer = 10;
                    break;
                case 4:
                    signature = 0; attackId = 0;
                    break;
                case 17:
                    if (frameEnded)
                        setState(33);
                    break;
                case 23:
                    // Moves by the speeds set on entry. When both coordinates still equal
                    // prevPosition, the vertical direction is reversed, and the enemy is removed
                    // as soon as isNear(0, 0) fails.
                    poseTimer = 99;
                    position.x += slideX; position.y += slideY;
                    if (position.x == prevPosition.x && position.y == prevPosition.y)
                        slideY = -slideY;
                    if (!isNear(0, 0))
                        markDead();
                    break;
                case 24:
                    if (World.playerDefeated) {
                        setState(23);
                        break;
                    }
                    // Every 16 ticks it switches to frame 2, and it returns to frame 1 when that
                    // frame ends.
                    if (elapsed % 16 == 0)
                        playFrame(2);
                    if (frameEnded)
                        playFrame(1);
                    // Once elapsed exceeds bounceTimer (16 plus random(16)), it looks for a
                    // grounded fighter with any of flags 0x600 within 0xa0000 horizontally.
                    // Failing that, a player farther than 409600 makes it reposition.
                    if (bounceTimer < elapsed && (target3 = findNearestTarget(this, 0x600, 0xa0000, getHeight())) != null) {
                        setState(27);
                        break;
                    }
                    if (409600 < playerDist) {
                        setState(25);
                        break;
                    }
                    break;
                case 25:
                    if (World.playerDefeated) {
                        setState(23);
                        break;
                    }
                    // Repositioning stops on reaching the goal exactly or once the player is
                    // closer than 204800.
                    stepTowardTarget();
                    if (position.x == target.xPos && position.y == target.yPos || 204800 > playerDist)
                        setState(3);
                    break;
                case 27:
                    if (World.playerDefeated) {
                        setState(23);
                        break;
                    }
                    // Keeps the goal 204800 to one side of the chased fighter, on the side
                    // compareX picks. The combo starts when the horizontal gap is in (163840,
                    // 204800] and the vertical gap is under 40960; a gap of 180000 by 20000 starts
                    // it.
                    target.xPos = target3.position.x + 204800 * (compareX(target3) == 0 ? -1 : 1);
                    target.yPos = target3.position.y;
                    stepTowardTarget();
                    if (163840 < targetDistX && 204800 >= targetDistX && 40960 > targetDistY)
                        setState(29);
                    break;
                case 28:
                    // A short pause after the opening swing: after 5 ticks the combo goes on only
                    // if that swing landed.
                    if (5 < elapsed)
                        if (attacking)
                            setState(30);
                        else
                            setState(3);
                    break;
                case 29:
                    if (frameEnded)
                        setState(28);
                    break;
                case 30:
                case 31:
                case 32:
                    // Each landed swing advances one state until four swings have started.
                    // Entering 29 sets the count to 1, and 30, 31 and 32 raise it to 2, 3 and 4,
                    // so a landed hit in state 32 goes to idle. A miss also returns to idle.
                    if (frameEnded)
                        if (attacking) {
                            int nextState;
                            if (4 > attackCount)
                                nextState = ++state;
                            else
                                nextState = 3;
                            setState(nextState);
                        } else
                            setState(3);
                    break;
                case 33:
                    // Slides by slideX, set from turnSpeedX on entry, only during the first 16
                    // ticks.
                    if (16 > elapsed)
                        position.x += slideX;
                    if (frameEnded)
                        setState(3);
                    break;
                case 34:
                    // After 5 ticks the held partner is hit with grab code 2 and let go, and the
                    // enemy slides off in state 33.
                    if (5 < elapsed) {
                        partner.receiveHit(this, signature, 2, facing, 0);
                        partner = null;
                        setState(33);
                    }
                    break;
            }
        super.updatePhysics();
        draw();
    }

    /**
     * Checks for hits only while actionTimer is 0. It strikes the first actor in list order that
     * has any of flags 0xe00 and is within reach 81920, so at most one fighter is hit per call.
     */
    public final void onLeave() {
        final int maxRange = 81920;
        if (actionTimer != 0) return;
        draw();
        for (int i = 0; i < World.actors.size(); ++i) {
            Fighter enemy = (Fighter)World.actors.elementAt(i);
            if ((enemy.flags & 0xe00) != 0 && canAttack(enemy, maxRange)) {
                attacking = true;
                setSignature(0);
                int dmg = 0;
                // Damage grows along the combo: 500 for the opener, then 1000, 1500 and 2000 for
                // the later swings and the slide. Other states deal 0.
                switch (state) {
                    case 29: dmg = 500; break;
                    case 30: dmg = 1000; break;
                    case 31: dmg = 1500; break;
                    case 32:
                    case 33:
                        dmg = 2000; break;
                }
                enemy.receiveHit(this, signature, grabCode, facing, dmg);
                // Frame 3 launches a grounded victim with an upward z velocity of 32768, and
                // raises it one unit so it is no longer at z 0.
                if (frame == 3 && enemy.position.z == 0) {
                    enemy.velocity.z = 32768;
                    ++enemy.position.z;
                }
                enemy.poseTimer = 3;
                enemy.spawnSpark(0, 0, 40);
                // Starts a 2-tick hit pause unless one is already running.
                if (pauseTimer == 0)
                    pauseTimer = 2;
                break;
            }
        }
    }

    /**
     * startAction works out the reaction to the hit; only a positive result is a state to enter.
     */
    public final void receiveHit(Fighter attacker, int attackSig, int attackGrab, int atkDirection, int incomingDmg) {
        int nextState;
        if ((nextState = startAction(attacker, attackSig, attackGrab, atkDirection, incomingDmg)) > 0)
            setState(nextState);
    }

    /**
     * Once the current action is over, enters state 15 with subState 2. In setState this sets a
     * 12-tick action and pose timer and pushes the enemy at 16384 away from side.
     */
    public final void onDefeat() {
        if (isActionOver()) {
            subState = 2;
            setState(15);
        }
    }

    public final void onTick() {
        Renderer.add(sprite);
    }

    public final void onRelease() {
        target3 = null;
        dispose();
    }

    /**
     * Hittable only with poseTimer at or below 0 and not waiting. It must then be in states 3, 4,
     * 24, 25 or 27, or in state 15 with subState 1; state 15 with any other subState falls into
     * the default and returns false.
     */
    public final boolean isTargetable() {
        if (poseTimer <= 0 && !waiting) {
            switch (state) {
                case 3: case 4: case 24: case 25: case 27: break;
                case 15: if (subState == 1) break;
                default: return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the closest fighter that meets every condition, or null. The fighter must be
     * grounded and not disabled, have flag 0x8000 and any bit of flagFilter, lie more than 16384
     * and at most maxDistance away horizontally, and less than maxHeight away vertically. A
     * subject off the ground finds nothing. Actors with bit 0x80000000 set are skipped, and on
     * equal distances the earlier actor stays because the test is strict.
     */
    public static Fighter findNearestTarget(Fighter subject, int flagFilter, int maxDistance, int maxHeight) {
        // The starting bound: any candidate must also be closer than this.
        int minDist = 4091904;
        Fighter nearest = null;
        if (subject.position.z != 0)
            return null;
        for (int i = 0; i < World.actors.size(); ++i) {
            Fighter fighter;
            if (((fighter = (Fighter)World.actors.elementAt(i)).flags & 0x80000000) != 0) continue;
            if (fighter.position.z == 0)
                if ((fighter.flags & 0x8000) != 0 && (fighter.flags & flagFilter) != 0) {
                    int dist;
                    if ((dist = subject.horizontalDistance(fighter)) < minDist && 16384 < dist && dist <= maxDistance && subject.verticalDistance(fighter) < maxHeight)
                        if (!fighter.isDisabled()) {
                            nearest = fighter;
                            minDist = dist;
                        }
                }
        }
        return nearest;
    }

    // Steps toward the target point, limited to the current slide speed on each axis.
    private void stepTowardTarget() {
        Fighter player = World.findPlayer();
        // Also counts bounceTimer down and ticks up. While chasing, it faces the goal every third
        // tick; otherwise it faces the player every fourth tick.
        if (bounceTimer > 0)
            --bounceTimer;
        ++ticks;
        if (state == 27) {
            if (ticks % 3 == 0)
                facing = position.x < target.xPos ? 0 : 1;
        } else if (player != null)
            if ((ticks & 3) == 0)
                facing = compareX(player);
        int dx, dy;
        // Clamps each axis so the step never overshoots. With slideX 20480 and a goal 100000
        // ahead, it moves 20480; with a goal 5000 ahead, it lands on the goal exactly, which lets
        // state 25 test arrival by equality.
        if ((dx = target.xPos - position.x) > slideX)
            dx = slideX;
        else if (dx < -slideX)
            dx = -slideX;
        if ((dy = target.yPos - position.y) > slideY)
            dy = slideY;
        else if (dy < -slideY)
            dy = -slideY;
        position.x += dx; position.y += dy;
    }

    /**
     * Stores the new state before setting up that state's speeds, goal, facing and frame, which
     * onEnter then uses.
     */
    public final void setState(int st) {
        Fighter plr = World.findPlayer();
        state = st;
        clearPosition();
        switch (st) {
            case 2:
                playFrame(0);
                break;
            case 3: case 4:
                playFrame(1);
                break;
            case 5:
                velocity.set(0, 0, velocity.z);
                playFrame(12);
                break;
            case 7:
                trackPlayer(this);
                playFrame(0);
                break;
            case 8:
                chooseEscapeTarget(this);
                playFrame(0);
                break;
            case 12: case 13:
                velocity.set(0, 0, velocity.z);
                playFrame(5);
                break;
            case 14:
                velocity.set(0, 0, velocity.z);
                stunTimer = 32;
                playFrame(10);
                break;
            case 15:
                velocity.set(0, 0, velocity.z);
                switch (subState) {
                    case 2:
                        // Knockdown sets a 12-tick action and pose timer and a push of 16384 away
                        // from side; the return skips the trailing break.
                        actionTimer = poseTimer = 12;
                        facing = side;
                        velocity.x = facing == 0 ? -16384 : 16384;
                        playFrame(9);
                        return;
                    default:
                        facing = side;
                        playFrame(8);
                        break;
                }
                break;
            case 17:
                // Turns around before the frame whose end leads into the slide of state 33.
                facing ^= 1;
                playFrame(6);
                break;
            case 23:
                // The drift runs toward positive x only on stage 7 and toward negative x
                // elsewhere, with facing matching the sign.
                slideX = dashSpeedX[variant] * (World.stage == 7 ? 1 : -1);
                facing = slideX < 0 ? 1 : 0;
                slideY = dashSpeedY[variant];
                playFrame(0);
                break;
            case 24:
                grabCode = 1;
                // The random wait before state 24 may look for a fighter to chase.
                bounceTimer = World.random(16) + 16;
                playFrame(1);
                break;
            case 25:
                slideX = dashSpeedX[variant]; slideY = dashSpeedY[variant];
                // The goal is 204800 to the player's side picked by compareX, plus a vertical
                // offset. The subtraction binds before the shift, so random(100) returning 30
                // gives (50 - 30) << 12 = 81920.
                target.xPos = plr.position.x + 204800 * (compareX(plr) == 0 ? -1 : 1);
                target.yPos = plr.position.y + (50 - World.random(100) << 12);
                clampTargetY();
                playFrame(0);
                break;
            case 26:
                slideX = chaseSpeedX[variant]; slideY = chaseSpeedY[variant];
                playFrame(0);
                break;
            case 27:
                slideX = dashSpeedX[variant]; slideY = dashSpeedY[variant];
                playFrame(0);
                break;
            case 28:
                playFrame(1);
                break;
            case 29:
                attacking = false;
                // Opening a combo faces the chosen fighter and resets the count; the fall-through
                // then counts this first swing.
                if (target3 != null)
                    facing = compareX(target3);
                attackCount = 0;
                // falls through: the first attack of a combo
            case 30:
                attacking = false;
                ++attackCount;
                grabCode = 1;
                playFrame(2);
                break;
            case 31:
                attacking = false;
                ++attackCount;
                grabCode = 1;
                playFrame(3);
                break;
            case 32:
                attacking = false;
                ++attackCount;
                // The final swing uses grab code 2, where the earlier swings use 1.
                grabCode = 2;
                playFrame(4);
                break;
            case 33:
                grabCode = 2;
                // The slide direction follows facing: positive when facing is 0.
                slideX = turnSpeedX[variant] * (facing == 0 ? 1 : -1);
                playFrame(7);
                return;
            case 34:
                // A throw needs a held partner; without one the enemy goes idle instead.
                if (partner == null) {
                    setState(3);
                    return;
                }
                facing = compareX(plr);
                throwPartner(true, 0x1a000);
                playFrame(5);
                break;
        }
    }
}
