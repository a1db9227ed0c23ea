/*
 * Dagger factory that creates a fresh single-thread executor on every get call, with worker
 * threads made by UpdateListenerThreadFactory. Callers that need one shared executor must keep the
 * returned instance.
 */
package assetpack.executors;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a single-thread executor for update listeners.
 */
public final class UpdateListenerExecutorProvider implements Factory<Executor> {

  public static Executor newExecutor() {
    ExecutorService executorService =
        Executors.newSingleThreadExecutor(UpdateListenerThreadFactory.INSTANCE);
    Preconditions.checkNotNullFromProvides(executorService);
    return executorService;
  }

  @Override
  public final Executor get() {
    return newExecutor();
  }
}
