package wt.series;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface SeriesService {

	void storeFileBasedSeriesXML(String xml) throws WTException;

	String getFileBasedSeriesXML() throws WTException;
}
