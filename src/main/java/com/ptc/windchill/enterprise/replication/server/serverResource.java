package com.ptc.windchill.enterprise.replication.server;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.windchill.enterprise.replication.server.serverResource")
public final class serverResource extends WTListResourceBundle {

   @RBEntry("The replication rule names more than one vault of the site \"{0}\".")
   public static final String MORE_THAN_ONE_VAULT_FROM_SITE = "MORE_THAN_ONE_VAULT_FROM_SITE";

   @RBEntry("The replication rule \"{0}\" duplicates an existing rule: context {1}, object type {2}, life cycle state {3}, target vault {4}.")
   public static final String DUPLICATE_REPLICATION_RULE = "DUPLICATE_REPLICATION_RULE";
}
