// Stand-in for SAL's TransactionCallback: the same work as a ConnectionCallback, under the name the code casts to.
package com.atlassian.sal.api.rdbms;

public interface TransactionCallback<T> extends ConnectionCallback<T> {
}
