/*
 * Bridges a managed C# caller to Google Play billing through a BillingDataSource. init checks its
 * arguments, stores the callback object in static state, and registers observers and listeners;
 * their results are turned into JSON strings with Gson and passed to GCIAPCallback methods.
 * Purchase and consume results come through LiveData observers attached on the UI thread. Product
 * details are reported once, as an inventory JSON, when the data source says they were received.
 * Both observers share the purchase list, so a purchase reported as bought is later matched and
 * removed when it is consumed.
 */
package com.drarotra;

import android.app.Activity;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GCIAPPlugin
{
	/**
	 * Created on the first call to Instance(); the constructor is public as well, so other
	 * instances with their own activity reference can also exist.
	 */
	private static GCIAPPlugin s_instance;

	// constants. Used for interfacing with the managed C#
	private static final String JSON_KEY_PRODUCT_ID = "product_id";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_PRICE = "price";
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_CURRENCY_CODE = "currency_code";
	/**
	 * Holds the price as a whole number of millionths of the currency unit, as SkuDetails gives
	 * it; for example, a price of 0.99 becomes 990000.
	 */
	private static final String JSON_KEY_PRICE_AMOUNT_MICROS = "price_amount_micros";

	/**
	 * These keys form the per-purchase JSON built by prep_purchase_details_for_json.
	 */
	private static final String JSON_KEY_ORDER_ID = "order_id";
	private static final String JSON_KEY_PACKAGE_NAME = "package_name";
	private static final String JSON_KEY_PURCHASE_TIME = "purchase_time";
	private static final String JSON_KEY_PURCHASE_TOKEN = "purchase_token";
	private static final String JSON_KEY_SIGNATURE = "signature";

	/**
	 * These are the top-level keys of the inventory JSON sent to query_inventory_succeeded.
	 */
	private static final String JSON_KEY_PURCHASES = "purchases";
	private static final String JSON_KEY_SKUS = "skus";

	/**
	 * Every purchase JSON carries this type, whatever SKUs the purchase holds.
	 */
	private static final String TYPE_IN_APP = "in_app";

	// error strings. Used for logging back to C#
	public Activity m_activity;
	/**
	 * Added to the logged message when purchase_product or consume_product runs before init has
	 * created the data source.
	 */
	private static final String ERROR_BILLING_NOT_RUNNING = "The billing service is not running or billing is not supported. Aborting.";

	/**
	 * Set only when product details first arrive, not when init succeeds, so init is refused only
	 * from that point on.
	 */
	private static boolean s_has_queried_skus;

	/**
	 * Shared by the UI-thread observers, the listeners and the reflective error path in
	 * run_async_on_ui_thread; init sets it before it registers any of them.
	 */
	private static GCIAPCallback s_callback_object;
	private static List<SkuDetails> s_all_available_skus;
	/**
	 * Replaced by the data source's own purchase list on each purchase update, so removals in the
	 * consume observer act on that same list object.
	 */
	private static List<Purchase> s_purchases;

	/**
	 * Null until init passes its checks; purchase_product and consume_product test it to find out
	 * whether billing is running.
	 */
	public BillingDataSource m_google_native;

	/**
	 * Returns the shared instance and creates it on the first call, which captures whatever
	 * activity NativeUtilities returns at that moment.
	 */
	public static GCIAPPlugin Instance()
	{
		if ( s_instance == null )
		{
			s_instance = new GCIAPPlugin();
		}

		return s_instance;
	}

	public GCIAPPlugin()
	{
		// The activity is read once here and reused both for posting to the UI thread and for
		// launching the billing flow.
		m_activity = NativeUtilities.get_activity();
	}

	// runs the task on the UI thread; if it throws, the named callback method is invoked on the callback object with the exception's message
	protected void run_async_on_ui_thread( Runnable task_to_run, String callback )
	{
		// The task is only queued, so its exceptions surface in this catch on the UI thread and
		// never reach the caller of this method.
		m_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task_to_run.run();
				}
				catch ( Exception ex )
				{
					if ( callback != null && !callback.isEmpty() )
					{
						try
						{
							Class<?> cur_class = s_callback_object.getClass();
							// getMethod finds only a public method, so the callback name must
							// match a public method on the callback object's class that takes one
							// String, such as purchase_failed.
							Method callback_method = cur_class.getMethod( callback, String.class );
							callback_method.invoke( s_callback_object, ex.getMessage() );
						}
						catch ( Exception exception_error )
						{
							NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: run_async_on_ui_thread: Exception invoking callback on UI thread: " + exception_error.getMessage() );
						}
					}
					// The task's exception is logged whether or not the callback method was found
					// and invoked.
					NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: run_async_on_ui_thread: Exception running command on UI thread: " + ex.getMessage() );
				}
			}
		} );
	}

	public void init( final String public_key, final String[] sku_ids, GCIAPCallback arg_callback_object )
	{
		if ( s_has_queried_skus )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.WARNING, "GCIAPPlugin: init hit a second time, skipping..." );
			return;
		}

		// The checks run in this order; any failure only logs and returns, leaving the static
		// state and m_google_native unchanged.
		if ( TextUtils.isEmpty( public_key ) )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: init: received a null public_key.  Unable to start IAP billing system." );
			return;
		}
		if ( sku_ids == null || sku_ids.length == 0 )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: init: received a null skus array.  Unable to start IAP billing system." );
			return;
		}
		if ( arg_callback_object == null )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: init: received a null callback_object.  Unable to start IAP billing system." );
			return;
		}

		// State is reset only after every check passes, so a rejected call keeps any lists from
		// earlier.
		s_all_available_skus = new ArrayList<SkuDetails>();
		s_purchases = new ArrayList<Purchase>();
		s_callback_object = arg_callback_object;

		// The key is handed over before the data source is created.
		Security.set_encoded_public_key( public_key );
		m_google_native = BillingDataSource.getInstance( NativeUtilities.get_activity().getApplication(), sku_ids, null, null );

		// The observer is attached on the UI thread; if attaching throws, purchase_failed receives
		// the exception message through reflection.
		run_async_on_ui_thread( new Runnable()
		{
			public void run()
			{
				m_google_native.observeNewPurchases().observeForever( purchasesList ->
				{
					if ( purchasesList == null )
					{
						return;
					}

					// The emitted list is only checked for null; the purchase reported is the last
					// entry of the data source's m_purchases_list, so with three purchases held
					// only the third is sent.
					s_purchases = m_google_native.m_purchases_list;
					if ( s_purchases.size() == 0 )
					{
						return;
					}

					Gson json_gson = new Gson();
					HashMap<String, Object> last_purchase_map = prep_purchase_details_for_json( s_purchases.get( s_purchases.size() - 1 ) );
					String json_purchase = json_gson.toJson( last_purchase_map );
					s_callback_object.purchase_succeeded( json_purchase );
				} );
			}
		}, "purchase_failed" );


		// If attaching this observer throws, consume_purchase_failed receives the exception
		// message through reflection.
		run_async_on_ui_thread( new Runnable()
		{
			public void run()
			{
				m_google_native.observeConsumedPurchases().observeForever( consumed_skus ->
				{
					if ( consumed_skus == null )
					{
						return;
					}

					if ( s_purchases == null )
					{
						s_callback_object.consume_purchase_failed( "s_purchases list is null, can't consume nothing" );
						return;
					}

					Purchase consumed_purchase = null;
					// Finds the first held purchase whose SKUs equal the consumed SKUs regardless
					// of order; both lists are sorted in place, so a consumed [b, a] becomes [a,
					// b] and matches a purchase listing [a, b].
					for ( int i = 0; i < s_purchases.size(); ++i )
					{
						Purchase purchase = s_purchases.get( i );
						ArrayList<String> skus_list = purchase.getSkus();

						Collections.sort( skus_list );
						Collections.sort( consumed_skus );

						if ( Objects.equals( skus_list, consumed_skus ) )
						{
							consumed_purchase = purchase;
							// Removing just before break keeps the loop index valid and drops only
							// the one matched purchase from the shared list.
							s_purchases.remove( i );
							break;
						}
					}

					if ( consumed_purchase == null )
					{
						s_callback_object.consume_purchase_failed( "Unable to consume purchase for sku: " + consumed_skus.toString() );
						return;
					}

					Gson json_gson = new Gson();
					HashMap<String, Object> purchase_map = prep_purchase_details_for_json( consumed_purchase );
					String json_purchase = json_gson.toJson( purchase_map );
					s_callback_object.consume_purchase_succeeded( json_purchase );
				} );
			}
		}, "consume_purchase_failed" );

		// Runs once the data source reports product details. It blocks its calling thread, polling
		// every 10 ms, until the detail map, each entry's LiveData and each LiveData value are all
		// non-null. It then sends one inventory JSON.
		class product_listener implements ProductsReceivedListener
		{
			@Override
			public void on_products_received()
			{
				// Set before polling begins, so a later init call is refused even while details
				// are still loading.
				s_has_queried_skus = true;

				List<HashMap<String, Object>> sku_details_maps = new ArrayList<>();

				Map<String, MutableLiveData<SkuDetails>> products_map;
				do
				{
					try
					{
						// give the async call from google native a slight delay
						Thread.sleep( 10 );
					}
					catch ( InterruptedException exception )
					{
						// Restoring the interrupt flag makes the next sleep throw at once, so
						// polling goes on without the 10 ms pause.
						Thread.currentThread().interrupt();
					}
				}
				while ( ( products_map = m_google_native.getSkuDetails() ) == null );

				for ( Map.Entry<String, MutableLiveData<SkuDetails>> entry : products_map.entrySet() )
				{
					MutableLiveData<SkuDetails> sku_data_details;
					do
					{
						try
						{
							// give the async call from google native a slight delay
							Thread.sleep( 10 );
						}
						catch ( InterruptedException exception )
						{
							Thread.currentThread().interrupt();
						}
					}
					while ( ( sku_data_details = entry.getValue() ) == null );

					SkuDetails single_sku_details;
					do
					{
						try
						{
							// give the async call from google native a slight delay
							Thread.sleep( 10 );
						}
						catch ( InterruptedException exception )
						{
							Thread.currentThread().interrupt();
						}
					}
					while ( ( single_sku_details = sku_data_details.getValue() ) == null );

					// The skus array follows the order in which the map yields its entries.
					s_all_available_skus.add( single_sku_details );
					HashMap<String, Object> sku_map = prep_sku_details_for_json( single_sku_details );
					sku_details_maps.add( sku_map );
				}

				Map<String, Object> inventory_map = new HashMap<>();
				// purchases is always sent as an empty JSON array, because purchases are reported
				// separately through purchase_succeeded.
				inventory_map.put( JSON_KEY_PURCHASES, new ArrayList[]{} );
				inventory_map.put( JSON_KEY_SKUS, sku_details_maps );

				Gson json_gson = new Gson();
				String json_map = json_gson.toJson( inventory_map );
				s_callback_object.query_inventory_succeeded( json_map );
			}
		}
		m_google_native.add_products_received_listener( new product_listener() );


		// Error messages from the data source are forwarded unchanged to purchase_failed.
		class purchase_failure_listener implements PurchaseErrorListener
		{
			@Override
			public void on_purchase_error( String error_message )
			{
				s_callback_object.purchase_failed( error_message );
			}
		}
		m_google_native.add_purchase_error_listener( new purchase_failure_listener() );
	}

	/**
	 * Flattens one SkuDetails into the keys the C# side reads, using each getter's value as it is.
	 */
	private HashMap<String, Object> prep_sku_details_for_json( SkuDetails details )
	{
		HashMap<String, Object> sku_json_details = new HashMap<>();
		sku_json_details.put( JSON_KEY_PRODUCT_ID, details.getSku() );
		sku_json_details.put( JSON_KEY_TYPE, details.getType() );
		sku_json_details.put( JSON_KEY_PRICE, details.getPrice() );
		sku_json_details.put( JSON_KEY_TITLE, details.getTitle() );
		sku_json_details.put( JSON_KEY_DESCRIPTION, details.getDescription() );
		sku_json_details.put( JSON_KEY_CURRENCY_CODE, details.getPriceCurrencyCode() );
		sku_json_details.put( JSON_KEY_PRICE_AMOUNT_MICROS, details.getPriceAmountMicros() );

		return sku_json_details;
	}

	private HashMap<String, Object> prep_purchase_details_for_json( Purchase details )
	{
		HashMap<String, Object> purchase_json_details = new HashMap<>();
		purchase_json_details.put( JSON_KEY_TYPE, TYPE_IN_APP );

		purchase_json_details.put( JSON_KEY_ORDER_ID, details.getOrderId() );
		purchase_json_details.put( JSON_KEY_PACKAGE_NAME, details.getPackageName() );

		ArrayList<String> skus_array_list = details.getSkus();
		// Product ids are written as a string array, so a purchase with a single SKU still gives a
		// one-element JSON array.
		purchase_json_details.put( JSON_KEY_PRODUCT_ID, skus_array_list.toArray( new String[0] ) );

		// The value is the long from getPurchaseTime, in milliseconds since the epoch.
		purchase_json_details.put( JSON_KEY_PURCHASE_TIME, details.getPurchaseTime() );

		purchase_json_details.put( JSON_KEY_PURCHASE_TOKEN, details.getPurchaseToken() );
		purchase_json_details.put( JSON_KEY_SIGNATURE, details.getSignature() );

		return purchase_json_details;
	}

	public void purchase_product( String product_id )
	{
		if ( m_google_native == null )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: purchase_product: " + ERROR_BILLING_NOT_RUNNING );
			return;
		}

		// The purchase flow starts on the stored activity; the outcome comes later through the
		// purchase observer or the purchase error listener, not as a return value.
		m_google_native.launchBillingFlow( m_activity, product_id );
	}

	public void consume_product( String product_id )
	{
		if ( m_google_native == null )
		{
			NativeLogger.log( NativeLogger.LOG_LEVEL.ERROR, "GCIAPPlugin: consume_product: attempted to consume: " + product_id + " but could not because: " + ERROR_BILLING_NOT_RUNNING );
			return;
		}

		// The result comes later through the consumed-purchases observer, which matches it against
		// s_purchases.
		m_google_native.consumeInappPurchase( product_id );
	}
}
