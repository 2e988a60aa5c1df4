/*
 * Forwards selected Keycloak admin events as JSON to a URL supplied when the provider is
 * constructed, and ignores user events. onEvent passes each admin event to parseEvent, which keeps
 * only CREATE and DELETE operations that have a realm id and a resource path, then relies on
 * parseResourceEvent to match the path's shape; a null at any step drops the event. Accepted
 * events are serialized by convertMapToJson and POSTed by sendEvent through one shared HTTP/2
 * client without waiting for a reply, after which a summary line is printed.
 */
package com.torvizo.sampleeventlistenerprovider.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.admin.AdminEvent;

public class SampleEventListenerProvider implements EventListenerProvider {
    /**
     * Operation types that are forwarded; parseEvent compares each event's operation type string
     * against these entries.
     */
    private final List<String> ValidOpType = new ArrayList<String>() {{
        add("CREATE");
        add("DELETE");
    }};
    /**
     * Created once per provider instance and shared by every request that sendEvent issues.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build();
    /**
     * Target for every POST; it is passed to URI.create on each send, so a malformed value fails
     * there rather than here.
     */
    private final String url;

    public SampleEventListenerProvider(String url) {
        this.url = url;
    }

    @Override
    public void onEvent(Event event) {
    }
     
    @Override
    public void onEvent(AdminEvent adminEvent, boolean includeRepresentation) {
        // A null map means the event was filtered out, so nothing is sent or printed.
        Map<Object, Object> toSend = parseEvent(adminEvent);
        if (toSend == null) {
            return;
        }
        sendEvent(url,toSend);
        // Printed only for events that passed the filter; the request may still be in flight at
        // this point.
        System.out.println(toString(adminEvent));
    }
     
    @Override
    public void close() {
    }

    private void sendEvent(String url, Map<Object, Object> map) {
        String requestBody = convertMapToJson(map);
        if (requestBody == null) {
            return;
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();
        // The returned future is not kept, so the call returns at once and the response is never
        // read here.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private Map<Object, Object> parseEvent(AdminEvent event) {
        // Checked first so that other operation types are discarded before any path parsing.
        if (!ValidOpType.contains(event.getOperationType().toString())){
            return null;
        }
        if (event.getRealmId() == null) {
            return null;
        }
        // parseResourceEvent splits the path, so this guard keeps it from running on a null path.
        if (event.getResourcePath() == null) {
            return null;
        }
        Map<Object, Object> toSend = new HashMap<Object, Object>() {{
            put("OpType", event.getOperationType().toString());
            put("RealmId", event.getRealmId());
            put("Resource", parseResourceEvent(event));
        }};
        // HashMap stores the null that parseResourceEvent returns for an unsupported path, so the
        // rejection has to be checked after the map is built.
        if (toSend.get("Resource") == null) {
            return null;
        }
        return toSend;
    }

    // Maps the supported admin resource paths to payload fields; anything else yields null.
    private Map<Object, Object> parseResourceEvent(AdminEvent event) {
        Map<Object, Object> toSend = new HashMap<Object, Object>();
        // split keeps a leading empty string but drops trailing ones, so "users/abc/" gives length
        // 2, while "/users/abc" gives ["", "users", "abc"], length 3, and is rejected.
        String[] listResources = event.getResourcePath().split("/");
        String type = null;
        switch (listResources.length) {
            case 4:
                // For example "users/abc/role-mappings/realm" yields UserId abc and Type UserRole;
                // any other fourth segment falls to the else branch.
                if (listResources[0].equalsIgnoreCase("users") && listResources[2].equalsIgnoreCase("role-mappings") && listResources[3].equalsIgnoreCase("realm")) {
                    toSend.put("UserId", listResources[1]);
                    type = "UserRole";
                } else {
                    return null;
                }
                break;
            case 2:
                // For example "roles/admin" yields Role admin and "roles-by-id/123" yields RoleId
                // 123, both with Type Role.
                if (listResources[0].equalsIgnoreCase("roles")) {
                    toSend.put("Role", listResources[1]);
                    type = "Role";
                } else if (listResources[0].equalsIgnoreCase("roles-by-id")) {
                    toSend.put("RoleId", listResources[1]);
                    type = "Role";
                } else if (listResources[0].equalsIgnoreCase("users")) {
                    toSend.put("UserId", listResources[1]);
                    type = "User";
                } else {
                    return null;
                }
                break; 
            default:
                return null;
        }
        toSend.put("Type", type);
        // The full path is sent beside the extracted id, so the receiver can see the original
        // form.
        toSend.put("ResourcePath", event.getResourcePath());
        return toSend;
    }

    private String convertMapToJson(Map<Object, Object> map) {
        // A new mapper is created on every call; on failure the stack trace is printed and null
        // makes sendEvent skip the request.
        ObjectMapper objectMapper = new ObjectMapper();
 
        try {
            return objectMapper.writeValueAsString(map);
            
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
            
        }
    }

    private String toString(AdminEvent adminEvent) {
        StringBuilder sb = new StringBuilder();
 
        sb.append("operationType=").append(adminEvent.getOperationType());
        // These values come from the event's auth details, not from the event's own realm id that
        // goes into the payload.
        sb.append(", realmId=").append(adminEvent.getAuthDetails().getRealmId());
        sb.append(", clientId=").append(adminEvent.getAuthDetails().getClientId());
        sb.append(", userId=").append(adminEvent.getAuthDetails().getUserId());
        sb.append(", ipAddress=").append(adminEvent.getAuthDetails().getIpAddress());
        sb.append(", resourcePath=").append(adminEvent.getResourcePath());
        sb.append(", ressourceType=").append(adminEvent.getResourceType());
        if (adminEvent.getError() != null) {
            sb.append(", error=").append(adminEvent.getError());
        }
 
        return sb.toString();
    }
}
