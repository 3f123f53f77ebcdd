#!/bin/bash
# Unpacks the Android libraries Maven copied to target/aars (AARs and the ViewPagerIndicator apklib):
# their classes go on the class paths, their resources are merged by aapt, which makes R (final ids)
# for the app and each library and packages target/resources.ap_ for Robolectric.
set -e
T=target
rm -rf $T/libs $T/generated-sources/r $T/generated-sources/libs
mkdir -p $T/libs $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/libs
RES=(); PKGS=()
unpack() { # archive, class destination
	local d=$T/libs/$(basename "$1")
	mkdir -p "$d" && unzip -qo "$1" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && [ "$(basename "$j")" != android-support-v4.jar ] && unzip -qo "$j" -d "$2"
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		RES+=(-S "$d/res")
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
	[ -d "$d/src" ] && cp -r "$d/src/." $T/generated-sources/libs/ || true
}
for f in $T/aars/*; do unpack "$f" $T/classes; done
for f in $T/aars-test/*.aar; do [ -e "$T/aars/$(basename "$f")" ] || unpack "$f" $T/test-classes; done
# android-all exposes LinearLayout's hidden hasDividerBeforeChildAt(int), which clashes with this private one
sed -i 's/hasDividerBeforeChildAt/hasIcsDividerBeforeChildAt/g' $T/generated-sources/libs/com/viewpagerindicator/IcsLinearLayout.java
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" -A src/main/assets \
	--extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
# the app keeps its own Manifest class
rm -f $T/generated-sources/r/com/talterel/android/Manifest.java
