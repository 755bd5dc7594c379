package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.vo.AuditableVo;

/**
 * The Class ProfileAttributeOptionVo.
 */
public class ProfileAttributeOptionVo extends AuditableVo implements ProfileAttributeOption {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5273063298896944847L;

	/** The id. */
	private Long id;
	
	/** The disabled. */
	private Boolean disabled;
	
	/** The sequence number. */
	private int sequenceNumber;
	
	/** The value. */
	private String value;
	
	/** The profile attribute id. */
	private Long profileAttributeId;
	
	/** The profile attribute. */
	private ProfileAttributeVo profileAttribute;

	/** The company id. */
	private Long companyId;

	/**
	 * Instantiates a new profile attribute option vo.
	 */
	public ProfileAttributeOptionVo(){}
	
	/**
	 * Instantiates a new profile attribute option vo.
	 *
	 * @param sequenceNumber the sequence number
	 * @param value the value
	 */
	public ProfileAttributeOptionVo(int sequenceNumber, String value) {
		// Sets only the order and the text. Id, disabled, company id and both attribute fields
		// stay null.
		this.sequenceNumber = sequenceNumber;
		this.value = value;
	}
	
	/**
	 * Instantiates a new profile attribute option vo.
	 *
	 * @param id the id
	 * @param disabled the disabled
	 * @param sequenceNumber the sequence number
	 * @param value the value
	 * @param profileAttributeId the profile attribute id
	 */
	public ProfileAttributeOptionVo(Long id, Boolean disabled, int sequenceNumber, String value, Long profileAttributeId) {
		// Sets only the attribute id. The profileAttribute reference stays null, so
		// getProfileAttribute returns null for options built this way.
		this.id = id;
		this.disabled = disabled;
		this.sequenceNumber = sequenceNumber;
		this.value = value;
		this.profileAttributeId = profileAttributeId;
	}
	
	/**
	 * Instantiates a new profile attribute option vo.
	 *
	 * @param id the id
	 * @param disabled the disabled
	 * @param sequenceNumber the sequence number
	 * @param value the value
	 * @param profileAttribute the profile attribute
	 */
	public ProfileAttributeOptionVo(Long id, Boolean disabled, int sequenceNumber, String value, ProfileAttributeVo profileAttribute) {
		this.id = id;
		this.disabled = disabled;
		this.sequenceNumber = sequenceNumber;
		this.value = value;
		// Keeps the id in step with the given attribute. A null attribute gives a null id rather
		// than an exception.
		this.profileAttributeId = profileAttribute != null ? profileAttribute.getId() : null;
		this.profileAttribute = profileAttribute; 
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * Sets the disabled.
	 *
	 * @param disabled the new disabled
	 */
	@Override
	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Gets the disabled.
	 *
	 * @return the disabled
	 */
	@Override
	public Boolean getDisabled() {
		return disabled;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 *
	 * @param value the new value
	 */
	@Override
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the profile attribute id.
	 *
	 * @return the profile attribute id
	 */
	public Long getProfileAttributeId() {
		return profileAttributeId;
	}

	/**
	 * Sets the profile attribute id.
	 *
	 * @param profileAttributeId the new profile attribute id
	 */
	public void setProfileAttributeId(Long profileAttributeId) {
		this.profileAttributeId = profileAttributeId;
	}

	/**
	 * Gets the profile attribute.
	 *
	 * @return the profile attribute
	 */
	@Override
	public ProfileAttribute getProfileAttribute() {
		return profileAttribute;
	}

	/**
	 * Sets the profile attribute.
	 *
	 * @param attribute the new profile attribute
	 */
	@Override
	public void setProfileAttribute(ProfileAttribute attribute) {
		// Stores a ProfileAttributeVo: a vo argument is kept as the same instance, and any other
		// implementation is copied. Null stays null. profileAttributeId is not updated here, so it
		// can disagree with the new attribute.
		this.profileAttribute = ProfileAttributeVo.populate(attribute);		
	}

	/**
	 * Gets the sequence number.
	 *
	 * @return the sequence number
	 */
	@Override
	public Integer getSequenceNumber() {
		// The field is a primitive int, so this never returns null. An option built without a
		// sequence number reports 0.
		return sequenceNumber;
	}

	/**
	 * Sets the sequence number.
	 *
	 * @param sequenceNumber the new sequence number
	 */
	@Override
	public void setSequenceNumber(Integer sequenceNumber) {
		// The argument is unboxed into a primitive, so passing null throws NullPointerException.
		this.sequenceNumber = sequenceNumber;
	}
	
	
	/**
	 * Populate.
	 *
	 * @param from the from
	 * @return the profile attribute option vo
	 */
	public static ProfileAttributeOptionVo populate(ProfileAttributeOption from) {
		// Null input returns null. A vo argument is returned itself, not copied, so changes to the
		// result also change the argument.
		ProfileAttributeOptionVo to = null;
		if(from!=null && from instanceof ProfileAttributeOptionVo)
			to = (ProfileAttributeOptionVo)from;
		else if(from!=null) {
			// Any other implementation is copied field by field, and its attribute is converted
			// too. companyId is not carried over and stays null on the copy.
			to = new ProfileAttributeOptionVo(from.getId(), from.getDisabled(), from.getSequenceNumber(), from.getValue(), ProfileAttributeVo.populate(from.getProfileAttribute()));
		}
		
		return to;		
	}

	/**
	 * Gets the company id.
	 *
	 * @return the company id
	 */
	@Override
	public Long getCompanyId() {
		return companyId;
	}

	/**
	 * Sets the company id.
	 *
	 * @param companyId the new company id
	 */
	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;		
	}


}
