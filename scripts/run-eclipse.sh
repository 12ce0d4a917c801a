#!/bin/bash
# Starts an Eclipse 4.26 IDE workbench (application org.eclipse.ui.ide.workbench) from Debian's
# bundle jars (scripts/install-eclipse.sh) with the trace tools plug-in (002_ettp), draw2d and GEF
# in its dropins folder, on the X server in $DISPLAY. Blocks until the workbench exits.
# Usage: scripts/run-eclipse.sh [WORKSPACE_DIR] [more eclipse args, e.g. -perspective ID]
# Env:   ETTP_HOME  caches, configuration, dropins and the default workspace
#                   (default: .eclipse/ in the project, which git ignores)
#        BUILD=0    do not build; use 002_ettp/target/ettp-*.jar as it is
#        ECLIPSE_PLUGINS  Debian's bundle folder (default: /usr/lib/eclipse/plugins)
#        JAVA (default java), JAVA_OPTS (extra JVM options)
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
HOME_DIR=${ETTP_HOME:-$ROOT/.eclipse}
WS=$HOME_DIR/workspace
if [ $# -gt 0 ] && [ "${1#-}" = "$1" ]; then WS=$1; shift; fi
mkdir -p "$WS"; WS=$(realpath "$WS")
CONF=$HOME_DIR/conf LIB=$HOME_DIR/lib DROPINS=$HOME_DIR/dropins
P=${ECLIPSE_PLUGINS:-/usr/lib/eclipse/plugins} J=/usr/share/java
: "${DISPLAY:?DISPLAY must name a running X server (e.g. Xvfb :5 & export DISPLAY=:5)}"
[ -d "$P" ] || { echo "no Eclipse bundles in $P: run scripts/install-eclipse.sh" >&2; exit 1; }
# The configuration area holds only caches; the extension registry's cache survives -clean and goes
# stale when the set of bundles changes, so the area is made afresh at every start.
rm -rf "$CONF"; mkdir -p "$CONF" "$LIB" "$DROPINS"

# 1. The plug-in bundle (the analyzer, the report generator stand-in and their libraries are inside it).
if [ "${BUILD:-1}" != 0 ]; then
  mvn -B -q -f "$ROOT/pom.xml" -DskipTests package
fi
JAR=$(ls "$ROOT"/002_ettp/target/ettp-*.jar 2>/dev/null | grep -v -e '-sources' -e '-tests' | head -1) ||
  true
[ -n "$JAR" ] || { echo "no plug-in jar in 002_ettp/target: build it first" >&2; exit 1; }

# 2. Jars no Debian package has, from Maven Central once: draw2d and GEF (dropins), and the OSGi
#    bundles Debian ships without OSGi manifests (osgi.cmpn, bouncycastle). The first 7 are needed by
#    the IDE workbench itself (bc* for p2, which org.eclipse.ui.ide requires); the rest only by
#    org.eclipse.osgi.services/org.eclipse.osgi.util, i.e. by the WST bundles.
fetch() {
  local dir=$1 a=$2 n v
  IFS=: read -r _ n v <<<"$a"
  [ -f "$dir/$n-$v.jar" ] || out=$(mvn -B dependency:copy -Dartifact="$a" -DoutputDirectory="$dir" 2>&1) ||
    { echo "$out" >&2; echo "mvn could not fetch $a" >&2; exit 1; }
}
rm -f "$DROPINS"/*.jar
for a in org.eclipse:draw2d:3.2.100-v20070529 org.eclipse:gef:3.2.100-v20070620; do fetch "$LIB/dropins" "$a"; done
cp "$LIB"/dropins/*.jar "$DROPINS"/
cp "$JAR" "$DROPINS/com.galdafen.ettp.jar"
for a in org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.service.event:1.4.1 \
  org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 org.bouncycastle:bcprov-jdk18on:1.72 \
  org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcutil-jdk18on:1.72 \
  org.osgi:org.osgi.service.cm:1.6.1 org.osgi:org.osgi.service.component:1.5.0 org.osgi:org.osgi.service.device:1.1.1 \
  org.osgi:org.osgi.service.metatype:1.4.1 org.osgi:org.osgi.service.provisioning:1.2.0 org.osgi:org.osgi.service.upnp:1.2.1 \
  org.osgi:org.osgi.service.useradmin:1.1.1 org.osgi:org.osgi.service.wireadmin:1.0.2 org.osgi:org.osgi.util.measurement:1.0.2 \
  org.osgi:org.osgi.util.position:1.0.1 org.osgi:org.osgi.util.xml:1.0.2 org.eclipse.platform:org.eclipse.osgi.util:3.7.100; do
  fetch "$LIB" "$a"
done

# 3. Debian's SWT 4.26 jar says Bundle-Version 3.114.100 (jface.text wants >= 3.117) and hides
#    org.eclipse.swt.internal.gtk, which e4's theme code uses: a copy with an exporting manifest.
SWT=$LIB/org.eclipse.swt_3.122.0.jar
if [ ! -f "$SWT" ]; then
  t=$(mktemp -d); cp "$J/org.eclipse.swt-4.x.jar" "$t/swt.jar"; mkdir "$t/META-INF"
  { printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Name: SWT (Debian libswt-gtk-4-java)\n'
    printf 'Bundle-SymbolicName: org.eclipse.swt; singleton:=true\nBundle-Version: 3.122.0\nEclipse-ExtensibleAPI: true\n'
    unzip -Z1 "$t/swt.jar" | sed -n 's|/[^/]*\.class$||p' | sort -u | tr / . | paste -sd, | sed 's/^/Export-Package: /' |
      awk '{ s=$0; print substr(s,1,72); s=substr(s,73); while (length(s)) { print " " substr(s,1,71); s=substr(s,72) } }'
  } >"$t/META-INF/MANIFEST.MF"
  (cd "$t" && zip -q swt.jar META-INF/MANIFEST.MF) && mv "$t/swt.jar" "$SWT"; rm -rf "$t"
fi

# 4. config.ini: every bundle installed (lazy activation as usual); DS, event admin and the runtime
#    started early as in a normal Eclipse. Dropins: fragments and lazily activated bundles (the
#    plug-in, draw2d, GEF) only installed, so they start on their first class load, after the
#    workbench exists, as in an installed Eclipse; any other bundle started at level 4.
b() { printf 'reference:file:%s%s,' "$1" "${2:-}"; }
{
  for f in "$P"/*.jar; do
    case $(basename "$f") in
      org.eclipse.equinox.launcher_*|org.eclipse.osgi_*) ;;
      org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) b "$f" @2:start ;;
      org.eclipse.core.runtime_*) b "$f" @start ;;
      *) b "$f" ;;
    esac
  done
  b "$J/org.apache.felix.scr.jar" @2:start
  for f in icu4j atinject-jsr330-api geronimo-annotation-1.3-spec xml-apis-ext batik-css batik-util \
           batik-i18n batik-gui-util commons-jxpath servlet-api jna jna-platform xz xercesImpl xml-resolver; do
    b "$J/$f.jar"
  done
  for f in "$LIB"/*.jar; do b "$f"; done
  for f in "$DROPINS"/*.jar; do
    if unzip -p "$f" META-INF/MANIFEST.MF | grep -Eq '^(Fragment-Host:|Bundle-ActivationPolicy: *lazy|Eclipse-LazyStart: *true)'
    then b "$f"; else b "$f" @4:start; fi
  done
} | sed 's/,$//; s/^/osgi.bundles=/' >"$CONF/config.ini"
cat >>"$CONF/config.ini" <<EOF

osgi.framework=file:$(ls "$P"/org.eclipse.osgi_*.jar)
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
EOF
# skip the start-up job that calls xdg-mime to register URI schemes (it logs an error without xdg-utils)
echo 'org.eclipse.urischeme/skipAutoRegistration=true' >"$CONF/plugin_customization.ini"
# let the plug-in's own preference choose between the internal and the external browser
echo 'org.eclipse.ui.browser/browser-choice=0' >>"$CONF/plugin_customization.ini"

# 5. Launch. -clean: the dropins are read again at every start.
exec "${JAVA:-java}" ${JAVA_OPTS:-} -jar "$(ls "$P"/org.eclipse.equinox.launcher_*.jar)" \
  -install "$CONF" -configuration "$CONF" -data "$WS" -consoleLog -nosplash -clean \
  -pluginCustomization "$CONF/plugin_customization.ini" "$@"
