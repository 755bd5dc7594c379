// Stand-in for the host's template rendering failure.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

    public RenderingException(Throwable cause) {
        super(cause);
    }
}
