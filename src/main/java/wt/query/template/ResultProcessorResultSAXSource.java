package wt.query.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.query.report.ColumnDef;
import wt.query.report.StandardDisplayFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.SAXXMLSource;
import wt.vc.Iterated;

/**
 * Transforms a query result into a stream of XML SAX events that describe the
 * table contents.
 */
public class ResultProcessorResultSAXSource
implements SAXXMLSource {

	private boolean explicitQueryLimit = false;

	private StatementSpec statement;
	private List<ColumnDef> columns;
	private boolean bypassAccessControl;
	private boolean inflateRequired;
	private String[] columnTagNames;
	private Set<Integer> skipColumns = null;
	private Map<String, List<Integer>> metaColumnMap = null;

	private static final Logger LOGGER = LogR.getLogger("wt.query.template");

	/**
	 * Constructor taking a statement spec and its column definitions.
	 *
	 * @param statement The statement spec that returns results.
	 * @param columns A list of ColumnDef objects for the result columns.
	 * @param bypassAccessControl indicates whether access control is bypassed while querying.
	 * @param inflateRequired indicates whether the result objects need to be inflated.
	 * @param explicitQueryLimit indicates whether the query has an explicit result limit.
	 */
	public ResultProcessorResultSAXSource(StatementSpec statement, List<ColumnDef> columns,
			boolean bypassAccessControl, boolean inflateRequired, boolean explicitQueryLimit) {

		this.statement = statement;
		this.columns = columns;
		this.bypassAccessControl = bypassAccessControl;
		this.inflateRequired = inflateRequired;
		this.explicitQueryLimit = explicitQueryLimit;

		int size = this.columns.size();
		columnTagNames = new String[size];
		HashSet set = new HashSet(size);
		for (int i=0; i<size; i++) {
			String columnName = columns.get(i).getQualifiedHeading();
			int idx = columnName.indexOf("$$");
			// The navigation type column is the one "$$" heading kept as a visible column, under
			// the tag base "navigationtype".
			if (idx >= 0 && columnName.equals("navigation$$type")) {
				idx = -1;
				columnName = "navigationtype";
			}
			if (idx >= 0) {

				// metadata columns get no element of their own; their values
				// become attributes of the parent column they describe
				if (skipColumns == null)
					skipColumns = new HashSet();
				// Skipped columns leave a null in columnTagNames, so that array must only be
				// indexed for columns that are not skipped.
				skipColumns.add(new Integer(i));

				if (metaColumnMap == null)
					metaColumnMap = new HashMap();
				String columnKey = columnName.substring(0, idx);
				List subColumns = metaColumnMap.get(columnKey);
				if (subColumns == null) {
					subColumns = new ArrayList();
					metaColumnMap.put(columnKey, subColumns);
				}
				subColumns.add(new Integer(i));

			} else {

				columnName = TableModelSAXSource.headingToTagName(columnName);
				columnTagNames[i] = TableModelSAXSource.makeUnique(columnName, set);
			}
		}
	}

	/**
	 * Writes a result element holding one heading element per visible column, followed by one row
	 * element per result row.
	 */
	public void produceEvents(DocumentHandler sh)
			throws SAXException {

		sh.startElement("result", TableModelSAXSource.EMPTY_ATTRIBUTE_LIST);

		ResultProcessor rp = null;
		try {
			List batchColumns = null;
			int NCOL = columns.size();
			for (int i = 0; i < NCOL; i++) {

				if (skipColumns == null || !skipColumns.contains(new Integer(i))) {

					ColumnDef columnDef = columns.get(i);
					if (columnDef.isBatch()) {
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("prodcueEvents() adding batch column: index=" + i
									+ " definition=" + columnDef);
						if (batchColumns == null)
							batchColumns = new ArrayList();
						batchColumns.add(columnDef);
					}
					String heading = columnDef.getQualifiedHeading();
					Class clazz = columnDef.getType();
					if (heading.equals("navigation$$type"))
						heading = "";
					AttributeListImpl headingAtts = new AttributeListImpl();
					headingAtts.addAttribute("type", "CDATA", clazz.getName());
					headingAtts.addAttribute("tag", "CDATA", columnTagNames[i]);
					sh.startElement("heading", headingAtts);
					TableModelSAXSource.generateStringEvent(sh, heading);
					sh.endElement("heading");
				}
			}

			rp = new Processor(sh);
			rp = ResultProcessorBridge.buildResultProcessor(rp,
					inflateRequired, batchColumns, statement,
					ReportTemplateHelper.BATCH_SIZE, explicitQueryLimit);

			if (bypassAccessControl) {
				boolean current = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					PersistenceServerHelper.manager.query(statement, rp);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(current);
				}
			} else {
				PersistenceHelper.manager.find(statement, rp);
			}

		} catch (WrapperException sAXParseException) {
			throw (SAXException)sAXParseException.getNestedThrowable();
		} catch (PartialResultException ex) {
			// When the limit is explicit, the rows still buffered are flushed, and the result
			// element is then closed as usual.
			if (explicitQueryLimit) {
				if ((rp instanceof ResultProcessorBridge.BatchProcessor)) {
					try {
						((ResultProcessorBridge.BatchProcessor) rp).processBatch();
					} catch (WTException wTException) {
						throw new SAXException(wTException);
					}
				}
			} else {
				throw new SAXException(ex);
			}
		} catch (WTException wTException) {
			LOGGER.error("SAXSource processing exception", wTException);
			throw new SAXException(wTException);
		} catch (WTPropertyVetoException wTException) {
			LOGGER.error("SAXSource processing exception", wTException);
			throw new SAXException(wTException);
		}

		sh.endElement("result");
	}

	public String getBaseURI() {
		return null;
	}

	/**
	 * Generates the SAX events for one row of the result.
	 *
	 * @param current the values of the row.
	 * @param columns the column definitions used to generate the row.
	 * @param columnTagNames the element names of the columns.
	 * @param rowIdx the index of the row.
	 * @param skipColumns indexes of metadata columns that get no element of their own.
	 * @param metaColumnMap maps a column heading to the indexes of its metadata columns.
	 * @param sh handler for the events.
	 */
	private static void produceRowEvents(Object[] current, List<ColumnDef> columns,
			String[] columnTagNames, int rowIdx, Set<Integer> skipColumns,
			Map<String, List<Integer>> metaColumnMap, DocumentHandler sh)
			throws WTException, SAXException {

		AttributeListImpl rowAtts = new AttributeListImpl();
		rowAtts.addAttribute("idx", "CDATA",
				Integer.toString(rowIdx));
		sh.startElement("row", rowAtts);

		int NCOL = columns.size();
		for (int i = 0; i < NCOL; i++) {

			if (skipColumns == null || !skipColumns.contains(new Integer(i))) {

				ColumnDef columnDef = columns.get(i);

				Object display = columnDef.getDisplay(current);
				Class dataType = columnDef.getType();

				// construct the column attributes
				AttributeListImpl columnAtts = null;
				if (display != null) {
					if (dataType != null) {
						if (Persistable.class.isAssignableFrom(dataType)) {
							// For a Persistable column, the display is taken to be a
							// StandardDisplayFactory.DisplayValue whose value is the object.
							Persistable persistable = (Persistable) ((StandardDisplayFactory.DisplayValue)display).getValue();
							columnAtts = getReferenceAttributes(persistable);
						} else if (Date.class.isAssignableFrom(dataType)) {
							// A date column gets a value attribute only when its display is a
							// DateDisplayValue. Otherwise it falls through to the empty attribute
							// list.
							if (display instanceof StandardDisplayFactory.DateDisplayValue) {
								Object date = ((StandardDisplayFactory.DateDisplayValue)display).getValue();
								columnAtts = new AttributeListImpl();
								columnAtts.addAttribute("value", "CDATA", date.toString());
							}
						} else if (columnDef.getHeading().equals("navigation$$type")) {
							columnAtts = new AttributeListImpl();
							columnAtts.addAttribute("navigationtype", "CDATA",
									(String) display);
							// Navigation type columns also receive the objectId and branchId of
							// the hidden navigation columns of the same row.
							if (skipColumns != null)
								columnAtts = getReferenceNavigationAttributes(
										columnAtts, current, skipColumns, columns);
						}
					}

					List subColumnIndexes = metaColumnMap == null ? null
							: (List) metaColumnMap.get(columnDef.getQualifiedHeading());
					if (subColumnIndexes != null) {
						// Metadata attributes are added alongside any type-specific ones. Metadata
						// with a null display value is left out.
						if (columnAtts == null)
							columnAtts = new AttributeListImpl();
						int NSUBCOL = subColumnIndexes.size();
						for (int k=0; k<NSUBCOL; k++) {
							int subIdx = ((Integer) subColumnIndexes.get(k)).intValue();
							ColumnDef subDef = (ColumnDef) columns.get(subIdx);
							Object subDisplay = subDef.getDisplay(current);
							if (subDisplay == null)
								continue;
							String subHeading = subDef.getQualifiedHeading();
							columnAtts.addAttribute(subHeading.substring(subHeading
									.indexOf("$$") + "$$".length()), "CDATA", subDisplay.toString());
						}
					}
				}

				if (columnAtts == null)
					columnAtts = (display == null) ? TableModelSAXSource.IS_NULL_ATTRIBUTE_LIST : TableModelSAXSource.EMPTY_ATTRIBUTE_LIST;

				// generate column events
				sh.startElement(columnTagNames[i], columnAtts);
				TableModelSAXSource.generateStringEvent(sh, display);
				sh.endElement(columnTagNames[i]);
			}
		}

		sh.endElement("row");
	}

	/**
	 * Builds the identification attributes of an element describing a
	 * persistable reference.
	 * 
	 * @param persistable the referenced object.
	 * @return a list of attributes for an XML element describing the reference.
	 * @throws SAXException 
	 */
	public static AttributeListImpl getReferenceAttributes(Persistable persistable) throws SAXException {

		AttributeListImpl columnAtts = new AttributeListImpl();

		ObjectIdentifier oid = persistable.getPersistInfo().getObjectIdentifier();
		columnAtts.addAttribute("type", "CDATA", oid.getClassname());
		columnAtts.addAttribute("objectId", "CDATA", Long.toString(oid.getId()));
		if (Iterated.class.isAssignableFrom(persistable.getClass())) {
			columnAtts.addAttribute("branchId", "CDATA", Long
					.toString(((Iterated)persistable).getIterationInfo().getBranchId()));
		}
		if (WTUser.class.isAssignableFrom(persistable.getClass())) {
			try {
				String email = ((WTUser)persistable).getEMail();
				if (email != null && email.length() > 0)
					columnAtts.addAttribute("email", "CDATA", email);
			} catch (WTException ignore) {
				;
			}
		}

		return columnAtts;
	}

	/**
	 * This function adds extra identification attributes for navigation columns.
	 *
	 */
	private static AttributeListImpl getReferenceNavigationAttributes(
			AttributeListImpl columnAtts, Object[] current,
			Set<Integer> skipColumns, List<ColumnDef> columns) throws SAXException {

		AttributeListImpl atts = columnAtts;
		if (atts == null)
			atts = new AttributeListImpl();

		try {
			if (skipColumns != null) {
				int NCOL = columns.size();
				for (int i=0; i<NCOL; i++) {
					if (!skipColumns.contains(new Integer(i)))
						continue;
					ColumnDef columnDef = (ColumnDef) columns.get(i);
					String heading = columnDef.getHeading();
					// Like the other columns, this passes the whole row. The navigation id
					// headings are expected to display as BigDecimal.
					Object display = columnDef.getDisplay(current);
					if (heading.equals("navigation$$objectId"))
						atts.addAttribute(heading, "CDATA", ((BigDecimal)display).toString());
					else if (heading.equals("navigation$$branchId"))
						atts.addAttribute(heading, "CDATA", ((BigDecimal)display).toString());
				}
			}
		} catch (WTException ignore) {
		}

		return atts;
	}

	private class Processor implements ResultProcessor {
		private DocumentHandler listener;
		private int size = 0;

		public Processor(DocumentHandler listener) {
			this.listener = listener;
		}

		public void addElement(Object elem)  throws WTException {
			// The counter is incremented before the row is written, so row idx values here start
			// at 1. The bridge starts at 0.
			size++;
			try {
				Object[] current = (Object[]) elem;
				ResultProcessorResultSAXSource.produceRowEvents(current, columns,
						columnTagNames, size, skipColumns, metaColumnMap, listener);
			} catch (SAXException ex) {
				throw new WrapperException(ex);
			}
		}

		public int size() {
			return size;
		}
	}

	/**
	 * Carries a SAXException through the ResultProcessor interface, which only allows a
	 * WTException to be thrown.
	 */
	private class WrapperException extends WTException {

		public WrapperException(SAXException e) {

			super(e);
		}
	}
}
