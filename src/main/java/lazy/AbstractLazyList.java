/*
 * Presents a lazily computed list of Element as a read-only AbstractList: the constructor only
 * wraps the compute function in the storage manager's lazy value, and get and size both force it,
 * so whichever is called first runs the computation.
 */
package lazy;

import java.util.AbstractList;
import java.util.List;

import elements.Element;
import kotlin.jvm.functions.Function0;
import kotlin.reflect.jvm.internal.impl.storage.NotNullLazyValue;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

/**
 * A read-only list whose elements are computed once, on first use, by the storage manager.
 */
public abstract class AbstractLazyList extends AbstractList<Element> {
    private final NotNullLazyValue<? extends List<? extends Element>> elements;

    protected AbstractLazyList(StorageManager storageManager, Function0<? extends List<? extends Element>> compute) {
        elements = storageManager.createLazyValue(compute);
    }

    @Override
    public Element get(int index) {
        // An out-of-range index fails in the computed list's own get.
        return elements.invoke().get(index);
    }

    @Override
    public int size() {
        return elements.invoke().size();
    }
}
