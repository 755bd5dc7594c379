/*
 * Seeds a company's defaults the first time it is set up: four roles, a batch of settings, four
 * profile attribute sections with their attributes and options, and one report whose sections
 * chart some of those attributes. initSetup is the entry point. It runs the seeding steps only
 * while no INITIAL_SETUP setting exists for the company, and addDefaultSettings saves that
 * setting, so once it is stored, later calls skip the seeding. The steps run in a fixed order:
 * addDefaultReports finds, by localized name, attributes that addDefaultSection creates. Inside
 * addDefaultSection, derived attributes get formulas built from the ids of date attributes created
 * just before them in the same loop.
 */
package com.lantetia.apps.service.settings.impl;

import com.lantetia.apps.event.CheckUpgradeEvent;
import com.lantetia.apps.event.PostAddonInstalledEvent;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.report.ReportSectionService;
import com.lantetia.apps.service.report.ReportService;
import com.lantetia.apps.service.settings.InitialSetupService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.report.ReportSectionVo;
import com.lantetia.apps.vo.report.ReportVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Holds the collaborators that the seeding steps call. Because the class is abstract, a concrete
 * subclass is what gets instantiated, and it inherits initSetup, addDefaultRoles and the private
 * seeding steps as written here unless it overrides the public ones.
 */
public abstract class AbstractInitialSetupServiceImpl implements InitialSetupService {

    private static Logger logger = LoggerFactory.getLogger(AbstractInitialSetupServiceImpl.class);

    /**
     * Every role name, setting text, section, attribute, option and report name comes from this
     * object. Attributes are later matched by comparing their stored names with freshly resolved
     * texts, so creation and matching depend on the same keys resolving to the same strings.
     */
    protected final I18n i18n;
    private final SettingService settingService;
    protected final RoleService roleService;
    /**
     * Used only by addDefaultSection, to create sections and attributes. The field of the same
     * type on the next lines is assigned from a separate constructor parameter.
     */
    private final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeservice;
    private final ReportService reportService;
    private final ReportSectionService reportSectionService;
    /**
     * Used only by addDefaultReports, for findByName lookups of attributes that the field above
     * created. Because each field comes from its own constructor parameter, the two lookups reach
     * whatever instances were injected.
     */
    private final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Read once in the constructor from the app.modules property. addDefaultSettings checks it
     * with a plain substring match, so a value such as "core,calendar" turns on the calendar
     * setting.
     */
    protected String appModules;
    /**
     * Read once in the constructor from the app.addOn property. Nothing in this class reads it
     * afterwards; it is protected, so subclasses can read it.
     */
    protected String addOn;

    /**
     * Stores every collaborator and reads the two application properties immediately. A property
     * value that changes after construction is therefore not seen through these fields unless a
     * subclass reassigns them.
     */
    public AbstractInitialSetupServiceImpl(final I18n i18n, final SettingService settingService, final RoleService roleService,
                                           final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeservice, final ReportService reportService, final ReportSectionService reportSectionService, final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeService, final ApplicationEventPublisher eventPublisher, final ApplicationPropertiesProvider applicationPropertiesProvider) {
        this.i18n = i18n;
        this.settingService = settingService;
        this.roleService = roleService;
        this.profileAttributeservice = profileAttributeservice;
        this.reportService = reportService;
        this.reportSectionService = reportSectionService;
        this.profileAttributeService = profileAttributeService;
        this.eventPublisher = eventPublisher;
        this.appModules = applicationPropertiesProvider.getValue("app.modules");
        this.addOn = applicationPropertiesProvider.getValue("app.addOn");
    }

    /**
     * Entry point for seeding one company. The whole first-time block is guarded by a single
     * lookup, and the CheckUpgradeEvent below is published whether or not seeding happened.
     */
    @Override
    public void initSetup(final Long companyId) {
        // Only the presence of the INITIAL_SETUP key matters, not its value. addDefaultSettings
        // stores it as "false", and that still counts as already set up on the next call.
        final Optional<Setting> initialSetup = settingService.findByKey(companyId, SettingsEnum.INITIAL_SETUP.getSetting());
        if (!initialSetup.isPresent()) {
            // Order matters here. Sections must exist before addDefaultReports looks their
            // attributes up by name. Settings, including the INITIAL_SETUP marker, are written
            // before sections and reports. As a result, a failure in a later step still leaves the
            // marker saved, and the block is not rerun.
            addDefaultRoles(companyId);
            addDefaultSettings(companyId);
            addDefaultSection(companyId);
            addDefaultReports(companyId);
            // Published only after first-time seeding. The ternary sends 0 when companyId is null;
            // for example, a null id gives an event for 0, and 17 gives 17.
            eventPublisher.publishEvent(new PostAddonInstalledEvent(companyId == null ? 0 : companyId));
        }
        // Published on every call, so upgrade checks also run for companies that were seeded
        // earlier. The same null-to-0 mapping applies.
        eventPublisher.publishEvent(new CheckUpgradeEvent(companyId == null ? 0 : companyId));
    }

    /**
     * Creates four roles in a fixed order: NO_ACCESS, USER, HR_ADMIN, SUPER_ADMIN. USER is the
     * only one whose third RoleVo argument is true; the other flags are identical for all four.
     * The responses from create are ignored, so one failing role does not stop the rest. The
     * method makes no existence check, so calling it again asks roleService to create the same
     * keys again.
     */
    @Override
    public void addDefaultRoles(final Long companyId) {
        // creating role NO_ACCESS
        RoleVo roleVo = new RoleVo("NO_ACCESS", i18n.getText("com.lantetia.apps.employee.garrison.settings.NO_ACCESS"),
            false, false, companyId, true);
        roleService.create(companyId, roleVo);
        // creating Role USER
        roleVo = new RoleVo("USER", i18n.getText("com.lantetia.apps.employee.garrison.settings.USER"),
            true, false, companyId, true);
        roleService.create(companyId, roleVo);

        // creating Role HR_ADMIN
        roleVo = new RoleVo("HR_ADMIN", i18n.getText("com.lantetia.apps.employee.garrison.settings.HR_ADMIN"),
            false, false, companyId, true);
        roleService.create(companyId, roleVo);
        // creating Role SUPER_ADMIN
        roleVo = new RoleVo("SUPER_ADMIN", i18n.getText("com.lantetia.apps.employee.garrison.settings.SUPER_ADMIN"),
            false, false, companyId, true);
        roleService.create(companyId, roleVo);
    }

    /**
     * Saves one key/value pair per setting, all as strings. Booleans are stored as "true" or
     * "false", and each save's result is ignored, so a failed save does not stop the following
     * ones.
     */
    private void addDefaultSettings(final Long companyId) {
        SettingVo settingVo = new SettingVo(companyId,
            SettingsEnum.LIMITED_ROLLOUT.getSetting(), "true");
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.PUBLISH_DIRECTORY.getSetting(), "true");
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.PUBLISH_TEAMS.getSetting(), "true");
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.INITIAL_SETUP.getSetting(), "false");
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.ORGANISATION_NAME.getSetting(), i18n.getText("com.lantetia.apps.core.team.root"));
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.SETTING_LEAVE_NAME.getSetting(), i18n.getText("com.lantetia.apps.leaves.name"));
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.DATE_DMY_FORMAT.getSetting(), "d/MMM/yy");
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.DATE_TIME_FORMAT.getSetting(), "h:mm a");
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.DATE_DAY_FORMAT.getSetting(), "EEEE h:mm a");
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), "d/MMM/yy h:mm a");
        this.settingService.save(companyId, settingVo);

        // Substring match on the app.modules value. When the value does not contain "calendar", no
        // CALENDAR_ENABLED setting is saved in this block.
        if (appModules.contains("calendar")) {
            settingVo = new SettingVo(companyId, SettingsEnum.CALENDAR_ENABLED.getSetting(), "true");
            this.settingService.save(companyId, settingVo);
        }
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.LEAVE_AVAILED_PAST_DATED.getSetting(), "true");
        this.settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId,
            SettingsEnum.LEAVE_AVAILED_WITHOUT_APPROVAL.getSetting(), "true");
        this.settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
            SettingsEnum.SERVER_TO_CLOUD_MIGRATION_STATUS.getSetting(), "0");
        this.settingService.save(companyId, settingVo);
    }


    /**
     * Works in two phases. First it builds four section value objects in memory: the first and
     * third hold six attributes each, and the second and fourth hold four, for twenty in total.
     * Then the loop at the end persists each section and its attributes in list order. Select-list
     * attributes carry option lists numbered from 1 in insertion order; the other attribute types
     * pass null in the last argument.
     */
    private void addDefaultSection(final Long companyId) {
        final List<ProfileAttributeSectionVo> SectionVoList = new ArrayList<>();

        // add section for First

        final List<ProfileAttributeVo> firstSectionProAttVoList = new ArrayList<>();


        // attribute for First section
        final String firstSectionFirstAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.first.attribute.name");
        // Every attribute here passes companyId, its localized name, a type value, then the same
        // 0L, 0L, true and 8 arguments. The second-to-last integer varies between 0, 1 and 7
        // across attributes, and the final argument is the option list, or null when there is
        // none.
        final ProfileAttributeVo firstSectionFirstProAttVo = new ProfileAttributeVo(companyId, firstSectionFirstAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 0, null);
        firstSectionProAttVoList.add(firstSectionFirstProAttVo);


        // options following by attribute for First section
        final List<ProfileAttributeOptionVo> employementTypeOptionList = new ArrayList<>();

        // first option
        String employementTypeFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.second.attribute.first.option.name");
        // Option numbers are assigned by hand and follow the order in which options are added.
        // Inserting an option in the middle means renumbering the ones after it.
        ProfileAttributeOptionVo employementTypeFirstOption = new ProfileAttributeOptionVo(1, employementTypeFirstOptionName);
        employementTypeOptionList.add(employementTypeFirstOption);
        // second option
        String employementTypeSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.second.attribute.second.option.name");
        ProfileAttributeOptionVo employementTypeSecondOption = new ProfileAttributeOptionVo(2, employementTypeSecondOptionName);
        employementTypeOptionList.add(employementTypeSecondOption);

        // attribute for First section
        final String firstSectionSecondAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.second.attribute.name");
        final ProfileAttributeVo firstSectionSecondProAttVo = new ProfileAttributeVo(companyId, firstSectionSecondAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 0, employementTypeOptionList);
        firstSectionProAttVoList.add(firstSectionSecondProAttVo);

        // options following by attribute for First section
        final List<ProfileAttributeOptionVo> employementStatusOptionList = new ArrayList<>();

        // first option
        String emplomentStatusFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.third.attribute.first.option.name");
        ProfileAttributeOptionVo emplomentStatusFirstOption = new ProfileAttributeOptionVo(1, emplomentStatusFirstOptionName);
        employementStatusOptionList.add(emplomentStatusFirstOption);
        // second option
        String emplomentStatusSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.third.attribute.second.option.name");
        ProfileAttributeOptionVo emplomentStatusSecondOption = new ProfileAttributeOptionVo(2, emplomentStatusSecondOptionName);
        employementStatusOptionList.add(emplomentStatusSecondOption);
        // third option
        String emplomentStatusThirdOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.third.attribute.third.option.name");
        ProfileAttributeOptionVo emplomentStatusThirdOption = new ProfileAttributeOptionVo(3, emplomentStatusThirdOptionName);
        employementStatusOptionList.add(emplomentStatusThirdOption);


        // attribute for First section
        final String firstSectionThirdAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.third.attribute.name");
        final ProfileAttributeVo firstSectionThirdProAttVo = new ProfileAttributeVo(companyId, firstSectionThirdAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 0, employementStatusOptionList);
        firstSectionProAttVoList.add(firstSectionThirdProAttVo);

        //forth attribute for fist section
        final String firstSectionForthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.forth.attribute.name");
        // This DATE_PICKER attribute must stay ahead of the DERIVED one that follows. The persist
        // loop records its id by name only after it is created, and the derived attribute's
        // formula is built from that id.
        final ProfileAttributeVo firstSectionFourthProAttVo = new ProfileAttributeVo(companyId, firstSectionForthAttributeName, ProfileAttribute.ProfileAttributeType.DATE_PICKER.value(), 0L, 0L, true, 8, 0, null);
        firstSectionProAttVoList.add(firstSectionFourthProAttVo);

        //fifth attribute for fist section
        final String firstSectionFifthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.fifth.attribute.name");
        // No formula is given here. The persist loop adds one before saving, and only if the date
        // attribute above was created first and its id was captured.
        final ProfileAttributeVo firstSectionFifththProAttVo = new ProfileAttributeVo(companyId, firstSectionFifthAttributeName, ProfileAttribute.ProfileAttributeType.DERIVED.value(), 0L, 0L, true, 8, 0, null);
        firstSectionProAttVoList.add(firstSectionFifththProAttVo);

        //sixth attribute for fist section
        final String firstSectionSixthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.sixth.attribute.name");
        final ProfileAttributeVo firstSectionFifthProAttVo = new ProfileAttributeVo(companyId, firstSectionSixthAttributeName, ProfileAttribute.ProfileAttributeType.DATE_PICKER.value(), 0L, 0L, true, 8, 0, null);
        firstSectionProAttVoList.add(firstSectionFifthProAttVo);


        final String firstSectionName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.name");
        final String firstSectionDescription = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.description");

        final ProfileAttributeSectionVo firstSectionVo = new ProfileAttributeSectionVo(companyId, firstSectionName, firstSectionDescription, firstSectionProAttVoList);
        SectionVoList.add(firstSectionVo);


        // add section for second

        final List<ProfileAttributeVo> secondSectionProAttVoList = new ArrayList<>();
        final String secondSectionFirstAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.first.attribute.name");
        final ProfileAttributeVo secondSectionFirstProAttVo = new ProfileAttributeVo(companyId, secondSectionFirstAttributeName, ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value(), 0L, 0L, true, 8, 0, null);
        secondSectionProAttVoList.add(secondSectionFirstProAttVo);

        // options following by attribute for second section
        final List<ProfileAttributeOptionVo> skillsOptionList = new ArrayList<>();

        final String secondSectionSecondAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.second.attribute.name");
        final ProfileAttributeVo secondSectionSecondProAttVo = new ProfileAttributeVo(companyId, secondSectionSecondAttributeName, ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value(), 0L, 0L, true, 8, 7, skillsOptionList);
        secondSectionProAttVoList.add(secondSectionSecondProAttVo);


        // options following by attribute for second section
        final List<ProfileAttributeOptionVo> locationOptionList = new ArrayList<>();

        // first option
        String locationFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.third.attribute.first.option.name");
        ProfileAttributeOptionVo locationFirstOption = new ProfileAttributeOptionVo(1, locationFirstOptionName);
        locationOptionList.add(locationFirstOption);
        // second option
        String locationSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.third.attribute.second.option.name");
        ProfileAttributeOptionVo locationSecondOption = new ProfileAttributeOptionVo(2, locationSecondOptionName);
        locationOptionList.add(locationSecondOption);


        // attribute for second section
        final String secondSectionThirdAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.third.attribute.name");
        final ProfileAttributeVo secondSectionThirdProAttVo = new ProfileAttributeVo(companyId, secondSectionThirdAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 0, locationOptionList);
        secondSectionProAttVoList.add(secondSectionThirdProAttVo);


        //forth attribute for second section
        final String secondSectionForthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.forth.attribute.name");
        final ProfileAttributeVo secondSectionForthProAttVo = new ProfileAttributeVo(companyId, secondSectionForthAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 7, null);
        secondSectionProAttVoList.add(secondSectionForthProAttVo);


        final String secondSectionName = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.name");
        final String secondSectionDescription = i18n.getText("com.lantetia.apps.profile.attribute.default.second.section.description");

        final ProfileAttributeSectionVo secondSectionVo = new ProfileAttributeSectionVo(companyId, secondSectionName, secondSectionDescription, secondSectionProAttVoList);
        SectionVoList.add(secondSectionVo);

        // add section for third


        final List<ProfileAttributeVo> thirdSectionProAttVoList = new ArrayList<>();
        // The first attribute of the third section is also looked up by name in addDefaultReports,
        // as the gender attribute behind a pie chart.
        final List<ProfileAttributeOptionVo> genderOptionList = new ArrayList<>();

        // first option
        String genderFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.first.attribute.first.option.name");
        ProfileAttributeOptionVo genderFirstOption = new ProfileAttributeOptionVo(1, genderFirstOptionName);
        genderOptionList.add(genderFirstOption);
        // second option
        String genderSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.first.attribute.second.option.name");
        ProfileAttributeOptionVo genderSecondOption = new ProfileAttributeOptionVo(2, genderSecondOptionName);
        genderOptionList.add(genderSecondOption);
        // Third option
        String genderThirdOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.first.attribute.third.option.name");
        ProfileAttributeOptionVo genderThirdOption = new ProfileAttributeOptionVo(3, genderThirdOptionName);
        genderOptionList.add(genderThirdOption);

        final String thirdSectionFirstAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.first.attribute.name");
        final ProfileAttributeVo thirdSectionFirstProAttVo = new ProfileAttributeVo(companyId, thirdSectionFirstAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 7, genderOptionList);
        thirdSectionProAttVoList.add(thirdSectionFirstProAttVo);

        // options following by attribute for 3 rd section
        final List<ProfileAttributeOptionVo> marritalStatusOptionList = new ArrayList<>();

        // first option
        String marritalStatusFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.second.attribute.first.option.name");
        ProfileAttributeOptionVo marritalStatusFirstOption = new ProfileAttributeOptionVo(1, marritalStatusFirstOptionName);
        marritalStatusOptionList.add(marritalStatusFirstOption);
        // second option
        String marritalStatusSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.second.attribute.second.option.name");
        ProfileAttributeOptionVo marritalStatusSecondOption = new ProfileAttributeOptionVo(2, marritalStatusSecondOptionName);
        marritalStatusOptionList.add(marritalStatusSecondOption);
        // Third option
        String marritalStatusThirdOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.second.attribute.third.option.name");
        ProfileAttributeOptionVo marritalStatusThirdOption = new ProfileAttributeOptionVo(3, marritalStatusThirdOptionName);
        marritalStatusOptionList.add(marritalStatusThirdOption);

        final String thirdSectionSecondAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.second.attribute.name");
        // Also used by addDefaultReports, as the marital status attribute behind a pie chart.
        final ProfileAttributeVo thirdSectionSecondProAttVo = new ProfileAttributeVo(companyId, thirdSectionSecondAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 1, marritalStatusOptionList);
        thirdSectionProAttVoList.add(thirdSectionSecondProAttVo);

        // options following by attribute for 3 rd section
        final List<ProfileAttributeOptionVo> bloodGropOptionList = new ArrayList<>();

        // first option
        String bloodGropFirstOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.first.option.name");
        ProfileAttributeOptionVo bloodGropFirstOption = new ProfileAttributeOptionVo(1, bloodGropFirstOptionName);
        bloodGropOptionList.add(bloodGropFirstOption);
        // second option
        String bloodGropSecondOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.second.option.name");
        ProfileAttributeOptionVo bloodGropSecondOption = new ProfileAttributeOptionVo(2, bloodGropSecondOptionName);
        bloodGropOptionList.add(bloodGropSecondOption);
        // Third option
        String bloodGropThirdOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.third.option.name");
        ProfileAttributeOptionVo bloodGropThirdOption = new ProfileAttributeOptionVo(3, bloodGropThirdOptionName);
        bloodGropOptionList.add(bloodGropThirdOption);
        // fourth option
        String bloodGropForthOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.forth.option.name");
        ProfileAttributeOptionVo bloodGropForthOption = new ProfileAttributeOptionVo(4, bloodGropForthOptionName);
        bloodGropOptionList.add(bloodGropForthOption);
        // fifth option
        String bloodGropfifthOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.fifth.option.name");
        ProfileAttributeOptionVo bloodGropfifthOption = new ProfileAttributeOptionVo(5, bloodGropfifthOptionName);
        bloodGropOptionList.add(bloodGropfifthOption);
        // sixth option
        String bloodGropsixthOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.sixth.option.name");
        ProfileAttributeOptionVo bloodGropsixthOption = new ProfileAttributeOptionVo(6, bloodGropsixthOptionName);
        bloodGropOptionList.add(bloodGropsixthOption);
        // seventh option
        String bloodGropseventhOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.seventh.option.name");
        ProfileAttributeOptionVo bloodGropseventhOption = new ProfileAttributeOptionVo(7, bloodGropseventhOptionName);
        bloodGropOptionList.add(bloodGropseventhOption);
        // eight option
        String bloodGropeighthOptionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.eighth.option.name");
        ProfileAttributeOptionVo bloodGropeighthOption = new ProfileAttributeOptionVo(8, bloodGropeighthOptionName);
        bloodGropOptionList.add(bloodGropeighthOption);

        final String thirdSectionThirdAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.third.attribute.name");
        final ProfileAttributeVo thirdSectionThirdProAttVo = new ProfileAttributeVo(companyId, thirdSectionThirdAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value(), 0L, 0L, true, 8, 1, bloodGropOptionList);
        thirdSectionProAttVoList.add(thirdSectionThirdProAttVo);

        final String thirdSectionForthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.forth.attribute.name");
        // Its id is captured once it is created and then used in the formula of the DERIVED
        // attribute right after it. It must stay ahead of that attribute in this list.
        final ProfileAttributeVo thirdSectionForthProAttVo = new ProfileAttributeVo(companyId, thirdSectionForthAttributeName, ProfileAttribute.ProfileAttributeType.DATE_PICKER.value(), 0L, 0L, true, 8, 1, null);
        thirdSectionProAttVoList.add(thirdSectionForthProAttVo);

        final String thirdSectionFifthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.fifth.attribute.name");
        // Used by addDefaultReports as the age attribute behind a bar chart. It receives its
        // formula in the persist loop from the date attribute above.
        final ProfileAttributeVo thirdSectionFifthProAttVo = new ProfileAttributeVo(companyId, thirdSectionFifthAttributeName, ProfileAttribute.ProfileAttributeType.DERIVED.value(), 0L, 0L, true, 8, 1, null);
        thirdSectionProAttVoList.add(thirdSectionFifthProAttVo);

        final String thirdSectionSixthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.sixth.attribute.name");
        // Used by addDefaultReports as the nationality attribute behind a bar chart.
        final ProfileAttributeVo thirdSectionSixthProAttVo = new ProfileAttributeVo(companyId, thirdSectionSixthAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 1, null);
        thirdSectionProAttVoList.add(thirdSectionSixthProAttVo);


        final String thirdSectionName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.name");
        final String thirdSectionDescription = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.description");

        final ProfileAttributeSectionVo thirdSectionVo = new ProfileAttributeSectionVo(companyId, thirdSectionName, thirdSectionDescription, thirdSectionProAttVoList);
        SectionVoList.add(thirdSectionVo);

        //Add Section 4
        final List<ProfileAttributeVo> forthSectionProAttVoList = new ArrayList<>();

        final String forthSectionFirstAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.first.attribute.name");
        final ProfileAttributeVo forthSectionFirstProAttVo = new ProfileAttributeVo(companyId, forthSectionFirstAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 1, null);
        forthSectionProAttVoList.add(forthSectionFirstProAttVo);

        final String forthSectionsecondAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.second.attribute.name");
        final ProfileAttributeVo forthSectionsecondProAttVo = new ProfileAttributeVo(companyId, forthSectionsecondAttributeName, ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value(), 0L, 0L, true, 8, 1, null);
        forthSectionProAttVoList.add(forthSectionsecondProAttVo);

        final String forthSectionthirdAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.third.attribute.name");
        final ProfileAttributeVo forthSectionthirdProAttVo = new ProfileAttributeVo(companyId, forthSectionthirdAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 1, null);
        forthSectionProAttVoList.add(forthSectionthirdProAttVo);

        final String forthSectionforthAttributeName = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.forth.attribute.name");
        final ProfileAttributeVo forthSectionforthProAttVo = new ProfileAttributeVo(companyId, forthSectionforthAttributeName, ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value(), 0L, 0L, true, 8, 1, null);
        forthSectionProAttVoList.add(forthSectionforthProAttVo);

        final String forthSectionName = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.name");
        final String forthSectionDescription = i18n.getText("com.lantetia.apps.profile.attribute.default.forth.section.description");

        final ProfileAttributeSectionVo forthSectionVo = new ProfileAttributeSectionVo(companyId, forthSectionName, forthSectionDescription, forthSectionProAttVoList);
        SectionVoList.add(forthSectionVo);

        // store section
        Long dateOfJoiningId = 0L;
        Long birthDateId = 0L;
        for (final ProfileAttributeSectionVo sectionItem : SectionVoList) {

            // Sections are created one at a time, in the order they were added to the list.
            final ServiceResponse<ProfileAttributeSection> sectionServiceResponse = this.profileAttributeservice.createSection(companyId, sectionItem);

            final ProfileAttributeSection section = sectionServiceResponse.getInstance();
            // When the response has errors or no instance, every attribute of that section is
            // skipped. Any id that section would have supplied stays 0, and later findByName
            // lookups for its attributes have nothing to find.
            if (!sectionServiceResponse.hasAnyErrors() && section != null) {


                for (final ProfileAttributeVo proAtt : sectionItem.getProfileAttributes()) {

                    // Both setters receive the id of the section just created. Attribute value
                    // objects built earlier carry no section id until this point.
                    proAtt.setSectionId(section.getId());

                    proAtt.setSectionChoose(section.getId());
                    // The match is case-insensitive through toLowerCase, and it also requires the
                    // DERIVED type, so a same-named attribute of another type gets no formula.
                    // Example: if the date-of-joining attribute was created with id 42, the
                    // formula becomes "DAYSDIFF([CurrentDate], att(42))".
                    String stayWithUsName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.fifth.attribute.name");
                    if (proAtt.getName().toLowerCase().equals(stayWithUsName.toLowerCase()) && proAtt.getType() == ProfileAttribute.ProfileAttributeType.DERIVED.value() && dateOfJoiningId != 0) {
                        proAtt.setFormula("DAYSDIFF([CurrentDate], att(" + dateOfJoiningId + "))");
                    }

                    // Same pattern for ageName, using birthDateId. The formula is set on the value
                    // object before create, so it is part of what gets saved.
                    String ageName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.fifth.attribute.name");
                    if (proAtt.getName().toLowerCase().equals(ageName.toLowerCase()) && proAtt.getType() == ProfileAttribute.ProfileAttributeType.DERIVED.value() && birthDateId != 0) {
                        proAtt.setFormula("DAYSDIFF([CurrentDate], att(" + birthDateId + "))");
                    }

                    // Created through profileAttributeservice, the same field that created the
                    // section. The response is checked below before any id is captured.
                    final ServiceResponse<ProfileAttribute> profileAttributeServiceResponse = this.profileAttributeservice.create(companyId, proAtt);

                    final ProfileAttribute profileAttribute = profileAttributeServiceResponse.getInstance();
                    if (!profileAttributeServiceResponse.hasAnyErrors() && profileAttribute != null) {
                        // Ids are captured by name only, case-insensitively, with no type check.
                        // If more than one created attribute matched a name, the id of the last
                        // one would win. Capture happens after create, which is why each date
                        // attribute must come before its derived attribute.
                        String dateOfJoiningName = i18n.getText("com.lantetia.apps.profile.attribute.default.first.section.forth.attribute.name");
                        String birthDateName = i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.forth.attribute.name");
                        if (dateOfJoiningName.toLowerCase().equals(profileAttribute.getName().toLowerCase())) {
                            dateOfJoiningId = profileAttribute.getId();
                        }
                        if (birthDateName.toLowerCase().equals(profileAttribute.getName().toLowerCase())) {
                            birthDateId = profileAttribute.getId();
                        }
                    }

                }
            }
        }

    }

    //Add default report
    private void addDefaultReports(final Long companyId) {
        /*Default Report*/
        String firstReport = i18n.getText("com.lantetia.apps.core.first.default.report.name");
        // The report name and description are stored as resolved i18n text. The four section
        // titles on the lines below are resolved the same way.
        String firstReportDescription = i18n.getText("com.lantetia.apps.core.first.default.report.description");
        //Section Names
        String genderSection = i18n.getText("com.lantetia.apps.core.first.default.report.first.section.name");
        String ageSection = i18n.getText("com.lantetia.apps.core.first.default.report.second.section.name");
        String nationalitySection = i18n.getText("com.lantetia.apps.core.first.default.report.third.section.name");
        String maritalStatusSection = i18n.getText("com.lantetia.apps.core.first.default.report.fourth.section.name");

        // Looks attributes up through profileAttributeService, the second field, by re-resolving
        // the same i18n keys that addDefaultSection used as attribute names.
        ProfileAttribute genderAttribute = profileAttributeService.findByName(companyId, i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.first.attribute.name"));
        ProfileAttribute ageAttribute = profileAttributeService.findByName(companyId, i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.fifth.attribute.name"));
        ProfileAttribute nationalityAttribute = profileAttributeService.findByName(companyId, i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.sixth.attribute.name"));
        ProfileAttribute maritalStatusAttribute = profileAttributeService.findByName(companyId, i18n.getText("com.lantetia.apps.profile.attribute.default.third.section.second.attribute.name"));
        // A comma-joined list of the three User status constants in the order ACTIVE, INACTIVE,
        // DELETED. The same string is passed to all four report sections.
        String userStatuses = User.ACTIVE + "," + User.INACTIVE + "," + User.DELETED;
        ReportVo reportVo = new ReportVo(companyId, firstReport, firstReportDescription, Boolean.FALSE);
        ServiceResponse<Report> reportServiceResponse = reportService.create(companyId, reportVo);

        // Sections are added only when the report was created. Copying the new id into reportVo
        // makes every section value object, which carries reportVo, reference the saved report.
        if (!reportServiceResponse.hasAnyErrors()) {
            reportVo.setId(reportServiceResponse.getInstance().getId());
            // Gender and marital status use PIE_CHART, while age and nationality use BAR_CHART.
            // Each section points at its attribute through a new ProfileAttributeVo that holds
            // only the found attribute's id and companyId.
            ReportSectionVo genderSectionVo = new ReportSectionVo(null, genderSection, null, userStatuses, ReportSection.PIE_CHART, Boolean.FALSE, reportVo, new ProfileAttributeVo(genderAttribute.getId(), companyId));
            ReportSectionVo ageSectionVo = new ReportSectionVo(null, ageSection, null, userStatuses, ReportSection.BAR_CHART, Boolean.FALSE, reportVo, new ProfileAttributeVo(ageAttribute.getId(), companyId));
            ReportSectionVo nationalitySectionVo = new ReportSectionVo(null, nationalitySection, null, userStatuses, ReportSection.BAR_CHART, Boolean.FALSE, reportVo, new ProfileAttributeVo(nationalityAttribute.getId(), companyId));
            ReportSectionVo maritalStatusSectionVo = new ReportSectionVo(null, maritalStatusSection, null, userStatuses, ReportSection.PIE_CHART, Boolean.FALSE, reportVo, new ProfileAttributeVo(maritalStatusAttribute.getId(), companyId));

            // Created in a fixed order: gender, age, nationality, marital status. The responses
            // are ignored, so one failure does not stop the others.
            reportSectionService.create(companyId, genderSectionVo);
            reportSectionService.create(companyId, ageSectionVo);
            reportSectionService.create(companyId, nationalitySectionVo);
            reportSectionService.create(companyId, maritalStatusSectionVo);
        }
    }

}
