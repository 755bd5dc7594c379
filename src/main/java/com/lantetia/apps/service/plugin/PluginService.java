/*
 * Declares a lookup that returns a plugin's details for a given plugin id and the logged-in user.
 */
package com.lantetia.apps.service.plugin;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.plugin.PluginVo;

public interface PluginService {

    ServiceResponse<PluginVo> getPluginDetails(final Long pluginId,
                                               final User loggedInUser);

}
