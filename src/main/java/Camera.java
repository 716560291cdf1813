/**
 * Camera and screen-effect state shared by the actors.
 */
class Camera {
	/** The overlay cursor drawn over the player. */
	static Cursor cursor;
	static boolean active;
	static boolean triggered;
	static int mode;
	static int fadeAlpha;
	static int transitionTime;
	static int healthLevel;
	static int powerLevel;

	/** The 45-degree sector, 0 to 7, of an angle in degrees. */
	static int sectorOf(int degrees) {
		return (degrees % 360 + 360) % 360 / 45;
	}
}
