#!/usr/bin/env python3
"""
STAND-IN for the app's two backends, which cannot be had here: the cloud (CRM) backend that
cloud/LoginClient and cloud/CallClient talk to, and the standalone backend of standalone/CallClient
with its blob storage. One small HTTP server on a loopback port, state kept in memory:

  CRM:        POST /login, GET /callerid, POST /calls/unprocessed, GET /calls/{id},
              GET /calls/unprocessed/{id}
  standalone: POST /user/register, POST /user/update, POST /call/insert, POST /call/insert/batch,
              GET /call/list/v2/get/{callId}, GET /call/list/latestId, POST /call/recordings,
              GET /call/recordings/get/{callId}, POST /call/recordings/{recordingId}/completed
  blobs:      PUT and GET /blob/{name}?<SAS token>

Users and CRM records come from crm.json beside this file (or the file given second). The licence
state answered at login is always expired: the app's licence check stays in force.

    python3 stubs/backend/backend.py PORT [DATA_FILE]
"""
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# BACKEND_SECRET keeps issued tokens valid across a restart (the tests stop and restart it)
SECRET = os.environ.get("BACKEND_SECRET", "").encode() or secrets.token_bytes(32)
LOCK = threading.Lock()
STATE = {
    "users": {},          # CRM username -> password
    "records": [],        # CRM records
    "crm_calls": {},      # call id -> logged call
    "unprocessed": {},    # call id -> call no record took
    "accounts": {},       # standalone token -> account
    "calls": {},          # standalone call id -> call
    "recordings": {},     # recording id -> recording
    "blobs": {},          # blob name -> bytes
}


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def make_jwt(username, lifetime=3600):
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64url(json.dumps({"sub": username, "exp": int(time.time()) + lifetime}).encode())
    signature = hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest()
    return f"{header}.{payload}.{b64url(signature)}"


def jwt_user(authorization):
    """The username of a valid, unexpired 'Bearer <jwt>', else None."""
    if not authorization or not authorization.startswith("Bearer "):
        return None
    parts = authorization[7:].split(".")
    if len(parts) != 3:
        return None
    expected = b64url(hmac.new(SECRET, f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(expected, parts[2]):
        return None
    payload = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    return payload["sub"] if payload.get("exp", 0) > time.time() else None


def digits(phone):
    return re.sub(r"\D", "", phone or "")


def records_for(phone):
    """CRM records whose number is this one; numbers compare by their last nine digits, so a
    national and an international form of the same number match."""
    wanted = digits(phone)[-9:]
    if len(wanted) < 6:
        return []
    return [r for r in STATE["records"] if digits(r["phone"])[-9:] == wanted]


def sas_signature(name, expiry):
    return hmac.new(SECRET, f"{name}|{expiry}".encode(), hashlib.sha256).hexdigest()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: " + (fmt % args) + "\n")

    def answer(self, status, body=None, raw=None):
        data = raw if raw is not None else (b"" if body is None else json.dumps(body).encode())
        self.send_response(status)
        if raw is None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def json_body(self):
        raw = self.body()
        return json.loads(raw) if raw else None

    def account(self):
        authorization = self.headers.get("Authorization") or ""
        return STATE["accounts"].get(authorization[7:]) if authorization.startswith("Bearer ") else None

    # -- dispatch ------------------------------------------------------------------------------
    def do_GET(self):
        self.route("GET")

    def do_HEAD(self):
        self.route("HEAD")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urlparse(self.path)
        path, query = url.path, parse_qs(url.query)
        with LOCK:
            try:
                if path.startswith("/blob/"):
                    return self.blob(method, path[len("/blob/"):], query)
                for pattern, verb, handler in ROUTES:
                    match = re.fullmatch(pattern, path)
                    if match and verb == method:
                        return handler(self, query, *match.groups())
                self.answer(404, {"error": "not found"})
            except (ValueError, KeyError, TypeError) as error:
                self.answer(400, {"error": str(error)})

    # -- CRM -----------------------------------------------------------------------------------
    def login(self, query):
        request = self.json_body() or {}
        username, password = request.get("username"), request.get("password")
        if not username or STATE["users"].get(username) != password:
            return self.answer(401, {"error": "invalid credentials"})
        self.answer(200, {
            "token": make_jwt(username),
            "licenseState": {"expired": True, "expiryReason": "No active licence", "licenseType": "none"},
        })

    def caller_id(self, query):
        if not jwt_user(self.headers.get("Authorization")):
            return self.answer(401)
        phone = query.get("phone", [""])[0]
        self.answer(200, [{"name": r["name"], "company": r["company"]} for r in records_for(phone)])

    def insert_unprocessed(self, query):
        if not jwt_user(self.headers.get("Authorization")):
            return self.answer(401)
        call = self.json_body()
        call_id = str(uuid.uuid4())
        targets = call.get("customer") or []
        if targets:
            wanted = targets[0]
            known = [r for r in STATE["records"]
                     if r["id"] == wanted.get("externalId") and r["type"] == wanted.get("externalType")]
            record = known[0] if known else {"id": wanted.get("externalId"), "type": wanted.get("externalType"), "name": None}
            matches = [record]
        else:
            matches = records_for(call.get("phone"))
        if len(matches) == 1:
            record = matches[0]
            STATE["crm_calls"][call_id] = {
                "callId": call_id, "externalId": "activity-" + call_id[:8], "externalType": "Call",
                "sourceId": call.get("sourceId"), "startTime": call.get("startTime"),
                "duration": call.get("duration", 0), "answered": call.get("answered", False),
                "inbound": call.get("inbound", False),
                "customer": {"id": record["id"], "type": record["type"], "name": record.get("name")},
            }
            return self.answer(200, {"callId": call_id, "loggedToCrm": True})
        unlogged = dict(call, id=call_id,
                        customer=[{"externalId": r["id"], "externalType": r["type"]} for r in matches])
        STATE["unprocessed"][call_id] = unlogged
        self.answer(200, {"callId": call_id, "loggedToCrm": False})

    def logged_call(self, query, call_id):
        if not jwt_user(self.headers.get("Authorization")):
            return self.answer(401)
        call = STATE["crm_calls"].get(call_id)
        self.answer(200, call) if call else self.answer(404)

    def unlogged_call(self, query, call_id):
        if not jwt_user(self.headers.get("Authorization")):
            return self.answer(401)
        call = STATE["unprocessed"].get(call_id)
        self.answer(200, call) if call else self.answer(404)

    # -- standalone ----------------------------------------------------------------------------
    def register(self, query):
        request = self.json_body() or {}
        username, password = request.get("username"), request.get("password")
        if not username or not password:
            return self.answer(400, {"error": "username and password are required"})
        if any(a["username"] == username for a in STATE["accounts"].values()):
            return self.answer(409, {"error": "username taken"})
        account = {"id": str(uuid.uuid4()), "username": username, "password": password, "name": request.get("name")}
        token = secrets.token_hex(24)
        STATE["accounts"][token] = account
        self.answer(200, {"id": account["id"], "token": token, "email": username})

    def update_user(self, query):
        account = self.account()
        if not account:
            return self.answer(401)
        request = self.json_body() or {}
        if not request.get("username") or not request.get("password"):
            return self.answer(400, {"error": "username and password are required"})
        account["username"], account["password"] = request["username"], request["password"]
        self.answer(204)

    def store_call(self, account, call):
        """Stores a call once per device and call-log id; answers its backend id."""
        for stored in STATE["calls"].values():
            if (stored["owner"] == account["id"] and stored.get("client") == call.get("client")
                    and stored.get("sourceId") == call.get("sourceId")):
                return stored["callId"]
        call_id = str(uuid.uuid4())
        STATE["calls"][call_id] = dict(call, callId=call_id, owner=account["id"])
        return call_id

    def insert_call(self, query):
        account = self.account()
        if not account:
            return self.answer(401)
        self.answer(200, {"callId": self.store_call(account, self.json_body())})

    def insert_batch(self, query):
        account = self.account()
        if not account:
            return self.answer(401)
        self.answer(200, [{"callId": self.store_call(account, call)} for call in self.json_body()])

    def tracked_call(self, query, call_id):
        account = self.account()
        call = STATE["calls"].get(call_id)
        if not account or not call or call["owner"] != account["id"]:
            return self.answer(404 if account else 401)
        self.answer(200, {key: call.get(key) for key in
                          ("answered", "callId", "client", "duration", "formatted", "number", "sourceId")})

    def latest_id(self, query):
        account = self.account()
        if not account:
            return self.answer(401)
        client = query.get("clientUniqueId", [None])[0]
        ids = [int(c["sourceId"]) for c in STATE["calls"].values()
               if c["owner"] == account["id"] and c.get("client") == client and str(c.get("sourceId", "")).isdigit()]
        self.answer(200, {"latestId": str(max(ids)) if ids else None})

    def authorize_recording(self, query):
        account = self.account()
        if not account:
            return self.answer(401)
        request = self.json_body()
        call = STATE["calls"].get(request.get("callId"))
        if not call or call["owner"] != account["id"]:
            return self.answer(200, {"success": False})
        recording_id = str(uuid.uuid4())
        name = f"recordings/{recording_id}.3gp"
        expiry = int(time.time()) + 3600
        recording = {
            "recordingId": recording_id, "callId": call["callId"], "name": name,
            "blobUrl": f"http://{self.headers.get('Host')}/blob/{name}",
            "localUrl": request.get("localUrl"), "recordingSize": request.get("recordingSize", 0),
            "sasToken": f"sv=2017-04-17&sr=b&sp=rw&se={expiry}&sig={sas_signature(name, expiry)}",
            "completed": False,
        }
        STATE["recordings"][recording_id] = recording
        self.answer(200, dict({k: recording[k] for k in
                               ("blobUrl", "localUrl", "recordingId", "recordingSize", "sasToken")}, success=True))

    def call_recording(self, query, call_id):
        account = self.account()
        if not account:
            return self.answer(401)
        call = STATE["calls"].get(call_id)
        # A recording counts once its bytes reached blob storage.
        found = [r for r in STATE["recordings"].values()
                 if call and call["owner"] == account["id"] and r["callId"] == call_id and r["name"] in STATE["blobs"]]
        if not found:
            return self.answer(404)
        recording = found[-1]
        self.answer(200, dict({k: recording[k] for k in
                               ("recordingId", "recordingSize", "blobUrl", "localUrl", "sasToken")}, success=True))

    def complete_recording(self, query, recording_id):
        account = self.account()
        recording = STATE["recordings"].get(recording_id)
        if not account or not recording or recording["name"] not in STATE["blobs"]:
            return self.answer(404 if account else 401)
        recording["completed"] = True
        self.answer(200)

    # -- blob storage --------------------------------------------------------------------------
    def blob(self, method, name, query):
        expiry = query.get("se", ["0"])[0]
        signature = query.get("sig", [""])[0]
        if not expiry.isdigit() or int(expiry) < time.time() or not hmac.compare_digest(signature, sas_signature(name, int(expiry))):
            return self.answer(403, raw=b"")
        if method == "PUT":
            STATE["blobs"][name] = self.body()
            return self.answer(201, raw=b"")
        if name not in STATE["blobs"]:
            return self.answer(404, raw=b"")
        self.answer(200, raw=STATE["blobs"][name])


ROUTES = [
    (r"/login", "POST", Handler.login),
    (r"/callerid", "GET", Handler.caller_id),
    (r"/calls/unprocessed", "POST", Handler.insert_unprocessed),
    (r"/calls/unprocessed/([^/]+)", "GET", Handler.unlogged_call),
    (r"/calls/([^/]+)", "GET", Handler.logged_call),
    (r"/user/register", "POST", Handler.register),
    (r"/user/update", "POST", Handler.update_user),
    (r"/call/insert", "POST", Handler.insert_call),
    (r"/call/insert/batch", "POST", Handler.insert_batch),
    (r"/call/list/v2/get/([^/]+)", "GET", Handler.tracked_call),
    (r"/call/list/latestId", "GET", Handler.latest_id),
    (r"/call/recordings", "POST", Handler.authorize_recording),
    (r"/call/recordings/get/([^/]+)", "GET", Handler.call_recording),
    (r"/call/recordings/([^/]+)/completed", "POST", Handler.complete_recording),
]


def main():
    port = int(sys.argv[1])
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "crm.json")
    with open(data_file) as handle:
        data = json.load(handle)
    STATE["users"] = {u["username"]: u["password"] for u in data["users"]}
    STATE["records"] = data["records"]
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend stand-in on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
