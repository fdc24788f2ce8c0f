package coroutines.context;

import functions.SuspendBlock;

import internal.Intrinsics;

import intrinsics.IntrinsicsKt;

import base.Result;
import base.Unit;

public final class CoroutineStartKt {
    /**
     * Builds the coroutine with the completion as its final continuation. It then wraps it with
     * the context's interceptor and starts it by resuming with Unit.
     */
    public static final <R, T> void startCoroutine(SuspendBlock<? super R, ? super Continuation<? super T>, ? extends Object> suspendBlock, R r, Continuation<? super T> continuation) {
        Intrinsics.checkParameter(suspendBlock, "<this>");
        Intrinsics.checkParameter(continuation, "completion");
        Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(suspendBlock, r, continuation));
        Result.Companion companion = Result.Companion;
        intercepted.resumeWith(Result.success(Unit.INSTANCE));
    }
}
