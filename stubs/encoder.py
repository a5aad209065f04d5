#!/usr/bin/env python3
# Stand-in for Windows Media Encoder's HTTP broadcast (not the real encoder).
# Usage: python3 stubs/encoder.py <port> [packets_per_second]
# Each client is answered the way the source node's WmpClient reads a broadcast: three NSPlayer
# requests on one connection, the first two answered with the stream header as the body, the third
# (Pragma: xPlayStrm=1) with "$H" header framing ending in 01 01, then "$D" data packets, each
# written and flushed on its own.
import socket, struct, sys, threading, time

HEADER_BODY = b"$H" + struct.pack("<H", 32) + bytes(range(30)) + b"\x01\x01"


def data_packet(n):
    payload = struct.pack(">I", n) + bytes((n + i) & 0xFF for i in range(1020))
    rest = struct.pack("<IBBH", n, 0, 0, len(payload) + 8) + payload
    return b"$D" + struct.pack("<H", len(rest)) + rest


def read_request(f):
    lines = []
    while True:
        line = f.readline()
        if not line:
            return None
        line = line.rstrip(b"\r\n")
        if not line:
            return lines
        lines.append(line)


def serve(conn, rate):
    f = conn.makefile("rb")
    try:
        while True:
            req = read_request(f)
            if req is None:
                return
            if any(b"xPlayStrm=1" in l for l in req):
                break
            conn.sendall(b"HTTP/1.0 200 OK\r\nServer: Rex/9.0.0.3802\r\nCache-Control: no-cache\r\n"
                         b"Content-Type: application/vnd.ms.wms-hdr.asfv1\r\n"
                         b"Content-Length: %d\r\n\r\n" % len(HEADER_BODY) + HEADER_BODY)
        conn.sendall(b"HTTP/1.0 200 OK\r\nServer: Rex/9.0.0.3802\r\nCache-Control: no-cache\r\n"
                     b"Content-Type: application/x-mms-framed\r\n\r\n" + HEADER_BODY)
        n = 0
        while True:
            conn.sendall(data_packet(n))
            n += 1
            time.sleep(1.0 / rate)
    except OSError:
        pass
    finally:
        conn.close()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    rate = float(sys.argv[2]) if len(sys.argv) > 2 else 20
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", port))
    srv.listen(5)
    print("encoder stand-in broadcasting on 127.0.0.1:%d" % port, flush=True)
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn, rate), daemon=True).start()


if __name__ == "__main__":
    main()
