/*
 * Hands a storage manager and a list-producing function to AbstractLazyList; its isEmpty answer
 * needs no call to that function.
 */
package lazy;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import elements.Element;
import kotlin.jvm.functions.Function0;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

public final class LazyList extends AbstractLazyList {
  public LazyList(@NotNull StorageManager storageManager, @NotNull Function0<? extends List<? extends Element>> compute) {
    super(storageManager, compute);
  }

  // Never reported as empty, whatever the computed list holds.
  @Override
  public boolean isEmpty() {
    return false;
  }
}
