#!/usr/bin/env bash
# Unpacks the libraries that the pom copies to target/libs: their classes join target/classes, the
# class path of the build and the tests. Then aapt packages the app's, Capacitor's and the AARs'
# resources and assets into target/app.apk for Robolectric, and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen target/assets
mkdir -p target/aar target/gen target/assets target/classes
resources=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for jar in target/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
for aar in target/libs/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 wants ids as items, and doesn't know API 31's lStar attribute.
    find "$dir/res" -path '*/values*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"); fi
done
rm -rf target/classes/META-INF target/classes/module-info.class
cp -r src/main/assets/. $capacitor/assets/. target/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${resources[@]}" -A target/assets -F target/app.apk -m -J target/gen --extra-packages "$packages"
# The app's own R.java is the one that is compiled.
rm target/gen/de/dortaza/contour/R.java
