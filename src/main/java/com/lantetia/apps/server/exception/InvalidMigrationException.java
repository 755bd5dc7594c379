/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.lantetia.apps.server.exception;

public class InvalidMigrationException extends RuntimeException {
	private static final long serialVersionUID = 5536496970186143214L;

	public InvalidMigrationException(final String msg) {
		super(msg);
	}
}
