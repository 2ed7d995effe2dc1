/*
 * Test helper for billing: registerStore makes a bind that carries the store's billing action and
 * package reach a StoreBillingStandIn, and the other methods produce purchases signed the way the
 * store signs them. A test makes keys with newKeys and hands publicKey(keys) to the verifier as
 * its Base64 key. It then passes purchaseJson(sku) together with sign(keys, json) as the purchase
 * and its signature.
 */
package com.zennetro.moodthememanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import store.billing.StoreBillingService;
import store.billing.StoreBillingStandIn;

/**
 * The phone's part for billing: the store's billing service answers the bind (the unpaid stand-in);
 * and a key pair a test makes to sign purchases as the store would.
 */
public class StoreHost
{
    /** Registers the store's billing service for the bind intent, as the phone's store would. */
    public static void registerStore()
    {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingStandIn.answerUnpaid();
        // Robolectric hands the given service to a bind whose intent matches this one, so the
        // app's bind must carry both the action and the store package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE),
                new ComponentName(StoreBillingService.STORE_PACKAGE, "StoreBillingStandIn"),
                new StoreBillingStandIn(app));
    }

    public static KeyPair newKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String publicKey(KeyPair keys)
    {
        // Standard Base64 of the key's X.509 encoding, with no line breaks.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public static String purchaseJson(String sku)
    {
        // The sku appears in orderId, productId and purchaseToken, so changing it alters the
        // signed text in three places.
        return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,"
                + "\"developerPayload\":\"mood_payload\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    public static String sign(KeyPair keys, String json) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // The signature covers exactly these UTF-8 bytes, so only the very same string verifies
        // against it.
        signer.update(json.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
