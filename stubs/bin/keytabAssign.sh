#!/bin/sh
# STAND-IN for the AusMPP engine's admin script keytabAssign.sh NAME: moves the keytab that
# DataSource wrote, /tmp/ausmpp/NAME.keytab, into the engine's catalog folder (ausmpp, or
# ausmpp_test when run by keytabAssign-test.sh).
CATALOG=/opt/XDataAus/deps/${AUSMPP_ENGINE:-ausmpp}/etc/catalog
if [ -n "$1" ] && [ -d "$CATALOG" ] && mv -f "/tmp/ausmpp/$1.keytab" "$CATALOG/"; then
  echo "Assign SUCCESS"
else
  echo "Assign FAILED: $1"
  exit 1
fi
