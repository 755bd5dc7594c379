/*
 * Stores one user's value for one profile attribute, with separate slots for a string, an integer,
 * long text and a date. The attribute reference type is left generic so that each implementation
 * picks its own attribute class.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;

import java.time.LocalDate;

/**
 * A is the type of the linked profile attribute, chosen by the implementing class.
 */
public interface ProfileAttributeValue<A> extends Auditable{
	
	public final static String ENTITY_NAME= "profile_attribute_values";
	
	public final static String ID = "id";
	public final static String USER_ID = "user_id";
	public final static String PROFILE_ATTRIBUTE_ID = "profile_attribute_id";
	public final static String STRING_VALUE = "string_value";
	public final static String NUMBER_VALUE = "number_value";
	public final static String TEXT_VALUE = "text_value";
	public final static String DATE_VALUE = "date_value";

	public Long getId();
	
	public User getUser();
	public void setUser(User user);
	
	public A getProfileAttribute();
	public void setProfileAttribute(A profileAttribute);
	
	/**
	 * Typed slots that match the four value columns. The number here is an Integer and the date a
	 * LocalDate, while ProfileAttribute uses Double and java.util.Date for its per-user values.
	 */
	public String getStringValue();
	public void setStringValue(String stringValue);
	
	public Integer getNumberValue();
	public void setNumberValue(Integer numberValue);
	
	public String getTextValue();
	public void setTextValue(String textValue);
	
	public LocalDate getDateValue();
	public void setDateValue(LocalDate dateValue);
}
