package wt.query.template;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

@GenAsPersistable(properties = {
        @GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "description", type = String.class),
        @GeneratedProperty(name = "XSLSpec", type = XSLSpec.class),
        @GeneratedProperty(name = "inputPage", type = String.class),
        @GeneratedProperty(name = "resourceBundle", type = String.class)})
public interface ReportMetadata extends _ReportMetadata
{
    public String[] getParameterDisplayProcessorSelectors();
}
