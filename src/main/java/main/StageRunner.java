/*
 * Runs a timed intro sequence, with update called once per tick and paint drawing the current
 * state. State 0 loads the stage. State 1 steps a phase machine for each group of levelData: it
 * loads each row into its slot, drops the sprite to the ground, slides its caption in, plays its
 * animation entries and then slides everything out. States 2 to 4 show a panel, release all slots
 * and hand over to GameView. Every per-slot array is static and indexed by slot, and update and
 * paint share it; reset puts the counters and slots back to the start.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plays a cutscene: loads each group of sprites from World, animates them and
// moves them across the view, one group after another.
public final class StageRunner {
	/**
	 * Groups in levelData have at most three rows, so the higher slots stay empty.
	 */
	static final int SPRITE_SLOTS = 6;

	/**
	 * These are values of a row's imageVariant column: 1 pairs the images with World.offsetsX, 2
	 * with World.offsetsY, and any other value loads them plainly.
	 */
	private static final int SCALE_HALVED = 1;
	private static final int SCALE_HALF_Y = 2;

	/**
	 * These are row types with flip rules: type 17 toggles its flip on every fourth animation
	 * step, and type 5 on every step.
	 */
	private static final int FRAME_FLIPPER = 17;
	private static final int FRAME_GUARD = 5;

	/**
	 * A slot is in use exactly when sprites[i] is non-null, and phase 1 creates positions[i] for
	 * it before any draw reads it.
	 */
	private static AnimatedSprite[] layers = new AnimatedSprite[SPRITE_SLOTS];
	private static Image[][] frames = new Image[SPRITE_SLOTS][];
	private static Sprite[] sprites = new Sprite[SPRITE_SLOTS];
	private static Vec3[] positions = new Vec3[SPRITE_SLOTS];
	private static int[] frameIds = new int[SPRITE_SLOTS];
	private static int[] frameTicks = new int[SPRITE_SLOTS];
	private static int[] castIds = new int[SPRITE_SLOTS];
	private static int[] kinds = new int[SPRITE_SLOTS];
	private static int[] directions = new int[SPRITE_SLOTS];
	private static int[] steps = new int[SPRITE_SLOTS];
	private static int[] stepCounts = new int[SPRITE_SLOTS];
	private static boolean[] moving = new boolean[SPRITE_SLOTS];
	/**
	 * This is the frameTicks value on the last animation entry at which the slot counts as done.
	 */
	private static int[] landFrames = new int[SPRITE_SLOTS];
	/**
	 * Caption x in screen pixels, animated in phases 3 and 7; paint hides all captions while
	 * offsets[0] is zero.
	 */
	private static int[] offsets = new int[SPRITE_SLOTS];
	/**
	 * Caption rest positions, taken from the row's tileX and tileY columns.
	 */
	private static int[] baseX = new int[SPRITE_SLOTS];
	private static int[] baseY = new int[SPRITE_SLOTS];
	private static boolean[] done = new boolean[SPRITE_SLOTS];
	/**
	 * A nonzero value mirrors the sprite by passing 65536 to draw.
	 */
	private static int[] flips = new int[SPRITE_SLOTS];
	private static int state;
	private static int timer;
	private static int stageSection = 0;
	private static int flagOn = 1;
	/**
	 * Sprites start this many pixels above the ground, and phase 2 drops them.
	 */
	private static int dropHeight = 150;
	/**
	 * Index of a row's first animation entry; the entry just before it is endTick.
	 */
	private static int stepOffset = 10;
	// Sprite groups, shown one after another. Each row is {type, startX, startY,
	// tileX, tileY, imageVariant, (unused), direction, flip, endTick,
	// animation frames...}; the last entry is also the initial frame.
	private static int[][][] levelData = {
		{ { 1, 130, 198, 60, 194, 0, 32, flagOn, flagOn, -1, 1, 2, 2, 10 }, { 3, 230, 198, 185, 194, 0, 14, 0, 0, 7, 1, 2, 2, 4 } },
		{ { 4, 194, 162, 136, 74, 0, 26, flagOn, flagOn, -1, 0, 4, 4 }, { 4, 243, 195, 186, 198, 1, 26, 0, flagOn, -1, 1, 6, 6 }, { 4, 128, 207, 49, 179, 2, 26, flagOn, 0, -1, 3, 8, 8 } },
		{ { 5, 189, 188, 132, 193, 0, 17, flagOn, flagOn, 15, 0, 2, 2 }, { 5, 267, 187, 220, 96, 1, 17, 0, 0, 15, 0, 2, 2 }, { 5, 121, 195, 44, 96, 2, 17, 0, 0, 15, 0, 2, 2 } },
		{ { 7, 108, 217, 96, 192, 0, 16, 0, 0, -1, 0, 1, 1 }, { 7, 240, 167, 218, 75, 1, 16, 0, 0, 4, 0, 1, 1 }, { 7, 193, 167, 92, 83, 2, 16, flagOn, flagOn, 4, 0, 1, 1 } },
		{ { 6, 275, 222, 211, 140, 0, 19, 0, flagOn, 4, 0, 4, 17 }, { 6, 167, 210, 116, 89, 1, 19, flagOn, 0, 12, 0, 3 }, { 6, 91, 203, 43, 109, 2, 19, flagOn, 0, 11, 0, 2 } },
		{ { 8, 98, 172, 59, 86, 0, 18, flagOn, 0, -1, 0, 3, 3, 3 }, { 8, 201, 219, 103, 133, 1, 18, 0, flagOn, -1, 0, 3, 3, 3 }, { 8, 284, 175, 221, 90, 2, 18, 0, flagOn, -1, 0, 3, 3, 3 } },
		{ { 9, 183, 210, 125, 100, 0, 22, flagOn, 0, 13, 0, 2 }, { 9, 252, 216, 218, 125, 1, 22, 0, flagOn, 3, 0, 4, 4 }, { 9, 108, 216, 45, 114, 2, 22, flagOn, 0, 10, 0, 3 } },
		{ { 10, 180, 173, 164, 70, 0, 18, 0, 0, -1, 0, 15 }, { 11, 249, 198, 221, 159, 0, 14, 0, flagOn, 18, 0, 2 }, { 12, 130, 213, 73, 121, 0, 20, flagOn, 0, -1, 0, 5 } },
		{ { 15, 190, 212, 153, 190, 0, 19, 0, 0, -1, 0, 5 } },
		{ { 17, 180, 210, 119, 104, 0, 28, flagOn, 0, 99, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8 } },
	};
	private static int levelIndex;
	/**
	 * Counts every update since reset; phase 5 of the final group compares it directly with 80.
	 */
	private static int tick;
	private static int phase;
	private static int phaseStart;
	/**
	 * Counts state-1 updates since reset and gates the skip key.
	 */
	private static int idleTicks;

	// A value of -999 leaves the corresponding field unchanged.
	private static void updateSprite(final int sprite, int x, int y, int depth, final int frame, final int tickOffset) {
		// An empty slot is left untouched, so its positions entry may stay null.
		if (sprites[sprite] != null) {
			if (positions[sprite] == null) {
				positions[sprite] = new Vec3();
			}
			if (x != -999) {
				positions[sprite].x = x;
			}
			if (y != -999) {
				positions[sprite].y = y;
			}
			if (depth != -999) {
				positions[sprite].z = depth;
			}
			if (frame != -999) {
				frameIds[sprite] = frame;
			}
			if (tickOffset != -999) {
				frameTicks[sprite] = tickOffset;
			}
		}
	}

	public static void reset() {
		state = 0;
		tick = 0;
		levelIndex = 0;
		phase = 0;
		phaseStart = 0;
		idleTicks = 0;
		for (int i = 0; i < SPRITE_SLOTS; i++) {
			releaseSlot(i);
		}
	}

	/**
	 * Frees the images before the layer, then clears the sprite, which marks the slot empty for
	 * update and paint.
	 */
	private static void releaseSlot(final int index) {
		if (frames[index] != null) {
			SpriteMath.releaseImages(frames[index]);
			frames[index] = null;
		}
		if (layers[index] != null) {
			layers[index].release();
			layers[index] = null;
		}
		if (sprites[index] != null) {
			sprites[index] = null;
		}
	}

	public static void update() {
		final int slots = SPRITE_SLOTS;
		switch (state) {
		case 0:
			GameView.releaseImages();
			World.loadStage(1, 0, false, stageSection);
			World.cameraX = 3031040;
			World.cameraY = 491520;
			state++;
			timer = 0;
			Camera.play(13, true);
			break;
		case 1:
			switch (phase) {
			case 0:
				// Waits 32 ticks before loading each group.
				if (32 <= tick - phaseStart) {
					phaseStart = tick;
					phase++;
				}
				break;
			case 1:
				// Loads row i into slot i: images chosen by variant, a layer from "/" plus the
				// cast name, then the row's motion state.
				for (int i = 0; i < levelData[levelIndex].length; i++) {
					final int id = levelData[levelIndex][i][0];
					final int kind = levelData[levelIndex][i][5];
					final int loadScale = levelData[levelIndex][i][6];
					final int tile = kind;
					final int source = id;
					final int idx = i;
					releaseSlot(i);
					switch (tile) {
					case SCALE_HALVED:
						frames[idx] = SpriteMath.loadImagesPaired(World.imageIds[source], World.offsetsX[source]);
						break;
					case SCALE_HALF_Y:
						frames[idx] = SpriteMath.loadImagesPaired(World.imageIds[source], World.offsetsY[source]);
						break;
					default:
						frames[idx] = SpriteMath.loadImages(World.imageIds[source]);
						break;
					}

					final String path = new StringBuffer("/").append(World.names[source]).toString();
					layers[idx] = World.loadSprite(path, frames[idx]);
					sprites[idx] = new Sprite(0, layers[idx]);
					sprites[idx].loopMode = 0;
					castIds[idx] = source;
					kinds[idx] = tile;
					baseX[i] = levelData[levelIndex][i][3];
					baseY[i] = levelData[levelIndex][i][4];
					directions[i] = levelData[levelIndex][i][7];
					flips[i] = levelData[levelIndex][i][8];
					moving[i] = false;
					done[i] = false;
					steps[i] = 0;
					frameTicks[i] = 0;
					// This is the number of animation entries, for example 14 - 10 = 4 for the
					// first row of group 0.
					stepCounts[i] = levelData[levelIndex][i].length - stepOffset;
					// The last entry is drawn once at the origin before getFrameCount is read; the
					// running frame is then set below to the first entry.
					final int idleFrame = levelData[levelIndex][i][levelData[levelIndex][i].length - 1];
					sprites[i].draw(0, 0, 0, idleFrame, 0, flips[i] == 0 ? 0 : 65536);

					// An endTick of -1 or one past the last frame is clamped to the last frame
					// index, so -1 with 5 frames gives 4. The value 99 is kept, and only the final
					// group uses it.
					landFrames[i] = levelData[levelIndex][i][stepOffset - 1];
					if (99 != landFrames[i] && (landFrames[i] < 0 || sprites[i].getFrameCount() - 1 < landFrames[i])) {
						landFrames[i] = sprites[i].getFrameCount() - 1;
					}
					// Places the sprite at the row's start x and y, raised dropHeight pixels, on
					// its first animation entry, all in 12-bit fixed point.
					updateSprite(i, levelData[levelIndex][i][1] << 12, levelData[levelIndex][i][2] << 12, dropHeight << 12, levelData[levelIndex][i][steps[i] + stepOffset], frameTicks[i]);
				}

				// Keeps captions hidden until phase 3 writes the offsets.
				offsets[0] = 0;
				phase++;
				break;
			case 2:
				final int phaseTime = tick - phaseStart;
				for (int i = 0; i < levelData[levelIndex].length; ++i) {
					// Height falls linearly to the ground over five ticks. At phaseTime 0 the
					// factor is 819, leaving 614400 - 122850 = 491550; at phaseTime 4 it is 4096,
					// leaving 0.
					final int backStep = (int) ((dropHeight << 12) - ((phaseTime + 1L << 24) / 20480L * (dropHeight << 12) >> 12));
					updateSprite(i, positions[i].x, positions[i].y, backStep, frameIds[i], frameTicks[i]);
				}

				// Moves on right after the tick that lands the sprites.
				if (phaseTime == 4) {
					phaseStart = tick;
					phase++;
				}
				break;
			case 3:
				final int camTime = tick - phaseStart;
				// This is the fraction of a ten-tick slide in 4096ths, for example 409 at camTime
				// 1 and 4096 at 10. It is inverted below so the captions travel in from 320 pixels
				// out to baseX.
				int camM = (camTime << 24) / 40960;
				if (4096 <= camM) {
					camM = 4096;
					phaseStart = tick;
					phase++;
				}
				camM = 4096 - camM;

				for (int i = 0; i < slots; ++i) {
					if (sprites[i] != null) {
						// 1310720 is 320 << 12, so with camM 4096 a direction-0 caption sits at
						// baseX - 320 and any other caption at baseX + 320.
						offsets[i] = (int) ((baseX[i] << 12) + (1310720L * camM >> 12) * (directions[i] == 0 ? -1 : 1)) >> 12;
					}
				}
				break;
			case 4:
				// After ten ticks, every row starts playing from its second animation entry.
				if (10 <= tick - phaseStart) {
					phaseStart = tick;
					phase++;
					for (int i = 0; i < levelData[levelIndex].length; ++i) {
						moving[i] = true;
						steps[i]++;
						frameTicks[i] = 0;
						frameIds[i] = levelData[levelIndex][i][steps[i] + stepOffset];
					}
				}
				break;
			case 5:
				// Counts occupied slots and the slots that reached their landing frame.
				int allDone = 0;
				int count = 0;
				for (int i = 0; i < slots; i++) {
					if (sprites[i] != null) {
						count++;
						if (done[i]) {
							allDone++;
						}
					}
				}

				// Only non-final groups wait for every slot to be done. The final group goes to
				// phase 9 once the global tick passes 80, which skips phases 6 to 8.
				if (levelIndex < levelData.length - 1) {
					if (allDone == count) {
						phaseStart = tick;
						phase++;
					}
				} else if (80 < tick) {
					phase = 9;
					phaseStart = tick;
				}
				break;
			case 6:
				if (16 < tick - phaseStart) {
					phaseStart = tick;
					phase++;
				}
				break;
			case 7:
				final int moveTime = tick - phaseStart;
				for (int i = 0; i < levelData[levelIndex].length; ++i) {
					// This is added to x every tick, so the speed grows with moveTime. At moveTime
					// 1 it is 409 * 320 = 130880, about 32 pixels; direction 0 moves right and the
					// others move left.
					final long progress = ((long) moveTime << 24) / 40960L * 1310720L;
					final int dir = directions[i] == 0 ? 1 : -1;
					updateSprite(i, positions[i].x + (int) (progress * dir >> 12), positions[i].y, positions[i].z, frameIds[i], frameTicks[i]);
				}
				// Uses the same ten-tick ramp as phase 3, running forward, so captions travel from
				// baseX back out by 320 pixels.
				int interp = (moveTime << 24) / 40960;
				if (4096 <= interp) {
					interp = 4096;
					phaseStart = tick;
					phase++;
				}

				for (int i = 0; i < slots; ++i) {
					if (sprites[i] != null) {
						offsets[i] = (int) ((baseX[i] << 12) + (1310720L * interp >> 12) * (directions[i] == 0 ? -1 : 1)) >> 12;
					}
				}
				break;
			case 8:
				// Empties every slot so that the next group's phase 1 starts on released slots.
				for (int i = 0; i < slots; ++i) {
					if (sprites[i] != null) {
						releaseSlot(i);
						moving[i] = false;
						done[i] = false;
					}
				}

				phaseStart = tick;
				phase = 0;
				++levelIndex;
				break;
			case 9:
				// Holds the final group for 80 ticks before leaving state 1.
				if (80 < tick - phaseStart) {
					phaseStart = tick;
					++state;
				}
				break;
			default:
				break;
			}

			// After 32 state-1 ticks, a fresh press on key mask 262144 skips from any phase to
			// state 2.
			if (++idleTicks > 32 && KeyState.isFresh(262144)) {
				state = 2;
			}
			break;
		case 2:
			// States 2 and 3 keep the panel on screen for 42 updates while timer counts from 40
			// down to -1.
			timer = 40;
			++state;
			break;
		case 3:
			if (timer < 0) {
				state++;
			}
			timer--;
			break;
		case 4:
			for (int i = 0; i < slots; i++) {
				releaseSlot(i);
			}

			// Frees the slots and the stage, then hands over to GameView state 6 with ranking
			// shown and auto-advance on.
			World.unloadStage();
			GameView.isShowRanking = true;
			GameView.isAutoAdvance = true;
			GameView.setState(6);
			break;
		default:
			break;
		}

		for (int i = 0; i < slots; i++) {
			if (sprites[i] != null) {
				final Sprite theSprite = sprites[i];
				final int height = Fighter.frameForHeight(positions[i].y, positions[i].z);
				// World x 160 lands at the screen centre, and screen y subtracts the height z so
				// that raised sprites draw higher.
				final int x = (GameView.GAMESCR_HALF_WIDTH << 12) - (655360 - positions[i].x);
				final int y = positions[i].y - positions[i].z;
				final int frame = frameIds[i];
				final int ticks = frameTicks[i];
				theSprite.draw(height, x, y, frame, ticks, flips[i] == 0 ? 0 : 65536);

				if (!done[i]) {
					// When an animation ends, a moving slot steps to its next entry until it
					// reaches the last one; otherwise frameTicks counts ticks into the current
					// animation.
					if (sprites[i].isFinished()) {
						frameTicks[i] = 0;
						if (moving[i] && steps[i] < stepCounts[i] - 1) {
							frameIds[i] = levelData[levelIndex][i][++steps[i] + stepOffset];
							if (FRAME_FLIPPER == levelData[levelIndex][i][0] && steps[i] % 4 == 0) {
								flips[i] ^= 1;
							}

							if (FRAME_GUARD == levelData[levelIndex][i][0]) {
								flips[i] ^= 1;
							}
						}
					} else {
						frameTicks[i]++;
					}

					// On the last entry, done is set once frameTicks equals landFrames, and it
					// then stops the frame stepping above.
					if (moving[i] && steps[i] == stepCounts[i] - 1 && frameTicks[i] == landFrames[i]) {
						done[i] = true;
					}
				}
			}
		}
		tick++;
	}

	/**
	 * Queues each occupied slot with Renderer and clears the screen to black. In state 1 it draws
	 * the overlay and captions; states 2 and 3 draw panel regions.
	 */
	public static void paint(final Graphics gfx) {
		Renderer.beginFrame();

		if (World.background != null) {
			World.background.scrollTo(World.cameraX, World.cameraY);
			World.background.update();
		}

		for (int i = 0; i < SPRITE_SLOTS; i++) {
			if (sprites[i] != null) {
				Renderer.add(sprites[i]);
			}
		}

		GameView.setDrawTransform(0);
		GameView.setClipRect(gfx, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
		gfx.setColor(GameView.packRgb(0, 0, 0));
		GameView.fillArea(gfx, 0, 0, GameView.GAMESCR_WIDTH, GameView.GAMESCR_HEIGHT);
		switch (state) {
		case 1:
			Renderer.drawOverlay(gfx);
			for (int i = 0; i < SPRITE_SLOTS; i++) {
				if (sprites[i] != null && offsets[0] != 0) {
					// The caption x maps offsets around 160 to the screen centre, shifts it 30
					// right and scales it by 3/4; y is baseY + 10, scaled the same way.
					World.drawCastCaption(gfx, (World.screenWidth / 2 - (160 - offsets[i]) + 30) * 3 / 4, (baseY[i] + 10) * 3 / 4, castIds[i], kinds[i]);
				}
			}
			// The black 15-pixel bars at the top and bottom are painted last, so they cover
			// sprites and captions.
			gfx.setColor(GameView.packRgb(0, 0, 0));
			GameView.fillArea(gfx, 0, 0, GameView.GAMESCR_WIDTH, 15);
			GameView.fillArea(gfx, 0, GameView.GAMESCR_HEIGHT - 15, GameView.GAMESCR_WIDTH, 15);
			return;
		case 2:
		case 3:
			// Draws four regions of the panel image placed around the screen centre.
			GameView.drawRegion(gfx, GameView.IMAGE_PANEL_NUM, GameView.GAMESCR_HALF_WIDTH - 19, 80, 101, 153, 39, 8);
			GameView.drawRegion(gfx, GameView.IMAGE_PANEL_NUM, GameView.GAMESCR_HALF_WIDTH - 70, 100, 140, 153, 36, 8);
			GameView.drawRegion(gfx, GameView.IMAGE_PANEL_NUM, GameView.GAMESCR_HALF_WIDTH - 22, 100, 0, 161, 39, 8);
			GameView.drawRegion(gfx, GameView.IMAGE_PANEL_NUM, GameView.GAMESCR_HALF_WIDTH + 25, 100, 39, 161, 50, 8);
			break;
		default:
			break;
		}
	}
}
