/*
 * Dagger factory that builds a new single-thread executor whose threads come from
 * BackgroundThreadFactory. Each get call creates a separate executor, and no instance is shared
 * between calls.
 */
package assetpack.executors;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a single-thread executor for AssetPack background tasks.
 */
public final class AssetPackExecutorProvider implements Factory<Executor> {

  public static Executor newExecutor() {
    ExecutorService executor = Executors.newSingleThreadExecutor(BackgroundThreadFactory.INSTANCE);
    Preconditions.checkNotNullFromProvides(executor);
    return executor;
  }

  @Override
  public final Executor get() {
    return newExecutor();
  }
}
