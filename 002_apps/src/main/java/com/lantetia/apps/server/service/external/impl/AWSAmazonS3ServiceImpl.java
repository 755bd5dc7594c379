/*
 * Registers a Spring component for AWSAmazonS3Service whose put and remove methods do nothing and
 * whose getObjectUrl returns null.
 */
package com.lantetia.apps.server.service.external.impl;

import com.lantetia.apps.service.external.AWSAmazonS3Service;

import org.springframework.stereotype.Component;

@Component
public class AWSAmazonS3ServiceImpl implements AWSAmazonS3Service {


	@Override
	public void putObject(String file, String key) {

	}

	@Override
	public String getObjectUrl(String key) {
		return null;
	}

	@Override
	public void removeObject(String key) {

	}
}
