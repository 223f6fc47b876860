package wt.iba.value.litevalue;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractValueViewMap implements Serializable {

    static final long serialVersionUID = 1;

    private final Map<AbstractValueView, Object> keys = new IdentityHashMap<AbstractValueView, Object>();
    private final Map<AbstractValueView, Object> values = new IdentityHashMap<AbstractValueView, Object>();

    public void putKey(AbstractValueView view, Object key) {
        keys.put(view, key);
    }

    public void putValue(AbstractValueView view, Object value) {
        values.put(view, value);
    }

    public Map toMap() {
        Map result = new LinkedHashMap();
        for (Map.Entry<AbstractValueView, Object> entry : keys.entrySet()) {
            result.put(entry.getValue(), values.get(entry.getKey()));
        }
        return result;
    }
}
