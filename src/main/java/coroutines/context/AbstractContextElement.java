package coroutines.context;

import functions.SuspendBlock;

import internal.Intrinsics;

/**
 * Base for context elements that hold their own key. All other operations delegate to the shared
 * single-element default implementations.
 */
public abstract class AbstractContextElement implements ElementContext.Element {
    private final ElementContext.Key<?> key;

    public AbstractContextElement(ElementContext.Key<?> key) {
        // A null key is rejected here, so getKey never returns null.
        Intrinsics.checkParameter(key, "key");
        this.key = key;
    }

    @Override
    public ElementContext plus(ElementContext context) {
        return ElementContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public <E extends ElementContext.Element> E get(ElementContext.Key<E> key) {
        return ElementContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public <R> R fold(R r, SuspendBlock<? super R, ? super ElementContext.Element, ? extends R> suspendBlock) {
        return ElementContext.Element.DefaultImpls.fold(this, r, suspendBlock);
    }

    @Override
    public ElementContext.Key<?> getKey() {
        return this.key;
    }

    @Override
    public ElementContext minusKey(ElementContext.Key<?> key) {
        return ElementContext.Element.DefaultImpls.minusKey(this, key);
    }
}
