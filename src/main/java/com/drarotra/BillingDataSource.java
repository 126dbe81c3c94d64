/*
 * Wraps a Play Billing BillingClient as a process-wide singleton. The constructor starts the
 * connection, and onBillingSetupFinished then queries the in-app SKU details and the owned
 * purchases. The details fill m_sku_details and are announced to ProductsReceivedListeners on a
 * new thread. Purchases pass through process_purchases into m_purchases_list and the
 * m_new_purchases LiveData. launchBillingFlow needs the details first, and its outcome returns
 * through onPurchasesUpdated. consumeInappPurchase finds an owned purchase by SKU, and
 * onConsumeResponse publishes that purchase's SKUs on m_consumed_purchases.
 */
package com.drarotra;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the connection to Google Play Billing. Once connected it fetches the details of the known
 * in-app products and the purchases already owned; every purchase must pass Security's signature
 * check before it is kept and handed on. The store calls back on the UI thread.
 */
public class BillingDataSource implements BillingClientStateListener, PurchasesUpdatedListener,
	SkuDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener
{
	/**
	 * Set by the first getInstance call and kept afterwards; later calls get it back whatever
	 * arguments they pass.
	 */
	private static BillingDataSource s_instance;

	private final BillingClient m_billing_client;
	private final List<String> m_known_inapp_skus;
	/**
	 * Listeners are only ever appended, so one added twice is called twice.
	 */
	private final List<ProductsReceivedListener> m_products_received_listeners = new ArrayList<>();
	private final List<PurchaseErrorListener> m_purchase_error_listeners = new ArrayList<>();
	/**
	 * Each value is a one-element list holding the purchase just kept. LiveData gives an observer
	 * that attaches later only the last value.
	 */
	private final MutableLiveData<List<Purchase>> m_new_purchases = new MutableLiveData<>();
	/**
	 * Holds the SKU list of the last purchase whose consume the store confirmed.
	 */
	private final MutableLiveData<List<String>> m_consumed_purchases = new MutableLiveData<>();
	// Read by the products-received listeners from their own thread.
	private volatile Map<String, MutableLiveData<SkuDetails>> m_sku_details = null;

	/**
	 * Verified purchases in arrival order, newest last. Consumed purchases are removed by the
	 * caller.
	 */
	public List<Purchase> m_purchases_list = new ArrayList<>();

	/**
	 * The game sells in-app products only, so no subscription or auto-consumed SKUs are passed.
	 */
	public static BillingDataSource getInstance( Application application, String[] known_inapp_skus, String[] known_subscription_skus, String[] auto_consume_skus )
	{
		// Only the application and in-app SKUs of the first call are used; the subscription and
		// auto-consume arrays are ignored.
		if ( s_instance == null )
		{
			s_instance = new BillingDataSource( application, known_inapp_skus );
		}

		return s_instance;
	}

	private BillingDataSource( Application application, String[] known_inapp_skus )
	{
		// Arrays.asList wraps the caller's array, so later writes to that array show up in the SKU
		// query.
		m_known_inapp_skus = Arrays.asList( known_inapp_skus );
		// Registers this object for purchase updates and allows pending purchases, which
		// process_purchases skips until they complete.
		m_billing_client = BillingClient.newBuilder( application ).setListener( this ).enablePendingPurchases().build();
		// Connects asynchronously; nothing can be queried until onBillingSetupFinished reports OK.
		m_billing_client.startConnection( this );
	}

	public void add_products_received_listener( ProductsReceivedListener listener )
	{
		m_products_received_listeners.add( listener );
	}

	public void add_purchase_error_listener( PurchaseErrorListener listener )
	{
		m_purchase_error_listeners.add( listener );
	}

	/**
	 * Null until the store has answered the product query.
	 */
	public Map<String, MutableLiveData<SkuDetails>> getSkuDetails()
	{
		return m_sku_details;
	}

	public LiveData<List<Purchase>> observeNewPurchases()
	{
		return m_new_purchases;
	}

	public LiveData<List<String>> observeConsumedPurchases()
	{
		return m_consumed_purchases;
	}

	@Override
	public void onBillingSetupFinished( BillingResult billing_result )
	{
		// On failure nothing is queried and no retry is made. getSkuDetails then stays null, and
		// every launchBillingFlow reports missing details.
		if ( billing_result.getResponseCode() != BillingClient.BillingResponseCode.OK )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: onBillingSetupFinished: " + billing_result.getResponseCode() + " " + billing_result.getDebugMessage() );
			return;
		}

		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList( m_known_inapp_skus ).setType( BillingClient.SkuType.INAPP ).build();
		// Both queries are in flight at once, and their answers arrive independently in
		// onSkuDetailsResponse and onQueryPurchasesResponse.
		m_billing_client.querySkuDetailsAsync( params, this );
		m_billing_client.queryPurchasesAsync( BillingClient.SkuType.INAPP, this );
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		// Only logged; no reconnection is started here.
		NativeLogger.log( NativeLogger.LOG_LEVEL.WARNING, "BillingDataSource: onBillingServiceDisconnected: the billing service disconnected." );
	}

	/**
	 * Every value is set before the listeners are told, on a thread of their own, since they may
	 * block while they read the details.
	 */
	@Override
	public void onSkuDetailsResponse( BillingResult billing_result, List<SkuDetails> sku_details_list )
	{
		// A null list counts as a failure even when the response code is OK.
		if ( billing_result.getResponseCode() != BillingClient.BillingResponseCode.OK || sku_details_list == null )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: onSkuDetailsResponse: " + billing_result.getResponseCode() + " " + billing_result.getDebugMessage() );
			return;
		}

		// Keyed by SKU, so a SKU that appears twice keeps its last details. The full map is built
		// first and published in one volatile write, so a reader never sees it half filled.
		Map<String, MutableLiveData<SkuDetails>> sku_details = new HashMap<>();
		for ( SkuDetails details : sku_details_list )
		{
			sku_details.put( details.getSku(), new MutableLiveData<>( details ) );
		}
		m_sku_details = sku_details;

		// The listeners run one after another on this new thread, off the thread the store called
		// back on.
		new Thread( () ->
		{
			for ( ProductsReceivedListener listener : m_products_received_listeners )
			{
				listener.on_products_received();
			}
		} ).start();
	}

	@Override
	public void onQueryPurchasesResponse( BillingResult billing_result, List<Purchase> purchases )
	{
		// A failed query leaves m_purchases_list unchanged.
		if ( billing_result.getResponseCode() != BillingClient.BillingResponseCode.OK )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: onQueryPurchasesResponse: " + billing_result.getResponseCode() + " " + billing_result.getDebugMessage() );
			return;
		}

		process_purchases( purchases );
	}

	@Override
	public void onPurchasesUpdated( BillingResult billing_result, List<Purchase> purchases )
	{
		int response_code = billing_result.getResponseCode();
		// OK with a null list falls through to the last branch and is reported as a failure.
		if ( response_code == BillingClient.BillingResponseCode.OK && purchases != null )
		{
			process_purchases( purchases );
		}
		else if ( response_code == BillingClient.BillingResponseCode.USER_CANCELED )
		{
			notify_purchase_error( "The purchase was cancelled." );
		}
		else
		{
			notify_purchase_error( "The purchase failed: " + response_code + " " + billing_result.getDebugMessage() );
		}
	}

	/**
	 * Keeps each verified, completed purchase that is not kept yet and tells the observers of each
	 * new one as it is kept, since they report the newest kept purchase. Pending purchases wait for
	 * the store to complete them.
	 */
	private void process_purchases( List<Purchase> purchases )
	{
		for ( Purchase purchase : purchases )
		{
			// Pending and unspecified purchases are skipped here; they are kept only once an
			// answer shows them as PURCHASED.
			if ( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED )
			{
				NativeLogger.log( NativeLogger.LOG_LEVEL.DEBUG, "BillingDataSource: process_purchases: purchase not completed yet: " + purchase.getSkus() );
				continue;
			}

			// A purchase whose signature does not check out against the key given to Security is
			// reported to the error listeners and never kept.
			if ( !Security.verify_purchase( purchase.getOriginalJson(), purchase.getSignature() ) )
			{
				notify_purchase_error( "The purchase failed signature verification: " + purchase.getSkus() );
				continue;
			}

			// Guards against duplicates, so a purchase that arrives both from onPurchasesUpdated
			// and from the owned-purchases query is kept and announced once.
			if ( !m_purchases_list.contains( purchase ) )
			{
				m_purchases_list.add( purchase );
				// Called once per purchase, so a batch of two purchases gives observers two
				// separate values, in list order.
				m_new_purchases.setValue( Arrays.asList( purchase ) );
			}
		}
	}

	private void notify_purchase_error( String error_message )
	{
		NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: " + error_message );
		// Listeners run on whichever thread reported the error.
		for ( PurchaseErrorListener listener : m_purchase_error_listeners )
		{
			listener.on_purchase_error( error_message );
		}
	}

	public void launchBillingFlow( Activity activity, String sku )
	{
		// Both a null map (details not received yet) and an unknown SKU such as "no_such_product"
		// end here as a purchase error.
		MutableLiveData<SkuDetails> sku_details = m_sku_details == null ? null : m_sku_details.get( sku );
		if ( sku_details == null )
		{
			notify_purchase_error( "No product details for SKU: " + sku );
			return;
		}

		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails( sku_details.getValue() ).build();
		BillingResult billing_result = m_billing_client.launchBillingFlow( activity, params );
		// The store hands a failed launch to onPurchasesUpdated too, which tells the listeners.
		if ( billing_result.getResponseCode() != BillingClient.BillingResponseCode.OK )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: the purchase of " + sku + " could not start: " + billing_result.getResponseCode() + " " + billing_result.getDebugMessage() );
		}
	}

	public void consumeInappPurchase( String sku )
	{
		// The first owned purchase whose SKU list holds the SKU is consumed. m_purchases_list is
		// not changed here or in onConsumeResponse.
		for ( Purchase purchase : m_purchases_list )
		{
			if ( purchase.getSkus().contains( sku ) )
			{
				m_billing_client.consumeAsync( ConsumeParams.newBuilder().setPurchaseToken( purchase.getPurchaseToken() ).build(), this );
				return;
			}
		}

		// Only logged: no listener or LiveData hears of a SKU that is not owned.
		NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: consumeInappPurchase: no owned purchase holds SKU: " + sku );
	}

	@Override
	public void onConsumeResponse( BillingResult billing_result, String purchase_token )
	{
		// A failed consume is only logged, and the purchase stays listed.
		if ( billing_result.getResponseCode() != BillingClient.BillingResponseCode.OK )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "BillingDataSource: onConsumeResponse: " + billing_result.getResponseCode() + " " + billing_result.getDebugMessage() );
			return;
		}

		// A token that matches no listed purchase is ignored.
		for ( Purchase purchase : m_purchases_list )
		{
			if ( purchase.getPurchaseToken().equals( purchase_token ) )
			{
				m_consumed_purchases.setValue( purchase.getSkus() );
				return;
			}
		}
	}
}
