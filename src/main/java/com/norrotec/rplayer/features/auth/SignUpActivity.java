/*
 * Creates an email and password account or signs in with Google, routing both through
 * handleAuthResult with the same isGoogleSignIn flag pattern used for login. The email path
 * validates the name, email and password, creates the account, and stores the typed name. It then
 * sends a verification email and opens MainActivity. The Google path turns the picker's ID token
 * into a Firebase credential and stores the account's display name instead. Every success ends in
 * navigateToOnboarding, which clears the task.
 */
package com.norrotec.rplayer.features.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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

import java.util.Objects;


public class SignUpActivity extends AppCompatActivity {

	private final String webClientID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Set when the Google flow starts and cleared on email sign-up or Google failure;
	 * handleAuthResult uses it to pick which user data to save.
	 */
	private boolean isGoogleSignIn = false;
	private ActivityResultLauncher<Intent> googleSignInLauncher;
	private FirebaseAuth auth;
	private GoogleSignInClient mGoogleSignInClient;
	private TextInputEditText tx_name, tx_email, tx_password;
	private MaterialButton button_continue, button_login, google_button;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_signup);
		initializeViews();
		setupGoogleSignInLauncher();
		initializeLogic();
	}

	private void initializeLogic() {
		auth = FirebaseAuth.getInstance();
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(webClientID)
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		setupListeners();
	}

	private void setupListeners() {
		button_continue.setOnClickListener(this::handleEmailSignUpClick);

		button_login.setOnClickListener(this::handleLoginLinkClick);

		google_button.setOnClickListener(this::handleGoogleSignInClick);
	}

	private void initializeViews() {
		tx_name = findViewById(R.id.tx_name);
		tx_email = findViewById(R.id.tx_email);
		tx_password = findViewById(R.id.tx_password);
		button_continue = findViewById(R.id.button_continue);
		button_login = findViewById(R.id.button_login);
		google_button = findViewById(R.id.google_button);
		progressBar = findViewById(R.id.progress_bar);
	}

	private void setupGoogleSignInLauncher() {
		googleSignInLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::handleGoogleSignInResult
		);
	}

	private void handleEmailSignUpClick(View _view) {
		attemptEmailSignUp();
	}

	private void attemptEmailSignUp() {
		// The name and email are trimmed but the password is not, so spaces inside or around it
		// reach the checks below.
		String name = tx_name.getText() == null ? "" : tx_name.getText().toString().trim();
		String email = tx_email.getText() == null ? "" : tx_email.getText().toString().trim();
		String password = tx_password.getText() == null ? "" : tx_password.getText().toString();
		if (name.isEmpty()) {
			tx_name.setError(getString(R.string.signup_error_username_required));
			tx_name.requestFocus();
			return;
		}
		if (email.isEmpty()) {
			tx_email.setError(getString(R.string.signup_error_email_required));
			tx_email.requestFocus();
			return;
		}
		// The space check comes before the length check, so "abc de" is reported for its space.
		// "abcde" fails on length (5 < 6), while "abcdef" passes both.
		if (password.contains(" ")) {
			tx_password.setError(getString(R.string.signup_error_password_spaces));
			tx_password.requestFocus();
			return;
		}
		if (password.length() < 6) {
			tx_password.setError(getString(R.string.signup_error_password_length));
			tx_password.requestFocus();
			return;
		}
		isGoogleSignIn = false;
		showProgress(true);
		// On success Firebase signs the new user in, which is why getCurrentUser in
		// handleAuthResult returns the new account.
		auth.createUserWithEmailAndPassword(email, password)
				.addOnCompleteListener(this, this::handleAuthResult);
	}

	private void handleLoginLinkClick(View _view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void handleGoogleSignInClick(View _view) {
		isGoogleSignIn = true;
		signInWithGoogle();
	}

	private void signInWithGoogle() {
		showProgress(true);
		googleSignInLauncher.launch(mGoogleSignInClient.getSignInIntent());
	}

	/**
	 * A missing data intent counts as a failure. An ApiException from getResult means the Google
	 * sign-in itself failed.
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
		// Only the ID token is passed; the access token is null.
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

	/**
	 * The verification email is sent without waiting for its result, and both success paths open
	 * MainActivity immediately.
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
		} else {
			saveEmailUserData();
			// The new address still has to be verified before the next email login.
			FirebaseUser user = auth.getCurrentUser();
			if (user != null) user.sendEmailVerification();
		}
		navigateToOnboarding();
	}

	private void saveEmailUserData() {
		// showProgress disabled this field during the request, so the name read here is the one
		// that was validated as non-empty.
		String username = Objects.requireNonNull(tx_name.getText()).toString().trim();

		SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username", username);
		editor.apply();
	}

	private void saveGoogleUserData() {
		FirebaseUser user = auth.getCurrentUser();
		// Nothing is written when the display name is null, so any previously stored username
		// stays as it was.
		if (user != null && user.getDisplayName() != null) {
			SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("username", user.getDisplayName());
			editor.apply();
		}
	}

	private void navigateToOnboarding() {
		Intent intent = new Intent(this, MainActivity.class);
		// Clearing the task stops Back from MainActivity returning to sign-up.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * The login button is not toggled, so it stays usable while a request is pending.
	 */
	private void showProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		button_continue.setEnabled(!show);
		google_button.setEnabled(!show);
		tx_name.setEnabled(!show);
		tx_email.setEnabled(!show);
		tx_password.setEnabled(!show);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back leaves the app rather than returning to the screen that opened sign-up.
		finishAffinity();
	}

}
