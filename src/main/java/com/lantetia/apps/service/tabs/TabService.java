/*
 * Contract for loading a user's tabs view within a company and for creating or updating one, with
 * results wrapped in Optional or ServiceResponse.
 */
package com.lantetia.apps.service.tabs;

import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.tabs.TabsViewVo;

import java.util.Optional;

public interface TabService {

	public Optional<TabsViewVo> viewPicker(Long companyId, Long userId);

	public ServiceResponse<TabsViewVo> createView(Long companyId, TabsViewVo view);

	public ServiceResponse<TabsViewVo> updateView(Long companyId, TabsViewVo view);

}
