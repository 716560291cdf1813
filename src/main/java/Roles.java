/**
 * Draw-order ages by kind: flat (kind, age) pairs.
 */
class Roles {
	/** Kind 29 runs after the age-50 actors, so the path riders it places keep that place. */
	static int[] table = {29, 60};
}
