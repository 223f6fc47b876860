package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.infoengine.object.IeRequest;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Param;
import com.infoengine.object.factory.Request;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.util.IEException;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * On an installed site (server manager on port 5641) the method server starts the adapter from wt.method.loadObjects;
 * webject requests sent to the address of its directory entry (localhost:5011) as wcadmin: the principal query of
 * service.properties answers the administrator, a user and a group made through Create-Objects are found by
 * Query-Objects, Query-Links over the group's membership links answers its members, the group is updated by
 * Update-Objects, its members removed and replaced (and both deleted afterwards), Query-Links answers the internal
 * license group holding the external one (a group that is no role, read from the database), Query-Links answers the parts an
 * assembly uses, the administrator purges the principal cache, a webject without a delegate is answered with an
 * exception.
 */
public class WTAdapterTest {

	private static Object send(Webject webject) throws Exception {
		Task task = new Task(webject);
		Group server = new Group("SERVER");
		server.addElement(new Element());
		server.setAttributeValue(0, "auth-user", "wcadmin");
		task.getRequest().setContextGroup(server);
		long deadline = System.currentTimeMillis() + 60_000L;
		while (true) {
			try (Socket socket = new Socket("localhost", 5011)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(new Request(task.getRequest()));
				out.flush();
				return new ObjectInputStream(socket.getInputStream()).readObject();
			}
			catch (IOException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(1000L);
			}
		}
	}

	@Test
	public void answersWebjects() throws Exception {
		ChildJvm jvm = new ChildJvm("5641");
		jvm.onInstalledSite(jetty -> {
			Webject query = new Webject("Query-Objects");
			query.addParam(new Param("CLASS", "wt.org.WTUser"));
			query.addParam(new Param("WHERE", "name='wcadmin'"));
			query.addParam(new Param("ATTRIBUTE", "name"));
			query.addParam(new Param("GROUP_OUT", "users"));
			Object response = send(query);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			Group users = ((IeRequest) response).getCollection().getGroup("users");
			assertEquals(1, users.getElementCount());
			assertEquals("wcadmin", users.getAttributeValue(0, "name"));

			String user = "adapteruser" + System.currentTimeMillis();
			Webject createUser = new Webject("Create-Objects");
			createUser.addParam(new Param("CLASS", "wt.org.WTUser"));
			createUser.addParam(new Param("FIELD", "name=" + user));
			createUser.addParam(new Param("FIELD", "domain=[/]/User"));
			createUser.addParam(new Param("FIELD", "fullName=Adapter User"));
			response = send(createUser);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			Webject created = new Webject("Query-Objects");
			created.addParam(new Param("CLASS", "wt.org.WTUser"));
			created.addParam(new Param("WHERE", "name='" + user + "'"));
			created.addParam(new Param("ATTRIBUTE", "fullName"));
			created.addParam(new Param("GROUP_OUT", "users"));
			assertEquals("Adapter User", ((IeRequest) send(created)).getCollection().getGroup("users").getAttributeValue(0, "fullName"));

			String name = "adaptergroup" + System.currentTimeMillis();
			Webject create = new Webject("Create-Objects");
			create.addParam(new Param("CLASS", "wt.org.WTGroup"));
			create.addParam(new Param("FIELD", "name=" + name));
			create.addParam(new Param("FIELD", "domain=System"));
			create.addParam(new Param("FIELD", "member=uid=wcadmin,ou=people,o=site"));
			create.addParam(new Param("FIELD", "member=uid=" + user + ",ou=people,o=site"));
			create.addParam(new Param("GROUP_OUT", "groups"));
			response = send(create);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			Webject groups = new Webject("Query-Objects");
			groups.addParam(new Param("CLASS", "wt.org.WTGroup"));
			groups.addParam(new Param("WHERE", "name='" + name + "'"));
			groups.addParam(new Param("ATTRIBUTE", "name"));
			groups.addParam(new Param("GROUP_OUT", "groups"));
			response = send(groups);
			assertEquals(name, ((IeRequest) response).getCollection().getGroup("groups").getAttributeValue(0, "name"));
			Webject members = new Webject("Query-Links");
			members.addParam(new Param("CLASS", "wt.org.MembershipLink"));
			members.addParam(new Param("DIRECTION", "member"));
			members.addParam(new Param("OBJECT_REF", (String) ((IeRequest) response).getCollection().getGroup("groups").getAttributeValue(0, "obid")));
			members.addParam(new Param("ATTRIBUTE", "name"));
			members.addParam(new Param("GROUP_OUT", "members"));
			Group linked = ((IeRequest) send(members)).getCollection().getGroup("members");
			assertEquals(new HashSet<>(Arrays.asList("wcadmin", user)), new HashSet<>(Arrays.asList(linked.getAttributeValue(0, "name"), linked.getAttributeValue(1, "name"))));
			Webject update = new Webject("Update-Objects");
			update.addParam(new Param("CLASS", "wt.org.WTGroup"));
			update.addParam(new Param("WHERE", "name='" + name + "'"));
			update.addParam(new Param("FIELD", "description=made by the adapter"));
			update.addParam(new Param("ATTRIBUTE", "description"));
			update.addParam(new Param("GROUP_OUT", "updated"));
			response = send(update);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals("made by the adapter", ((IeRequest) response).getCollection().getGroup("updated").getAttributeValue(0, "description"));
			assertEquals("[uid=wcadmin,ou=people,o=site]", members(name, "delete", user));
			assertEquals("[uid=" + user + ",ou=people,o=site]", members(name, "replace", user));
			assertEquals("[]", members(name, "delete", user));
			Webject licensed = new Webject("Query-Objects");
			licensed.addParam(new Param("CLASS", "wt.org.WTGroup"));
			licensed.addParam(new Param("WHERE", "name='Platform Structures'"));
			licensed.addParam(new Param("GROUP_OUT", "licensed"));
			Webject licenseGroups = new Webject("Query-Links");
			licenseGroups.addParam(new Param("CLASS", "wt.org.MembershipLink"));
			licenseGroups.addParam(new Param("DIRECTION", "group"));
			licenseGroups.addParam(new Param("OBJECT_REF", (String) ((IeRequest) send(licensed)).getCollection().getGroup("licensed").getAttributeValue(0, "obid")));
			licenseGroups.addParam(new Param("ATTRIBUTE", "name"));
			licenseGroups.addParam(new Param("GROUP_OUT", "licenseGroups"));
			response = send(licenseGroups);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals("Platform Structures License", ((IeRequest) response).getCollection().getGroup("licenseGroups").getAttributeValue(0, "name"));
			assertEquals("0\ndeleted\n", jvm.client(DeleteGroup.class.getName(), name));
			assertEquals("0\ndeleted\n", jvm.client(DeleteGroup.class.getName(), user));

			String out = jvm.signedInClient(jetty, Parts.class.getName());
			String[] used = out.substring(out.lastIndexOf("parts ")).trim().split(" ");
			Webject links = new Webject("Query-Links");
			links.addParam(new Param("CLASS", "wt.part.WTPartUsageLink"));
			links.addParam(new Param("DIRECTION", "uses"));
			links.addParam(new Param("OBJECT_REF", "OR:wt.part.WTPart:" + used[1]));
			links.addParam(new Param("ATTRIBUTE", "number"));
			links.addParam(new Param("GROUP_OUT", "used"));
			response = send(links);
			assertTrue(jvm.signedInClient(jetty, Parts.class.getName(), used[1], used[2]).endsWith("deleted\n"));
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals(used[3], ((IeRequest) response).getCollection().getGroup("used").getAttributeValue(0, "number"));

			response = send(new Webject("Purge-Cache"));
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals(0, ((IeRequest) response).getCollection().size());

			Webject parts = new Webject("Query-Objects");
			parts.addParam(new Param("CLASS", "wt.part.WTPart"));
			response = send(parts);
			assertTrue(String.valueOf(response), response instanceof IEException);
			assertTrue(((IEException) response).getMessage(), ((IEException) response).getMessage().contains("wt.part.WTPart"));
		});
	}

	private static String members(String group, String modification, String user) throws Exception {
		Webject update = new Webject("Update-Objects");
		update.addParam(new Param("CLASS", "wt.org.WTGroup"));
		update.addParam(new Param("WHERE", "name='" + group + "'"));
		update.addParam(new Param("MODIFICATION", modification));
		update.addParam(new Param("FIELD", "member=uid=" + user + ",ou=people,o=site"));
		update.addParam(new Param("ATTRIBUTE", "name"));
		Object response = send(update);
		assertTrue(String.valueOf(response), response instanceof IeRequest);
		Webject query = new Webject("Query-Objects");
		query.addParam(new Param("CLASS", "wt.org.WTGroup"));
		query.addParam(new Param("WHERE", "name='" + group + "'"));
		query.addParam(new Param("ATTRIBUTE", "member"));
		query.addParam(new Param("GROUP_OUT", "groups"));
		List<Object> members = new ArrayList<>();
		for (Enumeration<?> atts = ((IeRequest) send(query)).getCollection().getGroup("groups").getElementAt(0).getAtts(); atts.hasMoreElements();) {
			Att att = (Att) atts.nextElement();
			if (att.getName().equals("member"))
				members.add(att.getValue());
		}
		return members.toString();
	}

	public static class Parts implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("run", Parts.class.getName(), null, new Class[] { String[].class },
					new Object[] { args }));
		}

		public static String run(String[] args) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				if (args.length > 1) {
					WTPart assembly = (WTPart) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(WTPart.class, Long.parseLong(args[0])));
					PersistenceServerHelper.manager.remove((WTPartUsageLink) PersistenceHelper.manager.navigate(assembly, "uses",
							WTPartUsageLink.class, false).nextElement());
					InProcessServer.removeWithBranch(assembly);
					InProcessServer.removeWithBranch((WTPart) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(WTPart.class, Long.parseLong(args[1]))));
					return "deleted";
				}
				WTPart[] stored = new WTPart[2];
				for (int i = 0; i < 2; i++) {
					stored[i] = WTPart.newWTPart("QL" + i + System.nanoTime(), "part " + i);
					WTContainerHelper.setContainer(stored[i], WTContainerHelper.service.getClassicRef());
					FolderHelper.assignLocation(stored[i], FolderHelper.service.getFolder("/Default"));
					stored[i] = (WTPart) PersistenceHelper.manager.store(stored[i]);
				}
				PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(stored[0], (WTPartMaster) stored[1].getMaster()));
				return "parts " + PersistenceHelper.getObjectIdentifier(stored[0]).getId() + " " + PersistenceHelper.getObjectIdentifier(stored[1]).getId()
						+ " " + stored[1].getNumber();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	public static class DeleteGroup implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("delete", DeleteGroup.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String delete(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTGroup group = OrganizationServicesHelper.manager.getGroup(name);
				if (group != null)
					OrganizationServicesHelper.manager.delete(group);
				else
					OrganizationServicesHelper.manager.delete(OrganizationServicesHelper.manager.getUser(name));
				return "deleted";
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}
}
