/*
 * Finds, and can delete, folder-member link rows whose role-B member row no longer exists in that
 * member type's table. main passes the command-line switches to validateArguments, which stores
 * them in static fields. It then takes a connection from the default data source and collects the
 * concrete subclasses of Foldered that do not implement Iterated. For each one it runs a count
 * query; only when -repair was given and the count is positive does it run a matching delete.
 * printUsage is shown for help flags, failed validation or any exception, and the process always
 * ends through System.exit(0).
 */
package wt.folder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.DataServicesRegistry;
import wt.vc.Iterated;

public class FolderMemberLinkCleanup 
{
	//	DB vars
	private static String DB_SUBPROTOCOL ;
	private static String DB_SUBNAME;
	private static String DB_HOST;
	private static String DB_PORT;
	private static String DB_INSTANCE;
	private static String DB_USERNAME;
	private static String DB_PASSWORD;

	/**
	 * Set only by validateArguments when -repair appears anywhere in the arguments; while false, a
	 * run only counts and reports.
	 */
	private static boolean REPAIR_DB = false;

	///////////////////////////////////////////////////////////////
	//	Persistable attribute support
	///////////////////////////////////////////////////////////////
	//	ida2a2  for any business objects that subclass Persistable or leverage wtpersistinfo
	private static final String IDA2A2 = "thePersistInfo.theObjectIdentifier.id";
	//	FolderMemberLink attributes
	private static final String FML_ROLEB_CLASS = "roleBObjectRef.key.classname";
	private static final String FML_ROLEB_ID = "roleBObjectRef.key.id";



	public static void main (String []args)
	{
		try
		{
			// Help flags are recognised only as the first argument; any other first argument goes
			// on to validation.
			if( args == null || args.length == 0 
					||  args[0].equals("-h") || args[0].equals("-help") || args[0].equals("/?") || args[0].equals("/h") || args[0].equals("/help") )
			{
				printUsage();
			}
			else
			{
				//	Validate cmd args
				if ( validateArguments( args ) )
				{
					//	The URL is only reported; the connection comes from the default data source
					String connectionURL = "jdbc:" + DB_SUBPROTOCOL + ":" + DB_SUBNAME + ":@" + DB_HOST + ":" + DB_PORT + ":" + DB_INSTANCE;
					System.out.println("wt.folder.FolderMemberLinkCleanup Analyzing DB - " + connectionURL );

					Connection con = new DataServicesRegistry().getPdsFor("DEFAULT").getDataSource().getConnection();

					//	Subclass types of Foldered.class that are currently in DB
					ArrayList sorted_ci = new ArrayList();
					Vector ci = DatabaseInfoUtilities.getValidSubClassInfos( Foldered.class );

					//	Table for the FolderMemberLink (FOLDERMEMBERLINK)  
					String tblFolderMemberLink = DatabaseInfoUtilities.getValidTableName( FolderMemberLink.class );
					new DataServicesRegistry().getPdsFor("DEFAULT").ensureTable( con, FolderMemberLink.class );
					String colRoleBClass = DatabaseInfoUtilities.getPersistableColumnName(FolderMemberLink.class, FML_ROLEB_CLASS);
					String colRoleBId = DatabaseInfoUtilities.getPersistableColumnName(FolderMemberLink.class, FML_ROLEB_ID);

					//	Keep only concrete classes that do not implement wt.vc.Iterated
					for( Iterator i = ci.iterator(); i.hasNext(); )
					{
						ClassInfo tmp = (ClassInfo) i.next();
						// Iterated types and abstract classes are dropped here, so links to them
						// are never counted or deleted by this run.
						if ( !Iterated.class.isAssignableFrom( tmp.getBusinessClass() ) && tmp.isConcrete() )
						{
							sorted_ci.add( tmp );
						}
					}

					//	Process each subclass of Foldered.class
					int numFound = 0;
					for( Iterator i = sorted_ci.iterator(); i.hasNext(); )
					{
						// Reset for each type, so a type whose query returns no row reports 0
						// rather than the previous type's count.
						numFound = 0;
						System.out.println();
						ClassInfo tmp = (ClassInfo) i.next();
						new DataServicesRegistry().getPdsFor("DEFAULT").ensureTable( con, tmp.getBusinessClass() );
						String roleBTableName = tmp.getDatabaseInfo().getBaseTableInfo().getTablename();
						String roleBClassName = tmp.getBusinessClass().getName();
						// The id column comes from the type's base table only, so a link survives
						// only if a row with its role-B id exists in that one table.
						String roleBIdColName = tmp.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor( IDA2A2 ).getColumnName();

						//	SQL for SELECT
						String strQuery = null;
						// A link is counted when its role-B class name equals this type's name and
						// no row in the type's table has the link's role-B id. For example, a link
						// with class X and role-B id 1234 is counted if X's table has no id 1234.
						strQuery = "SELECT COUNT(*) FROM " + tblFolderMemberLink + " L "
								+ "WHERE (L." + colRoleBClass + "='" + roleBClassName + "' "
								+ "AND NOT EXISTS (SELECT 1 FROM " + roleBTableName + " C "
								+ "WHERE C." + roleBIdColName + "=L." + colRoleBId + "))";

						//	SQL for DELETE
						String strDelete = null;					
						// Uses exactly the same WHERE clause as the count, so the rows removed are
						// the ones counted, provided the data does not change between the two
						// statements.
						strDelete = "DELETE FROM " + tblFolderMemberLink + " L "
								+ "WHERE (L." + colRoleBClass + "='" + roleBClassName + "' "
								+ "AND NOT EXISTS (SELECT 1 FROM " + roleBTableName + " C "
								+ "WHERE C." + roleBIdColName + "=L." + colRoleBId + "))";

						//	Run Query and get results
						PreparedStatement ps = con.prepareStatement( strQuery );			
						ResultSet rs = ps.executeQuery();
						// COUNT(*) yields a single row; the guard leaves numFound at 0 if none
						// comes back.
						if ( rs.next() )
						{
							numFound = rs.getInt(1);
						}
						rs.close();
						ps.close();
						if( numFound > 0 )
						{
							System.out.println ("\tAnalyzed table : " + roleBTableName + " - " + roleBClassName );
							System.out.println ("\t\tQuery : " + strQuery );
							System.out.println ("\t\tDiscovered " + numFound + " dangling object references in the FOLDERMEMBERLINK table for type " + roleBClassName );
							// The delete runs only when the count is positive and -repair was
							// passed; a zero count never triggers a delete.
							if ( REPAIR_DB )
							{
								ps = con.prepareStatement( strDelete );		
								// The affected-row count is printed separately, because it can
								// differ from numFound if rows changed after the count.
								int numRowsAffected = ps.executeUpdate();
								ps.close();
								System.out.println ("\t\tRemoved " + numRowsAffected + " dangling object references from the FOLDERMEMBERLINK table for type " + roleBClassName );	
							}												
							System.out.println ("\t========================================================================" );
						}
						else
						{
							System.out.println ("\tAnalyzed table : " + roleBTableName + " - " + roleBClassName + " no dangling references discovered." );	
							System.out.println ("\t\tDiscovered " + numFound + " dangling object references in the FOLDERMEMBERLINK table for type " + roleBClassName );				
							System.out.println ("\t========================================================================" );
						}

					}// for each subclass of Foldered

				}
				else
				{
					printUsage();
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops processing of all remaining types; the stack trace is printed,
			// followed by the usage text.
			e.printStackTrace();
			printUsage();
		}
		finally
		{
			// Exit status is 0 on every path, including failures, so callers cannot detect errors
			// from the status code.
			System.exit(0);
		}

	}// end main

	/**
	 * Writes only to standard output and does not exit; main decides what happens next.
	 */
	private static void printUsage()
	{
		System.out.println();
		System.out.println("java wt.folder.FolderMemberLinkCleanup");
		System.out.println();
		System.out.println("\tRequired arguments:");
		System.out.println("\t\t-dbsubprotocol (oracle)" );
		System.out.println("\t\t-dbsubname (thin)" );
		System.out.println("\t\t-dbhost (somehost.somedomain.com)" );
		System.out.println("\t\t-dbname (somedbservicename)" );
		System.out.println("\t\t-dbport (1521)" );
		System.out.println("\t\t-dbuser (dbusername)" );
		System.out.println("\t\t-dbpass (dbpassword)" );
		System.out.println();
		System.out.println("\tOptional arguments:");
		System.out.println("\t\t-report (default) Reports the dangling references per type." );
		System.out.println("\t\t-repair (default) Reports and repairs the dangling references per type. This will modify the DB." );
		System.out.println();

	}

	/**
	 * Each required switch may appear anywhere, and the element after it is taken as its value, so
	 * order does not matter. Switches are checked in the order subprotocol, subname, host, name,
	 * port, user, pass, and the first one missing returns false. A required switch given as the
	 * last argument makes cmdLine.get(index+1) throw an IndexOutOfBoundsException, which main
	 * catches. -report is never looked up; only -repair changes behaviour.
	 */
	private static boolean validateArguments (String [] args)
	{

		int index = 0;
		ArrayList cmdLine = new ArrayList(args.length);
		for ( int i = 0; i < args.length; i++ )
		{
			cmdLine.add(args[i]);
		}

		// Required cmd args
		if ( ( index = cmdLine.indexOf ("-dbsubprotocol") ) != -1 )
		{
			DB_SUBPROTOCOL = (String)cmdLine.get(index+1);
			if ( ( index = cmdLine.indexOf ("-dbsubname") ) != -1 )
			{
				DB_SUBNAME = (String)cmdLine.get(index+1);
				if ( ( index = cmdLine.indexOf ("-dbhost") ) != -1 )
				{
					DB_HOST = (String)cmdLine.get(index+1);
					if ( ( index = cmdLine.indexOf ("-dbname") ) != -1 )
					{
						DB_INSTANCE = (String)cmdLine.get(index+1);
						if ( ( index = cmdLine.indexOf ("-dbport") ) != -1 )
						{
							DB_PORT = (String)cmdLine.get(index+1);
							if ( ( index = cmdLine.indexOf ("-dbuser") ) != -1 )
							{
								DB_USERNAME = (String)cmdLine.get(index+1);
								if ( ( index = cmdLine.indexOf ("-dbpass") ) != -1 )
								{
									DB_PASSWORD = (String)cmdLine.get(index+1);
									//	Optional args here
									//	-------------------------------------------------------------------------------------------------------------------
									//	Make a distinction about querying and changing the TABLE
									if ( ( index = cmdLine.indexOf ("-repair") ) != -1 )
									{
										REPAIR_DB = true;
									}
								}
								else
								{
									return false;
								}
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;

	}	// end validateArguments

}// object end
