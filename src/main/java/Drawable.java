/**
 * Sizes, speeds and heights, in fixed point (pixels << Config.fixedShift) unless said.
 */
interface Drawable {
	int gravity = 600 << Config.fixedShift;
	int playerGravity = 900 << Config.fixedShift;
	int effectSpeed = 300 << Config.fixedShift;
	int bounceSpeed = 200 << Config.fixedShift;
	int speedSlow = 1 << Config.fixedShift;
	int speedFast = 2 << Config.fixedShift;
	int bodyHeight = 32 << Config.fixedShift;
	int aimHeight = 16 << Config.fixedShift;
	int aimOffset = 16 << Config.fixedShift;
	int markerHeight = 8 << Config.fixedShift;
	int markerOffsetX = 0;
	int spawnOffsetY = 16 << Config.fixedShift;
	int cursorY = 8 << Config.fixedShift;
	int boundsMinX = 8 << Config.fixedShift;
	/** Compact layout: how far in front of startDepth (the view's start depth) the player and kind 30 start. */
	int playerBaseOffset = 80 << Config.fixedShift;
	int followerBaseOffset = 120 << Config.fixedShift;
	/** Pixels. */
	int defaultFrameWidth = 24;
	// compact layout depths in front of the camera (cameraDepth); LIFT_DEPTH to REST_DEPTH is the
	// band the camera keeps the player in, LIFT_DEPTH the nearest still on screen
	int LIFT_DEPTH = 60 << Config.fixedShift;
	int RIDE_DEPTH = 80 << Config.fixedShift;
	int REST_DEPTH = 120 << Config.fixedShift;
	/** Kind 30's ride hurts a player farther than this from the camera (not up on the ride). */
	int CRUSH_DEPTH = 100 << Config.fixedShift;
	int LIFT_ACCEL = 2 << Config.fixedShift;
	int WAKE_DISTANCE = 100 << Config.fixedShift;
	int KIND19_DEPTH = 12 << Config.fixedShift;
	int KIND23_DEPTH = 12 << Config.fixedShift;
	// camera lead, pixels
	int MAX_OFFSET_X = 40;
	int MAX_OFFSET_Y = 30;
	int OFFSET_STEP_X = 2;
	int OFFSET_STEP_Y = 2;
}
