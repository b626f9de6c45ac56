/*
 * Moves and draws short-lived effects and ground items in 12-bit fixed point, queuing each frame's
 * sprite with Renderer.add. One-shot effects finish when their animation ends, debris when it
 * lands, and items when the player picks them up; until then items loop their animation.
 */
package main;

// Hit sparks (1), impact flashes (2, 3), dust (4), debris (5) and pickup items (6..15: item type - 5)
public final class Particle {

    /**
     * Taken off the vertical speed on every update: 4 units per tick in 12-bit fixed point.
     */
    private static final int GRAVITY = 16384;
    private static final int PICKUP_RANGE = 81920;
    private static final int[] DEBRIS_SPEED_X = {-12288, -6144, 0, 6144, 12288};
    private static final int[] DEBRIS_SPEED_Z = {49152, 65536, 81920, 65536, 49152};

    private int type;
    private int param;
    // world position, 12-bit fixed point
    private int x;
    private int y;
    private int z;
    private int speedX;
    private int speedZ;
    private int tick;
    private Sprite sprite;
    // set when the effect is over or the item was taken; World drops it from World.particles
    public boolean finished;

    public Particle(int type, int x, int y, int z, int param) {
        this.type = type;
        this.param = param;
        this.x = x;
        this.y = y;
        this.z = z;
        this.sprite = new Sprite(0, World.sprites[0]);
        if (type < 5) {
            sprite.loopMode = 0;
        } else if (type == 5) {
            // param must be 0..4. With param 1 from z 0, speedZ becomes 49152, 32768, 16384, 0, …
            // and z becomes 49152, 81920, 98304, 98304, 81920, 49152, 0, so the debris ends on its
            // seventh update.
            speedX = DEBRIS_SPEED_X[param];
            speedZ = DEBRIS_SPEED_Z[param];
        }
        sprite.setFrameIndex(type);
    }

    public final void update() {
        if (finished) {
            return;
        }
        if (type >= 5) {
            x += speedX;
            speedZ -= GRAVITY;
            z += speedZ;
            if (z <= 0) {
                if (type == 5) {
                    finished = true;
                    return;
                }
                // Items start with no speed, so they fall from their start height and then rest on
                // the ground.
                z = 0;
                speedZ = 0;
            }
        }
        // A pickup needs screen 14 or 5, player state 3 or 4, a distance under 20 units on both
        // axes, and key 65536 newly pressed.
        if (type >= 6 && (GameView.gCurrentScreen == 14 || GameView.gCurrentScreen == 5)) {
            Fighter player = World.findPlayer();
            if (player != null && (player.state == 3 || player.state == 4)
                    && Math.abs(player.position.x - x) < PICKUP_RANGE
                    && Math.abs(player.position.y - y) < PICKUP_RANGE
                    && KeyState.isJustPressed(65536)) {
                player.handleEvent(type - 5, param);
                finished = true;
                return;
            }
        }
        // Subtracting z from y draws raised particles higher on screen.
        sprite.draw(Fighter.frameForHeight(y, z), x - World.cameraX + World.halfWidth, y - z - World.cameraY + World.halfHeight, type, tick, 0);
        Renderer.add(sprite);
        if (type < 5) {
            if (sprite.isFinished()) {
                finished = true;
            } else {
                tick++;
            }
        } else if (++tick >= sprite.getFrameCount()) {
            tick = 0;
        }
    }
}
