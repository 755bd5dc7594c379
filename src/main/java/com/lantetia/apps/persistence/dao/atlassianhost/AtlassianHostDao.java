/*
 * Paged lookups of Atlassian host records as AtlassianHostVo, split into installed and uninstalled
 * sets; the uninstalled query also takes a Date limit.
 */
package com.lantetia.apps.persistence.dao.atlassianhost;

import com.lantetia.apps.vo.AtlassianHostVo;

import java.util.Date;

import org.springframework.data.domain.Page;

public interface AtlassianHostDao {

	Page<AtlassianHostVo> findUnInstalledData(Integer offset, Date limitDateTime);

	Page<AtlassianHostVo> findInstalledData(Integer offset);

}
