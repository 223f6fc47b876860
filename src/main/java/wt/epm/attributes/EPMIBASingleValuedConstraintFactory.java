/*
 * For change operations only, this factory adds a single-valued constraint to every instance-based
 * attribute of a type instance whose type is, or descends from, EPMObject, ModelItem or
 * ModelItemLink. The two array overloads and the overload without attribute identifiers all end up
 * in the single-container method with explicit identifiers, which does all the checks. For each
 * qualifying attribute it builds a fresh constraint container with one entry, keyed by a runtime
 * constraint identifier. That container is then installed on the attribute container, or merged
 * into the one already there. Exceptions are logged, not rethrown.
 */
package wt.epm.attributes;

import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ApplicationTypeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ChangeOperationIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintTypeIdentifier;
import com.ptc.core.meta.common.impl.WCApplicationIdentifier;
import com.ptc.core.meta.common.impl.WCApplicationTypeIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ConstraintData;
import com.ptc.core.meta.container.common.ConstraintFactory;
import com.ptc.core.meta.container.common.StandardMetaContainerFactory;
import com.ptc.core.meta.container.common.impl.SingleAttributeConstraintBindingRule;
import com.ptc.core.meta.container.common.impl.SingleValuedConstraint;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.epm.EPMObject;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.log4j.LogR;
import wt.type.TypedUtility;

/**
 * This class provides single-valued constraints for instance based attributes of EPMObject, ModelItem and
 * ModelItemLink on change operations.
 *
 */

public class EPMIBASingleValuedConstraintFactory implements ConstraintFactory {
    
	/**
	 * Application type name; the application type identifier below is built from it and goes into
	 * every constraint identifier.
	 */
	public static final String SYSTEM = "com.ptc.windchill";

    private static final ApplicationTypeIdentifier APPLICATION_TYPE_IDENTIFIER = new WCApplicationTypeIdentifier(SYSTEM);
    
    /**
     * Binding rule class name, used as the first part of every runtime constraint type identifier
     * this factory creates.
     */
    private static final String SINGLE_ATT_CONSTRAINT_BIND_RULE_CLS_NAME=SingleAttributeConstraintBindingRule.class.getName();
    
    private static final ApplicationIdentifier APPLICATION_IDENTIFIER = new WCApplicationIdentifier(null, APPLICATION_TYPE_IDENTIFIER);
    
    /**
     * Resolved once when the class loads; constrain tests descent from these, so subtypes qualify
     * as well.
     */
    private static TypeIdentifier EPMOBJECT= TypedUtility.getTypeIdentifier(EPMObject.class);
    private static TypeIdentifier MODELITEM = TypedUtility.getTypeIdentifier(ModelItem.class);
    private static TypeIdentifier MODELITEMLINK = TypedUtility.getTypeIdentifier(ModelItemLink.class);
    
    /**
     * Enforcement rule passed to getConstraintIdentifier: the SingleValuedConstraint class name.
     */
    private static String enforcementRule=SingleValuedConstraint.class.getName();
    
    private static final Logger logger = LogR.getLogger(EPMIBASingleValuedConstraintFactory.class.getName());

    
    @Override
    public void constrain(AttributeContainer[] containers, AttributeTypeIdentifier[] identifiers,
            OperationIdentifier identifier) {
        
        // Each container gets the same attribute identifiers; this loop has no try, so a null
        // array throws here.
        for(AttributeContainer container: containers){
            constrain(container,identifiers,identifier);
        }
    }
    
    @Override
    public void constrain( AttributeContainer container, AttributeTypeIdentifier[] identifiers, OperationIdentifier identifier){
        try{
            // Other operations and containers that are not TypeInstances are returned unchanged.
            if(identifier instanceof ChangeOperationIdentifier && container != null && container instanceof TypeInstance ) {
                // A definition identifier that is not a TypeIdentifier throws ClassCastException,
                // which the catch below logs.
                TypeIdentifier definitionIdentifier = (TypeIdentifier) ((TypeInstance) container).getIdentifier().getDefinitionIdentifier();
                if(logger.isTraceEnabled()){
                    logger.trace("TypeIdentifier : "+ definitionIdentifier);
                }
                if(definitionIdentifier.isDescendedFrom(EPMOBJECT) || definitionIdentifier.isDescendedFrom(MODELITEM) || definitionIdentifier.isDescendedFrom(MODELITEMLINK)){
                    for(AttributeTypeIdentifier attributeIdentifier : identifiers){
                        // Only instance-based attributes are constrained; any other identifier
                        // kind is skipped.
                        if (attributeIdentifier instanceof InstanceBasedAttributeTypeIdentifier) {
                            // Read again for every attribute rather than once before the loop.
                            ConstraintContainer constraintContainer = container.getConstraintContainer();
                            if(logger.isTraceEnabled()){
                                logger.trace("Attribute's ConstraintContainer  before proccessing in constrain : "+ constraintContainer);
                            }
                            // A new container holding only this attribute's constraint, so merging
                            // it adds exactly one entry.
                            ConstraintContainer newContainer = StandardMetaContainerFactory.getInstance().newConstraintContainer(new HashMap<>(), new HashMap<>());
                            ConstraintData data = new ConstraintData(null, attributeIdentifier);
                            // For an attribute named "weight", the key combines the binding rule
                            // class name, the SingleValuedConstraint class name and "weight".
                            newContainer.put(getConstraintIdentifier(attributeIdentifier.getAttributeName(), enforcementRule), data);
                            // With no container yet, the new one is installed as it is; otherwise
                            // it is merged so that existing constraints are kept.
                            if (constraintContainer == null) {
                                constraintContainer = newContainer;
                                container.setConstraintContainer(constraintContainer);
                            } else {
                              constraintContainer.merge(newContainer);    
                            }
                            if (logger.isTraceEnabled()) {
                                logger.trace("Merged  ConstraintContainer : "+ constraintContainer);
                            }
                        }
                    }   
                }
            }  
        }catch(Exception e){
            // The failure is only logged; constraints added to earlier attributes before the
            // exception stay in place.
            logger.error(e.getLocalizedMessage(),e);
        }
        
        
    }

    private ConstraintIdentifier getConstraintIdentifier(String attributeName, String ruleName){
        RuntimeConstraintTypeIdentifier identifier = new RuntimeConstraintTypeIdentifier(SINGLE_ATT_CONSTRAINT_BIND_RULE_CLS_NAME, ruleName, attributeName, APPLICATION_TYPE_IDENTIFIER);
        // The application identifier was built with a null first argument, and null is also passed
        // here for the middle argument.
        return( new RuntimeConstraintIdentifier(identifier, null, APPLICATION_IDENTIFIER));
    }

    @Override
    public void constrain(AttributeContainer container, OperationIdentifier identifier) {
        // Constrains all of the container's attributes; the container must not be null, because it
        // is used before the null check in the delegate.
        constrain(container, container.getAttributeTypeIdentifiers(), identifier);
       
    }


    @Override
    public void constrain(AttributeContainer[] containers, OperationIdentifier identifier) {
        // A null element fails here, outside the try of the delegated method.
        for(AttributeContainer container: containers){
            constrain( container,  container.getAttributeTypeIdentifiers(), identifier);
        }
       
       
    }
    
   

}
