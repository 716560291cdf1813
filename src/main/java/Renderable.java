/**
 * Marks what draws itself.
 */
interface Renderable {
}
