/*
 * Robolectric tests of the account's API core, run against FakeServers built on that same core.
 * Recorder appends one line per callback to calls, so each test compares that list with the
 * sequence it expects. Async requests are awaited with waitUntil, while getSync and postSync
 * return only after their callback has run. Tests cover query, form and multipart encoding, the
 * app headers, toasts on API errors, cancelation, the connect timeout, and the Gson, org.json,
 * NewApiCallback and Rx callback kinds.
 */
package tw.com.lanvotix.android.api.core;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.api.RequestParams;
import tw.com.lanvotix.android.api.callback.ApiCallback;
import tw.com.lanvotix.android.api.callback.GsonCallback;
import tw.com.lanvotix.android.api.callback.NewApiCallback;
import tw.com.lanvotix.android.api.callback.OrgApiCallback;
import tw.com.lanvotix.android.api.callback.RxArrayApiCallback;
import tw.com.lanvotix.android.api.callback.RxObjApiCallback;
import tw.com.lanvotix.android.api.callback.RxStringApiCallback;
import tw.com.lanvotix.android.api.response.ApiErrorObj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.lanvotix.android.api.core.FakeServers.waitUntil;

/** The API core and its callback kinds (jobs 20, 21). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ApiCoreTest {

    static final String BASE = "https://api.lanvotix.com.tw";
    private FakeServers servers;
    private ApiCore core;
    /**
     * Shared by Recorder and the anonymous callbacks; entries appear in the order the callbacks
     * ran.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records what reaches it. */
    class Recorder extends ApiCallback {
        /**
         * Passed through to ApiCallback; the error test shows true suppresses the toast on an API
         * error and false shows it.
         */
        Recorder(boolean silent) {
            super(silent);
        }

        @Override
        public void onSuccess(JsonObject data) {
            calls.add("object " + data);
        }

        @Override
        public void onSuccess(String text) {
            calls.add("string " + text);
        }

        @Override
        public void onError(int code, String message) {
            calls.add("error " + code + " " + message);
        }

        @Override
        public void onFailure(Exception e) {
            calls.add("failure " + e);
        }
    }

    /**
     * Target type for GsonCallback; a and b take the JSON keys of the same names.
     */
    static class Pair {
        int a;
        String b;
    }

    @Before
    public void setUp() throws Exception {
        core = BahamutAccount.getInstance(RuntimeEnvironment.getApplication()).getApiCore();
        servers = new FakeServers(core);
    }

    @After
    public void tearDown() throws Exception {
        servers.server.shutdown();
    }

    @Test
    public void getFlattensCollectionsAndSendsTheAppHeaders() {
        servers.answer("/get", "{\"ok\":1}");
        RequestParams params = new RequestParams("n", 5);
        params.put("ids", Arrays.asList("1", "2"));
        params.put("m", Collections.singletonMap("k", Arrays.asList("v")));
        params.put("s", Collections.singleton("one"));
        // A null value must leave its key out of the query.
        params.put("skipped", (String) null);
        // Sets a header that the later request is expected to carry, checked below as X-Extra.
        core.updateHeader("X-Extra", "yes");
        core.get(BASE + "/get", params, new Recorder(false));
        waitUntil(() -> !calls.isEmpty());
        assertEquals("object {\"ok\":1}", calls.get(0));

        RecordedRequest request = servers.to("/get").get(0);
        HttpUrl url = request.getRequestUrl();
        assertEquals("5", url.queryParameter("n"));
        // Lists and maps flatten into bracketed keys: ids [1,2] becomes ids[0]=1 and ids[1]=2, and
        // m {k:[v]} becomes m[k][0]=v, while the one-element set sends plain s=one.
        assertEquals("1", url.queryParameter("ids[0]"));
        assertEquals("2", url.queryParameter("ids[1]"));
        assertEquals("v", url.queryParameter("m[k][0]"));
        assertEquals("one", url.queryParameter("s"));
        assertNull(url.queryParameter("skipped"));
        // The app headers the core adds to the request: user agent, app package and app version 1.
        assertEquals("Bahadroid (https://www.lanvotix.com.tw/)", request.getHeader("User-Agent"));
        assertEquals("tw.com.lanvotix.android.gnntube", request.getHeader("X-Bahamut-App-Android"));
        assertEquals("1", request.getHeader("X-Bahamut-App-Version"));
        assertEquals("yes", request.getHeader("X-Extra"));
    }

    @Test
    public void postSendsAFormOrAMultipartBodyWithFilesAndStreams() throws Exception {
        servers.answer("/post", "plain text");
        core.post(BASE + "/post", new RequestParams("a", "1"), new Recorder(false));
        // The file part gets the file's own name and, from the upper-case .PNG extension, the
        // content type image/png.
        File file = File.createTempFile("pic", ".PNG");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        RequestParams multi = new RequestParams("a", "2");
        // A file or stream makes this post multipart, while the first post, with only strings,
        // stays a form.
        multi.put("pic", file);
        multi.add("data", new ByteArrayInputStream("stream-bytes".getBytes()));
        core.post(BASE + "/post", multi, new Recorder(false));
        // getFile and getInputStream return null for a key that holds neither.
        assertNull(multi.getFile("other"));
        assertNull(multi.getInputStream("other"));
        waitUntil(() -> calls.size() == 2);
        assertEquals("string plain text", calls.get(0));

        List<RecordedRequest> posts = servers.to("/post");
        // The two async posts may reach the server in either order, so the form and multipart
        // requests are told apart by Content-Type.
        RecordedRequest form = posts.get(0).getHeader("Content-Type").startsWith("multipart") ? posts.get(1) : posts.get(0);
        RecordedRequest parts = form == posts.get(0) ? posts.get(1) : posts.get(0);
        assertEquals("a=1", form.getBody().readUtf8());
        String body = parts.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"pic\"; filename=\"" + file.getName() + "\"")
                && body.contains("Content-Type: image/png") && body.contains("stream-bytes")
                && body.contains("name=\"a\""));
    }

    @Test
    public void syncCallsAnswerOnTheCallersThread() {
        servers.answer("/sync", "{\"ok\":2}");
        // No waitUntil: the sync calls have run their callbacks before returning, so calls is
        // complete at the assertion.
        core.getSync(BASE + "/sync", null, new Recorder(false));
        core.postSync(BASE + "/sync", new RequestParams("x", "y"), new Recorder(false));
        assertEquals(Arrays.asList("object {\"ok\":2}", "object {\"ok\":2}"), calls);
        assertEquals("x=y", servers.to("/sync").get(1).getBody().readUtf8());
        servers.answer("/word", "ok");
        core.getSync(BASE + "/word", null, new Recorder(false));
        // A body that is no JSON object reaches onSuccess(String).
        assertEquals("string ok", calls.get(2));
    }

    @Test
    public void aRequestStartedDuringAnotherKeepsItsOwnUrl() throws Exception {
        servers.answer("/upload", "{}").answer("/other", "{}");
        // reading opens once the upload has begun reading its body, and sent holds that read until
        // the other request has finished.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch sent = new CountDownLatch(1);
        RequestParams upload = new RequestParams();
        // A slow stream: the upload's body is still being read when the other request starts.
        upload.put("data", new InputStream() {
            boolean first = true;

            @Override
            public int read() throws IOException {
                if (!first) return -1;
                first = false;
                reading.countDown();
                try {
                    sent.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return 'x';
            }
        });
        Thread uploader = new Thread(() -> core.post(BASE + "/upload", upload, new Recorder(true)));
        uploader.start();
        reading.await();
        // Issued while the upload's stream is blocked in read, so both requests are open at once.
        core.getSync(BASE + "/other", null, new Recorder(true));
        sent.countDown();
        uploader.join();
        waitUntil(() -> calls.size() == 2);
        // Each path must see its own method, POST for the upload and GET for /other, so neither
        // request took over the other's URL.
        assertEquals("POST", servers.to("/upload").get(0).getMethod());
        assertEquals("GET", servers.to("/other").get(0).getMethod());
    }

    @Test
    public void anApiErrorReachesOnErrorWithAToastUnlessSilent() {
        servers.answer("/err", "{\"code\":12,\"message\":\"出錯了\"}");
        core.getSync(BASE + "/err", null, new Recorder(true));
        // Idling the main looper runs queued work, so any toast from the error is posted before
        // the check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        core.getSync(BASE + "/err", null, new Recorder(false));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("出錯了", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("error 12 出錯了", "error 12 出錯了"), calls);
    }

    @Test
    public void anHttpFailureReachesOnFailure() {
        servers.answer("/fail", new MockResponse().setResponseCode(500));
        core.get(BASE + "/fail", null, new Recorder(false));
        waitUntil(() -> !calls.isEmpty());
        // A 500 status reaches onFailure with a null exception, which prints as failure null.
        assertEquals("failure null", calls.get(0));
    }

    @Test
    public void cancelRequestStopsACallInFlightAndTimeOutChangesTheConnectTimeout() {
        // setTimeOut sets the client's connect timeout in milliseconds.
        core.setTimeOut(1234);
        assertEquals(1234, core.okHttpClient.connectTimeoutMillis());
        // The headers are held back three seconds so the call is still in flight when
        // cancelRequest runs.
        servers.answer("/slow", new MockResponse().setBody("{}").setHeadersDelay(3, java.util.concurrent.TimeUnit.SECONDS));
        core.get(BASE + "/slow", null, new Recorder(true));
        waitUntil(() -> !servers.to("/slow").isEmpty());
        core.cancelRequest();
        waitUntil(() -> !calls.isEmpty());
        // The canceled call reaches onFailure with an exception whose text contains Canceled or
        // closed; either is accepted.
        assertTrue(calls.get(0), calls.get(0).matches("failure java.*(Canceled|closed)"));
    }

    @Test
    public void gsonAndOrgCallbacksParseTheirTypes() {
        servers.answer("/obj", "{\"a\":7,\"b\":\"x\"}");
        // GsonCallback parses the body into the class passed in; OrgApiCallback below gets the
        // same body as an org.json JSONObject.
        core.getSync(BASE + "/obj", null, new GsonCallback<Pair>(Pair.class) {
            @Override
            public void onGsonSuccess(Pair pair) {
                calls.add("gson " + pair.a + pair.b);
            }
        });
        core.getSync(BASE + "/obj", null, new OrgApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                calls.add("org " + json.optInt("a"));
            }
        });
        assertEquals(Arrays.asList("gson 7x", "org 7"), calls);
    }

    @Test
    public void newApiCallbackHandsDataOrTheErrorObject() {
        // Four answers in order: data, an error object, null data beside an error, and a page that
        // is no JSON.
        servers.answer("/new", "{\"data\":{\"v\":1}}").answer("/new", "{\"error\":{\"code\":40,\"message\":\"不行\"}}")
                .answer("/new", "{\"data\":null,\"error\":{\"code\":41}}").answer("/new", "<html>502</html>");
        NewApiCallback callback = new NewApiCallback() {
            @Override
            public void onSuccess(JsonObject data) {
                calls.add("data " + data);
            }

            @Override
            public void onError(ApiErrorObj error) {
                calls.add("error " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onFailure(Exception e) {
                calls.add("failure");
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        };
        core.getSync(BASE + "/new", null, callback);
        core.getSync(BASE + "/new", null, callback);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // onFinish follows each outcome, and the error object's message is toasted.
        assertEquals(Arrays.asList("data {\"v\":1}", "finish", "error 40 不行", "finish"), calls);
        assertEquals("不行", ShadowToast.getTextOfLatestToast());
        // A null data with an error is the error, and a page that is no JSON object a failure.
        core.get(BASE + "/new", null, callback);
        waitUntil(() -> calls.size() == 6);
        core.get(BASE + "/new", null, callback);
        waitUntil(() -> calls.size() == 8);
        // Null data with an error goes to onError with the missing message read as null; the HTML
        // page goes to onFailure.
        assertEquals(Arrays.asList("error 41 null", "finish", "failure", "finish"), calls.subList(4, 8));
    }

    @Test
    public void rxCallbacksParseThenSetTheView() {
        servers.answer("/rx", "{\"k\":1}").answer("/rx", "[1,2]").answer("/rx", "just text");
        RxObjApiCallback object = new RxObjApiCallback() {
            public void onDataParse(JsonObject data) {
                calls.add("parse " + data);
            }

            public void onViewSetting() {
                calls.add("view");
            }
        };
        RxArrayApiCallback<Object> array = new RxArrayApiCallback<Object>() {
            public void onDataParse(Object data) {
                calls.add("parse " + data);
            }

            public void onViewSetting() {
                calls.add("view");
            }
        };
        RxStringApiCallback string = new RxStringApiCallback() {
            public void onDataParse(String data) {
                calls.add("parse " + data);
            }

            public void onViewSetting() {
                calls.add("view");
            }
        };
        // With setSync on, parse and view have both run by the time getSync returns, so no waiting
        // is needed.
        object.setSync(true);
        array.setSync(true);
        string.setSync(true);
        core.getSync(BASE + "/rx", null, object);
        core.getSync(BASE + "/rx", null, array);
        core.getSync(BASE + "/rx", null, string);
        // Each callback parses before setting the view: the object one gets the JSON object, the
        // array one the whole [1,2], the string one the plain text.
        assertEquals(Arrays.asList("parse {\"k\":1}", "view", "parse [1,2]", "view", "parse just text", "view"), calls);
    }
}
