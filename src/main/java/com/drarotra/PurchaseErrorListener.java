/*
 * Callback receiving a purchase failure described by a message string.
 */
package com.drarotra;

interface PurchaseErrorListener
{
	public void on_purchase_error( String error_message );
}
