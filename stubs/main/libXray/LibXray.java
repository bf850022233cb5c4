// Stand-in for libXray.LibXray, the gomobile binding of the Xray core. It keeps the controllers and
// DNS it is given and answers the invoke protocol XrayCoreBridge speaks (request {"apiVersion",
// "method", "payload"}, response {"success", "data", "error"}); it checks a config but moves no traffic.
package libXray;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static DialerController dialer;
    private static DialerController listener;
    private static String dns;
    private static boolean running;

    private LibXray() {}

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listener = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dialer = controller;
        dns = server;
    }

    public static synchronized void resetDNS() {
        dns = null;
    }

    public static synchronized String invoke(String requestJson) throws JSONException {
        JSONObject response = new JSONObject();
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject data = new JSONObject();
            switch (request.getString("method")) {
                case "xrayVersion":
                    data.put("version", "25.0.0-stand-in");
                    break;
                case "runXray":
                    // runXray here checks only that inbounds and outbounds arrays exist; the core
                    // also parses every entry and rejects unknown protocols, which this does not.
                    JSONObject config = new JSONObject(request.getJSONObject("payload").getString("xrayJson"));
                    if (config.optJSONArray("inbounds") == null || config.optJSONArray("outbounds") == null) {
                        throw new IllegalArgumentException("infra/conf: config has no inbounds or outbounds");
                    }
                    running = true;
                    break;
                case "stopXray":
                    running = false;
                    break;
                case "getXrayState":
                    data.put("running", running);
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + request.getString("method"));
            }
            response.put("success", true).put("data", data).put("error", JSONObject.NULL);
        } catch (Exception error) {
            response.put("success", false).put("error", String.valueOf(error.getMessage()));
        }
        return response.toString();
    }
}
