/*
 * Stand-in for the host's ExtensionList: the instances of the @Extension classes assignable to a
 * type. Each class is created once, and lookup returns the same list for a type on every call.
 */
package hudson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public class ExtensionList<T> extends CopyOnWriteArrayList<T> {

    private static final Map<Class<?>, ExtensionList<?>> LISTS = new HashMap<>();
    private static List<Object> instances;

    @SuppressWarnings("unchecked")
    public static synchronized <T> ExtensionList<T> lookup(Class<T> type) {
        if (instances == null) {
            instances = new ArrayList<>();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                try {
                    instances.add(item.instance());
                } catch (InstantiationException e) {
                    throw new IllegalStateException("Cannot create extension " + item.className(), e);
                }
            }
        }
        return (ExtensionList<T>) LISTS.computeIfAbsent(type, t -> {
            ExtensionList<T> list = new ExtensionList<>();
            instances.stream().filter(type::isInstance).map(type::cast).forEach(list::add);
            return list;
        });
    }
}
