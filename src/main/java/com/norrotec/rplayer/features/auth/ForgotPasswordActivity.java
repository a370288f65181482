/*
 * Lets a user request a password reset email through Firebase Authentication. A click on the send
 * button trims the typed address and validates it, then starts the request while a progress dialog
 * that cannot be cancelled blocks input. handlePasswordResetResult hides the dialog, then either
 * closes the screen with a confirmation toast or keeps it open and shows the error.
 */
package com.norrotec.rplayer.features.auth;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.norrotec.rplayer.R;


public class ForgotPasswordActivity extends AppCompatActivity {

	private FirebaseAuth auth;

	private TextInputEditText tx_email_forgot;
	private MaterialButton button_send_reset_link;
	private ImageView button_back;
	/**
	 * Built at the end of onCreate, and showProgress assumes it already exists; clicks can only
	 * arrive after onCreate returns, so the order holds.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		initializeViews();
		initializeLogic();
		setupListeners();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Sending reset link...");
		progressDialog.setCancelable(false);
	}

	private void initializeViews() {
		tx_email_forgot = findViewById(R.id.tx_email_forgot);
		button_send_reset_link = findViewById(R.id.button_send_reset_link);
		button_back = findViewById(R.id.button_back);
	}

	private void initializeLogic() {
		auth = FirebaseAuth.getInstance();
	}

	private void setupListeners() {
		button_send_reset_link.setOnClickListener(this::handleSendResetClick);

		button_back.setOnClickListener(this::handleBackClick);

	}

	private void handleSendResetClick(View v) {
		String email = tx_email_forgot.getText().toString().trim();
		if (validateEmail(email)) {
			sendPasswordResetEmail(email);
		}
	}

	/**
	 * Returns true only for a non-empty string that matches Patterns.EMAIL_ADDRESS. The empty
	 * check runs first, so an empty field gets "Email is required." rather than the format
	 * message. Each failure puts the error on the field and moves focus there.
	 */
	private boolean validateEmail(String email) {
				if (email.isEmpty()) {
						tx_email_forgot.setError("Email is required.");
						tx_email_forgot.requestFocus();
						return false;
					}
			
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						tx_email_forgot.setError("Please enter a valid email address.");
						tx_email_forgot.requestFocus();
						return false;
					}
			
					tx_email_forgot.setError(null); // Hata yoksa error'ı temizle
					return true;
		}

	private void sendPasswordResetEmail(String email) {
		showProgress(true);
		// Passing the activity scopes the listener to its lifecycle, so the callback is dropped
		// when the activity stops.
		auth.sendPasswordResetEmail(email)
				.addOnCompleteListener(this, this::handlePasswordResetResult);
	}

	/**
	 * Hides the dialog before either branch. A failure keeps the screen open so the user can
	 * retry, and shows the exception's message when one exists, otherwise the generic text.
	 */
	private void handlePasswordResetResult(Task<Void> task) {
				showProgress(false);
				if (task.isSuccessful()) {
						Toast.makeText(ForgotPasswordActivity.this, "Password reset link sent to your email.", Toast.LENGTH_LONG).show();
						finish(); // Başarılı olursa kapat
					} else {
						String errorMessage = "Failed to send reset email.";
						if (task.getException() != null) {
								errorMessage = task.getException().getMessage();
							}
						Toast.makeText(ForgotPasswordActivity.this, "Error: " + errorMessage, Toast.LENGTH_LONG).show();
					}
		}

	private void handleBackClick(View v) {
				onBackPressed();
		}

	/**
	 * Showing is unconditional, but dismiss is only called while the dialog is visible, so hiding
	 * it twice is harmless.
	 */
	private void showProgress(boolean show) {
		if (show) {
			progressDialog.show();
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
