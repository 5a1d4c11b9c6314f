#!/usr/bin/env python3
"""Stand-in for RecoverDroid's upload server, which cannot be had here.

POST /sessions                       opens a session: a new subfolder of STORAGE; answers its id.
PUT  /sessions/<id>/files?name=<n>   stores the body as STORAGE/<id>/<n>; 404 for an unknown session.

Usage: upload_server.py PORT STORAGE"""
import os, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

port, storage = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, text=''):
        body = text.encode()
        self.send_response(code)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if urlparse(self.path).path.rstrip('/') != '/sessions':
            return self.answer(404)
        session = uuid.uuid4().hex
        os.makedirs(os.path.join(storage, session))
        self.answer(201, session)

    def do_PUT(self):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        name = os.path.basename(parse_qs(url.query).get('name', [''])[0])
        if len(parts) != 3 or parts[0] != 'sessions' or parts[2] != 'files' or not name:
            return self.answer(400)
        folder = os.path.join(storage, os.path.basename(unquote(parts[1])))
        if not os.path.isdir(folder):
            return self.answer(404)
        data = self.rfile.read(int(self.headers.get('Content-Length', '0')))
        with open(os.path.join(folder, name), 'wb') as out:
            out.write(data)
        self.answer(201)


os.makedirs(storage, exist_ok=True)
ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
