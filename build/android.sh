#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, so they are on
# the compile and test classpaths), runs Debian's aapt over src/main/res and the AARs' res to make
# the R classes and target/resources.ap_, and writes the config that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=ccc71.at.icons
for aar in "$t"/aars/*.aar; do
	d="$t/aar/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt1 does not take the <id name="x"/> shorthand
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
		res+=(-S "$d/res")
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
	fi
done
# copy-dependencies never deletes, so an old version would linger
rm -rf "$t/aars"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res "${res[@]}" --extra-packages "$packages" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ccc71.bmw.icons.tma
PROPS
