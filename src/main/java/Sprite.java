import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite set: its frames (rectangles, offsets, flip flags, spans) and animations, and the
 * text it lays out and draws. Each frame has one entry, so frameStart[frame] is the frame's own
 * index in the per-entry tables (flipFlags, spanOf, offsetX/Y, xOf/yOf). A span is a list of
 * hit rectangles (x, y, w, h) in rectData, from spanStart[id] up to spanStart[id + 1].
 * Art is a placeholder: a frame is drawn as a flat rectangle in the set's colour.
 */
class Sprite {
	int dataFlags;
	/** x, y, w, h of each frame from the actor's origin, in pixels. */
	int[] frames;
	int[] frameStart;
	byte[] flipFlags;
	int[] offsetX;
	int[] offsetY;
	int[] offsetXAlt;
	int[] offsetYAlt;
	byte[] spanOf;
	int[] spanStart;
	byte[] rectData;
	byte[] firstRectData;
	short[] rectDataWide;
	short[] firstRectDataWide;

	/** Per animation: first index into animFrames, frame count and ms per frame. */
	int[] animStart;
	int[] animLength;
	int[] animMs;
	int[] animFrames;
	int colour;

	// text sets: font size and style, palette of colours
	private int fontSize;
	private int fontStyle;
	private int[] palette;
	private int paletteIndex;
	private Font font;

	private static final int[] rect = new int[4];

	/**
	 * Reads the sprite sets into GameCanvas.spriteSets, the font sets into GameCanvas.fontSets and
	 * the kind table, and makes the shared trackers and GameCanvas's two compact-layout cursors.
	 */
	static void loadAll() {
		int[] d = GameCanvas.readData("/sprites.txt");
		int p = 1;
		for (int n = d[0]; n > 0; n--) {
			int slot = d[p];
			Sprite s = new Sprite();
			p = s.load(d, p + 1);
			if (slot >= GameCanvas.spriteSets.length) {
				Sprite[] grown = new Sprite[slot + 1];
				System.arraycopy(GameCanvas.spriteSets, 0, grown, 0, GameCanvas.spriteSets.length);
				GameCanvas.spriteSets = grown;
			}
			GameCanvas.spriteSets[slot] = s;
		}
		for (int n = d[p++]; n > 0; n--) {
			Sprite s = new Sprite();
			int slot = d[p];
			s.fontSize = d[p + 1] == 2 ? Font.SIZE_LARGE : d[p + 1] == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
			s.fontStyle = d[p + 2] == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
			s.palette = new int[d[p + 3]];
			p += 4;
			for (int i = 0; i < s.palette.length; i++, p += 3) {
				s.palette[i] = d[p] << 16 | d[p + 1] << 8 | d[p + 2];
			}
			s.colour = s.palette[0];
			GameCanvas.fontSets[slot] = s;
		}
		int[] k = GameCanvas.readData("/kinds.txt");
		GameCanvas.kindTable = new int[k[0]][];
		for (int i = 0; i < k[0]; i++) {
			GameCanvas.kindTable[i] = new int[] {k[i + 1]};
		}
		Character.smallTracker = new Tracker(false);
		Character.largeTracker = new Tracker(true);
		GameCanvas.layerOne = new Cursor(GameCanvas.spriteSets[21], 0, 0);
		GameCanvas.gameScreen = new Cursor(GameCanvas.spriteSets[21], 0, 0);
	}

	/** Reads one set from d at p (the layout is in sprites.txt); returns the index after it. */
	private int load(int[] d, int p) {
		colour = d[p] << 16 | d[p + 1] << 8 | d[p + 2];
		int count = d[p + 3];
		int spans = d[p + 4];
		int anims = d[p + 5];
		int length = d[p + 6];
		int ms = d[p + 7];
		int listed = d[p + 8];
		p += 9;
		frames = new int[count * 4];
		frameStart = new int[count + 1];
		flipFlags = new byte[count];
		spanOf = new byte[count];
		offsetX = new int[count];
		offsetY = new int[count];
		offsetXAlt = offsetX;
		offsetYAlt = offsetY;
		int own = 0;
		for (int f = 0; f < count; f++, p += 8) {
			System.arraycopy(d, p, frames, f * 4, 4);
			frameStart[f] = f;
			flipFlags[f] = (byte) d[p + 4];
			// -1: a span of its own holding the frame rectangle, numbered after the listed spans
			spanOf[f] = (byte) (d[p + 5] < 0 ? spans + own++ : d[p + 5]);
			offsetX[f] = d[p + 6];
			offsetY[f] = d[p + 7];
		}
		frameStart[count] = count;

		int rects = own;
		for (int i = 0, q = p; i < spans; i++) {
			rects += d[q];
			q += 1 + d[q] * 4;
		}
		int[] r = new int[rects * 4];
		spanStart = new int[spans + own + 1];
		int at = 0;
		for (int i = 0; i < spans; i++) {
			spanStart[i] = at;
			System.arraycopy(d, p + 1, r, at * 4, d[p] * 4);
			at += d[p];
			p += 1 + d[p] * 4;
		}
		for (int f = 0; f < count; f++) {
			if ((spanOf[f] & 255) >= spans) {
				spanStart[spanOf[f] & 255] = at;
				System.arraycopy(frames, f * 4, r, at++ * 4, 4);
			}
		}
		spanStart[spans + own] = at;
		boolean wide = false;
		for (int i = 0; i < r.length; i++) {
			wide |= (i & 3) < 2 ? r[i] < -128 || r[i] > 127 : r[i] > 255;
		}
		// the Alt arrays hold each span's first rectangle, or zeros for an empty span
		int[] alt = new int[(spans + own) * 4];
		for (int i = 0; i < spans + own; i++) {
			if (spanStart[i + 1] > spanStart[i]) {
				System.arraycopy(r, spanStart[i] * 4, alt, i * 4, 4);
			}
		}
		if (wide) {
			dataFlags |= 1024;
			rectDataWide = new short[r.length];
			firstRectDataWide = new short[alt.length];
		} else {
			rectData = new byte[r.length];
			firstRectData = new byte[alt.length];
		}
		for (int i = 0; i < r.length; i++) {
			if (wide) {
				rectDataWide[i] = (short) r[i];
			} else {
				rectData[i] = (byte) r[i];
			}
		}
		for (int i = 0; i < alt.length; i++) {
			if (wide) {
				firstRectDataWide[i] = (short) alt[i];
			} else {
				firstRectData[i] = (byte) alt[i];
			}
		}

		animStart = new int[anims];
		animLength = new int[anims];
		animMs = new int[anims];
		for (int a = 0; a < anims; a++) {
			animLength[a] = length;
			animMs[a] = ms;
		}
		for (int i = 0, q = p; i < listed; i++) {
			animMs[d[q]] = d[q + 1];
			animLength[d[q]] = d[q + 2];
			q += 3 + d[q + 2];
		}
		int total = 0;
		for (int a = 0; a < anims; a++) {
			animStart[a] = total;
			total += animLength[a];
		}
		animFrames = new int[total];
		for (int a = 0; a < anims; a++) {
			for (int j = 0; j < animLength[a]; j++) {
				animFrames[animStart[a] + j] = (a + j) % count;
			}
		}
		for (int i = 0; i < listed; i++) {
			System.arraycopy(d, p + 3, animFrames, animStart[d[p]], d[p + 2]);
			p += 3 + d[p + 2];
		}
		return p;
	}

	int getX(int animation, int frame) {
		return frame < 0 ? 0 : xOf(frameStart[frame]);
	}

	int getY(int animation, int frame) {
		return frame < 0 ? 0 : yOf(frameStart[frame]);
	}

	/** The entry's pixel offset: it shifts the entry's span rectangles. */
	int xOf(int index) {
		return offsetX[index];
	}

	int yOf(int index) {
		return offsetY[index];
	}

	/** The entry's rectangle packed as bytes: x, y (signed), w, h. */
	int packedRect(int frame, int offset) {
		int i = (frameStart[frame] + offset) * 4;
		return (frames[i] & 255) << 24 | (frames[i + 1] & 255) << 16 | Math.min(frames[i + 2], 255) << 8 | Math.min(frames[i + 3], 255);
	}

	/** x, y, w, h of the entry's rectangle, turned by orient and the entry's flip flags. */
	void fillBounds(int frame, int offset, int unused, int[] bounds, int orient) {
		int index = frameStart[frame] + offset;
		System.arraycopy(frames, index * 4, rect, 0, 4);
		turn(orient ^ flipFlags[index], true);
		System.arraycopy(rect, 0, bounds, 0, 4);
	}

	/** Left, top, right, bottom of a packedRect value placed at x, y and turned by orient. */
	void fillBoundsAt(int[] bounds, int packedSize, int x, int y, int orient) {
		rect[0] = (byte) (packedSize >> 24);
		rect[1] = (byte) (packedSize >> 16);
		rect[2] = packedSize >> 8 & 255;
		rect[3] = packedSize & 255;
		turn(orient, true);
		edges(bounds, x, y);
	}

	/** Rectangle 0 of the frame's span (of nextFrame when frame is negative), as edges. */
	void spanBounds(int[] bounds, int frame, int nextFrame, int x, int y, int orient) {
		spanRect(bounds, frame >= 0 ? frame : nextFrame, x, y, orient, true);
	}

	void spanBounds(int[] bounds, int frame, int x, int y, int orient) {
		spanRect(bounds, frame, x, y, orient, true);
	}

	void spanBounds(int frame, int nextFrame, int x, int[] bounds, int orient) {
		spanRect(bounds, frame >= 0 ? frame : nextFrame, x, 0, orient, true);
	}

	/** As spanBounds, with the two mirrors only, as Character.computeFrameClipped. */
	void spanBoundsClipped(int[] bounds, int frame, int x, int y, int orient) {
		spanRect(bounds, frame, x, y, orient, false);
	}

	private void spanRect(int[] bounds, int frame, int x, int y, int orient, boolean quarter) {
		int index = frameStart[frame];
		int at = spanStart[spanOf[index] & 255];
		if (at < spanStart[(spanOf[index] & 255) + 1]) {
			for (int i = 0; i < 4; i++) {
				rect[i] = rectData != null ? rectData[at * 4 + i] : rectDataWide[at * 4 + i];
			}
			rect[2] &= (dataFlags & 1024) == 0 ? 255 : 65535;
			rect[3] &= (dataFlags & 1024) == 0 ? 255 : 65535;
		} else {
			rect[0] = rect[1] = rect[2] = rect[3] = 0;
		}
		rect[0] += offsetX[index];
		rect[1] += offsetY[index];
		turn(orient ^ flipFlags[index], quarter);
		edges(bounds, x, y);
	}

	/** Mirrors rect in y (bit 2), turns it a quarter (bit 4), then mirrors it in x (bit 1). */
	private static void turn(int bits, boolean quarter) {
		if ((bits & 2) != 0) {
			rect[1] = -(rect[1] + rect[3]);
		}
		if (quarter && (bits & 4) != 0) {
			int x = rect[0];
			rect[0] = -(rect[1] + rect[3]);
			rect[1] = x;
			x = rect[2];
			rect[2] = rect[3];
			rect[3] = x;
		}
		if ((bits & 1) != 0) {
			rect[0] = -(rect[0] + rect[2]);
		}
	}

	private static void edges(int[] bounds, int x, int y) {
		bounds[0] = x + rect[0];
		bounds[1] = y + rect[1];
		bounds[2] = bounds[0] + rect[2];
		bounds[3] = bounds[1] + rect[3];
	}

	/** Draws the frame at x, y; anchor 0 puts the frame's origin there; colour 0 or less is the set's. */
	void draw(Graphics g, int frame, int x, int y, int orient, int anchor, int colour) {
		draw(g, frame, 0, x, y, orient, anchor, colour);
	}

	/** Draws entry frameStart[frame] + offset at x, y. */
	void draw(Graphics g, int frame, int offset, int x, int y, int orient, int anchor, int colour) {
		fill(g, frameStart[frame] + offset, x, y, orient, 100, colour > 0 ? colour : this.colour);
	}

	/** Fills the entry's rectangle, turned and scaled (percent) around x, y. */
	void fill(Graphics g, int index, int x, int y, int orient, int scale, int colour) {
		if (g == null) {
			return;
		}
		System.arraycopy(frames, index * 4, rect, 0, 4);
		turn(orient ^ flipFlags[index], true);
		for (int i = 0; i < 4; i++) {
			rect[i] = rect[i] * scale / 100;
		}
		g.setColor(colour);
		g.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
	}

	/**
	 * Draws the frame turned by angle (256 a turn) around x, y, and leaves the edges of the
	 * turned rectangle in bounds.
	 */
	void drawRotated(int[] bounds, int frame, int angle, int x, int y, int orient) {
		int index = frameStart[frame];
		System.arraycopy(frames, index * 4, rect, 0, 4);
		turn(orient ^ flipFlags[index], true);
		int sin = GameCanvas.cosFixed(angle);
		int cos = GameCanvas.cosFixed(angle + GameCanvas.angle90);
		int[] px = new int[4];
		int[] py = new int[4];
		bounds[0] = bounds[1] = Integer.MAX_VALUE;
		bounds[2] = bounds[3] = Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++) {
			int cx = rect[0] + (i == 1 || i == 2 ? rect[2] : 0);
			int cy = rect[1] + (i >= 2 ? rect[3] : 0);
			px[i] = x + (cx * cos - cy * sin >> Config.fixedShift);
			py[i] = y + (cx * sin + cy * cos >> Config.fixedShift);
			bounds[0] = Math.min(bounds[0], px[i]);
			bounds[1] = Math.min(bounds[1], py[i]);
			bounds[2] = Math.max(bounds[2], px[i]);
			bounds[3] = Math.max(bounds[3], py[i]);
		}
		Graphics g = GameCanvas.graphics;
		if (g != null) {
			g.setColor(colour);
			g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
			g.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
		}
	}

	void setPalette(int palette) {
		paletteIndex = palette;
	}

	Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
		}
		return font;
	}

	/**
	 * Breaks text into lines no wider than width: at the last space when wrapWords is set,
	 * otherwise at the last character that fits, and always at '\n'. Returns the line count, then
	 * the start and end of each line.
	 */
	short[] breakLines(String text, int width, boolean wrapWords) {
		Font f = font();
		short[] lines = new short[2 * text.length() + 3];
		int start = 0;
		int space = -1;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			int end = -1;
			if (c == '\n') {
				end = i;
			} else if (i > start && f.substringWidth(text, start, i + 1 - start) > width) {
				end = wrapWords && space > start ? space : i;
			}
			if (c == ' ') {
				space = i;
			}
			if (end >= 0) {
				lines[1 + 2 * lines[0]] = (short) start;
				lines[2 + 2 * lines[0]++] = (short) end;
				start = end < i || c == '\n' ? end + 1 : end;
			}
		}
		short[] result = new short[1 + 2 * lines[0]];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	int getLineHeight() {
		return font().getHeight();
	}

	/** Draws count lines from first on, one line height and a pixel apart; colour -1 is the palette's. */
	void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int colour) {
		if (g == null) {
			return;
		}
		g.setFont(font());
		g.setColor(colour == -1 ? palette[paletteIndex] : colour);
		for (int i = first; i < lines[0] && i < first + count; i++) {
			int start = lines[1 + 2 * i];
			g.drawSubstring(text, start, lines[2 + 2 * i] - start, x, y + (i - first) * (getLineHeight() + 1), anchor);
		}
	}
}
