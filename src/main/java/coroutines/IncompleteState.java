/*
 * Marks a state that is not final; StateBox wraps results that implement it.
 */
package coroutines;

public interface IncompleteState {
}
