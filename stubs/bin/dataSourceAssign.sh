#!/bin/sh
# STAND-IN for the AusMPP engine's admin script dataSourceAssign.sh NAME: moves the catalog file that
# DataSource wrote, /tmp/ausmpp/NAME.properties, into the engine's catalog folder (ausmpp, or
# ausmpp_test from /tmp/ausmpp_test when run by dataSourceAssign-test.sh).
ENGINE=${AUSMPP_ENGINE:-ausmpp}
CATALOG=/opt/XDataAus/deps/$ENGINE/etc/catalog
if [ -n "$1" ] && [ -d "$CATALOG" ] && mv -f "/tmp/$ENGINE/$1.properties" "$CATALOG/"; then
  echo "Assign SUCCESS"
else
  echo "Assign FAILED: $1"
  exit 1
fi
