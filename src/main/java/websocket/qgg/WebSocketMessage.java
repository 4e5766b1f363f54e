/*
 * Keeps the live websocket sessions in a static concurrent map keyed by user id and pushes text to
 * them. The endpoint calls put on open and remove on close. Other code calls sendMessage, either
 * with an explicit id or with the id stored for the current thread in WebSocketContext.
 */
package websocket.qgg;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import websocket.context.WebSocketContext;

public class WebSocketMessage {
    private static Logger logger = LogManager.getLogger(WebSocketMessage.class);
    /**
     * Holds at most one session per id, because put rejects a duplicate instead of replacing it.
     */
    private static final Map<String, Session> connections = new ConcurrentHashMap<>();

    public static void sendMessage(String msg) {
        String uuid = WebSocketContext.getWebsocketuuid();
        sendMessage(uuid, msg);
    }

    public static void sendMessage(String uuid, String msg) {
        logger.debug("即将发送消息给" + uuid);
        // A null or blank id, as when no thread id was set, sends nothing, and an id with no
        // registered session is silently skipped.
        if (uuid == null || "".equals(uuid.trim())) {
            return;
        }
        if (connections.containsKey(uuid)) {
            Session socketSession = connections.get(uuid);
            try {
                socketSession.getBasicRemote().sendText(msg);
            } catch (IOException e) {
                logger.error(e);
                // A failed send closes the session rather than rethrowing, so callers never see
                // the IOException.
                try {
                    socketSession.close();
                } catch (IOException e1) {
                    logger.error(e1);
                }
            }
        }
    }

    public static void put(String uuid, Session session) {
        if (uuid == null || "".equals(uuid)) {
            return;
        }
        if (connections.containsKey(uuid)) {
            throw new RuntimeException("加入失败,已有该key");
        } else {
            logger.error("已添加用户" + uuid);
            connections.put(uuid, session);
        }
    }

    public static void remove(String uuid, Session session) {
        if (uuid == null || "".equals(uuid)) {
            return;
        }
        logger.debug("即将移除用户" + uuid);
        // The two-argument remove deletes the entry only if the id still maps to this same
        // session, so closing an old session cannot evict a newer one under the same id.
        connections.remove(uuid, session);
    }
}
