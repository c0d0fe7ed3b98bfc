#!/usr/bin/env python3
"""Stand-in for the B2C service (the maker's server, which can't be had here).

Plain HTTP. Claims come from claims.tsv beside this file (or --claims FILE). Serves:
  GET  /B2CService.svc/ValidateLoginReturnCustomerDetails?r=auth&c=CLAIM&h=HASH&d=DATE[&p=0]
       h must be sha1(d + sha1(PIN) + "HASH_SALT_PLACEHOLDER"); answers a fresh AuthCode with the
       customer and call service details, or a failed Status.
  GET  /B2CService.svc/GetQuestionnaire?c=CLAIM&a=AUTHCODE   the claim's questionnaire
  POST /B2CService.svc/UpdateLocation, /B2CService.svc/AddBookmark   recorded for the claim
  POST /B2CService.svc/SaveQuestionnaire   the claim's answers, stored in the store folder
  POST /B2CService.svc/UploadMedia   one photo or video (base64 Data) with its metadata; its CheckSum
       must be sha1(md5(Data) + "CHECKSUM_SALT"); stored in the store folder
  GET  /stub/records?c=CLAIM   what was recorded for the claim (for runs and tests to check)
Every POST carries the claim (ClaimRef) and the AuthCode of its latest login.
Start: python3 stubs/b2c/b2c_server.py --port 80 [--store FOLDER]
"""
import argparse
import base64
import binascii
import hashlib
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SALT = "HASH_SALT_PLACEHOLDER"
SERVICE = "/B2CService.svc/"


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest()


def load_claims(path):
    fields = ["claim_ref", "pin", "title", "firstname", "surname",
              "sdk_username", "sdk_password", "server", "stun_server"]
    claims = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            claim = dict(zip(fields, line.split("\t")))
            claims[claim["claim_ref"]] = claim
    return claims


class State:
    def __init__(self, claims, store):
        self.claims = claims
        self.store = store
        self.auth = {}      # claim_ref -> the latest AuthCode issued
        self.records = {}   # claim_ref -> list of {"Service": name, "Body": json}
        self.lock = threading.Lock()

    def authorised(self, claim_ref, auth_code):
        with self.lock:
            return bool(auth_code) and self.auth.get(claim_ref) == auth_code

    def record(self, claim_ref, service, body):
        with self.lock:
            self.records.setdefault(claim_ref, []).append({"Service": service, "Body": body})


def customer_elements(claim):
    return {"Elements": [
        {"Key": "Handle", "Label": "Title", "Value": claim["title"]},
        {"Key": "Firstname", "Label": "Firstname", "Value": claim["firstname"]},
        {"Key": "Surname", "Label": "Surname", "Value": claim["surname"]},
    ]}


def questionnaire(claim):
    return {"Sections": [{"Name": "PersonalDetails", "ParentId": 3, "Elements": [
        {"Element": "Title", "Value": claim["title"]},
        {"Element": "Firstname", "Value": claim["firstname"]},
        {"Element": "Surname", "Value": claim["surname"]},
    ]}]}


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        print("b2c:", fmt % args, flush=True)

    def reply(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def failed(self, status):
        self.reply(200, {"ServiceResult": {"Status": status}})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == SERVICE + "ValidateLoginReturnCustomerDetails":
            self.validate_login(q)
        elif url.path == SERVICE + "GetQuestionnaire":
            claim = self.state.claims.get(q.get("c", ""))
            if claim is None or not self.state.authorised(claim["claim_ref"], q.get("a")):
                return self.failed("Invalid claim or auth code")
            self.reply(200, {"ServiceResult": {"Status": "Successful", "Questionnaire": questionnaire(claim)}})
        elif url.path == "/stub/records":
            with self.state.lock:
                self.reply(200, self.state.records.get(q.get("c", ""), []))
        else:
            self.reply(404, {"Error": "Unknown service"})

    def validate_login(self, q):
        claim = self.state.claims.get(q.get("c", ""))
        date, given = q.get("d", ""), q.get("h", "").lower()
        if claim is None or not date or given != sha1(date + sha1(claim["pin"]) + SALT):
            return self.failed("Failed")
        code = uuid.uuid4().hex
        with self.state.lock:
            self.state.auth[claim["claim_ref"]] = code
        self.reply(200, {"ServiceResult": {
            "Status": "Successful",
            "AuthCode": code,
            "Customer": customer_elements(claim),
            "Service": {"SdkUsername": claim["sdk_username"], "SdkPassword": claim["sdk_password"],
                        "Server": claim["server"], "StunServer": claim["stun_server"]},
        }})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def do_POST(self):
        url = urlparse(self.path)
        name = url.path[len(SERVICE):] if url.path.startswith(SERVICE) else None
        if name not in ("UpdateLocation", "AddBookmark", "SaveQuestionnaire", "UploadMedia"):
            return self.reply(404, {"Error": "Unknown service"})
        body = self.read_json()
        if not isinstance(body, dict):
            return self.reply(400, {"Error": "Body is not JSON"})
        claim_ref = body.get("ClaimRef", "")
        if not self.state.authorised(claim_ref, body.get("AuthCode")):
            return self.failed("Invalid claim or auth code")
        if name == "UploadMedia":
            return self.upload_media(claim_ref, body)
        if name == "SaveQuestionnaire":
            self.store(claim_ref, "questionnaire.json", json.dumps(body).encode("utf-8"))
        self.state.record(claim_ref, name, body)
        self.reply(200, {"ServiceResult": {"Status": "Successful"}})

    def upload_media(self, claim_ref, body):
        try:
            data = base64.b64decode(body.get("Data", ""), validate=True)
        except (binascii.Error, ValueError):
            return self.failed("Data is not base64")
        guid = os.path.basename(str(body.get("GUID", "")))
        if not guid or body.get("CheckSum") != sha1(hashlib.md5(data).hexdigest() + "CHECKSUM_SALT"):
            return self.failed("Checksum mismatch")
        ext = ".jpg" if body.get("Type") == 0 else ".y4m"
        self.store(claim_ref, guid + ext, data)
        self.store(claim_ref, guid + ".json", str(body.get("MetaData", "")).encode("utf-8"))
        record = {k: v for k, v in body.items() if k != "Data"}
        record["Bytes"] = len(data)
        self.state.record(claim_ref, "UploadMedia", record)
        self.reply(200, {"ServiceResult": {"Status": "Successful"}})

    def store(self, claim_ref, name, data):
        folder = os.path.join(self.state.store, os.path.basename(claim_ref))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name), "wb") as f:
            f.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--claims", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "claims.tsv"))
    parser.add_argument("--store", default=os.path.join("target", "b2c-store"))
    args = parser.parse_args()
    Handler.state = State(load_claims(args.claims), args.store)
    server = ThreadingHTTPServer(("0.0.0.0", args.port), Handler)
    print("B2C stand-in on port %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
