/*
 * Serializable holder for a service's instance count and a startup-complete flag, set and read
 * through plain accessors with no checks on either value.
 */
package wt.manager;

import java.io.Serializable;

/**
* Service stats object: number of instances and whether startup is complete.
**/
public class ServiceStat implements Serializable
{
    private static final long serialVersionUID = 1429485647341117529L;

    public void setInstances( int val )
    {
        this.instances = val;
    }

    public int getInstances()
    {
        return instances;
    }

    public void setStartup( boolean val )
    {
        this.startupComplete = val;
    }

    public boolean getStartup()
    {
        return this.startupComplete;
    }

    /**
     * These start at 0 and false until the setters run; setInstances stores any int unchanged,
     * including zero or a negative value.
     */
    private int instances;
    private boolean startupComplete;
}
