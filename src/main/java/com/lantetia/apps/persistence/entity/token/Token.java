/*
 * A per-company token record holding an account id, a state value and an int type chosen from the
 * constants below.
 */
package com.lantetia.apps.persistence.entity.token;

public interface Token {

    public final static String ENTITY_NAME = "up_token";
    public final static String COMPANY_ID = "company_id";
    public static final String ID = "id";
    public static final String ACCOUNT_ID = "account_id";
    public static final String STATE_VALUE = "state_value";
    public static final String TYPE = "type";

    /**
     * These are the type codes for getType: SLACK is 1 and ATTACHMENT is 2. The type is a
     * primitive int, so unlike the Long and String fields it can never be null.
     */
    public static final int SLACK = 1;
    public static final int ATTACHMENT = 2;

    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getAccountId();

    void setAccountId(String accountId);

    String getStateValue();

    void setStateValue(String stateValue);

    public int getType();

    public void setType(int type);
}
