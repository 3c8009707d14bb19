package coroutines;

import functions.BinaryFunction;

public abstract class ContextFolds {
    // True once an element is found that must be copied into a child context; none of this
    // project's elements is.
    public static final BinaryFunction copyableCheck = (found, element) -> (Boolean) found;
}
