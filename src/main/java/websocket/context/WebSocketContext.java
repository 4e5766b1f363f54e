/*
 * Keeps one connection id per thread, read and written through static methods; removeAll clears
 * only the calling thread's value.
 */
package websocket.context;

public class WebSocketContext {
    private static ThreadLocal<String> websocketuuid = new ThreadLocal<>();
    public static String getWebsocketuuid() {
        return websocketuuid.get();
    }
    public static void setWebsocketuuid(String websocketuuid) {
        WebSocketContext.websocketuuid.set(websocketuuid);
    }

    public static void removeAll(){
        websocketuuid.remove();
    }
}
