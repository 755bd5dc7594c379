package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.vo.AuditableVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ProfileAttributeSectionVo.
 */
public class ProfileAttributeSectionVo extends AuditableVo implements ProfileAttributeSection {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -137180665907043737L;

	/** The id. */
	private Long id;
	
	/** The company id. */
	private Long companyId;
	
	/** The name. */
	private String name;
	
	/** The description. */
	private String description;
	
	/** The sequence number. */
	private Integer sequenceNumber;
	
	/** The deleted. */
	private Boolean deleted;
		
	/** The profile attributes. */
	private List<ProfileAttributeVo> profileAttributes;
	
	/**
	 * Instantiates a new profile attribute section vo.
	 */
	public ProfileAttributeSectionVo(){}
	
	/**
	 * Instantiates a new profile attribute section vo.
	 *
	 * @param companyId the company id
	 * @param name the name
	 * @param description the description
	 * @param profileAttributes the profile attributes
	 */
	public ProfileAttributeSectionVo(Long companyId, String name, String description, List<ProfileAttributeVo> profileAttributes) {
		// Id, sequenceNumber and deleted stay null. The list is stored by reference, not copied.
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.profileAttributes = profileAttributes;
	}
	
	/**
	 * Instantiates a new profile attribute section vo.
	 *
	 * @param id the id
	 * @param companyId the company id
	 * @param name the name
	 * @param description the description
	 * @param sequenceNumber the sequence number
	 * @param deleted the deleted
	 * @param profileAttributes the profile attributes
	 */
	public ProfileAttributeSectionVo(Long id, Long companyId, String name, String description, Integer sequenceNumber, Boolean deleted, List<ProfileAttributeVo> profileAttributes) {
		// The list is stored by reference, so later changes to the caller's list show through this
		// section.
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.sequenceNumber = sequenceNumber;
		this.deleted = deleted;
		this.profileAttributes = profileAttributes;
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

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the deleted.
	 *
	 * @return the deleted
	 */
	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	/**
	 * Sets the deleted.
	 *
	 * @param deleted the new deleted
	 */
	@Override
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;		
	}

	/**
	 * Sets the profile attributes.
	 *
	 * @param profileAttributes the new profile attributes
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setProfileAttributes(List<? extends ProfileAttribute> profileAttributes) {
		// The cast is unchecked. The list is stored as given, neither copied nor converted, so
		// callers must pass a list whose elements are ProfileAttributeVo. If they do not, the
		// failure appears only when an element is read through getProfileAttributes.
		this.profileAttributes = (List<ProfileAttributeVo>) profileAttributes;		
	}

	/**
	 * Gets the sequence number.
	 *
	 * @return the sequence number
	 */
	@Override
	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Sets the sequence number.
	 *
	 * @param sequenceNumber the new sequence number
	 */
	@Override
	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Gets the profile attributes.
	 *
	 * @return the profile attributes
	 */
	@Override
	public List<ProfileAttributeVo> getProfileAttributes() {
		return profileAttributes;
	}
	
	
	
	/**
	 * Populate.
	 *
	 * @param from the from
	 * @return the profile attribute section vo
	 */
	public static ProfileAttributeSectionVo populate(ProfileAttributeSection from) {
		// Null input returns null. A vo argument is returned itself, not copied.
		ProfileAttributeSectionVo to = null;
		if(from!=null && from instanceof ProfileAttributeSectionVo ) {
			to = (ProfileAttributeSectionVo)from;			
		} else if(from!=null) {
			// paVos stays null when the source has no attribute list, so the two cases stay
			// distinct: a null list gives null, and an empty list gives an empty list.
			List<ProfileAttributeVo> paVos = null;
			if(from.getProfileAttributes()!=null) {
				paVos = new ArrayList<ProfileAttributeVo>();
				for(ProfileAttribute pa: from.getProfileAttributes()) {
					// Each attribute is converted through ProfileAttributeVo.populate, which also
					// converts that attribute's section. Elements that are already vos are reused,
					// not copied.
					paVos.add(ProfileAttributeVo.populate(pa));
				}
				 
			}
			
			// The converted list is a new list, but any vo elements in it are the same instances
			// as in the source.
			to = new ProfileAttributeSectionVo(from.getId(), from.getCompanyId(), from.getName(), from.getDescription(), from.getSequenceNumber(), from.getDeleted(), paVos); 
		}
		
		return to;		
	}
	
	
}
