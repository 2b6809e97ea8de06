package org.talvalio.hunters.data.source.local;

import android.provider.BaseColumns;

/**
 * 
 * Contract class for the local user data.
 * 
 */
public final class UserContract {
    
    public UserContract() {}
    
    /**
     * {@link BaseColumns} implementation that defines the contract for the user table.
     */
    public static abstract class UserInfoEntry implements BaseColumns {
        
        public static final String TABLE_NAME = "user";
        /**
         * Each row stores one name/value pair, with the name in this column.
         */
        public static final String COLUMN_NAME_FIELD_NAME = "field";
        public static final String COLUMN_NAME_FIELD_VALUE = "value";
        /**
         * These are names stored in the field column, not column names.
         */
        public static final String FIELD_AUTH_USER_ID = "userId";
        public static final String FIELD_AUTH_TOKEN = "authToken";
        public static final String FIELD_AUTH_LANGUAGE = "language";
        
    }

}
