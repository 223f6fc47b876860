package wt.epm.navigator.relationship;

import wt.epm.EPMDocument;
import wt.epm.navigator.Configuration;
import wt.epm.structure.EPMMemberLink;

/**
 * The EPMMemberLink links of CAD documents, from an assembly to the iterations of its members that
 * the configuration picks, or from a member to the assemblies that use it; annotated links are
 * navigated as they stand.
 */
public class MemberLinks extends LinkRelationship {
	private final boolean fromMembers;
	private final NavigateAnnotationMode annotationMode;

	public MemberLinks(Configuration configuration, boolean fromMembers, NavigateAnnotationMode annotationMode) {
		super(EPMDocument.class, EPMDocument.class, EPMMemberLink.class);
		setConfiguration(configuration);
		this.fromMembers = fromMembers;
		this.annotationMode = annotationMode;
	}

	public MemberLinks(Configuration configuration, boolean fromMembers) {
		this(configuration, fromMembers, NavigateAnnotationMode.ANNOTATED);
	}

	protected MemberLinks(MemberLinks another) {
		super(another);
		this.fromMembers = another.fromMembers;
		this.annotationMode = another.annotationMode;
	}

	@Override
	public MemberLinks duplicate() {
		return new MemberLinks(this);
	}

	@Override
	protected Boolean isSeedAtRoleA() {
		return Boolean.valueOf(!fromMembers);
	}

	@Override
	protected String optionsToString() {
		return super.optionsToString() + ", fromMembers=" + fromMembers + ", annotationMode=" + annotationMode;
	}
}
