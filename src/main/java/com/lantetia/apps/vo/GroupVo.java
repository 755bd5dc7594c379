/*
 * Holds one question group of a form response for display, with its fields kept as persistence
 * Field entities in a list. The scoring values start at zero and scorable starts at false, so a
 * group counts as unscored until a caller sets them. Fields are added one at a time through
 * addField and then put in order by sortFields; both work on the same list in place.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.form.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A question group (section block) of a form response, as shown to the user: its title and
 * description, its place (section number, sequence), its scoring and its fields.
 */
public class GroupVo implements Serializable {

	private static final long serialVersionUID = 6162437998312899014L;

	private Long id;
	private String key;
	private String titleKey;
	private String descKey;
	private Integer sectionNumber;
	private Integer sequence;
	/**
	 * Starts at 0 rather than null, like weightage, score and maxScore, so readers get a number
	 * even when nothing was set.
	 */
	private Integer groupNumber = 0;
	private Integer weightage = 0;
	private Boolean scorable = Boolean.FALSE;
	private Double score = 0.0;
	private Double maxScore = 0.0;
	private List<Field> fields = new ArrayList<>();

	public GroupVo() {
		super();
	}

	/**
	 * Leaves id, sectionNumber and sequence null, while the counters keep their field defaults of
	 * zero.
	 */
	public GroupVo(String key, String titleKey, String descKey) {
		super();
		this.key = key;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getDescKey() {
		return descKey;
	}

	public void setDescKey(String descKey) {
		this.descKey = descKey;
	}

	public Integer getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(Integer sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(Integer groupNumber) {
		this.groupNumber = groupNumber;
	}

	public Integer getWeightage() {
		return weightage;
	}

	public void setWeightage(Integer weightage) {
		this.weightage = weightage;
	}

	public Boolean getScorable() {
		return scorable;
	}

	public void setScorable(Boolean scorable) {
		this.scorable = scorable;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Double getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(Double maxScore) {
		this.maxScore = maxScore;
	}

	public List<Field> getFields() {
		return fields;
	}

	/**
	 * The list is used as given and later changed in place by addField and sortFields, so it must
	 * be modifiable. Null is accepted, because addField creates a new list when it finds null.
	 */
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public void addField(Field field) {
		if (fields == null) {
			fields = new ArrayList<>();
		}
		fields.add(field);
	}

	/**
	 * Puts the fields in their sequence order.
	 */
	public void sortFields() {
		if (fields != null) {
			// Fields with a null sequence go after all numbered ones, so sequences 3, null, 1 come
			// out as 1, 3, null. A null entry in the list itself would fail in getSequence.
			fields.sort(Comparator.comparing(Field::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));
		}
	}

}
