package wt.load;

import java.util.Hashtable;

import wt.ixb.clientAccess.IXBStreamer;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface LoadService {

	void load(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs) throws WTException;

	void load(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs, boolean oneTransaction) throws WTException;

	void load(String dataFileName, String mapFileName, String className, String userName, Hashtable inputs, IXBStreamer streamer) throws WTException;

	void importData(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs) throws WTException;

	void importData(String dataFileName, String mapFileName, String className, String userName, Hashtable inputs, IXBStreamer streamer) throws WTException;

	void doLoadFileSet(String propertiesFileName, String locale) throws WTException;
}
