package wt.adapter.query;

import com.infoengine.object.factory.Webject;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface NavigationDelegate {

    public QueryResult invoke(QueryResult objects, Webject webject) throws WTException;
}
