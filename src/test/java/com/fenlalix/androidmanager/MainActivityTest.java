/*
 * Drives MainActivity as Unity and the Android store would, under Robolectric. launch() starts the
 * manifest's launcher activity, and its onCreate sets UnityPlayer.currentActivity. The tests then
 * call the activity's Unity entry points through unity(). Each message the activity sends to Unity
 * is logged under the tag "Unity" by the UnityPlayer stub, and received() drains and returns those
 * messages. buyPaid plays the store: it registers an activity for the buy action and feeds a
 * signed paid result back, so every test must launch before it calls unity(), buys or reads
 * messages.
 */
package com.fenlalix.androidmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

        /**
         * Made once when the class loads. PUBLIC_KEY is the X.509-encoded public half in Base64,
         * which the tests pass to InAppInit_U, so that signatures from STORE_KEY verify and
         * signatures from any other newKeyPair() do not.
         */
        static final KeyPair STORE_KEY = newKeyPair();
        static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(STORE_KEY.getPublic().getEncoded());

        // Starts the activity that the manifest's LAUNCHER intent resolves to, as Android starts the game.
        static ActivityController<? extends Activity> launch() throws Exception {
                Context app = RuntimeEnvironment.getApplication();
                // Returns null when the manifest declares no LAUNCHER activity, and the next line
                // then throws NullPointerException.
                Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                // setup() runs create, start, resume and visible, so onCreate has already set
                // UnityPlayer.currentActivity when this returns.
                return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        }

        // What Unity's scripts call: the activity Unity runs in.
        static MainActivity unity() {
                // Idling first runs callbacks posted to the main looper, such as those the
                // IabHelper stub posts through its Handler.
                shadowOf(Looper.getMainLooper()).idle();
                // Null until an activity's onCreate has run, so launch() must come first; the cast
                // fails if the launcher activity is not a MainActivity.
                return (MainActivity) UnityPlayer.currentActivity;
        }

        // The messages that reached Unity, as "gameObject.methodName: message".
        static List<String> received() {
                shadowOf(Looper.getMainLooper()).idle();
                List<String> messages = new ArrayList<String>();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
                // Clearing makes each call return only the messages since the previous call, which
                // is why tests call received() and drop its result to skip the init messages.
                ShadowLog.clear();
                return messages;
        }

        /**
         * Parses each InAppConsumeResult_J message from its first '{' and returns the first whose
         * "Sku" matches; null when none does, which tests use to show a purchase is not owned.
         */
        static JSONObject consumeResult(List<String> messages, String sku) throws Exception {
                for (String msg : messages) {
                        if (!msg.startsWith("AndroidPluginManager.InAppConsumeResult_J: ")) continue;
                        JSONObject json = new JSONObject(msg.substring(msg.indexOf('{')));
                        if (sku.equals(json.optString("Sku"))) return json;
                }
                return null;
        }

        // Buys sku from a store app that answers the buy intent as paid, signed with the store's key or a forged one.
        static String buyPaid(String sku, KeyPair signer) throws Exception {
                ComponentName store = new ComponentName("com.example.store", "com.example.store.BuyActivity");
                // With an activity that answers ACTION_BUY, resolveActivity in the stub finds a
                // store, so launchPurchaseFlow starts the buy intent instead of answering 3.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, new IntentFilter(IabHelper.ACTION_BUY));

                unity().InAppBuyItem_U(sku, "payload-" + sku);
                ShadowActivity shadow = shadowOf(unity());
                // The started intent is needed again because receiveResult routes the result back
                // to onActivityResult by matching that same intent.
                Intent buy = shadow.getNextStartedActivityForResult().intent;
                assertEquals(sku, buy.getStringExtra("ITEM_ID"));

                // Carries the sku and the payload that were given to InAppBuyItem_U, the fields
                // the stub's Purchase reads.
                String data = new JSONObject().put("orderId", "order-" + sku).put("productId", sku)
                                .put("purchaseToken", "token-" + sku).put("developerPayload", "payload-" + sku).toString();
                // SHA1withRSA over data's bytes, the scheme the stub's verifyPurchase checks; a
                // signer other than STORE_KEY gives a signature that fails under PUBLIC_KEY.
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(signer.getPrivate());
                sig.update(data.getBytes());
                String signature = Base64.getEncoder().encodeToString(sig.sign());
                // RESULT_OK with RESPONSE_CODE 0 makes the stub verify the purchase; a failed
                // check turns the response into 6.
                shadow.receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
                return signature;
        }

        static KeyPair newKeyPair() {
                try {
                        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
                } catch (Exception e) {
                        // Wrapped so the method can initialise the static field, which cannot
                        // throw a checked exception.
                        throw new RuntimeException(e);
                }
        }

        @Test
        public void initFromLauncherIsAnsweredTrue() throws Exception {
                launch();
                unity().InAppInit_U(PUBLIC_KEY, true);
                assertTrue(received().contains("AndroidPluginManager.InAppInitResult_J: true"));
        }

        @Test
        public void buyWithoutStoreAnswersUnpaid() throws Exception {
                launch();
                unity().InAppInit_U(PUBLIC_KEY, false);
                // Drops the init messages so the assertion sees only the buy result.
                received();
                unity().InAppBuyItem_U("gem_unpaid", "payload");
                // 3 is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: no activity answers ACTION_BUY
                // in this test.
                assertEquals(List.of("AndroidPluginManager.InAppBuyItemResult_J: 3"), received());
        }

        @Test
        public void paidPurchaseReachesUnity() throws Exception {
                launch();
                unity().InAppInit_U(PUBLIC_KEY, false);
                received();
                String signature = buyPaid("gem_paid", STORE_KEY);

                JSONObject result = consumeResult(received(), "gem_paid");
                assertEquals(0, result.getInt("Result"));
                assertEquals("order-gem_paid", result.getString("OrderId"));
                assertEquals("token-gem_paid", result.getString("Token"));
                assertEquals("gem_paid", new JSONObject(result.getString("purchaseData")).getString("productId"));
                assertEquals(signature, result.getString("signature"));
        }

        @Test
        public void forgedPurchaseFailsAndIsNotOwned() throws Exception {
                launch();
                unity().InAppInit_U(PUBLIC_KEY, false);
                received();
                buyPaid("gem_forged", newKeyPair());
                // 6 is BILLING_RESPONSE_RESULT_ERROR: verification returned null for the forged
                // signature, so the stub recorded nothing as owned.
                assertEquals(List.of("AndroidPluginManager.InAppBuyItemResult_J: 6"), received());

                // A second init queries the store again; no consume result for gem_forged shows
                // that it was never held as owned.
                unity().InAppInit_U(PUBLIC_KEY, false);
                assertEquals(null, consumeResult(received(), "gem_forged"));
        }

        @Test
        public void restartResendsOwnedPurchase() throws Exception {
                ActivityController<? extends Activity> controller = launch();
                unity().InAppInit_U(PUBLIC_KEY, false);
                buyPaid("gem_restart", STORE_KEY);
                received();

                // Destroys the activity and creates a new one. The test expects the new one to
                // init by itself and to resend gem_restart, which is still in the stub's static
                // record.
                controller.recreate();
                List<String> messages = received();
                assertTrue(messages.contains("AndroidPluginManager.InAppInitResult_J: true"));
                assertEquals(0, consumeResult(messages, "gem_restart").getInt("Result"));
        }

        @Test
        public void finishingConsumesAndTellsUnity() throws Exception {
                launch();
                unity().InAppInit_U(PUBLIC_KEY, false);
                buyPaid("gem_finish", STORE_KEY);
                received();

                // Consuming removes gem_finish from the owned record, so the later init has
                // nothing to resend.
                unity().InAppfinishCompletedTransactions("gem_finish");
                JSONObject result = consumeResult(received(), "gem_finish");
                assertEquals(0, result.getInt("Result"));

                unity().InAppInit_U(PUBLIC_KEY, false);
                assertEquals(null, consumeResult(received(), "gem_finish"));

                // A sku that was never bought must produce no message at all, not even a failed
                // consume result.
                unity().InAppfinishCompletedTransactions("gem_never_bought");
                assertTrue(received().isEmpty());
        }
}
