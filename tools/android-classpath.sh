#!/bin/bash
# Run by pom.xml at initialize. Maven can't resolve AndroidX AARs transitively nor put them on a
# class path, so this copies the flat set in android-deps.txt (group:artifact:version:packaging:scope),
# unzips their classes into target/classes (test scope: target/test-classes), makes the R classes
# with Debian's aapt and the resource apk that Robolectric reads (test_config.properties).
# Argument: the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ -f $T/done ] && [ $T/done -nt android-deps.txt ] && [ $T/done -nt src/main/AndroidManifest.xml ]; then exit 0; fi
rm -rf $T
mkdir -p $T/r $T/aar target/classes target/test-classes/com/android/tools

res=() pkgs=()
for scope in main test; do
  out=target/classes
  [ $scope = test ] && out=target/test-classes
  mkdir -p $T/$scope
  awk -F: -v s=$scope 'BEGIN { printf "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>" }
    $5 == s { printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>", $1, $2, $3, $4 }
    END { print "</dependencies></project>" }' android-deps.txt > $T/$scope/pom.xml
  mvn -B -q -f $T/$scope/pom.xml dependency:copy-dependencies -DoutputDirectory=lib -Dmaven.repo.local="$1"
  for f in $T/$scope/lib/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
        done
        if [ $scope = main ] && [ -d "$d/res" ]; then
          # Debian's aapt is Android 10's: it lacks <id name/> and the attribute android:lStar.
          find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
            -e '/<item name="android:lStar">/d' {} +
          res+=(-S "$d/res")
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done

rm -rf target/classes/module-info.class target/classes/META-INF/versions target/test-classes/module-info.class target/test-classes/META-INF/versions

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FRAMEWORK -J $T/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
javac -nowarn -d target/classes $(find $T/r -name R.java)
echo "android_resource_apk=target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
touch $T/done
