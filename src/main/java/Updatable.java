/**
 * Marks what is updated each frame.
 */
interface Updatable {
}
