package wt.content;

@SuppressWarnings("serial")
public class ContentRoleType extends _ContentRoleType {

	protected ContentRoleType() {}

	public static final ContentRoleType PRIMARY = toContentRoleType("PRIMARY");
	public static final ContentRoleType SECONDARY = toContentRoleType("SECONDARY");
	public static final ContentRoleType THUMBNAIL = toContentRoleType("THUMBNAIL");
	public static final ContentRoleType THUMBNAIL_SMALL = toContentRoleType("THUMBNAIL_SMALL");
	public static final ContentRoleType THUMBNAIL3D = toContentRoleType("THUMBNAIL3D");
	public static final ContentRoleType REGULAR = toContentRoleType("REGULAR");
	public static final ContentRoleType BUSINESS_JAR = toContentRoleType("BUSINESS_JAR");
	public static final ContentRoleType PRODUCT_VIEW_ED = toContentRoleType("PRODUCT_VIEW_ED");
	public static final ContentRoleType PRODUCT_VIEW_EDM = toContentRoleType("PRODUCT_VIEW_EDM");
	public static final ContentRoleType PRODUCT_VIEW_EDP = toContentRoleType("PRODUCT_VIEW_EDP");
}
