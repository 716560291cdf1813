/**
 * The stage's area and points, set by triggers, and its progress state.
 */
class Stage {
	static short[] area = new short[4];
	static short[] points = new short[32];
	static int pointCount;
	static int state;
}
