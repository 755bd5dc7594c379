/*
 * Produces the per-user activity report for a company and exports it to a stored spreadsheet file.
 * getUsageReport checks that the caller is an admin, loads a page of users, and passes a map keyed
 * by user id through every UsageReportDataService bean so each can fill in its counts.
 * exportUsageReport gathers that data on the calling thread. Then, on the injected executor, it
 * reads the feature settings, has the export service build the workbook, stores the file as an
 * attachment, builds a download link and publishes an event carrying it. getAttachmentUrl rebuilds
 * a link for a stored report from its file name and owner.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.UsageReportExportEvent;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UsageReportDataService;
import com.lantetia.apps.service.directory.UsageReportExportService;
import com.lantetia.apps.service.directory.UsageReportService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class UsageReportServiceImpl implements UsageReportService {

	private static Logger logger = LoggerFactory.getLogger(UsageReportServiceImpl.class);

	private final UserService userService;
	/**
	 * Runs the export body off the request thread; this is the executor injected under the
	 * forkJoinExecutor qualifier.
	 */
	protected Executor executor;
	private final EventPublisherService eventPublisher;
	private final UsageReportExportService reportService;
	private final RouteHelper routeHelper;
	private final FileStoreService fileStore;

	private final I18n i18n;
	private final UserDao<User> userDao;
	private final SettingService settingService;

	@Inject
	public UsageReportServiceImpl(UserService userService, @Qualifier("forkJoinExecutor") Executor executor, EventPublisherService eventPublisher, UsageReportExportService reportService, FileStoreService fileStore, RouteHelper routeHelper, I18n i18n, UserDao<User> userDao, SettingService settingService) {
		this.userService = userService;
		this.eventPublisher = eventPublisher;
		this.routeHelper = routeHelper;
		this.fileStore = fileStore;
		this.executor = executor;
		this.i18n = i18n;
		this.userDao = userDao;
		this.reportService = reportService;
		this.settingService = settingService;
	}

	/**
	 * Paging, sorting and the filter apply to users, not to report values, so the page holds the
	 * requested users in the order userService returns them, and its total is the user total. The
	 * date range goes unchanged to each data service; note that endDate comes before startDate in
	 * the parameters.
	 */
	@Override
	public ServiceResponse<Page<UsageReportVo>> getUsageReport(Long companyId, User loggedInUser, UserFilter filter, Pageable req, Date endDate, Date startDate) {
		ServiceResponse<Page<UsageReportVo>> response = ServiceResponse.createInstance();

		// A non-admin gets an error response with no instance, and no users are loaded.
		if (!loggedInUser.isAdmin()) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}

		Page<User> users = userService.findAll(companyId, filter, req, null, new UserConverterConfig());
		// LinkedHashMap keeps the users' page order, which becomes the row order of the result and
		// of the export.
		Map<Long, UsageReportVo> userMap = new LinkedHashMap<>();
		List<UsageReportVo> list = new ArrayList<>();

		// With no users, the data services are skipped and an empty page is returned.
		if (users.getTotalElements() > 0L) {
			for (User user : users) {
				UsageReportVo vo = new UsageReportVo();
				vo.setUser(user);
				userMap.put(user.getId(), vo);
			}
			// Every bean implementing UsageReportDataService is found at call time, so a new data
			// source joins the report just by being registered as a bean.
			Map<String, UsageReportDataService> beans = BeanCreator.getBeansOfType(UsageReportDataService.class);

			Collection<UsageReportDataService> services = beans.values();
			for (UsageReportDataService service : services) {
				// Each service gets the map built so far, and its return value replaces that map,
				// so a service may fill the same entries or return a new map. The services run in
				// the order of the bean map's values.
				userMap = service.getReport(companyId, endDate, startDate, userMap);

			}
			list = new ArrayList<>(userMap.values());
		}
		response.setInstance(new PageImpl<>(list, req, users.getTotalElements()));
		return response;
	}

	/**
	 * Returns TRUE as soon as the data is gathered, before the file exists; the user gets the
	 * result only through the published event. Errors from getUsageReport, such as the admin
	 * check, are returned at once and no export starts.
	 */
	@Override
	public ServiceResponse<Boolean> exportUsageReport(Long companyId, UserFilter filter, Pageable req, Date endDate, Date startDate, User loggedInUser, String path) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		// The data is fetched synchronously, so only the page selected by req is exported.
		ServiceResponse<Page<UsageReportVo>> reportDataService = getUsageReport(companyId, loggedInUser, filter, req, endDate, startDate);

		if (reportDataService.hasAnyErrors()) {
			response.addErrorMessages(reportDataService.getErrorMessages());
			return response;
		}

		Page<UsageReportVo> reportData = reportDataService.getInstance();

		// Everything inside runs on executor; exceptionally only logs failures, which never reach
		// the returned response.
		AsynchUtils.runAsync(() -> {
			boolean isOkrEnable = false;
			boolean isFeedbackEnable = false;
			boolean isFormEnable = false;
			Optional<Setting> okrEnableOpt = settingService.findByKey(companyId, SettingsEnum.OKR_ENABLED.getSetting());
			// A missing setting, or any value other than "true" in any letter case, turns that
			// feature's columns off.
			isOkrEnable = (okrEnableOpt.isPresent() && Boolean.parseBoolean(okrEnableOpt.get().getValue()));
			Optional<Setting> feedbackEnableOpt = settingService.findByKey(companyId, SettingsEnum.FEEDBACK_ENABLED.getSetting());
			isFeedbackEnable = (feedbackEnableOpt.isPresent() && Boolean.parseBoolean(feedbackEnableOpt.get().getValue()));
			Optional<Setting> formEnableOpt = settingService.findByKey(companyId, SettingsEnum.FORM_ENABLED.getSetting());
			isFormEnable = (formEnableOpt.isPresent() && Boolean.parseBoolean(formEnableOpt.get().getValue()));

			// Passing null makes the export service create a fresh workbook.
			HSSFWorkbook workbook = reportService.exportReport(companyId, loggedInUser, null, reportData.getContent(), isOkrEnable, isFeedbackEnable, isFormEnable);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				workbook.write(bos);
			} catch (IOException e) {
				logger.error("Error while writing workbook", e);
			}
			byte[] barray = bos.toByteArray();
			ByteArrayResource resource = new ByteArrayResource(barray);
			// create attachment
			Attachment attachment = null;
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			// The file name is the localized report label plus a timestamp to the second; spaces
			// and commas are then replaced with underscores.
			String name = i18n.getText("com.lantetia.apps.forms.usageReport") + dateFormat.format(date) + ".xls";
			name = StringUtils.replace(name, " ", "_");
			name = StringUtils.replace(name, ",", "_");

			try {
				// The attachment is typed usage_report, owned by the requesting user and sized
				// from the byte array; getAttachmentUrl later looks up a file by the same type,
				// owner and name.
				attachment = new AttachmentVo(companyId, null, "usage_report", loggedInUser.getId(), name, (long) barray.length, "application/vnd.ms-excel", resource.getInputStream());
			} catch (IOException e) {
				logger.error("Error while getting input stream", e);
			}
			fileStore.create(attachment);

			// Generate attachment url valid for 24 hours

			Calendar cal = Calendar.getInstance();
			// The link expires 24 hours from now, by the server clock.
			cal.add(Calendar.HOUR_OF_DAY, 24);
			String cloudUrl = fileStore.getFileUrl(attachment, cal.getTime(), path);
			// An in-app route that opens the reports page for this file name; userDao combines it
			// with the cloud URL, and the result is the link sent in the event.
			String serverUrl = routeHelper.getRouteWithoutContext(companyId) + "?page=" + "reports" + "&ac.filename=" + attachment.getName() + "";
			String fileUrl = userDao.getUsetAttachmentFileUrl(cloudUrl, serverUrl);
			// publish export event
			UsageReportExportEvent event = new UsageReportExportEvent(loggedInUser.getId(), EventEnum.USAGE_REPORT_EXPORT.getId(), companyId, fileUrl);
			eventPublisher.publishEvent(event);

		}, executor).exceptionally(ex -> {
			logger.error("Error in completable future while exporting usage report data", ex);
			return null;
		});

		response.setInstance(Boolean.TRUE);
		return response;
	}

	@Override
	public ServiceResponse<String> getAttachmentUrl(String fileName, Long loggedInUserId, String contextPath) {
		ServiceResponse<String> response = new ServiceResponse<>();
		AttachmentVo attachment = new AttachmentVo(null, null, "usage_report", loggedInUserId, fileName, null, null, null);
		// Only type, owner id and file name are set, matching what the export stored; the other
		// fields are null.
		String fileUrl = fileStore.getFileUrl(attachment, userDao.getUsetAttachmentFileUrl(contextPath, routeHelper.getBaseUrl(null)));
		return response.setInstance(fileUrl);
	}

}
