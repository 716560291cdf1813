/**
 * Draw-order ages by kind: flat (kind, age) pairs.
 */
class Roles {
	static int[] table = {};
}
