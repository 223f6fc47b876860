/*
 * Gets the mounts of a file folder by calling a server-side method of this class through
 * LightweightServiceHelper; that method first checks the caller is an admin user.
 */
package wt.fv.tools;

import java.util.Vector;

import wt.fv.FileFolder;
import wt.fv.StandardFvService;
import wt.method.RemoteAccess;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

public class WCV_Helper implements RemoteAccess
{
	
	private static final String CLASSNAME = WCV_Helper.class.getName();
	
	
	public static Vector getMountsToFolder(FileFolder fileFolder) throws WTException
	{
		Class[] argClasses = {wt.fv.FileFolder.class};
		Object[] arguments = {fileFolder};
		Vector retVal = new Vector();
		try
		{
			// The target method is named by a string together with CLASSNAME, so renaming
			// _server_getMountsToFolder breaks this call.
			retVal = (Vector) LightweightServiceHelper.invoke("_server_getMountsToFolder", CLASSNAME, argClasses, arguments);	
		}
		catch (WTException wte)
		{
			throw wte;
		}
		return retVal;
	}
	
	public static Vector _server_getMountsToFolder(FileFolder fileFolder) throws WTException 
	{
		WContentVerify._server_checkAdminUser();
		return StandardFvService.getMountsToFolder(fileFolder);
	}

}
