/*
 * Holds an answer to one form field for XML and JSON output as "response": the chosen values as
 * id/name pairs, with comment-box and score text; FormFieldBean carries it in its response
 * property.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="response")
public class FormFieldResponseBean {
	
	@XmlElement
    private List<IdNameBean> value;
    
    @XmlElement
    private String commentBox;
    
    @XmlElement
    private String score;

	public List<IdNameBean> getValue() {
		return value;
	}

	public void setValue(List<IdNameBean> value) {
		this.value = value;
	}

	public String getCommentBox() {
		return commentBox;
	}

	public void setCommentBox(String commentBox) {
		this.commentBox = commentBox;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
	
	

}
