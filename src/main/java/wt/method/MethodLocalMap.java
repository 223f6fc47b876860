package wt.method;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MethodLocalMap<K, V> extends AbstractMap<K, V> {

    private final MethodLocal<Map<K, V>> local = new MethodLocal<Map<K, V>>() {
        @Override
        protected Map<K, V> initialValue() {
            return new HashMap<K, V>();
        }
    };

    public MethodLocalMap() {
    }

    private Map<K, V> map() {
        return local.get();
    }

    @Override
    public V get(Object key) {
        return map().get(key);
    }

    @Override
    public V put(K key, V value) {
        return map().put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map().remove(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map().containsKey(key);
    }

    @Override
    public int size() {
        return map().size();
    }

    @Override
    public void clear() {
        local.remove();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map().entrySet();
    }
}
