package com.lantetia.apps.service.external;

/**
 * Object storage addressed by path; the same path string ties putting, URL lookup and removal
 * together.
 */
public interface AWSAmazonS3Service {

    /**
     * To put object in path provided.
     */
    void putObject(String filePath, String fileContent);

    /**
     * This method is to obtain the object url for a given path.
     */
    String getObjectUrl(String filePath);

    /**
     * To remove object from S3 if it exists for the given path.
     */
    void removeObject(String filePath);
}
