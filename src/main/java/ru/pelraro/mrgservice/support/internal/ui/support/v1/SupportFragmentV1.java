/*
 * Shows a helpdesk web page in a WebView and reports the outcome to the host through a local
 * broadcast. onCreate reads the parameters from the fragment arguments, and onViewCreated sets up
 * the WebView and starts a signed page load. The WebViewClient hides the loader when a page
 * finishes, finishes the activity on a "#/close" URL and turns load errors into an error
 * broadcast. The page calls back through a JavaScript bridge named "MRGS" to save a notification
 * URL or start a file upload, and upload progress and results are pushed back by running
 * JavaScript in the page. A layout listener measures the keyboard and passes its height to the
 * page once a page has loaded.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.support.internal.utils.DigestUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportFragmentV1 extends BaseFragment {
	private WebView webView;
	private ProgressBar loaderView;
	private MyComSupportParams params;
	/**
	 * True from onStop until the next onStart, so dismissIfNeeded and handleError do nothing while
	 * the fragment is stopped.
	 */
	private boolean alreadyDismissed;
	/**
	 * Set by the first onPageFinished and never cleared; until then keyboard heights are not sent
	 * to the page.
	 */
	private boolean pageLoaded = false;
	/**
	 * Holds the last value passed to setProgress; it is volatile because the delayed hide task
	 * reads it later to decide whether to run.
	 */
	private volatile boolean mInProgress;
	private static final String EXTRA_PARAMS = "mrgs.support.params";

	/**
	 * Parameters travel in the argument bundle rather than a constructor, so the framework keeps
	 * them when it re-creates the fragment.
	 */
	@NonNull
	public static SupportFragmentV1 newInstance(@NonNull MyComSupportParams params) {
		SupportFragmentV1 fragment = new SupportFragmentV1();
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_PARAMS, params);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			this.params = arguments.getParcelable(EXTRA_PARAMS);
		}

		// Covers both a missing bundle and a bundle without the parcelable; the host receives the
		// error "Extra params is null." and the activity is closed.
		if (params == null) {
			invokeListenerError(new IllegalArgumentException("Extra params is null."));
			requireActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webView = view.findViewById(R.id.web_view);
		loaderView = view.findViewById(R.id.loader_view);

		// The clients and the JavaScript bridge must be installed before loadData, or the first
		// page would load without them; the loader stays visible until onPageFinished.
		setUpWebView();
		setProgress(true);

		view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

		loadData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-arms dismissal and error handling each time the fragment becomes visible again.
		alreadyDismissed = false;
	}

	@Override
	public void onStop() {
		alreadyDismissed = true;
		// The close broadcast is sent only when the activity is really finishing, not when it is
		// just backgrounded. Because handleError also finishes the activity, an error broadcast is
		// followed here by a close broadcast that has no message.
		if (requireActivity().isFinishing()) {
			webView.stopLoading();
			invokeListenerClose();
		}

		super.onStop();
	}

	@Override
	public boolean onBackPressed() {
		// Back first walks the WebView history and defers to the base fragment only when no page
		// is left to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void setUpWebView() {
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new SupportWebViewClient());
		webView.setWebChromeClient(new SupportWebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// The page reaches this object as window.MRGS. WebView calls its methods on a background
		// thread, which is why MRGSJavaScript posts its WebView work to the UI thread.
		webView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.getSettings().setSafeBrowsingEnabled(false);
		}
	}

	/**
	 * Showing the loader takes effect at once, but hiding it waits 50 ms on the main looper. The
	 * task rechecks mInProgress, so a setProgress(true) during that window keeps the loader up.
	 */
	private void setProgress(boolean progress) {
		mInProgress = progress;

		if (progress) {
			loaderView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.INVISIBLE);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mInProgress) {
						loaderView.setVisibility(View.INVISIBLE);
						webView.setVisibility(View.VISIBLE);
					}
				}
			}, 50);
		}
	}

	private void loadData() {
		Uri.Builder builder = Uri.parse("https://helpdesk.example/?").buildUpon();
		// The URL is finished inside the asynchronous OpenUDID callback because device_id is only
		// known there.
		MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(String openUdid) {
				String projectId = getProjectId();
				String secret = getSecret();
				String userId = getUserId();
				String locale = Locale.getDefault().toString();
				String authorizationType = "1";
				// The signature is built from authentication type "1", project id, user id and
				// secret; the same four values sign the upload request in startUpload.
				String sign = DigestUtils.getSignature(authorizationType, projectId, userId, secret);

				builder.appendQueryParameter("authentication_type", authorizationType);
				builder.appendQueryParameter("project_id", projectId);
				builder.appendQueryParameter("user_id", userId);
				builder.appendQueryParameter("device_id", openUdid);
				builder.appendQueryParameter("locale", locale);

				// idfa is added only when an advertising id is set; otherwise the parameter is
				// left out.
				if (MRGSDevice.instance().isAdvertisingIdSet()) {
					builder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
				}

				builder.appendQueryParameter("sign", sign);
				builder.appendQueryParameter("v", "2");

				Uri uri = builder.build();
				if (uri != null) {
					String urlStr = uri.toString();

					// extra_param is appended to the built string with URLEncoder, which encodes
					// form-style (a space becomes '+'). The text segment below uses Uri.encode,
					// which percent-encodes.
					if (!TextUtils.isEmpty(params.getExtraParam())) {
						try {
							urlStr += "&extra_param=" + URLEncoder.encode(params.getExtraParam(), "utf-8");
						} catch (Exception e) {
							MRGSLog.vp("MRGSMyComSupport Can not encode extraParam " + params.getExtraParam());
						}
					}

					// Category and text go into the fragment after '#/'. For example, category
					// "faq" and text "a b" end the URL with "#/faq/a%20b". Text is ignored when
					// there is no category.
					if (params.getCategory() != null) {
						urlStr += "#/" + params.getCategory();
						if (params.getText() != null) {
							urlStr += "/" + Uri.encode(params.getText());
						}
					}

					webView.loadUrl(urlStr);
					MRGSLog.d("loadData: uri is " + urlStr);
				} else {
					MRGSLog.d("loadData: uri is null");
				}
			}
		});
	}

	@Nullable
	private String getProjectId() {
		MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
		return support != null ? support.getProjectId() : null;
	}

	@Nullable
	private String getSecret() {
		MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
		if (TextUtils.isEmpty(params.getSecret()) && support != null) {
			return support.getSecret();
		}

		return params.getSecret();
	}

	private String getUserId() {
		return MRGSUsers.instance().getCurrentUserId();
	}

	private class SupportWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("https://helpdesk.example") && "helpdesk.example".equals(Uri.parse(url).getHost())) {
				return false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MRGSLog.vp("MRGSMyComSupport no app opens " + url);
				}
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The close marker is checked both when a page starts and when it finishes.
			dismissIfNeeded(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissIfNeeded(url);
			// From here on, keyboard height changes are forwarded to the page.
			pageLoaded = true;
			super.onPageFinished(view, url);
			setProgress(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The description and code become the exception message; for example, description "x"
			// with code -2 gives "x (-2)".
			handleError(new IOException(description + " (" + errorCode + ")"));
		}

		private void dismissIfNeeded(String url) {
			// Without the alreadyDismissed check, a stopped fragment could finish its activity
			// again.
			if (url.contains("#/close") && !alreadyDismissed) {
				requireActivity().finish();
			}
		}
	}

	private static class SupportWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console output is written to the log with its level first, for example
			// "[Helpdesk Console] ERROR - msg".
			MRGSLog.vp("[Helpdesk Console] " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
			return super.onConsoleMessage(consoleMessage);
		}
	}

	public class MRGSJavaScript {
		@JavascriptInterface
		public void setNotificationUrl(String url) {
			String userId = MRGSUsers.instance().getCurrentUserId();
			// The notification URL is stored only for a signed-in user with a non-empty id;
			// otherwise the call is ignored.
			if (userId != null && userId.length() != 0) {
				MRGSMyComSupport.saveInfo(userId, url);
			}
		}

		@JavascriptInterface
		public void startUpload() {
			// notify the HTML widget that the add-file button was pressed
			MRGSThreadUtil.invokeInUiThread(new Runnable() {
				@Override
				public void run() {
					final String finalJsCommand = "javascript:window.addFileBtnOnClick()";
					MRGSLog.d("WEBVIEW " + finalJsCommand);
					webView.loadUrl(finalJsCommand);
				}
			});

			// The callback sits in a static field of FileUploaderActivity and is set before that
			// activity starts, so the activity can find it. Each startUpload replaces the previous
			// callback.
			FileUploaderActivity.responseCallback = new FileUploaderActivity.OnUploadResponseCallback() {
				@Override
				public void onUploadFinished(String response) {
					final String finalJsCommand;
					// Only the first entry of the "file" array is used, and its error defaults to
					// "0" when no "error" key is present. For example,
					// {"file":[{"md5name":"abc"}]} gives addFile('abc', '0'). A missing array, an
					// empty array or unparsable JSON sends addFile('', '777') instead, as does a
					// null response.
					if (response != null) {
						try {
							JSONObject jsonResponse = new JSONObject(response);
							JSONArray filesArray = jsonResponse.getJSONArray("file");
							JSONObject data = filesArray.getJSONObject(0);
							String error = "0";

							if (data.has("error")) {
								error = data.optString("error");
							}

							finalJsCommand = String.format("javascript:window.addFile('%s', '%s')", data.optString("md5name"), error);
						} catch (Exception e) {
							MRGSLog.error("Fail to parse upload response from Helpdesk", e);

							MRGSThreadUtil.invokeInUiThread(new Runnable() {
								@Override
								public void run() {
									final String finalJsCommand = "javascript:window.addFile('', '777')";
									MRGSLog.d("WEBVIEW " + finalJsCommand);
									webView.loadUrl(finalJsCommand);
								}
							});

							return;
						}
					} else {
						finalJsCommand = "javascript:window.addFile('', '777')";
					}

					// load final JS command in WebView
					MRGSThreadUtil.invokeInUiThread(new Runnable() {
						@Override
						public void run() {
							MRGSLog.d("WEBVIEW " + finalJsCommand);
							webView.loadUrl(finalJsCommand);
						}
					});
				}

				@Override
				public void onUploadStart() {
					MRGSThreadUtil.invokeInUiThread(new Runnable() {
						final String finalJsCommand = "javascript:window.fileOnStartLoading()";

						public void run() {
							MRGSLog.d("WEBVIEW " + finalJsCommand);
							webView.loadUrl(finalJsCommand);
						}
					});
				}
			};

			Intent intent = new Intent(getContext(), FileUploaderActivity.class);

			// Each extra is added only when it has a value (non-empty text or a non-zero theme),
			// so FileUploaderActivity sees the key absent rather than empty.
			if (!MRGSStringUtils.isEmpty(params.getRequestRationalActivityClassName())) {
				intent.putExtra("requestResult", params.getRequestRationalActivityClassName());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogText())) {
				intent.putExtra("dialogText", params.getRequestRationalDialogText());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogHeader())) {
				intent.putExtra("dialogHeader", params.getRequestRationalDialogHeader());
			}

			if (params.getRequestRationalDialogTheme() != 0) {
				intent.putExtra("dialogTheme", params.getRequestRationalDialogTheme());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingClassName())) {
				intent.putExtra("settingResult", params.getRequestSettingClassName());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogText())) {
				intent.putExtra("settingsDialogText", params.getRequestSettingsDialogText());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogHeader())) {
				intent.putExtra("settingsDialogHeader", params.getRequestSettingsDialogHeader());
			}

			if (params.getRequestSettingsDialogTheme() != 0) {
				intent.putExtra("settingsDialogTheme", params.getRequestSettingsDialogTheme());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingsPositiveButton())) {
				intent.putExtra("settingsDialogOk", params.getRequestSettingsPositiveButton());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingsNegativeButton())) {
				intent.putExtra("settingsDialogCancel", params.getRequestSettingsNegativeButton());
			}

			if (!MRGSStringUtils.isEmpty(params.getRequestSettingsToastMessage())) {
				intent.putExtra("settingsDialogToast", params.getRequestSettingsToastMessage());
			}

			// The upload request is signed like the page load but carries no device_id, locale or
			// idfa.
			String projectId = getProjectId();
			String secret = getSecret();
			String userId = getUserId();
			String authorizationType = "1";
			String sign = DigestUtils.getSignature(authorizationType, projectId, userId, secret);


			HashMap<String, String> postParams = new HashMap<>();

			postParams.put("authentication_type", authorizationType);
			postParams.put("project_id", projectId);
			postParams.put("user_id", userId);
			postParams.put("sign", sign);
			postParams.put("v", "2");

			intent.putExtra("postParams", postParams);

			startActivity(intent);
		}
	}

	/**
	 * Ignored after onStop. Otherwise, on the UI thread the page is blanked, the error is
	 * broadcast and the activity is finished, which in turn triggers the close broadcast in
	 * onStop.
	 */
	private void handleError(final Exception exception) {
		if (alreadyDismissed)
			return;

		MRGSThreadUtil.invokeInUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("about:blank");
				invokeListenerError(exception);

				requireActivity().finish();
			}
		});
	}

	/**
	 * Does nothing if the fragment is detached. Receivers can tell an error from a close only by
	 * the ERROR_MESSAGE extra, since both use the same action.
	 */
	private void invokeListenerError(Exception exception) {
		Context context = getContext();
		if (context == null) return;
		// send result
		Intent resultIntent = new Intent("MRGSMyComSupportActivityCallback");

		resultIntent.putExtra("ERROR_MESSAGE", exception.getMessage());

		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	private void invokeListenerClose() {
		Context context = getContext();
		if (context == null) return;

		// send result
		Intent resultIntent = new Intent("MRGSMyComSupportActivityCallback");
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	/**
	 * Runs on every global layout, so the page can receive the same height many times.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			// bar heights are looked up but do not affect the keyboard size
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");

			if (resourceId > 0) {
				getResources().getDimensionPixelSize(resourceId);
			}

			resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId > 0) {
				getResources().getDimensionPixelSize(resourceId);
			}

			Activity activity = getActivity();
			if (activity == null)
				return;

			Rect r = new Rect();
			View rootView = activity.getWindow().getDecorView();

			rootView.getWindowVisibleDisplayFrame(r);

			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			// Keyboard height is the display height minus the bottom of the visible window frame.
			// For example, with a 2000 px display and a frame bottom of 1200, 800 is sent; a frame
			// bottom of 2000 gives 0, which counts as hidden.
			int height = outMetrics.heightPixels - r.bottom;

			if (height <= 0) {
				onHideKeyboard();
			} else {
				onShowKeyboard(height);
			}
		}
	};

	public void onHideKeyboard() {
		if (pageLoaded) {
			// Locale.US keeps the number in plain ASCII digits inside the JavaScript call.
			webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", 0));
		}
	}

	public void onShowKeyboard(int keyboardHeight) {
		if (pageLoaded) {
			webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", keyboardHeight));
		}
	}
}
