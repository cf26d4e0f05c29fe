/*
 * Exercises the API end to end over HTTP. Before any test runs, it writes three Mule apps under
 * apps in the working directory, starts MuleServer on them, and keeps the base URL of the im-api
 * app's HTTP endpoint. Tests reach the API only through call, which folds status and body into one
 * string, and through list, item and names, which parse JSON listings on top of it. All tests
 * share one server and its state, so a test that stops or disconnects something restores it in a
 * finally block, and the only app undeployed is one no other test uses.
 */
package se.ixreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.MuleServer;

/**
 * The operations of the API, which both parts offer, through the Mule server stand-in and HTTP. The
 * working directory is the Mule home that the tests write (see the surefire settings).
 */
public abstract class AbstractServiceApiTest {
    /**
     * One mapper serves every listing; Jackson's ObjectMapper can be shared across calls once
     * configured, and it is never configured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set at the end of startMuleServer; call prefixes it to every path, so requests can only be
     * made after the server is up.
     */
    private static String api;

    @BeforeAll
    static void startMuleServer() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released at once so the im-api
        // app's HTTP endpoint can take it.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The im-api app serves the ServiceApi resource class on the chosen port, and its flow
        // ApiFlow counts each request as an event.
        write("im-api/mule-config.xml", "<mule xmlns='http://www.mulesoft.org/schema/mule/core'"
                + " xmlns:http='http://www.mulesoft.org/schema/mule/http' xmlns:jersey='http://www.mulesoft.org/schema/mule/jersey'>"
                + "<flow name='ApiFlow'><http:inbound-endpoint address='http://localhost:" + port + "/'/>"
                + "<jersey:resources><component class='se.ixreto.ServiceApi'/></jersey:resources></flow></mule>");
        write("orders/mule-config.xml", "<mule xmlns='http://www.mulesoft.org/schema/mule/core'"
                + " xmlns:http='http://www.mulesoft.org/schema/mule/http' xmlns:vm='http://www.mulesoft.org/schema/mule/vm'>\n"
                + "<http:connector name='HttpConnector'/><vm:connector name='VmConnector'/>\n"
                + "<flow name='Receive'><http:inbound-endpoint name='In' address='http://localhost:1/in' exchange-pattern='request-response'/>"
                + "<vm:outbound-endpoint name='Out' address='vm://queue'/></flow>\n"
                + "<flow name='Ship'><vm:inbound-endpoint address='vm://queue'/></flow></mule>\n");
        write("orders/mule-app.properties", "orders.currency=SEK\n");
        // The spare app exists only for undeploysApplication to remove.
        write("spare/mule-config.xml", "<mule xmlns='http://www.mulesoft.org/schema/mule/core'><flow name='Idle'/></mule>");
        // Deploys every folder under apps in the working directory and starts serving im-api
        // before it returns.
        MuleServer.main(new String[0]);
        api = "http://localhost:" + port + "/im/api";
    }

    private static void write(String path, String text) throws IOException {
        // Paths are relative to apps in the working directory; missing folders are created and an
        // existing file is overwritten.
        final File file = new File("apps", path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers "status body" for a request to the API. */
    static String call(String method, String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        // getResponseCode sends the request; from status 400 on, the body comes from the error
        // stream, which is null when there is none, and then only the status is returned.
        final int status = connection.getResponseCode();
        final InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (body == null) {
            return String.valueOf(status);
        }
        // The \A delimiter makes the whole body one token; an empty body yields none, so trim
        // leaves just the status, as in "200" for a DELETE without content, while a JSON null body
        // gives "200 null".
        try (Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A")) {
            return (status + " " + (scanner.hasNext() ? scanner.next() : "")).trim();
        }
    }

    static JsonNode list(String path) throws IOException {
        // Any reply other than a 200 with a body fails the test; otherwise the four characters
        // "200 " are cut off and the rest is parsed as JSON.
        final String reply = call("GET", path);
        assertTrue(reply.startsWith("200 "), reply);
        return MAPPER.readTree(reply.substring(4));
    }

    /** The listed item whose Name is the given one, or null. */
    static JsonNode item(String path, String name) throws IOException {
        // Iterating a JSON array visits its elements; the first whose Name matches wins, and every
        // item must carry a Name.
        for (JsonNode item : list(path)) {
            if (name.equals(item.get("Name").asText())) {
                return item;
            }
        }
        return null;
    }

    static List<String> names(String path) throws IOException {
        final List<String> names = new ArrayList<String>();
        for (JsonNode item : list(path)) {
            names.add(item.get("Name").asText());
        }
        return names;
    }

    /** What the call prints to standard output. */
    static String printed(Callable<?> call) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is swapped for the whole JVM, so anything any thread prints meanwhile is
        // captured too; autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            call.call();
        } finally {
            // Restored even when the call throws, so a failing call cannot leave later output
            // going to the buffer.
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void listsApplicationsSortedByName() throws Exception {
        final List<String> names = names("/applications");
        final List<String> sorted = new ArrayList<String>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.containsAll(Arrays.asList("im-api", "orders")), names.toString());
        final JsonNode orders = item("/applications", "orders");
        assertTrue(orders.get("Initialised").asBoolean());
        assertTrue(orders.get("StartTime").isNumber());
    }

    @Test
    void startsApplication() throws Exception {
        // Stopping first makes the start a real change; the stop's own reply is not checked.
        call("POST", "/application/orders/stop");
        assertEquals("200 null", call("POST", "/application/orders/start"));
        assertFalse(item("/applications", "orders").get("Stopped").asBoolean());
    }

    @Test
    void stopsApplication() throws Exception {
        try {
            assertEquals("200 null", call("POST", "/application/orders/stop"));
            assertTrue(item("/applications", "orders").get("Stopped").asBoolean());
        } finally {
            // Restarted whatever the outcome, since other tests expect orders running.
            call("POST", "/application/orders/start");
        }
    }

    @Test
    void listsFlows() throws Exception {
        // Ship has no component served over HTTP, so nothing records an event for it and its count
        // stays 0.
        assertEquals(new HashSet<String>(Arrays.asList("Receive", "Ship")), new HashSet<String>(names("/application/orders/flows")));
        final JsonNode flow = item("/application/orders/flows", "Ship");
        assertEquals("Flow", flow.get("Type").asText());
        assertEquals(0, flow.get("TotalEventsReceived").asLong());
    }

    @Test
    void clearsFlowStatistics() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each listing is a request to im-api and so an event of ApiFlow.
            list("/application/im-api/flows");
        }
        // Checked loosely because an event is recorded only after its handler returns, so the
        // latest requests may not be counted yet.
        assertTrue(item("/application/im-api/flows", "ApiFlow").get("TotalEventsReceived").asLong() >= 2);
        assertEquals("200 null", call("POST", "/application/im-api/flow/ApiFlow/clearStatistics"));
        // Only the clearing request itself may have been counted since.
        final JsonNode flow = item("/application/im-api/flows", "ApiFlow");
        assertTrue(flow.get("TotalEventsReceived").asLong() <= 1, flow.toString());
        assertTrue(flow.get("ProcessedEvents").asLong() <= 1, flow.toString());
    }

    @Test
    void listsEndpoints() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("In", "Out", "endpoint.vm.queue")),
                new HashSet<String>(names("/application/orders/endpoints")));
        final JsonNode in = item("/application/orders/endpoints", "In");
        assertEquals("http://localhost:1/in", in.get("Address").asText());
        assertEquals("Receive", in.get("ComponentName").asText());
        assertTrue(in.get("Inbound").asBoolean());
        assertEquals("request-response", in.get("MessageExchangePattern").asText());
    }

    @Test
    void connectsEndpoint() throws Exception {
        call("POST", "/application/orders/endpoint/Out/disconnect");
        // Unlike the other operations, connect is expected to answer an empty JSON array.
        assertEquals("200 []", call("POST", "/application/orders/endpoint/Out/connect"));
        assertTrue(item("/application/orders/endpoints", "Out").get("Connected").asBoolean());
    }

    @Test
    void disconnectsEndpoint() throws Exception {
        try {
            assertEquals("200 null", call("POST", "/application/orders/endpoint/In/disconnect"));
            assertFalse(item("/application/orders/endpoints", "In").get("Connected").asBoolean());
            // Out must stay connected: only the named endpoint changes.
            assertTrue(item("/application/orders/endpoints", "Out").get("Connected").asBoolean());
        } finally {
            call("POST", "/application/orders/endpoint/In/connect");
        }
    }

    @Test
    void listsConnectors() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("HttpConnector", "VmConnector")),
                new HashSet<String>(names("/application/orders/connectors")));
        // The protocol is taken from the connector element's namespace prefix, vm in vm:connector.
        assertEquals("vm", item("/application/orders/connectors", "VmConnector").get("Protocol").asText());
    }

    @Test
    void stopsConnector() throws Exception {
        try {
            assertEquals("200 null", call("POST", "/application/orders/connector/VmConnector/stop"));
            assertFalse(item("/application/orders/connectors", "VmConnector").get("Started").asBoolean());
            assertTrue(item("/application/orders/connectors", "HttpConnector").get("Started").asBoolean());
        } finally {
            call("POST", "/application/orders/connector/VmConnector/start");
        }
    }

    @Test
    void startsConnector() throws Exception {
        call("POST", "/application/orders/connector/HttpConnector/stop");
        assertEquals("200 null", call("POST", "/application/orders/connector/HttpConnector/start"));
        assertTrue(item("/application/orders/connectors", "HttpConnector").get("Started").asBoolean());
    }

    @Test
    void undeploysApplication() throws Exception {
        // Undeploying is expected to answer 200 with no body and to delete the app's anchor file.
        assertEquals("200", call("DELETE", "/undeploy/spare"));
        assertFalse(new File("apps/spare-anchor.txt").exists());
        // The server checks for removed anchors every 200 ms, so this waits up to 50 times 100 ms,
        // five seconds, for spare to leave the listing.
        for (int i = 0; i < 50 && names("/applications").contains("spare"); i++) {
            Thread.sleep(100);
        }
        assertFalse(names("/applications").contains("spare"));
        // No anchor: nothing to undeploy.
        assertEquals("500", call("DELETE", "/undeploy/spare"));
    }

    @Test
    void printsAndEmptiesMap() throws Exception {
        // A LinkedHashMap keeps insertion order, so the expected printout can list a before b.
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", 1);
        map.put("b", "two");
        final String out = printed(() -> { ServiceApi.printMap(map); return null; });
        assertEquals("a = 1" + System.lineSeparator() + "b = two" + System.lineSeparator(), out);
        assertTrue(map.isEmpty());
    }

    @Test
    void unknownNamesAnswerErrorsOrNothing() throws Exception {
        // Starting or stopping an unknown app is expected to fail with a bare 500, while listing
        // its members answers an empty array.
        assertEquals("500", call("POST", "/application/nowhere/start"));
        assertEquals("500", call("POST", "/application/nowhere/stop"));
        for (String listing : new String[] {"flows", "endpoints", "connectors"}) {
            assertEquals("200 []", call("GET", "/application/nowhere/" + listing));
        }
        // Within a known app, an unknown flow, endpoint or connector is expected to be ignored,
        // answering a JSON null.
        assertEquals("200 null", call("POST", "/application/orders/flow/Nothing/clearStatistics"));
        assertEquals("200 null", call("POST", "/application/orders/endpoint/Nothing/disconnect"));
        assertEquals("200 null", call("POST", "/application/orders/connector/Nothing/stop"));
    }
}
