#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Maven can't resolve the androidx AARs (nor put one on a
# class path), so each library below is fetched alone, its classes are unzipped into the class
# folders, and its resources are linked with the app's by Debian's aapt into target/app.apk, which
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
repo=$1; t=target
cd "$(dirname "$0")/.."
mkdir -p $t/classes $t/test-classes $t/gen $t/aar
res=(); pkgs=()
while read -r coord scope; do
  IFS=: read -r g a v type <<<"$coord"
  f=$repo/${g//.//}/$a/$v/$a-$v.$type
  [ -f "$f" ] || mvn -B -q dependency:get -Dartifact="$coord" -Dtransitive=false
  [ "$scope" = plugin ] && { cp "$f" $t/compose-compiler.jar; continue; }
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  if [ "$type" = jar ]; then unzip -qo "$f" -d $out; continue; fi
  d=$t/aar/$g.$a; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done <<'LIST'
androidx.activity:activity:1.9.3:aar main
androidx.activity:activity-compose:1.9.3:aar main
androidx.activity:activity-ktx:1.9.3:aar main
androidx.annotation:annotation-experimental:1.4.1:aar main
androidx.annotation:annotation-jvm:1.8.1:jar main
androidx.arch.core:core-common:2.2.0:jar main
androidx.arch.core:core-runtime:2.2.0:aar main
androidx.autofill:autofill:1.0.0:aar main
androidx.collection:collection-jvm:1.4.4:jar main
androidx.compose.animation:animation-android:1.7.6:aar main
androidx.compose.animation:animation-core-android:1.7.6:aar main
androidx.compose.foundation:foundation-android:1.7.6:aar main
androidx.compose.foundation:foundation-layout-android:1.7.6:aar main
androidx.compose.material:material-icons-core-android:1.7.6:aar main
androidx.compose.material:material-icons-extended-android:1.7.6:aar main
androidx.compose.material:material-ripple-android:1.7.6:aar main
androidx.compose.material3:material3-android:1.3.1:aar main
androidx.compose.runtime:runtime-android:1.7.6:aar main
androidx.compose.runtime:runtime-saveable-android:1.7.6:aar main
androidx.compose.ui:ui-android:1.7.6:aar main
androidx.compose.ui:ui-geometry-android:1.7.6:aar main
androidx.compose.ui:ui-graphics-android:1.7.6:aar main
androidx.compose.ui:ui-text-android:1.7.6:aar main
androidx.compose.ui:ui-unit-android:1.7.6:aar main
androidx.compose.ui:ui-util-android:1.7.6:aar main
androidx.concurrent:concurrent-futures:1.2.0:jar main
androidx.core:core:1.13.1:aar main
androidx.core:core-ktx:1.13.1:aar main
androidx.customview:customview-poolingcontainer:1.0.0:aar main
androidx.emoji2:emoji2:1.3.0:aar main
androidx.graphics:graphics-path:1.0.1:aar main
androidx.interpolator:interpolator:1.0.0:aar main
androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar main
androidx.lifecycle:lifecycle-livedata-core:2.8.7:aar main
androidx.lifecycle:lifecycle-process:2.8.7:aar main
androidx.lifecycle:lifecycle-runtime-android:2.8.7:aar main
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7:aar main
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7:aar main
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7:aar main
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7:aar main
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar main
androidx.profileinstaller:profileinstaller:1.3.1:aar main
androidx.savedstate:savedstate:1.2.1:aar main
androidx.savedstate:savedstate-ktx:1.2.1:aar main
androidx.security:security-crypto:1.1.0-alpha06:aar main
androidx.startup:startup-runtime:1.1.1:aar main
androidx.tracing:tracing:1.1.0:aar main
androidx.versionedparcelable:versionedparcelable:1.1.1:aar main
androidx.compose.ui:ui-test-android:1.7.6:aar test
androidx.compose.ui:ui-test-junit4-android:1.7.6:aar test
androidx.concurrent:concurrent-futures-ktx:1.2.0:jar test
androidx.test:core:1.7.0:aar test
androidx.test:monitor:1.8.0:aar test
androidx.test:runner:1.7.0:aar test
androidx.test.espresso:espresso-core:3.7.0:aar test
androidx.test.espresso:espresso-idling-resource:3.7.0:aar test
androidx.test.ext:junit:1.3.0:aar test
androidx.test.services:storage:1.6.0:aar test
org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:2.2.21:jar plugin
LIST
# R.java for the app is the hand-written one in src/main/java; only the libraries' R classes are kept.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/app.apk -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/com/telvelin/aisongcheck/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
