/*
 * Base for coroutine bodies used as two-argument functions: it fixes the reported arity at 2 and
 * renders unstarted instances by their first declared interface.
 */
package app.coroutines;

import app.continuation.Continuation;
import app.internal.FunctionBase;

public abstract class SuspendLambdaBase extends ContinuationBase implements FunctionBase {
    public final int arity;

    public SuspendLambdaBase(Continuation continuation) {
        super(continuation);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        String rendered;
        if (completion != null) {
            return super.toString();
        }
        // With no completion, the first generic interface names the lambda, and the 21-character
        // prefix kotlin.jvm.functions. is dropped, so kotlin.jvm.functions.Function2<...> prints
        // as Function2<...>.
        String name = getClass().getGenericInterfaces()[0].toString();
        if (name.startsWith("kotlin.jvm.functions.")) {
            rendered = name.substring(21);
        } else {
            rendered = name;
        }
        return rendered;
    }
}
