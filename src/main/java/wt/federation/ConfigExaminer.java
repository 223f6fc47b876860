package wt.federation;

import com.infoengine.SAK.IeService;
import com.infoengine.SAK.ObjectWebject;
import com.infoengine.SAK.Task;
import com.infoengine.au.DirectoryService;
import com.infoengine.au.NamingService;
import com.infoengine.object.ObjectDestination;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.federation.PrincipalManager.DirContext;
import wt.util.WTException;
import wt.util.WTProperties;

public class ConfigExaminer {

	private WTProperties properties = null;
	private String provider = null;
	private Hashtable repositoryTypes = new Hashtable();
	private String searchBase = null;
	private String VMName = null;

	private static final String SEPARATOR1 = "=======================================================================";
	private static final String SEPARATOR2 = "- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -";

	public void run() throws WTException {
		try {
			// initialize Info*Engine properties
			StandardFederationService.initInfoEngineProperties();

			// get local Windchill properties
			properties = WTProperties.getLocalProperties();

			// get VM name and directory provider url
			VMName = NamingService.getVMName();
			provider = NamingService.getDirectoryProvider();
			searchBase = provider + NamingService.getSearchBase();

			// run examination subroutines
			examineWtProperties();
			examineNamingService();
			examineWindchillService();
			examineTaskConfiguration();
			examineWindchillURLs();
			examineLDAPServices();
			examineRepositoryTypes();
			examineRepositories();

			// process repository types
			Enumeration e = repositoryTypes.keys();
			while (e.hasMoreElements()) {
				examineObjectTypes((String)e.nextElement());
			}

			// done
			return;
		}
		catch (Exception e) {
			// Each examine step rethrows WTException unchanged and wraps anything else, so main
			// sees only one exception type.
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineWtProperties() throws WTException {
		try {
			// print title
			printTitle("Essential Properties in wt.properties");

			// display wt.rmi.server.hostname
			System.out.print("wt.rmi.server.hostname: ");
			String hostname = properties.getProperty("wt.rmi.server.hostname");
			if (hostname == null) {
				System.out.println("<undefined>  ERROR: wt.rmi.server.hostname is not defined");
			}
			else {
				// display value
				System.out.println(hostname);

				// check for FQHN
				if (hostname.indexOf('.') == -1) {
					System.out.println("                            ERROR: " + hostname + " is not a fully qualified host name");
				}

				// check for IP address instead of name
				else {
					try {
						if (InetAddress.getByName(hostname).getHostAddress().equals(hostname)) {
							System.out.println("                            ERROR: " + hostname + " is an IP address instead of a fully qualified host name");
						}
					}
					catch (UnknownHostException uhe) {
						System.out.println("                            ERROR: " + hostname + " can not be resolved");
					}
				}
			}
			
			// display wt.federation.ie.propertyResource
			System.out.print("wt.federation.ie.propertyResource: ");
			String propFilename = properties.getProperty("wt.federation.ie.propertyResource");
			if (propFilename == null) {
				System.out.println("<undefined>  ERROR: wt.federation.ie.propResource is not defined");
			}
			else {
				// display value
				System.out.println(propFilename);
			}

			// display wt.federation.ie.VMName
			System.out.print("wt.federation.ie.VMName: ");
			String vmName = properties.getProperty("wt.federation.ie.VMName");
			if (vmName == null) {
				System.out.println("<undefined>  ERROR: wt.federation.ie.VMName is not defined");
			}
			else {
				// display value
				System.out.println(vmName);
			}

			// display wt.federation.ie.ldapServer
			System.out.print("wt.federation.ie.ldapServer: ");
			String providerUrl = properties.getProperty("wt.federation.ie.ldapServer");
			if (providerUrl == null) {
				System.out.println("<undefined>  ERROR: wt.federation.ie.ldapServer is not defined");
			}
			else {
				// display value
				System.out.println(providerUrl);
			}

			// display wt.federation.ie.namingService
			System.out.print("wt.federation.ie.namingService: ");
			String namingService = properties.getProperty("wt.federation.ie.namingService");
			if (namingService == null) {
				System.out.println("<undefined>  WARNING: wt.federation.ie.namingService is not defined");
			}
			else {
				// display value
				System.out.println(namingService);
			}

			// display wt.federation.org.defaultAdapter
			System.out.print("wt.federation.org.defaultAdapter: ");
			String ldapAdapter = properties.getProperty("wt.federation.org.defaultAdapter");
			if (ldapAdapter == null) {
				System.out.println("<undefined>  ERROR: wt.federation.org.defaultAdapter is not defined");
			}
			else {
				// display value
				System.out.println(ldapAdapter);
			}

			// display wt.federation.org.directoryServices
			System.out.print("wt.federation.org.directoryServices: ");
			String directoryServices = properties.getProperty("wt.federation.org.directoryServices");
			if (directoryServices == null) {
				System.out.println("<undefined>  ERROR: wt.federation.org.directoryServices is not defined");
			}
			else {
				// display value
				System.out.println(directoryServices);
			}

			// display wt.method.loadObjects
			System.out.print("wt.method.loadObjects: ");
			String loadObjects = properties.getProperty("wt.method.loadObjects");
			if (loadObjects == null) {
				System.out.println("<undefined>  ERROR: wt.method.loadObjects is not defined");
			}
			else {
				// display value
				System.out.println(loadObjects);

				// check for WTAdapter
				if (loadObjects.indexOf("wt.method.WTAdapter") == -1) {
					System.out.println("                       ERROR: wt.method.loadObjects does not include wt.method.WTAdapter");
				}

				// check for SimpleTaskDispatcher
				if (loadObjects.indexOf("com.ptc.core.adapter.server.impl.SimpleTaskDispatcher") == -1) {
					System.out.println("                       WARNING: wt.method.loadObjects does not include com.ptc.core.adapter.server.impl.SimpleTaskDispatcher");
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineNamingService() throws WTException {
		try {
			// print title
			printTitle("Naming Service Properties");

			// get naming service name
			String namingService = properties.getProperty("wt.federation.ie.namingService", System.getProperty("namingServiceName", "namingService"));

			// display naming service name, property source, search base, and virtual machine name
			System.out.println(" Naming service name: " + namingService);
			System.out.println("     Property source: " + NamingService.getPropertySource());
			System.out.println("         Search base: " + searchBase);
			System.out.println("Virtual machine name: " + VMName);

			// look up VM name in directory
			String dn = searchBase + "??sub?(&(objectClass=ptcApplicationService)(|(ptcRuntimeServiceName=" + VMName + ")(ptcServiceName=" + VMName + ")))";
			Group group = queryDirectory(dn);
			if (group == null || group.getElementCount() < 1) {
				System.out.println("  ERROR: There is no Info*Engine service named " + VMName + " in the LDAP tree rooted by the search base");
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineWindchillService() throws WTException {
		try {
			// print title
			printTitle("This Windchill Service");

			// get my service addresses
			Enumeration adapters = NamingService.getAllAddresses(VMName);
			if (!adapters.hasMoreElements()) {
				System.out.println("ERROR: no Info*Engine service definitions found for " + VMName);
			}

			// process service addresses
			int idx = 0;
			while (adapters.hasMoreElements()) {
				// display separator, except for first service address
				if (idx++ > 0) {
					System.out.println(SEPARATOR2);
				}

				// display URL
				System.out.print("URL: ");
				ObjectDestination od = (ObjectDestination)adapters.nextElement();
				String value = od.getDn();
				if (provider == null || value == null) {
					System.out.println("<undefined>");
				}
				else {
					System.out.println(provider + value);
				}

				// runtime service name
				value = od.getRuntimeName();
				System.out.println("Runtime service name: " + value);

				// check class name
				System.out.print("          Class name: ");
				value = od.getClassName();
				if (value == null) {
					System.out.println("<undefined>  ERROR: Windchill adapter can not be invoked in-process");
					System.out.println("                                          The LDAP entry for the Windchill");
					System.out.println("                                          adapter needs an attribute named");
					System.out.println("                                          ptcServiceClassName with value");
					System.out.println("                                          wt.method.WTAdapterImpl");
				}

				// display class name
				else {
					System.out.println(value);
				}
				
				// check host and port
				System.out.print("     Network address: ");
				String host = od.getHost();
				int port = od.getPort();
				// A port of 0 is treated as unset.
				if (host == null || port == 0) {
					System.out.println("<undefined>  WARNING: Windchill adapter can not be accessed via network");
					System.out.println("                                          The LDAP entry for the Windchill");
					System.out.println("                                          adapter should have an attribute");
					System.out.println("                                          named ptcServiceAddress.");
				}

				// display host:port
				else {
					System.out.println(host + ':' + port);
				}

				// display service address content type
				System.out.print("  Serialization type: ");
				value = od.getContentType();
				if (value == null) {
					// With no content type, Java serialization is shown as the default.
					System.out.println("application/java-serialized-object");
				}
				else {
					System.out.println(value);
				}

			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineTaskConfiguration() throws WTException {
		try {
			// print title
			printTitle("Task Configuration");

			// check task source directory
			String taskSource = System.getProperty("com.infoengine.taskProcessor.templateRoot");
			System.out.println("   Task source directory: " + (taskSource != null ? taskSource : "<undefined>  ERROR: Info*Engine task directory is undefined"));

			// check task codebase directory
			System.out.println(" Task codebase directory: " + System.getProperty("com.infoengine.taskProcessor.codebase", "<default>"));

			// check task for running Credentials mapping
			String credsMappingTask = System.getProperty("com.infoengine.credentialsMapper");
			System.out.println("Credentials mapping task: " + (credsMappingTask != null ? credsMappingTask : "<undefined> ERROR: Info*Engine credentials mapping is disabled"));

			// if credentials mapping task is enabled and credentials mapping task source directory is set, run task to verify credentials mapping task
			if (taskSource != null && credsMappingTask != null) {
				// construct task filename
				if (!taskSource.endsWith(File.separator) && !credsMappingTask.startsWith(File.separator)) {
					taskSource += File.separator;
				}
				credsMappingTask = taskSource+credsMappingTask;

				// verify that task file exists
				if (!new File(credsMappingTask).exists()) {
					System.out.println("                          ERROR: "+credsMappingTask+" does not exist");
				}

				else {
					// create task, specifying Administrator as the user
					Task task = new Task(System.getProperty("com.infoengine.credentialsMapper"));
					task.setUsername("Administrator");

					// invoke task
					task.invoke();

					// get results
					Group group = task.getGroup(null);

					// check for credentials map result
					if (group == null) {
						System.out.println("                          ERROR: "+credsMappingTask+" does not produce a credentials map");
					}

					else {
						int count = group.getElementCount();

						// get default LDAP adapter
						String ldapAdapter = properties.getProperty("wt.federation.org.defaultAdapter");
						// Forcing count to 0 skips the loop below, which avoids calling
						// equalsIgnoreCase on a null adapter name. The not-found message then
						// reports the adapter as null.
						if (ldapAdapter == null) {
							count = 0;
						}

						// search for LDAP adapter credentials
						boolean found = false;
						// Stops at the first credentials entry whose INSTANCE matches the default
						// adapter, ignoring case. Later duplicates are never validated.
						for (int i = 0; i < count && !found; i++) {
							// check instance name
							String instance = (String)group.getAttributeValue(i, "INSTANCE");
							if (ldapAdapter.equalsIgnoreCase(instance)) {
								// get credentials
								String username = (String)group.getAttributeValue(i, "DBUSER");
								String password = (String)group.getAttributeValue(i, "PASSWD");

								// create Validate-User webject
								ObjectWebject webject = new ObjectWebject("Validate-User");

								// add parameters
								webject.addParam("INSTANCE", instance);
								webject.addParam("DBUSER", username);
								webject.addParam("PASSWD", password);

								// create Info*Engine service
								IeService service = new IeService();

								// assign service to webject
								webject.setService(service);

								// invoke webject (without exceptions)
								try {
									webject.invoke();
								}
								catch (Exception e) { }

								// get IeService result
								Group igroup = service.getGroup();
								if (igroup == null || igroup.getStatus() != 0) {
									System.out.println("                          ERROR: the DBUSER and PASSWD values defined for " + ldapAdapter + " in " + credsMappingTask + " are not correct");
								}

								// change condition
								found = true;
							}
						}

						// check if LDAP adapter instance was found in credentials map
						if (!found) {
							System.out.println("                          ERROR: " + credsMappingTask + " does not produce any credentials for LDAP service " + ldapAdapter);
						}
					}
				}
			}

			// check for keystore path
			String keystorePath = System.getProperty("com.infoengine.keystore.path");
			if (keystorePath != null) {
				// display keystore path
				System.out.println("           Keystore path: " + keystorePath);
	
				// display keystore type
				System.out.println("           Keystore type: " + System.getProperty("com.infoengine.keystore.type", "<default>"));
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineWindchillURLs() throws WTException {
		try {
			// print title
			printTitle("Windchill URLs");

			// check authenticated gateway URL
			String url = properties.getProperty("wt.httpgw.url.authenticated");
			System.out.print("Authenticated gateway URL: ");
			if (url == null) {
				System.out.println("<undefined> ERROR: the wt.httpgw.url.authenticated property is not defined");
			}
			else {
				// display URL
				System.out.println(url);

				// should return an authentication challenge
				verifyURL(url, true);
			}

			// check anonymous gateway URL
			url = properties.getProperty("wt.httpgw.url.anonymous");
			System.out.print("    Anonymous gateway URL: ");
			if (url == null) {
				System.out.println("<undefined> ERROR: the wt.httpgw.url.anonymous property is not defined");
			}
			else {
				// display URL
				System.out.println(url);

				// should not return an authentication challenge
				verifyURL(url, false);
			}

			// check Windchill home page URL
			url = properties.getProperty("wt.homepage.jsp");
			System.out.print("            Home page URL: ");
			if (url == null) {
				System.out.println("<undefined> ERROR: the wt.homepage.jsp property is not defined");
			}
			else {
				// display URL
				System.out.println(url);

				// should return an authentication challenge
				verifyURL(url, true);
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineLDAPServices() throws WTException {
		try {
			// print title
			printTitle("LDAP Services");

			// get LDAP adapter names
			Enumeration adapters = DirContext.getJNDIAdapterNames();
			// Returns early, so without any JNDI adapter the default adapter is not printed.
			if (!adapters.hasMoreElements()) {
				System.out.println("ERROR: no LDAP services defined");
				return;
			}

			// display default LDAP adapter
			System.out.print("Default LDAP service: ");
			String adapter = DirContext.getDefaultJNDIAdapter();
			if (adapter == null) {
				System.out.println("ERROR: no default LDAP service defined");
			}
			else {
				System.out.println(adapter);
			}

			// process LDAP adapters
			int idx = 0;
			while (adapters.hasMoreElements()) {
				// display separator
				System.out.println(SEPARATOR2);

				// display adapter name
				adapter = (String)adapters.nextElement();
				System.out.println("Adapter name: " + adapter);

				// check to see if adapter has defined a display name
				String value = DirContext.getDisplayName(adapter);
				if (value != null) {
					System.out.println("Display name: " + value);
				}

				// display domain
				System.out.print("      Domain: ");
				value = DirContext.getDomain(adapter);
				if (value == null) {
					System.out.println("<default>");
				}
				else {
					System.out.println(value);
				}

				// display LDAP search base
				System.out.print(" Search base: ");
				String sbase = DirContext.getJNDIAdapterSearchBase(adapter);
				if (sbase == null) {
					System.out.println("<undefined>");
				}
				else {
					System.out.println(sbase);
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineRepositoryTypes() throws WTException {
		try {
			// print title
			printTitle("Repository Types");

			// get DN of all repository type definitions
			String dn = searchBase + "??sub?(objectClass=ptcRepositoryTypeDefinition)";
			Group group = queryDirectory(dn);
			if (group == null || group.getElementCount() < 1) {
				System.out.println("WARNING: no repository type definitions exist in the subtree rooted by:");
				System.out.print("  ");
				System.out.println(searchBase);
				return;
			}

			// get repository type elements
			Enumeration elems = group.getElements();
			// The suffix includes the leading comma so that only a DN strictly below the search
			// base matches. The search base entry itself, or a sibling whose name merely ends with
			// the same text, does not match.
			String normalizedName = "," + normalizeDn(NamingService.getSearchBase());
			int suffixLength = normalizedName.length();

			// process repository type elements
			int idx = 0;
			while (elems.hasMoreElements()) {
				// display separator, except for first repository type
				if (idx++ > 0) {
					System.out.println(SEPARATOR2);
				}

				// get element
				Element elem = (Element)elems.nextElement();

				// display URL
				String dnValue = (String)elem.getValue("dn");
				System.out.println("URL: " + provider + dnValue);

				// get hierarchical name
				dnValue = normalizeDn(dnValue);
				if (dnValue.endsWith(normalizedName)) {
					// generate derived repository type name
					String relativeDn = dnValue.substring(0, dnValue.length()-suffixLength);
					StringTokenizer st = new StringTokenizer(relativeDn, ",");
					// An empty string means no RDN has been read yet. Null means the name could
					// not be derived.
					String typeName = "";
					while (st.hasMoreTokens()) {
						String next = st.nextToken();
						int i = next.indexOf('=');
						if (i == -1) {
							typeName = null;
							break;
						}
						String name = next.substring(0, i);
						String value = next.substring(i+1);
						// The first RDN must be ptcRepositoryType, and every later one must be dc.
						// Each dc value is prepended, so the example above yields the type name
						// "a.b.T". Any other attribute, or a token without '=', voids the name.
						if (typeName.length() < 1) {
							if (name.equalsIgnoreCase("ptcRepositoryType")) {
								typeName = value;
							}
							else {
								typeName = null;
								break;
							}
						}
						else {
							if (name.equalsIgnoreCase("dc")) {
								typeName = value+'.'+typeName;
							}
							else {
								typeName = null;
								break;
							}
						}
					}

					// check derived name
					if (typeName != null) {
						// add normalized dn to repository type hashtable
						System.out.println("     Repository type: " + typeName);
						// Keyed by derived type name, with the normalized DN as the value.
						// examineObjectTypes later uses that value as the base of a one-level
						// query, and examineRepositories checks repository types against these
						// keys. Because of this, examineRepositoryTypes must run before both.
						repositoryTypes.put(typeName, dnValue);
					}
					else {
						// display warning
						System.out.println("WARNING: URL can not be derived from a hierarchical name");
					}
				}
				else {
					// display warning
					System.out.println("WARNING: definition is not located in subtree of:");
					System.out.println("  " + searchBase);
				}

				// display repository super type
				String value = (String)elem.getValue("ptcRepositorySuperType");
				if (value != null) {
					System.out.println("Repository supertype: " + value);
				}

				// display description
				value = (String)elem.getValue("description");
				if (value != null) {
					System.out.println("         Description: " + value);
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineRepositories() throws WTException {
		try {
			// print title
			printTitle("Repositories");

			// get DN of all repository definitions
			String dn = searchBase + "??sub?(objectClass=ptcRepositoryDefinition)";
			Group group = queryDirectory(dn);
			if (group == null || group.getElementCount() < 1) {
				System.out.println("WARNING: no repository definitions exist in the subtree rooted by:");
				System.out.print("  ");
				System.out.println(searchBase);
				return;
			}

			// get repository elements
			Enumeration elems = group.getElements();
			String normalizedName = "," + normalizeDn(NamingService.getSearchBase());
			int suffixLength = normalizedName.length();

			// process repository elements
			int idx = 0;
			while (elems.hasMoreElements()) {
				// display separator, except for first repository
				if (idx++ > 0) {
					System.out.println(SEPARATOR2);
				}

				// get repository
				Element repos = (Element)elems.nextElement();

				// display URL
				dn = (String)repos.getValue("dn");
				System.out.println("URL: " + provider + dn);

				// generate derived repository name
				String reposName;
				dn = normalizeDn(dn);
				if (dn.endsWith(normalizedName)) {
					// extract relative distinguished name
					dn = dn.substring(0, dn.length()-suffixLength);

					// generate derived repository name
					StringTokenizer st = new StringTokenizer(dn, ",");
					reposName = "";
					while (st.hasMoreTokens()) {
						String next = st.nextToken();
						int i = next.indexOf('=');
						if (i == -1) {
							reposName = null;
							break;
						}
						String name = next.substring(0, i);
						String value = next.substring(i+1);
						// Unlike type names, every RDN must be dc and the values are appended in
						// DN order. Example: "dc=r,dc=s" gives the repository name "r.s".
						if (!name.equalsIgnoreCase("dc")) {
							reposName = null;
							break;
						}
						if (reposName.length() > 0) {
							reposName = reposName+'.'+value;
						}
						else {
							reposName = value;
						}
					}

					// check derived name
					if (reposName != null) {
						// display repository name
						System.out.println("   Repository name: " + reposName);
					}
					else {
						// display warning
						System.out.println("WARNING: URL can not be derived from a hierarchical name");
					}
				}
				else {
					// display warning
					System.out.println("WARNING: definition is not located in subtree of:");
					System.out.println("  " + searchBase);
				}

				// get repository type
				reposName = (String)repos.getValue("ptcRepositoryType");
				if (reposName == null) {
					System.out.println("ERROR: no repository type defined for this repository");
				}
				else {
					System.out.println("   Repository type: " + reposName);
					// This only matches types whose hierarchical name could be derived and that
					// lie under the search base. A type defined anywhere else is reported as
					// undefined.
					if (repositoryTypes.get(reposName) == null) {
						System.out.println("ERROR: this repository type is not defined in subtree of:");
						System.out.println("  " + searchBase);
					}
				}
				
				// get supporting adapter(s)
				Vector attribs = repos.getValues("ptcSupportingAdapter");
				if (attribs != null && attribs.size() > 0) {
					System.out.println("Supporting adapter: " + attribs.elementAt(0));
					verifyDn((String)attribs.elementAt(0), "  ERROR: unable to access this adapter in the LDAP directory");
				}
				else {
					System.out.println("WARNING: no supporting adapters defined for this repository");
				} 
				// Index 0 has already been printed with its label. The remaining entries follow
				// with padding that aligns them under the value column.
				for (int i = 1; attribs != null && i < attribs.size(); i++) {
					System.out.println("                    " + attribs.elementAt(i));
					verifyDn((String)attribs.elementAt(i), "  ERROR: unable to access this adapter in the LDAP directory");
				}
				
				// get task processor(s)
				attribs = repos.getValues("ptcTaskProcessor");
				if (attribs != null && attribs.size() > 0) {
					System.out.println("    Task processor: " + attribs.elementAt(0));
					verifyDn((String)attribs.elementAt(0), "  ERROR: unable to access this task processor in the LDAP directory");
				}
				else {
					System.out.println("WARNING: no task processors defined for this repository");
				} 
				for (int i = 1; attribs != null && i < attribs.size(); i++) {
					System.out.println("                " + attribs.elementAt(i));
					verifyDn((String)attribs.elementAt(i), "  ERROR: unable to access this task processor in the LDAP directory");
				}
				
				// display description
				String description = (String)repos.getValue("description");
				if (description != null) {
					System.out.println("Description: " + description);
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineObjectTypes(String reposType) throws WTException {
		try {
			// print title
			printTitle("Object Types Defined For " + reposType);

			// generate DN for object type query
			String dn = provider + repositoryTypes.get(reposType) + "??one?(objectClass=ptcWindchillTypeDefinition)";

			// get object type definitions
			Group group = queryDirectory(dn);
			if (group == null || group.getElementCount() < 1) {
				System.out.println("WARNING: no object type definitions are defined for " + reposType);
				return;
			}

			// get object type elements
			Enumeration elems = group.getElements();

			// process object type elements
			int idx = 0;
			while (elems.hasMoreElements()) {
				// display separator, except for first object type
				if (idx++ > 0) {
					System.out.println(SEPARATOR2);
				}

				// get object type element
				Element objectType = (Element)elems.nextElement();

				// get object type DN
				String dnValue = (String)objectType.getValue("dn");

				// process object type dnValue
				if (dnValue.toLowerCase().startsWith("ptcwindchilltypeid=")) {
					// get type name
					int loc = dnValue.indexOf(',');
					if (loc == -1) {
						// Skipping here also skips the separator logic for the next element,
						// because idx was already incremented.
						continue;
					}

					// display object type
					System.out.println("Object type: " + dnValue.substring(19, loc));

					// process actions defined for object type
					examineActions(dnValue);
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	private void examineActions(String type) throws WTException {
		try {
			// generate DN for action query
			String dn = provider + type + "??one?(objectClass=ptcCommandDelegateDefinition)";

			// get action definitions
			Group group = queryDirectory(dn);
			if (group == null || group.getElementCount() < 1) {
				System.out.println("  WARNING: no actions are defined for this object type");
				return;
			}

			// get Info*Engine task template root directory
			String root = System.getProperty("com.infoengine.taskProcessor.templateRoot");
			// Ensures a trailing '/', so the relative names joined below form one path. When no
			// root is set, names resolve from the filesystem root.
			if (root == null) {
				root = "/";
			}
			else if (!root.endsWith("/")) {
				root += "/";
			}

			// get action elements
			Enumeration elems = group.getElements();

			// process action elements
			int idx = 0;
			while (elems.hasMoreElements()) {
				// get action element
				Element action = (Element)elems.nextElement();

				// get action DN
				String dnValue = (String)action.getValue("dn");

				// process action name
				if (dnValue.toLowerCase().startsWith("ptccommanddelegatename=")) {
					// get action name
					int loc = dnValue.indexOf(',');
					if (loc == -1) {
						continue;
					}

					// display action name
					System.out.println("\n     Action name: " + dnValue.substring(23, loc));

					// get source code URI
					System.out.print("      Source URI: ");
					String sourceURI = (String)action.getValue("ptcCommandSourceCodeURL");
					if (sourceURI == null) {
						System.out.println("<undefined>");
					}

					// process source code URI
					else {
						// display source code URI
						System.out.println(sourceURI);

						// map names without a recognized scheme onto the task template root
						if (sourceURI.startsWith("/")) {
							sourceURI = root + sourceURI.substring(1);
						}
						else if (!(sourceURI.startsWith("ldap://") || sourceURI.startsWith("ldaps://") || sourceURI.startsWith("http://") || sourceURI.startsWith("https://") || sourceURI.startsWith("file:"))) {
							sourceURI = root + sourceURI;
						}
						else {
							sourceURI = null;
						}

						// name is absolute on this system
						if (sourceURI != null) {
							// check for existence or file versus directory
							File file = new File(sourceURI);
							if (!file.exists()) {
								System.out.println("         WARNING: this URI does not map to a task on this Windchill system");
							}
							else if (file.isDirectory()) {
								System.out.println("         WARNING: this URI maps to a directory on this Windchill system");
							}
						}
					}

					// display description
					String value = (String)action.getValue("description");
					if (value != null) {
						System.out.println("     Description: " + value);
					}

					// get task processor
					value = (String)action.getValue("ptcTaskProcessor");
					if (value != null) {
						System.out.println("     Task processor: " + value);
						verifyDn(value, "        ERROR: unable to access this task processor in the LDAP directory");
					}
				}
			}

			// done
			return;
		}
		catch (Exception e) {
			if (e instanceof WTException) throw (WTException)e;
			else throw new WTException(e);
		}
	}

	// convenience method for directory query
	private Group queryDirectory(String dn) {
		try {
			// perform directory query
			DirectoryService ds = new DirectoryService();
			return ds.queryObjects(dn);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// return error condition
		return null;
	}

	// convenience method for checking that a DN is in the LDAP directory
	private void verifyDn(String dn, String msg) {
		// verify that dn is in LDAP directory
		Group group = queryDirectory(provider + dn);

		// empty group means DN is not in LDAP
		if (group == null || group.getElementCount() < 1) {
			System.out.println(msg);
		}
	}

	// convenience method to check to see if a URL can be accessed
	private void verifyURL(String sURL, boolean shouldChallenge) {
		try {
			// read from URL
			URL url = new URL(sURL);
			// The stream is opened only to probe the response and is closed without being read.
			url.openStream().close();

			// site responded without a challenge, but one was expected
			if (shouldChallenge) {
				// report error
				System.out.println("                    ERROR: this URL does not return an authentication");
				System.out.println("                           challenge, but it should");
			}
		}

		// treated as an authentication challenge
		catch (FileNotFoundException fnf) {
			// request was challenged, but was not supposed to be
			if (!shouldChallenge) {
				System.out.println("                  WARNING: this URL returns an authentication challenge,");
				System.out.println("                           but it should not");
			}
		}

		// all other exceptions indicate problems with access
		catch (Exception e) {
			// report error
			System.out.println("                    ERROR: this URL can not be accessed");
			e.printStackTrace();
		}
	}

	// convenience method to normalize a DN for equivalence tests
	private String normalizeDn(String dn) {
		// Splits on commas but keeps them as tokens, so trimming removes only the spaces around
		// each RDN and its separator. Example: "dc=a, dc=b" becomes "dc=a,dc=b". Case is not
		// folded, so DNs that differ only in case still compare unequal.
		StringTokenizer st = new StringTokenizer(dn, ",", true);
		StringBuffer sbuf = new StringBuffer();
		while (st.hasMoreTokens()) {
			sbuf.append(st.nextToken().trim());
		}
		return sbuf.toString();
	}

	// convenience method for printing centered title between separator lines
	private void printTitle(String title) {
		System.out.println('\n' + SEPARATOR1);
		// Left padding centers the title within the separator's width. A title longer than the
		// separator gets a negative count and no padding.
		int idx = (SEPARATOR1.length() - title.length()) / 2;
		for (int i=0; i < idx; i++) {
			System.out.print(' ');
		}
		System.out.println(title);
		System.out.println(SEPARATOR1);
		return;
	}

	// command line entry point
	public static void main(String[] args) {
		int status = 0;
		try {
			new ConfigExaminer().run();
		}
		catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		// Exits with 1 only if run threw. Problems found in the configuration are printed but
		// still exit with 0.
		System.exit(status);
	}
}
