package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.fc.Persistable;

@GenAsPersistable(
   properties = {
      @GeneratedProperty(name = "name", type = String.class),
      @GeneratedProperty(name = "description", type = String.class)
   }
)
public interface WfExecutionObject extends Persistable
{
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";

	public String getName();

	public String getDescription();
}
