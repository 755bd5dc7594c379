package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The interface Label service.
 * 
 */
public interface LabelService {

    /**
     * Search for picker list.
     *
     * @param companyId the company id
     * @param query     the query
     * @param type      the type
     * @param pageable  the pageable
     * @return the List<Label>
     */
    List<Label> searchForPicker(Long companyId, String query, Integer type, Pageable pageable);

    /**
     * Creates a label from the vo without an acting user; the overload below takes the user.
     */
    ServiceResponse<Label> create(Long companyId, LabelVo labelVo);

    /**
     * Create Label with user.
     *
     * @param companyId the company id
     * @param user      the user
     * @param labelVo   the label vo
     * @return the ServiceResponse
     */
    ServiceResponse<Label> create(Long companyId, User user, LabelVo labelVo);

    /**
     * Deletes a label with no acting user; the overload below takes one.
     */
    ServiceResponse<Boolean> delete(Long companyId, Long id);

    ServiceResponse<Boolean> delete(Long companyId, User user, Long id);

    /**
     * Lists every label of the company of the given type.
     */
    List<Label> findAll(Long companyId, Integer type);

    Optional<Label> findById(Long companyId, Long id);

    /**
     * Pages labels of one type; the flag selects team labels.
     */
    Page<Label>  findAllByType(Long companyId, Integer type, Pageable pageable, boolean isTeamLabel);

    /**
     * Create label
     *
     * @param companyId    the company id
     * @param labelVo the label vo
     * @return the label
     */
    Label hrmsCreateLabel(Long companyId, LabelVo labelVo);

    /**
     * Looks up labels of one type by their names.
     */
    List<Label> findByNames(Long companyId, Integer type, List<String> labelNames);

    List<Label>  findByIds(Long companyId, List<Long> labelIds);

    /**
     * Finds a single label by type and name.
     */
    Label findByName(Long companyId, Integer labelGradeTeam, String name);
}
