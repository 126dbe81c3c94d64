package com.drarotra;

/**
 * Receives the names of the files that were loaded.
 */
public interface QAToolkitAndroidCallback
{
    // Callback receiving the names of the files that were loaded.
    void files_loaded_callback( String[] file_name_list );
}
