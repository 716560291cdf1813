/**
 * Depth scales for the compact layout, 256 = 1.0.
 */
class SpriteCache {
	static int[] scaleTable = {256};
	static int scaleIndex;
}
