/*
 * Declares company-scoped storage for the values users hold in profile attributes, and a static
 * helper that turns a ProfileAttributeVo into a UserProfileAttribute value holder. Most queries
 * also take a UserProfileAttributeConverterConfig alongside the ids. setAttributeValue reads the
 * attribute's type code and fills at most one of five typed value slots. It then writes all five
 * slots, so the slots it did not choose end up null.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserProfileAttributeDao<T extends UserProfileAttribute> {
    /**
     * @deprecated Todo convert to pageable.
     */
    @Deprecated
    List<UserProfileAttribute> findAll(Long companyId, Long profileAttributeId, Long optionId);

    List<UserProfileAttribute> findAll(Long companyId, Long profileAttributeId, Long optionId, UserProfileAttributeConverterConfig converterConfig);

    Page<UserProfileAttribute> findAllByProfileAttributeId(Long companyId, Long profileAttributeId, Pageable pageable, UserProfileAttributeConverterConfig converterConfig);

    Page<UserProfileAttribute> findByProfileAttributeIdAndOptionId(Long companyId, Long profileAttributeId, Long optionId, Pageable pageable, UserProfileAttributeConverterConfig converterConfig);
    
    Optional<T> findById(Long companyId, Long attributeId);

    Optional<T> findByUserId(Long companyId, Long userId, Long optionId, UserProfileAttributeConverterConfig converterConfig);

    Optional<T> findByOptionId(Long companyId, int optionId, Long userId, Long profileAttributeId, UserProfileAttributeConverterConfig converterConfig);
    
    T create(Long companyId, ProfileAttributeVo pa, Long userId, UserProfileAttributeConverterConfig config);

    T update(Long companyId, ProfileAttributeVo pa, Long userId, UserProfileAttributeConverterConfig config);

    void delete(Long companyId, Long attributeId);

    List<UserProfileAttribute> findAllByProfileAttributeId(Long companyId, Long profileAttributeId, Set<Integer> departmentIds);

    List<UserProfileAttribute> findAllByAttributeAndUserIds(Long companyId,
                                                            List<Long> selectedPickerIds,
                                                            List<Long> userIds,
                                                            UserProfileAttributeConverterConfig converterConfig);

    List<T> findDatePickerByAttributeIdAndUserIds(Long companyId, Long profileAttributeId, List<Long> userIds, Date startDate, Date endDate, List<Integer> optionVal, List<Long> userPickerVal, boolean isExportCsv);
    
    UserProfileAttribute update(Long companyId, UserProfileAttribute ua);

    /**
     * Builds a new value object and does not load any stored entity. The logger is passed in
     * because parse failures are logged here rather than thrown to the caller.
     */
    static UserProfileAttribute setAttributeValue(ProfileAttributeVo pa, Logger log) {
        String strVal = null;
        Integer intVal = null;
        Date dateVal = null;
        Double doubleVal = null;
        Long longVal = null;

        UserProfileAttribute upa = new UserProfileAttributeVo();

        ProfileAttribute.ProfileAttributeType type = ProfileAttribute.ProfileAttributeType.getByValue(pa.getType());
        // A type code that getByValue does not recognise yields a holder with none of the five
        // setters called.
        if (type == null) {
            return upa;
        }

        switch (type) {
            // Blank or whitespace-only text is stored as null, so an input of "  " leaves the
            // string slot empty.
            case SINGLE_LINE_TEXT, MULTI_LINE_TEXT ->
                    strVal = StringUtils.isNotBlank(pa.getUserProfileAttrValue()) ? pa.getUserProfileAttrValue() : null;
            // Select lists store an option id in the integer slot. For a multi-select with options
            // [4, 9], only 4 is kept, and an empty or null list leaves the slot null.
            case SINGLE_SELECT_LIST, MULTI_SELECT_LIST -> {
                if (CollectionUtils.isNotEmpty(pa.getSelectedOptions())) {
                    intVal = pa.getSelectedOptions().get(0); // only select first
                }
            }
            // If parsing the date throws, the error is logged and the date slot stays null, so the
            // caller still gets a holder back.
            case DATE_PICKER -> {
                try {
                    dateVal = pa.parseDate();
                } catch (Exception e) {
                    log.error("Exception in date format", e);
                }
            }
            // A number that fails to parse is handled the same way as a bad date: it is logged,
            // and the double slot stays null.
            case NUMBER -> {
                try {
                    doubleVal = pa.parseDouble();
                } catch (Exception e) {
                    log.error("Exception in double value", e);
                }
            }
            case SINGLE_USER_PICKER -> {
                if (pa.getUser() != null) {
                    longVal = pa.getUser().getId();
                }
            }
            // As with the multi-select, only the first picked user's id goes into the long slot.
            case MULTI_USER_PICKER -> {
                if (CollectionUtils.isNotEmpty(pa.getUsers())) {
                    longVal = pa.getUsers().get(0).getId(); // only select first
                }
            }
        }

        // All five setters run for every recognised type, so each slot not chosen by the switch is
        // explicitly null.
        upa.setStringValue(strVal);
        upa.setIntegerValue(intVal);
        upa.setDoubleValue(doubleVal);
        upa.setDatetimeValue(dateVal);
        upa.setLongValue(longVal);

        return upa;
    }
}
