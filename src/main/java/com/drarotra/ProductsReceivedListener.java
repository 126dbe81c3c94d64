/*
 * Callback signalled when product information has arrived; carries no data.
 */
package com.drarotra;

interface ProductsReceivedListener
{
	public void on_products_received();
}
