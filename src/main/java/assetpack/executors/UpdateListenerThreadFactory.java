package assetpack.executors;

import java.util.concurrent.ThreadFactory;

/**
 * Constructs a thread that is used by the {@link
 * UpdateListenerExecutorProvider#newExecutor()} singleton executor.
 */
final class UpdateListenerThreadFactory implements ThreadFactory {

  static final ThreadFactory INSTANCE = new UpdateListenerThreadFactory();

  private UpdateListenerThreadFactory() {
  }

  @Override
  public final Thread newThread(Runnable r) {
    // Each thread gets the same fixed name, so listener work is recognisable in thread dumps and
    // logs.
    return new Thread(r, "UpdateListenerExecutor");
  }
}
