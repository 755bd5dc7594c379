package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs a history revision id with the team history entries recorded under it.
 */
public class TeamHistoryVo implements Serializable {

	private static final long serialVersionUID = 6969783218410148674L;

	private Long revId;
	private List<UserProfileAttributeHistoryVo> list;

	public TeamHistoryVo() {
		super();
	}

	public Long getRevId() {
		return revId;
	}

	public void setRevId(Long revId) {
		this.revId = revId;
	}

	public List<UserProfileAttributeHistoryVo> getList() {
		return list;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes to it show here.
	 */
	public void setList(List<UserProfileAttributeHistoryVo> list) {
		this.list = list;
	}

}
