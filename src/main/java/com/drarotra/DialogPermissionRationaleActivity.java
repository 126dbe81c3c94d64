package com.drarotra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

/**
 * Rationale dialog that either re-requests one permission or reports it denied; it finishes only
 * through its two buttons.
 */
public class DialogPermissionRationaleActivity extends Activity {
	
	public static final String PERMISSION_CODE_KEY = "com.drarotra.permission_code";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(com.drarotra.gcdevicepermissions.R.layout.activity_dialog_permission_rationale);
		// Make sure that this dialog cannot be dismissed until the user has acted on it
		// with one of the buttons.
		this.setFinishOnTouchOutside(false);

		// -1 is used when the extra is missing, and that code is passed on to the permission
		// lookup unchanged.
		final int permission_code = getIntent().getIntExtra(PERMISSION_CODE_KEY, AndroidDangerousPermissions.UNKNOWN_PERMISSION);
		final String permission_name = AndroidDangerousPermissions.get_permission_id(permission_code);

		// Find the buttons and listen to clicks.
		Button try_again_button = findViewById(com.drarotra.gcdevicepermissions.R.id.button_try_again);
		try_again_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user has chosen to grant permission - show the permission prompt again.
				String[] permissionsToRequest = {permission_name};
				// The request goes through the main activity, not this one, so the result reaches
				// that activity's onRequestPermissionsResult even after this one finishes.
				ActivityCompat.requestPermissions(NativeUtilities.get_activity(), permissionsToRequest, permission_code);
				// All done, this Activity can be gone.
				DialogPermissionRationaleActivity.this.finish();
			}
		});

		Button no_thanks_button = findViewById(com.drarotra.gcdevicepermissions.R.id.button_no_thanks);
		no_thanks_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NativeLogger.log(NativeLogger.LOG_LEVEL.DEBUG, "DialogPermissionRationaleActivity: Denied: " + permission_name);
				// Reports the denial using the same code the request would have used, so the
				// receiver handles both paths alike.
				NativeUtilities.send_message("onRequestPermissionsResultDenied", String.valueOf(permission_code));
				// All done, this Activity can be gone.
				DialogPermissionRationaleActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back button should do nothing.
		// The Activity can still be dismissed by applying a choice to one of the buttons.
	}
}
