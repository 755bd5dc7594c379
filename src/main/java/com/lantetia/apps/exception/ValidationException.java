/*
 * Unchecked exception whose only payload is a ValidationResult; no message reaches the superclass,
 * so getMessage returns null and callers read getMessages instead.
 */
package com.lantetia.apps.exception;

import com.lantetia.apps.vo.ValidationResult;

public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 6190357620177179115L;

    private ValidationResult messages;

    public ValidationException(ValidationResult messages){
       this.messages = messages;
    }

    public ValidationResult getMessages() {
        return messages;
    }


}
