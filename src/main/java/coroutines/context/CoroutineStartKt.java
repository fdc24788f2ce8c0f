/*
 * Starts a suspending block with receiver r at once by creating its coroutine, wrapping it with
 * the interceptor from the completion's context and resuming it with Unit, so the block's outcome
 * goes to the completion.
 */
package coroutines.context;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.Unit;

public final class CoroutineStartKt {
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> suspendBlock, R r, Continuation<? super T> continuation) {
        Intrinsics.checkNotNullParameter(suspendBlock, "<this>");
        Intrinsics.checkNotNullParameter(continuation, "completion");
        Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(suspendBlock, r, continuation));
        intercepted.resumeWith(Unit.INSTANCE);
    }
}
