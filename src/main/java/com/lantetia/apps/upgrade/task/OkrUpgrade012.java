/*
 * Assigns a to-do status to every key result of the to-do type at version 90. upgrade pages
 * through those key results, 100 at a time in ascending id order, and hands each non-empty page to
 * updateTodoStatus. updateTodoStatus picks COMPLETED, IN_PROGRESS or PENDING for each key result
 * and stores it through KeyResultService.updateToDoStatus.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade012 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(90);
	
	private final KeyResultService keyResultService;
	    
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade012.class);

	@Inject
	public OkrUpgrade012(KeyResultService keyResultService) {
		super();
		this.keyResultService = keyResultService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	    // Sorting by id keeps the page order stable, so stepping from page to page neither skips
	    // nor repeats rows as long as the query's results stay the same between calls.
	    Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));
	    Page<KeyResult> todos ;
	    KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
	    // The loop always fetches at least one page. After each page it moves request on with
	    // nextPageable, and it stops when the page reports no next page, so either a final partial
	    // page or an empty first page ends it.
	    do {
	        todos = keyResultService.findAll(companyId, Arrays.asList(KeyResultsEnum.TO_DO.getSelection())
	                , false, krConverterConfig, request);
	        
	        if(todos.hasContent()) {
	            updateTodoStatus(companyId, todos.getContent());
	        }
	        
	        if(todos.hasNext()) {
                request = todos.nextPageable();
            }
	    } while(todos.hasNext());
	    
	    logger.error("Upgrade VERSION_90 is executed");
	}

    /**
     * Chooses each key result's status from its progress and punch-in time. The order of the
     * checks matters: a key result at 100 with a punch-in time is still COMPLETED.
     */
    private void updateTodoStatus(Long companyId, List<KeyResult> content) {
        for(KeyResult kr : content) {
            TodoStatusEnum status = TodoStatusEnum.PENDING; 
            // Only progress of exactly 100 counts as complete. For example, 99.5 with a punch-in
            // time gives IN_PROGRESS, and 99.5 without one stays PENDING.
            if(kr.getProgressPercentage().doubleValue() == (double)100){
                status = TodoStatusEnum.COMPLETED;
            } else if(kr.getPunchInTime() != null) {
                status = TodoStatusEnum.IN_PROGRESS;
            }
            
            // One update call is made per key result, so a full page of 100 leads to 100 calls.
            keyResultService.updateToDoStatus(companyId, kr.getId(), status);
        }
        
    }

}
