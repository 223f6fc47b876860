package wt.epm.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapMap<K1, K2, V> {

    private final Map<K1, Map<K2, V>> map;

    public MapMap() {
        map = new LinkedHashMap<K1, Map<K2, V>>();
    }

    public MapMap(int initialCapacity) {
        map = new LinkedHashMap<K1, Map<K2, V>>(initialCapacity);
    }

    public V put(K1 key1, K2 key2, V value) {
        Map<K2, V> inner = map.get(key1);
        if (inner == null) {
            inner = new LinkedHashMap<K2, V>();
            map.put(key1, inner);
        }
        return inner.put(key2, value);
    }

    public Map<K2, V> get(Object key1) {
        return map.get(key1);
    }

    public V get(Object key1, Object key2) {
        Map<K2, V> inner = map.get(key1);
        return inner == null ? null : inner.get(key2);
    }

    public Set<K1> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }
}
