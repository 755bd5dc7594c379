/*
 * Imports data for a company from a named file; any failure propagates as Exception.
 */
package com.lantetia.apps.backup;

public interface ImportService
{
    void importData(Long companyId, String fileName) throws Exception;
}
