// Stand-in for the host's entity property types: a JSON value stored under a key on an entity, and the results of reading and changing one.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

public interface EntityPropertyService {

	/** A property: its JSON value, key, entity id and entity name. */
	class EntityPropertyInput {
		private final String value;
		private final String propertyKey;
		private final Long entityId;
		private final String entityName;

		public EntityPropertyInput(String value, String propertyKey, Long entityId, String entityName) {
			this.value = value;
			this.propertyKey = propertyKey;
			this.entityId = entityId;
			this.entityName = entityName;
		}

		public String getValue() {
			return value;
		}

		public String getPropertyKey() {
			return propertyKey;
		}

		public Long getEntityId() {
			return entityId;
		}

		public String getEntityName() {
			return entityName;
		}
	}

	/** A checked property to store: valid when there are no errors and a property. */
	class SetPropertyValidationResult {
		private final ErrorCollection errorCollection;
		private final Option<EntityPropertyInput> entityPropertyInput;

		public SetPropertyValidationResult(ErrorCollection errorCollection, Option<EntityPropertyInput> entityPropertyInput) {
			this.errorCollection = errorCollection;
			this.entityPropertyInput = entityPropertyInput;
		}

		public boolean isValid() {
			return !errorCollection.hasAnyErrors() && entityPropertyInput.isDefined();
		}

		public Option<EntityPropertyInput> getEntityPropertyInput() {
			return entityPropertyInput;
		}
	}

	/** A checked property to delete. */
	class DeletePropertyValidationResult {
		private final ErrorCollection errorCollection;
		private final Option<EntityPropertyInput> entityProperty;

		public DeletePropertyValidationResult(ErrorCollection errorCollection, Option<EntityPropertyInput> entityProperty) {
			this.errorCollection = errorCollection;
			this.entityProperty = entityProperty;
		}

		public boolean isValid() {
			return !errorCollection.hasAnyErrors() && entityProperty.isDefined();
		}

		public Option<EntityPropertyInput> getEntityProperty() {
			return entityProperty;
		}
	}

	/** A property read or written: valid when found and without errors. */
	class PropertyResult {
		private final ErrorCollection errorCollection;
		private final Option<EntityPropertyInput> entityProperty;

		public PropertyResult(ErrorCollection errorCollection, Option<EntityPropertyInput> entityProperty) {
			this.errorCollection = errorCollection;
			this.entityProperty = entityProperty;
		}

		public boolean isValid() {
			return !errorCollection.hasAnyErrors() && entityProperty.isDefined();
		}

		public Option<EntityPropertyInput> getEntityProperty() {
			return entityProperty;
		}
	}
}
