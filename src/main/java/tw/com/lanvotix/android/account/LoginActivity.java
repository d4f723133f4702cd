/*
 * Login screen that collects an account and password, calls BahamutAccount.callLogin and reacts to
 * the result. Views are bound in onPostCreate, so a layout supplied through getLayoutRes must keep
 * the same view ids. The screen switches between an account form and a two-step code form; the
 * two-step form has no login button and instead submits when the code field reaches six
 * characters. Success hands the response to BahamutAccount.onLoginSuccess and closes the screen
 * only if the stored cookies validate; the visible form and password visibility survive recreation
 * through the saved instance state.
 */
package tw.com.lanvotix.android.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.api.core.ApiCore;
import tw.com.lanvotix.android.util.ToastCompat;

public class LoginActivity extends AppCompatActivity
		implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final String URL_FORGET_PASSWORD =
			"https://user.forum-site.example/password_reset.php";

	public static final String URL_SIGN_UP =
			"https://user.forum-site.example/regS1.php";

	private static final String KEY_ACCOUNT = "KeyAccount";

	/**
	 * Used by BahamutAccount.toLoginPage to prefill the account field; the extra is read only on a
	 * fresh start.
	 */
	static Intent createIntent(Context context, String account) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(KEY_ACCOUNT, account);
		return intent;
	}

	static Intent createIntent(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	private BahamutAccount bahamut;
	private ProgressDialog progress;

	private View loginButton;
	private EditText idView;
	private EditText passwordView;
	private EditText twoStepView;
	private View forgetPwdView;
	private View signUpView;
	private View twoStepLayout;
	private View accountLayout;

	private ImageView ivEyes;
	private boolean mIsPasswordVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		// Same shared instance the rest of the app uses, so login results land in the one cookie
		// store.
		bahamut = BahamutAccount.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed leaks its window, so it is
		// cancelled and dropped; onLoginFinish checks for null in case the login callback arrives
		// after this.
		if (progress != null) {
			progress.cancel();
			progress = null;
		}
	}

	/**
	 * Override this to use your own layout.
	 */
	@LayoutRes
	protected int getLayoutRes() {
		return R.layout.ba_login;
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		idView = findViewById(R.id.ba_userid);
		passwordView = findViewById(R.id.ba_password);
		ivEyes = findViewById(R.id.ba_eyes);
		idView.setOnEditorActionListener(this);
		passwordView.setOnEditorActionListener(this);
		ivEyes.setOnClickListener(this);
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.ba_loading));
		progress.setCancelable(false);
		progress.setIndeterminate(true);
		loginButton = findViewById(R.id.ba_login);
		loginButton.setOnClickListener(this);
		twoStepLayout = findViewById(R.id.ba_2step_layout);
		accountLayout = findViewById(R.id.ba_account_layout);
		twoStepView = findViewById(R.id.ba_2step);
		twoStepView.addTextChangedListener(new TwoStepTextWatcher());
		forgetPwdView = findViewById(R.id.ba_forget_password);
		forgetPwdView.setOnClickListener(this);
		signUpView = findViewById(R.id.ba_sign_up);
		signUpView.setOnClickListener(this);
		// Fresh start: show the account form and, when an account was passed in, fill it and move
		// focus to the password. On recreation the saved flags decide the form instead, and
		// restoring the two-step form also clears its code field.
		if (savedInstanceState == null) {
			accountLayout();
			Intent intent = getIntent();
			String account = intent.getStringExtra(KEY_ACCOUNT);
			if (!TextUtils.isEmpty(account)) {
				idView.setText(account);
				passwordView.requestFocus();
			}
		} else {
			mIsPasswordVisible = savedInstanceState.getBoolean("isPasswordVisible");
			switchPasswordVisible(mIsPasswordVisible);
			boolean showTwoStep = savedInstanceState.getBoolean("twoStep");
			if (showTwoStep) twoStepLayout();
			else accountLayout();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The two-step form is shown only after the server asked for a code, so its visibility is
		// the flag restored in onPostCreate.
		boolean showTwoStep = twoStepLayout.getVisibility() == View.VISIBLE;
		outState.putBoolean("twoStep", showTwoStep);
		outState.putBoolean("isPasswordVisible", mIsPasswordVisible);
	}

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ba_login) {
			login();
		} else if (viewId == R.id.ba_forget_password) {
			openUrl(URL_FORGET_PASSWORD);
		} else if (viewId == R.id.ba_sign_up) {
			openUrl(URL_SIGN_UP);
		} else if (viewId == R.id.ba_eyes) {
			// Toggles the stored flag so onSaveInstanceState keeps the current choice.
			mIsPasswordVisible = !mIsPasswordVisible;
			switchPasswordVisible(mIsPasswordVisible);
		}
	}

	protected void login() {
		String userId = idView.getText().toString();
		String password = passwordView.getText().toString();
		// The id is checked before the password, so only one toast shows; nothing is sent and the
		// progress dialog is not shown.
		if (TextUtils.isEmpty(userId)) {
			ToastCompat.makeText(this, R.string.ba_userid_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastCompat.makeText(this, R.string.ba_password_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		progress.show();
		String twoStep = null;
		// The code is sent only while the two-step form is visible; from the account form twoStep
		// stays null and callLogin omits it.
		if (twoStepLayout.getVisibility() == View.VISIBLE) {
			twoStep = twoStepView.getText().toString();
		}
		// onFinish hides the progress dialog shown above; success, error and failure each route to
		// an overridable method.
		bahamut.callLogin(userId, password, twoStep, new ApiCallback(true) {
			@Override
			public void onSuccess(JsonObject data) {
				onLoginSuccess(data);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				onLoginError(errorCode, errorMessage);
			}

			@Override
			public void onFailure(Exception e) {
				onLoginFailure(e);
			}

			@Override
			public void onFinish() {
				onLoginFinish();
			}
		});
	}

	private void accountLayout() {
		twoStepLayout.setVisibility(View.GONE);
		accountLayout.setVisibility(View.VISIBLE);
		signUpView.setVisibility(View.VISIBLE);
		forgetPwdView.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		idView.requestFocus();
	}

	private void twoStepLayout() {
		twoStepLayout.setVisibility(View.VISIBLE);
		// Clearing the field calls the watcher with zero length, which stays below six and does
		// not submit.
		twoStepView.setText("");
		twoStepView.requestFocus();
		accountLayout.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		signUpView.setVisibility(View.GONE);
		forgetPwdView.setVisibility(View.GONE);
	}

	private void switchPasswordVisible(boolean isVisible) {
		// Replacing the transformation method moves the cursor, so the old end position is saved
		// and restored afterwards.
		final int selectionEnd = passwordView.getSelectionEnd();
		if (isVisible) {
			ivEyes.setImageResource(R.drawable.ic_visibility_off);
			passwordView.setTransformationMethod(new SingleLineTransformationMethod());
		} else {
			ivEyes.setImageResource(R.drawable.ic_visibility);
			passwordView.setTransformationMethod(new PasswordTransformationMethod());
		}
		passwordView.setSelection(selectionEnd);
	}

	void showWelcomeMessage(String userId, String nickname) {
		ToastCompat.makeText(this,
				String.format(getString(R.string.ba_welcome_message), userId, nickname),
				Toast.LENGTH_SHORT).show();
	}

	protected void onLoginSuccess(JsonObject data) {
		// call the bahamut to validate the cookie is good or not
		if (bahamut.onLoginSuccess(data)) {
			// show the welcome
			showWelcomeMessage(bahamut.getUserId(), bahamut.getNickname());
			// close the login page.
			finish();
		} else {
			// Validation failed.
			ToastCompat.makeText(this, R.string.ba_login_failed,
					Toast.LENGTH_SHORT).show();
			// Returns to the account form even when the request came from the two-step form.
			accountLayout();
		}
	}

	protected void onLoginError(int errorCode, String errorMessage) {
		// default is listed first but still runs only for codes other than the two-step ones.
		switch (errorCode) {
			// other errors
			default:
				ToastCompat.makeText(this, errorMessage,
						Toast.LENGTH_SHORT).show();
				accountLayout();
				break;
			// two step needed
			case ApiCore.CODE_2SA_REQUIRED:
				// The entered id and password stay in their hidden fields; the next submit from
				// the code field reads them again.
				twoStepLayout();
				break;
			// two step wrong.
			case ApiCore.CODE_2SA_WRONG:
				ToastCompat.makeText(this, errorMessage,
						Toast.LENGTH_SHORT).show();
				// Clearing the wrong code lets the user type a new one; the watcher submits again
				// once six characters are entered.
				twoStepView.setText("");
				twoStepView.requestFocus();
				break;
		}
	}

	protected void onLoginFailure(Exception e) {
		ToastCompat.makeText(this, R.string.ba_something_wrong,
				Toast.LENGTH_SHORT).show();
	}

	protected void onLoginFinish() {
		// progress is null after onDestroy.
		if (progress != null)
			progress.hide();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The send action only shows a toast and hides the keyboard; it does not call login.
		// Returning true consumes the action, and other actions fall through to default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			ToastCompat.makeText(this, R.string.ba_edit_send,
					Toast.LENGTH_SHORT).show();
			InputMethodManager inputMgr = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMgr != null) {
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
		return false;
	}

	private class TwoStepTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Each change leaving six or more characters submits, so typing the sixth digit of a
			// code like 123456 triggers login, and a seventh character would submit again.
			if (s.length() >= 6)
				login();
		}
	}

}
