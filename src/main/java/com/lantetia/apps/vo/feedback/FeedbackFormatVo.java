/*
 * Mutable carrier for a FeedbackFormat's fields plus AuditableVo's audit data. It implements the
 * FeedbackFormat interface with plain field access and adds no logic of its own.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of FeedbackFormat: a named message template for one feedback type, in display
 * order, one of which may be the default.
 */
public class FeedbackFormatVo extends AuditableVo implements FeedbackFormat {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private String name;

	private String message;

	/**
	 * An Integer code for the feedback type; its values are defined outside this class, and it may
	 * be null.
	 */
	private Integer feedbackType;

	/**
	 * A Boolean wrapper, so it can be null as well as true or false; callers that unbox it
	 * directly must handle null.
	 */
	private Boolean defaultFormat;

	/**
	 * Display position among formats; it is null until set, so sorting code must place nulls
	 * itself.
	 */
	private Integer sequence;

	public FeedbackFormatVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Integer getFeedbackType() {
		return feedbackType;
	}

	@Override
	public void setFeedbackType(Integer feedbackType) {
		this.feedbackType = feedbackType;
	}

	@Override
	public Boolean getDefaultFormat() {
		return defaultFormat;
	}

	@Override
	public void setDefaultFormat(Boolean defaultFormat) {
		this.defaultFormat = defaultFormat;
	}

	@Override
	public Integer getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
