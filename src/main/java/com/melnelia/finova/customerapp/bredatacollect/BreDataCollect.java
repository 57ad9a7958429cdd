/*
 * Contract for a data-collection backend: initialize first, then sync, schedule periodic sync in
 * seconds, or set match identifiers.
 */
package com.melnelia.finova.customerapp.bredatacollect;

public interface BreDataCollect {
    boolean initialize();
    boolean initializeBreDataCollectWithUsername(String username);
    void startBreDataCollectBackgroundSync(long intervalSeconds);
    void syncBreDataCollect();
    void setBreDataCollectDeviceMatchParams(String userName,  String phoneNumber, String email);
}
