#!/bin/bash
# Builds target/eclipse from the jars Maven copied to target/lib: OSGi bundles into plugins/, JavaFX
# into javafx/ (the launcher's class path), and configuration/config.ini listing every bundle (by a path
# relative to plugins/, where the framework is, so a copy of target/eclipse runs on its own jars).
set -e
cd "$(dirname "$0")/target"
rm -rf eclipse
mkdir -p eclipse/plugins eclipse/javafx eclipse/configuration
for j in lib/*.jar; do
	case ${j##*/} in
	javafx-*) cp "$j" eclipse/javafx/ ;;
	*) if unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName'; then cp "$j" eclipse/plugins/; fi ;;
	esac
done
bundles=
for j in eclipse/plugins/*.jar; do
	case ${j##*/} in
	org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-[0-9]*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
	org.eclipse.core.runtime-*) s=@start ;;
	*) s= ;;
	esac
	bundles="$bundles${bundles:+,\\
  }reference:file:${j##*/}$s"
done
cat > eclipse/configuration/config.ini <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.tallarix.rice.dashboardsuite.application
org.osgi.framework.bootdelegation=javafx.*,com.sun.javafx.*,com.sun.glass.*,sun.awt.*
osgi.parentClassloader=app
INI
echo "runtime: $(ls eclipse/plugins | wc -l) bundles in $PWD/eclipse"
