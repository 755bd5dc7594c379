package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface LabelDao<T extends Label> {
	
	/**
	 * The type number limits the search to one kind of label.
	 */
	List<Label> searchForPicker(Long companyId, String searchText, Integer type, Pageable pageable);
	
	Optional<Label> findById(Long companyId, Long id);
	
	Label create(Long companyId, LabelVo labelVo);

	void delete(Long companyId, Long id);

	List<Label> findAll(Long companyId, Integer type);	
	
	/**
	 * Takes no company id; the company comes only from the value object.
	 */
	boolean checkDuplicateByName(LabelVo labelVo);
	
	List<Label> findByIds(Long companyId, List<Long> ids);
	
	/**
	 * When ignoreEmpty is true, labels without uses may be left out.
	 */
	Page<Label> findAllByType(Long companyId, Integer type, Pageable pageable, boolean ignoreEmpty);

	/**
	 * Maps each label id to its team count.
	 */
	Map<Long, Long> findTeamLabelCounts(Long companyId, List<Long> labelIds);

	/**
	 * Update Label
	 * @param companyId
	 * @param labelVo
	 */
	Label update(Long companyId, LabelVo labelVo);

	/**
	 * Returns all labels matching the names and type
	 * @param companyId
	 * @param type
	 * @param names
	 */
	public List<Label> findByNames(Long companyId, Integer type, List<String> names);

	/**
	 * Find label based on label name and type
	 * @param companyId
	 * @param type
	 * @param name
	 */
	Label findByName(Long companyId, Integer type, String name);
}
