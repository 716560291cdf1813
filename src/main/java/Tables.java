/**
 * Tables shared by the actors.
 */
interface Tables {
	/** Damage of the player's attack hitboxes by Camera.powerLevel. */
	int[] hitPower = {10, 20, 30, 40};
}
