#!/bin/sh
# STAND-IN for the AusMPP engine's admin script dataSourceUninstall.sh NAME: removes the datasource's
# catalog files (NAME.properties and its keytab) from the engine's catalog folder.
CATALOG=/opt/XDataAus/deps/ausmpp/etc/catalog
if [ -n "$1" ] && [ -f "$CATALOG/$1.properties" ] && rm -f "$CATALOG/$1.properties" "$CATALOG/$1.keytab"; then
  echo "Uninstall SUCCESS"
else
  echo "Uninstall FAILED: $1"
  exit 1
fi
