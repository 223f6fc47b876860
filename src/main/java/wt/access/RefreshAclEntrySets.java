/*
 * Rebuilds the cached AclEntrySet of the access control lists of one class and its concrete
 * subclasses from the stored WTAclEntry rows, and saves each list whose cached set differs; in
 * test mode it only counts them. main parses and checks the arguments, then doRefresh runs
 * Server.doRefresh either in this process or through the remote method server. Server checks that
 * the caller belongs to the exchange container's Administrators group and turns off access
 * enforcement. It then walks each concrete class in ascending id order, in batches of BATCH_SIZE,
 * with one transaction per batch. A Server instance holds the counters and report text for one
 * run, and the report string goes back to main to print.
 */
package wt.access;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.WTContainerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.UfidException;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRemoteException;
import wt.util.WTRuntimeException;

/**
 *
 * Command line utility that rebuilds the cached AclEntrySet of every AccessControlList of the
 * given class (and its concrete subclasses) from the stored WTAclEntry objects.
 *
 * windchill wt.access.RefreshAclEntrySets -className=<CLASS_NAME> [-user=USER] [-password=PASSWORD] [-test=true|false] [-help]
 *
 */
public class RefreshAclEntrySets implements RemoteAccess  {


	private static final String CLASSNAME = RefreshAclEntrySets.class.getName();
	/**
	 * Target class name for the remote invoke in doRefresh, which calls the static
	 * Server.doRefresh by name.
	 */
	private static final String SERVER_CLASSNAME = Server.class.getName();

	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

	/**
	 * Number of lists collected before a batch is refreshed in one transaction, read from a local
	 * property with a default of 10000; a failure to read it fails class initialization.
	 */
	private static int BATCH_SIZE;
	static {
	        try
	        {
	        	BATCH_SIZE = WTProperties.getLocalProperties().getProperty("wt.access.RefreshAclEntrySets.batchSize", 10000);
	        }
	        catch (Throwable a)
	        {
	            LOGGER.error("Error initializing " + CLASSNAME);
	            a.printStackTrace(System.err);
	            throw new ExceptionInInitializerError(a);
	        }
	    }


	/**
	 * Used both as keys of the parsed parameter map and, with a leading '-', as option prefixes
	 * matched without regard to case.
	 */
	private static final String CLASSNAME_ARG = "className";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String TEST = "test";

	/**
	 * From-clause index of the single class in the WTAclEntry query; the array is shared by every
	 * batch, so it must not be written to.
	 */
	private static final int[] FROM_INDEX = new int[] {0};

	StringBuilder objList = new StringBuilder();

	/**
	 * The main executable method for the utility class.
	 *
	 * @param args
	 *            command line inputs.
	 */
	public static void main(String[] args) {
	    HashMap inputParameters = null;

	    try {

	        // Initialize the Windchill context
	        WTContext.init(args);

	        // Display a short description and usage information for the command
	        if ((args.length == 0) || (args.length > 0
	                && (args[0].toUpperCase().equals("-HELP")
	                        || args[0].toUpperCase().equals("--HELP")
	                        || args[0].toUpperCase().equals("HELP")))) {
	            // No arguments, or a help word as the first argument, prints usage and exits with
	            // 0 before any server is contacted.
	            printUsage();
	            System.exit(0);
	        }

	        // Parse and validate the command line inputs
	        inputParameters = parseAndValidateArgs(args);
	        // A null map means the arguments failed validation; parseAndValidateArgs has already
	        // printed the problem and the usage.
	        if (inputParameters == null) {
	            System.exit(1);
	        }

	        // Makes the remote method call
	        String result = doRefresh(inputParameters);

	        // Display command success message
	        if (result == null) {
	            // doRefresh returns null only if the server method itself returned null; a normal
	            // run always returns a report.
	            System.out.println( "Utility failed to run. Contact your administrator."
	                    );
	        } else {
	            System.out.println(result);
	        }
	        System.exit(0);

	    } catch (InvocationTargetException ite) {
	        // Exceptions thrown by the server method arrive wrapped, so the cause decides the
	        // message; a NotAuthorizedException here comes from authorizeParticipant.
	        Throwable cause = ite.getCause();
	        if (cause instanceof NotAuthorizedException) {
	            System.out.println( "Error: You do not have the necessary authorization to run the RefreshAclEntrySets command line utility.");
	        } else if (cause instanceof UfidException) {
	            System.out.println( "Error: A system configuration error has occurred. Contact your administrator.");
	        } else {
	            System.out.println("Error: A system configuration error has occurred. Contact your administrator.");
	        }
	        System.exit(1);

	    } catch (WTRemoteException e) {
	        Throwable cause = e.getCause();
	        // An AuthenticationException cause means the -user/-password credentials were rejected
	        // by the method server.
	        if (cause instanceof AuthenticationException) {
	            System.out.println( "Error: Invalid Windchill user or password.");
	        } else {
	            System.out.println("Error: " + (cause != null ? cause : e));
	        }
	        System.exit(1);
	    } catch (Exception e) {
	        System.out.println("Error: " + (e.getCause() != null ? e.getCause() : e));
	        System.exit(1);
	    }
	}


	/**
	 * Inside the method server the work runs directly; elsewhere it is invoked remotely by method
	 * name with a HashMap argument type that must match Server.doRefresh.
	 */
	protected static String doRefresh(HashMap<String, String> parameters)
	        throws Exception {
	    Class[] argTypes = new Class[] { HashMap.class };
	    Object[] args = new Object[] { parameters };
	    String result = null;

	    if (RemoteMethodServer.ServerFlag) {
	        result = Server.doRefresh(parameters);
	    } else {
	        // The remote call authenticates with any user name and password set on this same
	        // default server object by parseAndValidateArgs.
	        result = (String) RemoteMethodServer.getDefault().invoke(
	                "doRefresh", SERVER_CLASSNAME, null, argTypes, args);
	    }
	    return result;
	}

	/**
	 * This method displays the usage information.
	 */
	private static void printUsage() {
	    StringBuilder usageInfo = new StringBuilder();

	    usageInfo.append("Usage:\n");
	    usageInfo.append("      windchill wt.access.RefreshAclEntrySets -className=<className> [-user=<user>] ");
	    usageInfo.append("[-password=<password>] [-help]\n");
	    usageInfo.append("Options:\n");
	    usageInfo.append("      -className=<className>        The class of objects whose AclEntrySets are to be updated. For example:\n");
	    usageInfo.append("                                            wt.access.AccessControlList  (updates all AclEntrySets in the database)\n");
	    usageInfo.append("                                            wt.access.AccessPolicyRule   (updates the AclEntrySets of policy rules)\n");
	    usageInfo.append("                                            wt.access.AdHocControlled    (updates the AclEntrySets of all AdHocControlled objects)\n");
	    usageInfo.append("                                            subtype of AdHocControlled   (updates the AclEntrySets of a specific AdHocControlled type)\n");
	    usageInfo.append("      -test=<true | false>              If set to true, the utility reports any issues it finds, but does not repair them\n");
	    usageInfo.append("                                               Otherwise the parameter defaults to false, and any issues will be repaired.\n");
	    usageInfo.append("      -user=<user name>                 Authorized Windchill user name.\n");
	    usageInfo.append("      -password=<user password>         Authorized Windchill user password.\n");
	    usageInfo.append("      -help                             Display command usage information.\n");

	    System.out.println(usageInfo.toString());
	}

	/**
	 * This method parses and validates the command line inputs.
	 *
	 * @param inputArgs
	 *            command line inputs.
	 * @return A HashMap of key/value pair inputs validated for command execution.
	 */
	protected static HashMap<String, String> parseAndValidateArgs(
	        String[] inputArgs) {
	    // isValid turns false on the first bad argument, but the loop keeps going so each bad
	    // argument gets its own message.
	    boolean isValid = true;
	    boolean hasClassname = false; // NOSONAR
	    // Local variables
	    HashMap<String, String> parameters = null;
	    RemoteMethodServer rms = null;
	    String argName = null;
	    String argValue = null;

	    if (inputArgs == null || inputArgs.length == 0) {
	        isValid = false;
	    } else {
	        parameters = new HashMap<String, String>();

	        for (String arg : inputArgs) {

	            // Resolve for -user input
	            argName = "-" + USER;
	            // The match is a case-insensitive prefix, so "-USER=x" and "-username=x" are both
	            // taken as the user option.
	            if (arg.toUpperCase().startsWith(argName.toUpperCase())) {
	                // The value is everything after the first '='; with no '=' indexOf gives -1,
	                // so the whole argument becomes the value.
	                argValue = arg.substring(arg.indexOf('=') + 1);

	                if (argValue != null && !argValue.trim().isEmpty()) {
	                    // The default server object is fetched only once, when the first
	                    // credential argument appears, and is then reused for the password.
	                    if (rms == null) {
	                        rms = RemoteMethodServer.getDefault();
	                    }
	                    rms.setUserName(argValue);
	                    parameters.put(USER, argValue);
	                }
	                continue;

	                // Resolve for -password input
	            } else if (arg.toUpperCase().startsWith(
	                    "-" + PASSWORD.toUpperCase())) {
	                argValue = arg.substring(arg.indexOf('=') + 1);
	                if (argValue != null && !argValue.trim().isEmpty()) {
	                    if (rms == null) {
	                        rms = RemoteMethodServer.getDefault();
	                    }
	                    rms.setPassword(argValue);
	                    parameters.put(PASSWORD, argValue);
	                }
	                continue;

	            } else if (arg.toUpperCase().startsWith(
	                    "-" + CLASSNAME_ARG.toUpperCase())) {

	                // Set even when the class is rejected below; isValid is already false in that
	                // case, so the later required-argument check does not run.
	                hasClassname = true;
	                argValue = arg.substring(arg.indexOf('=') + 1);
	                Class c = null;
	                try {
	                    c = Class.forName(argValue);
	                } catch (ClassNotFoundException e) {
	                    c = null;
	                }
	                // Only classes that load on this client and implement AccessControlList are
	                // accepted; the name is stored as given and loaded again on the server.
	                if (c != null && AccessControlList.class.isAssignableFrom(c)) {
	                    parameters.put(CLASSNAME_ARG, argValue);
	                } else {
	                    System.out.println("Problem with command line argument: "
	                            + arg
	                            + "'- must be a type which implements wt.access.AccessControlList");
	                    isValid = false;

	                }
	            } else if (arg.toUpperCase().startsWith(
	                    "-" + TEST.toUpperCase())) {
	                // Stored without checking; refresh treats only "true", in any case, as test
	                // mode, so "-test=yes" or a bare "-test" means a real run.
	                parameters.put(TEST, arg.substring(arg.indexOf("=") + 1));
	            } else {
	                System.out.println("Problem with command line argument: '"
	                        + arg
	                        + "'- must be a type which implements wt.access.AccessControlList");
	                isValid = false;

	            }
	        }

	        // Final check to see that we have required args specified
	        if (isValid && hasClassname == false) {
	            // This check runs only when no other argument has already failed, so a missing
	            // className is reported just once.
	            isValid = false;
	            System.out
	                    .println("Problem with command line arguments: you must specify the the 'className' argument.");
	        }
	    }

	    // Any failure prints usage and returns null, which main turns into exit code 1.
	    if (!isValid) {
	        printUsage();
	        parameters = null;
	    }

	    return parameters;
	}



	/**
	 * Server-side half of the utility; each run uses a fresh instance, so the counters, the report
	 * and the resume position never carry over between runs.
	 */
	public static class Server implements RemoteAccess {

		/**
		 * refreshCount counts lists found dirty, totalCount counts lists in batches whose
		 * transaction finished, and totalObjectsToProcess is the up-front COUNT used in progress
		 * lines.
		 */
		private int refreshCount = 0;
		private int totalCount = 0;
		private int totalObjectsToProcess = 0;
		long endTime;
		long startTime;
		private final StringBuilder objList = new StringBuilder();
		/**
		 * Id of the last list in the last full batch handled; -1 ends the loop in processClass.
		 */
		private long endingA2A2 = 0;
		/**
		 * In test mode each batch is rolled back after its update, so lists are counted and listed
		 * but nothing is committed.
		 */
		private boolean isTest = false;

		/**
		 * Report text for the run; batch and per-object failures are appended to it as well as to
		 * the log.
		 */
		StringBuilder result = null;


		/**
		 * @param parameters
		 *            validated command line inputs.
		 * @return A String message indicating success or failure.
		 */
		public static String doRefresh(HashMap<String, String> parameters)
				throws WTException, ClassNotFoundException {

			// Verify that current user is authorized to run utility
			authorizeParticipant();

			// authorizeParticipant throws before any data is read if the caller is not an
			// administrator.
			return new Server().refresh(parameters);
		}

		private String refresh(HashMap<String, String> parameters) throws WTException  {
			result = new StringBuilder(CLASSNAME + ": \n");

			String classNameString = parameters.get(CLASSNAME_ARG);
			Class classToProcess = null;
			try {
				classToProcess = Class.forName(classNameString);
			} catch (ClassNotFoundException e) { // NOSONAR
				throw new WTException(e);
			}
			if(LOGGER.isInfoEnabled()) {
				LOGGER.info("Current user is '" + SessionHelper.manager.getPrincipal().getName());
			}

			// The previous enforcement state is returned and restored in the outer finally, even
			// when counting or processing fails.
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {

				String testString = parameters.get(TEST);

				isTest = testString == null ? false : testString.toUpperCase().equals("TRUE");
				startTime = System.currentTimeMillis();
				// The total is counted before processing starts, so lists created during the run
				// can make "checked" differ from this figure.
				totalObjectsToProcess = getTotalObjectsToProcess(classToProcess);
				try {
					ClassInfo classInfo = WTIntrospector.getClassInfo(classToProcess);
					ArrayList<ClassInfo> info = new ArrayList<ClassInfo>();
					info.add(classInfo);
					// The requested class comes first, then every descendant; abstract types and
					// interfaces are skipped because they have no table to query.
					Collections.addAll(info, classInfo.getDescendentInfos());
					for(ClassInfo ci : info) {
						if(ci.isConcrete()) {
							processClass(ci.getConcreteClass());
						}
					}
				}
				catch (Exception e) {
					// A class that fails twice at the same point stops the run here; the summary
					// below is still appended.
					result.append("An exception prevented the utility from completing its execution.\n");
					LOGGER.error("Encountered an unexpected exception: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
				finally {
					// For example, 2 batches of 10000 with 12 dirty lists in a real run gives
					// "20000 of 20000 objects checked, 12 objects refreshed (3400 ms)", followed
					// by the object ids.
					endTime = System.currentTimeMillis();
					result.append(totalCount);
					result.append(" of ");
					result.append(totalObjectsToProcess);
					result.append(" objects checked, ");
					result.append(refreshCount);
					if(isTest) {
						result.append(" objects need refreshing (");
					} else {
					    result.append(" objects refreshed (");
					}
					result.append((endTime - startTime));
					result.append(" ms)");
					result.append('\n');
					result.append('\t');
					if (refreshCount > 0) {
						result.append("Objects needing update: " + '\n');
						result.append('\t');
						result.append(objList);
					}
				}
			} finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}

			return result.toString();

		}

		/**
		 * Streams the rows of exactly this class and hands them to processAccessControlLists in
		 * batches; the batch map is rebuilt on every attempt.
		 */
		private void processClass(Class classToProcess) throws WTException  {

			// Objects are read in id order; after each full batch endingA2A2 holds the last id
			// processed so that a retry after an exception resumes from there.
			endingA2A2 = 0;
			// Runs until one full pass over the class ends without throwing; a successful pass
			// sets endingA2A2 to -1. After an exception the loop starts again at the id held in
			// endingA2A2; a failure that repeats at the same point ends the class with an exception.
			long failedAt = -1;
			while(endingA2A2 >= 0) {
				try {


					// Keys are the lists of the current batch; values start null and are filled
					// with rebuilt entry sets by tryProcessAccessControlLists.
					final WTKeyedHashMap aclEntrySetsForLists = new WTKeyedHashMap(BATCH_SIZE);
					ResultProcessor buildAclEntryMap = new ResultProcessor()  {
						@Override
						public void addElement(Object obj) throws WTException  {
							Object[] oa = (Object[])obj;
							AccessControlList theList = (AccessControlList)oa[0];
							// The null value marks a list as part of the batch; a list with no
							// WTAclEntry rows keeps the null and is compared against it.
							aclEntrySetsForLists.put(theList, null);
							if(aclEntrySetsForLists.size() >= BATCH_SIZE) {
								if(LOGGER.isDebugEnabled()) {
									LOGGER.debug("calling processAccessControlLists() for objects: " + aclEntrySetsForLists);
								}
								// Batches are processed while the query is still streaming rows,
								// so the map is cleared after each full batch to keep memory at
								// BATCH_SIZE entries.
								processAccessControlLists(aclEntrySetsForLists);
								// Recorded only after the batch has been handled, so a retry
								// starts after the last completed batch and not in the middle of
								// one.
								endingA2A2 = theList.getPersistInfo().getObjectIdentifier().getId();

								aclEntrySetsForLists.clear();
							}
						}

						@Override
						public int size() {
							return 0;
						}
					};


					QuerySpec qs = new QuerySpec(classToProcess);
					ClassAttribute theIDA2A2 =
							new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id");




					// Ascending id order is what makes the "id greater than endingA2A2" restart
					// condition skip exactly the batches already done.
					qs.appendOrderBy(new OrderBy(theIDA2A2, false), new int[] {0});

					SearchCondition sc = new SearchCondition(theIDA2A2, ">",
							ConstantExpression.newExpression(endingA2A2));

					qs.appendWhere(sc, new int[] {0});
					// Subclasses are excluded because refresh queries each concrete descendant
					// separately; including them would process those rows twice.
					qs.setDescendantQuery(false);
					qs.setQueryLimit(-1);

					PersistenceServerHelper.manager.query(qs, buildAclEntryMap);


					// Handles the last, partly filled batch, which the row processor never reaches
					// because it only flushes at BATCH_SIZE.
					if(!aclEntrySetsForLists.isEmpty()) {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("calling processAccessControlLists() for objects: " + aclEntrySetsForLists);
						}
						processAccessControlLists(aclEntrySetsForLists);
						aclEntrySetsForLists.clear();

					}
					endingA2A2 = -1;

				} catch (Exception e) {

						result.append("Encountered an unexpected exception:\n");
						result.append(e.getLocalizedMessage());
						result.append('\n');
						LOGGER.error("Encountered an unexpected exception: " + e.getLocalizedMessage());
						e.printStackTrace();
						// failedAt starts at -1 and endingA2A2 at 0, so the first failure only
						// records 0; a second failure with no full batch completed in between
						// rethrows and ends this class.
						if (failedAt == endingA2A2) {
							throw new WTException(e);
						}
						failedAt = endingA2A2;

				}

			}

		}

		/**
		 * Runs one batch and always returns normally: if the batch transaction fails, each list is
		 * retried in its own transaction so one bad list cannot block the rest.
		 */
		private void processAccessControlLists(WTKeyedHashMap aclEntrySetsForLists) {

			// Since we need the process to continue in case an exception occurs,
			// this next block delivers.
			boolean isRefreshSuccessful = false;


			try {
				tryProcessAccessControlLists(aclEntrySetsForLists);
				isRefreshSuccessful = true;
			} catch (WTException e) {
				LOGGER.error("Attempting recovery following WTException in processAccessControlLists: " + e);
			} catch (WTRuntimeException e) {
				LOGGER.error("Attempting recovery following WTRuntimeException: " + e);
			}


			if (!isRefreshSuccessful) {
					// Something is wrong with one of the objects in the batch we were trying
					// to process. So we have to isolate them one at a time and then find the
					// bad one. This is expensive and should occur rarely, and all effort
					// should be made to avoid having to resort to it.
					WTHashSet ots = new WTHashSet(aclEntrySetsForLists.wtKeySet());
					// The keys are copied first because the map is cleared and reused for each
					// single-list attempt inside the loop.
					for(Object p : ots) {
						aclEntrySetsForLists.clear();
						aclEntrySetsForLists.put((WTReference)p, null);
						try {
							tryProcessAccessControlLists(aclEntrySetsForLists);
						} catch (WTException e) {
							// A list that fails on its own is reported and skipped; it adds
							// nothing to totalCount or refreshCount.
							result.append("Unable to complete processing for "+p+'\n');
							LOGGER.error("Unable to complete processing for "
									+p+", exception was: "+e+'\n');
						} catch (WTRuntimeException e) {
							result.append("Unable to complete processing for "+p+'\n');
							LOGGER.error("Unable to complete processing for "
									+p+", exception was: "+e+'\n');
						}
					}
			}
			// After the single-list fallback the map holds only the last list tried, so this check
			// only tests whether the batch had any list at all.
			if(aclEntrySetsForLists.size() > 0) {
				logProgress();
			}
		}


		/**
		 * Counters and the id report are changed only after the transaction ends without an
		 * exception, so a failed batch leaves no partial counts behind.
		 */
		private void tryProcessAccessControlLists(final WTKeyedHashMap aclEntrySetsForLists) throws WTException {
            WTHashSet objectsToRefresh = new WTHashSet();
			StringBuilder batchList = new StringBuilder();
			Transaction transaction = new Transaction();
			try {
				transaction.start();

				try {
					// Reloads the batch's lists from the database without locking and with access
					// checks off, so the comparison uses current cached sets; the numeric delete
					// and stale actions are passed as given.
					RefreshSpec spec = new RefreshSpec();
					spec.setDeleteAction(1);
					spec.setLock(false);
					spec.setDisableAccess(true);
					spec.setStaleAction(8);
					CollectionsHelper.manager.refresh(aclEntrySetsForLists.wtKeySet(), spec);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}




				QuerySpec qs;

				int[] fromIdx = FROM_INDEX;

				qs = new QuerySpec(WTAclEntry.class);
				qs.setQueryLimit(-1);
				// One query fetches the entries of every list in the batch by matching their acl
				// reference ids against the batch's id array.
				SearchCondition sc = new SearchCondition(WTAclEntry.class, "aclReference.key.id",
						aclEntrySetsForLists.wtKeySet().toIdArray());

				qs.appendWhere(sc, fromIdx    );

				ResultProcessor rp = new ResultProcessor() {

					@Override
					public void addElement(Object obj) throws WTException  {
						Object[] oa = (Object[])obj;
						WTAclEntry entry = (WTAclEntry)oa[0];
						// Entries are grouped by their acl reference, which looks up the same key
						// as the list put in the batch map; the first entry for a list creates its
						// set.
						AclEntrySet entrySet = (AclEntrySet)aclEntrySetsForLists.get(entry.getAclReference());

						if (entrySet == null) {
							entrySet = new AclEntrySet();
							aclEntrySetsForLists.put(entry.getAclReference(), entrySet);
						}

						entrySet.mergeEntry(entry);
					}

					@Override
					public int size() {
						return 0;
					}


				};
				PersistenceServerHelper.manager.query(qs, rp);

				// Every list in the batch is compared, including those that got no entries and so
				// have a null rebuilt set.
				for(Object p : aclEntrySetsForLists.wtKeySet().persistableCollection()) {
					AclEntrySet ntry = (AclEntrySet)aclEntrySetsForLists.get(p);
					if (refreshAccessControlListFromAclEntrys((AccessControlList)p, ntry)) {
						objectsToRefresh.add((Persistable)p);
						batchList.append(PersistenceHelper.getObjectIdentifier((Persistable)p) + "\n");
						batchList.append('\t');
					}
				}

				// Only lists whose entry set was replaced are written; an empty set makes no
				// changes.
				PersistenceServerHelper.manager.update(objectsToRefresh, false);

				// In test mode the update above still runs inside the transaction and is rolled
				// back here, so the dirty count matches a real run.
				if(!isTest) {
					transaction.commit();
				} else {
					transaction.rollback();
				}
				// Clearing the reference tells the finally block that the transaction has already
				// ended; any exception before this point rolls back the whole batch there.
				transaction = null;
			} finally {
				if (transaction != null) {
					transaction.rollback();
				}

			}

			refreshCount += objectsToRefresh.size();
			objList.append(batchList);

			totalCount += aclEntrySetsForLists.size();
		}

		// Sets the rebuilt entry set on the list if it differs from the cached one.
		private boolean refreshAccessControlListFromAclEntrys(
				AccessControlList accessControlledObject, AclEntrySet entrySet) throws WTException {
			boolean isDirty = false;

			AclEntrySet acl = null;
			// The list must be an AccessPolicyRule or an AdHocControlled, because the cached set
			// is read through one of those two types.
			if (accessControlledObject instanceof AccessPolicyRule) {

				acl = ((AccessPolicyRule) accessControlledObject).getEntrySet();
			} else {
				acl = ((AdHocControlled) accessControlledObject).getEntrySet();
			}
			// A null cached set with a rebuilt set is dirty, and so is a non-null cached set whose
			// entries differ; when both are null nothing changes.
			if ((acl == null && entrySet != null)
					|| (acl != null && !acl.allEntriesEqual(entrySet))) {
				if (accessControlledObject instanceof AccessPolicyRule) {

					((AccessPolicyRule) accessControlledObject)
							.setEntrySet(entrySet);
				}
				else {
					((AdHocControlled) accessControlledObject)
							.setEntrySet(entrySet);
				}
				// The caller saves the list only when this flag is true.
				isDirty = true;
			}

			if (LOGGER.isDebugEnabled()) {
				if (!isDirty) {
					LOGGER.debug("No update needed to AclEntrySet for " + accessControlledObject);
				} else {
					LOGGER.debug("AclEntrySet updated for " + accessControlledObject + ", was: " + acl + ", updated to: " + entrySet);
				}
			}

			return isDirty;
		}

		/**
		 * Logs cumulative totals after each batch at info level, so a long run can be followed in
		 * the server log.
		 */
		private void logProgress() {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(totalCount + " of " + totalObjectsToProcess + " processed, objects needing refresh: " + refreshCount);
			}
		}

		private int getTotalObjectsToProcess(Class classToRefresh) throws WTException {

			// Counts rows with COUNT(*) against the class passed in; its descendants are not
			// filtered out here as they are in processClass.
			QuerySpec qs = new QuerySpec();

			qs.setAdvancedQueryEnabled(true);

			qs.appendClassList(classToRefresh, false);
			SQLFunction fc =   SQLFunction.newSQLFunction("COUNT", KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression());
			qs.appendSelect(fc, false);
			QueryResult qr = PersistenceServerHelper.manager.query(qs);
			Object[] ca = null;

			int count = 0;
			// Each count row is added to the total, so a query that returns one count per row
			// group is summed into a single figure.
			while (qr.hasMoreElements())  {
				ca = (Object[])qr.nextElement();
				count += ((BigDecimal)ca[0]).intValue();
			}

			return count;
		}

		/**
		 * Membership is checked against the exchange container's Administrators group; a
		 * non-member gets an error log line and a NotAuthorizedException.
		 */
		protected static void authorizeParticipant() throws WTException {

			WTPrincipal user = null;
			WTGroup group = null;

			// Enforcement is turned off only while the principal and the group are read, and is
			// restored before the membership check.
			boolean enforceState = SessionServerHelper.manager
					.setAccessEnforced(false);
			try {
				// Get the current logged-in user
				user = SessionHelper.getPrincipal();
				// Get the site Administrators group
				group = WTContainerHelper.service.getExchangeContainer()
						.getAdministrators();
			} finally {
				SessionServerHelper.manager.setAccessEnforced(enforceState);
			}

			// Check to see if the user is authorized to run this
			// command line utility
			if (!group.isMember(user)) {
				LOGGER.error(user.getDn()
						+ " is not authorized to run the wt.access.RefreshAclEntrySets command line utility."
						+ "The user must be a member of the site-level Administrators group.");

				// On a remote run main receives this as the cause of an InvocationTargetException
				// and prints the authorization message.
				throw new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
			}
		}



	}

}
