/*
 * Turns the rows of a persistence query into row and column events for a ReportResultProcessor.
 * The constructor fixes one tag id per column, and streamResults sends the column headings before
 * running the query through a chain of result processors. The inner Processor, at the end of that
 * chain, sends startRow, one addValue per column and endRow for each row. When objects must be
 * inflated or some columns work in batches, a BatchProcessor sits in front of it and holds rows
 * until a batch is full. A PartialResultException from a query limit, or from the consumer
 * refusing a row, either ends streaming quietly after the held rows are sent or is thrown on to
 * the caller.
 */
package wt.query.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.FilterResultProcessor;
import wt.fc.ObjectTable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.pds.BasicResultCursor;
import wt.pds.InflateSpec;
import wt.pds.OidArray;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.report.ColumnDef;
import wt.query.report.ReportDisplayValue;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ResultProcessorBridge {

  /**
   * When true, reaching the query limit is not an error: rows still held in a BatchProcessor are
   * flushed and the result is ended normally.
   */
  private boolean explicitQueryLimit;

  private StatementSpec statement;
  private List<ColumnDef> columns;
  private boolean bypassAccessControl;
  private boolean inflateRequired;
  /**
   * Holds one id per column, at the same index as in columns; addColumnInfo and every addValue use
   * these ids.
   */
  private String[] columnTagNames;
  private Set<Integer> skipColumns = null;
  private Map<String, List<Integer>> metaColumnMap = null;

  private static final Logger LOGGER = LogR.getLogger("wt.query.template");

  public ResultProcessorBridge(StatementSpec statement, List<ColumnDef> columns,
      boolean bypassAccessControl, boolean inflateRequired,
      boolean explicitQueryLimit) {

    this.statement = statement;
    this.columns = columns;
    this.bypassAccessControl = bypassAccessControl;
    this.inflateRequired = inflateRequired;
    this.explicitQueryLimit = explicitQueryLimit;

    int size = this.columns.size();
    columnTagNames = new String[size];
    // The set is shared across all the makeUnique calls, so each heading is checked against the
    // ids produced for the columns before it.
    HashSet set = new HashSet(size);
    for (int i = 0; i < size; i++) {
      String heading = this.columns.get(i).getQualifiedHeading();
      columnTagNames[i] = TableModelSAXSource.makeUnique(heading, set);
    }
  }

  /**
   * Returns the field itself, so a caller that changes the array also changes the ids sent in
   * later events.
   */
  public String[] getColumnIds() {
    return columnTagNames;
  }

  /**
   * Sends startResult, one addColumnInfo per column in order, the rows as the query yields them,
   * then endResult; endResult is never sent when an exception leaves the method.
   */
  public void streamResults(ReportResultProcessor rrp) throws WTException {

    rrp.startResult();
    List batchColumns = null;

    int j = 0;
    int NCOL = columns.size();
    for (int i = 0; i < NCOL; i++) {
      ColumnDef columnDef = columns.get(i);
      // Batch columns keep their column order; only these receive addArguments and processBatch in
      // BatchProcessor.
      if (columnDef.isBatch()) {
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("streamResults() adding batch column: index=" + i
              + " definition=" + columnDef);
        if (batchColumns == null)
          batchColumns = new ArrayList();
        batchColumns.add(columnDef);
      }
      String heading = columnDef.getQualifiedHeading();
      Class clazz = columnDef.getType();
      // The navigation type column gets an empty heading, but it keeps its tag id.
      if (heading.equals("navigation$$type"))
        heading = "";
      rrp.addColumnInfo(j, columnTagNames[i], heading, clazz);
      j++;
    }

    ResultProcessor rp = null;
    try {
      rp = new Processor(rrp);
      // Processor is the end of the chain; if buildResultProcessor wraps it, the query feeds the
      // BatchProcessor, which forwards rows to Processor.
      rp = buildResultProcessor(rp, inflateRequired, batchColumns, statement,
          ReportTemplateHelper.BATCH_SIZE, explicitQueryLimit);

      if (bypassAccessControl) {
        // Access enforcement is turned off only around this query, and the finally block restores
        // the earlier setting even if the query throws.
        boolean current = SessionServerHelper.manager.setAccessEnforced(false);
        try {
          PersistenceServerHelper.manager.query(statement, rp);
        } finally {
          SessionServerHelper.manager.setAccessEnforced(current);
        }
      } else {
        PersistenceHelper.manager.find(statement, rp);
      }
    } catch (PartialResultException ex) {
      if (explicitQueryLimit) {
        // With an explicit limit, rows still held in the buffer are flushed here, unless the
        // downstream processor already threw at its own limit (atLimit), because the held rows
        // would go past that limit.
        if ((rp instanceof BatchProcessor) && !((BatchProcessor) rp).isAtLimit()) {
          ((BatchProcessor) rp).processBatch();
        }
      } else {
        // Without an explicit limit, only a stop caused by the consumer refusing a row ends
        // quietly; any other partial result is rethrown.
        if (!(ex instanceof ProcessingTerminated))
          throw ex;
      }
    } catch (WTPropertyVetoException ex) {
      throw new WTException(ex);
    }
    rrp.endResult();
  }

  /**
   * Always passes j equal to i, because this method skips no column.
   */
  private static void produceRowEvents(Object[] current, List<ColumnDef> columns,
      String[] columnTagNames, int rowIdx, Set<Integer> skipColumns,
      Map<String, List<Integer>> metaColumnMap, ReportResultProcessor rrp)
      throws WTException {

    // the report processor may stop the query by refusing a row
    if (!rrp.startRow(rowIdx))
      throw new ProcessingTerminated(rowIdx);

    int j = 0;
    int NCOL = columns.size();
    for (int i = 0; i < NCOL; i++) {
      ColumnDef columnDef = columns.get(i);
      String heading = columnDef.getQualifiedHeading();

      // Each column receives the whole row and picks out its own value.
      Object display = columnDef.getDisplay(current);
      Class dataType = columnDef.getType();

      // construct the column attributes
      Object value = null;
      Map subAttrs = null;
      if (display != null) {
        // A ReportDisplayValue is unwrapped to its raw value; any other display object serves both
        // as the value and, through toString, as the text.
        if (display instanceof ReportDisplayValue)
          value = ((ReportDisplayValue) display).getValue();
        else
          value = display;

        List subColumnIndexes = metaColumnMap == null ? null
            : (List) metaColumnMap.get(columnDef.getQualifiedHeading());
        if (subColumnIndexes != null) {
          subAttrs = new HashMap();
          int NSUBCOL = subColumnIndexes.size();
          for (int k = 0; k < NSUBCOL; k++) {
            int subIdx = ((Integer) subColumnIndexes.get(k)).intValue();
            ColumnDef subDef = (ColumnDef) columns.get(subIdx);
            Object subDisplay = subDef.getDisplay(current);
            if (subDisplay == null)
              continue;
            String subHeading = subDef.getQualifiedHeading();
            // The attribute key is the part of the heading after "$$", so a sub column
            // "owner$$email" gives key "email"; sub columns that display null are left out.
            subAttrs.put(subHeading.substring(subHeading.indexOf("$$")
                + "$$".length()), subDisplay.toString());
          }
        }
      }

      // generate column events
      rrp.addValue(rowIdx, j, columnTagNames[i], (display == null) ? null
          : display.toString(), value, dataType, subAttrs);
      j++;
    }
    // endRow is reached only if the consumer accepted the row in startRow.
    rrp.endRow(rowIdx);
  }

  /**
   * Returns the given processor unchanged unless inflation or batch columns are needed. When
   * inflateRequired is true, an ObjectTable is attached to the statement's result builder, and the
   * same table is handed to the BatchProcessor, which inflates from it.
   */
  static ResultProcessor buildResultProcessor(ResultProcessor resultProcessor,
      boolean inflateRequired, List<ColumnDef> batchColumns,
      StatementSpec statement, int batchSize, boolean explicitQueryLimit)
      throws WTPropertyVetoException {

    ResultProcessor rp = resultProcessor;

    ObjectTable objectTable = null;
    if (inflateRequired) {
      objectTable = new ObjectTable();
      statement.getResultBuilder().setObjectTable(objectTable);
    }

    if (inflateRequired || batchColumns != null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("buildResultProcessor() creating batch processor: "
            + "inflateRequired=" + inflateRequired + " batchColumns="
            + batchColumns);
      }
      FilterResultProcessor batchProcessor = new BatchProcessor(objectTable,
          batchColumns, batchSize, explicitQueryLimit);
      // The BatchProcessor forwards each finished batch to the processor that was passed in.
      batchProcessor.setResultProcessor(resultProcessor);
      rp = batchProcessor;
    }
    return rp;
  }

  /**
   * The row index starts at 0 and rises only after a row's events are done, so a row refused in
   * startRow is never counted.
   */
  private class Processor implements ResultProcessor {
    private ReportResultProcessor reportResultProcessor;
    private int size = 0;

    public Processor(ReportResultProcessor listener) {
      this.reportResultProcessor = listener;
    }

    public void addElement(Object elem) throws WTException {
      Object[] current = (Object[]) elem;
      produceRowEvents(current, columns, columnTagNames, size, skipColumns,
          metaColumnMap, reportResultProcessor);
      size++;
    }

    public int size() {
      return size;
    }
  }

  /**
   * Holds up to batchSize rows, then inflates, runs the batch columns and forwards the rows. For
   * example, with a batch size of 100 and 250 rows, addElement sends two full batches, and the
   * last 50 rows go out through filter or through the flush in streamResults.
   */
  static class BatchProcessor implements FilterResultProcessor {
    private ResultProcessor processor = null;
    private ObjectTable objectTable;
    private List<ColumnDef> batchColumns;
    private boolean explicitQueryLimit;
    private int count = 0;
    private Object[] elements;
    private boolean atLimit = false;

    public BatchProcessor(ObjectTable objectTable, List<ColumnDef> batchColumns,
        int batchSize, boolean explicitQueryLimit) {

      this.objectTable = objectTable;
      this.batchColumns = batchColumns;
      this.explicitQueryLimit = explicitQueryLimit;
      this.elements = new Object[batchSize];

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("BatchProcessor(): inflate=" + (objectTable == null ? "false" : "true") + 
            " batchColumns=" + batchColumns + " batchSize=" + batchSize + " explicitQueryLimit=" + explicitQueryLimit); 
      }

    }

    public void addElement(Object elem) throws WTException {
      elements[count] = elem;
      count++;
      if (count == elements.length) {
        processBatch();
        // count is reset only after processBatch returns; if processBatch throws, the count is
        // left as it was.
        count = 0;
      }
    }

    public int size() {
      // Counts rows already forwarded downstream, not rows still held in the buffer.
      return processor.size();
    }

    public ResultProcessor getResultProcessor() {
      return processor;
    }

    public void setResultProcessor(ResultProcessor processor)
        throws WTPropertyVetoException {
      this.processor = processor;
    }

    public void filter() throws WTException {
      // Sends the last, partial batch, unless the downstream processor has already reached its
      // limit.
      if (!atLimit)
        processBatch();
    }

    public void clear() throws WTException {
      // Drops the held rows without forwarding them.
      count = 0;
      for (int i = 0; i < elements.length; i++)
        elements[i] = null;
    }

    void processBatch() throws WTException {

    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("processBatch(): count=" + count); 
    	}
      // Inflation runs before the batch columns and the downstream processor see the rows.
      if (objectTable != null)
        inflate();

      int NCOL = batchColumns == null ? 0 : batchColumns.size();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("processBatch() processing columns: count=" + NCOL);
      }
      if (NCOL > 0) {
        // The first pass gives every batch column the arguments of every held row, so each
        // column's processBatch below runs once for the whole batch.
        for (int i = 0; i < count; i++) {
          Object[] current = (Object[]) elements[i];
          for (int n = 0; n < NCOL; n++) {
            ColumnDef cd = (ColumnDef) batchColumns.get(n);
            cd.addArguments(current);
          }
        }
        for (int n = 0; n < NCOL; n++) {
          ColumnDef cd = (ColumnDef) batchColumns.get(n);
          cd.processBatch();
        }
      }

      LOGGER.debug("processBatch() adding elements");
      try {
        for (int i = 0; i < count; i++) {
          processor.addElement(elements[i]);
          // Each slot is cleared once its row has been forwarded.
          elements[i] = null;
        }
      } catch (PartialResultException ex) {
        // Marks the limit so that neither filter nor the caller flushes again; rows not yet
        // forwarded stay in the buffer.
        atLimit = true;
        throw ex;
      }

    }

    private void inflate() throws WTException {
      if (LOGGER.isDebugEnabled()) LOGGER.debug("inflate(): count=" + count); 
      OidArray oidArray = objectTable.getOidArray();
      // The inflate query is skipped when the table holds no oid array.
      if (oidArray != null) {
        try {
          InflateSpec s = new InflateSpec(oidArray);
          s.getResultBuilder().setObjectTable(objectTable);
          if (explicitQueryLimit) {
            ((BasicResultCursor) s.getResultCursor()).setQueryLimit(-1);
          }
          PersistenceServerHelper.manager.query(s);
        } catch (WTPropertyVetoException ex) {
          throw new WTException(ex);
        }
      }
      // The table is emptied after each batch so that the next batch inflates only its own
      // objects.
      objectTable.clear();
    }

    public boolean isAtLimit() {
      return atLimit;
    }
  }

  /**
   * Passes the index of the refused row to its superclass. streamResults tells this stop apart
   * from a query limit and, when no explicit limit is set, swallows only this type.
   */
  public static class ProcessingTerminated extends PartialResultException {

    ProcessingTerminated(int idx) {
      super(idx);
    }
  }
}
