package wt.fc.jmx;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface TopSQLMonitorMBean {
	int getNumberOfTopStatementsToReport();

	void setNumberOfTopStatementsToReport(int numberOfTopStatementsToReport);

	double getMinTotalElapsedSecondsToReport();

	void setMinTotalElapsedSecondsToReport(double seconds);

	int getTrackingIntervalSeconds();

	void setTrackingIntervalSeconds(int seconds);

	int getMaxUnderThresholdStatementsToTrack();

	void setMaxUnderThresholdStatementsToTrack(int max);

	long getCallCountThreshold();

	void setCallCountThreshold(long threshold);

	double getElapsedSecondsThreshold();

	void setElapsedSecondsThreshold(double threshold);

	double getTotalElapsedSecondsThreshold();

	void setTotalElapsedSecondsThreshold(double threshold);

	double getPercentTotalElapsedTimeThreshold();

	void setPercentTotalElapsedTimeThreshold(double threshold);

	CompositeData getTopSQLData() throws OpenDataException;

	CompositeData getMatchingSQLData(String sqlStatementRegExp) throws OpenDataException;

	void emailMatchingSQLData(String sqlStatementRegExp, String to, String subject) throws IOException;

	void logTopSQLData();

	void logMatchingSQLData(String regularExpression);

	void resetTopSQLData();

	void logAndResetTopSQLData();
}
