/*
 * Tests the purchase path from BillingDataSource through GCIAPPlugin to a GCIAPCallback. set_up
 * launches a fresh host and initialises the plugin with the public half of GAME_KEYS and two SKUs.
 * It then feeds two SKU details straight into the store's listener and waits until the inventory
 * reaches the callback. Purchases are JSON signed with GAME_KEYS, or with OTHER_KEYS for a forged
 * one. Each callback is recorded in m_results as "method:json" and read back with results(method).
 */
package com.drarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app purchases through GCIAPPlugin. There is no store here (billing is unavailable,
 * the unpaid answer), so the test plays the store by calling BillingDataSource's listener
 * methods with purchases signed by a key pair of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    /**
     * Created once for the class and shared by every test; the plugin gets its public key.
     */
    private static final KeyPair GAME_KEYS = new_keys();
    /**
     * Signatures made with this pair must fail verification against the game's key.
     */
    private static final KeyPair OTHER_KEYS = new_keys();

    /**
     * Synchronized because the inventory callback comes from the thread BillingDataSource starts,
     * while the test thread reads.
     */
    private final List<String> m_results = Collections.synchronizedList(new ArrayList<>());
    private GCIAPPlugin m_plugin;
    private BillingDataSource m_store;

    private static KeyPair new_keys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static BillingResult result(int response_code)
    {
        // Only the response code is set; the debug message stays empty.
        return BillingResult.newBuilder().setResponseCode(response_code).build();
    }

    private static Purchase purchase(String sku, String token, PrivateKey signer) throws Exception
    {
        // purchaseState 0 makes the library report PURCHASED, so process_purchases keeps the
        // purchase. The token also goes into the order id.
        String json = "{\"orderId\":\"GPA.1-" + token + "\",\"packageName\":\"com.drarotra\",\"productId\":\"" + sku
            + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // Signs the exact UTF-8 bytes that Security verifies with SHA1withRSA, so any later change
        // to json would break the signature.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private List<String> results(String method)
    {
        List<String> found = new ArrayList<>();
        // Iterating a synchronizedList needs its lock held.
        synchronized (m_results)
        {
            for (String result : m_results)
            {
                if (result.startsWith(method + ":"))
                {
                    // Drops the "method:" prefix so callers get the payload alone.
                    found.add(result.substring(method.length() + 1));
                }
            }
        }
        return found;
    }

    @Before
    public void set_up() throws Exception
    {
        // GameHost.start does not clear this flag, so each test sets it back before launching.
        GameHost.set_static(GCIAPPlugin.class, "s_has_queried_skus", false);
        GameHost.launch();
        m_plugin = GCIAPPlugin.Instance();
        m_plugin.init(Base64.getEncoder().encodeToString(GAME_KEYS.getPublic().getEncoded()), new String[]{ "gems_100", "coins_500" }, new GCIAPCallback()
        {
            public void billing_supported() { m_results.add("billing_supported:"); }
            public void query_inventory_succeeded(String json) { m_results.add("query_inventory_succeeded:" + json); }
            public void query_inventory_failed(String json) { m_results.add("query_inventory_failed:" + json); }
            public void query_purchases_succeeded(String json) { m_results.add("query_purchases_succeeded:" + json); }
            public void purchase_succeeded(String json) { m_results.add("purchase_succeeded:" + json); }
            public void purchase_failed(String json) { m_results.add("purchase_failed:" + json); }
            public void consume_purchase_succeeded(String json) { m_results.add("consume_purchase_succeeded:" + json); }
            public void consume_purchase_failed(String json) { m_results.add("consume_purchase_failed:" + json); }
        });
        // The plugin's own BillingDataSource, which the test drives as if it were the store.
        m_store = m_plugin.m_google_native;
        // Stands in for the store's answer. The products-received listeners then run on a separate
        // thread, hence the wait below.
        m_store.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
            new SkuDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"100 gems\",\"description\":\"A pile of gems\"}"),
            new SkuDetails("{\"productId\":\"coins_500\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"500 coins\",\"description\":\"A bag of coins\"}")));
        GameHost.idle_until(() -> results("query_inventory_succeeded").size() == 1);
    }

    @Test
    public void products_reach_the_game_as_json()
    {
        Map<?, ?> inventory = new Gson().fromJson(results("query_inventory_succeeded").get(0), Map.class);
        // No purchase has been kept yet, so the inventory lists none.
        assertEquals(Collections.emptyList(), inventory.get("purchases"));
        List<?> skus = (List<?>) inventory.get("skus");
        assertEquals(2, skus.size());
        Map<?, ?> gems = (Map<?, ?>) skus.stream().filter(sku -> ((Map<?, ?>) sku).get("product_id").equals("gems_100")).findFirst().get();
        assertEquals("$0.99", gems.get("price"));
        assertEquals("USD", gems.get("currency_code"));
        // Gson reads untyped JSON numbers as Double, so 990000 is compared as 990000.0.
        assertEquals(990000.0, gems.get("price_amount_micros"));
        assertEquals("100 gems", gems.get("title"));
    }

    @Test
    public void a_verified_purchase_succeeds_and_is_consumed() throws Exception
    {
        Purchase gems = purchase("gems_100", "token_1", GAME_KEYS.getPrivate());
        // The same purchase arrives both as an update and from the owned query, and it must
        // succeed only once.
        m_store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(gems));
        m_store.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(gems));
        assertEquals(1, results("purchase_succeeded").size());
        Map<?, ?> bought = new Gson().fromJson(results("purchase_succeeded").get(0), Map.class);
        // product_id is a list, since one purchase can hold several SKUs.
        assertEquals(Arrays.asList("gems_100"), bought.get("product_id"));
        assertEquals("token_1", bought.get("purchase_token"));
        assertEquals(gems.getSignature(), bought.get("signature"));

        // coins_500 is not owned, so no consume is sent. The OK that follows carries a token no
        // purchase has, and it changes nothing.
        m_plugin.consume_product("coins_500");
        m_store.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "not_owned");
        m_plugin.consume_product("gems_100");
        // A failed consume publishes nothing and leaves the purchase listed.
        m_store.onConsumeResponse(result(BillingClient.BillingResponseCode.ERROR), "token_1");
        assertEquals(Collections.emptyList(), results("consume_purchase_succeeded"));

        // A confirmed consume reports the same JSON the purchase succeeded with and drops the
        // purchase from m_purchases_list.
        m_store.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "token_1");
        assertEquals(Arrays.asList(results("purchase_succeeded").get(0)), results("consume_purchase_succeeded"));
        assertTrue(m_store.m_purchases_list.isEmpty());
    }

    @Test
    public void every_new_purchase_in_one_store_answer_succeeds() throws Exception
    {
        // Two purchases arrive in one answer; each is announced on its own, so both tokens succeed
        // in list order.
        m_store.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
            purchase("gems_100", "token_1", GAME_KEYS.getPrivate()), purchase("coins_500", "token_2", GAME_KEYS.getPrivate())));

        List<String> tokens = new ArrayList<>();
        for (String json : results("purchase_succeeded"))
        {
            tokens.add((String) new Gson().fromJson(json, Map.class).get("purchase_token"));
        }
        assertEquals(Arrays.asList("token_1", "token_2"), tokens);
    }

    @Test
    public void a_purchase_that_cannot_start_fails_once() throws Exception
    {
        // No store app here: the purchase flow cannot start, which the game hears as a failure.
        m_plugin.purchase_product("gems_100");
        // After the first failure the looper is idled once more, so a second report would show up;
        // exactly one is allowed.
        GameHost.idle_until(() -> results("purchase_failed").size() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results("purchase_failed").size());
    }

    @Test
    public void unverified_cancelled_and_unknown_purchases_fail() throws Exception
    {
        // Four failures in turn: a signature from OTHER_KEYS, a user cancel, an ITEM_UNAVAILABLE
        // code, and a SKU with no details.
        m_store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase("gems_100", "forged", OTHER_KEYS.getPrivate())));
        m_store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        m_store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), null);
        m_plugin.purchase_product("no_such_product");

        assertEquals(4, results("purchase_failed").size());
        assertEquals(Collections.emptyList(), results("purchase_succeeded"));
        assertTrue(m_store.m_purchases_list.isEmpty());
    }

    @Test
    public void a_store_task_that_throws_reaches_its_failure_callback()
    {
        // The second argument names the callback that gets the exception's message when the task
        // throws.
        m_plugin.run_async_on_ui_thread(() -> { throw new IllegalStateException("store gone"); }, "consume_purchase_failed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("store gone"), results("consume_purchase_failed"));
    }
}
