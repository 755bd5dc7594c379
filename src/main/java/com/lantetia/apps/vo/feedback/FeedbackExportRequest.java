package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Feedback export request: the user attributes to add as columns for the feedback giver (fbBy)
 * and the receiver (fbAbout).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackExportRequest {

	private List<SelectedAttributesVo> fbByAttributes;

	private List<SelectedAttributesVo> fbAboutAttributes;

	public List<SelectedAttributesVo> getFbByAttributes() {
		return fbByAttributes;
	}

	public void setFbByAttributes(List<SelectedAttributesVo> fbByAttributes) {
		this.fbByAttributes = fbByAttributes;
	}

	public List<SelectedAttributesVo> getFbAboutAttributes() {
		return fbAboutAttributes;
	}

	public void setFbAboutAttributes(List<SelectedAttributesVo> fbAboutAttributes) {
		this.fbAboutAttributes = fbAboutAttributes;
	}
}
