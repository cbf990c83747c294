#!/usr/bin/env python3
"""Stand-in for the AI services a user points the app at (OpenAI- and Anthropic-format APIs),
which can't be had here. No model: every answer is computed from the request.

Plain HTTP on 127.0.0.1:8765. Providers reach it with the base URL http://127.0.0.1:8765/v1
(openai format) or http://127.0.0.1:8765 (anthropic format) and the key "stand-in-key"; any other
key answers 401.

- GET  /v1/models              the two stand-in models (shape by the auth header used)
- POST /v1/chat/completions    reply built from the words of the last user message
- POST /v1/messages            the same in Anthropic's shape
- POST /v1/audio/transcriptions  text computed from the uploaded wav (length and loudness)
"""
import base64
import io
import json
import math
import struct
import wave
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = 8765
API_KEY = "stand-in-key"
MODELS = ["stand-in-chat", "stand-in-audio"]


def describe_wav(data):
    """A transcript stand-in: how long the audio is and how loud, read from its samples."""
    with wave.open(io.BytesIO(data)) as w:
        frames = w.readframes(w.getnframes())
        rate = w.getframerate()
    samples = struct.unpack("<%dh" % (len(frames) // 2), frames[: len(frames) // 2 * 2])
    seconds = len(samples) / float(rate or 1)
    rms = math.sqrt(sum(s * s for s in samples) / len(samples)) if samples else 0.0
    return "录音 %.1f 秒，平均音量 %d" % (seconds, int(rms))


def reply_for(messages):
    """Echoes the gist of the last user message: its first words and how many there are."""
    text = ""
    for m in messages:
        if m.get("role") != "user":
            continue
        content = m.get("content")
        if isinstance(content, list):
            for part in content:
                if part.get("type") == "input_audio":
                    return describe_wav(base64.b64decode(part["input_audio"]["data"]))
                if part.get("type") == "text":
                    text = part.get("text", "")
        else:
            text = content or ""
    words = text.split()
    return "共 %d 词：%s" % (len(words), " ".join(words[:12]) or "（空）")


def count_words(messages):
    total = 0
    for m in messages:
        c = m.get("content")
        total += len(c.split()) if isinstance(c, str) else 1
    return total


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print(fmt % args, flush=True)

    def answer(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def key(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer "):
            return "openai", auth[len("Bearer "):]
        return "anthropic", self.headers.get("x-api-key", "")

    def authorized(self):
        fmt, key = self.key()
        if key != API_KEY:
            self.answer(401, {"error": {"type": "authentication_error", "message": "invalid api key"}})
            return None
        return fmt

    def do_GET(self):
        fmt = self.authorized()
        if fmt is None:
            return
        if self.path.rstrip("/") != "/v1/models":
            return self.answer(404, {"error": {"message": "not found"}})
        if fmt == "anthropic":
            return self.answer(200, {"data": [{"type": "model", "id": m} for m in MODELS], "has_more": False})
        self.answer(200, {"object": "list", "data": [{"object": "model", "id": m} for m in MODELS]})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.authorized() is None:
            return
        path = self.path.rstrip("/")
        if path == "/v1/audio/transcriptions":
            raw = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body
            message = BytesParser(policy=HTTP).parsebytes(raw)
            for part in message.iter_parts():
                if part.get_param("name", header="content-disposition") == "file":
                    return self.answer(200, {"text": describe_wav(part.get_payload(decode=True))})
            return self.answer(400, {"error": {"message": "file missing"}})
        request = json.loads(body or b"{}")
        messages = request.get("messages", [])
        text = reply_for(messages)
        model = request.get("model", "")
        if model not in MODELS:
            return self.answer(400, {"error": {"message": "model not found: %s" % model}})
        prompt_tokens, completion_tokens = count_words(messages), len(text.split())
        if path == "/v1/chat/completions":
            return self.answer(200, {
                "object": "chat.completion", "model": model,
                "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
                "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                          "total_tokens": prompt_tokens + completion_tokens}})
        if path == "/v1/messages":
            return self.answer(200, {
                "type": "message", "role": "assistant", "model": model,
                "content": [{"type": "text", "text": text}],
                "usage": {"input_tokens": prompt_tokens, "output_tokens": completion_tokens}})
        self.answer(404, {"error": {"message": "not found"}})


if __name__ == "__main__":
    print("AI stand-in on 127.0.0.1:%d" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
