package com.zenberex.app.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.time.Clock
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Application-wide dependencies. Concrete implementations are bound in [BindingsModule]. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One clock for the whole app, fixed to the device's default time zone when it is created.
     */
    @Provides
    @Singleton
    fun provideClock(): Clock = Clock.systemDefaultZone()

    /**
     * Unscoped, but Dispatchers.IO is a single shared dispatcher, so every injection gets the same
     * pool.
     */
    @Provides
    fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

    // Long-lived scope for app-lifetime work, not tied to any ViewModel/UI scope.
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
