/*
 * Bridges JavaScript calls from a Cordova page to the static AppTrack_2086 tracking methods.
 * Cordova calls initialize first, which stores the host activity, then calls execute once per
 * JavaScript call. execute picks a private handler by action name. Each handler reads positional
 * string arguments from the JSONArray, makes the tracking call and reports success. If an index is
 * missing, getString throws JSONException, which leaves the handler before success is sent.
 */
package com.solvilio.nnclick;

import android.app.Activity;

import com.renrovel.apptrack.AppTrack_2086;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that forwards tracking calls from JavaScript to AppTrack_2086.
 */
public class NnclickPlugin extends CordovaPlugin {
    /**
     * Stays null until initialize runs; only countAppOpen reads it.
     */
    private Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean mustReturn = false;

        if ("countAppOpen".equals(action)) {
            countAppOpen(args, callbackContext);
            mustReturn = true;
        } else if ("countView".equals(action)) {
            countView(args, callbackContext);
            mustReturn = true;
        } else if ("countClick".equals(action)) {
            countClick(args, callbackContext);
            mustReturn = true;
        } else if ("setSku".equals(action)) {
            setSku(args, callbackContext);
            mustReturn = true;
        } else if ("setOrder".equals(action)) {
            setOrder(args, callbackContext);
            mustReturn = true;
        }
        // Returns false for any action not matched above, so Cordova treats the call as unhandled.
        return mustReturn;
    }

    private void countAppOpen(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Args 0, 1 and 2 set the version, channel and device info before the open is counted.
        AppTrack_2086.setOzappver(args.getString(0));
        AppTrack_2086.setOzchannel(args.getString(1));
        AppTrack_2086.setOzsyspara(args.getString(2));
        AppTrack_2086.countAppOpen(activity);
        callbackContext.success();
    }

    private void countView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        AppTrack_2086.countView(args.getString(0), args.getString(1), args.getString(2));
        callbackContext.success();
    }

    private void countClick(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Uses the three-argument overload, so args 0, 1 and 2 are page topic, click name and
        // ozprm, with an empty page title.
        AppTrack_2086.countClick(args.getString(0), args.getString(1), args.getString(2));
        callbackContext.success();
    }

    private void setSku(JSONArray args, CallbackContext callbackContext) throws JSONException {
        HashMap<String, String> skuAttrMap = new HashMap<String, String>();
        // Args 0 to 5 fill the keys in order, so ["p1","300.0","1","0061","red","xs"] gives
        // sp_pid=p1 through sp_size=xs.
        skuAttrMap.put("sp_pid", args.getString(0));
        skuAttrMap.put("sp_price", args.getString(1));
        skuAttrMap.put("sp_quantity", args.getString(2));
        skuAttrMap.put("sp_stoid", args.getString(3));
        skuAttrMap.put("sp_color", args.getString(4));
        skuAttrMap.put("sp_size", args.getString(5));
        AppTrack_2086.setSku(skuAttrMap);
        callbackContext.success();
    }

    private void setOrder(JSONArray args, CallbackContext callbackContext) throws JSONException {
        HashMap<String, String> orderAttrMap = new HashMap<String, String>();
        // Same positional mapping as setSku: args 0 to 5 become orderid through storeid.
        orderAttrMap.put("orderid", args.getString(0));
        orderAttrMap.put("subtotal", args.getString(1));
        orderAttrMap.put("ordertotal", args.getString(2));
        orderAttrMap.put("discount", args.getString(3));
        orderAttrMap.put("SandH", args.getString(4));
        orderAttrMap.put("storeid", args.getString(5));
        AppTrack_2086.setOrder(orderAttrMap);
        callbackContext.success();
    }

}
