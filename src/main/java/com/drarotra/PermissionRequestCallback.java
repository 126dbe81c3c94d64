package com.drarotra;

/**
 * Receives the asynchronous result of a permission request, matched to that request by
 * request_code.
 */
public interface PermissionRequestCallback
{
    /**
     * Called when a permission has been requested asynchronously, the request code indicates what permission request this call-back is specific to, and the result_code indicates if the request was granted or denied.
     * @param request_code - The code specific to the permission being request, acts as an identifier.
     * @param result_code - The resulting PackageManager value indicating if the permission was granted or not.
     */
    public void request_permission_result_callback( int request_code, int result_code );  
}
