package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class ProfileAttributeVo.
 */
public class ProfileAttributeVo extends AuditableVo implements ProfileAttribute {
		
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 4380745318868419818L;
	
	/** The Constant UI_PARAM_SELECTED_VAL. */
	public static final String UI_PARAM_SELECTED_VAL = "selectedValue";
	
	/** The Constant UI_PARAM_USER_PRO_ATTR_VAL. */
	public static final String UI_PARAM_USER_PRO_ATTR_VAL = "userProfileAttrValue";
	
	/** The Constant UI_PARAM_MAPPED_BY. */
	public static final String UI_PARAM_MAPPED_BY = "mappedBy";
	
	/** The id. */
	private Long id;
	
	/** The company id. */
	private Long companyId;
	
	/** The name. */
	private String name;
	
	/** The description. */
	private String description;
	
	/** The type. */
	private Integer type;
	
	/** The section id. */
	private Long sectionId;
	
	/** The section choose. */
	private Long sectionChoose;
	
	/** The active. */
	private Boolean active;
	
	/** The visible to. */
	private Integer visibleTo;
	
	/** The editable to. */
	private Integer editableTo;
	
	/** The sequence number. */
	private Integer sequenceNumber;
	
	/** The deleted. */
	private Boolean deleted;	
	
	/** The options. */
	private List<ProfileAttributeOptionVo> options;
	
	/** The user profile attr value. */
	private String userProfileAttrValue;
	
	/** The selected options. */
	private List<Integer> selectedOptions;
	
	/** The is edit. */
	private Boolean isEdit;
	
	/** The formula. */
	private String formula;
	
	/** The visible to permissions. */
	private List<Integer> visibleToPermissions;
	
	/** The section. */
	private ProfileAttributeSection section;
	
	/** The editable to permissions. */
	private List<Integer> editableToPermissions;
	
	/** The user profile attr date value. */
	@JsonFormat(pattern="yyyy-MM-dd")
    private Date userProfileAttrDateValue;
	
	/** The user profile attr number value. */
	private Double userProfileAttrNumberValue;
	
	/** The user profile attr. */
	private ProfileAttributeOption userProfileAttr;
	
	/** The user profile attr list. */
	private List<ProfileAttributeOption> userProfileAttrList;
	
	/** The users. */
	private List<User> users;
	
	/** The user. */
	private User user;
	
	/** The is view. */
	private Boolean isView;
	
	/** The mapped by. */
	private String mappedBy;
	
	/** The mapped by users. */
	private List<User> mappedByUsers;
	
	/**
	 * Instantiates a new profile attribute vo.
	 */
	public ProfileAttributeVo(){}
	
	/**
	 * Instantiates a new profile attribute vo.
	 *
	 * @param id the id
	 * @param companyId the company id
	 */
	public ProfileAttributeVo(Long id, Long companyId) {		
		// Delegates with 0 for type, visibleTo, editableTo and sequenceNumber because the target
		// takes primitive ints. These fields therefore become 0, not null. The permission lists
		// are not derived and stay null.
		this(id, companyId, null, null, 0, null, null, null, 0, 0, 0, null, null, null, null);
	}
	
	/**
	 * Instantiates a new profile attribute vo.
	 *
	 * @param companyId the company id
	 * @param name the name
	 * @param type the type
	 * @param sectionId the section id
	 * @param sectionChoose the section choose
	 * @param active the active
	 * @param visibleTo the visible to
	 * @param editableTo the editable to
	 * @param option the option
	 */
	public ProfileAttributeVo(Long companyId, String name, int type, Long sectionId, Long sectionChoose, Boolean active, int visibleTo,
			int editableTo, List<ProfileAttributeOptionVo> option) {
		// Id, description, deleted, isEdit and selectedOptions are left null, and sequenceNumber
		// is 0. The options list is stored by reference.
		this(null, companyId, name, null, type, sectionId, sectionChoose, active, visibleTo, editableTo, 0, null, option, null, null);
	}
	
	/**
	 * Instantiates a new profile attribute vo.
	 *
	 * @param id the id
	 * @param companyId the company id
	 * @param name the name
	 * @param description the description
	 * @param type the type
	 * @param sectionId the section id
	 * @param sectionChoose the section choose
	 * @param active the active
	 * @param visibleTo the visible to
	 * @param editableTo the editable to
	 * @param sequenceNumber the sequence number
	 * @param deleted the deleted
	 * @param option the option
	 * @param isEdit the is edit
	 * @param selectedOptions the selected options
	 */
	public ProfileAttributeVo(Long id, Long companyId, String name, String description, int type, Long sectionId, Long sectionChoose, Boolean active, int visibleTo,
			int editableTo, int sequenceNumber, Boolean deleted, List<ProfileAttributeOptionVo> option, Boolean isEdit, List<Integer> selectedOptions) {		
		// visibleTo and editableTo are assigned directly, without going through their setters. As
		// a result visibleToPermissions and editableToPermissions remain null after this
		// constructor.
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.type = type;
		this.sectionId = sectionId;
		this.sectionChoose = sectionChoose;
		this.active = active;
		this.visibleTo = visibleTo;
		this.editableTo = editableTo;
		this.sequenceNumber = sequenceNumber;
		this.deleted = deleted;
		this.options = option;
		this.isEdit = isEdit;
		this.selectedOptions = selectedOptions; 
	}
	
	/**
	 * Instantiates a new profile attribute vo.
	 *
	 * @param id the id
	 * @param companyId the company id
	 * @param name the name
	 * @param description the description
	 * @param type the type
	 * @param active the active
	 * @param visibleTo the visible to
	 * @param editableTo the editable to
	 * @param sequenceNumber the sequence number
	 * @param deleted the deleted
	 * @param options the options
	 * @param userProfileAttrValue the user profile attr value
	 * @param formula the formula
	 * @param visibleToPermissions the visible to permissions
	 * @param section the section
	 * @param editableToPermissions the editable to permissions
	 * @param userProfileAttrDateValue the user profile attr date value
	 * @param userProfileAttrNumberValue the user profile attr number value
	 * @param userProfileAttr the user profile attr
	 * @param userProfileAttrList the user profile attr list
	 * @param users the users
	 * @param user the user
	 * @param isEdit the is edit
	 * @param isView the is view
	 * @param mappedBy the mapped by
	 */
	public ProfileAttributeVo(Long id, Long companyId, String name, String description, Integer type, 
			Boolean active, Integer visibleTo, Integer editableTo, Integer sequenceNumber, Boolean deleted, List<ProfileAttributeOptionVo> options,
			String userProfileAttrValue, String formula, List<Integer> visibleToPermissions, ProfileAttributeSectionVo section,
			List<Integer> editableToPermissions, Date userProfileAttrDateValue, Double userProfileAttrNumberValue, ProfileAttributeOption userProfileAttr, List<ProfileAttributeOption> userProfileAttrList, List<User> users,
			User user, Boolean isEdit, Boolean isView, String mappedBy) {
		// The permission lists are taken as given rather than derived from the masks. They match
		// visibleTo and editableTo only if the caller passes matching values. sectionChoose,
		// selectedOptions and mappedByUsers are not set here.
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.type = type;		
		this.active = active;
		this.visibleTo = visibleTo;
		this.editableTo = editableTo;
		this.sequenceNumber = sequenceNumber;
		this.deleted = deleted;
		this.options = options;
		this.userProfileAttrValue = userProfileAttrValue;
		this.isEdit = isEdit;
		this.formula = formula;
		this.visibleToPermissions = visibleToPermissions;
		this.section = section;
		// A null section gives a null sectionId.
		this.sectionId = section != null ? section.getId() : null;    //Setting section id from section vo.
		this.editableToPermissions = editableToPermissions;
		this.userProfileAttrDateValue = userProfileAttrDateValue;
		this.userProfileAttrNumberValue = userProfileAttrNumberValue;
		this.userProfileAttr = userProfileAttr;
		this.userProfileAttrList = userProfileAttrList;
		this.users = users;
		this.user = user;
		this.isView = isView;
		this.mappedBy = mappedBy;
	}
	
	
	/**
	 * Instantiates a new profile attribute vo.
	 *
	 * @param companyId the company id
	 * @param name the name
	 */
	public ProfileAttributeVo(Long companyId, String name) {		
		// Only the company and the name are set. Every other field stays null, including the masks
		// and the permission lists.
		this.companyId = companyId;
		this.name = name;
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
	@Override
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
	 * Gets the section id.
	 *
	 * @return the section id
	 */
	public Long getSectionId() {
		return sectionId;
	}

	/**
	 * Sets the section id.
	 *
	 * @param sectionId the new section id
	 */
	public void setSectionId(Long sectionId) {
		this.sectionId = sectionId;
	}

	/**
	 * Gets the section choose.
	 *
	 * @return the section choose
	 */
	public Long getSectionChoose() {
		return sectionChoose;
	}

	/**
	 * Sets the section choose.
	 *
	 * @param sectionChoose the new section choose
	 */
	public void setSectionChoose(Long sectionChoose) {
		this.sectionChoose = sectionChoose;
	}

	/**
	 * Gets the active.
	 *
	 * @return the active
	 */
	@Override
	public Boolean getActive() {
		return active;
	}

	/**
	 * Sets the active.
	 *
	 * @param active the new active
	 */
	@Override
	public void setActive(Boolean active) {
		this.active = active;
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
	 * Gets the formula.
	 *
	 * @return the formula
	 */
	@Override
	public String getFormula() {
		return formula;
	}

	/**
	 * Sets the formula.
	 *
	 * @param formula the new formula
	 */
	@Override
	public void setFormula(String formula) {
		this.formula = formula;		
	}

	/**
	 * Gets the options.
	 *
	 * @return the options
	 */
	@Override
	public List<ProfileAttributeOptionVo> getOptions() {
		return options;
	}

	/**
	 * Gets the user profile attr value.
	 *
	 * @return the user profile attr value
	 */
	@Override
	public String getUserProfileAttrValue() {
		return userProfileAttrValue;
	}

	/**
	 * Sets the user profile attr value.
	 *
	 * @param userProfileAttrValue the new user profile attr value
	 */
	@Override
	public void setUserProfileAttrValue(String userProfileAttrValue) {		
		this.userProfileAttrValue = userProfileAttrValue;
	}

	/**
	 * Gets the selected options.
	 *
	 * @return the selected options
	 */
	public List<Integer> getSelectedOptions() {
		return selectedOptions;
	}

	/**
	 * Sets the selected options.
	 *
	 * @param selectedOptions the new selected options
	 */
	public void setSelectedOptions(List<Integer> selectedOptions) {
		this.selectedOptions = selectedOptions;
	}

	/**
	 * Gets the is edit.
	 *
	 * @return the is edit
	 */
	@Override
	public Boolean getIsEdit() {
		return isEdit;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@Override
	public Integer getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	@Override
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Gets the section.
	 *
	 * @return the section
	 */
	@Override
	public ProfileAttributeSection getSection() {
		return section;
	}

	/**
	 * Sets the section.
	 *
	 * @param section the new section
	 */
	@Override
	public void setSection(ProfileAttributeSection section) {
		// The section must be a ProfileAttributeSectionVo or null. Any other implementation throws
		// ClassCastException at this cast. sectionId is not updated from the new section.
		this.section = (ProfileAttributeSectionVo)section;
	}

	/**
	 * Gets the visible to.
	 *
	 * @return the visible to
	 */
	@Override
	public Integer getVisibleTo() {
		return visibleTo;
	}

	/**
	 * Sets the visible to.
	 *
	 * @param visibleTo the new visible to
	 */
	@Override
	public void setVisibleTo(Integer visibleTo) {
		// The mask and its expanded list are replaced together, so both stay consistent. The
		// argument must not be null: unboxing it in the loop would throw after the field has
		// already been set.
		this.visibleTo = visibleTo;
		// Collect every permission whose bit is set in the mask
		visibleToPermissions = new ArrayList<Integer>();
		// The list follows the enum's declaration order. Example: with permission values 1, 2 and
		// 4 and a mask of 5, the list becomes [1, 4].
		for(ProfileAttribute.ProfileAttributeVisibleToPerm perm: ProfileAttribute.ProfileAttributeVisibleToPerm.values()) {
			if((perm.value() & this.visibleTo) > 0) {
				visibleToPermissions.add(perm.value());
			}
		}
		
	}

	
	
	/**
	 * Checks for visibile to perm.
	 *
	 * @param permissionBit the permission bit
	 * @return true, if successful
	 */
	@Override
	public boolean hasVisibileToPerm(int permissionBit) {
		// A null mask means no permission. The result is true if any bit of the argument is set in
		// the mask, so an argument of 3 matches a mask of 2.
		return visibleTo!=null? (permissionBit & visibleTo)!=0 : false;
	}

	/**
	 * Gets the editable to.
	 *
	 * @return the editable to
	 */
	@Override
	public Integer getEditableTo() {
		return editableTo;
	}

	/**
	 * Sets the editable to.
	 *
	 * @param editableTo the new editable to
	 */
	@Override
	public void setEditableTo(Integer editableTo) {
		// Same expansion as setVisibleTo, using the editable-to permission set. A null argument
		// must not be passed here either.
		this.editableTo = editableTo;
		// Collect every permission whose bit is set in the mask
		editableToPermissions = new ArrayList<Integer>();
		for(ProfileAttribute.ProfileAttributeEditableToPerm perm: ProfileAttribute.ProfileAttributeEditableToPerm.values()) {
			if((perm.value() & this.editableTo) > 0) {
				editableToPermissions.add(perm.value());
			}
		}		
	}
	
	/**
	 * Checks for editable to perm.
	 *
	 * @param permissionBit the permission bit
	 * @return true, if successful
	 */
	@Override
	public boolean hasEditableToPerm(int permissionBit) {
		// A null mask means no permission. The result is true when the argument and the mask share
		// any set bit.
		return editableTo!=null? (permissionBit & editableTo)!=0 : false;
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
	 * @param seq the new sequence number
	 */
	@Override
	public void setSequenceNumber(Integer seq) {
		this.sequenceNumber = seq;		
	}

	/**
	 * Sets the options.
	 *
	 * @param options the new options
	 */
	public void setOptions(List<ProfileAttributeOptionVo> options) {
		this.options = options;
	}

	/**
	 * Gets the user profile attr date value.
	 *
	 * @return the user profile attr date value
	 */
	@Override
	public Date getUserProfileAttrDateValue() {
		return userProfileAttrDateValue;
	}

	/**
	 * Sets the user profile attr date value.
	 *
	 * @param userProfileAttrDateValue the new user profile attr date value
	 */
	@Override
	public void setUserProfileAttrDateValue(Date userProfileAttrDateValue) {
		this.userProfileAttrDateValue = userProfileAttrDateValue;
	}

	/**
	 * Gets the user profile attr number value.
	 *
	 * @return the user profile attr number value
	 */
	@Override
	public Double getUserProfileAttrNumberValue() {
		return userProfileAttrNumberValue;
	}

	/**
	 * Sets the user profile attr number value.
	 *
	 * @param userProfileAttrNumberValue the new user profile attr number value
	 */
	@Override
	public void setUserProfileAttrNumberValue(Double userProfileAttrNumberValue) {
		this.userProfileAttrNumberValue = userProfileAttrNumberValue;
	}

	/**
	 * Gets the user profile attr.
	 *
	 * @return the user profile attr
	 */
	@Override
	public ProfileAttributeOption getUserProfileAttr() {
		return userProfileAttr;
	}

	/**
	 * Sets the user profile attr.
	 *
	 * @param userProfileAttr the new user profile attr
	 */
	@Override
	public void setUserProfileAttr(ProfileAttributeOption userProfileAttr) {
		this.userProfileAttr = userProfileAttr;		
	}
	
	
	/**
	 * Gets the user profile attr list.
	 *
	 * @return the user profile attr list
	 */
	@Override
	public List<ProfileAttributeOption> getUserProfileAttrList() {
		return userProfileAttrList;
	}

	/**
	 * Sets the user profile attr list.
	 *
	 * @param userProfileAttrList the new user profile attr list
	 */
	@Override
	public void setUserProfileAttrList(List<ProfileAttributeOption> userProfileAttrList) {
		this.userProfileAttrList = userProfileAttrList;		
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	@Override
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user the new user
	 */
	@Override
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Gets the users.
	 *
	 * @return the users
	 */
	@Override
	public List<User> getUsers() {
		return users;
	}

	/**
	 * Sets the users.
	 *
	 * @param users the new users
	 */
	@Override
	public void setUsers(List<User> users) {
		this.users = users;		
	}

	/**
	 * Gets the editable to permissions.
	 *
	 * @return the editable to permissions
	 */
	@Override
	public List<Integer> getEditableToPermissions() {
		return editableToPermissions;
	}

	/**
	 * Gets the visible to permissions.
	 *
	 * @return the visible to permissions
	 */
	@Override
	public List<Integer> getVisibleToPermissions() {
		return visibleToPermissions;
	}

	/**
	 * Sets the is edit.
	 *
	 * @param isEdit the new is edit
	 */
	@Override
	public void setIsEdit(Boolean isEdit) {
		this.isEdit = isEdit;		
	}

	/**
	 * Gets the is view.
	 *
	 * @return the is view
	 */
	@Override
	public Boolean getIsView() {
		return this.isView;
	}

	/**
	 * Sets the is view.
	 *
	 * @param isView the new is view
	 */
	@Override
	public void setIsView(Boolean isView) {
		this.isView = isView;		
	}

	/**
	 * Gets the mapped by.
	 *
	 * @return the mapped by
	 */
	@Override
	public String getMappedBy() {
		return this.mappedBy;
	}

	/**
	 * Sets the mapped by.
	 *
	 * @param mappedBy the new mapped by
	 */
	@Override
	public void setMappedBy(String mappedBy) {
		this.mappedBy=mappedBy;		
	}
	
	/**
	 * Populate.
	 *
	 * @param attribute the attribute
	 * @return the profile attribute vo
	 */
	public static ProfileAttributeVo populate(ProfileAttribute attribute) {
		// Null input returns null. A vo argument is returned itself, not copied.
		ProfileAttributeVo vo = null;
		if(attribute!=null && attribute instanceof ProfileAttributeVo) {
			vo = (ProfileAttributeVo)attribute;
		} else if(attribute!=null) {
			// options stays null when the source has none, so null and empty lists stay distinct.
			List<ProfileAttributeOptionVo> options = null;
			if(attribute.getOptions()!=null) {
				options = new ArrayList<ProfileAttributeOptionVo> ();
				for(ProfileAttributeOption o: attribute.getOptions() ) {
					options.add(ProfileAttributeOptionVo.populate(o));
				}				
			}
			// Collections other than options are passed by reference. sectionId comes from the
			// converted section. selectedOptions, sectionChoose and mappedByUsers are not copied.
			vo = new ProfileAttributeVo(attribute.getId(), attribute.getCompanyId(), 
					attribute.getName(), attribute.getDescription(), attribute.getType(), 
					attribute.getActive(), attribute.getVisibleTo(), attribute.getEditableTo(), 
					attribute.getSequenceNumber(), attribute.getDeleted(),  options,
					attribute.getUserProfileAttrValue(), attribute.getFormula(), attribute.getVisibleToPermissions(),
					ProfileAttributeSectionVo.populate(attribute.getSection()), attribute.getEditableToPermissions(),
					attribute.getUserProfileAttrDateValue(), attribute.getUserProfileAttrNumberValue(),
					attribute.getUserProfileAttr(),attribute.getUserProfileAttrList(),
					attribute.getUsers(), attribute.getUser(), attribute.getIsEdit(), attribute.getIsView(),
					attribute.getMappedBy());
		}		
		return vo;		
	}

	
	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares (the superclass state, deleted, id, name and
		// type), so equal objects get equal hash codes.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((deleted == null) ? 0 : deleted.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// obj.getClass() below is reached only after super.equals has accepted obj.
		if (!super.equals(obj))
			return false;
		// The classes must match exactly, so a subclass instance never equals a
		// ProfileAttributeVo. This keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ProfileAttributeVo other = (ProfileAttributeVo) obj;
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		// companyId, section, masks and value fields are not compared. Two vos that differ only in
		// those fields are equal.
		if(!checkName(other)) {
			return false;
		}
		
		if(!checkIdType(other)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Check name.
	 *
	 * @param other the other
	 * @return true, if successful
	 */
	private boolean checkName(ProfileAttributeVo other) {
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * Check id type.
	 *
	 * @param other the other
	 * @return true, if successful
	 */
	private boolean checkIdType(ProfileAttributeVo other) {
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Prints only identifying fields. Value, user and list fields are left out.
		return "ProfileAttributeVo [id=" + id + ", companyId=" + companyId + ", name=" + name + ", type=" + type
				+ ", sectionId=" + sectionId + ", active=" + active + ", deleted=" + deleted + "]";
	}

	/**
	 * Gets the mapped by users.
	 *
	 * @return the mapped by users
	 */
	@Override
	public List<User> getMappedByUsers() {
		return this.mappedByUsers;
	}

	/**
	 * Sets the mapped by users.
	 *
	 * @param mappedByUsers the new mapped by users
	 */
	@Override
	public void setMappedByUsers(List<User> mappedByUsers) {
		this.mappedByUsers=mappedByUsers;		
	}	
	
	
}
