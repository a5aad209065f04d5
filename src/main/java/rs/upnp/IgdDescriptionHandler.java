/*
 * Parses a UPnP device description with SAX and pulls out the control URLs of the WAN IP and WAN
 * PPP connection services, the URLBase, the top-level manufacturer and model name, and any
 * NewExternalIPAddress value. startElement raises an "inside" flag for each element of interest,
 * characters copies text into the matching field while that flag is up, and endElement lowers it
 * again. Callers run parseUrl or parseStream first and then read the getters; a field stays null
 * when its element never appears or the parse fails.
 */
package rs.upnp;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.Config;

/**
 * Reads the document retrieved via an InternetGatewayDevice HTTP
 * GET request using SAX, extracting the control url for the
 * WANIPConnection service.
 */
public class IgdDescriptionHandler extends DefaultHandler {

    /**
     * Results filled by characters(); each holds the text most recently delivered for its element,
     * or null if none was seen.
     */
    private String urlBase = null;
    private String ipControlUrl = null;
    private String pppControlUrl = null;
    private String externalIpAddress = null;
    private String modelName = null;
    private String manufacturer = null;

    /**
     * Position flags that tell characters() which result field the current text belongs to.
     */
    private boolean inControlUrl = false;
    private boolean inPppService = false;
    private boolean inIpService = false;
    private boolean inServiceType = false;
    private boolean inUrlBase = false;
    private boolean inService = false;
    private boolean inDevice = false;
    private boolean inNewPort = false;
    private boolean inExternalIp = false;
    private boolean inModelName = false;
    private boolean inManufacturer = false;
    private boolean inError = false;

    /**
     * Element nesting level; the root element counts as 1, so the fields directly under the
     * top-level device sit at 3.
     */
    private int depth =0;

    /**
     * Creates a parser factory that does not resolve external entities or DTDs
     */
    private static SAXParserFactory newParserFactory() {
        // Each feature is switched off in its own try, so a parser that rejects one still gets the
        // others; external entities and external DTDs are then not fetched during parsing.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
        }
        return factory;
    }
		
    /**
     * Construct the parser and load the xml
     */
    public void parseUrl(String url) {

        try {
            // A new parser is built for each call, and errors are logged and swallowed. Fields are
            // not reset, so values from an earlier parse on the same handler remain unless the new
            // document overwrites them.
            newParserFactory().newSAXParser().parse(url, this);
        } catch (Exception e) {
            Config.logHandler.info("xml parser: parse failed. Illegal url.");
        }
    }
	
		
    public void parseStream(InputStream is) {

        try {
            // Same flow as parseUrl, for content read from an already open stream.
            newParserFactory().newSAXParser().parse(is, this);
        } catch (Exception e) {
            Config.logHandler.info("xml parser: parse failed. Illegal InputStream");
        }
    }
	

    public String getIpControlUrl() {
        return ipControlUrl;
    }


    public String getPppControlUrl() {
        return pppControlUrl;
    }


    public String getUrlBase() {
        return urlBase;
    }

    /**
     * Turns false once any element named error has been seen, and that flag is never cleared.
     */
    public boolean isSuccess() {
        return !inError;
    }
	
    /**
     * accessor methods
     */
    public String getExternalIpAddress() {
        return externalIpAddress;
    }


    public String getModelName(){
        return modelName;
    }

    public String getManufacturer(){
        return manufacturer;
    }	

	
    public void startDocument() {
    }


    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        depth++;

        if ( tagName.equalsIgnoreCase("URLBase") ) {
            this.inUrlBase = true;
        }
        if( tagName.equalsIgnoreCase("serviceType")) {
            this.inServiceType = true;
        }
        if ( tagName.equalsIgnoreCase("controlURL") ) {
            this.inControlUrl = true;
        }
        if ( tagName.equalsIgnoreCase("NewExternalIPAddress")) {
            this.inExternalIp = true;
        }
        if(tagName.equalsIgnoreCase("error")) {
            this.inError = true;
        }
        // modelName and manufacturer count only at depth 3 (root > device > field), so deeper
        // elements with the same names are ignored.
        if(tagName.equalsIgnoreCase("modelName") && depth == 3) {
            this.inModelName = true;
        }
        if(tagName.equalsIgnoreCase("manufacturer") && depth == 3) {
            this.inManufacturer = true;
        }
		
    }

    public void characters (char[] ch, int start, int length) {

        if (this.inUrlBase) {
            this.urlBase = new String(ch, start, length);
        }
        // serviceType text is compared case-insensitively with the two connection URNs. A match
        // ties every later controlURL up to the closing service tag to that service, so the
        // controlURL in the same service block is the one captured.
        if ( this.inServiceType) {
            if (new String(ch, start, length).equalsIgnoreCase(UpnpConstants.WAN_IP_SERVICE_TYPE)) {
                this.inIpService = true;
            }
            if (new String(ch, start, length).equalsIgnoreCase(UpnpConstants.WAN_PPP_SERVICE_TYPE)) {
                this.inPppService = true;
            }
        }
        if ( this.inIpService && this.inControlUrl ) {
            this.ipControlUrl = new String(ch, start, length);
        }
        if ( this.inPppService && this.inControlUrl ) {
            this.pppControlUrl = new String(ch, start, length);
        }
        if(this.inExternalIp) {
            this.externalIpAddress = new String(ch, start, length);
        }
        if(this.inModelName) {
            this.modelName = new String(ch, start, length);
        }
        if(this.inManufacturer) {
            this.manufacturer = new String(ch, start, length);
        }

    }

    public void endElement(String nsURI, String strippedName, String tagName) {

        depth--;
        if (tagName.equalsIgnoreCase("URLBase")) {
            this.inUrlBase = false;
        }
        if (tagName.equalsIgnoreCase("serviceType")) {
            this.inServiceType = false;
        }
        // Leaving a service ends the IP/PPP association, so a controlURL in a later, unrelated
        // service cannot overwrite the captured one.
        if (tagName.equalsIgnoreCase("service")) {
            this.inIpService = false;
            this.inPppService = false;
        }
        if (tagName.equalsIgnoreCase("controlURL")) {
            this.inControlUrl = false;
        }


        if(tagName.equalsIgnoreCase("NewExternalIPAddress")) {
            this.inExternalIp = false;
        }
        if (tagName.equalsIgnoreCase("modelName")) {
            this.inModelName = false;
        }
        if (tagName.equalsIgnoreCase("manufacturer")) {
            this.inManufacturer = false;
        }

    }

    public void endDocument() {
    }


}
