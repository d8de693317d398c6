#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# beside the app's, and has Debian's aapt make R for the app and each library and the
# resource apk that Robolectric reads (resources, binary manifest and assets).
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r; mkdir -p $t/aar-x $t/r $t/classes $t/test-classes
res=(); pkgs=()
for aar in $t/aar/*.aar $t/test-aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == $t/test-aar/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [[ $aar == $t/test-aar/* ]] && continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
# The default --ignore-assets less ".*", so that the .integrity asset is packed
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~' \
  -J $t/r -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
