/*
 * Declares a callback that reports either a loaded user field value or that the value is
 * unavailable.
 */
package org.talvalio.hunters.data.source;

public interface UserDataSource {

    interface LoadFieldCallback {
        
        void onDataLoaded(String value);
        
        void onDataNotAvailable();
        
    }

}
