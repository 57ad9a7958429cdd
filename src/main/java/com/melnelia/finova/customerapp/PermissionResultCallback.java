/*
 * Callback that delivers either a result string or an error string.
 */
package com.melnelia.finova.customerapp;

public interface PermissionResultCallback {

    void onResult(String result);

    void onError(String error);

}
