/*
 * Exposes a websocket endpoint at /chat/{useruuid}. Opening a connection registers its session in
 * WebSocketMessage's shared map under the path id, and closing it unregisters it. Errors are only
 * logged, and incoming text is ignored, so messages flow only from server to client.
 */
package websocket.qgg;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 群情概况 接口
 * 消息推送      基于webSocket
 *
 */
@ServerEndpoint("/chat/{useruuid}")
public class QggWebSocket {
    private static Logger logger = LogManager.getLogger(QggWebSocket.class);

    @OnOpen
    public void start(@PathParam("useruuid") String useruuid, Session socketSession) {
        // Opening a second connection with an id that is already registered makes put throw.
        WebSocketMessage.put(useruuid, socketSession);
    }

    @OnClose
    public void end(@PathParam("useruuid") String useruuid, Session socketSession) {
        WebSocketMessage.remove(useruuid, socketSession);
    }

    @OnMessage
    public void messaging(String msg, Session socketSession) {
    }

    @OnError
    public void error(Throwable t) {
        logger.error(t);
    }
}
