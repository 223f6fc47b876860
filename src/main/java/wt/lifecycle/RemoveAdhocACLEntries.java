/*
 * Runs as an interactive command-line tool: an administrator picks a product, library or project
 * container, and the tool removes the version creator's READ and MODIFY lifecycle ad hoc
 * permissions from the parts, EPM documents and documents in it. The constructor runs the menus on
 * the client, reading numbers from standard input. It calls the nested Server methods through
 * RemoteMethodServer, so listing containers and changing ACLs run in the method server as
 * administrator. getContainerList reads raw object ids through JDBC on the method context's
 * connection. removePermissionsofObjects walks the container's contents in one transaction and
 * calls removePermissions for each qualifying object.
 */
package wt.lifecycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.access.WTAclEntry;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Versioned;

public class RemoveAdhocACLEntries {
    /**
     * Shared static connection, overwritten by every getContainerList call.
     */
    private static Connection con = null;
    private static boolean VERBOSE = false;
    /**
     * One reader over System.in serves every prompt, so input it has already buffered is not lost
     * between reads.
     */
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Names the nested Server class, which implements RemoteAccess, as the target class for the
     * RemoteMethodServer.invoke calls below.
     */
    public static String CLASSNAME = Server.class.getName();

    /**
     * Remote entry points: each switches the session to administrator first and wraps any failure
     * in WTException so it reaches the client.
     */
    public static class Server implements RemoteAccess {

        public static ArrayList getContainerListItem(String containerType) throws WTException {
            try {
                SessionHelper.manager.setAdministrator();
                return getContainerList(containerType);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }

        public static Boolean removePermissionsofSelectedObjects(WTContainer thecontainer) throws WTException {
            try {
                SessionHelper.manager.setAdministrator();
                removePermissionsofObjects(thecontainer);
            } catch (Exception e) {
                throw new WTException(e);
            }
            // Reached only when the whole container was processed; a rolled-back run arrives as an
            // exception instead.
            return Boolean.TRUE;
        }
    }

    /**
     * All the work happens in the constructor; the process then exits with status 0 whatever the
     * outcome.
     */
    public static void main(String args[]) {
        try {
            new RemoveAdhocACLEntries();
        } catch (Exception e) {
        }
        System.exit(0);
    }

    public RemoveAdhocACLEntries() {
        String connectionString = "";
        try {
            SessionHelper.manager.setAdministrator();
            System.out.println("1. Products");
            System.out.println("2. Library");
            System.out.println("3. Projects");
            System.out.println("-1 for Exit");
            System.out.print("Enter the Choice : ");
            // Non-numeric input makes parseInt throw NumberFormatException, which getInputs does
            // not catch, so the outer catch ends the run.
            int choice = getInputs();

            String containerType = null;
            if (choice == 1) {
                // The type string also serves as the database table name queried by
                // getContainerList.
                containerType = "PDMLinkProduct";
            } else if (choice == 2) {
                containerType = "WTLibrary";
            } else if (choice == 3) {
                containerType = "Project2";
            } else if (choice == -1) {
                System.out.println("Exiting the Application ....");
                return;
            } else {
                System.out.println("Invalid Choice ....");
                return;
            }

            Class[] argTypes1 = new Class[]{String.class};
            Object[] args1 = new Object[]{containerType};
            // Returns the IDA2A2 id strings of every row in that table.
            ArrayList containerList = (ArrayList) RemoteMethodServer.getDefault().invoke("getContainerListItem", CLASSNAME, null, argTypes1, args1);

            // Menu numbers are 1-based: entry i shows list element i-1, so the third id prints as
            // "3. " followed by the container's name.
            for (int i = 1; i <= containerList.size(); i++) {
                String oid = (String) containerList.get(i - 1);
                if (choice == 1) {
                    // connectionString keeps the chosen class name after the loop and is reused to
                    // build the selected container's identifier.
                    connectionString = "wt.pdmlink.PDMLinkProduct";
                    // Identifiers take the form "classname:id".
                    ObjectIdentifier oi = new ObjectIdentifier(connectionString + ":" + oid);
                    PDMLinkProduct product = (PDMLinkProduct) PersistenceHelper.manager.refresh(oi);
                    System.out.println(i + ". " + product.getName());

                } else if (choice == 2) {
                    connectionString = "wt.inf.library.WTLibrary";
                    ObjectIdentifier oi = new ObjectIdentifier(connectionString + ":" + oid);
                    WTLibrary library = (WTLibrary) PersistenceHelper.manager.refresh(oi);
                    System.out.println(i + ". " + library.getName());
                } else if (choice == 3) {
                    connectionString = "wt.projmgmt.admin.Project2";
                    ObjectIdentifier oi = new ObjectIdentifier(connectionString + ":" + oid);
                    Project2 project = (Project2) PersistenceHelper.manager.refresh(oi);
                    System.out.println(i + ". " + project.getName());
                }
            }

            System.out.println("-1 for Exit");
            System.out.println("Enter the Choice - ");
            choice = getInputs();
            // Accepts 1 through the list size, or -1; with 4 containers, 0 and 5 are both
            // rejected, and an empty list rejects everything except -1.
            if (choice > containerList.size() || (choice < 1 && choice != -1)) {
                System.out.println("Invalid Choice ....");
                return;
            }

            if (choice == -1) {
                System.out.println("Exiting the Application ....");
                return;
            }

            // Converts the 1-based menu number back to a list index.
            String oid = (String) containerList.get(choice - 1);
            ObjectIdentifier containerId = new ObjectIdentifier(connectionString + ":" + oid);
            WTContainer theContainer = (WTContainer) PersistenceHelper.manager.refresh(containerId);
            System.out.println("Selected Container : " + theContainer.getName());

            Class[] argTypes2 = new Class[]{WTContainer.class};
            Object[] args2 = new Object[]{theContainer};
            // The Boolean result is ignored; failures come back as exceptions and are printed by
            // the catch below.
            RemoteMethodServer.getDefault().invoke("removePermissionsofSelectedObjects", CLASSNAME, null, argTypes2, args2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Exiting the Application...");
    }

    /**
     * An IOException yields -1, which callers treat as exit; at end of input readLine returns null
     * and parseInt throws NumberFormatException.
     */
    public static int getInputs() {
        String value = "";
        BufferedReader in = STDIN;
        int choice = -1;
        try {
            choice = Integer.parseInt(in.readLine());
        } catch (IOException e) {
            choice = -1;
        }
        return choice;
    }

    public static Connection getConnection() {
        Connection con = null;
        try {
            // Borrows the JDBC connection of the current method context, so it works only inside a
            // method-server call; on failure the error is printed and null is returned.
            WTConnection wtconnection = (WTConnection) (MethodContext.getContext().getConnection());
            con = wtconnection.getConnection();
        } catch (Exception e) {
            System.out.println("getConnection:: Exception - " + e.getMessage());
            e.printStackTrace();
        }
        return con;
    }

    public static ArrayList getContainerList(String containerType) {
        String containerTable = containerType;
        ArrayList containerList = new ArrayList();
        try {
            con = getConnection();
            // The table name is concatenated into the SQL, so only plain identifiers are accepted
            if (!containerTable.matches("\\w+")) {
                throw new IllegalArgumentException("Invalid container type: " + containerTable);
            }
            // For example, "WTLibrary" gives "SELECT IDA2A2 FROM WTLibrary".
            String sql = "SELECT IDA2A2 FROM " + containerTable;
            // try-with-resources closes the statement and result set but leaves the borrowed
            // connection open.
            try (Statement st1 = con.createStatement();
                 ResultSet rs = st1.executeQuery(sql)) {
                while (rs.next()) {
                    containerList.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return containerList;
    }

    public static void removePermissionsofObjects(WTContainer thecontainer) {
        int count = 0;
        int totalCount = 0;
        Transaction trx = new Transaction();
        try {
            // The query covers WTContained and its subclasses, and the LookupSpec limits it to
            // objects in the given container.
            QuerySpec qs1 = new QuerySpec(WTContained.class);
            qs1.setDescendantQuery(true);
            LookupSpec lukspec = new LookupSpec(qs1, WTContainerRef.newWTContainerRef(thecontainer));
            lukspec.setEndPoint(WTContainerRef.newWTContainerRef(thecontainer));
            QueryResult qr = WTContainerHelper.service.lookup(lukspec);
            // The lookup runs before the transaction starts; only the permission updates run
            // inside it.
            trx.start();
            while (qr.hasMoreElements()) {
                WTContained obj = (WTContained) qr.nextElement();
                // Only parts, EPM documents and documents that are also LifeCycleManaged qualify.
                if ((obj instanceof WTPart || obj instanceof EPMDocument
                        || obj instanceof WTDocument)
                        && obj instanceof LifeCycleManaged) {
                    boolean status = removePermissions((LifeCycleManaged) obj);
                    if (status) {
                        count++;
                    }
                    // Prints a progress line after every 50 successful objects, such as the 50th
                    // and the 100th.
                    if (count % 50 == 0 && count > 0) {
                        System.out.println(count + " Objects Cleaned");
                    }
                }
            }
            // An exception outside removePermissions rolls back every update made so far for the
            // container, while failures inside it are swallowed there and only lower the count.
            trx.commit();
        } catch (Exception e) {
            trx.rollback();
            trx = null;
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static boolean removePermissions(LifeCycleManaged obj) throws WTException {
        boolean status = false;
        // Objects without an entry set are skipped and reported as not cleaned.
        if (obj != null && obj.getEntrySet() != null) {
            try {
                SessionServerHelper.manager.setAccessEnforced(true);
                Enumeration acl = AccessControlHelper.manager.getEntries(obj);
                Versioned theVersion = (Versioned) obj;

                WTPrincipalReference submitterRef = null;
                Team theTeam = (Team) obj.getTeamId().getObject();
                // The map keys are roles and its values are lists of principal references for
                // those roles.
                HashMap participants = TeamHelper.service.findAllParticipantsByRole(theTeam);

                // The submitter is the SUBMITTER role participant who also created the version
                for (Role role : (Set<Role>) participants.keySet()) {
                    if (role.equals(Role.SUBMITTER)) {
                        ArrayList ownerRefArr = (ArrayList) participants.get(role);
                        WTPrincipalReference updateValRef = theVersion.getCreator();
                        for (int i = 0; i < ownerRefArr.size(); i++) {
                            WTPrincipalReference temp = (WTPrincipalReference) ownerRefArr.get(i);
                            if (temp.equals(updateValRef)) {
                                submitterRef = temp;
                            }
                        }
                    }
                }

                if (VERBOSE) {
                    System.out.println("Object : " + obj);
                    System.out.println("Before Change : " + AccessControlHelper.manager.showPermissions(obj));
                }
                // With no matching submitter nothing is removed, but the object is still updated
                // and counted as cleaned.
                if (submitterRef != null) {

                    while (acl.hasMoreElements()) {
                        WTAclEntry aclentry =
                                (WTAclEntry) acl.nextElement();
                        // Permissions are removed only for entries held by the submitter, and the
                        // object returned replaces obj so later calls and the final update use it.
                        if (submitterRef.equals(aclentry.getPrincipalReference())) {
                            // The vector holds the permissions being removed, READ and MODIFY,
                            // under the lifecycle ad hoc access key.
                            Vector permissionsToAdd = new Vector();
                            permissionsToAdd.addElement(AccessPermission.READ);
                            permissionsToAdd.addElement(AccessPermission.MODIFY);
                            obj = (LifeCycleManaged) AccessControlHelper.manager.removePermissions(obj, submitterRef, permissionsToAdd, AdHocAccessKey.WNC_LIFECYCLE);
                        }
                    }
                }
                // The object is persisted even when no permission was removed.
                PersistenceServerHelper.manager.update(obj, false);
                status = true;
                if (VERBOSE) {
                    System.out.println("After Change : " + AccessControlHelper.manager.showPermissions(obj));
                }
            } catch (Exception e) {
                // Any error marks this object as not cleaned without stopping the container loop.
                status = false;
            }
        }
        return status;
    }

    static {
        try {
            // When true, each object's permissions print before and after the change; if reading
            // the property fails, the flag stays false.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.lifecycle.RemoveAdhocACLEntries.verbose", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
