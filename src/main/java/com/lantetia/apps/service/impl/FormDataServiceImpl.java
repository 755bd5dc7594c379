/*
 * Answers whether an objective is used in any form by asking the distribution user DAO, registered
 * under the bean name form_data_bean.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.dao.distribution.DistributionUserDao;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormDataService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("form_data_bean")
public class FormDataServiceImpl implements FormDataService {

	private final DistributionUserDao<DistributionUser> dao;
	
	@Inject
	public FormDataServiceImpl(DistributionUserDao<DistributionUser> dao) {
		this.dao = dao;
	}
	
	public boolean checkObjectiveUsedInForm(Long objectiveId, Long companyId) {
		// The DAO takes companyId first, so the two ids are passed in the opposite order from this
		// method's parameters.
		return dao.checkObjectiveUsedInForm(companyId, objectiveId);
	}

}
