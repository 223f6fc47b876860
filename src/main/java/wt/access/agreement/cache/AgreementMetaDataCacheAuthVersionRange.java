/*
 * Captures, from an AgreementAuthorizedObject, the view, version series and version range that an
 * agreement authorizes, and decides whether a given SecurityLabeled object falls inside them. The
 * constructor copies six values through the setters. isInVersionRange then checks the series, the
 * view, the start bound and the end bound in that order. equals and hashCode both use all six
 * fields, so two ranges built from the same values match.
 */
package wt.access.agreement.cache;

import java.io.Serializable;
import java.util.Objects;

import org.apache.log4j.Logger;

import wt.access.AccessControlSurrogate;
import wt.access.SecurityLabeled;
import wt.access.agreement.AgreementAuthorizedObject;
import wt.access.agreement.AgreementSeriesUnmatchedException;
import wt.access.agreement.AgreementServerUtilities;
import wt.fc.ObjectIdentifier;
import wt.log4j.LogR;
import wt.series.MultilevelSeries;
import wt.series.SeriesException;
import wt.util.WTException;
import wt.vc.VersionControlException;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;

public class AgreementMetaDataCacheAuthVersionRange implements Serializable {

    private static final String CLASSNAME =
            AgreementMetaDataCacheAuthVersionRange.class.getName();
    private static Logger logger =
            LogR.getLogger(CLASSNAME);

    /**
     * Null means no view restriction; otherwise the accessed object must be view-managed and sit
     * in the view with this id.
     */
    private Long viewObjectID = null;
    /**
     * Used both to check the accessed object's master series and to build every MultilevelSeries
     * value compared in isInVersionRange.
     */
    private String authObjSeriesName = null;
    private String versionRangeStart = null;
    private String versionRangeEnd = null;
    /**
     * The start and end types choose how each bound is checked in isInVersionRange; both stay 0
     * when nothing is copied in.
     */
    private int versionRangeStartType = 0;
    private int versionRangeEndType = 0;


    public AgreementMetaDataCacheAuthVersionRange(AgreementAuthorizedObject agrAuthObj) throws WTException {
        // With a null agreement object every field keeps its default: null ids and strings, and
        // type 0.
        if (agrAuthObj != null) {
            setViewObjectID(agrAuthObj.getViewObjOidId());
            setAuthObjSeriesName(agrAuthObj.getAuthObjSeriesName());
            setVersionRangeStart(agrAuthObj.getVersionRangeStart());
            setVersionRangeEnd(agrAuthObj.getVersionRangeEnd());
            setVersionRangeStartType(agrAuthObj.getVersionRangeStartType());
            setVersionRangeEndType(agrAuthObj.getVersionRangeEndType());
        }
    }

    public Long getViewObjectID() {
        return viewObjectID;
    }

    public void setViewObjectID(Long viewObjectID) {
        this.viewObjectID = viewObjectID;
    }

    public String getAuthObjSeriesName() {
        return authObjSeriesName;
    }

    public void setAuthObjSeriesName(String authObjSeriesName) {
        this.authObjSeriesName = authObjSeriesName;
    }

    public String getVersionRangeStart() {
        return versionRangeStart;
    }

    public void setVersionRangeStart(String versionRangeStart) {
        this.versionRangeStart = versionRangeStart;
    }

    public String getVersionRangeEnd() {
        return versionRangeEnd;
    }

    public void setVersionRangeEnd(String versionRangeEnd) {
        this.versionRangeEnd = versionRangeEnd;
    }

    public int getVersionRangeStartType() {
        return versionRangeStartType;
    }

    public void setVersionRangeStartType(int versionRangeStartType) {
        this.versionRangeStartType = versionRangeStartType;
    }

    public int getVersionRangeEndType() {
        return versionRangeEndType;
    }

    public void setVersionRangeEndType(int versionRangeEndType) {
        this.versionRangeEndType = versionRangeEndType;
    }

    public boolean isInVersionRange(SecurityLabeled accObj)
            throws SeriesException, VersionControlException, AgreementSeriesUnmatchedException {
        // Surrogates skip the series equality check below, and a series failure for them is
        // reported as a mismatch instead of being rethrown.
        boolean accObjIsTwin = accObj instanceof AccessControlSurrogate;
        Class accObjClass = AgreementServerUtilities.getImplementingClass(accObj);
        // -- this method is not interested in this object
        if (!Versioned.class.isAssignableFrom(accObjClass)) {
            return true;
        }
        VersionIdentifier vi = ((Versioned) accObj).getVersionIdentifier();
        // -- Verify the series still matches the one the agreement was authorized with
        if (!accObjIsTwin) {
            String accObjSeries = (((Versioned) accObj).getMaster()).getSeries();
            // A null stored series name also fails here, so a non-surrogate Versioned object can
            // pass only when a series is set.
            if (authObjSeriesName == null || !authObjSeriesName.equals(accObjSeries)) {
                logger.error("isInVersionRange: MultilevelSeries null or changed.\nSecurityLabeled series is: " + accObjSeries + "; expected: " + authObjSeriesName);
                throw new AgreementSeriesUnmatchedException(authObjSeriesName,accObjSeries);
            }
        }
        // -- The object does not qualify if it is not in the view that the agreement represents
        boolean viewsQualify = true;
        // With a view id set, an object that is not ViewManageable, or one in another view,
        // returns false before any version is compared.
        if (viewObjectID != null) {
            viewsQualify = false;
            if (ViewManageable.class.isAssignableFrom(accObjClass)) {
                // Compares the unboxed numeric ids, so equal ids held in distinct Long objects
                // still match.
                Long viewID = ((ObjectIdentifier) ((ViewManageable) accObj).getView().getKey()).getId();
                viewsQualify = viewObjectID.longValue() == viewID.longValue();
            }
        }
        if (!viewsQualify) {
            return false;
        }
        // -- Verify start version
        boolean versionRangeStartQualifies = false;
        boolean versionRangeEndQualifies = false;
        try {
            MultilevelSeries startV;
            // Type 0 requires the object's version to be at or above versionRangeStart in the
            // stored series, and a null start then fails. Type 10 accepts any version. Any other
            // type leaves the start unqualified, so the result is false.
            switch (versionRangeStartType) {
                case 0:
                    if (versionRangeStart != null) {
                        startV = MultilevelSeries.newMultilevelSeries(authObjSeriesName, versionRangeStart);
                        String vvalue = vi.getValue();
                        // Both values are parsed in the stored series, so a version that this
                        // series cannot parse raises SeriesException.
                        MultilevelSeries accV = MultilevelSeries.newMultilevelSeries(authObjSeriesName, vvalue);
                        if (accV.greaterThan(startV) ||
                                accV.equals(startV)) {
                            versionRangeStartQualifies = true;
                        }
                    }
                    break;
                case 10:
                    versionRangeStartQualifies = true;
            }
            // -- verify end version
            MultilevelSeries endV;
            // Mirrors the start check: type 0 needs the version at or below versionRangeEnd, type
            // 20 accepts any version, and other types fail.
            switch (versionRangeEndType) {
                case 0:
                    if (versionRangeEnd != null) {
                        endV = MultilevelSeries.newMultilevelSeries(authObjSeriesName, versionRangeEnd);
                        String vvalue = vi.getValue();
                        MultilevelSeries accV = MultilevelSeries.newMultilevelSeries(authObjSeriesName, vvalue);
                        if (accV.lessThan(endV) ||
                                accV.equals(endV)) {
                            versionRangeEndQualifies = true;
                        }
                    }
                    break;
                case 20:
                    versionRangeEndQualifies = true;
            }
        } catch (SeriesException e) {
            // Report a series mismatch if a twin is in play - the series has changed since authorization
            if (accObjIsTwin) {
                logger.error("isInVersionRange: MultilevelSeries could not be created for an AccessControlSurrogate.\nAgreementAuthorizedObject series is: " + authObjSeriesName);
                // The object's real series is not known here, so an empty string is passed in its
                // place.
                throw new AgreementSeriesUnmatchedException(authObjSeriesName,"");
            } else {
                // For ordinary objects the series was already checked equal above, so the parse
                // failure is passed to the caller unchanged.
                throw e;
            }
        }
        // Worked case: start type 10 with end type 0 and end value E admits exactly the versions
        // at or below E in the series; with both types 0 and a null end, nothing is in range.
        boolean inVersionRange = versionRangeStartQualifies && versionRangeEndQualifies;
        return inVersionRange;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgreementMetaDataCacheAuthVersionRange)) {
            return false;
        }
        AgreementMetaDataCacheAuthVersionRange authObj = (AgreementMetaDataCacheAuthVersionRange) obj;
        boolean isEqual = false;
        // All six fields take part, compared null-safely, matching the fields that hashCode folds
        // in.
        if (Objects.equals(viewObjectID, authObj.viewObjectID) &&
                Objects.equals(authObjSeriesName, authObj.authObjSeriesName) &&
                Objects.equals(versionRangeStart, authObj.versionRangeStart) &&
                Objects.equals(versionRangeEnd, authObj.versionRangeEnd) &&
                versionRangeStartType == authObj.versionRangeStartType &&
                versionRangeEndType == authObj.versionRangeEndType){
            isEqual = true;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Folds each field in turn with its own multiplier; with every field null or 0 the result
        // runs 1*3=3, then 15, 105, 1155, 15015 and 255255.
        int result = 1;
        result = result * 3 + Objects.hashCode(viewObjectID);
        result = result * 5 + Objects.hashCode(authObjSeriesName);
        result = result * 7 + Objects.hashCode(versionRangeStart);
        result = result * 11 + Objects.hashCode(versionRangeEnd);
        result = result * 13 + (new Integer(versionRangeStartType)).hashCode();
        result = result * 17 + (new Integer(versionRangeEndType)).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Dumps all six fields one per line for logging.
        StringBuilder sb = new StringBuilder();
        sb.append("AgreementMetaDataCacheAuthVersionRange:\n");
        sb.append("  viewObjId:                     " + viewObjectID + "\n");
        sb.append("  authObjSeriesName:             " + authObjSeriesName + "\n");
        sb.append("  versionRangeStart:             " + versionRangeStart + "\n");
        sb.append("  versionRangeEnd:               " + versionRangeEnd + "\n");
        sb.append("  versionRangeStartType:         " + versionRangeStartType + "\n");
        sb.append("  versionRangeEndType:           " + versionRangeEndType + "\n");
        return sb.toString();
    }
}
