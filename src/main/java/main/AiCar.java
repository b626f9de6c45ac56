/*
 * Drives an enemy car fighter as a per-tick state machine. onEnter picks behaviour from the
 * current state, the player's distance and one random roll. setState runs the setup for each state
 * it enters: speeds, targets, velocities and the animation frame. Hit-reaction states 5 to 22 go
 * to the inherited runAction, and onLeave turns attack states into hit power. Distances use 12-bit
 * fixed point, so 40960 is 10 units and 204800 is 50 units.
 */
package main;

import java.util.Enumeration;

public final class AiCar extends Fighter
{
  /**
   * Variant tables, indexed 0 to 2. The chase pair serves states 24 to 26 and the return pair
   * serves state 29, before scaling by World.speedScale.
   */
  private static final int[] healthByVariant = { 5000, 5000, 7500 };
  private static final int[] chaseSpeedX = { 11468, 13926, 15564 };
  private static final int[] chaseSpeedY = { 11468, 13926, 15564 };
  private static final int[] returnSpeedX = { 13107, 15564, 17203 };
  private static final int[] returnSpeedY = { 9011, 10649, 12288 };
  /**
   * Row 1 applies when World.difficulty is 2 and row 0 otherwise. Each value is a threshold that
   * the roll in onEnter must fall below.
   */
  private static final int[][] shootChance = { { 20, 35, 45 }, { 30, 30, 30 } };
  private static final int[][] dodgeChance = { { 25, 30, 40 }, { 25, 30, 40 } };
  private static final int[][] slideChance = { { 35, 30, 20 }, { 35, 30, 20 } };
  private static final int[][] lungeChance = { { 25, 40, 55 }, { 30, 30, 30 } };
  private static final int[][] counterLungeChance = { { 80, 80, 80 }, { 80, 80, 80 } };
  /**
   * For each variant, element 0 is the strike chance used in state 25. Element 1 is the chance in
   * state 32 of following up with state 33.
   */
  private static final int[][][] strikeChance = { { { 15, 33 }, { 25, 33 }, { 30, 33 } }, { { 40, 33 }, { 40, 33 }, { 40, 33 } } };
  /**
   * These are whole units, shifted left by 12 before comparing. A lunge needs the horizontal gap
   * within lungeTolerance of centerOffset, and a shot needs it within shotTolerance of
   * shotDistance.
   */
  private int shotDistance;
  private int shotTolerance;
  private int centerOffset;
  private int lungeTolerance;
  private int spareCount;
  private int offsetX;
  private int offsetY;
  /**
   * Set while this car steps aside for a neighbour. setState clears it on entry to any state other
   * than 27 or 29.
   */
  private boolean yielding;
  private int shotCount;
  /**
   * Indexed as [difficulty row][variant][hit]. Hit 0 serves states 32 and 34, and hit 1 serves
   * state 33.
   */
  private static final int[][][] strikePower;
  private static final int[][] shotPower;

  static
  {
    int[][] spareTable = { { 33, 33, 33 }, { 30, 30, 30 } };
    int[] spareRow = { 33, 33, 33 };

    strikePower = new int[][][] { { { 1000, 1000 }, { 1000, 1000 }, { 1000, 1000 } }, { { 1000, 1000 }, { 1000, 1000 }, { 1000, 1000 } } };

    shotPower = new int[][] { { 800, 800, 800 }, { 800, 800, 800 } };
  }

  public AiCar(AnimatedSprite animation, int variantIndex, int startX, int startY, int startZ, int startFacing, int lane)
  {
    // Type 6 marks the fighter as a car, and avoidCrowding relies on it to cast other type-6
    // actors to AiCar.
    super(6, variantIndex, startX, startY, startZ, startFacing, lane);

    this.shotDistance = 60;
    this.shotTolerance = 10;
    this.centerOffset = 90;
    this.lungeTolerance = 20;
    this.spareCount = 2;
    this.flags |= 33281;
    this.sprite = new Sprite(0, animation);
    // The box keeps a reference to position, so it follows the car. Its size is 16 by 8 by 32
    // units.
    this.attachment = new SpriteMath(this.position, new Vec3(65536, 32768, 131072));
    this.bounceTimer = 0;
    this.ticks = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.attackActive = false;

    this.prevPosition = new Vec3(this.position.x, this.position.y, this.position.z);
    this.stuckTime = 0;

    // Variants 0 and 1 start with 5000 health and variant 2 with 7500.
    this.health = healthByVariant[this.variant];
    this.fullHealth = this.health;
    this.healthGauge = World.scaledHealth(this.health);
  }

  /**
   * Distances are measured once, before any steering, and the single roll is shared by every
   * chance test in this tick. Because of that, cumulative thresholds select exactly one outcome.
   */
  public final void onEnter()
  {
    Fighter player = World.findPlayer();
    int roll = World.random(100);
    int distX = 0;
    int distY = 0;

    if (player == null) {
      if (!isActive())
        setState(3);
    } else {
      distX = horizontalDistance(player);
      distY = verticalDistance(player);
    }

    this.attackActive = false;

    // A pending recover countdown forces the idle state first.
    if ((this.state != 3) && (this.recoverTimer > 0)) {
      setState(3);
    }
    Fighter.triggerAftermath(this);

    if ((5 <= this.state) && (this.state <= 22))
      runAction(this.state, this.motionSteps);
    else
      switch (this.state)
      {
      // Switches to state 3, then falls through and runs the state 3 body in this same tick.
      case 0:
        setState(3);
      case 3:
        this.signature = 0;
        this.attackId = 0;

        this.velocity.set(0, 0, this.velocity.z);

        // Counts recoverTimer down to zero. On expiry the car starts approaching if a player
        // exists, otherwise it waits another 10 ticks.
        if (this.recoverTimer > 0) this.recoverTimer -= 1; else {
          if (player != null) {
            setState(24);
          }
          else
            this.recoverTimer = 10;
        }
        break;
      case 4:
        this.signature = 0;
        this.attackId = 0;
        break;
      case 23:
        if ((this.position.x < World.cameraX + World.halfWidth) && (this.position.x > World.cameraX - World.halfWidth))
        {
          this.recoverTimer = (World.random(15) + 1);
        }
        break;
      case 24:
        // Aims 40 units to the side of the player that compareX picks, plus the random offset
        // chosen when state 24 was entered.
        this.target.xPos = (player.position.x + 163840 * (compareX(player) == 0 ? -1 : 1) + this.offsetX);
        this.target.yPos = (player.position.y + this.offsetY);
        Fighter.steerToTarget(this);

        // When avoidCrowding changes state, the rest of this case is skipped for the tick.
        if (avoidCrowding())
          break;
        if ((204800 > horizontalDistance(player)) && (40960 > verticalDistance(player)))
        {
          setState(25);
        } else {
          // Runs only every 24 ticks. The two windows are disjoint: a lunge needs a gap of 70 to
          // 110 units and a shot 50 to 70, so at most one setState fires. A gap of 80 units, for
          // example, can only lunge.
          if (this.elapsed % 24 == 0) {
            if ((this.lungeTolerance << 12 > Math.abs(distX - (this.centerOffset << 12))) && (40960 > verticalDistance(player)) && (getChance(0) > roll))
            {
              setState(34);
            }if ((this.shotTolerance << 12 > Math.abs(distX - (this.shotDistance << 12))) && (40960 > verticalDistance(player)) && (getChance(1) > roll))
            {
              setState(31);
            }
          }
          this.inputFlags = 7; } break;
      case 25:
        this.target.xPos = (player.position.x + 204800 * (compareX(player) == 0 ? -1 : 1));
        this.target.yPos = player.position.y;

        Fighter.steerToTarget(this);

        if (avoidCrowding())
          break;
        // bounceTimer, set randomly on entry, delays the decision.
        if (this.bounceTimer == 0)
          if ((245760 > distX) && (40960 > distY))
          {
            // getChance in state 25 gives cumulative thresholds, all read before setState changes
            // the state. On normal difficulty, variant 0, these are 15, 40 and 75. A roll of 10
            // gives state 32, 30 gives 27, 50 gives 28 and 80 backs off with 26.
            setState(getChance(0) > roll ? 32 : getChance(1) > roll ? 27 : getChance(2) > roll ? 28 : 26);
          }
          else
          {
            setState(24);
          }
        this.inputFlags = 4; break;
      case 26:
        // Backs off to 85 units beside the player until bounceTimer reaches zero, then closes in
        // again.
        this.target.xPos = (player.position.x + 348160 * (compareX(player) == 0 ? -1 : 1));

        this.target.yPos = player.position.y;

        Fighter.steerToTarget(this);

        if (avoidCrowding())
          break;
        if (this.bounceTimer == 0) {
          setState(25);
        }
        this.inputFlags = 4; break;
      case 27:
        // Frame 12 starts a short invincibility and frame 13 spawns two puffs; states 28 and 30
        // repeat this timing.
        if (this.elapsed == 12)
        {
          this.invincibleTimer = 4;
        }
        if (13 == this.elapsed)
        {
          spawnPuff(-3 - World.random(5), 0, 0);
          spawnPuff(7 - World.random(5), 0, 0);
        }
        if (this.frameEnded)
        {
          this.velocity.set(0, 0, 0);
          this.facing = compareX(player);
          // In state 27, getChance(0) is the counter-lunge chance. It applies only while the gap
          // lies within the lunge window.
          if ((this.lungeTolerance << 12 > Math.abs(Math.abs(player.position.x - this.position.x) - (this.centerOffset << 12))) && (getChance(0) > roll))
          {
            setState(34);
          }
          else setState(3);
        }
        break;
      case 28:
        if (this.elapsed == 12)
        {
          this.invincibleTimer = 4;
        }
        if (13 == this.elapsed)
        {
          spawnPuff(-3 - World.random(5), 0, 0);
          spawnPuff(7 - World.random(5), 0, 0);
        }
        // Moves by the per-tick slide chosen on entry, then shoots when the animation ends.
        this.position.x += this.slideX;
        this.position.y += this.slideY;
        if (this.frameEnded)
        {
          setState(31);
        }

        break;
      case 29:
        Fighter.steerToTarget(this);

        // Needs an exact match with the target before approaching again.
        if ((this.target.xPos == this.position.x) && (this.target.yPos == this.position.y))
        {
          setState(24);
        }
        else this.inputFlags = 6;
        break;
      case 30:
        if (this.elapsed == 12)
        {
          this.invincibleTimer = 4;
        }
        if (13 == this.elapsed)
        {
          spawnPuff(-3 - World.random(5), 0, 0);
          spawnPuff(7 - World.random(5), 0, 0);
        }
        if (this.frameEnded)
        {
          this.velocity.set(0, 0, 0);
          setState(24);
        }
        break;
      case 31:
        if (this.frameEnded) {
          this.velocity.set(0, 0, 0);
          setState(24);
        }

        break;
      case 32:
        if (this.frameEnded) {
          // In state 32, getChance(0) is strikeChance element 1.
          setState(getChance(0) > roll ? 33 : 26);
        }
        break;
      case 33:
        if (this.frameEnded)
        {
          setState(26);
        }
        break;
      case 34:
        if (this.frameEnded)
        {
          // Jumps 50 units in the facing direction, positive x when facing is 0.
          this.position.x += 204800 * (this.facing == 0 ? 1 : -1);
          setState(World.random(2) == 0 ? 29 : 30);
        }
        break;
      default:
        break;
      }
    super.updatePhysics();
    draw();
  }

  /**
   * Turns the current attack state into hit power and tries to land it. States other than 31 to 34
   * keep 1000. On difficulty 2, row 1 is used and 100 is added, so state 33 gives
   * strikePower[1][variant][1] + 100 = 1100.
   */
  public final void onLeave() {
    AiCar self = this;
    int hardIndex = 2 == World.difficulty ? 1 : 0;
    int power = 1000;
    int base;

    switch (self.state) {
    case 32:
    case 33:
    case 34:
      base = strikePower[hardIndex][self.variant][(self.state == 34 ? 0 : self.state - 32)];

      power = base + (2 == World.difficulty ? 100 : 0);
      break;
    case 31:
      base = shotPower[hardIndex][self.variant];

      power = base + (2 == World.difficulty ? 100 : 0);
    }

    // Only successful attacks made in state 32 are counted.
    if ((tryRangedAttack(power, 0)) && (state == 32))
      this.shotCount += 1;
  }

  public final void receiveHit(Fighter attacker, int attackId, int hitType, int direction, int damage)
  {
    // Only a positive result from startAction becomes the new state.
    int nextState = startAction(attacker, attackId, hitType, direction, damage);
    if (nextState > 0)
      setState(nextState);
  }

  public final void onDefeat()
  {
    // subState 2 makes setState(15) bounce the car back and play frame 10.
    if (isActionOver()) {
      this.subState = 2;
      setState(15);
    }
  }

  public final void onRelease()
  {
    dispose();
  }

  public final void onTick()
  {
    Renderer.add(this.sprite);
  }

  /**
   * Any pose timer or waiting flag rules out a hit. The first group of states is targetable, and
   * every other state is not, except state 15 with subState 1.
   */
  public final boolean isTargetable() {
    if ((this.poseTimer > 0) || (this.waiting)) return false;
    switch (this.state) {
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 29:
      break;
    case 5:
    case 6:
    case 12:
    case 13:
    case 14:
    case 16:
    case 17:
    case 18:
    case 27:
    case 28:
    case 30:
    case 31:
    case 32:
    default:
      if ((this.state == 15) && (this.subState == 1)) break;
      return false;
    }

    return true;
  }

  /**
   * The state is stored before the switch, so computeSpeedX and computeSpeedY read the new state's
   * tables. States 27, 29, 30 and 31 read the player's position without a null check, so they need
   * a player. Only states 3, 4 and 23 reach the final playFrame(0).
   */
  public final void setState(int newState)
  {
    Fighter player = World.findPlayer();
    int playerSide = player != null ? compareX(player) : 0;

    int homeTargetX = World.leftBound + 655360;
    this.state = newState;
    clearPosition();

    // The flag set by avoidCrowding survives only states 27 and 29.
    if ((newState != 27) && (newState != 29))
    {
      this.yielding = false;
    }
    switch (newState) {
    case 4:
    case 23:
      break;
    case 3:
      this.velocity.set(0, 0, this.velocity.z);
      // The state 3 body counts this down twice and starts the approach on the third tick if a
      // player exists.
      this.recoverTimer = 2;
      break;
    case 5:
      resetVelocityAndPlay(8);
      return;
    case 6:
    default:
      return;
    case 7:
      Fighter.trackPlayer(this);

      playFrame(0);
      return;
    case 8:
      Fighter.chooseEscapeTarget(this);
      playFrame(0);
      return;
    case 9:
      Fighter.flingUp(this);
      playFrame(0);
      return;
    case 10:
      Fighter.flingLeft(this);
      playFrame(0);
      return;
    case 11:
      Fighter.flingDown(this);
      playFrame(0);
      return;
    case 13:
    case 12:
      resetVelocityAndPlay(12);
      return;
    case 14:
      this.stunTimer = 32;
      resetVelocityAndPlay(6);
      return;
    case 15:
      switch (this.subState)
      {
      case 2:
        bounceBack();

        playFrame(10);

        return;
      }
      this.facing = this.side;
      resetVelocityAndPlay(5);
      return;
    case 16:
      resetVelocityAndPlay(16);
      return;
    case 17:
      this.subState = 9;
      resetVelocityAndPlay(9);
      return;
    case 18:
      recoil();

      playFrame(11);
      return;
    case 20:
      resetVelocityAndPlay(14);
      return;
    case 19:
      resetVelocityAndPlay(15);
      return;
    case 22:
      resetVelocityAndPlay(18);
      return;
    case 24:
      this.slideX = computeSpeedX();
      this.slideY = computeSpeedY();

      // The subtraction binds before the shift, so the whole difference (random(20) - 10) is
      // scaled to units.
      this.offsetX = (World.random(20) - 10 << 12);
      this.offsetY = (World.random(20) - 10 << 12);

      playFrame(0);
      return;
    case 25:
      this.slideX = computeSpeedX();
      this.slideY = computeSpeedY();

      this.bounceTimer = (World.random(31) + 1);

      playFrame(0);
      return;
    case 26:
      this.slideX = computeSpeedX();
      this.slideY = computeSpeedY();

      this.bounceTimer = (World.random(16) + 16);

      playFrame(0);
      return;
    case 27:
      if (player.position.x < this.position.x)
        this.velocity.x = -37236;
      else {
        this.velocity.x = 37236;
      }
      this.velocity.y = 0;

      playFrame(2);
      return;
    case 28:
      // Slides 3 units per tick sideways, negative when compareX reports 0. A random vertical
      // drift, scaled to whole units, is added.
      this.slideX = (12288 * (playerSide == 0 ? -1 : 1));
      this.slideY = (2 - World.random(5) << 12);

      playFrame(2);
      return;
    case 29:
      this.slideX = computeSpeedX();
      this.slideY = computeSpeedY();

      // Picks a home x up to 50 units past a point 160 units right of the left bound, on the side
      // set by compareX.
      this.target.xPos = (homeTargetX + (World.random(50) << 12) * (compareX(player) == 0 ? 1 : -1));

      this.target.yPos = this.position.y;

      playFrame(0);
      return;
    case 30:
      // This velocity reaches a point near the screen edge away from the player in 11 ticks. A
      // 220-unit gap, for example, gives 20 units per tick.
      if (player.position.x < this.position.x)
        this.velocity.x = (World.cameraX + World.halfWidth - (World.random(50) << 12) - this.position.x) / 11;
      else {
        this.velocity.x = (World.cameraX - World.halfWidth + (World.random(50) << 12) - this.position.x) / 11;
      }

      playFrame(2);
      return;
    case 31:
      this.velocity.x = (20480 * (compareX(player) == 0 ? 1 : -1));

      this.grabCode = 2;
      this.facing = compareX(player);

      playFrame(3);
      return;
    case 32:
      // Resets the hit counter, then falls through to the strike setup of state 33.
      this.shotCount = 0;
    case 33:
      this.grabCode = 1;

      playFrame(4);
      return;
    case 34:
      this.grabCode = 2;
      playFrame(17);
      return;
    }
    playFrame(0);
  }

  // keeps two cars from bunching up: one of them yields or backs off
  private boolean avoidCrowding()
  {
    // Returns true only when it changed state. A car already yielding never checks.
    if (this.yielding) {
      return false;
    }

    boolean handled = false;
    Enumeration fighters = World.actors.elements();
    while (fighters.hasMoreElements()) {
      Fighter other = (Fighter)fighters.nextElement();
      // Only other cars within 50 units across and 30 vertically count. The first one found is
      // handled and the loop stops.
      if ((this == other) || (other.type != 6) || (204800 <= horizontalDistance(other)) || (122880 <= verticalDistance(other)))
      {
        continue;
      }
      AiCar otherCar = (AiCar)other;
      // Neither car yields yet, so this one steps aside. The flag is set after setState so it is
      // kept.
      if (!otherCar.yielding)
      {
        if (otherCar.state == 27)
          setState(29);
        else {
          setState(27);
        }
        this.yielding = true;
        handled = true;
      }
      else {
        // The other car is yielding, so this one alternates between returning home and
        // approaching.
        if (this.state == 29)
          setState(24);
        else {
          setState(29);
        }
        handled = true;
      }
      break;
    }

    return handled;
  }

  /**
   * Gives the chase speed in states 24 to 26, the return speed in state 29 and 0 elsewhere. The
   * result is then scaled, with 4096 meaning 1.0. The product is taken in long; 11468 at scale
   * 2048 gives 5734.
   */
  private int computeSpeedX()
  {
    int speed = 0;
    switch (this.state)
    {
    case 24:
    case 25:
    case 26:
      speed = chaseSpeedX[this.variant];

      break;
    case 29:
      speed = returnSpeedX[this.variant];
    }

    if (4096 != World.speedScale)
    {
      speed = (int)((long)speed * World.speedScale >> 12);
    }

    return speed;
  }

  private int computeSpeedY()
  {
    int speed = 0;

    switch (this.state)
    {
    case 24:
    case 25:
    case 26:
      speed = chaseSpeedY[this.variant];

      break;
    case 29:
      speed = returnSpeedY[this.variant];
    }

    if (4096 != World.speedScale)
    {
      speed = (int)((long)speed * World.speedScale >> 12);
    }

    return speed;
  }

  /**
   * In state 24, option 0 is the lunge chance and any other option is the shot chance. In state
   * 25, options 0, 1 and 2 give cumulative sums. States 32 and 27 ignore the option, and other
   * states give 0.
   */
  private int getChance(int option)
  {
    int chance = 0;
    int hardIndex = 2 == World.difficulty ? 1 : 0;

    switch (this.state)
    {
    case 24:
      chance = option == 0 ? lungeChance[hardIndex][this.variant] : shootChance[hardIndex][this.variant];

      break;
    case 25:
      chance = option == 0 ? strikeChance[hardIndex][this.variant][0] : 1 == option ? strikeChance[hardIndex][this.variant][0] + dodgeChance[hardIndex][this.variant] : strikeChance[hardIndex][this.variant][0] + dodgeChance[hardIndex][this.variant] + slideChance[hardIndex][this.variant];

      break;
    case 32:
      chance = strikeChance[hardIndex][this.variant][1];

      break;
    case 27:
      chance = counterLungeChance[hardIndex][this.variant];
    }

    return chance;
  }
}
