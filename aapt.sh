#!/bin/sh
# Maven's step: unpacks the AARs copied to target/dependency, puts their classes on the class path, and has
# Debian's aapt make R for the app and every AAR, and the resources apk that Robolectric reads.
set -e
cd target
res= packages=
for aar in dependency/*.aar
do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
mkdir -p gen test-classes/com/android/tools
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk --extra-packages ${packages#:}
echo "android_resource_apk=$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
