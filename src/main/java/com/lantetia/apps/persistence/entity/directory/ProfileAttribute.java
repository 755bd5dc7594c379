/*
 * Defines a company-level profile attribute: its type code, section, active and deleted flags,
 * bit-flag visibility and edit permissions, display order and optional formula. The nested enums
 * fix the numeric and string codes for these settings. The same object also carries one user's
 * value for the attribute in several forms: raw string, date, number, a single option or a list of
 * options. The parseDate and parseDouble defaults convert the raw string on demand. Jackson
 * deserializes it as ProfileAttributeVo.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells Jackson to create ProfileAttributeVo for JSON that targets this interface.
 */
@JsonDeserialize(as = ProfileAttributeVo.class)
public interface ProfileAttribute extends Auditable {
	
	public final static String ENTITY_NAME= "up_attr";
	
	public final static String ID = "id";
	public final static String COMPANY_ID = "company_id";
	public final static String NAME = "name";
	public final static String DESCRIPTION = "description";
	public final static String TYPE = "type";
	public final static String SECTION_ID = "section_id";
	public final static String ACTIVE = "active";
	public final static String VISIBLE_TO = "visible_to";
	public final static String EDITABLE_TO = "editable_to";
	public final static String SEQUENCE_NUMBER = "sequence_number";
	public final static String DELETED = "deleted";
	public final static String FORMULA = "formula";
	public final static String MAPPED_BY = "mapped_by";
	
	/**
	 * Maps each attribute type to the Integer stored by setType. The codes run from 1 to 10.
	 */
	public enum ProfileAttributeType{
		SINGLE_LINE_TEXT(1),
		MULTI_LINE_TEXT(2),
		SINGLE_SELECT_LIST(3),
		MULTI_SELECT_LIST(4),
		DATE_PICKER(5),
		SINGLE_USER_PICKER(6),
		DERIVED(7),
		DEFAULT(8),
		NUMBER(9),
		MULTI_USER_PICKER(10);

		private int value;
		private ProfileAttributeType(int val) {
			this.value = val;
		}


		public int value() {
			return this.value;
		}

		/**
		 * Scans values() in a linear loop and compares with Integer.equals. For example,
		 * getByValue(9) returns NUMBER, while null or an unknown code such as 11 returns null
		 * instead of throwing.
		 */
		public static ProfileAttributeType getByValue(Integer val) {
			if(val != null) {
				for (ProfileAttributeType type : ProfileAttributeType.values()) {
					if (val.equals(type.value)) {
						return type;
					}
				}
			}
			return null;
		}
		/**
		 * Builds a new mutable list on each call with eight codes. DERIVED (7) and DEFAULT (8) are
		 * left out, and MULTI_USER_PICKER (10) comes before NUMBER (9) in the list.
		 */
		public static List<Integer> types(){
			List<Integer> list = new ArrayList<Integer>();
			list.add(ProfileAttributeType.SINGLE_LINE_TEXT.value);
			list.add( ProfileAttributeType.MULTI_LINE_TEXT.value);
			list.add(ProfileAttributeType.SINGLE_SELECT_LIST.value);
			list.add(ProfileAttributeType.MULTI_SELECT_LIST.value);
			list.add(ProfileAttributeType.DATE_PICKER.value);
			list.add(ProfileAttributeType.SINGLE_USER_PICKER.value);
			list.add(ProfileAttributeType.MULTI_USER_PICKER.value);
			list.add(ProfileAttributeType.NUMBER.value);
			return list;
		}
	};
	
	/**
	 * The values are distinct powers of two, so several permissions fit in the single visibleTo
	 * Integer. For example, SELF plus PUBLIC is 1 | 8 = 9.
	 */
	public enum ProfileAttributeVisibleToPerm{
		SELF(1),
		MANAGER(2),
		INDIRECT_MANAGER(4),
		PUBLIC(8);

		private int value;
		private ProfileAttributeVisibleToPerm(int val) {
			this.value = val;
		}

		public int value() {
			return this.value;
		}
	};
	
	/**
	 * Uses the same bit layout as the visibility permissions, minus PUBLIC. For example, SELF plus
	 * MANAGER is 3.
	 */
	public enum ProfileAttributeEditableToPerm{
		SELF(1),
		MANAGER(2),
		INDIRECT_MANAGER(4);

		private int value;
		private ProfileAttributeEditableToPerm(int val) {
			this.value = val;
		}

		public int value() {
			return this.value;
		}
	};
	
	/**
	 * Placeholder token for the current date, written as it appears in a formula string.
	 */
	public enum ProfileAttributeFormulaVariables{
		CURRENT_DATE("[CurrentDate]");
	
		private String value;
		private ProfileAttributeFormulaVariables(String val) {
			this.value = val;
		}

		public String value() {
			return this.value;
		}
	};
	
	/**
	 * Formula function name, held as the literal string that appears in the formula text.
	 */
	public enum ProfileAttributeFormulas{
		DAYSDIFF("DAYSDIFF");
	
		private String value;
		private ProfileAttributeFormulas(String val) {
			this.value = val;
		}

		public String value() {
			return this.value;
		}
	};
	

	public Long getId();
	public void setId(Long id);
	
	/**
	 * Company id is read-only through this interface.
	 */
	public Long getCompanyId();
	
	public String getName();
	public void setName(String name);
	
	public String getDescription();
	public void setDescription(String description);
	
	public Integer getType();
	public void setType(Integer type);
	
	public ProfileAttributeSection getSection();
	public void setSection(ProfileAttributeSection section);
	
	public Boolean getActive();
	public void setActive(Boolean active);
	
	public Integer getVisibleTo();
	public void setVisibleTo(Integer visibleTo);
	/**
	 * Checks one permission bit against visibleTo. The permission argument is expected to be a
	 * ProfileAttributeVisibleToPerm value; the editable variant below takes a
	 * ProfileAttributeEditableToPerm value.
	 */
	public boolean hasVisibileToPerm(int permission);
	
	public Integer getEditableTo();
	public void setEditableTo(Integer editableTo);
	public boolean hasEditableToPerm(int permission);
	
	public Integer getSequenceNumber();
	public void setSequenceNumber(Integer sequenceNumber);
	
	public List<? extends ProfileAttributeOption> getOptions();
	
	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);
	
	/**
	 * Per-user value fields in several typed forms. They have no column constants and sit next to
	 * the attribute definition.
	 */
	public String getUserProfileAttrValue();
	public void setUserProfileAttrValue(String userProfileAttrValue);
	
	public Date getUserProfileAttrDateValue();
	public void setUserProfileAttrDateValue(Date userProfileAttrDateValue);
	
	public Double getUserProfileAttrNumberValue();
	public void setUserProfileAttrNumberValue(Double userProfileAttrNumberValue);
	
	public ProfileAttributeOption getUserProfileAttr();
	public void setUserProfileAttr(ProfileAttributeOption userProfileAttr);
	
	public List<ProfileAttributeOption> getUserProfileAttrList();
	public void setUserProfileAttrList(List<ProfileAttributeOption> userProfileAttrList);
	
	public User getUser();
	public void setUser(User user);
	
	public List<User> getUsers();
	public void setUsers(List<User> users);
	
	/**
	 * List forms of the permission settings, exposed read-only.
	 */
	public List<Integer> getEditableToPermissions();
	public List<Integer> getVisibleToPermissions();

	public Boolean getIsEdit();
	public void setIsEdit(Boolean isEdit);
	
	public Boolean getIsView();
	public void setIsView(Boolean isView);

	public String getFormula();
	public void setFormula(String formula);
	
	public String getMappedBy();
	public void setMappedBy(String mappedBy);
	
	/**
	 * Users resolved from the mappedBy string, kept beside it.
	 */
	public List<User> getMappedByUsers();
	public void setMappedByUsers(List<User> mappedByUsers);
	
	/**
	 * Returns null when the raw value is null, empty or whitespace. Otherwise it parses yyyy-MM-dd
	 * with a new SimpleDateFormat on each call, which avoids sharing that thread-unsafe class.
	 * Parsing starts at the beginning and ignores trailing text, and text it cannot parse throws
	 * ParseException.
	 */
	default public Date parseDate() throws ParseException {
		if(StringUtils.isNotBlank(getUserProfileAttrValue()))
			return new SimpleDateFormat("yyyy-MM-dd").parse(getUserProfileAttrValue());
		return null;
	}

	/**
	 * Returns null for a blank raw value. Otherwise Double.parseDouble trims surrounding
	 * whitespace, so " 3.5 " gives 3.5, and non-numeric text throws NumberFormatException.
	 */
	default public Double parseDouble() {
		if(StringUtils.isNotBlank(getUserProfileAttrValue()))
			return Double.parseDouble(getUserProfileAttrValue());
		return null;
	}
}
