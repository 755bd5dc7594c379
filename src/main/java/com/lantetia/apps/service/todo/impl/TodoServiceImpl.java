package com.lantetia.apps.service.todo.impl;

import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.todo.TodoDao;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.gadgets.GadgetsService;
import com.lantetia.apps.service.todo.TodoService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TodoServiceImpl implements TodoService {

    private static Logger logger = LoggerFactory.getLogger(TodoServiceImpl.class);
    private final TodoDao todoDao;

    @Inject
    public TodoServiceImpl(TodoDao todoDao) {
        this.todoDao = todoDao;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> removeTodoItem(Long companyId, Long entityId, Long entityType, Long initiative) {
        ServiceResponse<Boolean> serviceResponse = new ServiceResponse<Boolean>();
        try {
            this.todoDao.removeItem(companyId, entityId, entityType, initiative);
            serviceResponse.setInstance(true);
        } catch (Exception e) {
            serviceResponse.setInstance(false);
            logger.error("Exception in remove todo item", e);

        }
        return serviceResponse;
    }

    @Override
    public TodoSearchResults getTodoList(final Long companyId, final TodoSearchFilter filter) {
        TodoSearchResults results = new TodoSearchResults();
        // A non-null searchBy means one category was asked for, so the switch stops after it
        // instead of falling through.
        boolean addBreak = filter.getSearchBy() != null;
        SearchEntityEnum key = addBreak ? SearchEntityEnum.getByType(filter.getSearchBy()) : SearchEntityEnum.OBJECTIVE;
        key = Optional.ofNullable(key).orElse(SearchEntityEnum.OBJECTIVE);
        // A non-null lastEntry overrides the searched category, so a follow-up request resumes
        // where the previous one stopped; an unknown type from either value falls back to
        // OBJECTIVE.
        key = filter.getLastEntry() == null ? key : SearchEntityEnum.getByType(filter.getLastEntry());
        key = Optional.ofNullable(key).orElse(SearchEntityEnum.OBJECTIVE);

        Map<String, GadgetsService> beans = BeanCreator.getBeansOfType(GadgetsService.class);
        Collection<GadgetsService> services = beans.values();
        // Without a specific search type, the lists fall through one after another
        switch (key) {
            // Example: with searchBy null and lastEntry equal to the feedback type, the switch
            // starts at FEEDBACK and then falls into FORM; with neither set, all three categories
            // run from OBJECTIVE.
            case OBJECTIVE:
                this.getOjectiveList(services, filter, results);
                if(addBreak) {
                    break;
                }
            case FEEDBACK:
                this.getFeedbackList(services, results, filter);
                if(addBreak) {
                    break;
                }
            case FORM:
                this.getFormList(services, results, filter);
                break;
        }

        // Ten or more entries mark the results as having more; a showMore already true stays true.
        if (results.getTodos().size() >= 10 && !results.isShowMore()) {
            results.setShowMore(true);
        }

        return results;
    }

    /**
     * The three list helpers follow the same pattern for their own type. The cap of ten is checked
     * only before each service call, so how many entries one call adds is up to that service.
     */
    private void getFormList(Collection<GadgetsService> services, TodoSearchResults results, TodoSearchFilter filter) {
        for (GadgetsService service : services) {
            if (service.getTodoType().equals(SearchEntityEnum.FORM.getType()) && results.getTodos().size() < 10) {
                int startIndex = filter.getStartAt();
                // The stored offset is kept only when resuming this same category with nothing
                // collected yet. Example: lastEntry FORM, startAt 20 and empty results give
                // startIndex 20; otherwise the index is 0.
                if (results.getTodos().isEmpty() && !SearchEntityEnum.FORM.getType().equals(filter.getLastEntry())) {
                    startIndex = 0;
                }
                results =  service.getTodoData(filter, startIndex, results);
                // Resetting the offset keeps it from applying to later services or categories in
                // the same request.
                filter.setStartAt(0);
                results.setLastEntry(SearchEntityEnum.FORM.getType());
            }

        }
    }

    private void getFeedbackList(Collection<GadgetsService> services, TodoSearchResults results, TodoSearchFilter filter) {
        for (GadgetsService service : services) {
            if (service.getTodoType().equals(SearchEntityEnum.FEEDBACK.getType()) && results.getTodos().size() < 10) {
                int startIndex = filter.getStartAt();
                if (results.getTodos().isEmpty() && !SearchEntityEnum.FEEDBACK.getType().equals(filter.getLastEntry())) {
                    startIndex = 0;
                }
                results = service.getTodoData(filter, startIndex, results);
                filter.setStartAt(0);
                results.setLastEntry(SearchEntityEnum.FEEDBACK.getType());
            }

        }
    }

    private void getOjectiveList(Collection<GadgetsService> services, TodoSearchFilter filter, TodoSearchResults results) {
        for (GadgetsService service : services) {
            if (service.getTodoType().equals(SearchEntityEnum.OBJECTIVE.getType()) && results.getTodos().size() < 10) {
                int startIndex = filter.getStartAt();
                if (results.getTodos().isEmpty() && !SearchEntityEnum.OBJECTIVE.getType().equals(filter.getLastEntry())) {
                    startIndex = 0;
                }
                results = service.getTodoData(filter, startIndex, results);
                filter.setStartAt(0);
                results.setLastEntry(SearchEntityEnum.OBJECTIVE.getType());
            }

        }
    }

}
