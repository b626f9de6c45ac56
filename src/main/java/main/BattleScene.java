/*
 * Runs a player-controlled fighter as a numbered state machine. setState enters a state: it resets
 * the per-attack fields, then sets damage, score, grab code, combo window and animation for that
 * state. onEnter runs once per tick. It reads the keys, queues the next combo step, advances the
 * current state, then calls updatePhysics and draw. onLeave applies the current strike to each
 * nearby actor that passes the flag mask and canAttack, and receiveHit turns incoming blows into a
 * new state through startAction. onTick queues the body sprite, plus a second effect sprite for
 * some frames, and onRelease drops the held references, so it must come last.
 */
package main;

import javax.microedition.lcdui.Image;

/**
 * Most fields used below, such as state, flags, partner, elapsed, frameEnded and the timers, are
 * not declared here and come from Fighter or its ancestors.
 */
public final class BattleScene extends Fighter {

    // Frame layout for the effect sprite; row 0 is unused
    private static final short[][] EFFECT_FRAMES = new short[][] {
        {-1, -1},
        {166, 11, 12, 11, -5, -5, 0},
        {136, 9, 15, 4, 6, 0, 0},
        {135, 13, 26, 26, 13, -22, 0},
        {113, 177, 6, 11, -2, 3, 0}
    };

    static {
        // Alternate frame layout; built but never stored
        short[][] alternateFrames = new short[][] {
            {-1, -1},
            {166, 11, 12, 11, -5, -5, 0},
            {136, 9, 15, 4, 6, 0, 0},
            {135, 13, 26, 26, 13, -22, 0},
            {67, 192, 6, 11, -2, 3, 0}
        };
    }

    /**
     * Gates the special attack (state 34). Every setState first sets it to true and many states
     * then turn it off. onEnter also clears it on a flag bit or on a screen other than 14 or 5.
     */
    private boolean specialAllowed;
    /**
     * The attack state whose follow-up input is being watched. Each setState copies the new state
     * into it, and it is zeroed when the window runs out or back is pressed.
     */
    private int comboState;
    /**
     * A queued follow-up state; zero means none. States 3 and 4 take it on the next tick, and the
     * chain states 23 to 28 take it when their frame ends or is interrupted. Every setState clears
     * it.
     */
    private int nextState;
    /**
     * Ticks left for follow-up input. It counts down only while comboHit is true, and comboState
     * is cleared when it reaches zero.
     */
    private int comboWindow;
    /**
     * True once a normal strike lands in onLeave, or a held-partner strike runs in state 43 or 44.
     * Combo input is read only while it is set, and it also keeps state 3 from starting state 29.
     */
    private boolean comboHit;
    /**
     * Chooses the next strike from the hold in state 39: 0 leads to 43, 1 to 44, anything else to
     * 45. States 43 and 44 set it to 1 and 2, so repeated strikes run 43, 44, 45.
     */
    private int variant3;
    /**
     * Recomputed at the start of every onEnter from the key masks. The masks are swapped by
     * facing, so forward and back stay relative to the direction faced.
     */
    private boolean forwardPressed;
    private boolean backPressed;
    private boolean forwardHeld;
    /**
     * Filled in onTick from the body sprite's attach point, then mirrored with facing, to place
     * sprite2.
     */
    private Point2 effectOffset;
    private SpriteAnimator sprite2;
    /**
     * Slot 0 holds an image loaded from the animated sprite and slot 1 holds GameView.IMAGE_EDGE;
     * onTick switches sprite2 between them.
     */
    private Image[] images;
    /**
     * The health charged for the special, which is also the threshold health must strictly exceed
     * to start it. For example, with difficulty 0 and a cost of 500, health 500 cannot start it
     * but 501 can.
     */
    private int specialCost;
    /**
     * Reset on entering state 34 and set by the first connecting target in onLeave, so the cost is
     * charged once per special however many actors it hits.
     */
    private boolean specialPaid;
    /**
     * Score added through addScore for each connecting hit; setState sets it per attack and zeroes
     * it otherwise.
     */
    private int hitScore;

    public BattleScene(AnimatedSprite animatedSprite, int weaponId, int x, int y, int facing, int hp, int maxHp) {
        super(1, 0, x, y, facing, hp, 0);
        this.images = new Image[2];
        this.flags |= 33025;
        // Health is fixed at 10000 here, replacing whatever the superclass constructor set from
        // hp. fullHealth and healthGauge are derived from that value.
        this.health = 10000;
        this.fullHealth = this.health;
        this.healthGauge = World.scaledHealth(this.health);
        this.sprite = new Sprite(0, animatedSprite);
        this.attachment = new SpriteMath(this.position, new Vec3(65536, 32768, 131072));
        this.frameTick = 0;
        this.frame = 0;
        this.comboState = 0;
        this.nextState = 0;
        this.comboWindow = 0;
        this.comboHit = false;
        this.variant3 = 0;
        this.effectOffset = new Point2(0, 0);
        this.images[0] = animatedSprite.loadImage(3);
        this.images[1] = GameView.IMAGE_EDGE;
        // The effect sprite starts on images[0]; onTick swaps the image and frame each tick
        // according to pendingEffect.
        this.sprite2 = new SpriteAnimator(0, this.images[0], EFFECT_FRAMES);
        this.sprite2.setFrame(0);
        this.hitScore = 0;
        if (World.difficulty == 0) {
            this.specialCost = 500;
        } else {
            this.specialCost = 1000;
        }
    }

    /**
     * Enters newState. It first resets the fields every state shares, then applies the case for
     * newState; states with no case keep only the shared reset. Several cases redirect by calling
     * setState again, so a single call can pass through more than one state before it returns.
     */
    public final void setState(int newState) {
        // States 1, 2 and 6 are locked: any call made while in them is ignored. This is why
        // onEnter sets state to -1 before calling setState(3) to leave those states.
        if (this.state == 1 || this.state == 2 || this.state == 6) {
            return;
        }
        // comboState takes the new state, so the combo table in onEnter watches for follow-ups of
        // whichever attack was just entered.
        this.state = newState;
        this.comboState = this.state;
        this.nextState = 0;
        this.comboHit = false;
        this.effectOffset.setPosition(0, 0);
        this.offset.setPosition(0, 0);
        this.hitScore = 0;
        // Default strike damage for states that do not set their own, with special use allowed and
        // no active attack until a case says otherwise.
        this.strikeDamage = 500;
        this.clearPosition();
        this.specialAllowed = true;
        this.attackActive = false;
        switch (newState) {
            case 1:
                this.specialAllowed = false;
                this.startLaunch();
                this.playFrame(0);
                break;
            case 2:
                this.specialAllowed = false;
                this.velocity.set(0, 0, 0);
                this.playFrame(0);
                break;
            case 3:
                // Stops horizontal movement but keeps the vertical component, so entering idle in
                // mid-air does not cancel a fall.
                this.velocity.set(0, 0, this.velocity.z);
                this.grabCode = 0;
                this.subState = 0;
                this.signature = 0;
                this.waiting = false;
                this.variant3 = 0;
                this.clearPartner();
                this.playFrame(1);
                break;
            case 4:
                this.clearPartner();
                this.grabCode = 0;
                this.subState = 0;
                this.variant3 = 0;
                break;
            case 5:
                this.specialAllowed = false;
                this.resetVelocityAndPlay(24);
                break;
            case 6:
                this.specialAllowed = false;
                this.resetVelocityAndPlay(27);
                break;
            case 12:
                this.resetVelocityAndPlay(15);
                break;
            case 13:
                this.resetVelocityAndPlay(16);
                break;
            case 14:
                this.specialAllowed = false;
                // Besides stunTimer, only the special flag changes here; onEnter's state 14 leaves
                // through resetAction.
                this.stunTimer = 32;
                this.resetVelocityAndPlay(26);
                break;
            case 15:
                this.specialAllowed = false;
                // subState picks the reaction: 2 bounces back on frame 22, 6 plays frame 18, and
                // any other value plays frame 20 and allows the special again.
                switch (this.subState) {
                    case 2:
                        this.bounceBack();
                        this.playFrame(22);
                        break;
                    case 6:
                        this.resetVelocityAndPlay(18);
                        break;
                    default:
                        this.specialAllowed = true;
                        this.resetVelocityAndPlay(20);
                        break;
                }
                this.setSignature(0);
                this.draw();
                return;
            case 17:
                this.specialAllowed = false;
                this.resetVelocityAndPlay(17);
                break;
            case 18:
                this.specialAllowed = false;
                this.recoil();
                this.playFrame(23);
                break;
            case 19:
                this.specialAllowed = false;
                this.resetVelocityAndPlay(19);
                break;
            case 23:
                // States 23 to 28 form the ground chain. Each sets the damage, score and combo
                // window the follow-up table in onEnter works within; for example, state 23 hits
                // for 300 and leaves 17 ticks of window.
                this.hitScore = 20;
                this.strikeDamage = 300;
                this.grabCode = 1;
                this.comboWindow = 17;
                this.playFrame(2);
                break;
            case 24:
                this.hitScore = 20;
                this.strikeDamage = 600;
                this.grabCode = 1;
                this.comboWindow = 17;
                this.playFrame(2);
                break;
            case 25:
                this.hitScore = 30;
                this.strikeDamage = 700;
                this.threshold = 59;
                this.grabCode = 1;
                this.comboWindow = 17;
                this.playFrame(3);
                break;
            case 26:
            case 27:
                this.hitScore = 30;
                // States 26 and 27 share frame 4 and differ only in damage: 26 hits for 800, 27
                // for 500.
                this.strikeDamage = this.state == 26 ? 800 : 500;
                this.threshold = 59;
                this.grabCode = 1;
                this.comboWindow = 16;
                this.playFrame(4);
                break;
            case 28:
                this.hitScore = 40;
                // The chain finisher hits for 1600 on difficulty 0 and 1100 otherwise.
                this.strikeDamage = World.difficulty == 0 ? 1600 : 1100;
                this.threshold = 60;
                this.grabCode = 2;
                this.comboWindow = 16;
                this.playFrame(5);
                break;
            case 29:
                this.specialAllowed = false;
                // A combo window of 0 means no follow-up can be queued from this attack. Bit 65536
                // of the bits set here is cleared again at elapsed 13 in onEnter.
                this.flags |= 196608;
                this.hitScore = 50;
                this.strikeDamage = 800;
                this.threshold = 60;
                this.grabCode = 2;
                this.comboWindow = 0;
                this.playFrame(6);
                break;
            case 32:
                this.poseTimer = 8;
                this.hitScore = 50;
                this.strikeDamage = 800;
                this.threshold = 59;
                this.grabCode = 1;
                this.comboWindow = 16;
                this.playFrame(9);
                break;
            case 33:
                this.specialAllowed = false;
                // State 33 never stays current; it redirects at once. If findNearby returns no
                // one, it goes to 35. Otherwise the found fighter becomes the partner, and a
                // horizontal distance under 163840 leads to 48 while anything farther leads to 46.
                Fighter target;
                if ((target = findNearby(this, 1536, 262144, 81920)) == null) {
                    this.setState(35);
                    break;
                }
                this.partner = target;
                if (this.horizontalDistance(target) < 163840) {
                    this.setState(48);
                    break;
                } else {
                    this.setState(46);
                    break;
                }
            case 34:
                this.specialAllowed = false;
                // Clearing specialPaid lets onLeave charge specialCost on the first connecting hit
                // of this special.
                this.specialPaid = false;
                this.clearPartner();
                this.strikeDamage = 2000;
                this.flags |= 16;
                this.velocity.x = this.velocity.y = 0;
                this.playFrame(10);
                this.fireEffect();
                break;
            case 35:
                this.flags |= 16;
                // Facing 0 moves along positive x and facing 1 along negative x, at 4096 per tick.
                this.velocity.x = (this.facing == 0) ? 4096 : -4096;
                this.playFrame(14);
                break;
            case 36:
                this.grabCode = 2;
                this.strikeDamage = 1800;
                this.hitScore = 40;
                this.threshold = 4;
                this.playFrame(29);
                break;
            case 37:
                this.grabCode = 2;
                this.hitScore = 40;
                this.strikeDamage = 3000;
                this.playFrame(30);
                break;
            case 38:
                // Clearing pendingEffect means the next fresh attack from state 3 or 4 starts the
                // normal chain at 23 again.
                this.pendingEffect = 0;
                this.hitScore = 40;
                World.spawn(108, this.position.x, this.position.y, 0, this.facing, 0, 0);
                this.playFrame(31);
                break;
            case 39:
                // Both hold states need a partner; without one they fall back to idle. They differ
                // in throwPartner's flag and distance, 81920 for state 39 and 65536 for state 40.
                if (this.partner == null) {
                    this.setState(3);
                    break;
                } else {
                    this.throwPartner(true, 81920);
                    this.playFrame(7);
                    break;
                }
            case 40:
                if (this.partner == null) {
                    this.setState(3);
                    break;
                } else {
                    this.throwPartner(false, 65536);
                    this.playFrame(7);
                    break;
                }
            case 41:
            case 42:
                this.specialAllowed = false;
                if (this.partner == null) {
                    this.setState(3);
                    break;
                } else {
                    this.lockToPartner();
                    this.playFrame(13);
                    break;
                }
            case 43:
            case 44:
                this.hitScore = 30;
                this.strikeDamage = 600;
                this.threshold = 59;
                // Records which strike has run, so the next strike from state 39 advances: after
                // 43 it uses 44, and after 44 it uses 45.
                if (newState == 43) {
                    this.variant3 = 1;
                } else {
                    this.variant3 = 2;
                }
                this.grabCode = 4;
                this.comboWindow = 10;
                this.flags |= 16;
                this.playFrame(8);
                break;
            case 45:
                // The partner is null-checked here because state 45's entry code may run without
                // one.
                if (this.partner != null) {
                    this.partner.poseTimer = 16;
                }
                this.hitScore = 50;
                this.strikeDamage = 1800;
                this.threshold = 59;
                this.grabCode = 2;
                this.comboWindow = 0;
                this.variant3 = 0;
                this.flags |= 65536;
                this.playFrame(9);
                break;
            case 46:
                this.specialAllowed = false;
                this.flags |= 65536;
                if (this.partner == null) {
                    this.setState(3);
                    break;
                } else {
                    this.hitScore = 100;
                    this.strikeDamage = World.difficulty == 0 ? 3500 : 2500;
                    // Moves the partner onto this fighter's position facing the opposite way, then
                    // deals the damage at once through receiveHit. The animation that follows in
                    // onEnter only adds score and shakes the screen.
                    this.partner.position.set(this.position.x, this.position.y, this.position.z);
                    this.partner.facing = this.facing ^ 1;
                    this.lockToPartner();
                    this.partner.receiveHit(this, 0, 8, this.facing, this.strikeDamage);
                    this.playFrame(12);
                    break;
                }
            case 47:
                this.specialAllowed = false;
                this.grabCode = 9;
                // partner is used without a null check here. In onEnter this state is reached from
                // state 39, where partner has just been used after tryReleasePartner returned
                // false.
                this.partner.receiveHit(this, 0, 9, this.facing, 0);
                this.position.set(this.partner.position.x, this.partner.position.y, this.position.z);
                this.partner.facing = this.facing ^ 1;
                this.lockToPartner();
                this.playFrame(7);
                break;
            case 48:
                this.specialAllowed = false;
                if (this.partner == null) {
                    this.setState(3);
                    break;
                } else {
                    this.hitScore = 100;
                    this.strikeDamage = World.difficulty == 0 ? 3500 : 2500;
                    // Unlike state 46, the partner is turned to face the same way as this fighter
                    // before being hit.
                    this.partner.facing = this.facing;
                    this.lockToPartner();
                    this.partner.receiveHit(this, 0, 7, this.facing, this.strikeDamage);
                    this.playFrame(11);
                    break;
                }
        }
        // Shared tail for every case that breaks out of the switch, including the ones that called
        // setState recursively, which therefore draw twice.
        this.setSignature(0);
        this.draw();
    }

    /**
     * Per-tick update. It clears the partner outside the hold states, forces recovery, samples
     * direction keys, feeds the combo table, runs the current state, then checks the special and
     * grabs, and finally runs physics and draws.
     */
    public final void onEnter() {
        boolean interrupt = false;
        // A partner is only kept in states 39 to 48; entering any other state drops it on the next
        // tick.
        if (39 > this.state || this.state > 48) {
            this.clearPartner();
        }
        // A positive recoverTimer forces idle, except in the locked states 1, 2 and 6 and in idle
        // itself. State 3 then counts the timer down one per tick.
        if (this.recoverTimer > 0
                && this.state != 3
                && this.state != 2
                && this.state != 1
                && this.state != 6) {
            this.setState(3);
        }
        if (this.facing == 0) {
            this.forwardPressed = KeyState.isJustPressed(16384);
            this.forwardHeld = KeyState.isHeld(16384);
            this.backPressed = KeyState.isJustPressed(4096);
        } else {
            this.forwardPressed = KeyState.isJustPressed(4096);
            this.forwardHeld = KeyState.isHeld(4096);
            this.backPressed = KeyState.isJustPressed(16384);
        }

        // After a hit, queue the next combo step while the window is open
        if (this.comboHit) {
            if (this.backPressed) {
                this.comboState = 0;
                this.nextState = 0;
                this.comboWindow = 0;
            } else if (this.comboWindow > 0) {
                // Pre-decrement: a window of 17 checks input on 16 ticks, with values 16 down to
                // 1, and clears comboState on the 17th.
                if (--this.comboWindow == 0) {
                    this.comboState = 0;
                } else {
                    // Follow-up table: 23 can lead to 24; 24 to 27, 33 or 25; 25 to 26; 26 to 32
                    // or 28; and 27 to 32. Within each case the earlier tests win, and the result
                    // is only stored in nextState for later.
                    switch (this.comboState) {
                        case 23:
                            if (KeyState.isFresh(2138112)
                                    || KeyState.isActive(40960)
                                    || this.forwardHeld) {
                                this.nextState = 24;
                            }
                            break;
                        case 24:
                            if (KeyState.isActive(8192)
                                    || KeyState.isFresh(8192)) {
                                this.nextState = 27;
                            } else if (KeyState.isActive(32768)
                                    || KeyState.isFresh(32768)) {
                                this.nextState = 33;
                            } else if (KeyState.isFresh(2097152)
                                    || this.forwardHeld) {
                                this.nextState = 25;
                            }
                            break;
                        case 25:
                            if (KeyState.isFresh(2097152)
                                    || this.forwardHeld) {
                                this.nextState = 26;
                            }
                            break;
                        case 26:
                            if (KeyState.isActive(8192)
                                    || KeyState.isFresh(8192)) {
                                this.nextState = 32;
                            } else if (KeyState.isFresh(2097152)
                                    || this.forwardHeld) {
                                this.nextState = 28;
                            }
                            break;
                        case 27:
                            if (KeyState.isActive(8192)
                                    || KeyState.isFresh(8192)) {
                                this.nextState = 32;
                            }
                            break;
                    }
                }
            }
        }
        switch (this.state) {
            case 0:
                // The flag bit is consumed once to enter state 1. Otherwise the fighter goes idle
                // and runs the state-3 logic below in the same tick.
                if ((this.flags & 0x8000000) != 0) {
                    this.flags &= -134217729;
                    this.setState(1);
                    break;
                }
                this.setState(3);
                // fall through
            case 3:
                this.signature = 0;
                this.attackId = 0;
                if (this.recoverTimer > 0) {
                    this.recoverTimer--;
                    break;
                }
                // While cameraMode is positive, idle ignores all input.
                if (World.cameraMode > 0) {
                    break;
                }
                if (this.nextState != 0) {
                    this.setState(this.nextState);
                    break;
                }
                // With a pending effect, a double press fires the effect instead of attacking.
                if (this.pendingEffect != 0 && KeyState.isDoublePressed(32768)) {
                    this.fireEffect();
                    break;
                }
                // The attack key picks the opener by pendingEffect: 0 starts the chain at 23, 1
                // goes to 36, 2 to 37, and any other value to 38.
                if (KeyState.isFresh(2097152)) {
                    if (this.pendingEffect == 0) {
                        this.setState(23);
                    } else if (this.pendingEffect == 1) {
                        this.setState(36);
                    } else if (this.pendingEffect == 2) {
                        this.setState(37);
                    } else {
                        this.setState(38);
                    }
                    break;
                } else if (KeyState.isFresh(1) && !this.comboHit) {
                    this.setState(29);
                    break;
                } else if (KeyState.isActive(61440)) {
                    this.state = 4;
                    this.playFrame(0);
                }
                if (this.state != 4) {
                    break;
                }
                // fall through
            case 4:
                if (World.cameraMode > 0) {
                    this.setState(3);
                } else {
                    // Walking input is ignored while off the ground, that is while z is nonzero.
                    if (this.position.z != 0) {
                        break;
                    }
                    if (this.nextState != 0) {
                        this.setState(this.nextState);
                        break;
                    }
                    if (KeyState.isHeld(16384)) {
                        this.facing = 0;
                    } else if (KeyState.isHeld(4096)) {
                        this.facing = 1;
                    }
                    if (KeyState.isFresh(2097152)) {
                        if (this.pendingEffect == 0) {
                            this.setState(23);
                            break;
                        }
                        if (this.pendingEffect == 1) {
                            this.setState(36);
                            break;
                        }
                        if (this.pendingEffect == 2) {
                            this.setState(37);
                            break;
                        }
                        this.setState(38);
                        break;
                    }
                    if (KeyState.isFresh(1)) {
                        this.setState(29);
                        break;
                    }
                    // Releasing all direction keys returns to idle. Otherwise each tick moves x by
                    // 21299 and y by 11468, and horizontal keys set facing.
                    if (!KeyState.isActive(61440)) {
                        this.setState(3);
                    } else {
                        if (KeyState.isActive(16384)) {
                            this.position.x += 21299;
                            this.facing = 0;
                        } else if (KeyState.isActive(4096)) {
                            this.position.x -= 21299;
                            this.facing = 1;
                        }
                        if (KeyState.isActive(32768)) {
                            this.position.y += 11468;
                        } else if (KeyState.isActive(8192)) {
                            this.position.y -= 11468;
                        }
                    }
                }
                break;
            case 1:
                // fall through
            case 2:
                // Input is cleared every tick here. When moveTowardTarget reports true, state is
                // set to -1 so the lock at the top of setState does not block the return to idle.
                KeyState.clearState();
                if (this.moveTowardTarget()) {
                    this.state = -1;
                    this.setState(3);
                }
                break;
            case 5:
                // poseTimer is refreshed to 10 every tick until the frame ends; then the stun ends
                // and the special is allowed again.
                this.poseTimer = 10;
                if (this.frameEnded) {
                    this.specialAllowed = true;
                    this.stunTimer = 0;
                    this.setState(3);
                }
                break;
            case 6:
                if (this.elapsed > 3) {
                    this.state = -1;
                    this.setState(3);
                }
                break;
            case 12:
                // fall through
            case 13:
                // fall through
            case 17:
                this.resetAction();
                break;
            case 14:
                this.specialAllowed = false;
                this.resetAction();
                break;
            case 15:
                // On-ground bounce (subState 2): sliding stops after elapsed 16 and a shockwave
                // spawns at elapsed 13.
                if (this.subState == 2 && this.position.z == 0) {
                    if (this.elapsed > 16) {
                        this.velocity.x = 0;
                    }
                    if (this.elapsed == 13) {
                        this.spawnShockwave(-16);
                    }
                } else if (this.subState == 6) {
                    if (this.elapsed == 13 || this.elapsed == 14) {
                        // A press on elapsed 13 or 14 recovers early. It first adds the attach
                        // offset that onTick collected to position, then enters idle with
                        // recoverTimer 4.
                        if (KeyState.isJustPressed(8192)) {
                            this.position.x += this.offset.xPos;
                            this.setState(3);
                            this.recoverTimer = 4;
                            break;
                        }
                    } else if (this.frameTick == 16) {
                        // At frameTick 16 damage is applied using power, and the shockwave
                        // strength is the offset's absolute x shifted right by 12; for example,
                        // 40960 gives 10.
                        this.applyDamage(this.power);
                        this.spawnShockwave(Math.abs(this.offset.xPos) >> 12);
                    }
                }
                // When the frame ends, subState 6 commits its offset into position. The fighter
                // then goes to 14 if health is gone, to idle from subState 1, and to 5 otherwise.
                if (this.frameEnded) {
                    if (this.subState == 6) {
                        this.position.x += this.offset.xPos;
                    }
                    if (this.health <= 0) {
                        this.setState(14);
                    } else {
                        if (this.subState == 1) {
                            this.setState(3);
                        } else {
                            this.setState(5);
                        }
                    }
                }
                break;
            case 18:
                this.specialAllowed = false;
                // Pressing on elapsed 7 or 8 cuts the recoil short and returns to idle.
                if ((this.elapsed == 7 || this.elapsed == 8)
                        && KeyState.isJustPressed(8192)) {
                    this.setState(3);
                    break;
                }
                this.resetAction();
                break;
            case 19:
                this.specialAllowed = false;
                this.resetAction();
                break;
            case 23:
                // fall through
            case 24:
                // fall through
            case 25:
                // fall through
            case 26:
                // fall through
            case 27:
                // fall through
            case 28:
                this.setSignature(0);
                // The chain can be cut short at elapsed 4: state 26 with any follow-up queued, or
                // state 27 with 32 queued. All other chain states wait for frameEnded.
                if ((this.state == 26
                            && this.nextState != 0
                            && this.elapsed == 4)
                        || (this.state == 27
                            && this.nextState == 32
                            && this.elapsed == 4)) {
                    interrupt = true;
                }
                if (this.frameEnded || interrupt) {
                    if (this.nextState != 0) {
                        this.setState(this.nextState);
                    } else {
                        // Finishing the chain with nothing queued adds recovery: 6 ticks after 27
                        // and 4 after 28. setState(3) does not reset recoverTimer, so the value
                        // survives.
                        if (this.state == 27) {
                            this.recoverTimer = 6;
                        }
                        if (this.state == 28) {
                            this.recoverTimer = 4;
                        }
                        this.setState(3);
                    }
                }
                break;
            case 29:
                // The whole state waits while pauseTimer is positive. At elapsed 13 bit 65536 is
                // cleared, which ends the window where receiveHit forces hit kind 2, and
                // invincibility is granted for 6.
                if (this.pauseTimer <= 0) {
                    this.setSignature(0);
                    if (this.elapsed == 13) {
                        this.invincibleTimer = 6;
                        this.flags &= -65537;
                    }
                    if (this.elapsed == 14) {
                        this.spawnPuff(10, 0, -2);
                    }
                    // Dash speed is set at frameTick 3 and zeroed after frameTick 15.
                    if (this.frameTick == 3) {
                        this.velocity.x = (this.facing == 0) ? 24576 : -24576;
                    } else if (this.frameTick > 15) {
                        this.velocity.x = 0;
                    }
                    if (this.frameEnded) {
                        this.setState(3);
                        this.velocity.x = 0;
                    }
                }
                break;
            case 32:
                this.setSignature(0);
                // Speed decays to 76% each tick. For example, the 61440 set at elapsed 3 becomes
                // 46694 on the next tick and 35487 on the tick after.
                this.velocity.x = this.velocity.x * 76 / 100;
                if (this.elapsed == 3) {
                    this.velocity.x = (this.facing == 0) ? 61440 : -61440;
                } else if (this.elapsed == 7) {
                    this.spawnPuff(12, 0, 0);
                }
                // Elapsed 3 to 6 use signature 1 with grab code 2 and damage 1000; from elapsed 7
                // on the signature becomes 2.
                if (this.elapsed > 6) {
                    this.setSignature(2);
                } else if (this.elapsed > 2) {
                    this.grabCode = 2;
                    this.strikeDamage = 1000;
                    this.setSignature(1);
                }
                if (this.frameEnded) {
                    this.velocity.x = 0;
                    this.setState(3);
                    this.recoverTimer = 10;
                }
                break;
            case 34:
                this.specialAllowed = false;
                // Signature 0 is used before frameTick 8 and signature 1 after. Movement at 40960
                // runs only on frameTick 6 to 11, with puffs from frameTick 9.
                if (this.frameTick < 8) {
                    this.grabCode = 2;
                    this.setSignature(0);
                } else {
                    this.grabCode = 2;
                    this.setSignature(1);
                }
                if (this.frameTick <= 5 || this.frameTick >= 12) {
                    this.velocity.x = 0;
                } else {
                    this.velocity.x = (this.facing == 0) ? 40960 : -40960;
                    if (this.frameTick > 8) {
                        this.spawnPuff(0, 0, 0);
                    }
                }
                if (this.frameEnded) {
                    this.velocity.x = 0;
                    this.setState(3);
                    this.recoverTimer = 4;
                }
                break;
            case 35:
                if (this.frameEnded) {
                    this.setState(3);
                    this.recoverTimer = 6;
                }
                break;
            case 36:
                // fall through
            case 37:
                // fall through
            case 38:
                this.setSignature(0);
                if (this.frameEnded) {
                    this.setState(3);
                    this.recoverTimer = 4;
                }
                break;
            case 39:
                // Holding the partner. Whenever tryReleasePartner reports true, the hold ends in
                // idle. actionTimer and the partner's poseTimer are refreshed to 2 each tick, and
                // the nonzero actionTimer makes onLeave skip its strike loop.
                if (this.tryReleasePartner()) {
                    this.setState(3);
                    break;
                }
                this.actionTimer = 2;
                this.partner.poseTimer = 2;
                // A type-3 partner can only be turned around or, after elapsed 3, followed up with
                // state 47; the other hold moves below are skipped for it.
                if (this.partner.type == 3) {
                    if (KeyState.isFresh(4096)) {
                        this.facing = 0;
                    } else if (KeyState.isFresh(16384)) {
                        this.facing = 1;
                    }
                }
                this.attachPartner(true);
                if (this.partner.type == 3) {
                    if (this.elapsed > 3
                            && KeyState.isFresh(2117633)) {
                        this.setState(47);
                    }
                    break;
                }
                // Attack or forward strikes according to variant3. The 8192 mask switches sides
                // through 41, back starts 46, and a double press lets go with 9 ticks of recovery.
                if (KeyState.isFresh(2097152)
                        || this.forwardPressed
                        || (this.elapsed > 3 && this.forwardHeld)) {
                    if (this.variant3 == 0) {
                        this.setState(43);
                    } else if (this.variant3 == 1) {
                        this.setState(44);
                    } else {
                        this.setState(45);
                    }
                } else if (KeyState.isFresh(8192)) {
                    this.setState(41);
                } else if (this.backPressed) {
                    this.setState(46);
                } else if (KeyState.isDoublePressed(32768)) {
                    this.clearPartner();
                    this.setState(3);
                    this.recoverTimer = 9;
                }
                break;
            case 40:
                if (this.tryReleasePartner()) {
                    this.setState(3);
                    break;
                }
                this.actionTimer = 2;
                this.partner.poseTimer = 2;
                this.attachPartner(false);
                // The other hold state offers back to 48, the 8192 mask to 42, and a double press
                // to let go with 6 ticks of recovery.
                if (this.backPressed) {
                    this.setState(48);
                } else if (KeyState.isFresh(8192)) {
                    this.setState(42);
                } else if (KeyState.isDoublePressed(32768)) {
                    this.clearPartner();
                    this.setState(3);
                    this.recoverTimer = 6;
                }
                break;
            case 41:
                if (this.tryReleasePartner()) {
                    this.setState(3);
                } else {
                    this.attachPartner(true);
                    // At the end of the turn, facing flips and the hold passes to state 40; state
                    // 42 below does the reverse, so the two alternate.
                    if (this.frameEnded) {
                        this.facing ^= 1;
                        this.setState(40);
                    }
                }
                break;
            case 42:
                if (this.tryReleasePartner()) {
                    this.setState(3);
                    break;
                }
                this.attachPartner(false);
                if (this.frameEnded) {
                    this.facing ^= 1;
                    // After the flip, the fighter steps 81920 behind along the new facing
                    // (negative x for facing 0) and lines up y with the partner before returning
                    // to 39.
                    this.position.x += (this.facing == 0) ? -81920 : 81920;
                    this.position.y = this.partner.position.y;
                    this.setState(39);
                }
                break;
            case 43:
                // fall through
            case 44:
                if (this.tryReleasePartner()) {
                    this.setState(3);
                    break;
                }
                this.comboHit = true;
                this.actionTimer = 2;
                this.partner.poseTimer = 2;
                // The strike lands on elapsed 2 with hit kind 4. The partner's poseTimer is zeroed
                // just before so receiveHit is not held off by the refresh above.
                if (this.elapsed == 2) {
                    this.partner.poseTimer = 0;
                    this.partner.receiveHit(this, this.signature, 4, this.facing, this.strikeDamage);
                    this.addScore(this.hitScore);
                    this.partner.spawnSpark(0, 0, 36);
                }
                if (this.frameEnded) {
                    if (this.nextState != 0) {
                        this.setState(this.nextState);
                    } else {
                        this.setState(39);
                    }
                }
                break;
            case 45:
                if (this.tryReleasePartner()) {
                    this.setState(3);
                    this.recoverTimer = 4;
                    break;
                }
                // The last hold strike lands on elapsed 4 with hit kind 2 and marks the partner's
                // attack as active. At the end, or on release, the fighter goes idle with
                // recovery.
                if (this.elapsed == 4) {
                    this.partner.receiveHit(this, this.signature, 2, this.facing, this.strikeDamage);
                    this.addScore(this.hitScore);
                    this.partner.attackActive = true;
                    this.partner.spawnSpark(0, 0, 36);
                }
                if (this.frameEnded) {
                    this.setState(3);
                    this.recoverTimer = 8;
                }
                break;
            case 46:
                this.specialAllowed = false;
                // The partner is kept on this fighter's position for the first 10 elapsed ticks.
                // Score and screen shake come at elapsed 11; the damage was already dealt on
                // entry.
                if (this.elapsed < 10
                        && this.partner != null) {
                    this.partner.position.copyFrom(this.position);
                }
                if (World.stage == 6) {
                    this.pushApart();
                }
                if (this.elapsed == 11) {
                    World.shakeScreen();
                    this.addScore(this.hitScore);
                }
                if (this.frameEnded) {
                    this.clearPartner();
                    this.setState(3);
                }
                break;
            case 47:
                // Leaves after 5 elapsed ticks with 4 ticks of recovery.
                if (this.elapsed > 5) {
                    this.setState(3);
                    this.recoverTimer = 4;
                }
                break;
            case 48:
                this.specialAllowed = false;
                if (World.stage == 6) {
                    this.pushApart();
                }
                if (this.elapsed == 6) {
                    World.shakeScreen();
                    this.addScore(this.hitScore);
                }
                // The partner follows this fighter only while it still has health.
                if (this.partner != null
                        && this.partner.health > 0) {
                    this.partner.position.copyFrom(this.position);
                }
                if (this.frameEnded) {
                    this.setState(3);
                }
                break;
        }
        // The special is allowed only when this flag bit is clear and the current screen is 14 or
        // 5.
        if ((this.flags & 4194304) != 0) {
            this.specialAllowed = false;
        }
        if (GameView.gCurrentScreen != 14
                && GameView.gCurrentScreen != 5) {
            this.specialAllowed = false;
        }
        // The special attack costs health
        if (this.specialAllowed
                && this.recoverTimer < 2
                && this.health > this.specialCost
                && KeyState.isFresh(32)) {
            this.setState(34);
        }
        // Grabs are tried only from idle, walking and the chain opener 23. A result of 1 leads to
        // hold state 39 and 2 to hold state 40, both starting the strike sequence from 43.
        if (this.state == 4
                || this.state == 3
                || this.state == 23) {
            int n3;
            if ((n3 = this.tryGrab(81920, 81920, 0)) == 1) {
                this.variant3 = 0;
                this.setState(39);
            } else if (n3 == 2) {
                this.variant3 = 0;
                this.setState(40);
            }
        }
        // Physics and drawing run after every state change made this tick.
        super.updatePhysics();
        this.draw();
    }

    /**
     * Strike pass. While actionTimer is zero, every actor in World.actors that matches the flag
     * mask and that canAttack accepts within the reach is hit. The reach is 81920, or 196608
     * during the special, and hitScore is added once per target.
     */
    public final void onLeave() {
        int n = 81920;
        if (this.state == 34) {
            n = 196608;
        }
        if (this.actionTimer == 0) {
            this.draw();
            for (int i = 0; i < World.actors.size(); i++) {
                Fighter fighter;
                if (((fighter = (Fighter)World.actors.elementAt(i)).flags & 3584) != 0 && this.canAttack(fighter, n)) {
                    this.addScore(this.hitScore);
                    if (this.state == 34) {
                        // The special's cost is charged on the first connection only, and only if
                        // health still exceeds it. For example, with a cost of 1000, health 1200
                        // drops to 200, while health 900 is left unchanged.
                        if (!this.specialPaid) {
                            this.specialPaid = true;
                            if (this.health > this.specialCost) {
                                this.health -= this.specialCost;
                            }
                        }
                        // The special's hit direction comes from compareX against each target
                        // rather than from facing. It also sets a 3-tick pause and does not open a
                        // combo.
                        fighter.receiveHit(this, this.signature, this.grabCode, this.compareX(fighter), this.strikeDamage);
                        fighter.spawnSpark(0, 0, 48);
                        fighter.spawnDust(5, 5, 48, 1);
                        this.spawnDust(10, 5, 48, 0);
                        this.spawnSpark(40, 0, 48);
                        World.flashScreen();
                        this.comboHit = false;
                        this.pauseTimer = 3;
                    } else {
                        // A normal hit uses facing and opens the combo table. It starts a 2-tick
                        // pause unless already paused or in state 36.
                        fighter.receiveHit(this, this.signature, this.grabCode, this.facing, this.strikeDamage);
                        fighter.spawnSpark(0, 0, 48);
                        this.comboHit = true;
                        if (this.state != 36 && this.pauseTimer == 0) {
                            this.pauseTimer = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Any hit that carries damage fires the effect first. While bit 65536 is set, on elapsed 3 to
     * 13, the hit kind is forced to 2 before startAction picks the reaction state. A positive
     * result is entered.
     */
    public final void receiveHit(Fighter source, int attackId, int n, int direction, int damage) {
        if (damage != 0) {
            this.fireEffect();
        }
        if ((this.flags & 65536) != 0
                && this.elapsed > 2
                && this.elapsed < 14) {
            n = 2;
        }
        if ((n = this.startAction(source, attackId, n, direction, damage)) > 0) {
            this.setState(n);
        }
    }

    /**
     * Enters reaction state 15 once the current action is over and state 15 is not already
     * running. subState 6 first commits its attach offset into position, as state 15's own exit
     * does.
     */
    public final void onDefeat() {
        if (this.isActionOver()
                && this.state != 15) {
            if (this.subState == 6) {
                this.position.x += this.offset.xPos;
            }
            this.setState(15);
        }
    }

    /**
     * The body sprite is queued every tick. Frames 0, 1 and 31 also queue the effect sprite when
     * an effect is pending. Frames 11, 13 and 18 only record an attach offset.
     */
    public final void onTick() {
        Renderer.add(this.sprite);
        switch (this.frame) {
            case 0:
                // fall through
            case 1:
                // fall through
            case 31:
                if (this.pendingEffect != 0) {
                    this.sprite.getAttachPoint(2020793310, this.frameTick, this.effectOffset);
                    if (this.sprite2 != null) {
                        // The 24576 shift tests sprite2's transform from the previous tick, before
                        // it is reassigned below. It moves the effect left on frame 1 and right on
                        // frame 0.
                        if (this.pendingEffect == 2
                                && this.sprite2.transform == 65536) {
                            if (this.frame == 1) {
                                this.effectOffset.xPos -= 24576;
                            } else if (this.frame == 0) {
                                this.effectOffset.xPos += 24576;
                            }
                        }
                        // The offset is mirrored whenever the body sprite's transform bit 65536 is
                        // set, so the effect stays on the same side of the body.
                        if ((this.sprite.transform & 65536) != 0) {
                            Point2 offset = this.effectOffset;
                            offset.xPos = -offset.xPos;
                        }
                        if (this.pendingEffect == 1) {
                            this.sprite2.setImage(this.images[0]);
                            this.sprite2.transform = this.facing == 0 ? 0 : 65536;
                            if (this.frame == 1) {
                                this.sprite2.setFrame(1);
                            } else {
                                this.sprite2.setFrame(2);
                            }
                        } else if (this.pendingEffect == 2) {
                            this.sprite2.setImage(this.images[0]);
                            this.sprite2.setFrame(3);
                            if (this.frame == 1) {
                                this.sprite2.transform = this.facing == 0 ? 65536 : 0;
                            } else {
                                this.sprite2.transform = this.facing == 0 ? 0 : 65536;
                            }
                        } else {
                            this.sprite2.setImage(this.images[1]);
                            this.sprite2.setFrame(4);
                            this.sprite2.transform = this.facing == 0 ? 65536 : 0;
                        }
                        // The effect is placed at the body position plus the attach offset and
                        // drawn at the body's depth.
                        this.sprite2.setPosition(this.position.x + this.effectOffset.xPos, this.position.y + this.effectOffset.yPos, this.position.z);
                        this.sprite2.depth = this.sprite.depth;
                        Renderer.add(this.sprite2);
                    }
                }
                break;
            case 11:
                // fall through
            case 13:
                // fall through
            case 18:
                // This offset is read back into position by state 15 and onDefeat. Frames 11, 13
                // and 18 are played by states 48, 41 and 42, and state 15 with subState 6.
                this.sprite.getAttachPoint(2020793310, this.frameTick, this.offset);
                if ((this.sprite.transform & 65536) != 0) {
                    Point2 offset2 = this.offset;
                    offset2.xPos = -offset2.xPos;
                }
                break;
        }
    }

    /**
     * After this, effectOffset, offset and images are null, so a later setState or onTick would
     * fail on them; no other call may follow.
     */
    public final void onRelease() {
        this.dispose();
        if (this.sprite2 != null) {
            this.sprite2 = null;
        }
        this.effectOffset = null;
        this.images = null;
        this.offset = null;
    }

    /**
     * Only idle, walking and the chain opener can be targeted, and only while poseTimer is not
     * positive and waiting is false.
     */
    public final boolean isTargetable() {
        if (this.poseTimer <= 0 && !this.waiting) {
            switch (this.state) {
                case 3:
                case 4:
                case 23:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
