/*
 * Registers the shared initial-setup logic as the primary Spring bean of its type, so injection
 * points asking for InitialSetupService get this class. The class adds no behaviour of its own.
 * Every collaborator Spring injects is handed unchanged, and in the same order, to the abstract
 * base constructor.
 */
package com.lantetia.apps.server.service.settings;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.report.ReportSectionService;
import com.lantetia.apps.service.report.ReportService;
import com.lantetia.apps.service.settings.InitialSetupService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.settings.impl.AbstractInitialSetupServiceImpl;

import javax.inject.Inject;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class InitialSetupServiceImpl extends AbstractInitialSetupServiceImpl implements InitialSetupService {

	/**
	 * Both profile-attribute service parameters have the same generic type, so they are told apart
	 * by position. Keep their order in step with the super call below.
	 */
	@Inject
	public InitialSetupServiceImpl(I18n i18n, SettingService settingService, RoleService roleService,
			ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> primaryProfileAttributeService,
			ReportService reportService, ReportSectionService reportSectionService,
			ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeService,
			ApplicationEventPublisher eventPublisher, ApplicationPropertiesProvider applicationPropertiesProvider) {
		// The arguments are passed exactly in parameter order. Reordering either list would
		// silently swap the two same-typed profile-attribute services.
		super(i18n, settingService, roleService, primaryProfileAttributeService, reportService, reportSectionService, profileAttributeService,
				eventPublisher, applicationPropertiesProvider);
	}
}
