/*
 * Records a workflow variable's name, type and value as audit event info, stored in the WCAUDIT
 * tablespace with type and value capped at 4000 by the generated property constraints. setValue
 * sends every value through validateValue. validateValue resolves the value limit on first use.
 * When a value fails the stored-length check, it logs a warning that carries a veto exception's
 * stack trace and returns a shortened copy ending in an ellipsis. getDisplay renders the non-blank
 * fields as localized labelled lines.
 */
package wt.audit.eventinfo;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = AbstractEventInfo.class,
						properties ={
							@GeneratedProperty(
								name = "name",
								type = String.class,
								accessors = @PropertyAccessors(setExceptions={})),
							@GeneratedProperty(
								name = "varType",
								type = String.class,
								accessors = @PropertyAccessors(setExceptions={}),
								constraints = @PropertyConstraints(upperLimit = 4000)),
							@GeneratedProperty(
								name = "value",
								type = String.class,
								accessors = @PropertyAccessors(setExceptions={}),
								constraints = @PropertyConstraints(upperLimit = 4000)),
							},
						tableProperties = @TableProperties(tableSpaceName = "WCAUDIT", oracleTableSize = OracleTableSize.HUGE)
)
public class WorkflowVariableEventInfo extends _WorkflowVariableEventInfo {

    static final long serialVersionUID = 1;
    private static final Logger logger = LogR.getLogger("wt.audit");
    // Truncation warnings use their own logger category, so they can be switched on or off apart
    // from the general wt.audit logger used for the debug line below.
    private static final Logger truncateLogger =
            LogR.getLogger("wt.audit.eventinfo.truncate");
    private static final String ELLIPSIS = "...";

    
    // Builds up to three lines for the current context locale, using resource keys 200, 201 and
    // 202 as labels for name, type and value. A field is left out when it is null or only
    // whitespace, and the value line has no trailing newline; for example, a blank name gives just
    // the type and value lines.
    public String getDisplay() {
        StringBuffer strDisp = new StringBuffer();
        wt.util.WTContext context = wt.util.WTContext.getContext();
        java.util.Locale currentlocale = context.getLocale();

        String objName = this.getName();
        if(objName != null && objName.trim().length() > 0) {
            String localizedMsg = WTMessage.getLocalizedMessage("wt.audit.eventinfo.eventinfoResource", "200", null,currentlocale);
            strDisp.append(localizedMsg + " " + objName + "\n");
        }

        String objType = this.getVarType();
        if(objType != null && objType.trim().length() > 0) {
            String localizedMsg = WTMessage.getLocalizedMessage("wt.audit.eventinfo.eventinfoResource", "201", null,currentlocale);
            strDisp.append(localizedMsg + " " + objType + "\n");
        }

        String objValue = this.getValue();
        if(objValue != null && objValue.trim().length() > 0) {
            String localizedMsg = WTMessage.getLocalizedMessage("wt.audit.eventinfo.eventinfoResource", "202", null,currentlocale);
            strDisp.append(localizedMsg + " " + objValue);
        }

        return strDisp.toString();
    }

  // Objects must be made through this factory rather than the bare constructor, so that initialize
  // runs before the object is used.
  public static WorkflowVariableEventInfo newWorkflowVariableEventInfo()
    throws WTException
  {
    WorkflowVariableEventInfo _workflowvariableeventinfo = new WorkflowVariableEventInfo();
    _workflowvariableeventinfo.initialize();
    return _workflowvariableeventinfo;
  }
  
  // Overriding the generated setter means every caller, including persistence code that sets the
  // value, gets the length check and truncation.
  @Override
  public void setValue(String value) {
	 super.setValue(validateValue(value));
  }

    /**
     * Validates the length of the value prior to persisting it.
     * 
     * @param value The value to validate.
     * @return The value that was passed in -- or a truncated version of it.
     */
    private String validateValue(String value) {
        // The cached limit counts as unset while it is below 1, so the introspection lookup runs
        // only until a positive limit has been stored.
        if (VALUE_UPPER_LIMIT < 1) {
            try {
                VALUE_UPPER_LIMIT = (Integer)WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("value")
                    .getValue("UpperLimit");
            } catch (WTIntrospectionException e) {
                // If introspection fails, the limit falls back to 4000, the same upper limit the
                // generated property declares.
                VALUE_UPPER_LIMIT = 4000;
            }
        }
        // A null value, or one that passes the stored-length check, is returned unchanged.
        if (value != null &&
            !PersistenceHelper.checkStoredLength(value, VALUE_UPPER_LIMIT, true)) {

            // Arguments for the 20 error from the introspection resource.
            Object[] args = {
                new PropertyDisplayName(CLASSNAME, "value"),
                String.valueOf(Math.min(VALUE_UPPER_LIMIT,
                              (PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                               PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))
            };
            WTPropertyVetoException wtException = new WTPropertyVetoException(
                "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
                new PropertyChangeEvent(this, "value", this.value, value));

            // Logged with the warning so the stack trace shows where the event came from.
            truncateLogger.warn("WorkflowVariableEventInfo value length of " + value.length() +
                " has exceeded the max " + "length of " + VALUE_UPPER_LIMIT + " " +
                "allowed by the Database. The value will be truncated to the maximum " +
                "allowed length prior to persistence.  The stack trace provides " +
                "information on the origin of the audit event:", wtException);

            // Worked case: if truncateStoredLength yields 4000 characters, the substring keeps the
            // first 4000 − 9 = 3991 and appends "...", so 3994 characters are stored.
            String truncated =  PersistenceHelper.truncateStoredLength(value, VALUE_UPPER_LIMIT);
            int currentSizeInBytes = truncated.length();
            logger.debug(" Length of truncated value = "+ currentSizeInBytes);
            return truncated.substring(0, currentSizeInBytes - 3*ELLIPSIS.length()) + ELLIPSIS;
        } else {
            return value;
        }
    }
}
