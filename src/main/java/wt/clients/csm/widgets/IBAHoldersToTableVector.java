/*
 * Turns query results that carry attribute containers into the column list, row data and pixel
 * column widths of a results table, and can write that table as pipe-separated text. Each
 * constructor fills the same state in one fixed order: the two leading columns, any caller-ordered
 * attribute columns, then doConversion, which may add every other attribute definition found in
 * the holders and builds one row per holder, then removeEmptyOrderedColumns and findRankingColumn.
 * columnDefinitions, maxColumnWidth and columnEmptyVector are parallel vectors indexed by column,
 * and each row in data uses the same indices until empty columns are dropped.
 * updateIBAHolderAtIndex reruns the whole pipeline after replacing one holder, and the static
 * ranking helpers read from local properties which attribute ranks a type.
 */
package wt.clients.csm.widgets;

import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.clients.widgets.Sorter;
import wt.csm.navigation.litenavigation.AbstractNavStructView;
import wt.csm.query.QueryResultsIBAHolder;
import wt.csm.ranking.literanking.RankingContextDefaultView;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAValueException;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.units.IncompatibleUnitsException;
import wt.units.UnitFormatException;
import wt.units.display.DefaultUnitRenderer;
import wt.units.service.MeasurementSystemCache;
import wt.units.service.MeasurementSystemDefaultView;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class IBAHoldersToTableVector
{

	private static boolean debug		= WSFDebug.CLIENTS_CSM_WIDGETS;
	private static final Logger logger = LogR.getLogger(IBAHoldersToTableVector.class.getName());

	/**
	 * Bundle name that initResource loads for the localized first column header.
	 */
	private String WIDGETS_RESOURCE		= "wt.clients.csm.widgets.WidgetsRB";	

	/**
	 * Prefixes of local property keys whose comma-separated values map a type name to a ranking
	 * value or ranking context attribute path; see getRankingValueAttribute.
	 */
	private static final String RANKING_VALUE_KEY_PATTERN		= "wt.csm.rankingvalue.attribute";
	private static final String RANKING_CONTEXT_KEY_PATTERN		= "wt.csm.rankingcontext.attribute";

	/**
	 * Raises this class's logger to TRACE when the debug flag is set.
	 */
	static 
	{
		if ( debug )
		{	
			logger.setLevel(Level.TRACE);
		}	
	}


	private ResourceBundle	wresource		= null;
	/**
	 * Holders in row order; row i of data, containers[i] and holders element i all describe the
	 * same result.
	 */
	private Vector 			holders			= null; 
	private DefaultAttributeContainer[] 	containers		= null;

	/**
	 * One Vector per holder: element 0 is the row number string, element 1 the refreshed
	 * Persistable, and each later element is the cell for the matching column definition.
	 */
	private Vector 			data			= new Vector();		

	/**
	 * Column headers: two leading entries (the header string and an empty string), then
	 * AttributeDefDefaultView entries; code from column 2 on casts to that type.
	 */
	private Vector 		columnDefinitions	= new Vector();
	private Vector 			orderedAttributes		= null;
	/**
	 * Boolean per column in the pre-removal layout; TRUE means removeEmptyOrderedColumns keeps the
	 * column. The two leading columns start TRUE, and attribute columns start FALSE and flip to
	 * TRUE once any row has a value for them.
	 */
	private Vector 				columnEmptyVector		= new Vector();
	/**
	 * Scratch list for sorting newly found attribute columns; after a sort it becomes
	 * columnDefinitions itself.
	 */
	private Vector 				sortedColumns 			= new Vector();
	/**
	 * Integer pixel width per column: the header or widest value text width plus
	 * columnWidthPadding.
	 */
	private Vector 				maxColumnWidth			= new Vector();

	private String         				targetClassName 		= null;

	/**
	 * Index of the ranking attribute column, or -1 when there is none.
	 */
	private int            				rankcol 				= -1;

	/**
	 * Both metrics come from the default label font, so header and value widths are measured
	 * alike.
	 */
	private FontMetrics    				fmt 					= Toolkit.getDefaultToolkit().getFontMetrics(new JLabel().getFont());
	private FontMetrics    				fmh 					= fmt;
	private int            				columnWidthPadding 		= 25;
	/**
	 * Offset added to the 1-based row numbers in column 0.
	 */
	private int            				startCount 				= 0; 

	/**
	 * Fallback header, replaced in initResource by the bundle's cl0 string.
	 */
	private String 					col1header 				= "Item";

	MeasurementSystemDefaultView        	ms;

	/**
	 * When set, its show-all flag decides whether doConversion adds attributes beyond the ordered
	 * ones; when null, all attributes are shown.
	 */
	private AbstractNavStructView 		structure				= null;

	/**
	 * Ranking context used to preselect the matching value in multi-valued ranking cells; only the
	 * seven-argument constructor sets it.
	 */
	private RankingContextDefaultView 	currentContext 			= null;

	public static final int  		PART_ICON_WIDTH			= 16;

	/**
	 * Copies the array into a new Vector and takes each holder's container. Because structure and
	 * currentContext stay null, every attribute found is shown and no ranking value is
	 * preselected.
	 */
	public	IBAHoldersToTableVector(	QueryResultsIBAHolder[] holders, 
			Vector orderedAttributes, 
			MeasurementSystemDefaultView ms, 
			String targetClassName, 
			int startCount )
			{
		initResource();
		this.ms = ms;
		this.holders = new Vector();
		this.orderedAttributes = orderedAttributes;
		this.targetClassName = targetClassName;
		this.startCount = startCount; 
		containers = new DefaultAttributeContainer[holders.length];
		for ( int count = 0;  count < holders.length; count++ )
		{
			((Vector) this.holders).addElement((Object)holders[count]);
			containers[count] = (DefaultAttributeContainer)holders[count].getAttributeContainer();
		}

		// The build steps must run in this order: doConversion appends attribute columns after the
		// leading and ordered ones and fills rows by those indices, and removal needs the finished
		// empty flags.
		insertFirstColumn(); 
		fillOrderedColumns( orderedAttributes );
		doConversion();
		removeEmptyOrderedColumns();

		// Recomputed after removal because dropping columns shifts the ranking column's index.
		rankcol = findRankingColumn( targetClassName );
			}

	/**
	 * Keeps the caller's Vector itself as holders; each element must be a QueryResultsIBAHolder.
	 */
	public	IBAHoldersToTableVector(	Vector holders, 
			Vector orderedAttributes, 
			MeasurementSystemDefaultView ms, 
			String targetClassName, 
			int startCount,
			AbstractNavStructView structure,
			RankingContextDefaultView currentContext)
	{
		this.structure = structure;
		initResource();
		this.ms = ms;
		this.holders = holders;
		this.orderedAttributes = orderedAttributes;
		this.targetClassName = targetClassName;
		this.startCount = startCount; 
		this.currentContext = currentContext;
		containers = new DefaultAttributeContainer[( holders ).size()];
		for ( int count = 0;  count < ( holders ).size(); count++ )
		{
			containers[count] = (DefaultAttributeContainer)((QueryResultsIBAHolder)holders.elementAt(count)).getAttributeContainer();
		}
		insertFirstColumn(); 
		fillOrderedColumns( orderedAttributes );
		doConversion();
		removeEmptyOrderedColumns();
		rankcol = findRankingColumn( targetClassName );
	}

	/**
	 * Same as the seven-argument form, without a ranking context.
	 */
	public	IBAHoldersToTableVector(	Vector holders, 
			Vector orderedAttributes, 
			MeasurementSystemDefaultView ms, 
			String targetClassName, 
			int startCount,
			AbstractNavStructView structure)
			{
		this.structure = structure;
		initResource();
		this.ms = ms;
		this.holders = holders;
		this.orderedAttributes = orderedAttributes;
		this.targetClassName = targetClassName;
		this.startCount = startCount; 
		containers = new DefaultAttributeContainer[(holders ).size()];
		for ( int count = 0;  count < (holders ).size(); count++ )
		{
			containers[count] = (DefaultAttributeContainer)((QueryResultsIBAHolder)holders.elementAt(count)).getAttributeContainer();
		}
		insertFirstColumn(); 
		fillOrderedColumns( orderedAttributes );
		doConversion();
		removeEmptyOrderedColumns();
		rankcol = findRankingColumn(targetClassName);
			}

	public	IBAHoldersToTableVector(	Vector holders, 
			Vector orderedAttributes, 
			MeasurementSystemDefaultView ms, 
			String targetClassName, 
			int startCount )
			{
		// Passes a null structure, so every attribute found in the holders becomes a column.
		this(holders, orderedAttributes, ms, targetClassName, startCount, null); 
			}

	/**
	 * Has no ordered attributes, so only the two leading columns precede the attribute columns
	 * that doConversion collects and sorts.
	 */
	public	IBAHoldersToTableVector(	Vector holders, 
			MeasurementSystemDefaultView ms, 
			String targetClassName, 
			int startCount )
			{
		initResource();
		this.ms = ms;
		this.holders = holders;
		this.targetClassName = targetClassName;
		this.startCount = startCount; 
		containers = new DefaultAttributeContainer[holders.size()];
		for ( int count = 0;  count < holders.size(); count++ )
		{
			containers[count] = (DefaultAttributeContainer)((QueryResultsIBAHolder)holders.elementAt(count)).getAttributeContainer();
		}
		insertFirstColumn(); 
		// fillOrderedColumns is skipped here, and orderedAttributes stays null, so a later
		// updateIBAHolderAtIndex also adds no ordered columns.
		doConversion();
		removeEmptyOrderedColumns();
		rankcol = findRankingColumn( targetClassName );
			}


	/**
	 * Loads the widgets bundle for the current context's locale and takes the first column header
	 * from its cl0 key; a missing bundle is only logged at trace level.
	 */
	protected void initResource() 
	{
		try
		{
			wresource = ResourceBundle.getBundle(WIDGETS_RESOURCE, (WTContext.getContext()).getLocale());
			if ( wresource == null )
			{
				WSFDebug.trace( "In Results initResource:  resource is null", debug );
			}
		}
		catch ( MissingResourceException e )
		{
			( logger ).trace(e.getLocalizedMessage(), e);
		}
		col1header = wresource.getString("cl0");
	}


	/**
	 * Appends each ordered attribute as a column that starts flagged empty and is sized to its
	 * header text; a null list adds nothing.
	 */
	protected void fillOrderedColumns( Vector orderedAttributes )
	{
		if ( orderedAttributes == null )
		{
			return;
		}

		for ( int i = 0; i < orderedAttributes.size(); i++ )
		{
			columnDefinitions.addElement( (Object)orderedAttributes.elementAt( i ) );
			columnEmptyVector.addElement( (Object)Boolean.FALSE );				
			// Width is measured on the header form with the unit on its own line (removeLF false).
			String name = getDefinitionName( (Object)((Vector)orderedAttributes).elementAt( i ),false);
			maxColumnWidth.addElement( (Object)new Integer( fmh.stringWidth( name ) + columnWidthPadding ) );
		}
	}


	/**
	 * Adds the row-number column and the column that holds each row's Persistable, both flagged
	 * TRUE so removeEmptyOrderedColumns always keeps them; the second has no header text and a
	 * fixed width of 20.
	 */
	private void insertFirstColumn ()
	{
		columnDefinitions.addElement( (Object)col1header );
		maxColumnWidth.addElement( (Object)new Integer( fmh.stringWidth( col1header ) + columnWidthPadding ) );
		columnEmptyVector.addElement( (Object)Boolean.TRUE );


		columnDefinitions.addElement( (Object)"" );
		maxColumnWidth.addElement( (Object)new Integer( 20 ) );
		columnEmptyVector.addElement( (Object)Boolean.TRUE );

	}

	/**
	 * Adds the attribute columns found in the containers, then builds every data row, updating
	 * empty flags and widths as values are seen.
	 */
	private void doConversion()
	{
		// Marks where newly found columns will start; everything before it keeps its position.
		int size = ( columnDefinitions ).size();
		boolean showAllAttributes = true;

		// Without a structure, all attributes are shown.
		if ( this.structure != null ){
			showAllAttributes = this.structure.isShowAllAttributes();
		}
		if ( showAllAttributes )
		{
			for ( int i = 0; i < containers.length; i++ )
			{  
				AttributeDefDefaultView[] attr = containers[i].getAttributeDefinitions();
				for ( int j = 0; j < attr.length; j++ )
				{
					AttributeDefDefaultView actualAttr = null;

					// / ----- Remove Duplicates

					int index = 0;
					// Linear search over all current columns, including ones added for earlier
					// holders, so an attribute shared by several holders becomes one column.
					while ( ( index < ( columnDefinitions ).size() ) && ( actualAttr == null )  )
					{
						Object definiens = ((Vector)columnDefinitions).elementAt( index );
						if ( definiens instanceof AttributeDefDefaultView )
						{
							AttributeDefDefaultView ad = (AttributeDefDefaultView) definiens;
							if ( attr[j].isPersistedObjectEqual( ad ) )
							{
								actualAttr = ad; 
							}
						}
						index++;
					}
					// No width is added here; widths for new columns are appended after sorting,
					// in their sorted order.
					if ( actualAttr == null )
					{
						( columnDefinitions ).addElement( (Object)attr[j] );
						( columnEmptyVector ).addElement( (Object)Boolean.FALSE );
					}
				}
			}
			// Only the new columns go through Sorter.sortVector; the first size columns are then
			// reinserted at the front in their old order, so leading and ordered columns stay
			// first. With size 3 and two new columns, the sorted pair lands at indices 3 and 4.
			if ( ( columnDefinitions ).size() > size )
			{
				sortedColumns = new Vector();
				for ( int i = size; i < ( columnDefinitions ).size(); i++ )
				{
					sortedColumns.addElement( ( columnDefinitions ).elementAt( i ) );
				}
				( sortedColumns ) = (Vector) Sorter.sortVector( sortedColumns );

				
				for( int i = 0; i < size; i++ )
				{
					( sortedColumns ).insertElementAt( ((Vector)columnDefinitions).elementAt( i ), i );
				}
				( columnDefinitions ) = null;
				( columnDefinitions ) = sortedColumns;

				// Appends one width per new column in sorted order, so maxColumnWidth matches
				// columnDefinitions index for index.
				for ( int i = size; i < ( columnDefinitions ).size(); i++ )
				{
					String name = getDefinitionName( (Object)( columnDefinitions ).elementAt(i),false);				
					( maxColumnWidth ).addElement( (Object)new Integer( fmh.stringWidth( name ) + columnWidthPadding ) );
				}
			} 
		}
		// Found before the rows are filled, because values in the ranking column are sorted
		// descending instead of ascending.
		rankcol = findRankingColumn(targetClassName);
	
	 
		// -----------First column, ID column ---------------

		for ( int i = 0; i < containers.length; i++ )
		{
			Vector dataRow = new Vector();

			// Row numbers are 1-based and offset by startCount: with startCount 20, the first row
			// shows 21.
			dataRow.addElement( (Object)( new Integer( startCount + i + 1  ).toString() ) );
			Persistable perObj = null;
			ObjectIdentifier oid		= ( (QueryResultsIBAHolder) ( holders .elementAt( i ) ) ).getObjectID();
			try
			{
				// A failed refresh is logged and leaves null in column 1.
				perObj = PersistenceHelper.manager.refresh(oid);
			}
			catch ( Exception e )
			{
				logger.error( e.getLocalizedMessage(), e );
			}

			dataRow.addElement( (Object) perObj );

			// -------------  Fill up the rest of row with attribute values.

			for ( int j = 2; j < columnDefinitions.size(); j++ )
			{					
				// Assumes every column from index 2 holds an AttributeDefDefaultView.
				AbstractValueView[] values = containers[i].getAttributeValues( (AttributeDefDefaultView )columnDefinitions.elementAt( j ) );
				if ( values == null || values.length == 0)
				{	
					// A missing value gives an empty string cell and leaves the column's flag as
					// it is.
					dataRow.addElement( (Object) new String() );
				}
				else if ( values.length == 1 ) 
				{
					dataRow.addElement( (Object) values[0] );
					// Any single value marks the column as holding data.
					if ( !getBooleanValue( j ) ) 
					{
						columnEmptyVector.setElementAt( (Object)Boolean.TRUE, j );
					}
					// Widens the column when this value's text plus padding exceeds the current
					// width; widths only ever grow.
					int width_value = getValueWidth(values[0]) + columnWidthPadding;
					if ( width_value > ( (Integer) maxColumnWidth.elementAt( j ) ).intValue())
					{
						maxColumnWidth.setElementAt( new Integer(width_value), j );					
					}
				}
				else
				{
					// Several values go into one MultipleValueHolder, sorted descending in the
					// ranking column and ascending elsewhere.
					Vector sortedvalues = new Vector();
					if ( rankcol == j )
					{
						addSortedValues( sortedvalues, values, false );
					}
					else
					{
						addSortedValues( sortedvalues, values, true  );
					}

					MultipleValueHolder valHolder = new MultipleValueHolder( sortedvalues );
					// In the ranking column, when a context is set, the first value whose
					// reference name starts with that context's display string is preselected;
					// with no match, nothing is selected.
					if ( rankcol == j && currentContext != null && sortedvalues != null && !sortedvalues.isEmpty() )
					{				
						Object selValue = getCurrentContextData( sortedvalues );
						if ( selValue != null )
							valHolder.setSelectedItem( selValue );
					}

					dataRow.addElement( (Object) valHolder );

					if ( !getBooleanValue( j ) )
					{
						columnEmptyVector.setElementAt( Boolean.TRUE ,j );
					}
					// The cell's width is that of its widest value.
					int width = getMaxValueWidth( sortedvalues ) + columnWidthPadding;
					if (  width  > ( (Integer) maxColumnWidth.elementAt(j)).intValue() )
					{
						maxColumnWidth.setElementAt( new Integer(width), j );			
					}
				}		
			}
			data.addElement( (Object) dataRow );
		}
	}
	/**
	 * Scans the values in their sorted order and returns the first contextual value whose
	 * reference value's localized name begins with the current context's localized name, or null
	 * if none does. Values that are not contextual are skipped, and currentContext must be
	 * non-null.
	 */
	private Object getCurrentContextData( Vector values )
	{
		for ( int i = 0 ; i < values.size(); i++ )
		{				
			Object obj = values.elementAt( i );

			if ( obj instanceof AbstractContextualValueDefaultView )
			{				
				ReferenceValueDefaultView refValueDefaultView = ((AbstractContextualValueDefaultView) obj ).getReferenceValueDefaultView();
				String dispName = new String(); 
				String currContext = currentContext.getLocalizedDisplayString();

				if ( refValueDefaultView != null )
				{
					dispName = refValueDefaultView.getLocalizedDisplayString();
				}

				if ( dispName.startsWith(currContext) )
				{
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Header text for a column entry: strings are returned as they are, and attribute definitions
	 * give their display name. Unit definitions add the unit for measurement system ms, taken from
	 * the display unit or else the default display unit, either after a space (removeLF true, used
	 * for export) or on a new line in brackets (false, used for widths).
	 */
	private String getDefinitionName( Object o, boolean removeLF )
	{
		String name = "";
		Object valueDefinition = null;
		if ( o instanceof String )
		{
			name = o.toString();
			return name;
		}
		else if ( o instanceof AttributeDefDefaultView ) // Set display name.
		{
			AttributeDefDefaultView def = (AttributeDefDefaultView ) o;
			if ( def instanceof UnitDefView )
			{
				UnitDefView view = (UnitDefView) def;
				QuantityOfMeasureDefaultView qtyView = view.getQuantityOfMeasureDefaultView();
				// With no measurement system, the unit is left off.
				if ( ms == null )
				{
					name = def.getDisplayName();
				}
				else if ( ms.getName() != null )
				{
					String unit = qtyView.getDisplayUnitString( ms.getName() );
					if(unit==null){
						unit = qtyView.getDefaultDisplayUnitString( ms.getName() );
					}
					if ( removeLF )
					{
						name =  def.getDisplayName() + " " + unit;
					}
					else
					{
						name =  def.getDisplayName() + "\n[" + unit + "]";
					}
				}
				return name;
			}				
			name = def.getDisplayName();			
		}
		return name;
	}


	/**
	 * Reads a column's keep flag in the pre-removal layout.
	 */
	private boolean getBooleanValue ( int col )
	{
		Boolean b = (Boolean) columnEmptyVector.elementAt( col );
		return b.booleanValue(); 
	}

	/**
	 * Drops every column whose flag is still FALSE, that is, an attribute column with no value in
	 * any row. If only the two leading columns would remain, columns, widths and data are all
	 * emptied, so the caller gets an empty table.
	 */
	private void removeEmptyOrderedColumns()
	{
		if ( ( columnDefinitions ).isEmpty() ) 
		{
			return;
		}
		Vector new_columnDefinitions = new Vector();
		Vector new_columnWidths = new Vector();
		Vector new_data = new Vector();
		// The flags stay in the original layout, and the rows below are filtered with the same
		// indices because they still have that layout too.
		for ( int i = 0; i < ( columnEmptyVector ).size(); i++ )
		{
			if ( getBooleanValue( i ) )
			{
				( new_columnDefinitions ).addElement( ( columnDefinitions ).elementAt( i ) ); 
				( new_columnWidths ).addElement( ( maxColumnWidth ).elementAt( i ) );
			}
		}  
		if ( ( new_columnDefinitions ).size() <= 2 )  // only the two leading columns remain
		{
			columnDefinitions = new Vector();
			maxColumnWidth = new Vector();
			data = new Vector();
			return;
		}
		else
		{
			( columnDefinitions ) = new_columnDefinitions;
			( maxColumnWidth ) = ( new_columnWidths );
		}
		for ( int i = 0; i < data.size(); i++ )
		{
			Vector rowData = (Vector) ((Vector)data) .elementAt( i );
			Vector new_rowData = new Vector();
			for ( int col = 0; col < rowData.size(); col++ )
			{
				if ( getBooleanValue( col ) )
				{
					( new_rowData ).addElement( rowData.elementAt( col ) );  // get data for this column-
				}
			}
			( data ).setElementAt( new_rowData, i );
		}
	}

	/**
	 * Returns the live vector; after removal it holds only the kept columns.
	 */
	public Vector getColumnVector()
	{
		return( columnDefinitions );
	}

	public Vector getDataVector()
	{	
		return( data );
	}


	/**
	 *  exportResults writes the column headers and the data rows, separated by "|", to an instance of PrintWriter.
	 *
	 **/	
	public void exportResults( PrintWriter out )
	{
		// A null writer writes nothing.
		if ( out == null )
		{
			return;
		}
		exportHeader(out);
		exportData( out );
	}

	/**
	 * Writes one header line of column names joined by |, with unit names kept on the same line,
	 * followed by an empty line.
	 */
	private void exportHeader( PrintWriter out )
	{
		Vector vColumnDefinitions = getColumnVector(); 
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < vColumnDefinitions.size(); i++ )
		{
			Object o = vColumnDefinitions.elementAt(i);
			String name = getDefinitionName( o, true );
			buf.append( name );
			if ( i < vColumnDefinitions.size() - 1 )
			{				
				buf.append( "|" );
			}			
		}
		out.println( buf.toString() );
		out.println();
	}

	/**
	 * Writes each row as one line of cell texts joined by |; the Persistable cell is written with
	 * toString.
	 */
	private void exportData( PrintWriter out )
	{
		Vector vData = getDataVector();
		for ( int r = 0; r < vData.size(); r++ )
		{
			Vector row = (Vector) vData.elementAt( r );						
			StringBuffer buf = new StringBuffer();
			for (int c = 0; c < row.size(); c++ )
			{
				String s = getDisplayString( row.elementAt( c ) );
				buf.append( s );
				if ( c < row.size() - 1 ) 
				{
					buf.append( "|" );
				}
			}			
			out.println( buf.toString() );
		}
	}

	/**
	 * Text for one cell: strings as they are, single values through getValueDisplayString,
	 * multiple values joined by commas in their sorted order, and anything else by toString.
	 */
	private String getDisplayString( Object o )
	{
		String  formatString = "";
		if ( o instanceof String )
		{
			formatString = (String) o;
		}
		else if ( o instanceof AbstractValueView )
		{
			AbstractValueView view = (AbstractValueView) o;
			formatString = getValueDisplayString( (Object) view );
		}
		else if ( o instanceof MultipleValueHolder ) // Handle the multiple values cell.
		{

			MultipleValueHolder cellValue = (MultipleValueHolder) o;
			Vector valuesHolder = cellValue.getDataVector();
			StringBuffer buf = new StringBuffer ();
			if ( valuesHolder != null )
			{
				int numValues = valuesHolder.size();
				for (int i = 0; i < numValues; i++ )
				{ 
					Object dispValue =  valuesHolder.elementAt(i);
					buf.append(  getValueDisplayString( dispValue )  );
					if ( i < numValues - 1 )
					{	
						// can be changed to something else if needed.
						buf.append( "," );
					}
				}
			}
			formatString = buf.toString(); // code if ( o instanceof MultipleValueHolder ) ends here.
		}		
		else
		{
			formatString = o.toString();
		}

		return formatString;

	}	

	/**
	 * Unit values are rendered in the current measurement system, with the value's precision as
	 * display digits; if rendering fails, the value's localized display string is used instead, as
	 * for other value views.
	 */
	protected String getValueDisplayString( Object o )
	{
		String s = null;
		if ( o instanceof UnitValueDefaultView )  // Unit in display units.
		{
			try
			{
				UnitValueDefaultView uvd = (UnitValueDefaultView) o;
				DefaultUnitRenderer unitRenderer      = new DefaultUnitRenderer();
				unitRenderer.setDisplayDigits( uvd.getPrecision() );
				String s2 = unitRenderer.renderValue( uvd.toUnit(), uvd.getUnitDisplayInfo( MeasurementSystemCache.getCurrentMeasurementSystem() ) );
				return s2; 
			}
			catch ( IncompatibleUnitsException e )
			{
				( logger ).trace(e.getLocalizedMessage(), e);
			}
			catch ( UnitFormatException e )
			{
				( logger ).trace(e.getLocalizedMessage(), e);
			}
			catch ( WTPropertyVetoException e )
			{
				( logger ).trace(e.getLocalizedMessage(), e);
			}
			s =  ((AbstractValueView) o).getLocalizedDisplayString();
		}
		else if ( o instanceof AbstractValueView ) 
		{
			AbstractValueView view = (AbstractValueView) o;
			s = view.getLocalizedDisplayString(); 
		}
		else
		{	
			s = o.toString();
		}
		return s;
	}

	public AttributeDefDefaultView getColumnAttribute( int col )
	{
		// Columns 0 and 1 and any index past the end return null.
		if  ( col >= ( columnDefinitions).size() ||  col <= 1 )   
		{
			return null;
		}
		// Maps a table column to its attribute definition in the post-removal layout.
		return (AttributeDefDefaultView) ( ( columnDefinitions ).elementAt( col ) );
	}

	public int getRankingColumn()
	{
		return rankcol;
	}

	/**
	 * Returns -1 unless the preference ranking feature is installed. Otherwise it resolves the
	 * ranking value attribute configured for the field targetClassName and returns the first
	 * column from 2 on whose definition matches it, or -1.
	 */
	public int findRankingColumn( String targetType )
	{
		int foundCol = -1;

		if ( !InstalledProperties.isInstalled ("WSourcingF.WindchillPreferenceRanking"))
		{
			return -1; 
		}

		AttributeDefDefaultView ad  = null;

		AttributeDefDefaultView rankAttr = null;

		if ( ( data ) == null )
		{
			return foundCol;
		}
		try {
			// An unresolved path yields a null definition and so -1.
			ad = (AttributeDefDefaultView) getAttributeDefDefaultViewByPath( IBAHoldersToTableVector.getRankingValueAttribute( targetClassName ) );
			if ( ad == null )
			{
				return foundCol;
			}

			for ( int col = 2; col < columnDefinitions.size(); col++ )
			{
				if ( columnDefinitions.elementAt( col ) instanceof AttributeDefDefaultView )
				{	
					AttributeDefDefaultView comparator = (AttributeDefDefaultView) ((Vector)columnDefinitions).elementAt( col );
					if ( comparator.isPersistedObjectEqual ( ad ) )
					{
						return col;
					}
				}

			}

		}catch (WTException e) {
			logger.debug( "Rank Not Found", e );
		}
		return foundCol;
	}

	/**
	 * Returns the AttributeDefDefaultView for the given definition path,
	 * or null if it could not be retrieved.
	 * @param path The path of the AttributeDefDefaultView in request.
	 * @return AttributeDefDefaultView The requested AttributeDefDefaultView
	 * implementation object.
	 * @see AttributeDefDefaultView
	 */
	public static AttributeDefDefaultView getAttributeDefDefaultViewByPath(
			java.lang.String path)
	{
		AttributeDefDefaultView def = null;

		try
		{
			// Definition lookup errors, authorization failures and remote errors are all logged at
			// debug level and leave null as the result.
			def = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath ( path );
		}
		catch (IBADefinitionException e)
		{
			logger.debug ( e.toString (), e );
		}
		catch ( NotAuthorizedException e )
		{
			logger.debug ( e.toString (), e );
		}
		catch (WTException e)
		{
			logger.debug ( e.toString (), e );
		}
		catch (RemoteException e)
		{			
			logger.debug ( e.toString (), e );
		}
		return def;
	}


	/**
	 * Returns the holder for a row, in construction order, or null when row is past the end.
	 */
	public QueryResultsIBAHolder getIBAHolder( int row )
	{
		if ( row >= ( holders ).size() )
		{	
			return null;
		}

		return (QueryResultsIBAHolder) (( holders ).elementAt( row ));
	}

	/**
	 * Collects holders for the given row indices in the order given; indices past the end are
	 * skipped, and repeated indices give repeated holders.
	 */
	public Vector getIBAHolders( int[] rows )
	{
		Vector v = new Vector();

		for(int i=0;i<rows.length;i++)
		{
			if (rows[i] < ((Vector)holders).size())
			{
				( v ).addElement( ((Vector) holders ).elementAt(rows[i]) );
			}
		}	
		return v;
	}

	/**
	 * Widest text width among the values; 0 for an empty vector.
	 */
	private int getMaxValueWidth( Vector data )
	{
		int width = 0;
		for ( int i = 0; i < data.size(); i++ )
		{				
			int newWidth = getValueWidth( ((Vector) data ).elementAt(i) );
			if ( newWidth > width )
			{
				width = newWidth;
			}
		}				
		return width;
	}		

	public Vector getMaxColumnWidth()
	{
		return maxColumnWidth;
	}

	/**
	 * Pixel width of a cell's text; a null display string counts as empty.
	 */
	private int getValueWidth(  Object o )
	{
		String s = "";
		if ( o instanceof String )
		{
			s = (String) o;
		}
		else if ( o instanceof AbstractValueView )
		{
			s = getValueDisplayString( o );
		}
		else
		{
			s = o.toString();
		}
		if ( s == null )
		{
			s = "";  // reset
		}
		return fmt.stringWidth( s );
	}

	/**
	 * The first value is appended, and each later value goes where findInsertPosition points,
	 * appended when that position is past the last index. added counts placed values minus one, so
	 * p > added means p equals the current size.
	 */
	private void addSortedValues(  Vector v, AbstractValueView[] values, boolean ascending )
	{
		// insertion sort of the values, ascending or descending.
		int added = -1;
		for ( int i = 0; i < values.length; i++ )
		{
			if ( added == -1 )
			{
				( v ).addElement(  (Object)values[i] );
				added++;
			}
			else
			{
				int p = findInsertPosition( v, (AbstractValueView) values[i], ascending );
				if ( p > added )
				{
					( v ).addElement(  (Object)values[i] );
					added++;    // index
				}				
				else
				{
					( v ).insertElementAt( values[i], p );
					added++;    // index
				}
			}
		}
	}

	/**
	 * Scans from the end for the first element the new value may follow, one that compares lower
	 * or equal (ascending) or higher or equal (descending), and returns the index after it; if
	 * none qualifies, 0, so the value goes first. Ties land after existing equal values, keeping
	 * input order. Example: ascending [1, 3] with new value 2 skips 3, accepts 1 and returns 1. If
	 * compareTo throws, p is still 0.
	 */
	private int findInsertPosition( Vector v, AbstractValueView newVer, boolean ascending )
	{
		int p = 0;		
		if ( newVer instanceof AbstractValueView )
		{
			try
			{
				for ( int i = v.size()-1; i >=  0; i-- )
				{
					AbstractValueView view = (AbstractValueView) v.elementAt( i );
					int rm = view.compareTo( newVer );
					if ( ascending )
					{
						if ( rm <= 0 ) 
						{
							p = i+1;  // insert position in ascending order. higher values appear last.
							break;
						}
					}
					else if ( rm >= 0 ) 
					{
						p = i+1;  // insert position in descending order. higher values appear first.
						break;
					}
				}
			}
			catch ( IBAValueException e )
			{
				logger.debug ( "ERROR: InlineValueEditorWrapper.findInsertPosition: " + e.getLocalizedMessage(), e );
			}
		}
		return p;
	}

	/**
	 * Number of holders, or 0 when holders is null.
	 */
	public int resultCount()
	{
		if ( holders == null )
		{
			logger.debug( "holders is null" );
			return 0;
		}
		return ( holders ).size();
	}

	/**
	 * Debug-only dump of each column's header and width and of every row's cells.
	 */
	public void printAllInfo()
	{
		if ( logger.isDebugEnabled() )
		{
			logger.debug( "****************Start Printing Entire results data*****************" );
			logger.debug( "****************ColumnNames and max width********************" );
			for ( int col = 0; col < ( columnDefinitions ).size(); col++ )
			{
				logger.debug( "Definition name: " + getDefinitionName( ( columnDefinitions ).elementAt( col ),false ) + " ColumnMaxWidth: " + ( (Integer) ( maxColumnWidth ).elementAt( col ) ).intValue()  );
			}  

			logger.debug( "****************All Values********************" );
			for ( int j = 0; j < ( data ).size(); j++ )
			{
				logger.debug( "Row NO: " + ( j + 1 ) );
				Vector dataVector = (Vector) ( data ).elementAt( j );
				logger.debug( "  Data: " );
				for ( int h = 0; h < ( dataVector ).size(); h++ )
				{
					displayAllValues ( (Object) ( dataVector ).elementAt( h ) );
				}
			}
			logger.debug( "****************End Printing Entire results data*****************" );
		}
	}

	/**
	 * Logs strings, single values and each value of a multiple-value cell; other cell types, such
	 * as the Persistable in column 1, are not logged.
	 */
	private void displayAllValues( Object o )
	{
		if ( o instanceof String )
		{
			logger.debug( o.toString() );
		}
		else if ( o instanceof AbstractValueView )
		{
			logger.debug( ((AbstractValueView) o).getLocalizedDisplayString() );
		}
		else if ( o instanceof MultipleValueHolder )
		{
			Vector v = ((MultipleValueHolder) o).getDataVector();
			for ( int c = 0; c < v.size(); c++ )
			{
				Object o1 = (Object) v.elementAt( c );
				logger.debug ("values " + ( (AbstractValueView) o1 ).getLocalizedDisplayString() );
			}
		}
	}

	/**
	 * Scans local properties for keys starting with RANKING_VALUE_KEY_PATTERN and reads each value
	 * as comma-separated trimmed tokens: a type name, then an attribute path. It stops at the
	 * first key whose type equals wtType and returns its path, or null if that entry has no second
	 * token or no key matches. Example: value "TypeA, /attr/rank" gives "/attr/rank" for TypeA.
	 * Property enumeration order is not defined, so with several entries for one type any could
	 * win. A failure to read the properties becomes a WTException.
	 */
	public static String getRankingValueAttribute(String wtType) throws WTException
	{
		String rankValueAttr = null ;
		try
		{
			Properties	props	= WTProperties.getLocalProperties(); 			
			Enumeration	enu	= props.propertyNames();
			Vector		vProp	= new Vector();
			String		n		= null;
			String		v		= null;
			Object		o		= null;
			StringTokenizer st;

			while (enu.hasMoreElements()) 
			{
				o = (Object)enu.nextElement();
				if ( o instanceof String)
				{	
					n = (String)o;
					if(n.startsWith( RANKING_VALUE_KEY_PATTERN ))
					{						
						v = props.getProperty(n);							
						String prop					= null;
						st     						= new StringTokenizer (v,",");
						Object[] objHolder			= null;

						if (st.hasMoreElements())
						{
							prop = ((String)st.nextElement()).trim();
						}

						if (prop.equals(wtType) && st.hasMoreElements())
						{
							rankValueAttr = ((String)st.nextElement()).trim();
						}

						if(prop.equals(wtType)) 
						{
							break;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new WTException(e.getMessage());
		}

		return rankValueAttr;	
	}	

	/**
	 * Same scan as getRankingValueAttribute, over keys starting with RANKING_CONTEXT_KEY_PATTERN;
	 * returns the ranking context attribute path configured for wtType, or null.
	 */
	public static String getRankingContextAttribute(String wtType) throws WTException
	{
		String rankContextAttr = null ;
		try
		{
			Properties	props	= WTProperties.getLocalProperties(); 			
			Enumeration	enu	= props.propertyNames();
			Vector		vProp	= new Vector();
			String		n		= null;
			String		v		= null;
			Object		o		= null;
			StringTokenizer st;

			while (enu.hasMoreElements()) 
			{
				o = (Object)enu.nextElement();
				if ( o instanceof String)
				{	
					n = (String)o;
					if(n.startsWith( RANKING_CONTEXT_KEY_PATTERN ))
					{						
						v = props.getProperty(n);							
						String prop						= null;
						st     							= new StringTokenizer (v,",");
						Object[] objHolder				= null;

						if (st.hasMoreElements())
						{
							prop = ((String)st.nextElement()).trim();
						}

						if (prop.equals(wtType) && st.hasMoreElements())
						{
							rankContextAttr = ((String)st.nextElement()).trim();
						}

						if(prop.equals(wtType)) 
						{
							break;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new WTException(e.getMessage());
		}

		return rankContextAttr;	
	}	

	/**
	 * Copies newHolder's update count, object id and attribute container onto the existing holder
	 * at selectedRow; newHolder must be both Persistable and IBAHolder. Every derived vector is
	 * then cleared and the constructor pipeline runs again, so the whole table, columns included,
	 * is rebuilt. Indices outside the holder list are ignored.
	 */
	public void updateIBAHolderAtIndex( int selectedRow, Object newHolder )
	{
		if ( selectedRow >= 0 && selectedRow < holders.size() )
		{
			QueryResultsIBAHolder holder = ( (QueryResultsIBAHolder) ( holders .elementAt( selectedRow ) ) );
			try
			{
				holder.setUpdateCount( ((Persistable)newHolder).getPersistInfo().getUpdateCount() );
				holder.setObjectID( ((Persistable)newHolder).getPersistInfo().getObjectIdentifier() );
			}
			catch (WTPropertyVetoException e)
			{
				// A vetoed change is only logged; the container is still replaced and the table
				// rebuilt.
				logger.error (e.getLocalizedMessage(), e);
			}
			holder.setAttributeContainer( ((IBAHolder) newHolder).getAttributeContainer() );
			this.containers[selectedRow] = (DefaultAttributeContainer)holder.getAttributeContainer();
			// Clearing is needed because the build steps only append; without it, columns and rows
			// would be added a second time.
			this.data.clear();
			this.columnDefinitions.clear();
			this.columnEmptyVector.clear();
			this.sortedColumns.clear();
			this.maxColumnWidth.clear();

			insertFirstColumn(); 
			fillOrderedColumns( orderedAttributes );
			doConversion();
			removeEmptyOrderedColumns();

			rankcol = findRankingColumn( targetClassName );
		}
	}

}
