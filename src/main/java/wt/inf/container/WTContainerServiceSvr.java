package wt.inf.container;

import wt.admin.AdminDomainRef;
import wt.org.WTOrganization;
import wt.queue.ScheduleQueue;
import wt.util.WTException;

public interface WTContainerServiceSvr {

    public WTOrganization getOrganization(Object requestor) throws WTException;

    public ExchangeContainer createExchange() throws WTException;

    public String getUnusedDomainName(String name, AdminDomainRef parentRef) throws WTException;

    public ScheduleQueue getDeleteQueue();

    public boolean isInApplicationGeneratedDomain(WTOrganization organization) throws WTException;

    public void save(CreatorsMap creatorsMap) throws WTException;

    public void setClassic(WTContainer container) throws WTException;
}
