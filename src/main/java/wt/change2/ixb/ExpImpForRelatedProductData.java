package wt.change2.ixb;

public abstract class ExpImpForRelatedProductData extends ExpImpForChangeLink
{
}
