/*
 * Runs a flying enemy as a state machine that chases, circles and shoots at the player. Each tick,
 * onEnter reads the player's distances and makes one roll out of 100, then compares it with
 * thresholds from getThreshold to pick the next state. setState records the new state first and
 * then configures speeds, target point and animation frame. Because getXVelocity, getYVelocity,
 * getThreshold and attackDamage all switch on the current state, they must run after that
 * assignment. The field variant2, re-rolled in playFrame, picks both the overlay frame (15 or 16)
 * and the projectile id (18 or 19).
 */
package main;

/**
 * Flying enemy that moves between target positions and fires projectiles at
 * the nearest target. The version 2 variant ({@link #aggressive}) circles the
 * target instead of heading back towards the screen edge.
 */
public final class Fighter2 extends Fighter {

    /**
     * Starting health per difficulty.
     */
    private static final int[] startHealths = new int[] { 2500, 5000, 5000 };

    /**
     * Horizontal speed per difficulty in states 23, 25, 27 and 29.
     */
    private static final int[] xVelocities = new int[] { 8192, 9420, 10240 };
    /**
     * Vertical speed per difficulty in states 23, 24, 27 and 29.
     */
    private static final int[] yVelocities = new int[] { 8192, 9420, 10240 };

    /**
     * Horizontal speed per difficulty in state 26.
     */
    private static final int[] retreatXVelocities = new int[] { 19660, 20480, 21299 };
    /**
     * Vertical speed per difficulty in state 26.
     */
    private static final int[] retreatYVelocities = new int[] { 9011, 10240, 10649 };

    /**
     * Horizontal speed per difficulty in state 32.
     */
    private static final int[] turnXVelocities = new int[] { 15564, 15564, 16384 };
    /**
     * Vertical speed per difficulty in state 32.
     */
    private static final int[] turnYVelocities = new int[] { 4915, 6144, 7372 };

    /**
     * Attack thresholds out of 100, indexed by mode 2 (1) or not (0), difficulty
     * and shot count.
     */
    private static final int[][][] thresholds = {
        {
            { 40, 50, 50 },
            { 65, 50, 50 },
            new int[3]
        },
        {
            { 40, 50, 50 },
            { 65, 50, 50 },
            new int[3]
        }
    };

    /**
     * Added to the first threshold for the second choice in state 27.
     */
    // bonusThresholds[mode][variant]
    private static final int[][] bonusThresholds = { { 20, 45, 0 }, { 20, 45, 0 } };
    /**
     * Threshold for the first choice in state 29.
     */
    private static final int[] shieldThresholds = { 75, 75 };

    /**
     * Threshold for the second choice in state 29 and, by shot count, for
     * repeating the attack in state 37.
     */
    private static final int[][] lateThresholds = { { 60, 50, 50 }, { 60, 50, 50 } };
    /**
     * Threshold per difficulty for the third choice in state 29.
     */
    private static final int[][] extraThresholds = { { 25, 25, 25 }, { 25, 25, 25 } };

    /**
     * Damage for states 34 to 37, indexed by mode, difficulty and
     * {@link #variant2}.
     */
    private static final int[] shotDamages[][] = { { { 700, 500 }, { 700, 500 }, { 700, 500 } },
            { { 700, 500 }, { 700, 500 }, { 700, 500 } } };

    /**
     * Damage for states 23 to 28, indexed by mode and difficulty.
     */
    private static final int[][] moveDamages = new int[][] { { 300, 300, 300 }, { 300, 300, 300 } };

    /**
     * Number of repeated shots in the current attack.
     */
    private int shotCount;

    /**
     * Set for version 2; circles the target instead of heading to the edge.
     */
    private boolean aggressive;
    /**
     * Sprite source, also passed to spawned projectiles.
     */
    private static AnimatedSprite context;
    /**
     * Overlay sprite drawn while {@link #drawing} is set.
     */
    private Sprite animation;
    /**
     * Animation frame counter for {@link #animation}.
     */
    private int animFrame;
    /**
     * Random 0 or 1 selecting the overlay animation and projectile variant.
     */
    private int variant2;
    /**
     * Whether the overlay animation is drawn.
     */
    private boolean drawing;

    /**
     * Creates a new fighter.
     *
     * @param image the fighter's animation.
     * @param version version number; 2 creates the aggressive variant.
     */
    public Fighter2(final AnimatedSprite image, final int version, final int x, final int y, final int z,
            final int facing, final int lane) {
        super(8, version, x, y, z, facing, lane);

        flags |= 0x8201;

        sprite = new Sprite(0, image);
        attachment = new SpriteMath(position, new Vec3(131072, 131072, 131072));
        bounceTimer = 0;
        shotCount = 0;
        ticks = 0;
        attackActive = false;
        // Builds a new Vec3 from the int components, so later moves of position do not change
        // prevPosition.
        prevPosition = new Vec3(position.x, position.y, position.z);
        stuckTime = 0;
        // Only version 2 sets this flag. It makes idle and the end of state 28 lead to state 29
        // instead of 26.
        aggressive = (version == 2);
        // context is static, so each new Fighter2 replaces the sprite that every instance passes
        // to its projectiles.
        context = image;
        drawing = true;
        // Mapping the result to 0 or 1 keeps variant2 a valid index into shotDamages and a valid
        // offset for the frame ids.
        variant2 = (World.random(2) == 0) ? 0 : 1;
        animation = new Sprite(0, image);
        // variant indexes three-entry tables, so it must be 0 to 2; for example, variant 1 starts
        // with 5000 health.
        health = startHealths[variant];
        fullHealth = health;
        healthGauge = World.scaledHealth(health);
    }

    public void onEnter() {
        final Fighter target = World.findPlayer();
        int xDiff = 0;
        int yDiff = 0;
        // One roll serves every comparison in this tick, so successive thresholds act as
        // cumulative bands rather than independent chances.
        final int randNumber = World.random(100);

        // With no player, xDiff and yDiff stay 0; the fighter is forced to idle only when isActive
        // reports false.
        if (target == null) {
            if (!isActive()) {
                setState(3);
            }
        } else {
            xDiff = horizontalDistance(target);
            yDiff = verticalDistance(target);
        }

        attackActive = false;

        // A pending recoverTimer always pulls the fighter back to idle state 3, whatever it was
        // doing.
        if (state != 3 && recoverTimer > 0) {
            setState(3);
        }

        triggerAftermath(this);

        // States 5 to 22 are handled by runAction with motionSteps instead of the switch below,
        // but still get physics and drawing.
        if (5 <= state && state <= 22) {
            runAction(state, motionSteps);
            updatePhysics();
            draw();
            return;
        }

        switch (state) {
            case 0:
                // State 0 becomes idle and falls through, so the idle logic already runs this
                // tick.
                setState(3);
                // fall through
            case 3:
                signature = 0;
                attackId = 0;
                // Only horizontal and vertical velocity are cleared; z is kept.
                velocity.set(0, 0, velocity.z);

                // wait before choosing a new move, longer when no target exists
                if (recoverTimer > 0) {
                    recoverTimer--;
                } else {
                    if (target == null) {
                        recoverTimer = 10;
                    } else if (aggressive) {
                        setState(29);
                    } else {
                        setState(26);
                    }
                }
                break;
            case 4:
                signature = 0;
                attackId = 0;
                break;
            case 26:
                // In state 26 the fighter steers to the point chosen in setState. On arrival,
                // isWithin(0, 0) sends the aggressive variant to 29 and the other to 27.
                steerToTarget(this);

                if (isWithin(0, 0)) {
                    if (aggressive) {
                        setState(29);
                    } else {
                        setState(27);
                    }
                }

                inputFlags = 7;
                break;
            case 27:
                if (isWithin(0, 0)) {
                    // Picks a new point at the current x, with y offset from the player's y by a
                    // value from -80 to 79 shifted 12 bits. For example, a draw of 100 gives
                    // +81920.
                    this.target.xPos = position.x;
                    this.target.yPos = target.position.y + ((World.random(160) - 80) << 12);
                    clampTargetY();
                }

                steerToTarget(this);

                // Every 32 ticks, when closer than 204800 horizontally, a separate fresh roll
                // gives a 50% chance to retreat again.
                if (elapsed % 32 == 0 && 204800 > xDiff && 50 > World.random(100)) {
                    setState(26);
                    break;
                }

                // Every 24 ticks, when within 20480 vertically, the shared roll picks the move.
                // For example, with variant 0 on a difficulty other than 2, the thresholds are 40
                // and 60. A roll of 30 gives 34. A roll of 50 gives 35, but only when xDiff is at
                // least 409600; otherwise nothing changes. A roll of 70 gives 28.
                if (elapsed % 24 == 0 && 20480 > yDiff) {
                    if (getThreshold(0) > randNumber) {
                        setState(34);
                    } else if (getThreshold(1) > randNumber) {
                        if (409600 <= xDiff) {
                            setState(35);
                        }
                    } else {
                        setState(28);
                    }
                }
                inputFlags = 6;
                break;
            case 28:
                // Facing flips whenever elapsed is a multiple of 4 up to 16. After that, the state
                // ends once elapsed passes bounceTimer, so a bounceTimer of 25 exits at 26 and one
                // of 5 exits at 17.
                if (16 >= elapsed) {
                    if (elapsed % 4 == 0) {
                        facing ^= 1;
                    }
                } else if (bounceTimer < elapsed) {
                    setState(aggressive ? 29 : 26);
                }
                break;
            case 29:
                // Spawns a puff every 7 ticks while circling.
                if (elapsed % 7 == 0) {
                    spawnPuff(0, 0, 0);
                }

                steerToTarget(this);

                if (isWithin(0, 0)) {
                    // Orbit point is 50 to 74 units, shifted 12 bits, to the side of the player
                    // given by compareX, with y within -34 to 35 units. For example, a draw of 10
                    // gives an x offset of 245760.
                    this.target.xPos = target.position.x + ((50 + World.random(25)) << 12) * (compareX(target) == 0 ? -1 : 1);
                    this.target.yPos = target.position.y + ((35 - World.random(70)) << 12);
                }

                // With the shared roll, thresholds are 75, 60 and 25. A roll of 70 within 20480
                // vertically gives 36. A roll of 20 far from the player (xDiff of 409600 or more)
                // gives 37 if the first test failed. A roll of 80 changes nothing.
                if (elapsed % 24 == 0) {
                    if (20480 > yDiff && getThreshold(0) > randNumber) {
                        setState(36);
                        break;
                    }

                    if (409600 <= xDiff && getThreshold(1) > randNumber) {
                        setState(37);
                        break;
                    }

                    // When closer than 2048000 horizontally, a roll under the third threshold
                    // breaks off to state 26.
                    if (2048000 > xDiff && getThreshold(2) > randNumber) {
                        setState(26);
                    }
                }
                inputFlags = 7;
                break;
            case 34:
                // Each attack state releases its projectile when elapsed is 3.
                if (elapsed == 3) {
                    spawnProjectile();
                }

                // The first shot repeats when the roll is under thresholds[i][variant][0]. Later
                // shots use entry 1, so variant 0 repeats with 40% and then 50%, at most three
                // shots in all. For variant 2 the entries are 0, so it never repeats.
                if (shotCount == 0) {
                    if (frameEnded) {
                        if (getThreshold(0) > randNumber) {
                            shotCount++;
                            setState(34);
                        } else {
                            setState(3);
                        }
                    }
                } else if (5 > elapsed) {
                    // Repeat shots start on frame 1 from setState and switch to the attack frame 3
                    // at elapsed 4.
                    if (4 == elapsed) {
                        playFrame(3);
                    }
                } else if (frameEnded) {
                    if (shotCount < 2 && getThreshold(0) > randNumber) {
                        shotCount++;
                        setState(34);
                    } else {
                        shotCount = 0;
                        setState(3);
                    }
                }
                break;
            case 35:
                if (elapsed == 3) {
                    spawnProjectile();
                }

                // State 35 fires one shot and returns to idle when the frame ends.
                if (frameEnded) {
                    setState(3);
                }
                break;
            case 36:
                if (elapsed == 3) {
                    spawnProjectile();
                }

                if (frameEnded) {
                    // State 36 always fires three shots (shotCount 0, 1 and 2), then resets the
                    // count and pauses in state 28.
                    if (2 > shotCount) {
                        shotCount++;
                        setState(36);
                    } else {
                        shotCount = 0;
                        setState(28);
                    }
                }
                break;
            case 37:
                if (elapsed == 3) {
                    spawnProjectile();
                }

                if (frameEnded) {
                    // Repeats use lateThresholds by shotCount, 60 and then 50, up to three shots
                    // before state 28.
                    if (2 > shotCount && getThreshold(0) > randNumber) {
                        shotCount++;
                        setState(37);
                    } else {
                        shotCount = 0;
                        setState(28);
                    }
                }
                break;
        }

        // Same physics and drawing as the early path for states 5 to 22.
        updatePhysics();
        draw();
    }

    public void onLeave() {
        // Damage depends on the state at this moment. For example, state 27 gives 300, or 400 on
        // difficulty 2.
        tryRangedAttack(attackDamage(), 0);
    }

    public void receiveHit(final Fighter actor, final int attackId, final int hitType, final int direction, final int damage) {
        // Any hit hides the overlay until playFrame(0) enables it again.
        drawing = false;

        final int nextState = startAction(actor, attackId, hitType, direction, damage);
        // Checked after startAction: in state 29, a subState of 1 becomes 2, and other values stay
        // as they are.
        if (state == 29) {
            subState = subState == 1 ? 2 : subState;
        }

        // Only a positive result from startAction changes state.
        if (nextState > 0) {
            setState(nextState);
        }
    }

    public void onDefeat() {
        if (isActionOver()) {
            // subState must be 2 before setState(15), so that case 15 takes the bounceBack branch
            // with frame 6.
            subState = 2;
            setState(15);
        }
    }

    public void onTick() {
        // The base sprite is always queued; the overlay only while drawing is set.
        Renderer.add(sprite);

        if (drawing) {
            Renderer.add(animation);
        }
    }

    public void onRelease() {
        dispose();
    }

    public boolean isTargetable() {
        // No state is targetable while poseTimer is positive or waiting is set.
        if (poseTimer > 0 || waiting) {
            return false;
        }

        switch (state) {
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 22:
            case 26:
            case 27:
            case 28:
            case 29:
                return true;
            case 15:
                // State 15 is targetable only with subState 1, so a defeat, which sets 2, is not.
                if (subState != 1) {
                    break;
                }

                return true;
        }

        return false;
    }

    public void playFrame(final int frame) {
        if (frame == 0) {
            grabCode = 2;
            drawing = true;

            // variant2 is re-rolled only when this.frame differs from 0, so repeated playFrame(0)
            // calls keep the same overlay and projectile variant.
            if (this.frame != frame) {
                variant2 = (World.random(2) == 0) ? 0 : 1;
            }

            final int frameId = 15 + variant2;
            animation.setFrame(frameTick);
            // A facing of 0 draws unflipped; any other facing passes 65536 as the flip value.
            animation.setFlip(facing == 0 ? 0 : 65536);
            animation.setFrameIndex(frameId);
        } else {
            // Any frame other than 0 hides the overlay. Attack frames therefore draw without it,
            // while variant2 keeps its last value for spawnProjectile.
            drawing = false;
        }

        super.playFrame(frame);
    }

    public void updateState() {
        // Counters advance only while pauseTimer is not positive.
        if (pauseTimer <= 0) {
            switch (state) {
                case 33:
                    frameTick++;
                    break;
                case 26:
                    break;
            }

            // animFrame advances only while drawing and wraps to 0 on reaching the frame count.
            // For example, with 6 frames it goes from 5 to 0.
            if (drawing && ++animFrame >= animation.getFrameCount()) {
                animFrame = 0;
            }
        }

        super.updateState();
    }

    protected void draw() {
        super.draw();

        if (drawing) {
            // Converts world to screen coordinates around the camera; subtracting z lifts the
            // drawing by the fighter's height.
            final int px = position.x - World.cameraX + World.halfWidth;
            final int py = position.y - position.z - World.cameraY + World.halfHeight;

            animation.draw(getFrame(), px, py, 15 + variant2, frameTick, facing == 0 ? 0 : 65536);
        }
    }

    /**
     * Returns the damage for the current attack state and difficulty, raised
     * by 100 in mode 2.
     *
     * @return the damage.
     */
    private int attackDamage() {
        // The mode index is 1 only on difficulty 2.
        final int i = (2 == World.difficulty) ? 1 : 0;
        int damage = 0;

        // States outside 23 to 28 and 34 to 37, such as 29, give 0 before the bonus. For example,
        // state 36 with variant 1 and variant2 1 gives 500, or 600 on difficulty 2.
        if (23 <= state && state <= 28) {
            damage = moveDamages[i][variant];
        } else if (34 <= state && state <= 37) {
            damage = shotDamages[i][variant][variant2];
        }

        return damage + (2 == World.difficulty ? 100 : 0);
    }

    public void setState(final int newState) {
        final int stateId = newState;
        final Fighter target = World.findPlayer();
        // baseX lies 160 units, shifted 12 bits, right of leftBound, between the two retreat
        // points used in state 26.
        final int baseX = World.leftBound + 655360;

        // Assigned before the switch, because getXVelocity and getYVelocity pick their tables from
        // the new state.
        state = stateId;

        clearPosition();

        switch (stateId) {
            case 3:
            case 4:
                playFrame(0);
                break;
            case 5:
                velocity.set(0, 0, velocity.z);
                playFrame(9);
                break;
            case 7:
                trackPlayer(this);
                playFrame(0);
                break;
            case 8:
                chooseEscapeTarget(this);
                playFrame(0);
                break;
            case 9:
                flingUp(this);
                playFrame(0);
                break;
            case 10:
                flingLeft(this);
                playFrame(0);
                break;
            case 11:
                flingDown(this);
                playFrame(0);
                break;
            case 12:
            case 13:
                velocity.set(0, 0, velocity.z);
                playFrame(8);
                break;
            case 14:
                velocity.set(0, 0, velocity.z);
                // stunTimer is set to 32 on entering state 14.
                stunTimer = 32;
                playFrame(10);
                break;
            case 15:
                velocity.set(0, 0, velocity.z);

                // subState 2 bounces back on frame 6; any other value faces side and plays frame
                // 4.
                switch (subState) {
                    case 2:
                        bounceBack();
                        playFrame(6);
                        break;
                    default:
                        facing = side;
                        playFrame(4);
                        break;
                }
                break;
            case 16:
                velocity.set(0, 0, velocity.z);
                playFrame(14);
                break;
            case 17:
                velocity.set(0, 0, velocity.z);
                subState = 9;
                playFrame(12);
                break;
            case 18:
                recoil();
                playFrame(7);
                break;
            case 19:
                velocity.set(0, 0, velocity.z);
                playFrame(13);
                break;
            case 20:
                velocity.set(0, 0, velocity.z);
                playFrame(5);
                break;
            case 22:
                velocity.set(0, 0, velocity.z);
                playFrame(17);
                break;
            case 23: {
                slideX = getXVelocity();
                slideY = getYVelocity();
                // The target point is 409600 to one side of the player at the player's y, chosen
                // by compareX, then clamped.
                this.target.xPos = target.position.x + 409600 * (compareX(target) == 0 ? -1 : 1);
                this.target.yPos = target.position.y;
                clampTargetY();
                playFrame(0);
                break;
            }
            case 24:
                facing = compareX(target);

                // More than 40960 apart vertically, the fighter moves toward the player's y;
                // otherwise the direction is random.
                if (40960 < verticalDistance(target)) {
                    slideY = getYVelocity() * (position.y < target.position.y ? 1 : -1);
                } else {
                    slideY = getYVelocity() * (World.random(2) == 0 ? -1 : 1);
                }

                playFrame(0);
                break;
            case 25:
                facing = compareX(target);
                // Unlike states 23, 29 and 32, a compareX of 0 gives a positive sign here.
                slideX = getXVelocity() * (compareX(target) == 0 ? 1 : -1);
                playFrame(0);
                break;
            case 26: {
                slideX = getXVelocity();
                slideY = getYVelocity();
                // If the player is right of baseX, the target is 50 units from leftBound;
                // otherwise it is 270 units, i.e. 204800 or 1105920 after shifting.
                this.target.xPos = World.leftBound + ((baseX < target.position.x ? 50 : 270) << 12);
                this.target.yPos = (position.y < target.position.y) ? getFloorY() : getCeilingY();
                clampTargetY();
                playFrame(0);
                break;
            }
            case 27:
                // No new point is set here, so state 27 keeps steering to the point left by state
                // 26 until isWithin picks a new one.
                bounceTimer = 0;
                slideX = getXVelocity();
                slideY = getYVelocity();
                playFrame(0);
                break;
            case 28:
                // Gives state 28 a random wait of 0 to 31 beyond its 16 flip ticks; all three
                // velocity components are stopped.
                bounceTimer = World.random(32);
                velocity.set(0, 0, 0);
                playFrame(1);
                break;
            case 29:
                slideX = getXVelocity();
                slideY = getYVelocity();
                // Same orbit point as the one picked on arrival in onEnter; this one is not
                // clamped.
                this.target.xPos = target.position.x + ((50 + World.random(25)) << 12) * (compareX(target) == 0 ? -1 : 1);
                this.target.yPos = target.position.y + ((35 - World.random(70)) << 12);
                playFrame(2);
                break;
            case 30:
                playFrame(1);
                break;
            case 31:
                bounceTimer = 30;
                playFrame(1);
                break;
            case 32:
                slideX = getXVelocity() * (compareX(target) == 0 ? -1 : 1);
                slideY = getYVelocity() * (position.y < target.position.y ? 1 : -1);
                playFrame(0);
                break;
            case 33:
                facing = compareX(target);
                playFrame(0);
                break;
            case 34:
                // The first shot turns to the player on frame 3. Repeats reset frameTick and show
                // frame 1 until onEnter switches to frame 3.
                if (shotCount == 0) {
                    facing = compareX(target);
                    playFrame(3);
                } else {
                    frameTick = 0;
                    playFrame(1);
                }
                break;
            case 35:
            case 36:
            case 37:
                playFrame(3);
                break;
        }
    }

    /**
     * Spawns a projectile whose type depends on the current attack state.
     */
    private void spawnProjectile() {
        // id is 18 or 19 from variant2. visualState runs from 0 to 3 for states 34 to 37, and
        // damage is fixed at spawn time.
        final int id = 18 + variant2;
        int visualState = 0;

        switch (state) {
            case 34:
                visualState = 0;
                break;
            case 35:
                visualState = 1;
                break;
            case 36:
                visualState = 2;
                break;
            case 37:
                visualState = 3;
                break;
        }

        World.actors.addElement(new Aircraft(context, this, id, 18, visualState, attackDamage()));
    }

    /**
     * Gives the horizontal speed for the current state and difficulty, scaled
     * by the game scale (4096 is 1.0).
     *
     * @return the horizontal speed.
     */
    private int getXVelocity() {
        int magnitude = 0;

        switch (state) {
            case 23:
            case 25:
            case 27:
            case 29:
                // The table follows the state; states not listed give 0 speed.
                magnitude = xVelocities[variant];
                break;
            case 26:
                magnitude = retreatXVelocities[variant];
                break;
            case 32:
                magnitude = turnXVelocities[variant];
                break;
        }

        if (4096 != World.speedScale) {
            // Scales by speedScale in 12-bit fixed point, using a long for the product. For
            // example, 8192 at a speedScale of 2048 gives 4096.
            magnitude = (int) ((long) magnitude * World.speedScale >> 12);
        }

        return magnitude;
    }

    /**
     * Gives the vertical speed for the current state and difficulty, scaled by
     * the game scale (4096 is 1.0).
     *
     * @return the vertical speed.
     */
    private int getYVelocity() {
        int magnitude = 0;

        switch (state) {
            case 23:
            case 24:
            case 27:
            case 29:
                // Same scheme as getXVelocity, except that state 24 moves only vertically and 25
                // only horizontally.
                magnitude = yVelocities[variant];
                break;
            case 26:
                magnitude = retreatYVelocities[variant];
                break;
            case 32:
                magnitude = turnYVelocities[variant];
                break;
        }

        if (4096 != World.speedScale) {
            magnitude = (int) ((long) magnitude * World.speedScale >> 12);
        }

        return magnitude;
    }

    /**
     * Returns the threshold that a roll out of 100 must stay under to take the
     * given choice in the current state.
     *
     * @param attackId index of the choice.
     * @return the threshold.
     */
    private int getThreshold(final int attackId) {
        int value = 0;
        // States not listed return 0, and a roll from 0 to 99 is never under 0, so that choice is
        // never taken.
        final int i = (2 == World.difficulty) ? 1 : 0;

        switch (state) {
            case 27:
                switch (attackId) {
                    case 0:
                        value = thresholds[i][variant][0];
                        break;
                    case 1:
                        // Choice 1 adds the bonus to choice 0, so for variant 0 the threshold is
                        // 40 + 20 = 60.
                        value = thresholds[i][variant][0] + bonusThresholds[i][variant];
                        break;
                }
                break;
            case 29:
                switch (attackId) {
                    case 0:
                        value = shieldThresholds[i];
                        break;
                    case 1:
                        value = lateThresholds[i][0];
                        break;
                    case 2:
                        value = extraThresholds[i][variant];
                        break;
                }
                break;
            case 34:
                // In states 34 and 37 attackId is ignored, and the index is the current shotCount,
                // from 0 to 2.
                value = thresholds[i][variant][shotCount];
                break;
            case 37:
                value = lateThresholds[i][shotCount];
                break;
        }

        return value;
    }
}
