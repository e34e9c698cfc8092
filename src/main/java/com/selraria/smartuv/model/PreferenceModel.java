/*
 * Stores two settings in the private SharedPreferences file named by PREFERENCE_NAME: a
 * first-launch flag and a version string. Each getter and setter looks the preferences up again
 * from the stored context on every call. The setters write with commit, so the value is saved when
 * they return.
 */
package com.selraria.smartuv.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceModel {

    static PreferenceModel mPreferenceModel;

    static Context mContext;

    static final String PREFERENCE_NAME = "SmartUV";

    static final String KEY_ISFIRST = "isFirst";
    static final String KEY_LASTEST_VERSION = "lastest_version";

    static SharedPreferences preference;

    /**
     * The first call fixes the context; later calls ignore their context argument, and the
     * instance keeps the context it was first given.
     */
    public static PreferenceModel getInstance(Context context) {
        if (mPreferenceModel == null) {
            mPreferenceModel = new PreferenceModel(context);
        }

        return mPreferenceModel;
    }

    PreferenceModel(Context context) {
        mContext = context;
    }

    public void setFirst() {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean(KEY_ISFIRST, false);
        edit.commit();

    }

    public boolean isFirst() {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns true until setFirst has stored false.
        return preference.getBoolean(KEY_ISFIRST, true);
    }

    public void setLastestVersion(String version) {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putString(KEY_LASTEST_VERSION, version);
        edit.commit();
    }

    public String getLastestVersion() {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns null until setLastestVersion has been called.
        return preference.getString(KEY_LASTEST_VERSION, null);
    }
}
