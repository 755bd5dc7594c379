/*
 * Runs a search on every UniversalSearch found by BeanCreator and joins their results into one
 * list. Each source gets the same filter.
 */
package com.lantetia.apps.service.search.impl;

import com.lantetia.apps.service.search.SearchService;
import com.lantetia.apps.service.search.UniversalSearch;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SearchServiceImpl implements SearchService {

    @Override
    public List<SearchResponse> search(Long companyId, SearchFilter filter) {
        List<SearchResponse> response = new ArrayList<>();
        Map<String, UniversalSearch> beans = BeanCreator.getBeansOfType(UniversalSearch.class);
        Collection<UniversalSearch> services = beans.values();
        // Results are appended in the map's iteration order, with no sorting or removal of
        // duplicates, so entries stay grouped by source.
        for (UniversalSearch service : services) {
            List<SearchResponse> result = service.search(filter);
            response.addAll(result);
        }
        return response;
    }
}
