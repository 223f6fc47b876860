package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.util.WTException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeActivity2Master.class, cascade = false, constraints = @PropertyConstraints(required = true)),
		myRole = @MyRole(name = "iteration", cascade = false)))
public class WTChangeActivity2 extends ChangeActivity2 {

	static final long serialVersionUID = 1;

	public static WTChangeActivity2 newWTChangeActivity2() throws WTException {
		WTChangeActivity2 instance = new WTChangeActivity2();
		instance.initialize();
		return instance;
	}
}
