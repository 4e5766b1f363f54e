/*
 * Tests a WebSocket push endpoint end to end by hosting QggWebSocket on a local Tyrus server and
 * connecting clients at /chat/<uuid>. Each test then pushes text through WebSocketMessage and
 * checks which clients receive it. The server starts once for the whole class and stops at the
 * end, so registrations persist between tests. Each test therefore uses its own uuids. A ping and
 * its pong act as a barrier, so "nothing arrived" can be asserted without sleeping.
 */
package websocket.qgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.glassfish.tyrus.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import websocket.context.WebSocketContext;

public class QggWebSocketTest {
    private static Server server = new Server("localhost", 8026, "/", null, QggWebSocket.class);

    @ClientEndpoint
    public static class Client {
        /**
         * Filled on the container's callback threads and drained by next(), so it has to be a
         * thread-safe queue.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
        private final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Set by connect() after connectToServer returns, so next() must not run before that.
         */
        private Session session;

        @OnMessage
        public void text(String msg) {
            received.add(msg);
        }

        @OnMessage
        public void pong(PongMessage pong) {
            pongs.add(pong);
        }

        @OnClose
        public void close() {
            closed.countDown();
        }

        /** The server answers a ping after all it did and sent before on this connection. */
        String next() throws Exception {
            session.getBasicRemote().sendPing(ByteBuffer.allocate(0));
            assertNotNull("no pong", pongs.poll(5, TimeUnit.SECONDS));
            // Since the pong came after any earlier text, polling without a timeout returns that
            // text, or null when nothing was sent.
            return received.poll();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Client connect(String uuid) throws Exception {
        Client client = new Client();
        client.session = ContainerProvider.getWebSocketContainer()
                .connectToServer(client, URI.create("ws://localhost:8026/chat/" + uuid));
        // Waits until the server has handled the open, and drops at most one greeting message so
        // later next() calls see only pushed text.
        client.next();
        return client;
    }

    @Test
    public void pushReachesOnlyThatUser() throws Exception {
        Client alice = connect("alice");
        Client bob = connect("bob");
        WebSocketMessage.sendMessage("alice", "hi");
        assertEquals("hi", alice.next());
        assertNull(bob.next());
    }

    @Test
    public void pushReachesCurrentThreadsUser() throws Exception {
        Client carol = connect("carol");
        // The one-argument sendMessage targets the uuid bound to the calling thread through
        // WebSocketContext, so clearing it means "gone" reaches nobody.
        WebSocketContext.setWebsocketuuid("carol");
        WebSocketMessage.sendMessage("mine");
        assertEquals("mine", carol.next());
        WebSocketContext.removeAll();
        WebSocketMessage.sendMessage("gone");
        assertNull(carol.next());
    }

    @Test
    public void closedUserConnectsAgain() throws Exception {
        Client dave = connect("dave");
        // Waiting on the latch ensures the old connection is handled before "dave" registers
        // again.
        dave.session.close();
        assertTrue(dave.closed.await(5, TimeUnit.SECONDS));
        dave = connect("dave");
        WebSocketMessage.sendMessage("dave", "back");
        assertEquals("back", dave.next());
    }

    @Test
    public void secondConnectionOnSameUuidIsNotRegistered() throws Exception {
        Client first = connect("erin");
        Client second = connect("erin");
        WebSocketMessage.sendMessage("erin", "hi");
        assertEquals("hi", first.next());
        // Closing the unregistered second connection must leave the first one still receiving.
        assertNull(second.next());
        second.session.close();
        assertTrue(second.closed.await(5, TimeUnit.SECONDS));
        WebSocketMessage.sendMessage("erin", "hi");
        assertEquals("hi", first.next());
    }

    @Test
    public void clientTextIsAccepted() throws Exception {
        Client frank = connect("frank");
        frank.session.getBasicRemote().sendText("hello");
        // A client's text gets no reply, and the connection still takes pushes afterwards.
        assertNull(frank.next());
        WebSocketMessage.sendMessage("frank", "still here");
        assertEquals("still here", frank.next());
    }
}
