package com.lantetia.apps.server.jira.customfields.converters;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.jira.customfields.ObjectiveTransport;
import com.lantetia.apps.server.jira.customfields.OkrTransport;
import com.lantetia.apps.service.ObjectiveService;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * An implementation class of the {@link com.lantetia.apps.server.jira.customfields.converters.OkrConverter} interface.
 * It provides methods to convert from the objective transport to string and DB storage backends.
 * The converted values stored in the database are of the format ID###attribute.
 */
@Component
public class OkrConverterImpl implements OkrConverter{

	/**
	 * Instantiates a new okr converter impl.
	 *
	 * @param objService the objective service
	 * @param i18nHelper the i18n helper
	 */
	@Inject
	public OkrConverterImpl (final ObjectiveService objService, final I18nHelper i18nHelper) {
		this.objService = objService;
		this.i18nHelper = i18nHelper;
	}
	
	/**  Objective related service. */
	private final ObjectiveService objService;
	
    /**  The I 18 n. */
    private final I18nHelper i18nHelper;
    
    /**  Replacement text for escaped commas in the input values. */
    private static final String COMMA_REPLACEMENT = "&#44;";
    
    /* (non-Javadoc)
     * @see com.lantetia.apps.server.jira.customfields.converters.OkrConverter#getObjectiveTransport(java.lang.String)
     */
    @Override
	public OkrTransport getObjectiveTransport(final String dbValue) {
		// Null, empty or whitespace-only input means no value, so null is returned instead of a
		// validation error.
		if (StringUtils.isBlank(dbValue)) {
			return null;
		}
		OkrTransport objTra = null;
		try {
			// The stored format is ID###attribute, e.g. "42###title" gives id "42" and attribute
			// "title". Input without "###" makes indexOf return -1, so substring throws and the
			// catch below turns it into a validation error.
			final String idStr = dbValue.substring(0, dbValue.indexOf("###"));
			final String attribute = dbValue.substring(dbValue.indexOf("###") + "###".length());
			// A non-numeric id such as "abc" becomes 0 instead of throwing, so it fails at the
			// lookup instead of at parsing.
			final Long id = NumberUtils.toLong(idStr);
			final ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
			// The cycle converter config is set so that the objective's cycle is loaded; the
			// transport below reads the cycle's id, title and status.
			objConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
			final Optional<Objective> objOpt = objService.findByObjectiveId(null, id, objConverterConfig);
			if (!objOpt.isPresent()) {
				// This message carries the id, but the catch below also catches it and rethrows
				// with the generic message that has no id.
				throw new FieldValidationException(
						i18nHelper.getText("com.lantetia.apps.okrs.custom.field.picker.errors.objnotfound", id));
			}
			final Objective obj = objOpt.get();
			objTra = new ObjectiveTransport(obj.getId(), obj.getTitle(), obj.getType(), obj.getStartDate(),
					obj.getDueDate(), obj.getProgress(), obj.getStatus(), obj.getConfStatus(), obj.getConfScore(),
					obj.getObjectiveCycle().getId(), obj.getObjectiveCycle().getTitle(),
					obj.getObjectiveCycle().getStatus(), attribute, false);
		} catch (final Exception e) {
			throw new FieldValidationException(
					i18nHelper.getText("com.lantetia.apps.okrs.custom.field.picker.errors.objnotfound"));
		}

		return objTra;
	}

    /* (non-Javadoc)
     * @see com.lantetia.apps.server.jira.customfields.converters.OkrConverter#getObjectiveTransportFromString(java.lang.String)
     */
    @Override
	public Collection<OkrTransport> getObjectiveTransportFromString (final String value) {
		Collection<String> valuesToAdd = null;
		// Change escaped comma "\," to some replacement character text "&#44;" (or
		// something equivalently unlikely).
		final String[] parts = StringUtils.split(StringUtils.replace(value, "\\,", COMMA_REPLACEMENT), ",");

		if (parts != null) {
			valuesToAdd = new ArrayList<>(parts.length);
			for (final String s : parts) {
				// Change the replacement text back to comma.
				final String idStr = StringUtils.replace(s, COMMA_REPLACEMENT, ",").trim();
				valuesToAdd.add(idStr);
			}
		}
		// A null value reaches here as a null list, which yields an empty collection.
		return convertStringToObjectiveTransport(valuesToAdd);
	}

	/**
	 * Convert set of string to set of objective transport.
	 *
	 * @param ids the ids
	 * @return the collection
	 */
	private Collection<OkrTransport> convertStringToObjectiveTransport (final Collection<String> ids) {
        // Null means the input string was null.
        if (ids == null) {
            return Collections.emptyList();
        }

        // A set is used, so entries that compare equal under OkrTransport's equals are kept once
        // and the input order is not kept.
        final Set<OkrTransport> result = new HashSet<OkrTransport>();

        for (final String id : ids) {
            try {
				// Blank entries return null and are skipped; unknown or malformed ones throw and
				// are dropped, so the result can be smaller than the input.
				final OkrTransport obj = getObjectiveTransport(id);
				if (obj != null) {
					result.add(obj);
				}
            } catch (final FieldValidationException e) {
                // Do nothing - the value is invalid as an okr
            }
        }

        return result;
    }

}
