/*
 * Dagger module that provides one DoubleArrayAllocator per component, built with the argument
 * 500000L.
 */
package com.jalradex;

import com.devsmart.DoubleArrayAllocator;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class DefaultUtilsModule {

    @Provides
    @Singleton
    DoubleArrayAllocator provideArrayAllocator(){
        return new DoubleArrayAllocator(500000L);
    }
}
