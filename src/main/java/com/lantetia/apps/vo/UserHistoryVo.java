/*
 * Holds a revision id together with a list of UserProfileAttributeHistoryVo entries. Both are
 * plain get/set fields.
 */
package com.lantetia.apps.vo;

import java.util.List;

public class UserHistoryVo {
	Long rev_id;
	List<UserProfileAttributeHistoryVo> list;

	public Long getRev_id() {
		return rev_id;
	}

	public void setRev_id(Long rev_id) {
		this.rev_id = rev_id;
	}

	public List<UserProfileAttributeHistoryVo> getList() {
		return list;
	}

	public void setList(List<UserProfileAttributeHistoryVo> list) {
		this.list = list;
	}

}
