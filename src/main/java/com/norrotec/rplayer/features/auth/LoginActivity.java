/*
 * Signs a user in with email and password, or with a Google account whose ID token is turned into
 * a Firebase credential. Both paths finish in handleAuthResult, and the shared isGoogleSignIn flag
 * tells it which path produced the result. Google users get their display name stored and go
 * straight to MainActivity. Email users go there only if their address is verified; otherwise a
 * dialog offers a resend and then signs them out. showProgress disables the main inputs while a
 * request or the Google picker is pending.
 */
package com.norrotec.rplayer.features.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;


public class LoginActivity extends AppCompatActivity {

	private final String webClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	private FirebaseAuth auth;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Set before the Google picker launches and again before the credential sign-in. It is cleared
	 * on Google failure and on email login, and handleAuthResult reads it to choose the post-login
	 * path.
	 */
	private boolean isGoogleSignIn = false;
	/**
	 * Registered in onCreate because the Activity Result API only accepts registrations before the
	 * activity is started.
	 */
	private ActivityResultLauncher<Intent> googleSignInLauncher;
	private ProgressBar progressBar;
	private TextInputEditText tx_email, tx_password;
	private MaterialButton button_continue, button_sign_up, google_button;
	private TextView textview_forgot_password;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_login);
		initializeViews();
		setupGoogleSignInLauncher();
		initializeLogic();
	}

	private void initializeLogic() {
		auth = FirebaseAuth.getInstance();
		// requestIdToken makes Google Sign-In return an ID token for this client, which
		// firebaseAuthWithGoogle needs to build the credential.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(webClientID)
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		// Runs after initializeViews in onCreate, so every button field is already bound.
		setupListeners();
	}

	private void setupListeners() {
		button_continue.setOnClickListener(this::handleLoginClick);

		button_sign_up.setOnClickListener(this::handleSignUpClick);

		google_button.setOnClickListener(this::handleGoogleClick);

		textview_forgot_password.setOnClickListener(this::handleForgotPasswordClick);
	}

	private void initializeViews() {
		tx_email = findViewById(R.id.tx_email);
		tx_password = findViewById(R.id.tx_password);
		button_continue = findViewById(R.id.button_continue);
		button_sign_up = findViewById(R.id.button_sign_up);
		google_button  = findViewById(R.id.google_button);
		textview_forgot_password = findViewById(R.id.textview_forgot_password);
		progressBar = findViewById(R.id.progress_bar);
	}

	private void setupGoogleSignInLauncher() {
		googleSignInLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::handleGoogleSignInResult
		);
	}

	private void handleLoginClick(View _view) {
		attemptEmailLogin();
	}

	private void attemptEmailLogin() {
		// Null text falls back to "" so the empty checks catch it. The password is not trimmed, so
		// spaces count as characters.
		String email = tx_email.getText() == null ? "" : tx_email.getText().toString().trim();
		String password = tx_password.getText() == null ? "" : tx_password.getText().toString();
		// Only the first failing field gets an error; the password is not checked until the email
		// is non-empty.
		if (email.isEmpty()) {
			tx_email.setError(getString(R.string.login_error_email_required));
			tx_email.requestFocus();
			return;
		}
		if (password.isEmpty()) {
			tx_password.setError(getString(R.string.login_error_password_required));
			tx_password.requestFocus();
			return;
		}
		isGoogleSignIn = false;
		showProgress(true);
		auth.signInWithEmailAndPassword(email, password)
				.addOnCompleteListener(this, this::handleAuthResult);
	}

	private void handleSignUpClick(View _view) {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	private void handleGoogleClick(View _view) {
		isGoogleSignIn = true;
		signInWithGoogle();
	}

	private void signInWithGoogle() {
		showProgress(true);
		googleSignInLauncher.launch(mGoogleSignInClient.getSignInIntent());
	}

	/**
	 * A result with no data intent is treated as a failure. getResult throws the ApiException
	 * carried by a failed task, and the catch below routes it to the same failure handler.
	 */
	private void handleGoogleSignInResult(ActivityResult _result) {
		Intent _data = _result.getData();
				if (_data != null) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(_data);
						try {
								GoogleSignInAccount account = task.getResult(ApiException.class);
								if (account != null) {
										firebaseAuthWithGoogle(account.getIdToken());
									}
							} catch (ApiException e) {
								handleGoogleSignInFailure(e);
							}
					} else {
						handleGoogleSignInFailure(null);
					}
	}

	private void firebaseAuthWithGoogle(String idToken) {
		// The credential is built from the ID token alone; the access token argument is null.
		AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
		isGoogleSignIn = true;
		auth.signInWithCredential(credential)
				.addOnCompleteListener(this, this::handleAuthResult);
	}

	private void handleGoogleSignInFailure(Exception e) {
		showProgress(false);
		isGoogleSignIn = false;
		Toast.makeText(this, getString(R.string.google_sign_in_failed), Toast.LENGTH_SHORT).show();
	}

	private void handleForgotPasswordClick(View v) {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
				startActivity(intent);
	}

	/**
	 * On failure the progress is hidden, and the exception's message is shown or, if it is
	 * missing, the auth_failed string.
	 */
	private void handleAuthResult(Task<AuthResult> task) {
		if (!task.isSuccessful()) {
		showProgress(false);
		String message = task.getException() != null && task.getException().getMessage() != null
				? task.getException().getMessage() : getString(R.string.auth_failed);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (isGoogleSignIn) {
			saveGoogleUserData();
			navigateToNextScreen();
			return;
		}
		// An email account goes on only once its address is verified.
		FirebaseUser user = auth.getCurrentUser();
		if (user != null && user.isEmailVerified()) {
			navigateToNextScreen();
		} else if (user != null) {
			// Progress stays visible while the dialog is open; both dialog buttons hide it and
			// sign the user out.
			showEmailVerificationDialog(user);
		} else {
			showProgress(false);
		}
	}

	private void navigateToNextScreen() {
		Intent intent = new Intent(this, MainActivity.class);
		// Clearing the task means Back from MainActivity cannot return to this login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void saveGoogleUserData() {
		FirebaseUser user = auth.getCurrentUser();
				if (user != null && user.getDisplayName() != null) {
						// Uses the same "user_data" file and "username" key as SignUpActivity.
						// apply writes in the background without blocking.
						SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("username", user.getDisplayName());
						editor.apply();
					}
	}

	/**
	 * Signing out keeps an unverified account from staying signed in, so the next login checks
	 * verification again.
	 */
	private void handleVerificationDismiss(DialogInterface d, int w) {
				showProgress(false);
				auth.signOut();
	}

	private void handleResendVerification(FirebaseUser user, DialogInterface d, int which) {
		// The resend is not awaited: the toast appears and sign-out follows at once, whatever the
		// request's outcome.
		user.sendEmailVerification();
		Toast.makeText(this, getString(R.string.verification_link_sent_again), Toast.LENGTH_SHORT).show();
		showProgress(false);
		auth.signOut();
	}

	private void showEmailVerificationDialog(FirebaseUser user) {
		// The dialog cannot be cancelled, so the user must pick one of the two buttons.
		new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
				.setTitle(R.string.verify_email_dialog_title)
				.setMessage(R.string.verify_email_dialog_message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, this::handleVerificationDismiss)
				.setNegativeButton(R.string.dialog_resend_link, (d, which) -> handleResendVerification(user, d, which))
				.show();
	}

	/**
	 * Only the continue and Google buttons and the two fields are toggled; the sign-up button and
	 * the forgot-password link stay usable.
	 */
	private void showProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		button_continue.setEnabled(!show);
		google_button.setEnabled(!show);
		tx_email.setEnabled(!show);
		tx_password.setEnabled(!show);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super finishes this screen, finishAffinity also closes the activities below it
		// with the same affinity, so Back leaves the app instead of going to an earlier screen.
		finishAffinity();
	}

}
