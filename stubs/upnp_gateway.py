#!/usr/bin/env python3
# Stand-in for a UPnP Internet Gateway Device on the LAN (not a real router).
# Usage: python3 stubs/upnp_gateway.py [search_port]
# It answers SSDP M-SEARCH datagrams on 127.0.0.1:<search_port> (default 1900: point the node at it with
# the config.xml keys rs.UpnpSearchAddress / rs.UpnpSearchPort), serves its device description over HTTP
# on 127.0.0.1, and takes the WANIPConnection SOAP actions GetExternalIPAddress, AddPortMapping and
# DeletePortMapping, printing one line for each mapping it adds or deletes.
import re, socket, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1"
mappings = {}

DESCRIPTION = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>
<manufacturer>stand-in</manufacturer><modelName>upnp_gateway.py</modelName>
<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>
<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>
<serviceList><service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL>
</service></serviceList></device></deviceList></device></deviceList></device></root>
""" % SERVICE


def soap(action, body=""):
    return ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>'
            '<u:%sResponse xmlns:u="%s">%s</u:%sResponse></s:Body></s:Envelope>' % (action, SERVICE, body, action))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, text):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.reply(200, DESCRIPTION) if self.path == "/desc.xml" else self.reply(404, "")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        action = self.headers.get("SOAPAction", "").strip('"').split("#")[-1]
        arg = lambda name: (re.search("<%s>(.*?)</%s>" % (name, name), body) or [None, ""])[1]
        if action == "GetExternalIPAddress":
            self.reply(200, soap(action, "<NewExternalIPAddress>127.0.0.1</NewExternalIPAddress>"))
        elif action == "AddPortMapping":
            key = (arg("NewExternalPort"), arg("NewProtocol"))
            mappings[key] = (arg("NewInternalClient"), arg("NewInternalPort"))
            print("AddPortMapping %s/%s -> %s:%s" % (key + mappings[key]), flush=True)
            self.reply(200, soap(action))
        elif action == "DeletePortMapping" and (arg("NewExternalPort"), arg("NewProtocol")) in mappings:
            del mappings[(arg("NewExternalPort"), arg("NewProtocol"))]
            print("DeletePortMapping %s/%s" % (arg("NewExternalPort"), arg("NewProtocol")), flush=True)
            self.reply(200, soap(action))
        else:
            self.reply(500, "<error>%s</error>" % action)


def main():
    search_port = int(sys.argv[1]) if len(sys.argv) > 1 else 1900
    http = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    location = "http://127.0.0.1:%d/desc.xml" % http.server_address[1]
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", search_port))
    print("UPnP gateway stand-in: search on 127.0.0.1:%d, description %s" % (search_port, location), flush=True)
    while True:
        data, peer = udp.recvfrom(2048)
        if data.startswith(b"M-SEARCH") and SERVICE.encode() in data:
            udp.sendto(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: %s\r\nUSN: uuid:stand-in::%s\r\n"
                        "LOCATION: %s\r\nSERVER: stand-in UPnP/1.0\r\nEXT:\r\n\r\n" % (SERVICE, SERVICE, location)).encode(), peer)


if __name__ == "__main__":
    main()
