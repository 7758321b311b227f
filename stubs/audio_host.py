#!/usr/bin/env python3
"""Stand-in for the outside audio host that the playlist's track URLs point at.

Serves three small MP3 files made here, in memory: silent MPEG-1 layer III frames, two of them
with an ID3v1 tag (morning.mp3, evening.mp3), one without (untagged.mp3). Listens on localhost,
port 8765 unless another is given: python3 stubs/audio_host.py [PORT]
"""
import http.server
import sys

FRAME = bytes([0xFF, 0xFB, 0x90, 0x00]) + bytes(413)  # 128 kbit/s, 44.1 kHz: 417 bytes


def id3v1(title, artist, album, genre):
    def field(text, size):
        return text.encode("latin-1")[:size].ljust(size, b"\0")
    return b"TAG" + field(title, 30) + field(artist, 30) + field(album, 30) + field("2020", 4) \
        + field("", 30) + bytes([genre])


FILES = {
    "/morning.mp3": FRAME * 40 + id3v1("Morning", "Stub Ensemble", "Daylight", 8),
    "/evening.mp3": FRAME * 40 + id3v1("Evening", "Stub Ensemble", "Daylight", 32),
    "/untagged.mp3": FRAME * 40,
}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        body = FILES.get(self.path)
        if body is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    http.server.ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
