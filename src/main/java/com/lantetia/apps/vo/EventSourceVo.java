/*
 * Holds one event source's id, company, name, i18n key and component id. populate copies any
 * EventSource into a new instance, and equals/hashCode compare every field except companyId.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.event.EventSource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Value-object form of an EventSource: a kind of calendar event, with its i18n key and the
 * component that supplies its data.
 */
public class EventSourceVo implements EventSource, Serializable {

	/**
	 * Altering this value makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = -3387526425713001428L;

	private Long id;
	private Long companyId;
	private String name;
	private String i18nKey;
	private String componentId;

	public EventSourceVo() {
		super();
	}

	/**
	 * Passes a null id, for a source that has not been given one yet.
	 */
	public EventSourceVo(Long companyId, String name, String i18nKey, String componentId) {
		this(companyId, null, name, i18nKey, componentId);
	}

	/**
	 * companyId comes before id, the reverse of DesignationVo. Both are Long, so swapped arguments
	 * still compile and silently store wrong values.
	 */
	public EventSourceVo(Long companyId, Long id, String name, String i18nKey, String componentId) {
		super();
		this.companyId = companyId;
		this.id = id;
		this.name = name;
		this.i18nKey = i18nKey;
		this.componentId = componentId;
	}






	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getI18nKey() {
		return i18nKey;
	}

	public void setI18nKey(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/**
	 * A copy of the given event source; null gives null.
	 */
	public static EventSourceVo populate(EventSource source) {
		if (source == null) {
			return null;
		}
		// Passes companyId first to match the five-argument constructor's order.
		return new EventSourceVo(source.getCompanyId(), source.getId(), source.getName(), source.getI18nKey(),
				source.getComponentId());
	}

	/**
	 * Leaves out companyId, like equals. Two sources from different companies with the same id,
	 * name, key and component therefore hash and compare as equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, name, i18nKey, componentId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same class, so this never equals another EventSource implementation
		// with identical values, unlike DesignationVo's instanceof test.
		if (obj == null || getClass() != obj.getClass())
			return false;
		EventSourceVo other = (EventSourceVo) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(i18nKey, other.i18nKey) && Objects.equals(componentId, other.componentId);
	}
}
