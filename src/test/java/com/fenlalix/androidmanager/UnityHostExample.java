package com.fenlalix.androidmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: Android (Robolectric) starts the launcher activity, then this plays the part of Unity's scripts.
// Input: -DpublicKey=..., -Dskus=a,b (the items to buy), -Dpayload=...; it prints every message that reached Unity.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

        @Test
        public void play() throws Exception {
                String[] skus = System.getProperty("skus", "gem_100").split(",");
                String payload = System.getProperty("payload", "unity");

                MainActivityTest.launch();
                MainActivityTest.unity().InAppInit_U(System.getProperty("publicKey", "public_Key"), false);
                for (String sku : skus) MainActivityTest.unity().InAppBuyItem_U(sku, payload);
                for (String sku : skus) MainActivityTest.unity().InAppfinishCompletedTransactions(sku);

                for (String msg : MainActivityTest.received()) System.out.println(msg);
        }
}
