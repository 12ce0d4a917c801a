#!/bin/bash
# Installs what scripts/run-eclipse.sh needs: an Eclipse 4.26 IDE workbench from Debian 12
# ("bookworm") packages, plus Xvfb, xdotool and ImageMagick for running it without a screen.
# All Eclipse packages are architecture-independent; the JNI ones and xvfb exist for amd64 and arm64.
set -euo pipefail
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update
$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends \
  libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java \
  libeclipse-emf-ecore-change-java libequinox-event-java libequinox-launcher-java libfelix-scr-java \
  libbatik-java libcommons-jxpath-java libservlet-api-java libatinject-jsr330-api-java \
  libgeronimo-annotation-1.3-spec-java libicu4j-java libjna-platform-java libxz-java \
  libswt-cairo-gtk-4-jni \
  libeclipse-ui-themes-java libeclipse-e4-ui-swt-gtk-java \
  libeclipse-search-java libeclipse-ui-editors-java libeclipse-ui-views-java \
  libeclipse-wst-sse-ui-java libeclipse-debug-ui-java \
  libeclipse-wst-xml-core-java libeclipse-emf-edit-java libxerces2-java \
  libeclipse-ui-browser-java libswt-webkit-gtk-4-jni libwebkit2gtk-4.0-37 \
  xvfb xauth xdotool imagemagick maven unzip zip
# Lines 1-5: the IDE workbench itself; line 6: CSS themes and the GTK theme fragment; lines 7-8:
# Search, editors, views and WST SSE UI (the plug-in's XML page; it needs debug.ui); line 9: WST's
# XML model, without which that page refuses trace files (emf.edit resolves a bundle it brings);
# line 10: the workbench's web browser, internal (WebKit) and external, which shows the reports.
