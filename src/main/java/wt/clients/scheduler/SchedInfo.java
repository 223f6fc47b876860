/*
 * Holds what the scheduler UI edits for one scheduled call: a "class.method" target, queue, name,
 * description, bundle name, filter, timing, period, start date and method arguments. It is built
 * in one of two ways. From an existing ScheduleItem, it copies the item's fields and fetches its
 * stored arguments from the scheduling service. From a target string and queue name, it derives
 * the arguments by reflection on the target method. Service and reflection failures are shown in a
 * modal MessageDialog rather than thrown, so the object can come out partly filled.
 */
package wt.clients.scheduler;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import wt.clients.gui.MessageDialog;
import wt.fc.WTObject;
import wt.query.QuerySpec;
import wt.scheduler.PersistantArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.util.WTException;

public class SchedInfo
{
    public static final int IMMED_ONCE = 0;
    public static final int ONSTART_PERIODIC = 1;

	private String _targMethod      = null;
	private String _queueName       = null;
	private String _itemName        = "Default Name";
	private String _itemDescr       = "Default Descr";
	private String _rb              = null;
	private QuerySpec _filter       = null;
	private int    _startupTiming   = IMMED_ONCE;
	/**
	 * This default applies only to objects built from strings; the ScheduleItem constructor
	 * overwrites it with the item's periodicity.
	 */
	private long   _period          = 60;
	private Timestamp _startDate    = null;
	private ScheduleMethodArg _args[] = null;
    private ScheduleItem _theItem   = null;


    public SchedInfo(ScheduleItem si, int startupTiming, String rBundle)
    {
        _startupTiming = startupTiming;

        // pull out the key pieces of information that the Scheduler
        // UI deals with
        _queueName = si.getQueueName();

        String targetClass = si.getTargetClass();
        // For class "a.B" and method "run" this gives "a.B.run", the same form that
        // generateMethodArgs splits at the last dot.
        _targMethod = targetClass + "." + si.getTargetMethod();

        _startupTiming = startupTiming;
        _period        = si.getPeriodicity();
        _startDate     = si.getStartDate();
        _rb        = rBundle;
        _theItem       = si;

        try
        {
            Enumeration argnum = SchedulingHelper.service.getItemMethodArgs(si);

            Vector avec = new Vector();
            while(argnum.hasMoreElements())
                avec.addElement(argnum.nextElement());

            // Arguments go in by sequence number, not arrival order, so sequence numbers must be 0
            // to n-1 with no gaps; for example, sequences 2, 0, 1 land at indices 2, 0, 1.
            _args = new ScheduleMethodArg[avec.size()];

            // place each argument at its sequence number
            for(int ii = 0; ii < avec.size(); ii++)
            {             
                ScheduleMethodArg abc = (ScheduleMethodArg)avec.elementAt(ii);
                _args[abc.getSequenceNumber()] = (ScheduleMethodArg)avec.elementAt(ii);
            }

        }
        catch(WTException wt)
        {
            // When fetching the arguments fails, _args stays null.
            new MessageDialog(null, true, wt.getLocalizedMessage()).show();
        }
    }


    public SchedInfo(String theTarg, String theQname, int startupTiming, String rb)
    {
        // Trim the incoming strings
        _targMethod = theTarg.trim();
        _queueName  = theQname.trim();
        _startupTiming = startupTiming;
        _rb = rb;

        generateMethodArgs();
    }

    public ScheduleItem getItem()
    {
        return _theItem;
    }

    public Timestamp getStartDate()
    {
        return _startDate;
    }

    public void setStartDate(Timestamp now)
    {
        _startDate = now;
    }

	/**
	 * Splits the target at its last dot, so "a.B.run" gives class "a.B" and method "run"; the
	 * target must contain a dot. The first public method, inherited ones included, whose name
	 * matches is taken, with parameters ignored, and only its first parameter type decides the
	 * result.
	 */
	private void generateMethodArgs()
	{
        String thetarg = getTargetMethod();

        String thepack = thetarg.substring(0, thetarg.lastIndexOf("."));
		String themeth = thetarg.substring((thetarg.lastIndexOf(".")+1));

        Method[] allmeths = null;
		try
		{
			Class clas   = Class.forName(thepack);
			allmeths    = clas.getMethods();

			if(allmeths == null)
				return;
			
			Method thm  = null;
			for(int ii = 0; ii < allmeths.length; ii++)
			{
                if(0==themeth.compareTo(allmeths[ii].getName()))
				{
					thm = allmeths[ii];
					break;
				}
			}

			if(thm == null)
				return;

			Class[]  ccc = thm.getParameterTypes();

			// If we have no parameters... then set the arguments to null and return
			if(null == ccc || ccc.length == 0)
			{
				// A method with no parameters is scheduled with no arguments.
				_args = null;
				return;
			}


			// The first parameter type needs an accessible no-argument constructor; otherwise the
			// exception is shown in a message dialog.
			Object ooo   = ccc[0].newInstance();
            // Only when the first parameter instantiates to a ScheduleHistory is _args replaced,
            // with one persistent argument; otherwise _args keeps its earlier value, which is null
            // on a freshly built object.
            if(ooo instanceof WTObject)
            {
                if(ooo instanceof ScheduleHistory)
                {
                    // The first one is persistant... we only want one parameter
                    // for our History item. All 'subclasses' of ScheduleMethodArg
                    // can be persistant.
                    _args = new ScheduleMethodArg[] { PersistantArg.newPersistantArg() };
                }

            }
            else
            {
                ooo.getClass();
            }

		}
		catch(WTException e)
		{
			new MessageDialog(null, true, e.getLocalizedMessage()).show();
		}
		catch(InstantiationException ex)
		{
			new MessageDialog(null, true, ex.toString()).show();
		}
		catch(IllegalAccessException ill)
		{
			new MessageDialog(null, true, ill.toString()).show();
		}
		catch(ClassNotFoundException cnf)
		{
			new MessageDialog(null, true, cnf.toString()).show();
		}
	}

    public void setRB(String r)
    {
        _rb = r;
    }

    public String getRB()
    {
        return _rb;
    }


    public void setItemName(String inm)
    {
        _itemName = inm;
    }

    public String getItemName()
    {
        return _itemName;
    }


    public void setItemDescription(String d)
    {
        _itemDescr = d;
    }

    public String getItemDescription()
    {
        return _itemDescr;
    }


	public void setFilter(QuerySpec sp)
    {
        _filter = sp;
    }

    public QuerySpec getFilter()
    {
        return _filter;
    }


    public void setPeriod(long per)
    {
        _period = per;
    }

    public long getPeriod()
    {
        return _period;
    }


    public void setTargetMethod(String tm)
    {
        _targMethod = tm;
    }

    public String getTargetMethod()
    {
        return _targMethod;
    }


    public void setQueueName(String qn)
    {
        _queueName = qn;
    }

    public String getQueueName()
    {
        return _queueName;
    }


	public void setDefaultTiming(int tim)
    {
        _startupTiming = tim;
    }

    public int getDefaultTiming()
    {
        return _startupTiming;
    }


	public void setArgs(ScheduleMethodArg[] args)
	{
		_args = args;
	}

	public ScheduleMethodArg[] getArgs()
	{
		return _args;
	}
}
