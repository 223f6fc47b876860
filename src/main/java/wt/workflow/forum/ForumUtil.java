package wt.workflow.forum;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.change2.VersionableChangeItem;
import wt.doc.WTDocument;
import wt.enterprise.Managed;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionReference;

public class ForumUtil {
	private static final Logger logger = LogR.getLogger(ForumUtil.class
			.getName());

	private static FlexProxyIntf flexImplObject = null;

	private static boolean isFlexInstalled = true;

	public static final boolean CREATE_DEFAULT_TOPICS;

	public static final String DISCUSSIONTABLE_ID = "netmarkets.forum.discussion";

	public static final String FLEXLIBRARY_DISCUSSIONTABLE_ID = "forum.forumlist";

	public static final HashSet<String> INVALID_ATTRIBUTE_SET = new HashSet<String>();

	public static final int FORUM_CHUNKSIZE;

	public static final String FILTER_COLUMN_NAME = "FILTER_COLUMN_NAME";

	public static final String FILTER_OPERATOR = "FILTER_OPERATOR";

	public static final String FILTER_VALUE1 = "FILTER_VALUE1";

	public static final String FILTER_VALUE2 = "FILTER_VALUE2";

	public static final String TABLE_FILTER_EXPRESSION = "TABLE_FILTER_EXPRESSION";

	public static final HashMap<String, String> OPERATOR_MAP = new HashMap<String, String>();

	public static HashMap<DiscussionTopic, List<DiscussionPosting>> topicPostingsMap = new HashMap<DiscussionTopic, List<DiscussionPosting>>();

	public static HashMap<DiscussionTopic, SubjectOfForum> topicSubjectMap = new HashMap<DiscussionTopic, SubjectOfForum>();

	public static HashMap<DiscussionForum, WTObject> forumSubjectMap = new HashMap<DiscussionForum, WTObject>();

	public static HashMap<Long, Timestamp> topicLastPostDateMap = new HashMap<Long, Timestamp>();

	public static HashMap<DiscussionTopic, String> topicParticipantsMap = new HashMap<DiscussionTopic, String>();

	public static HashMap<DiscussionTopic, TopicVisitData> topicVisitData = new HashMap<DiscussionTopic, TopicVisitData>();

	public static HashMap<String, String> SubjectNameMap = new HashMap<String, String>();	

	/**
	 * A backslash not preceded by another backslash, optionally after an even run of escaped
	 * backslashes, and not followed by a backslash, '%', '_', ',' or '/'. The possessive group
	 * stops backtracking from splitting a pair of backslashes.
	 */
	protected static final Pattern UNNECESSARY_ESCAPE_PATTERN = Pattern
			.compile("(?<!\\\\)((?>\\\\\\\\)*)\\\\(?![\\\\%_,/])");

	private WTSet discussedItems = null;

	private static final boolean IS_DELETE_TOPIC_OWNER_ONLY;

	private static final String TOPIC_STATE_CRITERIA = "TOPIC_STATE_CRITERIA";

	private static final String PARTICIPANTS_CRITERIA = "PARTICIPANTS_CRITERIA";

	private static final String CREATE_TIMESTAMP_CRITERIA = "CREATE_TIMESTAMP_CRITERIA";

	private static final String TOPIC_NAME_CRITERIA = "TOPIC_NAME_CRITERIA";

	private static final String OWNERSHIP_CRITERIA = "OWNERSHIP_CRITERIA";

	private static final String LAST_MODIFIED_CRITERIA = "LAST_MODIFIED_CRITERIA";

	public static final String TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR;

	public static final String TOPICPARTICIPANT_FILTER_CRITERIA_FORMAT;

	static {
		try {
			WTProperties localProperties = WTProperties.getLocalProperties();
			CREATE_DEFAULT_TOPICS = localProperties.getProperty(
					"wt.workflow.forum.CreateDefaultTopics.enabled", true);

			TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR = localProperties
					.getProperty(
							"wt.workflow.forum.topicParticipantNameFilterSeparator",
							",");

			TOPICPARTICIPANT_FILTER_CRITERIA_FORMAT = localProperties
					.getProperty(
							"wt.workflow.forum.topicParticipantNameFilterFormat",
							"LAST:,:FIRST: : MIDDLE");
			FORUM_CHUNKSIZE = localProperties.getProperty(
					"wt.workflow.forum.chunkSize", 200);

			IS_DELETE_TOPIC_OWNER_ONLY = localProperties.getProperty(
					"wt.workflow.forum.topic.delete.ownerOnly", true);

			// Attribute names listed here are treated as invalid for forum tables.
			INVALID_ATTRIBUTE_SET.add("infoPageAction");
			INVALID_ATTRIBUTE_SET.add("statusFamily_Share");
			INVALID_ATTRIBUTE_SET.add("statusFamily_General");

			// Equality filters are mapped to LIKE so that '%' wildcards from convertToSQLString
			// take effect.
			OPERATOR_MAP.put("EQUALTO", "LIKE");
			OPERATOR_MAP.put("NOTEQUALTO", "NOT LIKE");
			OPERATOR_MAP.put("IS_NULL", "IS NULL");
			OPERATOR_MAP.put("NOT_NULL", "IS NOT NULL");
			OPERATOR_MAP.put("BETWEEN", "BETWEEN");
			logger.debug("Create Default Topics=" + CREATE_DEFAULT_TOPICS);
		} catch (Throwable initError) {
			logger.error("Error initializing "
					+ ForumUtil.class.getName());
			initError.printStackTrace(System.err);
			// Any property failure fails class loading, because the static final fields cannot be
			// left unassigned.
			throw new ExceptionInInitializerError(initError);
		}
	}

	/**
	 * Returns a version reference for an iterated subject and an object reference otherwise, or
	 * null if the forum has no subject.
	 */
	public static WTReference getSubject(
			Discussion discussion, boolean logDetails)
			throws WTException {
		Discussion originalDiscussion = discussion;
		if (logDetails) {
			logger.debug("getSubject: IN" + discussion);
		}
		SubjectOfForum subject = null;
		// Topic and forum lookups are cached in static maps that are never cleared, so a changed
		// subject is not seen until restart.
		boolean cached;
		synchronized (topicSubjectMap) {
			cached = topicSubjectMap.containsKey(discussion);
			subject = (SubjectOfForum) topicSubjectMap.get(discussion);
		}
		if (!cached) {
			// Walks up parents until a forum is reached. This assumes every chain ends at a
			// DiscussionForum; a null parent fails on the next instanceof test and the cast.
			while (!(discussion instanceof DiscussionForum)) {
				discussion = (Discussion) discussion.getParent();
				if (logDetails) {
					logger.debug(" Parent Is" + discussion);
				}
			}
			if ((discussion instanceof DiscussionForum)) {
				synchronized (topicSubjectMap) {
					cached = forumSubjectMap.containsKey(discussion);
					subject = (SubjectOfForum) forumSubjectMap.get(discussion);
				}
				if (!cached) {
					subject = ((DiscussionForum) discussion)
							.getSubject();
				}
				synchronized (topicSubjectMap) {
					forumSubjectMap.put((DiscussionForum) discussion, (WTObject) subject);
					if ((originalDiscussion instanceof DiscussionTopic)) {
						topicSubjectMap.put((DiscussionTopic) originalDiscussion,
								subject);
					}
				}
			}
		}
		WTReference reference = null;
		if (subject != null) {
			if ((subject instanceof Iterated)) {
				reference = VersionReference
						.newVersionReference((Iterated) subject);
			} else {
				reference = ObjectReference
						.newObjectReference((Persistable) subject);
			}
		}
		return reference;
	}

	/**
	 * Callers check for null because a failed instantiation returns null.
	 */
	public static FlexProxyIntf getFlexImpl() {
		Object instance;
		// The instance is created lazily. If the class is missing, a placeholder is used and
		// isFlexInstalled becomes false. Other reflection failures leave it null, so the next call
		// tries again.
		if (flexImplObject == null) {
			logger.debug("flexImplObject is null..creating an instance");
			try {
				instance = Class
						.forName("com.lcs.wc.util.proxy.FlexProxyImpl")
						.getConstructor(new Class[0])
						.newInstance(new Object[0]);

				flexImplObject = (FlexProxyIntf) instance;
			} catch (ClassNotFoundException notFound) {
				isFlexInstalled = false;
				flexImplObject = new DefaultFlexPlaceHolder();
			} catch (NoSuchMethodException noSuchMethod) {
				noSuchMethod.printStackTrace();
			} catch (IllegalArgumentException illegalArgument) {
				illegalArgument.printStackTrace();
			} catch (InstantiationException instantiation) {
				instantiation.printStackTrace();
			} catch (IllegalAccessException illegalAccess) {
				illegalAccess.printStackTrace();
			} catch (InvocationTargetException invocationTarget) {
				invocationTarget.printStackTrace();
			}

		}
		logger.debug("returning flexImplObject");
		return flexImplObject;
	}

	public static boolean isUserVendor() {
		logger.debug("ForumUtil IN");
		boolean isVendor = false;
		FlexProxyIntf flexImpl = getFlexImpl();
		if (flexImpl != null) {
			try {
				isVendor = flexImpl.isUserExternal();
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
		logger.debug("ForumUtil OUT - isVendor:" + isVendor);
		return isVendor;
	}

	public static boolean isUserVendor(WTPrincipalReference principalReference) {
		logger.debug("ForumUtil IN..isUserVendor");
		boolean isVendor = false;
		Vector users = new Vector();
		users.add(principalReference);
		FlexProxyIntf flexImpl = getFlexImpl();
		if (flexImpl != null) {
			try {
				Vector externalUsers = flexImpl
						.getExternalUsersFromList(users);

				// Vendor only when the proxy returns the same reference back as external.
				isVendor = (externalUsers != null)
						&& (externalUsers
								.contains(principalReference));
			} catch (WTException e) {
				logger.error(e);
			}
		}
		logger.debug("ForumUtil OUT - isUserVendor:" + isVendor);
		return isVendor;
	}

	public static Vector<WTPrincipalReference> getExternalUsersFromList(
			Vector<WTPrincipalReference> users) {
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil IN..getExternalUsersFromList()");
		}
		Vector externalUsers = new Vector();
		FlexProxyIntf flexImpl = getFlexImpl();
		if (flexImpl != null) {
			try {
				externalUsers = flexImpl
						.getExternalUsersFromList(users);
			} catch (WTException e) {
				logger.error(e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil OUT - getExternalUsersFromList():"
					+ externalUsers.size());
		}
		return externalUsers;
	}

	public static void createTopicVisitData(
			DiscussionTopic topic) throws WTException {
		logger.debug("ForumUtil.createTopicVisitData IN");
		updateTopicVisitData(topic,
				TopicVisitData.newTopicVisitData(), true);
		logger.debug("ForumUtil.createTopicVisitData OUT");
	}

	public static void updateTopicVisitData(
			DiscussionTopic topic,
			TopicVisitData visitData) throws WTException {
		updateTopicVisitData(topic, visitData, false);
	}

	public static void updateTopicVisitData(
			DiscussionTopic topic,
			TopicVisitData visitData, boolean isNew)
			throws WTException {
		logger.debug("ForumUtil.updateTopicVisitData IN");
		logger.debug("DiscussionTopic ="
				+ topic.getName());
		logger.debug("isNewTopicVisitData =" + isNew);
		// The visit time is taken before the save, so postings created after this point count as
		// unread next time.
		long now = Calendar.getInstance().getTimeInMillis();
		Timestamp currentTime = new Timestamp(now);
		try {
			// New records get the session user and the topic. Existing ones only have their time
			// refreshed.
			if (isNew) {
				visitData.setUser(WTPrincipalReference
						.newWTPrincipalReference(SessionHelper
								.getPrincipal()));
				visitData
						.setDiscussionTopic(topic);
			}
			visitData.setLastVisitedTime(currentTime);
			logger.debug("setting current time "
					+ String.valueOf(currentTime));
			Transaction transaction = null;
			try {
				transaction = new Transaction();
				transaction.start();
				PersistenceHelper.manager.save(visitData);

				// Clearing the reference after commit stops finally from rolling back a committed
				// transaction. Any exception is printed and swallowed, so callers are not told
				// that the save failed.
				transaction.commit();
				transaction = null;
			} catch (Exception  e) {
				e.printStackTrace();
			} finally {
				if (transaction != null) {
					transaction.rollback();
					logger.error("Error saving topic data");
				}
			}
		} catch (WTPropertyVetoException vetoException) {
			vetoException.printStackTrace();
		}

		logger.debug("ForumUtil.updateTopicVisitData OUT");
	}

	/**
	 * Keeps one visit record per user and topic, creating it on the first visit.
	 */
	public static void createOrUpdateTopicVisitData(
			DiscussionTopic topic) throws WTException {
		logger.debug("ForumUtil.createOrUpdateTopicVisitData IN");
		WTPrincipal principal = SessionHelper.getPrincipal();
		logger.debug("User =" + principal.getName());
		TopicVisitData visitData = getTopicVisitDataByUserAndTopic(
				principal, topic);
		if (visitData == null) {
			createTopicVisitData(topic);
		} else {
			updateTopicVisitData(topic, visitData);
		}
		logger.debug("ForumUtil.createOrUpdateTopicVisitData OUT");
	}

	public static TopicVisitData getTopicVisitDataByUserAndTopic(
			WTPrincipal principal, DiscussionTopic topic)
			throws WTException {
		TopicVisitData visitData = null;
		try {
			logger.debug("ForumUtil.getTopicVisitDataByUserAndTopic IN");

			ObjectIdentifier principalOid = PersistenceHelper
					.getObjectIdentifier(principal);

			QuerySpec querySpec = new QuerySpec();

			SearchCondition userCondition = new SearchCondition(
					TopicVisitData.class, "user.key.id", "=",
					principalOid.getId());

			SearchCondition topicCondition = new SearchCondition(
					TopicVisitData.class,
					"theDiscussionTopicReference.key.id", "=",
					PersistenceHelper.getObjectIdentifier(
							topic).getId());

			querySpec.appendClassList(TopicVisitData.class, true);
			querySpec.appendWhere(userCondition,
					new int[] { 0 });
			querySpec.appendAnd();
			querySpec.appendWhere(topicCondition,
					new int[] { 0 });
			logger.debug("Query =" + querySpec);

			QueryResult queryResult = PersistenceServerHelper.manager
					.query(querySpec);
			// If several rows match, the last one returned wins.
			while (queryResult.hasMoreElements()) {
				Object[] row = (Object[]) queryResult
						.nextElement();

				visitData = (TopicVisitData) row[0];
			}
			logger.debug("ForumUtil.getTopicVisitDataByUserAndTopic OUT");
		} catch (QueryException queryException) {
			queryException.printStackTrace();
		}

		return visitData;
	}

	/**
	 * Returns topic to visit record for the given user. Topics never visited are absent from the
	 * map.
	 */
	public static HashMap getVisitDataOfUserForTopics(
			WTPrincipal principal, List topics) throws WTException {
		HashMap visitDataMap = new HashMap();
		try {
			logger.debug("ForumUtil.getVisitDataOfUserForTopics IN");

			// An empty topic list produces an empty IN list, which this method does not guard
			// against.
			long[] topicIds = new long[topics.size()];
			int i = 0;
			for (Persistable persistable : (List<Persistable>) topics) {
				topicIds[(i++)] = PersistenceHelper.getObjectIdentifier(
						persistable).getId();
			}

			logger.debug("Processing the topics = " + topics.size()
					+ " Topics =" + topics);

			ObjectIdentifier principalOid = PersistenceHelper
					.getObjectIdentifier(principal);

			QuerySpec querySpec = new QuerySpec();

			SearchCondition userCondition = new SearchCondition(
					TopicVisitData.class, "user.key.id", "=",
					principalOid.getId());

			SearchCondition topicsCondition = new SearchCondition(
					new ClassAttribute(TopicVisitData.class,
							"theDiscussionTopicReference.key.id"), "IN",
					new ArrayExpression(topicIds));

			SearchCondition joinCondition = new SearchCondition(
					TopicVisitData.class,
					"theDiscussionTopicReference.key.id",
					DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id");

			int visitDataIdx = querySpec.appendClassList(TopicVisitData.class,
					true);
			int topicIdx = querySpec.appendClassList(DiscussionTopic.class,
					true);

			querySpec.appendWhere(userCondition,
					new int[] { 0 });
			querySpec.appendAnd();
			querySpec.appendWhere(topicsCondition,
					new int[] { 0 });
			querySpec.appendAnd();
			querySpec.appendWhere(joinCondition, new int[] {
					visitDataIdx, topicIdx });
			logger.debug("Query =" + querySpec);

			QueryResult queryResult = PersistenceServerHelper.manager
					.query(querySpec);

			new DiscussionTopic();
			new TopicVisitData();
			while (queryResult.hasMoreElements()) {
				Object row = queryResult.nextElement();

				TopicVisitData visitData = (TopicVisitData) ((Object[]) row)[0];

				visitDataMap.put(
						(DiscussionTopic) ((Object[]) row)[1],
						visitData);
			}
			logger.debug("Populated the topicVisitDataMap = "
					+ visitDataMap.size() + " topicVisitDataMap "
					+ visitDataMap);
			logger.debug("ForumUtil.getVisitDataOfUserForTopics OUT");
		} catch (QueryException queryException) {
			logger.debug(queryException.getMessage(),
					queryException);
			queryException.printStackTrace();

			throw queryException;
		}
		return visitDataMap;
	}

	public static HashMap<String, Object> getUnreadPostDetails(WTPrincipal principal, DiscussionTopic topic) throws WTException{

		logger.debug("ForumUtil.getUnreadPostDetails IN for User "+principal.getName());

		new HashMap();

		TopicVisitData visitData = getTopicVisitDataByUserAndTopic(
				principal, topic);

		Timestamp lastVisitedTime = null;

		if (visitData != null)
			lastVisitedTime = visitData
			.getLastVisitedTime();

		HashMap unreadDetails = countPostingsForTopicSinceLastVisit(topic, lastVisitedTime);

		logger.debug("ForumUtil.getUnreadPostDetails OUT ");

		return unreadDetails;
	}

	public static HashMap<String, Object> getUnreadPostDetailsForTopic(
			WTPrincipal principal,
			DiscussionTopic topic,
			TopicVisitData visitData) throws WTException {
		logger.debug("ForumUtil.getUnreadPostDetailsForTopic IN for User = "
				+ principal.getName());

		new HashMap();

		Timestamp lastVisitedTime = null;

		if (visitData != null) {
			lastVisitedTime = visitData
					.getLastVisitedTime();

			// Logged when visitData is present, despite what the message says.
			logger.debug(" lastVisitedTime from topicVisitData is null");
		}

		HashMap unreadDetails = countPostingsForTopicSinceLastVisit(
				topic, lastVisitedTime);

		logger.debug("ForumUtil.getUnreadPostDetailsForTopic OUT ");

		return unreadDetails;
	}

	/**
	 * Counts postings by other users that are newer than the last visit and are not deleted, and
	 * returns that count together with the newest matching create time.
	 */
	public static HashMap<String, Object> countPostingsForTopicSinceLastVisit(
			DiscussionTopic topic, Timestamp lastVisitedTime)
			throws WTException {
		logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit IN");
		logger.debug("- topicOid = " + topic
				+ " lastVisitedTime = " + lastVisitedTime);
		HashMap postDetails = new HashMap();

		QuerySpec querySpec = new QuerySpec();
		querySpec.setAdvancedQueryEnabled(true);

		querySpec.appendClassList(DiscussionPosting.class, false);
		querySpec
				.appendSelect(SQLFunction
						.newSQLFunction(
								"COUNT",
								KeywordExpression.Keyword.COLUMN_WILDCARD
										.newKeywordExpression()), false);

		querySpec.appendSelect(SQLFunction.newSQLFunction(
				"MAX", new ClassAttribute(
						DiscussionPosting.class,
						"thePersistInfo.createStamp")), false);

		SearchCondition topicCondition = new SearchCondition(
				DiscussionPosting.class,
				"theDiscussionTopicReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(topic)
						.getId());

		querySpec.appendWhere(topicCondition, new int[0]);

		// With no recorded visit, every posting in the topic counts.
		if (lastVisitedTime != null) {
			SearchCondition sinceCondition = new SearchCondition(
					DiscussionPosting.class,
					"thePersistInfo.createStamp", ">", lastVisitedTime);

			querySpec.appendAnd();
			querySpec.appendWhere(sinceCondition, new int[0]);
		}

		long currentUserId = PersistenceHelper.getObjectIdentifier(
				SessionHelper.getPrincipal()).getId();

		// The current user's own postings never count as unread.
		SearchCondition ownerCondition = new SearchCondition(
				DiscussionPosting.class, "ownership.owner.key.id", "<>", currentUserId);

		querySpec.appendAnd();
		querySpec.appendWhere(ownerCondition, new int[0]);

		// state 2 marks a deleted posting
		SearchCondition notDeletedCondition = new SearchCondition(
				DiscussionPosting.class, "state", "<>", 2);

		SearchCondition noStateCondition = new SearchCondition(
				new ClassAttribute(DiscussionPosting.class, "state"),
				"IS NULL");

		querySpec.appendAnd();
		querySpec.appendOpenParen();
		querySpec.appendWhere(notDeletedCondition, new int[0]);
		querySpec.appendOr();
		querySpec.appendWhere(noStateCondition, new int[0]);
		querySpec.appendCloseParen();

		logger.debug("Query =" + querySpec);

		QueryResult queryResult = PersistenceServerHelper.manager
				.query(querySpec);
		while (queryResult.hasMoreElements()) {
			Object row = queryResult.nextElement();
			// COUNT(*) comes back as a BigDecimal. An aggregate query without GROUP BY returns
			// exactly one row, so both keys are always set.
			int unreadCount = ((BigDecimal) ((Object[]) row)[0])
					.intValue();

			Timestamp lastPostDate = (Timestamp) ((Object[]) row)[1];
			logger.debug("LAST_POST_DATE = " + lastPostDate);
			logger.debug("UNREAD_POST_COUNT=" + unreadCount);

			postDetails.put("LAST_POST_DATE", lastPostDate);
			postDetails.put("UNREAD_POST_COUNT", Integer.valueOf(unreadCount));
		}
		logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit OUT");
		return postDetails;
	}

	public static Timestamp getLastPostDateForTopic(
			DiscussionTopic topic) throws WTException {
		logger.debug("ForumUtil.getLastPostDateForTopic IN");
		Timestamp lastPostDate = null;

		QuerySpec querySpec = new QuerySpec();
		querySpec.setAdvancedQueryEnabled(true);

		querySpec.appendClassList(DiscussionPosting.class, false);
		querySpec.appendSelect(
				SQLFunction.newSQLFunction(
						"MAX",
						new ClassAttribute(DiscussionPosting.class,
								"thePersistInfo.modifyStamp")),
								false);

		SearchCondition topicCondition = new SearchCondition(
				DiscussionPosting.class,
				"theDiscussionTopicReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(topic)
						.getId());

		querySpec.appendWhere(topicCondition, new int[0]);

		logger.debug("Query =" + querySpec);
		QueryResult queryResult = PersistenceServerHelper.manager
				.query(querySpec);
		while (queryResult.hasMoreElements()) {
			Object row = queryResult.nextElement();
			lastPostDate = (Timestamp) ((Object[]) row)[0];
		}
		logger.debug("ForumUtil.getLastPostDateForTopic OUT");
		return lastPostDate;
	}

	/**
	 * Returns topic id to latest posting modify time. A null or empty list returns an empty map
	 * without querying.
	 */
	public static HashMap getLastPostDatesForTopics(List topics)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil.getLastPostDatesForTopics IN");
		}
		HashMap lastPostDates = new HashMap();

		if ((topics != null) && (!topics.isEmpty())) {
			long[] topicIds = new long[topics.size()];
			int i = 0;
			for (Persistable persistable : (List<Persistable>) topics) {
				topicIds[(i++)] = PersistenceHelper.getObjectIdentifier(
						persistable).getId();
			}
			QuerySpec querySpec = new QuerySpec();
			querySpec.setAdvancedQueryEnabled(true);

			int postingIdx = querySpec.appendClassList(DiscussionPosting.class,
					false);
			int topicIdx = querySpec.appendClassList(DiscussionTopic.class,
					false);

			querySpec.appendSelect(
					SQLFunction.newSQLFunction("MAX",
							new ClassAttribute(DiscussionPosting.class,
									"thePersistInfo.modifyStamp")),
									new int[] { postingIdx }, false);

			querySpec.appendSelect(new ClassAttribute(
					DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id"),
					new int[] { topicIdx }, false);

			SearchCondition topicsCondition = new SearchCondition(
					new ClassAttribute(DiscussionTopic.class,
							"thePersistInfo.theObjectIdentifier.id"), "IN",
							new ArrayExpression(topicIds));

			SearchCondition joinCondition = new SearchCondition(
					DiscussionPosting.class,
					"theDiscussionTopicReference.key.id",
					DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id");
			try {
				// The outer join keeps every requested topic. A topic with no postings maps to a
				// null date instead of being missing from the map.
				joinCondition.setOuterJoin(1);
				if (logger.isDebugEnabled()) {
					logger.debug("Setting the LEFT OUTER JOIN =" + querySpec);
				}
			} catch (WTPropertyVetoException vetoException) {
				if (logger.isDebugEnabled()) {
					logger.debug("Exception occured while setting the Left Outer join for the QuerySpec ="
							+ querySpec);
				}
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}

			querySpec.appendWhere(topicsCondition,
					new int[] { topicIdx });
			querySpec.appendAnd();
			querySpec.appendWhere(joinCondition, new int[] { postingIdx,
					topicIdx });
			querySpec.appendGroupBy(new ClassAttribute(
					DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id"),
					new int[] { topicIdx }, false);
			if (logger.isDebugEnabled()) {
				logger.debug("Query =" + querySpec);
			}
			QueryResult queryResult = PersistenceServerHelper.manager
					.query(querySpec);
			if (logger.isDebugEnabled()) {
				logger.debug("Resultant number of topics = " + queryResult.size());
			}

			while (queryResult.hasMoreElements()) {
				Object row = queryResult.nextElement();

				Timestamp lastPostDate = (Timestamp) ((Object[]) row)[0];
				// The id comes back as a raw numeric column, a BigDecimal, so it is narrowed to a
				// long key.
				long topicId = ((BigDecimal) ((Object[]) row)[1]).longValue();

				lastPostDates.put(topicId, lastPostDate);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Populated the topicLastPostDateMap = "
						+ "size = " + lastPostDates.size() + "topicLastPostDateMap" + lastPostDates);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("ForumUtil.getLastPostDatesForTopics OUT");
			}
			return lastPostDates;
		}
		return lastPostDates;
	}

	/**
	 * Library subjects search all subject types in the library. Other subjects gather their
	 * associated objects plus themselves, keep those the user may view, and collect topics of
	 * their forums.
	 */
	public static Set getTopicsOfAssociatedComponents(SubjectOfForum subject,
			Discussion discussion, boolean excludeForum)
			throws WTException {
		logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : IN");
		new Vector();
		Set topics = new HashSet();
		FlexProxyIntf flexImpl = getFlexImpl();
		DiscussionResultProcessor processor = new DiscussionResultProcessor();
		if ((flexImpl != null) && (flexImpl.hasViewAccess((WTObject) subject))) {
			if ((subject instanceof WTLibrary)) {
				topics = getAllTopicsForUser(subject, discussion, excludeForum, processor);
			} else {
				Vector associatedObjects = flexImpl
						.listAssociatedObjects((WTObject) subject);

				associatedObjects.add(subject);

				long[] forumIds = getForumsOfObjects(discussion, 
						flexImpl.filterObjectsWithViewPermission(associatedObjects));

				boolean isVendor = isUserVendor();
				topics = getTopicsOfForumSubjects(subject, discussion,
						forumIds, isVendor, processor);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : Number of Topics => "
					+ topics.size()
					+ "SubjectOfForum :: " + subject);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : OUT ");
		}
		return topics;
	}

	public static Set getParticipatedTopicsofForums(long[] forumIds)
			throws WTException {
		logger.debug("ForumUtil.getParticipatedTopicsForObjects ::: IN");

		Set topics = new HashSet();

		QuerySpec querySpec = new QuerySpec(DiscussionTopic.class);
		SessionHelper.getPrincipal();

		querySpec.setAdvancedQueryEnabled(true);

		ClassAttribute forumAttribute = new ClassAttribute(
				DiscussionTopic.class, "forumReference.key.id");

		querySpec.appendWhere(new SearchCondition(forumAttribute, "IN",
				new ArrayExpression(forumIds)));

		querySpec.appendOrderBy(DiscussionTopic.class,
				"thePersistInfo.createStamp", true);

		logger.debug("The QuerySpec to get Object Discussion "
				+ "Topics for the User: " + querySpec);

		QueryResult queryResult = PersistenceHelper.manager
				.find(querySpec);
		logger.debug("ForumUtil.getParticipatedTopicsForObjects ::: OUT");

		while (queryResult.hasMoreElements())
			topics.add((DiscussionTopic) queryResult
					.nextElement());
		return topics;
	}

	private static Set<DiscussionTopic> getTopicsOfForumSubjects(SubjectOfForum subject,
			Discussion discussion, long[] forumIds,
			boolean participantsOnly, DiscussionResultProcessor processor)
					throws WTException, WTRuntimeException, QueryException {
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil.getTopicsOfForumSubjects ::: IN");
		}
		WTPrincipal principal = SessionHelper.getPrincipal();

		QuerySpec forumSubjectQS = new QuerySpec();
		try {
			forumSubjectQS.setAdvancedQueryEnabled(true);
			forumSubjectQS.setQuerySet(true);

			forumSubjectQS.appendClassList(DiscussionTopic.class, true);

			ClassAttribute forumAttribute = new ClassAttribute(
					DiscussionTopic.class, "forumReference.key.id");

			forumSubjectQS.appendWhere(new SearchCondition(
					forumAttribute, "IN", new ArrayExpression(
							forumIds)));
			// External users see only topics where they are a recipient, through a subselect on
			// the recipient link.
			if (participantsOnly) {
				QuerySpec recipientQS = new QuerySpec();
				recipientQS.setAdvancedQueryEnabled(true);

				int linkIdx = recipientQS
						.appendClassList(DiscussionRecipientUserLink.class, false);

				ClassAttribute topicAttribute = new ClassAttribute(
						DiscussionRecipientUserLink.class, "roleAObjectRef.key.id");

				recipientQS.appendSelect(topicAttribute, new int[] { linkIdx }, false);

				recipientQS.appendWhere(new SearchCondition(
						DiscussionRecipientUserLink.class,
						"roleBObjectRef.key.id", "=",
						PersistenceHelper.getObjectIdentifier(principal)
						.getId()), new int[] { linkIdx});

				forumSubjectQS.appendAnd();
				forumSubjectQS.appendWhere(new SearchCondition(new ClassAttribute(
						DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"),
						"IN", new SubSelectExpression(recipientQS)));
			}

			forumSubjectQS.appendOrderBy(DiscussionTopic.class,
					"thePersistInfo.createStamp", true);

			PersistenceServerHelper.manager.query(forumSubjectQS, processor);
		} catch (WTException wtException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while retrieving the topics for Subject forums."+wtException.getMessage());
			}
			wtException.printStackTrace();
			throw wtException;
		} catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while retrieving the topics for Subject forums."+vetoException.getMessage());
			}
			vetoException.printStackTrace();
			throw new WTException(vetoException);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil.getTopicsOfForumSubjects ::: OUT");
		}
		return processor.getTopics();
	}

	/**
	 * Returns the ids of forums attached to the given objects, for use in an IN list. The
	 * discussion argument is not read here.
	 */
	public static long[] getForumsOfObjects(Discussion discussion,
			Vector objects) throws WTException, WTRuntimeException {
		WTArrayList objectList = new WTArrayList(objects);

		WTKeyedMap forumsMap = 
				ForumHelper.service.getForumsMap(objectList);

		// slot 0 stays unused; forum ids start at index 1
		long[] forumIds = new long[((forumsMap != null) && (!forumsMap.isEmpty()) ? 
				forumsMap.size() : 0) + 1];

		int i = 0;
		if ((forumsMap != null) && (!forumsMap.isEmpty())) {
			for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) forumsMap
					.entrySet()) {
				WTArrayList forums = (WTArrayList) entry
						.getValue();

				if ((forums != null) && (!forums
						.isEmpty())) {
					DiscussionForum forum = (DiscussionForum) ((ObjectReference) forums
							.get(0)).getObject();
					// Pre-increment is what skips slot 0. Only the first forum listed for each
					// object is taken; entries with no forums leave their slot at 0.
					forumIds[(++i)] = forum
							.getPersistInfo().getObjectIdentifier()
							.getId();
				}
			}
		}
		return forumIds;
	}

	public static Set<DiscussionTopic> getTopicsOfAssociatedComponentsOfLibrary(
			SubjectOfForum subject, Discussion discussion)
					throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponentsOfLibrary() : IN");
		}
		HashSet topics = new HashSet();

		QueryResult queryResult = new QueryResult();

		QuerySpec querySpec = new QuerySpec();
		try {
			querySpec.setAdvancedQueryEnabled(true);
			querySpec.setQuerySet(true);

			int topicIdx = querySpec
					.appendClassList(DiscussionTopic.class,
							true);

			querySpec.appendWhere(new SearchCondition(
					DiscussionTopic.class, "containerReference.key.id", "=",
							subject.getPersistInfo().getObjectIdentifier()
							.getId()), new int[] { topicIdx });

			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(
					DiscussionTopic.class, "forumReference.key.id", "<>",
					discussion.getPersistInfo().getObjectIdentifier()
					.getId()), new int[] { topicIdx });

			querySpec.appendOrderBy(DiscussionTopic.class,
					"thePersistInfo.createStamp", true);

			if (logger.isDebugEnabled()) {
				logger.debug("The QuerySpec : "
						+ querySpec);
			}

			queryResult = PersistenceHelper.manager
					.find(querySpec);
			while (queryResult.hasMoreElements())
				topics.add((DiscussionTopic) ((Persistable[]) queryResult
						.nextElement())[0]);
		} catch (WTException wtException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while executing query : "
						+ querySpec);
			}
			throw wtException;
		} catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while executing query : "
						+ querySpec);
			}
			throw new WTException(
					vetoException);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: Total number of Topics := " + topics.size());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponentsOfLibrary() : OUT");
		}
		return topics;
	}

	private static Set<DiscussionTopic> getAllTopicsForUser(SubjectOfForum subject,
			Discussion discussion, boolean excludeForum,
			DiscussionResultProcessor processor)
					throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getAllTopicsForUser : IN");
		}
		boolean isVendor = isUserVendor();
		WTPrincipal principal = SessionHelper.getPrincipal();

		Vector classTypes = getClassTypesHavingForum();

		fetchForumSubjectsWithTopics(subject, discussion, excludeForum,
				principal, isVendor, classTypes, processor,null);
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getAllTopicsForUser : OUT");
		}
		return processor.getTopics();
	}

	public static Vector<String> getClassTypesHavingForum() {
		logger.debug("getClassTypesHavingForum() IN:");
		Vector classTypes = new Vector();
		QueryResult queryResult = null;
		try {
			QuerySpec querySpec = new QuerySpec();

			querySpec.setAdvancedQueryEnabled(true);
			querySpec.setDistinct(true);
			querySpec.appendClassList(ForumSubject.class, false);
			querySpec.appendSelect(new ClassAttribute(
					ForumSubject.class, "roleBObjectRef.key.classname"), false);

			if (logger.isDebugEnabled()) {
				logger.debug("QuerySpec to retrieve all the class types having forums :" + querySpec);
			}
			queryResult = PersistenceHelper.manager
					.find((StatementSpec) querySpec);

			if (logger.isDebugEnabled()) {
				logger.debug("Total Number of Class Types having Forums :" + queryResult.size());
			}
			while (queryResult.hasMoreElements()) {
				Object[] row = (Object[]) queryResult
						.nextElement();
				String className = (String) row[0];
				classTypes.add(className);
				if (logger.isDebugEnabled()) {
					logger.debug("Class Type having Forum :" + className);
				}
			}
		} catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while retrieving the class types having forums :" + vetoException);
			}
			vetoException.printStackTrace();
		} catch (QueryException queryException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while retrieving the class types having forums :" + queryException);
			}
			queryException.printStackTrace();
		} catch (WTException wtException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while retrieving the class types having forums :" + wtException);
			}
			wtException.printStackTrace();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getClassTypesHavingForum() OUT:");
		}
		return classTypes;
	}

	/**
	 * Feeds topics of the matching subjects into the processor. Name criteria go to the processor
	 * and to each subject query. The other criteria are grouped by kind and either resolved first
	 * to topic ids or appended to each subject query.
	 */
	private static void fetchForumSubjectsWithTopics(SubjectOfForum subject,
			Discussion discussion, boolean excludeForum,
			WTPrincipal principal, boolean participantsOnly,
			Vector classTypes, DiscussionResultProcessor processor, 
			Vector filterCriteria)
					throws WTException {
		boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug("ForumUtil.fetchIteratedForumSubjectsWithTopics :: IN");
		}
		new QuerySpec();
		List<Long> topicIds = new ArrayList();
		ArrayList<HashMap> nameCriteria = new ArrayList();
		ArrayList<HashMap> states = new ArrayList();
		ArrayList<HashMap> participants = new ArrayList();
		ArrayList<HashMap> createdDate = new ArrayList();
		ArrayList<HashMap> topicName = new ArrayList();
		ArrayList<HashMap> ownership = new ArrayList();
		ArrayList<HashMap> lastModify = new ArrayList();
		new ArrayList();
		boolean isMatchAll = false;
		boolean needAsynchronousRendering = true;
		boolean hasCriteria = false;
		HashMap topicCriteria = new HashMap();

		if ((filterCriteria != null)&&(!filterCriteria.isEmpty())) 
		{		
			for (HashMap criterion : (Vector<HashMap>)filterCriteria) 
			{				
				String filterOn = (String) criterion.get("FILTER_COLUMN_NAME");
				// Only the last criterion's isMatchAll is kept, so one AND/OR mode applies to all
				// groups. A criterion without this key throws a NullPointerException on unboxing.
				isMatchAll = ((Boolean)criterion.get("isMatchAll")).booleanValue();
				if("forumReference.subject.name".equals(filterOn)){
					nameCriteria.add(criterion);
					// Name criteria are not added to topicCriteria and do not set hasCriteria, so
					// a name-only filter skips the id pre-query.
					processor.setFilterCriteria(nameCriteria);
				}else if("topicClosed".equals(filterOn)){
					states.add(criterion);
					topicCriteria.put(TOPIC_STATE_CRITERIA, states);
					hasCriteria = true;
				}else if("participants".equals(filterOn)){
					participants.add(criterion);
					topicCriteria.put(PARTICIPANTS_CRITERIA, participants);
					hasCriteria = true;
				}else if("createTimestamp".equals(filterOn) || "created".equals(filterOn)){
					createdDate.add(criterion);
					topicCriteria.put(CREATE_TIMESTAMP_CRITERIA, createdDate);
					hasCriteria = true;
				}
				else if("objName".equals(filterOn)){
					topicName.add(criterion);
					topicCriteria.put(TOPIC_NAME_CRITERIA, topicName);
					hasCriteria = true;
				}
				else if("ownership.owner".equals(filterOn)){
					ownership.add(criterion);
					topicCriteria.put(OWNERSHIP_CRITERIA, ownership);
					hasCriteria = true;
				}
				else if("last_updated".equals(filterOn)){
					lastModify.add(criterion);
					topicCriteria.put(LAST_MODIFIED_CRITERIA, lastModify);
					hasCriteria = true;
				}
			}			
			if(hasCriteria){
				try {
					QuerySpec selectQuery = new QuerySpec();
					selectQuery.setAdvancedQueryEnabled(true);
					// The fetch size and the query limit are both 500 so that the size check below
					// can detect a capped result.
					selectQuery.setFetchSize(500);
					selectQuery.setQueryLimit(500);
					selectQuery.appendClassList(DiscussionTopic.class, false);
					int idx = selectQuery.getFromClause().getPosition(DiscussionTopic.class);
					selectQuery.appendSelect(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{idx}, false);
					QuerySpec topicSpec = appendTopicFilterCriterias(selectQuery,topicCriteria,isMatchAll);
					if(debugEnabled){
						logger.debug(" The intermediate queryspec constructed after applying filter criterias ::: "+topicSpec);
					}
					QueryResult topicResult = PersistenceHelper.manager.find((StatementSpec)topicSpec);
					// below the limit the matching topic ids can be used directly
					if(topicResult.size() < 500){
						needAsynchronousRendering = false;
						Object[] resultObj = null;
						for(Enumeration rows = topicResult.getEnumeration(); rows.hasMoreElements();){
							resultObj = (Object[])rows.nextElement();
							if(resultObj != null && resultObj[0] != null){
								topicIds.add(Long.parseLong(resultObj[0].toString()));
							}
						}
					}
				} catch (WTPropertyVetoException e) {
					logger.debug("VetoPropertyException occured while generating intermediate queryspec..."+e);
				} catch (PartialResultException e) {		
					needAsynchronousRendering = true;
					logger.debug("PartialResultException occured...Need asynchronous rendering of the results...continueing..."+e);
				} catch (WTException e) {
					logger.debug("WTException occured while retrieving intermediate results..."+e);
				}
			}			
		}
		if(debugEnabled){
			logger.debug(" ::: hasCriteria :::   "+hasCriteria);
		}
		if(debugEnabled){
			logger.debug(" ::: needAsynchronousRendering :::   "+needAsynchronousRendering);
		}
		if(debugEnabled){
			logger.debug(" ::: topicIds size :::   "+(topicIds != null ? topicIds.size() : "0"));
		}
		try
		{			
			// Each concrete subclass of SubjectOfForum that actually has forums gets its own
			// query. Iterated types join on branchId, the others on object id.
			List subList=Arrays.asList(WTIntrospector.getClassInfo(SubjectOfForum.class).getDescendentInfos());
			for (Iterator it = subList.iterator(); it.hasNext(); ) {
				ClassInfo classInfo = (ClassInfo)it.next();
				Class concreteclass=classInfo.getConcreteClass();
				if (concreteclass!= null)
				{
					if(classTypes.contains(concreteclass.getName()))
					{
						if (Iterated.class.isAssignableFrom(concreteclass)) {
							QuerySpec forumSubjectQS = getQuerySpecForIteratedForumSubjects(subject,discussion, excludeForum, principal, participantsOnly,classInfo);
							if(needAsynchronousRendering){
								if(hasCriteria){
									forumSubjectQS.appendAnd();
									forumSubjectQS = appendTopicFilterCriterias(forumSubjectQS,topicCriteria,isMatchAll);
								}								
							}else{
								// When the id list was complete and empty, nothing can match, so
								// the method returns before running any subject query.
								if(topicIds.size() == 0){
									if(debugEnabled){
										logger.debug(" ::: No Results to display. Returning ::: ");
									}									
										return;									
								}
								SearchCondition topicSC = new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"),"IN",	new ArrayExpression(topicIds.toArray()));
								forumSubjectQS.appendAnd();
								forumSubjectQS.appendWhere(topicSC, new int[] { forumSubjectQS.getFromClause().getPosition(DiscussionTopic.class)});
							}
							if (debugEnabled) {
								logger.debug("Processing Iterated Forum Subjects... "+ forumSubjectQS);
							}
							if ((nameCriteria != null) && (!nameCriteria.isEmpty())) {
								forumSubjectQS = appendForumSubjectNameFilterCriteria(forumSubjectQS,classInfo,nameCriteria,isMatchAll);
							}
							PersistenceServerHelper.manager.query(forumSubjectQS, processor);
							continue;
						}
						else
						{
							QuerySpec querySpec = getQuerySpecForNonIteratedForumSubjects(subject, discussion,
									excludeForum, principal, participantsOnly,classInfo);
							if(needAsynchronousRendering){
								if(hasCriteria){
									querySpec.appendAnd();
									querySpec = appendTopicFilterCriterias(querySpec,topicCriteria,isMatchAll);
								}								
							}else{
								if(topicIds.size() == 0){
									if(debugEnabled){
										logger.debug(" ::: No Results to display. Returning ::: ");
									}									
										return;									
								}
								SearchCondition topicSC = new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"),"IN",	new ArrayExpression(topicIds.toArray()));
								querySpec.appendAnd();
								querySpec.appendWhere(topicSC, new int[] { querySpec.getFromClause().getPosition(DiscussionTopic.class)});
							}
							if (debugEnabled) {
								logger.debug("Processing non Iterated Forum Subjects... "+ querySpec);
							}
							if ((nameCriteria != null) && (!nameCriteria.isEmpty())){
								querySpec = appendForumSubjectNameFilterCriteria(querySpec,classInfo,nameCriteria,isMatchAll);
								if(debugEnabled){
									logger.debug(" After appending Forum Subject Name filter criteria : forumSubjectQS "+querySpec);
								}
							}
							PersistenceServerHelper.manager.query(querySpec, processor);
						}
					}
				}
			}
		} catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("WTPropertyVetoException occured while fetching the topics..."+vetoException.getLocalizedMessage());
			}
			vetoException.printStackTrace();
		}catch (WTException wtException) {
			if (logger.isDebugEnabled()) {
				logger.debug("WTException occured while fetching the topics..."+wtException.getLocalizedMessage());
			}
			wtException.printStackTrace();						
			throw wtException;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil.fetchForumSubjectsWithTopics :: OUT");
		}
	}

	/**
	 * Builds one parenthesised expression from the grouped criteria. Groups are joined with AND
	 * when isMatchAll is set and with OR otherwise; entries inside a group are always joined with
	 * OR. The caller must already have added the connector before this expression.
	 */
	private static QuerySpec appendTopicFilterCriterias(QuerySpec querySpec, 
			HashMap<String,ArrayList> topicCriterias,boolean isMatchAll) throws QueryException, WTException {
		boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicFilterCriterias() IN");
		}
		boolean parenOpened = false;
		boolean appended = false;
		ArrayList topicParticipants = topicCriterias.get(PARTICIPANTS_CRITERIA);
		if(topicParticipants !=null && !topicParticipants.isEmpty()){
			appended = true;
			int discLinkIdx = querySpec.getFromClause().getPosition(DiscussionRecipientUserLink.class);
			// The recipient link table may already be in the FROM clause from an earlier pass.
			// Adding it again would make the position lookups ambiguous.
			if (discLinkIdx < 0) {
				querySpec.appendClassList(DiscussionRecipientUserLink.class, false);
			}
			querySpec.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,"roleAObjectRef.key.id", DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {querySpec.getFromClause().getPosition(DiscussionRecipientUserLink.class), querySpec.getFromClause().getPosition(DiscussionTopic.class)});			
			querySpec.appendAnd();			
			querySpec.appendClassList(WTUser.class, false);
			querySpec.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,"roleBObjectRef.key.id",WTUser.class,"thePersistInfo.theObjectIdentifier.id"), 
					new int[] { querySpec.getFromClause().getPosition(DiscussionRecipientUserLink.class),querySpec.getFromClause().getPosition(WTUser.class)});

			// This parenthesis stays open until the end of the method, so every later group sits
			// inside the participant clause. It is closed at the bottom through parenOpened.
			querySpec.appendAnd();
			querySpec.appendOpenParen();
			parenOpened = true;
			querySpec = appendUserCriteria(querySpec,topicParticipants,isMatchAll);
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying PARTICIPANTS_CRITERIA filter criteria :::"+querySpec);
			}
		}

		ArrayList topicStates = topicCriterias.get(TOPIC_STATE_CRITERIA);
		if(topicStates != null && !topicStates.isEmpty()){
			if(appended){
				if(isMatchAll){
					querySpec.appendAnd();					
				}else{
					querySpec.appendOr();					
				}			 
			}
			querySpec.appendOpenParen();
			querySpec = appendStateFilterCriteria(querySpec,topicStates,isMatchAll);
			querySpec.appendCloseParen();
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying TOPIC_STATE_CRITERIA filter criteria :::"+querySpec);
			}			
			appended = true;
		}

		ArrayList topicCreatedDates = topicCriterias.get(CREATE_TIMESTAMP_CRITERIA);
		if(topicCreatedDates !=null && !topicCreatedDates.isEmpty()){
			if(appended){
				if(isMatchAll){
					querySpec.appendAnd();					
				}else{
					querySpec.appendOr();					
				}
			}	
			querySpec.appendOpenParen();
			querySpec = appendDateFilterCriteria(querySpec, topicCreatedDates,isMatchAll);
			querySpec.appendCloseParen();
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying CREATETIMESTAMP_CRITERIA filter criteria :::"+querySpec);
			}
			appended = true;
		}

		ArrayList topicNames = topicCriterias.get(TOPIC_NAME_CRITERIA);
		if(topicNames != null && !topicNames.isEmpty()){
			if(appended){
				if(isMatchAll){
					querySpec.appendAnd();					
				}else{
					querySpec.appendOr();					
				}			 
			}	
			querySpec.appendOpenParen();
			querySpec = appendTopicNameCriteria(querySpec,topicNames,isMatchAll);
			querySpec.appendCloseParen();
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying TOPICNAME_CRITERIA filter criteria :::"+querySpec);
			}
			appended = true;
		}

		ArrayList lastModified = topicCriterias.get(LAST_MODIFIED_CRITERIA);
		if(lastModified != null && !lastModified.isEmpty()){
			if(appended){
				if(isMatchAll){
					querySpec.appendAnd();					
				}else{
					querySpec.appendOr();					
				}			 
			}	
			querySpec.appendOpenParen();
			querySpec = appendTopicLastModifiedDateCriteria(querySpec,lastModified,isMatchAll);
			querySpec.appendCloseParen();
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying LASTMODIFIED_CRITERIA filter criteria :::"+querySpec);
			}
			appended = true;
		}		
		// owner criteria only apply when no other topic criteria were added
		ArrayList topicOwners = topicCriterias.get(OWNERSHIP_CRITERIA);
		if(topicOwners != null && !topicOwners.isEmpty() && !appended){
			if(appended){
				if(isMatchAll){
					querySpec.appendAnd();					
				}else{
					querySpec.appendOr();					
				}			 
			}	
			querySpec.appendOpenParen();
			// The user table is added only when the participant branch has not already added it.
			// Both branches then join through the same WTUser position.
			int userIdx = querySpec.getFromClause().getPosition(WTUser.class);
			if (userIdx < 0) {
				querySpec.appendClassList(WTUser.class, false);
			}
			querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,"ownership.owner.key.id", WTUser.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {querySpec.getFromClause().getPosition(DiscussionTopic.class), querySpec.getFromClause().getPosition(WTUser.class) });	
			querySpec.appendAnd();
			querySpec = appendUserCriteria(querySpec,topicOwners,isMatchAll);
			querySpec.appendCloseParen();
			if(debugEnabled){
				logger.debug("QuerySpec constructed after applying OWNERSHIP_CRITERIA filter criteria :::"+querySpec);
			}
			appended = true;
		}
		if(parenOpened){
			querySpec.appendCloseParen();
		}
		if(debugEnabled){
			logger.debug("QuerySpec constructed after applying filter criterias :::"+querySpec);
		}
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicFilterCriterias() :: OUT");
		}
		return querySpec;
	}

	/**
	 * Filters on the topic modify stamp. Values are millisecond epoch strings, for example "0" is
	 * 1970-01-01 00:00 UTC.
	 */
	private static QuerySpec appendTopicLastModifiedDateCriteria(QuerySpec querySpec,
			ArrayList lastModified, boolean isMatchAll) {
		boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicLastModifiedCriteria() IN");
		}
		int index = 0;
		new SearchCondition();
		for (Iterator it = lastModified.iterator(); it.hasNext();) {
			HashMap criterion = (HashMap) it.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String initialValue = (String) criterion.get(FILTER_VALUE1);
			String finalValue = (String) criterion.get(FILTER_VALUE2);
			if (index != 0) {				 
				querySpec.appendOr();	
			}
			// Both bounds default to the current time. A value that is present but not numeric
			// becomes the epoch, because the parsed value keeps its initial 0.
			Timestamp startDt = new Timestamp(new Date().getTime());
			Timestamp endDt = new Timestamp(new Date().getTime());
			long postDt = 0;
			long delDt = 0;
			if(initialValue != null){
				try{
					if(debugEnabled){
						logger.debug(" value1 = "+initialValue);
					}
					postDt = Long.parseLong(initialValue);
					if(debugEnabled){
						logger.debug(" startDate = "+postDt);
					}				
				}catch(NumberFormatException exp){ 
					logger.debug("NumberFormatException occured while parsing the Start Date filtering the topics. Setting it to current Date."+exp);
				}
				startDt = new Timestamp(postDt );
			}

			if(finalValue != null){
				try{
					if(debugEnabled){
						logger.debug(" value2 = "+finalValue);
					}				
					delDt = Long.parseLong(finalValue);
					if(debugEnabled){
						logger.debug(" endDate = "+delDt);
					}				
				}catch(NumberFormatException exp){
					logger.debug("NumberFormatException occured while parsing the End Date filtering the topics. Setting it to current Date."+exp);
				}
				endDt = new Timestamp(delDt );
			}	
			try{	
				if(debugEnabled){
					logger.debug(" startDt :: "+startDt);
				}
				if(debugEnabled){
					logger.debug(" endDt :: "+endDt);
				}
				if ("BETWEEN".equals(operator)){
					querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,
							"thePersistInfo.modifyStamp", true, new AttributeRange(startDt, endDt)),new int[] {querySpec.getFromClause().getPosition(DiscussionTopic.class) });
				}else{
					// Operators other than BETWEEN compare against the start value only;
					// FILTER_VALUE2 is ignored for them.
					querySpec.appendWhere(new SearchCondition(DiscussionTopic.class, "thePersistInfo.modifyStamp",
							(String)OPERATOR_MAP.get(operator), startDt), new int[]{querySpec.getFromClause().getPosition(DiscussionTopic.class)});
				}
			}catch(QueryException exp){
				logger.debug("Query Exception occured while appending Last Modified Date critieria for the topic"+exp);
				exp.printStackTrace();
			}
			index++;
		}
		if(debugEnabled){
			logger.debug("QuerySpec constructed with Last Modified Date Criteria"+ querySpec);
		}
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicLastModifiedCriteria() OUT");
		}
		return querySpec;
	}

	private static QuerySpec appendTopicNameCriteria(QuerySpec querySpec,
			ArrayList topicNames, boolean isMatchAll) throws WTException {

		boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicNameCriteria() IN");
		}
		int index = 0;
		querySpec.appendOpenParen();

		for (Iterator it = topicNames.iterator(); it.hasNext();) {
			HashMap criterion = (HashMap) it.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String initialValue = (String) criterion.get(FILTER_VALUE1);
			// Empty values are skipped entirely. If every entry is empty, the result is an empty
			// parenthesis pair.
			if((initialValue != null)&&(!initialValue.isEmpty())){
				String topicName = convertToSQLString(initialValue);
				if(debugEnabled){
					logger.debug("Value for filter : topicName = "+topicName);
				}
				if (index != 0) {				 
					querySpec.appendOr();	
				}
				querySpec.appendOpenParen();
				if(topicName != null){						
					querySpec.appendWhere(new SearchCondition(DiscussionTopic.class, "name",
							(String)OPERATOR_MAP.get(operator), topicName), new int[]{querySpec.getFromClause().getPosition(DiscussionTopic.class)});		
				}

				querySpec.appendCloseParen();
				index++;
			}
		}
		querySpec.appendCloseParen();
		if(debugEnabled){
			logger.debug("QuerySpec constructed with topic name Criteria"+querySpec);
		}
		if(debugEnabled){
			logger.debug("ForumUtil.appendTopicNameCriteria() OUT");
		}
		return querySpec;
	}

	/**
	 * Appends a name match against the WTUser already in the FROM clause. The caller must have
	 * joined WTUser to the topic first.
	 */
	private static QuerySpec appendUserCriteria(QuerySpec querySpec, ArrayList topicUsers,
			boolean isMatchAll) throws WTException {

		boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled){
			logger.debug("ForumUtil.appendUserCriteria() IN");
		}		
		int index = 0;
		querySpec.appendOpenParen();
		for (Iterator it = topicUsers.iterator(); it.hasNext();) {
			HashMap criterion = (HashMap) it.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String initialValue = (String) criterion.get(FILTER_VALUE1);
			
			String lastName = null;
			String firstName = null;
			String middleName = null;
			
			if((initialValue != null)&&(!initialValue.isEmpty())){
				String queryValue1 = convertToSQLString(initialValue);
				if (debugEnabled) {
					logger.debug("Filter userName: "+queryValue1);
				}			
				// expected input: "last<separator>first middle"
				StringTokenizer nameTokens = new StringTokenizer(queryValue1,TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR);
				if(nameTokens.hasMoreTokens()){
					lastName = (String)nameTokens.nextToken();
					if(nameTokens.hasMoreTokens()){
						StringTokenizer mnNameTokens = new StringTokenizer((String)nameTokens.nextToken()," ");
						if(mnNameTokens.hasMoreTokens()){
							firstName = (String)mnNameTokens.nextToken();
						}
						
						if(mnNameTokens.hasMoreTokens()){
							middleName = (String)mnNameTokens.nextToken();
						}
					}
				}
			}
			// Each user criterion is its own parenthesised group, and the groups are joined with
			// OR. An empty value still adds an empty group.
			if (index != 0) {				 
				querySpec.appendOr();	
			}			
			querySpec.appendOpenParen();	
			if(lastName != null){						
				querySpec.appendWhere(new SearchCondition(WTUser.class, "last",
						(String)OPERATOR_MAP.get(operator), lastName), new int[]{querySpec.getFromClause().getPosition(WTUser.class)});			
			}	
			if(firstName != null){	
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(WTUser.class, "first",
						(String)OPERATOR_MAP.get(operator),firstName), new int[]{querySpec.getFromClause().getPosition(WTUser.class)});			
			}	
			if(middleName != null){	
				querySpec.appendAnd();
				querySpec.appendWhere(new SearchCondition(WTUser.class, "middle",
						(String)OPERATOR_MAP.get(operator),middleName), new int[]{querySpec.getFromClause().getPosition(WTUser.class)});			
			}	
			// A single token with no separator is matched against the last, first or middle name.
			// This lets "John" find a user by any part of the name.
			if(firstName == null && middleName == null && lastName!=null){
				querySpec.appendOr();
				querySpec.appendWhere(new SearchCondition(WTUser.class, "first",
						(String)OPERATOR_MAP.get(operator), lastName), new int[]{querySpec.getFromClause().getPosition(WTUser.class)});		
				querySpec.appendOr();
				querySpec.appendWhere(new SearchCondition(WTUser.class, "middle",
						(String)OPERATOR_MAP.get(operator), lastName), new int[]{querySpec.getFromClause().getPosition(WTUser.class)});			

			}
			querySpec.appendCloseParen();	
			index++;			
		}		  		  
		querySpec.appendCloseParen();
		if (debugEnabled) {
			logger.debug("QuerySpec with User Criteria : " + querySpec);
		}	
		if(debugEnabled){
			logger.debug("ForumUtil.appendUserCriteria() OUT");
		}
		return querySpec;
	}

	/**
	 * Selects each topic with its iterated subject of the given class, limited to the subject's
	 * container and, for a participant-only user, to topics where the user is a recipient.
	 */
	private static QuerySpec getQuerySpecForIteratedForumSubjects(SubjectOfForum subject,
			Discussion discussion, boolean excludeForum,
			WTPrincipal principal, boolean participantsOnly,
			ClassInfo classInfo) throws QueryException,
			WTPropertyVetoException, WTIntrospectionException {

		boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug("ForumUtil.getQuerySpecForIteratedForumSubjects : IN");
		}
		QuerySpec topicQS = new QuerySpec();
		topicQS.setAdvancedQueryEnabled(true);
		topicQS.setQuerySet(true);

		int topicIdx = topicQS.appendClassList(DiscussionTopic.class,true);
		int linkIdx = topicQS.appendClassList(IteratedForumSubjectLink.class, false);
		int subjectIdx = topicQS.appendClassList(classInfo.getConcreteClass(),true);

		topicQS.appendWhere(new SearchCondition(DiscussionTopic.class, "forumReference.key.id",
				IteratedForumSubjectLink.class, "roleAObjectRef.key.id"),new int[] { topicIdx, linkIdx });
		topicQS.appendAnd();
		// Iterated subjects are linked by branch, so every iteration of the subject matches the
		// link.
		topicQS.appendWhere(new SearchCondition(IteratedForumSubjectLink.class,"roleBObjectRef.key.branchId",
				Iterated.class, "iterationInfo.branchId"),new int[] { linkIdx, subjectIdx });
		topicQS.appendAnd();
		topicQS.appendWhere(new SearchCondition(DiscussionTopic.class, "containerReference.key.id", "=",subject.getPersistInfo().getObjectIdentifier().getId()), new int[] { topicIdx });

		// Leaves out topics of the discussion's own forum, which is presumably shown separately.
		if (excludeForum) {
			topicQS.appendAnd();
			topicQS.appendWhere(new SearchCondition(DiscussionTopic.class,"forumReference.key.id", "<>", 
					discussion.getPersistInfo().getObjectIdentifier().getId()), new int[] { topicIdx });
		}
		if (participantsOnly) {
			QuerySpec recipientQS = new QuerySpec();
			recipientQS.setAdvancedQueryEnabled(true);
			int recipientIdx = recipientQS.appendClassList(DiscussionRecipientUserLink.class, false);

			recipientQS.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"),
					new int[] { recipientIdx }, false);
			recipientQS.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,"roleBObjectRef.key.id",
					"=",PersistenceHelper.getObjectIdentifier(principal).getId()),new int[] { recipientIdx});
			if (debugEnabled) {
				logger.debug("The QuerySpec to get Discussion Topics for the User: "+ recipientQS);
			}
			topicQS.appendAnd();
			topicQS.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id"), "IN",new SubSelectExpression(recipientQS)));
		}
		if (debugEnabled) {
			logger.debug("Query Spec to retrieve the topics for the Iterated Subjects : "+topicQS);
		}
		if (debugEnabled) {
			logger.debug("ForumUtil.getQuerySpecForIteratedForumSubjects : OUT");
		}
		return topicQS;
	}

	/**
	 * Same as the iterated variant, but joins ForumSubjectLink on object id.
	 */
	private static QuerySpec getQuerySpecForNonIteratedForumSubjects(SubjectOfForum subject,
			Discussion discussion, boolean excludeForum,
			WTPrincipal principal, boolean participantsOnly,
			ClassInfo classInfo) throws WTException {

		boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug(":: ForumUtil.getQuerySpecForNonIteratedForumSubjects() :: IN");
		}

		QuerySpec topicQS = new QuerySpec();
		try{
			topicQS.setAdvancedQueryEnabled(true);
			topicQS.setQuerySet(true);
			int topicIdx = topicQS.appendClassList(DiscussionTopic.class,true);
			int linkIdx = topicQS.appendClassList(ForumSubjectLink.class, false);
			int subjectIdx = topicQS.appendClassList(classInfo.getConcreteClass(),true);

			topicQS.appendWhere(new SearchCondition(DiscussionTopic.class, "forumReference.key.id",
					ForumSubjectLink.class, "roleAObjectRef.key.id"),new int[] { topicIdx, linkIdx });
			topicQS.appendAnd();
			topicQS.appendWhere(new SearchCondition(ForumSubjectLink.class,"roleBObjectRef.key.id",
					SubjectOfForum.class, "thePersistInfo.theObjectIdentifier.id"),new int[] { linkIdx, subjectIdx });
			topicQS.appendAnd();
			topicQS.appendWhere(new SearchCondition(DiscussionTopic.class, "containerReference.key.id", "=",subject.getPersistInfo().getObjectIdentifier().getId()), new int[] { topicIdx });

			if (excludeForum) {
				topicQS.appendAnd();
				topicQS.appendWhere(new SearchCondition(DiscussionTopic.class,"forumReference.key.id", "<>",discussion.getPersistInfo().getObjectIdentifier().getId()), new int[] { topicIdx });
			}
			if (participantsOnly) {
				QuerySpec recipientQS = new QuerySpec();
				recipientQS.setAdvancedQueryEnabled(true);
				int recipientIdx = recipientQS.appendClassList(DiscussionRecipientUserLink.class, false);

				recipientQS.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"),
						new int[] { recipientIdx }, false);
				recipientQS.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,"roleBObjectRef.key.id",
						"=",PersistenceHelper.getObjectIdentifier(principal).getId()),new int[] { recipientIdx});
				if (debugEnabled) {
					logger.debug("The QuerySpec to get Discussion Topics for the User: "+ recipientQS);
				}
				topicQS.appendAnd();
				topicQS.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,
						"thePersistInfo.theObjectIdentifier.id"), "IN",new SubSelectExpression(recipientQS)));
			}
			if (debugEnabled) {
				logger.debug(":: QuerySpec to fetch the Non-Iterated Subjects & Associated Topics := "
						+ topicQS);
			}
		} catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occcured while setting the property for the QuerySpec:"+vetoException.getMessage());
			}
			vetoException.printStackTrace();
			throw new WTException(vetoException);
		}catch(WTException wtException){
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occcured while constructing the QuerySpec for Non-Iterated Forum Subjects:"+wtException.getMessage());
			}
			wtException.printStackTrace();
			throw wtException;
		}

		if (debugEnabled) {
			logger.debug(":: ForumUtil.getQuerySpecForNonIteratedForumSubjects() :: OUT");
		}
		return topicQS;
	}

	private static void processRemainingTopics(DiscussionResultProcessor processor) throws WTException{		
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.processRemainingTopics : IN");
		}
		// Passes on only topics whose subject survives the flex name and access filter, and caches
		// each topic's subject.
		if ((processor.getResult()!=null)&&(!processor.getResult().isEmpty())) {
			processor.getResultProcessor();

			FlexProxyIntf flex = getFlexImpl();

			Vector<SubjectOfForum> subjects = new Vector(processor.getResult().keySet());

			Vector permittedSubjects = new Vector(flex.filterObjectsByNameAndAccessPermisison(subjects,processor.getFilterCriteria()));

			for (SubjectOfForum subject : (Set<SubjectOfForum>)processor.getResult().keySet()) {
				if (permittedSubjects.contains(subject)){
					for (DiscussionTopic topic : (ArrayList<DiscussionTopic>)processor.getResult().get(subject)) {
						processor.addElement(topic);
						synchronized (topicSubjectMap) { topicSubjectMap.put(topic, subject); }
					}	
				}				
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.processRemainingTopics : OUT");
		}
	}

	public static Set<DiscussionTopic> filterTopicsForUser(Set<DiscussionTopic> topics, SubjectOfForum subject,
			Discussion discussion, 
			Set participatedTopics) throws WTException {
		HashSet filteredTopics = new HashSet();

		boolean isVendor = isUserVendor();
		for (DiscussionTopic topic : topics) {
			boolean isParticipated = participatedTopics.contains(topic);
			// Non-vendors keep every topic; vendors keep only topics they participate in.
			if ((!isVendor) || ((isVendor) && (isParticipated))) {
				filteredTopics.add(topic);
			}
		}
		return filteredTopics;
	}

	/**
	 * Builds a UNION ALL of branchIds of iterated subject subclasses matching the name criteria,
	 * for use in an IN subselect.
	 */
	private static CompoundQuerySpec appendNameFilterCriteriaForIteratedSubject(Class subjectClass,
			ArrayList nameCriteria) throws WTPropertyVetoException, WTException {
		logger.debug("ForumUtil.appendNameFilterCriteriaForIteratedSubject() IN");

		CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();	
		if ((subjectClass != null) && (IteratedSubjectOfForum.class.isAssignableFrom(subjectClass))) {
			List descendants = Arrays.asList(WTIntrospector.getClassInfo(subjectClass).getDescendentInfos());

			ClassInfo subClassInfo = null;

			compoundQuerySpec.setAdvancedQueryEnabled(true);

			ClassAttribute branchIdAttribute = new ClassAttribute(Iterated.class,
					"iterationInfo.branchId");

			int i = 0;
			for (Iterator iterator = descendants.iterator(); iterator.hasNext();) {
				subClassInfo = (ClassInfo)iterator.next();
				subClassInfo.getClassname();
				QuerySpec componentSpec = null;
				try {
					// Only iterated flex subjects are unioned. The first component has no set
					// operator; later ones use UNION ALL.
					if ((subClassInfo.getConcreteClass() != null)&&(Iterated.class.isAssignableFrom(subClassInfo.getConcreteClass()))
							&&FlexSubjectOfForum.class.isAssignableFrom(subClassInfo.getConcreteClass())) {
						logger.debug("Appending master>name criteria for the Iterated class = "+subClassInfo.getConcreteClass());
						componentSpec = appendNameFilterCriteria(nameCriteria,subClassInfo,"master>name",branchIdAttribute);
						if (i != 0) {
							compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						}
						compoundQuerySpec.addComponent(componentSpec);

					}
				}
				catch (WTException wtException) {
					logger.debug("Iterated class = "+subClassInfo.getConcreteClass()+" does not have 'master>name' column available.");
					logger.debug("Appending name criteria for the class = "+subClassInfo.getConcreteClass());
					try{
						// This component is added twice when the fallback to name succeeds.
						componentSpec = appendNameFilterCriteria(nameCriteria,subClassInfo,"name",branchIdAttribute);
						compoundQuerySpec.addComponent(componentSpec);						
						if (i != 0) {
							compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						}
						compoundQuerySpec.addComponent(componentSpec);						
					}catch(WTException exp){
						logger.debug("The Iterated class = "+ subClassInfo.getConcreteClass()+" does not have 'name' column available.");
						logger.debug("Performing complete UNION for the class = "+subClassInfo.getConcreteClass());
						// With no name column, the class contributes every linked branchId, so no
						// subject of that class is filtered out.
						componentSpec = new QuerySpec();
						componentSpec.appendSelect(branchIdAttribute, true);
						int linkIdx = componentSpec.appendClassList(IteratedForumSubjectLink.class, false);
						int subjectIdx = componentSpec.appendClassList(subClassInfo.getConcreteClass(), false);
						componentSpec.appendWhere(new SearchCondition(IteratedForumSubjectLink.class,
								"roleBObjectRef.key.branchId", subClassInfo.getConcreteClass(),
								"iterationInfo.branchId"), new int[] { linkIdx,subjectIdx });
						if (i != 0) {
							compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						}
						compoundQuerySpec.addComponent(componentSpec);
					}
				}
				i++;
			}
		}
		logger.debug("QuerySpec for Iterated Objects = "+compoundQuerySpec);
		logger.debug("ForumUtil.appendNameFilterCriteriaForIteratedSubject() OUT");
		return compoundQuerySpec;
	}

	/**
	 * Appends a subject-name condition for one concrete subject class, trying master>name first
	 * and then name.
	 */
	private static QuerySpec appendForumSubjectNameFilterCriteria(QuerySpec querySpec,
			ClassInfo classInfo, ArrayList nameCriteria,boolean isMatchAll) throws WTPropertyVetoException, WTException {
		boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled ){
			logger.debug("ForumUtil.appendForumSubjectNameFilterCriteria() IN");
		}
		Class concreteClass = classInfo.getConcreteClass();
		SearchCondition searchCondition = new SearchCondition();
		boolean isNameColumnAvailableForClass = false;
		if ((nameCriteria != null) && (!nameCriteria.isEmpty())) {
			String columnName = null;
			String operator = null;
			String value1 = null;
			int pos = 0;
			String queryValue1 = null;
			for (Iterator iterator = nameCriteria.iterator(); iterator.hasNext();) {
				HashMap criterion = (HashMap) iterator.next();
				columnName = (String) criterion.get(FILTER_COLUMN_NAME);
				operator = (String) criterion.get(FILTER_OPERATOR);
				value1 = (String) criterion.get(FILTER_VALUE1);
				if(debugEnabled){
					logger.debug(" value1 :::"+value1);
				}				

				if(debugEnabled){
					logger.debug(" operator :::"+operator);
				}				

				queryValue1 = convertToSQLString(value1);

				try {
					// The null tests take no value. All other operators go through OPERATOR_MAP,
					// so EQUALTO becomes LIKE against the converted pattern.
					if (("NOT_NULL".equalsIgnoreCase(operator))||("IS_NULL".equalsIgnoreCase(operator))) {
						searchCondition = new SearchCondition(new ClassAttribute(concreteClass,"master>name"), (String)OPERATOR_MAP.get(operator));

					} else {
						searchCondition = new SearchCondition(concreteClass, "master>name",(String)OPERATOR_MAP.get(operator),queryValue1);
					}
					// The condition built for each criterion is appended below, and the
					// conditions are joined with OR inside one parenthesised group.
					isNameColumnAvailableForClass = true;
				} catch (WTException wtException) {
					logger.debug("Class = "+concreteClass+" does not have 'master>name' column available.");
					logger.debug("Appending name criteria for the class = "+concreteClass);
					try{
						if (("NOT_NULL".equalsIgnoreCase(operator))||("IS_NULL".equalsIgnoreCase(operator))) {
							searchCondition = new SearchCondition(new ClassAttribute(concreteClass,"name"), (String)OPERATOR_MAP.get(operator));

						} else {
							searchCondition = new SearchCondition(concreteClass, "name",(String)OPERATOR_MAP.get(operator),queryValue1);
						}
						isNameColumnAvailableForClass = true;
					}catch (WTException exp) {
						logger.debug("The class = " + concreteClass+ " does not have 'name' column available.");						
					}
				}
				if (isNameColumnAvailableForClass) {
					if (pos == 0) {
						if(isMatchAll){
							querySpec.appendAnd();
						}else{
							querySpec.appendOr();
						}
						querySpec.appendOpenParen();
					} else {
						querySpec.appendOr();
					}
					++pos;
					querySpec.appendWhere(searchCondition,new int[] { querySpec.getFromClause().getPosition(concreteClass)});
				}
			}
			if (debugEnabled) {
				logger.debug(" isNameColumnAvailableForClass ::: "+ isNameColumnAvailableForClass);
			}
			if (pos != 0) {
				querySpec.appendCloseParen();
			}
		}
		if(debugEnabled ){
			logger.debug("QuerySpec constructed with Forum Subject Name Criteria = "+querySpec);
		}
		if(debugEnabled ){
			logger.debug("ForumUtil.appendForumSubjectNameFilterCriteria() OUT");
		}
		return querySpec;
	}

	/**
	 * Same as the iterated version, but for non-iterated flex subjects, keyed by object id through
	 * ForumSubjectLink.
	 */
	private static CompoundQuerySpec appendNameFilterCriteriaForNonIteratedSubjects(
			Class subjectClass, ArrayList nameCriteria) throws WTException, WTPropertyVetoException {
		logger.debug("ForumUtil.appendNameFilterCriteriaForNonIteratedSubjects() IN");
		CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();	

		if ((subjectClass != null) && (SubjectOfForum.class.isAssignableFrom(subjectClass))) {
			List descendants = Arrays.asList(WTIntrospector.getClassInfo(subjectClass).getDescendentInfos());

			ClassInfo subClassInfo = null;

			compoundQuerySpec.setAdvancedQueryEnabled(true);
			QuerySpec componentSpec = new QuerySpec();
			ClassAttribute idAttribute = new ClassAttribute(SubjectOfForum.class,
					"thePersistInfo.theObjectIdentifier.id");

			int i = 0;
			for (Iterator iterator = descendants.iterator(); iterator.hasNext();) {
				subClassInfo = (ClassInfo)iterator.next();
				subClassInfo.getClassname();
				try {
					if ((subClassInfo.getConcreteClass() != null)
							&&(!Iterated.class.isAssignableFrom(subClassInfo.getConcreteClass()))
							&&FlexSubjectOfForum.class.isAssignableFrom(subClassInfo.getConcreteClass())) {
						logger.debug("Appending name criteria for the Non-Iterated class = "+subClassInfo.getConcreteClass());
						componentSpec = appendNameFilterCriteria(nameCriteria,subClassInfo,"name",idAttribute);
						if (i != 0) {
							compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						}
						compoundQuerySpec.addComponent(componentSpec);	
					}
				}catch (WTException wtException) {
					logger.debug("The class = "+subClassInfo.getConcreteClass()+" does not have 'name' column available.");
					logger.debug("Performing the complete UNION for the Non-Iterated class = "+subClassInfo.getConcreteClass());
					componentSpec = new QuerySpec();
					componentSpec.appendSelect(idAttribute, true);
					int linkIdx = componentSpec.appendClassList(ForumSubjectLink.class, false);
					int subjectIdx = componentSpec.appendClassList(subClassInfo.getConcreteClass(), false);
					componentSpec.appendWhere(new SearchCondition(ForumSubjectLink.class,
							"roleBObjectRef.key.id", subClassInfo.getConcreteClass(),
							"thePersistInfo.theObjectIdentifier.id"), new int[] { linkIdx,subjectIdx });
					if (i != 0) {
						compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
					}
					compoundQuerySpec.addComponent(componentSpec);
				}
				i++;
			}
		}
		logger.debug("QuerySpec for Non Iterated Forum Subjects = "+compoundQuerySpec);
		logger.debug("ForumUtil.appendNameFilterCriteriaForNonIteratedSubjects() OUT");
		return compoundQuerySpec;
	}

	/**
	 * Builds a one-class select of the given attribute, with one condition per criterion joined by
	 * OR.
	 */
	private static QuerySpec appendNameFilterCriteria(ArrayList nameCriteria, ClassInfo classInfo,
			String columnName,ClassAttribute classAttribute)throws QueryException, WTIntrospectionException {
		QuerySpec querySpec = new QuerySpec();
		querySpec.appendSelect(classAttribute, true);
		if ((nameCriteria != null) && (!nameCriteria.isEmpty())) {
			Iterator iterator = nameCriteria.iterator();
			int classIdx = querySpec.appendClassList(classInfo.getConcreteClass(), false);
			String filterColumn;
			String value1;
			String operator;
			int idx = 0;
			while (iterator.hasNext()) {
				HashMap criterion = (HashMap) iterator.next();
				filterColumn = (String) criterion.get(FILTER_COLUMN_NAME);
				operator = (String) criterion.get(FILTER_OPERATOR);
				value1 = convertToSQLString((String) criterion.get(FILTER_VALUE1));
				if (idx != 0) {
					querySpec.appendOr();
				}
				idx++;

				SearchCondition nameCondition = new SearchCondition();
				// The null tests take no value; other operators pass the converted value to
				// OPERATOR_MAP's SQL form.
				if ((!"NOT_NULL".equalsIgnoreCase(operator))&&(!"IS_NULL".equalsIgnoreCase(operator)) ) {
					nameCondition = new SearchCondition(classInfo.getConcreteClass(),columnName,(String)OPERATOR_MAP.get(operator),value1);
				}
				else
					nameCondition = new SearchCondition(new ClassAttribute(classInfo.getConcreteClass(),columnName),(String)OPERATOR_MAP.get(operator));
				querySpec.appendWhere(nameCondition,new int[] { classIdx });
			}
		}
		return querySpec;
	}

	public static Vector getGeneralTopicsForUser(WTPrincipal principal,
			WTContainer container, DiscussionForum forum, ResultProcessor processor)
					throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getGeneralTopicsForUser() : IN");
		}
		QuerySpec querySpec = new QuerySpec();
		querySpec.setAdvancedQueryEnabled(true);

		int topicIdx = querySpec.appendClassList(DiscussionTopic.class, true);

		int linkIdx = querySpec.appendClassList(DiscussionRecipientUserLink.class, false);

		querySpec.appendWhere(new SearchCondition(DiscussionTopic.class, "forumReference.key", "=",
						PersistenceHelper.getObjectIdentifier(forum)), new int[] { topicIdx });
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,"roleBObjectRef.key.id", "=",
						PersistenceHelper.getObjectIdentifier(principal).getId()), new int[] { linkIdx });
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id", DiscussionRecipientUserLink.class,"roleAObjectRef.key.id"), new int[] { topicIdx, linkIdx });

		if (logger.isDebugEnabled()) {
			logger.debug("The QuerySpec to get General Discussion Topics for the User: "+ querySpec);
		}
		ResultProcessor topicProcessor = new DiscussionResultProcessor(processor);
		PersistenceHelper.manager.find(querySpec,
				(ResultProcessor)topicProcessor);
		Vector topics = new Vector();

		topics.addAll(((DiscussionResultProcessor) topicProcessor)
				.getTopics());
		if (logger.isDebugEnabled()) {
			logger.debug("::: Total Genral Topics for user = "+ topics.size()+"\t User =="+principal);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("::: ForumUtil.getGeneralTopicsForUser() : OUT");
		}
		return topics;
	}

	public static Set<DiscussionTopic> getParticipatedTopicsForUserWithinContainer(
			SubjectOfForum subject, Discussion discussion)
					throws WTException {
		logger.debug("::: ForumUtil.getParticipatedTopicsForUserWithinContainer : IN");

		QueryResult queryResult = new QueryResult();
		new Vector();

		WTPrincipal principal = SessionHelper.getPrincipal();

		QuerySpec topicQS = new QuerySpec();
		topicQS.setAdvancedQueryEnabled(true);

		int topicIdx = topicQS.appendClassList(DiscussionTopic.class, true);
		topicQS.appendWhere(new SearchCondition(DiscussionTopic.class,"containerReference.key.id", "=",subject.getPersistInfo().getObjectIdentifier().getId()), new int[] { topicIdx });
		topicQS.appendAnd();
		topicQS.appendWhere(new SearchCondition(DiscussionTopic.class,"forumReference.key.id", "<>",
				discussion.getPersistInfo().getObjectIdentifier()
				.getId()), topicIdx);

		QuerySpec recipientQS = new QuerySpec();
		recipientQS.setAdvancedQueryEnabled(true);
		int linkIdx = recipientQS.appendClassList(DiscussionRecipientUserLink.class, false);

		ClassAttribute topicAttribute = new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id");

		recipientQS.appendSelect(topicAttribute, new int[] { linkIdx},false);

		recipientQS
		.appendWhere(new SearchCondition(
				DiscussionRecipientUserLink.class, "roleBObjectRef.key.id","=",
				PersistenceHelper.getObjectIdentifier(principal).getId()),
				new int[] { linkIdx});

		logger.debug("The QuerySpec to get Discussion "
				+ "Topics for the User: " + topicQS);
		topicQS.appendAnd();
		topicQS.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), "IN",new SubSelectExpression(recipientQS)));

		queryResult = PersistenceHelper.manager.find(topicQS);
		Set topics = new HashSet();
		while (queryResult.hasMoreElements())
			topics.add((DiscussionTopic) ((Persistable[]) queryResult.nextElement())[0]);
		logger.debug("The QuerySpec : " + topicQS);

		logger.debug("ForumUtil.getParticipatedTopicsForUserWithinContainer ::: OUT");

		return topics;
	}

	/**
	 * The call ensures the flag has been set by the flex lookup before it is read.
	 */
	public static boolean isFlexInstalled()	{
		getFlexImpl();
		return isFlexInstalled;
	}

	public static HashMap getDiscussionRecipientsList(List topics, boolean flag)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" getDiscussionRecipientsList() IN ");
		}

		// Null or empty input gives an empty map without querying.
		if ((topics != null) && (!topics.isEmpty())) {
			if (logger.isDebugEnabled()) {
				logger.debug(" Number of topics to process " + topics.size() + "Topics ="+ topics);
			}
			HashMap participantsMap = new HashMap();

			long[] topicIds = new long[topics.size()];
			int i = 0;
			for (Persistable persistable : (List<Persistable>) topics) {
				topicIds[(i++)] = PersistenceHelper.getObjectIdentifier(
						persistable).getId();
			}

			QuerySpec querySpec = new QuerySpec();

			int linkIdx = querySpec
					.appendClassList(DiscussionRecipientUserLink.class,
							false);

			int topicIdx = querySpec.appendClassList(DiscussionTopic.class,
					true);
			int principalIdx = querySpec.appendClassList(WTPrincipal.class, true);

			querySpec.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,
					"thePersistInfo.theObjectIdentifier.id"), "IN",
					new ArrayExpression(topicIds)), new int[] { topicIdx });

			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(
					DiscussionRecipientUserLink.class, "roleAObjectRef.key.id",
					DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"),
					new int[] { linkIdx, topicIdx });

			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,
					"roleBObjectRef.key.id", WTUser.class, "thePersistInfo.theObjectIdentifier.id"),
					new int[] { linkIdx, principalIdx });

			if (logger.isDebugEnabled()) {
				logger.debug("Executing Query =" + querySpec);
			}
			QueryResult queryResult = PersistenceServerHelper.manager.query(querySpec);
			String participants = new String();

			while (queryResult.hasMoreElements()) {
				Persistable[] row = (Persistable[])queryResult.nextElement();

				DiscussionTopic topic = (DiscussionTopic) row[0];
				WTPrincipal principal = (WTPrincipal) row[1];

				// Participant names are joined with ';' in query order. Users appear by full name,
				// other principals by name.
				if (participantsMap.containsKey(topic)) {
					String existing = (String)participantsMap.get(topic);
					if ((principal instanceof WTUser))
						participants = existing + ";"+ ((WTUser)principal).getFullName();
					else {
						participants = existing + ";" + principal.getName();
					}
				} else if ((principal instanceof WTUser)) {
					participants = ((WTUser)principal).getFullName();
				} else {
					participants = principal.getName();
				}

				participantsMap.put(topic, participants);

			}

			if (logger.isDebugEnabled()) {
				logger.debug("Populated the topicParticipantsMap = " + "size = "+ participantsMap.size() + " The topicParticipantsMap" + participantsMap);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(" getDiscussionRecipientsList() OUT ");
			}
			return participantsMap;
		}
		return new HashMap();
	}

	/**
	 * Checks are made in order, so the first matching interface supplies the name. Other types
	 * fall back to the localized display identifier, or "" if that fails.
	 */
	public static String getSubjectName(WTObject subject) {
		logger.debug("ForumUtil.getSubjectName() IN");
		String name = new String();
		if ((subject instanceof RevisionControlled))
			name = ((RevisionControlled)subject).getName();
		else if ((subject instanceof Managed))
			name = ((Managed)subject).getName();
		else if ((subject instanceof VersionableChangeItem))
			name = ((VersionableChangeItem)subject)
			.getName();
		else if ((subject instanceof WTDocument))
			name = ((WTDocument)subject).getName();
		else if ((subject instanceof WTLibrary))
			name = ((WTLibrary)subject).getName();
		else if ((subject instanceof PDMLinkProduct))
			name = ((PDMLinkProduct)subject).getName();
		else if ((subject instanceof WTPart)) {
			name = ((WTPart)subject).getName();
		} else if ((subject instanceof Project2)) {
			name = ((Project2)subject).getName();
		} else
			try {
				name = subject
						.getDisplayIdentifier().getLocalizedMessage(SessionHelper
								.getLocale());
			} catch (WTException wtException) {
				wtException.printStackTrace();
			}
		logger.debug(" Display Name of the subject subject = " + name);
		logger.debug("ForumUtil.getSubjectName() OUT");
		return name;
	}

	public static boolean isUserParticipantForTopic(WTPrincipal principal,
			DiscussionTopic topic) {
		if (logger.isDebugEnabled()) {
			logger.debug("Inside...isUserParticipantForTopic()");
		}
		// Any failure while loading participants is logged and treated as not a participant.
		try {
			ArrayList participants = getParticipantForTopic(topic);
			if ((participants != null)&&(participants.contains(principal))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Out...isUserParticipantForTopic()... return true for user:"+ principal.getName() + " & topic:"+ topic.getName());
				}
				return true;
			}
		} catch (Exception e) {
			logger.error(e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Out...isUserParticipantForTopic()... return false for user:"+ principal.getName() + " & topic:"+ topic.getName());
		}
		return false;
	}

	public static ArrayList<WTPrincipal> getParticipantForTopic(Discussion discussion)
			throws WTException {
		ArrayList participants = new ArrayList();
		QueryResult queryResult = getDiscussionRecipientLinks(discussion);
		while (queryResult.hasMoreElements()) {
			Object[] row = (Object[]) queryResult
					.nextElement();
			DiscussionRecipientUserLink recipientLink = (DiscussionRecipientUserLink) row[0];
			participants.add((WTPrincipal)recipientLink.getRoleBObject());
		}
		return participants;
	}

	public static QueryResult getDiscussionRecipientLinks(Discussion discussion)
			throws WTException {
		QuerySpec querySpec = new QuerySpec();
		int linkIdx = querySpec.appendClassList(DiscussionRecipientUserLink.class, true);

		querySpec.appendWhere(new SearchCondition(DiscussionRecipientUserLink.class,
						"roleAObjectRef.key.id", "=",
						PersistenceHelper.getObjectIdentifier(discussion)
						.getId()), new int[] { linkIdx });
		return PersistenceServerHelper.manager.query(querySpec);
	}

	public static Set renderTopicsOfForum(DiscussionForum forum, ResultProcessor processor)
			throws WTException {
		logger.debug(" ForumUtil.renderTopicsOfForum IN");
		QuerySpec querySpec = new QuerySpec();
		ResultProcessor topicProcessor = new DiscussionResultProcessor(processor);
		try {
			querySpec.setAdvancedQueryEnabled(true);
			querySpec.setDistinct(true);
			querySpec.setQuerySet(true);

			int topicIdx = querySpec
					.appendClassList(DiscussionTopic.class, true);

			SearchCondition forumCondition = new SearchCondition(
					DiscussionTopic.class, "forumReference.key", "=",
					PersistenceHelper.getObjectIdentifier(forum));

			querySpec.appendWhere(forumCondition, new int[] { topicIdx });

			// Topics are sorted by name, descending.
			querySpec.appendOrderBy(DiscussionTopic.class, "name", false);

			logger.debug(" QuerySpec to fetch topics for this forum "
					+ querySpec);
			PersistenceHelper.manager.find(querySpec, (ResultProcessor)topicProcessor);
		} catch (QueryException queryException) {
			logger.debug("Error occured while retrieving topics for the forum: "
					+ forum.getName() + "\t"
					+ forum);
			queryException.printStackTrace();
			throw new WTException(queryException);
		} catch (WTPropertyVetoException vetoException) {
			logger.debug("Error occured while setting property of QuerySpec while retrieving topics for the forum: "
					+ forum.getName() + "\t"
					+ forum);
			vetoException.printStackTrace();
			throw new WTException(vetoException);
		}

		// This logs the size of the caller's processor, not the wrapping topic processor.
		logger.debug(" Total number of topics for this forum : "
				+ processor.size());
		logger.debug(" ForumUtil.renderTopicsOfForum OUT");
		return ((DiscussionResultProcessor) topicProcessor).getTopics();
	}

	public static Set<DiscussionTopic> renderTopicsOfAssociatedComponents(SubjectOfForum subject,
			DiscussionForum forum, ResultProcessor processor, boolean excludeForum)
					throws WTException {
		logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : IN");
		Set topics = new HashSet();
		try {
			new Vector();
			FlexProxyIntf flexImpl = getFlexImpl();
			DiscussionResultProcessor topicProcessor = new DiscussionResultProcessor(processor);
			if ((flexImpl != null) && (flexImpl.hasViewAccess((WTObject) subject)))
			{
				if ((subject instanceof WTLibrary)) {
					topics = getAllTopicsForUser(subject,forum, excludeForum, topicProcessor);
				}
				else
				{

					topics = getTopicsOfContainedObjects(subject, forum, flexImpl, topicProcessor);

				}
			}
			logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : Number of Topics => "+ topics.size() +"SubjectOfForum :: " + subject);
			logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : OUT ");
		} catch (WTException wtException) {
			wtException.printStackTrace();

			throw wtException;
		}
		return topics;
	}

	private static Set<DiscussionTopic> getTopicsOfContainedObjects(SubjectOfForum subject,
			DiscussionForum forum, FlexProxyIntf flexImpl,
			DiscussionResultProcessor processor)
					throws WTException, QueryException {
		new Vector();

		Vector associatedObjects = flexImpl
				.listAssociatedObjects((WTObject) subject);

		associatedObjects.add(subject);

		long[] forumIds = getForumsOfObjects(forum,
				flexImpl.filterObjectsWithViewPermission(associatedObjects));

		boolean isVendor = isUserVendor();
		Set<DiscussionTopic> topics = getTopicsOfForumSubjects(subject,
				forum, forumIds, isVendor, processor);

		return topics;
	}

	public static Set<DiscussionTopic> renderTopicsOfWithFilterCriteria(SubjectOfForum subject,
			DiscussionForum forum, ResultProcessor processor, Vector filterCriteria)
					throws WTException {
		logger.debug("::: ForumUtil.renderTopicsOfWithFilterCriteria() : IN");
		Set topics = new HashSet();
		try {
			new Vector();
			FlexProxyIntf flexImpl = getFlexImpl();
			DiscussionResultProcessor topicProcessor = new DiscussionResultProcessor(processor);
			if ((flexImpl != null) && (flexImpl.hasViewAccess((WTObject) subject)))
			{
				if ((subject instanceof WTLibrary)) {
					topics = getAllTopicsForUserWithFilterCriteria(subject,forum, topicProcessor, filterCriteria);
				}
				else
				{
					topics = getTopicsOfContainedObjects(subject, forum, flexImpl, topicProcessor);

				}
			}
			logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : Number of Topics => "+ topics.size() +"SubjectOfForum :: " + subject);
			logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : OUT ");
		} catch (WTException wtException) {
			wtException.printStackTrace();

			throw wtException;
		}
		return topics;
	}

	private static Set<DiscussionTopic> getAllTopicsForUserWithFilterCriteria(SubjectOfForum subject,
			DiscussionForum forum, DiscussionResultProcessor processor, Vector filterCriteria)
					throws WTException {
		logger.debug("::: ForumUtil.getAllTopicsForUserWithFilterCriteria : IN");
		boolean isVendor = isUserVendor();
		fetchForumSubjectsWithTopics(subject, forum, false,
				SessionHelper.getPrincipal(), isVendor, getClassTypesHavingForum(), processor, filterCriteria);
		logger.debug("::: ForumUtil.getAllTopicsForUserWithFilterCriteria : OUT");
		return processor.getTopics();
	}

	/**
	 * Each entry adds one state test, and the entries are joined with OR, whatever isMatchAll is.
	 */
	private static QuerySpec appendStateFilterCriteria(
			QuerySpec threadQuerySpec, ArrayList states, boolean isMatchAll) throws QueryException {
		logger.debug("::: ForumUtil.appendStateFilterCriteria : IN");
		int index = 0;
		SearchCondition stateCondition = new SearchCondition();

		for (Iterator itStates = states.iterator(); itStates.hasNext();) {
			HashMap criterion = (HashMap) itStates.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String finalValue = (String) criterion.get(FILTER_VALUE1);
			// Only used in the log line below; it is always 0.
			Integer filterOn = 0;

			if (index != 0) {
				threadQuerySpec.appendOr();
			}

			logger.debug(" State to filter on ::" + filterOn);

			// "true" selects closed topics (state 1), otherwise open ones (state 0 or none)
			if ("true".equals(finalValue)){
				Integer closedState = 1;
				stateCondition = new SearchCondition(DiscussionTopic.class,"state", (String)OPERATOR_MAP.get(operator), closedState);
				threadQuerySpec.appendWhere(stateCondition,new int[] { threadQuerySpec
						.getFromClause().getPosition(DiscussionTopic.class) });				
			}
			else{
				// Open topics include rows whose state was never set, so NULL is tested alongside
				// 0.
				threadQuerySpec.appendOpenParen();
				Integer openState = 0;
				stateCondition = new SearchCondition(DiscussionTopic.class,"state", (String)OPERATOR_MAP.get(operator), openState);
				threadQuerySpec.appendWhere(stateCondition,new int[] { threadQuerySpec
						.getFromClause().getPosition(DiscussionTopic.class) });	
				threadQuerySpec.appendOr();
				SearchCondition noStateCondition = new SearchCondition(new ClassAttribute(DiscussionTopic.class,
						"state"), "IS NULL");
				threadQuerySpec.appendWhere(noStateCondition,
						new int[] { threadQuerySpec.getFromClause().getPosition(DiscussionTopic.class) 
				});
				threadQuerySpec.appendCloseParen();
			}

			index++;
		}

		logger.debug("::: QuerySpec constructed to filter the topics with State Filter Criteria :: "+threadQuerySpec);
		logger.debug("::: ForumUtil.appendStateFilterCriteria : OUT");

		return threadQuerySpec;
	}

	/**
	 * Same as the last-modified filter, but on the topic create stamp. Entries are joined with OR.
	 */
	private static QuerySpec appendDateFilterCriteria(QuerySpec querySpec,
			ArrayList dates, boolean isMatchAll) throws QueryException {
		logger.debug("ForumUtil.appendDateFilterCriteria :: IN");

		int index = 0;
		new SearchCondition();

		for (Iterator it = dates.iterator(); it.hasNext();) {
			HashMap criterion = (HashMap) it.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String initialValue = (String) criterion.get(FILTER_VALUE1);
			String finalValue = (String) criterion.get(FILTER_VALUE2);
			if (index != 0) {				 
				querySpec.appendOr();	
			}

			// Both bounds default to the current time. A present but non-numeric value becomes the
			// epoch, because the parsed value keeps its initial 0.
			Timestamp startDt = new Timestamp(new Date().getTime());
			Timestamp endDt = new Timestamp(new Date().getTime());
			long postDt = 0;
			long delDt = 0;
			if(initialValue != null){
				try{
					logger.debug("value1 :: "+initialValue);
					postDt = Long.parseLong(initialValue);				
				}catch(NumberFormatException exp){
					logger.debug("NumberFormatException occured while parsing the Start Date filtering the topics. Setting it to current Date."+exp);
				}
				logger.debug("startDate :: "+postDt);
				startDt = new Timestamp(postDt );
			}

			if(finalValue != null){
				try{
					logger.debug(" value2 :: "+finalValue);
					delDt = Long.parseLong(finalValue);
				}catch(NumberFormatException exp){
					logger.debug("NumberFormatException occured while parsing the End Date filtering the topics. Setting it to current Date."+exp);
				}
				logger.debug(" endDate :: "+delDt);
				endDt = new Timestamp(delDt );
			}

			logger.debug(" startTimeStamp :: "+startDt);
			logger.debug(" endTimeStamp :: "+endDt);

			if("BETWEEN".equals(operator)){
				querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,
						"thePersistInfo.createStamp", true, new AttributeRange(startDt, endDt)),new int[] {querySpec.getFromClause().getPosition(DiscussionTopic.class) });
			}else{
				querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,
						"thePersistInfo.createStamp", (String)OPERATOR_MAP.get(operator), startDt), new int[]{querySpec.getFromClause().getPosition(DiscussionTopic.class)});
			}
			index++;
		}

		logger.debug("QuerySpec constructed with Topic Date Criteria == "+querySpec);
		logger.debug("ForumUtil.appendDateFilterCriteria :: OUT");
		return querySpec;
	}

	@Deprecated
	private static void appendNameAndStateFilterCriteria(ArrayList nameCriteria, ArrayList stateCriteria, boolean applyAll, boolean applyName, boolean applyState, boolean isCreateDateFilterApplicable, QuerySpec iteratedQuerySpec, QuerySpec nonIteratedQuerySpec) throws WTException, QueryException {
		logger.debug("ForumUtil.appendNameAndStateFilterCriteria() IN");
		if ((nameCriteria != null) && (!nameCriteria.isEmpty()) && ((applyAll) || (applyName))) {
			try {
				CompoundQuerySpec compoundQuerySpec = null;

				compoundQuerySpec = appendNameFilterCriteriaForIteratedSubject(IteratedSubjectOfForum.class,nameCriteria);

				iteratedQuerySpec.appendAnd();
				iteratedQuerySpec.appendWhere(
						new SearchCondition(new ClassAttribute(IteratedForumSubjectLink.class,
								"roleBObjectRef.key.branchId"), 
								"IN", new SubSelectExpression(compoundQuerySpec)), new int[] { 1 });

				compoundQuerySpec = appendNameFilterCriteriaForNonIteratedSubjects(SubjectOfForum.class,nameCriteria);

				nonIteratedQuerySpec.appendAnd();
				nonIteratedQuerySpec.appendWhere(
						new SearchCondition(new ClassAttribute(ForumSubjectLink.class,
								"roleBObjectRef.key.id"), "IN",
								new SubSelectExpression(compoundQuerySpec)), new int[] { 1 });
				logger.debug("Name Filter criteria appended...\n QuerySpec for Iterated Subjects with Name Filter criteria ==> "
						+ iteratedQuerySpec
						+ "QuerySpec for Non-Iterated Subjects with Name Filter criteria ==>" + nonIteratedQuerySpec);
			}
			catch (WTPropertyVetoException vetoException) {
				vetoException.printStackTrace();
				throw new WTException(vetoException);
			}

		}

		if ((stateCriteria != null) && (!stateCriteria.isEmpty()) && ((applyAll) || (applyState))) {
			try {
				iteratedQuerySpec.appendAnd();
				nonIteratedQuerySpec.appendAnd();
				appendFilterCriteriaForState(iteratedQuerySpec, nonIteratedQuerySpec,stateCriteria);
				logger.debug("Iterated Subject Compound query with the State criteria ==> ."
						+ iteratedQuerySpec);
				logger.debug("Non-Iterated Query Spec with State criteria." + nonIteratedQuerySpec);
			} catch (Exception e) {
				logger.debug("Error occured while constructing the State filter criteria. \n Iterated QuerySpec ==> "
						+ iteratedQuerySpec + "\n QuerySpec for the Non-Iterated Objects ==>" + nonIteratedQuerySpec);

				e.printStackTrace();
				throw new WTException(e);
			}
		}
		logger.debug("ForumUtil.appendNameAndStateFilterCriteria() OUT");
	}

	@Deprecated
	private static void appendFilterCriteriaForState(QuerySpec iteratedQuerySpec,
			QuerySpec nonIteratedQuerySpec, ArrayList stateCriteria)
					throws QueryException {
		int i = 0;

		iteratedQuerySpec.appendOpenParen();
		nonIteratedQuerySpec.appendOpenParen();

		SearchCondition stateCondition = new SearchCondition();
		for (Iterator iterator = stateCriteria.iterator(); iterator
				.hasNext();) {
			HashMap criterion = (HashMap) iterator.next();
			String operator = (String) criterion.get(FILTER_OPERATOR);
			String value = (String) criterion.get(FILTER_VALUE1);

			Integer stateValue = Integer.valueOf(0);

			if (i != 0) {
				iteratedQuerySpec.appendOr();
				nonIteratedQuerySpec.appendOr();
			}

			if ("true".equals(value)){

				stateValue = 1;

				stateCondition = new SearchCondition(DiscussionTopic.class,
						"state", (String)OPERATOR_MAP.get(operator), stateValue);

				iteratedQuerySpec.appendWhere(
						stateCondition,
						new int[] { 0 });

				nonIteratedQuerySpec.appendWhere(
						stateCondition,
						new int[] { 0 });
			}
			else {

				stateValue = Integer.valueOf(0);

				stateCondition = new SearchCondition(DiscussionTopic.class,
						"state", (String)OPERATOR_MAP.get(operator), stateValue);

				iteratedQuerySpec.appendWhere(
						stateCondition,
						new int[] { 0 });

				nonIteratedQuerySpec.appendWhere(
						stateCondition,
						new int[] { 0 });

				iteratedQuerySpec.appendOr();
				nonIteratedQuerySpec.appendOr();

				SearchCondition noStateCondition = new SearchCondition(new ClassAttribute(DiscussionTopic.class,
						"state"), "IS NULL");

				iteratedQuerySpec.appendWhere(noStateCondition, new int[] { 0 });

				nonIteratedQuerySpec.appendWhere(noStateCondition, new int[] { 0 });
			}
			i++;
		}
		iteratedQuerySpec.appendCloseParen();
		nonIteratedQuerySpec.appendCloseParen();
	}
	
	/**
	 * Converts a user filter term into a value for a LIKE condition: '*' becomes '%' and user
	 * escaping is normalised.
	 */
	public static String convertToSQLString(String filterValue)	{
		logger.debug("ForumUtil.convertToSQLString() IN");
		// Null and empty input both give "", which callers then pass straight into LIKE
		// conditions.
		if ((filterValue == null) || ("".equals(filterValue))) {
			logger.debug("Entered filter criteria is null or empty = "+filterValue);
			return "";
		}
		// Doubles every backslash and single quote, so the wildcard and unescape passes below can
		// tell a literal character typed by the user from one that still has to be processed.
		String escaped = filterValue.replaceAll("[\\\\']", "\\\\$0");

		if (escaped.startsWith("*")) {
			escaped = "%" + escaped.substring(1);
		}
		// Turns each '*' not preceded by an escaping backslash into the SQL '%' wildcard. The
		// leading '*' is handled separately above because this pattern needs one character in
		// front of the star. Example: "ab*c" becomes "ab%c".
		String wildcarded = escaped.replaceAll(
				"([^\\\\](?>\\\\\\\\\\\\\\\\)*+)\\*", "$1%");
		if (logger.isDebugEnabled()) {
			logger.debug("convertToSQLString -> after replacing wildcards ->  " + wildcarded);
		}
		// Drops one level of backslash escaping, leaving only what the first pass added. Example:
		// "it\'s" becomes "it's".
		String unescaped = wildcarded.replaceAll("\\\\(.)", "$1");
		if (logger.isDebugEnabled()) {
			logger.debug("convertToSQLString -> term after unescaping: "+ unescaped);
		}
		// Strips a backslash unless it escapes another backslash, '%', '_', ',' or '/', so only
		// escapes meaningful to the LIKE pattern or the name separator survive.
		unescaped = UNNECESSARY_ESCAPE_PATTERN.matcher(unescaped).replaceAll("$1");
		logger.debug("Formatted entered filter criteria = " + unescaped);
		logger.debug("ForumUtil.convertToSQLString() OUT");
		return unescaped;
	}

	/**
	 * Maps each topic id in the container to its postings. A topic with no visible postings still
	 * appears with an empty list.
	 */
	public static Map getTopicsAndAssociatedPostings(WTContainer container)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("ForumUtil.getTopicsAndAssociatedPostings : IN");
		}
		QuerySpec querySpec = new QuerySpec();

		int topicIdx = querySpec.appendClassList(DiscussionTopic.class, false);

		querySpec.appendSelect(new ClassAttribute(DiscussionTopic.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { topicIdx },
				false);

		int postingIdx = querySpec.appendClassList(DiscussionPosting.class, true);

		Map topicPostings = new HashMap();

		querySpec.appendWhere(new SearchCondition(DiscussionTopic.class,
				"containerReference.key", "=",
				PersistenceHelper.getObjectIdentifier(container)),
				new int[] { topicIdx });

		querySpec.appendAnd();
		SearchCondition joinCondition = new SearchCondition(
				DiscussionPosting.class,
				"theDiscussionTopicReference.key.id", DiscussionTopic.class,
				"thePersistInfo.theObjectIdentifier.id");
		try {
			// The outer join keeps topics with no postings. Those rows carry a null posting, which
			// the loop below turns into an empty list for the topic.
			joinCondition.setOuterJoin(1);
			if (logger.isDebugEnabled()) {
				logger.debug("Setting the LEFT OUTER JOIN =" + querySpec);
			}
		}catch (WTPropertyVetoException vetoException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occured while setting the Left Outer join for the QuerySpec ="
								+ querySpec);
			}
			vetoException.printStackTrace();
			throw new WTException(vetoException);
		}
		querySpec.appendWhere(joinCondition, new int[] { postingIdx, topicIdx });

		WTContainerRef exchangeRef = WTContainerHelper.service
				.getExchangeRef();
		WTPrincipal principal = SessionHelper.getPrincipal();

		// non-administrators do not see deleted postings (state 2) of other owners
		if (!WTContainerHelper.service.isAdministrator(exchangeRef,
				principal)) {
			querySpec.appendAnd();
			querySpec.appendOpenParen();
			querySpec.appendWhere(new SearchCondition(
					DiscussionPosting.class, "state", "<>",
					2), new int[] { postingIdx });

			querySpec.appendOr();

			querySpec
			.appendWhere(
					new SearchCondition(new ClassAttribute(
							DiscussionPosting.class, "state"), "IS NULL"),
							new int[] { postingIdx });

			querySpec.appendOr();

			querySpec.appendWhere(OwnershipHelper.getSearchCondition(
					DiscussionPosting.class, principal, true),
					new int[] { postingIdx });

			querySpec.appendCloseParen();
		}

		QueryResult queryResult = PersistenceHelper.manager
				.find(querySpec);
		if (logger.isDebugEnabled()) {
			logger.debug("QuerySpec to find Topics & Their Associated postings = "+ querySpec);
		}
		List postings = null;
		while (queryResult.hasMoreElements()) {
			Object row = queryResult.nextElement();

			long topicId = ((BigDecimal) ((Object[]) row)[0]).longValue();
			DiscussionPosting posting = (DiscussionPosting) ((Object[]) row)[1];

			if (!topicPostings.containsKey(Long.valueOf(topicId)))
				postings = new ArrayList();
			else {
				postings = (List)topicPostings.get(Long.valueOf(topicId));
			}
			if ((posting != null) && (!postings.contains(posting))){
				postings.add(posting);
			}

			topicPostings.put(Long.valueOf(topicId), postings);
		}
		if (logger.isDebugEnabled())
			logger.debug("ForumUtil.getTopicsAndAssociatedPostings : IN");
		return topicPostings;
	}

	/**
	 * Returns those of the given ids and branchIds whose subject has a forum with at least one
	 * topic. On a query error it returns what it has collected so far.
	 */
	public HashSet filterDiscussedItems(HashSet<Long> oids,
			HashSet<Long> iteratedOids)
	{
		HashSet discussedOids = new HashSet();
		if (logger.isDebugEnabled())
			logger
			.debug("filterDiscussedItems START with total oids :" + oids.size() + 
					" and total iterated oids :" + iteratedOids);
		// Access checks are turned off so that every link is found. The previous setting is
		// restored in finally, even when the query fails.
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			QueryResult queryResult = new QueryResult();
			if (oids.size() > 0) {
				long[] oidArray = convertOidSetToArray(oids);
				QuerySpec discussedSpec = getQuerySpecForDiscussedOids(ForumSubjectLink.class, oidArray);
				queryResult.append(PersistenceHelper.manager.find((StatementSpec) discussedSpec).getObjectVectorIfc());

			}
			if (iteratedOids.size() > 0) {
				long[] oidArray = convertOidSetToArray(iteratedOids);
				QuerySpec discussedSpec = getQuerySpecForDiscussedOids(IteratedForumSubjectLink.class, oidArray);
				queryResult.append(PersistenceHelper.manager.find((StatementSpec) discussedSpec).getObjectVectorIfc());

			}
			while (queryResult.hasMoreElements())
			{
				  // Every row's first column is the subject's id or branchId from the link, so
				  // both link kinds share one set.
				  discussedOids.add(Long.valueOf(((BigDecimal)((Object[])queryResult.nextElement())[0]).longValue()).longValue());

			}

			if (logger.isDebugEnabled())
				logger.debug("FilterDiscussedItems END ; Total discussed objects :" + discussedOids.size());

		}
		catch (WTException wtException)
		{
			wtException.printStackTrace();
			return discussedOids;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}

		return discussedOids;
	}

	private long[] convertOidSetToArray(HashSet<Long> oids)	{
		Object[] values = oids.toArray();
		long[] oidArray = new long[oids.size()];
		int i = 0;
		for (Object value : values)
			oidArray[(i++)] = (Long) value;
		return oidArray;
	}
	/**
	 * The link, forum and topic joins restrict the result to subjects whose forum has at least one
	 * topic. ForumSubjectLink is keyed by object id and IteratedForumSubjectLink by branchId.
	 */
	private QuerySpec getQuerySpecForDiscussedOids(Class linkClass, long[] oids)
			throws QueryException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("getQuerySpecForDiscussedOids START ; linkClass :" + linkClass.getName());
		}
		QuerySpec querySpec = new QuerySpec();
		int linkIdx = querySpec.appendClassList(linkClass, false);
		int forumIdx = querySpec.appendClassList(DiscussionForum.class, false);
		int topicIdx = querySpec.appendClassList(DiscussionTopic.class, false);

		querySpec.appendSelectAttribute(IteratedForumSubjectLink.class.equals(linkClass)
				? "roleBObjectRef.key.branchId" : "roleBObjectRef.key.id", linkIdx, false);

		int[] forumLinkIdx = { forumIdx, linkIdx };
		querySpec.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", 
				linkClass, "roleAObjectRef.key.id"), forumLinkIdx);

		querySpec.appendAnd();
		if (ForumSubjectLink.class.equals(linkClass))
			querySpec.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", 
					oids), new int[] { linkIdx });
		else if (IteratedForumSubjectLink.class.equals(linkClass)) {
			querySpec.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.branchId",
					oids), new int[] { linkIdx });
		}
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(DiscussionForum.class, "thePersistInfo.theObjectIdentifier.id", 
				DiscussionTopic.class, "forumReference.key.id"), new int[] { forumIdx, topicIdx });

		if (logger.isDebugEnabled()) {
			logger.debug("getQuerySpecForDiscussedOids END ; qs :" + querySpec);
		}
		return querySpec;
	}
	// caches the subjects of forums that have postings, optionally limited to one container
	public void populateDiscussedItems(Long containerId) throws WTException {
		// Access enforcement is off while links are loaded and their subjects resolved, and is
		// restored in finally.
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try{
			// The set is filled only once per instance. Later calls with a different containerId
			// do not reload it.
			if (this.discussedItems == null) {
				this.discussedItems = new WTHashSet();			
				for (Iterator iterator = _getDiscussedItems(containerId).iterator(); 
						iterator.hasNext(); ) {
					ObjectReference reference = (ObjectReference)iterator.next();
					ForumSubject forumSubject = (ForumSubject)reference.getObject();
					this.discussedItems.add(forumSubject.getRoleBObject());
				}
			}
		}catch (WTException e) {
			logger.error(e);
			throw e;
		}finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}		
	}
	/**
	 * Returns the forum-subject links whose forum has a topic with at least one posting. A null
	 * containerId searches every container.
	 */
	private WTSet _getDiscussedItems(Long containerId) throws WTException
	{
		logger.debug(">>> getDiscussedItems()");
		QuerySpec querySpec = new QuerySpec();
		querySpec.setAdvancedQueryEnabled(true);
		int subjectLinkIdx = querySpec.appendClassList(ForumSubject.class, true);
		int forumIdx = querySpec.appendClassList(DiscussionForum.class, 
				false);
		int postingIdx = querySpec.appendClassList(DiscussionPosting.class, 
				false);		
		int topicIdx = querySpec.appendClassList(DiscussionTopic.class, 
				false);

		querySpec.appendJoin(subjectLinkIdx, "roleAObject", forumIdx);
		querySpec.appendWhere(new SearchCondition(DiscussionForum.class, 
				"thePersistInfo.theObjectIdentifier.id", 
				DiscussionTopic.class, 
				"forumReference.key.id"), new int[] { 
				forumIdx, topicIdx });

		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(
				DiscussionPosting.class, 
				"theDiscussionTopicReference.key.id", 
				DiscussionTopic.class, 
				"thePersistInfo.theObjectIdentifier.id"), new int[] { postingIdx,topicIdx});
		if (containerId != null)  {
			querySpec.appendAnd();
			logger.debug("Searching for Subjects within the container :" + containerId);

			querySpec.appendWhere(new SearchCondition(DiscussionTopic.class, 
					"containerReference.key.id", "=", containerId), new int[] { topicIdx });
		}

		logger.debug("QuerySpec = " + querySpec);
		QueryResult queryResult = PersistenceHelper.manager.find(
				(StatementSpec)querySpec);
		if (queryResult != null) {
			logger.debug("<<< getDiscussedItems()");
			return new WTHashSet(queryResult);
		}

		return null;
	}	
	//return object populated by populateDiscussedItems
	public WTSet getDiscussedItems() throws WTException
	{
		return this.discussedItems;
	}
	/**
	 * Resolves a topic or posting to its forum's subject and checks the permission there. Any
	 * other kind of discussion returns false.
	 */
	public static boolean hasAccessToDiscussionSubject(Discussion discussion,
			AccessPermission permission)
					throws WTException
					{
		if (logger.isDebugEnabled()) {
			logger.debug(">>> hasAccessToDiscussionSubject()");
		}
		boolean hasAccess = false;
		WTPrincipal principal = SessionHelper.getPrincipal();
		DiscussionForum forum = null;
		DiscussionTopic topic=null;

		if (logger.isDebugEnabled()) {
			logger
			.debug("getting DiscussionTopic from Discussion ");
		}
		if ((discussion instanceof DiscussionTopic))
		{
			topic = (DiscussionTopic)discussion;
		}

		if ((discussion instanceof DiscussionPosting))
		{
			DiscussionPosting posting=(DiscussionPosting)discussion;		
			topic=posting.getDiscussionTopic();
		}
		if (logger.isDebugEnabled()) {
			logger
			.debug("getting DiscussionForum from DiscussionTopic ");
		}
		if (topic != null)
		{			
			forum = topic.getForum();
		}

		SubjectOfForum subject;
		if (forum != null) {
			subject = forum.getSubject();
			hasAccess = AccessControlHelper.manager.hasAccess(principal, subject,
					permission);

			boolean flexInstalled = isFlexInstalled();
			boolean isVendor = isUserVendor(WTPrincipalReference
					.newWTPrincipalReference(principal));

			boolean isParticipant = isUserParticipantForTopic(principal, topic);

			if (logger.isDebugEnabled()) {
				logger.debug("SubjectOfForum = "+ subject+ " ,hasAccessToSubjectOfForum = "
						+ hasAccess +" ,isFlexInstalled = "+ flexInstalled+" ,isUserVendor = "+ isVendor+" ,isUserParticipantForTopic = "
						+ isParticipant);
			}
			// With flex installed, an external user keeps subject access to a topic only as a
			// recipient of it.
			if ((hasAccess) && (flexInstalled) && (isVendor) && (!isParticipant)) {
				hasAccess = false;
			}
		}
		logger.debug("hasAccess = " + hasAccess);

		if (logger.isDebugEnabled()) {
			logger.debug("<<< hasAccessToDiscussionSubject()");
		}
		return hasAccess;
					}

	/**
	 * Builds an id IN or NOT IN condition over subjects whose forum has at least one topic. It
	 * uses ForumSubjectLink only, so it matches subjects by object id.
	 */
	public static SearchCondition getSCForIsDiscussed(Boolean isDiscussed, Class subjectClass) throws QueryException
	{
		String operator = "NOT IN";
		if (isDiscussed.booleanValue()) {
			operator = "IN";
		}
		QuerySpec querySpec = new QuerySpec();
		querySpec.setAdvancedQueryEnabled(true);
		int linkIdx = querySpec.appendClassList(ForumSubjectLink.class, false);
		int forumIdx = querySpec.appendClassList(DiscussionForum.class, false);
		int topicIdx = querySpec.appendClassList(DiscussionTopic.class, false);

		querySpec.appendSelectAttribute("roleBObjectRef.key.id", linkIdx, false);

		int[] forumLinkIdx = { forumIdx, linkIdx };
		querySpec.appendWhere(new SearchCondition(DiscussionForum.class, 
				"thePersistInfo.theObjectIdentifier.id", ForumSubjectLink.class, 
				"roleAObjectRef.key.id"), forumLinkIdx);

		querySpec.appendAnd();

		querySpec.appendWhere(new SearchCondition(DiscussionForum.class, 
				"thePersistInfo.theObjectIdentifier.id", DiscussionTopic.class, 
				"forumReference.key.id"), new int[] { forumIdx, topicIdx });

		SubSelectExpression subSelect = new SubSelectExpression(querySpec);
		ClassAttribute idAttribute = new ClassAttribute(subjectClass, 
				"thePersistInfo.theObjectIdentifier.id");
		SearchCondition searchCondition = new SearchCondition(idAttribute, operator, 
				subSelect);
		return searchCondition;
	}
	
	/**
	 * Admins can always delete. An owner can delete when the owner-only property is on; when it is
	 * off, only an item with no children can be deleted. Everyone else cannot.
	 */
	public static boolean hasDeleteAccessDiscussionTopicOrPostings(boolean isAdmin, boolean isOwner, boolean hasChildren) throws WTException{		
		boolean canDelete = isAdmin;
		
		if(!isAdmin){
			if(isOwner){
				if(IS_DELETE_TOPIC_OWNER_ONLY)
					canDelete = true;
				else
					canDelete = !hasChildren;
			}
				
			else		
				canDelete = false;			
		}
		if(logger.isDebugEnabled()){
			String logMsg = isAdmin ? "User is admin. " : "User is not admin. ";		
			if(!isAdmin){			
				logMsg += (IS_DELETE_TOPIC_OWNER_ONLY ? 
						"The property to delete topic/posting for owner user is enabled. " : 
							"The property to delete topic/posting for owner user is disabled. ");			
				logMsg += (isOwner ? "User is owner. " : "User is not owner. ");
				logMsg += (hasChildren ? "Topic/Posting has children. " : "Topic/Posting has no children. ");
			}			
			logMsg += (canDelete ? "So user can delete the topic/posting. " : "So user cannot delete the topic/posting. ");
			logger.debug(logMsg);		
		}
		return canDelete;
	}
}
