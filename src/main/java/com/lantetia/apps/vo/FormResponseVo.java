/*
 * Holds one user's response to a form: its id, score and maximum score, an editability flag and
 * the list of groups that make up its answers. createFormResponse gives an instance ready for
 * addGroup. sortfields puts the groups into order and, through each group, their fields.
 */
package com.lantetia.apps.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormResponseVo {
	
	private Boolean isEditable;
	private UserVo user;
  private Long responseId;
  private Double maxScore;
  private Double score;
  /**
   * Jackson serializes and reads this field under the JSON name sections, not groups.
   */
  @JsonProperty("sections")
  private List<GroupVo> groups;
  private Integer sectionId;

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

  public Integer getSectionId() {
    return sectionId;
  }

  public void setSectionId(Integer sectionId) {
    this.sectionId = sectionId;
  }

  public UserVo getUser() {
		return user;
	}
	public void setUser(UserVo user) {
		this.user = user;
	}

  public List<GroupVo> getGroups() {
    return groups;
  }
  public void setGroups(List<GroupVo> sections) {
    this.groups = sections;
  }
  /**
   * Needs groups to be non-null: an instance from the plain constructor has a null list and fails
   * here, while one from createFormResponse does not.
   */
  public void addGroup(GroupVo sectionVo) {
    groups.add(sectionVo);
  }

	public Boolean getIsEditable() {
		return isEditable;
	}
	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

  public Long getResponseId() {
    return responseId;
  }

  public void setResponseId(Long responseId) {
    this.responseId = responseId;
  }
  public void sortfields(){
    if(groups!=null){
      Collections.sort(groups, new Comparator<GroupVo>() {
        @Override
        public int compare(GroupVo o1, GroupVo o2) {
          // The != test compares the section number references, and the sequence is used to break
          // the tie only when that test finds them the same.
          if(o1.getSectionNumber() != o2.getSectionNumber()){
            return o1.getSectionNumber().compareTo(o2.getSectionNumber());
          }
          return o1.getSequence().compareTo(o2.getSequence());
        }
      });
      for(GroupVo groupVo : groups){
        groupVo.sortFields();
      }
    }
  }

	public static FormResponseVo createFormResponse() {
		FormResponseVo formResponseVo = new FormResponseVo();
		formResponseVo.setGroups(new ArrayList<>());
		formResponseVo.setIsEditable(Boolean.FALSE);
		return formResponseVo;
	}

}
