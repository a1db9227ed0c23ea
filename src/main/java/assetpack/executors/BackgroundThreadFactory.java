package assetpack.executors;

import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} for constructing a thread on which to perform AssetPack background
 * tasks.
 */
final class BackgroundThreadFactory implements ThreadFactory {

  static final ThreadFactory INSTANCE = new BackgroundThreadFactory();

  private BackgroundThreadFactory() {
  }

  @Override
  public final Thread newThread(Runnable r) {
    // Every thread from this factory gets this same fixed name, which shows in thread dumps.
    return new Thread(r, "AssetPackBackgroundExecutor");
  }
}
