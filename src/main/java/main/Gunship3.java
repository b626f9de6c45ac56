/*
 * Drives one enemy gunship as a state machine. On each onEnter call it reads the player's distance
 * and a random roll, advances the current state, then runs physics and drawing. setState does the
 * entry work for each state (facing, speeds, steering targets, animation), and the per-tick
 * handlers decide when to leave. A three-image trail records recent positions and animation frames
 * while a dive is active. The health fraction selects the percentage tables, the aircraft counts
 * and the volley lengths.
 */
package main;

public final class Gunship3 extends Fighter {
    /**
     * Indexed by variant; only variants 0 and 1 have a health value, although the speed and damage
     * rows have three entries.
     */
    public static final int[] MAX_HEALTH = { 40000, 20000 };
    private static final int[] HORIZONTAL_SPEEDS = { 14336, 8192, 8192 };
    private static final int[] VERTICAL_SPEEDS = { 14336, 8192, 8192 };
    private static final int[] DIVE_SPEEDS = { 11468, 11468, 11468 };
    private static final int[] DIVE_VERTICAL_SPEEDS = { 6553, 6553, 6553 };

    /**
     * Indexed by difficulty, then health band, then volley number minus one. The rows shrink from
     * 3 to 2 to 1 entries as health drops.
     */
    private static final int[][][] THRESHOLD_TABLE = new int[][][] {
        new int[][] {
            new int[] { 50, 50, 50 },
            new int[] { 60, 50 },
            new int[] { 80 }
        },
        new int[][] {
            new int[] { 50, 50, 50 },
            new int[] { 60, 50 },
            new int[] { 80 }
        }
    };
    private static final int[][][] ENGAGE_RANGES = new int[][][] {
        new int[][] {
            new int[] { 5, 15, 20 },
            new int[] { 5, 15, 35 }
        },
        new int[][] {
            new int[] { 5, 15, 20 },
            new int[] { 5, 15, 35 }
        }
    };
    private static final int[][][] BOMBER_RANGES = new int[][][] {
        new int[][] {
            new int[] { 10, 15, 25 },
            new int[] { 10, 20, 50 }
        },
        new int[][] {
            new int[] { 15, 30, 60 },
            new int[] { 10, 20, 50 }
        }
    };
    private static final int[] VOLLEY_COUNTS = { 3, 2, 1 };
    private static final int[][] MISSILE_DAMAGE = new int[][] {
        new int[] { 1300, 1300, 1300 },
        new int[] { 1300, 1300, 1300 }
    };
    private static final int[][] STRIKE_DAMAGE = new int[][] {
        new int[] { 1500, 1500, 1500 },
        new int[] { 1800, 1800, 1800 }
    };
    private static final int[][] BOMB_DAMAGE = new int[][] {
        new int[] { 1200, 1200, 1200 },
        new int[] { 1400, 1400, 1400 }
    };
    private static final int[][] LASER_DAMAGE = new int[][] {
        new int[] { 2000, 2000, 2000 },
        new int[] { 2100, 2100, 2100 }
    };
    private static final int[][] RAM_DAMAGE = new int[][] {
        new int[] { 600, 600, 600 },
        new int[] { 600, 600, 600 }
    };

    /**
     * Trail state: the arrays hold three images, slot 0 being the newest. Each slot keeps a
     * position, a frame and tick, a visible flag and a fired flag.
     */
    private boolean formationActive;
    private int formationTimer;
    private Sprite[] formationSprites;
    private Vec3[] formationPositions;
    private int[] formationIndices;
    private int[] formationStates;
    private boolean[] formationAlive;
    private boolean[] formationFired;
    /**
     * Set in state 34. updateState copies it into the newest trail slot as a fired mark, and the
     * mark then moves down the trail.
     */
    private boolean fireRequested;
    /**
     * Static, so every instance shares the last game passed to a constructor; state 37 passes it
     * to each Aircraft it spawns.
     */
    private static AnimatedSprite game;
    /**
     * Values 0 to 3. Bit 1 chooses horizontal over vertical movement, and bit 0 chooses the
     * positive direction.
     */
    private int moveDirection;
    /**
     * Set on entering state 5. Case 3 reads it to choose a grab approach, and getThreshold reads
     * it to choose an ENGAGE_RANGES row.
     */
    private boolean engaged;
    private boolean shotFired;
    private boolean retreating;
    /**
     * -1 when no volley is running, otherwise the number of volley repeats already played in state
     * 37.
     */
    private int attackPhase;

    public Gunship3(AnimatedSprite game, int variant, int x, int y, int z, int facing, int lane) {
        super(15, variant, x, y, z, facing, lane);
        flags |= 0x8401;
        sprite = new Sprite(0, game); attachment = new SpriteMath(position, new Vec3(65536, 32768, 131072));
        bounceTimer = 0; ticks = 0; attackActive = false; prevPosition = new Vec3(position.x, position.y, position.z); stuckTime = 0; engaged = false; attackPhase = -1;
        formationActive = false;
        if (formationSprites == null) {
            formationSprites = new Sprite[3];
        }
        formationPositions = new Vec3[3];
        formationIndices = new int[3];
        formationStates = new int[3];
        formationAlive = new boolean[3];
        formationFired = new boolean[3];
        for (int idx = 0; idx < 3; idx++) {
            formationSprites[idx] = new Sprite(0, game);
            formationSprites[idx].delay = 383;
            formationPositions[idx] = new Vec3(0, 0, 0);
        }
        Gunship3.game = game;
        health = MAX_HEALTH[variant]; fullHealth = health; healthGauge = World.scaledHealth(health);
    }

    public final void onEnter() {
        Fighter player = World.findPlayer();
        // Compared with getThreshold results, so a larger threshold lets a branch pass more often.
        int roll = World.random(100);
        int horizDist = 0; int vertDist = 0; int sideCmp = 0;
        if (player == null) {
            if (state != 23) {
                if (!isActive()) {
                    setState(3);
                    recoverTimer = 10;
                }
            }
        } else {
            horizDist = horizontalDistance(player); vertDist = verticalDistance(player);
            sideCmp = compareX(player);
        }
        attackActive = false;
        if (state != 3) {
            if (recoverTimer > 0) {
                if (state != 23) {
                    setState(3);
                }
            }
        }
        // States 5 to 22 go to runAction instead of the switch below.
        if (5 <= state && state <= 22) {
            runAction(state, motionSteps);
        } else switch (state) {
            case 0 :
{
    if ((flags & 0x8000000) != 0) {
        setState(23);
        break;
    }
    setState(3);
}
            // falls through to the idle handling
            case 3 :
{
    signature = 0; attackId = 0; velocity.set(0, 0, 0);
    if (recoverTimer > 0) {
        recoverTimer--;
    } else {
        if (player != null) {
            // Grabs only if an earlier state 5 set engaged and the player is within 245760
            // horizontally. engaged is cleared on both paths, so each state 5 allows at most one
            // grab check.
            if (!player.isDisabled() && engaged && horizDist < 245760 && getThreshold(0) > roll) {
                poseTimer = 16;
                setState(29);
                engaged = false;
            } else {
                engaged = false;
                if (retreating) {
                    retreating = false;
                    setState(37);
                } else {
                    setState(24);
                }
            }
        } else {
            recoverTimer = 10;
        }
    }
} break;
            case 4 :
{
    signature = 0; attackId = 0;
} break;
            case 5 :
{
    if (frameEnded) {
        setState(3);
    }
} break;
            case 23 :
{
    if ((flags & 0x8000000) == 0) {
        setState(3);
    }
} break;
            case 24 :
{
    if ((player.flags & 0x20000) != 0 && horizDist < 409600 && vertDist < 65536) {
        setState(35);
        break;
    }
    // Close range: state 28 (dive) when the roll is below 60, otherwise 26.
    if (horizDist < 245760) {
        setState(60 > roll ? 28 : 26);
        break;
    }
    if (horizDist < 552960 && vertDist < 40960) {
        if (!player.isDisabled()) {
            if (50 > roll) {
                setState(33);
            } else {
                setState(26);
            }
        } else {
            setState(37);
        }
        // Leaves only if one of the branches above changed the state; otherwise the wander code
        // below runs for this tick.
        if (state != 24) {
            break;
        }
    }
    if ((elapsed & 0x3) == 0) {
        facing = sideCmp;
    }
    // Every sixth tick picks a new direction. A pick equal to the current one moves to a
    // neighbour, so the heading always changes. Example: current 2, pick 2, coin flip set:
    // moveDirection becomes 1, which moves vertically with positive slideY.
    if (elapsed % 6 == 0) {
        int dir;
        dir = World.random(4);
        if (dir == moveDirection) {
            if (World.random(2) != 0) {
                if (dir != 0) {
                    moveDirection = dir - 1;
                } else {
                    moveDirection = (dir + 1) % 4;
                }
            } else {
                moveDirection = (dir + 1) % 4;
            }
        }
        velocity.set(0, 0, 0);
        slideY = (slideX = 0);
        if ((moveDirection & 0x2) == 0) {
            slideY = turnSpeed() * (((moveDirection & 0x1) == 0) ? -1 : 1);
        } else {
            slideX = cruiseSpeed() * (((moveDirection & 0x1) == 0) ? -1 : 1);
        }
    }
    position.x += slideX; position.y += slideY;
    // After the random wander time set in setState(24), tries states 37, 27 and 28 at thresholds
    // 15, 40 and 80. If no roll passes, it falls back to 30.
    if (bounceTimer < elapsed) {
        if (getThreshold(0) > roll) {
            setState(37);
        } else {
            if (getThreshold(1) > roll) {
                setState(27);
            } else {
                if (getThreshold(2) > roll) {
                    setState(28);
                }
            }
        }
        if (state == 24) {
            setState(30);
        }
    } else {
        if (!isNear(-40, 0)) {
            setState(7);
        }
    }
} break;
            case 26 :
{
    position.x += slideX;
    if (16 < elapsed) {
        setState(3);
    } else {
        if (!isNearStageEdge()) {
            if (retreating) {
                setState(3);
            } else {
                setState(32);
            }
        }
    }
} break;
            case 27 :
{
    if (elapsed % 16 == 0) {
        // Every 16 ticks re-aims at a point 552960 to the side of the player given by sideCmp.
        target.xPos = player.position.x + 552960 * ((sideCmp == 0) ? -1 : 1);
        target.yPos = player.position.y;
    }
    steerToTarget(this);
    if ((horizDist <= 552960) && (vertDist <= 40960) || 48 < elapsed) {
        setState(33);
    } else {
        if (bounceTimer == 0) {
            if (7 > World.random(11)) {
                setState(33);
            } else {
                setState(3);
            }
        } else {
            inputFlags = 2;
        }
    }
} break;
            case 28 :
{
    position.x += slideX; position.y += slideY; spawnPuff(-30, 0, 0);
    // Holds the dive for 10 ticks before firing in state 34.
    if (elapsed - 10 > 0) {
        velocity.set(0, 0, 0); setState(34);
    }
} break;
            case 29 :
{
    target.xPos = player.position.x + (163840 * ((sideCmp == 0) ? -1 : 1));
    target.yPos = player.position.y;
    steerToTarget(this);
    {
        Fighter candidate;
        if ((candidate = findNearby(this, 256, 163840, 20480)) != null) {
            partner = candidate; setState(36); velocity.set(0, 0, 0);
        } else {
            inputFlags = 1;
        }
    }
} break;
            case 30 :
{
    steerToTarget(this);
    if (isWithin(0, 0)) {
        setState(31);
    } else {
        if (48 < elapsed) {
            setState(3);
        } else {
            inputFlags = 1;
        }
    }
} break;
            case 31 :
{
    steerToTarget(this);
    {
        Fighter candidate;
        if ((candidate = findNearby(this, 256, 163840, 20480)) != null) {
            partner = candidate; setState(36); velocity.set(0, 0, 0);
        } else {
            if (isWithin(0, 0)) {
                setState(3);
            }
        }
    }
} break;
            case 32 :
{
    if (horizDist < 409600 && vertDist < 204800) {
        target.yPos = target.yPos + 12288 * ((position.y < player.position.y) ? -1 : 1);
        clampTargetY();
    }
    steerToTarget(this);
    if (isWithin(0, 0)) {
        setState(3);
    }
} break;
            case 33 :
{
    finishAttack();
} break;
            case 34 :
{
    fireRequested = true;
    finishAttack();
} break;
            case 35 :
{
    if (frameEnded) {
        setState(24);
    }
} break;
            case 36 :
{
    if (tryReleasePartner()) {
        setState(3);
    } else {
        // 0x24 equals 36. The partner is flipped and hit once, on animation tick 3.
        if (state == 0x24 && 3 == frameTick) {
            partner.facing = (partner.facing ^ 1);
            partner.receiveHit(this, signature, 9, facing, attackDamage());
            shotFired = true;
        }
        finishAttack();
    }
} break;
            case 37 :
{
    if (elapsed - 7 == 0) {
        // Spawns aircraft on tick 7 by health band. Example with 40000 maximum: 30000 gives one
        // aircraft, 20000 gives three (indices 0 to 2), and 10000 gives five (indices 0, 1, 2, 4,
        // 5).
        if (MAX_HEALTH[variant] / 3 << 1 >= health) {
            if (MAX_HEALTH[variant] / 3 < health) {
                {
                    for (int idx = 0; idx < 3; idx++) {
                        World.actors.addElement(new Aircraft(game, this, 19, 19, idx, attackDamage()));
                    }
                }
            } else {
                {
                    for (int idx = 0; idx < 6; idx++) {
                        if (idx != 3) {
                            World.actors.addElement(new Aircraft(game, this, 19, 19, idx, attackDamage()));
                        }
                    }
                }
            }
        } else {
            World.actors.addElement(new Aircraft(game, this, 19, 19, 0, attackDamage()));
        }
    }
    if (frameEnded) {
        attackPhase++;
        int tier = 0;
        // Tier 0 above two thirds of maximum health, 1 above one third, 2 otherwise. Lower health
        // allows fewer repeats: VOLLEY_COUNTS gives 3, 2 and 1. Each repeat also needs a threshold
        // roll.
        if (health < MAX_HEALTH[variant] / 3) {
            tier = 2;
        } else {
            if (health < MAX_HEALTH[variant] / 3 << 1) {
                tier = 1;
            }
        }
        if (attackPhase < VOLLEY_COUNTS[tier]) {
            if (getThreshold(0) > roll) {
                setState(37);
            } else {
                attackPhase = -1;
                setState(3);
            }
        } else {
            attackPhase = -1;
            setState(3);
        }
    }
} break;
            default :
                break;
        }
        super.updatePhysics();
        draw();
    }

    private int attackDamage() {
        // Difficulty 2 uses the second table row and adds 100. Example: state 36, variant 0 gives
        // 2100 + 100 = 2200. States without a table give 1000.
        int diff = (2 == World.difficulty) ? 1 : 0; int value;
        switch (state) {
            case 33 :
                value = STRIKE_DAMAGE[diff][variant]; break; case 34 :
                value = MISSILE_DAMAGE[diff][variant]; break; case 35 :
                value = BOMB_DAMAGE[diff][variant]; break; case 36 :
                value = LASER_DAMAGE[diff][variant]; break; case 37 :
                value = RAM_DAMAGE[diff][variant]; break; default :
                return 1000;
        }
        return value + ((2 == World.difficulty) ? 100 : 0);
    }

    public final void onLeave() {
        // A hit sets shotFired, so finishAttack then starts a retreat through state 26.
        if (tryRangedAttack(attackDamage(), 0)) {
            shotFired = true;
        }
    }

    public final void receiveHit(Fighter attacker, int kind,
            int power, int dx, int dy) {
        int action;
        // Any hit cancels the trail and any running volley before the resulting state is entered.
        formationActive = false; attackPhase = -1;
        if ((action = startAction(attacker, kind, power, dx, dy)) > 0) {
            setState(action);
        }
    }

    public final void onDefeat() {
        if (isActionOver()) {
            // subState 2 makes setState(15) call bounceBack and play animation 14.
            subState = 2; setState(15);
        }
    }

    public final void onTick() {
        Renderer.add(sprite);
        if (formationActive) {
            for (int i = 0; i < 3; i++) {
                if (formationAlive[i]) {
                    Renderer.add(formationSprites[i]);
                    // A fired image is queued once more and then hidden. When the oldest image
                    // hides, the trail ends.
                    if (formationFired[i]) {
                        formationAlive[i] = false;
                    }
                }
            }
            if (!formationAlive[2]) {
                formationActive = false;
            }
        }
    }

    public final void onRelease() {
        dispose();
        {
            for (int i = 0; i < 3; i++) {
                if (formationSprites[i] != null) {
                    formationSprites[i] = null;
                }
            }
        }
    }

    public final boolean isTargetable() {
        if (poseTimer <= 0) {
            if (!waiting) {
                switch (state) {
                    case 3 :
                    case 4 :
                    case 7 :
                    case 8 :
                    case 24 :
                    case 25 :
                    case 26 :
                    case 32 :
                    case 37 :
                        break;
                    case 15 :
                        if (subState != 1) {
                            return false;
                        }
                        break;
                    default :
                        return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public final void updateState() {
        super.updateState();
        // the trailing images replay the gunship's recent positions and frames
        if (formationActive) {
            if (elapsed % 2 == 0) {
                {
                    // Every second tick shifts each slot one step older, then refills slot 0 from
                    // the current position and frame while it is still visible. A fired mark
                    // therefore reaches the oldest slot after two shifts.
                    for (int idx = 2; idx > 0; idx--) {
                        formationPositions[idx].copyFrom(formationPositions[idx - 1]);
                        formationIndices[idx] = formationIndices[idx - 1];
                        formationStates[idx] = formationStates[idx - 1];
                        formationFired[idx] = formationFired[idx - 1];
                    }
                }
                if (formationAlive[0]) {
                    formationPositions[0].copyFrom(position);
                    formationStates[0] = frame;
                    formationIndices[0] = frameTick;
                }
                {
                    if (fireRequested) {
                        formationFired[0] = true;
                    }
                }
            }
            formationTimer++;
        }
    }

    protected final void draw() {
        super.draw();
        if (formationActive) {
            for (int i = 0; i < 3; i++) {
                // Converts world coordinates to screen coordinates around the camera. z is
                // subtracted from y so height raises the image.
                int x = formationPositions[i].x - World.cameraX + World.halfWidth;
                int y = formationPositions[i].y - formationPositions[i].z - World.cameraY + World.halfHeight;
                // Each older image draws one frame further back than the live sprite.
                formationSprites[i].draw(getFrame() - i - 1, x, y, formationStates[i], formationIndices[i], ((this.facing == 0) ? 0 : 65536));
            }
        }
    }

    public final void setState(int newState) {
        int roll = World.random(100);
        Fighter player = World.findPlayer();
        int side = 0;
        if (player != null) {
            side = compareX(player);
            horizontalDistance(player);
            verticalDistance(player);
        }
        // The state is assigned before the switch, so getThreshold, cruiseSpeed and turnSpeed
        // called below already read the new state. Every transition also clears shotFired.
        this.state = newState; shotFired = (false); clearPosition();
        int horizonLimit = (World.leftBound + 655360);
        switch (newState) {
            case 3 : {
                if (player != null) {
if (retreating && player.isDisabled()) {
    recoverTimer = 24;
}
                }
                playFrame(0); break; }
            case 4 :
{
    playFrame(0);
} break;
            case 5 :
{
    engaged = true; velocity.set(0, 0, velocity.z); playFrame(13);
} break;
            case 7 :
{
    trackPlayer(this); playFrame(0);
} break;
            case 8 :
{
    chooseEscapeTarget(this); playFrame(0);
} break;
            case 12 : case 13 :
velocity.set(0, 0, velocity.z); playFrame(8); break; case 14 :
velocity.set(0, 0, velocity.z); stunTimer = 32; playFrame(11); break; case 15 : {
velocity.set(0, 0, velocity.z);
    switch (subState) {
        case 2:
            bounceBack(); playFrame(14); break;
        default :
        {
            // A non-bounce hit reaction may turn straight into a counter in state 35. It uses
            // ENGAGE_RANGES when engaged, and otherwise only below half health.
            if (engaged) {
                if (getThreshold(0) > roll) {
                    setState(35);
                    break; }
            } else {
                if (MAX_HEALTH[variant] / 2 > health) {
                    if (getThreshold(0) > roll) {
                        setState(35);
                        break; }
                }
            }
            facing = this.side; playFrame(9);
        }
    }
} break;
            case 16 :
velocity.set(0, 0, velocity.z); playFrame(18); break; case 17 :
velocity.set(0, 0, velocity.z); subState = 9; playFrame(16); break; case 18 :
recoil(); playFrame(15); break; case 19 :
velocity.set(0, 0, velocity.z); playFrame(17); break; case 20 :
velocity.set(0, 0, velocity.z); playFrame(10); break; case 23 :
{
    playFrame(1);
} break;
            case 24 : {
    facing = (side); bounceTimer = 32 + World.random(17);
{
    int dir;
    dir = World.random(4);
    if (dir == moveDirection) {
        if (World.random(2) != 0) {
            if (dir != 0) {
                moveDirection = dir - 1;
            } else {
                moveDirection = (dir + 1) % 4;
            }
        } else {
            moveDirection = (dir + 1) % 4;
        }
    }
    velocity.set(0, 0, 0); slideY = (slideX = 0);
    if ((moveDirection & 0x2) == 0) {
        slideY = turnSpeed() * (((moveDirection & 0x1) == 0) ? -1 : 1);
    } else {
        slideX = cruiseSpeed() * (((moveDirection & 0x1) == 0) ? -1 : 1);
    }
}
playFrame(0); break;
            } case 25 :
{
    playFrame(1);
} break;
            case 26 :
{
    facing = (side); slideX = cruiseSpeed() * ((side == 0) ? -1 : 1); slideY = turnSpeed();
    playFrame(0);
} break;
            case 27 :
{
    facing = (side);
    target.xPos = player.position.x + 552960 * ((side == 0) ? -1 : 1);
    target.yPos = player.position.y; bounceTimer = (16 + World.random(25));
    slideX = cruiseSpeed(); slideY = turnSpeed(); playFrame(0);
} break;
            case 28 : {
                slideX = (cruiseSpeed() + 8192) * (side == 0 ? 1 : -1);
                // Steers the dive toward the player's y. The horizontal gap divided by slideX
                // gives the tick count in 1/4096 units, and the vertical gap is divided by that
                // count. Example: variant 0 gives slideX 20640 + 8192 = 28832, so a gap of 288320
                // gives 40960 (10 ticks), and a vertical gap of 20480 gives 2048 per tick. A
                // non-positive quotient becomes 1, and the clamp below bounds the result.
                slideY = (int) ((((long) player.position.y - position.y) << 12) / Math.max(1, (((long) player.position.x - position.x) << 12) / slideX));
                if (turnSpeed() < Math.abs(slideY)) {
                    slideY = (turnSpeed() * ((slideY < 0) ? -1 : 1));
                }
                facing = (side);
                {
                    // Starts the trail with all three images on the current position, in frame 4
                    // and not yet fired.
                    formationActive = true; fireRequested = false;
                    for (int idx = 0; idx < 3; idx++) {
                        formationAlive[idx] = true; formationFired[idx] = false; formationStates[idx] = 4;
                        formationIndices[idx] = 0; formationPositions[idx].copyFrom(position);
                    }
                }
                playFrame(4); break;
            }
            case 29 :
{
    facing = (side); slideX = cruiseSpeed(); slideY = turnSpeed();
    target.xPos = player.position.x + 147456 * ((side == 0) ? -1 : 1);
    target.yPos = player.position.y;
} break;
            case 30 :
{
    slideX = cruiseSpeed(); slideY = 0;
    target.xPos = player.position.x + 147456 * ((side == 0) ? -1 : 1);
    target.yPos = position.y; clampTargetY(); playFrame(0);
} break;
            case 31 :
{
    slideX = 0; slideY = turnSpeed(); target.xPos = position.x; target.yPos = player.position.y;
    playFrame(0);
} break;
            case 32 :
{
    facing = (side); slideX = cruiseSpeed(); slideY = turnSpeed();
    target.xPos = horizonLimit + 102400 * ((position.x < horizonLimit) ? 1 : -1);
    target.yPos = position.y; playFrame(0);
} break;
            case 33 :
{
    facing = (side); grabCode = 2; playFrame(2);
} break;
            case 34 :
{
    grabCode = 2; facing = (side); playFrame(5);
} break;
            case 35 :
{
    facing = (side); engaged = false; grabCode = 2; playFrame(3);
} break;
            case 36 :
{
    if (partner == null) {
        setState(3);
        break; }
    facing = (side); pauseTimer = 6; grabCode = 10;
    partner.receiveHit(this, signature, 10, facing, 0);
    partner.poseTimer = 16;
    // Places the gunship 147456 to one side of the partner, facing it, and turns the partner to
    // face back.
    position.set(partner.position.x + ((facing == 0) ? -147456 : 147456), partner.position.y, position.z);
    lockToPartner(); partner.facing = ((facing == 0) ? 1 : 0); playFrame(6);
} break;
            case 37 :
{
    retreating = false;
    facing = side;
    // Only a fresh volley resets the count, so repeated entries into state 37 keep counting toward
    // VOLLEY_COUNTS.
    if (attackPhase < 0) {
        attackPhase = 0;
    }
    playFrame(7);
} break;
            default :
                break;
        }
    }

    private void finishAttack() {
        if (frameEnded) {
            if (state == 36) {
                // Releases a grabbed partner before leaving state 36.
                clearPartner();
            }
            if (shotFired) {
                retreating = true;
                setState(26);
            } else {
                setState(3);
            }
        }
    }

    private int cruiseSpeed() {
        int speed = 0;
        switch (state) {
            case 24 :
            case 26 :
            case 27 :
            case 29 :
            case 30 :
            case 32 : {
                speed = HORIZONTAL_SPEEDS[variant];
                break;
            }
            case 28 : {
                speed = DIVE_SPEEDS[variant];
                break;
            } }
        // World.speedScale is in 1/4096 units, where 0x1000 means unchanged. The final multiply by
        // 7372 >> 12 scales by about 1.8. Example: variant 0 in state 24 gives 14336 * 7372 >> 12
        // = 25802. States not listed give 0.
        if (0x1000 != World.speedScale) {
            speed = (int) ((long) speed * World.speedScale >> 12);
        }
        return speed * 7372 >> 12;
    }

    private int turnSpeed() {
        int speed = 0;
        switch (state) {
            case 24 :
            case 26 :
            case 27 :
            case 29 :
            case 30 :
            case 31 :
            case 32 : {
                speed = VERTICAL_SPEEDS[variant];
                break;
            }
            case 28 : {
                speed = DIVE_VERTICAL_SPEEDS[variant];
                break;
            } }
        if (0x1000 != World.speedScale) {
            speed = (int) ((long) speed * World.speedScale >> 12);
        }
        return speed * 7372 >> 12;
    }

    private int getThreshold(int level) {
        int difficultyIndex = (2 == World.difficulty) ? 1 : 0;
        // Health band: 0 above half of maximum, 1 above a fifth, 2 otherwise. Example with 40000:
        // 30000 gives 0, 15000 gives 1, 5000 gives 2.
        int distIndex = (MAX_HEALTH[variant] / 2 < health) ? 0 : (MAX_HEALTH[variant] / 5 < health) ? 1 : 2;
        int threshold = 0;
        // The table depends on the current state. States without a case return 0, and state 24
        // ignores the tables and uses fixed 15, 40 and 80 for levels 0 to 2.
        switch (state) {
            case 3 :
                threshold = BOMBER_RANGES[difficultyIndex][variant][distIndex]; break; case 15 :
                threshold = ENGAGE_RANGES[difficultyIndex][engaged ? 0 : 1][distIndex]; break; case 24 :
                switch (level) {
                    case 0:
                        threshold = 15; return threshold; case 1:
                        threshold = 40; return threshold; case 2:
                        threshold = 80; return threshold;
                    default:
                        return threshold;
                } case 37 :
                threshold = THRESHOLD_TABLE[difficultyIndex][distIndex][attackPhase - 1]; break;
        }
        return threshold;
    }
}
