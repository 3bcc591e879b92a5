/*
 * Endpoint paths relative to DataWriter's base URL, written without a leading slash because that
 * URL already ends in one.
 */
package com.galrotix.aus.datain.sdk;

public class TransportRestAPI {

    public final static String INSERT_URL = "api/datain/insert";

    public final static String BULK_INSERT_URL= "api/datain/bulk_insert";

    public final static String BULK_INSERT_WITH_ID_URL= "api/datain/bulk_insert_with_id";

    public final static String BULK_INSERT_BY_DOCUMENTS_URL= "api/datain/bulk_insert_by_documents";

    public final static String LOGIN_URL= "api/auth/login";

    public final static String LOGOUT_URL= "api/auth/logout";
}
