package coroutines.context;

import functions.BlockFunction;

import internal.Intrinsics;

/**
 * Key for an element subtype E of base element type B. safeCast converts a general element to E.
 */
public abstract class AbstractContextKey<B extends ElementContext.Element, E extends B> implements ElementContext.Key<E> {
    private final BlockFunction<ElementContext.Element, E> safeCast;
    private final ElementContext.Key<?> topKey;

    public AbstractContextKey(ElementContext.Key<B> baseKey, BlockFunction<? super ElementContext.Element, ? extends E> safeCast) {
        Intrinsics.checkParameter(baseKey, "baseKey");
        Intrinsics.checkParameter(safeCast, "safeCast");
        this.safeCast = (BlockFunction<ElementContext.Element, E>) (BlockFunction) safeCast;
        // Chained keys collapse to the first base key, so isSubKey needs only one comparison for
        // any depth.
        this.topKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey) baseKey).topKey : baseKey;
    }

    public final boolean isSubKey(ElementContext.Key<?> key) {
        Intrinsics.checkParameter(key, "key");
        // Identity comparison: true only for this key or its top base key.
        return key == this || this.topKey == key;
    }

    public final E cast(ElementContext.Element element) {
        Intrinsics.checkParameter(element, "element");
        return this.safeCast.invoke(element);
    }
}
