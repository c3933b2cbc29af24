#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path, and
# their POMs don't resolve transitively, so the AARs are listed here and fetched by one Maven call
# (dependency:copy); each AAR's classes go to target/classes, and Debian's aapt makes the R classes of
# the app and of every library, with the resource apk that Robolectric reads (target/r.apk).
set -e
cd "$(dirname "$0")"
COMPOSE=1.9.3 FOUNDATION=1.9.4 ICONS=1.7.8 WEAR=1.6.2 ACTIVITY=1.10.1 LIFECYCLE=2.9.4 SAVEDSTATE=1.3.3 CORE=1.15.0
aars="
androidx.compose.runtime:runtime-android:$COMPOSE
androidx.compose.runtime:runtime-saveable-android:$COMPOSE
androidx.compose.ui:ui-android:$COMPOSE
androidx.compose.ui:ui-geometry-android:$COMPOSE
androidx.compose.ui:ui-graphics-android:$COMPOSE
androidx.compose.ui:ui-text-android:$COMPOSE
androidx.compose.ui:ui-unit-android:$COMPOSE
androidx.compose.ui:ui-util-android:$COMPOSE
androidx.compose.foundation:foundation-android:$FOUNDATION
androidx.compose.foundation:foundation-layout-android:$COMPOSE
androidx.compose.animation:animation-android:$COMPOSE
androidx.compose.animation:animation-core-android:$COMPOSE
androidx.compose.material:material-ripple-android:$COMPOSE
androidx.compose.material:material-icons-core-android:$ICONS
androidx.compose.material:material-icons-extended-android:$ICONS
androidx.wear.compose:compose-material:$WEAR
androidx.wear.compose:compose-material-core:$WEAR
androidx.wear.compose:compose-foundation:$WEAR
androidx.activity:activity:$ACTIVITY
androidx.activity:activity-compose:$ACTIVITY
androidx.lifecycle:lifecycle-runtime-android:$LIFECYCLE
androidx.lifecycle:lifecycle-viewmodel-android:$LIFECYCLE
androidx.lifecycle:lifecycle-runtime-compose-android:$LIFECYCLE
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:$LIFECYCLE
androidx.savedstate:savedstate-android:$SAVEDSTATE
androidx.savedstate:savedstate-compose-android:$SAVEDSTATE
androidx.core:core:$CORE
androidx.core:core-ktx:$CORE
androidx.core:core-viewtree:1.0.0
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.4.0
androidx.tracing:tracing:1.2.0
androidx.arch.core:core-runtime:2.2.0
com.google.android.gms:play-services-wearable:19.0.0
com.google.android.gms:play-services-base:18.5.0
com.google.android.gms:play-services-basement:18.4.0
com.google.android.gms:play-services-tasks:18.2.0
androidx.compose.ui:ui-test-android:$COMPOSE
androidx.compose.ui:ui-test-junit4-android:$COMPOSE
androidx.test:monitor:1.8.0
androidx.test:core:1.7.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0
"
mkdir -p target/aar target/classes target/r-gen
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>.</outputDirectory><artifactItems>'
  for c in $aars; do IFS=: read -r g a v <<< "$c"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > target/aar/pom.xml
mvn -B -q -f target/aar/pom.xml dependency:copy

res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt (Android 10) reads neither <id name=.../> nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J target/r-gen -F target/r.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/r-gen -name R.java)
