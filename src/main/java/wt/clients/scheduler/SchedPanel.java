package wt.clients.scheduler;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import symantec.itools.awt.LabelButton;

import wt.clients.gui.MessageDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.util.FontUtility;
import wt.clients.util.WTMultiList;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTStandardDateFormat;

/**
 *  Panel listing the schedule items of a queue, with buttons to refresh,
 *  create, view, update, delete and cancel items and to show their logs.
 */
public class SchedPanel extends Panel implements RefreshListener 
{
    /** Designates the mode of the main UI.  The client will let the user schedule an item for any immediate one-time run.
     */
    public static final int IMMED_ONCE = 0;

    /** Designates the mode of the main UI.  The client will let the user schedule an item for arbitrary periodic runs.
     */
    public static final int TIME_PERIODIC = 1;
	    
    private ThreadGroup _contextGroup = null;

    private static final String BEAN_RESOURCE = "wt.clients.scheduler.SchedPanelResources";
    private ResourceBundle _beanRB = null;

    private Font crossLocaleFont = null;

    private Hashtable _schedItems = new Hashtable();
    
    /** Represents the class and method that you wish to schedule
     */
    private String targetMethod = "wt.scheduler.test.TestTargetClass.testVaultArgMethod";
		
    /** Is used to determine which queue will receive the schedule items.  This queue name is used in the creation of new items, and used in the querying for items if no other query is specified.
     */
    private String queueName = "vaultingQueue"; 
    
    /** The name of the schedule item.
     */
    private String itemName = "DefaultItemName";
    
    /** The item description is used when creating new items.
     */
    private String itemDescription = "Default Item Description";
    
    /** The mode of the panel.
     */
    private int mode = IMMED_ONCE;
    
    /** Currently unused.
     */
    private boolean hasArgs = false;
    
    /** The name of the resource bundle that contains information about the log of a scheduled method.  This name is used by the log view.
     */
    private String logRB = "";
    
    /** The name of the resource bundle that contains information about the schedule dialog.  This name is used by schedule and update dialogs.
     */
    private String schedRB = "wt.scheduler.test.TestResource";

    /** A predefined filter upon which the full creation list should be built. 
     */
	private QuerySpec filter = null;

    private ResourceBundle dateQueryRB = null;
    private String format = null;

	HelpSystem _helpSystem = null;
	HelpContext _helpContext = null;

    /** Retrieve the query filter specified by the caller.
     */
    public QuerySpec retrieveFilter() {
        return filter;
    }

    /** Specify a query filter.
     */
    public void specifyFilter ( QuerySpec filter ) {
        this.filter = filter;
    }

    /** Sets the mode of the panel.
     */
    public void setMode ( int mode ) {
        this.mode = mode;
    }

    /** Gets the mode
     */
    public int getMode ( ) {
        return mode;
    }

    /** Get TargetMethod
     */
    public String getTargetMethod() {
        return targetMethod;
    }

    /** Set TargetMethod, the fully qualified class name followed by the method name.
     */
    public void setTargetMethod ( String targetMethod ) {
        this.targetMethod=targetMethod;
    }
    
    /** Compute the method name.
     */
    public String computeMethodName() {
    	// Takes everything after the last dot; for "a.b.C.m" this gives "m". With no dot,
    	// lastIndexOf gives -1 and the whole string is returned.
    	return targetMethod.substring(targetMethod.lastIndexOf(".")+1);
    }
    
    /** Fully qualified class name
     */
    public String computeClassName() {
    	// Takes everything before the last dot; for "a.b.C.m" this gives "a.b.C". With no dot,
    	// lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
    	return targetMethod.substring(0,targetMethod.lastIndexOf("."));
    }
    
    /**Set the name of the queue 
     */    
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    
    /** get the name of the queue the client uses
     */
    public String getQueueName() {
    	return queueName;
    }
	
    
    public void setschedRB(String schedRB) {
    	this.schedRB =schedRB;
   }
    
    public String getSchedRB() {
    	return schedRB;
    }
    
    public void setLogRB(String logRB) {
    	this.logRB =logRB;
   }
    
    public String getLogRB() {
    	return logRB;
    }
    
    /** Sets the name of the item.
     * @param itemName the name for the item
     */    
    public void setItemName(String itemName) {
	    this.itemName = itemName;
    }
    
    public String getItemName() {
        return itemName;
    }
    
    /** Sets the description of the item.
     * This is used to initialize the description in the item on creation.
     * @param itemDescription the string description for the item
     */
    public void setItemDescription(String itemDescription) {
	    this.itemDescription=itemDescription;
    }
    
    public String getItemDescription() {
        return itemDescription;
    }
    
    /** In response to a refresh of any kind, this will ensure
     *  the list of ScheduleItem is up-to-date
     */
    @Override
    public void refreshList() {
        fillList();
    }
    
    private void localize() {
    	
    	try
        {
        	if (_beanRB == null || dateQueryRB ==null || format ==null)
        	{
        		_beanRB = ResourceBundle.getBundle(BEAN_RESOURCE, getContext().getLocale());
               dateQueryRB = ResourceBundle.getBundle("wt.query.dateHelperResource",
                                              WTContext.getContext().getLocale());  
               format = (String)dateQueryRB.getStringArray("minute")[0];
		    }
        
        	refreshButt.setText(_beanRB.getString("100"));
        	createButt.setText(_beanRB.getString("105"));
        	viewButt.setText(_beanRB.getString("102"));
        	updateButt.setText(_beanRB.getString("101"));
        	logButt.setText(_beanRB.getString("104"));
        	deleteButt.setText(_beanRB.getString("103"));
        	cancelButt.setText(_beanRB.getString("106"));
         
        
        	refreshButt.setFont(crossLocaleFont);
        	createButt.setFont(crossLocaleFont);
        	viewButt.setFont(crossLocaleFont);
        	updateButt.setFont(crossLocaleFont);
        	logButt.setFont(crossLocaleFont);
        	deleteButt.setFont(crossLocaleFont);
        	cancelButt.setFont(crossLocaleFont);
        
        	initHeadings();	
        }
        catch (MissingResourceException mre)
        {
        	mre.printStackTrace();
        }
        catch (WTException wt)
        {
        	wt.printStackTrace();
        }
        
        catch (PropertyVetoException pve)
        {
        }
    }
    
    private void initHeadings() throws MissingResourceException, WTException 
    {
    	ResourceBundle _arguments = null;
    	
    	String extraHeading = null;
    	
    	try
    	{
    		_arguments = ResourceBundle.getBundle(getLogRB(), getContext().getLocale());
    	}
    	catch (MissingResourceException mre)
    	{
    		// Without a log resource bundle there is no extra heading.
    		_arguments = null;
    	}
    	
		try
		{
		    extraHeading = (_arguments == null) ? null : _arguments.getString("schedulelogheader");

		    // An empty entry means no extra heading.
		    if (extraHeading == null || extraHeading.equals(""))
		    {
		        extraHeading = null;
		    }
		}
		catch(MissingResourceException mre)
		{
        	try
        	{
        		// No header entry, so describe the first argument of the target method instead.
        		Method targMethod = computeMethod();
				if (targMethod == null)
				{
					throw new WTException(_beanRB.getString("300"));
				}
        		
				extraHeading = computeArgDisplayName (targMethod.getParameterTypes());        			
        	}
		  catch (ClassNotFoundException cnfe)
		  {
			 		 new MessageDialog(this, true, cnfe.getLocalizedMessage()).show();					
		  }
		  catch (IllegalAccessException iae)
		  {
			 		 new MessageDialog(null, true, iae.getLocalizedMessage()).show();					
		  }
		  catch (InstantiationException ie)
		  {
			 		 new MessageDialog(this, true, ie.getLocalizedMessage()).show();					
		  }
		  catch (WTIntrospectionException wtie)
		  {
			 		 new MessageDialog(this, true, wtie.getLocalizedMessage()).show();							
		  }
		}
	    
		// The divisor is the index of the hidden id column: 3 columns shown without the extra
		// heading, 4 with it. The arrays get divisor+1 entries to hold that id column too.
		int divisor = (extraHeading == null) ? 3 : 4;
		
		String [] headings = new String[(divisor+1)];

        if(divisor>3)
           headings[0] = (extraHeading);

        if(_beanRB ==null)
           _beanRB=ResourceBundle.getBundle(BEAN_RESOURCE, getContext().getLocale());
        
		// With an extra heading the fixed headings shift right by one and take indexes 1..3;
		// without it they take 0..2, so the last visible heading is always at divisor-1.
		headings[divisor-3] = _beanRB.getString("200");
		headings[divisor-2] = _beanRB.getString("201");
		headings[divisor-1] = _beanRB.getString("500");
		// The id column gets an empty heading, because getListItem and addListItems rely on the
		// last column holding the object id.
		headings[divisor] = "";
		
		try
		{
			String [] colSizes = new String[divisor+1];
			
			int totalColSize = 0;
		
			// A stored size of zero means the column was never sized, so the visible width is
			// split evenly. Otherwise the width is worked out as the current size minus the
			// running total of the earlier columns.
			for (int i=0;i<schedList.getNumberOfCols();i++)
			{
				int colSize = schedList.getColumnSize(i);
				
				int this_size = 0;
				
				if (colSize == 0)
				{
					// we have to calculate the division
					this_size = defaultColumnSize((divisor));
				}
				else
				{
					
					this_size = colSize - totalColSize;
					totalColSize+= this_size;
				}
				colSizes[i] = new Integer(this_size).toString();
			}
			
			// When the list has fewer columns than headings, the column count is raised first;
			// otherwise setColumnSizes and setHeadings would not match the column count.
			if (schedList.getNumberOfCols() < (divisor+1))
			{
				// reset the number of columns
				schedList.setNumberOfCols(divisor+1);
				colSizes[divisor-1] = new Integer(defaultColumnSize((divisor))).toString();
			}
			
			// The last column holds the object id and stays hidden.
			colSizes[divisor] = new String("0");


			schedList.setFont(crossLocaleFont);			
			schedList.setColumnSizes(colSizes);
			schedList.setHeadings(headings);
		}
           catch (PropertyVetoException e)
		   {
		   	    new MessageDialog(this, true, e.getLocalizedMessage()).show();			
		   }
    	}
    
    
    private int defaultColumnSize(int divisor) 
    {
	// Gives an even share of the list's pixel width; at width 813 with divisor 3 each column gets
	// 271. Before the list is laid out the width may be 0, and then every column size is 0.
	return schedList.getBounds().width/divisor;	
    }
    
    
    private Method computeMethod() throws ClassNotFoundException
    {
		// Takes the first public method whose name matches, inherited ones included. With
		// overloads, which one is found depends on the order returned by getMethods. Returns null
		// when none matches.
		Class targClass = Class.forName(computeClassName());				
		Method [] methods = targClass.getMethods();
		
		Method m = null;
		
        for (int i=0;i<methods.length;i++)
        {
        	if (0 == methods[i].getName().compareTo(computeMethodName()))
        	{
        		m=methods[i];
        		break;
        	}
        }
    	
 	    return m;
    }
    
    private String computeArgDisplayName(Class [] argTypes) throws	InstantiationException, IllegalAccessException, WTIntrospectionException
    {
		String extraHeading = null;
		
		// No arguments, so there is nothing to describe
		if (argTypes == null || argTypes.length == 0)
		{
			return extraHeading;
		}			

		
		// The first parameter type must have a public no-argument constructor. If it is an
		// interface, abstract class or primitive, InstantiationException is thrown and the caller
		// shows it in a dialog.
		Object m = argTypes[0].newInstance();
		
		if (m instanceof WTObject)
		{
			if (m instanceof wt.scheduler.ScheduleHistory)
			{
				extraHeading = null;
			}
			else
			{
		        // this method has an argument, but we want the object's data.
		        extraHeading = WTIntrospector.getClassInfo(argTypes[0]).getDisplayName();
			}
		}
		else
		{
			String str = m.getClass().getName();
			
			int classIndex = str.lastIndexOf(".");
			
			// The substring drops the leading dot, so "java.lang.String" gives "String".
			extraHeading = str.substring(classIndex+1);
		}
 		 
		return extraHeading;
    }
    

    
    
    /**
     * Appends one row per fetched item. Row index is found-1, and the id of each item is stored in
     * the hidden last column so later lookups can find the item in _schedItems.
     */
    private void addListItems()
    {
    	try
    	{
           int found = 0;
           // Read once before the loop; the offsets col-2, col-3 and col-4 assume initHeadings has
           // already set the column count.
           int col = schedList.getNumberOfCols();
           
           for (Enumeration e = fetchItems(); e.hasMoreElements(); )
           {
           	  ScheduleItem item = (ScheduleItem) e.nextElement();
              found++;
              
              // add the item to the list
              
             _schedItems.put(getObjID(item), item);
                     
              // The hidden last column keeps the object id of the row.
              
              schedList.addTextCell(found-1,col-1,getObjID(item).toString());
              
              for (Enumeration e1 = SchedulingHelper.service.getItemMethodArgs(item); e1.hasMoreElements(); )
			  {
                  ScheduleMethodArg methodArg = (ScheduleMethodArg) e1.nextElement();
				  // Only the argument with sequence number 0 fills the first column.
				  if (methodArg.getSequenceNumber() == 0)
				  {
				  	Object sourceObj = methodArg.getMethodArgument().getObject();
				  	
				  	if (sourceObj instanceof WTObject)
				  	{
                         WTObject wto = (WTObject)sourceObj;
						  
						schedList.addTextCell(found-1,0,wto.getDisplayIdentifier().toString());
                       }
				  	else
				  	{
				  		schedList.addTextCell(found-1,0,sourceObj.toString());
				  	}						  
				 }
			  }
              
              item.getCurrentRunCount();
              
              long timeToBeRun = item.getToBeRun();
			  long p = item.getPeriodicity();
	         
              boolean canceled = item.getIsCancelled();
              

              String tmp=null;

              // this is the case of a periodic item
              if (timeToBeRun < 0 && ! canceled)
              {
                  // set the item state
                  schedList.addTextCell(found-1,col-4,periodicityToString(p));
                  	
				  // set the next time
				  
				  computeNextTime(item.getCurrentNextTime(),(found-1));
				  				  		
				  // set the status		
		
		  			
				  tmp = getLastStatus (item);
       
        		  if (tmp == null)
        	      {
        	      	tmp="";
        	      	schedList.addTextCell(found-1, col-2, tmp);
        	      }				  
        	      else
        	      {
        	      	schedList.addTextCell(found-1, col-2, tmp);
        	      }
		  }
		  else if (timeToBeRun == 1 && !canceled) // This is the case of an immediate item
		  {
		  	        schedList.addTextCell(found-1, col-4, _beanRB.getString("503"));
		  	        schedList.addTextCell(found-1, col-3, "***");
		  				  			    
		            tmp = getLastCode(item);
		  			    
		  			if (tmp == null)
                	{
				  		tmp= "";
                    }			
					
					if (0 == tmp.compareTo("COMPLETED"))
					{
							schedList.addTextCell(found-1, col-2, _beanRB.getString("301"));
					} 
					else
					{	 			
            		  	schedList.addTextCell(found-1, col-2, getLastStatus(item));
            		  	
           				// A next time is shown only while the item is still waiting or running;
           				// finished or failed immediate runs leave that cell empty.
           				if (0 == tmp.compareTo("EXECUTING") || 0 == tmp.compareTo("READY"))
           				{
            			    computeNextTime(item.getCurrentNextTime(), (found-1));
							  
                        }
		  			}
		  }
		  else if (canceled)
		  {
		  	  schedList.addTextCell(found-1,col-4,"");
		  	  schedList.addTextCell(found-1,col-2,getLastStatus(item));
          }
        }
         }
         catch (QueryException qe)
     	 {
        	 new MessageDialog(null, true, qe.getLocalizedMessage()).show();		
         }
         catch (WTException wte)
         {
             new MessageDialog(this, true, wte.getLocalizedMessage()).show();			
         }
         
    }
    
    /**
     * Returns "" when the item has no history, so callers can compare the result without a null
     * check. It can still be null if the last entry's code is null.
     */
    private String getLastCode (ScheduleItem item)
    {
    	SchedStatusInfo statusEntry = getLastStatusEntry(item);
    	
    	if (statusEntry == null)
    	{
    		return "";
    	}
    	
    	return statusEntry.getCode();    	
    }
    
    /**
     * Walks every history to find the last one the service returns. Returns null when there is no
     * history or when the lookup fails, and a failure is shown in a dialog.
     */
    private SchedStatusInfo getLastStatusEntry (ScheduleItem item)
    {
    	try
	    {    	
           SchedStatusInfo statusEntry = null;
           
           ScheduleHistory curr,last = null;
        
           for (Enumeration e1 = SchedulingHelper.service.getItemHistories(item); e1.hasMoreElements(); )
           {
          	 curr = (ScheduleHistory) e1.nextElement();
             last = curr;
           }
          	
           if (last == null)
           {
           	  return null;
           }
            
                   
           statusEntry = last.getInstanceStatus();

           return statusEntry;          
        }
	    catch (WTException wte)
        {
   	    	new MessageDialog(this, true, wte.getLocalizedMessage()).show();      	
        }
        
        return null;
    }

    private String getLastStatus (ScheduleItem item)
    {
    	SchedStatusInfo statusEntry = getLastStatusEntry(item);
    	
    	
    	if (statusEntry == null)
    	{
    		// Returns "" when there is no status, but null when a status exists without a summary
    		// message.
    		return "";
    	}
    	
    	WTMessage message = statusEntry.getSummaryMessage();
    	String translatedMessage = null;
    	
    	if (message != null)
    	{
    		translatedMessage = message.getLocalizedMessage();
    	}
    	
        return translatedMessage;    	
    }
    
    /**
    *  Handy method to get the id, only to be used if you KNOW 
    *  the object is persistent and SURE that the id won't
    *  change anymore.
    */  
    private Long getObjID (WTObject obj)
    {   
        Long objLong = new Long (
        		PersistenceHelper.getObjectIdentifier (obj).getId());
        return objLong;
    }
    
    /** Fills up the list with all of the queue's ScheduleItems.
     */    
    public void fillList()
    {
    	// The context is set for the whole refresh so that server calls and bundle lookups use
    	// this panel's locale, and the finally clears it again.
    	try
        {
    		setContext(true);

    		// Save the selected (if any)
    		int sel = schedList.getSelectedRow(); 
    		
            // Headings must be rebuilt before rows are added, because addListItems places cells by
            // the column count.
            initHeadings();

    		schedList.clear();
        	_schedItems.clear();

        	addListItems();

            // Restores the old selection only when the row still exists after reloading; otherwise
            // the first row is selected if there is one.
            if (sel != -1 && sel <  schedList.getNumberOfRows())
            {
            	// Be sure to be within the range
            	schedList.setSelectedRow(sel);
            }
            else if (0!=schedList.getNumberOfRows())
            {
            	schedList.setSelectedRow(0);
            }
            
            enableWidgets();
       }
       catch (QueryException qe)
	   {
          new MessageDialog(null, false, qe.getLocalizedMessage()).show();
          return;
       }
       catch (WTException wtE)
       {
          new MessageDialog(this, true, wtE.getLocalizedMessage()).show();
       }
       finally
       {
       	setContext(false);
       }
   }
   
	private void computeNextTime(Timestamp nextRunTimeTS,long row)
	{
		WTContext.getContext().getLocale();

		Timestamp nextRunTime = nextRunTimeTS;

		String nextTime = "";

		if (nextRunTime != null)
		{
			nextTime = WTStandardDateFormat.format(nextRunTime,format);
		}
		// Writes into the next-time column, which sits just before the status column.
		schedList.addTextCell((int) row,schedList.getNumberOfCols()-3,nextTime);
	}
 
    private void enableWidgets()
    {
		 // View, log and delete only need some row to exist. Update and cancel also require the
		 // selected item to be active.
		 boolean state = (schedList.getNumberOfRows() !=0 );
        
		 
         viewButt.setEnabled(state);
         logButt.setEnabled(state);
         deleteButt.setEnabled(state);
        
         state = isCurrentSelectionActive();
        
        
         updateButt.setEnabled(state);
         cancelButt.setEnabled(state);
    }
    
    private boolean isCurrentSelectionActive()
    {
    	int sel = schedList.getSelectedRow();
    	
    	if (sel == -1)
    	{
    		return false;
    	}
    	
        ScheduleItem item = getListItem(sel);
       
        String lastCode = getLastCode(item);
       
        // An executing item counts as active even if it is cancelled. Only a completed item, or a
        // cancelled item that is not executing, counts as inactive.
        if ("EXECUTING".equals(lastCode))
        {
        	return true;
        }
        else if ("COMPLETED".equals(lastCode))
        {
      	    // The method completed
 			return false;        	 
        }
        else
        {
        	// The method may not ever be executing or executed.  The only thing 
        	// to check is if the item has been canceled.
        	
        	 if (item.getIsCancelled())
			 { 			
            	return false;
     		}
     		else
     		{
     			return true;
        	}
        } 
    }
    
	private Enumeration fetchItems() throws QueryException, WTException
	{
    	Enumeration queryResultsEnumeration=null;
    	QuerySpec qSpec = null;

        // Without a caller filter, the query matches this panel's queue, target class and target
        // method, with the newest start date first.
        if (null == retrieveFilter())
        { 
            // There is no filter the caller can use, so lets perform the query.
            qSpec = new QuerySpec(ScheduleItem.class);
            qSpec.appendWhere(new SearchCondition(ScheduleItem.class,
                                                 "queueName",
                                                 "=", getQueueName()));
            qSpec.appendAnd();
	        qSpec.appendWhere(new SearchCondition(ScheduleItem.class,
                                                 "targetClass",
                                                 "=", computeClassName()));
            qSpec.appendAnd();
	        qSpec.appendWhere(new SearchCondition(ScheduleItem.class,
                                                 "targetMethod",
                                                 "=", computeMethodName()));

            // Order by start date.
	        ClassAttribute scCA3 = new ClassAttribute(ScheduleItem.class,
                                                 "startDate");
	        qSpec.appendOrderBy(new OrderBy(scCA3, false),
                           qSpec.getFromClause().getPosition(ScheduleItem.class)); 
		}
        else
        {
            // Use the caller's defined filter
            qSpec = retrieveFilter();
    	}

    	// Query failures come back as exceptions, and fillList or addListItems turns them into a
    	// dialog.
    	queryResultsEnumeration = SchedulingHelper.service.getScheduleItems(qSpec);

	    return queryResultsEnumeration;
    }

	/**
	 * Breaks a number of seconds into weeks, days, hours, minutes and seconds. For example, 90061
	 * gives 1 day, 1 hour, 1 minute and 1 second. Seconds are shown only when less than a minute
	 * is left, so 3601 shows just 1 hour.
	 */
	private String periodicityToString (long periodicity)
	{
		long minute = 60;
		long hour = 3600;		
		long day = 24 * hour;
		long week = 7 * day;
		
		String readableForm = "";
		
		if (periodicity >= week)
		{
			long weeks = periodicity/week;
			// The week and day labels are joined to the number with no space, unlike the hour,
			// minute and second labels.
			readableForm+=(weeks + _beanRB.getString(
				weeks==1? "403":"402") + " ");
			periodicity-=(weeks*week);
		}
		
	    if (periodicity >= day)
		{
			long days = periodicity/day;
			if (days!=0)
			{
				readableForm+= days + _beanRB.getString(days==1?"405":"404") + " ";
			}
			periodicity-=days*day;
		}
		
		if (periodicity >= hour)
		{
			long hours = periodicity/hour;			
			if (hours!=0)
			{
				readableForm+=hours + " " + _beanRB.getString(hours==1?"409":"408") + " ";
			}
			
			periodicity-=(hours*hour);
		}
		
 		 if (periodicity >= minute)
		 {
			long minutes = periodicity/minute;			

			if (minutes!=0)
			{
				readableForm+=minutes + " " +_beanRB.getString(minutes==1?"407":"406")+ " " ;
			}
						
			periodicity-=(minutes*minute);			
		}
		else
		{
			if (periodicity !=0)
			{
 				long seconds = periodicity;
				readableForm+=seconds + " " + _beanRB.getString(seconds==1?"410":"411");							
			}
		}	


		return readableForm;
	}
	
   private WTContext getContext()
    {
        WTContext ctx = null;

        // Prefers the context of the thread group captured at construction, and falls back to the
        // current thread's context.
        if ( _contextGroup != null )
            ctx = WTContext.getContext(_contextGroup);
        if (ctx == null)
            ctx = WTContext.getContext();

        return ctx;
    }

    /**
     * Passing true binds the panel's context, through its thread group when known. Passing false
     * always clears it, so each true must be matched by a false in a finally block.
     */
    private void setContext(boolean set)
    {
        if ( set )
            if ( _contextGroup != null )
                WTContext.setContextGroup(_contextGroup);
            else
                WTContext.setContext(this);
        else
            WTContext.setContext(null);
    }
	
	private void initializeHelp()
	{
		try
		{
			_helpContext = new NFHelpContext(this, getHelpSystem(), "SchedPanel");
			_helpContext.addComponentHelp(createButt,"Create"); //$NON-NLS-1$
			_helpContext.addComponentHelp(refreshButt,"Refresh"); //$NON-NLS-1$
			_helpContext.addComponentHelp(viewButt,"View"); //$NON-NLS-1$
			_helpContext.addComponentHelp(updateButt,"Update"); //$NON-NLS-1$
			_helpContext.addComponentHelp(logButt,"Log"); //$NON-NLS-1$
			_helpContext.addComponentHelp(cancelButt,"Cancel"); //$NON-NLS-1$
			_helpContext.addComponentHelp(deleteButt,"Delete"); //$NON-NLS-1$
			_helpContext.addComponentHelp(schedList,"List");


		} catch (Exception e)
		{
			new MessageDialog(this, true, e.toString()).show();
		}

	}

	/**
	 * This method will add an instance of <code>PropertyChangeListener</code> and
	 * will be notified when there are updates to the help usage by the user.
	 * The object implementing the <code>Property ChangeListener</code> interface
	 * must provide it own implementation for the 
	 * <code>propertyChange(PropertyChangeEvent evt)</code> method.  
	 * <p> 
	 * Example:<BR>
	 * <code>
	 * helpContext.addPropertyListener ( new PropertyChangeListener() 
	 * 
	 * public void propertyChange(PropertyChangeEvent evt)
	 * {
	 *   String helpTopic = (String) evt.getNewValue();
	 *   updateStatus (helpTopic); 
	 * } 
	 * 
	 * });
	 * updateStatus - method implemented elsewhere that will handle
	 * the help topic that has newly been accessed </code>
	 * </p>
	 * @see        java.beans.PropertyChangeListener
	 */
	public synchronized void addHelpListener(PropertyChangeListener pcl)
	{
		// The help context is created on first use, so listeners can be added before help was ever
		// opened.
		if (_helpContext == null)
		{
			initializeHelp();
		}
		_helpContext.addPropertyChangeListener(pcl);
	}
	/**
	 * Remove the <code>PropertyChangeListener</code> object from the 
	 * Help Listener collection.  
	 * @see        java.beans.PropertyChangeListener 
	 */
	public synchronized void removeHelpListener(PropertyChangeListener pcl)
	{
		if (_helpContext != null)
		{
			_helpContext.removePropertyChangeListener(pcl);
		}
	}
	
	/**
	 * This method will return the <code>HelpContext</code> object to which this 
	 * object is associated with.
	 *  
	 * @return HelpContext - the help context for this object. 
	 */
	public HelpContext getHelpContext()
	{
		return _helpContext;
	}
	
    /**
    * Returns the help system, creating it on first use.
    * @return HelpSystem - the help system of this panel.
    */
   public HelpSystem getHelpSystem()
   {
		if (_helpSystem == null)
		{
			initHelpSystem();
	   }
	   return _helpSystem;
   }
    
    
    /** Creates the help system once and registers it in the context
     *  under "HelpSystem".
     */
	private void initHelpSystem()
    {
		try 
		{
	        ResourceBundle rb = null;

			// Checked again here so the help system is built and put into the context only once.
			if (_helpSystem == null)
			{
	            rb = ResourceBundle.getBundle("wt.clients.scheduler.SchedPanelHelpRB", WTContext.getContext().getLocale());
	            
				_helpSystem = new NFHelpSystem("scheduler",  //$NON-NLS-1$
						   getContext().getAppletContext(), 
						   getContext().getCodeBase(), 
						   "OnlineHelp", rb); //$NON-NLS-1$
						   
				getContext().put("HelpSystem",_helpSystem);
				}
		}
		catch (Exception e)
		{
			new MessageDialog(this, true, e.getLocalizedMessage()).show();
		}
	}
		
   private void stopHelp()
   {
		if (_helpContext != null)
		{
			_helpContext.stopIt();
		}
	}

    LabelButton refreshButt = new LabelButton();

    LabelButton createButt = new LabelButton();

    LabelButton viewButt = new LabelButton();

    LabelButton updateButt = new LabelButton();

    LabelButton deleteButt = new LabelButton();

    LabelButton logButt = new LabelButton();

    LabelButton cancelButt = new LabelButton();

    public SchedPanel()
    {
		// The thread group is captured now so that later event-thread calls can bind the same
		// context.
		_contextGroup = WTContext.getContext(this).getThreadGroup();

        setLayout(new GridBagLayout());

		crossLocaleFont = FontUtility.getCrossLocaleFont(new Font("Dialog",Font.PLAIN,11),WTContext.getContext(this).getLocale());
		setFont(crossLocaleFont);
		
		schedList.setFont(crossLocaleFont);	
  		
        getInsets();
		setSize(936,241);

		try
		{
			schedList.setHeadingFont(crossLocaleFont);			
        }
		catch (PropertyVetoException e)
        {
	        }

		try
		{
			schedList.setCellFont(crossLocaleFont);			
        }
			
		catch (PropertyVetoException e)
        {
	        }

		try
		{
 			// Placeholder headings are used until localize replaces them through initHeadings.
 			String[] headings = new String [3];
			headings[0] = "DEF_OBJECT";
			headings[1] = "DEF_FREQ";
			headings[2] = "DEF_NEX_OCCURENCE";

			schedList.setHeadings(headings);
        }
		catch (PropertyVetoException e)
        {
	        }
		
        add (schedList, new GridBagConstraintsD(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 15, 0), 310, 116));
        schedList.setBackground(Color.white);
    	schedList.setBounds(5,0,813,226);

        // Seven rows, one for each button, with a 10-pixel gap; the setBounds values below follow
        // the same 31-pixel step.
        buttPanel.setLayout(new GridLayout(7, 1, 0, 10));
        add(buttPanel, new GridBagConstraintsD(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 17, 0, 16), 0, -3));
		buttPanel.setBounds(835,15,85,211);

		try
		{
			refreshButt.setText ("DEF_REFRESH");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(refreshButt);
		refreshButt.setBounds(0,0,85,21);

		try
		{
			createButt.setText ("DEF_CREATE");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(createButt);
		createButt.setBounds(0,31,85,21);

		try
		{
			viewButt.setText ("DEF_VIEW");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(viewButt);
		viewButt.setBounds(0,62,85,21);

		try
		{
			updateButt.setText ("DEF_UPDATE");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(updateButt);
		updateButt.setBounds(0,93,85,21);

		try
		{
			deleteButt.setText ("DEF_DELETE"); 
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(deleteButt);
		deleteButt.setBounds(0,124,85,21);

		try
		{
			logButt.setText ("DEF_LOG");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(logButt);
		logButt.setBounds(0,155,85,21);

		try
		{
			cancelButt.setText ("DEF_CANCEL");
        }
		catch (java.beans.PropertyVetoException e)
        {
        }
        buttPanel.add(cancelButt);
		cancelButt.setBounds(0,186,85,21);

		SymAction lSymAction = new SymAction();

		createButt.addActionListener(lSymAction);
		logButt.addActionListener(lSymAction);
		deleteButt.addActionListener(lSymAction);
		viewButt.addActionListener(lSymAction);
		updateButt.addActionListener(lSymAction);
		refreshButt.addActionListener(lSymAction);
		cancelButt.addActionListener(lSymAction);
		schedList.addActionListener(lSymAction);

        SymItem lSymItem = new SymItem();
		schedList.addItemListener(lSymItem);
		
		RefreshService refreshService = RefreshService.getRefreshService ();
		// Registering here means any refresh broadcast reloads this list through refreshList.
		refreshService.addRefreshListener (this);		

		// localize needs the buttons and list to exist, so it runs last. It also loads the format
		// used for every date cell and dialog.
		localize();
		initializeHelp();
    }

    WTMultiList schedList = new WTMultiList();
    Panel buttPanel = new Panel();

    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if (object == createButt)
                createButt_ActionPerformed(event);
			else if (object == logButt)
                logButt_ActionPerformed(event);
			else if (object == deleteButt)
            	    deleteButt_ActionPerformed(event);
			else if (object == viewButt)
                viewButt_ActionPerformed(event);
			else if (object == updateButt)
                updateButt_ActionPerformed(event);
			else if (object == refreshButt)
    		    refreshButt_ActionPerformed(event);
			else if (object == cancelButt)
				cancelButt_ActionPerformed(event);
			else if (object == schedList)
         		schedList_actionPerformed(event);
		}
    }
    
    class SymItem implements ItemListener
    {
    	public void itemStateChanged(ItemEvent event)
    	{
    		Object object = event.getSource();
    		
    		if (object == schedList)
    		{
    			schedList_itemPerformed(event);
    		}
    	}
    }

    void createButt_ActionPerformed(java.awt.event.ActionEvent event)
    {
    	try
    	{
    		setContext(true);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

             // Both designs will support two different modes.
             SchedInfo schedInfo = new SchedInfo(
                                                    getTargetMethod(),
                                                    getQueueName(),
						                            getMode(),
                                                    getSchedRB()
                                                );
	    
               // This allows the user to select a time for the item (frame mode 2: create)
               new GenericSchedTimeFrame(2,
                             schedInfo,format).setVisible(true);
	    }
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);
		}
    }

    void logButt_ActionPerformed(java.awt.event.ActionEvent event)
    {
    	try
    	{
    		setContext(true);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            int sel = schedList.getSelectedRow();
			if (sel!=-1)
			{      
				ScheduleItem item = (ScheduleItem)getListItem(sel);

				GenericLogInfo logInfo = new GenericLogInfo(item,
                                                    getLogRB(),
                                                    schedList.getCellText(
                                                       sel,0)
                                                   );
				new GenericLogView(logInfo,format).setVisible(true);
			}
	    }
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);
		}
    }

	/**
	 * Maps a row to its item through the id kept in the hidden last column. A row of -1 or a
	 * non-numeric cell throws, and an id from an older fill gives null.
	 */
	private ScheduleItem getListItem(int sel)
	{
		int col = schedList.getNumberOfCols() -1;
		String tmp = schedList.getCellText(sel,col);
		Long objLong = new Long (tmp);
		return (ScheduleItem) _schedItems.get(objLong);
	}

	void deleteButt_ActionPerformed(java.awt.event.ActionEvent event)
	{
			try
			{
				setContext(true);
			
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// Like view and log, nothing is done when no row is selected.
				int sel = schedList.getSelectedRow();
				if (sel == -1)
				{
					return;
				}
				ScheduleItem item = (ScheduleItem) getListItem(sel);
	           
				
				if (isItemRunning(item))
				{
					new MessageDialog(this, true, _beanRB.getString("505")).show();					
					
					// to clear out the notion that it was selected
					fillList();
					return;
				}
	           
	        
				OkCancelDialog okCancel = new OkCancelDialog(this, true,_beanRB.getString("302"));
				
				okCancel.show();
				
				int action = okCancel.getAction();
				
				if (action == OkCancelDialog.OK)
				{
					// Cancel first, then re-read the item before deleting. This is because
					// cancelItem may change the stored item, and deleting a stale copy could fail.
					item = (ScheduleItem) PersistenceHelper.manager.refresh(item);
					
					SchedulingHelper.service.cancelItem(item);
					
					item = (ScheduleItem) PersistenceHelper.manager.refresh(item);
					
					PersistenceHelper.manager.delete(item);
					
					fillList();
				}
			}
        	catch (WTException wt)
        	{
          		new MessageDialog(this, true, wt.getLocalizedMessage()).show();			
				
        	}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
				
				setContext(false);	 
			}
			
        

    }

    void viewButt_ActionPerformed(java.awt.event.ActionEvent event)
    {

    	try
    	{
    	   setContext(true);
			
		   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		   
       
           int selRow = schedList.getSelectedRow();
		   if (selRow== -1)
		   {
           	 return;
		   }
           
           ScheduleItem item = (ScheduleItem)getListItem(selRow);
    
           SchedInfo schedInfo = new SchedInfo(item,getMode(),
                                                   getSchedRB());
                  
   
           // frame mode 0: view
           new GenericSchedTimeFrame(0,schedInfo,format).setVisible(true);
   	    }
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);
		}
    }
    
    private boolean isItemRunning(ScheduleItem item)
    {
    	String code = getLastCode(item);
		
		// With no history the code is "", so this branch only runs when the last status code is
		// null. In that case the item is treated as running.
		if (code == null)
		{
			return true;
		}

		if (code.equals("EXECUTING"))
		{
			   return true;
		}
		
		return false;
	}

    void updateButt_ActionPerformed(java.awt.event.ActionEvent event)
    {
    	try
    	{
    	    setContext(true);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
     	    
     
            ScheduleItem item = (ScheduleItem)getListItem(schedList.getSelectedRow());

			// frame mode 1: update, 0: view only while the item is running
			int timeFrameMode = 1;
			
			// A running item opens in view mode, and the user is told why it cannot be edited.
			if (isItemRunning(item))
			{
				timeFrameMode = 0;
			}
			
			if (timeFrameMode == 0)
			{
				   new MessageDialog(this, true, _beanRB.getString("504")).show();
			}
            SchedInfo schedInfo = new SchedInfo(item,getMode(),
                                                   getSchedRB());
                  
   

            new GenericSchedTimeFrame(timeFrameMode,schedInfo,format).setVisible(true);
	    }
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);	 
		}
    }

    void refreshButt_ActionPerformed(java.awt.event.ActionEvent event)
    {
    	try
    	{
    	  setContext(true);
			
		  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	  
	      int sel = schedList.getSelectedRow();

	      // fillList saves the selection after this clear, so the saved row is lost. The selection
	      // is therefore restored again here, using the value read earlier.
	      schedList.clear();
          fillList();

          if (sel != -1 && sel <  schedList.getNumberOfRows())
          	{
          		schedList.selectRow(sel);
          	}
    	}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);    
		}
    }

    void cancelButt_ActionPerformed(java.awt.event.ActionEvent event)
    {
    	try
        {
    		   setContext(true);
			
			   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		 
    		   ScheduleItem item = (ScheduleItem) getListItem(schedList.getSelectedRow());
    		   
    		   // When the item is running, a warning is put before the confirm text.
    		   String msg = new String();
    		    
    	    	if (isItemRunning(item))
    	    	{
    	    		String infoMsg = _beanRB.getString("507");
    	    		
    	    		msg = infoMsg +" ";
    	    	}
    		   
    		   msg+=_beanRB.getString("303");
    		   
    	       OkCancelDialog okCancel = new OkCancelDialog(this, true,msg);
    	     				
    	       okCancel.show();
				
    	       int action = okCancel.getAction();
				
    	       if (action == OkCancelDialog.OK)
    	       {
				   SchedulingHelper.service.cancelItem(item);
    		   }
    		   else
    		   {
    			    // Returning here skips the reload; the finally block still restores the cursor
    			    // and the context.
    			    return;
    		   }

               fillList();
    		  
        }
    	catch (ObjectNoLongerExistsException onlee)
    	{
    		new MessageDialog(this, true, onlee.getLocalizedMessage()).show();						
    	}
        catch (WTException wtE)
        {
        	new MessageDialog(this, true, wtE.getLocalizedMessage()).show();						
        }
		finally
		{
			setCursor(Cursor.getDefaultCursor());
			
			setContext(false);    
		}
    }

    void schedList_actionPerformed(java.awt.event.ActionEvent event)
    {
    	try
    	{
    		setContext(true);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		
     	 	 // A double-click or enter on a row opens the update dialog, which switches to view
     	 	 // mode if the item is running.
     	 	 updateButt_ActionPerformed(null);
	    }
		finally
	    {
		 setCursor(Cursor.getDefaultCursor());
		
		 setContext(false);    
	    }
    }
	
    void schedList_itemPerformed(java.awt.event.ItemEvent event)
    {
    	enableWidgets();
    }
}
