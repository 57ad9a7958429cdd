/*
 * Holds constant customer-portal URLs per environment. Within one environment the variants share
 * the host and app_id and differ only in the client_id query value. The development URL has no
 * query parameters at all.
 */
package com.melnelia.finova.customerapp;

/**
 * URL configuration per environment and client.
 * 
 * ENVIRONMENTS:
 * - PROD_SUFFIX   : Production
 * - UAT_SUFFIX    : User Acceptance Testing
 * - PREPROD_SUFFIX: Pre-Production
 * - DEV_SUFFIX    : Development
 * 
 * CLIENT IDs:
 * Each client has its own client_id for app_id=customer_access_point URLs
 */
public class UrlConfig {
    
    // ==================== PROD SUFFIX ====================
    public static final String URL_PROD = "https://customer.portal.example/?app_id=customer_access_point&client_id=tenant_a";
    /**
     * Same production host and app_id as the constant above; only client_id changes.
     */
    public static final String URL_PROD_SGFINSERV = "https://customer.portal.example/?app_id=customer_access_point&client_id=tenant_b";
    public static final String URL_PROD_LIFPL = "https://customer.portal.example/?app_id=customer_access_point&client_id=tenant_c";

    // ==================== UAT SUFFIX ====================
    public static final String URL_UAT = "https://customer-uat.portal.example/?app_id=customer_access_point&client_id=tenant_a";
    /**
     * Only two tenant variants are defined for this environment.
     */
    public static final String URL_UAT_SGFINSERV = "https://customer-uat.portal.example/?app_id=customer_access_point&client_id=tenant_b";

    // ==================== PREPROD SUFFIX ====================
    public static final String URL_PREPROD_FINOVA = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_a";
    
    /**
     * Each preprod constant repeats the same host and app_id, so changing the host means editing
     * every one of them.
     */
    public static final String URL_PREPROD_LIFC = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_d";
    
    /**
     * Differs from its neighbours only in client_id.
     */
    public static final String URL_PREPROD_WESTERNCAPITAL = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_e";
    
    /**
     * Uses the same client_id as the production and UAT variants of this tenant.
     */
    public static final String URL_PREPROD_SGFINSERV = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_b";
    
    /**
     * Differs from its neighbours only in client_id.
     */
    public static final String URL_PREPROD_LIONLENDDER = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_f";
    
    /**
     * Last preprod variant; the dev URL below targets the site root without any client_id.
     */
    public static final String URL_PREPROD_MELNELIA = 
        "https://customer-preprod.portal.example/?app_id=customer_access_point&client_id=tenant_g";
    
    // ==================== DEV SUFFIX ====================
    public static final String URL_DEV = "https://customer-ap-dev.portal.example/";
}
