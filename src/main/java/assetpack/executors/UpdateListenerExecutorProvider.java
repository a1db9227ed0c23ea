package assetpack.executors;

import j2.h0_2;
import j2.o_2;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a single-thread executor for update listeners.
 */
public final class UpdateListenerExecutorProvider implements h0_2 {

  /**
   * Each call creates a separate single-thread executor, so listeners submitted to it run one
   * after another in submission order.
   */
  public static Executor newExecutor() {
    ExecutorService executorService =
        Executors.newSingleThreadExecutor(UpdateListenerThreadFactory.INSTANCE);
    o_2.g(executorService);
    return executorService;
  }

  @Override
  public final Object a() {
    return newExecutor();
  }
}
