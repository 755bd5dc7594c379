/*
 * Implements the S3 service contract with empty bodies: putObject and removeObject do nothing, and
 * getObjectUrl always returns null.
 */
package com.lantetia.apps.server.service.external.impl;

import com.lantetia.apps.service.external.AWSAmazonS3Service;

import org.springframework.stereotype.Component;

@Component
public class AWSAmazonS3ServiceImpl implements AWSAmazonS3Service {

    public void putObject(String file, String key) {
    }

    public String getObjectUrl(String key) {
        return null;
    }

    public void removeObject(String key) {
    }
}
