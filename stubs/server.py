#!/usr/bin/env python3
"""Stand-in for the app's web server, which can't be had here: the project's own, written from the
app's calls. Users, balances and category lists come from data.json beside it; what the app sends is
kept in memory and can be read back at GET /_state, with the paths asked for over plain http.
Listens on 127.0.0.1, port 80 for http and 443 for https with a certificate made at start in .run/
(the test run alone trusts it)."""
import json
import os
import random
import re
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, '.run')
DATA = json.load(open(os.path.join(HERE, 'data.json')))
USERS = DATA['users']
STATE = {'logs': [], 'closes': [], 'accepts': [], 'messages': [], 'versions': {}, 'user_states': {},
         'connects': [], 'doubts': {}, 'channels': {}, 'cleartext': []}
CODES = {}  # phone -> {"otp", "password"}
LOCK = threading.Lock()


def find_user(key=None, user_id=None):
    for user in USERS:
        if key is not None and key in (user['phone'], user['email']):
            return user
        if user_id is not None and str(user['id']) == str(user_id):
            return user
    return None


def profile(user, *keys):
    return {k: user[k] for k in keys}


def login(q, body):
    user = find_user(q.get('phone'))
    if user is None or user['password'] != q.get('password'):
        return {'error': 'Invalid phone/email or password'}
    if q.get('preparing_for_id', '0') not in ('', '0'):
        user['preparing_for_id'] = int(q['preparing_for_id'])
    STATE['channels'][str(user['id'])] = q.get('app_id')
    return {'user': profile(user, 'id', 'name', 'email', 'phone', 'location', 'preparing_for_id')}


def request_otp(q, body):
    key = q.get('phone') or q.get('email')
    user = find_user(key) or find_user(q.get('email'))
    otp = '%06d' % random.randrange(10 ** 6)
    if user is None:
        return {'otp': otp}
    CODES[user['phone']] = {'otp': otp, 'password': q.get('password')}
    return {'otp': otp, 'user': profile(user, 'id', 'email', 'phone', 'name')}


def verify_success(q, body):
    code = CODES.pop(q.get('phone'), None)
    if code is None:
        return {'error': 'No code was sent to this phone'}
    if code['password']:
        find_user(q.get('phone'))['password'] = code['password']
    return {'verification_success': True}


def update_version(q, body):
    form = {k: v[0] for k, v in parse_qs(body.decode()).items()}
    STATE['versions'][form.get('user_id')] = form
    return {'status': 'ok'}


def notification_count(user_id, body):
    user = find_user(user_id=user_id)
    return {'notification_count': user['unread_notifications']} if user else {'error': 'Unknown user'}


def wallet_balance(user_id, body):
    user = find_user(user_id=user_id)
    return {'balance': user['balance']} if user else {'error': 'Unknown user'}


def post_question(q, body):
    js = json.loads(body or b'{}')
    user = find_user(user_id=js.get('user_id'))
    if user is None:
        return {'error': 'Unknown user'}
    if not js.get('title') or not js.get('description'):
        return {'error': 'Title and description are required'}
    doubt = {'id': len(STATE['doubts']) + 1, 'title': js['title'], 'description': js['description'],
             'created_at': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime()), 'user_id': user['id'],
             'preparing_for_id': js.get('preparing_for_id'), 'tutor_phone': '', 'doubt_attachments': []}
    STATE['doubts'][str(doubt['id'])] = doubt
    return doubt


def connect(doubt_id, body):
    js = json.loads(body or b'{}')
    doubt = STATE['doubts'].get(doubt_id)
    user = find_user(user_id=doubt['user_id']) if doubt else None
    if user is None:
        return {'error': 'Question not found'}
    if user['balance'] < DATA['session_charge']:
        return {'error': 'Your wallet balance is Rs.%d. Please recharge to connect to a tutor' % user['balance']}
    STATE['connects'].append(js)
    return {}


def user_state(doubt_id, body):
    STATE['user_states'][doubt_id] = json.loads(body)['state']
    return {'doubt_id': int(doubt_id), 'state': STATE['user_states'][doubt_id]}


def keep(name):
    def handler(doubt_id, body):
        STATE[name].append(dict(json.loads(body), path_id=doubt_id))
        return {'status': 'ok'}
    return handler


GET = [(r'/users/app_user_login\.json', login), (r'/users/app_user_request_otp\.json', request_otp),
       (r'/users/app_user_verify_success\.json', verify_success)]
GET_ID = [(r'/users/(\d+)/notification_count\.json', notification_count),
          (r'/users/(\d+)/wallet_balance\.json', wallet_balance)]
POST = [(r'/users/update_version\.json', update_version), (r'/doubts/repost\.json', post_question)]
POST_ID = [(r'/doubts/(\d+)/connect', connect), (r'/doubts/(\d+)/close\.json', keep('closes')),
           (r'/doubts/(\d+)/accept\.json', keep('accepts')),
           (r'/doubts/()log', keep('logs')), (r'/doubts/()messages', keep('messages')),
           (r'/doubts/(\d+)/update_user_state', user_state)]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, payload, content_type='application/json'):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, plain, with_id, query, body):
        path = urlparse(self.path).path
        with LOCK:
            for pattern, fn in plain:
                if re.fullmatch(pattern, path):
                    return self.answer(200, fn(query, body))
            for pattern, fn in with_id:
                m = re.fullmatch(pattern, path)
                if m:
                    return self.answer(200, fn(m.group(1), body))
        self.answer(404, {'error': 'Not found: ' + path})

    def do_GET(self):
        path = urlparse(self.path).path
        if path == '/_state':
            with LOCK:
                return self.answer(200, STATE)
        if path == '/categories.json':
            return self.answer(200, {k: DATA[k] for k in ('category_list', 'cat_list', 'preparing_fors')})
        if path.startswith('/files/'):
            name = os.path.join(HERE, 'files', os.path.basename(path))
            if os.path.isfile(name):
                return self.answer(200, open(name, 'rb').read(), 'application/octet-stream')
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
        self.route(GET, GET_ID, query, None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.route(POST, POST_ID, {}, body)

    def log_message(self, fmt, *args):
        if not isinstance(self.connection, ssl.SSLSocket):
            STATE['cleartext'].append(urlparse(self.path).path)
        sys.stderr.write('%s %s %s\n' % (self.headers.get('Host'), self.command, self.path))


def certificate():
    os.makedirs(RUN, exist_ok=True)
    hosts = open(os.path.join(HERE, 'hosts')).read().split()[1:]
    cert, key, store = (os.path.join(RUN, n) for n in ('cert.pem', 'key.pem', 'truststore.jks'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=stand-in',
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in hosts),
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stand-in', '-file', cert,
                    '-keystore', store, '-storepass', 'changeit'], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == '__main__':
    http = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    https.socket = certificate().wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    http.serve_forever()
