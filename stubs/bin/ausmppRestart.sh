#!/bin/sh
# STAND-IN for the AusMPP engine's admin script ausmppRestart.sh: restarts the stand-in engine
# (ausmpp, or ausmpp_test when run by ausmppTestRestart.sh), that is, loads the catalogs of
# etc/catalog afresh into var/catalog, where AusMppDriver reads them.
ENGINE=/opt/XDataAus/deps/${AUSMPP_ENGINE:-ausmpp}
if [ -d "$ENGINE/etc/catalog" ] && rm -rf "$ENGINE/var/catalog" && mkdir -p "$ENGINE/var" && cp -r "$ENGINE/etc/catalog" "$ENGINE/var/"; then
  echo "Restart SUCCESS"
else
  echo "Restart FAILED: $ENGINE"
  exit 1
fi
