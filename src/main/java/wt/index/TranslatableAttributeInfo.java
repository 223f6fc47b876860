/*
 * Describes one translatable attribute by bundling five type identifiers: the translated
 * attribute, its source attribute, a query-based association, a target-language attribute and a
 * translated-text attribute. Equality and hashing look only at the attribute names of the
 * translated and source identifiers, so the other three never affect them. The setters change
 * those compared fields in place, so an instance used as a hash key must not have transATI or
 * sourcATI changed while stored.
 */
package wt.index;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.QueryBasedAssociationTypeIdentifier;

public class TranslatableAttributeInfo {

	@Override
	public int hashCode() {
		// Mixes the two name hashes with the usual multiplier 31; with both identifiers null the
		// result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		// A null identifier adds 0, and Objects.hashCode also gives 0 for a null name, so both
		// cases hash alike.
		result = prime * result + ((sourcATI == null) ? 0 : java.util.Objects.hashCode(sourcATI.getAttributeName()));
		result = prime * result + ((transATI == null) ? 0 : java.util.Objects.hashCode(transATI.getAttributeName()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so a subclass instance is never equal to a plain
		// instance.
		if (getClass() != obj.getClass())
			return false;
		TranslatableAttributeInfo other = (TranslatableAttributeInfo) obj;
		// attributes are compared by attribute name only
		if(transATI==null){
			if(other.transATI!=null)
				return false;
		}else if(other.transATI==null || !transATI.getAttributeName().equals(other.transATI.getAttributeName())){
			return false;
		}
		if (sourcATI == null) {
			if (other.sourcATI != null)
				return false;
		}else if(other.sourcATI==null || !sourcATI.getAttributeName().equals(other.sourcATI.getAttributeName())){
			return false;
		}
		return true;
	}

	private AttributeTypeIdentifier transATI;
	private AttributeTypeIdentifier sourcATI;
	private QueryBasedAssociationTypeIdentifier transQba;
	private AttributeTypeIdentifier targetLang;
	private AttributeTypeIdentifier translatedText;

	public TranslatableAttributeInfo(AttributeTypeIdentifier transATI, AttributeTypeIdentifier sourcATI,
			QueryBasedAssociationTypeIdentifier transQba, AttributeTypeIdentifier targetLang,
			AttributeTypeIdentifier translatedText) {
		super();
		this.transATI = transATI;
		this.sourcATI = sourcATI;
		this.transQba = transQba;
		this.targetLang = targetLang;
		this.translatedText = translatedText;
	}

	public AttributeTypeIdentifier getTransATI() {
		return transATI;
	}

	/**
	 * Changing this or setSourcATI changes equals and hashCode results for this instance.
	 */
	public void setTransATI(AttributeTypeIdentifier transATI) {
		this.transATI = transATI;
	}

	public AttributeTypeIdentifier getSourcATI() {
		return sourcATI;
	}

	public void setSourcATI(AttributeTypeIdentifier sourcATI) {
		this.sourcATI = sourcATI;
	}

	public QueryBasedAssociationTypeIdentifier getTransQba() {
		return transQba;
	}

	public void setTransQba(QueryBasedAssociationTypeIdentifier transQba) {
		this.transQba = transQba;
	}

	public AttributeTypeIdentifier getTargetLang() {
		return targetLang;
	}

	public void setTargetLang(AttributeTypeIdentifier targetLang) {
		this.targetLang = targetLang;
	}

	public AttributeTypeIdentifier getTranslatedText() {
		return translatedText;
	}

	public void setTranslatedText(AttributeTypeIdentifier translatedText) {
		this.translatedText = translatedText;
	}

}
