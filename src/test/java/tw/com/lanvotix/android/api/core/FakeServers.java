package tw.com.lanvotix.android.api.core;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The servers the app talks to, as one local MockWebServer: the app's own OkHttp client gets it
 * as its proxy and trusts its certificate for the app's hosts, so URLs, headers and cookies stay
 * the ones the code names. Tests using it run with Robolectric's Conscrypt off, so both ends use
 * the JDK's TLS (Conscrypt's handshake stalls in the sandbox). Answers are queued by path; the last one of a path repeats.
 */
public class FakeServers extends Dispatcher {

    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<MockResponse>> answers = new ConcurrentHashMap<>();

    public FakeServers(ApiCore core) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.lanvotix.com.tw")
                .addSubjectAlternativeName("www.googleapis.com")
                .build();
        HandshakeCertificates serverSide = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates clientSide = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(serverSide.sslSocketFactory(), true);
        server.setDispatcher(this);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.start();
        core.okHttpClient = core.okHttpClient.newBuilder()
                .proxy(server.toProxyAddress())
                .sslSocketFactory(clientSide.sslSocketFactory(), clientSide.trustManager())
                .build();
    }

    public FakeServers answer(String path, String json) {
        return answer(path, new MockResponse().setBody(json));
    }

    public FakeServers answer(String path, MockResponse response) {
        answers.computeIfAbsent(path, k -> new ArrayDeque<>()).add(response);
        return this;
    }

    /** MockWebServer reads the tunnel's policy here: TLS starts once the CONNECT is answered. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        requests.add(request);
        Deque<MockResponse> queue = answers.get(request.getRequestUrl().encodedPath());
        if (queue == null) return new MockResponse().setResponseCode(404);
        synchronized (queue) {
            return queue.size() > 1 ? queue.poll() : queue.peek();
        }
    }

    /** The requests to a path, oldest first. */
    public List<RecordedRequest> to(String path) {
        List<RecordedRequest> list = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getRequestUrl().encodedPath().equals(path)) list.add(r);
        }
        return list;
    }

    /** Runs the main looper until the condition holds, as the app would wait on its answers. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }
}
