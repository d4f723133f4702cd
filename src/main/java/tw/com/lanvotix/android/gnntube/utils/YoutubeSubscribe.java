/*
 * Manages the signed-in user's YouTube subscription to one fixed channel for
 * GnntubePlayerActivity: it checks whether the user is subscribed, subscribes, and unsubscribes.
 * Each public entry point first checks Google Play Services and network connectivity, then starts
 * an AsyncTask that builds its own YouTube client from the shared OAuth2 credential. Results reach
 * the activity through setSubscribeLayout (1 after a found or inserted subscription, 0 otherwise)
 * and its progress dialog. The subscription id is saved in default SharedPreferences under
 * "subscribe_id", so a check or an insert must have succeeded before a delete can find the id.
 * Failures go through handleAsyncException, which may open a consent screen tagged with the
 * interrupted operation's request code.
 */
package tw.com.lanvotix.android.gnntube.utils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;

import java.io.IOException;
import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.view.GnntubePlayerActivity;

public class YoutubeSubscribe {

    /**
     * Request codes handed to startActivityForResult, EasyPermissions and the Play Services error
     * dialog. The three authorization codes let a returning consent screen be told apart by the
     * operation it interrupted: list, insert or delete.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION_LIST = 1003;
    public static final int REQUEST_AUTHORIZATION_INSERT = 1004;
    public static final int REQUEST_AUTHORIZATION_DELETE = 1005;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1001;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1002;
    /**
     * The single OAuth2 scope requested for the credential. Inserting and deleting subscriptions
     * need write access to the account, which this scope grants.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/youtube.force-ssl" };

    /**
     * Shared by all three tasks. Whichever account name is selected on it when a request executes
     * is the account the request runs as.
     */
    public GoogleAccountCredential credential;
    private GnntubePlayerActivity activity;

    public YoutubeSubscribe(GnntubePlayerActivity activity) {
        this.activity = activity;
        // The backoff applies to token retrieval, so the credential retries transient failures
        // with growing delays before giving up.
        credential = GoogleAccountCredential.usingOAuth2(
                activity, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Checks run in a fixed order: Play Services, then account, then network. Only this entry
     * point can start account selection, and chooseAccount re-enters this method once a name is
     * set.
     */
    public void subscriptionsInsert() {
        if (!isGooglePlayServicesAvailable()) {
            // If the Play Services problem can't be resolved by the user, nothing is shown and the
            // subscribe request simply ends.
            acquireGooglePlayServices();
        } else if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!isDeviceOnline()) {
            Toast.makeText(activity, R.string.no_network,Toast.LENGTH_LONG).show();
        } else {
            // A new task is built on every call because an AsyncTask instance can execute only
            // once.
            new subscriptionsInsertTask(credential).execute();
        }
    }

    /**
     * Unlike subscriptionsInsert, this method takes the account name from the caller and skips the
     * picker. The id it deletes comes from preferences written by an earlier check or insert.
     */
    public void subscriptionsDelete(String accountName) {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (!isDeviceOnline()) {
            Toast.makeText(activity, R.string.no_network,Toast.LENGTH_LONG).show();
        } else  {
            // Set before the task is created so the delete request runs as the given account.
            credential.setSelectedAccountName(accountName);
            new subscriptionsDeleteTask(credential).execute();
        }
    }

    /**
     * Same checks as subscriptionsDelete. A successful check also refreshes the stored
     * "subscribe_id" used by a later delete.
     */
    public void subscribedCheck(String accountName){
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (!isDeviceOnline()) {
            Toast.makeText(activity, R.string.no_network,Toast.LENGTH_LONG).show();
        } else {
            credential.setSelectedAccountName(accountName);
            new subscribedchecktask(credential).execute();
        }
    }

    /**
     * Without the GET_ACCOUNTS permission, this method only asks for it. Nothing here retries
     * afterwards, so the flow must be restarted once the permission result comes back.
     */
    public void chooseAccount(){
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = PreferenceManager.getDefaultSharedPreferences(activity).getString("account_name", null);
            // A saved "account_name" that is still on the device skips the picker.
            // subscriptionsInsert is re-entered and now passes its account check.
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
            }
            if (credential.getSelectedAccountName() != null) {
                subscriptionsInsert();
            } else {
                // The picked account returns through the activity's result callback under
                // REQUEST_ACCOUNT_PICKER.
                activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
        } else {
            EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.request_permission),
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Any status other than SUCCESS counts as unavailable, including states the user could fix by
     * updating.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Only user-resolvable errors get a dialog. Other errors leave the user with no feedback.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Whatever the user does in this dialog comes back to the activity under
        // REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = apiAvailability.getErrorDialog(activity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which this method
        // treats as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Lists the user's own subscriptions restricted to the fixed channel. A total above zero means
     * the user is subscribed.
     */
    private class subscribedchecktask extends AsyncTask<Void, Void, SubscriptionListResponse> {

        private YouTube youtube = null;
        private Exception exception = null;

        subscribedchecktask(GoogleAccountCredential credential){
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youtube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getApplicationContext().getPackageName())
                    .build();
        }

        @Override
        protected void onPostExecute(SubscriptionListResponse response) {
            super.onPostExecute(response);
            // For example, a total of 1 sets layout 1 and stores items[0]'s id as "subscribe_id";
            // a total of 0 only sets layout 0 and leaves any stored id untouched.
            if (response.getPageInfo().getTotalResults() > 0) {
                activity.setSubscribeLayout(1);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("subscribe_id", response.getItems().get(0).getId());
                editor.apply();
            } else {
                activity.setSubscribeLayout(0);
            }
        }

        @Override
        protected SubscriptionListResponse doInBackground(Void... voids) {
            // Any exception is kept and the task is cancelled. AsyncTask then runs onCancelled on
            // the UI thread instead of onPostExecute, so errors are reported from there.
            try {
                return subCheck();
            } catch (Exception e) {
                exception = e;
                cancel(true);
                return null;
            }
        }

        private SubscriptionListResponse subCheck() throws IOException {
            // Asks for the "snippet" part. Together, forChannelId and mine limit the result to
            // this user's subscription to that one channel.
            YouTube.Subscriptions.List subscriptionslist = youtube.subscriptions().list("snippet");
            subscriptionslist.setForChannelId("UC4c-wTOqEID-_vH4MhNs06w");
            subscriptionslist.setMine(true);
            return subscriptionslist.execute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // REQUEST_AUTHORIZATION_LIST marks a consent screen opened here as belonging to the
            // subscription check.
            handleAsyncException(exception, REQUEST_AUTHORIZATION_LIST);
        }
    }

    private class subscriptionsInsertTask extends AsyncTask<Void, Void, Subscription> {

        private YouTube youtube = null;
        private Exception exception = null;

        subscriptionsInsertTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youtube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getApplicationContext().getPackageName())
                    .build();
        }

        @Override
        protected Subscription doInBackground(Void... voids) {
            try {
                return subInsert();
            } catch (Exception e) {
                exception = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Builds a Subscription whose snippet points at the channel by id and kind
         * "youtube#channel". The response is the created subscription, whose id is then saved for
         * a later delete.
         */
        private Subscription subInsert() throws IOException {

            ResourceId resourceId = new ResourceId();
            resourceId.setChannelId("UC4c-wTOqEID-_vH4MhNs06w");
            resourceId.setKind("youtube#channel");

            SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
            subscriptionSnippet.setResourceId(resourceId);

            Subscription subscription = new Subscription();
            subscription.setSnippet(subscriptionSnippet);

            YouTube.Subscriptions.Insert subscriptionsInsert = youtube.subscriptions()
                    .insert("snippet,contentDetails", subscription);

            return subscriptionsInsert.execute();
        }

        @Override
        protected void onPreExecute() {
            // Showing a dialog on a destroyed activity throws, so the dialog is shown only while
            // the activity is alive.
            if (activity != null && !activity.isDestroyed()) {
                activity.progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Subscription subscription) {
            activity.progressDialog.hide();
            activity.setSubscribeLayout(1);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Overwrites any id stored by an earlier check or insert.
            editor.putString("subscribe_id", subscription.getId());
            editor.apply();
        }

        @Override
        protected void onCancelled() {
            activity.progressDialog.hide();
            // The dialog is hidden before error handling, which may open another screen or show a
            // toast.
            handleAsyncException(exception, REQUEST_AUTHORIZATION_INSERT);
        }
    }

    private class subscriptionsDeleteTask extends AsyncTask<Void, Void, String> {

        private YouTube youtube = null;
        private Exception exception = null;

        subscriptionsDeleteTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youtube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getApplicationContext().getPackageName())
                    .build();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.progressDialog.show();
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            activity.setSubscribeLayout(0);
            activity.progressDialog.hide();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                return subDelete();
            } catch (Exception e) {
                exception = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Deletes by the id that a previous check or insert stored. The id stays in preferences
         * afterwards until a later check or insert overwrites it.
         */
        private String subDelete() throws IOException {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String subscribe_id = sharedPreferences.getString("subscribe_id", null);
            YouTube.Subscriptions.Delete delete = youtube.subscriptions().delete(subscribe_id);

            delete.execute();
            // The returned value is ignored by onPostExecute. Reaching this line only signals that
            // the delete succeeded.
            return "";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            activity.progressDialog.hide();
            handleAsyncException(exception, REQUEST_AUTHORIZATION_DELETE);
        }
    }

    /**
     * Maps a task failure to a user-visible reaction. A null exception, meaning the task was
     * cancelled without an error, does nothing.
     */
    private void handleAsyncException(Exception exception, int requestCode) {
        if (exception != null) {
            if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
            } else if (exception instanceof UserRecoverableAuthIOException) {
                // The consent screen's result comes back under the request code of the operation
                // that failed, so that operation can be told apart from the others.
                activity.startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), requestCode);
            } else if (exception instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) exception).getDetails() != null){
                int errorCode = ((GoogleJsonResponseException) exception).getDetails().getCode();
                String reason = ((GoogleJsonResponseException) exception).getDetails().getErrors().get(0).getReason();
                // Only the first error's reason is read. A 404 with "subscriptionNotFound" is
                // taken to mean the subscription no longer exists, so the layout is reset to 0
                // instead of showing an error.
                if(errorCode==404&&reason.equals("subscriptionNotFound")){
                    activity.setSubscribeLayout(0);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.request_error), Toast.LENGTH_LONG).show();
                }
            } else {
                // Exceptions of any other type, such as plain network IOExceptions, end here with
                // a generic toast.
                Toast.makeText(activity, activity.getString(R.string.request_error), Toast.LENGTH_LONG).show();
            }
        }
    }

}
