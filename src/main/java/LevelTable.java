/**
 * Marks the level actor.
 */
interface LevelTable {
}
