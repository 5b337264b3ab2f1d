/*
 * Puts zero, one or two SIM cards into the Robolectric phone. insert() remembers the cards in a
 * static list, then writes them into both the telephony shadow and the subscription shadow. The
 * telephony shadow gets the modem count, SIM states and line number; the subscription shadow gets
 * the subscription infos, per-subscription numbers and default ids. The app therefore finds the
 * same SIMs whichever API it asks. inserted() returns a copy of the list for helpers that need the
 * numbers. Permissions are granted separately, by grantPhoneAndSmsPermissions.
 */
package org.elnenor.token.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives the Robolectric phone one or two SIM cards through Robolectric's own telephony shadows
 * (ShadowTelephonyManager, ShadowSubscriptionManager, SubscriptionInfoBuilder), so the app's SIM
 * checks (SimManager) see them as on a real phone. BindingSms reads the SIMs set here to know
 * which number an SMS went out from.
 */
public final class PhoneSims {

    /** One SIM card. */
    public static final class Sim {
        /**
         * sim() sets this to the slot plus one, so slot 0 gets id 1 and slot 1 gets id 2.
         */
        public final int subscriptionId;
        public final int slotIndex;
        public final String number;
        public final String iccId;
        public final String mcc;
        public final String mnc;
        public final String carrierName;

        public Sim(int subscriptionId, int slotIndex, String number, String iccId, String mcc, String mnc, String carrierName) {
            this.subscriptionId = subscriptionId;
            this.slotIndex = slotIndex;
            this.number = number;
            this.iccId = iccId;
            this.mcc = mcc;
            this.mnc = mnc;
            this.carrierName = carrierName;
        }
    }

    /**
     * Static and shared by every test; each insert replaces its whole content.
     */
    private static final List<Sim> sims = new ArrayList<>();

    private PhoneSims() {
    }

    /** A SIM in slot 0 or 1 with the given number (e.g. "+919876543210") and plain defaults. */
    public static Sim sim(int slotIndex, String number) {
        // The ICC id ends in the slot index, so two SIMs made here differ. The MNC and carrier
        // name depend only on whether the slot is 0.
        return new Sim(slotIndex + 1, slotIndex, number, "899110000000000000" + slotIndex, "404",
                slotIndex == 0 ? "45" : "10", slotIndex == 0 ? "Carrier One" : "Carrier Two");
    }

    /** Puts these SIMs (none, one or two) in the phone, all ready. */
    public static void insert(Sim... cards) {
        // Cleared before adding, so insert() with no arguments records no SIMs.
        sims.clear();
        Collections.addAll(sims, cards);
        Context context = RuntimeEnvironment.getApplication();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadowTelephony = shadowOf(telephonyManager);
        // There is always at least one modem: no cards gives 1, and two cards give 2.
        shadowTelephony.setActiveModemCount(Math.max(1, cards.length));
        // The whole-device SIM state is READY whenever any card is given.
        shadowTelephony.setSimState(cards.length > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        // Both slots start absent, and the loop below marks only slots holding a card as ready.
        // For example, one card in slot 1 leaves slot 0 absent.
        for (int slot = 0; slot < 2; slot++) {
            shadowTelephony.setSimState(slot, TelephonyManager.SIM_STATE_ABSENT);
        }

        List<SubscriptionInfo> infos = new ArrayList<>();
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        ShadowSubscriptionManager shadowSubscriptions = shadowOf(subscriptionManager);
        for (Sim card : cards) {
            infos.add(SubscriptionInfoBuilder.newBuilder()
                    .setId(card.subscriptionId)
                    .setSimSlotIndex(card.slotIndex)
                    .setIccId(card.iccId)
                    .setMcc(card.mcc)
                    .setMnc(card.mnc)
                    .setDisplayName(card.carrierName)
                    .setCarrierName(card.carrierName)
                    .setNumber(card.number)
                    .buildSubscriptionInfo());
            shadowTelephony.setSimState(card.slotIndex, TelephonyManager.SIM_STATE_READY);
            // The number is also registered per subscription id, so it is readable through
            // SubscriptionManager as well as from the info object.
            shadowSubscriptions.setPhoneNumber(card.subscriptionId, card.number);
        }
        // The same list backs the active, available, accessible and all variants, so none of them
        // sees a different set.
        shadowSubscriptions.setActiveSubscriptionInfoList(infos);
        shadowSubscriptions.setAvailableSubscriptionInfoList(infos);
        shadowSubscriptions.setAccessibleSubscriptionInfoList(infos);
        shadowSubscriptions.setAllSubscriptionInfoList(infos);
        if (cards.length > 0) {
            ShadowSubscriptionManager.setDefaultSubscriptionId(cards[0].subscriptionId);
            ShadowSubscriptionManager.setDefaultSmsSubscriptionId(cards[0].subscriptionId);
            shadowTelephony.setLine1Number(cards[0].number);
        }
    }

    /** One ready SIM with this number. */
    public static Sim insertOne(String number) {
        Sim card = sim(0, number);
        insert(card);
        return card;
    }

    /** The SIMs in the phone now. */
    public static List<Sim> inserted() {
        // Returns an unmodifiable copy, so later insert calls don't change a list already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<>(sims));
    }

    /**
     * Grants what the app asks for at its start (SEND_SMS, READ_PHONE_STATE, READ_PHONE_NUMBERS),
     * as a user tapping "Allow" would; the permission request then answers granted at once.
     */
    public static void grantPhoneAndSmsPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        // Granting through the application shadow makes the app's permission checks for these
        // three succeed without any dialog.
        shadowOf(application).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
    }
}
