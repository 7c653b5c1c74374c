#!/usr/bin/env python3
"""Stand-in for the SCBE server, for tests and the example: not the real service.

Plays the remote side that ScbeWebServiceBackend talks to, on loopback only, keeping objects in
memory per environment path and type. Start: python3 stubs/scbe_server.py [port] (default 18765).

Paths, below /<environment>:
  POST   /<type>                                  create one object
  POST   /<type>/batch                            create {"data": [...]}
  GET    /<type>?filter=&count=&since=...         list
  DELETE /<type>                                  delete all of the user's objects of that type
  GET    /<type>/<id>[?filter=UseAccessKey]       get by id (or by access key id)
  PUT    /<type>/<id>                             update
  DELETE /<type>/<id>                             delete
  POST   /collection/<colId>/<type>/<id>          add to collection
  DELETE /collection/<colId>/<type>/<id>          remove from collection
Every request needs "Authorization: Bearer <token>"; the user is the userId query parameter.
"""
import json
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

STORE = {}  # environment -> type -> id -> object
LOCK = threading.Lock()
KEPT_ON_UPDATE = ("id", "creatorId", "createdTime", "collectionId")


class ScbeError(Exception):
    def __init__(self, status, message, code):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def now():
    return int(time.time() * 1000)


def objects(env, type_name):
    return STORE.setdefault(env, {}).setdefault(type_name, {})


def find(env, type_name, object_id):
    found = objects(env, type_name).get(object_id)
    if found is None:
        raise ScbeError(404, "No %s with id %s" % (type_name, object_id), "NotFound")
    return found


def create(env, type_name, body, user):
    stored = objects(env, type_name)
    object_id = body.get("id") or str(uuid.uuid4())
    if object_id in stored:
        raise ScbeError(409, "Id %s is taken" % object_id, "IdTaken")
    body.update(id=object_id, creatorId=user, createdTime=now(), updatedTime=now())
    stored[object_id] = body
    return body


def shared_collection(env, access_key_id):
    key = find(env, "accessKey", access_key_id)
    parent = key.get("parent") or {}
    return parent.get("type"), parent.get("id")


def matches(env, obj, query, user):
    filt = query.get("filter", "None")
    if "since" in query and obj.get("updatedTime", 0) <= int(query["since"]):
        return False
    if filt == "None":
        return obj.get("creatorId") == user
    if filt == "Deleted":
        return obj.get("creatorId") == user and not obj.get("deleted", False)
    if filt == "ChildOfParent":
        parent = obj.get("parent") or {}
        return parent.get("id") == query.get("parentId") and parent.get("type") == query.get("parentType")
    if filt == "UseAccessKey":
        parent_type, parent_id = shared_collection(env, query.get("accessKeyId"))
        return parent_type == "collection" and parent_id in (obj.get("collectionId") or [])
    if filt == "ExcludeCreatorId":
        return obj.get("creatorId") != user
    return True  # IgnoreCreatorId


def handle(method, parts, query, body, user):
    env, type_name, rest = parts[0], parts[1], parts[2:]
    if type_name == "collection" and len(rest) == 3:
        find(env, "collection", rest[0])
        member = find(env, rest[1], rest[2])
        ids = member.setdefault("collectionId", [])
        if method == "POST" and rest[0] not in ids:
            ids.append(rest[0])
        elif method == "DELETE" and rest[0] in ids:
            ids.remove(rest[0])
        member["updatedTime"] = now()
        return member
    if not rest:
        if method == "POST":
            return create(env, type_name, body, user)
        if method == "GET":
            found = [o for o in objects(env, type_name).values() if matches(env, o, query, user)]
            page = found[:int(query.get("count", len(found)))]
            return {"startIndex": 0, "count": len(page), "total": len(found), "data": page}
        if method == "DELETE":
            stored = objects(env, type_name)
            for object_id in [k for k, o in stored.items() if o.get("creatorId") == user]:
                del stored[object_id]
            return {}
    elif rest == ["batch"] and method == "POST":
        created, errors = [], []
        for item in body.get("data", []):
            try:
                created.append(create(env, type_name, item, user))
            except ScbeError as e:
                errors.append({"instanceId": item.get("instanceId"), "responseCode": e.status, "errorCode": e.code})
        return {"data": created, "errors": errors}
    elif len(rest) == 1:
        if method == "GET":
            if query.get("filter") == "UseAccessKey":
                parent_type, parent_id = shared_collection(env, rest[0])
                if parent_type != type_name:
                    raise ScbeError(404, "Access key %s is not for a %s" % (rest[0], type_name), "NotFound")
                return find(env, type_name, parent_id)
            return find(env, type_name, rest[0])
        if method == "PUT":
            stored = find(env, type_name, rest[0])
            kept = {k: stored[k] for k in KEPT_ON_UPDATE if k in stored}
            stored.update(body)
            stored.update(kept, updatedTime=now())
            return stored
        if method == "DELETE":
            return objects(env, type_name).pop(find(env, type_name, rest[0])["id"])
    raise ScbeError(400, "Unsupported request %s /%s" % (method, "/".join(parts)), "BadRequest")


class Handler(BaseHTTPRequestHandler):
    def serve(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        try:
            auth = self.headers.get("Authorization") or ""
            if not auth.startswith("Bearer ") or not auth[7:].strip():
                raise ScbeError(401, "A bearer token is required", "Unauthorized")
            if len(parts) < 2:
                raise ScbeError(400, "Path must name an environment and a type", "BadRequest")
            body = json.loads(self.rfile.read(length) or b"{}")
            with LOCK:
                status, answer = 200, handle(self.command, parts, query, body, query.get("userId"))
        except ScbeError as e:
            status, answer = e.status, {"errorMessage": e.message, "errorCode": e.code}
        data = json.dumps(answer).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = serve

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("SCBE stand-in listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
