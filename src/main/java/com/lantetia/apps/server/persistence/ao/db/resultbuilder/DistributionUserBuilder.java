/*
 * Builds DistributionUserVo rows from a SQL result and then optionally fills in related objects.
 * build reads the 21 columns of FIELDS by position and creates shells for the form, four users and
 * the distribution, each carrying only an id. setRelatedData then replaces shells with fully
 * converted objects through ActiveObjects lookups, but only for parts whose converter config is
 * non-null. getFields prefixes the column names with a table alias for joined queries.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.server.converter.DistributionConverter;
import com.lantetia.apps.server.converter.FormConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;

public class DistributionUserBuilder {

    /**
     * These are fields which are added to SELECT statement of SQL query.
     * There is a parallel build method which is used to get all fields from result set.
     *
     * Note to be careful that the order should remain same as in which the fields are added to SELECT statement.
     */

    public static List<String> FIELDS = new ArrayList<>();

    static {
        // The order matches the reads in build: ID is column 1 and MODIFIED_BY is column 21.
        FIELDS.add("id".toUpperCase());
        FIELDS.add("form_id".toUpperCase());
        FIELDS.add("assigned_to_id".toUpperCase());
        FIELDS.add("reviewer_id".toUpperCase());
        FIELDS.add("hr_response_by_id".toUpperCase());
        FIELDS.add("distribution_id".toUpperCase());
        FIELDS.add("workflow_entry_id".toUpperCase());
        FIELDS.add("user_id".toUpperCase());
        FIELDS.add("about_user_status".toUpperCase());
        FIELDS.add("is_closed".toUpperCase());
        FIELDS.add("is_deleted".toUpperCase());
        FIELDS.add("open_till".toUpperCase());
        FIELDS.add("responder_type".toUpperCase());
        FIELDS.add("reviewer_email".toUpperCase());
        FIELDS.add("reviewer_status".toUpperCase());
        FIELDS.add("share_with_about".toUpperCase());
        FIELDS.add("status".toUpperCase());
        FIELDS.add("created".toUpperCase());
        FIELDS.add("created_by".toUpperCase());
        FIELDS.add("modified".toUpperCase());
        FIELDS.add("modified_by".toUpperCase());
    }

    /**
     * getLong, getInt and getBoolean turn SQL NULL into 0 or false, so a row without a reviewer or
     * HR user yields an id of 0 rather than null.
     */
    public static DistributionUser build(ResultSet rs) throws SQLException {

        int index = 1;

        Long id = rs.getLong(index++);
        Long formId = rs.getLong(index++);
        Long assignToId = rs.getLong(index++);
        Long reviewerId = rs.getLong(index++);
        Long hrResponseBy = rs.getLong(index++);
        Long distributionId = rs.getLong(index++);
        Long workflowEntryId = rs.getLong(index++);
        Long userId = rs.getLong(index++);
        Integer aboutUserStatus = rs.getInt(index++);
        Boolean isClosed = rs.getBoolean(index++);
        Boolean isDeleted = rs.getBoolean(index++);
        Date openTill = rs.getDate(index++);
        Long responderType = rs.getLong(index++);
        String reviewerEmail = rs.getString(index++);
        Integer reviewerStatus = rs.getInt(index++);
        Boolean shareWithAbout = rs.getBoolean(index++);
        Integer status = rs.getInt(index++);
        // created and modified use getTimestamp and keep the time of day, while openTill is read
        // with getDate.
        Date created = rs.getTimestamp(index++);
        String createdBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);

        FormVo form = new FormVo();
        // Unlike DistributionBuilder, this sets the id even when it is 0. The > 0 check in
        // setRelatedData is what then skips the lookup.
        form.setId(formId);

        UserVo assignedToUser = new UserVo(assignToId);
        UserVo reviewerUser = new UserVo(reviewerId);
        UserVo hrUser = new UserVo(hrResponseBy);
        UserVo user = new UserVo(userId);
        DistributionVo distribution = new DistributionVo();
        distribution.setId(distributionId);

        // Arguments follow the constructor's order, not the column order, so check each position
        // by name when adding a column.
        return new DistributionUserVo(id, assignedToUser, reviewerEmail, reviewerUser, hrUser,
                status, user, distribution, form, openTill, isClosed, aboutUserStatus, reviewerStatus, shareWithAbout, responderType,
                createdBy, created, modifiedBy, modified, workflowEntryId, isDeleted);
    }

    /**
     * Hydrates each row of the page in place with the same config; a null or empty page does
     * nothing. With every config set, a page of 20 rows costs up to 20 × 6 = 120 ao.get calls,
     * plus any shared-user lookups.
     */
    public static void setRelatedData(ActiveObjects ao, Page<DistributionUser> results,
                                      DistributionUserConverterConfig distUserConverter) {
        if (results != null && !results.getContent().isEmpty()) {
            for (DistributionUser distributionUser : results.getContent()) {
                setRelatedData(ao, distributionUser, distUserConverter);
            }
        }
    }

    /**
     * Each part is replaced only when its config is non-null, so the config decides how deep the
     * result goes. Parts without a config keep their id-only shell from build.
     */
    public static void setRelatedData(ActiveObjects ao, DistributionUser distributionUser, DistributionUserConverterConfig distUserConverterConfig) {
        if (distUserConverterConfig.getFormConverterConfig() != null && distributionUser.getForm() != null &&
                distributionUser.getForm().getId() != null && distributionUser.getForm().getId() > 0) {

            // Loads the form by id and converts it with the form config, replacing the shell.
            FormEntity formEntity = ao.get(FormEntity.class, distributionUser.getForm().getId());
            distributionUser.setForm(FormConverter.formEntityToFormVO(formEntity, distUserConverterConfig.getFormConverterConfig()));
            if (distUserConverterConfig.getFormConverterConfig().getSharingUserConverterConfig() != null) {
                // Shared users are attached only when the form config asks for sharing-user
                // conversion. This runs after setForm so they land on the converted form.
                FormBuilder.setSharedUsers(ao, distributionUser.getForm());
            }
        }
        // getUser returns null for a shell whose id is 0, so when a config is set an absent user
        // becomes null instead of staying an id-0 shell.
        if (distUserConverterConfig.getUserConverterConfig() != null) {
            distributionUser.setUser(getUser(distributionUser.getUser(), ao, distUserConverterConfig.getUserConverterConfig()));
        }

        if (distUserConverterConfig.getHrUserConverterConfig() != null) {
            distributionUser.setHrUser(getUser(distributionUser.getHrUser(), ao, distUserConverterConfig.getHrUserConverterConfig()));
        }

        if (distUserConverterConfig.getAssignedToUserConverterConfig()!= null ) {
            distributionUser.setAssignedToUser(getUser(distributionUser.getAssignedToUser(), ao, distUserConverterConfig.getAssignedToUserConverterConfig()));
        }

        if (distUserConverterConfig.getReviewerConverterConfig()!= null ) {
            distributionUser.setReviewer(getUser(distributionUser.getReviewer(), ao, distUserConverterConfig.getReviewerConverterConfig()));
        }

        // The same id checks apply as for the form: a distribution id of 0 keeps the shell.
        if (distUserConverterConfig.getDistributionConverterConfig()!= null && distributionUser.getDistribution()!=null && distributionUser.getDistribution().getId()!=null && distributionUser.getDistribution().getId()>0) {
            DistributionEntity distEntity = ao.get(DistributionEntity.class,distributionUser.getDistribution().getId());
            distributionUser.setDistribution(DistributionConverter.distributionEntityToDistributionVo(distEntity,distUserConverterConfig.getDistributionConverterConfig()));
        }


    }

    /**
     * Returns null when the user or its id is null or the id is not positive. Otherwise it loads
     * the UserEntity and converts it with the given config.
     */
    static User getUser(User usr, ActiveObjects ao, UserConverterConfig userConverterConfig) {
        if (usr != null && usr.getId()!= null && usr.getId()>0) {
            UserEntity userEntity = ao.get(UserEntity.class,usr.getId());

            return UserConverter.userEntityToVo(userEntity, userConverterConfig);
        }
        return null;
    }

    /**
     * Prefixes every column with the alias for joins; for example, alias du gives du.ID,
     * du.FORM_ID and so on. A new list is built on each call and FIELDS is left unchanged.
     */
    public static List<String> getFields(final String alias) {
        return FIELDS.stream().map(s -> alias + "." + s).collect(Collectors.toList());
    }
}
