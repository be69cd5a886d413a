package com.calvodex.server.pns;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.websocket.Session;

/**
 * Push notifications to the open web socket sessions.
 */
public class PNSProvider {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * @return the open sessions, keyed
     */
    public static Map<String, Session> getAllSessions() {
        return SESSIONS;
    }

    /**
     * Sends the text on the session.
     *
     * @param session the session
     * @param text the text to send
     * @throws IOException if the text could not be sent
     */
    public static void sendToSession(Session session, String text) throws IOException {
        session.getBasicRemote().sendText(text);
    }
}
