/*
 * Turns one mapping-rule element into a rule and applies it to exported values. The rule is one of
 * copy, copy-as, change-tag, method, ignore or ignore-parent, with a tag, an optional path suffix,
 * a value pattern and a replacement. The constructor reads the element's tag and calls
 * prepareTagAndPath to split the tag and path. It then checks the parameters that command needs
 * and sets m_command to null when one is missing. apply() first checks the rule against the given
 * path, tag and value with cmdIsApplicableForParam, then picks a handler by reference equality on
 * m_command. For copy-as, the handler fills in the '*' wildcard and resolves bracketed expressions
 * against the element and its ancestors.
 */
package wt.ixb.tuner;

import java.lang.reflect.Method;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

public class TunerCommand 
{
    public static final String         MAPPING_RULES_TAG        = "mappingRules";
    public static final String         PROPERTIES_TAG           = "properties";
    
    private static final String        COPY_CMD                 = "COPY";
    private static final String        COPY_AS_CMD              = "COPY_AS";
    static final String                CHANGE_TAG_CMD           = "CHANGE_TAG";
    private static final String        METHOD_CMD               = "METHOD";
    private static final String        IGNORE_CMD               = "IGNORE";
    private static final String        IGNORE_MASTER_CMD        = "IGNORE_PARENT";
    private static final String        ERROR_CMD                = "ERROR";
    private static final String        CMD_PARAM_PATH           = "path";
    private static final String        CMD_PARAM_TAG            = "tag";
    private static final String        CMD_PARAM_NEW_TAG        = "newTag";
    public  static final String        CMD_PARAM_NEW_DTD        = "newDtd";
    private static final String        CMD_PARAM_OLD_VALUE      = "value";
    private static final String        CMD_PARAM_NEW_VALUE      = "newValue";
    private static final String        CMD_PARAM_METHOD_CLASS   = "class";
    private static final String        ANY_PARAM                = "*";
    private static final char          FORMAL_PARAM_SYMBOL      = '@';
    private static final char          XPATH_EXPR_BEGIN         = '[';
    private static final char          XPATH_EXPR_END           = ']';
    /**
     * Holds one of the command constants, so the identity checks in apply match; null marks a rule
     * whose required parameters were missing, and apply then returns null.
     */
    String           m_command           = null;
    /**
     * Suffix that the caller's path must end with; null means any path is accepted.
     */
    String           m_path              = null;
    String           m_tag               = null;
    String           m_newTag            = null;
    String           m_newDtd            = null;
    /**
     * Value pattern with at most one effective '*'; the CHANGE_TAG command stores its raw tag
     * parameter here instead.
     */
    String           m_oldValue          = null;
    String           m_newValue          = null;
    String           m_class             = null;
    
    /**
     * Only reachable through getDefaultCommand, which fills in the fields directly.
     */
    private TunerCommand() throws WTException {}
    
    /**
     * An element tag that is not a command and not "properties" is logged as user error "11" but
     * still left in m_command; because such a rule has no m_tag, it never applies.
     */
    TunerCommand( IxbElement el ) throws WTException
    {
        m_command  = el.getTag( );

        if( m_command.equals(COPY_AS_CMD) )
        {
            // Reassigning the constant, rather than keeping the parsed string, is what lets apply
            // compare with == later.
            m_command    = COPY_AS_CMD;
            prepareTagAndPath( el );
            m_oldValue   = el.getValue (CMD_PARAM_OLD_VALUE);
            m_newValue   = el.getValue (CMD_PARAM_NEW_VALUE);
            if( (m_tag==null) || (m_oldValue==null) || (m_newValue==null) )
            {
                PP("WRONG COPY_AS_CMD MAPPING RULE COMMAND m_command=<"+m_command+">, m_oldValue=<"+m_oldValue+">, m_newValue=<"+m_newValue+">");
                m_command    = null;
            }
        }
        else
        if( m_command.equals(COPY_CMD) )
        {
            m_command    = COPY_CMD;
            prepareTagAndPath( el );
            m_oldValue   = el.getValue (CMD_PARAM_OLD_VALUE);
            if( (m_tag==null) || (m_oldValue==null) )
            {
                PP("WRONG COPY_CMD MAPPING RULE COMMAND m_command=<"+m_command+">, m_oldValue=<"+m_oldValue+">, m_newValue=<"+m_newValue+">");
                m_command    = null;
            }
        }
        else if( m_command.equals(CHANGE_TAG_CMD) )
        {
            m_command    = CHANGE_TAG_CMD;
            prepareTagAndPath( el );
            m_newTag     = el.getValue (CMD_PARAM_NEW_TAG);
            // This is the unsplit tag parameter, while m_tag holds only its last segment;
            // m_newValue mirrors m_newTag so both read the same.
            m_oldValue   =  el.getValue (CMD_PARAM_TAG);
            m_newValue   = m_newTag;
            m_newDtd     = el.getValue(CMD_PARAM_NEW_DTD);
            if( (m_tag==null) || (m_newTag==null) )
	    { 
                PP("WRONG CHANGE_TAG MAPPING RULE COMMAND m_command=<" + m_command + ">"
			    + ", m_tag=<" + m_tag + ">; m_newTag=<" + m_newTag + ">" );
                m_command    = null;
	    }
        }
        else 
        if( m_command.equals(METHOD_CMD) )
        {
            m_command    = METHOD_CMD;
            prepareTagAndPath( el );
            m_oldValue     = el.getValue (CMD_PARAM_OLD_VALUE);
            m_class        = el.getValue (CMD_PARAM_METHOD_CLASS);
            // Unlike the other commands, an incomplete METHOD rule is dropped without a log entry.
            if( (m_tag==null) || (m_oldValue==null) ||  (m_class==null) )
                m_command    = null;
        }
	else
        if( m_command.equals(IGNORE_CMD) )
        {
            m_command    = IGNORE_CMD;
            prepareTagAndPath( el );
            m_oldValue   = el.getValue (CMD_PARAM_OLD_VALUE);
            if( (m_tag==null) || (m_oldValue==null) )
            {
                PP("WRONG IGNORE_CMD MAPPING RULE COMMAND m_command=<"+m_command+">, m_oldValue=<"+m_oldValue+">, m_newValue=<"+m_newValue+">");
                m_command    = null;
            }
        }
	else
        if( m_command.equals(IGNORE_MASTER_CMD) )
        {
            m_command    = IGNORE_MASTER_CMD;
            prepareTagAndPath( el );
            m_oldValue   = el.getValue (CMD_PARAM_OLD_VALUE);
            if( (m_tag==null) || (m_oldValue==null) )
            {
                PP("WRONG IGNORE_MASTER_CMD MAPPING RULE COMMAND m_command=<"+m_command+">, m_oldValue=<"+m_oldValue+">, m_newValue=<"+m_newValue+">");
                m_command    = null;
            }
        }
        else 
        if( m_command.equals(PROPERTIES_TAG) );
        else LogHelper.userError( "11", new Object[] { m_command } );
    }
 
    /**
     * Joins path and tag, then splits at the last '/', so the final segment is always the tag.
     * Example: path "a/b" and tag "c" give m_tag "c" and m_path "a/b"; tag "x/y" alone gives m_tag
     * "y" and m_path "x". With neither parameter both fields stay null, and the caller then
     * rejects the rule.
     */
    private void prepareTagAndPath( IxbElement el ) throws WTException
    {
        String          path       = el.getValue( CMD_PARAM_PATH );
        String          tag        = el.getValue( CMD_PARAM_TAG  );
        String          s          = null;

        if( path!=null ) if( tag!=null ) s = path+'/'+tag; else s = path;
        else             if( tag!=null ) s =           tag;

        if( s!=null )
        {
            int     k       = s.lastIndexOf( '/' );
            if( k<0 )
            {
                m_tag  = s;
                m_path = null;
            } 
            else
            {
                m_tag  = s.substring( k+1 );
                m_path = s.substring( 0, k ); 
            }
        }
        PP("prepareTagAndPath m_tag=<"+m_tag+","+"> m_path=<"+m_path+">");
    }   

    /**
     * Returns null when the rule does not apply or when no handler matches m_command; otherwise it
     * returns the handler's string. The handlers receive el.
     */
    String apply( IxbElement el, String path, String tag, String value,
            IxbElement ixdParentElement )
        throws WTException
    {
        PP           ( "apply CMD: m_command="+m_command 
                       + ", m_path="+m_path+", m_tag="+m_tag+", m_oldValue=" + m_oldValue + "m_newValue="
                       + m_newValue + ", m_class="+m_class+"." );
        PP           ( "      PARAMS: path="+path+", tag="+tag + ", value="+value + ".") ;
        String s = null;

        if( cmdIsApplicableForParam( path, tag, value ) )
        {
            if ( m_command == COPY_CMD ) s = apply_copy_cmd( path, tag, value, el );
            else 
            if ( m_command == COPY_AS_CMD ) s = apply_copy_as_cmd( path, tag, value, el );
            else 
            if ( m_command == CHANGE_TAG_CMD ) s = apply_change_tag_to_cmd(  path, tag, value, el );
            else 
            if ( m_command == METHOD_CMD ) s = apply_method_cmd(  path, tag, value, el );
            else
            if ( m_command == IGNORE_CMD ) s = apply_ignore_cmd( path, tag, value, el );
            else
            if ( m_command == IGNORE_MASTER_CMD ) s = apply_ignore_master_cmd( path, tag, value, el );
        }
        PP("apply res=<"+s+">");
        return s;
    }   

    /**
     * Keeps the incoming value as it is.
     */
    private String apply_copy_cmd( String path, String tag, String value,
				   IxbElement el )
        throws WTException 
    {
        return value;
    }

    private String apply_copy_as_cmd( String path, String tag, String value,
				      IxbElement el )
        throws WTException 
    {
        return prepareCopyAsValue( path, tag, value, el );
    }


    private String apply_change_tag_to_cmd( String path, String tag, String value,
	    IxbElement el )
	throws WTException 
    {
	return m_newTag;
    } 
    
    private String apply_ignore_cmd( String path, String tag, String value,
				     IxbElement el )
	throws WTException 
    {
	// Returns the marker constant defined in Tuner, not a mapped value.
	return Tuner.S_IGNORE;
    } 

    private String apply_ignore_master_cmd( String path, String tag, String value,
					    IxbElement el )
	throws WTException 
    {
	return Tuner.S_IGNORE_MASTER;
    } 

    /**
     * Loads m_class by name and calls its public mapElement(String, String, String, IxbElement).
     * The receiver is null, so the method must be static and must return a String. Any failure is
     * logged with message "4" and yields null: class not found, no such method, a cast failure, or
     * an exception thrown inside the method.
     */
    private String apply_method_cmd( String path, String tag, String value,
				     IxbElement ixd )
	throws WTException 
    {
	try
	{
	    Class []        pi = new Class []  { String.class, String.class, String.class, IxbElement.class };
	    Class           c  = Class.forName( m_class );
	    Method          md = c.getMethod( "mapElement", pi );
	    Object [ ]      po = new Object [ ] { path, tag, value,      ixd } ;
	    String          res= (String)md.invoke ( null, po );
	    return res;
	}
	catch( Exception e )
	{
	    LogHelper.userExc( e, "4", "mapElement", path, value );
	    return null;
	}
    }   


    /**
     * Matches in order: path suffix, then tag, then value. If m_path is set, path must be
     * non-null, because endsWith is called on it.
     */
    private boolean cmdIsApplicableForParam( String path, String tag, String value )
    {
        PP("cmdIsApplicableForParam path=<"+path+">, tag=<"+tag+">, value=<"+value+">");

        if( m_path!=null )
            if( !path.endsWith( m_path ) )
		{
	   	    PP( "cmdIsApplicableForParam return FALSE");
	            return false;
		}

	// CHANGE_TAG matches on an exact tag alone and skips the value check. A "*" tag still reaches
	// the checks below.
	if( CHANGE_TAG_CMD.equals(m_command) ) if( m_tag!=null ) if( m_tag.equals(tag) ) return true;

        if( m_tag==null )
        {
            PP("cmdIsApplicableForParam return FALSE");
            return false;
        }
        // A tag of "*" matches every incoming tag.
        if( !m_tag.equals(ANY_PARAM) )
            if( !m_tag.equals(tag) )
            {
                PP("cmdIsApplicableForParam return FALSE");
                return false;
            }
        PP("cmdIsApplicableForParam tag - ok");
        if( m_oldValue==null )
        {
            PP("cmdIsApplicableForParam return FALSE");
            return false;
        }
	
        // value must be non-null here, because stringMatchPatern upper-cases it.
        if( ! stringMatchPatern( value, m_oldValue ) )
            {
	       PP( "cmdIsApplicableForParam return FALSE");
               return false;
	    }

	PP( "cmdIsApplicableForParam return TRUE");

        return true;
    }

    /**
     * Fills the wildcard in m_newValue first, then expands any [expression] in the result against
     * ixdParentElement.
     */
    private String prepareCopyAsValue( String path, String tag,
            String value, IxbElement ixdParentElement )
            throws WTException
    {
        String         str         = null;

        str                        = convertStringByPattern( value, m_oldValue, m_newValue );

        str                        = updateWithXpathExpression( str, ixdParentElement );
        return str;
    }

    private static String substitute( String str, IxbDocument ixd ) //NOT USED NOW!!!! 
    {

        return null;
    }

    /**
     * Builds a rule that matches any path, any tag and any value and returns the value unchanged.
     * The "*" value pattern splits into two empty strings, so every value passes.
     */
    static TunerCommand getDefaultCommand() throws WTException
    {
        TunerCommand     rez      = new TunerCommand();
        rez.m_command             = COPY_CMD;
        rez.m_tag                 = ANY_PARAM;
        rez.m_oldValue            = ANY_PARAM;
        return           rez;
    }

    /**
     * Compares case-insensitively. Only the first '*' is a wildcard; any later '*' must appear
     * literally. The length check stops prefix and suffix from overlapping: "AB*BC" against "ABC"
     * passes both the start and end tests but fails because 3 < 4.
     */
    private static boolean stringMatchPatern( String str, String pattern )
    {
        str                       = str.toUpperCase();
        pattern                   = pattern.toUpperCase();
        int      ix               = pattern.indexOf( '*' );
        if( ix<0 ) return pattern.equals( str );
        String          substr1   = pattern.substring(0,ix) ;
        String          substr2   = pattern.substring(ix+1) ;

        if( !str.startsWith( substr1 ) ) return false;
        if( !str.endsWith  ( substr2 ) ) return false;
        return      str.length()>=     substr1.length()+ substr2.length() ;
    }

    /**
     * Copies the text matched by the old pattern's '*' into the new pattern's '*'. Example: value
     * "wt.MyPart" with patterns "wt.*Part" and "ext.*Doc": ix=3, k2=4, so the substring from 3 to
     * 5 is "My" and the result is "ext.MyDoc". If the new pattern has no '*' it is returned
     * verbatim. If the old pattern has no '*', the whole value is inserted. Index errors are
     * logged and give null.
     */
    private static String convertStringByPattern( String oldValue,
            String patternOldValue, String patternNewValue )
        throws WTException
    {
        String          res           = null;
        try                      
        {
            if( patternNewValue.indexOf( '*' ) < 0 ) return patternNewValue;
            int             ix        = patternOldValue .indexOf( '*' );
            String          substrVal = null;
            if( ix<0 ) substrVal      = oldValue;
            else
            {
                // number of pattern characters after the wildcard
                int      k2           = patternOldValue.length() - ix -1;
                substrVal             = oldValue.substring( ix, oldValue.length() - k2 );
            }
            ix                        = patternNewValue .indexOf( '*' );
            String          substr1   = patternNewValue.substring(0,ix) ;
            String          substr2   = patternNewValue.substring(ix+1) ;
            res                       = substr1+substrVal+substr2;
        }
        catch( Exception e )
        {
            LogHelper.devExc( e, "convertStringByPatternixb oldValue=" + oldValue
                        + ", patternOldValue=" + patternOldValue + ", patternNewValue="
                        + patternNewValue );
        }
        return res;
    }

    /**
     * Replaces the first [expr] with its computed value, or with "" when nothing is found, then
     * recurses on the text after ']'. So "x[name]y" with name "N" becomes "xNy". A '[' without a
     * later ']' leaves the rest literal. Brackets do not nest: "[a[b]]" reads the expression "a[b"
     * and keeps the trailing "]".
     */
    private static String   updateWithXpathExpression( String s, IxbElement el )
        throws WTException
    {
        PP("updateWithXpathExpression s=<"+s+">");
        int              k2,k       = s.indexOf( XPATH_EXPR_BEGIN );
        if( k<0 ) return s;
        PP("  updateWithXpathExpression 01");
        k2                          = s.indexOf( XPATH_EXPR_END, k+1 );
        if( k2<0 ) return s;
        PP("  updateWithXpathExpression 02");
        String          xpath       = s.substring( k+1, k2 );
        PP("  updateWithXpathExpression 03 xpath=<"+xpath+">");
        String          s2          = computeXpathValue( xpath, el );
        if( s2==null ) s2           = "";
        PP("  updateWithXpathExpression 03");
        String          s1          = s.substring( 0, k );
        String          s3          = updateWithXpathExpression( s.substring( k2+1 ), el );
        PP("  updateWithXpathExpression 05 s1=<"+s1+",s2="+"<"+s2+",s3=<"+s3+">");

        s                           = s1+s2+s3;
        PP("updateWithXpathExpression res=<"+s+">");
        return s;
    }

    /**
     * Looks the expression up on el, then on each ancestor, stopping at the first non-null value.
     * At the root, an expression starting with the root's own tag and '/' gets one more try with
     * that prefix removed. For root "doc", "doc/name" becomes "name".
     */
    private static String computeXpathValue( String xpath, IxbElement el )
        throws WTException
    {
        PP("computeXpathValue started xpath=<"+xpath+", el="+el.getTag());
        String          s   = null;
        while( true )
        {
            s = el.getValue( xpath );
	    PP("  computeXpathValue xpath=<"+xpath+", el="+el.getTag()+", res=<"+s+">");
            if( s!=null ) break;
            IxbElement      el2 = el.getParent( );
            if( el2==null )
            {
                String          tag = el.getTag( );
                if( xpath.startsWith( tag+'/' ) )
                    s           = el.getValue( xpath.substring( tag.length()+1 ) );
                break;
            }
            el                    = el2;
        }
        PP("computeXpathValue res=<"+s+">");
        return s;
    }

    /**
     * Lists the parsed fields for the debug log; m_newTag and m_newDtd are not included.
     */
    public String toString()
    {
        return "wt.ixb.tuner.TunerCommand: m_command="+m_command+", m_path="+m_path
            +", m_tag="+m_tag+", m_oldValue="+m_oldValue + ", m_newValue="+m_newValue+", m_class="+m_class
            + ".";
    }

    /**
     * Sends every trace from this class to the developer log with a "TunerCommand: " prefix.
     */
    private static   void   PP( String s )
    {
        LogHelper.devLog( "TunerCommand: "+s );
    }
}
