package wt.eff;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

@GenAsObjectMappable(properties = {
        @GeneratedProperty(name = "start", type = String.class),
        @GeneratedProperty(name = "end", type = String.class) })
public class StringEffRange extends _StringEffRange {

    static final long serialVersionUID = 1;

    public static StringEffRange newStringEffRange() {
        return new StringEffRange();
    }
}
