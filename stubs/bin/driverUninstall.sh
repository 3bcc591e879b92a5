#!/bin/sh
# STAND-IN for the AusMPP engine's admin script driverUninstall.sh NAME: removes the driver's files,
# its folder plugin/NAME, from the engines.
DEPS=/opt/XDataAus/deps
if [ -n "$1" ] && [ -d "$DEPS/ausmpp/plugin/$1" ] && rm -rf "$DEPS/ausmpp/plugin/$1" "$DEPS/ausmpp_test/plugin/$1"; then
  echo "Uninstall SUCCESS"
else
  echo "Uninstall FAILED: $1"
  exit 1
fi
