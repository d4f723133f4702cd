/*
 * Plays one video, chosen by the "id" intent extra, in a YouTube player. On layouts that contain
 * the youtubeInfo view, it also shows the title, meta line, linked description, subscribe button
 * and paged comments. onCreate finds the views and starts the player's asynchronous
 * initialization. On a fresh start only, it also fires the video-detail, comment and subscription
 * requests, whose callbacks fill the fields and views. The playback position is written to
 * WatchHistory on pause, deleted when the video ends, and used to cue the video on the next visit.
 * Video, comments and history survive recreation through the saved-state bundle, while
 * subscription state lives in the shared static Constants.isSubscribed.
 */
package tw.com.lanvotix.android.gnntube.view;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.gnntube.R;
import tw.com.lanvotix.android.gnntube.data.CommentListDataItem;
import tw.com.lanvotix.android.gnntube.data.VideoDetailItem;
import tw.com.lanvotix.android.gnntube.jsonParser.CommentListParser;
import tw.com.lanvotix.android.gnntube.jsonParser.VideoDetailParser;
import tw.com.lanvotix.android.gnntube.sql.SQLiteHelper;
import tw.com.lanvotix.android.gnntube.sql.WatchHistory;
import tw.com.lanvotix.android.gnntube.utils.Constants;
import tw.com.lanvotix.android.gnntube.utils.FlurryManager;
import tw.com.lanvotix.android.gnntube.utils.Utils;
import tw.com.lanvotix.android.gnntube.utils.YoutubeSubscribe;

public class GnntubePlayerActivity extends YouTubeBaseActivity
		implements YouTubePlayer.OnInitializedListener, EasyPermissions.PermissionCallbacks {
	/**
	 * Request code passed to the player's recovery dialog; onActivityResult re-initializes the
	 * player when a result with this code returns.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;
	private VideoDetailItem videoDetailItem;
	private CommentListDataItem commentList;
	private YoutubeSubscribe youtubeSubscribe;
	private YouTubePlayerView playerView;
	private TextView titleView;
	private TextView metaView;
	private TextView descView;
	private FrameLayout shareView;
	private LinearLayout subscribeLayout;
	private TextView subscribeView;
	private ImageView subscribeImage;
	private CommentListAdapter adapter;
	private Button commentMore;
	/**
	 * Page token for the next comment page, taken from the last parsed result; an empty string
	 * means there is no further page and the more button is hidden.
	 */
	private String commentPageToken;
	private BahamutAccount bahamutAccount;
	public ProgressDialog progressDialog;
	private RecyclerView recyclerView;
	/**
	 * Watch-history row for this video. Index 0 is parsed as the start offset in milliseconds for
	 * cueVideo, and characters 5 to 9 of index 1 fill the resume snackbar. It is null when no row
	 * exists.
	 */
	String[] history;
	private boolean hasInfo; // 是否顯示延伸資訊
	/**
	 * Starts true so a pause before playback has begun saves nothing; onPlaying and onVideoStarted
	 * set it false, and onVideoEnded sets it back to true.
	 */
	private boolean isVideoEnd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration configuration = getResources().getConfiguration();
		// requestWindowFeature has to run before setContentView or the platform throws, which is
		// why this check comes first.
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			requestWindowFeature(Window.FEATURE_NO_TITLE); // 無Title
		}
		setContentView(R.layout.gnntube_player_activity);
		findViews();
		init();
		// On recreation the data comes back through onRestoreInstanceState instead of being
		// fetched again.
		if (savedInstanceState == null) {
			initData();
		}
	}

	private void findViews() {
		// Only layouts that include the youtubeInfo view get the info panel, and every access to
		// the info views below is guarded by this flag.
		hasInfo = findViewById(R.id.youtubeInfo) != null;
		playerView = findViewById(R.id.youtubeView);
		titleView = findViewById(R.id.youtubeTitle);
		metaView = findViewById(R.id.youtubeMeta);
		descView = findViewById(R.id.youtubeDesc);
		shareView = findViewById(R.id.share_layout);
		subscribeLayout = findViewById(R.id.subscribeLayout);
		subscribeView = findViewById(R.id.subscribeView);
		subscribeImage = findViewById(R.id.subscribeImage);
		recyclerView = findViewById(R.id.commentList);
		commentMore = findViewById(R.id.commentMore);
	}
	/**
	 * Runs before any data request. It starts the player's asynchronous initialization, whose
	 * result arrives in onInitializationSuccess or onInitializationFailure, and creates an empty
	 * VideoDetailItem for initData to stamp the id on. The comment list is set up only when
	 * hasInfo is true.
	 */
	private void init() {
		// 撥放器初始化
		playerView.initialize("YOUR_YOUTUBE_PLAYER_API_KEY", this);
		videoDetailItem = new VideoDetailItem();
		bahamutAccount = BahamutAccount.getInstance(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		youtubeSubscribe = new YoutubeSubscribe(this);

		if (hasInfo) {
			setSubscribeView();
			recyclerView.setLayoutManager (new LinearLayoutManager(this));
			// Nested scrolling is off so the list scrolls together with the enclosing youtubeInfo
			// scroll view rather than on its own.
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setFocusable(false);
			adapter = new CommentListAdapter(this);
			recyclerView.setAdapter(adapter);
			// A fresh LinearLayoutManager is vertical by default, so the dividers run between
			// rows.
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
					new LinearLayoutManager(this).getOrientation());
			recyclerView.addItemDecoration(dividerItemDecoration);
		}
	}
	// 第一次進入頁面時(取得資料)
	private void initData() {
		Intent it = getIntent();
		// Without an id nothing can be loaded, so the activity shows an error toast and closes.
		if (it != null && it.getStringExtra("id") != null) {
			// 取得影片id
			videoDetailItem.setId(it.getStringExtra("id"));
			//取videoDetail資料
			getVideoData();
			//取留言資料 & 訂閱狀態
			setSubscribeAndComment();
		} else {
			Toast.makeText(this, R.string.get_data_failed, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 *  取得Video留言資料 / 訂閱狀態
	 */
	private void setSubscribeAndComment() {
		// Comments are requested in every case. With a saved account and an unknown (null) status,
		// the status is checked remotely; otherwise the cached status is drawn directly.
		getCommentData();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String accountName = preferences.getString("account_name", null);
		// 已有帳號且未知訂閱狀況
		if (accountName != null && Constants.isSubscribed == null) {
			youtubeSubscribe.subscribedCheck(accountName);
		} else {
			// Reached when no account is saved or the status is already known; a null status is
			// drawn as not subscribed.
			if (Constants.isSubscribed != null) {
				if (Constants.isSubscribed)
					setSubscribeLayout(1);
				else
					setSubscribeLayout(0);
			} else
				setSubscribeLayout(0);
		}
	}

	// 訂閱狀態
	// 0:未登入/未訂閱 / 1:已訂閱
	public void setSubscribeLayout(int state) {
		// state indexes two-element arrays, so it must be 0 or 1. A 0 gives the youtube colour,
		// subscribe text and slideshow icon; a 1 gives ba_gray, subscribed text and check icon.
		if (hasInfo) {
			int[] color = new int[] {ContextCompat.getColor(this, R.color.youtube),
					ContextCompat.getColor(this, R.color.ba_gray)};
			subscribeLayout.setBackgroundColor(color[state]);
			int[] text = new int[] {R.string.youtube_subscribe, R.string.youtube_subscribed};
			subscribeView.setText(text[state]);
			int[] image = new int[] {R.drawable.ic_slideshow_white_24dp, R.drawable.ic_check_white_24dp};
			subscribeImage.setImageResource(image[state]);
			subscribeLayout.setVisibility(View.VISIBLE);
		}
		// The shared status is updated even without an info panel, so later subscribe clicks and
		// onRestoreInstanceState read the new value.
		Constants.isSubscribed = state != 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the player screen with the current video id each time the activity becomes
		// visible.
		FlurryManager.sendScreenEvent(this, FlurryManager.SCREEN_PLAYER, videoDetailItem.getId());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null)
			return;
		// These fields were written by onSaveInstanceState; the subscription state needs no bundle
		// entry because it lives in the static Constants.isSubscribed.
		videoDetailItem = savedInstanceState.getParcelable("video");
		commentList = savedInstanceState.getParcelable("comment");
		history = savedInstanceState.getStringArray("history");
		if (Constants.isSubscribed != null) {
			if (Constants.isSubscribed)
				setSubscribeLayout(1);
			else
				setSubscribeLayout(0);
		} else
			setSubscribeLayout(0);
		// Redraws the info panel and comments from the restored objects; both methods do nothing
		// when hasInfo is false.
		setInfoViews();
		setCommentView();
	}

	public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
		// The history lookup and cue are skipped when the player reports it was restored from
		// saved state.
		if (!wasRestored) {
			SQLiteHelper helper = SQLiteHelper.getInstance(this);
			history = WatchHistory.get(helper, videoDetailItem.getId());
			if (history != null) {
				// cueVideo loads the video without playing it. With a history row it starts from
				// the saved millisecond offset; for example, "95000" begins at 1:35.
				player.cueVideo(videoDetailItem.getId(), Integer.parseInt(history[0]));
				Snackbar.make(playerView, getString(R.string.watch_history, history[1].substring(5,10)),Snackbar.LENGTH_LONG).show();
			}
			else
				player.cueVideo(videoDetailItem.getId());
		}
		// The listeners are attached on every initialization, restored or not.
		player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onPlaying() {
				isVideoEnd = false;
			}

			@Override
			public void onPaused() {
				// After onVideoEnded has deleted the row, isVideoEnd stays true, so a pause that
				// follows the end does not write a position back.
				if (!isVideoEnd) {
					SQLiteHelper helper = SQLiteHelper.getInstance(GnntubePlayerActivity.this);
					// The current position in milliseconds becomes this video's history, and the
					// helper is closed right after each write.
					WatchHistory.insert(helper, videoDetailItem.getId(), player.getCurrentTimeMillis());
					helper.close();
				}
			}

			@Override
			public void onStopped() {}

			@Override
			public void onBuffering(boolean b) {}

			@Override
			public void onSeekTo(int i) {}
		});
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onLoading() {}

			@Override
			public void onLoaded(String s) {}

			@Override
			public void onAdStarted() {}

			@Override
			public void onVideoStarted() {
				isVideoEnd = false;
			}

			@Override
			public void onVideoEnded() {
				SQLiteHelper helper = SQLiteHelper.getInstance(GnntubePlayerActivity.this);
				// A finished video loses its history, so the next visit cues it from the start.
				WatchHistory.deleteHistory(helper, videoDetailItem.getId());
				helper.close();
				isVideoEnd = true;
			}

			@Override
			public void onError(YouTubePlayer.ErrorReason errorReason) {}
		});
	}

	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// Recoverable errors get the library's dialog, whose result returns to onActivityResult
		// under RECOVERY_DIALOG_REQUEST; other errors show a toast with the result's text.
		if (result.isUserRecoverableError()) {
			result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			String errorMessage = String.format(getString(R.string.error_player), result.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The account picker stores the picked account name and then subscribes with it. The Play
		// services and insert authorization results retry subscribing on RESULT_OK. The list
		// authorization rechecks the subscription status, and the delete one retries unsubscribing
		// with the saved account.
		switch (requestCode) {
			case RECOVERY_DIALOG_REQUEST:
				// Initialization is retried whatever the result code was.
				playerView.initialize("YOUR_YOUTUBE_PLAYER_API_KEY", this);
				break;
			case YoutubeSubscribe.REQUEST_ACCOUNT_PICKER:
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("account_name", accountName);
						editor.apply();
						youtubeSubscribe.credential.setSelectedAccountName(accountName);
						youtubeSubscribe.subscriptionsInsert();
					}
				}
				break;
			case YoutubeSubscribe.REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode == RESULT_OK) {
					youtubeSubscribe.subscriptionsInsert();
				} else {
					Toast.makeText(this, getString(R.string.request_google_play_service), Toast.LENGTH_LONG).show();
				}
				break;
			case YoutubeSubscribe.REQUEST_AUTHORIZATION_LIST:
				if (resultCode == RESULT_OK) {
					String accountName = PreferenceManager.getDefaultSharedPreferences(this).getString("account_name", null);
					youtubeSubscribe.subscribedCheck(accountName);
				}
				break;
			case YoutubeSubscribe.REQUEST_AUTHORIZATION_INSERT:
				if (resultCode == RESULT_OK) {
					youtubeSubscribe.subscriptionsInsert();
				}
				break;
			case YoutubeSubscribe.REQUEST_AUTHORIZATION_DELETE:
				if (resultCode == RESULT_OK) {
					String acName = PreferenceManager.getDefaultSharedPreferences(this).getString("account_name", null);
					youtubeSubscribe.subscriptionsDelete(acName);
				}
				break;
		}
	}

	/**
	 * 外部呼叫
	 * 取得Video的留言
	 */
	private void getCommentData() {
		RequestParams params = new RequestParams();
		// Asks for the first page of comments with their replies; the callback hands the result to
		// handleCommentSuccessResult, and a failure only shows a toast.
		params.put("part", "snippet,replies");
		params.put("videoId", videoDetailItem.getId());
		params.put("key", "YOUR_YOUTUBE_DATA_API_KEY");

		String url = getString(R.string.GOOGLE_API_SERVER,getString(R.string.YOUTUBE_COMMENT));
		bahamutAccount.get(url, params, new ApiCallback(false) {
			@Override
			public void onSuccess(JsonObject result) {
				super.onSuccess(result);
				handleCommentSuccessResult(result);
			}
			@Override
			public void onFailure(Exception ex) {
				Toast.makeText(GnntubePlayerActivity.this, R.string.get_comment_data_failed, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * 外部呼叫
	 * 更多留言資料
	 */
	private void getMoreComment() {
		RequestParams params = new RequestParams();
		params.put("part", "snippet,replies");
		params.put("videoId", videoDetailItem.getId());
		// Same request as getCommentData plus the token from the last page, so the next page is
		// returned.
		params.put("pageToken",commentPageToken);
		params.put("key", "YOUR_YOUTUBE_DATA_API_KEY");

		String url = getString(R.string.GOOGLE_API_SERVER,getString(R.string.YOUTUBE_COMMENT));
		bahamutAccount.get(url, params, new ApiCallback(false) {
			@Override
			public void onSuccess(JsonObject result) {
				super.onSuccess(result);
				handleMoreCommentSuccessResult(result);
			}
			@Override
			public void onFailure(Exception ex) {
				// Hides the dialog that the more-comments click showed.
				progressDialog.hide();
				Toast.makeText(GnntubePlayerActivity.this, R.string.get_comment_data_failed, Toast.LENGTH_LONG).show();
			}
		});
	}
	private void handleMoreCommentSuccessResult(JsonObject result) {
		try {
			// 紀錄 current Scroll Position
			NestedScrollView view = findViewById(R.id.youtubeInfo);
			int x = view.getScrollX();
			int y = view.getScrollY();
			// 更新 comment
			CommentListParser parser = new CommentListParser();
			CommentListDataItem commentListDataItem = parser.getCommentList(result);
			// New comments are appended to earlier pages, while the token is replaced, so each
			// click fetches the page after the last one loaded.
			commentPageToken = commentListDataItem.getNextPageToken();
			adapter.addData(commentListDataItem.getCommentList());
			//如果有下一分頁，顯示按鈕
			if (commentPageToken.length() > 0)
				commentMore.setVisibility(Button.VISIBLE);
			else
				commentMore.setVisibility(Button.GONE);
			progressDialog.hide();
			// 確保 commentMore按鈕被Click後，During Loading, 使用者還是停留在原先的畫面
			view.smoothScrollTo(x,y);
		}  catch (Exception ex) {
			// The dialog is hidden on both the success and the error path.
			progressDialog.hide();
			Toast.makeText(this, R.string.get_comment_data_failed, Toast.LENGTH_LONG).show();
		}
	}
	private void handleCommentSuccessResult(JsonObject result) {
		try {
			CommentListParser parser = new CommentListParser();
			// Kept in a field so onSaveInstanceState can store it.
			commentList = parser.getCommentList(result);
			setCommentView();
		}  catch (Exception ex) {
			Toast.makeText(this, R.string.get_comment_data_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 外部呼叫
	 * 取得Video Detail資料
	 */
	private void getVideoData() {
		RequestParams params = new RequestParams();
		// Requests snippet and statistics for the one video id; the callback passes the result to
		// handleSuccessResult.
		params.put("id", videoDetailItem.getId());
		params.put("part", "snippet,statistics");
		params.put("key", "YOUR_YOUTUBE_DATA_API_KEY");
		String url = getString(R.string.GOOGLE_API_SERVER,getString(R.string.YOUTUBE_VIDEOS));
		bahamutAccount.get(url, params, new ApiCallback(false) {
			@Override
			public void onSuccess(JsonObject result) {
				super.onSuccess(result);
				handleSuccessResult(result);
			}
			@Override
			public void onFailure(Exception ex) {
				super.onFailure(ex);
				Toast.makeText(GnntubePlayerActivity.this, R.string.get_data_failed, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Video detail data -> VideoDetailItem
	 * @param result: JsonData
	 */
	private void handleSuccessResult(JsonObject result) {
		try {
			VideoDetailParser parser = new VideoDetailParser(this);
			VideoDetailItem item = parser.getVideoDetail(result);
			// A null parse goes through the same catch and toast as a parse error.
			if (item == null) {
				throw new Exception();
			}
			// The parsed item replaces the current one, so the requested id is copied onto it
			// first; sharing, watch history and the screen event read the id from here.
			item.setId(videoDetailItem.getId());
			videoDetailItem = item;
			setInfoViews();
		} catch (Exception ex) {
			Toast.makeText(this, R.string.get_data_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 顯示Video Detail資料
	 */
	private void setInfoViews() {
		if (hasInfo) {
			titleView.setText(videoDetailItem.getTitle());
			metaView.setText(videoDetailItem.getMeta());
			// The shared text is the YOUTUBE_LINK_PREFIX string formatted with the video id, and
			// the chooser has no title.
			shareView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ShareCompat.IntentBuilder.from(GnntubePlayerActivity.this)
							.setType("text/plain")
							.setText(getString(R.string.YOUTUBE_LINK_PREFIX, videoDetailItem.getId())).getIntent();
					startActivity(Intent.createChooser(intent, null));
				}
			});
			String desc = videoDetailItem.getDesc();
			SpannableString spannable = new SpannableString(desc);
			Matcher matcher = Pattern.compile("https?://[^\\s]+").matcher(desc);
			while (matcher.find()) {
				spannable.setSpan(new UrlClickableSpan(desc.substring(matcher.start(), matcher.end())), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			descView.setText(spannable);
			// LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
			// render but do nothing.
			descView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	// 點擊連結時開啟網址
	class UrlClickableSpan extends ClickableSpan {
		/**
		 * URL text matched in the description; onClick hands it to Utils.openUrl with the tapped
		 * view's context.
		 */
		private String url;

		public UrlClickableSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			Utils.openUrl(widget.getContext(), url);
		}
	}

	/**
	 * 訂閱按鈕事件
	 */
	private void setSubscribeView() {
		// When not subscribed, a tap inserts a subscription. When subscribed, a tap asks for
		// confirmation and then deletes it with the saved account, and does nothing if no account
		// is saved.
		subscribeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Constants.isSubscribed) {
					youtubeSubscribe.subscriptionsInsert();
				} else {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GnntubePlayerActivity.this);
					final String accountName = preferences.getString("account_name", null);
					if (accountName != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(GnntubePlayerActivity.this);
						builder.setMessage(R.string.youtube_unsubscribe)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										youtubeSubscribe.subscriptionsDelete(accountName);
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						builder.show();
					}
				}
			}
		});

		// The progress dialog stays up until the more-comments request succeeds or fails.
		commentMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressDialog.show();
				getMoreComment();
			}
		});
		// Starts in the not-subscribed colour until setSubscribeLayout draws the real state.
		subscribeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.youtube));
	}

	private void setCommentView() {
		if (hasInfo) {
			if (commentList != null) {
				// With comments, the list and token are applied, and the more button appears if
				// another page exists. With none, the commentEmpty view is shown. A null list, as
				// before the first response or after a failed one, leaves the views unchanged.
				if (commentList.getCommentList().size() > 0) {
					// commentPageToken is not in the bundle, so after recreation it is taken again
					// here from the restored list.
					commentPageToken = commentList.getNextPageToken();
					adapter.setData(commentList.getCommentList());
					//如果有下一分頁，顯示按鈕
					if (commentPageToken.length() > 0)
						commentMore.setVisibility(Button.VISIBLE);
				} else {
					TextView textView = findViewById(R.id.commentEmpty);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Save App information
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys are read back in onRestoreInstanceState.
		outState.putParcelable("video", videoDetailItem);
		outState.putParcelable("comment", commentList);
		outState.putStringArray("history", history);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
		// activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		// After the accounts permission is granted, the account picker is shown.
		if (requestCode == YoutubeSubscribe.REQUEST_PERMISSION_GET_ACCOUNTS) {
			youtubeSubscribe.chooseAccount();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		// Every denied request code shows the same toast.
		Toast.makeText(this, R.string.request_permission, Toast.LENGTH_SHORT).show();
	}
}
