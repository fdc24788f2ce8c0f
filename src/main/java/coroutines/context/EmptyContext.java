package coroutines.context;

import functions.SuspendBlock;

import internal.Intrinsics;

import java.io.Serializable;

/**
 * The context with no elements. get returns null, fold returns the initial value, plus returns its
 * argument, and minusKey returns itself.
 */
public final class EmptyContext implements ElementContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public <E extends ElementContext.Element> E get(ElementContext.Key<E> key) {
        Intrinsics.checkParameter(key, "key");
        return null;
    }

    @Override
    public <R> R fold(R r, SuspendBlock<? super R, ? super ElementContext.Element, ? extends R> suspendBlock) {
        Intrinsics.checkParameter(suspendBlock, "operation");
        return r;
    }

    @Override
    public ElementContext plus(ElementContext context) {
        Intrinsics.checkParameter(context, "context");
        return context;
    }

    @Override
    public ElementContext minusKey(ElementContext.Key<?> key) {
        Intrinsics.checkParameter(key, "key");
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
