/*
 * Writes a company's designations, teams or users as a new sheet in an HSSF workbook, creating the
 * workbook when none is passed. Each export writes a styled header row from i18n texts, loads the
 * records sorted by id ascending, and writes one row per record. It then freezes the header and
 * autosizes columns, but only when there was at least one record. Teams also get user counts from
 * a second DAO query, and users are read in pages of 100. The sheet name comes from a fixed i18n
 * key, and HSSF sheet names must be unique, so each export can be added only once per workbook.
 */
package com.lantetia.apps.service.export.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.DesignationDao;
import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.export.DirectoryExportService;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.atlassian.adf.Document;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing the directory exports. Column layouts are fixed by the order of
 * createCell calls, so headers and data rows must keep the same order.
 */
@Component
public class DirectoryExportServiceImpl implements DirectoryExportService {

	private final DesignationDao<Designation> desDao;
	private final TeamDao<Team> teamDao;
	private final UserDao<User> userDao;
	private final I18n i18n;

	@Inject
	public DirectoryExportServiceImpl(DesignationDao<Designation> desDao, TeamDao<Team> teamDao, UserDao<User> userDao,
			I18n i18n) {
		this.desDao = desDao;
		this.teamDao = teamDao;
		this.userDao = userDao;
		this.i18n = i18n;
	}

	@Override
	public HSSFWorkbook exportDesignations(Long companyId, HSSFWorkbook workbook) {
		if (workbook == null) {
			workbook = new HSSFWorkbook();
		}
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		// A single page of Integer.MAX_VALUE rows loads every designation in one query.
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE, sort);
		Page<Designation> desPage = desDao.findAll(companyId, pageable);
		Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.core.common.designations"));
		int rownum = 0;
		// Post-increment puts the header at row 0 and starts data rows at row 1.
		Row headerRow = sheet.createRow(rownum++);
		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
		int colnum = 0;
		Cell idHeadCell = headerRow.createCell(colnum++);
		idHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.id"));
		idHeadCell.setCellStyle(headerStyle);
		Cell nameHeadCell = headerRow.createCell(colnum++);
		nameHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.name"));
		nameHeadCell.setCellStyle(headerStyle);
		// With no designations the sheet keeps only its header, with no freeze pane or autosizing.
		if (desPage.hasContent()) {
			CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
			CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
			for (Designation d : desPage.getContent()) {
				Row row = sheet.createRow(rownum++);
				int colnum1 = 0;
				Cell idCell = row.createCell(colnum1++);
				idCell.setCellType(CellType.NUMERIC);
				idCell.setCellValue(d.getId());
				idCell.setCellStyle(numCellStyle);
				Cell nameCell = row.createCell(colnum1++);
				nameCell.setCellValue(d.getName());
				nameCell.setCellStyle(cellStyle);
			}
			// Freezes the first row only and no columns, so the header stays visible when
			// scrolling.
			sheet.createFreezePane(0, 1);
			ExportUtil.setColumnAutoSize(sheet);
		}
		return workbook;
	}

	@Override
	public HSSFWorkbook exportTeams(Long companyId, HSSFWorkbook workbook, TeamFilter filter) {
		if (workbook == null) {
			workbook = new HSSFWorkbook();
		}
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE, sort);
		// The caller's filter narrows which teams are fetched, again as one unbounded page.
		Page<Team> teamsPage = teamDao.findAll(companyId, filter, pageable);
		Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.core.common.teams"));

		int rownum = 0;
		Row headerRow = sheet.createRow(rownum++);
		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
		int colnum = 0;
		Cell idHeadCell = headerRow.createCell(colnum++);
		idHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.id"));
		idHeadCell.setCellStyle(headerStyle);
		Cell nameHeadCell = headerRow.createCell(colnum++);
		nameHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.name"));
		nameHeadCell.setCellStyle(headerStyle);
		Cell descHeadCell = headerRow.createCell(colnum++);
		descHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.desc"));
		descHeadCell.setCellStyle(headerStyle);
		Cell leadHeadCell = headerRow.createCell(colnum++);
		leadHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.lead"));
		leadHeadCell.setCellStyle(headerStyle);
		Cell parentHeadCell = headerRow.createCell(colnum++);
		parentHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.parent"));
		parentHeadCell.setCellStyle(headerStyle);
		Cell typeHeadCell = headerRow.createCell(colnum++);
		typeHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.type"));
		typeHeadCell.setCellStyle(headerStyle);
		Cell usersHeadCell = headerRow.createCell(colnum++);
		usersHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.users"));
		usersHeadCell.setCellStyle(headerStyle);

		if (teamsPage.hasContent()) {
			// The caller's filter is changed here: user status is limited to active and inactive,
			// and the team ids are set from the fetched teams. The same filter is then reused to
			// count users per team, so the caller sees these values after the call.
			filter.setUserStatus(new Integer[] { User.ACTIVE, User.INACTIVE });
			filter.setTeamIds((Collection) teamsPage.getContent());
			// Maps team id to user count. A team missing from the map gets 0, so a team with no
			// active or inactive users shows 0 rather than an empty cell.
			Map<Long, Long> userCount = teamDao.findUserCounts(companyId, filter);
			teamsPage.getContent()
					.forEach(team -> team.setUserCount(userCount.get(team.getId()) != null ? userCount.get(team.getId()) : 0));

			// One mapper serves all rows for parsing descriptions.
			ObjectMapper objectMapper = new ObjectMapper();

			CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
			CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
			for (Team t : teamsPage.getContent()) {
				Row row = sheet.createRow(rownum++);
				int colnum1 = 0;
				Cell idCell = row.createCell(colnum1++);
				idCell.setCellType(CellType.NUMERIC);
				idCell.setCellValue(t.getId());
				idCell.setCellStyle(numCellStyle);
				Cell nameCell = row.createCell(colnum1++);
				nameCell.setCellValue(t.getName());
				nameCell.setCellStyle(cellStyle);
				Cell descCell = row.createCell(colnum1++);
				descCell.setCellStyle(cellStyle);
				// Descriptions are read as an ADF JSON document, and only its text is written. Any
				// failure, such as plain text that is not JSON, writes the raw description
				// instead. A blank description leaves the styled cell empty.
				if (StringUtils.isNotBlank(t.getDescription())) {
					Document document = null;
					try {
						document = objectMapper.readValue(t.getDescription(), Document.class);
						descCell.setCellValue(document.text());
					} catch (Throwable e) {
						descCell.setCellValue(t.getDescription());
					}
				}
				Cell leadNameCell = row.createCell(colnum1++);
				leadNameCell.setCellStyle(cellStyle);
				// Missing lead, parent or label leaves that cell empty but still styled with
				// borders.
				if (t.getLead() != null) {
					leadNameCell.setCellValue(t.getLead().getDisplayName());
				}
				Cell parentNameCell = row.createCell(colnum1++);
				parentNameCell.setCellStyle(cellStyle);
				if (t.getParent() != null) {
					parentNameCell.setCellValue(t.getParent().getName());
				}
				Cell typeCell = row.createCell(colnum1++);
				typeCell.setCellStyle(cellStyle);
				if (t.getLabel() != null) {
					typeCell.setCellValue(t.getLabel().getName());
				}
				Cell usersCell = row.createCell(colnum1++);
				usersCell.setCellType(CellType.NUMERIC);
				usersCell.setCellStyle(numCellStyle);
				// The user count was filled in above for every team on the page.
				usersCell.setCellValue(t.getUserCount());

			}
			sheet.createFreezePane(0, 1);
			ExportUtil.setColumnAutoSize(sheet);
		}
		return workbook;
	}

	@Override
	public HSSFWorkbook exportUsers(Long companyId, HSSFWorkbook workbook, UserFilter filter) {
		if (workbook == null) {
			workbook = new HSSFWorkbook();
		}
		// Unlike the other exports, the sheet and header are written before any query runs.
		Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.core.common.users"));
		int rownum = 0;
		Row headerRow = sheet.createRow(rownum++);
		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
		int colnum = 0;
		Cell idHeadCell = headerRow.createCell(colnum++);
		idHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.id"));
		idHeadCell.setCellStyle(headerStyle);
		Cell nameHeadCell = headerRow.createCell(colnum++);
		nameHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.name"));
		nameHeadCell.setCellStyle(headerStyle);
		Cell roleHeadCell = headerRow.createCell(colnum++);
		roleHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.role"));
		roleHeadCell.setCellStyle(headerStyle);
		Cell desHeadCell = headerRow.createCell(colnum++);
		desHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.designation"));
		desHeadCell.setCellStyle(headerStyle);
		Cell managerHeadCell = headerRow.createCell(colnum++);
		managerHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.manager"));
		managerHeadCell.setCellStyle(headerStyle);
		Cell teamsHeadCell = headerRow.createCell(colnum++);
		teamsHeadCell.setCellValue(i18n.getText("com.lantetia.apps.core.common.teams"));
		teamsHeadCell.setCellStyle(headerStyle);

		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		// page is post-incremented, so the first request asks for page 0 and the loop continues
		// from page 1.
		int page = 0, maxResult = 100;
		PageRequest pageable = PageRequest.of(page++, maxResult, sort);
		// One config, with nested configs for role, designation, manager and teams, is passed to
		// every page query.
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());

		Page<User> usersPage = userDao.findAll(companyId, filter, pageable, userConverterConfig);
		List<User> users = new ArrayList<>();
		if (usersPage.hasContent()) {
			// Each pass adds the current page, then fetches the next one until the last page is
			// reached; the last page is added after the loop. For 250 users, pages 0 and 1 are
			// added inside the loop, and page 2, with 50 users, is added after it. With 100 users
			// or fewer, the first page is last, so the loop is skipped. An empty first page adds
			// nothing.
			while (!usersPage.isLast()) {// fetching all upto last in batch
				users.addAll(usersPage.getContent());
				PageRequest pageReq = PageRequest.of(page++, maxResult, sort);
				usersPage = userDao.findAll(companyId, filter, pageReq, userConverterConfig);
			}
			users.addAll(usersPage.getContent());
		}
		// With no users the sheet keeps only its header, with no freeze pane or autosizing.
		if (!users.isEmpty()) {
			CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
			CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
			for (User u : users) {
				Row row = sheet.createRow(rownum++);
				int colnum1 = 0;
				Cell idCell = row.createCell(colnum1++);
				idCell.setCellType(CellType.NUMERIC);
				idCell.setCellValue(u.getId());
				idCell.setCellStyle(numCellStyle);
				Cell nameCell = row.createCell(colnum1++);
				nameCell.setCellValue(u.getDisplayName());
				nameCell.setCellStyle(cellStyle);
				Cell roleCell = row.createCell(colnum1++);
				roleCell.setCellStyle(cellStyle);
				roleCell.setCellValue(u.getRoleLabel());
				Cell desCell = row.createCell(colnum1++);
				desCell.setCellStyle(cellStyle);
				if (u.getDesignation() != null) {
					desCell.setCellValue(u.getDesignation().getName());
				}
				Cell managerCell = row.createCell(colnum1++);
				managerCell.setCellStyle(cellStyle);
				if (u.getManager() != null) {
					managerCell.setCellValue(u.getManager().getDisplayName());
				}
				Cell teamsCell = row.createCell(colnum1++);
				teamsCell.setCellStyle(cellStyle);
				// Team names are joined in the order the user's team collection yields them, for
				// example "Alpha, Beta". A null or empty collection leaves the cell empty.
				if (u.getTeams() != null && !u.getTeams().isEmpty()) {
					List<String> teamNames = u.getTeams().stream().map(t -> t.getName()).collect(Collectors.toList());
					String joined = String.join(", ", teamNames);
					teamsCell.setCellValue(joined);
				}
			}
			sheet.createFreezePane(0, 1);
			ExportUtil.setColumnAutoSize(sheet);
		}

		return workbook;
	}
}
