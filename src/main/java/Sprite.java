import javax.microedition.lcdui.Graphics;

/**
 * One sprite set: its frames (rectangles, offsets, flip flags, spans) and animations, and the
 * text it lays out and draws.
 */
class Sprite {
	int dataFlags;
	int[] frames;
	int[] frameStart;
	byte[] flipFlags;
	int[] offsetX;
	int[] offsetY;
	int[] offsetXAlt;
	int[] offsetYAlt;
	byte[] spanOf;
	int[] spanStart;
	byte[] vertexData;
	byte[] vertexDataAlt;
	short[] vertexDataWide;
	short[] vertexDataWideAlt;

	int getX(int animation, int frame) {
		return 0;
	}

	int getY(int animation, int frame) {
		return 0;
	}

	int xOf(int index) {
		return 0;
	}

	int yOf(int index) {
		return 0;
	}

	int frameSize(int frame, int offset) {
		return 0;
	}

	void fillBounds(int frame, int offset, int unused, int[] bounds, int orient) {
	}

	void fillBoundsAt(int[] bounds, int packedSize, int x, int y, int orient) {
	}

	void drawFrame(int[] bounds, int frame, int x, int y, int orient) {
	}

	void drawFrame(int[] bounds, int frame, int blendFrame, int x, int y, int orient) {
	}

	void drawFrame(int frame, int blendFrame, int x, int[] bounds, int orient) {
	}

	void drawFrameClipped(int[] bounds, int frame, int x, int y, int orient) {
	}

	void draw(Graphics g, int frame, int x, int y, int orient, int anchor, int colour) {
	}

	void draw(Graphics g, int frame, int x, int y, int orient, int anchor, int colour, int scale) {
	}

	void drawRotated(int[] bounds, int frame, int angle, int x, int y, int orient) {
	}

	void setPalette(int palette) {
	}

	short[] loadText(String text, int width, boolean wrapWords) {
		return new short[] {0};
	}

	int getLineHeight() {
		return 0;
	}

	void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int colour) {
	}
}
