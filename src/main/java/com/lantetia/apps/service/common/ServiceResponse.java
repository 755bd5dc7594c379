/*
 * Carries a result value together with validation errors, so a service method can return either
 * data or error messages in one object. Every error method delegates to an internal
 * ValidationResult. setInstance, addError and addErrorMessage return this so they can be chained,
 * as in return response.addErrorMessage(...).
 */
package com.lantetia.apps.service.common;

import com.lantetia.apps.vo.ValidationResult;

import java.util.Collection;
import java.util.Map;

public class ServiceResponse<T> {

    private T instance;

    /**
     * Created with the response, so error checks never meet a null result, even on a fresh
     * response.
     */
    private ValidationResult validationResult = new ValidationResult();

    public T getInstance() {
        return instance;
    }

    public ServiceResponse<T> setInstance( T value ) {
        this.instance = value;

        return this;
    }

    public boolean hasAnyErrors() {
        return validationResult.hasAnyErrors();
    }

    public Collection<String> getErrorMessages() {
        return validationResult.getErrorMessages();
    }

    public Map<String, Object> getErrors() {
        return validationResult.getErrors();
    }

    public ServiceResponse<T> addError( String key, Object errorMessage ) {
        validationResult.addError( key, errorMessage );

        return this;
    }

    public void addErrors( Map<String, Object> errors ) {
        validationResult.addErrors( errors );
    }

    public ServiceResponse<T> addErrorMessage(String errorMessage ) {
        validationResult.addErrorMessage( errorMessage );

        return this;
    }

    public void addErrorMessages( Collection<String> errorMessage ) {
        validationResult.addErrorMessages( errorMessage );
    }

    /**
     * Static factory that lets the caller's declared type fix T, e.g. ServiceResponse<Map<String,
     * String>> r = ServiceResponse.createInstance().
     */
    public static <T> ServiceResponse<T> createInstance() {
        return new ServiceResponse<T>();
    }

    /**
     * Returns the internal object itself, so errors added through it show up in this response.
     */
    public ValidationResult getValidationResult() {
        return validationResult;
    }

}
