/*
 * Supplies the Chinese (China) locale variant of a resource bundle. The _zh_CN suffix follows the
 * standard Java resource bundle naming scheme for that locale. Each public String constant is a
 * lookup key, and its @RBEntry annotation carries the localized text for that key. Callers pass
 * the constant's string value, not the field name, so the value is the real key and must match the
 * key spelled in the base bundle named by @RBUUID. The class declares no methods and no mutable
 * state, only static final keys paired with annotation text. The entries do not depend on each
 * other, and several keys carry whole multi-sentence notices in a single string.
 */
package wt.clients.windchill;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.windchill.WindchillRB")
public final class WindchillRB_zh_CN extends WTListResourceBundle {
   
	/**
	 * About Windchill
	 */
	@RBEntry("\u5173\u4e8eWindchill")
    public static final String ABOUT_WINDCHILL = "aboutWindchill";

    /**
     * Company address
     */
    @RBEntry("Parametric Technology Corporation, 100 Sample Street, Springfield, MA 00000 USA")
    public static final String ADDRESS = "address";

    /**
     * The text is six digits with a leading zero, held as a string. A caller converting it with
     * Integer.parseInt would get 10505 and lose the zero, so it should be kept as text wherever
     * its exact form matters. The key endPageDate is camel-case while neighbours such as
     * dsuhistory are all lower-case, so copy keys exactly instead of deriving them from constant
     * names.
     */
    @RBEntry("010505")
    public static final String END_PAGE_DATE = "endPageDate";
 
    /**
     * Apache notice
     */
    @RBEntry("\u8be5\u4ea7\u54c1\u5185\u5305\u542b\u7531 Apache Software Foundation (http://www.apache.org/) \u5f00\u53d1\u7684\u8f6f\u4ef6\u3002")
    public static final String APACHE = "apache";    
    
    /**
     * Close
     */
    @RBEntry("\u5173\u95ed")
    public static final String CLOSE = "close";

    /**
     * Copyright message
     */
    @RBEntry("(C) Parametric Technology Corporation 2001  \u7248\u6743\u6240\u6709\uff0c\u4fdd\u7559\u6240\u6709\u6743\u5229\u3002")
    public static final String COPYRIGHT = "copyright";

    /**
     * Date code
     */
    @RBEntry("\u65e5\u671f\u4ee3\u7801")
    public static final String DATE_CODE = "dateCode";

    /**
     * DSU History
     */
    @RBEntry("DSU \u5386\u53f2\u8bb0\u5f55")
    public static final String DSU_HISTORY = "dsuhistory";

    /**
     * ClusterProven
     */
    @RBEntry("ClusterProven\u3001\u9ad8\u7ea7 ClusterProven \u548c ClusterProven \u8bbe\u8ba1\u662fInternational Business Machines Corporation \u5728\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\uff0c\u4ec5\u9650\u4e8e\u62e5\u6709\u8bb8\u53ef\u8bc1\u7684\u7528\u6237\u4f7f\u7528\u3002IBM Corporation \u4e0d\u5bf9\u5176\u8f6f\u4ef6\u4ea7\u54c1\u7684\u64cd\u4f5c\u63d0\u4f9b\u4efb\u4f55\u62c5\u4fdd\u548c\u4e49\u52a1\u3002")
    public static final String IBM = "ibm";

    /**
     * US Government Legend
     */
    @RBEntry("\u7f8e\u56fd\u653f\u5e9c\u6709\u9650\u6743\u5229\u8bf4\u660e")
    public static final String LEGEND = "legend";

    /**
     * Software license notice
     */
    @RBEntry("\u672c\u8f6f\u4ef6\u5728\u6709\u4e66\u9762\u8bb8\u53ef\u534f\u8bae\u7684\u6761\u4ef6\u4e0b\u63d0\u4f9b\uff0c\u5176\u4e2d\u5305\u62ec\u91cd\u8981\u7684\u5546\u4e1a\u79d8\u5bc6\u548c\u4e13\u5229\u4fe1\u606f\uff0c\u5e76\u53d7\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7248\u6743\u6cd5\u7684\u4fdd\u62a4\u3002\u672a\u7ecf Parametric Technology Corporation (PTC) \u4e8b\u5148\u4e66\u9762\u8bb8\u53ef\uff0c\u672c\u8f6f\u4ef6\u4e0d\u80fd\u4ee5\u4efb\u4f55\u5f62\u5f0f\u5728\u4efb\u4f55\u5a92\u4ecb\u4e2d\u590d\u5236\u6216\u53d1\u884c\u3001\u516c\u5f00\u81f3\u7b2c\u4e09\u65b9\uff0c\u6216\u8005\u4ee5\u4efb\u4f55\u8f6f\u4ef6\u8bb8\u53ef\u8bc1\u534f\u8bae\u6240\u4e0d\u5141\u8bb8\u7684\u65b9\u5f0f\u4f7f\u7528\u3002")
    public static final String LICENSE = "license";

    /**
     * No DSU History
     */
    @RBEntry("DSU \u5386\u53f2\u8bb0\u5f55\u4e0d\u53ef\u7528")
    public static final String NO_DSU_HISTORY = "nodsuhistory";

    /**
     * Oracle
     */
    @RBEntry("Oracle 8i \u8fd0\u884c\u4e2d\uff0c 2000 Oracle Corporation \u7248\u6743\u6240\u6709")
    public static final String ORACLE = "oracle";

    /**
     * Prosecution
     */
    @RBEntry("\u672a\u7ecf\u6388\u6743\u4f7f\u7528\u8f6f\u4ef6\u53ca\u5176\u6587\u6863\u53ef\u80fd\u5bfc\u81f4\u6c11\u4e8b\u8d54\u507f\u548c\u5211\u4e8b\u8bc9\u8bbc\u3002")
    public static final String PROSECUTION = "prosecution";

    /**
     * Rose 2000
     */
    @RBEntry("\u5305\u542b Rational Rose 2000 TM \u7248\u6743\u6240\u6709 &copy 1999 Rational Software Corporation ")
    public static final String RATIONAL = "rational";

    /**
     * Release
     */
    @RBEntry("\u53d1\u5e03")
    public static final String RELEASE = "release";

    /**
     * Rights
     */
    @RBEntry("\u4f9d\u636e FAR 12.212(a)-(b) (1995 \u5e74 10 \u6708)\u6216 DFARS 227.7202-1(a) \u548c 227.7202-3(a) (1995 \u5e74 6 \u6708)\uff0c\u672c\u6587\u6863\u4ee5\u53ca\u5176\u4e2d\u6240\u8ff0\u7684\u8f6f\u4ef6\u5c5e\u4e8e\u5546\u7528\u8ba1\u7b97\u673a\u6587\u6863\u548c\u8f6f\u4ef6\uff0c\u53ea\u5728\u6709\u9650\u5546\u4e1a\u8bb8\u53ef\u4e0b\u63d0\u4f9b\u7ed9\u653f\u5e9c\u3002\u5bf9\u4e8e\u4e0a\u8ff0\u6761\u6b3e\u89c4\u5b9a\u65e5\u671f\u4e4b\u524d\u201c\u653f\u5e9c\u201d\u83b7\u5f97\u7684\u6587\u6863\u8d44\u6599\u548c\u8f6f\u4ef6\uff0c\u5176\u4f7f\u7528\u3001\u590d\u5236\u6216\u516c\u5f00\u53d7\u5230DFARS 252.227-7013(1988 \u5e74 10 \u6708)\u4e2d\u201c\u6280\u672f\u8d44\u6599\u548c\u8ba1\u7b97\u673a\u8f6f\u4ef6\u6761\u6b3e\u6743\u5229\u201d(Rights in Technical Data and Computer Software Clause) \u4e0b\u7684 (c)(1)(ii) \u5b50\u6761\u6b3e\u6216FAR 52.227-19(c)(1)-(2) (1987 \u5e74 6 \u6708)\u4e2d\u201c\u5546\u7528\u8ba1\u7b97\u673a\u8f6f\u4ef6\u9650\u5236\u6743\u5229\u201d(Commercial Computer Software-Restricted Rights) \u6240\u9002\u7528\u9650\u5236\u6761\u4ef6\u7684\u7ea6\u675f\u3002")
    public static final String RIGHTS = "rights";

    /**
     * Search Engine Software
     */
    @RBEntry("\u5305\u542b Convera RetrievalWare\uff0c (C)  Convera Corporation \u7248\u6743\u6240\u6709")
    public static final String SEARCH_ENGINE = "searchEngine";

    /**
     * Symantec 
     */
    @RBEntry("\u5c5e\u4e8e WebGain Visual Cafe TM  * 1998 WebGain, Inc  (C)   \u7248\u6743\u6240\u6709")
    public static final String SYMANTEC = "symantec";

	/**
	 * Lookups use the key telnet. The whole notice, including file names and a web address written
	 * as plain ASCII among the escaped characters, is one literal, so any wording change means
	 * editing this single string. Unlike the entry under 3rdPartyInfo, it contains no HTML tags.
	 */
	@RBEntry("\u6d89\u53ca Java (TM) Telnet Applet (StatusPeer.java, TelnetIO.java, TelnetWrapper.java, TimedOutException.java)\uff0c1996, 97 Tomas K. Brandt, Peter Holm \u7248\u6743\u6240\u6709\uff0c\u5b83\u5728 GNU \u5e38\u89c4\u516c\u5171\u8bb8\u53ef\u8bc1\u4e0b\u91cd\u65b0\u53d1\u5e03 (http://www.gnu.org/copyleft/gpl.html)\u3002\u8be5\u8bb8\u53ef\u8bc1\u6765\u81ea\u539f\u7248\u6743\u6301\u6709\u8005\uff0c\u800c Applet \u4e0d\u63d0\u4f9b\u4efb\u4f55\u5f62\u5f0f\u7684\u62c5\u4fdd \u3002\u60a8\u53ef\u4ee5\u4ece\u4e0b\u5217\u7f51\u9875\u53d6\u5f97\u6e90\u4ee3\u7801\u7684\u526f\u672c: http://www.telnet-applet.example/jta/ [ \u6536\u8d39\u4e0d\u4f1a\u9ad8\u4e8e\u5b9e\u9645\u6267\u884c\u6e90\u5206\u53d1\u7684\u8d39\u7528\uff0c\u65b9\u6cd5\u662f\u5c06\u7535\u5b50\u90ae\u4ef6\u81f3 ________]\u3002  \u6e90\u4ee3\u7801\u5c06\u4e0e GNU \u5e38\u89c4\u516c\u5171\u8bb8\u53ef\u8bc1\u4e00\u8d77\u63d0\u4f9b\u3002")
    public static final String TELNET = "telnet";

    /**
     * The key gnugetopt is written lower-case and without the underscore the constant name has, so
     * callers must use the constant or this exact spelling. This text is plain ASCII with no
     * Unicode escapes, and Java accepts both forms in a string literal, so mixing styles across
     * entries changes nothing at run time.
     */
    @RBEntry("The Java Getopt.jar, copyright 1987-1997 Free Software Foundation, Inc.;  Java Port copyright 1998 by Daniel P. Wolfe (dwolfe@getopt-port.example),  is redistributed under the GNU Lesser Public License.  You may obtain a copy of the source code at   http://www.getopt-port.example/download.html.   The source code is likewise provided under the GNU Lesser Public License.")
    public static final String GNU_GETOPT = "gnugetopt";

    /**
     * One entry holds a notice of several sentences. Java translates Unicode escapes before it
     * parses the literal. A Unicode escape standing for a line feed or a double quote, inserted
     * here, would therefore end or break the string and stop the class from compiling. Use the
     * ordinary backslash escapes for those characters instead.
     */
    @RBEntry("PTC\uff0c\u4e00\u4e2a\u4ea7\u54c1\u5f00\u53d1\u516c\u53f8\uff0c  Pro/ENGINEER\uff0c Windchill \u548c \u6240\u6709 PTC \u4ea7\u54c1\u540d\u79f0\u548c\u5fbd\u6807\u90fd\u662f Parametric Technology Corporation \u548c\u5b83\u7684\u5206\u516c\u53f8\u5728\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807\u3002\u8fd9\u4e00\u901a\u77e5\u8bf4\u660e\uff0c\u5bf9\u4efb\u4f55\u5370\u5237\u54c1\u7684\u758f\u5ffd\u4e0d\u627f\u62c5\u4efb\u4f55\u8d23\u4efb,\u65e2\u4e0d\u63d0\u4f9b\u4e66\u9762\u901a\u77e5\u4e5f\u4e0d\u8c41\u514d\u4efb\u4f55\u6cc4\u5bc6\u3002\u8be5\u901a\u544a\u7684\u6709\u6548\u5e74\u5ea6\u81ea\u5de5\u4f5c\u5f00\u59cb\u7684\u5e74\u5ea6\u7b97\u8d77\u3002\u5176\u4ed6\u7684\u516c\u53f8\u540d\u79f0\u548c\u4ea7\u54c1\u540d\u79f0\u5747\u662f\u5176\u5404\u81ea\u6240\u6709\u8005\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002 Java \u548c\u6240\u6709 Java \u6807\u5fd7\u90fd\u662f Sun Microsystems, Inc. \u7684\u6ce8\u518c\u5546\u6807\u3002Oracle \u662f Oracle Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002 Windows \u548c Windows NT \u662f Microsoft Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002  \u5176\u4ed6\u6240\u6709\u54c1\u724c\u548c\u4ea7\u54c1\u540d\u79f0\u662f\u5176\u5404\u81ea\u6240\u6709\u8005\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002")
    public static final String TRADEMARK = "trademark";


    /**
     * The text is one space, not an empty string. String.isEmpty() on it returns false, while
     * trim() yields an empty string, so a caller testing whether there is anything to show must
     * trim first. Deleting the space would change that check's result.
     */
    @RBEntry(" ")
    public static final String XML = "xml";

    /**
     * Netscape Software
     */
    @RBEntry("(C)  1998 Netscape Communications Corporation \u7248\u6743\u6240\u6709\uff0c\u4fdd\u7559\u6240\u6709\u6743\u5229\u3002")
    public static final String NETSCAPE = "netscape";

    /**
     * The key docs is paired by name with docs2 below, but the two are separate entries. A caller
     * that wants both notices must look up each key and join the results itself. Nothing in this
     * class links or orders them.
     */
    @RBEntry("Parametric Technology Corporation (PTC) \u7684\u7528\u6237\u548c\u57f9\u8bad\u6587\u6863\u53d7\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7248\u6743\u6cd5\u7684\u4fdd\u62a4\uff0c\u5e76\u53d7\u8bb8\u53ef\u534f\u8bae\u7684\u7ea6\u675f\uff0c\u590d\u5236\u3001\u516c\u5f00\u53d1\u884c\u548c\u4f7f\u7528\u6b64\u6587\u6863\u53d7\u5230\u4e25\u683c\u9650\u5236\u3002PTC\u5141\u8bb8\u6709\u8bb8\u53ef\u534f\u8bae\u7684\u7528\u6237\u4ee5\u5370\u5237\u5f62\u5f0f\u590d\u5236\u672c\u6587\u6863\uff08\u5982\u679c\u8f6f\u4ef6\u5a92\u4ecb\u4e2d\u63d0\u4f9b\uff09\uff0c\u4f46\u4ec5\u9650\u4e8e\u6709\u8bb8\u53ef\u534f\u8bae\u7684\u7528\u6237\u6309\u7167\u5e94\u7528\u8f6f\u4ef6\u7684\u8bb8\u53ef\u534f\u8bae\u5c06\u8fd9\u4e9b\u590d\u5370\u4ef6\u7528\u4e8e\u5185\u90e8/\u4e2a\u4eba\u4f7f\u7528\u3002\u4efb\u4f55\u590d\u5370\u4ef6\u90fd\u5e94\u5305\u62ecPTC\u7248\u6743\u901a\u544a\u548c\u7531PTC\u63d0\u4f9b\u7684\u5176\u4ed6\u4e13\u5229\u901a\u544a\u3002\u672a\u7ecfPTC\u4e8b\u5148\u4e66\u9762\u8bb8\u53ef\uff0c\u672c\u6587\u6863\u4e0d\u5f97\u516c\u5f00\u3001\u8f6c\u8ba9\u3001\u4fee\u6539\uff0c\u6216\u7b80\u5316\u4e3a\u4efb\u4f55\u5f62\u5f0f\uff08\u5305\u62ec\u7535\u5b50\u5a92\u4ecb\uff09\uff0c\u4e5f\u4e0d\u5141\u8bb8\u4ee5\u4efb\u4f55\u624b\u6bb5\u4f20\u64ad\u3001\u516c\u5f00\u5c55\u793a\u6216\u51fa\u4e8e\u6b64\u76ee\u7684\u8fdb\u884c\u590d\u5236\u3002")
    public static final String DOCS = "docs";

    /**
     * The second, shorter notice sits under its own key, docs2. Rewording either docs or docs2
     * leaves the other untouched, so if the two are meant to read as one passage, keep them
     * consistent by hand.
     */
    @RBEntry("\u6b64\u5904\u6240\u63cf\u8ff0\u7684\u4fe1\u606f\u4ec5\u4f5c\u4e3a\u4e00\u822c\u4fe1\u606f\u63d0\u4f9b\uff0c\u5982\u6709\u66f4\u6539\u6055\u4e0d\u53e6\u884c\u901a\u77e5\uff0c\u5e76\u4e14\u4e0d\u80fd\u5c06\u5176\u89e3\u91ca\u4e3aPTC\u7684\u62c5\u4fdd\u6216\u627f\u8bfa\u3002\u672c\u6587\u6863\u4e2d\u5982\u6709\u9519\u8bef\u6216\u4e0d\u786e\u5207\u4e4b\u5904\uff0cPTC\u6982\u4e0d\u8d1f\u8d23\u3002")
    public static final String DOCS2 = "docs2";

    /**
     * rtmTitle is a heading-style entry that the naming ties to rtm below. tmTitle and patentTitle
     * hold the same escaped text, but each key keeps its own copy in the source, so editing one
     * title leaves the other two as they are.
     */
    @RBEntry("Parametric Technology Corporation\u53ca\u5176\u5b50\u516c\u53f8\u7684\u6ce8\u518c\u5546\u6807")
    public static final String RTM_TITLE = "rtmTitle";

    /**
     * The entire list of names is a single string, with the separators written inside the literal.
     * Adding or removing a name therefore means editing this text, not adding a constant. The
     * &middot sequences are HTML entity references, which only become symbols where the string is
     * rendered as HTML and otherwise show as typed.
     */
    @RBEntry("Advanced Surface Design\u3001Behavioral Modeling\u3001CADDS\u3001Computervision\u3001CounterPart\u3001Create &middot Collaborate &middot Control\u3001EPD\u3001EPD.Connect\u3001Expert Machinist\u3001Flexible Engineering\u3001GRANITE\u3001HARNESSDESIGN\u3001Info*Engine\u3001InPart\u3001MECHANICA\u3001Optegra\u3001Parametric Technology\u3001Parametric Technology Corporation\u3001PartSpeak\u3001PHOTORENDER\u3001Pro/DESKTOP\u3001Pro/E\u3001Pro/ENGINEER\u3001Pro/HELP\u3001 Pro/INTRALINK\u3001Pro/MECHANICA\u3001Pro/TOOLKIT\u3001Product First\u3001Product Development Means Business\u3001 Product Makes the Company\u3001PTC\u3001PTC \u5fbd\u6807\u3001 PT/Products\u3001Shaping Innovation\u3001The Way to Product First \u548c Windchill\u3002")
    public static final String RTM = "rtm";

    /**
     * tmTitle is a separate key with text matching rtmTitle. Because each key owns its own entry,
     * this locale can give the two headings different wording later without any code change.
     */
    @RBEntry("Parametric Technology Corporation\u53ca\u5176\u5b50\u516c\u53f8\u7684\u6ce8\u518c\u5546\u6807")
    public static final String TM_TITLE = "tmTitle";

    /**
     * Like rtm, a long list of names kept in one literal with separators inside the string. It
     * also contains &middot entity references, which need an HTML renderer to display as symbols.
     * Keep the list as one entry, since callers read it through the single key tm.
     */
    @RBEntry("3DPAINT\u3001Associative Topology Bus\u3001AutobuildZ\u3001CDRS\u3001CV\u3001CVact\u3001CVaec\u3001CVdesign\u3001CV-DORS\u3001CVMAC\u3001CVNC\u3001CVToolmaker\u3001EDAcompare\u3001EDAconduit\u3001DataDoctor\u3001DesignSuite\u3001DIMENSION III\u3001Distributed Services Manager\u3001DIVISION\u3001e/ENGINEER\u3001eNC Explorer\u3001Expert Framework\u3001Expert MoldBase\u3001Expert Toolmaker\u3001Harmony\u3001InterComm\u3001InterComm Expert\u3001InterComm EDAcompare\u3001InterComm EDAconduit\u3001ISSM\u3001KDiP\u3001Knowledge Discipline in Practice\u3001Knowledge System Driver\u3001ModelCHECK\u3001MoldShop\u3001NC Builder\u3001Pro/ANIMATE\u3001Pro/ASSEMBLY\u3001Pro/CABLING\u3001Pro/CASTING\u3001Pro/CDT\u3001Pro/CMM\u3001Pro/COLLABORATE\u3001Pro/COMPOSITE\u3001Pro/CONCEPT\u3001Pro/CONVERT\u3001Pro/DATA for PDGS\u3001Pro/DESIGNER\u3001Pro/DETAIL\u3001Pro/DIAGRAM\u3001Pro/DIEFACE\u3001Pro/DRAW\u3001Pro/ECAD\u3001Pro/ENGINE\u3001Pro/FEATURE\u3001Pro/FEM-POST\u3001Pro/FICIENCY\u3001Pro/FLY-THROUGH\u3001Pro/HARNESS\u3001Pro/INTERFACE\u3001Pro/LANGUAGE\u3001Pro/LEGACY\u3001Pro/LIBRARYACCESS\u3001Pro/MESH\u3001Pro/Model.View\u3001Pro/MOLDESIGN\u3001Pro/NC-ADVANCED\u3001Pro/NC-CHECK\u3001Pro/NCMILL\u3001Pro/NCPOST\u3001Pro/NC-SHEETMETAL\u3001Pro/NC-TURN\u3001Pro/NC-WEDM\u3001Pro/NC-Wire EDM\u3001 Pro/NETWORK ANIMATOR\u3001Pro/NOTEBOOK\u3001Pro/PDM\u3001Pro/PHOTORENDER\u3001Pro/PIPING\u3001Pro/PLASTIC ADVISOR\u3001Pro/PLOT\u3001Pro/POWER DESIGN\u3001Pro/PROCESS\u3001Pro/REPORT\u3001Pro/REVIEW\u3001 Pro/SCAN-TOOLS\u3001Pro/SHEETMETAL\u3001Pro/SURFACE\u3001Pro/VERIFY\u3001Pro/Web.Link\u3001Pro/Web.Publish\u3001Pro/WELDING\u3001ProductView\u3001PTC Precision\u3001Routed Systems Designer Shrinkwrap\u3001Simple &middot Powerful &middot Connected\u3001The Product Development Company\u3001Wildfire\u3001Windchill DynamicDesignLink\u3001Windchill PartsLink\u3001Windchill PDMLink\u3001Windchill ProjectLink \u548c Windchill SupplyLink\u3002")
    public static final String TM = "tm";

    /**
     * The key patentTitle is camel-case. Resource bundle keys are ordinary case-sensitive strings,
     * so patenttitle or PatentTitle would not match this entry.
     */
    @RBEntry("Parametric Technology Corporation\u53ca\u5176\u5b50\u516c\u53f8\u7684\u6ce8\u518c\u5546\u6807")
    public static final String PATENT_TITLE = "patentTitle";

    /**
     * The key patentDesc holds a sentence whose final colon is plain ASCII placed after the
     * escaped characters. Everything between the quotes, punctuation and spaces included, is
     * returned as the value.
     */
    @RBEntry("\u6b64\u5916\uff0c\u7f8e\u56fd\u4ee5\u5916\u540c\u7b49\u4e13\u5229\u53ef\u80fd\u4f1a\u53d1\u5e03\u6216\u4ecd\u5728\u5904\u7406\u4e2d\u3002\u8bf7\u4e0e PTC \u8054\u7cfb\u83b7\u5f97\u66f4\u591a\u4fe1\u606f:")
    public static final String PATENT_DESC = "patentDesc";

    /**
     * A short label under the key patentRegNoTitle. Like the other camel-case keys, it must be
     * spelled exactly as in the base bundle for lookups to reach it.
     */
    @RBEntry("\u6ce8\u518c\u53f7\u7801")
    public static final String PATENT_REG_NO_TITLE = "patentRegNoTitle";

    /**
     * A short label under the key patentIssueDateTitle. It is independent of the label above even
     * though the two keys share the patent prefix.
     */
    @RBEntry("\u53d1\u884c\u65e5\u671f")
    public static final String PATENT_ISSUE_DATE_TITLE = "patentIssueDateTitle";

    /**
     * The key begins with a digit, which a string key allows but a Java identifier does not. The
     * constant name therefore spells the prefix out as THIRD_PARTY. Code should use the constant,
     * or the exact string 3rdPartyTmTitle, rather than a name built from the field.
     */
    @RBEntry("\u7b2c\u4e09\u65b9\u5546\u6807")
    public static final String THIRD_PARTY_TM_TITLE = "3rdPartyTmTitle";

    /**
     * The key 3rdPartyTm holds a notice of many sentences in one literal. It ends with a space
     * before the closing quote, and that space is part of the value. A caller that trims the text,
     * or appends more directly after it, will see the difference.
     */
    @RBEntry("Adobe \u662f Adobe Systems \u7684\u6ce8\u518c\u5546\u6807\u3002Advanced ClusterProven\u3001ClusterProven \u548c ClusterProven \u8bbe\u8ba1\u662f International Business Machines Corporation \u5728\u7f8e\u56fd\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002IBM Corporation \u4e0d\u62c5\u4fdd\u4e5f\u4e0d\u5bf9\u6b64\u8f6f\u4ef6\u4ea7\u54c1\u7684\u64cd\u4f5c\u8d1f\u8d23\u3002AIX \u662f IBM Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002Allegro\u3001Cadence \u548c Concept \u662f Cadence Design Systems, Inc. \u7684\u6ce8\u518c\u5546\u6807\u3002Apple\u3001Mac\u3001Mac OS \u548c Panther \u662f Apple Computer, Inc.\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002AutoCAD \u548c Autodesk Inventor \u662f Autodesk, Inc.\u7684\u6ce8\u518c\u5546\u6807\u3002Baan \u662f Baan Company \u7684\u6ce8\u518c\u5546\u6807\u3002CADAM \u548c CATIA \u662f Dassault Systemes \u7684\u6ce8\u518c\u5546\u6807\u3002COACH \u662f CADTRAIN, Inc. \u7684\u5546\u6807\u3002DOORS \u662f Telelogic AB \u7684\u6ce8\u518c\u5546\u6807\u3002FLEXlm \u662f Macrovision Corporation \u7684\u5546\u6807\u3002Geomagic \u662f Raindrop Geomagic, Inc \u7684\u6ce8\u518c\u5546\u6807\u3002EVERSYNC\u3001GROOVE\u3001GROOVEFEST\u3001GROOVE.NET\u3001GROOVE NETWORKS\u3001iGROOVE\u3001PEERWARE \u548c\u4ea4\u7ec7\u73af\u5fbd\u6807\u662f Groove Networks, Inc \u7684\u5546\u6807\u3002Helix \u662f Microcadam, Inc. \u7684\u5546\u6807\u3002HOOPS \u662f Tech Soft America, Inc.\u7684\u6ce8\u518c\u5546\u6807\u3002HP-UX \u662f\u6ce8\u518c\u5546\u6807\uff1bTru64 \u662f Hewlett-Packard Company \u7684\u6ce8\u518c\u5546\u6807\u3002I-DEAS\u3001Metaphase\u3001Parasolid\u3001SHERPA\u3001Solid Edge \u548c Unigraphics \u662f Electronic Data Systems Corporation (EDS) \u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002InstallShield \u662f InstallShield Software Corporation \u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807\u548c\u670d\u52a1\u5546\u6807\u3002Intel \u662f Intel Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002IRIX \u662f Silicon Graphics, Inc.\u7684\u6ce8\u518c\u5546\u6807\u3002LINUX \u662f Erik Lund \u7684\u6ce8\u518c\u5546\u6807\uff1bMatrixOne \u662f MatrixOne, Inc.\u7684\u5546\u6807\u3002Mentor Graphics \u548c Board Station \u662f Mentor Graphics Corporation \u7684\u6ce8\u518c\u5546\u6807\uff1b3D Design\u3001AMPLE \u548c Design Manager \u662f Mentor Graphics Corporation \u7684\u5546\u6807\u3002MEDUSA \u548c STHENO \u662f CAD Schroer GmbH \u7684\u5546\u6807\u3002Microsoft\u3001Microsoft Project\u3001Windows\u3001Windows \u5fbd\u6807\u3001Windows NT\u3001Visual Basic \u548c Visual Basic \u5fbd\u6807\u662f Microsoft Corporation \u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807\u3002Netscape \u548c Netscape N \u548c\u8f6e\u8239\u9a7e\u9a76\u76d8 \u5fbd\u6807\u662f\u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807\u3002Oracle \u662f Oracle Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002OrbixWeb \u662f IONA Technologies PLC.\u7684\u6ce8\u518c\u5546\u6807\u3002PDGS \u662f Ford Motor Company \u7684\u6ce8\u518c\u5546\u6807\u3002RAND \u662f RAND Worldwide \u7684\u5546\u6807\u3002 Rational Rose \u662f Rational Software Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002RetrievalWare \u662f Convera Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002RosettaNet \u548c Partner Interface Process \u53ca PIP \u5206\u522b\u662f\u201cRosettaNet\u201d \uff08\u4e00\u4e2a\u975e\u8425\u5229\u7ec4\u7ec7\uff09\u7684\u5546\u6807\u548c\u6ce8\u518c\u5546\u6807\u3002SAP \u548c R/3 \u662f SAP AG Germany \u7684\u6ce8\u518c\u5546\u6807\u3002SolidWorks \u662f SolidWorks Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002\u6240\u6709 SPARC \u5546\u6807\u90fd\u5177\u6709\u8bb8\u53ef\u8bc1\uff0c\u800c\u4e14\u662f SPARC International, Inc. \u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002\u5177\u6709 SPARC \u5546\u6807\u7684\u4ea7\u54c1\u57fa\u4e8e Sun Microsystems, Inc. \u5f00\u53d1\u7684\u4f53\u7cfb\u7ed3\u6784\u3002Sun\u3001Sun Microsystems\u3001Sun \u5fbd\u6807\u3001Solaris\u3001UltraSPARC\u3001Java \u548c\u6240\u6709\u57fa\u4e8e Java \u7684\u6807\u5fd7\u53ca\u201cThe Network is the Computer\u201d\u662f Sun Microsystems, Inc.\u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002TIBCO\u3001TIBCO Software\u3001TIBCO ActiveEnterprise\u3001TIBCO Designer\u3001TIBCO Enterprise for JMS\u3001 TIBCO Rendezvous\u3001TIBCO Turbo XML \u548c TIBCO BusinessWorks \u662f TIBCO Software Inc. \u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002WebEx \u662f WebEx Communications, Inc. \u7684\u5546\u6807\u3002 ")
    public static final String THIRD_PARTY_TM = "3rdPartyTm";

    /**
     * Another digit-prefixed key, 3rdPartyInfoTitle, written out as THIRD_PARTY in the constant
     * name. Its text is short and plainly a heading by naming, paired with the long entry that
     * follows.
     */
    @RBEntry("\u7b2c\u4e09\u65b9\u6280\u672f\u4fe1\u606f")
    public static final String THIRD_PARTY_INFO_TITLE = "3rdPartyInfoTitle";

    /**
     * Unlike most entries, this one contains HTML: <br> line breaks and anchor tags whose href
     * runs a JavaScript window.open call. The text displays as intended only where it is rendered
     * as HTML, and elsewhere the tags show as raw characters. Inside the Java literal, double
     * quotes are written as \" and attribute values use single quotes. Keep both conventions when
     * editing, or the literal ends early and the class no longer compiles.
     */
    @RBEntry("\u67d0\u4e9b PTC \u8f6f\u4ef6\u4ea7\u54c1\u5305\u542b\u6709\u4f7f\u7528\u6743\u7684\u7b2c\u4e09\u65b9\u6280\u672f\u3002Rational Rose 2000E \u662f Rational Software Corporation \u62e5\u6709\u7248\u6743\u7684\u8f6f\u4ef6\u3002RetrievalWare \u662f Convera Corporation \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\u3002VisTools library \u662f Visual Kinematics, Inc. (VKI) \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\uff0c\u5176\u4e2d\u5305\u542b\u5c5e\u4e8e VKI \u7684\u91cd\u8981\u5546\u4e1a\u79d8\u5bc6\u4fe1\u606f\u3002HOOPS graphics system \u662f Tech Soft America, Inc. \u62e5\u6709\u7248\u6743\u548c\u4e13\u5229\u7684\u8f6f\u4ef6\u4ea7\u54c1\u3002G-POST \u8f6f\u4ef6\u4e3a Intercim \u7248\u6743\u6240\u6709\uff0c\u4e5f\u662f Intercim \u7684\u6ce8\u518c\u5546\u6807\u3002VERICUT \u662f CGTech \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\uff0c\u4e14\u4e3a CGTech \u6ce8\u518c\u5546\u6807\u3002Pro/PLASTIC ADVISOR \u91c7\u7528\u4e86 Moldflow \u7684\u6280\u672f\u3002Moldflow \u662f Moldflow Corporation \u7684\u6ce8\u518c\u5546\u6807\u3002<br>MainWin Dedicated Libraries \u662f Mainsoft Corporation \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\u3002\u67d0\u4e9b\u7279\u5b9a\u7684\u8f6f\u4ef6\u7531 TIBCO Software Inc. \u63d0\u4f9b\u3002Pro/Web.Publish \u6a21\u5757\u4e2d\u7684 JPEG \u56fe\u50cf\u8f93\u51fa\u5728\u90e8\u5206\u7a0b\u5ea6\u4e0a\u662f\u4ee5\u72ec\u7acb\u7684 JPEG Group \u4e3a\u57fa\u7840\u7684\u3002DFORMD.DLL \u662f Compaq Computer Corporation \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\uff0c\u4e0d\u5141\u8bb8\u7ecf\u9500\u3002METIS \u7531\u660e\u5c3c\u82cf\u8fbe\u5927\u5b66\u7684 Henry Calder \u548c Ravi Anand \u7814\u53d1\uff0c\u8be6\u7ec6\u4fe1\u606f\u53ef\u4ece <A HREF='javascript:var a=window.open(\"http://www.metis-lib.example/metis\")'>http://www.metis-lib.example/metis</A> \u83b7\u5f97\u3002METIS \u4e3a (c)1997 University of Minnesota \u8463\u4e8b\u4f1a\u7248\u6743\u6240\u6709\u3002LightWork Libraries \u7248\u6743\u5f52 1990 -2001 LightWork Design \u6240\u6709\u3002Visual Basic for Applications \u548c Internet Explo \u662f Microsoft Corporation \u62e5\u6709\u7248\u6743\u7684\u8f6f\u4ef6\u3002<br>Parasolid (c) UGS Corp. Windchill Info*Engine Server \u5305\u542b\u652f\u6301 Java \u7248\u672c\u7684 IBM XML Parser \u548c\u652f\u6301 XSL \u7248\u672c\u7684 IBM Lotus\u3002\u5f39\u51fa\u5f0f\u65e5\u5386\u7ec4\u4ef6\u7684\u7248\u6743\u5f52 (c) 1998 Netscape Communications Corporation \u6240\u6709\u3002\u4fdd\u7559\u6240\u6709\u6743\u5229\u3002TECHNOMATIX \u8f6f\u4ef6\u53d7\u7248\u6743\u6cd5\u4fdd\u62a4\uff0c\u5e76\u5305\u542b Technomatix Technologies Ltd.\u516c\u53f8\u7684\u4e13\u6709\u4fe1\u606f\u3002TIBCO ActiveEnterprise\u3001TIBCO Designer\u3001TIBCO Enterprise for JMS\u3001TIBCO Rendezvous\u3001TIBCO Turbo XML\u3001<br>TIBCO BusinessWorks \u7531 TIBCO Software Inc.\u63d0\u4f9b\u3002\u201cPowered by Groove\u201d\u6280\u672f\u7531 Groove Networks, Inc. \u63d0\u4f9b\u3002\u201cPowered by WebEx\u201d\u6280\u672f\u7531 WebEx Communications, Inc.\u63d0\u4f9b\u3002Oracle 8i run-time \u548c Oracle 9i run-time \u662f 2002-2003 Oracle Corporation \u7248\u6743\u6240\u6709\u3002\u5176\u4e2d\u63d0\u4f9b\u7684 Oracle \u7a0b\u5e8f\u53d7\u4f7f\u7528\u8bb8\u53ef\u8bc1\u9650\u5236\uff0c\u4ec5\u80fd\u4e0e\u9644\u5e26\u8fd9\u4e9b\u7a0b\u5e8f\u7684 PTC \u8f6f\u4ef6\u4e00\u8d77\u4f7f\u7528\u3002Apache Server\u3001Tomcat\u3001Xalan\u3001Xerces \u548c Jakarta \u662f Apache Software Foundation <A HREF='javascript:var a=window.open(\"http://www.apache.org/\")'>http://www.apache.org</A>\u5f00\u53d1\u7684\u6280\u672f\u548c\u62e5\u6709\u7248\u6743\u7684\u8f6f\u4ef6 \u2013 \u5176\u4f7f\u7528\u53d7 Apache \u8bb8\u53ef\u8bc1\u7684\u6761\u6b3e\u548c\u9650\u5236\u7684\u7ea6\u675f:<A HREF='javascript:var a=window.open(\"http://www.apache.org\")'>http://www.apache.org</A>\u3002Adobe Acrobat Reader \u548c Adobe Distiller \u662f Adobe Systems Inc. \u7248\u6743\u6240\u6709\u7684\u8f6f\u4ef6\uff0c\u5e76\u53d7 Adobe \u968f\u5176\u4ea7\u54c1\u6240\u63d0\u4f9b\u7684 Adobe \u6700\u7ec8\u7528\u6237\u8bb8\u53ef\u534f\u8bae\u9650\u5236\u3002UnZip ((c) 1990-2001 Info-ZIP\uff0c\u4fdd\u7559\u6240\u6709\u6743\u5229)\u6309\u201c\u73b0\u72b6\u201d\u63d0\u4f9b\uff0c\u4e0d\u9644\u6709\u4efb\u4f55\u5f62\u5f0f\u7684\u62c5\u4fdd\u3002\u8981\u83b7\u5f97\u5b8c\u6574\u7684 Info-ZIP \u8bb8\u53ef\u8bc1\uff0c\u8bf7\u53c2\u9605 <A HREF='javascript:var a=window.open(\"ftp://ftp.info-zip.org/pub/infozip/license.html\")'>ftp://ftp.info-zip.org/pub/infozip/license.html</A>\u3002Java(TM) Telnet Applet\uff08StatusPeer.java\u3001TelnetIO.java\u3001TelnetWrapper.java \u548c TimedOutException.java\uff09\uff0c\u7248\u6743\u6240\u6709 (c) 1996\u300197 Tomas K. Brandt \u548c Peter Holm\uff0c\u4f9d\u636e GNU General Public License \u91cd\u65b0\u53d1\u884c\u3002\u672c\u8bb8\u53ef\u8bc1\u53d1\u653e\u7ed9\u539f\u59cb\u7248\u6743\u6301\u6709\u8005\uff0cApplet \u4e0d\u63d0\u4f9b\u4efb\u4f55\u5f62\u5f0f\u7684\u62c5\u4fdd\u3002\u60a8\u53ef\u4ee5\u5728\u4e0b\u5217\u7f51\u9875\u4e0a\u83b7\u5f97Applet \u6e90\u4ee3\u7801\u7684\u526f\u672c: <A HREF='javascript:var a=window.open(\"http://www.telnet-applet.example/jta\")'>http://www.telnet-applet.example/jta</A> ( \u5176\u6536\u8d39\u4f4e\u4e8e\u5b9e\u9645\u5b9e\u65bd\u6e90\u53d1\u884c\u7684\u6210\u672c)\uff0c\u8bf7\u53d1\u9001\u4e00\u4e2a\u7535\u5b50\u90ae\u4ef6\u81f3 tbrandt@telnet-applet.example \u6216 pholm@telnet-applet.example \u3002\u60a8\u53ef\u4ee5\u9009\u53d6\u4efb\u4e00\u79cd\u53d1\u884c\u65b9\u6cd5\u3002\u540c\u6837\uff0c\u8be5\u6e90\u4ee3\u7801\u4e5f\u4f9d\u636e GNU General Public License \u63d0\u4f9b\u3002GTK+ -GIMP Toolkit \u6839\u636e GNU Library General Public License (LGPL) \u6388\u6743\u8bb8\u53ef\u3002\u6e90\u4ee3\u7801\u7684\u526f\u672c\u53ef\u5728 <A HREF='javascript:var a=window.open(\"http://www.gtk.org\")'>http://www.gtk.org</A> \u83b7\u5f97\u3002\u8be5\u526f\u672c\u540c\u6837\u4f9d\u636e GNU LGPL \u63d0\u4f9b\u3002Zlib software \u7248\u6743\u6240\u6709 (c) 1995-2002 Pierre Lamont \u548c Simon Reeve\u3002\u8be5\u4ea7\u54c1\u53ef\u80fd\u5305\u62ec Victor Hale (vhale@crypto-lib.example) \u6240\u5199\u7684\u52a0\u5bc6\u8f6f\u4ef6\u3002OmniORB \u4f9d\u636e GNU \u7684\u6761\u6b3e\u548c\u6761\u4ef6\u53d1\u884c\u3002Java Getopt.jar \u7248\u6743\u6240\u6709 1987-1997 Free Software Foundation, Inc.\uff1bJava Port \u7248\u6743\u6240\u6709 1998 Daniel P. Wolfe (dwolfe@getopt-port.example)\uff0c\u4f9d\u636e GNU LGPL \u91cd\u65b0\u53d1\u884c\u3002\u60a8\u53ef\u4ee5\u4ece\u4e0b\u5217\u7f51\u7ad9\u5f97\u5230\u6e90\u4ee3\u7801\u7684\u526f\u672c:<A HREF='javascript:var a=window.open(\"http://www.getopt-port.example/download.html\")'>http://www.getopt-port.example/download.html</A>\u3002\u8be5\u6e90\u4ee3\u7801\u540c\u6837\u4f9d\u636eGNU LGPL \u53d1\u884c\u3002\u8be5\u4ea7\u54c1\u53ef\u80fd\u5305\u62ec OpenSSL Project \u4e3a\u914d\u5408 OpenSSL Toolkit \u4f7f\u7528\u6240\u5f00\u53d1\u7684\u8f6f\u4ef6\u3002<A HREF='javascript:var a=window.open(\"http://www.openssl.org/\")'>http://www.openssl.org</A>: \u7248\u6743\u6240\u6709 (c)<br>1998-2003 The OpenSSL Project\u3002\u4fdd\u7559\u6240\u6709\u6743\u5229\u3002\u8be5\u4ea7\u54c1\u53ef\u80fd\u5305\u62ec Victor Hale (vhale@crypto-lib.example) \u6240\u5199\u7684\u52a0\u5bc6\u8f6f\u4ef6\u3002Gecko \u548cMozilla \u90e8\u5206\u4f9d\u636eMozilla Public License \u7248\u672c1.1\uff0c\u5b83\u4f4d\u4e8e <A HREF='javascript:var a=window.open(\"http://www.mozilla.org/MPL/\")'>http://www.mozilla.org/MPL</A>\u3002\u4f9d\u636e Mozilla Public License(MPL) \u53d1\u884c\u7684\u8f6f\u4ef6\u4ee5\u201c\u73b0\u6709\u72b6\u51b5\u201d\u4e3a\u57fa\u7840\u53d1\u884c\uff0c\u4e0d\u9644\u6709\u4efb\u4f55\u5f62\u5f0f\u7684\u4fdd\u8bc1\uff0c\u5305\u62ec\u660e\u786e\u7684\u6216\u9690\u542b\u7684\u3002\u8bf7\u53c2\u9605 MPL \u4ee5\u53d6\u5f97\u6307\u5b9a\u8bed\u8a00\u7684\u7ba1\u7406\u6743\u5229\u548c\u9650\u5236\u3002Mozilla \u65e5\u6587\u672c\u5730\u5316\u7ec4\u4ef6\u53d7 Netscape \u516c\u5171\u8bb8\u53ef\u7248\u672c 1.1 \u9650\u5236 (<A HREF='javascript:var a=window.open(\"http://www.mozilla.org/NPL/\")'>http://www.mozilla.org/NPL</A>)\u3002\u4f9d\u636e Netscape Public License (NPL) \u53d1\u884c\u7684\u8f6f\u4ef6\u4ee5\u201c\u73b0\u6709\u72b6\u51b5\u201d\u4e3a\u57fa\u7840\u53d1\u884c\uff0c\u4e0d\u9644\u6709\u4efb\u4f55\u5f62\u5f0f\u7684\u4fdd\u8bc1\uff0c\u5305\u62ec\u660e\u786e\u7684\u6216\u9690\u542b\u7684\u3002\uff08\u6709\u5173\u7279\u5b9a\u8bed\u8a00\u7684\u7ba1\u7406\u6743\u5229\u548c\u9650\u5236\uff0c\u8bf7\u53c2\u89c1 NPL\uff09\u3002\u539f\u59cb\u4ee3\u7801\u662f Mozilla Communicator \u5ba2\u6237\u7aef\u4ee3\u7801\uff0c\u53d1\u5e03\u4e8e 1998 \u5e74 3 \u6708 31 \u65e5\u3002\u539f\u59cb\u4ee3\u7801\u7684\u6700\u521d\u5f00\u53d1\u8005\u662f Netscape Communications Corporation\u3002\u5bf9\u4e8e Netscape \u521b\u5efa\u7684\u90e8\u5206\uff0c\u7248\u6743\u6240\u6709 (c) 1998 Netscape Communications Corporation\u3002\u4fdd\u7559\u6240\u6709\u6743\u5229\u3002\u53c2\u4e0e\u8005\u5305\u62ec:Hiro Tanabe (htanabe@l10n.example)\u3001Kenji Morita (kmorita@l10n.example)\u3001Akira Ishida (aishida@l10n.example)\u3001Shin Okada (sokada@mail.example)\u3002iCal4j (c) 2005, Oliver Grant \u7248\u6743\u6240\u6709\u3002")
    public static final String THIRD_PARTY_INFO = "3rdPartyInfo";

    /**
     * Simple label under the key installedAssemblies. Like every entry here, it is returned
     * exactly as written, with no formatting placeholders to fill in.
     */
    @RBEntry("\u5df2\u5b89\u88c5\u7684\u7a0b\u5e8f\u96c6")
    public static final String INSTALLED_ASSEMBLIES = "installedAssemblies";

    /**
     * The key softwareAbout is read separately from aboutWindchill near the top of the class. The
     * two are distinct entries, so changing one heading does not change the other.
     */
    @RBEntry("\u8f6f\u4ef6\u201c\u5173\u4e8e\u201d\u5bf9\u8bdd\u6846")
    public static final String SOFTWARE_ABOUT = "softwareAbout";

}
