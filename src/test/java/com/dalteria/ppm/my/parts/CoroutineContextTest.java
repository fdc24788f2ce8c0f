/*
 * Checks a small coroutine context library: the empty context, single elements and how they
 * combine, polymorphic keys that tie a subtype key to its base key, and starting a coroutine with
 * a receiver. Base, Sub and Named are test elements. Sub registers under a key derived from
 * Base.KEY, while Named uses an unrelated key. Completion captures what startCoroutine delivers,
 * so the last test can inspect both a success value and a failure.
 */
package com.dalteria.ppm.my.parts;

import coroutines.context.AbstractContextElement;
import coroutines.context.AbstractContextKey;
import coroutines.context.CoroutineStartKt;
import coroutines.context.EmptyContext;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoroutineContextTest {

    static class Base extends AbstractContextElement {
        /**
         * The anonymous subclass gives Base its own key object; the constructor still takes a key,
         * so Sub can register under its polymorphic key.
         */
        static final CoroutineContext.Key<Base> KEY = new CoroutineContext.Key<Base>() {};

        Base(CoroutineContext.Key<?> key) {
            super(key);
        }
    }

    static class Sub extends Base {
        /**
         * Passing Base.KEY makes Sub.KEY a sub-key of it; the function is the safe cast, which
         * returns null for any element that is not a Sub.
         */
        static final AbstractContextKey<Base, Sub> KEY =
                new AbstractContextKey<Base, Sub>(Base.KEY, e -> e instanceof Sub ? (Sub) e : null) {};

        Sub() {
            super(KEY);
        }
    }

    static class Named extends AbstractContextElement {
        static final CoroutineContext.Key<Named> KEY = new CoroutineContext.Key<Named>() {};

        Named() {
            super(KEY);
        }
    }

    @Test
    public void emptyContextHoldsNothing() {
        Named named = new Named();
        assertNull(EmptyContext.INSTANCE.get(Named.KEY));
        // fold on the empty context returns the initial value untouched.
        assertEquals("start", EmptyContext.INSTANCE.fold("start", (acc, e) -> acc + e));
        // Adding to the empty context yields the element itself, not a wrapper.
        assertSame(named, EmptyContext.INSTANCE.plus(named));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(Named.KEY));
        assertEquals("EmptyCoroutineContext", EmptyContext.INSTANCE.toString());
    }

    @Test
    public void elementAnswersItsOwnKeyAndCombines() {
        Named named = new Named();
        Base base = new Base(Base.KEY);
        assertSame(named, named.get(Named.KEY));
        assertNull(named.get(Base.KEY));
        // Removing a key the element does not hold returns it unchanged; removing its own key
        // leaves something other than the element.
        assertSame(named, named.minusKey(Base.KEY));
        assertFalse(named.minusKey(Named.KEY) instanceof Named);

        CoroutineContext both = named.plus(base);
        assertSame(named, both.get(Named.KEY));
        assertSame(base, both.get(Base.KEY));
        // fold visits each element once, so two distinct keys give two entries.
        List<CoroutineContext.Element> folded = both.fold(new ArrayList<>(), (list, e) -> {
            list.add(e);
            return list;
        });
        assertEquals(2, folded.size());
    }

    @Test
    public void keyIsSubKeyOfItselfAndItsTopBaseAndCastsSafely() {
        // A key whose base is Sub.KEY, one level further down, so isSubKey must follow the chain
        // up to Base.KEY.
        AbstractContextKey<Sub, Sub> deeper = new AbstractContextKey<Sub, Sub>(Sub.KEY, e -> (Sub) e) {};
        assertTrue(Sub.KEY.isSubKey(Sub.KEY));
        assertTrue(Sub.KEY.isSubKey(Base.KEY));
        assertTrue(deeper.isSubKey(Base.KEY));
        assertFalse(Sub.KEY.isSubKey(Named.KEY));

        Sub sub = new Sub();
        assertSame(sub, Sub.KEY.cast(sub));
        // A plain Base fails the instanceof check in Sub.KEY's cast function, so the cast gives
        // null.
        assertNull(Sub.KEY.cast(new Base(Base.KEY)));
    }

    /** A completion that records what the coroutine ended with. */
    static class Completion implements Continuation<Object> {
        /**
         * A raw Object, because Kotlin's Result is erased at this boundary: a success arrives as
         * the value itself and a failure as Result.Failure.
         */
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    @Test
    public void startCoroutineRunsBlockAndDeliversValueOrFailure() {
        Completion done = new Completion();
        // The block returns without suspending, so the completion already holds hi! when
        // startCoroutine returns.
        CoroutineStartKt.startCoroutine((String receiver, Continuation<? super Object> c) -> receiver + "!", "hi", done);
        assertEquals("hi!", done.result);

        Completion failed = new Completion();
        IllegalStateException boom = new IllegalStateException("boom");
        // The thrown exception does not reach the caller; it reaches the completion wrapped in
        // Result.Failure, as the same instance.
        CoroutineStartKt.startCoroutine((String receiver, Continuation<? super Object> c) -> {
            throw boom;
        }, "hi", failed);
        assertTrue(failed.result instanceof Result.Failure);
        assertSame(boom, ((Result.Failure) failed.result).exception);
    }
}
