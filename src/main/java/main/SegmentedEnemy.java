/*
 * Drives a heavier enemy fighter whose movement partly follows the directional keys and whose
 * charge leaves four trail images behind it. onEnter reads the distances to the player and runs
 * the current state's movement and transitions. It then applies physics, shifts the trail during
 * the charge and, on stage 2, changes the music track as health falls. onLeave fires a ranged
 * attack whose delay depends on state and difficulty. setState must store the new state before
 * calling getSpeedX and getSpeedY, because both choose per-state speed tables, scaled by
 * World.speedScale. draw and onTick add the trail images to the body sprite.
 */
package main;

public final class SegmentedEnemy extends Fighter {
    private static final int[] startHealth =        {20000, 20000};
    /**
     * Per-variant speed tables used by getSpeedX and getSpeedY: dash for states 25, 27 and 29 (and
     * vertically 24), chase for 28, turn for 30, and boost for the charge in 32.
     */
    private static final int[] dashSpeedX =         {10240, 8192, 8192};
    private static final int[] dashSpeedY =         {18432, 8192, 8192};
    private static final int[] chaseSpeedX =        {24576, 23756, 23756};
    private static final int[] chaseSpeedY =        {22118, 21299, 21299};
    private static final int[] turnSpeedX =         {24576, 23756, 23756};
    private static final int[] turnSpeedY =         {22118, 21299, 21299};
    private static final int[] boostSpeedX =        {35225, 23756, 23756};
    private static final int[] boostSpeedY =        {13107, 21299, 21299};
    /**
     * Which half of the weave in state 27 is running; flipped every 30 ticks.
     */
    private int vAngle;
    /**
     * Counts the music changes on stage 2 from 0 to 3, so each track switch happens once per
     * instance.
     */
    private int musicPhase;
    /**
     * One array shared by all instances; each constructor fills its four entries with new sprites.
     */
    private static Sprite[] trailImages;
    /**
     * Where the four trail images are drawn; entry 0 holds the newest position.
     */
    private Vec3[] trailPositions;

    /**
     * Ranged attack delays by [difficulty row][variant]; row 1 is used on difficulty 2.
     */
    private static final int[][] attackDelays = {{1400, 1400, 1400}, {1400, 1400, 1400}};
    private static final int[][] burstDelays = {{1800, 1800, 1800}, {1800, 1800, 1800}};

    static {
        int[] sampleDelays = {35, 50, 25};
        int[] sampleWeights = {15, 45};
    }

    public SegmentedEnemy(AnimatedSprite context, int type, int x, int y, int z, int facingDir, int lane) {
        super(11, type, x, y, z, facingDir, lane);
        flags |= 0x8401;
        sprite = new Sprite(0, context);
        if (trailImages == null) {
            trailImages = new Sprite[4];
        }
        trailPositions = new Vec3[4];
        for (int i = 0; i < 4; ++i) {
            // Each trail sprite starts on frame 4 with frame index 2, flipped to match the initial
            // facing.
            trailImages[i] = new Sprite(0, context);
            trailPositions[i] = new Vec3(0, 0, 0);
            trailImages[i].setFrame(4);
            trailImages[i].setFlip(facing == 0 ? 0 : 65536);
            trailImages[i].setFrameIndex(2);
            trailImages[i].delay = 383;
        }
        attachment = new SpriteMath(position, new Vec3(65536, 32768, 131072));
        bounceTimer = vAngle = ticks = musicPhase = 0;
        attackActive = false;
        health = startHealth[variant];
        fullHealth = health;
        healthGauge = World.scaledHealth(health);
    }

    /**
     * With no player the enemy falls back to idle unless it is held in state 23 or active;
     * otherwise the gaps to the player drive most transitions.
     */
    public final void onEnter() {
        Fighter player = World.findPlayer();
        int distX = 0; int distY = 0;
        if (player == null) {
            if (state != 23 && !isActive())
                setState(3);
        } else {
            distX = horizontalDistance(player);
            distY = verticalDistance(player);
        }
        attackActive = false;
        if (state != 3 && recoverTimer > 0 && state != 23)
            setState(3);
        // Reaction states 6 to 22 go to runAction. State 5 is handled below, because its end can
        // lead straight into the charge.
        if (5 < state && state <= 22)
            runAction(state, motionSteps);
        else
            switch (state) {
                case 0:
                    // Flag 0x8000000 holds the enemy in state 23 until that flag is cleared.
                    if ((flags & 0x8000000) != 0) {
                        setState(23);
                        break;
                    }
                    setState(3);
                    // falls through to the idle handling
                case 3:
                    signature = 0; attackId = 0;
                    // Idle zeroes velocity on all three axes and waits out recoverTimer. Then,
                    // with a player present, it hands control to state 25.
                    velocity.set(0, 0, 0);
                    if (recoverTimer > 0)
                        --recoverTimer;
                    else if (player != null)
                        setState(25);
                    else
                        recoverTimer = 10;
                    break;
                case 5:
                    // When the frame ends, a player within 245760 horizontally and 40960
                    // vertically is charged; otherwise it returns to idle.
                    if (frameEnded)
                        if (player != null && 245760 > distX && 40960 > distY)
                            setState(32);
                        else
                            setState(3);
                    break;
                case 4:
                    signature = 0; attackId = 0;
                    break;
                case 23:
                    if ((flags & 0x8000000) == 0)
                        setState(3);
                    break;
                case 25:
                    // Moves by the held directional keys at dash speed: 8192 raises y, 32768
                    // lowers it, 4096 lowers x and 16384 raises it. Only one key per axis counts,
                    // the first in each pair.
                    if (KeyState.isActive(8192))
                        position.y += getSpeedY();
                    else if (KeyState.isActive(32768))
                        position.y -= getSpeedY();
                    if (KeyState.isActive(4096))
                        position.x -= getSpeedX();
                    else if (KeyState.isActive(16384))
                        position.x += getSpeedX();
                    // Transitions are tried in order. Player flag 0x20000 attacks, and a
                    // horizontal gap under 409600 backs off. Not facing the player charges, and no
                    // key held starts the weave. Being away from the stage edge heads for the edge
                    // point.
                    if ((player.flags & 0x20000) != 0)
                        setState(31);
                    else if (409600 > distX)
                        setState(29);
                    else if (!isFacing(player))
                        setState(32);
                    else if (!directionHeld())
                        setState(27);
                    else if (!isNearStageEdge())
                        setState(30);
                    break;
                case 27:
                    // bounceTimer counts 30 ticks per half cycle; at 0 it is reset, and vAngle
                    // flips the direction of travel.
                    if (bounceTimer > 0)
                        --bounceTimer;
                    else {
                        bounceTimer = 30;
                        vAngle ^= 1;
                    }
                    if ((elapsed & 3) == 0)
                        facing = compareX(player);
                    // Each tick moves 5461 in x and 5461 in y, and the y direction flips halfway
                    // through the half cycle. The moves made with bounceTimer at 30 to 16 and at
                    // 15 to 1 number 15 each, so y ends where it started while x moves 30 × 5461 =
                    // 163830.
                    if (vAngle == 0) {
                        position.x += 5461;
                        if (15 >= bounceTimer)
                            position.y -= 5461;
                        else
                            position.y += 5461;
                    } else {
                        position.x -= 5461;
                        if (15 < bounceTimer)
                            position.y -= 5461;
                        else
                            position.y += 5461;
                    }
                    // A horizontal gap under 409600 backs off first, then player flag 0x20000
                    // starts the attack.
                    if (409600 > distX) {
                        setState(29);
                        break;
                    }
                    if ((player.flags & 0x20000) != 0) {
                        setState(31);
                        break;
                    }
                    if (204800 > distX && 40960 > distY) {
                        if (startHealth[variant] / 2 < health)
                            setState(31);
                        else
                            setState(32);
                        break;
                    }
                    // Every 120 elapsed ticks it closes in through state 28. Otherwise held keys
                    // return control to state 25, and being away from the stage edge heads for the
                    // edge point.
                    if (elapsed % 120 == 0)
                        setState(28);
                    else if (directionHeld())
                        setState(25);
                    else if (!isNearStageEdge())
                        setState(30);
                    break;
                case 28:
                    // The goal is 204800 from the player on the enemy's own side and 40960 lower
                    // in y. Coming within 20480 on both axes attacks, and after 60 ticks it gives
                    // up.
                    if (player.position.x < position.x)
                        target.xPos = player.position.x + 204800;
                    else
                        target.xPos = player.position.x - 204800;
                    target.yPos = player.position.y - 40960;
                    stepTowardGoal(0);
                    if (isWithin(20480, 20480))
                        setState(31);
                    else if (elapsed - 60 > 0)
                        setState(3);
                    break;
                case 29:
                    if ((ticks & 3) == 0)
                        facing = compareX(player);
                    // Backs away from the player horizontally, and vertically too while the
                    // vertical gap is under 81920.
                    if (position.x < player.position.x)
                        position.x -= getSpeedX();
                    else
                        position.x += getSpeedX();
                    if (81920 > distY)
                        if (position.y < player.position.y)
                            position.y -= getSpeedY();
                        else
                            position.y += getSpeedY();
                    // Attacks a player that is not disabled and lies within 286720 by 40960.
                    // Otherwise it heads for the edge point or, after 30 ticks, idles.
                    if (286720 > distX && 40960 > distY && !player.isDisabled())
                        setState(31);
                    else if (!isNearStageEdge())
                        setState(30);
                    else if (30 < elapsed)
                        setState(3);
                    break;
                case 30:
                    // Travels to the point set on entering state 30. A close player interrupts
                    // with an attack, and arrival returns to idle.
                    stepTowardGoal(0);
                    if (286720 > distX && 40960 > distY && !player.isDisabled()) {
                        setState(31);
                        break;
                    }
                    if (isWithin(0, 0))
                        setState(3);
                    inputFlags = 3;
                    break;
                case 31:
                    if (frameEnded)
                        setState(29);
                    break;
                case 32:
                    // The charge starts after 5 ticks, with bounceTimer counting up from 0. The
                    // enemy moves on the 26 ticks that bring it to 1 through 26, then returns to
                    // idle when it passes 35, ten ticks later.
                    if (5 < elapsed) {
                        ++bounceTimer; ++pauseTimer;
                        if (bounceTimer - 27 < 0) {
                            spawnPuff(30, 0, 0);
                            position.x += slideX; position.y += slideY;
                        }
                        if (bounceTimer - 35 > 0)
                            setState(3);
                    }
                    break;
            }
        super.updatePhysics();
        // shift the trail positions every other tick while boosting
        if (state == 32 && bounceTimer % 2 == 0) {
            // Copying from the back keeps older positions behind. With a shift every second tick,
            // entry i lags the enemy by about 2 × (i + 1) ticks.
            for (int i = 3; i > 0; --i) {
                trailPositions[i].copyFrom(trailPositions[i - 1]);
            }
            trailPositions[0].copyFrom(position);
        }
        // On stage 2 only: track 3 at once, track 2 at 13000 health or less, then track 5 at 3000
        // or less. Each phase is passed once.
        if (World.stage == 2) {
            if (musicPhase == 0) {
                World.setTrack(3);
                ++musicPhase;
            } else if (musicPhase == 1) {
                if (health <= 13000) {
                    World.setTrack(2);
                    ++musicPhase;
                }
            } else if (musicPhase == 2 && health <= 3000) {
                World.setTrack(5);
                ++musicPhase;
            }
        }
        draw();
    }

    public final void onLeave() {
        int row, delay;
        // The delay comes from the table row for the difficulty, plus 100 on difficulty 2.
        // Charging on difficulty 2 gives 1800 + 100 = 1900; states other than 31 and 32 use 1000.
        row = 2 == World.difficulty ? 1 : 0;
        switch (state) {
            default:
                delay = 1000; break;
            case 31:
                delay = attackDelays[row][variant] + (2 == World.difficulty ? 100 : 0); break;
            case 32:
                delay = burstDelays[row][variant] + (2 == World.difficulty ? 100 : 0); break;
        }
        tryRangedAttack(delay, 0);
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
     * Once the current action is over, enters state 15 with subState 2, which in setState bounces
     * back and plays frame 6.
     */
    public final void onDefeat() {
        if (isActionOver()) {
            subState = 2;
            setState(15);
        }
    }

    public final void onTick() {
        Renderer.add(sprite);
        // The trail is drawn only during the charge and after its 5-tick wind-up, when movement
        // starts.
        if (state - 32 == 0 && elapsed - 5 > 0) {
            for (int i = 0; i < 4; i++) {
                Renderer.add(trailImages[i]);
            }
        }
    }

    /**
     * Clears the four entries of the shared trail array after disposing.
     */
    public final void onRelease() {
        dispose();
        for (int i = 0; i < 4; i++) {
            if (trailImages[i] != null) {
                trailImages[i] = null;
            }
        }
    }

    /**
     * Hittable only with poseTimer at or below 0 and not waiting. It must then be in one of the
     * listed states, or in state 15 with subState 1; any other subState of 15 falls into the
     * default.
     */
    public final boolean isTargetable() {
        if (poseTimer <= 0 && !waiting) {
            switch (state) {
                case 3: case 4: case 7: case 25:
                case 27: case 28: case 29: case 31:
                    break;
                case 15:
                    if (subState == 1)
                        break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the body, then each trail image at its stored position projected to the screen. For x,
     * that is the offset from cameraX plus halfWidth; for y, it is raised by height z, offset from
     * cameraY, plus halfHeight. The frame moves i + 1 away from the current one: backward when
     * slideY is 0 or more, forward when it is negative. For example, entry 2 with negative slideY
     * uses getFrame() + 3.
     */
    protected final void draw() {
        super.draw();
        for (int i = 0; i < 4; i++) {
            int screenX = (trailPositions[i].x - World.cameraX) + World.halfWidth;
            int screenY = (trailPositions[i].y - trailPositions[i].z) - World.cameraY + World.halfHeight;
            int frameOffset = slideY >= 0 ? -i - 1 : i + 1;
            trailImages[i].draw(getFrame() + frameOffset, screenX, screenY, 2, 4, facing == 0 ? 0 : 65536);
        }
    }

    /**
     * Each axis moves by its gap to target, limited to ±slideX and ±slideY, so a near goal is
     * reached exactly. It also counts bounceTimer down and faces the player every fourth tick.
     */
    private void stepTowardGoal(int mode) {
        Fighter player = World.findPlayer();
        if (bounceTimer > 0)
            --bounceTimer;
        ++ticks;
        if ((ticks & 3) == 0)
            facing = compareX(player);
        int dx = 0, dy = 0;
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

    public final void setState(int st) {
        // edgeX is the point 655360 past the left bound that state 30 heads for. The player's
        // vertical gap and side are read before the switch, and the state is stored before any
        // speed lookup so that the new state's table is used.
        int edgeX = World.leftBound + 655360;
        Fighter plr = World.findPlayer();
        int distY = 0;
        int dirX = 0;
        if (plr != null) {
            horizontalDistance(plr);
            distY = verticalDistance(plr);
            dirX = compareX(plr);
        }
        clearPosition();
        state = st;
        threshold = 4;
        switch (st) {
            case 3: case 4:
                playFrame(0);
                break;
            case 5:
                resetVelocityAndPlay(11);
                break;
            case 7:
                trackPlayer(this);
                playFrame(0);
                break;
            case 12: case 13:
                resetVelocityAndPlay(3);
                break;
            case 14:
                stunTimer = 32;
                resetVelocityAndPlay(10);
                break;
            case 15:
                switch (subState) {
                    case 2:
                        bounceBack();
                        playFrame(6);
                        return;
                    default:
                        facing = side;
                        resetVelocityAndPlay(5);
                        break;
                }
                break;
            case 16:
                resetVelocityAndPlay(13);
                break;
            case 17:
                subState = 9;
                resetVelocityAndPlay(7);
                break;
            case 18:
                recoil();
                playFrame(8);
                break;
            case 19:
                resetVelocityAndPlay(9);
                break;
            case 23:
                playFrame(4);
                break;
            case 24:
                // States 24 and 28 fall through to the frame of state 29. State 24 also aims at
                // the player's position and gets 0 from getSpeedX.
                slideX = getSpeedX(); slideY = getSpeedY();
                target.setPosition(plr.position.x, plr.position.y);
            case 28:
                slideX = getSpeedX(); slideY = getSpeedY();
            case 29:
                playFrame(0);
                break;
            case 25:
                // State 25 keeps slideX at 1 and a random bounceTimer of 15 plus random(15).
                slideX = 1;
                bounceTimer = 15 + World.random(15);
                playFrame(0);
                break;
            case 27:
                bounceTimer = 30;
                // The weave begins with a full 30-tick half cycle and a goal 163840 to the left.
                target.xPos = position.x - 163840;
                target.yPos = position.y;
                playFrame(0);
                break;
            case 30:
                slideX = getSpeedX(); slideY = getSpeedY();
                target.xPos = edgeX;
                // The goal y depends on which side of the player the enemy is in y: getFloorY when
                // its y is smaller, getCeilingY otherwise.
                if (position.y < plr.position.y)
                    target.yPos = getFloorY();
                else
                    target.yPos = getCeilingY();
                playFrame(0);
                break;
            case 31:
                facing = dirX;
                grabCode = 2;
                playFrame(2);
                return;
            case 32:
                bounceTimer = 0;
                // The charge heads toward negative x, facing 1, when dirX is nonzero, and toward
                // positive x otherwise.
                target.xPos = plr.position.x;
                slideX = getSpeedX();
                facing = 0;
                if (dirX != 0) {
                    slideX = -slideX;
                    facing = 1;
                }
                slideY = 0;
                // aim the vertical speed so the boost reaches the player's row, capped at the boost speed
                if (40960 < distY) {
                    int steps;
                    // steps is the travel time in ticks as 12-bit fixed point. At unscaled speed,
                    // a horizontal gap of 352250 at 35225 gives 10 << 12 = 40960, and a vertical
                    // gap of 81920 then gives slideY = 81920 × 4096 / 40960 = 8192, under variant
                    // 0's cap of 13107.
                    steps = (int)(((long)Math.abs(plr.position.x - position.x) << 12) / getSpeedX());
                    slideY = (int)(((long)(plr.position.y - position.y) << 12) / steps);
                    if (getSpeedY() < Math.abs(slideY))
                        slideY = getSpeedY() * (slideY < 0 ? -1 : 1);
                }
                for (int i = 0; i < 4; ++i) {
                    // The trail restarts at the enemy's current position.
                    trailPositions[i].copyFrom(position);
                }
                grabCode = 2;
                playFrame(2);
                return;
        }
    }

    /**
     * True when any of the four directional key codes read by state 25 is active.
     */
    private static boolean directionHeld() {
        boolean flag = false;
        if (KeyState.isActive(8192) || KeyState.isActive(32768) || KeyState.isActive(4096) || KeyState.isActive(16384))
            flag = true;
        return flag;
    }

    /**
     * Picks the current state's horizontal speed for this variant; other states, including 24,
     * give 0. World.speedScale is 12-bit fixed point with 4096 as 1, so a scale of 2048 halves
     * 24576 to 12288. The long product keeps large values from overflowing.
     */
    private int getSpeedX() {
        int speed = 0;
        switch (state) {
            case 25: case 27: case 29:
                speed = dashSpeedX[variant];
                break;
            case 28:
                speed = chaseSpeedX[variant];
                break;
            case 30:
                speed = turnSpeedX[variant];
                break;
            case 32:
                speed = boostSpeedX[variant];
                break;
        }
        if (4096 != World.speedScale)
            speed = (int)((long)speed * World.speedScale >> 12);
        return speed;
    }

    /**
     * The vertical counterpart of getSpeedX, which also gives the dash speed in state 24.
     */
    private int getSpeedY() {
        int speed = 0;
        switch (state) {
            case 24: case 25: case 27: case 29:
                speed = dashSpeedY[variant];
                break;
            case 28:
                speed = chaseSpeedY[variant];
                break;
            case 30:
                speed = turnSpeedY[variant];
                break;
            case 32:
                speed = boostSpeedY[variant];
                break;
        }
        if (4096 != World.speedScale)
            speed = (int)((long)speed * World.speedScale >> 12);
        return speed;
    }
}
