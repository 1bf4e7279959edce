/*
 * A stateless singleton that serves as BoxScope content for a composable. The generic invoke
 * unboxes its three arguments and passes them to the typed invoke. The typed invoke skips when
 * Compose allows it. Otherwise it brackets an empty body with optional trace events.
 */
package com.zenberex.app.presentation.components;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

// Empty composable content: emits nothing, only skips or traces.
final class ComposableSingletons$NeonKt$lambda$776637074$1 implements Function3 {

    public static final ComposableSingletons$NeonKt$lambda$776637074$1 INSTANCE = new ComposableSingletons$NeonKt$lambda$776637074$1();

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((BoxScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(BoxScope scope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(scope, "<this>");
        ComposerKt.sourceInformation(composer, "C:Neon.kt#am9h03");
        // Masking with 0x11 and getting 16 means bit 0x10 is set and bit 0x01 is clear. For
        // example, changed=0x10 can skip, but changed=0x11 never does.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // The key 776637074 matches the one that ComposableSingletons$NeonKt registers this
            // content under.
            ComposerKt.traceEventStart(776637074, changed, -1,
                    "com.zenberex.app.presentation.components.ComposableSingletons$NeonKt.lambda$776637074.<anonymous> (Neon.kt:175)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
