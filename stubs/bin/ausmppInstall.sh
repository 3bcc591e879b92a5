#!/bin/sh
# STAND-IN for the platform installer's AusMPP part: installs the admin-script stand-ins of stubs/bin
# at /opt/XDataAus/bin, where DataSource and DriverManager run them, and lays out the two stand-in
# engines under /opt/XDataAus/deps: ausmpp (port 18080, ausmpp.url) and ausmpp_test (port 18081,
# ausmpp_test.url), each with etc/config.properties (its port, by which AusMppDriver finds it),
# etc/catalog (assigned catalogs), var/catalog (the catalogs loaded at restart) and plugin (drivers).
set -e
cd "$(dirname "$0")"
mkdir -p /opt/XDataAus/bin /opt/XDataAus/conf
for f in *.sh; do
  [ "$f" = ausmppInstall.sh ] || cp "$f" /opt/XDataAus/bin/
done
for e in ausmpp:18080 ausmpp_test:18081; do
  mkdir -p "/opt/XDataAus/deps/${e%:*}/etc/catalog" "/opt/XDataAus/deps/${e%:*}/var/catalog" "/opt/XDataAus/deps/${e%:*}/plugin"
  echo "http-server.http.port=${e#*:}" > "/opt/XDataAus/deps/${e%:*}/etc/config.properties"
done
