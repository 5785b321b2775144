/*
 * Wraps one private SharedPreferences file, opened in onModelCreate. Its typed getters return the
 * default when the stored type differs, and its list helpers store a list as the text of a JSON
 * array under one string key. Writes use apply, so they return before reaching disk.
 */
package com.selraren.mobile.jmvclibrary.models;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selraren.mobile.jmvclibrary.app.BaseModel;
import com.selraren.mobile.jmvclibrary.utils.json.JsonUtil;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Small settings and cached lists (as JSON arrays) in the "setting_cache" preferences.
 */
public class SettingCacheModel extends BaseModel {

    private SharedPreferences preferences;

    @Override
    public void onModelCreate(Application application) {
        super.onModelCreate(application);
        // Set only here; JApp.getModel calls onModelCreate before returning a model, so
        // preferences is ready for callers that get the model that way.
        preferences = application.getSharedPreferences("setting_cache", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        try {
            return preferences.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return preferences.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * The same value as getBoolean.
     */
    public boolean getState(String key, boolean def) {
        return getBoolean(key, def);
    }

    public void saveState(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores list as getList reads it.
     */
    public void saveState(String key, List<?> list) {
        putList(key, list);
    }

    /**
     * The stored list, or an empty one when missing or unreadable.
     */
    public <T> List<T> getList(String key, Class<T> clazz) {
        String text = getString(key, null);
        // A missing key and an empty string both give a new empty list.
        if (TextUtils.isEmpty(text)) return new ArrayList<>();
        try {
            return JsonUtil.toList(new JSONArray(text), clazz);
        } catch (Exception e) {
            // Any parse or conversion failure is logged and also yields an empty list, never null.
            Log.w(TAG, "cannot read list " + key, e);
            return new ArrayList<>();
        }
    }

    /**
     * A null list removes the key.
     */
    public void putList(String key, List<?> list) {
        if (list == null) {
            preferences.edit().remove(key).apply();
        } else {
            putString(key, JsonUtil.toJSONArray(list).toString());
        }
    }
}
