package state;

public abstract class StateTransition {

    // session state 1 (before the first exchange) -> case 0, state 2 -> case 1
    public static int classify(int state) {

        return state - 1;
    }
}
