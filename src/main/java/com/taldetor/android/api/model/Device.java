/*
 * Gathers telephony and build facts about the current Android device and serializes them with a
 * server-side id and state into JSON. Most getters read live values through the Android Context,
 * so setAndroidContext must run before them or they throw IllegalStateException. Operator names,
 * manufacturer and model are URL-encoded as UTF-8 before being returned. toJson calls every
 * getter, so it carries the same precondition.
 */
package com.taldetor.android.api.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.taldetor.android.util.ReflectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the info about the device this game is running on.
 */
public class Device {

    /**
     * Possible states for a device.
     *
     */
    public static enum State {
        /**
         * toJson sends the state as its enum name, for example "UNKNOWN", which is the default.
         */
        CREATED, FREED, UNKNOWN, VERIFIED
    }



    /**
     * Set through setAndroidContext; when it is null, every getter except getPhoneType throws.
     */
    private Context androidContext;
    private String id;
    private State state = State.UNKNOWN;

    public String getDeviceId() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        // Each getter looks up the TelephonyManager again instead of caching it.
        TelephonyManager manager = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }

    public String getNetworkCountry() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        TelephonyManager manager = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkCountryIso();
    }

    public String getNetworkOperator() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        String opt = null;
        TelephonyManager manager = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // URL-encoding turns spaces into '+', so an operator named "Net Co" comes back as
            // "Net+Co".
            opt = URLEncoder.encode(manager.getNetworkOperatorName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore this exception, I know this encoding exists
        }
        return opt;
    }

    public String getSimCountry() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        TelephonyManager manager = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso();
    }

    public String getSimOperator() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        String opt = null;
        TelephonyManager manager = (TelephonyManager)androidContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            opt = URLEncoder.encode(manager.getSimOperatorName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return opt;
    }

    public Integer getApiLevel() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        // Reads the static SDK_INT field of Build.VERSION through ReflectionUtils instead of
        // referencing it directly.
        return ReflectionUtils.getStaticFieldAsInteger(android.os.Build.VERSION.class, "SDK_INT");
    }

    public String getPhoneType() {
        // A constant, so it needs no context.
        return "android";
    }

    public String getPhoneManufacturer() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        String manufacturer = null;
        try {
            // MANUFACTURER is read through ReflectionUtils and URL-encoded like the operator
            // names; on an encoding failure the result stays null.
            manufacturer = URLEncoder.encode(ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return manufacturer;
    }

    public String getPhoneModel() {
        if (androidContext == null) {
            throw new IllegalStateException("please use setAndroidContext before calling this method");
        }

        String phoneModel = null;
        try {
            // Same path as getPhoneManufacturer, but for Build.MODEL.
            phoneModel = URLEncoder.encode(ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return phoneModel;
    }

    public void setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * Keys use snake_case. org.json drops a key whose value is null, so an id that was never set
     * leaves out "id" instead of sending null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", getId());
        object.put("device_id", getDeviceId());
        object.put("network_country", getNetworkCountry());
        object.put("network_operator", getNetworkOperator());
        object.put("sim_country", getSimCountry());
        object.put("sim_operator", getSimOperator());
        object.put("api_level", getApiLevel());
        object.put("phone_type", getPhoneType());
        object.put("phone_manufacturer", getPhoneManufacturer());
        object.put("phone_model", getPhoneModel());
        // getState must not be null here; the field starts as UNKNOWN, but setState(null) would
        // make this line throw.
        object.put("state", getState().toString());

        return object;
    }

}
