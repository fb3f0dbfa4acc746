"""Stand-in for the Rune ID sign-in service that the app reaches at its fixed address
https://id.example (data/RuneIdAuthorization): a plain OAuth code flow with PKCE (S256) for the
app's client, written from the app's calls alone, not the real service. Its users are the stub's
own: the browser's page at /oauth/authorize takes a name and password and sends the browser on to
the app's callback with a code; /oauth/token trades the code and its verifier for an access token
naming the subject, /oauth/userinfo answers who holds that token, and auth.runic with provider
"runic" signs that user in from it (accounts.py). With `strata_stub.py --tls CERT KEY` the server
also answers CONNECT, so a client whose proxy is the stub reaches https://id.example (and any
other https address) over TLS with that certificate.
"""
import base64
import hashlib
import html
import secrets
from urllib.parse import parse_qs, urlencode

import core
from core import ApiError, Reply, route

ORIGIN = "https://id.example"
CLIENT = "strata-android"
CODES = {}   # code -> {"user", "challenge", "redirect_uri"}
TOKENS = {}  # access token -> username


def form(call):
    return {k: v[0] for k, v in parse_qs(call.body.decode("utf-8")).items()}


@route("GET", "/oauth/authorize", auth=False)
def authorize_page(call):
    page = ('<form method="post"><p>Sign in with Rune ID</p><input name="username">'
            '<input name="password" type="password"><button>Sign in</button></form>')
    return Reply(200, page.encode(), "text/html; charset=utf-8") if call.q("client_id") == CLIENT else \
        Reply(400, ("Unknown client %s" % html.escape(call.q("client_id") or "")).encode(), "text/plain")


@route("POST", "/oauth/authorize", auth=False)
def authorize(call):
    args = dict(call.query, **form(call))
    user = core.STORE.users().get(args.get("username") or "")
    if user is None or not core.secret_ok(user["password"], args.get("password") or ""):
        raise ApiError(401, "access_denied", "Wrong username or password")
    if args.get("client_id") != CLIENT or args.get("code_challenge_method") != "S256" or not args.get("redirect_uri"):
        raise ApiError(400, "invalid_request", "Unknown client, redirect or challenge method")
    code = secrets.token_urlsafe(24)
    CODES[code] = {"user": args["username"], "challenge": args.get("code_challenge"), "redirect_uri": args["redirect_uri"]}
    reply = Reply(302, b"", "text/plain")
    reply.headers = {"Location": args["redirect_uri"] + "?" + urlencode({"code": code, "state": args.get("state", "")})}
    return reply


@route("POST", "/oauth/token", auth=False)
def token(call):
    args = form(call)
    grant = CODES.pop(args.get("code") or "", None)
    verifier = (args.get("code_verifier") or "").encode("ascii")
    challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier).digest()).rstrip(b"=").decode()
    if grant is None or grant["challenge"] != challenge or grant["redirect_uri"] != args.get("redirect_uri") \
            or args.get("client_id") != CLIENT or args.get("grant_type") != "authorization_code":
        raise ApiError(400, "invalid_grant", "The code or its verifier is not valid")
    access = "rid_" + secrets.token_hex(24)
    TOKENS[access] = grant["user"]
    return Reply(200, {"access_token": access, "token_type": "Bearer", "subject": grant["user"], "authority": ORIGIN})


@route("GET", "/oauth/userinfo", auth=False)
def userinfo(call):
    header = call.header("Authorization") or ""
    user = TOKENS.get(header[7:].strip()) if header.lower().startswith("bearer ") else None
    if user is None:
        raise ApiError(401, "invalid_token", "Unknown token")
    return Reply(200, {"subject": user, "authority": ORIGIN, "provider": "runic", "client_id": CLIENT})


def user_of(access_token):
    """The user a Rune ID access token was issued to (auth.runic, provider "runic"), or None."""
    return TOKENS.get(access_token or "")
