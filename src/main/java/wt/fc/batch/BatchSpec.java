package wt.fc.batch;

import java.io.Serializable;
import java.util.List;

import wt.util.WTException;

public interface BatchSpec extends Serializable {

    List<Class> getAffectedClasses() throws WTException;

    String getTargetTableName() throws WTException;
}
