/*
 * Keeps one shared wrapped instance of the empty BoxScope content, so every caller reuses the same
 * object. The getter only returns the static field.
 */
package com.zenberex.app.presentation.components;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Holds the memoized empty BoxScope content lambda used by Neon.kt.
public final class ComposableSingletons$NeonKt {

    public static final ComposableSingletons$NeonKt INSTANCE = new ComposableSingletons$NeonKt();

    /**
     * Wrapped once when the class loads, with key 776637074 and false as the second flag.
     */
    private static Function3<BoxScope, Composer, Integer, Unit> lambda$776637074 = (Function3) ComposableLambdaKt.composableLambdaInstance(776637074, false, ComposableSingletons$NeonKt$lambda$776637074$1.INSTANCE);

    private ComposableSingletons$NeonKt() {
    }

    public final Function3<BoxScope, Composer, Integer, Unit> getLambda$776637074$app_debug() {
        return lambda$776637074;
    }
}
