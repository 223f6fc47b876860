package wt.indexsearch;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import com.infoengine.object.factory.Group;

import wt.util.WTException;

public interface IndexSearchDelegate {
	Group search(IndexSearchInput input, Group group) throws WTException;

	HashMap search(String queryStr, Vector searchClasses, Vector libraries, Locale locale) throws WTException;
}
