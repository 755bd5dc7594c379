/*
 * Stores and loads per-user tab views through the view DAO, converting between the TabsViewVo that
 * callers exchange and the persisted View. viewPicker fetches the stored filter view of the tabs
 * type for a company and user. createView and updateView both go through saveView, which
 * serializes the filters to JSON, resolves the owner, and then either updates or creates depending
 * on the id. Each saved or loaded view passes back through toTabsViewVo, which parses the filters,
 * splits the columns and works out whether the requesting user may edit the view.
 */
package com.lantetia.apps.service.tabs.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.tabs.TabService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.tabs.TabsViewFilterVo;
import com.lantetia.apps.vo.tabs.TabsViewVo;
import com.lantetia.apps.vo.view.ViewVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class TabServiceImpl implements TabService {

	private static Logger logger = LoggerFactory.getLogger(TabServiceImpl.class);

	private final ViewDao<View> viewDao;

	private final UserService userService;

	@Inject
	public TabServiceImpl(final ViewDao<View> viewDao, final UserService userService) {
		this.viewDao = viewDao;
		this.userService = userService;
	}

	@Override
	public Optional<TabsViewVo> viewPicker(final Long companyId, final Long userId) {
		// An empty Optional from the DAO stays empty, and a null conversion result also collapses
		// to empty through ofNullable.
		Optional<View> viewOpt = viewDao.findFilterView(companyId, userId, TabsViewVo.TABS_VIEW_TYPE,
				new ViewConverterConfig());
		return viewOpt.flatMap(v -> Optional.ofNullable(toTabsViewVo(v, userId)));
	}

	@Override
	public ServiceResponse<TabsViewVo> createView(final Long companyId, final TabsViewVo viewVo) {
		// Clearing the id forces saveView down the create branch even when the caller sent the id
		// of an existing view.
		viewVo.setId(null);
		return saveView(companyId, viewVo);
	}

	private ServiceResponse<TabsViewVo> saveView(final Long companyId, final TabsViewVo viewVo) {
		ServiceResponse<TabsViewVo> response = new ServiceResponse<>();

		Optional<User> ownerOpt = userService.findById(companyId, viewVo.getOwnerId(),
				new UserConverterConfig());
		// An owner id that does not resolve gives a null owner, so the returned view is
		// non-editable and has a null owner id.
		User owner = ownerOpt.isPresent() ? ownerOpt.get() : null;
		TabsViewFilterVo filterVo = viewVo.getFilters();
		String filters = CustomObjectMapper.getJson(filterVo);

		View v = new ViewVo(viewVo.getId(), companyId, owner, viewVo.getName(), viewVo.getType(),
				filters, "", Boolean.FALSE, viewVo.getSharedWith());

		View vCreated;
		// Only a positive id updates: null, 0 or a negative id all create a new view, e.g. id 0
		// goes to viewDao.create.
		if (viewVo.getId() != null && viewVo.getId() > 0l) {
			vCreated = viewDao.update(companyId, v);
		} else {
			vCreated = viewDao.create(companyId, v);
		}
		// The editable flag is computed against the view's own owner id, so the owner always sees
		// an editable result unless the stored view is a system view.
		TabsViewVo createdObjView = toTabsViewVo(vCreated, viewVo.getOwnerId());
		response.setInstance(createdObjView);

		return response;
	}

	@Override
	public ServiceResponse<TabsViewVo> updateView(final Long companyId, final TabsViewVo viewVo) {
		return saveView(companyId, viewVo);
	}

	private TabsViewVo toTabsViewVo(View v, Long userId) {

		TabsViewFilterVo filters = null;

		try {
			// A parse failure is only logged, so the returned view carries null filters rather
			// than failing the whole call.
			filters = CustomObjectMapper.getMapper().readValue(v.getFilters(), TabsViewFilterVo.class);
		} catch (Exception e) {
			logger.error("Failed to parse filters json", e);
		}

		List<String> columns = null;
		if (v.getColumns() != null) {
			columns = StringSplitter.splitToList(v.getColumns());
		}

		Boolean editable = Boolean.FALSE;
		if (v.getOwner() != null && v.getOwner().getId() != null) {
			// Editable only when the view is not a system view and its owner id equals the
			// requesting user; getSystem is unboxed here, so it has to be non-null whenever an
			// owner is present.
			editable = !v.getSystem() && v.getOwner().getId().equals(userId);
		}

		Long ownerId = (v.getOwner() != null) ? v.getOwner().getId() : null;
		return new TabsViewVo(v.getId(), v.getName(), filters, columns, editable, v.getSystem(),
				ownerId);
	}

}
