package wt.session;

public interface SessionUsersStatsMBean
{
	public String[] getActiveUsers() throws Exception;

	public String[] getTotalActiveUsers() throws Exception;

	public int getActiveUserCount() throws Exception;

	public int getTotalActiveUserCount() throws Exception;

	public int getUserAccountCount() throws Exception;
}
