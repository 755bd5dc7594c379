/*
 * Declares a company-scoped search that turns a filter into a list of search responses.
 */
package com.lantetia.apps.service.search;

import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.List;

public interface SearchService {

    List<SearchResponse> search(Long companyId, SearchFilter filter);

}
