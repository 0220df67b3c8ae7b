#!/usr/bin/env bash
# Starts the stand-in server (once) on 127.0.0.1 and one phone running the app in the
# MicroEmulator window. Build first with: mvn -B -DskipTests install
#   ./run.sh                          phone A, number 447700900123, home ./phones/phoneA
#   ./run.sh 447700900456 phoneB      a second phone
# Extra emulator options follow the phone name. PORT (8080) picks the server's port;
# NOFS=1 leaves out the file system (built-in pictures instead of file attachments).
set -eu
cd "$(dirname "$0")"
MSISDN=${1:-447700900123}
PHONE=${2:-phoneA}
shift $(( $# > 2 ? 2 : $# ))
PORT=${PORT:-8080}
M2=${M2:-$HOME/.m2/repository}/org/microemu
EMU=$M2/microemulator/2.0.4/microemulator-2.0.4.jar:$M2/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
mkdir -p phones/$PHONE/.microemulator/filesystem/c
if ! curl -s -o /dev/null "http://127.0.0.1:$PORT/admin/state"; then
  java -cp stubs/target/stubs.jar stubs.server.StandInServer --port "$PORT" --files phones/server-files \
    >> phones/server.log 2>&1 &
  sleep 1
fi
FS="--impl org.microemu.cldc.file.FileSystem"
[ -n "${NOFS:-}" ] && FS=""
exec java -Duser.home="$PWD/phones/$PHONE" -Dwireless.messaging.sms.smsc=+447785016005 \
  -Dstub.msisdn="$MSISDN" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dstub.contacts="${CONTACTS-Ann=+447700900111;Bob=+447700900222}" \
  -cp stubs/target/stubs.jar:$EMU:app/target/app.jar \
  org.microemu.app.Main $FS --propertiesjad src/main/resources/app.jad "$@" messmo.MessmoApp
