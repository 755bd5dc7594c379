/*
 * Data-access contract that creates an Activity subtype from an ActivityVo within a company.
 */
package com.lantetia.apps.persistence.dao.activity;

import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.vo.activity.ActivityVo;

public interface ActivityDao<T extends Activity> {

    T create(Long companyId, ActivityVo activityVo);

}
