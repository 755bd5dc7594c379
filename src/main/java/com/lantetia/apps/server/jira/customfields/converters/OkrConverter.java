package com.lantetia.apps.server.jira.customfields.converters;

import com.lantetia.apps.server.jira.customfields.OkrTransport;

import java.util.Collection;

/**
 * An interface provides methods to convert from the objective transport to string.
 */
public interface OkrConverter {

	/**
	 * Gets the objective transport object from the given string value.
	 *
	 * @param value the value
	 * @return the objective transport object from the given string value.
	 */
	OkrTransport getObjectiveTransport(String value);

	/**
	 * Gets the collection of the objective transport object from the given comma separated string value.
	 *
	 * @param values the values - comma separated objective ids.
	 * @return the objective transport object collection from the given comma separated string value.
	 */
	Collection<OkrTransport> getObjectiveTransportFromString(String values);

}
