package com.zenberex.app.di

import javax.inject.Qualifier

/** Qualifier for the application-lifetime coroutine scope. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
