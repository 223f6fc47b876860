package wt.calendar;

import wt.services.ServiceFactory;

/**
 * <p> Helper class for accessing the Calendar Service. Access to the Calendar Service is accomplished through the
 * static member field:
 * <DL>
 * <DT> <code>service</code> </DT>
 * <DD> Reference to the Calendar service.
 * </DL>
 * 
 * @see CalendarService
 * 
 */
public class CalendarHelper {

    /**
     * Obtained once, when the class is initialised, from the ServiceFactory.
     */
    public static final CalendarService service = ServiceFactory.getService(CalendarService.class);
}
