/*
 * A function that can report how many arguments it takes.
 */
package app.internal;

public interface FunctionBase {
    int getArity();
}
