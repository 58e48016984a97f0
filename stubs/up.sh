#!/usr/bin/env bash
# Brings up what the app talks to on this machine, as root: installs the Debian packages the build
# and the stand-ins need, starts RabbitMQ with the app's vhost and user, and (re)starts the web
# server's stand-in (server.py). The hosts the app names point here through the file `hosts`.
set -eu
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null || need="$need unzip"
command -v rabbitmq-server >/dev/null || need="$need rabbitmq-server"
command -v openssl >/dev/null || need="$need openssl"
if [ -n "$need" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi

if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  for i in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
fi
rabbitmqctl -q await_startup
rabbitmqctl -q list_vhosts | grep -qx cak || rabbitmqctl -q add_vhost cak
rabbitmqctl -q list_users | grep -q '^BROKER_USERNAME' || rabbitmqctl -q add_user BROKER_USERNAME BROKER_PASSWORD
rabbitmqctl -q set_permissions -p cak BROKER_USERNAME ".*" ".*" ".*"

mkdir -p .run
pkill -f '/stubs/server\.py' && sleep 1
rm -f .run/truststore.jks
python3 "$PWD/server.py" > .run/server.log 2>&1 &
for i in $(seq 50); do
  [ -f .run/truststore.jks ] && python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1/_state')" 2>/dev/null && exit 0
  sleep 0.2
done
echo "the web server's stand-in did not start:" >&2; cat .run/server.log >&2; exit 1
