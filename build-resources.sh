#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ (their classes onto the class path, their
# resources beside the app's) and packages all resources with aapt for Robolectric to read.
set -euo pipefail
cd target
rm -rf aars-unpacked test-aars-unpacked generated-sources/r
mkdir -p generated-sources/r classes test-classes aars-unpacked test-aars-unpacked
unpack() { # folder of AARs, folder their classes go to
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$1-unpacked/$name" 2>/dev/null || true
    for jar in "$1-unpacked/$name"/classes.jar "$1-unpacked/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2"; fi
    done
  done
}
unpack aars classes
unpack test-aars test-classes
args=() packages=()
for dir in aars-unpacked/*/; do
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# The app keeps its own R.java.
rm -rf generated-sources/r/com/obverel
