package wt.adapter.event.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a configured event listener.
 */
public class Parameters {

    private final List<Parameter> parameters = new ArrayList<Parameter>();

    public List<Parameter> getParameters() {
        return parameters;
    }
}
