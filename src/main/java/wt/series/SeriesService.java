package wt.series;

import wt.util.WTException;

public interface SeriesService {

	void storeFileBasedSeriesXML(String xml) throws WTException;

	String getFileBasedSeriesXML() throws WTException;
}
