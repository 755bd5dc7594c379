/*
 * Declares company-scoped storage for dashboard gadgets. Per dashboard, it queries the gadget list
 * and the highest sequence number; per user, it gives a gadget count.
 */
package com.lantetia.apps.persistence.dao.gadget;

import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.vo.gadget.GadgetVo;

import java.util.List;
import java.util.Optional;

public interface GadgetDao<T extends Gadget> {

	T add(Long companyId, GadgetVo v);
	
	Optional<T> findById(Long companyId, Long gadgetId);
	
	T update(Long companyId, GadgetVo v);
	
	int getMaxSequence(Long companyId, Long dashBoardId);
	
	void delete(Long companyId, Long gadgetId);
	
	List<T> getGadgets(Long companyId, Long dashBoardId);
	
	int countGadgets(Long companyId, Long userId);
	
}
