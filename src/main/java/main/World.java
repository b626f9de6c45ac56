/*
 * Holds a whole stage in static state and advances it once per frame. loadStage() sets the camera,
 * clock and tiled backdrop and creates the player. step() runs the timers, scrolls the camera
 * toward the player without passing the next wave or a held one, and drains the clock.
 * updateActors() runs the actors in three passes and removes dead ones, and updateSpawns()
 * releases rows of WAVES, holding the scroll until each wave's lane is clear, then ends the stage.
 * draw() queues the backdrop and actors through Renderer and keeps its Graphics for drawOverlay().
 * Stage 7 runs with dir -1 in all scroll and spawn arithmetic.
 */
package main;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game world: the stage, its actors and effects, the camera, the enemy waves and the HUD.
// Positions are world units (4/3 px) in 12-bit fixed point.
public final class World {

    // Stage table, one row per stage id (6 is no stage): first and last camera x (units); stage 7 scrolls leftward
    private static final int[][] STAGES = {{480, 480}, {160, 1600}, {160, 1800}, {160, 1800}, {160, 2000}, {160, 2000}, null, {2400, 160}};
    // Waves per stage: {camera x that releases the wave, then per actor: kind, x ahead of that camera x, y, item}.
    // The scroll stops at each wave until its enemies are beaten; the last wave is the boss.
    // Kinds: 3 Adam; 10/12/14 AiCar/Fighter2/EnemyShip (odd: tougher variant; 30-35 the same on stage 7);
    // bosses 40 + type: 49 EnemyShip, 50 Gunship2, 51 SegmentedEnemy, 52 Gunship, 55 Gunship3;
    // 18/19 Aircraft objects, 106 fire, 108 thrown bomb, 109 explosion; 120-143 Vehicle variant kind - 120 (130 the cone).
    private static final int[][][] WAVES = {
        {},
        {{160, 129, 60, 190, 3, 10, 200, 180, 0},
         {520, 10, 200, 170, 0, 10, 220, 215, 0, 12, -200, 195, 0},
         {900, 126, 40, 205, 6, 14, 210, 190, 0, 10, -200, 175, 0},
         {1250, 133, 30, 180, 10, 141, 120, 190, 0, 10, 200, 170, 0, 11, 220, 210, 0, 12, 230, 190, 0},
         {1600, 50, 200, 195, 0}},
        {{160, 131, 70, 200, 4, 12, 200, 180, 0},
         {560, 140, 100, 170, 0, 10, 200, 175, 0, 12, 210, 215, 0, 13, -200, 190, 0},
         {980, 123, 50, 185, 2, 127, 120, 165, 0, 14, 200, 200, 0, 11, 220, 170, 0},
         {1400, 10, 200, 170, 0, 11, -200, 210, 0, 14, 220, 190, 0, 13, 230, 180, 0},
         {1800, 51, 200, 195, 0}},
        {{160, 129, 60, 185, 5, 121, 140, 200, 0, 11, 200, 190, 0},
         {560, 135, 80, 200, 0, 10, 200, 175, 0, 14, 220, 210, 0},
         {980, 10, -200, 180, 0, 12, 200, 200, 0, 13, 220, 170, 0},
         {1400, 124, 40, 190, 7, 15, 200, 190, 0, 11, 210, 215, 0},
         {1800, 52, 200, 195, 0}},
        {{160, 126, 60, 200, 9, 12, 200, 185, 0},
         {600, 132, 60, 190, 0, 125, 100, 165, 0, 11, 200, 200, 0, 13, 220, 180, 0},
         {1050, 14, 200, 190, 0, 15, -200, 205, 0, 10, 220, 170, 0},
         {1500, 133, 40, 210, 8, 11, 200, 175, 0, 13, -200, 215, 0, 15, 220, 190, 0},
         {2000, 49, 200, 195, 0}},
        {{160, 130, 60, 190, 6, 13, 200, 180, 0},
         {600, 120, 0, 200, 0, 11, 200, 170, 0, 15, 220, 210, 0, 13, -200, 190, 0},
         {1050, 129, 40, 205, 4, 11, 200, 180, 0, 11, 220, 215, 0, 15, -210, 195, 0},
         {1500, 13, 200, 175, 0, 15, 210, 200, 0, 11, 230, 185, 0},
         {2000, 55, 200, 195, 0}},
        null,
        {{2400, 130, 60, 200, 7, 30, 200, 180, 0},
         {2000, 19, 200, 200, 0, 18, 100, 170, 0, 30, 200, 170, 0, 32, 220, 210, 0, 34, -200, 190, 0},
         {1700, 50, 200, 180, 0},
         {1400, 51, 220, 210, 0},
         {1200, 31, 200, 175, 0, 33, -200, 205, 0, 35, 220, 190, 0},
         {900, 52, 200, 185, 0},
         {600, 55, 220, 205, 0},
         {160, 49, 200, 195, 0}}};
    // sprite ids that have art, and those a stage in play needs
    private static final int[] ART = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 18, 19};
    /**
     * loadStage() loads these when gameplay is true, skipping ids already in sprites.
     */
    private static final int[] GAME_SPRITES = {0, 1, 3, 6, 8, 9, 10, 11, 12, 13, 15, 18, 19};
    // cast captions of the ending by sprite id and colour variant
    private static final String[][] CAST = {null, {"AXEL"}, null, {"ADAM"}, {"THUG", "THUG II", "THUG III"},
        {"PUNK", "PUNK II", "PUNK III"}, {"BRAWLER", "BRAWLER II", "BRAWLER III"}, {"WHIP", "WHIP II", "WHIP III"},
        {"KNIFER", "KNIFER II", "KNIFER III"}, {"GIANT", "GIANT II", "GIANT III"}, {"BOOMERANG BOSS"}, {"SHADOW BOSS"},
        {"CHARGER BOSS"}, null, null, {"BLADE BOSS"}, null, {"MR.X"}};
    /**
     * Indexed by difficulty 0-2: with 4096 as 1.0 in 12-bit fixed point they are about 0.9, 1.0
     * and 1.1.
     */
    private static final int[] SPEED_SCALES = {3686, 4096, 4506};
    /**
     * drawGauge takes the colour of each layer of health from here, cycling after four layers.
     */
    private static final int[] GAUGE_COLORS = {0xf0d020, 0xf08020, 0xe02020, 0xa020e0};
    private static final int GAUGE_LENGTH = 64;
    private static final int TILE_WIDTH = 80;
    /**
     * step() removes 3 per play frame and the HUD shows (timeLeft + 47) / 48, so a full clock
     * reads 99 and lasts 1584 frames, 16 per displayed second.
     */
    private static final int TIME_FULL = 4752;
    private static final int LIVES = 2;
    /**
     * drawTimer shows continueTimer / 16: 9 at the start, 0 in the last 16 ticks.
     */
    private static final int CONTINUE_TICKS = 9 * 16;
    /**
     * clearEnemies() hits on the first of these frames and returns to screen 14 after the last.
     */
    private static final int SPECIAL_TICKS = 24;
    private static final Random RANDOM = new Random();

    public static int difficulty;
    public static int stage;
    // 0 play, 1-2 scripted scene (no control; counts down), 3 stage-clear walk-off
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    /**
     * Half the view width and half the view height in world units, 12-bit fixed point, set by
     * loadStage().
     */
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Vertical limits for eight lanes; the static block sets every lane to 150-230 units in fixed
     * point.
     */
    public static int[] laneTop = new int[8];
    public static int[] laneBottom = new int[8];
    // edges of the 320-unit arena around the camera
    public static int leftBound;
    public static int rightBound;
    /**
     * True on screens 16 and 17, recomputed each step.
     */
    public static boolean frozen;
    /**
     * Set to 1 when a boss spawns and counted down once per player update.
     */
    public static int forceDrop;
    public static int speedScale = 4096;
    public static int timeLeft;
    // the SP special can be called now
    public static boolean specialReady;
    /**
     * Gates step(), updateActors() and updateSpawns(); false after loads without gameplay.
     */
    public static boolean worldReady;
    public static boolean playerDefeated;
    public static int screenWidth;
    /**
     * Stage-clear bonuses, computed in updateSpawns() and drawn by drawPointsA/B/C.
     */
    public static int pointsA;
    public static int pointsB;
    public static int pointsC;
    public static int shakeTimer;
    // regular enemies alive
    public static int enemyCount;

    /**
     * One slot; null between losing a life and the next createPlayer().
     */
    public static Fighter[] players = new Fighter[1];
    /**
     * Every actor lives here; enemies holds those with flag 0x200 or 0x400, and props the Vehicle
     * kinds.
     */
    public static Vector actors = new Vector();
    public static Vector particles = new Vector();
    public static Vector enemies = new Vector();
    // the stage's props (the tutorial's cones)
    public static Vector props = new Vector();
    // the last stage's final group, held back during Mr. X's offer
    public static Vector offerGroup = new Vector();
    public static Background background;

    /**
     * Per-id tables with 20 slots; the static block fills only the ids in ART.
     */
    public static AnimatedSprite[] sprites = new AnimatedSprite[20];
    public static String[] names = new String[20];
    public static String[][] imageIds = new String[20][];
    public static String[][] offsetsX = new String[20][];
    public static String[][] offsetsY = new String[20][];
    public static Image[][] imageSetsPrimary = new Image[20][];
    public static Image[][] imageSetsSecondary = new Image[20][];
    public static Image[][] imageSetsTertiary = new Image[20][];

    private static Graphics gfx;
    private static int wave;
    /**
     * The 1-based number of the wave holding the scroll, or 0 when none does; its enemies carry
     * that number as their lane.
     */
    private static int blockingWave;
    /**
     * Starts at -1 so the first setTrack() call plays.
     */
    private static int track = -1;
    private static int flashTimer;
    /**
     * 4096 is full light; draw() restores it every frame, so a dimming must be set again each
     * frame.
     */
    private static int lighting = 4096;
    private static int continueTimer;
    private static int specialTimer;
    /**
     * The enemy whose gauge the HUD shows, for lastHitTimer frames after it was damaged.
     */
    private static Fighter lastHit;
    private static int lastHitTimer;

    static {
        for (int i = 0; i < ART.length; i++) {
            int id = ART[i];
            // Each sprite's resource name is "s" plus its id.
            names[id] = new StringBuffer("s").append(id).toString();
            // the player's set has four images: BattleScene takes the weapon sheet from index 3
            imageIds[id] = id == 1 ? new String[] {names[id], names[id], names[id], names[id]} : new String[] {names[id]};
            // The offset tables share the same name array as the image ids.
            offsetsX[id] = imageIds[id];
            offsetsY[id] = imageIds[id];
            imageSetsPrimary[id] = new Image[imageIds[id].length];
            imageSetsSecondary[id] = new Image[imageIds[id].length];
            imageSetsTertiary[id] = new Image[imageIds[id].length];
        }
        for (int i = 0; i < laneTop.length; i++) {
            laneTop[i] = 150 << 12;
            laneBottom[i] = 230 << 12;
        }
    }

    // The stage backdrop: one TileLayer repeating the stage's strip
    public static final class Background {
        private final TileLayer layer;

        Background(TileLayer layer) {
            this.layer = layer;
        }

        public void scrollTo(int x, int y) {
            layer.setPosition(x, y);
        }

        public void update() {
            Renderer.add(layer);
        }
    }

    /**
     * A value from 0 to n - 1.
     */
    public static int random(int n) {
        return RANDOM.nextInt(n);
    }

    public static Fighter findPlayer() {
        Fighter player = players[0];
        // A negative flags value marks an actor that updateActors() is about to remove, so it no
        // longer counts as the player.
        return player != null && player.flags >= 0 ? player : null;
    }

    // length of the HUD gauge for a health value: 64 px per 10000, wrapping in layers
    public static int scaledHealth(int health) {
        // Rounded up, so any positive health shows at least 1: 10000 gives 64, and 15000 gives 96,
        // one full layer plus 32.
        return health <= 0 ? 0 : (health * GAUGE_LENGTH + 9999) / 10000;
    }

    // ---- loading ----

    public static void loadStage(int stageId, int level, boolean gameplay, int section) {
        // The old stage is cleared first so its actors are released before new ones exist.
        unloadStage();
        stage = stageId;
        difficulty = level;
        speedScale = SPEED_SCALES[level];
        // (px << 14) / 3 turns screen pixels into world units in fixed point: a 120-px half width
        // gives 160 units.
        halfWidth = (GameView.GAMESCR_HALF_WIDTH << 14) / 3;
        halfHeight = (GameView.GAMESCR_HEIGHT << 13) / 3;
        screenWidth = 2 * GameView.GAMESCR_HALF_WIDTH + 80;
        wave = section;
        blockingWave = 0;
        // Resuming at section n starts at the release x of wave n - 1, and wave = section skips
        // the waves before it.
        cameraX = (section > 0 ? WAVES[stage][section - 1][0] : STAGES[stage][0]) << 12;
        cameraY = halfHeight;
        // 0xa0000 is 160 units each side, the 320-unit arena.
        leftBound = cameraX - 0xa0000;
        rightBound = cameraX + 0xa0000;
        cameraMode = 0;
        timeLeft = TIME_FULL;
        pointsA = 0;
        pointsB = 0;
        pointsC = 0;
        shakeTimer = 0;
        flashTimer = 0;
        forceDrop = 0;
        track = -1;
        GameView.drawLoading();
        Image strip = SpriteMath.loadImage(new StringBuffer("bg").append(stage).toString());
        if (strip != null) {
            TileBuffer map = new TileBuffer();
            // Strip width converted to units and divided into 80-unit tiles: a 240-px strip is 320
            // units, 4 tiles.
            int tiles = (strip.getWidth() << 2) / 3 / TILE_WIDTH;
            // Enough columns for the farthest camera x plus half a view, with 2 to spare: stage 1
            // with a 160-unit half width needs (1600 + 160) / 80 + 2 = 24.
            int count = (Math.max(STAGES[stage][0], STAGES[stage][1]) + (halfWidth >> 12)) / TILE_WIDTH + 2;
            map.tiles = new short[1][count];
            for (int c = 0; c < count; c++) {
                // The strip's tiles repeat in order along the single row.
                map.tiles[0][c] = (short) (c % tiles);
            }
            map.columns = count;
            map.rows = 1;
            // the view rounded up to whole tiles: TileLayer draws view / tile + 1 columns
            int view = ((halfWidth >> 11) + TILE_WIDTH - 1) / TILE_WIDTH * TILE_WIDTH;
            background = new Background(new TileLayer(0, map, strip, TILE_WIDTH, 240, view, 240));
        }
        if (gameplay) {
            for (int i = 0; i < GAME_SPRITES.length; i++) {
                // Sprites persist across stages; unloadStage() frees only their images, which
                // reload when drawn.
                if (sprites[GAME_SPRITES[i]] == null) {
                    loadSprite(GAME_SPRITES[i], 0, false);
                }
            }
            createPlayer();
            setTrack(6);
        }
        worldReady = gameplay;
    }

    // Unloads the stage: actors, effects, backdrop and images
    public static void unloadStage() {
        // Each actor gets onRelease() before the lists are emptied.
        for (int i = 0; i < actors.size(); i++) {
            ((Fighter) actors.elementAt(i)).onRelease();
        }
        actors.removeAllElements();
        enemies.removeAllElements();
        props.removeAllElements();
        offerGroup.removeAllElements();
        particles.removeAllElements();
        players[0] = null;
        lastHit = null;
        background = null;
        worldReady = false;
        for (int i = 0; i < imageSetsPrimary.length; i++) {
            unloadGroup(i);
        }
        System.gc();
    }

    // Loads sprite id with the image set of a colour variant; eager loads its images now rather than when first drawn
    public static AnimatedSprite loadSprite(int id, int variant, boolean eager) {
        GameView.drawLoading();
        // Variant 0, 1 or 2 picks the primary, secondary or tertiary image set.
        Image[][] sets = variant == 2 ? imageSetsTertiary : variant == 1 ? imageSetsSecondary : imageSetsPrimary;
        sprites[id] = loadSprite(new StringBuffer("/").append(names[id]).toString(), sets[id]);
        if (eager) {
            sprites[id].loadImage(0);
        }
        return sprites[id];
    }

    public static AnimatedSprite loadSprite(String path, Image[] images) {
        AnimatedSprite sprite = new AnimatedSprite();
        try {
            // A read failure is printed and the sprite is still returned, with its images
            // attached.
            DataInputStream in = new DataInputStream(World.class.getResourceAsStream(path));
            sprite.read(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sprite.setImages(images);
        return sprite;
    }

    // Frees the images of one sprite id; the arrays stay, so AnimatedSprite.loadImage reloads them when drawn
    public static void unloadGroup(int id) {
        // All three colour sets of the id are cleared, not only the one in use.
        Image[][][] sets = {imageSetsPrimary, imageSetsSecondary, imageSetsTertiary};
        for (int s = 0; s < sets.length; s++) {
            if (sets[s][id] != null) {
                for (int i = 0; i < sets[s][id].length; i++) {
                    sets[s][id][i] = null;
                }
            }
        }
    }

    // ---- actors ----

    public static void createPlayer() {
        // The player character uses sprite 1, whose set has four images.
        Fighter player = new BattleScene(sprites[1], 0, 0, 0, 0, 0, 0);
        players[0] = player;
        actors.addElement(player);
        // the entrance: startLaunch() places it beyond the edge and it walks in
        player.setState(1);
        // Each new life restarts the clock.
        timeLeft = TIME_FULL;
    }

    public static Object spawn(int kind, int x, int y, int z, int facing, int lane, int param) {
        // Odd kinds add 1, as do kinds of 30 and above and difficulty 2: kind 11 at difficulty 0
        // gives 1, kind 31 gives 2.
        int variant = (kind & 1) + (kind >= 30 || difficulty == 2 ? 1 : 0);
        // Returning bosses on stage 7 use variant 1.
        int bossVariant = stage == 7 ? 1 : 0;
        Fighter actor;
        switch (kind) {
            case 3:
                actor = new ChaserEnemy(sprites[3], 0, x, y, z, facing, lane);
                break;
            case 10:
            case 11:
            case 30:
            case 31:
                actor = new AiCar(sprites[6], variant, x, y, z, facing, lane);
                break;
            case 12:
            case 13:
            case 32:
            case 33:
                actor = new Fighter2(sprites[8], variant, x, y, z, facing, lane);
                break;
            case 14:
            case 15:
            case 34:
            case 35:
                actor = new EnemyShip(sprites[9], variant, x, y, z, facing, lane);
                break;
            case 49:
                actor = new EnemyShip(sprites[9], bossVariant, x, y, z, facing, lane);
                // Flag 0x400 marks the boss; setBossHealth() runs after the flag is set.
                actor.flags |= 0x400;
                ((EnemyShip) actor).setBossHealth();
                break;
            case 50:
                actor = new Gunship2(sprites[10], bossVariant, x, y, z, facing, lane);
                break;
            case 51:
                actor = new SegmentedEnemy(sprites[11], bossVariant, x, y, z, facing, lane);
                break;
            case 52:
                actor = new Gunship(sprites[12], bossVariant, x, y, z, facing, lane);
                break;
            case 55:
                actor = new Gunship3(sprites[15], bossVariant, x, y, z, facing, lane);
                break;
            case 18:
            case 19:
                actor = new Aircraft(sprites[18], 0, kind, x, y, z, facing, lane);
                break;
            case 106:
                actor = new Aircraft(sprites[18], 0, 23, x, y, z, facing, lane);
                break;
            case 108:
                // the thrown bomb: its flight is drawn by its own animation (sprite 13)
                actor = new Aircraft(sprites[13], 0, 21, x, y, z, facing, lane);
                break;
            case 109:
                actor = new Aircraft(sprites[18], 0, 20, x, y, z, facing, lane);
                break;
            default:
                // Kinds outside 120-143 return null and add nothing.
                if (kind < 120 || kind > 143) {
                    return null;
                }
                actor = new Vehicle(sprites[19], kind - 120, x, y, z, facing, lane, param);
                props.addElement(actor);
                break;
        }
        // the last stage's returning bosses also count as the wave's enemies (Fighter.applyDamage)
        if (stage == 7 && (actor.flags & 0x400) != 0) {
            actor.flags |= 0x200;
        }
        // placed on screen at once: it may be drawn before its first update
        actor.draw();
        actors.addElement(actor);
        // Regular enemies (0x200) and bosses (0x400) both go on the enemies list.
        if ((actor.flags & 0x600) != 0) {
            enemies.addElement(actor);
        }
        return actor;
    }

    // Spawns kind beside the player (Adam drops in from the given height)
    public static void spawnObject(int kind, int offsetX, int height, int offsetY) {
        Fighter player = findPlayer();
        if (player != null) {
            // The height is passed as z, so the object starts above the ground.
            spawn(kind, player.position.x + offsetX, player.position.y + offsetY, height, player.facing, 0, 0);
        }
    }

    // A dropped item the player can pick up
    public static void spawnItem(int item, int x, int y, int z, int param) {
        // Item n becomes particle kind 5 + n.
        particles.addElement(new Particle(5 + item, x, y, z, param));
    }

    public static boolean isLaneClear(int lane) {
        for (int i = 0; i < enemies.size(); i++) {
            Fighter enemy = (Fighter) enemies.elementAt(i);
            // Only living, unremoved enemies of this lane, that is of this wave, keep it blocked.
            if (enemy.lane == lane && enemy.health > 0 && enemy.flags >= 0) {
                return false;
            }
        }
        return true;
    }

    public static void onActorDamaged(Fighter actor) {
        lastHit = actor;
        // Shown on the HUD for 48 frames.
        lastHitTimer = 48;
    }

    // ---- effects and music ----

    public static void shakeScreen() {
        // Math.max keeps a longer shake already running.
        shakeTimer = Math.max(shakeTimer, 8);
    }

    public static void pulseScreen() {
        shakeTimer = Math.max(shakeTimer, 2);
    }

    public static void impactBoss() {
        shakeTimer = 16;
        flashTimer = 1;
    }

    public static void flashScreen() {
        flashTimer = 1;
    }

    public static void setLighting(int level) {
        lighting = level;
    }

    // boss phases signal their music track
    public static void setTrack(int id) {
        // Asking for the track already set does not restart it.
        if (id != track) {
            track = id;
            Camera.play(id, true);
        }
    }

    // ---- stage flow ----

    public static void endBossFight() {
        setTrack(6);
        lastHit = null;
    }

    // releases the scroll held by the current wave
    public static void resumeStage() {
        blockingWave = 0;
    }

    /**
     * Spends one special and enters screen 16; specialTimer starts at SPECIAL_TICKS, which
     * clearEnemies() takes as its first frame.
     */
    public static boolean canUseSpecial() {
        if (!specialReady) {
            return false;
        }
        GameView.gSpecials[0]--;
        specialTimer = SPECIAL_TICKS;
        GameView.setState(16);
        return true;
    }

    // Screen 16: the police special beats every enemy in view, then play goes on
    public static void clearEnemies() {
        // The hit lands only on the first frame of the special.
        if (specialTimer == SPECIAL_TICKS) {
            Fighter player = findPlayer();
            impactBoss();
            for (int i = 0; i < enemies.size(); i++) {
                Fighter enemy = (Fighter) enemies.elementAt(i);
                if (enemy.health > 0 && enemy.flags >= 0 && enemy.isNear(0, 0)) {
                    // Bosses lose 5000; others lose all their health.
                    int damage = (enemy.flags & 0x400) != 0 ? 5000 : enemy.health;
                    enemy.receiveHit(null, 0, 2, player != null ? player.compareX(enemy) : 0, damage);
                }
            }
        }
        // After 24 calls, play resumes on screen 14.
        if (--specialTimer <= 0) {
            GameView.setState(14);
        }
    }

    private static void loseLife() {
        // Screen 5 ends play without costing a life.
        if (GameView.gCurrentScreen == 5) {
            return;
        }
        // A spare life spawns a new player at once; otherwise screen 18 offers a continue, or
        // screen 19 ends the game.
        if (GameView.gLives[0] > 0) {
            GameView.gLives[0]--;
            createPlayer();
        } else {
            GameView.setState(GameView.gContinues[0] > 0 ? 18 : 19);
        }
    }

    // entering the continue countdown (screen 18)
    public static void reset() {
        continueTimer = CONTINUE_TICKS;
    }

    // Screen 18: CONFIRM spends a continue, otherwise the countdown runs out to game over
    public static void prepareFrame() {
        // A continue restores LIVES spare lives and zeroes the money before a new player enters.
        if (KeyState.isJustPressed(66913)) {
            GameView.gContinues[0]--;
            GameView.gLives[0] = LIVES;
            GameView.gMoney[0] = 0;
            createPlayer();
            GameView.setState(14);
        } else if (--continueTimer < 0) {
            GameView.setState(19);
        }
    }

    // back from the background: open the pause menu
    public static void onResume() {
        if (GameView.gCurrentScreen == 14) {
            GameView.setState(21);
        }
    }

    // ---- per frame ----

    // Timers, camera and clock
    public static void step() {
        if (!worldReady) {
            return;
        }
        Fighter player = findPlayer();
        // Also true in the frames between a removal and the next player.
        playerDefeated = player == null || player.health <= 0;
        frozen = GameView.gCurrentScreen == 16 || GameView.gCurrentScreen == 17;
        // Modes 2 and 1 count down to play, one step each frame.
        if (cameraMode == 1 || cameraMode == 2) {
            cameraMode--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (lastHitTimer > 0) {
            lastHitTimer--;
        }
        // Stage 7 scrolls toward smaller x, so all distances are multiplied by dir.
        int dir = stage == 7 ? -1 : 1;
        if (player != null && cameraMode == 3) {
            // In the walk-off, a standing or walking player is sent 400 units further ahead
            // (0x190000).
            if (player.state == 3 || player.state == 4) {
                player.setTarget(player.position.x + dir * 0x190000, player.position.y);
            }
        } else if (player != null) {
            int[][] waves = WAVES[stage];
            // A held wave freezes the camera at its x; otherwise it may reach the next wave's x,
            // or the stage end after the last wave.
            int limit = blockingWave != 0 ? cameraX : (wave < waves.length ? waves[wave][0] : STAGES[stage][1]) << 12;
            // The goal is the player's x capped at limit, and the camera moves only forward, at
            // most 8 units (0x8000) a step: at 1000 with the player at 1020 it moves to 1008.
            int goal = (player.position.x - limit) * dir > 0 ? limit : player.position.x;
            int ahead = (goal - cameraX) * dir;
            if (ahead > 0) {
                cameraX += dir * Math.min(ahead, 0x8000);
            }
        }
        leftBound = cameraX - 0xa0000;
        rightBound = cameraX + 0xa0000;
        // The clock runs only on screen 14 in mode 0; when it empties the player takes a hit equal
        // to their whole health.
        if (player != null && GameView.gCurrentScreen == 14 && cameraMode == 0 && timeLeft > 0 && (timeLeft -= 3) <= 0) {
            timeLeft = 0;
            player.receiveHit(null, 0, 2, player.facing, player.health);
        }
        // A special needs a living player in play, without flag 0x400000, and at least one enemy.
        specialReady = player != null && player.health > 0 && cameraMode == 0 && (player.flags & 0x400000) == 0 && !enemies.isEmpty();
    }

    // Runs every actor: the update (and the player's controls), then the attacks, then states and timers
    public static void updateActors() {
        if (!worldReady) {
            return;
        }
        Fighter player = players[0];
        // First pass: the player's controls are read with the key side set from its facing, and
        // forceDrop counts down.
        for (int i = 0; i < actors.size(); i++) {
            Fighter actor = (Fighter) actors.elementAt(i);
            if (actor.flags < 0) {
                continue;
            }
            if (actor == player) {
                KeyState.setSide(player.facing);
                player.updateControl();
                if (forceDrop > 0) {
                    forceDrop--;
                }
            }
            actor.onEnter();
        }
        // onLeave runs only after every actor's onEnter, so each one sees all the others already
        // updated.
        for (int i = 0; i < actors.size(); i++) {
            Fighter actor = (Fighter) actors.elementAt(i);
            if (actor.flags >= 0) {
                actor.onLeave();
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Fighter actor = (Fighter) actors.elementAt(i);
            if (actor.flags >= 0) {
                actor.updateState();
            }
        }
        // Separation runs after the states, so it uses this frame's final positions.
        separateBodies();
        enemyCount = 0;
        // Going backward keeps removeElementAt from skipping the next actor.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Fighter actor = (Fighter) actors.elementAt(i);
            if (actor.flags < 0) {
                actor.onRelease();
                actors.removeElementAt(i);
                enemies.removeElement(actor);
                props.removeElement(actor);
                offerGroup.removeElement(actor);
                if (actor == lastHit) {
                    lastHit = null;
                }
                if (actor == players[0]) {
                    players[0] = null;
                    // The life is charged only after the player is gone from every list.
                    loseLife();
                }
            } else if ((actor.flags & 0x600) == 0x200 && actor.health > 0) {
                enemyCount++;
            }
        }
    }

    // Characters on the ground push out of each other's and the props' bodies (applied by updatePhysics next tick)
    private static void separateBodies() {
        for (int i = 0; i < actors.size(); i++) {
            Fighter a = (Fighter) actors.elementAt(i);
            // Only grounded actors with an attachment push, and those with flag 0x800 do not.
            if (a.flags < 0 || (a.flags & 0x800) != 0 || a.attachment == null || a.position.z != 0) {
                continue;
            }
            for (int j = 0; j < actors.size(); j++) {
                Fighter b = (Fighter) actors.elementAt(j);
                // Partners are not separated from each other.
                if (b == a || b.flags < 0 || b.attachment == null || b.position.z != 0 || a.partner == b || b.partner == a) {
                    continue;
                }
                if (a.attachment.computeSeparation(b.attachment, false) != null) {
                    // Each overlap adds the scratch offset to a's impulse, so pushes from several
                    // bodies add up; the pair is also visited the other way round for b.
                    a.impulse.add(a.attachment.scratch);
                }
            }
        }
    }

    // Drops finished effects and taken items (Particle.update runs with the drawing)
    public static void updateParticles() {
        // Backward for the same reason as in updateActors.
        for (int i = particles.size() - 1; i >= 0; i--) {
            if (((Particle) particles.elementAt(i)).finished) {
                particles.removeElementAt(i);
            }
        }
    }

    // Releases the waves as the camera reaches them, holds the scroll until each is beaten, ends the stage
    public static void updateSpawns() {
        int[][] waves = WAVES[stage];
        if (!worldReady || waves.length == 0) {
            return;
        }
        int dir = stage == 7 ? -1 : 1;
        // One wave per call, and only when none is holding and the camera has reached its x in the
        // stage's direction.
        if (blockingWave == 0 && wave < waves.length && (cameraX - (waves[wave][0] << 12)) * dir >= 0) {
            int[] row = waves[wave++];
            // The wave counter was just advanced, so this is the last wave of stage 7.
            boolean offer = stage == 7 && wave == waves.length;
            for (int i = 1; i < row.length; i += 4) {
                // Offsets are in the stage's direction, so negative ones spawn behind the camera
                // x; stage 1's wave at 520 puts its kind 12 at 320. The lane is the wave's 1-based
                // number.
                Fighter actor = (Fighter) spawn(row[i], (row[0] + dir * row[i + 1]) << 12, row[i + 2] << 12, 0, dir > 0 ? 1 : 0, wave, row[i + 3]);
                if ((actor.flags & 0x400) != 0) {
                    // the boss arrives: the player drops the weapon
                    forceDrop = 1;
                }
                if (offer) {
                    actor.flags |= 0x8000000;
                    offerGroup.addElement(actor);
                }
            }
            blockingWave = wave;
            if (offer) {
                GameView.startOffer();
            }
        }
        // The hold ends once no living enemy of that wave remains.
        if (blockingWave != 0 && isLaneClear(blockingWave)) {
            resumeStage();
        }
        Fighter player = findPlayer();
        // The stage ends once every wave is released and the last one is beaten, on screen 14 with
        // a player alive.
        if (wave == waves.length && isLaneClear(wave) && player != null && GameView.gCurrentScreen == 14) {
            // Integer division first: 2400 time left gives 50 * 100 = 5000 points.
            pointsA = timeLeft / 48 * 100;
            pointsB = player.health / 2;
            pointsC = (difficulty + 1) * 5000;
            GameView.startStageClear();
        }
    }

    // ---- drawing ----

    public static void draw(Graphics g) {
        gfx = g;
        // The queue is emptied before this frame's items are added.
        Renderer.beginFrame();
        if (background != null) {
            background.scrollTo(cameraX, cameraY);
            background.update();
        }
        // These run before the queue is sorted and painted, so what they add this frame is drawn.
        for (int i = 0; i < actors.size(); i++) {
            ((Fighter) actors.elementAt(i)).onTick();
        }
        for (int i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).update();
        }
        GameView.setDrawTransform(0);
        GameView.setClipRect(g, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
        g.setColor(0);
        GameView.fillArea(g, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
        // A vertical jolt of -2 to 2 pixels, undone after the world is painted so the shading and
        // HUD stay still.
        int shake = shakeTimer > 0 ? random(5) - 2 : 0;
        g.translate(0, shake);
        Renderer.drawOverlay(g);
        g.translate(0, -shake);
        if (lighting < 4096) {
            shade(g, 0, lighting);
        }
        if (flashTimer > 0) {
            shade(g, 0xffffff, 2048);
        }
        lighting = 4096;
    }

    // covers all but level / 4096 of the game area's rows with a colour: dimming or a flash with no alpha blending
    private static void shade(Graphics g, int color, int level) {
        // At 2048 keep is 2: rows with y % 4 of 0 and 1 stay and the other half are filled; level
        // 0 fills every row.
        int keep = level * 4 / 4096;
        g.setColor(color);
        for (int y = 0; y < GameView.GAMESCR_HEIGHT; y++) {
            if (y % 4 >= keep) {
                GameView.fillArea(g, 0, y, GameView.GAMESCR_WIDTH, 1);
            }
        }
    }

    // The HUD: health gauges, score, lives, SP stock and time
    public static void drawOverlay() {
        Graphics g = gfx;
        // gfx is the context last kept by draw() or drawNumber().
        if (g == null) {
            return;
        }
        GameView.setDrawTransform(0);
        GameView.setClipRect(g, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
        drawGauge(g, 4, 3, players[0] != null ? players[0].healthGauge : 0);
        if (lastHit != null && lastHitTimer > 0) {
            drawGauge(g, GameView.GAMESCR_WIDTH - 4 - GAUGE_LENGTH, 3, lastHit.healthGauge);
        }
        drawNumber(g, GameView.GAMESCR_HALF_WIDTH + 7, 2, (timeLeft + 47) / 48);
        drawNumber(g, 4 + GAUGE_LENGTH, 11, GameView.gMoney[0]);
        drawLabel(g, new StringBuffer("x").append(GameView.gLives[0]).toString(), 72, 9, Graphics.TOP | Graphics.LEFT);
        drawLabel(g, new StringBuffer("SP ").append(GameView.gSpecials[0]).toString(), GameView.GAMESCR_WIDTH - 4, 9, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawGauge(Graphics g, int x, int y, int length) {
        // Each full 64 px is a layer: length 96 draws a full first-colour bar under 32 px of the
        // second colour, and 0 draws only the dark bar.
        int layers = length / GAUGE_LENGTH;
        g.setColor(layers > 0 ? GAUGE_COLORS[(layers - 1) % GAUGE_COLORS.length] : 0x402020);
        GameView.fillArea(g, x, y, GAUGE_LENGTH, 5);
        g.setColor(GAUGE_COLORS[layers % GAUGE_COLORS.length]);
        GameView.fillArea(g, x, y, length % GAUGE_LENGTH, 5);
    }

    // text in the game area, in the game's bitmap font (its glyphs stand on the baseline: y is the top of a capital)
    private static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        GameView.setClipRect(g, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
        GameView.drawText(g, text, x, y + 8, anchor);
    }

    // small status_all digits, right-aligned at x
    public static void drawNumber(Graphics g, int x, int y, int value) {
        gfx = g;
        // The do-while draws at least one digit, so 0 shows as "0"; 305 puts 5 at x - 7, 0 at x -
        // 14 and 3 at x - 21.
        do {
            x -= 7;
            GameView.drawRegion(g, GameView.IMAGE_PANEL_NUM, x, y, 7 + value % 10 * 7, 7, 7, 8);
            value /= 10;
        } while (value > 0);
    }

    // the continue countdown (screen 18)
    public static void drawTimer(Graphics g, int centerX) {
        drawLabel(g, "CONTINUE?", centerX, 56, Graphics.TOP | Graphics.HCENTER);
        // The countdown digit comes from a 12-px strip starting at x 48 in the panel image.
        GameView.drawRegion(g, GameView.IMAGE_PANEL_NUM, centerX - 6, 76, 48 + 12 * (continueTimer / 16), 93, 12, 12);
        drawNumber(g, centerX + 4, 96, GameView.gContinues[0]);
    }

    // a ranking line under "Rank  Score  St  Lv  Role"
    public static void drawRankRow(Graphics g, int x, int y, int rank, int score, int stageNo, int level, int role) {
        drawNumber(g, x - 52, y, rank);
        drawNumber(g, x - 6, y, score);
        drawNumber(g, x + 16, y, stageNo);
        drawNumber(g, x + 34, y, level);
        drawLabel(g, GameStrings.aWordingStrings[role], x + 42, y - 2, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawPointsA(Graphics g, int x, int y, int value) {
        drawPoints(g, x, y, "TIME BONUS", value);
    }

    public static void drawPointsB(Graphics g, int x, int y, int value) {
        drawPoints(g, x, y, "LIFE BONUS", value);
    }

    public static void drawPointsC(Graphics g, int x, int y, int value) {
        drawPoints(g, x, y, "LEVEL BONUS", value);
    }

    private static void drawPoints(Graphics g, int x, int y, String label, int value) {
        drawLabel(g, label, x - 130, y - 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, x, y, value);
    }

    // the caption of a cast member in the ending
    public static void drawCastCaption(Graphics g, int x, int y, int castId, int variant) {
        String[] caption = CAST[castId];
        // The variant is clamped to the names there: a single-name row such as "AXEL" shows for
        // every variant.
        drawLabel(g, caption[Math.min(variant, caption.length - 1)], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // the role of a character: 1 Axel, 2 Blaze (its ranking table and name); 0 for none
    public static int rankOf(int character) {
        // Any other value gives 0.
        return character == 1 || character == 2 ? character : 0;
    }
}
