/*
 * Creates, updates and soft-deletes report sections, and builds chart data that counts users for
 * each value of a section's profile attribute. The overloads that take a logged-in user refuse
 * non-admins; the two-argument create skips that check. Create and update share validateForm,
 * which gathers every field error into one ServiceResponse instead of stopping at the first. The
 * dao writes only if no error was added. getChartData chooses a query by attribute type, and
 * getUnspecifiedUserCount then decides how many users have no value.
 */
package com.lantetia.apps.service.report.impl;

import com.lantetia.apps.persistence.dao.report.ReportSectionDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.report.ReportSectionService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.report.ChartResponseWrapper;
import com.lantetia.apps.vo.report.ReportSectionChartVo;
import com.lantetia.apps.vo.report.ReportSectionVo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ReportSectionServiceImpl implements ReportSectionService {

    /**
     * Persists sections and runs the per-type chart and count queries.
     */
    private final ReportSectionDao<ReportSection> dao;

    private final I18n i18n;

    private final ProfileAttributeService<ProfileAttribute, ?, ?> profileAttributeService;

    private final TeamService teamService;

    private final DesignationService designationService;

    private final RoleService roleService;

    private final UserService userService;

    private final AdfRenderService adfRenderService;

    /**
     * Message keys passed to i18n.getText; the texts shown to users come from those keys.
     */
    private static final String REPORT_SEC_INVALID_MSG = "com.lantetia.apps.core.service.report.section.invalid";

    private static final String FILED_REQUIRED_MSG = "com.lantetia.apps.core.field.is.required";

    private static final String PROFILE_ATTR_INVALID_MSG = "com.lantetia.apps.profile.attribute.invalid";

    /**
     * Every collaborator is injected through this constructor and kept in a final field.
     */
    @Inject
    public ReportSectionServiceImpl(final ReportSectionDao<ReportSection> dao,
                                    final I18n i18n,
                                    final ProfileAttributeService<ProfileAttribute, ?, ?> profileAttributeService,
                                    final TeamService teamService,
                                    final DesignationService designationService,
                                    final RoleService roleService,
                                    final UserService userService,
                                    final AdfRenderService adfRenderService) {
        super();
        this.dao = dao;
        this.i18n = i18n;
        this.profileAttributeService = profileAttributeService;
        this.teamService = teamService;
        this.designationService = designationService;
        this.roleService = roleService;
        this.userService = userService;
        this.adfRenderService = adfRenderService;
    }

    @Override
    @Transactional
    public List<ReportSection> findAll(final Long companyId,
                                       final Long reportId) {
        return dao.findAll(companyId, reportId);
    }

    @Override
    @Transactional
    public ServiceResponse<ReportSection> create(final Long companyId,
                                                 final ReportSectionVo reportSectionVo) {
        final ServiceResponse<ReportSection> response = ServiceResponse.createInstance();
        // Passing FALSE skips the existence check, so a new section only needs valid fields.
        validateForm(reportSectionVo, response, Boolean.FALSE);
        if (!response.hasAnyErrors()) {
            // The dao is reached only when validation added no error; otherwise the response holds
            // the errors and no instance.
            response.setInstance(dao.create(companyId, reportSectionVo));
        }

        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<ReportSection> create(final Long companyId,
                                                 final User loggedInUser,
                                                 final ReportSectionVo reportSectionVo) {
        final ServiceResponse<ReportSection> response = ServiceResponse.createInstance();
        // The permission error is returned before any validation or lookup runs.
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        return create(companyId, reportSectionVo);
    }

    @Override
    @Transactional
    public ServiceResponse<ReportSection> update(final Long companyId,
                                                 final User loggedInUser,
                                                 final ReportSectionVo reportSectionVo) {
        final ServiceResponse<ReportSection> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        // TRUE adds a check that a section with this id already exists.
        validateForm(reportSectionVo, response, Boolean.TRUE);
        if (!response.hasAnyErrors()) {
            // Saving through update always clears the deleted flag, so updating a soft-deleted
            // section makes it visible again.
            reportSectionVo.setDeleted(Boolean.FALSE);
            response.setInstance(dao.update(companyId, reportSectionVo));
        }

        return response;

    }

    /**
     * Adds an error for each failed rule and checks every rule, even after one fails. The vo's
     * report must be set, because its company id and report id feed the lookups. The same response
     * is returned so the caller can test hasAnyErrors.
     */
    private ServiceResponse<ReportSection> validateForm(final ReportSectionVo reportSectionVo,
                                                        final ServiceResponse<ReportSection> response,
                                                        final Boolean isEdit) {
        if (Boolean.TRUE.equals(isEdit)) {
            // In edit mode the lookup uses the company id stored on the vo's report, not a
            // separate argument.
            final Optional<ReportSection> reportOpt = findById(reportSectionVo.getReport()
                            .getCompanyId(),
                    reportSectionVo.getId());
            if (!reportOpt.isPresent()) {
                response.addErrorMessage(i18n.getText(REPORT_SEC_INVALID_MSG));
            }
        }
        validateName(reportSectionVo, response);

        // A null or empty description passes; only descriptions longer than 255 characters are
        // rejected.
        if (StringUtils.isNotEmpty(reportSectionVo.getDescription())
                && reportSectionVo.getDescription().length() > 255) {
            response.addError("description", i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
        }
        // An attribute that is present but has no id counts as missing and gets the same error.
        if (null == reportSectionVo.getProfileAttribute() || null == reportSectionVo.getProfileAttribute().getId()) {
            response.addError("attribute", i18n.getText(FILED_REQUIRED_MSG));
        }
        if (null == reportSectionVo.getChartType()) {
            response.addError("chartType", i18n.getText(FILED_REQUIRED_MSG));
        }
        // userStatuses is kept as one string; getChartData later splits it into a set of integers.
        if (StringUtils.isEmpty(reportSectionVo.getUserStatuses())) {
            response.addError("userStatuses", i18n.getText(FILED_REQUIRED_MSG));
        }

        // Both checks run on every call. Each one acts only on its own attribute type, so at most
        // one of them can add an error.
        validateProfileAttribute(reportSectionVo, response);
        validateDefaultAttribute(reportSectionVo, response);

        return response;
    }

    private void validateName(final ReportSectionVo reportSectionVo,
                              final ServiceResponse<ReportSection> response) {
        // The database is queried only when the name is non-blank and at most 255 characters long.
        if (StringUtils.isBlank(reportSectionVo.getName()) || reportSectionVo.getName().length() > 255) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        } else {
            // The name is lowercased before the lookup. A new section has no id, so 0L is passed
            // in its place and the dao always gets a number.
            final boolean exists = dao.checkDuplicateByName(reportSectionVo.getReport().getCompanyId(),
                    reportSectionVo.getReport().getId(),
                    reportSectionVo.getId() != null ? reportSectionVo.getId() : 0L,
                    reportSectionVo.getName()
                            .toLowerCase());
            if (exists) {
                response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
            }
        }
    }

    private void validateProfileAttribute(final ReportSectionVo reportSectionVo,
                                          final ServiceResponse<ReportSection> response) {
        if (reportSectionVo.getProfileAttribute() != null && null != reportSectionVo.getProfileAttribute()
                .getId()) {
            // Non-default attributes must exist as stored profile attributes of the report's
            // company.
            if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() != reportSectionVo.getProfileAttribute()
                    .getType()) {
                final Optional<ProfileAttribute> profileAttributeOpt = profileAttributeService
                        .findById(reportSectionVo.getReport().getCompanyId(),
                                reportSectionVo.getProfileAttribute().getId());
                if (!profileAttributeOpt.isPresent()) {
                    response.addError("attribute", i18n.getText(PROFILE_ATTR_INVALID_MSG));
                }
            }
        }
    }

    private void validateDefaultAttribute(final ReportSectionVo reportSectionVo,
                                          final ServiceResponse<ReportSection> response) {
        if (reportSectionVo.getProfileAttribute() != null && null != reportSectionVo.getProfileAttribute()
                .getId()) {
            // Default attributes are not stored rows; their id must match one of the built-in
            // picker attributes.
            if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == reportSectionVo.getProfileAttribute()
                    .getType()) {

                boolean isValidDefaultAttribute = false;
                // Ids are compared as strings. For example, an id of 5 is accepted when an allowed
                // entry's attribute prints as "5". LEAVEPOLICY, WORKWEEKSCHEME and HOLIDAYSCHEME
                // never match, even if listed.
                for (final UserDefaultAttributeEnum objEnum : UserDefaultAttributeEnum.getPickerattributes()) {
                    if ((!UserDefaultAttributeEnum.LEAVEPOLICY.equals(objEnum)) && (!UserDefaultAttributeEnum.WORKWEEKSCHEME
                            .equals(objEnum)) && (!UserDefaultAttributeEnum.HOLIDAYSCHEME.equals(objEnum)) && (objEnum
                            .getAttribute().toString()
                            .equals(reportSectionVo.getProfileAttribute().getId().toString()))) {

                        isValidDefaultAttribute = true;
                        break;
                    }
                }
                // An id that matches no allowed entry gets the same message as an unknown custom
                // attribute.
                if (!isValidDefaultAttribute) {
                    response.addError("attribute", i18n.getText(PROFILE_ATTR_INVALID_MSG));
                }

            }
        }
    }

    @Override
    @Transactional
    public Optional<ReportSection> findById(final Long companyId,
                                            final Long id) {
        return dao.findById(companyId, id);
    }

    @Override
    @Transactional
    public Optional<ReportSection> findByReportIdAndId(final Long companyId,
                                                       final Long reportId,
                                                       final Long id) {
        return dao.findByReportIdAndId(companyId, reportId, id);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(final Long companyId,
                                           final User loggedInUser,
                                           final Long reportId,
                                           final Long id) {
        final ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }

        // The section must belong to the given report as well as the company.
        final Optional<ReportSection> reportSectionOpt = findByReportIdAndId(companyId, reportId, id);

        if (!reportSectionOpt.isPresent()) {
            response.addErrorMessage(i18n.getText(REPORT_SEC_INVALID_MSG));
        } else {
            // Soft delete: the section is copied into a vo, flagged deleted and written back
            // through update, so the row is kept.
            final ReportSectionVo reportSectionVo = ReportSectionVo.populate(reportSectionOpt.get());
            reportSectionVo.setDeleted(Boolean.TRUE);
            dao.update(companyId, reportSectionVo);
        }
        // The instance is true only when the section was found and flagged; a missing section
        // gives false together with the error.
        response.setInstance(!response.hasAnyErrors());

        return response;
    }

    /**
     * Returns a chart wrapper even when the section cannot be used, so callers always get data. In
     * that case the list is empty and the unspecified count is 0.
     */
    @Override
    public ServiceResponse<ChartResponseWrapper> getChartData(final Long companyId,
                                                              final User loggedInUser,
                                                              final Long reportId,
                                                              final Long sectionId) {
        final ServiceResponse<ChartResponseWrapper> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }

        // These defaults are what an unknown section or an inactive attribute returns.
        List<ReportSectionChartVo> reportSectionChartVo = new ArrayList<>();
        long nonSpecifiedUsers = 0L;
        final ChartResponseWrapper data = new ChartResponseWrapper();

        final Optional<ReportSection> reportSectionOpt = dao.findByReportIdAndId(companyId, reportId, sectionId);

        // A section with no profile attribute is charted from its default attribute id; a section
        // whose attribute is not active falls through to the empty result.
        if (reportSectionOpt.isPresent() && (null == reportSectionOpt.get().getProfileAttribute()
                || Boolean.TRUE.equals(reportSectionOpt.get().getProfileAttribute().getActive()))) {
            final ReportSection section = reportSectionOpt.get();
            final Optional<ProfileAttribute> attributeOpt = Optional.ofNullable(section.getProfileAttribute());
            // Users are counted only if their status is in this set.
            final Set<Integer> userStatuses = StringSplitter.splitToIntegerSet(section.getUserStatuses());
            // With no profile attribute the type defaults to DEFAULT, which sends the section down
            // the built-in attribute branch.
            final int attributeType = attributeOpt.map(ProfileAttribute::getType)
                    .orElse(ProfileAttribute.ProfileAttributeType.DEFAULT.value());

            // The profile attribute's id wins; if there is no attribute, the section's Integer
            // default attribute id is widened to Long, and it stays null if that is unset too.
            Long attributeId = attributeOpt.map(ProfileAttribute::getId)
                    .orElse(Optional.ofNullable(section.getDefaultAttributeId())
                            .map(Integer::longValue)
                            .orElse(null));

            if (ProfileAttribute.ProfileAttributeType.DERIVED.value() == attributeType) {

                // Derived charts group users by a value computed from another date attribute.
                // Users without a value are counted against that base attribute, not the derived
                // one.
                reportSectionChartVo = getDerivedChartData(companyId, userStatuses, section.getProfileAttribute());
                final Long baseAttributeId = getBaseAttributeId(attributeOpt);
                nonSpecifiedUsers = dao.getUnspecifiedUserCount(companyId, baseAttributeId, userStatuses);

            } else if (ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == attributeType) {
                reportSectionChartVo = dao.getDatePickerChartData(companyId, userStatuses, attributeId);

            } else if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == attributeType
                    && null != attributeId) {

                // For built-in attributes the unspecified count is total minus charted users. For
                // example, 50 users with matching statuses and slices of 20 and 15 leave 15
                // unspecified.
                reportSectionChartVo = getDefaultAttributeData(companyId, userStatuses, attributeId.intValue());
                final Long totalUsers = userService.findCountByStatus(companyId, userStatuses);
                final long specifiedUsers = reportSectionChartVo.stream().mapToLong(ReportSectionChartVo::getUserCount)
                        .sum();
                nonSpecifiedUsers = totalUsers - specifiedUsers;

            } else if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == attributeType
                    || ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attributeType) {

                reportSectionChartVo = dao.getLineTextChartData(companyId, userStatuses, attributeId);
                // Multi-line text values are turned from JSON into plain labels here; single-line
                // values are kept as they are.
                displayTextDataOnChart(reportSectionChartVo, attributeType);

            } else if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == attributeType
                    || ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == attributeType) {
                reportSectionChartVo = dao.getSelectChartData(companyId, userStatuses, attributeId);
            } else if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == attributeType
                    || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == attributeType) {
                reportSectionChartVo = dao.getUserPickerChartData(companyId, userStatuses, attributeId);
                // This count is computed again by getUnspecifiedUserCount below with the same
                // arguments.
                nonSpecifiedUsers = dao.getUnspecifiedUserCount(companyId, attributeId, userStatuses);
            }
            // Except for DEFAULT and DERIVED, this replaces the count with one read for the
            // section's own attribute. DEFAULT with a null id matches no branch and keeps 0.
            nonSpecifiedUsers = getUnspecifiedUserCount(companyId,
                    nonSpecifiedUsers,
                    userStatuses,
                    attributeType,
                    attributeId);
            data.setChartData(reportSectionChartVo);
            data.setNonSpecifiedUsers(nonSpecifiedUsers);
            response.setInstance(data);

            return response;
        }

        // Reached for a missing section or an inactive attribute; no error is added.
        data.setChartData(reportSectionChartVo);
        data.setNonSpecifiedUsers(nonSpecifiedUsers);
        return response.setInstance(data);

    }

    private long getUnspecifiedUserCount(final Long companyId,
                                         long nonSpecifiedUsers,
                                         final Set<Integer> userStatuses,
                                         final int attributeType,
                                         final Long attributeId) {

        // DEFAULT and DERIVED keep the value computed in getChartData. Every other type, including
        // unmatched ones, is counted by the dao.
        if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() != attributeType
                && ProfileAttribute.ProfileAttributeType.DERIVED.value() != attributeType) {
            nonSpecifiedUsers = dao.getUnspecifiedUserCount(companyId, attributeId, userStatuses);
        }
        return nonSpecifiedUsers;
    }

    private void displayTextDataOnChart(final List<ReportSectionChartVo> reportSectionChartVo,
                                        final int attributeType) {
        // Only multi-line text is converted; each row's label is replaced in place, so the
        // caller's list changes.
        if (ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attributeType) {
            for (final ReportSectionChartVo vo: reportSectionChartVo) {
                final String attributeName = adfRenderService.jsonToText(vo.getAttributeName());
                vo.setAttributeName(attributeName);
            }
        }

    }

    /**
     * Groups users by the day difference between now and their value of the base date attribute.
     * Rows with the same difference label are summed.
     */
    private List<ReportSectionChartVo> getDerivedChartData(final Long companyId,
                                                           final Set<Integer> userStatuses,
                                                           final ProfileAttribute profileAttribute) {

        final String formula = profileAttribute.getFormula();

        final List<ReportSectionChartVo> chartData = new ArrayList<>();
        // The prefix check ignores case; a formula of any other kind yields an empty chart.
        if (!formula.toUpperCase().startsWith(ProfileAttribute.ProfileAttributeFormulas.DAYSDIFF.value())) {
            return chartData;
        }
        // The comma-separated arguments decide which side of the difference the stored date fills.
        final String[] array1 = formula.split(",");
        final Long baseAttributeId = getBaseAttributeId(Optional.ofNullable(profileAttribute));
        final List<ReportSectionChartVo> data = dao.getDatePickerChartData(companyId, userStatuses, baseAttributeId);
        final Map<String, Long> chartMap = new HashMap<>();
        for (final ReportSectionChartVo reportSectionChart: data) {
            if (StringUtils.isNotBlank(reportSectionChart.getAttributeName())) {

                // Both ends start at the current time, and the row's date then replaces one of
                // them.
                final Calendar from = Calendar.getInstance();
                final Calendar to = Calendar.getInstance();

                // If the first argument names the current-date variable (ignoring case), the
                // stored date is the end point. Otherwise it is the start point.
                if (array1[0].toLowerCase()
                        .indexOf(ProfileAttribute.ProfileAttributeFormulaVariables.CURRENT_DATE.value()
                                .toLowerCase()) != -1) {
                    to.setTime(reportSectionChart.getDatetimeValue());
                } else {
                    from.setTime(reportSectionChart.getDatetimeValue());
                }

                // The formatted difference is the chart label, so dates with the same label share
                // one slice.
                final String optionName = DateFormatter.getDaysDiff(from.getTime(), to.getTime());

                if (chartMap.get(optionName) != null) {
                    chartMap.put(optionName, chartMap.get(optionName) + reportSectionChart.getUserCount());
                } else {
                    chartMap.put(optionName, reportSectionChart.getUserCount());
                }

            }
        }

        // Slices come out of a HashMap, so their order is not fixed.
        for (final Map.Entry<String, Long> entry: chartMap.entrySet()) {
            chartData.add(new ReportSectionChartVo(entry.getKey(), entry.getValue()));
        }

        return chartData;
    }

    // Reads the id inside "att(...)" from the first formula argument, or else from the second
    private Long getBaseAttributeId(final Optional<ProfileAttribute> attributeOpt) {

        // Stays 0 when there is no attribute. NumberUtils.toLong also yields 0 when the text
        // between the markers is missing or not a number.
        Long baseAttributeId = 0L;

        if (!attributeOpt.isPresent()) {
            return baseAttributeId;
        }
        final String[] array1 = attributeOpt.get().getFormula().split(",");
        if (array1[0].toLowerCase().indexOf("att(") != -1) {
            // For example, a first argument of DAYSDIFF(att(12) gives 12.
            baseAttributeId = NumberUtils.toLong(StringUtils.substringBetween(array1[0], "att(", ")"));
        } else {
            baseAttributeId = NumberUtils.toLong(StringUtils.substringBetween(array1[1], "att(", ")"));
        }
        return baseAttributeId;
    }

    /**
     * Builds slices for a built-in attribute. The id is compared with TEAMS, DESIGNATION, ROLE and
     * MANAGER in separate checks, and an id matching none of them yields an empty list.
     */
    private List<ReportSectionChartVo> getDefaultAttributeData(final Long companyId,
                                                               final Set<Integer> userStatuses,
                                                               final Integer attributeId) {
        List<ReportSectionChartVo> reportSectionChartList = new ArrayList<>();
        if (UserDefaultAttributeEnum.TEAMS.getAttribute().equals(attributeId)) {

            final TeamFilter teamFilter = new TeamFilter();
            teamFilter.setUserStatuses(new ArrayList<>(userStatuses));
            // A single page of Integer.MAX_VALUE rows fetches every team in one call.
            final List<Team> teams = teamService
                    .findAll(companyId, teamFilter, PageRequest.of(0, Integer.MAX_VALUE))
                    .getContent();
            // Teams are charted only if at least one has users; if any does, every team is listed,
            // including empty ones.
            if (teams.stream()
                    .anyMatch(team -> team.getUserCount() > 0L)) {
                for (final Team team: teams) {
                    final StringBuilder teamName = new StringBuilder();
                    teamName.append(team.getName());
                    // Only an explicit FALSE marks a team inactive; a null flag leaves the name
                    // unchanged.
                    if (Boolean.FALSE.equals(team.getIsActive())) {
                        teamName.append(" (")
                                .append(i18n.getText("com.lantetia.apps.core.common.inactive"))
                                .append(")");
                    }
                    reportSectionChartList.add(new ReportSectionChartVo(teamName.toString(), team.getUserCount()));
                }
            }
        }
        if (UserDefaultAttributeEnum.DESIGNATION.getAttribute().equals(attributeId)) {
            final List<Designation> designations = designationService
                    .findAll(companyId, PageRequest.of(0, Integer.MAX_VALUE), userStatuses)
                    .getContent();
            // Same rule as teams: no slices unless some designation has users, and then every
            // designation is listed.
            if (designations.stream()
                    .anyMatch(designation -> designation.getUserCount() > 0L)) {
                for (final Designation desi: designations) {
                    reportSectionChartList.add(new ReportSectionChartVo(desi.getName(), desi.getUserCount()));
                }
            }

        }
        if (UserDefaultAttributeEnum.ROLE.getAttribute().equals(attributeId)) {
            // HashSet.addAll keeps elements already present. Roles loaded with user counts take
            // precedence, and findAll only adds roles not already equal to one in the set.
            final Set<Role> roles = new HashSet<>(roleService.findAllWithUserCount(companyId, userStatuses));
            roles.addAll(roleService.findAll(companyId));
            for (final Role role: roles) {
                reportSectionChartList.add(new ReportSectionChartVo(role.getLabel(), role.getUserCount()));
            }
        }

        if (UserDefaultAttributeEnum.MANAGER.getAttribute().equals(attributeId)) {

            final List<User> users = userService.getManagers(companyId);
            // Counts how often each user appears in the manager list, keyed by user id. For
            // example, a list of A, B, A gives A 2 and B 1.
            final Map<Long, ReportSectionChartVo> countOfUsers = new HashMap<>();
            for (final User user: users) {
                ReportSectionChartVo reportSectionChartVo = countOfUsers.get(user.getId());
                if (reportSectionChartVo == null) {
                    reportSectionChartVo = new ReportSectionChartVo(user.getDisplayName(), 0L);
                }
                reportSectionChartVo.setUserCount(reportSectionChartVo.getUserCount() + 1);
                countOfUsers.put(user.getId(), reportSectionChartVo);
            }
            // Replaces whatever the earlier checks produced, using the map's unordered values.
            reportSectionChartList = new ArrayList<>(countOfUsers.values());

        }
        return reportSectionChartList;
    }
}
