package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeInvestigationMaster.class, cascade = false, constraints = @PropertyConstraints(required = true)),
		myRole = @MyRole(name = "iteration", cascade = false)))
public class WTChangeInvestigation extends ChangeInvestigation {

	static final long serialVersionUID = 1;
}
