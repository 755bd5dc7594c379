/*
 * Groups marker annotations that MapStruct uses as qualifiers to choose between several mapping
 * methods with the same source and target types. A mapping names one through qualifiedBy, as
 * TeamMapper does with CompleteUserTranslator, and only candidates carrying that annotation are
 * then considered. CLASS retention keeps the annotations in class files for the annotation
 * processor, but they are not visible through reflection at run time.
 */
package com.lantetia.apps.server.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mapstruct.Qualifier;

public interface Qualifiers {
    
    /**
     * Targets types, so it marks a whole mapper class or interface rather than a single method.
     */
    @Qualifier @Target(ElementType.TYPE) @Retention(RetentionPolicy.CLASS)
    public @interface UserTranslator {
        
    }
    
    /**
     * Method-level qualifier; this and the other method-targeted annotations below can be placed
     * only on methods, and the compiler rejects them on a type.
     */
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface CompleteUserTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortUserTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface TinyUserTranslator {
        
    }
    
    /**
     * Type-level like UserTranslator, so it marks a whole mapper.
     */
    @Qualifier @Target(ElementType.TYPE) @Retention(RetentionPolicy.CLASS)
    public @interface TeamTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface CompleteTeamTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortTeamTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortLeaveApplicationTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortFeedbackTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortCalendarTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortFormTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface MicroFormTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortObjectiveKeyResultTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortFormTemplateTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortWorkflowTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface CompleteDistributionTranslator {
        
    }
    
    @Qualifier @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS)
    public @interface ShortDistributionUserTranslator {
        
    }
    
}
