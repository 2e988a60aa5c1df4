/*
 * Tests the listener end to end against a local HTTP receiver. Setup starts the receiver on a free
 * port, points the factory at it through a system property and builds one provider that all tests
 * share. Each test fires admin events, then reads the JSON bodies the receiver queued and compares
 * them as maps, so key order in the posted JSON does not matter.
 */
package com.torvizo.sampleeventlistenerprovider.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.AuthDetails;
import org.keycloak.events.admin.OperationType;

class SampleEventListenerProviderFactoryTest {
    /**
     * Every test shares this queue, so each test must consume every body it causes, or a later
     * test would read a leftover one.
     */
    private static final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private static HttpServer receiver;
    private static EventListenerProvider provider;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/event", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        System.setProperty("test.listener.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/event");
        SampleEventListenerProviderFactory factory = new SampleEventListenerProviderFactory();
        // This scope looks keys up under the test.listener. prefix, so the factory's url key
        // resolves to the property set just above.
        factory.init(new Config.SystemPropertiesScope("test.listener."));
        // The factory ignores its session argument, so null is enough here.
        provider = factory.create(null);
    }

    @AfterAll
    static void stop() {
        receiver.stop(0);
    }

    private static AdminEvent event(OperationType type, String realmId, String path) {
        AuthDetails auth = new AuthDetails();
        // The caller's realm is always master, distinct from the event's own realm, so a test can
        // tell which one the provider prints.
        auth.setRealmId("master");
        AdminEvent event = new AdminEvent();
        event.setOperationType(type);
        event.setRealmId(realmId);
        event.setResourcePath(path);
        event.setAuthDetails(auth);
        return event;
    }

    private static Map<?, ?> received() throws Exception {
        // Waits up to ten seconds; a null result means nothing was posted in that time.
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertTrue(body != null, "no event received");
        return new ObjectMapper().readValue(body, Map.class);
    }

    @Test
    void userCreateIsPostedAndPrinted() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is redirected only around onEvent and restored in finally, so a failing call
        // cannot leave it captured.
        System.setOut(new PrintStream(printed, true));
        try {
            provider.onEvent(event(OperationType.CREATE, "r1", "users/u1"), false);
        } finally {
            System.setOut(out);
        }
        assertEquals(Map.of("OpType", "CREATE", "RealmId", "r1",
                "Resource", Map.of("Type", "User", "UserId", "u1", "ResourcePath", "users/u1")), received());
        // Expects the printed line to name the auth realm master, not the event realm r1.
        assertTrue(printed.toString().startsWith("operationType=CREATE, realmId=master"), printed.toString());
    }

    @Test
    void realmRoleDeleteByNameAndByIdIsPosted() throws Exception {
        provider.onEvent(event(OperationType.DELETE, "r1", "roles/admin"), false);
        assertEquals(Map.of("OpType", "DELETE", "RealmId", "r1",
                "Resource", Map.of("Type", "Role", "Role", "admin", "ResourcePath", "roles/admin")), received());
        provider.onEvent(event(OperationType.DELETE, "r1", "roles-by-id/x1"), false);
        assertEquals(Map.of("OpType", "DELETE", "RealmId", "r1",
                "Resource", Map.of("Type", "Role", "RoleId", "x1", "ResourcePath", "roles-by-id/x1")), received());
    }

    @Test
    void realmRoleMappingIsPosted() throws Exception {
        provider.onEvent(event(OperationType.CREATE, "r1", "users/u1/role-mappings/realm"), false);
        assertEquals(Map.of("OpType", "CREATE", "RealmId", "r1", "Resource",
                Map.of("Type", "UserRole", "UserId", "u1", "ResourcePath", "users/u1/role-mappings/realm")), received());
    }

    @Test
    void droppedEventsPostNothing() throws Exception {
        // Each of these is expected to be dropped: an update, a non-user resource, a client role
        // mapping, a leading slash, a null path, a null realm and a user event.
        provider.onEvent(event(OperationType.UPDATE, "r1", "users/u1"), false);
        provider.onEvent(event(OperationType.CREATE, "r1", "clients/c1"), false);
        provider.onEvent(event(OperationType.CREATE, "r1", "users/u1/role-mappings/clients/c1"), false);
        provider.onEvent(event(OperationType.CREATE, "r1", "/users/u1"), false);
        provider.onEvent(event(OperationType.CREATE, "r1", null), false);
        provider.onEvent(event(OperationType.CREATE, null, "users/u1"), false);
        provider.onEvent(new Event());
        provider.onEvent(event(OperationType.CREATE, "r1", "users/valid"), false);
        // If any earlier event had been posted, it would be dequeued first and this path would
        // differ, so one check covers all seven.
        assertEquals("users/valid", ((Map<?, ?>) received().get("Resource")).get("ResourcePath"));
    }
}
