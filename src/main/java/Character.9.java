/**
 * Keeps a game object's position, velocity, flags and animation cursor, and works out the
 * rectangle its current animation frame covers, in fixed point. Frame rectangles come from
 * animator.tables. Each is shifted by per-frame offsets and mirrored or rotated wherever the
 * animator's orientation bit and the frame's own flip flag disagree, then shifted left by
 * Config.shift. The static bestBounds holds the unshifted result, so it is overwritten by the next
 * call on any Character. updateClip fills bodyOffsets relative to the object. computeScreenBounds
 * and transformBounds place a rectangle at posX/posY, or at the animator's dx/dy with scaling in
 * compact layout. updatePosition moves by screenX/screenY and copies out whatever rangeBounds last
 * held.
 */
class Character implements Updatable, Tables, LevelTable, Drawable2 {
	/**
	 * Only read in updateClip, where kind 49 with actionType 7 switches to computeFrame.
	 */
	int actionType = -1;
	
	public int screenX;
	public int screenY;
	public int offsetX;
	public int offsetY2;
	public int ammo3;
	public int anchorY;
	public int velX;
	public int velY;
	int prevX;
	int prevY;
	static Tracker tracker;	
	public int extra;	
	int state;
	short[] attributes;
	public int pauseTime = 0;
	int flags;
	private int pose;
	Cursor animator;
	int hitPoints;
	int posX;
	int posY;
	int baseY;
	int layer;
	int screenX0;
	int screenY0;
	int screenX1;
	int barY;
	int rotation;
	
	int kind;       // character type/kind
	
	// Compute final sprite bounds after applying drawable offset/flip
	final void applyTransform(int index, int[] bounds) {
		// fillBounds leaves x, y, width and height here; the next lines turn the last two into
		// right and bottom edges, e.g. x 3, width 10, offset 2 gives left 5 and right 15.
		animator.tables.fillBounds(animator.frame, animator.offset, 0, bounds, animator.orient);
		bounds[0] = bounds[0] + getOffsetX();
		bounds[1] = bounds[1] + getOffsetY();
		bounds[2] = bounds[0] + bounds[2];
		bounds[3] = bounds[1] + bounds[3];

		// Each edge is multiplied by 2^Config.shift to reach fixed-point units.
		for (int i = 0; i < 4; i++) {
			bounds[i] = bounds[i] << Config.shift;
		}
	}

	// Compute animator bounds with flip handling, scaled to fixed-point
	final int[] computeBounds(int[] bounds) {
		// Returns null without an animator or with a negative frame; computeScreenBounds then
		// collapses the rectangle onto the position.
		if (animator != null && animator.frame >= 0) {
			int index = animator.tables.frameStart[animator.frame] + animator.offset;
			int packedX = animator.tables.frameSize(animator.frame, animator.offset);
			animator.tables.fillBoundsAt(bounds, packedX, 0, 0, 0);
			int x = bounds[0];
			int y = bounds[1];
			// Here bounds holds left/top/right/bottom, so sizes come from differences.
			int width = bounds[2] - bounds[0];
			int height = bounds[3] - bounds[1];

			// A bit set in both orient and the frame's flags cancels out. Vertical mirror: y 2,
			// height 5 gives top -7, so -7..-2 mirrors 2..7.
			if (((animator.orient & 2) ^ (animator.tables.flipFlags[index] & 2)) != 0) {
				y = -(y + height);
			}

			// Bit 4 turns the rectangle a quarter turn. Because mirror, turn and horizontal mirror
			// are applied in that order, reordering them changes the result.
			if (((animator.orient & 4) ^ (animator.tables.flipFlags[index] & 4)) != 0) {
				int tmp = x;
				x = -(y + height);
				y = tmp;
				// XOR swap without a temporary: width 3, height 5 becomes 6/5, then 6/3, then 5/3.
				width = width ^ height;
				height = width ^ height;
				width = width ^ height;
			}

			// Horizontal mirror: x 4, width 6 gives left -10.
			if (((animator.orient & 1) ^ (animator.tables.flipFlags[index] & 1)) != 0) {
				x = -(x + width);
			}

			bestBounds[0] = x;
			bestBounds[1] = y;
			bestBounds[2] = bestBounds[0] + width;
			bestBounds[3] = bestBounds[1] + height;

			for (int i = 0; i < 4; i++) {
				bounds[i] = bestBounds[i] << Config.shift;
			}

			return bounds;
		}

		return null;
	}

	// Compute frame bounds and apply flip/offsets at the given span offset
	private void computeFrame(int[] bounds, int offset) {
		// With tables disabled, bounds keeps whatever the caller put in it.
		if (!Config.useTables) {
			return;
		}

		int index = animator.tables.frameStart[animator.frame] + animator.offset;
		// With extendedFlags, flip bits 6 and 7 (mask 192) move up to bits 8 and 9 of the span id,
		// e.g. flag 64 adds 256, giving ids up to 1023.
		int spanOf = animator.tables.spanOf[index] & 255;

		if (Config.extendedFlags) {
			spanOf = spanOf | ((animator.tables.flipFlags[index] & 192) << 2);
		}

		// The alternate arrays hold exactly four entries per span id.
		int altPos = spanOf << 2;

		short x = 0;
		short y = 0;
		int width = 0;
		int height = 0;
		// Rectangles for a span lie from spanStart[id] up to spanStart[id + 1], so spanStart needs
		// one more entry than the highest id.
		int start = animator.tables.spanStart[spanOf];
		int end = animator.tables.spanStart[spanOf + 1];
		int span = end - start;

		// An out-of-range offset falls back to the span's first rectangle: start 10, end 12,
		// offset 1 gives 11, offset 2 stays 10.
		if (start + offset < end) {
			start = start + offset;
		}

		// Four entries per rectangle: x, y, width, height.
		start = start << 2;

		// dataFlags bit 1024 selects the wide arrays, where sizes are unsigned 16-bit; otherwise a
		// mask of 255 reads them as unsigned bytes.
		if ((animator.tables.dataFlags & 1024) == 0) {
			// An empty span or missing array falls back to the per-span alternate arrays. A caught
			// exception is printed and leaves the remaining values at 0.
			if (animator.tables.vertexData != null && span > 0) {
				try {
					x = animator.tables.vertexData[start++];
					y = animator.tables.vertexData[start++];
					width = animator.tables.vertexData[start++] & 255;
					height = animator.tables.vertexData[start] & 255;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				x = animator.tables.vertexDataAlt[altPos++];
				y = animator.tables.vertexDataAlt[altPos++];
				width = animator.tables.vertexDataAlt[altPos++] & 255;
				height = animator.tables.vertexDataAlt[altPos] & 255;
			}
		} else if (animator.tables.vertexDataWide != null && span > 0) {
			x = animator.tables.vertexDataWide[start++];
			y = animator.tables.vertexDataWide[start++];
			width = animator.tables.vertexDataWide[start++] & 65535;
			height = animator.tables.vertexDataWide[start] & 65535;
		} else {
			x = animator.tables.vertexDataWideAlt[altPos++];
			y = animator.tables.vertexDataWideAlt[altPos++];
			width = animator.tables.vertexDataWideAlt[altPos++] & 65535;
			height = animator.tables.vertexDataWideAlt[altPos] & 65535;
		}

		int fx;
		int fy;
		// Config.useAlt chooses which per-frame offset tables shift the rectangle's origin.
		if (!Config.useAlt) {
			fy = y + animator.tables.offsetY[index];
			fx = x + animator.tables.offsetX[index];
		} else {
			fy = y + animator.tables.offsetYAlt[index];
			fx = x + animator.tables.offsetXAlt[index];
		}

		// Same mirror, turn, mirror order as computeBounds, so both give matching rectangles for
		// the same frame.
		if (((animator.orient & 2) ^ (animator.tables.flipFlags[index] & 2)) != 0) {
			fy = -(fy + height);
		}

		if (((animator.orient & 4) ^ (animator.tables.flipFlags[index] & 4)) != 0) {
			int tmpX = fx;
			fx = -(fy + height);
			fy = tmpX;
			width = width ^ height;
			height = width ^ height;
			width = width ^ height;
		}

		if (((animator.orient & 1) ^ (animator.tables.flipFlags[index] & 1)) != 0) {
			fx = -(fx + width);
		}

		bestBounds[0] = fx;
		bestBounds[1] = fy;
		bestBounds[2] = bestBounds[0] + width;
		bestBounds[3] = bestBounds[1] + height;
		bounds[0] = bestBounds[0] << Config.shift;
		bounds[1] = bestBounds[1] << Config.shift;
		bounds[2] = bestBounds[2] << Config.shift;
		bounds[3] = bestBounds[3] << Config.shift;
	}

	// Compute frame bounds at the given span offset; all zero if the offset is out of range
	private void computeFrameClipped(int[] bounds, int offset) {
		if (!Config.useTables) {
			return;
		}

		int index = animator.tables.frameStart[animator.frame] + animator.offset;
		int spanOf = animator.tables.spanOf[index] & 255;

		if (Config.extendedFlags) {
			spanOf = spanOf | ((animator.tables.flipFlags[index] & 192) << 2);
		}

		short x = 0;
		short y = 0;
		int width = 0;
		int height = 0;
		int start = animator.tables.spanStart[spanOf];
		int end = animator.tables.spanStart[spanOf + 1];
		int span = end - start;

		if (start + offset >= end) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
			return;
		}

		// No alternate-array fallback here. With no data or an empty span, the size stays 0 and
		// only the per-frame offset sets the origin.
		int pos = (start + offset) << 2;

		if ((animator.tables.dataFlags & 1024) == 0) {
			if (animator.tables.vertexData != null && span > 0) {
				try {
					x = animator.tables.vertexData[pos++];
					y = animator.tables.vertexData[pos++];
					width = animator.tables.vertexData[pos++] & 255;
					height = animator.tables.vertexData[pos] & 255;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (animator.tables.vertexDataWide != null && span > 0) {
			x = animator.tables.vertexDataWide[pos++];
			y = animator.tables.vertexDataWide[pos++];
			width = animator.tables.vertexDataWide[pos++] & 65535;
			height = animator.tables.vertexDataWide[pos] & 65535;
		}

		int baseY;
		int baseX;
		if (!Config.useAlt) {
			baseY = y + animator.tables.offsetY[index];
			baseX = x + animator.tables.offsetX[index];
		} else {
			baseY = y + animator.tables.offsetYAlt[index];
			baseX = x + animator.tables.offsetXAlt[index];
		}

		int offsetY;
		int offsetX;
		// Only the two mirrors are applied; bit 4 is ignored here. The value is stored negated:
		// unflipped top is baseY, flipped is -(baseY + height), e.g. baseY 3, height 4 gives -7.
		if (((animator.orient & 2) ^ (animator.tables.flipFlags[index] & 2)) != 0) {
			offsetY = 0 + (baseY + height);
		} else {
			offsetY = 0 - baseY;
		}

		if (((animator.orient & 1) ^ (animator.tables.flipFlags[index] & 1)) != 0) {
			offsetX = 0 + (baseX + width);
		} else {
			offsetX = 0 - baseX;
		}

		int right = -offsetX;
		int bottom = -offsetY;
		bestBounds[0] = right;
		bestBounds[1] = bottom;
		bestBounds[2] = bestBounds[0] + width;
		bestBounds[3] = bestBounds[1] + height;
		bounds[0] = bestBounds[0] << Config.shift;
		bounds[1] = bestBounds[1] << Config.shift;
		bounds[2] = bestBounds[2] << Config.shift;
		bounds[3] = bestBounds[3] << Config.shift;
	}

	// Reset movement deltas to zero
	public final void resetMotion() {
		// screenX and screenY, which updatePosition adds to the position, are not reset.
		anchorY = 0;
		ammo3 = 0;
		offsetY2 = 0;
		offsetX = 0;
		velY = 0;
		velX = 0;
	}

	// Move by the screen velocity, keep X within range in compact layout and store the last bounds
	private void updatePosition() {
		// prevX/prevY are saved before moving so a clamp can restore X.
		prevX = posX;
		prevY = posY;
		// With flag 2048 set, the position stays put and prev equals the current position.
		if (!hasFlag2(2048)) {
			posX = posX + screenX;
			posY = posY + screenY;
		}

		if (GameCanvas.compactLayout) {
			// In compact layout, kind 1 must stay 50..190 and kind 30 must stay 80..160 from
			// cameraX2, in GameCanvas.sin(posX) terms. A move outside that window reverts X only;
			// Y still moves.
			if (kind == 1 && (GameCanvas.sin(posX) - GameCanvas.cameraX2 > 190 || GameCanvas.sin(posX) - GameCanvas.cameraX2 < 50)) {
				posX = prevX;
			}

			if (kind == 30 && (GameCanvas.sin(posX) - GameCanvas.cameraX2 > 160 || GameCanvas.sin(posX) - GameCanvas.cameraX2 < 80)) {
				posX = prevX;
			}
		}

		// No recomputation happens here; these are the four values left in rangeBounds by the last
		// computeScreenBounds call.
		rotation = rangeBounds[0];
		screenY0 = rangeBounds[1];
		screenX1 = rangeBounds[2];
		hitPoints = rangeBounds[3];
	}

	private static int[] cache = new int[20];
	private static int cursorYGlobal;
	private static int[] signTable = new int[] { 128, -128, 128, -128 };
	private static Character focusSprite;

	public static Character activeInstance = null;

	/**
	 * True when any bit of the given mask is set.
	 */
	final boolean hasFlag2(int flag) {
		return (flags & flag) != 0;
	}

	private boolean hasStatus(int status) {
		return (pose & 2) != 0;
	}
	
	// Set or clear a bit in the flags field
	final void setFlag(int flag) {
		flags |= flag;
	}

	final void clearFlag(int flag) { flags &= ~flag; }

	// Wrap flip flag into a public getter
	public final boolean isFlipped() {
		return (animator.orient & 1) != 0;
	}
	
	public final void setFlipped(boolean orient) {
		if (orient) {
			animator.orient |= 1;
		} else {
			// -2 is ~1, clearing only bit 0; -3 in setFlippedV clears only bit 1.
			animator.orient &= -2;
		}
	}

	public final void setFlippedV(boolean orient) {
		if (orient) {
			animator.orient |= 2;
		} else {
			animator.orient &= -3;
		}
	}
	
	final void setSpeedX(int value) {
		if (velX != value) {
			velX = value;
		}
	}

	final void setSpeedY(int value) {
		if (velY != value) {
			velY = value;
		}
	}

	// Integrate acceleration over the current frame delta time
	final void accelerateX(int speed) {
		// Speed is per second and frameDelta is in milliseconds: 500 over 40 ms adds 20. Integer
		// division drops small amounts, e.g. 20 over 40 ms adds 0.
		velX += speed * GameCanvas.frameDelta / 1000;
	}

	final void accelerateY(int speed) {
		velY += speed * GameCanvas.frameDelta / 1000;
	}

	// Convert speed and time into fixed-point movement
	static int computeOffset(int speed, int delta) {
		// Half of delta times frameDelta squared, in ms²: delta 2000, frameDelta 50 gives
		// 2,500,000 / 10^6 = 2. The int product must stay below 2^31.
		int accelOffset = (delta * GameCanvas.frameDelta * GameCanvas.frameDelta >> 1) / 1000 / 1000;
		return GameCanvas.mulFixed(speed, GameCanvas.frameSteps) + accelOffset;
	}

	static int scaleByFactor(int value) {
		return GameCanvas.mulFixed(value, GameCanvas.frameSteps);
	}

	public final int applyDirection(int value) {
		// Negates the value while facing is flipped, turning a forward amount into a signed one.
		return (animator.orient & 1) != 0 ? -value : value;
	}

	public final void clampSpeedX(int maxSpeed) {
		// Caps only motion in the facing direction: facing right with max 100, a velX of -300 is
		// left unchanged.
		if ((animator.orient & 1) == 0 && velX > maxSpeed) {
			velX = maxSpeed;
		} else if ((animator.orient & 1) != 0 && velX < -maxSpeed) {
			velX = -maxSpeed;
		}
	}

	// Get current animation X offset based on flip state
	private int getOffsetX() {
		// Returns 0 with no tables or frame -1; the per-frame X is negated while flipped.
		if (animator.tables != null && animator.frame != -1) {
			int index = animator.tables.frameStart[animator.frame] + animator.offset;
			return isFlipped() ? -animator.tables.xOf(index) : animator.tables.xOf(index);
		} else {
			return 0;
		}
	}

	private int getOffsetY() {
		if (animator.tables != null && animator.frame != -1) {
			int index = animator.tables.frameStart[animator.frame] + animator.offset;
			return animator.tables.yOf(index);
		} else {
			return 0;
		}
	}

	// Transform bounds by animator position, scaling in compact layout
	final int[] computeScreenBounds(int[] bounds) {
		// With null bounds, the result is a zero-size rectangle at posX/posY.
		if (bounds != null) {
			int left = bounds[0];
			int right = bounds[2];
			// In compact layout, the animator's dx/dy become the origin and edges are scaled by a
			// percentage, where -1 means 100; left 200 at scale 50 becomes 100.
			if (GameCanvas.compactLayout) {
				if (animator != null && kind != 31) {
					int offsetX = animator.dx << Config.shift;
					int offsetY = animator.dy << Config.shift;
					int scale = animator.getScale();
					if (scale == -1) {
						scale = 100;
					}

					int resultLeft;
					int resultRight;
					int resultTop;
					int resultBottom;
					// Kinds 22 and 23 scale in 1/256 units from SpriteCache.scaleTable, so an
					// entry of 128 halves each edge.
					if (kind != 23 && kind != 22 && kind != 31) {
						resultLeft = left * scale / 100;
						resultRight = right * scale / 100;
						resultTop = bounds[1] * scale / 100;
						resultBottom = bounds[3] * scale / 100;
					} else {
						resultLeft = left * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultRight = right * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultTop = bounds[1] * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
						resultBottom = bounds[3] * SpriteCache.scaleTable[SpriteCache.scaleIndex] / 256;
					}

					rangeBounds[0] = offsetX + resultLeft;
					rangeBounds[1] = offsetY + resultTop;
					rangeBounds[2] = offsetX + resultRight;
					rangeBounds[3] = offsetY + resultBottom;
				} else {
					// Vertical placement uses baseY, shifted into fixed point, instead of posY.
					rangeBounds[0] = posX + left;
					rangeBounds[1] = (baseY << Config.shift) + bounds[1];
					rangeBounds[2] = posX + right;
					rangeBounds[3] = (baseY << Config.shift) + bounds[3];
				}
			} else {
				rangeBounds[0] = posX + left;
				rangeBounds[1] = posY + bounds[1];
				rangeBounds[2] = posX + right;
				rangeBounds[3] = posY + bounds[3];
			}
		} else {
			rangeBounds[0] = posX;
			rangeBounds[1] = posY;
			rangeBounds[2] = posX;
			rangeBounds[3] = posY;
		}

		return rangeBounds;
	}

	/**
	 * Changes the given array in place with no per-kind cases, so bounds must be non-null.
	 */
	final int[] transformBounds(int[] bounds) {
		if (GameCanvas.compactLayout) {
			if (animator != null) {
				int offsetX = animator.dx << Config.shift;
				int offsetY = animator.dy << Config.shift;
				int scale = animator.getScale();
				if (scale == -1) {
					scale = 100;
				}

				int resultLeft = bounds[0] * scale / 100;
				int resultRight = bounds[2] * scale / 100;
				int resultTop = bounds[1] * scale / 100;
				int resultBottom = bounds[3] * scale / 100;
				bounds[0] = offsetX + resultLeft;
				bounds[1] = offsetY + resultTop;
				bounds[2] = offsetX + resultRight;
				bounds[3] = offsetY + resultBottom;
			} else {
				bounds[0] = posX + bounds[0];
				bounds[1] = (baseY << Config.shift) + bounds[1];
				bounds[2] = posX + bounds[2];
				bounds[3] = (baseY << Config.shift) + bounds[3];
			}
		} else {
			bounds[0] = posX + bounds[0];
			bounds[1] = posY + bounds[1];
			bounds[2] = posX + bounds[2];
			bounds[3] = posY + bounds[3];
		}

		return bounds;
	}

	/**
	 * bodyOffsets is filled by updateClip; rangeBounds is reused by every computeScreenBounds
	 * call, so callers share its contents.
	 */
	int[] bodyOffsets = new int[4];
	int[] boundingBox = new int[4];
	// Scratch bounds shared by the bounds computations
	static int[] bestBounds = new int[4];
	int[] rangeBounds = new int[4];
	
	/**
	 * kind 2 reads x,y,w,h from attributes 8..11. Kinds 3, 4, 5 and 21 get a rectangle at the
	 * origin sized by attributes 6 and 7. Kinds 6, 19 and 31 use attributes 7..10 when present.
	 * The listed kinds, 33, and 49 with actionType 7 use span 0 of computeFrame; the rest use
	 * computeBounds, which leaves bodyOffsets unchanged when it returns null.
	 */
	void updateClip() {
		if (kind == 2) {
			bodyOffsets[0] = attributes[8] << Config.shift;
			bodyOffsets[1] = attributes[9] << Config.shift;
			bodyOffsets[2] = (attributes[8] + attributes[10]) << Config.shift;
			bodyOffsets[3] = (attributes[9] + attributes[11]) << Config.shift;
		} else if (kind != 3 && kind != 4 && kind != 5) {
			if (kind == 21) {
				bodyOffsets[0] = 0 << Updatable.shiftBase;
				bodyOffsets[1] = 0 << Updatable.shiftBase;
				bodyOffsets[2] = attributes[6] << Config.shift;
				bodyOffsets[3] = attributes[7] << Config.shift;
			} else if (kind != 6 && kind != 31 && kind != 19) {
				if (kind != 7 && kind != 14 && kind != 17 && kind != 25 && kind != 8 && kind != 16 && kind != 12 && kind != 32
						&& kind != 40 && kind != 39 && kind != 43 && kind != 38 && kind != 46 && kind != 47) {
					if (kind != 33 && (kind != 49 || actionType != 7)) {
						computeBounds(bodyOffsets);
					} else {
						computeFrame(bodyOffsets, 0);
					}
				} else {
					computeFrame(bodyOffsets, 0);
				}
			} else if (attributes != null) {
				bodyOffsets[0] = attributes[7] << Config.shift;
				bodyOffsets[1] = attributes[8] << Config.shift;
				bodyOffsets[2] = (attributes[7] + attributes[9]) << Config.shift;
				bodyOffsets[3] = (attributes[8] + attributes[10]) << Config.shift;
			}
		} else {
			// 0 shifted by anything is 0, so the rectangle starts at the origin.
			bodyOffsets[0] = 0 << Updatable.shiftBase;
			bodyOffsets[1] = 0 << Updatable.shiftBase;
			bodyOffsets[2] = attributes[6] << Config.shift;
			bodyOffsets[3] = attributes[7] << Config.shift;
		}

		// For kind 7 with attributes[7] zero, the top edge is raised by Drawable.cursorY before
		// updateDerived runs; attributes must be non-null here.
		if (kind == 7 && attributes[7] == 0) {
			bodyOffsets[1] -= Drawable.cursorY;
		}

		updateDerived();
	}
}
