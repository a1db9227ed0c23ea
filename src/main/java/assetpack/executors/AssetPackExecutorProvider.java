package assetpack.executors;

import j2.h0_2;
import j2.o_2;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a single-thread executor for AssetPack background tasks.
 */
public final class AssetPackExecutorProvider implements h0_2 {

  /**
   * Each call builds a new executor, and tasks on one executor run one at a time in submission
   * order.
   */
  public static Executor newExecutor() {
    ExecutorService executor = Executors.newSingleThreadExecutor(BackgroundThreadFactory.INSTANCE);
    o_2.g(executor);
    return executor;
  }

  @Override
  public final Object a() {
    return newExecutor();
  }
}
