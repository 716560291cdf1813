/**
 * Values of Stage.state.
 */
class StageStates {
	static final int playing = 0;
	static final int cleared = 1;
}
