/*
 * Registers an event listener under the id sample_event_listener. init reads the target URL once
 * from its config scope, and create passes that URL to a new SampleEventListenerProvider for each
 * session; the session itself is never used.
 */
package com.torvizo.sampleeventlistenerprovider.provider;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class SampleEventListenerProviderFactory implements EventListenerProviderFactory {
    // Where the events are posted; set with --spi-events-listener-sample_event_listener-url.
    private String url;

    @Override
    public EventListenerProvider create(KeycloakSession keycloakSession) {
        return new SampleEventListenerProvider(url);
    }

    @Override
    public void init(Config.Scope scope) {
        // When the scope has no url key, a fixed default endpoint is used instead.
        url = scope.get("url", "http://192.168.1.87:8282/event");
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return "sample_event_listener";
    }
}
