/*
 * Single-method callback that takes one StateT value, so a lambda can implement it.
 */
package state;

public interface StateListener<StateT> {
    void onStateChanged(StateT state);
}
