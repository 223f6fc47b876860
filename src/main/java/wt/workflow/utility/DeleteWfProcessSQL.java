/*
 * Deletes workflow processes or blocks, given by id, from the database with plain SQL, together
 * with the rows that hang off them. The public batching entry point splits the ids into groups of
 * at most 2000 and hands each group to the batch method. The batch method runs one DELETE per
 * table through the delete helper, each bound to the same placeholder list, and recurses into
 * blocks and subprocesses that the activities point at. It uses the query helper to read names and
 * performer ids. A static logger set by each batch call is shared by all printing and delete
 * logging.
 */
package wt.workflow.utility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import wt.util.WTRuntimeException;

public final class DeleteWfProcessSQL {

	/**
	 * Shared by print and delete; it is null until deleteProcessesBatch assigns it, so both
	 * helpers may only run after that assignment.
	 */
	private static WfLogger logger;

	/**
	 * Runs the query with the given values bound to its placeholders.
	 *
	 * @return the result indexed by column first, then by row
	 */
	private static final Object[][] getResult(Long[] values, Connection connection, String sql) throws SQLException {

		PreparedStatement st = null;
		ResultSet resultSet = null;

		Object[][] ret = null;

		try {
			// A scroll-insensitive cursor is needed so last() can count the rows and beforeFirst()
			// can rewind before reading them.
			st = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}

			resultSet = st.executeQuery();

			// With no rows, last() is false, rows stays 0 and the arrays are [columnCount][0], so
			// callers see result[0].length == 0.
			int columnCount = resultSet.getMetaData().getColumnCount();

			int rows = 0;

			if (resultSet.last()) {
				rows = resultSet.getRow();
			}

			ret = new Object[columnCount][rows];
			int n = 0;

			resultSet.beforeFirst();

			Object retObjectValue = null;

			while (resultSet.next()) {
				for (int m = 0; m < columnCount; m++) {
					// NUMERIC and BIGINT columns become Long via getLong, which yields 0 for SQL
					// NULL. VARCHAR and NVARCHAR columns become String. Any other type throws, so
					// a caller's query must select only these kinds of column.
					int columnType = resultSet.getMetaData().getColumnType(m + 1);
					if (Types.NUMERIC == columnType || Types.BIGINT == columnType) {
						retObjectValue = Long.valueOf(resultSet.getLong(m + 1));
					} else if (Types.VARCHAR == columnType) {
						retObjectValue = resultSet.getString(m + 1);
					} else if (Types.NVARCHAR == columnType) {
						retObjectValue = resultSet.getNString(m + 1);
					} else {
						throw (new Exception("No handler for columnType " + columnType + " in SQL " + sql));
					}
					ret[m][n] = retObjectValue;
				}
				n++;
			}
		} catch (Exception e) {
			// Every failure, including SQLException and the unknown-type case, leaves this method
			// as an unchecked WTRuntimeException; the finally block still closes the result set
			// and statement.
			throw new WTRuntimeException(e);
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (st != null)
				st.close();
		}
		return ret;
	}

	/**
	 * Runs the delete statement with the given values bound to its placeholders.
	 *
	 * @return always true
	 */
	private static boolean delete(Connection connection, String SQL, String message, Long[] values)
			throws SQLException, IOException {
		PreparedStatement updateStatement = null;
		boolean ret_flag = true;
		try {
			// The message is printed before the statement runs, and the affected row count is
			// logged after it, so the log shows which step a failure happened in.
			print(message);

			updateStatement = connection.prepareStatement(SQL);

			for (int i = 0; i < values.length; i++) {
				updateStatement.setObject(i + 1, values[i]);
			}

			int count = updateStatement.executeUpdate();
			logger.print("DeleteWfProcessSQL.deleted - " + count + " from " + SQL);
		} catch (Exception e) {
			throw e;
		} finally {
			if (updateStatement != null)
				updateStatement.close();
		}
		return ret_flag;
	} // End of delete method

	/**
	 * Deletes the given processes or blocks with their subelements, recursing into
	 * nested blocks and subprocesses.
	 *
	 * @param valuesReplace if true, fails when no WfProcess or WfBlock matches the ids
	 */
	private static final void deleteProcessesBatch(Connection connection, Long[] values, WfLogger _logger,boolean valuesReplace) throws IOException {

		try {

			String blockName = null;

			// Builds a literal id list for messages and a placeholder list for binding. For values
			// {5, 7}, values2 becomes "(5,7)" and listFormat becomes "(?,?)". Every statement
			// below binds values to listFormat, so the lengths must match.
			String values2 = "(";
			String listFormat = "(";

			for (int i = 0; i < values.length; i++) {

				if (i > 0) {

					values2 += ",";
					listFormat += ",";
				}

				values2 += values[i].toString();
				listFormat += "?";
			}

			values2 += ")";
			listFormat += ")";

			// Must happen before the first print below, because print writes through this static
			// field. Nested calls pass the same _logger and reassign it.
			logger = _logger;

			String SQL = "SELECT name FROM WfBlock WHERE idA2A2 IN " + listFormat;

			Object[][] result = getResult(values, connection, SQL);

			// One header is printed per matching WfBlock row. blockName ends up holding the last
			// name read, which is only used to tell whether anything matched.
			for (int x = 0; x < result[0].length; x++) {
				blockName = result[0][x].toString();
				print("Starting deleting subelements of WfBlock \"" + blockName + "\"");
				print("------------------------------------------------------------------------------------------");
			}

			// Only when no id named a WfBlock are the ids looked up as WfProcess rows.
			if (blockName == null || blockName.length() < 1) {
				SQL = "SELECT name FROM WfProcess WHERE idA2A2 IN " + listFormat;
				result = getResult(values, connection, SQL);

				for (int x = 0; x < result[0].length; x++) {
					blockName = result[0][x].toString();
					print("\n\n =========================================================================================");
					print("Starting deleting subelements of WfProcess \"" + blockName + "\"");
					print("------------------------------------------------------------------------------------------");
				}
			}

			// Top-level batches pass true, so ids matching neither table abort the run. Recursive
			// calls pass false, so a referenced block or process without rows is skipped silently.
			if (valuesReplace && (blockName == null || blockName.length() < 1)) {
				print("No WfProcess or WfBlock exists with idA2A2 \"" + values2 + "\"");
				throw new java.lang.RuntimeException("No WfProcess or WfBlock exists with idA2A2 \"" + values2 + "\"");
			}

			// Delete Work Item Association to Role
			SQL = "DELETE FROM WorkItemLink " + "WHERE idA3A5 IN "
					+ "(SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " + "(SELECT idA2A2 "
					+ "FROM WfAssignedActivity WHERE idA3parentProcessRef IN " + listFormat + " ))";
			// The link and assignment rows are found through subqueries on WfAssignment and the
			// activity tables. Those parent rows must still exist when these statements run, which
			// is why the activity tables are cleared only further down.
			delete(connection, SQL, "Deleting from WorkItemLink for WfAssignedActivity", values);
			SQL = "DELETE FROM WorkItemLink " + "WHERE idA3A5 IN "
					+ "(SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " + "(SELECT idA2A2 "
					+ "FROM WfAdHocActivity WHERE idA3parentProcessRef IN " + listFormat + " ))";
			delete(connection, SQL, "Deleting from WorkItemLink for WfAdHocActivity", values);

			// Delete Work Item
			SQL = "DELETE FROM WorkItem " + "WHERE idA3A4 IN "
					+ "(SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN  " + listFormat + " )";
			delete(connection, SQL, "Deleting from WorkItem for WfAssignedActivity", values);
			SQL = "DELETE FROM WorkItem " + "WHERE idA3A4 IN "
					+ "(SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN " + listFormat + ")";
			delete(connection, SQL, "Deleting from WorkItem for WfAdHocActivity", values);

			// Delete Association between Activity and performer
			SQL = "DELETE FROM ActivityAssignmentLink " + "WHERE idA3B5 IN "
					+ "(SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " + "(SELECT idA2A2 "
					+ "FROM WfAssignedActivity WHERE idA3parentProcessRef IN " + listFormat + " ))";
			delete(connection, SQL, "Deleting from ActivityAssignmentLink for WfAssignedActivity", values);
			SQL = "DELETE FROM ActivityAssignmentLink " + "WHERE idA3B5 IN "
					+ "(SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " + "(SELECT idA2A2 "
					+ "FROM WfAdHocActivity WHERE idA3parentProcessRef IN " + listFormat + " ))";
			delete(connection, SQL, "Deleting from ActivityAssignmentLink for WfAssignedActivity", values);

			// Delete WfAssignmentEventAudit process Table
			SQL = "DELETE FROM WfAssignmentEventAudit " + "WHERE processKey IN "
					+ "(SELECT wtkey FROM WfProcess WHERE idA2A2 IN " + listFormat + ")";
			delete(connection, SQL, "Deleting from WfAssignmentEventAudit for WfProcess", values);

			//Delete WfAssignment Table
			SQL = "DELETE FROM WfAssignment "
					+ "WHERE idA3A4 IN "
					+ "(SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN " + listFormat + " )";
			delete(connection, SQL, "Deleting from WfAssignment for WfAssignedActivity", values);

			SQL = "DELETE FROM WfAssignment "
					+ "WHERE idA3A4 IN "
							+ "(SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN "
							+ listFormat + ")";
			delete(connection, SQL, "Deleting from WfAssignment for WfAdHocActivity", values);

			// Delete WfAssignedActivity Table
			SQL = "DELETE FROM WfAssignedActivity " + "WHERE idA3parentProcessRef IN " + listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfAssigedActivity", values);

			//Delete WfAdHocActivity Table, after the blocks it performs
			SQL = "SELECT idA3performerRef from WfAdHocActivity where idA3parentProcessRef IN " + listFormat + " AND classnamekeyperformerRef = 'wt.workflow.engine.WfBlock'";
			Object[][] resultSet = getResult(values, connection, SQL);
			Object value = null;
			List<Long> performerValues = new ArrayList<Long>();
			for (int i = 0; i < resultSet[0].length ; i++) {
				value = resultSet[0][i];
				// Only numeric values are kept; getResult returns Long for NUMERIC or BIGINT id
				// columns.
				if (value instanceof Number) {
					performerValues.add(Long.valueOf(((Number)value).longValue()));
				}
			}
			if(!performerValues.isEmpty())
				deleteProcessesBatch(connection, performerValues.toArray(new Long[performerValues.size()]), _logger,false);
			SQL = "DELETE FROM WfAdHocActivity "
													+ "WHERE idA3parentProcessRef IN "
													+ listFormat
													+ "";
			delete(connection, SQL, "Deleting from WfAdHocActivity", values);

			// Delete WfApplicationRobot
			SQL = "DELETE FROM WfApplicationRobot "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfApplicationRobot", values);

			// Delete WfConnector
			SQL = "DELETE FROM WfConnector "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfConnector", values);

			// Delete WfExpressionRobot
			SQL = "DELETE FROM WfExpressionRobot "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfExpressionRobot", values);

			// Delete WfExternalMethod
			SQL = "DELETE FROM WfExternalMethod "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfExternalMethod", values);

			// Delete WfInternalMethod
			SQL = "DELETE FROM WfInternalMethod "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfInternalMethod", values);
			// Voting audit rows are removed by process key here and by block key next. Both need
			// their WfProcess or WfBlock rows, which are deleted last.
			SQL = "DELETE FROM WfVotingEventAudit "
					+ "WHERE processKey IN "
					+ "(SELECT wtkey FROM WfProcess WHERE idA2A2 IN " + listFormat + " )";
			delete(connection, SQL, "Deleting from WfVotingEventAudit for WfProcess", values);

			// Delete WfVotingEventAudit table
			SQL = "DELETE FROM WfVotingEventAudit "
					+ "WHERE processKey IN "
					+ "(SELECT wtkey FROM WfBlock WHERE idA2A2 IN " + listFormat + ")";
			delete(connection, SQL, "Deleting from WfVotingEventAudit for WfBlock", values);

			//Delete from table WfSynchRobot
			SQL = "DELETE FROM WfSynchRobot "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfSynchRobot", values);

			//Delete from table WfTimerActivity
			SQL = "DELETE FROM WfTimerActivity "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfTimerActivity", values);


			//Delete from table WfURLRobot
			SQL = "DELETE FROM WfURLRobot "
					+ "WHERE idA3parentProcessRef IN" + listFormat
					+ "";
			delete(connection, SQL, "Deleting from WfURLRobot", values);

			//Delete from table ProjectProxy
			SQL = "DELETE FROM ProjectProxy "
					+ "WHERE idA3parentProcessRef IN "+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from ProjectProxy", values);

			// Delete from ProjectActivity table

			SQL = "DELETE FROM ProjectActivity "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from ProjectActivity", values);

			//from SummaryActivity table
			SQL = "DELETE FROM SummaryActivity "
					+ "WHERE idA3parentProcessRef IN "
					+ listFormat
					+ "";
			delete(connection, SQL, "Deleting from SummaryActivity", values);
			// These link rows are matched directly on the given ids, not through a parent table.
			SQL = "DELETE FROM NotebookSubjectLink WHERE idA3B5 IN " + listFormat+ "";
			delete(connection, SQL, "Deleting from NotebookSubjectLink", values);
			SQL = "DELETE FROM ForumSubjectLink WHERE idA3B5 IN "+ listFormat + "";
			delete(connection, SQL,	"Deleting from ForumSubjectLink", values);

			// Only the first column, idA3performerRef, is read. Requester activities that perform
			// a WfBlock are recursed into here, and those that perform a WfProcess are handled
			// just after, before WfRequesterActivity rows are deleted.
			SQL = "SELECT idA3performerRef,idA2A2 FROM WfRequesterActivity WHERE idA3parentProcessRef IN " + listFormat + "  AND classnamekeyperformerRef = 'wt.workflow.engine.WfBlock'";
			Object[] rsprocess = getResult(values, connection, SQL)[0];
			List<Long> listBlockRefValues = new ArrayList<Long>();
			for(int i = 0; i<rsprocess.length; i++){
				Object bref = rsprocess[i];
				if(bref instanceof Number)
						listBlockRefValues.add(Long.valueOf(((Number)bref).longValue()));
			}
			if(!listBlockRefValues.isEmpty()) {
				deleteProcessesBatch(connection, listBlockRefValues.toArray(new Long[listBlockRefValues.size()]), _logger, false);
			}

			SQL = "SELECT idA3performerRef,idA2A2 FROM WfRequesterActivity WHERE idA3parentProcessRef IN " + listFormat + "  AND classnamekeyperformerRef = 'wt.workflow.engine.WfProcess'";
			Object[] rsblock = getResult(values, connection, SQL)[0];
			List<Long> listProcessRefValues = new ArrayList<Long>();
			for(int i = 0; i<rsblock.length; i++){
				Object pref = rsblock[i];
				if(pref instanceof Number)
					listProcessRefValues.add(Long.valueOf(((Number)pref).longValue()));
			}
			if(!listProcessRefValues.isEmpty()) {
				deleteProcessesBatch(connection, listProcessRefValues.toArray(new Long[listProcessRefValues.size()]), _logger,false);
			}
			SQL = "DELETE FROM WfRequesterActivity WHERE idA3parentProcessRef IN " + listFormat + "";
			delete(connection, SQL, "Deleting from WfRequesterActivity", values);

			// Both statements run for the same ids, since each id may be a block or a process; the
			// one that does not match deletes nothing.
			SQL = "DELETE FROM WfBlock WHERE idA2A2 IN " + listFormat + "";
			delete(connection, SQL, "Deleting from WfBlock", values);

			SQL = "DELETE FROM WfProcess WHERE idA2A2 IN " + listFormat + "";
			delete(connection, SQL, "Deleting from WfProcess", values);

			print("\n =========================================================================================");

		} catch (SQLException e) {
			// SQLException from delete is wrapped as unchecked, while IOException from logging
			// passes through unchanged.
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Deletes the given process or block ids batch by batch. No commit or rollback is issued here.
	 * An empty array runs no batch at all.
	 */
	public static final void deleteProcesses(Connection connection, Long[] values, WfLogger _logger) throws IOException {

		int i = 0;
		int nextI = 0;
		Object[] deleteValues = null;

		// Deletes in batches of at most 2000 ids
		while (values.length > nextI) {

			List<Long> l = new ArrayList<Long>();

			// The break uses the absolute index, and each batch starts at a multiple of 2000, so
			// batches stay aligned. For 4500 ids, the first loop stops at i = 1999 and nextI
			// becomes 2000. The second stops at 3999. The third runs out at i = 4500, giving nextI
			// = 4501 and batch sizes 2000, 2000 and 500.
			for (i = nextI; values.length > i; i++) {
				l.add(values[i]);

				if ((i + 1) % 2000 == 0) {
					break;
				}
			}

			// Each batch demands that its ids match a WfProcess or WfBlock. A batch with no match
			// throws, so later batches are never run.
			deleteProcessesBatch(connection, l.toArray(new Long[l.size()]), _logger,true);

			nextI = i + 1;
		}
	}

	/**
	 * Writes the message on a new line of the logger.
	 */
	private static final void print(String message) throws IOException {
		// Each message starts on a new line; the leading "\n" in some callers' messages adds extra
		// blank lines.
		logger.print("\n" + message);
	} // End of print method

}
