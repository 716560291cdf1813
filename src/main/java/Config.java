/**
 * Build-wide switches and shifts.
 */
class Config {
	/** Pixels to fixed point: a position is pixels << fixedShift. */
	static final int fixedShift = 8;
	/** angleOf gives 256 units a turn: units * 360 >> angleShift are degrees. */
	static final int angleShift = 8;
	/** 1000 makes timers advance by Drawable2.fixedStep each frame instead of the frame time. */
	static int frameInterval;
	/** Frame boxes come from the sprite sets' span tables (computeFrame, computeFrameClipped). */
	static boolean useTables = true;
	/** transformAt and transformCopy read the span tables directly instead of Sprite.spanBounds*. */
	static boolean useFastPath = true;
	/** Spans are shifted by offsetXAlt/offsetYAlt instead of offsetX/offsetY (the data has one set). */
	static boolean useAlt;
	/** Flip flag bits 6 and 7 extend span ids past 255 (the data stays below 256). */
	static boolean extendedFlags;
	/** The compact layout scales kinds 22, 23 and 31 by depth (their Cursor.scale is set). */
	static boolean depthScaling = true;
}
