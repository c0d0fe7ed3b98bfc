/*
 * One call both computes the key and stores it: the metadata JSON is hashed with Sha1Hash, and a
 * second call for the same GUID replaces the stored value.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.Context;

import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;

/**
 * Makes the validation key of a media item: a hash over its metadata (which holds its checksum),
 * kept in the app's secure store under "validation_<GUID>" so the upload can send it.
 */
public class EvidentialValidation {

    private final Context mContext;

    public EvidentialValidation(Context context) {
        mContext = context;
    }

    public String createValidationKeysAndStoreInKeychainForMetaDetails(MetaData metaData) {
        // Any change to the metadata, including its checksum, gives a different key.
        String key = Sha1Hash.sha1Hash(metaData.toJSON().toString());
        new SecurePreferences(mContext).edit().putString("validation_" + metaData.getGUID(), key).apply();
        return key;
    }
}
