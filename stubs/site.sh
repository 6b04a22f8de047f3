#!/usr/bin/env bash
# Runs the rest of the line while the stand-in for the wallpaper site (SiteStub.java) serves the
# pictures of folder $1, then stops it. Makes its certificate, target/site.p12, when missing.
pics=$(realpath -m "$1"); shift
cd "$(dirname "$0")/.." || exit 1
mkdir -p target "$pics"
[ -f target/site.p12 ] || keytool -genkeypair -keystore target/site.p12 -storepass changeit -alias site \
    -keyalg RSA -validity 3650 -dname CN=wallhaven.cc -ext SAN=dns:wallhaven.cc,dns:w.wallhaven.cc || exit 1
java -Djavax.net.ssl.keyStore=target/site.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/SiteStub.java "$pics" &
trap "kill $!" EXIT
"$@"
