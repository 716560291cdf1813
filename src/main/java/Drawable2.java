/**
 * Timing constant.
 */
interface Drawable2 {
	/** ms a timer advances in a frame when Config.frameInterval is 1000. */
	int fixedStep = 50;
}
