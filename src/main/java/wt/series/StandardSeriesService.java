package wt.series;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.pds.SQLDatabasePds;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardSeriesService extends StandardManager implements SeriesService, Serializable {

	private static final String CLASSNAME = StandardSeriesService.class.getName();
	private static final String TABLE = SQLDatabasePds.quote("FileBasedSeries");

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardSeriesService newStandardSeriesService() throws WTException {
		StandardSeriesService instance = new StandardSeriesService();
		instance.initialize();
		return instance;
	}

	public void storeFileBasedSeriesXML(String xml) throws WTException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			WTConnection connection = connection();
			connection.getPds().executeUpdate(connection, "DELETE FROM " + TABLE, new ArrayList<Object>());
			List<Object> params = new ArrayList<Object>();
			params.add(xml);
			connection.getPds().executeUpdate(connection, "INSERT INTO " + TABLE + " (xml) VALUES (?)", params);
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public String getFileBasedSeriesXML() throws WTException {
		WTConnection connection = connection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT xml FROM " + TABLE);
				ResultSet rs = statement.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}

	private static WTConnection connection() throws WTException {
		WTConnection connection = PersistentObjectManager.getUserConnection();
		try {
			connection.getPds().executeDDL(Collections.singletonList("CREATE TABLE IF NOT EXISTS " + TABLE + " (xml TEXT)"));
		}
		catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
		return connection;
	}
}
