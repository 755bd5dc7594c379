/*
 * Declares a single company- and user-scoped lookup that returns named values.
 */
package com.lantetia.apps.service.slack;

import java.util.Map;

public interface OkrSlackService {
	Map<String, Object> getData(Long companyId, Long userId);

}
