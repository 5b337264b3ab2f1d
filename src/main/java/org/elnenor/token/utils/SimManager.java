/*
 * Binds the app to a SIM card. saveSimBinding stores the chosen SIM's MCC, MNC and ICCID, together
 * with the package name, in encrypted storage. isSimBound later reads the active SIMs and checks
 * whether one of them still matches that record. Other methods report the SIM state and whether
 * two subscriptions are active. Most reads need READ_PHONE_STATE; without it the SIM list is
 * empty, so a binding check fails.
 */
package org.elnenor.token.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sim.SimInfo;

public class SimManager {

    private static SimManager instance;

    private SimManager() {
    }

    public static SimManager getInstance() {
        if (instance == null) {
            instance = new SimManager();
        }
        return instance;
    }

    /**
     * One or two active SIMs are compared with the stored record. No SIM, a missing permission
     * (which gives an empty list) or more than two SIMs gives false.
     */
    public boolean isSimBound(Context context) {
        List<SimInfo> simInfoList = getInstance().getActiveSims(context);

        boolean bSimBound = true;

        // The one- and two-SIM branches make the same call; matchesStoredSim itself handles each
        // count.
        if (simInfoList.size() == 2) {
            bSimBound = matchesStoredSim(simInfoList, context);
        } else if (simInfoList.size() == 1) {
            bSimBound = matchesStoredSim(simInfoList, context);
        } else {
            bSimBound = false;
        }

        return bSimBound;
    }

    /**
     * Builds one SimInfo per active subscription, in the order the system lists them; without
     * READ_PHONE_STATE the list is empty.
     */
    public List<SimInfo> getActiveSims(Context context) {
        List<SimInfo> simInfoList = new ArrayList<>();
        int activeSimCount = -1;
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED
        ) {
            return simInfoList;
        }

        activeSimCount = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();

        List<SubscriptionInfo> subscriptionList = SubscriptionManager
                .from(context).getActiveSubscriptionInfoList();

        // Loops over the reported count and indexes the subscription list with it, so the count
        // and the list must agree.
        for (int i = 0; i < activeSimCount; i++) {
            SimInfo sim = new SimInfo();

            if (subscriptionList.get(i).getDisplayName() != null)
                sim.setDisplayName(String.valueOf(subscriptionList.get(i).getDisplayName()));
            //for unique id
            sim.setSubscriptionId(String.valueOf(subscriptionList.get(i).getSubscriptionId()));

            sim.setSlotIndex(subscriptionList.get(i).getSimSlotIndex());

            sim.setIccId(subscriptionList.get(i).getIccId());

            sim.setMcc(String.valueOf(subscriptionList.get(i).getMcc()));

            sim.setMnc(String.valueOf(subscriptionList.get(i).getMnc()));

            simInfoList.add(sim);
        }

        return simInfoList;
    }

    /**
     * Returns the system SubscriptionManager on API 22 and above, whether or not the permission is
     * granted, and null below API 22.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED
            ) {
                return localSubscriptionManager;
            }

            if (
                    localSubscriptionManager.getActiveSubscriptionInfo(0) == null
                            && localSubscriptionManager.getActiveSubscriptionInfo(1) != null
                            && localSubscriptionManager.getActiveSubscriptionInfo(0) != null
            ) {
                SubscriptionInfo subscriptionInfo = localSubscriptionManager.getActiveSubscriptionInfo(1);
            }

            return localSubscriptionManager;
        }
        return null;
    }

    /**
     * TRUE only when exactly two subscriptions are active. Below API 22, without READ_PHONE_STATE
     * or without a manager, it is FALSE.
     */
    public Boolean isDualSimActive(Context context) {
        int i = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED
            ) {
                return Boolean.FALSE;
            }

            if (localSubscriptionManager == null) {
                return Boolean.FALSE;
            }
            i = localSubscriptionManager.getActiveSubscriptionInfoCount();
        }

        if (i == 2) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * PIN, PUK and network-locked states still count as a present SIM. Absent, unknown and other
     * states give FALSE, as does a missing TelephonyManager, which leaves the state at 0
     * (unknown).
     */
    public Boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int sim_state = 0;

        if (tm != null) {
            sim_state = tm.getSimState();
        }

        switch (sim_state) {
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_READY:
                return Boolean.TRUE;

            default:
                return Boolean.FALSE;
        }

    }

    /**
     * The record format is "mcc/mnc/iccId/package", e.g. "404/45/89910/org.x", and
     * matchesStoredSim and collectDeviceDetails split it on "/". The shared DeviceInfo gets the
     * ICCID at once.
     */
    public void saveSimBinding(Context context, SimInfo sims) {
        String simDetails = sims.getMcc() + "/" + sims.getMnc() + "/" + sims.getIccId() + "/" + context.getPackageName();
        SecureStorage.getInstance(context).putEncryptedString("DEVICE_BINDING_SIM_INFO", simDetails);
        DeviceInfoHelper.getInstance().deviceInfo.setSimId(sims.getIccId());
    }

    /**
     * Splits the record into mcc, mnc, ICCID and package, and expects at least four parts. With
     * two SIMs, all four fields matching on either SIM is enough; with one SIM, that SIM must
     * match. Comparison ignores case.
     */
    public boolean matchesStoredSim(List<SimInfo> simInfoList, Context context) {
        String savedSimData = SecureStorage.getInstance(context).getEncryptedString("DEVICE_BINDING_SIM_INFO", "");
        List<String> list = Arrays.asList(savedSimData.split("/"));
        boolean bSimMatched = true;

        // Example: the record "404/45/89910/org.x" and SIMs with ICCIDs "11111" and "89910",
        // sharing that mcc and mnc under package org.x, match on the second SIM and give true.
        if (simInfoList.size() == 2 ) {
            if (
                    (list.get(0).equalsIgnoreCase(simInfoList.get(0).getMcc()))
                    && (list.get(1).equalsIgnoreCase(simInfoList.get(0).getMnc()))
                    && (list.get(2).equalsIgnoreCase(simInfoList.get(0).getIccId()))
                    && (list.get(3).equalsIgnoreCase(context.getPackageName()))
            ) {

            } else if (
                    (list.get(0).equalsIgnoreCase(simInfoList.get(1).getMcc()))
                    && (list.get(1).equalsIgnoreCase(simInfoList.get(1).getMnc()))
                    && (list.get(2).equalsIgnoreCase(simInfoList.get(1).getIccId()))
                    && (list.get(3).equalsIgnoreCase(context.getPackageName()))
            ) {

            } else {
                bSimMatched = false;
            }
        } else if (simInfoList.size() == 1) {
            if (
                    (list.get(0).equalsIgnoreCase(simInfoList.get(0).getMcc()))
                    && (list.get(1).equalsIgnoreCase(simInfoList.get(0).getMnc()))
                    && (list.get(2).equalsIgnoreCase(simInfoList.get(0).getIccId()))
                    && (list.get(3).equalsIgnoreCase(context.getPackageName()))
            ) {

            } else {
                bSimMatched = false;
            }
        } else {
            bSimMatched = false;
        }

        return bSimMatched;
    }
}
