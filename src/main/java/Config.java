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
	static boolean useTables;
	static boolean useFastPath;
	static boolean useAlt;
	static boolean extendedFlags;
	static boolean coinCount;
}
