/*
 * Checks that LicenseChecker.verifyPurchase accepts a purchase only when the Base64 public key,
 * the exact JSON and its signature belong together. The literal string YOUR_LICENSE_PUBLIC_KEY,
 * another key pair's key, a JSON with sku1 changed to sku2 and an empty signature all give false
 * rather than an exception.
 */
package com.zennetro.moodthememanager.Utils.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennetro.moodthememanager.StoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest
{
    @Test
    public void onlyThePurchaseSignedForTheGivenKeyVerifies() throws Exception
    {
        KeyPair keys = StoreHost.newKeys();
        String key = StoreHost.publicKey(keys);
        String json = StoreHost.purchaseJson("sku1");
        String signature = StoreHost.sign(keys, json);

        assertTrue(LicenseChecker.verifyPurchase(key, json, signature));
        assertFalse("placeholder key", LicenseChecker.verifyPurchase("YOUR_LICENSE_PUBLIC_KEY", json, signature));
        assertFalse("other key", LicenseChecker.verifyPurchase(StoreHost.publicKey(StoreHost.newKeys()), json, signature));
        assertFalse("changed purchase", LicenseChecker.verifyPurchase(key, json.replace("sku1", "sku2"), signature));
        assertFalse("no signature", LicenseChecker.verifyPurchase(key, json, ""));
    }
}
