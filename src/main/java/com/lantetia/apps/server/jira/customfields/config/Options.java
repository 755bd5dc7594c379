/*
 * Contract for a list of key-label pairs and lookup of one pair by string.
 */
package com.lantetia.apps.server.jira.customfields.config;

import java.util.List;

import org.springframework.data.util.Pair;

public interface Options<T> {
    List<Pair<T, String>> getOptions();
    Pair<T, String> get(String value);
}
