/*
 * Implements the meeting service: it creates, updates and cancels persistent Meeting objects,
 * links them to participants, subject objects, a text agenda and text minutes, and keeps the
 * caller's MeetingCenterMeetingInfo arrays in step with those links. Most writes run in a
 * Transaction whose variable is set to null after commit, so the finally block rolls back only
 * when an exception escaped. Creation, update and cancellation (unless the meeting is completed)
 * end in sendMeetingNotifications, which builds a distribution list and checks the container
 * state. It then either hands project meetings to a sender method named by a property, or builds
 * an iCalendar event and queues a multipart mail. An inner listener, registered at startup, sets
 * an owner before a meeting is stored, sends held invitations when a project moves from DEFINED to
 * RUNNING, and moves meeting roles when a team member is replaced.
 */
package wt.meeting;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.delete.DeleteHelper;
import wt.htmlutil.TemplateName;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.mail.JavaMailMessageEvlv;
import wt.notify.DistributionList;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.forum.Forum;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;

public class StandardMeetingService  extends StandardManager  implements  MeetingService, Serializable {
	/**
	 * Resource bundle name used for every WTException message key raised in this class, such as
	 * "34" or "37"; the keys are looked up in that bundle when the message is shown.
	 */
	private static final String RESOURCE = "wt.meeting.meetingResource";

    private static final String CLASSNAME = StandardMeetingService.class.getName();
    /**
     * Name of the schedule queue that addMeetingScheduleQueueEntry looks up and creates if it is
     * absent, so every meeting's completion entry shares one queue.
     */
    public static final String MEETING_SCHEDULE_QUEUE = "MeetingScheduleQueue";

    private static final String encodingType = "8859_1";

    /**
     * Chooses in doNotificationSend between one shared message to all recipients (true) and one
     * message per recipient in that recipient's locale (false); the static block overwrites it
     * from wt.meeting.outlookStyleNotifications, defaulting to true.
     */
    public static boolean OUTLOOK_STYLE_MEETING_NOTIFICATIONS = true;

    protected static final VisualizationHelperIfc VIS_HELPER = VisualizationHelperFactory.HELPER;

    /**
     * Maximum number of parent groups placed in one participant query by findUserMeetings; it is
     * read from wt.meeting.meetingGroupChunkSize with a default of 500, so each query's OR list
     * stays bounded.
     */
    private static int MTNG_GRP_CHUNKSIZE;

    static {
        // Reading local properties can throw IOException; it is rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with the
        // chunk size left at 0.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            OUTLOOK_STYLE_MEETING_NOTIFICATIONS =
                    localProperties.getProperty("wt.meeting.outlookStyleNotifications",true);
            MTNG_GRP_CHUNKSIZE = localProperties.getProperty("wt.meeting.meetingGroupChunkSize", 500);
        } catch(IOException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }


    /**
     * This is a event listener for MeetingService that listens for
     * notifications of Persistence Manager and container team events.
     **/
    class MeetingServiceEventListener extends ServiceEventListenerAdapter {
        /**
         * Inner, non-static class, so its handlers can call the enclosing service's findMeetings,
         * sendMeetingNotifications and replaceUserMeetingParticipation; performStartupProcess
         * creates it with the conceptual class name.
         */
        public MeetingServiceEventListener(String s) {
            super(s);
        }
        /**
         * When attached to an event generator this method
         * is called for each event the listener is registered for.
         * <br><br>
         *
         * @param obj the event to process
         * @exception wt.util.WTException Any exception that should be passed up to the caller.
         **/
        @Override
    public void notifyVetoableEvent(Object obj)
                                     throws WTException {
            // Only keyed events carry an event type and target; any other object passed in is
            // ignored.
            if(!(obj instanceof KeyedEvent))
                  return;
            KeyedEvent keyedevent = (KeyedEvent)obj;
            keyedevent.getEventKey();
            Object target = keyedevent.getEventTarget();
            // Meeting targets arrive here only through PRE_STORE, the one persistence event key
            // registered in performStartupProcess.
            if(target instanceof Meeting)
            {
                Meeting thisMeeting = (Meeting)target;
                String evtType = keyedevent.getEventType();
                if(evtType.equals("PRE_STORE"))
                {
                    // Before a meeting is stored, a meeting with no owner takes its host's
                    // principal as owner; a meeting that has an owner keeps it, and one with
                    // neither owner nor host stays without an owner.
                    if((OwnershipHelper.getOwner(thisMeeting)==null) && (thisMeeting.getHost()!=null))
                    {
                       OwnershipHelper.setOwner(thisMeeting, (WTPrincipal)thisMeeting.getHost().getPrincipal());
                    }
                }else if(evtType.equals("PRE_DELETE"))
                {
                    // PRE_DELETE needs no work; this listener is not registered for that key in
                    // performStartupProcess anyway.
                    return;
                }
            }else if(((target instanceof ContainerTeam) || (target instanceof ContainerTeamManaged))
                && (keyedevent instanceof ContainerTeamServiceEvent))
            {
                // Team events reach this branch for the STATE_CHANGE and REPLACE_MEMBER keys; the
                // cast is covered by the instanceof test above it.
                ContainerTeamServiceEvent ctmEvent = (ContainerTeamServiceEvent)keyedevent;
                String evtType = keyedevent.getEventType();
                if(evtType.equals("STATE_CHANGE"))
                {
                    // Only projects are handled on a state change; other team-managed containers
                    // changing state trigger nothing here.
                    if(target instanceof Project2)
                    {
                        Project2 project = (Project2)target;
                        ContainerTeamManagedState currentState = project.getCtmState();
                        ContainerTeamManagedState preState = ctmEvent.getPreviousState();
                        // sendMeetingNotifications returns early while a team-managed container is
                        // not RUNNING, so meetings scheduled while the project was still DEFINED
                        // were saved without invitations; this transition is where those
                        // invitations are finally sent.
                        if((preState==ContainerTeamManagedState.DEFINED) &&
                            (currentState==ContainerTeamManagedState.RUNNING))
                        {
                            dispatchPendingNotifications(project);
                        }
                    }
                }else if(evtType.equals("REPLACE_MEMBER"))
                {
                    // One team can serve several containers, so the old member's host and
                    // participant roles are moved to the new member in the meetings of each
                    // container found for the team.
                    List meetingContainers = ContainerTeamHelper.service.findContainersForTeam((ContainerTeam)target);
                    WTUser oldTeamMember = ctmEvent.getRemovedUser();
                    WTUser newTeamMember = ctmEvent.getUser();
                    int totalContainers = meetingContainers.size();
                    for(int i = 0; i<totalContainers; i++)
                    {
                        // Each container is used as the WTContainer scope for the hosted-meeting
                        // and participant-link queries in replaceUserMeetingParticipation.
                        ContainerTeamManaged meetingContainerTeam = (ContainerTeamManaged)meetingContainers.get(i);
                        replaceUserMeetingParticipation(meetingContainerTeam, oldTeamMember, newTeamMember);
                    }
                }
            }
        }

        private void dispatchPendingNotifications(Project2 project)
            throws WTException
        {
            // Sends a CREATE notification for each SCHEDULED meeting of the project and leaves
            // meetings in other states alone; findMeetings returns them sorted, so invitations go
            // out in start-time order.
            Vector existingMeetings = findMeetings(project);
            for(int i = 0; i<existingMeetings.size(); i++)
            {
                Meeting meeting = (Meeting)existingMeetings.elementAt(i);
                if(meeting.getMeetingStatus().equals(MeetingStatus.SCHEDULED))
                {
                   sendMeetingNotifications(meeting, MeetingOperationType.CREATE);
                }
            }
        }
    }

    /**
     * Returns the conceptual classname of the object that is implementing this service.
     */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Initializes service; recognizes events generated by managed persistent
     * objects.
     **/
    @Override
    protected void performStartupProcess()
        throws ManagerException
    {
        // The superclass startup runs first; the listener is then attached under three event keys,
        // and only events with those keys ever reach notifyVetoableEvent.
        super.performStartupProcess();
        MeetingServiceEventListener meetingservicelistener = new MeetingServiceEventListener(getConceptualClassname());
        getManagerService().addEventListener(meetingservicelistener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
        getManagerService().addEventListener(meetingservicelistener, ContainerTeamServiceEvent.generateEventKey("STATE_CHANGE"));
        getManagerService().addEventListener(meetingservicelistener, ContainerTeamServiceEvent.generateEventKey("REPLACE_MEMBER"));
    }

    public static StandardMeetingService newStandardMeetingService()
        throws WTException
    {
        // Factory used instead of the bare constructor so that initialize() has run before the
        // service is handed out.
        StandardMeetingService meetingservice = new StandardMeetingService();
        meetingservice.initialize();
        return meetingservice;
    }

    /**
     * Creates the specified MeetingCenterMeetingInfo; saves it to the database;
     * and adds any participants/subjects specified within.
     */
    @Override
    public MeetingCenterMeetingInfo createMeeting(MeetingCenterMeetingInfo meetingInfo)
        throws WTException, WTPropertyVetoException {

        // STANDARD info yields a TraditionalMeeting and every other type yields a
        // MeetingCenterMeeting; the cast to MeetingCenterMeeting below depends on WEB_BASED
        // falling into that second branch.
        Meeting meeting = null;
        // create the new meeting from the supplied MeetingCenterMeetingInfo
        if (meetingInfo.getMeetingType().equals(MeetingType.STANDARD)) {
            meeting = TraditionalMeeting.newTraditionalMeeting();
        } else {
            meeting = MeetingCenterMeeting.newMeetingCenterMeeting();
                        }
        meeting.fromMeetingCenterMeetingInfo( meetingInfo);
        // Web-based meetings get their center id and URL before saving; setMeetingCenterProps
        // throws message "31" when neither the properties nor the organization supply a URL, so
        // creation stops before any database write.
        if(meetingInfo.getMeetingType().equals(MeetingType.WEB_BASED))
            setMeetingCenterProps((MeetingCenterMeeting)meeting);
        // Access enforcement is switched off for the save and link creation; the previous setting
        // is kept in flag and restored in finally, whether or not the transaction commits.
        boolean flag      = SessionServerHelper.manager.setAccessEnforced(false);
        // Transaction idiom used throughout this class: after commit the variable is set to null,
        // so the finally block calls rollback only when an exception left it non-null.
        Transaction trans1 = new Transaction();
        Meeting newMeeting;

        try {
            trans1.start();
            // set the Meeting status to SCHEDULED (so that it will save)
            meeting.setMeetingStatus(MeetingStatus.SCHEDULED);

            // persist meeting
            newMeeting = (Meeting)PersistenceHelper.manager.save(meeting);

            // add the participants to the meeting
            String[] participants = meetingInfo.getParticipants();
            // Participants and subjects are linked only after the save, because the links point at
            // the persisted meeting; a null array links nothing, and addParticipant and
            // addSubjectItem skip links that already exist.
            if (participants != null) {
                for (int i = 0; i < participants.length; i++)
                    addParticipant(newMeeting, participants[i]);
            }

            // add subjects to meeting
            String[] subjectItems = meetingInfo.getSubjectItems();
            if (subjectItems != null) {
                for (int i = 0; i < subjectItems.length; i++)
                    addSubjectItem(newMeeting, subjectItems[i]);
            }

            // set objectID
            ObjectIdentifier id = PersistenceHelper.getObjectIdentifier( newMeeting);
            // The new object id is written back before addTextAgenda runs, because addTextAgenda
            // finds the meeting through meetingInfo.getObjectID().
            meetingInfo.setObjectID(id.toString());

            // set text agenda
            String agenda = meetingInfo.getTextAgendaContent();
            // A text agenda is created and linked only when agenda text was supplied.
            if(agenda!=null && agenda!="")
            {
                addTextAgenda(meetingInfo,agenda);
            }
            trans1.commit();
            trans1 = null;
        }
        finally {
            if (trans1 != null)
                    trans1.rollback();
            SessionServerHelper.manager.setAccessEnforced(flag);
        }

        // do notifications
        Meeting persistedMeeting = (Meeting) PersistenceHelper.manager.refresh(newMeeting);
        // Notifications run after commit and after access enforcement is restored, on a freshly
        // refreshed copy of the stored meeting; a failure while sending no longer undoes the
        // committed meeting.
        sendMeetingNotifications(persistedMeeting, MeetingOperationType.CREATE);
        // The caller's own info object is returned, now carrying the new object id and, when an
        // agenda was added, its agenda OID.
        return meetingInfo;
    }

    /**
     * Updates the meeting specified by the supplied MeetingCenterMeetingInfo;
     * and saves them to the database.
     */
    @Override
    public MeetingCenterMeetingInfo updateMeeting(
         MeetingCenterMeetingInfo updatedMeetingInfo)
        throws WTException {

        Meeting meeting = null;
        ReferenceFactory rf = new ReferenceFactory();
        // The object id string in the info identifies the stored meeting; this first read happens
        // before the lock is taken, so the copy is refreshed after locking.
        WTReference ref = rf.getReference( updatedMeetingInfo.getObjectID() );
        meeting = (Meeting) ref.getObject();

        Transaction trans1 = new Transaction();
        Meeting persistedMeeting;

        try {
            trans1.start();

            // lock for update
            PersistenceServerHelper.manager.lock( meeting, 5, 1);

            // refresh
            meeting = (Meeting) PersistenceHelper.manager.refresh( meeting );

            // Snapshot of the stored state, taken after lock and refresh and before the update is
            // applied, so the differences below compare what is stored with what was requested.
            MeetingCenterMeetingInfo originalMeetingInfo =  meeting.toMeetingCenterMeetingInfo();

            // get which participants/subjects were added and which were removed
            // respectively
            String[] participantsRemoved = inList2NotInList1( updatedMeetingInfo.getParticipants(),
                                                              originalMeetingInfo.getParticipants());
            // Argument order decides the direction: inList2NotInList1(updated, original) yields
            // entries the original had and the update lacks (removed), and the reversed call
            // yields new entries. Example: original participants [a, b] and updated [b, c] give
            // removed [a] and added [c].
            String[] participantsAdded   = inList2NotInList1( originalMeetingInfo.getParticipants(),
                                                              updatedMeetingInfo.getParticipants() );
            String[] subjectsRemoved     = inList2NotInList1( updatedMeetingInfo.getSubjectItems(),
                                                              originalMeetingInfo.getSubjectItems()  );
            String[] subjectsAdded       = inList2NotInList1( originalMeetingInfo.getSubjectItems(),
                                                              updatedMeetingInfo.getSubjectItems()   );

            // change the meeting information
            meeting.fromMeetingCenterMeetingInfo(updatedMeetingInfo);

            // persist changes
            PersistenceHelper.manager.modify( meeting );
            // The agenda is attached after modify; addTextAgenda resolves the meeting again and
            // saves its own agenda object and the meeting.
            String agenda = updatedMeetingInfo.getTextAgendaContent();
            if(agenda!=null && agenda!="")
            {
                addTextAgenda(updatedMeetingInfo,agenda);
            }

            // add participants that were added
            MeetingCenterMeetingInfo meetingInfo = addParticipantsToMeeting( originalMeetingInfo, participantsAdded);

            // remove participants that were removed
            meetingInfo = removeParticipants( meetingInfo, participantsRemoved);

            // add subject items that were added
            for (int i = 0; i < subjectsAdded.length; i++)
                meetingInfo = addSubjectObject( meetingInfo, subjectsAdded[i]);

            // remove subject items that were removed
            for (int i = 0; i < subjectsRemoved.length; i++)
                meetingInfo = removeSubjectObject( meetingInfo, subjectsRemoved[i]);

            // commit changes
            trans1.commit();
            trans1 = null;

            // Notification runs after commit on a refreshed meeting; trans1 is already null, so an
            // exception while sending leaves the update committed.
            persistedMeeting = (Meeting) PersistenceHelper.manager.refresh(meeting);
            sendMeetingNotifications(persistedMeeting, MeetingOperationType.UPDATE);
        }
        finally {
            if (trans1 != null)
                trans1.rollback();
        }
        // The returned info is rebuilt from the stored meeting rather than from the caller's
        // object, so it reflects the links as they now stand.
        return persistedMeeting.toMeetingCenterMeetingInfo();
    }

    /**
     * Returns the Forum associated with the specified Meeting.
     */
    @Override
    public Forum getMeetingForum( MeetingCenterMeetingInfo meetingInfo )
        throws WTException {
        getMeeting( meetingInfo.getObjectID()) ;
        return null;
    }

    /**
     * Adds the the subject object specified with the specified MeetingCenterMeetingInfo;
     * Saves them in the database.
     */
    @Override
    public MeetingCenterMeetingInfo addSubjectObject( MeetingCenterMeetingInfo meetingInfo,
                                                       String subjectItemRef)
        throws WTException {
        // The subject is linked in the database first and its reference is then appended to the
        // info's array; the reference is appended even when addSubjectItem found an existing link
        // and created none.
        try {
            // get meeting and add subject
            Meeting meeting = getMeeting( meetingInfo.getObjectID());
            addSubjectItem( meeting, subjectItemRef);

            // get list of subject items
            String[] subjectItems = meetingInfo.getSubjectItems();

            // add new subject item to the array of subject items and return
            if (subjectItems != null && subjectItems.length != 0) {
                // Example: [s1, s2] plus s3 gives [s1, s2, s3]; a null or empty array becomes
                // [s3].
                String[] subjectClone = new String[subjectItems.length + 1];
                for (int i = 0; i < subjectItems.length; i++)
                    subjectClone[i] = subjectItems[i];
                subjectClone[subjectItems.length] = subjectItemRef;
                meetingInfo.setSubjectItems( subjectClone);
            }
            else {
                String[] subjectClone = new String[1];
                subjectClone[0] = subjectItemRef;
                meetingInfo.setSubjectItems( subjectClone);
            }
            return meetingInfo;
        }
        catch (WTPropertyVetoException wtpve) {
                // A veto from setSubjectItems is rethrown as WTException to fit the method's
                // throws clause.
                throw new WTException( wtpve);
        }
    }

    /**
     * Removes the subject object specified with the specified MeetingCenterMeetingInfo;
     * Saves them in the database.
     */
    @Override
    public MeetingCenterMeetingInfo removeSubjectObject( MeetingCenterMeetingInfo meetingInfo,
                                                          String subjectItemRef)
        throws WTException {

        // Works from the info's subject array, so the info must already list the subject; an info
        // with no subjects is refused with message "34" before any transaction starts.
        String[] subjectItems = meetingInfo.getSubjectItems();

        if (subjectItems == null || subjectItems.length == 0)
            throw new WTException( RESOURCE, "34", null );

        Transaction trans1 = new Transaction();

        try {
            trans1.start();

            // get meeting and remove subject link
            Meeting meeting = getMeeting( meetingInfo.getObjectID() );
            ReferenceFactory rf = new ReferenceFactory();
            // The subject reference string is resolved to the object so its link to this meeting
            // can be found and deleted.
            WTReference ref = (ObjectReference) rf.getReference( subjectItemRef );
            WTObject subject = (WTObject) ref.getObject();
            MeetingSubjectLink link = findMeetingSubjectLink
                ( meeting , subject);
            PersistenceHelper.manager.delete( link);

            // Refreshed after the link deletion so the in-memory meeting reflects the stored state
            // inside the transaction.
            meeting = (Meeting) PersistenceHelper.manager.refresh(meeting, true);

            // remove the objectRef
            if (subjectItems.length > 1) {
                // The pruned copy is one shorter and keeps the order, which holds when
                // subjectItemRef occurs exactly once. Example: [a, b, c] minus b gives [a, c]; a
                // one-element array becomes null rather than an empty array.
                String[] subjectsPruned = new String[subjectItems.length - 1];
                int pi = 0;
                for (int i = 0; i < subjectItems.length; i++)
                    if (!subjectItemRef.equals( subjectItems[i] )) {
                        subjectsPruned[pi] = subjectItems[i];
                        pi++;
                    }
                meetingInfo.setSubjectItems( subjectsPruned); }
            else
                meetingInfo.setSubjectItems( null);

            trans1.commit();
            trans1 = null;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException( wtpve);
        } finally {
            if (trans1 != null)
                trans1.rollback();
        }
        return meetingInfo;
    }

     /**
     * Cancels the Meeting specified by the supplied MeetingCenterMeetingInfo;
     */
    @Override
    public void cancelMeeting(MeetingCenterMeetingInfo meetingInfo)
        throws WTException {
        //plugged in security for cancel
        ReferenceFactory rf = new ReferenceFactory();
        // Cancellation checks DELETE permission on the meeting explicitly before anything else,
        // and the permission check throws if the session user lacks it.
        WTReference ref = rf.getReference(meetingInfo.getObjectID());
        Meeting meetingToCancel = (Meeting) ref.getObject() ;
        AccessControlHelper.manager.checkAccess(meetingToCancel, AccessPermission.DELETE );

        // cannot delete meeting if minutes available
        Minutes minutes = meetingToCancel.getMinutes();
        // A meeting that already has minutes cannot be cancelled; message "32" names the meeting.
        if (minutes!=null && !(minutes).equals(""))
        {
            String[] args = {meetingToCancel.getName()};
            throw new WTException(RESOURCE, "32", args);
        }

        // The try/finally marks the meeting for deletion even when sending the cancellation
        // throws; the exception still reaches the caller after the mark.
        try
        {
            // send cancellation notifications
            MeetingStatus status = meetingToCancel.getMeetingStatus();
            // Completed meetings are removed without mail; any other status sends CANCEL, which
            // builds an iCalendar with METHOD CANCEL and STATUS CANCELLED.
            if(!MeetingStatus.COMPLETED.equals(status))
            {
                sendMeetingNotifications((Meeting)meetingToCancel, MeetingOperationType.CANCEL);
            }
        }finally
        {
		// safely remove meeting from container
                DeleteHelper.manager.markForDelete(meetingToCancel);
        }
    }

    /**
     * Returns the list of MeetingCenterMeetingInfo objects that belong to
     * a User.
     */
    @Override
    public MeetingCenterMeetingInfo[] getMeetingList( WTPrincipal userRef)
        throws WTException
    {
        // The principal must be a WTUser; passing a group fails this cast.
        WTUser user = (WTUser) userRef;

        Vector meetings = findUserMeetings( user);

        // Each meeting, already sorted by findUserMeetings, is converted to an info in the same
        // order.
        int numOfItems = meetings.size();
        MeetingCenterMeetingInfo[] mctInfos = new MeetingCenterMeetingInfo[ numOfItems ];
        for (int i = 0; i < meetings.size(); i++){
            Meeting item = (Meeting) meetings.elementAt(i);
            mctInfos[i] = item.toMeetingCenterMeetingInfo();
        }
        return mctInfos;
    }

    /**
     * Returns the list of MeetingCenterMeetingInfo objects that belong to
     * a Project.
     */
    @Override
    public MeetingCenterMeetingInfo[] getMeetingList( Project2 project)
        throws WTException
    {
        // Same conversion for a project's meetings; the order follows findMeetings, by start time
        // and then creation time.
        Vector meetings = this.findProjectMeetings(project);
        int numOfItems = meetings.size();
        MeetingCenterMeetingInfo[] mctInfos = new MeetingCenterMeetingInfo[numOfItems];
        for(int i = 0; i<numOfItems; i++)
        {
            Meeting meeting = (Meeting)meetings.elementAt(i);
            mctInfos[i] = meeting.toMeetingCenterMeetingInfo();
        }
        return mctInfos;
    }

    /**
     * Returns a Vector of Meetings that belong to a Project sorted by start time.
     */
    @Override
    public Vector findProjectMeetings(Project2 project) throws WTException
    {
        return findMeetings((WTContainer) project);
    }

    /**
     * Returns a Vector of Meetings that a User is a participant of or
     * the host of,  sorted by start time.
     */
    @Override
    public Vector findUserMeetings( WTUser user)
        throws WTException {

        boolean VERBOSE = MeetingCenterProperties.VERBOSE;

        if(VERBOSE){
            System.out.print("****Fix for SPR 1515936 begin***");
        }
        // Instead of passing in all of the potential groups
        // in the query, pass in a chunk. Combine query results uniquely
        // then sort.

        Vector searchResult = new Vector();
        //Get the inherited groups for the specified user
        Enumeration membership = OrganizationServicesHelper.manager.parentGroups(user);
        // Holds the result of the latest chunk query; searchResult gathers the union over all
        // chunks.
        Vector resultMeetings = new Vector();

        // counter is the number of groups now in currentChunk; when it reaches MTNG_GRP_CHUNKSIZE
        // one query runs and the chunk starts over. Example with the default 500 and 1200 parent
        // groups: queries with 500 and 500 groups here, then 200 in the remainder step below.
        int counter = 0;
        Vector currentChunk = new Vector();
        while(membership.hasMoreElements()){
            currentChunk.add((WTPrincipalReference)membership.nextElement());
            counter++;
            if (counter == MTNG_GRP_CHUNKSIZE){
                // findHomeMeetings reads the whole enumeration before it returns, so clearing
                // currentChunk afterwards does not change the query that ran.
                resultMeetings  = findHomeMeetings( user, currentChunk.elements());
                for (int i=0; i<resultMeetings.size(); i++){
                    Object o = resultMeetings.elementAt(i);
                    // Vector.contains relies on Meeting.equals; a meeting found in several chunks,
                    // or both as hosted and as participated, is kept once.
                    if(searchResult.contains(o)){
                        continue;
                    } else {
                        searchResult.add(o);
                    }
                }
                counter = 0;
                currentChunk.clear();
            }
        }

        //Now do the remainder of the results from the above loop
        if (counter > 0 && counter < MTNG_GRP_CHUNKSIZE){
            resultMeetings  = findHomeMeetings( user, currentChunk.elements());
            for (int i=0; i<resultMeetings.size(); i++){
                Object o = resultMeetings.elementAt(i);
                if(searchResult.contains(o)){
                    continue;
                } else {
                    searchResult.add(o);
                }
            }
        }

        if(VERBOSE){
            System.out.print("****Fix for SPR 1515936 End***");
        }
        // Sorted once after all chunks are merged, by start time and then creation time.
        Collections.sort(searchResult, new compareMeetings());
        return searchResult;

    }

    /**
     * Adds the participant links represented by the given MeetingCenterMeetingInfo.
     * Saves them in the database.
     */
    @Override
    public MeetingCenterMeetingInfo addParticipantsToMeeting(MeetingCenterMeetingInfo meetingInfo, String[] participantsToAdd)
        throws WTException {

        // Nothing to add returns the info unchanged without starting a transaction.
        if (participantsToAdd == null || participantsToAdd.length == 0)
            return meetingInfo;

        Transaction trans1 = new Transaction();

        try {
            trans1.start();

            // get existing meeting
            Meeting meeting = getMeeting( meetingInfo.getObjectID());

            // add the participants to the meeting
            for (int i = 0; i < participantsToAdd.length; i++){
                // addParticipant skips principals already linked, so a repeated reference creates
                // no second link.
                addParticipant(meeting, participantsToAdd[i]);
            }
            // update the MeetingCenterMeetingInfo with these new participants
            String[] existingParticipants = meetingInfo.getParticipants();

            String[] allParticipants = null;
            // The merged array lists existing entries followed by the new ones, without removing
            // duplicates. Example: [p1, p2] plus [p3] gives [p1, p2, p3]; k ends equal to
            // existing.length, which is where the new entries begin.
            if (existingParticipants != null && existingParticipants.length > 0) {
                allParticipants = new String[existingParticipants.length + participantsToAdd.length];

                // move existing participants over
                int k = -1;
                for (k = 0; k < existingParticipants.length; k++){
                    allParticipants[k] = existingParticipants[k];
                }
                // add the new ones
                for (int i = 0; i < participantsToAdd.length; i++)
                    allParticipants[k + i] = participantsToAdd[i];

                meetingInfo.setParticipants(allParticipants);
            } else
                meetingInfo.setParticipants( participantsToAdd);

            trans1.commit();
            trans1 = null;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException( wtpve);
        } finally {
            if (trans1 != null)
                                trans1.rollback();
        }
        return meetingInfo;
    }

    /**
     * Removes the participant links represented by the given MeetingCenterMeetingInfo
     * specified.  Saves them in the database.
     */
    @Override
    public MeetingCenterMeetingInfo removeParticipants( MeetingCenterMeetingInfo meetingInfo, String[] participantsToRemove)
        throws WTException {

        // Nothing to remove returns the info unchanged without touching the database.
        if (participantsToRemove == null || participantsToRemove.length == 0){
            return meetingInfo;
        }

        // make sure that there are existing participants
        String[] existing = meetingInfo.getParticipants();
        // Precondition: each reference to remove appears exactly once in the info's participants;
        // this length check only catches removing more entries than exist, with message "35".
        if (existing.length < participantsToRemove.length)
            throw new WTException( RESOURCE, "35", null );

        Meeting meeting = getMeeting( meetingInfo.getObjectID());

        Transaction trans1 = new Transaction();

        try {
            trans1.start();


            // for each participant specified :
            ReferenceFactory rf = new ReferenceFactory();

            // Each reference is resolved to a principal and its link to this meeting deleted;
            // findMeetingParticipantLink returns null when no link exists and raises message "3"
            // when several do.
            for (int i = 0; i < participantsToRemove.length; i++) {
                // get the link
                WTReference ref = rf.getReference(participantsToRemove[i]);
                WTPrincipal wup = (WTPrincipal) ref.getObject();
                MeetingParticipantLink mpl = findMeetingParticipantLink( meeting, wup);

                // remove it
                mpl = (MeetingParticipantLink) PersistenceHelper.manager.delete( mpl);
            }
            // make a new array of participants and exclude those that were removed
            String[] exclusiveParticipants = new String[existing.length - participantsToRemove.length];
            int epi = 0;
            // Builds the kept list in order into an array sized existing minus removed. Example:
            // [a, b, c] minus [b] gives [a, c].
            for (int i = 0; i < existing.length; i++) {
                if (isInList( participantsToRemove, existing[i])) continue;

                exclusiveParticipants[epi] = existing[i];
                epi++;
            }
            // update the MeetingCenterMeetingInfo with these participants
            meetingInfo.setParticipants( exclusiveParticipants);
            trans1.commit();
            trans1 = null;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException( wtpve);
        } finally {
            if (trans1 != null)
                trans1.rollback();
        }
        return meetingInfo;
    }

    @Override
    public MeetingCenterMeetingInfo addTextAgenda(MeetingCenterMeetingInfo meetingInfo,String agendaString )
          throws WTException
    {
        // Reuses the agenda named by the info's agenda OID or creates one, writes the text into
        // it, links it to the meeting and saves both within one transaction.
        Transaction trans1 = new Transaction();
        ReferenceFactory rf= new ReferenceFactory();

        try {
             // get existing meeting
            trans1.start();
            Meeting meeting = getMeeting( meetingInfo.getObjectID());
            String agendaOID = meetingInfo.getAgendaOID();

            WTReference ref = null;
            TextAgenda agenda = null;

            // Without an OID a new agenda is created in the meeting's container and that
            // container's default domain, or in the default administrative domain when the meeting
            // has no container; it is saved first so that a reference string exists for it.
            if(agendaOID != null && !agendaOID.equals(""))
            {
                ref = rf.getReference(agendaOID);
                agenda = (TextAgenda) ref.getObject();
            }else
            {
                agenda = TextAgenda.newTextAgenda();
                WTContainer container = meeting.getContainer();
                if(container != null)
                {
                    agenda.setContainer(container);
                    agenda.setDomainRef(container.
                                        getDefaultDomainReference());
                }else
                {
                    agenda.setDomainRef(AdministrativeDomainHelper.
							getAdminDomainRef(AdministrativeDomainHelper.DEFAULT_DOMAIN));
                }
                agenda = (TextAgenda) PersistenceHelper.manager.save(agenda);
                agendaOID = rf.getReferenceString(agenda);
            }

            // Both new and existing agendas go through prepareForModification before the text is
            // set.
            agenda = (TextAgenda) PersistenceHelper.manager.
                             prepareForModification(agenda);

            // A null agenda string leaves the stored text unchanged, but the agenda is still
            // linked and the info's text content is set to null.
            if(agendaString != null)
                agenda.setAgenda(agendaString);
            meeting.setTextAgenda(agenda);

            PersistenceHelper.manager.save(agenda);
            PersistenceHelper.manager.save( meeting);
            // The OID goes back into the info so a later call updates this agenda instead of
            // creating another one.
            meetingInfo.setAgendaOID(agendaOID);

            // update the MeetingCenterMeetingInfo
            meetingInfo.setTextAgendaContent(agendaString);
            trans1.commit();
            trans1 = null;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException( wtpve);
        } finally {
            if (trans1 != null)
                            trans1.rollback();
        }
        return meetingInfo;
    }

    @Override
    public MeetingCenterMeetingInfo addTextMinutes(MeetingCenterMeetingInfo meetingInfo,String minutesString )
          throws WTException
    {
        // Same pattern as addTextAgenda for minutes: reuse by OID or create in the meeting's
        // container or the default domain, set the text, link it to the meeting, then save.
        Transaction trans1 = new Transaction();
        ReferenceFactory rf= new ReferenceFactory();

        try {
            // get existing meeting
            trans1.start();
            Meeting meeting = getMeeting( meetingInfo.getObjectID());
            String minutesOID = meetingInfo.getMinutesOID();
            WTReference ref = null;
            TextMinutes minutes = null;

            if(minutesOID != null && !minutesOID.equals(""))
            {
                ref = rf.getReference(minutesOID);
                minutes = (TextMinutes) ref.getObject();
            }else
            {
                minutes = TextMinutes.newTextMinutes();
                WTContainer container = meeting.getContainer();
		if(container != null)
                {
                    minutes.setContainer(meeting.getContainer());
                    minutes.setDomainRef(container.
						getDefaultDomainReference());
                }else
                {
                    minutes.setDomainRef(AdministrativeDomainHelper.
							getAdminDomainRef(AdministrativeDomainHelper.DEFAULT_DOMAIN));
                }
                minutes = (TextMinutes) PersistenceHelper.manager.save(minutes);
                minutesOID = rf.getReferenceString(minutes);
            }

           // Null or whitespace-only text is stored as an empty string, while the info keeps the
           // string as passed. Example: "  " is stored as "" but the info holds "  ".
           if(minutesString == null || minutesString.trim().equals(""))
             minutes.setMinutes("");
           else
              minutes.setMinutes(minutesString);

             // The copy returned by save, not the in-memory object, is linked to the meeting.
             meeting.setTextMinutes((TextMinutes)PersistenceHelper.manager.save(minutes));
             PersistenceHelper.manager.save( meeting);

            // Returning the OID lets a later call update these minutes instead of creating new
            // ones.
            meetingInfo.setMinutesOID(minutesOID);
            meetingInfo.setTextMinutesContent(minutesString);

            trans1.commit();
            trans1 = null;

        } catch (WTPropertyVetoException wtpve) {
            throw new WTException( wtpve);
        } finally {
            if (trans1 != null)
                            trans1.rollback();
        }
        return meetingInfo;
    }

    @Override
    public String getPropertiesPageURL(String gluelibMethodName, Class returnType,
                                       Object argValue) throws WTException {

        // The name has the form package.Class.method and is split at the last dot. Example:
        // a.b.Pages.url gives class a.b.Pages and method url; a name with no dot raises message
        // "36".
        int lastDot = gluelibMethodName.lastIndexOf('.');
        if (lastDot == -1)
            throw new WTException (RESOURCE, "36", null);

        String className = gluelibMethodName.substring(0, lastDot);
        String methodName = gluelibMethodName.substring(lastDot + 1);

        try {
            // The method is looked up by one parameter whose type is returnType and invoked with a
            // null receiver, which works only for static methods; its result is cast to String,
            // and reflective failures become WTException.
            return (String) Class.forName(className).getMethod(methodName, new Class[] { returnType }).
                            invoke(null, new Object[] { argValue });
        } catch (ClassNotFoundException cnfe) { throw new WTException(cnfe);
        } catch (NoSuchMethodException nsme) { throw new WTException(nsme);
        } catch (InvocationTargetException ite) { throw new WTException(ite);
        } catch (IllegalAccessException iae) { throw new WTException(iae); }
    }

    /**
     * This method sets the status of the provided meeting to the provided status.
     * @return updated meeting
     */
    @Override
    public Meeting updateMeetingStatus(Meeting m, MeetingStatus mStatus)
                    throws WTException
        {

        boolean VERBOSE = MeetingCenterProperties.VERBOSE;

	if(VERBOSE){
	System.out.println("Setting status of meeting " + m.getName() + " to " + mStatus.getDisplay());
	}

	try {
	    // Sets the status and writes it with modify, without the lock and refresh used by
	    // updateMeetingCenterMeetingStatus; the modified copy is returned.
	    m.setMeetingStatus(mStatus);

	    m =(Meeting) PersistenceHelper.manager.modify(m);

	} catch (WTPropertyVetoException e) {
            throw new WTException(e);
	}
	return m;
        }

    @Override
    public void updateMeetingStatus(java.lang.String s, MeetingStatus mStatus)
            throws WTException {
        // Resolves the reference string and delegates; the updated meeting returned by the
        // delegate is discarded.
        ReferenceFactory rf = new ReferenceFactory();
        updateMeetingStatus((Meeting) rf.getReference(s).getObject(), mStatus);
    }

    @Override
    public MeetingCenterMeeting updateMeetingCenterMeetingStatus(java.lang.String s, MeetingStatus mStatus)
            throws WTException 
     {
        boolean VERBOSE = MeetingCenterProperties.VERBOSE;
        // Finds the meeting by its meeting key rather than by object id; when no meeting has that
        // key nothing changes and null is returned.
        MeetingCenterMeeting mcT = null;

        Transaction trans1 = new Transaction();

        try {
            trans1.start();

            mcT = getMeetingByKey(s);

            //lock and proceed to update status

            if(mcT != null)
            {
                if(VERBOSE)
                {
                    System.out.println("Setting status of meeting " + mcT.getName() + " to " + mStatus.getDisplay());
                }

                // lock for update
                PersistenceServerHelper.manager.lock( mcT, 5, 1);

                // refresh
                mcT = (MeetingCenterMeeting) PersistenceHelper.manager.refresh( mcT );
                // The status is set on the copy refreshed after locking, so fields changed by
                // someone else between the lookup and the lock are not overwritten with stale
                // values.
                mcT.setMeetingStatus(mStatus);

                mcT =(MeetingCenterMeeting) PersistenceHelper.manager.modify(mcT);
            }
            trans1.commit();
            trans1 = null;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }finally{
           if (trans1 != null) trans1.rollback();
        }

        return mcT;

    }

    /**
     * Returns an array containing the participants of a Meeting.
     * @return the participating users, with group members resolved
     */
    @Override
    public WTUser[] getParticipantUserList( Meeting meeting )
        throws WTException {

        // Keyed by user name, so a user linked directly and also through one or more groups
        // appears once; the array order follows the map, not the order of the links.
        HashMap list = new HashMap();
        QueryResult result = PersistenceHelper.manager.navigate(meeting, "participants",
                                                                MeetingParticipantLink.class);
        ReferenceFactory rf = new ReferenceFactory();

        while (result.hasMoreElements()) {
            WTPrincipal next = (WTPrincipal) result.nextElement();
            // Principals that are neither WTUser nor WTGroup are left out of the result.
            if (next instanceof WTUser)
                list.put( next.getName(), next );
            else if (next instanceof WTGroup)
                addGroupUsers( list, (WTGroup) next);
        }

        Iterator values = list.values().iterator();
        WTUser[] users = new WTUser[ list.size()];
        for (int i = 0; values.hasNext(); i++)
            users[i] = (WTUser) values.next();
        return users;
    }

    private void addGroupUsers(HashMap list, WTGroup group)
        throws WTException {
        // Adds every user under the group, descending recursively into nested groups; each
        // non-group member is cast to WTUser, and a later put for the same name replaces the
        // earlier entry.
        Enumeration members = group.members();
        while (members.hasMoreElements()) {
            Object member = members.nextElement();
            if (member instanceof WTGroup)
                addGroupUsers( list, (WTGroup) member);
            else
                list.put( ((WTUser) member).getName(), member);
        }
    }

    @Override
    public String getMeetingURL(MeetingCenterMeeting meetingCenterMeeting)
       throws WTException
    {
        // The URL is filled in on first request; for a web-based meeting setMeetingCenterProps
        // throws message "31" when no URL can be found.
        if(meetingCenterMeeting.getUrl() == null){
            setMeetingCenterProps(meetingCenterMeeting);
        }
        return meetingCenterMeeting.getUrl().toString();
    }

    @Override
    public void updateMeetingKey(java.lang.String s, java.lang.String mKey)
              throws WTException {

        boolean VERBOSE = MeetingCenterProperties.VERBOSE;
        ReferenceFactory rf = new ReferenceFactory();
        MeetingCenterMeeting mcT = null;
        // The key is written with modify, with no lock or transaction in this method.
        WTReference ref = rf.getReference(s);
        mcT = (MeetingCenterMeeting) ref.getObject();
        if(VERBOSE){
           System.out.println("Setting meeting key of meeting " + mcT.getName() + " to " + mKey);
	}

        try
        {
            mcT.setMeetingKey(mKey);
            PersistenceHelper.manager.modify(mcT);
        }catch(WTPropertyVetoException wtpve){
            throw new WTException(wtpve);
        }

    }


     @Override
     public String getMeetingKey(java.lang.String s)
        throws WTException{
        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(s);
        MeetingCenterMeeting mcT = (MeetingCenterMeeting) ref.getObject();
        return mcT.getMeetingKey();
    }

    @Override
    public MeetingType getMeetingType(java.lang.String s)
        throws WTException{
        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(s);
	Meeting m       = (Meeting) ref.getObject();
        return m.getMeetingType();
    }

  /**
   *Finds all the meetings within a given container
   */

  @Override
    public Vector findMeetings(WTContainer container)
        throws WTException{

    // Queries every Meeting whose container is the given one; a null container selects meetings in
    // the exchange container.
    QueryResult resultSet = new QueryResult();
    QuerySpec qSpec = new QuerySpec(Meeting.class);
    WTContainerRef containerRef= (container== null)? (WTContainerRef)WTContainerHelper.service.getExchangeRef() : WTContainerRef.newWTContainerRef(container);
    SearchCondition searchCondition = (SearchCondition) WTContainerHelper.getWhereContainerIs(containerRef);
    qSpec.appendWhere(searchCondition);
    resultSet = PersistenceHelper.manager.find(qSpec);

    // Copied into a Vector so the list can be sorted in place by start time, then creation time.
    Vector vec = new Vector(resultSet.size());

    while( resultSet.hasMoreElements() )
        vec.add((Meeting)resultSet.nextElement());

    Vector searchResult= vec;

    Collections.sort(searchResult, new compareMeetings());
    return searchResult;
}

  /**
   * Utility method to determine if a given WTUser is a participant of a given Meeting.
   */
  @Override
    public boolean isParticipant(Meeting meeting, WTUser user )
        throws WTException {

	// Uses the group-expanded user list, so being in a linked group counts; the host counts only
	// if also linked as a participant.
	WTUser[] participants =  getParticipantUserList( meeting );

        for (int i = 0; i < participants.length; i++)
            if (participants[i].equals( user))
                return true;

	return false;
  }

     /**
    * Sends the meeting notifications for the given operation.
    */
    @Override
    public void sendJCAMeetingNotifications( Meeting meeting,
                                         MeetingOperationType
                                         operationType)
        throws WTException {
        // Public entry point to the private dispatcher, with the same enabling switch and
        // container-state checks.
        sendMeetingNotifications(meeting, operationType);

    }

  @Override
  public MeetingCenterMeeting setMeetingCenterProperties(MeetingCenterMeeting meetingCenterMeeting)
    throws WTException{
    // Fills in the center id and URL on the same instance and returns it; nothing is saved here.
    setMeetingCenterProps(meetingCenterMeeting);
    return meetingCenterMeeting;
  }

 /**
    * @returns a Vector of Meetings the user hosts, or in which the user or one of the
    * given groups participates, or which have no participants
    */
     private static Vector findHomeMeetings(WTUser user, Enumeration membership)
        throws WTException
     {
        //  calculate the meeting could be viewed by the user
        boolean VERBOSE = MeetingCenterProperties.VERBOSE;

       // Two queries run and their results are concatenated: meetings hosted by the user, then
       // meetings whose participant links name the user or one of the groups in membership. A
       // meeting can appear in both parts; findUserMeetings drops the repeats.
       try{
         //convert the user to its unique user id
         long userId = PersistenceHelper.getObjectIdentifier( user).getId();
         if(VERBOSE)
             System.out.println("#### userId: " + userId);

        //begin add host meetings to the unionUserMeetings set
        Vector unionUserMeetings = new Vector();
        QuerySpec qspecLocal = new QuerySpec();
        int classIdxlocal = qspecLocal.addClassList(Meeting.class, true);

        // The host is matched by the user's numeric object id through the key id column of the
        // host reference.
        String hostKey= "host.key.id";
        qspecLocal.appendWhere( new SearchCondition(Meeting.class,
                                                    hostKey,
                                                    SearchCondition.EQUAL, userId) ,
                                classIdxlocal );

        qspecLocal.setAdvancedQueryEnabled(true);
        qspecLocal.setQuerySet(false);

        if(VERBOSE)
        {
            System.out.println("findHomeMeetings: Query=" +
                               qspecLocal.toString());
        }

        QueryResult result = PersistenceHelper.manager.find(qspecLocal);


        while ( result.hasMoreElements() )
        {
            Meeting m = (Meeting) result.nextElement();
            if(VERBOSE)
               System.out.println("findHomeMeetings: Meeting: \"" + m.getName() + "\"");
            unionUserMeetings.addElement(m);
        }

        //end add host meeting to unionUserMeetings set


        //Add user participate meetings
        //begin add the meetings to the unionUserMeetings set
	qspecLocal = new QuerySpec();
	classIdxlocal = qspecLocal.addClassList(Meeting.class, true);

	//Build a subselect query for MeetingParticipantLink in which the user or
	//one of the groups is a participant or the list is empty.
	QuerySpec roleAQuerySpecLocal = new QuerySpec();
        // Alias prefix B keeps the subselect's table aliases apart from those of the outer query.
        roleAQuerySpecLocal.getFromClause().setAliasPrefix("B");
        int iPartsLocal = roleAQuerySpecLocal.addClassList(Meeting.class, false);
        int iParticipantsLocal = roleAQuerySpecLocal.addClassList(MeetingParticipantLink.class, false);
        // The subselect returns meeting ids only, joining each participant link's roleB side to
        // its meeting.
        roleAQuerySpecLocal.appendSelectAttribute("thePersistInfo." +
                                                 "theObjectIdentifier.id", iPartsLocal, false);

        String roleBKey      = "roleBObjectRef.key.id";
        String roleAKey      = "roleAObjectRef.key.id";
 	roleAQuerySpecLocal.appendWhere(new SearchCondition(
                                             MeetingParticipantLink.class, roleBKey,
                                             Meeting.class, "thePersistInfo." +
                                             "theObjectIdentifier.id"),
                                             iParticipantsLocal,iPartsLocal);
	//begin iteration
        roleAQuerySpecLocal.appendAnd();
        roleAQuerySpecLocal.appendOpenParen();
        // roleA is the principal side of the link: the parenthesised OR list starts with the
        // user's id, gains one term per group in membership, then an IS NULL term. Example: with
        // two groups the condition reads (roleA = user OR roleA = g1 OR roleA = g2 OR roleA IS
        // NULL).
        roleAQuerySpecLocal.appendWhere(
                                         new SearchCondition(MeetingParticipantLink.class,roleAKey ,SearchCondition.EQUAL,
                                                          userId),
                                          iParticipantsLocal);
        // membership is consumed here and cannot be read twice, so findUserMeetings passes a fresh
        // enumeration of each chunk.
        for(; membership.hasMoreElements();)
        {
            WTPrincipalReference next2 = (WTPrincipalReference)membership
                                        .nextElement();
	    roleAQuerySpecLocal.appendOr();
            roleAQuerySpecLocal.appendWhere(
                                         new SearchCondition(MeetingParticipantLink.class,
                                                             roleAKey ,SearchCondition.EQUAL,
                                                             next2.getObjectId().getId()),
                                         iParticipantsLocal);
	}

        roleAQuerySpecLocal.appendOr();
        ClassAttribute ca = new ClassAttribute(MeetingParticipantLink.class, roleAKey);
        roleAQuerySpecLocal.appendWhere((new SearchCondition(ca, "IS NULL")),iParticipantsLocal);

        //End iteration
	roleAQuerySpecLocal.appendCloseParen();

	//Select the meetings whose ids are returned by the subselect
	ClassAttribute startTime = new ClassAttribute(Meeting.class, "startTime");
	ClassAttribute id = new ClassAttribute(Meeting.class, "thePersistInfo." +
                                                               "theObjectIdentifier.id");
	// The outer query selects whole Meeting rows whose id is IN the subselect's id list.
	qspecLocal.appendWhere((new SearchCondition(id,"IN",new SubSelectExpression(roleAQuerySpecLocal))),classIdxlocal);

	qspecLocal.setAdvancedQueryEnabled(true);
	qspecLocal.setQuerySet(false);

	if(VERBOSE)
	{
	   System.out.println("findHomeMeetings: Query=" + qspecLocal.toString());
	}


        QueryResult resultSet = PersistenceHelper.manager.find(qspecLocal);
        while ( resultSet.hasMoreElements() )
        {
            Meeting m = (Meeting) resultSet.nextElement();
	    if(VERBOSE)
               System.out.println("findHomeMeetings: Meeting: \"" + m.getName() + "\"");
            unionUserMeetings.addElement(m);
         }

        //end add the meetings to the unionUserMeetings set

         return unionUserMeetings;
    }catch(WTPropertyVetoException wtpve){
        throw new WTException(wtpve);
    }
    }

    /**
    * @returns the specified List of Subject Objects associated with the specified Meeting
    */
    private MeetingCenterMeetingInfo addSubjectObjects(MeetingCenterMeetingInfo meetingInfo)
        throws WTException {

        try {
            // Rebuilds the info's subject array from the stored subject links, replacing whatever
            // it held; the array is sized from the result count before it is filled.
            Meeting m = getMeeting( meetingInfo.getObjectID());
            QueryResult relatedSubject = PersistenceHelper.manager.navigate
                                         (m,"subjectObjects", MeetingSubjectLink.class);
            String[] subjectRefs = new String[ relatedSubject.size() ];
            ReferenceFactory rf = new ReferenceFactory();

            for (int j = 0; relatedSubject.hasMoreElements(); j++)
                subjectRefs[j] = rf.getReferenceString
                                 ((WTObject) relatedSubject.nextElement());
            meetingInfo.setSubjectItems( subjectRefs);
            return meetingInfo;
        }
        catch (WTPropertyVetoException wtpve) {
                throw new WTException( wtpve);
        }
    }

    /**
     * Returns, in order, the items of list2 that are not in list1. A null array counts as empty.
     */
    private String[] inList2NotInList1(String [] list1,String [] list2){

    // returns the members of list2 that are not in list1

    Vector v2 = new Vector();
    // Example: list1 [a, b] and list2 [b, c, c] give [c, c]; duplicates in list2 are kept, and a
    // null list1 returns a copy of list2.
    for (int i = 0; list2 != null && i < list2.length; i++)
        if ( list1 == null || ! isInList( list1, list2[i]))
            v2.addElement( list2[i]);
	Enumeration e = v2.elements();
	int v_size = v2.size();
	String[] v_string = new String[v_size];

	for(int ii=0;ii<v_size; ii++)
	     v_string[ii] = (String)e.nextElement();

	return v_string;
    }

    private Meeting getMeeting(String objectRef)
        throws WTException {
        // Shared resolver for object id strings; a null reference raises message "37" with the
        // string, otherwise the object is cast to Meeting.
        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(objectRef);
        if (ref == null) {
            Object[] msgarg = new Object[1];
            msgarg[0] = objectRef;
            throw new WTException( RESOURCE, "37", msgarg);
        }
        return (Meeting) ref.getObject();
    }

    @SuppressWarnings("unused")
    private WTContainer getContainer(String objectRef)
        throws WTException {
        // Resolves the string as a WTContainer and returns that container's own parent container;
        // a null reference raises message "38".
        ReferenceFactory rf = new ReferenceFactory();
        WTReference wtRef = rf.getReference(objectRef);
        if (wtRef == null) {
            Object[] msgarg = new Object[1];
            msgarg[0] = objectRef;
            throw new WTException( RESOURCE, "38", msgarg);
        }
        WTContainer owner = (WTContainer) wtRef.getObject();
        return owner.getContainer();
    }

    private Timestamp stringToTimestamp( String dateTime, String patternFormat)
        throws WTException {
        // Parses with an English-locale pattern in the time zone of the current WTContext, so the
        // same text yields different instants for users in different zones; a parse failure
        // becomes WTException.
        SimpleDateFormat formatter = new SimpleDateFormat( patternFormat, Locale.ENGLISH);
        formatter.setTimeZone((WTContext.getContext()).getTimeZone());

        Timestamp startTime = null;

        try { startTime = new java.sql.Timestamp(
                 formatter.parse( dateTime).getTime());
        } catch (ParseException pe) {
            throw new WTException( pe);
        }
        return startTime;
    }

    private void addSubjectItem(Meeting meeting, String subjectItemRef)
        throws WTException {

        // A reference that cannot be resolved raises message "1" naming the reference and the
        // meeting.
        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(subjectItemRef);
        if (ref == null)
            throw new WTException( RESOURCE, "1",
                                   new Object[] { subjectItemRef, meeting.getName()});

        WTObject subjectToAdd = (WTObject) ref.getObject();

                // do not add if already added
        if (subjectToAdd instanceof RevisionControlled) {

            // A link is saved only when none exists for this subject and meeting, so adding the
            // same subject twice keeps one link; objects that are not RevisionControlled raise
            // message "668".
            if (findMeetingSubjectLink
                   ( meeting, subjectToAdd) == null) {
                MeetingSubjectLink link =
                    MeetingSubjectLink.newMeetingSubjectLink
                    ((RevisionControlled) subjectToAdd, meeting);
                PersistenceHelper.manager.save( link);
            }
        }
        else // only revision controlled subjects are supported
            throw new WTException( RESOURCE, "668", null );
    }

    private void addParticipant(Meeting meeting, String participantRef)
        throws WTException {

        // A reference that cannot be resolved raises message "2"; the resolved object must be a
        // WTPrincipal, so users and groups are both accepted.
        ReferenceFactory rf = new ReferenceFactory();
        WTReference ref = rf.getReference(participantRef);
        if (ref == null)
            throw new WTException( RESOURCE, "2",
                                   new Object[] { participantRef, meeting.getName()});
        WTPrincipal user = (WTPrincipal) ref.getObject();

        // do not add if already added
        if (findMeetingParticipantLink( meeting, user) == null) {
            // The link is saved only when none exists, so each principal has at most one
            // participant link per meeting through this path.
            MeetingParticipantLink link =
                MeetingParticipantLink.newMeetingParticipantLink( user, meeting);
            PersistenceHelper.manager.save( link);
        }
    }

    private MeetingSubjectLink findMeetingSubjectLink( Meeting meeting, WTObject subject)
        throws WTException {

        // Queries links whose subjectObjects role holds the subject and whose other role is the
        // meeting; no row gives null, one row gives the link, and more than one raises message
        // "0".
        QueryResult subjectResult =
            PersistenceServerHelper.manager.query
            ( MeetingSubjectLink.class, subject, "subjectObjects", meeting);

        MeetingSubjectLink link = null;

        int i = subjectResult.size();
        if (i == 1)
            link = (MeetingSubjectLink) subjectResult.nextElement();
        else if (i > 1) {
            String[] msgarg = { meeting.getName() };
            throw new WTException(RESOURCE, "0", msgarg);
        }
        return link;
    }

    private MeetingParticipantLink findMeetingParticipantLink
                       (Meeting meeting, WTPrincipal principal)
        throws WTException {

        // Queries participant links between the principal and the meeting; no row gives null, one
        // gives the link, more than one raises message "3".
        QueryResult result = PersistenceServerHelper.manager.query
            (MeetingParticipantLink.class, principal,
              "participants", meeting);
        MeetingParticipantLink link = null;

        int i = result.size();
        if (i == 1)
            link = (MeetingParticipantLink) result.nextElement();
        else if (i > 1) {
            String[] msgarg = { meeting.getName() };
            throw new WTException(RESOURCE, "3", msgarg);
        }
        return link;
    }

    protected static WTPrincipalReference getPrincipalRef( MeetingCenterMeetingInfo info)
        throws WTException {

        // Resolves the info's host reference string and wraps the principal in a principal
        // reference.
        ReferenceFactory rf = new ReferenceFactory();
        WTPrincipal user = (WTPrincipal) rf.getReference
            ( info.getMeetingHost()).getObject();
        return (WTPrincipalReference.newWTPrincipalReference((WTPrincipal)user));
    }

    /**
     * This is the mail notification dispatcher method.
     * The notifications are sent only if meeting notifications are enabled
     * and the meeting's team managed container is running.
     * Project meetings are handed to the configured notification sender.
     */
    private void sendMeetingNotifications( Meeting meeting, MeetingOperationType operationType)
        throws WTException {

        // Global switch from MeetingCenterProperties; when it is off no list, calendar or mail is
        // built.
        if(!MeetingCenterProperties.MEETING_NOTIFICATION)
            return;

        WTContainer container = meeting.getContainer();

        // if container is Project and it is not running, then don't send notifications.
        if(container instanceof ContainerTeamManaged)
        {
            // Team-managed containers that are not RUNNING get no mail now; for projects the
            // listener sends CREATE notices later, on the DEFINED to RUNNING change.
            ContainerTeamManaged ctm = (ContainerTeamManaged)container;
            ContainerTeamManagedState state = ctm.getCtmState();
            if(state != ContainerTeamManagedState.RUNNING)
            {
                return;
            }
        }

        // Null when the meeting has no participant users; the else branch then builds a list
        // holding only the host.
        WTDistributionList attendees = getMeetingDistributionList(meeting);
        boolean addHost = true;

        // The host is expected to be a WTUser, because it is cast to one and added to the list as
        // a user.
        WTUser hostUser = (WTUser)meeting.getHost().getPrincipal();
        if(attendees != null)
        {
            // The host is added unless some resolved entry equals the host reference, so the host
            // receives the same mail as the participants.
            Enumeration users = attendees.getResolvedUsers();
            while(users.hasMoreElements())
            {
                Object objUser = (Object)users.nextElement();
                if(objUser.equals(meeting.getHost()))
                {
                    addHost = false;
                    break;
                }
            }
            if(addHost)
            {
                attendees.addUser(hostUser);
            }
        }else
        {
            attendees = new WTDistributionList();
            attendees.addUser(hostUser);
        }
        // Project meetings go to the sender method named by MEETING_NOTIFICATION_SENDER; meetings
        // in other containers go straight to doNotificationSend.
        if(container instanceof Project2)
        {
            invokeNotificationSender(meeting, operationType, attendees);
        }
        else
            doNotificationSend(meeting, operationType, attendees);


    }


    public static void doNotificationSend(Meeting meeting,
                                          MeetingOperationType operationType,
                                          DistributionList distributionList) throws WTException {

        // Checked again because this method is public and static and can be called directly or as
        // the configured sender, whose signature it matches.
        if (!MeetingCenterProperties.MEETING_NOTIFICATION) {
            return;
        }


        // set subject parameters, meeting id = meetingTemplate
        String msgKey = null;
        // Template id used for the notification body in both mail styles.
        String id = "meetingNotification";
        WTContainer container  = meeting.getContainer();
        Project2 project = (container instanceof Project2) ? (Project2) container : null;

        boolean isProjectContext = (project != null);

        Calendar iCalendar = null;
        boolean sendCalendar = true;

        // CREATE and UPDATE build a REQUEST calendar with subject key "10" or "11"; CANCEL passes
        // false and gets a CANCEL calendar with key "12". Any other operation type leaves both the
        // calendar and the key null.
        if (operationType.equals(MeetingOperationType.CREATE)) {
            iCalendar = generateICalNotification(meeting, distributionList, sendCalendar);
            msgKey = "10";
        } else if (operationType.equals(MeetingOperationType.UPDATE)) {
            iCalendar = generateICalNotification(meeting, distributionList, sendCalendar);
            msgKey = "11";
        } else if (operationType.equals(MeetingOperationType.CANCEL)) {
            iCalendar = generateICalNotification(meeting, distributionList, !sendCalendar);
            msgKey = "12";
        }

        Enumeration enumeration = distributionList.getResolvedUsers();
        // Mail is sent from the current session principal, which must be a WTUser with an e-mail
        // address and need not be the host.
        WTUser from = (WTUser) SessionHelper.manager.getPrincipal();
        if(OUTLOOK_STYLE_MEETING_NOTIFICATIONS)
            sendOutlookStyleMeetingMessage(meeting, operationType, msgKey, id, iCalendar, enumeration, from);
        else
            sendICalStyleMeetingMessage(meeting, operationType, msgKey, id, iCalendar, enumeration, from);
    }


    private static void sendICalStyleMeetingMessage(Meeting meeting,
                                                MeetingOperationType operationType,
                                                String msgKey,
                                                String id,
                                                Calendar iCalendar,
                                                Enumeration enumeration,
                                                WTUser from)
        throws WTException, WTRuntimeException
    {
             // default locale
        Locale locale = from.getLocale();

        // iterate through distribution list, sending invitations one user at a time
        Object obj = null;
        // One mail per recipient, each with a body rendered in that recipient's locale; locale
        // starts as the sender's and is not reset per entry, so a recipient that is not a user
        // keeps the previous recipient's locale.
        WTPrincipalReference wtPrincipalReference = null;
        while(enumeration.hasMoreElements())
        {
            obj = enumeration.nextElement();

            wtPrincipalReference = null;
            if (obj instanceof WTPrincipal) {
                wtPrincipalReference = WTPrincipalReference.newWTPrincipalReference((WTPrincipal) obj);
                if (obj instanceof WTUser) {
                    locale = ((WTUser) obj).getLocale();
                }
            } else if (obj instanceof WTPrincipalReference) {
                wtPrincipalReference = (WTPrincipalReference) obj;
                WTPrincipal wtPrincipal = wtPrincipalReference.getPrincipal();
                if (wtPrincipal instanceof WTUser) {
                    locale = ((WTUser) wtPrincipal).getLocale();
                }
            }

            // Entries that are neither principals nor principal references are skipped.
            if (wtPrincipalReference == null) {
                continue;
            }

            // The template processor receives this recipient's reference, so the body can differ
            // per recipient.
            MeetingNotificationProcessor nttp =
                new MeetingNotificationProcessor
                (ObjectReference.newObjectReference(meeting), operationType, wtPrincipalReference);
            // The template list is built from the recipient's principal cast to WTUser, so each
            // recipient here must be a user.
            WTDistributionList templateDL = new WTDistributionList((WTUser)wtPrincipalReference.getPrincipal());

            TemplateEmailNotification base =  new TemplateEmailNotification( templateDL);

            base.setTemplateProcessor(nttp);
            base.setTemplate(TemplateName.getMeetingNotification(id));
            base.setSender(from.getEMail());
            base.setSubjectResource(RESOURCE);
            base.setSubjectInserts(new Object[] {meeting.getName()});
            base.setSubjectMessageKey(msgKey);
            // Subject comes from the resource key with the meeting name as insert, body in the
            // recipient's locale; the same calendar object goes to every recipient.
            mailICalNotification(base.getSubject(), base.getBody(locale), iCalendar, from, wtPrincipalReference);
         }

    }


    /********************************************************************************
     * Sends a single notification to all attendees; the subject and body are
     * localized with the session locale.
     ********************************************************************************/
    private static void sendOutlookStyleMeetingMessage(Meeting meeting,
                                                MeetingOperationType operationType,
                                                String msgKey,
                                                String id,
                                                Calendar iCalendar,
                                                Enumeration enumeration,
                                                WTUser from)
    throws WTException, WTRuntimeException
    {


    /////////////////////////////////////////////////////////////////////
    //
    // Create the message and send.
    //
    /////////////////////////////////////////////////////////////////////

      //Instaniate the template processor
      MeetingNotificationProcessor nttp =
            new MeetingNotificationProcessor
            (ObjectReference.newObjectReference(meeting), operationType, WTPrincipalReference.newWTPrincipalReference(from));

      //Localize the subject with the session locale
      TemplateEmailNotification base = new TemplateEmailNotification(new WTDistributionList(from))
      {
          // getSubject is overridden so the subject is localized with the session locale; a lookup
          // failure is printed and the subject is left empty.
          @Override
          public String getSubject()
          {
            String localSubject = "";
            try {
              Locale aLocale = SessionHelper.getLocale();
              localSubject = WTMessage.getLocalizedMessage(getSubjectResource(), getSubjectMessageKey(), getSubjectInserts(), aLocale);
            }
            catch(WTException wte)
            {
              wte.printStackTrace();
            }
            return localSubject;
          }
      };
      // Processor and template are built for the sender, so one rendered body serves every
      // recipient of the single message.
      base.setTemplateProcessor(nttp);
      base.setTemplate(TemplateName.getMeetingNotification(id));
      base.setSender(from.getEMail());
      // Same bundle as RESOURCE, written as a literal.
      base.setSubjectResource("wt.meeting.meetingResource");
      base.setSubjectInserts(new Object[] {meeting.getName()});
      base.setSubjectMessageKey(msgKey);

      //Send invitations to each attendee
      mailICalNotifications(base.getSubject(), base.getBody(SessionHelper.getLocale()), iCalendar, from, enumeration);
    }


    private WTDistributionList getMeetingDistributionList( Meeting meeting)
        throws WTException {

        // Returns null, not an empty list, when the meeting has no participant users;
        // sendMeetingNotifications relies on that to build a host-only list.
        WTDistributionList distributionList = new WTDistributionList();
        WTUser[] participants           = getParticipantUserList( meeting);

        if( participants.length == 0) {
            return null;
        }
        for (int i = 0; i < participants.length; i++) {
            distributionList.addUser(participants[i]);
        }

        return distributionList;
    }



    /**
     * Orders meetings by start time, then by creation timestamp, so meetings that start together
     * sort oldest first. Example: two meetings both at 09:00, created on different days, sort by
     * the earlier creation.
     */
    private class compareMeetings implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            Meeting m1,m2;

            m1 = (Meeting)o1;
            m2 = (Meeting)o2;

            // Primary key is the start timestamp; the creation stamp is compared only when the
            // start times are equal.
            int val = m1.getStartTime().compareTo(m2.getStartTime());
	    if(val != 0) return val;
  	    else         return (m1.getPersistInfo().getCreateStamp().compareTo(m2.getPersistInfo()
                                                                        .getCreateStamp()));
        }
    }

    public void invokeNotificationSender(Meeting meeting,
                                         MeetingOperationType operationType,
                                         DistributionList distributionList)
            throws WTException
            {

        // The property holds package.Class.method; it is split at the last dot, and a value with
        // no dot raises message "47".
        String methodName = MeetingCenterProperties.MEETING_NOTIFICATION_SENDER;
        int lastDot = methodName.lastIndexOf('.');
        if (lastDot == -1)
            throw new WTException (RESOURCE, "47", null);

        String className = methodName.substring(0, lastDot);
        methodName = methodName.substring(lastDot + 1);

        try {
            Class clazz = Class.forName(className);
            // The method must take (Meeting, MeetingOperationType, DistributionList), as
            // doNotificationSend does; getMethod finds public methods only, and one that is not
            // static is refused with message "48" before the null-receiver invoke.
            Method method = clazz.getMethod(methodName, new Class[]
                                            { Meeting.class, MeetingOperationType.class, DistributionList.class });
            int modifiers = method.getModifiers();
            if (Modifier.isPrivate(modifiers) || !Modifier.isStatic(modifiers))
                throw new WTException (RESOURCE, "48", null);
            method.invoke(null, new Object[] { meeting, operationType, distributionList });
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        } catch (NoSuchMethodException nsme) {
            throw new WTException(nsme);
        } catch (InvocationTargetException ite) {
            throw new WTException(ite);
        } catch (IllegalAccessException iae) {
            throw new WTException(iae);
        }
    }

    //JCA Related methods
    //**********************************************************************

    private MeetingCenterMeeting getMeetingByKey(String s)
            throws WTException {

        MeetingCenterMeeting lMcT = null;

        // Returns the first meeting whose meetingKey equals s, or null when there is none; further
        // matches are not checked.
        QuerySpec qSpec = new QuerySpec(MeetingCenterMeeting.class);
        SearchCondition searchCondition =
            new SearchCondition(MeetingCenterMeeting.class, "meetingKey",SearchCondition.EQUAL, s);

        qSpec.appendWhere(searchCondition);
        QueryResult resultSet = PersistenceHelper.manager.find(qSpec);

        if(resultSet.hasMoreElements())
          lMcT = (MeetingCenterMeeting)resultSet.nextElement();

        return lMcT;
    }

    private static void setMeetingCenterProps(MeetingCenterMeeting meetingCenterMeeting)
        throws WTException {

        // only web based meetings get meeting center properties
        if(!(meetingCenterMeeting.getMeetingType()).equals(MeetingType.WEB_BASED)) return; 

	// Property values are applied first and organization values overwrite them when present; an
	// organization lacking a value leaves the property value in place.
	String centerURL      = MeetingCenterProperties.MEETING_CENTER_URL;
	String conferencingId = MeetingCenterProperties.PARTNER_ID;

	boolean partnerId = false;
	boolean urlexists = false;
	WTOrganization org = null;

	try {

	    // use properties values first
	    if(conferencingId != null && !(conferencingId.equals("")))
	    {
		meetingCenterMeeting.setCenterId(conferencingId);
		partnerId = true;
	    }
	    if(centerURL != null && !(centerURL.equals("")))
	    {
		meetingCenterMeeting.setUrl(new URL(centerURL));
		urlexists = true;
	    }

	    // but use organization values if they exist
	    //if this Meeting belongs to a context container, use the organization of that container,
	    //if not, use the organization from the Meeting's host
	    if(!WTContainerHelper.isExchangeRef(meetingCenterMeeting.getContainerReference()))
            {
               // Meetings in a real container use that container's organization; meetings in the
               // exchange container use the host principal's organization.
               org = (WTOrganization) WTContainerHelper.service.getOrgContainer(meetingCenterMeeting).getOrganization();
            }
            else
            {
                org = (WTOrganization)meetingCenterMeeting.getHost().getPrincipal().getOrganization();
            }

	    if(org != null)
	    {
                if((conferencingId = org.getConferencingIdentifier()) != null)
                {
		    meetingCenterMeeting.setCenterId(conferencingId);
		    partnerId = true;
	        }
	        URL orgUrl;
                if((orgUrl = org.getConferencingURL()) != null)
       	        {
		    meetingCenterMeeting.setUrl(orgUrl);
		    urlexists = true;
	        }
	    }
	}
        catch(WTPropertyVetoException wtpve)
	{
            throw new WTException(wtpve);
        }catch(MalformedURLException mue){
            // A malformed URL in the property raises message "51" with the property value.
            String[] args = {centerURL};
	    throw new WTException(RESOURCE, "51", args);
        }

	// When neither source supplied a URL, message "31" names the property to set.
	if(!urlexists)
        {
            String[] args1 = {MeetingCenterProperties.MEETING_PAGE_URL_PROP};
	    throw new WTException(RESOURCE, "31", args1);
        }


    }

    private boolean isInList(String[] list, String item)
        {
	    // Linear search using equals; list must be non-null.
	    for (int i = 0; i < list.length; i++)
		if (list[i].equals(item)) return true;

	    return false;
	}

    private void printStringList(String[] list, String label)
	{
	    // Prints the label, length and each item to standard output.
	    System.out.println("\nDumping list: " + label + " :length = " +list.length);

	    for (int i = 0; i < list.length; i++)
		System.out.println( "\t" + list[i]);

	    System.out.println();
	}


    /*
       This method finds a user's meetings(participants and hosted meetings)
       and replaces the oldTeamMember with the newTeamMember
    */
    private void replaceUserMeetingParticipation(WTContainer wtContainer, WTUser oldTeamMember, WTUser newTeamMember)
        throws WTException
    {
        // The host transfers and participant moves share one transaction, so an exception leaves
        // none of them applied.
        Transaction trans1 = new Transaction();
        QuerySpec qSpec = null;
        MeetingSubjectLink meetingSubjectLink = null;

      try {
        trans1.start();

        Enumeration enumeration1 = findMeetingsHostedByUser(oldTeamMember, wtContainer);
        while(enumeration1.hasMoreElements()){
          Meeting meeting = (Meeting)enumeration1.nextElement();
          WTPrincipalReference oldPrincipalRef = WTPrincipalReference.newWTPrincipalReference(oldTeamMember);
          // For each meeting the old member hosts in this container, host and ownership both move
          // to the new member.
          meeting.setHost(WTPrincipalReference.newWTPrincipalReference(newTeamMember));
          meeting.setOwnership(Ownership.newOwnership(newTeamMember));
          meeting = (Meeting)PersistenceHelper.manager.save(meeting);
        }

        // This two-argument overload returns participant links in the container, not meetings.
        Enumeration enumeration2 = findUserMeetings(oldTeamMember, wtContainer);
        while(enumeration2.hasMoreElements())
          {
            MeetingParticipantLink mpl = (MeetingParticipantLink)enumeration2.nextElement();
            Meeting meeting = (Meeting)mpl.getMeeting();

            MeetingParticipantLink thisMPL = findMeetingParticipantLink(meeting, newTeamMember);//new team members current participation
            // When the new member is not yet linked, the old link is re-pointed to them and
            // updated in place; otherwise the old link is deleted, so the meeting never ends up
            // with two links for the new member.
            if(thisMPL == null) //is a new candidate
            {
                //add this meeting to the current participants' meeting roster
                mpl.setParticipants(newTeamMember);
                PersistenceServerHelper.manager.update(mpl);

            }else //new team member already participates
            {
                //remove this link for orig participant
                mpl = (MeetingParticipantLink) PersistenceHelper.manager.delete(mpl);
            }
          }

          trans1.commit();
          trans1 = null;
      } catch (WTPropertyVetoException wtpve) {
          throw new WTException( wtpve);
      } finally {
          if (trans1 != null)
              trans1.rollback();
      }

    }

    private static Enumeration findUserMeetings(WTUser userFrom, WTContainer wtContainer)
        throws WTException
    {
        // Returns MeetingParticipantLink rows whose principal side is the user and whose meeting
        // id is among the ids of meetings in the given container, found with an IN subselect.
        QuerySpec qSpec = null;
        Object[] aobj = null;
        String objectIdString = "roleBObjectRef.key.id";
        String hostKeyString = "roleAObjectRef.key";
        String objectIdString2  = "thePersistInfo.theObjectIdentifier.id";

        QueryResult queryresult = null;
        int i = 0;
        int j = 0;
        long l = 0L;

        try
	{
            //container-specific subquery
            qSpec = new QuerySpec();
	    // The subquery selects only the ids of meetings in the container.
	    i = qSpec.appendClassList(Meeting.class, false);

	    qSpec.appendSelectAttribute(objectIdString2,i,false);

	    SearchCondition searchcondition = (SearchCondition) WTContainerHelper.getWhereContainerIs(wtContainer);
	    qSpec.appendWhere(searchcondition, i);

	    QuerySpec participantQuerySpec = null;
            participantQuerySpec = new QuerySpec(MeetingParticipantLink.class);

	    participantQuerySpec.setAdvancedQueryEnabled(true);
	    ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier( userFrom);

	    // roleAObjectRef.key, the principal side of the link, is matched against the user's full
	    // object identifier.
	    participantQuerySpec.appendWhere(new SearchCondition(MeetingParticipantLink.class,
								   hostKeyString
								   ,"="
								   ,objectIdentifier),0);

	    participantQuerySpec.appendAnd();

	    ClassAttribute classattribute = new ClassAttribute(MeetingParticipantLink.class, objectIdString);

	    participantQuerySpec.appendWhere(new SearchCondition(classattribute, "IN",
								   new SubSelectExpression(qSpec)));

	    queryresult = PersistenceServerHelper.manager.query(participantQuerySpec);

	}
	catch(QueryException queryexception)
	{
	    queryexception.printStackTrace();
	    throw new WTException(queryexception);
	}

        return queryresult;

    }

    private static Enumeration findMeetingsHostedByUser(WTUser userFrom, WTContainer wtContainer)
        throws WTException
    {

        boolean VERBOSE = MeetingCenterProperties.VERBOSE;
        // Selects Meeting rows whose host key equals the user's object identifier and whose
        // container is wtContainer, queried through the server helper.
        QuerySpec qSpec = null;
        Object[] aobj = null;
        String objectIdString = "host.key";
        String objectIdString2  = "thePersistInfo.theObjectIdentifier.id";

        QueryResult queryresult = null;
        int i = 0;
        int j = 0;
        long l = 0L;

        try
	{
            //container-specific query
            qSpec = new QuerySpec(Meeting.class);
            ObjectIdentifier objectIdentifier = userFrom.getPersistInfo().getObjectIdentifier();
            qSpec.appendWhere(new SearchCondition(Meeting.class, objectIdString,
                                                    "=", objectIdentifier));
            qSpec.appendAnd();
            qSpec.appendWhere(WTContainerHelper.getWhereContainerIs(wtContainer));
            if(VERBOSE)
                System.out.println("findMeetingsHostedByUser.select=" + qSpec.toString());
            queryresult = PersistenceServerHelper.manager.query(qSpec);

        }
        catch(QueryException queryexception)
        {
	    queryexception.printStackTrace();
	    throw new WTException(queryexception);
	}

        return queryresult;
    }


     /**
     * method that generates iCalNotification
     *
     */

    public static Calendar generateICalNotification( Meeting meeting, DistributionList distributionList, boolean sendMethodCalendar ) throws WTException {

        // Builds one VCALENDAR holding a VTIMEZONE and one VEVENT; sendMethodCalendar true gives
        // METHOD REQUEST and STATUS CONFIRMED, false gives METHOD CANCEL and STATUS CANCELLED, and
        // mailICalNotifications reads METHOD back.
        Calendar icsCalendar = null;

        try {
            // add method property to request (used for meeting cancellation)
            icsCalendar = new Calendar();

            if(sendMethodCalendar) {
                icsCalendar.getProperties().add(net.fortuna.ical4j.model.property.Method.REQUEST);
            } else {
                icsCalendar.getProperties().add(net.fortuna.ical4j.model.property.Method.CANCEL);
            }

            //added specific prodid to recognize our ical's
            icsCalendar.getProperties().add(new ProdId("-//Windchill ProjectLink//iCal4j 1.0//EN"));
            icsCalendar.getProperties().add(Version.VERSION_2_0);

            WTProperties wtProperties = WTProperties.getLocalProperties();

            // create meeting start date
            Timestamp start            = meeting.getStartTime();
            // Duration is in minutes. Example: start 10:00 with duration 90 ends 11:30, while
            // duration 0 is treated as 60 and ends 11:00.
            long      duration         = meeting.getDuration(); // duration in minutes
            if (duration == 0) duration = 60; // set duration to 1 hour by default so many clients don't try to make duration of 0

            java.util.Calendar beginTime = java.util.Calendar.getInstance();
            beginTime.setTime(start);
            Date startDate = beginTime.getTime();

            java.util.Calendar endTime = java.util.Calendar.getInstance();
            endTime.setTime(start);
            // add duration
            endTime.add(java.util.Calendar.MINUTE, (int)duration);
            Date endDate = endTime.getTime();

            DateTime startdate = new DateTime(startDate);
            DateTime enddate = new DateTime(endDate);

            VEvent meetingEvent = new VEvent(startdate, enddate, meeting.getName());
            Attendee attendee = new Attendee();
            // Sequence stays 0 for create, update and cancel alike; the UID added below joins
            // server host name, web server port, web app name and the meeting's object identifier,
            // so every mail about one meeting carries the same UID and calendar clients can match
            // updates and cancellations to the invitation.
            meetingEvent.getProperties().add(new Sequence(0));
            meetingEvent.getProperties().add(attendee);

            // generate attendee list
            // get host people info
            WTPrincipalReference hostPrincipal = meeting.getHost();

            // Each resolved entry is cast to WTPrincipalReference; the host is left out here and
            // appears as organizer instead, and every other entry becomes a required attendee with
            // RSVP requested and status needs-action.
            Enumeration principals = distributionList.getResolvedUsers();
            while (principals.hasMoreElements())
            {
                WTPrincipalReference principal = (WTPrincipalReference) principals.nextElement();
                // skip host
                if (principal.equals(hostPrincipal)) {
                    continue;
                }
                // get user name and email address and add attendee


				attendee = new Attendee();
				ParameterList attparams = attendee.getParameters();
				attparams.add(new Cn("\"" + principal.getFullName() + "\""));
				attparams.add(Role.REQ_PARTICIPANT);
				attparams.add(PartStat.NEEDS_ACTION);
				attparams.add(Rsvp.TRUE);
				attendee.setCalAddress(new URI("mailto:" + principal.getEMail()));
				meetingEvent.getProperties().add(attendee);

            }
            // Organizer name and mailto address come from the host reference.
            Organizer organizer = new Organizer();
			ParameterList orgparams = organizer.getParameters();
			orgparams.add(new Cn("\"" + hostPrincipal.getFullName() + "\""));
			organizer.setCalAddress(new URI("mailto:" + hostPrincipal.getEMail()));

            meetingEvent.getProperties().add(organizer);
            // DESCRIPTION is always added with an empty value.
            String description = "";
            if (description == null) description = "";
            meetingEvent.getProperties().add(new Description(description));
            // add location
            String location = "";
            // Only traditional meetings carry a location; a null location becomes an empty
            // LOCATION property.
            if (meeting instanceof TraditionalMeeting) {
                location = ((TraditionalMeeting)meeting).getLocation();
                if (location == null) location = "";
                meetingEvent.getProperties().add(new Location(location));
            }
	    //generate the UID
	    meetingEvent.getProperties().add(new Uid( wtProperties.getProperty("java.rmi.server.hostname") + "-"
							    + wtProperties.getProperty("wt.webserver.port") + "-"
							    + wtProperties.getProperty("wt.webapp.name") + "-"
							    + meeting.getPersistInfo().getObjectIdentifier() ));


            // The JVM default time zone supplies the TZID on DTSTART and DTEND and the VTIMEZONE
            // component, not the host's or recipients' zones.
            String timeZoneId = TimeZone.getDefault().getID();
            VTimeZone tz = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(timeZoneId).getVTimeZone();
            TzId tzParam = new TzId(tz.getProperties().getProperty("TZID").getValue());
            meetingEvent.getProperties().getProperty("DTSTART").getParameters().add(tzParam);
            meetingEvent.getProperties().getProperty("DTEND").getParameters().add(tzParam);

            if(sendMethodCalendar)
                meetingEvent.getProperties().add(Status.VEVENT_CONFIRMED);
            else
                meetingEvent.getProperties().add(Status.VEVENT_CANCELLED);
            // add timezone info..
            icsCalendar.getComponents().add(tz);
            //add event
            icsCalendar.getComponents().add(meetingEvent);
        }
		catch(Exception e) {
            // Any failure, such as an address that does not form a valid URI, is printed and
            // wrapped in WTException.
            e.printStackTrace();
            System.err.println("rethrowing");
            throw new WTException(e);
		}
        return icsCalendar;
    }

    /*
    * Mails the iCalendar notification to a single recipient.
    */

    public static void mailICalNotification(String s,
                                        String s1,
                                        Calendar imeeting,
                                        WTUser from,
                                        WTPrincipalReference principalRef)
        throws WTException {

        // Wraps the single recipient in a one-element enumeration and reuses the multi-recipient
        // sender.
        Vector vec = new Vector(1);
        vec.addElement(principalRef);
        mailICalNotifications(s, s1, imeeting, from, vec.elements());

    }

    public static void mailICalNotifications(String s,
                                        String s1,
                                        Calendar imeeting,
                                        WTUser from,
                                        Enumeration enumeration)
        throws WTException {

        try
        {
            // The mail session is built from the JVM system properties; Session.getDefaultInstance
            // returns the shared default session once one exists.
            Properties properties = System.getProperties();
            WTProperties wtproperties = WTProperties.getLocalProperties();
            Session session = Session.getDefaultInstance(properties,null);
            MimeMessage mimemessage = new MimeMessage(session);

            // The sender needs an e-mail address, otherwise message "669" is raised with the
            // sender's name; the catch below wraps it in a further WTException.
            if (from==null || from.getEMail()==null) {
                String fromString = from==null ? "NULL HOST" : from.getName();
                Object[] arrobj = {fromString};
                throw new WTException (RESOURCE, "669", (Object[] )arrobj);
            }
            // The sender's display name is encoded as UTF-8.
            mimemessage.setFrom(new InternetAddress(from.getEMail(), from.getFullName(), "UTF-8"));

            // All recipients go into one TO list; principals and references without an e-mail
            // address are skipped.
            while(enumeration.hasMoreElements())
            {
                Object recipientPrincipal = enumeration.nextElement();
                WTPrincipalReference wtprinRef = null;
                if(recipientPrincipal instanceof WTPrincipal)
                    wtprinRef = WTPrincipalReference.newWTPrincipalReference((WTPrincipal)recipientPrincipal);
                else if(recipientPrincipal instanceof WTPrincipalReference)
                    wtprinRef = (WTPrincipalReference)recipientPrincipal;

                if(wtprinRef!=null && wtprinRef.getEMail() != null)
                    mimemessage.addRecipient(Message.RecipientType.TO, new InternetAddress(wtprinRef.getEMail()));

            }
            mimemessage.setSubject(s,"UTF-8");
            // multipart/alternative carries the HTML body and the calendar as alternative forms of
            // one message.
            Multipart mp = new MimeMultipart("alternative");
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setContent(s1, "text/html; charset=\"utf-8\"");

            // The METHOD property written by generateICalNotification tells whether the attached
            // calendar is a request; the flag and the serialized calendar text are passed to
            // StringDataSource.
            final boolean isRequestCalendar = ("REQUEST".equals(imeeting.getProperties().getProperty("METHOD").getValue()));
            StringWriter sw=new StringWriter();
            CalendarOutputter outputter = new CalendarOutputter();
            outputter.output(imeeting,sw);
            String icalString = sw.toString();

            // Import shared/non-shared calendar (METHOD:PUBLISH|REQUEST)
            MimeBodyPart mbp2 = new MimeBodyPart();

            StringDataSource fds=new StringDataSource(icalString, true,isRequestCalendar);
            mbp2.setFileName( "mycalendar.ics");
            mbp2.setDataHandler(new DataHandler(fds));
            // The calendar-message Content-Class header is set on the calendar part and on the
            // whole message, and the part's Content-Disposition header is removed.
            mbp2.addHeader("Content-Class", "urn:content-classes:calendarmessage");
            mbp2.removeHeader("Content-Disposition");
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbp2);
            mimemessage.setContent(mp);
            mimemessage.addHeader("Content-Class", "urn:content-classes:calendarmessage");
            JavaMailMessageEvlv javamailmessageevlv = new JavaMailMessageEvlv(mimemessage);
            javamailmessageevlv.queueMessage();

        }catch(Exception exception)
        {
            exception.printStackTrace();
            throw new WTException(exception);
        }

    }


    @Override
    public Vector addMeetingScheduleQueueEntry(Meeting meeting,HttpServletRequest req ,HttpServletResponse res) throws WTException {

		boolean VERBOSE = MeetingCenterProperties.VERBOSE;
		// The queue work runs with the administrator as effective principal, and the entry is
		// added under that principal; the caller's principal is restored in finally.
		WTPrincipal wtprincipal = SessionHelper.manager.getAdministrator();
		WTPrincipal previousPrincipal = SessionContext.setEffectivePrincipal(wtprincipal);

		if(VERBOSE)
		System.out.println(CLASSNAME+" addMeetingScheduleQueueEntry : IN");

		Vector result = new Vector();

	  try{

		  // Only an IN_PROGRESS meeting with a start time gets an entry; any other meeting returns
		  // an empty vector.
		  if( meeting==null || meeting.getStartTime()==null
			   ||  (!(MeetingStatus.IN_PROGRESS.equals(meeting.getMeetingStatus())))  ) {
			// do nothing
		  }else{

			ScheduleQueueEntry smOpEntry = null;
			// The scheduled entry calls setMeetingComplete on the class named in opServiceName,
			// with the meeting reference as its one argument.
			String opName = "setMeetingComplete";
			String opServiceName = WebexOperationHelper.class.getName();
			Class args[] = {ObjectReference.class};
			Object objs[] = {ObjectReference.newObjectReference(meeting)};

			// Due time is now plus the duration in minutes, not start time plus duration. Example:
			// duration 45 gives now plus 2,700,000 ms.
			Timestamp  timeToScheduleSMOp =new Timestamp(System.currentTimeMillis()+(((meeting.getDuration())*60*1000)));

			// the queue
			ScheduleQueue queue = (ScheduleQueue)QueueHelper.manager.getQueue(MEETING_SCHEDULE_QUEUE, ScheduleQueue.class );
			// The queue is created on first use, so later calls find and reuse it.
			if ( queue == null ) {
			  queue = QueueHelper.manager.createScheduleQueue( MEETING_SCHEDULE_QUEUE, true );
			  if(VERBOSE)
				System.out.println("ScheduleQueue is created : "+queue);
			}

			// see if there is already an entry for this meeting in the queue...
			ScheduleQueueEntry oldSMEntry = isMeetingQueueEntryExists(ObjectReference.newObjectReference(meeting),queue);


			// With no entry for this meeting a new one is added and returned; an existing entry is
			// moved to the new time and the returned vector stays empty.
			if( oldSMEntry == null ){

					 // the particular schedule queue entry to schedule in the queue
					smOpEntry = queue.addEntry(wtprincipal,
											   opName,
											   opServiceName,
											   args,
											   objs, timeToScheduleSMOp);
					if(VERBOSE)
					  System.out.println("Schedule Entry created for meeting => "+meeting.getName()+"\t Queue Entry is => "+smOpEntry);
					result.add(smOpEntry);

			  }else{
					oldSMEntry.setScheduleTime(timeToScheduleSMOp);
					QueueHelper.manager.updateQueueEntry(queue,oldSMEntry);
					if(VERBOSE)
					  System.out.println("Schedule Entry updated for meeting => "+meeting.getName()+"\t Queue Entry is => "+smOpEntry);

			  }

		  }
		}catch(WTPropertyVetoException p1){
			if(VERBOSE)
			 System.out.println("ERROR : in updating Schedule Entries for meeting : "+p1.getMessage());
			p1.printStackTrace();
			throw new WTException(p1);
		}catch(WTException we){
			if(VERBOSE)
			  System.out.println("ERROR : in Creating the Schedule Entries for meeting : "+we.getMessage());
			throw we;
		}finally{
		    SessionContext.setEffectivePrincipal(previousPrincipal);
		}
		 if(VERBOSE)
		   System.out.println("Total Schedule Entries are = "+result+"\n"+CLASSNAME+" addMeetingScheduleQueueEntry : OUT");
		return result;
	}

	/**
	 * Check if a ScheduledQueue Entry is already created in the given queue for the Meeting.
	 * @param mReference reference to the meeting
	 * @param scheduleQueue the queue to search
	 * @return the matching queue entry, or null
	 * @throws WTException
	 */
	public ScheduleQueueEntry isMeetingQueueEntryExists(ObjectReference mReference,ScheduleQueue scheduleQueue ) throws WTException{
	if(MeetingCenterProperties.VERBOSE)
	  System.out.println(CLASSNAME+" :  isMeetingQueueEntryExists IN");

	System.out.println(CLASSNAME+" addMeetingScheduleQueueEntry : IN");
	  ScheduleQueueEntry queueEntry = null;
	  try{
		// Scans every entry of the queue; an entry matches when its last argument is an
		// ObjectReference equal to mReference, which is where addMeetingScheduleQueueEntry puts
		// the meeting. The first match is returned, or null.
		Enumeration items = QueueHelper.manager.queueEntries( scheduleQueue );
		if ( items != null )
		  while ( items.hasMoreElements() ) {
			Persistable nextObject = (Persistable)items.nextElement();
			if ( nextObject instanceof ScheduleQueueEntry ) {
			  ScheduleQueueEntry candidate = (ScheduleQueueEntry)nextObject;
			  Vector args = candidate.getArgs();
			  if ( args !=  null && args.size() > 0) {
				// For entries made by addMeetingScheduleQueueEntry the argument list holds one
				// element, so index size minus 1 is 0.
				MethodArgument meetingRefArgument = (MethodArgument)args.get(args.size()-1);
				if ( ((meetingRefArgument.getObject() instanceof ObjectReference)) &&
					 (((ObjectReference)meetingRefArgument.getObject()).equals(mReference))){
					queueEntry = candidate;
					break;
				}

			  }
			}
		  }
		}catch(WTException e){
			if(MeetingCenterProperties.VERBOSE)
			System.out.println("ERROR occured while checking if entry exists.");
			e.printStackTrace();
			throw e;
		}


		if(MeetingCenterProperties.VERBOSE)
		  System.out.println(CLASSNAME+" :  isMeetingQueueEntryExists OUT");

	 return queueEntry;
	}


}
