/*
 * Listener for in-app billing outcomes: billing_supported carries no data, and each other success
 * or failure method receives one String.
 */
package com.drarotra;

public interface GCIAPCallback
{
	void billing_supported();
	void query_inventory_succeeded(String json_inventory);
	void query_inventory_failed(String json_error);
	void query_purchases_succeeded(String json_purchases);
	void purchase_succeeded(String json_purchase);
	void purchase_failed(String json_result);
	void consume_purchase_succeeded(String json_purchase);
	void consume_purchase_failed(String json_result);
}
