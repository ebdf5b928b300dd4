/*
 * Dagger factory for the DoubleArrayAllocator binding. create builds the factory around a module
 * instance, and get calls the module's provider through a static helper that rejects a null
 * result.
 */
package com.jalradex;

import com.devsmart.DoubleArrayAllocator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DefaultUtilsModule_ProvideArrayAllocatorFactory implements Factory<DoubleArrayAllocator> {
  private final DefaultUtilsModule module;

  public DefaultUtilsModule_ProvideArrayAllocatorFactory(DefaultUtilsModule module) {
    this.module = module;
  }

  @Override
  public DoubleArrayAllocator get() {
    return provideArrayAllocator(module);
  }

  public static DefaultUtilsModule_ProvideArrayAllocatorFactory create(DefaultUtilsModule module) {
    return new DefaultUtilsModule_ProvideArrayAllocatorFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws a NullPointerException with this message when the module's
   * method returns null.
   */
  public static DoubleArrayAllocator provideArrayAllocator(DefaultUtilsModule instance) {
    return Preconditions.checkNotNull(
        instance.provideArrayAllocator(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
