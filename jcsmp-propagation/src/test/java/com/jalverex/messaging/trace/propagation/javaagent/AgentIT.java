/*
 * Launches LoopbackScenarios in a child JVM under the OpenTelemetry Java agent, with the built
 * extension and its two propagators. The child's combined output is collected, and each span
 * printed by the OTLP logging exporter is parsed into a flat map of a few fields. The tests then
 * select spans by name and destination prefix, and check kind, status, attributes and parent-child
 * links. All state is the static span list filled once in @BeforeAll; the tests only read it, so
 * their order does not matter.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs LoopbackScenarios under the real Java agent with the built extension jar and reads the
 * spans that the OTLP logging exporter prints.
 */
class AgentIT {

    /**
     * Each value is a string, or null where that field or attribute did not appear in the span's
     * JSON.
     */
    private static final List<Map<String, String>> spans = new ArrayList<>();

    @BeforeAll
    static void runScenariosUnderTheAgent() throws Exception {
        // The agent.jar, extension.jar and app.classpath system properties must be supplied by the
        // test runner; the child uses the same JDK as the test.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dotel.javaagent.extensions=" + System.getProperty("extension.jar"),
                "-Dotel.propagators=solace_jcsmp_tracecontext,solace_jcsmp_baggage",
                "-Dotel.traces.exporter=logging-otlp",
                "-Dotel.metrics.exporter=none",
                "-Dotel.logs.exporter=none",
                "-cp", System.getProperty("app.classpath"),
                LoopbackScenarios.class.getName())
                .redirectErrorStream(true).start();
        String output;
        // The output is read to the end before waiting, so the child cannot block on a full pipe.
        // The read returns once the child closes its output.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            output = reader.lines().collect(Collectors.joining("\n"));
        }
        // The whole output is the assertion message, so a timeout or a nonzero exit shows the
        // child's log.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        // Splitting on {"traceId": gives one chunk per span, each starting just after that key.
        // Chunk 0 holds whatever came before the first span and is skipped.
        String[] chunks = output.split("\\{\"traceId\":");
        for (int i = 1; i < chunks.length; i++) {
            Map<String, String> span = new HashMap<>();
            span.put("traceId", find(chunks[i], "^\"(\\w+)\""));
            span.put("spanId", find(chunks[i], "\"spanId\":\"(\\w+)\""));
            // [^{]* stops at the first '{' in the chunk, so only a parentSpanId printed before any
            // nested object is taken. A root span gets null here.
            span.put("parentSpanId", find(chunks[i], "^[^{]*\"parentSpanId\":\"(\\w+)\""));
            span.put("name", find(chunks[i], "\"name\":\"([^\"]+)\""));
            // Kind is the OTLP SpanKind number, where 4 is PRODUCER and 5 is CONSUMER. Status code
            // 2 is STATUS_CODE_ERROR. A span with no status object gets null.
            span.put("kind", find(chunks[i], "\"kind\":(\\d)"));
            span.put("status", find(chunks[i], "\"status\":\\{\"code\":(\\d)"));
            span.put("destination", attribute(chunks[i], "messaging.destination.name"));
            span.put("operationType", attribute(chunks[i], "messaging.operation.type"));
            span.put("deliveryMode", attribute(chunks[i], "messaging.solace.delivery.mode"));
            span.put("exception", attribute(chunks[i], "exception.message"));
            spans.add(span);
        }
        // At least one span must have been parsed, or every later lookup would fail for an unclear
        // reason.
        assertTrue(spans.size() > 0, output);
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String attribute(String text, String key) {
        // Only string-valued attributes in exactly this JSON layout match, and the first
        // occurrence in the chunk wins.
        return find(text, "\"key\":\"" + Pattern.quote(key) + "\",\"value\":\\{\"stringValue\":\"([^\"]*)\"");
    }

    /** The spans of that name whose destination starts with the given one, if one is given. */
    private static List<Map<String, String>> spans(String name, String destination) {
        // Destination matching is by prefix: "refused" also matches "refused-direct", so the name
        // must keep such spans apart. String.valueOf turns a missing destination into "null"
        // rather than throwing.
        return spans.stream()
                .filter(span -> span.get("name").equals(name))
                .filter(span -> destination == null || String.valueOf(span.get("destination")).startsWith(destination))
                .collect(Collectors.toList());
    }

    private static Map<String, String> span(String name, String destination) {
        List<Map<String, String>> found = spans(name, destination);
        // Exactly one span must match. The message lists every parsed span to show what was found
        // instead.
        assertEquals(1, found.size(), name + " on " + destination + " in " + spans);
        return found.get(0);
    }

    private static void assertChild(Map<String, String> parent, Map<String, String> child) {
        assertEquals(parent.get("traceId"), child.get("traceId"), child.toString());
        // A child shares the parent's trace id, and its parentSpanId is the parent's spanId.
        assertEquals(parent.get("spanId"), child.get("parentSpanId"), child.toString());
    }

    @Test
    void sendAndSendMultipleMakePublishSpans() {
        Map<String, String> topic = span("publish (topic)", "orders");
        // 4 is PRODUCER, and the direct topic send reports DIRECT delivery.
        assertEquals("4", topic.get("kind"));
        assertEquals("DIRECT", topic.get("deliveryMode"));
        assertEquals("publish", topic.get("operationType"));
        assertEquals("4", span("publish acked", "acked").get("kind"));
        // A temporary queue's name is the prefix plus a generated number, so only the prefix is
        // checked.
        span("publish (anonymous)", "#P2P/QTMP/");
        span("publish (topic)", "questions");
        span("publish (topic)", "batch/1");
        span("publish (topic)", "batch/2");
    }

    @Test
    void guaranteedPublishSpansEndThroughTheTraceHooks() {
        Map<String, String> acked = span("publish acked", "acked");
        assertEquals("PERSISTENT", acked.get("deliveryMode"));
        // No status parsed means the acked publish ended without an error status.
        assertNull(acked.get("status"));
        Map<String, String> refused = span("publish refused", "refused");
        assertEquals("2", refused.get("status"));
        // The text is the loopback's "Unknown queue " plus the queue name.
        assertEquals("Unknown queue refused", refused.get("exception"));
        assertEquals("2", span("publish unacked", "unacked").get("status"));
        // The destination of this span is not checked; its exception message ties it to the direct
        // send to refused-direct.
        Map<String, String> error = span("publish ERROR", null);
        assertEquals("2", error.get("status"));
        assertEquals("Unknown queue refused-direct", error.get("exception"));
    }

    @Test
    void consumeSpansAreChildrenOfThePublishSpans() {
        Map<String, String> listener = span("consume (topic)", "orders");
        assertEquals("5", listener.get("kind"));
        assertChild(span("publish (topic)", "orders"), listener);
        Map<String, String> received = span("consume acked", "acked");
        assertEquals("receive", received.get("operationType"));
        assertChild(span("publish acked", "acked"), received);
        // Two failures come from switching the loopback off, which calls onException once for each
        // subscribed listener, on orders and on service. Only the first failure's status is
        // checked.
        List<Map<String, String>> failures = spans("consume ERROR", null);
        assertEquals(2, failures.size());
        assertEquals("2", failures.get(0).get("status"));
    }

    @Test
    void requestReplyMakesOneTraceFromRequestToReply() {
        // Both requests go to "service". The indices assume the blocking request was printed
        // before the asynchronous one.
        List<Map<String, String>> requests = spans("publish (topic)", "service");
        assertEquals(2, requests.size());
        List<Map<String, String>> serviceConsumes = spans("consume (topic)", "service");
        assertChild(requests.get(0), serviceConsumes.get(0));
        List<Map<String, String>> replies = spans("publish (anonymous)", "#P2P/reply/");
        assertChild(serviceConsumes.get(0), replies.get(0));
        // One reply consume comes from the blocking request (receive) and one from the reply
        // listener (process).
        List<Map<String, String>> replyConsumes = spans("consume (anonymous)", null);
        assertEquals(2, replyConsumes.size());
        Map<String, String> blockingReply = replyConsumes.stream()
                .filter(span -> "receive".equals(span.get("operationType"))).findFirst().get();
        assertChild(replies.get(0), blockingReply);
        Map<String, String> onReply = replyConsumes.stream()
                .filter(span -> "process".equals(span.get("operationType"))).findFirst().get();
        // The asynchronous reply continues the second request's trace, while the two requests
        // start separate traces.
        assertEquals(requests.get(1).get("traceId"), onReply.get("traceId"));
        assertNotEquals(requests.get(0).get("traceId"), requests.get(1).get("traceId"));
    }
}
