/*
 * Drives one animated particle whose behaviour depends on an effect type passed to the
 * constructor, update and draw. Types 1 to 3 fall down the view, type 6 is a horizontal streak
 * that sweeps left, type 4 is a sprite that drifts left, and types 5 and 7 draw a sprite at a
 * fixed place. The object does not store the type, so the caller must pass the same value to all
 * three methods. Movement for types 1, 2, 3 and 6 is throttled by frameDelay, and all drawing is
 * clipped to the view size captured at construction.
 */
package com.galvilin;

import game.ui.graphics.CanvasPainter;

import java.util.Random;

public class ParticleEffect {
	private int posY;
	private int velocity;
	private int posX;
	private int drift;
	private int spawnLimit;
	/**
	 * Number of update calls per movement step. It must be at least 1 for types 1 to 3 and 6:
	 * frameCounter is incremented before the comparison, so with 0 it starts at 1 and never
	 * matches.
	 */
	private int frameDelay;
	private int frameCounter;
	public int size;
	public static Random random = new Random();
	private boolean flipped;
	int areaWidth;
	int areaHeight;
	int offsetX;
	int offsetY;
	int tickCount;
	int phase;
	protected GameState host;

	public ParticleEffect(int particleSize, int delay, GameState owner, int effectType) {
		this.flipped = true;
		this.frameDelay = 0;
		this.frameCounter = 0;
		// The area size is read only once here, so it is this size, not a later view size, that
		// bounds the clip and the spawn range.
		this.areaWidth = GameView.viewWidth;
		this.areaHeight = GameView.viewHeight;
		this.offsetX = 0;
		this.offsetY = 0;
		this.tickCount = 0;
		this.phase = 0;
		this.host = owner;
		switch (effectType) {
		case 1:
		case 2:
		case 3:
			this.frameDelay = delay;
			this.size = particleSize;
			this.posX = randomBelow(2 * this.areaWidth);
			// With size 10, velocity lands in 5..10, and spawnLimit and drift in 20..30; posX
			// spans twice the view width, so some particles start past the right edge.
			this.velocity = randomBelow(particleSize / 2) + particleSize / 2;
			this.spawnLimit = randomBelow(particleSize) + particleSize + 10;
			this.drift = randomBelow(particleSize) + particleSize + 10;
			// Start y is the view height minus up to one and a half heights; for height 480 it
			// lies between -240 and 480, which spreads the first particles over the screen and
			// above it.
			this.posY = (-randomBelow((this.areaHeight + (this.areaHeight / 2)))) + this.areaHeight;
			this.flipped = false;
			break;
		case 4:
			// Type 4 gets only a position; its size and velocity stay 0 because update moves it by
			// a fixed step.
			this.posX = randomBelow(480);
			this.posY = randomBelow(480);
			break;
		case 6:
			this.frameDelay = delay;
			this.size = particleSize;
			this.posX = randomBelow(this.areaWidth);
			this.velocity = randomBelow(particleSize / 2) + particleSize / 2;
			this.spawnLimit = randomBelow(particleSize) + particleSize + 10;
			this.drift = randomBelow(particleSize) + particleSize + 10;
			this.posY = randomBelow(this.areaHeight);
			break;
		}
	}

	// Returns a random value in [0, max].
	public static int randomBelow(int max) {
		// The remainder of nextInt by max+1 lies strictly between -(max+1) and max+1, and abs
		// folds it into 0..max. For example, with max 4, nextInt -7 gives -2, which becomes 2. max
		// must be at least 0, since max+1 is the divisor.
		return Math.abs(random.nextInt() % (max + 1));
	}

	public void draw(CanvasPainter canvas, int effectType) {
		int index;
		canvas.setClip(0, 0, this.areaWidth, this.areaHeight);
		switch (effectType) {
		case 1:
			canvas.setColor(16777215);
			// With size 10, velocities 6 to 10 draw a 2x2 dot and the slowest, 5, draws a single
			// pixel.
			if (this.velocity > this.size / 2) {
				canvas.fillRect(this.offsetX + this.posX + this.drift, this.offsetY + this.posY, 2, 2);
				return;
			} else {
				canvas.fillRect(this.offsetX + this.posX + this.drift, this.offsetY + this.posY, 1, 1);
				return;
			}
		case 2:
			canvas.setColor(12171701);
			// Types 2 and 3 draw the same short slanted line, 4 pixels left and 8 down from the
			// particle, and differ only in colour.
			canvas.drawLine(this.offsetX + this.posX + this.drift, this.offsetY + this.posY, (this.offsetX + this.posX) + this.drift + (-4), this.offsetY + this.posY + 8);
			return;
		case 3:
			canvas.setColor(8096108);
			canvas.drawLine(this.offsetX + this.posX + this.drift, this.offsetY + this.posY, this.offsetX + this.posX + this.drift + (-4), this.offsetY + this.posY + 8);
			return;
		case 4:
			// Find the sprite group tagged 31 and draw it at the particle position.
			index = 0;
			// The tag is bits 4 to 9 of tileGroupInfo. If no group in levelStats[1] carries it,
			// index stays 0 and the first group is drawn.
			for (int i = 0; i < this.host.levelStats[1].length; i++) {
				short sprite = this.host.levelStats[1][i];
				if (((this.host.host.tileGroupInfo[sprite] >> 4) & 63) == 31) {
					index = i;
					break;
				}
			}
			GameView battleScreen = this.host.host;
			short[] sprites = this.host.host.tileGroups[this.host.levelStats[1][index]][0];
			// This sprite is placed relative to viewBounds[6] and [7], not to offsetX and offsetY.
			int drawX = this.host.viewBounds[6] + this.posX;
			int drawY = this.host.viewBounds[7] + this.posY;
			battleScreen.drawShortSprite(canvas, sprites, drawX, drawY, this.host.statSlots[0], -1, this.host.cameraBounds, false, -1, 10);
			return;
		case 5:
			// Same lookup with tag 32; this sprite ignores the particle position and is drawn at x
			// equal to the view width, y 0.
			index = 0;
			for (int i = 0; i < this.host.levelStats[1].length; i++) {
				short sprite2 = this.host.levelStats[1][i];
				if (((this.host.host.tileGroupInfo[sprite2] >> 4) & 63) == 32) {
					index = i;
					break;
				}
			}
			GameView battleScreen2 = this.host.host;
			short[] sprites2 = this.host.host.tileGroups[this.host.levelStats[1][index]][0];
			int screenRightX = GameView.viewWidth;
			battleScreen2.drawShortSprite(canvas, sprites2, screenRightX, 0, this.host.statSlots[0], -1, this.host.cameraBounds, false, -1, 10);
			return;
		case 6:
			canvas.setColor(16777215);
			// A 200-pixel line running right from posX plus drift, without the offsetX and offsetY
			// used by types 1 to 3.
			canvas.drawLine(this.posX + this.drift, this.posY, (this.posX + this.drift) + 200, this.posY);
			return;
		case 7:
			// Same lookup with tag 41; the sprite is drawn at the centre of the view.
			int index2 = 0;
			for (int i = 0; i < this.host.levelStats[1].length; i++) {
				short sprite3 = this.host.levelStats[1][i];
				if (((this.host.host.tileGroupInfo[sprite3] >> 4) & 63) == 41) {
					index2 = i;
					break;
				}
			}
			GameView battleScreen3 = this.host.host;
			short[] sprites3 = this.host.host.tileGroups[this.host.levelStats[1][index2]][0];
			int centerX = GameView.viewWidth / 2;
			int centerY = GameView.viewHeight / 2;
			battleScreen3.drawShortSprite(canvas, sprites3, centerX, centerY, this.host.statSlots[0], -1, this.host.cameraBounds, false, -1, 10);
			return;
		default:
			return;
		}
	}

	public void update(int effectType) {
		switch (effectType) {
		case 1:
		case 2:
		case 3:
		case 6:
			this.frameCounter++;
			// With delay 3, the particle moves on the 3rd, 6th, 9th call, and so on.
			if (this.frameCounter == this.frameDelay) {
				this.frameCounter = 0;
				if (effectType != 6) {
					// Falling particle: respawn above the screen once it passes the bottom.
					this.posY += this.velocity;
					if (this.posY > this.areaHeight - 3) {
						this.posX = randomBelow(this.areaWidth * 2);
						this.posY = -randomBelow(this.areaHeight / 2);
						this.velocity = randomBelow(this.size / 2) + this.size / 2;
						this.spawnLimit = randomBelow(this.size) + this.size + 10;
						this.drift = randomBelow(this.size) + this.size + 10;
						if (randomBelow(1) == 0) {
							this.flipped = false;
						} else {
							this.flipped = true;
						}
						this.flipped = false;
					}
					// For types 1 to 3, flipped is set false both in the constructor and after
					// every respawn, so each step moves drift, and the drawn x, 8 pixels left.
					if (this.flipped) {
						this.drift++;
						return;
					} else {
						this.drift -= 8;
						return;
					}
				}
				// Horizontal streak: respawn to the right once it leaves on the left.
				this.posX -= this.velocity * 20;
				if (this.posX < -250) {
					this.posX = randomBelow(this.areaWidth) + this.areaWidth;
					this.posY = randomBelow(this.areaHeight);
					this.velocity = randomBelow(this.size / 2) + this.size / 2;
					this.spawnLimit = randomBelow(this.size) + this.size + 10;
					this.drift = randomBelow(this.size) + this.size + 10;
					return;
				}
				return;
			}
			return;
		case 4:
			// Type 4 moves one pixel left on every call, with no frame delay. Respawn x is
			// viewBounds[10]*tileSize[0] plus up to 100.
			this.posX--;
			if (this.posX < -195) {
				this.posX = (this.host.viewBounds[10] * this.host.tileSize[0]) + randomBelow(100);
				// The new y spans 0 to the product of viewBounds[11] and tileSize[1].
				this.posY = randomBelow(this.host.viewBounds[11] * this.host.tileSize[1]);
				return;
			}
			return;
		default:
			return;
		}
	}
}
