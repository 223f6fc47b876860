package wt.clients.workflow.definer;

import java.awt.Image;
import java.io.Serializable;

import wt.clients.util.IconCache;

import wt.fc.ReferenceFactory;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.WfProcessTemplate;

public class ProcessInfo implements Serializable {

  static final long serialVersionUID = 1;

  private final String oid;
  private String name;
  private final String category;
  private final String location;
  private final String organization;
  private final boolean local;
  private final boolean checkedOut;
  private final boolean workingCopy;
  private boolean enabled;
  private transient WfProcessTemplate template;
  private static IconCache iconCache;

  public ProcessInfo(String oid, String name, String category, String location, String organization,
                     Boolean local, Boolean checkedOut, Boolean workingCopy, Boolean enabled)
  {
    this.oid = oid;
    this.name = name;
    this.category = category;
    this.location = location;
    this.organization = organization;
    this.local = local.booleanValue();
    this.checkedOut = checkedOut.booleanValue();
    this.workingCopy = workingCopy.booleanValue();
    this.enabled = enabled.booleanValue();
  }

  public String getOid() {
    return oid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCategory() {
    return category;
  }

  public String getLocation() {
    return location;
  }

  public String getOrganization() {
    return organization;
  }

  public boolean isLocal() {
    return local;
  }

  public boolean isCheckedOut() {
    return checkedOut;
  }

  public boolean isWorkingCopy() {
    return workingCopy;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Image getIcon() {
    try {
      synchronized (ProcessInfo.class) {
        if (iconCache == null)
          iconCache = new IconCache();
      }
      return iconCache.getStandardIcon(getWfProcessTemplate());
    }
    catch (Exception e) {
      throw new WTRuntimeException(e);
    }
  }

  public WfProcessTemplate getWfProcessTemplate() {
    if (template == null) {
      try {
        template = (WfProcessTemplate) new ReferenceFactory().getReference(oid).getObject();
      }
      catch (WTException e) {
        throw new WTRuntimeException(e);
      }
    }
    return template;
  }
}
