/**
 * An actor that grabs the player.
 */
class Grabber extends ActorEntity {
	Character grabbed;
}
