#!/bin/sh
# Maven has no Android packaging: unpack the AARs it fetched, put their classes into
# target/classes, and build R and the resource apk with Debian's aapt.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  mkdir "$d" && (cd "$d" && jar xf "../../$a")
  [ ! -f "$d/classes.jar" ] || (cd classes && jar xf "../$d/classes.jar")
  [ ! -d "$d/res" ] || { res="$res -S $d/res"; find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; }
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
