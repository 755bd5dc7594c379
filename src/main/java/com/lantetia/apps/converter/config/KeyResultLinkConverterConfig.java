/*
 * Pairs two key result configs for the two ends of a link, a source and a linked one. Both fields
 * share one type, so one instance may be set on both ends.
 */
package com.lantetia.apps.converter.config;

public class KeyResultLinkConverterConfig {

    KeyResultConverterConfig sourceKeyResult;

    KeyResultConverterConfig linkKeyResult;

    public KeyResultConverterConfig getSourceKeyResult() {
        return sourceKeyResult;
    }

    public void setSourceKeyResult(KeyResultConverterConfig sourceKeyResult) {
        this.sourceKeyResult = sourceKeyResult;
    }

    public KeyResultConverterConfig getLinkKeyResult() {
        return linkKeyResult;
    }

    public void setLinkKeyResult(KeyResultConverterConfig linkKeyResult) {
        this.linkKeyResult = linkKeyResult;
    }
}
