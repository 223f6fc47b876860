package wt.epm.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SetMap<K, V> {

    private final Map<K, Set<V>> map;

    public SetMap() {
        map = new LinkedHashMap<K, Set<V>>();
    }

    public SetMap(int initialCapacity) {
        map = new LinkedHashMap<K, Set<V>>(initialCapacity);
    }

    public void put(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new LinkedHashSet<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    public Set<V> get(Object key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Set<V> valueSet() {
        Set<V> values = new LinkedHashSet<V>();
        for (Set<V> set : map.values()) {
            values.addAll(set);
        }
        return values;
    }

    public int size() {
        return map.size();
    }
}
