package rs.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.Config;

/**
 * Internet Gateway Device の制御URLに SOAP で要求を送る (WANIPConnection サービス)。
 */
public class GatewayService {

    private final URL controlUrl;
    private final String serviceType = UpnpConstants.WAN_IP_SERVICE_TYPE;
    private String externalIpAddress;

    public GatewayService(String controlUrl) throws MalformedURLException {
        this.controlUrl = new URL(controlUrl);
    }

    /**
     * ゲートウェイが応答するか確かめ, 外部アドレスを覚える。
     */
    public void init() {
        externalIpAddress = getExternalIpAddress();
        Config.logHandler.info("UPnP gateway: " + controlUrl + ", external address: " + externalIpAddress);
    }

    public String getExternalIpAddress() {
        IgdDescriptionHandler res = invoke("GetExternalIPAddress", "");
        return (res != null && res.isSuccess()) ? res.getExternalIpAddress() : externalIpAddress;
    }

    public boolean addPortMapping(int internalPort, String internalClient, int externalPort, String protocol) {
        IgdDescriptionHandler res = invoke("AddPortMapping",
                "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                + "<NewProtocol>" + protocol + "</NewProtocol>"
                + "<NewInternalPort>" + internalPort + "</NewInternalPort>"
                + "<NewInternalClient>" + internalClient + "</NewInternalClient>"
                + "<NewEnabled>1</NewEnabled>"
                + "<NewPortMappingDescription>" + Config.productName + "</NewPortMappingDescription>"
                + "<NewLeaseDuration>0</NewLeaseDuration>");
        boolean ok = res != null && res.isSuccess();
        Config.logHandler.info("UPnP AddPortMapping " + externalPort + "->" + internalClient + ":" + internalPort + "/" + protocol + ": " + ok);
        return ok;
    }

    public boolean deletePortMapping(int externalPort, String protocol) {
        IgdDescriptionHandler res = invoke("DeletePortMapping",
                "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                + "<NewProtocol>" + protocol + "</NewProtocol>");
        return res != null && res.isSuccess();
    }

    /**
     * SOAP の action を送り, 応答 を読む。つながらないか断られたら null。
     */
    private IgdDescriptionHandler invoke(String action, String args) {
        String body = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">" + args
                + "</u:" + action + "></s:Body></s:Envelope>\r\n";
        try {
            HttpURLConnection con = (HttpURLConnection) controlUrl.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            con.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            byte[] data = body.getBytes("UTF-8");
            con.setFixedLengthStreamingMode(data.length);
            OutputStream out = con.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (con.getResponseCode() >= 400) {
                Config.logHandler.info("UPnP " + action + " refused: " + con.getResponseCode() + " " + con.getResponseMessage());
                return null;
            }
            InputStream in = con.getInputStream();
            IgdDescriptionHandler res = new IgdDescriptionHandler();
            res.parseStream(in);
            in.close();
            return res;
        } catch (IOException e) {
            Config.logHandler.error("GatewayService#" + action, e);
            return null;
        }
    }
}
